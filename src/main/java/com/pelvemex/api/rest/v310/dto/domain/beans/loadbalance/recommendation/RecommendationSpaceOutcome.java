/*
 * Carries the space-type outcome of a recommendation (a threshold, a probability and a changed
 * physical size in GiB) plus the inherited summary, all as XML attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class RecommendationSpaceOutcome extends RecommendationOutcomeBase {

    /**
     * The first two fields match the same-named doubles in RecommendationSpaceAnalysis; the
     * outcome holds a change in GiB where the analysis also keeps usage and percent values.
     */
    private double spaceThresholdPercent;
    private double probability;
    private double spaceChangedPhysicalGiB;

    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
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
    public double getSpaceChangedPhysicalGiB() {
        return spaceChangedPhysicalGiB;
    }

    public void setSpaceChangedPhysicalGiB(double spaceChangedPhysicalGiB) {
        this.spaceChangedPhysicalGiB = spaceChangedPhysicalGiB;
    }

}
