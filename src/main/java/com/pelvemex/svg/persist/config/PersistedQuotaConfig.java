/*
 * Holds one quota setting as a PersistedServiceGroupConfig: a size limit in GiB, the quota type
 * and accounting mode, an alert threshold, the last error and an update time. The constructor
 * takes every field at once. Each field has a plain getter and setter with no validation, so
 * values are stored exactly as passed.
 */
package com.pelvemex.svg.persist.config;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.quota.model.QuotaSpaceAccountingMode;
import com.pelvemex.quota.model.QuotaType;
import com.pelvemex.svg.persist.PersistedQuotaAlertThreshold;
import com.pelvemex.svg.persist.PersistedQuotaError;

public class PersistedQuotaConfig extends PersistedServiceGroupConfig {
    /**
     * Java serialization uses this id to match a stored form against the class, so changing it
     * makes older stored forms fail to load.
     */
    private static final long serialVersionUID = 6973707763749452210L;

    // Quota limit in GiB.
    private long limitGiB;
    // Type of quota
    private QuotaType quotaType;

    // Quota Accounting Mode
    private QuotaSpaceAccountingMode quotaSpaceAccountingMode;

    // Quota Alert Threshold.
    private PersistedQuotaAlertThreshold alertThreshold;

    // Quota error
    private PersistedQuotaError error;

    // Timestamp of the last update
    private long lastUpdatedTimestamp;

    /**
     * The explicit super() runs the PersistedServiceGroupConfig and Updatable constructors before
     * any field is set. Nothing checks alertThreshold or error, so either can be stored as null.
     */
    public PersistedQuotaConfig(long limitGiB, QuotaType quotaType,
                                QuotaSpaceAccountingMode quotaSpaceAccountingMode,
                                PersistedQuotaAlertThreshold alertThreshold, PersistedQuotaError error, long lastUpdatedTimestamp) {
        super();
        this.limitGiB = limitGiB;
        this.quotaType = quotaType;
        this.quotaSpaceAccountingMode = quotaSpaceAccountingMode;
        this.alertThreshold = alertThreshold;
        this.error = error;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public long getLimitGiB() {
        return limitGiB;
    }

    /**
     * There is no range check, so a zero or negative limit is stored as given and callers must
     * validate before persisting.
     */
    public void setLimitGiB(long limitGiB) {
        this.limitGiB = limitGiB;
    }

    public QuotaType getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(QuotaType quotaType) {
        this.quotaType = quotaType;
    }

    public QuotaSpaceAccountingMode getQuotaSpaceAccountingMode() {
        return quotaSpaceAccountingMode;
    }

    public void setQuotaSpaceAccountingMode(QuotaSpaceAccountingMode quotaSpaceAccountingMode) {
        this.quotaSpaceAccountingMode = quotaSpaceAccountingMode;
    }

    public PersistedQuotaError getError() {
        return error;
    }

    public void setError(PersistedQuotaError error) {
        this.error = error;
    }

    public PersistedQuotaAlertThreshold getAlertThreshold() {
        return alertThreshold;
    }

    public void setAlertThreshold(PersistedQuotaAlertThreshold alertThreshold) {
        this.alertThreshold = alertThreshold;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    /**
     * No other setter refreshes this timestamp, so a caller that changes fields must also set it
     * if it should stay current.
     */
    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    @Override
    public String toString() {
        // Output format is whatever Util.toString builds from this instance.
        return Util.toString(this);
    }

}
