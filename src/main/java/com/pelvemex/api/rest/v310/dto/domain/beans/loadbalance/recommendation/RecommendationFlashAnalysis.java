/*
 * Carries flash tier hit-rate figures for one VMstore and tags itself with the FLASH issue type,
 * inheriting severity, summary and the selection flags from RecommendationAnalysisBase. JAXB emits
 * each figure as an XML attribute through its getter, and toString serializes them with Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Calculated utilization of VMstore flash hit rate; directly includes fields of RecommendationAnalysisBase.
 */

@XmlType()
public class RecommendationFlashAnalysis extends RecommendationAnalysisBase {

    /**
     * All figures are plain doubles with no range checks, so the setters accept any value,
     * including negatives and NaN.
     */
    private double flashHitRatePercent;
    private double flashHitRateThresholdPercent;
    private double flashHitRatePercentMinimum;
    private double flashHitRatePercentMaximum;
    private double latencyFlashMs;


    /**
     * The issue type comes from this getter and has no backing field, so it appears in the XML but
     * not in the Gson output of toString.
     */
    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
        return Recommendation.RecommendationIssueType.FLASH;
    }


    /**
     * Gson's reflective serializer also walks superclass fields, so the inherited severity,
     * summary and flags are included with the flash figures.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


    @XmlAttribute
    public double getFlashHitRatePercent() {
        return flashHitRatePercent;
    }

    public void setFlashHitRatePercent(double flashHitRatePercent) {
        this.flashHitRatePercent = flashHitRatePercent;
    }

    @XmlAttribute
    public double getFlashHitRateThresholdPercent() {
        return flashHitRateThresholdPercent;
    }

    public void setFlashHitRateThresholdPercent(double flashHitRateThresholdPercent) {
        this.flashHitRateThresholdPercent = flashHitRateThresholdPercent;
    }

    @XmlAttribute
    public double getFlashHitRatePercentMinimum() {
        return flashHitRatePercentMinimum;
    }

    public void setFlashHitRatePercentMinimum(double flashHitRatePercentMinimum) {
        this.flashHitRatePercentMinimum = flashHitRatePercentMinimum;
    }

    @XmlAttribute
    public double getFlashHitRatePercentMaximum() {
        return flashHitRatePercentMaximum;
    }

    public void setFlashHitRatePercentMaximum(double flashHitRatePercentMaximum) {
        this.flashHitRatePercentMaximum = flashHitRatePercentMaximum;
    }

    @XmlAttribute
    public double getLatencyFlashMs() {
        return latencyFlashMs;
    }

    public void setLatencyFlashMs(double latencyFlashMs) {
        this.latencyFlashMs = latencyFlashMs;
    }
}
