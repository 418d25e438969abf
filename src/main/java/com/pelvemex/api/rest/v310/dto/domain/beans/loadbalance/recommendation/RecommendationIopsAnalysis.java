/*
 * Holds the IOPS-type analysis values of a recommendation as four doubles and one long, each a
 * plain XML attribute with no range checks, tagged with the IOPS issue type through getIssueType.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class RecommendationIopsAnalysis extends RecommendationAnalysisBase {

    private double percentOfWeekUnderLoad;
    private double loadThresholdPercent;
    /**
     * This is the one whole-number value here; it is stored as a long, while the other four values
     * are doubles.
     */
    private long totalIops;
    private double throughputTotalMBps;
    private double latencyStorageMs;

    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
        // Fixed rather than stored, so the JSON from toString, which Gson builds from fields,
        // omits it.
        return Recommendation.RecommendationIssueType.IOPS;
    }

    @Override
    public String toString() {
        // Gson reads fields directly, so renaming a field changes this JSON even where the XML
        // attribute name, taken from the getter, stays the same.
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public double getPercentOfWeekUnderLoad() {
        return percentOfWeekUnderLoad;
    }

    public void setPercentOfWeekUnderLoad(double percentOfWeekUnderLoad) {
        this.percentOfWeekUnderLoad = percentOfWeekUnderLoad;
    }

    @XmlAttribute
    public double getLoadThresholdPercent() {
        return loadThresholdPercent;
    }

    public void setLoadThresholdPercent(double loadThresholdPercent) {
        this.loadThresholdPercent = loadThresholdPercent;
    }

    @XmlAttribute
    public long getTotalIops() {
        return totalIops;
    }

    public void setTotalIops(long totalIops) {
        this.totalIops = totalIops;
    }

    @XmlAttribute
    public double getThroughputTotalMBps() {
        return throughputTotalMBps;
    }

    public void setThroughputTotalMBps(double throughputTotalMBps) {
        this.throughputTotalMBps = throughputTotalMBps;
    }

    @XmlAttribute
    public double getLatencyStorageMs() {
        return latencyStorageMs;
    }

    public void setLatencyStorageMs(double latencyStorageMs) {
        this.latencyStorageMs = latencyStorageMs;
    }

}
