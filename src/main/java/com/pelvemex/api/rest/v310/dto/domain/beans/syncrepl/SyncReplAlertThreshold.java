/*
 * Holds the timing settings for two kinds of sync-replication alerts, error alerts and out-of-sync
 * alerts, each with an initial delay and a repeat interval in minutes, plus a timestamp required
 * by the LastUpdatedTime contract. The four intervals are exposed as XML attributes carrying a
 * Range constraint of at least 1. Only these four define equality and hashing; the timestamp is
 * carried along but never compared.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl;

import com.pelvemex.api.rest.util.validation.constraints.Range;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class SyncReplAlertThreshold extends PelvemexObject implements LastUpdatedTime {

    private int errorAlertInitialDelayInMinutes;
    private int errorAlertIntervalInMinutes;
    private int outOfSyncAlertInitialDelayInMinutes;
    private int outOfSyncAlertIntervalInMinutes;

    /**
     * Starts at the epoch, millisecond 0, so the timestamp is non-null until a setter call or the
     * five-argument constructor replaces it.
     */
    private DateTime lastUpdatedTime = new DateTime(0);

    /**
     * Leaves all four intervals at 0, which lies below the Range minimum of 1, so they must be set
     * before the object satisfies that constraint.
     */
    public SyncReplAlertThreshold() {
        super();
    }

    /**
     * Copies each argument into its field unchanged, in parameter order; the first argument fills
     * the initial error-alert delay field as given, and lastUpdatedTime replaces the epoch
     * default, even when null is passed.
     */
    public SyncReplAlertThreshold(int errorAlertInitialDelayInSecond, int errorAlertIntervalInMinutes,
            int outOfSyncAlertInitialDelayInMinutes, int outOfSyncAlertIntervalInMinutes, DateTime lastUpdatedTime) {
        super();
        this.errorAlertInitialDelayInMinutes = errorAlertInitialDelayInSecond;
        this.errorAlertIntervalInMinutes = errorAlertIntervalInMinutes;
        this.outOfSyncAlertInitialDelayInMinutes = outOfSyncAlertInitialDelayInMinutes;
        this.outOfSyncAlertIntervalInMinutes = outOfSyncAlertIntervalInMinutes;
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Range bounds the value to 1..Integer.MAX_VALUE, but the setter itself accepts any int,
     * including 0 and negatives.
     */
    @Range(min = 1, max = Integer.MAX_VALUE)
    @XmlAttribute
    public int getErrorAlertInitialDelayInMinutes() {
        return errorAlertInitialDelayInMinutes;
    }

    public void setErrorAlertInitialDelayInMinutes(int errorAlertInitialDelayInMinutes) {
        this.errorAlertInitialDelayInMinutes = errorAlertInitialDelayInMinutes;
    }

    @Range(min = 1, max = Integer.MAX_VALUE)
    @XmlAttribute
    public int getErrorAlertIntervalInMinutes() {
        return errorAlertIntervalInMinutes;
    }

    public void setErrorAlertIntervalInMinutes(int errorAlertIntervalInMinutes) {
        this.errorAlertIntervalInMinutes = errorAlertIntervalInMinutes;
    }

    @Range(min = 1, max = Integer.MAX_VALUE)
    @XmlAttribute
    public int getOutOfSyncAlertInitialDelayInMinutes() {
        return outOfSyncAlertInitialDelayInMinutes;
    }

    public void setOutOfSyncAlertInitialDelayInMinutes(int outOfSyncAlertInitialDelayInMinutes) {
        this.outOfSyncAlertInitialDelayInMinutes = outOfSyncAlertInitialDelayInMinutes;
    }

    @Range(min = 1, max = Integer.MAX_VALUE)
    @XmlAttribute
    public int getOutOfSyncAlertIntervalInMinutes() {
        return outOfSyncAlertIntervalInMinutes;
    }

    public void setOutOfSyncAlertIntervalInMinutes(int outOfSyncAlertIntervalInMinutes) {
        this.outOfSyncAlertIntervalInMinutes = outOfSyncAlertIntervalInMinutes;
    }

    /**
     * Compares only the four interval fields and ignores lastUpdatedTime, so two thresholds that
     * differ only in timestamp are equal. The getClass test makes an instance of a subclass
     * unequal to one of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        SyncReplAlertThreshold that = (SyncReplAlertThreshold) o;

        if (errorAlertInitialDelayInMinutes != that.errorAlertInitialDelayInMinutes)
            return false;
        if (errorAlertIntervalInMinutes != that.errorAlertIntervalInMinutes)
            return false;
        if (outOfSyncAlertInitialDelayInMinutes != that.outOfSyncAlertInitialDelayInMinutes)
            return false;
        if (outOfSyncAlertIntervalInMinutes != that.outOfSyncAlertIntervalInMinutes)
            return false;

        return true;
    }

    /**
     * Folds the same four fields as equals with multiplier 31, keeping the two consistent:
     * intervals 1, 2, 3, 4 give 1, then 33, then 1026 and finally 31810. Large values simply wrap
     * on int overflow.
     */
    @Override
    public int hashCode() {
        int result = errorAlertInitialDelayInMinutes;
        result = 31 * result + errorAlertIntervalInMinutes;
        result = 31 * result + outOfSyncAlertInitialDelayInMinutes;
        result = 31 * result + outOfSyncAlertIntervalInMinutes;
        return result;
    }

    /**
     * Lists the four intervals only; lastUpdatedTime is left out.
     */
    @Override
    public String toString() {
        return "SyncReplAlertThreshold{" + "errorAlertInitialDelayInMinutes=" + errorAlertInitialDelayInMinutes
                + ", errorAlertIntervalInMinutes=" + errorAlertIntervalInMinutes + ", outOfSyncAlertInitialDelayInMinutes="
                + outOfSyncAlertInitialDelayInMinutes + ", outOfSyncAlertIntervalInMinutes="
                + outOfSyncAlertIntervalInMinutes + '}';
    }

    @Override
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime t) {
        lastUpdatedTime = t;
    }
}
