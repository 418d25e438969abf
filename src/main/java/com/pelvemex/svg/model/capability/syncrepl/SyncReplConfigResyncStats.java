/*
 * Records the progress of a resync: total logical bytes, bytes still remaining, an estimated
 * number of seconds to finish, and when these figures were last updated. It meets the
 * LastUpdatedTime contract through the Date field. Equality and hashing cover all four fields,
 * including the timestamp, so two readings with the same numbers taken at different times are not
 * equal.
 */
package com.pelvemex.svg.model.capability.syncrepl;

import com.pelvemex.common.LastUpdatedTime;

import java.util.Date;

/**
 * Resync Stats to keep track of how much is remaining and the estimate
 * to finish resync.
 * This class does not check if values passed to constructor or setters are valid
 * (ie non-negative or in range), it is up to the caller to make sure it passes
 * in useful values.
 */
public class SyncReplConfigResyncStats implements LastUpdatedTime {

    private long resyncTotalLogicalBytes;
    private long resyncLogicalBytesRemaining;
    private long resyncEstimateSecondsRemaining;
    private Date lastUpdatedTime;

    public SyncReplConfigResyncStats(long resyncTotalLogicalBytes,
                                     long resyncLogicalBytesRemaining,
                                     long resyncEstimateSecondsRemaining,
                                     Date lastUpdatedTime) {
        this.lastUpdatedTime = new Date(0);
        this.resyncTotalLogicalBytes = resyncTotalLogicalBytes;
        this.resyncLogicalBytesRemaining = resyncLogicalBytesRemaining;
        this.resyncEstimateSecondsRemaining = resyncEstimateSecondsRemaining;
        // The stored Date ends up as the argument itself, not a copy. A null argument leaves the
        // field null, and later changes to the caller's Date show here.
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public long getResyncLogicalBytesRemaining() {
        return resyncLogicalBytesRemaining;
    }

    public void setResyncLogicalBytesRemaining(long resyncLogicalBytesRemaining) {
        this.resyncLogicalBytesRemaining = resyncLogicalBytesRemaining;
    }

    public long getResyncEstimateSecondsRemaining() {
        return resyncEstimateSecondsRemaining;
    }

    public void setResyncEstimateSecondsRemaining(long resyncEstimateSecondsRemaining) {
        this.resyncEstimateSecondsRemaining = resyncEstimateSecondsRemaining;
    }

    @Override
    public Date getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(Date lastUpdatedTime) {
        // Stores the given Date by reference; null is accepted and handled by equals and hashCode.
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Override
    public String toString() {
        return "SyncReplConfigResyncStats [resyncTotalLogicalBytes="
               + resyncTotalLogicalBytes + ", resyncLogicalBytesRemaining="
               + resyncLogicalBytesRemaining
               + ", resyncEstimateSecondsRemaining="
               + resyncEstimateSecondsRemaining + ", lastUpdatedTime="
               + lastUpdatedTime + "]";
    }

    public long getResyncTotalLogicalBytes() {
        return resyncTotalLogicalBytes;
    }

    public void setResyncTotalLogicalBytes(long resyncTotalLogicalBytes) {
        this.resyncTotalLogicalBytes = resyncTotalLogicalBytes;
    }

    /**
     * Folds each long into an int with x ^ (x >>> 32), the same as Long.hashCode, so both halves
     * count. Example: 4294967301 (2^32 + 5) gives 5 XOR 1 = 4.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                   * result
                   + ((lastUpdatedTime == null) ? 0 : lastUpdatedTime.hashCode());
        result = prime
                   * result
                   + (int) (resyncEstimateSecondsRemaining ^ (resyncEstimateSecondsRemaining >>> 32));
        result = prime
                   * result
                   + (int) (resyncLogicalBytesRemaining ^ (resyncLogicalBytesRemaining >>> 32));
        result = prime
                   * result
                   + (int) (resyncTotalLogicalBytes ^ (resyncTotalLogicalBytes >>> 32));
        return result;
    }

    /**
     * Date.equals compares epoch milliseconds, so two distinct Date objects for the same instant
     * still count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SyncReplConfigResyncStats other = (SyncReplConfigResyncStats) obj;
        // Null-safe: two null timestamps match, while null against non-null does not.
        if (lastUpdatedTime == null) {
            if (other.lastUpdatedTime != null) {
                return false;
            }
        } else if (!lastUpdatedTime.equals(other.lastUpdatedTime)) {
            return false;
        }
        if (resyncEstimateSecondsRemaining != other.resyncEstimateSecondsRemaining) {
            return false;
        }
        if (resyncLogicalBytesRemaining != other.resyncLogicalBytesRemaining) {
            return false;
        }
        if (resyncTotalLogicalBytes != other.resyncTotalLogicalBytes) {
            return false;
        }
        return true;
    }

}
