/*
 * Copies performance statistics and related records from the HA peer controller into the local
 * store, one data type at a time, and records a last-synced point for each type. A run first
 * reloads the stored points, then skips all copying when the performance databases are not
 * responding. Otherwise it asks the peer for each type's data in a window derived from the last
 * point, applies the returned JSON, and advances the point to the latest value returned. The point
 * lives in the perf-database record on dual-database platforms and in the config-database record
 * otherwise. Each run reschedules a fresh task and cancels itself.
 */
package com.pelvemex.ha;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.SetLastSyncedPoints;
import com.pelvemex.ipc.server.SystemManagementHandler.PerformanceDataPointType;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexPerformanceDataPoints;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;

/**
 * One-shot sync task. Its sync-point records, logger, peer service accessor and socket-timeout
 * flag all come from SyncDataBaseTask. A new instance is scheduled by run() for every cycle, so
 * instance fields do not carry over between cycles.
 */
class SyncDataPerfTask extends SyncDataBaseTask {

    /**
     * Per-instance helper that turns a last-synced point into a request window and applies the
     * peer's JSON to local storage. Each of its update methods returns the latest sample time or
     * sequence number it applied. The caller treats 0 as "nothing new" and then leaves the sync
     * point unchanged.
     */
    PelvemexPerformanceDataPoints pelvemexPerformanceDataPoints = new PelvemexPerformanceDataPoints();

    /**
     * Same pattern as the other update*SyncPoint methods: pick the record for the platform, set
     * the in-memory field, then persist the value keyed by peer hostname, object type and the
     * record's databaseId. The in-memory value is set before persisting and is not rolled back
     * when the write fails. The next window is therefore computed from the new value even if the
     * database still holds the old one.
     */
    protected void updateSystemStatsSyncPoint(long time) {
        // Dual-database platforms keep performance sync points in a separate perf-database record,
        // so every branch below must use the record that matches the one the caller read its
        // window from.
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncedSystemStatsTime = time;
            try {
                // Persists the point so a later run's readLastSyncedPointsFromPerfDatabase can
                // resume from it. The transaction is rebuilt on each call, with the peer hostname
                // looked up each time.
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.SYSTEM_STATS,
                        perfSyncDataTime.lastSyncedSystemStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                // On dual-database platforms a failed write is rate-limited to one log per five
                // minutes. The exception is swallowed, so the calling sync step still reports
                // success.
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_SYNCED_STATS_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        e.toString());
            }
        } else {
            // Without a separate perf database the point is kept in the config-database record
            // alongside configuration sync points.
            configSyncDataTime.lastSyncedSystemStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.SYSTEM_STATS,
                        configSyncDataTime.lastSyncedSystemStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                // Single-database failures are logged on every occurrence, with no throttling, and
                // are also swallowed.
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_STATS_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Service group counterpart of the system stats method. It is reached only through
     * syncSvgPerformanceDataPoints, which computes its window from the same field written here.
     */
    protected void updateSvgStatsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncedSvgStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.SVG_STATS,
                        perfSyncDataTime.lastSyncedSvgStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_SYNCED_SVG_STATS_TIMESTAMP_FAILED, LogInterval.FIVE_MIN, e.toString());
            }
        } else {
            configSyncDataTime.lastSyncedSvgStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.SVG_STATS,
                        configSyncDataTime.lastSyncedSvgStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_SVG_STATS_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * VM stats sync point. Here the dual-database assignment sits inside the try, but a field
     * store cannot throw a PersistenceException, so the order of effects matches the other
     * methods.
     */
    protected void updateVmStatsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            try {
                perfSyncDataTime.lastSyncedVmStatsTime = time;
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.VM_STATS,
                        perfSyncDataTime.lastSyncedVmStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_SYNCED_VM_STATS_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        e.toString());
            }
        } else {
            configSyncDataTime.lastSyncedVmStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.VM_STATS,
                        configSyncDataTime.lastSyncedVmStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_VM_STATS_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Replication stats sync point, following the same two-record pattern. It is called only after
     * updateReplPerformanceDataPoints returns a non-zero latest sample time.
     */
    protected void updateReplStatsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            try {
                perfSyncDataTime.lastSyncedReplStatsTime = time;
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.REPL_STATS,
                        perfSyncDataTime.lastSyncedReplStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_SYNCED_REPL_STATS_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        e.toString());
            }
        } else {
            configSyncDataTime.lastSyncedReplStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.REPL_STATS,
                        configSyncDataTime.lastSyncedReplStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_REPL_STATS_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Virtual disk stats sync point. Its value comes straight from
     * updateVdiskPerformanceDataPoints with no adjustment.
     */
    protected void updateVdiskStatsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncedVdiskStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.VD_STATS,
                        perfSyncDataTime.lastSyncedVdiskStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_SYNCED_VD_STATS_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        e.toString());
            }
        } else {
            configSyncDataTime.lastSyncedVdiskStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.VD_STATS,
                        configSyncDataTime.lastSyncedVdiskStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_VD_STATS_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Host stats sync point. Unlike most callers, syncHostPerformanceDataPoints passes the latest
     * sample time plus one. Failures are logged with a full backtrace instead of the exception
     * text.
     */
    protected void updateHostStatsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncHostStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.HOST_STATS,
                        perfSyncDataTime.lastSyncHostStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_SYNCED_HOST_STATS_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        Log.backtrace(e));
            }
        } else {
            configSyncDataTime.lastSyncHostStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.HOST_STATS,
                        configSyncDataTime.lastSyncHostStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_HOST_STATS_TIMESTAMP_FAILED, Log.backtrace(e));
            }
        }
    }

    /**
     * VM change-rate sync point. The persisted value is the argument itself rather than the field
     * just written. The two are always equal at this point.
     */
    protected void updateVmChangeRateSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncVmChangeRateTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.VM_CHANGE_RATE_STATS,
                        time, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_VM_CHANGE_RATE_STATS_TIMESTAMP_FAILED, LogInterval.FIVE_MIN, e.toString());
            }
        } else {
            configSyncDataTime.lastSyncVmChangeRateTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.VM_CHANGE_RATE_STATS,
                        time, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_VM_CHANGE_RATE_STATS_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Deleted-VM point always goes to the config-database record, with no dual-database branch and
     * no throttled logging.
     */
    protected void updateDeletedVmSyncPoint(long time) {
        configSyncDataTime.lastSyncVmDeletedTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.VM_DELETED,
                    configSyncDataTime.lastSyncVmDeletedTime, configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(Log.Message.HA_PERSIST_LAST_DELETED_VM_TIMESTAMP_FAILED, e.toString());
        }
    }

    @SuppressWarnings("unused")
    @Deprecated
    private void updateDeletedSnapshotSyncPoint(long time) {
        configSyncDataTime.lastSyncSnapshotDeletedTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.SNAPSHOT_DELETED,
                    configSyncDataTime.lastSyncSnapshotDeletedTime, configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(Log.Message.HA_PERSIST_LAST_DELETED_SNAPSHOT_TIMESTAMP_FAILED, e.toString());
        }
    }

    /**
     * Despite the parameter name, the value stored here is the latest sequence number from
     * updateVmPersistentRecords, not a timestamp. The next run passes it unchanged to
     * getVmPersistentRecords as the starting sequence number.
     */
    protected void updatePersistentVmSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncPersistentVmSeqNum = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.PERSISTENT_VM,
                        perfSyncDataTime.lastSyncPersistentVmSeqNum, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_PERSISTENT_VM_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        e.toString());
            }
        } else {
            configSyncDataTime.lastSyncPersistentVmSeqNum = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.PERSISTENT_VM,
                        configSyncDataTime.lastSyncPersistentVmSeqNum, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_PERSISTENT_VM_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Sync point for old VM performance stats, written only from the secondary-only step in
     * syncDataPerf. Failures are reported under the persistent-VM message.
     */
    protected void updateOldVmPerfStatsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncOldVmPerfStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.OLD_VM_STATS,
                        perfSyncDataTime.lastSyncOldVmPerfStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_PERSISTENT_VM_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        e.toString());
            }
        } else {
            configSyncDataTime.lastSyncOldVmPerfStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.OLD_VM_STATS,
                        configSyncDataTime.lastSyncOldVmPerfStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_PERSISTENT_VM_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Sync point for old virtual disk performance stats, also written only on the secondary. It
     * uses the same persistent-VM failure message as the old VM stats point.
     */
    protected void updateOldVdPerfStatsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncOldVdPerfStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.OLD_VD_STATS,
                        perfSyncDataTime.lastSyncOldVdPerfStatsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                LogThrottler.log(Log.Message.HA_PERSIST_LAST_PERSISTENT_VM_TIMESTAMP_FAILED, LogInterval.FIVE_MIN,
                        e.toString());
            }
        } else {
            configSyncDataTime.lastSyncOldVdPerfStatsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.OLD_VD_STATS,
                        configSyncDataTime.lastSyncOldVdPerfStatsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_PERSISTENT_VM_TIMESTAMP_FAILED, e.toString());
            }
        }
    }

    /**
     * Snapshot records sync point. Unlike the other dual-database branches, a persist failure here
     * is logged through Log.log on every occurrence, not through the five-minute throttler.
     */
    protected void updateSnapshotsSyncPoint(long time) {
        if (Platform.get().isDualDb()) {
            perfSyncDataTime.lastSyncSnapshotsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.SNAPSHOTS,
                        perfSyncDataTime.lastSyncSnapshotsTime, perfSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_SYNC_SNAPSHOTS_RECORD_FROM_PEER_FAILED, e.toString());
            }
        } else {
            configSyncDataTime.lastSyncSnapshotsTime = time;
            try {
                new SetLastSyncedPoints(HaManager.getPeerHostname(),
                        SetLastSyncedPoints.SyncedObjectType.SNAPSHOTS,
                        configSyncDataTime.lastSyncSnapshotsTime, configSyncDataTime.databaseId).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_SYNC_SNAPSHOTS_RECORD_FROM_PEER_FAILED, e.toString());
            }
        }
    }

    /**
     * Storage objects point, always kept in the config-database record. This class never calls it;
     * it is protected so other code can reach it.
     */
    protected void updateStorageObjectsLastSyncPoint(long time) {
        configSyncDataTime.lastSyncStorageObjectsTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.STORAGE_OBJECTS,
                    configSyncDataTime.lastSyncStorageObjectsTime, configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(Log.Message.HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_PRIMARY_FAILED, e.toString());
        }
    }

    /**
     * Job progress point, always kept in the config-database record. A persist failure is logged
     * under the storage-object sync message.
     */
    protected void updateJobProgressLastSyncPoint(long time) {
        configSyncDataTime.lastSyncJobProgressTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.JOB_PROGRESS,
                    configSyncDataTime.lastSyncJobProgressTime, configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(Log.Message.HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_PRIMARY_FAILED, e.toString());
        }
    }

    /**
     * Runs one full sync cycle. The steps run in a fixed order: system, service group, VM,
     * replication, virtual disk, host, VM change rate, persistent VM records, old VM stats, old
     * virtual disk stats, snapshots. A failed step is logged and the cycle moves on. The only
     * exception is when checkSocketTimeError returns true, which ends the cycle at once and skips
     * every later step; run() still reschedules afterwards.
     */
    private void syncDataPerf() {
		logger.debug("Executing perf data sync task");

		// A failure here is logged and the cycle continues with whatever points are already held
		// in memory. For a freshly created task these are the base-class initial values.
		try {
			// Refresh to latest data for last synced points.
			readLastSyncedPointsFromDatabase();
		} catch(Exception e) {
            Log.log(Log.Message.HA_READ_LAST_SYNCED_POINTS_FAILED, "config-db", e);
        }

        // Only dual-database platforms keep a separate perf-database record, so only they reload
        // it. Failures here are throttled to one log per five minutes.
        if (Platform.get().isDualDb()) {
            try {
                readLastSyncedPointsFromPerfDatabase();
            } catch (Exception e) {
                LogThrottler.logMessage(Log.Message.HA_READ_LAST_SYNCED_POINTS_FAILED, LogInterval.FIVE_MIN, "perf-db", e);
            }
        }

        // When skipSyncPerfDB returns true, every data step is skipped for this cycle. No sync
        // point moves, so the next cycle asks for the same windows again.
        if (skipSyncPerfDB()) {
            logger.debug("SyncDataPerf: Primary performance database is not responding. " +
        	        "Sync performance related data point is skipped in secondary controller.");
        } else {
            // Just copy new performance data points from one controller to the other
            // for which the limit exists.
            // No need to synchronize all points from the beginning of time.
            if (Platform.get().isDualDb()) {
                // The window is derived from the last synced system stats time by the helper. A
                // point of 0, for example, yields whatever start and end the helper defines for
                // "no prior sync".
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncedSystemStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(perfSyncDataTime.lastSyncedSystemStatsTime);
                    // Remote call to the peer, so it can fail with a socket timeout. That case is
                    // checked in the catch block below.
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                        PerformanceDataPointType.SYSTEM_PERF_STATS.getValue(), beginTime, endTime);
                    // The returned JSON is applied locally and the latest sample time applied is
                    // returned. If it returns 0, the point stays where it was and the same window
                    // is requested on the next cycle.
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateSystemPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        // The point advances only after the data was applied. If the apply throws,
                        // the catch runs and the point is not moved, so the same samples are
                        // requested again.
                        updateSystemStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced system stats from peer (latestSample: " +
                                perfSyncDataTime.lastSyncedSystemStatsTime + ")");
                    }
                } catch (Exception e) {
                    // Warning timestamps are static fields on SyncDataTime, so rate limiting
                    // carries over across the new task instance created each cycle. Between
                    // warnings the failure goes only to debug output.
                    if (shouldWarn(SyncDataTime.lastWarningMillisSystemStats)) {
                        LogThrottler.logMessage(Log.Message.HA_SYNC_STATS_FROM_PEER_FAILED, LogInterval.FIVE_MIN, e.toString());
                        SyncDataTime.lastWarningMillisSystemStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    // When checkSocketTimeError returns true, the cycle stops here. Later steps
                    // run in the next cycle, which run() may schedule at the slow interval.
                    if (checkSocketTimeError("sync-system-performance-dp", e)) return;
                }
            } else {
                // Single-database mirror of the block above. It reads and writes the
                // config-database record and logs warnings unthrottled.
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncedSystemStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(configSyncDataTime.lastSyncedSystemStatsTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                        PerformanceDataPointType.SYSTEM_PERF_STATS.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateSystemPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateSystemStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced system stats from peer (latestSample: " +
                                configSyncDataTime.lastSyncedSystemStatsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisSystemStats)) {
                        Log.log(Log.Message.HA_SYNC_STATS_FROM_PEER_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisSystemStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-system-performance-dp", e)) return;
                }
            }

            // Synchronize service group stats.
            try {
                // The dual-database choice for service group stats is made inside
                // syncSvgPerformanceDataPoints. That is why this step has a single try block.
                syncSvgPerformanceDataPoints();
            } catch (Exception e) {
                if (shouldWarn(SyncDataTime.lastWarningMillisSvgStats)) {
                    Log.log(Log.Message.HA_SYNC_SVG_STATS_FROM_PEER_FAILED, e.toString());
                    SyncDataTime.lastWarningMillisSvgStats = System.currentTimeMillis();
                } else {
                    logger.debug(Log.Message.HA_SYNC_SVG_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                }
                if (checkSocketTimeError("sync-svg-performance-dp", e)) return;
            }

            // VM stats follow the same fetch, apply and advance sequence, using their own sync
            // point and warning timestamp.
            if (Platform.get().isDualDb()) {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncedVmStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(perfSyncDataTime.lastSyncedVmStatsTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.VM_PERF_STATS.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateVmPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateVmStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced vm stats from peer (latestSample: " +
                                perfSyncDataTime.lastSyncedVmStatsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisVmStats)) {
                        LogThrottler.logMessage(Log.Message.HA_SYNC_VM_STATS_FROM_PEER_FAILED, LogInterval.FIVE_MIN, e.toString());
                        SyncDataTime.lastWarningMillisVmStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_VM_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-vm-performance-dp", e)) return;
                }
            } else {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncedVmStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(configSyncDataTime.lastSyncedVmStatsTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.VM_PERF_STATS.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateVmPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateVmStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced vm stats from peer (latestSample: " +
                                configSyncDataTime.lastSyncedVmStatsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisVmStats)) {
                        Log.log(Log.Message.HA_SYNC_VM_STATS_FROM_PEER_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisVmStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_VM_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-vm-performance-dp", e)) return;
                }
            }
            
            // Replication stats use the same window helper and advance the replication point only
            // when the apply returns a non-zero time.
            if (Platform.get().isDualDb()) {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncedReplStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(perfSyncDataTime.lastSyncedReplStatsTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.REPL_PERF_STATS.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateReplPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateReplStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced vm stats from peer (latestSample: " +
                                perfSyncDataTime.lastSyncedReplStatsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisReplStats)) {
                        LogThrottler.logMessage(Log.Message.HA_SYNC_REPL_STATS_FROM_PEER_FAILED, LogInterval.FIVE_MIN, e.toString());
                        SyncDataTime.lastWarningMillisReplStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_REPL_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-repl-performance-dp", e)) return;
                }
            } else {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncedReplStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(configSyncDataTime.lastSyncedReplStatsTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.REPL_PERF_STATS.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateReplPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateReplStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced vm stats from peer (latestSample: " +
                                configSyncDataTime.lastSyncedReplStatsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisReplStats)) {
                        Log.log(Log.Message.HA_SYNC_REPL_STATS_FROM_PEER_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisReplStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_REPL_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-repl-performance-dp", e)) return;
                }
            }

            // Synchronize vdisk stats.
            if (Platform.get().isDualDb()) {
                // Virtual disk stats window, built from the perf-database record's last virtual
                // disk point.
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncedVdiskStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(perfSyncDataTime.lastSyncedVdiskStatsTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.VDISK_PERF_STATS.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateVdiskPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateVdiskStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced vdisk stats from peer (latestSample: " +
                                perfSyncDataTime.lastSyncedVdiskStatsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisVdiskStats)) {
                        LogThrottler.logMessage(Log.Message.HA_SYNC_VD_STATS_FROM_PEER_FAILED, LogInterval.FIVE_MIN, e.toString());
                        SyncDataTime.lastWarningMillisVdiskStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_VD_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-vd-performance-dp", e)) return;
                }
            } else {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncedVdiskStatsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(configSyncDataTime.lastSyncedVdiskStatsTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.VDISK_PERF_STATS.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateVdiskPerformanceDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateVdiskStatsSyncPoint(latestSampleTime);
                        logger.debug("Synced vdisk stats from peer (latestSample: " +
                                configSyncDataTime.lastSyncedVdiskStatsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisVdiskStats)) {
                        Log.log(Log.Message.HA_SYNC_VD_STATS_FROM_PEER_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisVdiskStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_VD_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-vd-performance-dp", e)) return;
                }
            }

            // Synchronize Host stats.
            try {
                // Host stats are delegated, like service group stats. That method stores the
                // latest sample time plus one, unlike the other stats types.
                syncHostPerformanceDataPoints();
            } catch (Exception e) {
                if (shouldWarn(SyncDataTime.lastWarningMillisHostStats)) {
                    Log.log(Log.Message.HA_SYNC_HOST_STATS_FROM_PEER_FAILED, e.toString());
                    SyncDataTime.lastWarningMillisHostStats = System.currentTimeMillis();
                } else {
                    // Below the warning threshold the debug line carries the full backtrace, not
                    // only the exception text.
                    logger.debug(Log.Message.HA_SYNC_HOST_STATS_FROM_PEER_FAILED.getFormattedMessage(Log.backtrace(e)));
                }
                if (checkSocketTimeError("sync-host-performance-dp", e)) return;
            }

            // VM change-rate data uses the same time-window request as the stats types but goes
            // through its own apply method.
            if (Platform.get().isDualDb()) {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncVmChangeRateTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(perfSyncDataTime.lastSyncVmChangeRateTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.VM_CHANGE_RATE.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateVmChangeRateDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateVmChangeRateSyncPoint(latestSampleTime);
                        logger.debug("Synced vm change rate stats from peer (latestSample: " +
                                perfSyncDataTime.lastSyncVmChangeRateTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisVmChangeRateStats)) {
                        LogThrottler.logMessage(Log.Message.HA_SYNC_VM_CHANGE_RATE_STATS_FROM_PEER_FAILED,
                                LogInterval.FIVE_MIN, e.toString());
                        SyncDataTime.lastWarningMillisVmChangeRateStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_VM_CHANGE_RATE_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-vm-change-rate", e)) return;
                }
            } else {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncVmChangeRateTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(configSyncDataTime.lastSyncVmChangeRateTime);
                    String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                            PerformanceDataPointType.VM_CHANGE_RATE.getValue(), beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateVmChangeRateDataPoints(json);
                    if (latestSampleTime != 0) {
                        updateVmChangeRateSyncPoint(latestSampleTime);
                        logger.debug("Synced vm change rate stats from peer (latestSample: " +
                                configSyncDataTime.lastSyncVmChangeRateTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisVmChangeRateStats)) {
                        Log.log(Log.Message.HA_SYNC_VM_CHANGE_RATE_STATS_FROM_PEER_FAILED,
                                e.toString());
                        SyncDataTime.lastWarningMillisVmChangeRateStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_VM_CHANGE_RATE_STATS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-vm-change-rate", e)) return;
                }
            }

            // Synchronize persistent VM records from primary to secondary
            String vmPersistentRecordsJson = null;

            // Declared outside both branches so the catch block can log the raw JSON when applying
            // it fails. It stays null if the fetch itself threw.
            if (Platform.get().isDualDb()) {
                try {
                    // Persistent VM records flow only from primary to secondary, so a primary
                    // skips this step and leaves the point untouched.
                    if (HaManager.isSecondary()) {
                        // The stored sequence number is sent as-is, with no window computed. The
                        // peer decides what to return after it.
                        long startSeqNum = perfSyncDataTime.lastSyncPersistentVmSeqNum;
                        vmPersistentRecordsJson = getSystemManagementService().getVmPersistentRecords(startSeqNum);
                        long latestSeqNum = pelvemexPerformanceDataPoints.updateVmPersistentRecords(vmPersistentRecordsJson);
                        if (latestSeqNum != 0) {
                            updatePersistentVmSyncPoint(latestSeqNum);
                            logger.debug("Synced persistent VM records from primary (latestSeqNum: " + latestSeqNum + ")");
                        }
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisPersistentVm)) {
                        // The raw JSON is logged only at the most verbose debug level, and only
                        // when a warning is due.
                        logger.debug5("persistent VM Json: " + vmPersistentRecordsJson);
                        LogThrottler.log(Message.HA_SYNC_PERSISTENT_VM_RECORD_FROM_PRIMARY_FAILED, LogInterval.FIVE_MIN,
                                e.toString());
                        SyncDataTime.lastWarningMillisPersistentVm = System.currentTimeMillis();
                    } else {
                        logger.debug(Message.HA_SYNC_PERSISTENT_VM_RECORD_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-persistent-vm", e)) return;
                }
            } else {
                try {
                    if (HaManager.isSecondary()) {
                        long startSeqNum = configSyncDataTime.lastSyncPersistentVmSeqNum;
                        vmPersistentRecordsJson = getSystemManagementService().getVmPersistentRecords(startSeqNum);
                        long latestSeqNum = pelvemexPerformanceDataPoints.updateVmPersistentRecords(vmPersistentRecordsJson);
                        if (latestSeqNum != 0) {
                            updatePersistentVmSyncPoint(latestSeqNum);
                            logger.debug("Synced persistent VM records from primary (latestSeqNum: " + latestSeqNum + ")");
                        }
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisPersistentVm)) {
                        logger.debug5("persistent VM Json: " + vmPersistentRecordsJson);
                        Log.log(Message.HA_SYNC_PERSISTENT_VM_RECORD_FROM_PRIMARY_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisPersistentVm = System.currentTimeMillis();
                    } else {
                        logger.debug(Message.HA_SYNC_PERSISTENT_VM_RECORD_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-persistent-vm", e)) return;
                }
            }

            // Old VM stats are copied only on the secondary. The request carries only a start time
            // derived from the last point, with no end time.
            if (Platform.get().isDualDb()) {
                try {
                    if (HaManager.isSecondary()) {
                        // The start time comes from the same helper as the stats windows, applied
                        // to the old VM stats point.
                        long startTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncOldVmPerfStatsTime);
                        String persistentOldVmPerfStatsJson = getSystemManagementService().getOldVmPerfStats(startTime);
                        long latestSampleTime = pelvemexPerformanceDataPoints.updateOldVmPerfStats(persistentOldVmPerfStatsJson);
                        if (latestSampleTime != 0) {
                            updateOldVmPerfStatsSyncPoint(latestSampleTime);
                            logger.debug("Synced old VM stat records from primary (latestSample: " + latestSampleTime + ")");
                        }
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisOldVmStats)) {
                        LogThrottler.log(Message.HA_SYNC_OLD_VM_STAT_RECORD_FROM_PRIMARY_FAILED, LogInterval.FIVE_MIN,
                                e.toString());
                        SyncDataTime.lastWarningMillisOldVmStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Message.HA_SYNC_OLD_VM_STAT_RECORD_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-oldvm-stats", e)) return;
                }
            } else {
                try {
                    if (HaManager.isSecondary()) {
                        long startTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncOldVmPerfStatsTime);
                        String persistentOldVmPerfStatsJson = getSystemManagementService().getOldVmPerfStats(startTime);
                        long latestSampleTime = pelvemexPerformanceDataPoints.updateOldVmPerfStats(persistentOldVmPerfStatsJson);
                        if (latestSampleTime != 0) {
                            updateOldVmPerfStatsSyncPoint(latestSampleTime);
                            logger.debug("Synced old VM stat records from primary (latestSample: " + latestSampleTime + ")");
                        }
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisOldVmStats)) {
                        Log.log(Message.HA_SYNC_OLD_VM_STAT_RECORD_FROM_PRIMARY_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisOldVmStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Message.HA_SYNC_OLD_VM_STAT_RECORD_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-persistent-vm", e)) return;
                }
            }

            // Old virtual disk stats mirror the old VM stats step: secondary only, start time
            // only, with their own point and warning timestamp.
            if (Platform.get().isDualDb()) {
                try {
                    if (HaManager.isSecondary()) {
                        long startTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncOldVdPerfStatsTime);
                        String persistentOldVdPerfStatsJson = getSystemManagementService().getOldVdPerfStats(startTime);
                        long latestSampleTime = pelvemexPerformanceDataPoints.updateOldVdPerfStats(persistentOldVdPerfStatsJson);
                        if (latestSampleTime != 0) {
                            updateOldVdPerfStatsSyncPoint(latestSampleTime);
                            logger.debug("Synced old VDisk stat records from primary (latestSample: " + latestSampleTime + ")");
                        }
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisOldVdStats)) {
                        LogThrottler.log(Message.HA_SYNC_OLD_VD_STAT_RECORD_FROM_PRIMARY_FAILED, LogInterval.FIVE_MIN,
                                e.toString());
                        SyncDataTime.lastWarningMillisOldVdStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Message.HA_SYNC_OLD_VD_STAT_RECORD_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-oldvd-stats", e)) return;
                }
            } else {
                try {
                    if (HaManager.isSecondary()) {
                        long startTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncOldVdPerfStatsTime);
                        String persistentOldVdPerfStatsJson = getSystemManagementService().getOldVdPerfStats(startTime);
                        long latestSampleTime = pelvemexPerformanceDataPoints.updateOldVdPerfStats(persistentOldVdPerfStatsJson);
                        if (latestSampleTime != 0) {
                            updateOldVdPerfStatsSyncPoint(latestSampleTime);
                            logger.debug("Synced old VD stat records from primary (latestSample: " + latestSampleTime + ")");
                        }
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisOldVdStats)) {
                        Log.log(Message.HA_SYNC_OLD_VD_STAT_RECORD_FROM_PRIMARY_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisOldVdStats = System.currentTimeMillis();
                    } else {
                        logger.debug(Message.HA_SYNC_OLD_VD_STAT_RECORD_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-persistent-vm", e)) return;
                }
            }

            // Snapshot records use a start time from their own sync point but an end time computed
            // from 0.
            if (Platform.get().isDualDb()) {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncSnapshotsTime);
                    // The end time here comes from getEndTime(0), so it does not depend on the
                    // snapshot sync point.
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(0);
                    String json = getSystemManagementService().getSnapshotsRecords(beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateSnapshots(json);
                    if (latestSampleTime != 0) {
                        updateSnapshotsSyncPoint(latestSampleTime);
                        logger.debug("Synced snapshots records from peer (latestSample: " +
                                perfSyncDataTime.lastSyncSnapshotsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisSnapshots)) {
                        Log.log(Log.Message.HA_SYNC_SNAPSHOTS_RECORD_FROM_PEER_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisSnapshots = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_SNAPSHOTS_RECORD_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-snapshots", e)) return;
                }
            } else {
                try {
                    long beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncSnapshotsTime);
                    long endTime =   pelvemexPerformanceDataPoints.getEndTime(0);
                    String json = getSystemManagementService().getSnapshotsRecords(beginTime, endTime);
                    long latestSampleTime = pelvemexPerformanceDataPoints.updateSnapshots(json);
                    if (latestSampleTime != 0) {
                        updateSnapshotsSyncPoint(latestSampleTime);
                        logger.debug("Synced snapshots records from peer (latestSample: " +
                                configSyncDataTime.lastSyncSnapshotsTime + ")");
                    }
                } catch (Exception e) {
                    if (shouldWarn(SyncDataTime.lastWarningMillisSnapshots)) {
                        Log.log(Log.Message.HA_SYNC_SNAPSHOTS_RECORD_FROM_PEER_FAILED, e.toString());
                        SyncDataTime.lastWarningMillisSnapshots = System.currentTimeMillis();
                    } else {
                        logger.debug(Log.Message.HA_SYNC_SNAPSHOTS_RECORD_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
                    }
                    if (checkSocketTimeError("sync-snapshots", e)) return;
                }
            }
        }
        // Reached only when no step returned early on a socket timeout, including when the whole
        // copy was skipped.
        logger.debug("SyncDataPerf: completed");
    }

    /**
     * Entry point for the scheduled task. Each instance runs once: the finally block always
     * schedules a replacement and cancels this one, even after an Error or RuntimeException.
     */
    @Override
    public void run() {
        try {
            // Thread name, thread id and instance identity are logged so overlapping or repeated
            // task instances can be told apart in debug output.
            logger.debug3(Thread.currentThread().getName() + ", threadId=" + Thread.currentThread().getId() + ", this=" + toString());
            syncDataPerf();
        } catch (Throwable t) {
            // Any Throwable is caught so the rescheduling in finally is never bypassed. The
            // failure is logged with its backtrace.
            Log.log(Log.Message.HA_SYNC_DATA_THREAD_DIED, Log.backtrace(t));
        } finally {
            // gotSocketTimeoutError is inherited state and is only read here. When set, the next
            // cycle is scheduled at the slow perf poll interval; otherwise at the normal one.
            if (gotSocketTimeoutError) {
                logger.warn("re-create sync-data-perf schedule to (ms): " + SyncData.SLOW_PERF_POLL_INTERVAL_MS);
                getSyncData().recreateSyncDataPerfTask(SyncData.SLOW_PERF_POLL_INTERVAL_MS);
            } else {
                getSyncData().recreateSyncDataPerfTask(SyncData.NORMAL_PERF_POLL_INTERVAL_MS);
            }
            // Cancels this instance after its replacement is scheduled, so exactly one schedule
            // remains active.
            cancel();
        }
    }

    /**
     * Returns true when the local perf database is not responding, or when this controller is
     * secondary and the primary's perf database is not responding. In both cases nothing in
     * syncDataPerf would be copied this cycle.
     */
    protected boolean skipSyncPerfDB() {
        if (!isPerfDbResponding()) {
            return true;
        }

        // The primary's database is checked only on the secondary, because the secondary is the
        // side that depends on it.
        if (isSecondary() && !isPrimaryPerfDbResponding()) {
            return true;
        }

        return false;
    }

    /**
     * Service group stats: picks the record for the platform, builds the window from its last
     * service group point, fetches and applies peer data, and advances the point when anything new
     * was applied. Exceptions propagate to syncDataPerf, which handles the warning and
     * socket-timeout checks.
     */
    private void syncSvgPerformanceDataPoints() throws Exception {
		long beginTime = 0;
		long endTime = 0;

		if (Platform.get().isDualDb()) {
            beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncedSvgStatsTime);
            endTime = pelvemexPerformanceDataPoints.getEndTime(perfSyncDataTime.lastSyncedSvgStatsTime);
        }
        else {
            beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncedSvgStatsTime);
            endTime = pelvemexPerformanceDataPoints.getEndTime(configSyncDataTime.lastSyncedSvgStatsTime);
        }

        String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                PerformanceDataPointType.SVG_PERF_STATS.getValue(), beginTime, endTime);
        long latestSampleTime = pelvemexPerformanceDataPoints.updateSvgPerformanceDataPoints(json);
        // A result of 0 means nothing new was applied, so the point and the next window stay the
        // same.
        if (latestSampleTime != 0) {
            updateSvgStatsSyncPoint(latestSampleTime);
            // Reads the point back from the record chosen by the same platform test, so it logs
            // the value just stored.
            logger.debug("Synced service group stats from peer (latestSample: " + (Platform.get().isDualDb()
                    ? perfSyncDataTime.lastSyncedSvgStatsTime : configSyncDataTime.lastSyncedSvgStatsTime) + ")");
        }
    }

    /**
     * Host stats counterpart of syncSvgPerformanceDataPoints, with the same propagation of
     * exceptions to syncDataPerf.
     */
    private void syncHostPerformanceDataPoints() throws Exception {
		long beginTime = 0;
		long endTime = 0;

		if (Platform.get().isDualDb()) {
			beginTime = pelvemexPerformanceDataPoints.getStartTime(perfSyncDataTime.lastSyncHostStatsTime);
			endTime = pelvemexPerformanceDataPoints.getEndTime(perfSyncDataTime.lastSyncHostStatsTime);
        }
        else {
			beginTime = pelvemexPerformanceDataPoints.getStartTime(configSyncDataTime.lastSyncHostStatsTime);
			endTime = pelvemexPerformanceDataPoints.getEndTime(configSyncDataTime.lastSyncHostStatsTime);
        }

        String json = getSystemManagementService().getPerformanceDataPointsFromPeer(
                PerformanceDataPointType.HOST_PERF_STATS.getValue(), beginTime, endTime);
        long latestSampleTime = pelvemexPerformanceDataPoints.updateHostPerformanceDataPoints(json);
        // For example, a latest sample at 5000 stores 5001, and the next cycle computes its window
        // from getStartTime(5001) instead of getStartTime(5000). A result of 0 stores nothing, so
        // 1 is never stored as a point by this step.
        if (latestSampleTime != 0) {
            // Store the point just past the latest sample.
            updateHostStatsSyncPoint(latestSampleTime + 1);
            logger.debug("Synced host stats from peer (latestSample: " + (Platform.get().isDualDb()
                    ? perfSyncDataTime.lastSyncHostStatsTime : configSyncDataTime.lastSyncHostStatsTime) + ")");
        }
    }
}
