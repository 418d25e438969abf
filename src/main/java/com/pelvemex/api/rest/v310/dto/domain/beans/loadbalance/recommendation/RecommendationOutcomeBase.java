/*
 * Base for the per-issue outcome classes; it holds the shared summary text and makes each subclass
 * report its issue type.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@Undocumented
@XmlType
public abstract class RecommendationOutcomeBase extends PelvemexObject {

    /**
     * Protected so subclasses can reach it directly; Gson includes this inherited field in each
     * subclass's toString output.
     */
    protected String summary;

    public abstract Recommendation.RecommendationIssueType getIssueType();

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

}
