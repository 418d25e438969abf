/*
 * Holds the four sync-replication alert timing values, an initial delay and a repeat interval each
 * for error alerts and out-of-sync alerts, plus a last-updated timestamp, as a mutable persisted
 * record that extends Updatable. All five values are set together through the constructor and can
 * then be changed one at a time through the setters. Nothing in the class checks ranges or keeps
 * the values consistent with each other.
 */
package com.pelvemex.svg.persist;

import com.pelvemex.persist.Updatable;

public class PersistedSyncReplAlertThreshold extends Updatable {

    private int syncReplErrorAlertInitialDelayInSecs;
    private int syncReplErrorAlertIntervalInSecs;
    private int syncReplOutOfSyncAlertInitialDelayInSecs;
    private int syncReplOutOfSyncAlertIntervalInSecs;
    /**
     * A long kept apart from the int settings, and no threshold setter touches it, so callers must
     * update it themselves through setLastUpdatedTimestamp when they change a threshold.
     */
    private long lastUpdatedTimestamp;

    /**
     * There are no defaults: every caller supplies all five values, and any int, including zero or
     * a negative number, is stored as given.
     */
    public PersistedSyncReplAlertThreshold(int syncReplErrorAlertInitialDelayInSecs,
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

    @Override
    public String toString() {
        // Prints the four thresholds followed by the Updatable text; lastUpdatedTimestamp does not
        // appear in the output.
        return "PersistedSyncReplAlertThreshold{" +
                "syncReplErrorAlertInitialDelayInSecs=" + syncReplErrorAlertInitialDelayInSecs +
                ", syncReplErrorAlertIntervalInSecs=" + syncReplErrorAlertIntervalInSecs +
                ", syncReplOutOfSyncAlertInitialDelayInSecs=" + syncReplOutOfSyncAlertInitialDelayInSecs +
                ", syncReplOutOfSyncAlertIntervalInSecs=" + syncReplOutOfSyncAlertIntervalInSecs +
                "} " + super.toString();
    }
}
