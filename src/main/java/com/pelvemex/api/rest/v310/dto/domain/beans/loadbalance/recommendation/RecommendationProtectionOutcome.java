/*
 * Carries the protection-type outcome as a list of strings plus the inherited summary, tagged
 * PROTECTION.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class RecommendationProtectionOutcome extends RecommendationOutcomeBase {

    private List<String> vmPelvemexUuids;

    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
        return Recommendation.RecommendationIssueType.PROTECTION;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * JAXB writes a list attribute as one whitespace-separated value, so entries must not contain
     * whitespace if they are to read back intact.
     */
    @XmlAttribute
    public List<String> getVmPelvemexUuids() {
        return vmPelvemexUuids;
    }

    public void setVmPelvemexUuids(List<String> vmPelvemexUuids) {
        this.vmPelvemexUuids = vmPelvemexUuids;
    }

}
