/*
 * Keeps this controller's configuration state in line with its HA peer by running one pass of
 * pulls over the peer's system management service each time the task fires. run bumps a shared
 * pass counter and calls syncDataConfig. That method reads the stored sync points and then, in a
 * fixed order, applies system configuration, storage object rows, job progress rows, VM pinning,
 * deleted VM records and global variables, with most pulls done only on the secondary. Row-based
 * steps record a timestamp through the update...SyncPoint methods so the next pass asks only for
 * newer rows. After each pass, run has SyncData create a fresh task at a normal or slow interval
 * and cancels this instance.
 */
package com.pelvemex.ha;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.JobProgressDBRepository;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.db.transactions.SetGlobalVar;
import com.pelvemex.db.transactions.SetLastSyncedPoints;
import com.pelvemex.ipc.client.UiServiceFactory;
import com.pelvemex.ipc.generated.NotPrimaryControllerException;
import com.pelvemex.job.JobProgressException;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexPerformanceDataPoints;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.persistence.tso.PersistenceStorageObject;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.util.Log;
import com.pelvemex.util.RepositoryUtil;
import com.pelvemex.util.PelvemexDebugLogger;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

import static com.pelvemex.util.Log.Message.*;

/**
 * Sync configuration data between prim and sec.
 *
 */
class SyncDataConfigTask extends SyncDataBaseTask {
    // sync individual objects (e.g. performance info, system config)
    PelvemexSystem                                pelvemexSystem                = new PelvemexSystem();
    /**
     * Receives the pinning status JSON pulled from the primary on the secondary.
     */
    PelvemexSystemManagedObjects                  pelvemexSystemManagedObjects  = new PelvemexSystemManagedObjects();
    /**
     * Computes the deleted-VM query window, stores the deleted VM records and returns the newest
     * sample time it applied.
     */
    PelvemexPerformanceDataPoints                 pelvemexPerformanceDataPoints = new PelvemexPerformanceDataPoints();
    /**
     * Set when the config step throws ExecFailedException; the block after that step retries
     * clearing the config sync error once HaManager reports synced, and resets this flag only
     * after that retry succeeds.
     */
    private boolean doClearConfigSyncError = false;

    /**
     * Advances the in-memory point first, then stores it keyed by peer hostname, object type and
     * database id. A failed write is only logged, so the in-memory value is already advanced while
     * the stored one is not.
     */
    protected void updateDeletedVmSyncPoint(long time) {
        configSyncDataTime.lastSyncVmDeletedTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.VM_DELETED,
                    configSyncDataTime.lastSyncVmDeletedTime,
                    configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(HA_PERSIST_LAST_DELETED_VM_TIMESTAMP_FAILED,
                    e.toString());
        }
    }

    /**
     * Same scheme as updateDeletedVmSyncPoint, for the storage object point that bounds the next
     * getStorageObjectRecords request.
     */
    protected void updateStorageObjectsLastSyncPoint(long time) {
        configSyncDataTime.lastSyncStorageObjectsTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.STORAGE_OBJECTS,
                    configSyncDataTime.lastSyncStorageObjectsTime,
                    configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_PRIMARY_FAILED,
                    e.toString());
        }
    }

    /**
     * Same scheme again, for the point that bounds the next getJobProgressRecords request.
     */
    protected void updateJobProgressLastSyncPoint(long time) {
        configSyncDataTime.lastSyncJobProgressTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.JOB_PROGRESS,
                    configSyncDataTime.lastSyncJobProgressTime,
                    configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_PRIMARY_FAILED,
                    e.toString());
        }
    }

    /**
     * Same scheme, for the global variables point.
     */
    protected void updateGlobalVarsSyncPoint(long time) {
        configSyncDataTime.lastSyncGlobalVarsTime = time;
        try {
            new SetLastSyncedPoints(HaManager.getPeerHostname(),
                    SetLastSyncedPoints.SyncedObjectType.GLOBAL_VARS,
                    configSyncDataTime.lastSyncGlobalVarsTime,
                    configSyncDataTime.databaseId).execute();
        } catch (PersistenceException e) {
            Log.log(HA_PERSIST_LAST_GLOBAL_VARS_TIMESTAMP_FAILED,
                    e.toString());
        }
    }

    /**
     * Pass counter shared by every instance because it is static; run increments it once per pass,
     * and logDebugThrottle reads it and resets it.
     */
    private static long syncDataCount = 0;

    /**
     * Logs the message at debug level on the first run of each cycle (or always if maxSkippingCount is 0),
     * otherwise at debug3. The run counter is reset once it reaches maxSkippingCount.
     */
    private static void logDebugThrottle(PelvemexDebugLogger logger, String message, Integer maxSkippingCount) {
        // A null limit defaults to 5. The counter is shared by all calls in a pass, whatever limit
        // each one passes, so a call with limit 5 can reset it before a call with limit 80 ever
        // sees 80.
        if(null == maxSkippingCount) {
            maxSkippingCount = 5;
        }
        // Example with limit 5: pass 1 logs at debug, passes 2 to 4 log at debug3, pass 5 logs at
        // debug3 and then resets, so the next pass increments back to 1 and logs at debug again. A
        // limit of 0 always logs at debug.
        if (0 == maxSkippingCount || 1 == syncDataCount) {
            logger.debug(message);
        } else {
            logger.debug3(message);
        }

        // With limit 0 this test always holds, so the counter drops back to 0 on every such call.
        if (syncDataCount >= maxSkippingCount) {
            syncDataCount = 0;
        }
    }

    /**
     * Restarts tomcat only when this controller is secondary, the primary's configuration reports
     * OOB completed, and SyncData.smRestartNeeded is set, for example by syncDataConfig after a
     * TIME or DNS change.
     */
    private void restartIfNeeded(boolean secondary, boolean oobCompleted) throws Exception{

        if (SyncData.smRestartNeeded && secondary && oobCompleted) {
            Log.log(HA_TOMCAT_RESTART_REQUESTED,
                    this.getClass().getSimpleName());
            pelvemexSystem.restartService("tomcat", Thread.currentThread()
                    .getName());
        }
    }

    /**
     * Pulls job progress rows newer than the stored job progress point, on either role, stores
     * them and moves the point to the last row's update time. Any failure, including a bad last
     * row, ends in the catch, so it never stops the later steps of syncDataConfig.
     */
    private void syncJobProgressData() {
        String jobProgressRecordsJson = null;
        try {
            jobProgressRecordsJson = getSystemManagementService().getJobProgressRecords(configSyncDataTime.lastSyncJobProgressTime);
            if (StringUtils.isEmpty(jobProgressRecordsJson)) {
                logDebugThrottle(logger, "No job progress records to sync from the peer", 80);
            } else {
                // The reply wraps rows as string maps; the anonymous TypeToken subclass keeps the
                // generic type that Gson needs to build them.
                Type token = new TypeToken<PelvemexSystem.ComplexObjectForJson<Map<String, String>>>()
                        {
                        }.getType();
                PelvemexSystem.ComplexObjectForJson<Map<String, String>> rowsFromPeer = new Gson()
                        .fromJson(jobProgressRecordsJson, token);
                // The assert runs only when assertions are enabled; the if below checks the same
                // condition in normal runs.
                assert (null != rowsFromPeer && null != rowsFromPeer.listOfObjects) : "Unexpected error while deserializing storageObject json string received from primary. List is null";

                if(null != rowsFromPeer && null != rowsFromPeer.listOfObjects) {
                    logger.debug(
                            "Saving " + rowsFromPeer.listOfObjects.size() + " job_progress records in db, obtained from the peer controller.");
                    /*
                     * Fetch timestamp of the last persisted object
                     */
                    JobProgress lastModifiedObject = null;
                    // Only the last row is decoded; its "data" entry holds a JobProgress JSON, and
                    // its update time becomes the lower bound of the next request.
                    int lastObjectIndex = rowsFromPeer.listOfObjects.size() - 1;
                    String jsonContent = rowsFromPeer.listOfObjects.get(lastObjectIndex).get("data");
                    if (StringUtils.isNotBlank(jsonContent)) {
                        lastModifiedObject = JobProgressDBRepository.gsonBuilder.create().fromJson(jsonContent, JobProgress.class);
                    }

                    // A blank last row throws before anything is persisted, leaving the sync point
                    // unchanged so the same rows are requested again next pass.
                    if (null == lastModifiedObject) {
                        throw new JobProgressException(
                                "Illegal job progress content format for the records returned from the peer controller.");
                    }
                    /*
                     * Persist records from the peer.
                     */
                    getJobProgressRepository().persistAllJobProgressContents(rowsFromPeer.listOfObjects);
                    logDebugThrottle(logger, "Synced JobProgress records ( total = " + rowsFromPeer.listOfObjects.size() + " ) from peer ( lastSyncJobProgressTime: " +
                            configSyncDataTime.lastSyncJobProgressTime + ")", null);
                    /*
                     * Persist the last updated time as the last synced point
                     */
                    if (lastModifiedObject.getLastUpdatedTime() != 0) {
                        // A zero time is not stored, so the previous point stays in effect.
                        updateJobProgressLastSyncPoint(lastModifiedObject.getLastUpdatedTime());
                    }
                }
            }
        } catch (Exception e) {
            // shouldWarn, given the last warning time, decides whether to log a throttled warning
            // and restart that timer; otherwise the failure goes to throttled debug.
            if(shouldWarn(SyncDataTime.lastWarningMillisJobProgress)) {
                logger.debug5("persistent VM Json: " + jobProgressRecordsJson);
                LogThrottler.log(HA_SYNC_JOB_PROGRESS_RECORDS_FROM_PEER_FAILED, e.toString());
                SyncDataTime.lastWarningMillisJobProgress = System.currentTimeMillis();
            } else {
                logDebugThrottle(logger, HA_SYNC_JOB_PROGRESS_RECORDS_FROM_PEER_FAILED.getFormattedMessage(e.toString()), null);
            }
            // The return only ends this method; syncDataConfig continues with its next step either
            // way.
            if (checkSocketTimeError("sync-job-progress",e)) {
                return;
            }
        }
    }

    /**
     * Steps run in order: sync points, system config, the config-sync-error retry, storage
     * objects, job progress, pinning, deleted VMs, global variables. When checkSocketTimeError
     * returns true in a step's catch, the remaining steps are skipped for this pass.
     */
    private void syncDataConfig() {
        try {
            // Read lastSyncTimes for all the tasks.
            readLastSyncedPointsFromDatabase();
        } catch (Exception e) {
            // A failure reading the stored points is only logged, and the steps below use whatever
            // times configSyncDataTime already holds.
            Log.log(HA_READ_LAST_SYNCED_POINTS_FAILED, "config-db", e);
        }
        // Dual-database platforms also keep points in the performance database; a failure reading
        // them is logged at most every five minutes.
        if (Platform.get().isDualDb()) {
            try {
                // Read lastSyncTimes for all the tasks.
                readLastSyncedPointsFromPerfDatabase();
            } catch (Exception e) {
                LogThrottler.logMessage(HA_READ_LAST_SYNCED_POINTS_FAILED, LogInterval.FIVE_MIN, "perf-db", e);
            }
        }

        /*
         * Update primary system config on this secondary.
         */
        PelvemexSystem.SystemConfiguration sysConfig = null;
        try {
            // Secondary only: applies the primary's configuration and collects which config types
            // changed.
            if (HaManager.isSecondary()) {
                String jsonConfig = getSystemManagementService()
                        .currentConfiguration();
                sysConfig = new PelvemexSystem.SystemConfiguration()
                        .fromJson(jsonConfig);
                Collection<PelvemexSystem.ConfigType> changedConfigs = pelvemexSystem
                        .setSystemConfiguration(sysConfig);
                // Only TIME or DNS changes request the tomcat restart that restartIfNeeded
                // performs later in this block.
                if (CollectionUtils.isNotEmpty(changedConfigs)
                        && (changedConfigs
                                .contains(PelvemexSystem.ConfigType.TIME)
                        || changedConfigs
                                .contains(PelvemexSystem.ConfigType.DNS))) {
                    SyncData.smRestartNeeded = true;
                }
                logDebugThrottle(logger, "SyncData: Synced system configuration from primary",
                        null);

                // Ask primary to push json.db changes to secondary.
                logDebugThrottle(logger, "calling pushJsonDbToSecondary().", null);
                boolean status = getSystemManagementService().requestJsonDbPush();
                // A false reply is turned into an exception, so the generic catch logs an initial
                // sync failure and the steps below it, such as marking HA synced, are not reached.
                if (!status) {
                    throw new Exception("Failed to ask primary to push the json-db to secondary.");
                }
                logDebugThrottle(logger, "pushJsonDbToSecondary from peer returns: " + status, null);

                // Add primary controller's cluster IP to secondary controller upon startup and then does this only when it has been updated.
                ServiceGroupManagerImpl serviceGroupManager = ServiceGroupManagerImpl.getInstance();
                Set<IpConfig> newClusterIps = serviceGroupManager.getAllClusterIps();
                Set<IpConfig> lastPushedClusterIps = serviceGroupManager.getLastPushedClusterIps();
                // Pushes when nothing has been pushed yet, the last push was empty, or the set's
                // contents differ from the current cluster IPs.
                if((null == lastPushedClusterIps)
                        || lastPushedClusterIps.isEmpty()
                        || !(lastPushedClusterIps.equals(newClusterIps))) {
                    logDebugThrottle(logger, "Pushing cluster IP configurations onto secondary.", null);
                    serviceGroupManager.pushAllClusterIp(newClusterIps);
                }
                // Reached only after the config, json-db push and cluster IP steps succeeded; an
                // exception earlier leaves these steps undone for this pass.
                SnapshotManager.getInstance().resetInitializedFlag();
                HaManager.setIsSynced(true);
                restartIfNeeded(HaManager.isSecondary(), sysConfig.isOobCompleted);
                HaManager.clearConfigSyncError();
                logDebugThrottle(logger, "SyncData: cleared ConfigSyncError", null);
                //Remove manufacturing file from secondary.
                LicenseManager.getInstance().deleteManufacturingLicenseFile();
            }
        } catch (ExecFailedException e) {
            // ExecFailedException from any step in this block marks the config sync error for the
            // retry below.
            Log.log(HA_CLEAR_CONFIG_SYNC_FAILED,
                    Log.backtrace(e));
            doClearConfigSyncError = true;
        } catch (NotPrimaryControllerException e) {
            Log.log(HA_NOT_YET_SYNC_SYSTEM_CONFIG, e);
        } catch (Exception e) {
            Log.log(HA_INITIAL_SYNC_FAILED, Log.backtrace(e));
            // A true result skips every later step for this pass.
            if (checkSocketTimeError("sync-config", e)) {
                return;
            }
        }

        try {
            // The retry happens only when HaManager reports synced; if clearing throws again, the
            // flag stays set and later passes retry.
            if (doClearConfigSyncError && HaManager.isSynced()) {
                HaManager.clearConfigSyncError();
                logDebugThrottle(logger, "SyncData: cleared ConfigSyncError again", null);
                doClearConfigSyncError = false;
            }
        } catch (Exception e) {
            Log.log(HA_UNABLE_TO_CLEAR_CONFIG_SYNC_STILL, e);
        }

        // Sync storage-obj status from prim to sec. Do this before VM pinning
        String objPersistenceRecordsJson = null;
        try {
            // On the primary this step only forwards a pending reset request; the request flag is
            // cleared after the call, so it stays set and is retried if the call throws.
            if (HaManager.isPrimary()) {
                /*
                 * When requested, have the secondary controller reset its last synced storage objects time.
                 */
                if (SyncData.resetStorageObjectLastSyncTime) {
                    logger.debug("reset last synced storage objects time on secondary controller");
                    UiServiceFactory
                            .getSystemManagementService()
                            .clearLastSyncedPoint(SetLastSyncedPoints.SyncedObjectType.STORAGE_OBJECTS.getColumnName());
                    SyncData.resetStorageObjectLastSyncTime = false;
                }
            } else {
                //Only secondary should execute below code
                objPersistenceRecordsJson = getSystemManagementService().getStorageObjectRecords(configSyncDataTime.lastSyncStorageObjectsTime);
                if (StringUtils.isEmpty(objPersistenceRecordsJson)) {
                    logDebugThrottle(logger, "No storage object records to sync from the primary", 80);
                } else {
                    Type token = new TypeToken<PelvemexSystem.ComplexObjectForJson<Map<String, String>>>()
                            {
                            }.getType();
                    PelvemexSystem.ComplexObjectForJson<Map<String, String>> rowsFromPrimary = new Gson()
                            .fromJson(objPersistenceRecordsJson, token);
                    assert (null != rowsFromPrimary && null != rowsFromPrimary.listOfObjects) : "Unexpected error while deserializing storageObject json string received from primary. List is null";

                    if(null != rowsFromPrimary && null != rowsFromPrimary.listOfObjects) {
                        logger.debug(
                                "Saving " + rowsFromPrimary.listOfObjects.size() + " storage object records in db, obtained from the peer controller.");
                        /*
                         * Fetch timestamp of the last persisted object
                         */
                        PersistenceStorageObject lastModifiedObject = null;
                        // Same scheme as job progress: the last row's lastModifiedTimeInMs becomes
                        // the lower bound of the next request.
                        int lastObjectIndex = rowsFromPrimary.listOfObjects.size() - 1;
                        String jsonContent = rowsFromPrimary.listOfObjects.get(lastObjectIndex).get("data");
                        if (StringUtils.isNotBlank(jsonContent)) {
                            lastModifiedObject = RepositoryUtil.getGsonBuilder().create().fromJson(jsonContent, PersistenceStorageObject.class);
                        }

                        // A blank last row throws before persisting, so the point stays put and
                        // the rows are fetched again next pass.
                        if (null == lastModifiedObject) {
                            throw new StorageObjectException(
                                    "Illegal storage object content format for the records returned from the primary controller.");
                        }
                        /*
                         * Persist records from the primary.
                         */
                        getStorageObjectRepository().persistAllStorageObjectContents(rowsFromPrimary.listOfObjects);
                        logDebugThrottle(logger, "Synced StorageObject records ( total = " + rowsFromPrimary.listOfObjects.size() + " ) from primary ( lastSyncStorageObjectsTime: " +
                                configSyncDataTime.lastSyncStorageObjectsTime + ")", null);
                        /*
                         * Persist the lastModifiedTimeInMs as the last synced point
                         */
                        if (lastModifiedObject.getLastModifiedTimeInMs() != 0) {
                            updateStorageObjectsLastSyncPoint(lastModifiedObject.getLastModifiedTimeInMs());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Same throttling as for job progress, with its own last warning time.
            if(shouldWarn(SyncDataTime.lastWarningMillisStorageObjects)) {
                logger.debug5("persistent VM Json: " + objPersistenceRecordsJson);
                LogThrottler.log(HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_PRIMARY_FAILED, e.toString());
                SyncDataTime.lastWarningMillisStorageObjects = System.currentTimeMillis();
            } else {
                logDebugThrottle(logger, HA_SYNC_STORAGE_OBJECT_RECORDS_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()), null);
            }
            if (checkSocketTimeError("sync-storage-objects", e)) {
                return;
            }
        }

        /* Sync job progress data.
         */
        syncJobProgressData();

        // Sync VM pinning from prim to sec
        try {
            // Pulled only on the secondary; NotPrimaryControllerException is only traced, not
            // warned.
            if (HaManager.isSecondary()) {
                // sync pinning status from primary
                String jsonPinning = getSystemManagementService()
                        .currentPinningStatus();
                pelvemexSystemManagedObjects
                        .setPinningStatus(jsonPinning);
                logger.trace("Synced pinning status from primary");
            }
        } catch(NotPrimaryControllerException e) {
            logger.trace("Not yet syncing pinning status: " + e.toString());
        } catch (Exception e) {
            if(shouldWarn(SyncDataTime.lastWarningMillisPinning)) {
                Log.log(HA_SYNC_PINNING_STATUS_FROM_PRIMARY_FAILED, e.toString());
                SyncDataTime.lastWarningMillisPinning = System.currentTimeMillis();
            } else {
                logDebugThrottle(logger, HA_SYNC_PINNING_STATUS_FROM_PRIMARY_FAILED.getFormattedMessage(e.toString()), null);
            }
            if (checkSocketTimeError("sync-currentPinningStatus", e)) {
                return;
            }
        }

        // Sync deleted VM records
        try {
            // Runs on both roles. The window starts from the stored deleted-VM point as mapped by
            // getStartTime and ends at getEndTime(0).
            long beginTime = pelvemexPerformanceDataPoints
                    .getStartTime(configSyncDataTime.lastSyncVmDeletedTime);
            long endTime = pelvemexPerformanceDataPoints.getEndTime(0);

            String json = getSystemManagementService().getDeletedVmRecords(
                    beginTime, endTime);
            long latestSampleTime = pelvemexPerformanceDataPoints
                    .updateDeletedVmRecords(json);
            // A zero result leaves the point unchanged, so the next request uses the same start.
            if (latestSampleTime != 0) {
                updateDeletedVmSyncPoint(latestSampleTime);
                logDebugThrottle(logger, "Synced deleted VM records from peer (latestSample: " + configSyncDataTime.lastSyncVmDeletedTime + ")", null);
            }
        } catch (Exception e) {
            if (shouldWarn(SyncDataTime.lastWarningMillisDeletedVm)) {
                Log.log(HA_SYNC_DELETED_VM_RECORD_FROM_PEER_FAILED,
                        e.toString());
                SyncDataTime.lastWarningMillisDeletedVm = System.currentTimeMillis();
            } else {
                logDebugThrottle(logger, HA_SYNC_DELETED_VM_RECORD_FROM_PEER_FAILED.getFormattedMessage(e.toString()), null);
            }
            if (checkSocketTimeError("sync-vm-deleted", e)) {
                return;
            }
        }
        // Sync selected global variables (if secondary)
        try {
            // Secondary only; a NotPrimaryControllerException below is logged at debug3.
            if (HaManager.isSecondary()) {
                String jsonGlobalVars = getSystemManagementService()
                        .getGlobalVars();
                setGlobalVars(jsonGlobalVars);
                // Writes back the in-memory global vars time as it stands; this step derives no
                // new time from the reply.
                updateGlobalVarsSyncPoint(configSyncDataTime.lastSyncGlobalVarsTime);
                logger.trace("Synced global variables from primary");
            }
        } catch(NotPrimaryControllerException e) {
            logger.debug3("Not yet syncing global variables: " + e.toString());
        } catch (Exception e) {
            if(shouldWarn(SyncDataTime.lastWarningMillisGlobalVars)) {
                Log.log(HA_SYNC_GLOBAL_VARS_FROM_PRIMARY_FAILED, e.toString());
                SyncDataTime.lastWarningMillisGlobalVars = System.currentTimeMillis();
            } else {
                logDebugThrottle(logger, HA_SYNC_GLOBAL_VARS_FROM_PRIMARY_FAILED
                        .getFormattedMessage(Util.toString(e)), null);
            }
            if (checkSocketTimeError("sync-currentGlobalVar", e)) {
                return;
            }
        }

        // Reached only when no step returned early on a socket timeout.
        logDebugThrottle(logger, "SyncDataConfig: completed", null);
    }

    /**
     * Gson yields null for a null or empty reply, and the map overload treats a null map as
     * nothing to do.
     */
    protected void setGlobalVars(String jsonGlobalVars)
            throws PersistenceException {
        Type typeOfHashMap = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> globalVars = new Gson().fromJson(jsonGlobalVars, typeOfHashMap);
        setGlobalVars(globalVars);
    }

    /**
     * Writes only entries whose key and value are both non-blank and whose value differs from the
     * configuration database copy. Example: stored "5", received "5" gives no write; stored null,
     * received "7" gives a write. A blank received value never changes a stored variable.
     */
    protected void setGlobalVars(Map<String, String> globalVars)
            throws PersistenceException {

        if (MapUtils.isNotEmpty(globalVars)) {
            for (Map.Entry<String, String> entry : globalVars.entrySet()) {
                boolean persist = false;
                String variable = entry.getKey();
                String newValue = entry.getValue();
                if (StringUtils.isNotBlank(variable)
                        && StringUtils.isNotBlank(newValue)) {
                    String currentValue = new GetGlobalVar(variable,
                            DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();
                    persist = !(newValue.equals(currentValue));
                }
                if (persist) {
                    logger.debug(Util.toString("Setting " + variable + " to "
                            + newValue));
                    new SetGlobalVar(variable, newValue).execute();
                }
            }
        }
    }

    /**
     * One pass per run; finally always asks SyncData for the next task, at
     * SLOW_CONFIG_POLL_INTERVAL_MS after a socket timeout and NORMAL_CONFIG_POLL_INTERVAL_MS
     * otherwise, and cancels this one, even when the pass throws.
     */
    @Override
    public void run() {
        try {
            logger.debug3(Thread.currentThread().getName() + ", threadId="
                    + Thread.currentThread().getId() + ", this=" + toString());
            // Incremented before the pass, so a counter reset to 0 reads 1 during the next pass,
            // the value at which logDebugThrottle logs at debug.
            syncDataCount++;
            syncDataConfig();
        } catch (Throwable e) {
            Log.log(HA_SYNC_DATA_THREAD_DIED, Log.backtrace(e));
        } finally {
            if (gotSocketTimeoutError) {
                logger.warn("re-create sync-data-config schedule to (ms): "
                        + SyncData.SLOW_CONFIG_POLL_INTERVAL_MS);
                getSyncData().recreateSyncDataConfigTask(
                        SyncData.SLOW_CONFIG_POLL_INTERVAL_MS);
            } else {
                getSyncData().recreateSyncDataConfigTask(
                        SyncData.NORMAL_CONFIG_POLL_INTERVAL_MS);
            }
            cancel();
        }
    }
}
