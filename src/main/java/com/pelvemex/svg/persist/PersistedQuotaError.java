/*
 * Plain XStream-mapped bean for one quota error: code, name, description and text, the threshold
 * and actual usage percentages, and an initial and a last-updated timestamp. It defines no equals
 * or hashCode of its own, so comparisons use whatever Updatable provides.
 */
package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

/**
 * Persisted form of a quota error, kept inside a persisted quota config.
 */
@XStreamAlias("PersistedQuotaError")
public class PersistedQuotaError extends Updatable {
    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String errorName;
    private String errorDescription;
    private String errorText;
    /**
     * Boxed Double, so the threshold can be stored as null, unlike the primitive timestamps below.
     */
    private Double thresholdPercentExceeded;
    /**
     * Also nullable; nothing here checks it against the threshold or limits it to a range.
     */
    private Double actualUsagePercent;
    /**
     * Primitive longs start at 0 until set; the unit is whatever callers pass, as nothing here
     * converts it.
     */
    private long initialTimestamp;
    private long lastUpdatedTimestamp;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public Double getThresholdPercentExceeded() {
        return thresholdPercentExceeded;
    }

    public void setThresholdPercentExceeded(Double thresholdPercentExceeded) {
        this.thresholdPercentExceeded = thresholdPercentExceeded;
    }

    public Double getActualUsagePercent() {
        return actualUsagePercent;
    }

    public void setActualUsagePercent(Double actualUsagePercent) {
        this.actualUsagePercent = actualUsagePercent;
    }

    public long getInitialTimestamp() {
        return initialTimestamp;
    }

    /**
     * Setters store values as given, with no check that the last update is not earlier than the
     * initial one.
     */
    public void setInitialTimestamp(long initialTimestamp) {
        this.initialTimestamp = initialTimestamp;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }
}
