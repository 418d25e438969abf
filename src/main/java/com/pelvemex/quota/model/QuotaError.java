/*
 * Holds one crossed quota threshold: its code, name, description, text, the threshold percent and
 * the actual usage percent, plus two timestamps. All fields except the initial timestamp are fixed
 * once constructed, and setInitialTimestamp is the only mutator. Equality and hashing use only the
 * six descriptive fields.
 */
package com.pelvemex.quota.model;

import com.pelvemex.api.rest.util.Util;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A quota threshold that a service group's usage has crossed. The initial timestamp is when this
 * threshold was first crossed; it starts equal to the last update time.
 */
public class QuotaError {
    private String errorCode;
    private String errorName;
    private String errorDescription;
    private String errorText;
    private Double thresholdPercentExceeded;
    private Double actualUsagePercent;
    /**
     * Can be moved by the setter to any value, so nothing keeps it at or before
     * lastUpdatedTimestamp.
     */
    private long initialTimestamp;
    private long lastUpdatedTimestamp;

    public QuotaError(String errorCode, String errorName, String errorDescription, String errorText,
            Double thresholdPercentExceeded, Double actualUsagePercent, long lastUpdatedTimestamp) {
        this.errorCode = errorCode;
        this.errorName = errorName;
        this.errorDescription = errorDescription;
        this.errorText = errorText;
        this.thresholdPercentExceeded = thresholdPercentExceeded;
        this.actualUsagePercent = actualUsagePercent;
        // Both timestamps come from the same argument, since the constructor has no separate
        // parameter for the initial time.
        this.initialTimestamp = lastUpdatedTimestamp;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorText() {
        return errorText;
    }

    public Double getThresholdPercentExceeded() {
        return thresholdPercentExceeded;
    }

    public Double getActualUsagePercent() {
        return actualUsagePercent;
    }

    public long getInitialTimestamp() {
        return initialTimestamp;
    }

    /**
     * No check is made against lastUpdatedTimestamp, so a value later than the last update is
     * accepted.
     */
    public void setInitialTimestamp(long initialTimestamp) {
        this.initialTimestamp = initialTimestamp;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    /**
     * The timestamps are left out, so a threshold crossed again compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QuotaError that = (QuotaError) o;
        return new EqualsBuilder().append(errorCode, that.errorCode).append(errorName, that.errorName)
                .append(errorDescription, that.errorDescription).append(errorText, that.errorText)
                .append(thresholdPercentExceeded, that.thresholdPercentExceeded)
                .append(actualUsagePercent, that.actualUsagePercent).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so two errors that differ only in
        // timestamps get the same hash. The percentages are Double objects compared with
        // Double.equals, so null matches null, NaN matches NaN, and 0.0 differs from -0.0.
        return new HashCodeBuilder().append(errorCode).append(errorName).append(errorDescription).append(errorText)
                .append(thresholdPercentExceeded).append(actualUsagePercent).toHashCode();
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
