/*
 * Holds one quota setting: a quota type, a space accounting mode, a limit in whole GiB, an alert
 * threshold, any error reported for the quota, and a last-updated time. Its one constructor takes
 * every field, and each field also has a setter. It is the CapabilityConfig that
 * QuotaCapabilityConfig wraps and that ServiceGroup.getQuotaConfig and the ServiceGroupManager
 * quota methods pass around.
 */
package com.pelvemex.svg.model.capability.quota;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.quota.model.QuotaError;
import com.pelvemex.quota.model.QuotaSpaceAccountingMode;
import com.pelvemex.quota.model.QuotaType;
import com.pelvemex.svg.model.capability.CapabilityConfig;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class QuotaConfig implements CapabilityConfig {
    private QuotaType quotaType;
    private QuotaSpaceAccountingMode quotaSpaceAccountingMode;
    /**
     * Stored as a long count of GiB with no fractional part, so a limit of 1.5 GiB cannot be
     * expressed.
     */
    private long limitGiB;

    private QuotaAlertThreshold alertThreshold;

    private QuotaError quotaError;

    private long lastUpdatedTimestamp;

    /**
     * No no-argument constructor exists, so every instance is built with all six values; nothing
     * here rejects null for the object fields.
     */
    public QuotaConfig(
            QuotaType quotaType, QuotaSpaceAccountingMode quotaSpaceAccountingMode,
            long limitGiB, QuotaAlertThreshold alertThreshold, QuotaError quotaError,
            long lastUpdatedTimestamp) {
        this.quotaType = quotaType;
        this.quotaSpaceAccountingMode = quotaSpaceAccountingMode;
        this.limitGiB = limitGiB;
        this.alertThreshold = alertThreshold;
        this.quotaError = quotaError;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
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

    public long getLimitGiB() {
        return limitGiB;
    }

    public void setLimitGiB(long limitGiB) {
        this.limitGiB = limitGiB;
    }

    public QuotaAlertThreshold getAlertThreshold() {
        return alertThreshold;
    }

    public void setAlertThreshold(QuotaAlertThreshold alertThreshold) {
        this.alertThreshold = alertThreshold;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public QuotaError getQuotaError() {
        return quotaError;
    }

    public void setQuotaError(QuotaError quotaError) {
        this.quotaError = quotaError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        QuotaConfig that = (QuotaConfig) o;

        // Compares every field except lastUpdatedTimestamp, and the alertThreshold compare uses
        // QuotaAlertThreshold.equals, which skips its own timestamp too, so two configs differing
        // only in timestamps are equal. Null fields compare equal to null.
        return new EqualsBuilder().append(quotaType, that.quotaType)
                .append(quotaSpaceAccountingMode, that.quotaSpaceAccountingMode)
                .append(limitGiB, that.limitGiB)
                .append(alertThreshold, that.alertThreshold)
                .append(quotaError, that.quotaError)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal configs hash alike.
        return new HashCodeBuilder().append(quotaType).append(quotaSpaceAccountingMode)
                .append(limitGiB).append(alertThreshold).append(quotaError)
                .toHashCode();
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

}
