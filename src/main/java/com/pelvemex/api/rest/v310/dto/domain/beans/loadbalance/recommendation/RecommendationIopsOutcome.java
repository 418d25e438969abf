/*
 * Carries the IOPS-type result of a recommendation: three percentage doubles, stored as given,
 * plus the summary inherited from the base class, all written as XML attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class RecommendationIopsOutcome extends RecommendationOutcomeBase {

    private double predictedLoadWeekPercent;
    private double predictedOutcomeLoadWeekPercent;
    /**
     * Matches the same-named double in RecommendationIopsAnalysis.
     */
    private double loadThresholdPercent;

    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
        // Returns the same IOPS type as RecommendationIopsAnalysis, so callers telling analyses
        // from outcomes must check the class, not the issue type.
        return Recommendation.RecommendationIssueType.IOPS;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public double getPredictedLoadWeekPercent() {
        return predictedLoadWeekPercent;
    }

    public void setPredictedLoadWeekPercent(double predictedLoadWeekPercent) {
        this.predictedLoadWeekPercent = predictedLoadWeekPercent;
    }

    @XmlAttribute
    public double getPredictedOutcomeLoadWeekPercent() {
        return predictedOutcomeLoadWeekPercent;
    }

    public void setPredictedOutcomeLoadWeekPercent(double predictedOutcomeLoadWeekPercent) {
        this.predictedOutcomeLoadWeekPercent = predictedOutcomeLoadWeekPercent;
    }

    @XmlAttribute
    public double getLoadThresholdPercent() {
        return loadThresholdPercent;
    }

    public void setLoadThresholdPercent(double loadThresholdPercent) {
        this.loadThresholdPercent = loadThresholdPercent;
    }

}
