/*
 * Carries the flash-type result values of a recommendation as two doubles with plain getters and
 * setters, tagged with the FLASH issue type for callers that read outcomes through the base class.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class RecommendationFlashOutcome extends RecommendationOutcomeBase {

    private double flashHitRatePercent;
    private double changedLatencyMs;

    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
        // The issue type is fixed rather than stored, so the JSON that toString builds with Gson
        // (which reads fields) leaves it out, while XML carries it through this annotated getter.
        return Recommendation.RecommendationIssueType.FLASH;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public double getChangedLatencyMs() {
        return changedLatencyMs;
    }

    public void setChangedLatencyMs(double changedLatencyMs) {
        this.changedLatencyMs = changedLatencyMs;
    }

    @XmlAttribute
    public double getFlashHitRatePercent() {
        return flashHitRatePercent;
    }

    public void setFlashHitRatePercent(double flashHitRatePercent) {
        this.flashHitRatePercent = flashHitRatePercent;
    }

}
