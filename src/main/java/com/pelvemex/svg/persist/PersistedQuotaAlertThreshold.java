/*
 * Holds quota alert settings: a list of percentage thresholds, an initial delay and a repeat
 * interval in seconds, and a last-updated timestamp. It is a plain Updatable value holder with a
 * getter and setter for each field. It relies on inherited equality and prints itself by
 * reflection.
 */
package com.pelvemex.svg.persist;

import com.pelvemex.persist.Updatable;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PersistedQuotaAlertThreshold extends Updatable {

    private static final long serialVersionUID = -6474600762649810906L;

    /**
     * Stored exactly as passed in. Nothing here checks the range, order or duplicates of the
     * percentages, or whether the list is null.
     */
    private List<Double> quotaAlertThresholdsPercent;
    private int quotaAlertThresholdInitialDelayInSecs;
    private int quotaAlertThresholdIntervalInSecs;
    private long lastUpdatedTimestamp;
    
    /**
     * Assigns the four arguments directly, with no defaults or validation; negative delays or
     * intervals would be kept as they are.
     */
    public PersistedQuotaAlertThreshold(List<Double> quotaAlertThresholdsPercent,
                                        int quotaAlertThresholdInitialDelayInSecs, int quotaAlertThresholdIntervalInSecs, long lastUpdatedTimestamp) {
        this.quotaAlertThresholdsPercent = quotaAlertThresholdsPercent;
        this.quotaAlertThresholdInitialDelayInSecs = quotaAlertThresholdInitialDelayInSecs;
        this.quotaAlertThresholdIntervalInSecs = quotaAlertThresholdIntervalInSecs;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public List<Double> getQuotaAlertThresholdsPercent() {
        return quotaAlertThresholdsPercent;
    }

    public void setQuotaAlertThresholdsPercent(List<Double> quotaAlertThresholdsPercent) {
        this.quotaAlertThresholdsPercent = quotaAlertThresholdsPercent;
    }

    public int getQuotaAlertThresholdInitialDelayInSecs() {
        return quotaAlertThresholdInitialDelayInSecs;
    }

    public void setQuotaAlertThresholdInitialDelayInSecs(int quotaAlertThresholdInitialDelayInSecs) {
        this.quotaAlertThresholdInitialDelayInSecs = quotaAlertThresholdInitialDelayInSecs;
    }

    public int getQuotaAlertThresholdIntervalInSecs() {
        return quotaAlertThresholdIntervalInSecs;
    }

    public void setQuotaAlertThresholdIntervalInSecs(int quotaAlertThresholdIntervalInSecs) {
        this.quotaAlertThresholdIntervalInSecs = quotaAlertThresholdIntervalInSecs;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    @Override
    public String toString() {
        // reflectionToString lists every field found by reflection, so any field added later
        // appears in the output without changes here.
        return ToStringBuilder.reflectionToString(this);
    }

}
