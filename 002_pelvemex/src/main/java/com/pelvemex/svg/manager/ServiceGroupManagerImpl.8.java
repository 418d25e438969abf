package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.QuotaInfo;
import com.pelvemex.ipc.generated.QuotaStats;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.ipc.generated.SyncReplConnectionParameters;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.quota.model.QuotaError;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.event.ServiceGroupStateChangedEvent;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.SyncReplStatusDowntimeRecord;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.VirtualMachine;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber
{
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");

    // Configured in minutes, stored in milliseconds.
    protected static final long QUOTA_ALERT_DOWNGRADE_INTERVAL_MS =
            Constants.getAsLong("pelvemex.quota.alert.downgrade.interval.min", 10080L) * 60000L;

    protected static ServiceGroupPersistence persistence;
    /**
     * Static, so every instance shares one lock even though the state maps are per instance.
     */
    protected static final Object stateLock = new Object();

    /*
     * Key: SVG ID, value: a LRU cache with time as key and SyncReplConfigState as value.
     * Used to calculate the sync-replication downtime of a SVG.
     */
    protected Map<String, LRUCache<Long, SyncReplConfigState>> svgStates = new HashMap<>();
    protected Map<String, SyncReplConfigState> latestSvgStates = new HashMap<>();
    /**
     * Entries are removed once a group reports In_Sync or Paused.
     */
    protected Map<String, DelayLogThrottler> delayLogThrottlerMap = new HashMap<>();

    private PerformanceTimer quotaPerformaceTimer = new PerformanceTimer("quotaMonitoring");

    private static final String QUORUM_SERVER_INCONSISTENT_LOG_THROTTLER_KEY =
            ServiceGroupManagerImpl.class.getName() + ".quorumServerInconsistentLogThrottlerKey";

    private void publishServiceGroupVMEvents(Collection<ServiceGroup> svgs)
    {
        Set<String> clusterIps = new HashSet<String>();
        for (ServiceGroup sg : svgs)
        {
            String clusterIp = ServiceGroupHelper.getClusterIp(sg);
            if (StringUtils.isNotBlank(clusterIp))
            {
                clusterIps.add(clusterIp);
            }
        }

        // With no cluster IP there is nothing to match, so the scan of every VM and the event are
        // both skipped.
        if (clusterIps.isEmpty())
        {
            return;
        }

        Set<String> vmIds = new HashSet<String>();
        Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachines();
        for (VirtualMachine vm : vms)
        {
            Set<Datastore> dss = vm.getDatastores();
            if (dss != null)
            {
                for (Datastore ds : dss)
                {
                    // A VM matches if any of its datastores is on a cluster IP. The set keeps each
                    // VM once.
                    if (clusterIps.contains(ds.getIpAddress()))
                    {
                        vmIds.add(vm.uuid());
                    }
                }
            }
        }

        // Send VM_STATE_CHANGED event
        Event event = new Event(EventType.VM_STATE_CHANGED, vmIds);
        EventService.getInstance().publish(event);
    }

    @VisibleForTesting
    public void publishServiceGroupPrimaryChangedToSecondaryEvents(Collection<String> svgs)
    {
        // Send SYNC_REPL_STATE_CHANGED event
        Event event = new ServiceGroupStateChangedEvent(EventType.SYNC_REPL_STATE_CHANGED,
                ServiceGroupStateChangedEvent.State.SECONDARY, svgs);
        // One event carries every given group ID.
        EventService.getInstance().publish(event);
    }

    @VisibleForTesting
    public void publishServiceGroupSecondaryChangedToPrimaryEvents(Collection<String> svgs)
    {
        // Send SYNC_REPL_STATE_CHANGED event
        Event event = new ServiceGroupStateChangedEvent(EventType.SYNC_REPL_STATE_CHANGED,
                ServiceGroupStateChangedEvent.State.PRIMARY, svgs);
        EventService.getInstance().publish(event);
    }

    private void persistServiceGroupStates(Map<String, SyncReplConfigState> states) throws ServiceGroupException
    {
        for (Map.Entry<String, SyncReplConfigState> entry : states.entrySet())
        {
            String svgId = entry.getKey();
            SyncReplConfigState state = entry.getValue();
            try
            {
                // Null states are skipped, not persisted.
                if (state != null)
                {
                    getServiceGroupPersistence().setSyncReplConfigState(svgId, state);
                }
            }
            catch (ServiceGroupException ex)
            {
                logger.debug(ExceptionUtils.getStackTrace(ex));
                // The first failure stops the loop, and HashMap order decides which entries were
                // already persisted.
                throw ex;
            }
        }
    }

    /*
     * This method logs the SyncRepl error state message according to alert threshold settings.
     * The input state is the most recent one fetched from FS.
     * Return value: String[0] - the error message about SyncRepl being in Error state.
     *         String[1] - the error message about SyncRepl being out of sync.
     *         null if the service group is In_Sync or Paused.
     */
    private String[] logSyncReplErrorStateAlert(String svgId, SyncReplConfigState state)
    {
        String[] ret = new String[2];
        // In_Sync and Paused return null and drop the group's throttler. A non-null state string
        // is required.
        if (state.getState().equals(SyncReplConfigStatus.In_Sync.name()) ||
                state.getState().equals(SyncReplConfigStatus.Paused.name()))
        {
            // Service group is in sync. Remove it from the delayLogThrottlerMap.
            delayLogThrottlerMap.remove(svgId);
            return null;
        }

        // A missing throttler returns an array of two nulls. This is distinct from the null
        // returned for an in-sync group.
        DelayLogThrottler logThrottler = getDelayLogThrottler(svgId);
        if (logThrottler == null)
        {
            logger.debug("Can not find DelayLogThrottler for service group ID: " + svgId);
            ret[0] = null;
            ret[1] = null;
            return ret;
        }

        // Requires the group to exist with a sync-repl config and alert thresholds, and requires a
        // non-null error on the state.
        ServiceGroup svg = getServiceGroup(svgId);
        String errorThresholdInfo =
                Util.convertSecondsToMinutesString(svg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertInitialDelayInSecs());
        String outOfSyncThresholdInfo =
                Util.convertSecondsToMinutesString(svg.getSyncReplConfig().getAlertThreshold().getSyncReplOutOfSyncAlertInitialDelayInSecs());
        // Put the general Out-of-Sync error in the second part of the returned string array
        String ret2 = logThrottler.log(Log.Message.SYNCREPL_OUT_OF_SYNC_FOR_TOO_LONG.getIdentifier(),
                svg.getName(), outOfSyncThresholdInfo, state.getError().getErrorDetailedDescription());
        ret[1] = ret2;
        // Error raises the error-state message in addition to the out-of-sync message, which every
        // state reaching here logs.
        if (state.getState().equals(SyncReplConfigStatus.Error.name()))
        {
            String ret1 = logThrottler.log(Log.Message.SYNCREPL_ERROR_STATE.getIdentifier(), svg.getName(), errorThresholdInfo,
                    state.getError().getErrorDetailedDescription());
            ret[0] = ret1;
        }
        else if (state.getState().equals(SyncReplConfigStatus.Resyncing.name()) ||
                state.getState().equals(SyncReplConfigStatus.Initializing.name()) ||
                state.getState().equals(SyncReplConfigStatus.Unknown.name()))
        {
            /* Reset the DelayLogThrottler for the Error state alert.
             * The general Out-of-Sync error (Resyncing, Initializing, Error, etc.)
             * is treated as a unified error for the Out-of-Sync alert.
             */
            logThrottler.reset(Log.Message.SYNCREPL_ERROR_STATE.getIdentifier());
            ret[0] = null;
        }

        // A state not listed above leaves ret[0] null without resetting the error-state throttle.
        return ret;
    }

    @Override
    @VisibleForTesting
    public SyncReplConfigState getSyncReplConfigState(String svgId)
    {
        synchronized (stateLock)
        {
            return latestSvgStates.get(svgId);
        }
    }

    @Override
    @VisibleForTesting
    public Map<String, SyncReplStatusDowntimeRecord> getSyncReplStateDowntime()
    {
        Map<String, SyncReplStatusDowntimeRecord> result;
        synchronized (stateLock)
        {
            result = new HashMap<String, SyncReplStatusDowntimeRecord>();
            for (String svgId : svgStates.keySet())
            {
                LRUCache<Long, SyncReplConfigState> cache = svgStates.get(svgId);
                long downTimeMs = calculateSyncReplDownTime(cache.values());
                // Duration is the sample count times the timer interval. For example, 60 cached
                // samples at 60,000 ms give 3,600,000 ms.
                long durationMs = cache.values().size() * getSyncReplGetStateTimerIntervalInMs();
                SyncReplStatusDowntimeRecord record = new SyncReplStatusDowntimeRecord(svgId, durationMs, downTimeMs);
                logger.debug(record.toString());
                result.put(svgId, record);
            }
        }

        return result;
    }

    private long calculateSyncReplDownTime(Collection<SyncReplConfigState> states)
    {
        long result = 0;
        if (states != null)
        {
            int errorCount = 0;
            for (SyncReplConfigState state : states)
            {
                // Only samples taken while this side was primary count as down. Secondary samples
                // still count toward durationMs in getSyncReplStateDowntime.
                if (state.getIsPrimary())
                {
                    // Resyncing, Error and Paused count as down. Unknown counts only when the peer
                    // is not connected. valueOf throws IllegalArgumentException for a state string
                    // that is not an enum constant.
                    switch (SyncReplConfigStatus.valueOf(state.getState()))
                    {
                    case Resyncing:
                    case Error:
                    case Paused:
                        errorCount++;
                        break;
                    case Unknown:
                        if (!state.isConnectedToPeer())
                        {
                            errorCount++;
                        }
                        break;
                    case Initializing:
                    case In_Sync:
                        break;
                    default:
                        assert false: "Unexpected SyncReplConfigStatus: " + state.getState();
                        break;
                    }
                }
            }
            // Each sample stands for one timer period. For example, 5 down samples at a 60,000 ms
            // interval give 300,000 ms.
            result = errorCount * getSyncReplGetStateTimerIntervalInMs();
        }
        return result;
    }

    protected class SyncReplGetStateTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Catching Throwable keeps an exception from escaping run(), which would cancel the
            // java.util.Timer running this task.
            try
            {
                retrieveAndPersistSyncReplConfigStatesAndPublishEvents(false);
            }
            catch (Throwable e)
            {
                logger.error("SyncReplGetStateTask exception: " + e.toString());
                logger.debug(Log.backtrace(e));
            }
        }
    }

    /**
     * A wrapper for LogThrottler.logHourly.
     *
     * @param throttleKey Throttle key.
     * @param message Message
     * @param args Arguments for the message
     */
    @VisibleForTesting
    void logSupportAlertHourly(String throttleKey, Log.Message message, Object ... args)
    {
        LogThrottler.logHourly(throttleKey, message, args);
    }

    /**
     * A wrapper for LogThrottler.logWarn.
     * @param message Message to be logged.
     */
    @VisibleForTesting
    void logWarnHourly(String message)
    {
        LogThrottler.logWarn(logger, QUORUM_SERVER_INCONSISTENT_LOG_THROTTLER_KEY, message);
    }

    /**
     * Check for any inconsistencies of the quorum server between the File System and the Database.
     *
     * @param dbSyncReplSvgs The data that came from the svgs database.
     * @param fsSyncReplGetStateInfos The sync-replication state data that came from the file system.
     */
    public void checkDbAndFsQuorumServerConsistency(Collection<GenericServiceGroup> dbSyncReplSvgs,
            List<SyncReplGetStateInfo> fsSyncReplGetStateInfos)
    {
        if (CollectionUtils.isEmpty(dbSyncReplSvgs))
        {
            return;
        }

        // Create maps of syncReplId to quorum server - from the DB and from the FS.
        Map<Long, QuorumServer> dbQuorumServerBySyncReplId = new HashMap<>();
        for (GenericServiceGroup dbSyncReplSvg : dbSyncReplSvgs)
        {
            SyncReplConfig dbSyncReplConfig = dbSyncReplSvg.getSyncReplConfig();
            QuorumServer dbQuorumServer = dbSyncReplConfig.getQuorumServerInfo();
            // A repeated syncReplId keeps the last group's quorum server.
            dbQuorumServerBySyncReplId.put(dbSyncReplConfig.getSyncReplId(), dbQuorumServer);
        }

        Map<Long, QuorumServer> fsQuorumServerBySyncReplId = new HashMap<>();
        Set<Long> fsPrimarySet= new HashSet<>();
        if (fsSyncReplGetStateInfos != null)
        {
            for (SyncReplGetStateInfo fsSyncReplGetStateInfo : fsSyncReplGetStateInfos)
            {
                long fsSyncReplId = fsSyncReplGetStateInfo.getReplId();
                if (fsSyncReplGetStateInfo.isPrimary)
                {
                    fsPrimarySet.add(fsSyncReplId);
                }

                SyncReplConnectionParameters fsConnParams = fsSyncReplGetStateInfo.getConnectionParameters();
                SyncReplCreateOtherInfo fsSyncReplCreateOtherInfo = fsSyncReplGetStateInfo.getOtherCreateInfo();

                assert fsConnParams.getQuorumServerIpAddress() != null;
                assert fsConnParams.getQuorumServerAuthkey() != null;
                assert fsSyncReplCreateOtherInfo.getQuorumServerName() != null;

                QuorumServer fsQuorumServer = null;
                // A blank or null FS quorum IP is treated as no quorum server at all. The asserts
                // above only run with assertions enabled.
                if (!StringUtils.isBlank(fsConnParams.getQuorumServerIpAddress()))
                {
                    fsQuorumServer = new QuorumServer(fsConnParams.getQuorumServerIpAddress(),
                                                      String.valueOf(fsConnParams.getQuorumServerPort()),
                                                      fsConnParams.getQuorumServerAuthkey(),
                                                      fsSyncReplCreateOtherInfo.getQuorumServerName());
                    fsQuorumServerBySyncReplId.put(fsSyncReplId, fsQuorumServer);
                }
            }
        }

        // Only IDs from the DB are checked. FS entries without a DB row are ignored, and a DB ID
        // missing from FS compares against null.
        for (Map.Entry<Long, QuorumServer> dbEntry : dbQuorumServerBySyncReplId.entrySet())
        {
            Long dbSyncReplId = dbEntry.getKey();
            QuorumServer dbQuorumServer = dbEntry.getValue();
            QuorumServer fsQuorumServer = fsQuorumServerBySyncReplId.get(dbSyncReplId);
            // An ID with no FS entry is not primary, so its mismatch only logs the warning.
            boolean isPrimary = fsPrimarySet.contains(dbSyncReplId);

            // Compare quorum server in db to quorum server in fs.
            boolean isQuorumServerConsistent = false;
            // Two absent quorum servers match. One present and one absent never match, and two
            // present ones are compared with equals.
            if (dbQuorumServer == null && fsQuorumServer == null)
            {
                isQuorumServerConsistent = true;
            }
            else if (dbQuorumServer != null && fsQuorumServer != null)
            {
                isQuorumServerConsistent = dbQuorumServer.equals(fsQuorumServer);
            }

            if (!isQuorumServerConsistent)
            {
                // Primary raises a support alert; secondary only logs a warning.
                if (isPrimary)
                {
                    // The formatted message is the throttle key, so each distinct FS/DB pair is
                    // throttled separately.
                    logSupportAlertHourly(
                            Log.Message.SYNCREPL_QUORUM_SERVER_FS_DB_INCONSISTENT.getFormattedMessage(fsQuorumServer,
                                    dbQuorumServer),
                            Log.Message.SYNCREPL_QUORUM_SERVER_FS_DB_INCONSISTENT,
                            fsQuorumServer, dbQuorumServer);
                }
                else
                {
                    // All secondaries share one fixed throttle key, so this warning is throttled
                    // as a single message.
                    logWarnHourly("The Witness config in this secondary VmStore is inconsistent.");
                }
            }
        }
    }

    @VisibleForTesting
    protected Map<String, LRUCache<Long, SyncReplConfigState>> getServiceGroupStates()
    {
        synchronized (stateLock)
        {
            // The returned map is a read-only view over svgStates, not a copy, so it reflects
            // later changes. The lock covers only creating the view.
            return Collections.unmodifiableMap(svgStates);
        }
    }

    protected class QuotaMonitoringTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Starts as null so the finally block can tell whether the lookup finished.
            Collection<GenericServiceGroup> svgsWithQuota = null;
            try
            {
                quotaPerformaceTimer.start();
                svgsWithQuota = getServiceGroupByCapability(ServiceGroupCapabilityType.QUOTA);
                if (CollectionUtils.isNotEmpty(svgsWithQuota))
                {
                    // Formatter for decimal numbers
                    DecimalFormat df2 = new DecimalFormat("##0.##");
                    // One timestamp is used for every elapsed-time check in this run. Each new
                    // QuotaError takes its own current time.
                    long currentTimeMs = System.currentTimeMillis();

                    // Key: submount directory. Value: quota info from FS.
                    Map<String, QuotaInfo> dirToQuotaInfoMap = getQuotaInfoMapFromFs();

                    // Flag to indicate whether an event should be published.
                    boolean publishEvent = false;

                    //Loop through all SVGs with the QUOTA capability.
                    for (GenericServiceGroup gsg : svgsWithQuota)
                    {
                        // A failure in one group is logged and does not stop the others. Events
                        // flagged before the failure are still published.
                        try
                        {
                            QuotaInfo quotaInfo = dirToQuotaInfoMap.get(gsg.getSubmount());
                            if (quotaInfo == null || quotaInfo.getStats() == null)
                            {
                                logger.debug("Unable to find corresponding quota info or stats from FS for: " + gsg.getSubmount());
                                continue;
                            }
                            logger.debug("Found corresponding quota info from FS for " + gsg.getSubmount());

                            // Live plus snapshot logical bytes over the total, in double
                            // arithmetic. For example, (30 + 10) / 50 × 100 = 80%. A zero
                            // spaceTotal gives Infinity, which exceeds every positive threshold,
                            // or NaN when nothing is used, which exceeds none.
                            QuotaStats quotaStats = quotaInfo.getStats();
                            // Get the usage percentage (live + snapshot)
                            Double usagePercent = (((double)quotaStats.spaceUsedLiveLogical
                                    + quotaStats.spaceUsedSnapshotsPelvemexLogical) / quotaStats.spaceTotal) * 100;
                            logger.debug("Usage for " + gsg.getSubmount() + " is " + df2.format(usagePercent) + "%");

                            QuotaConfig quotaConfig = gsg.getQuotaConfig();

                            // This flag refers to if usage is below all of the alert threshold
                            boolean clearError = true;

                            List<Double> alertThresholdsList = quotaConfig.getAlertThreshold().getAlertThresholdsPercent();

                            if (CollectionUtils.isNotEmpty(alertThresholdsList))
                            {
                                // Scan from the last entry down. The first entry whose threshold
                                // is exceeded always ends the scan, by raising a message or by a
                                // break, so a later entry wins over an earlier one and at most one
                                // message is produced per group per run.
                                int i = alertThresholdsList.size() - 1;
                                while (i >= 0)
                                {
                                    boolean raiseAlert = false;
                                    // Set to true if it has been at the last threshold for a while
                                    boolean raiseNotice = false;
                                    long initialTimestamp = 0;

                                    Double alertThresholdPercent = alertThresholdsList.get(i);
                                    // Entries of zero or less are never treated as exceeded, so
                                    // they can neither raise an alert nor block clearing.
                                    if (alertThresholdPercent > 0 && usagePercent >= alertThresholdPercent)
                                    {
                                        clearError = false;
                                        logger.debug("The threshold " + df2.format(alertThresholdPercent) + "% has been exceeded.");
                                        QuotaError quotaError = quotaConfig.getQuotaError();
                                        if (quotaError == null)
                                        {
                                            logger.debug("No previous quota error.");
                                            raiseAlert = true;
                                            publishEvent = true;
                                        }
                                        else
                                        {
                                            boolean isCrossingSameThreshold =
                                                    alertThresholdPercent.compareTo(quotaError.getThresholdPercentExceeded()) == 0;
                                            // Time period in which duplicate alerts for the same quota threshold can't be logged.
                                            long alertThresholdIntervalMs =
                                            quotaConfig.getAlertThreshold().getAlertThresholdIntervalInSecs() * 1000;
                                            // With a zero interval, a repeat of the threshold
                                            // already on record is never raised again and never
                                            // downgraded to a notice. A different threshold still
                                            // raises an alert below.
                                            if (alertThresholdIntervalMs == 0 && isCrossingSameThreshold)
                                            {
                                                logger.debug("Crossing the same threshold. Skip raising alert.");
                                                break;
                                            }
                                            long timeElapsedFromLastMs = currentTimeMs - quotaError.getLastUpdatedTimestamp();
                                            logger.debug("Time elapsed since last error (ms): " + timeElapsedFromLastMs);
                                            logger.debug("alertThresholdIntervalMs: " + alertThresholdIntervalMs);
                                            if (!isCrossingSameThreshold)
                                            {
                                                raiseAlert = true;
                                                publishEvent = true;
                                            }
                                            else if (timeElapsedFromLastMs >= alertThresholdIntervalMs)
                                            {
                                                // Re-raising the same threshold keeps its original
                                                // initial timestamp. The notice downgrade is
                                                // measured from that timestamp against
                                                // QUOTA_ALERT_DOWNGRADE_INTERVAL_MS, which defaults
                                                // to 10080 min × 60000 = 604,800,000 ms (seven
                                                // days).
                                                initialTimestamp = quotaError.getInitialTimestamp();
                                                long timeElapsedFromInitialMs = currentTimeMs - initialTimestamp;
                                                // If it has been at this threshold for a while and it is the lowest one, just send a notice
                                                if (i == 0 && timeElapsedFromInitialMs >= QUOTA_ALERT_DOWNGRADE_INTERVAL_MS)
                                                {
                                                    raiseNotice = true;
                                                }
                                                else
                                                {
                                                    raiseAlert = true;
                                                }
                                                publishEvent = true;
                                            }
                                            else
                                            {
                                                logger.debug("Within alert interval. Skip raising alert.");
                                                break;
                                            }
                                        }
                                    }

                                    // Both flags are false only when usage is below this entry, so
                                    // the scan moves on to the next lower index.
                                    Log.Message msgToRaise = null;
                                    if (raiseAlert)
                                    {
                                        msgToRaise = Log.Message.QUOTA_THRESHOLD_EXCEEDED;
                                    }
                                    else if (raiseNotice)
                                    {
                                        msgToRaise = Log.Message.QUOTA_THRESHOLD_EXCEEDED_NOTICE;
                                    }

                                    if (msgToRaise == null)
                                    {
                                        i--;
                                        continue;
                                    }
                                    logger.debug("Raise quota threshold exceeded message");
                                    String errorText = Log.log(msgToRaise,
                                            new Object[]{usagePercent, Long.valueOf(quotaConfig.getLimitGiB()), gsg.getSubmount(),
                                            alertThresholdPercent, gsg.getName()});
                                    QuotaError quotaError = new QuotaError(msgToRaise.getCode(), msgToRaise.name(),
                                            "Quota threshold has been exceeded", errorText, alertThresholdPercent, usagePercent,
                                            System.currentTimeMillis());

                                    // initialTimestamp is non-zero only when the same threshold is
                                    // re-raised. A new threshold keeps whatever initial timestamp
                                    // the new QuotaError was built with.
                                    if (initialTimestamp > 0)
                                    {
                                        quotaError.setInitialTimestamp(initialTimestamp);
                                    }

                                    quotaConfig.setQuotaError(quotaError);
                                    persistence.updateGenericServiceGroup(gsg);
                                    // Persist and stop after the first raised message, so the
                                    // lower entries are not checked in this run.
                                    break;
                                }
                                // If quota usage has returned to below all of the thresholds
                                if (quotaConfig.getQuotaError() != null && clearError)
                                {
                                    // Reached only when no positive threshold is exceeded and an
                                    // error is on record. The error is logged as normal, cleared
                                    // and persisted once, and later runs skip this because the
                                    // error is then null.
                                    logger.debug("Quota usage has returned to normal.");
                                    Log.log(Log.Message.QUOTA_THRESHOLD_NORMAL, new Object[]{gsg.getSubmount(), gsg.getName()});
                                    quotaConfig.setQuotaError(null);
                                    persistence.updateGenericServiceGroup(gsg);
                                    publishEvent = true;
                                }
                            }

                        }
                        catch (Throwable e)
                        {
                            logger.error("Failed to monitor quota status or the directory: " + gsg.getSubmount());
                            logger.debug(Log.backtrace(e));
                        }
                    }

                    // A single changed event is posted per run, however many groups changed.
                    if (publishEvent)
                    {
                        postServiceGroupChangedEvent();
                    }
                }
            }
            catch (Throwable e)
            {
                logger.error("QuotaMonitoringTask exception: " + e.toString());
                logger.debug(Log.backtrace(e));
            }
            finally
            {
                quotaPerformaceTimer.stop();

                // The count is logged only when groups were found. The timer is stopped
                // regardless.
                if (CollectionUtils.isNotEmpty(svgsWithQuota))
                {
                    logger.debug("svg with quota count: " + svgsWithQuota.size() + ", " + quotaPerformaceTimer.toString());
                }
            }
        }
    }
}
