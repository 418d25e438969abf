/*
 * Holds the space-type analysis values of a recommendation as five doubles, each stored as given
 * with no range checks and written as an XML attribute, tagged SPACE through getIssueType.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class RecommendationSpaceAnalysis extends RecommendationAnalysisBase {

    private double spaceThresholdPercent;
    /**
     * No scale is enforced; the setter accepts any double, including negatives or NaN.
     */
    private double probability;
    /**
     * The absolute and percent values are kept independently and neither is derived from the
     * other, so callers set each one.
     */
    private double spaceUsedPhysicalGiB;
    private double spaceUsedPhysicalPercent;
    private double spaceUsedPhysicalChange;

    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
        // Shares SPACE with RecommendationSpaceOutcome, so the issue type alone does not say
        // whether an object is an analysis or an outcome.
        return Recommendation.RecommendationIssueType.SPACE;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public double getSpaceThresholdPercent() {
        return spaceThresholdPercent;
    }

    public void setSpaceThresholdPercent(double spaceThresholdPercent) {
        this.spaceThresholdPercent = spaceThresholdPercent;
    }

    @XmlAttribute
    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    @XmlAttribute
    public double getSpaceUsedPhysicalGiB() {
        return spaceUsedPhysicalGiB;
    }

    public void setSpaceUsedPhysicalGiB(double spaceUsedPhysicalGiB) {
        this.spaceUsedPhysicalGiB = spaceUsedPhysicalGiB;
    }

    @XmlAttribute
    public double getSpaceUsedPhysicalPercent() {
        return spaceUsedPhysicalPercent;
    }

    public void setSpaceUsedPhysicalPercent(double spaceUsedPhysicalPercent) {
        this.spaceUsedPhysicalPercent = spaceUsedPhysicalPercent;
    }

    @XmlAttribute
    public double getSpaceUsedPhysicalChange() {
        return spaceUsedPhysicalChange;
    }

    public void setSpaceUsedPhysicalChange(double spaceUsedPhysicalChange) {
        this.spaceUsedPhysicalChange = spaceUsedPhysicalChange;
    }

}
