/*
 * Names one vmstore and the recommendation issue types chosen for it, as a root XML element so it
 * can be marshalled as a document on its own, unlike the @XmlType classes here.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * To select recommendation types for a vmstore.
 *
 */
@XmlRootElement
public class RecommendationIssueSelection extends PelvemexObject {

    private String vmstoreId;
    private List<Recommendation.RecommendationIssueType> issueTypes;

    @XmlAttribute
    public String getVmstoreId() {
        return vmstoreId;
    }

    public void setVmstoreId(String vmstoreId) {
        this.vmstoreId = vmstoreId;
    }

    @XmlElement
    public List<Recommendation.RecommendationIssueType> getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(List<Recommendation.RecommendationIssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
