/*
 * Holds four alert timings in seconds, an initial delay and a repeat interval for each of two
 * alert kinds, plus a millisecond timestamp of the last update. The fields start at the class
 * defaults, so the no-argument constructor yields the default schedule stamped with the current
 * time. The five-argument constructor sets every value explicitly. Equality and hashing cover only
 * the four timings and leave the timestamp out, so a refreshed copy with the same numbers still
 * compares equal.
 */
package com.pelvemex.svg.model.capability.syncrepl;

import java.util.Calendar;

/**
 * The alert threshold time duration to send SyncRepl Error or OutOfSync alerts.
 *
 */
public class SyncReplAlertThresholdDataModel {
    // Default initial delay of 5 minutes to send SyncRepl Error alert.
    public static final int DEFAULT_ERROR_ALERT_INITIAL_DELAY_IN_SECS = 5 * 60;
    // Default interval of 12 hours between 2 consecutive SyncRepl Error alerts.
    public static final int DEFAULT_ERROR_ALERT_INTERVAL_IN_SECS = 60 * 60 * 12;
    // Default initial delay of 1 hour to send OutOfSync alert.
    public static final int DEFAULT_OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECS = 60 * 60;
    // Default interval between 2 consecutive OutOfSync alerts is 0.
    public static final int DEFAULT_OUT_OF_SYNC_ALERT_INTERVAL_IN_SECS = 0;

    /**
     * Field initializers run before either constructor body, so these defaults hold after the
     * no-argument constructor and are overwritten by the five-argument one. The defaults work out
     * to 300, 43200, 3600 and 0 seconds.
     */
    private int syncReplErrorAlertInitialDelayInSecs = DEFAULT_ERROR_ALERT_INITIAL_DELAY_IN_SECS;
    private int syncReplErrorAlertIntervalInSecs = DEFAULT_ERROR_ALERT_INTERVAL_IN_SECS;
    private int syncReplOutOfSyncAlertInitialDelayInSecs = DEFAULT_OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECS;
    private int syncReplOutOfSyncAlertIntervalInSecs = DEFAULT_OUT_OF_SYNC_ALERT_INTERVAL_IN_SECS;

    // When this config was last updated.
    private long lastUpdatedTimestamp;

    /**
     * Takes the current wall-clock time from Calendar as epoch milliseconds, the same value
     * System.currentTimeMillis() gives, and uses it as the last-updated stamp.
     */
    public SyncReplAlertThresholdDataModel() {
        this.lastUpdatedTimestamp = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * No range checks: negative or zero values are stored as given, and the timestamp comes from
     * the caller rather than the clock.
     */
    public SyncReplAlertThresholdDataModel(int syncReplErrorAlertInitialDelayInSecs,
                                int syncReplErrorAlertIntervalInSecs,
                                int syncReplOutOfSyncAlertInitialDelayInSecs,
                                int syncReplOutOfSyncAlertIntervalInSecs,
                                long lastUpdatedTimestamp) {
        this.syncReplErrorAlertInitialDelayInSecs = syncReplErrorAlertInitialDelayInSecs;
        this.syncReplErrorAlertIntervalInSecs = syncReplErrorAlertIntervalInSecs;
        this.syncReplOutOfSyncAlertInitialDelayInSecs = syncReplOutOfSyncAlertInitialDelayInSecs;
        this.syncReplOutOfSyncAlertIntervalInSecs = syncReplOutOfSyncAlertIntervalInSecs;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public int getSyncReplErrorAlertInitialDelayInSecs() {
        return syncReplErrorAlertInitialDelayInSecs;
    }

    public void setSyncReplErrorAlertInitialDelayInSecs(int syncReplErrorAlertInitialDelayInSecs) {
        this.syncReplErrorAlertInitialDelayInSecs = syncReplErrorAlertInitialDelayInSecs;
    }

    public int getSyncReplErrorAlertIntervalInSecs() {
        return syncReplErrorAlertIntervalInSecs;
    }

    public void setSyncReplErrorAlertIntervalInSecs(int syncReplErrorAlertIntervalInSecs) {
        this.syncReplErrorAlertIntervalInSecs = syncReplErrorAlertIntervalInSecs;
    }

    public int getSyncReplOutOfSyncAlertInitialDelayInSecs() {
        return syncReplOutOfSyncAlertInitialDelayInSecs;
    }

    public void setSyncReplOutOfSyncAlertInitialDelayInSecs(int syncReplOutOfSyncAlertInitialDelayInSecs) {
        this.syncReplOutOfSyncAlertInitialDelayInSecs = syncReplOutOfSyncAlertInitialDelayInSecs;
    }

    public int getSyncReplOutOfSyncAlertIntervalInSecs() {
        return syncReplOutOfSyncAlertIntervalInSecs;
    }

    public void setSyncReplOutOfSyncAlertIntervalInSecs(int syncReplOutOfSyncAlertIntervalInSecs) {
        this.syncReplOutOfSyncAlertIntervalInSecs = syncReplOutOfSyncAlertIntervalInSecs;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }


    /**
     * lastUpdatedTimestamp is not compared, so two models that differ only in when they were
     * updated are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncReplAlertThresholdDataModel that = (SyncReplAlertThresholdDataModel) o;

        if (syncReplErrorAlertInitialDelayInSecs != that.syncReplErrorAlertInitialDelayInSecs)
            return false;
        if (syncReplErrorAlertIntervalInSecs != that.syncReplErrorAlertIntervalInSecs) return false;
        if (syncReplOutOfSyncAlertInitialDelayInSecs != that.syncReplOutOfSyncAlertInitialDelayInSecs)
            return false;
        return syncReplOutOfSyncAlertIntervalInSecs == that.syncReplOutOfSyncAlertIntervalInSecs;

    }

    /**
     * Folds the four timings with multiplier 31 and, like equals, skips the timestamp. With all
     * defaults: 300, then 31 * 300 + 43200 = 52500, then 31 * 52500 + 3600 = 1631100, then 31 *
     * 1631100 + 0 = 50564100.
     */
    @Override
    public int hashCode() {
        int result = syncReplErrorAlertInitialDelayInSecs;
        result = 31 * result + syncReplErrorAlertIntervalInSecs;
        result = 31 * result + syncReplOutOfSyncAlertInitialDelayInSecs;
        result = 31 * result + syncReplOutOfSyncAlertIntervalInSecs;
        return result;
    }

    /**
     * Omits lastUpdatedTimestamp, so log output does not show when the values were set.
     */
    @Override
    public String toString() {
        return "SyncReplAlertThresholdDataModel{" +
                "syncReplErrorAlertInitialDelayInSecs=" + syncReplErrorAlertInitialDelayInSecs +
                ", syncReplErrorAlertIntervalInSecs=" + syncReplErrorAlertIntervalInSecs +
                ", syncReplOutOfSyncAlertInitialDelayInSecs=" + syncReplOutOfSyncAlertInitialDelayInSecs +
                ", syncReplOutOfSyncAlertIntervalInSecs=" + syncReplOutOfSyncAlertIntervalInSecs +
                '}';
    }
}
