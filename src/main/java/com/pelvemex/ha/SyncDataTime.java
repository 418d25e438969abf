/*
 * Holds sync bookkeeping tied to one database ID: per-instance watermarks recording the last
 * synced time or sequence number for each kind of data, and class-wide timestamps of the last
 * warning for each kind. The instance watermarks begin at 0, except the alert sequence number,
 * which begins at -1. Tests clear the static warning times through resetLastWarningConstants, and
 * toString renders the object as JSON with Gson.
 */
package com.pelvemex.ha;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.pelvemex.db.DatabaseOperation;

/**
 * Keeps track of the last synced points and the times of the last warnings.
 */
class SyncDataTime {

    /**
     * Static, so these warning times are shared by every SyncDataTime instance, unlike the
     * watermarks below, which belong to one instance.
     */
    static long lastWarningMillisPinning = 0;
    static long lastWarningMillisNotifications = 0;
    static long lastWarningMillisSystemStats = 0;
    static long lastWarningMillisSvgStats = 0;
    static long lastWarningMillisVmStats = 0;
    static long lastWarningMillisReplStats = 0;
    static long lastWarningMillisVdiskStats = 0;
    static long lastWarningMillisVmChangeRateStats = 0;
    static long lastWarningMillisHostStats = 0;
    static long lastWarningMillisPhoneHome = 0;
    static long lastWarningMillisDeletedVm = 0;
    static long lastWarningMillisDeletedSnapshot = 0;
    static long lastWarningMillisPersistentVm = 0;
    static long lastWarningMillisOldVmStats = 0;
    static long lastWarningMillisOldVdStats = 0;
    static long lastWarningMillisSnapshots = 0;
    static long lastWarningMillisStorageObjects = 0;
    static long lastWarningMillisJobProgress = 0;
    static long lastWarningMillisPhaseTimers = 0;
    static long lastWarningMillisPhaseTimerStats = 0;
    static long lastWarningMillisGlobalVars = 0;

    boolean gotLastSyncedPointsFromDatabase = false;

    /**
     * The only watermark that starts at -1 rather than 0.
     */
    int lastSyncedAlertSeqnum = -1;
    long lastKnownDatabaseGeneration = 0;
    long lastSyncedSystemStatsTime = 0;
    long lastSyncedSvgStatsTime = 0;
    public long lastSyncedVmStatsTime = 0;
    long lastSyncedReplStatsTime = 0;
    long lastSyncedVdiskStatsTime = 0;
    long lastSyncVmChangeRateTime = 0;
    long lastSyncVmDeletedTime = 0;
    long lastSyncSnapshotDeletedTime = 0;
    long lastSyncPersistentVmSeqNum = 0;
    long lastSyncOldVmPerfStatsTime = 0;
    long lastSyncOldVdPerfStatsTime = 0;
    long lastSyncSnapshotsTime = 0;
    long lastSyncStorageObjectsTime = 0;
    long lastSyncJobProgressTime = 0;
    long lastSyncPhaseTimersSeqNum = 0;
    long lastSyncPhaseTimerStatsSeqNum = 0;
    long lastSyncGlobalVarsTime = 0;
    long lastSyncHostStatsTime = 0;

    DatabaseOperation.DatabaseId databaseId = null;

    SyncDataTime(DatabaseOperation.DatabaseId databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * Tests need this because the static warning times outlive any single instance and would
     * otherwise carry over from one test case to the next.
     */
    @VisibleForTesting
    static void resetLastWarningConstants() {
        lastWarningMillisPinning = 0;
        lastWarningMillisNotifications = 0;
        lastWarningMillisSystemStats = 0;
        lastWarningMillisSvgStats = 0;
        lastWarningMillisVmStats = 0;
        lastWarningMillisReplStats = 0;
        lastWarningMillisVdiskStats = 0;
        lastWarningMillisVmChangeRateStats = 0;
        lastWarningMillisHostStats = 0;
        lastWarningMillisPhoneHome = 0;
        lastWarningMillisDeletedVm = 0;
        lastWarningMillisDeletedSnapshot = 0;
        lastWarningMillisPersistentVm = 0;
        lastWarningMillisOldVmStats = 0;
        lastWarningMillisOldVdStats = 0;
        lastWarningMillisSnapshots = 0;
        lastWarningMillisStorageObjects = 0;
        lastWarningMillisJobProgress = 0;
        lastWarningMillisPhaseTimers = 0;
        lastWarningMillisPhaseTimerStats = 0;
        lastWarningMillisGlobalVars = 0;
    }

    @Override
    public String toString() {
        // Gson leaves out static fields by default, so the JSON holds the watermarks, the flag and
        // databaseId but none of the warning times.
        return new Gson().toJson(this);
    }
}
