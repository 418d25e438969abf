/*
 * Holds the alert settings for a quota: a list of percentages that its setter keeps in ascending
 * order, an initial delay and a repeat interval in seconds, and a last-updated time in epoch
 * milliseconds. The defaults are no thresholds, no delay and an interval of 3600 seconds. Equality
 * and hash cover the thresholds, delay and interval but not the timestamp.
 */
package com.pelvemex.svg.model.capability.quota;

import com.pelvemex.api.rest.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class QuotaAlertThreshold {
    // @formatter:off
    public static final int DEFAULT_ALERT_INITIAL_DELAY_IN_SECS = 0;

    // One hour.
    public static final int DEFAULT_ALERT_INTERVAL_IN_SECS = 3600;
    // @formatter:on
    private List<Double> alertThresholdsPercent = new ArrayList<>();
    private int alertThresholdInitialDelayInSecs = DEFAULT_ALERT_INITIAL_DELAY_IN_SECS;
    private int alertThresholdIntervalInSecs = DEFAULT_ALERT_INTERVAL_IN_SECS;

    private long lastUpdatedTimestamp;

    public QuotaAlertThreshold() {
        // Stamps the creation time in epoch milliseconds; the other fields keep their declared
        // defaults.
        this.lastUpdatedTimestamp = Calendar.getInstance().getTimeInMillis();
    }

    public QuotaAlertThreshold(List<Double> alertThresholdsPercent,
            int alertThresholdInitialDelayInSecs,
            int alertThresholdIntervalInSecs, long lastUpdatedTimestamp) {
        // Goes through the setter so the given list is sorted; field initializers run first, so a
        // null list replaces the empty default with null.
        setAlertThresholdsPercent(alertThresholdsPercent);
        this.alertThresholdInitialDelayInSecs = alertThresholdInitialDelayInSecs;
        this.alertThresholdIntervalInSecs = alertThresholdIntervalInSecs;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public List<Double> getAlertThresholdsPercent() {
        return alertThresholdsPercent;
    }

    /**
     * Keeps the caller's list itself, not a copy, and sorts it in place, so the caller sees it
     * reordered: [90.0, 50.0, 75.0] becomes [50.0, 75.0, 90.0]. A null or empty list is stored as
     * is. Elements added later through the getter's list are not re-sorted.
     */
    public void setAlertThresholdsPercent(List<Double> alertThresholdsPercent) {
        this.alertThresholdsPercent = alertThresholdsPercent;

        // Guarantee that the thresholds are sorted.
        if (CollectionUtils.isNotEmpty(this.alertThresholdsPercent)) {
            Collections.sort(this.alertThresholdsPercent);
        }
    }

    public int getAlertThresholdInitialDelayInSecs() {
        return alertThresholdInitialDelayInSecs;
    }

    public void setAlertThresholdInitialDelayInSecs(int alertThresholdInitialDelayInSecs) {
        this.alertThresholdInitialDelayInSecs = alertThresholdInitialDelayInSecs;
    }

    public int getAlertThresholdIntervalInSecs() {
        return alertThresholdIntervalInSecs;
    }

    public void setAlertThresholdIntervalInSecs(int alertThresholdIntervalInSecs) {
        this.alertThresholdIntervalInSecs = alertThresholdIntervalInSecs;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        QuotaAlertThreshold that = (QuotaAlertThreshold) o;

        // Ignores lastUpdatedTimestamp, so two thresholds that differ only in when they were
        // stamped compare equal; the lists compare element by element in order.
        return new EqualsBuilder().append(alertThresholdInitialDelayInSecs,
                that.alertThresholdInitialDelayInSecs)
                .append(alertThresholdIntervalInSecs, that.alertThresholdIntervalInSecs)
                .append(alertThresholdsPercent, that.alertThresholdsPercent)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike.
        return new HashCodeBuilder().append(alertThresholdsPercent)
                .append(alertThresholdInitialDelayInSecs)
                .append(alertThresholdIntervalInSecs).toHashCode();
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

}
