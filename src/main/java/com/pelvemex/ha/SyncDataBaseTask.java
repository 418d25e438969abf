/*
 * Abstract TimerTask that the sync tasks build on, holding the peer sync progress for the
 * configuration and performance databases in two SyncDataTime objects. The two read methods load
 * the peer's last synced points from their database at most once per task, using each object's
 * gotLastSyncedPointsFromDatabase flag. The remaining protected methods wrap singletons and remote
 * services so that subclasses and tests can override them. checkSocketTimeError records Thrift
 * socket timeouts in a flag that subclasses can inspect.
 */
package com.pelvemex.ha;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.JobProgressDBRepository;
import com.pelvemex.db.LastSyncedPoints;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetLastSyncedPoints;
import com.pelvemex.ipc.client.UiServiceFactory;
import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.repository.impl.DBStorageObjRelationRepository;
import com.pelvemex.repository.impl.DBStorageObjectRepository;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceDbMonitorService;
import com.pelvemex.util.PelvemexDebugLogger;

import java.net.SocketTimeoutException;
import java.util.TimerTask;

import org.apache.thrift.TException;

/**
 * Base Task for the Task for sync data between peer controller
 */
abstract class SyncDataBaseTask extends TimerTask {

    /**
     * Equals 86,400,000, which fits in an int.
     */
    static final int MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;
    protected static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("ha");

    /**
     * These are instance fields, so each task object tracks its own progress and a new task must
     * read it from the database again.
     */
    SyncDataTime configSyncDataTime = new SyncDataTime(DatabaseOperation.DatabaseId.ConfigurationDatabase);
    SyncDataTime perfSyncDataTime = new SyncDataTime(DatabaseOperation.DatabaseId.PerformanceDatabase);

    /**
     * Set to true by checkSocketTimeError and never cleared in this class.
     */
    protected boolean gotSocketTimeoutError = false;

    @VisibleForTesting
    SyncData getSyncData() {
        return SyncData.getInstance();
    }

    @VisibleForTesting
    public SyncDataTime getConfigSyncDataTime() {
        return configSyncDataTime;
    }

    @VisibleForTesting
    public SyncDataTime getPerfSyncDataTime() {
        return perfSyncDataTime;
    }

    /**
     * Queries the database only on the first call. Once the query returns, later calls skip it
     * even if it found no row, in which case the defaults remain. If execute throws, the flag
     * stays false and the next call tries again.
     */
    public void readLastSyncedPointsFromDatabase() throws PersistenceException {
        if (configSyncDataTime.gotLastSyncedPointsFromDatabase) {
            return;
        }

        // Read last synced timestamp and sequence number from database
        // For dualdb, only read last synced points from configuration database
        LastSyncedPoints points = new GetLastSyncedPoints(HaManager.getPeerHostname(), configSyncDataTime.databaseId)
                .execute();

        if (points != null) {
            // Unlike the performance copy below, this copy also takes globalVarsTime.
            configSyncDataTime.lastKnownDatabaseGeneration = points.dbGeneration;
            configSyncDataTime.lastSyncedAlertSeqnum = points.alertsSeqnum;
            configSyncDataTime.lastSyncedSystemStatsTime = points.systemStatsTime;
            configSyncDataTime.lastSyncedVmStatsTime = points.vmStatsTime;
            configSyncDataTime.lastSyncedVdiskStatsTime = points.vdStatsTime;
            configSyncDataTime.lastSyncVmChangeRateTime = points.vmChangeRateTime;
            configSyncDataTime.lastSyncVmDeletedTime = points.vmDeletedTime;
            configSyncDataTime.lastSyncSnapshotDeletedTime = points.snapshotDeletedTime;
            configSyncDataTime.lastSyncPersistentVmSeqNum = points.persistentVmSeqNum;
            configSyncDataTime.lastSyncOldVmPerfStatsTime = points.oldVmPerfStatsTime;
            configSyncDataTime.lastSyncOldVdPerfStatsTime = points.oldVdPerfStatsTime;
            configSyncDataTime.lastSyncSnapshotsTime = points.snapshotsTime;
            configSyncDataTime.lastSyncStorageObjectsTime = points.storageObjectsTime;
            configSyncDataTime.lastSyncJobProgressTime = points.jobProgressTime;
            configSyncDataTime.lastSyncPhaseTimersSeqNum = points.phaseTimersSeqNum;
            configSyncDataTime.lastSyncPhaseTimerStatsSeqNum = points.phaseTimerStatsSeqNum;
            configSyncDataTime.lastSyncGlobalVarsTime = points.globalVarsTime;
            configSyncDataTime.lastSyncedReplStatsTime = points.replStatsTime;
            configSyncDataTime.lastSyncedSvgStatsTime = points.svgStatsTime;
            configSyncDataTime.lastSyncHostStatsTime = points.hostStatsTime;
        }

        configSyncDataTime.gotLastSyncedPointsFromDatabase = true;
    }

    public void readLastSyncedPointsFromPerfDatabase() throws PersistenceException {
        if (perfSyncDataTime.gotLastSyncedPointsFromDatabase) {
            return;
        }

        // Read last synced timestamp and sequence number from the performance database
        LastSyncedPoints points = new GetLastSyncedPoints(HaManager.getPeerHostname(), perfSyncDataTime.databaseId)
                .execute();

        if (points != null) {
            // Same field copy as the configuration read, except that globalVarsTime is not taken.
            perfSyncDataTime.lastKnownDatabaseGeneration = points.dbGeneration;
            perfSyncDataTime.lastSyncedAlertSeqnum = points.alertsSeqnum;
            perfSyncDataTime.lastSyncedSystemStatsTime = points.systemStatsTime;
            perfSyncDataTime.lastSyncedVmStatsTime = points.vmStatsTime;
            perfSyncDataTime.lastSyncedVdiskStatsTime = points.vdStatsTime;
            perfSyncDataTime.lastSyncVmChangeRateTime = points.vmChangeRateTime;
            perfSyncDataTime.lastSyncVmDeletedTime = points.vmDeletedTime;
            perfSyncDataTime.lastSyncSnapshotDeletedTime = points.snapshotDeletedTime;
            perfSyncDataTime.lastSyncPersistentVmSeqNum = points.persistentVmSeqNum;
            perfSyncDataTime.lastSyncSnapshotsTime = points.snapshotsTime;
            perfSyncDataTime.lastSyncOldVmPerfStatsTime = points.oldVmPerfStatsTime;
            perfSyncDataTime.lastSyncOldVdPerfStatsTime = points.oldVdPerfStatsTime;
            perfSyncDataTime.lastSyncStorageObjectsTime = points.storageObjectsTime;
            perfSyncDataTime.lastSyncJobProgressTime = points.jobProgressTime;
            perfSyncDataTime.lastSyncPhaseTimersSeqNum = points.phaseTimersSeqNum;
            perfSyncDataTime.lastSyncPhaseTimerStatsSeqNum = points.phaseTimerStatsSeqNum;
            perfSyncDataTime.lastSyncedReplStatsTime = points.replStatsTime;
            perfSyncDataTime.lastSyncedSvgStatsTime = points.svgStatsTime;
            perfSyncDataTime.lastSyncHostStatsTime = points.hostStatsTime;
        }

        perfSyncDataTime.gotLastSyncedPointsFromDatabase = true;
    }

    // Returns true if our last warning was more than a day ago.
    protected boolean shouldWarn(long lastWarningMillis) {
        // For example, with lastWarningMillis exactly 24 hours before now the comparison is not
        // strictly less, so this returns false; a value of 0 returns true.
        long currentTimeMillis = System.currentTimeMillis();
        long yesterdayTimeMillis = currentTimeMillis - MILLISECONDS_IN_DAY;
        return (lastWarningMillis < yesterdayTimeMillis);
    }

    protected boolean checkSocketTimeError(String operation, Exception e) {
        // Only the direct cause is checked, so a timeout nested deeper in the cause chain returns
        // false and is not logged here.
        if (e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
            gotSocketTimeoutError = true;
            Log.log(Log.Message.HA_THRIFT_OPERATION_SOCKET_TIMEOUT, operation, Log.backtrace(e));
            return true;
        }
        return false;
    }

    /**
     * Test seam that isolates the UI service factory lookup.
     */
    protected SystemManagement.Iface getSystemManagementService() {
        return UiServiceFactory.getSystemManagementService();
    }

    /**
     * Any Thrift failure, including the service's own exception type, is reported as "not
     * responding" instead of propagating.
     */
    protected boolean isPrimaryPerfDbResponding() {
        try {
            return UiServiceFactory.getSystemManagementService().isPrimaryPerfDbResponding();
        } catch (PelvemexThriftException e) {
            return false;
        } catch (TException e) {
            return false;
        }
    }

    protected boolean isPerfDbResponding() {
        // Returns the monitor's cached state without querying the database.
        return PerformanceDbMonitorService.getInstance().getCachedPerfDbState();
    }

    protected boolean isSecondary() {
        return HaManager.isSecondary();
    }

    protected DBStorageObjectRepository getStorageObjectRepository() {
        return DBStorageObjectRepository.getInstance();
    }

    protected JobProgressDBRepository getJobProgressRepository() {
        return JobProgressDBRepository.getInstance();
    }
}
