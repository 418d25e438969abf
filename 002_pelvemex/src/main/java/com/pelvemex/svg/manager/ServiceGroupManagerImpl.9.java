package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsSvg;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CreateSyncReplDestConfigArgs;
import com.pelvemex.ipc.generated.CreateSyncReplSourceConfigArgs;
import com.pelvemex.ipc.generated.QuotaInfo;
import com.pelvemex.ipc.generated.QuotaStats;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.ipc.generated.SyncReplConnectionParameters;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.SyncReplTestInfo;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.QuorumServerState;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigResyncStats;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.syncrepl.model.SyncReplParticipantInfo;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {

    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");

    protected static ServiceGroupPersistence persistence;

    // Map of SVG UUID to available SVG state information.
    // The key is the timestamp at which the state information is retrieved.
    // The oldest state will be removed if the cache size is greater than the state cache size.
    protected Map<String, LRUCache<Long, SyncReplConfigState>> svgStates = new HashMap<>();
    /**
     * Most recent state per service group ID.
     */
    protected Map<String, SyncReplConfigState> latestSvgStates = new HashMap<>();
    /**
     * The same latest states keyed by SyncRepl submount instead of group ID.
     */
    protected Map<String, SyncReplConfigState> latestSvgStatesBySubmounts = new HashMap<>();
    /**
     * Static, so all instances share one lock even though the state maps are per instance.
     */
    protected static final Object stateLock = new Object();

    private Date daysAgoRecordRetention;


    @VisibleForTesting
    protected Map<String, QuotaInfo> getQuotaInfoMapFromFs() throws TException, PelvemexThriftException {
        List<QuotaInfo> quotaInfoList = getQuotaService().listQuotas();
        Map<String, QuotaInfo> dirToQuotaInfoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(quotaInfoList)) {
            for (QuotaInfo quotaInfo : quotaInfoList) {
                // Keyed by directory path; a duplicate path keeps the last quota. A null or empty
                // list gives an empty map.
                dirToQuotaInfoMap.put(quotaInfo.getDirPath(), quotaInfo);
            }
        }
        return dirToQuotaInfoMap;
    }

    @VisibleForTesting
    protected ServiceGroupPersistence getServiceGroupPersistence() {
        return persistence;
    }

    protected void initServiceGroups() {
        Collection<GenericServiceGroup> groups = getSyncReplServiceGroups();
        if (groups != null) {
            synchronized (stateLock) {
                for (GenericServiceGroup group : groups) {
                    // These asserts only run with assertions enabled; otherwise a group without a
                    // SYNC_REPL capability fails at the cast or with a NullPointerException.
                    assert group.getCapabilityManager() != null;
                    ServiceGroupCapabilityConfig config =
                            group.getCapabilityManager().getCapability(ServiceGroupCapabilityType.SYNC_REPL);
                    assert config != null;
                    assert config instanceof SyncReplCapabilityConfig;
                    SyncReplConfigState state = ((SyncReplCapabilityConfig)config).getState();
                    if (state != null) {
                        LRUCache<Long, SyncReplConfigState> cache = svgStates.get(group.getId());
                        if (cache == null) {
                            cache = new LRUCache<>(getSyncReplConfigStatesCacheSize());
                            svgStates.put(group.getId(), cache);
                        }

                        // Cache entries are keyed by the state's last-updated time in millis, so a
                        // second state with the same timestamp replaces the first.
                        cache.put(state.getLastUpdatedTime().getTime(), state);
                        // All three maps are updated together under stateLock so readers holding
                        // the lock see them consistent with one another.
                        latestSvgStates.put(group.getId(), state);
                        latestSvgStatesBySubmounts.put(group.getSyncReplSubmount(), state);
                    }
                    // Called for every SyncRepl group, including ones with no stored state; the
                    // return value is not used here.
                    getDelayLogThrottler(group.getId());
                }
            }
        }
    }

    SyncReplConfigState adaptSyncReplConfigState(long timestamp, String svgId, String svgName,
            SyncReplGetStateInfo fsState) {
        assert fsState != null : "fsState is null.";
        Date ts = new Date(timestamp);
        QuorumServerState.ConnectionState qsState = fsState.isConnectedToQS ? QuorumServerState.ConnectionState.CONNECTED
                : QuorumServerState.ConnectionState.DISCONNECTED;
        SyncReplConfigState state = new SyncReplConfigState(ts, fsState.isPrimary, fsState.getStatus().name(),
                ServiceGroupHelper.adaptSyncReplError(svgId, svgName, fsState), fsState.getDatastoreUUID(), fsState.isConnected,
                new QuorumServerState(qsState, ServiceGroupHelper.adaptSyncReplError(svgId, svgName, fsState.qsConnErrorCode)));

        // Without a quorum server address there is no quorum server, so the quorum state built
        // above is dropped rather than reported as DISCONNECTED.
        if (StringUtils.isEmpty(fsState.getConnectionParameters().getQuorumServerIpAddress())) {
            state.setQuorumServerState(null);
        }

        long remainingSeconds = -1;
        // Compute resync stats if needed
        // only primary can have resync.
        if (fsState.isIsPrimary() && fsState.getStatus().equals(SyncReplConfigStatus.Resyncing)) {
            double resyncStartTime = fsState.getResyncStartTimestampSeconds();
            double totalBytesResynced = fsState.getResyncTotalLogicalBytes()
                    - fsState.getResyncLogicalBytesRemaining();

            // Nothing resynced yet gives no rate to project from, so the estimate stays -1
            // ("unknown").
            if (totalBytesResynced == 0) {
                remainingSeconds = -1;
            } else {
                // Elapsed resync time in seconds. The FS start timestamp is in seconds, so the
                // clock is divided by 1000.0 to match.
                double reSyncTimeDiff = (System.currentTimeMillis() / 1000.0 - resyncStartTime);
                // A zero or negative elapsed time (start in the future, or clock skew) leaves
                // remainingSeconds at -1 rather than dividing by it.
                if (Math.signum(reSyncTimeDiff) > 0) {
                    // Average rate so far, used to project the rest of the resync. Example: total
                    // 1000 bytes with 400 remaining means 600 resynced; over 60 s that is 10
                    // bytes/s, so remainingSeconds = 400 / 10 = 40.
                    double futureResyncedRate = totalBytesResynced / reSyncTimeDiff;
                    if (Math.signum(futureResyncedRate) > 0) {
                        double resyncBytesRemaining = fsState.getResyncLogicalBytesRemaining();
                        remainingSeconds = (long) (resyncBytesRemaining / futureResyncedRate);
                    }
                }
            }

            SyncReplConfigResyncStats resyncStats = new SyncReplConfigResyncStats(
                    fsState.getResyncTotalLogicalBytes(), fsState.getResyncLogicalBytesRemaining(), remainingSeconds,
                            ts);
            state.setResyncStats(resyncStats);
            // Keeps the state's timestamp equal to the one stored in the resync stats; both come
            // from the same timestamp argument.
            state.setLastUpdatedTime(resyncStats.getLastUpdatedTime());
        }

        return state;
    }

    // Helper to get the SyncRepl state info from the FS
    @Override
    public Map<String,SyncReplGetStateInfo> getSyncReplGetStateInfoFromFs()
            throws TException {
        Map<String, SyncReplGetStateInfo> svgIdToPerfStatsMap = new HashMap<String, SyncReplGetStateInfo>();
        Map<Long, String> syncReplIdToSvgIdMap = new HashMap<Long, String>();

        Collection<GenericServiceGroup> syncReplGroups = getSyncReplServiceGroups();
        if (CollectionUtils.isNotEmpty(syncReplGroups)) {
            for (GenericServiceGroup svg : syncReplGroups) {
                SyncReplConfig syncReplConfig = (SyncReplConfig) svg.getCapability(ServiceGroupCapabilityType.SYNC_REPL).getConfig();
                // Reverse map from SyncRepl ID to service group ID, used to map FS replies back to
                // groups. If two groups share a SyncRepl ID, the later one wins.
                syncReplIdToSvgIdMap.put(syncReplConfig.getSyncReplId(), svg.getId());
            }

            List<SyncReplGetStateInfo> syncReplStateInfoList = ServiceFactory
                    .getSyncReplService()
                    .getSyncReplState(new ArrayList<Long>(syncReplIdToSvgIdMap.keySet()));
            for (SyncReplGetStateInfo syncReplGetStateInfo : syncReplStateInfoList) {
                // Entries with an error code are logged and left out, so the result may have fewer
                // groups than were queried.
                if (syncReplGetStateInfo.getErrorCode() == SyncReplErrorCode.SyncReplErrNoError) {
                    String svgId = syncReplIdToSvgIdMap.get(syncReplGetStateInfo.getReplId());
                    if (StringUtils.isNotEmpty(svgId)) {
                        svgIdToPerfStatsMap.put(svgId, syncReplGetStateInfo);
                    } else {
                        logger.error("Unable to find service group ID corresponding to SyncRepl ID: "
                                + syncReplGetStateInfo.getReplId());
                    }
                } else {
                    logger.error("Error " + syncReplGetStateInfo.getErrorCode() + " occured when fetching stats.");
                }
            }
        } else {
            // With no SyncRepl groups the FS is not called and an empty map is returned.
            logger.trace("No SyncRepl service group is found.");
        }
        return svgIdToPerfStatsMap;
    }

    // Helper to get the Quota stats map from the FS
    @Override
    public Map<String, QuotaStats> getQuotaStatsFromFs() throws PelvemexThriftException, TException {
        Map<String, QuotaStats> submountToPerfStatsMap = new HashMap<String, QuotaStats>();
        List<QuotaInfo> quotas = ServiceFactory.getQuotaService().listQuotas();
        for (QuotaInfo info : quotas) {
            // Keyed by directory path, like getQuotaInfoMapFromFs, but holds only the stats part
            // of each quota.
            submountToPerfStatsMap.put(info.getDirPath(), info.getStats());
        }
        return submountToPerfStatsMap;
    }

    @Override
    public Map<String, List<PerfStatsNormalizedSvgDataPoint>> getServiceGroupStats(List<String> svgIds, Date start, Date end, int offset, int limit)
            throws ServiceGroupException {
        Map<String, List<PerfStatsNormalizedSvgDataPoint>> svgIdToDataPointsMap = new HashMap<String, List<PerfStatsNormalizedSvgDataPoint>>();
        try {
            List<PerfStatsNormalizedSvgDataPoint> dataPoints;
            if (start == null) {
                // With no start time the newest points come first and the paging offset is ignored
                // (always 0). With a start time, points come oldest first and the offset applies.
                dataPoints = new GetPerfStatsSvg().groupSvgPerfStats(null, end, DatabaseOperation.Ordering.DESCENDING, 0, limit, svgIds);
            } else {
                dataPoints = new GetPerfStatsSvg().groupSvgPerfStats(start, end, DatabaseOperation.Ordering.ASCENDING, offset, limit, svgIds);
            }
            if (CollectionUtils.isNotEmpty(dataPoints)) {
                for (PerfStatsNormalizedSvgDataPoint dataPoint : dataPoints) {
                    List<PerfStatsNormalizedSvgDataPoint> groupedDataPoints = svgIdToDataPointsMap.get(dataPoint.svg_uuid);
                    // Within each group the points keep the order the query returned them in.
                    if (CollectionUtils.isEmpty(groupedDataPoints)) {
                        groupedDataPoints = new ArrayList<PerfStatsNormalizedSvgDataPoint>();
                        svgIdToDataPointsMap.put(dataPoint.svg_uuid, groupedDataPoints);
                    }
                    groupedDataPoints.add(dataPoint);
                }
            }
            return svgIdToDataPointsMap;
        } catch (PersistenceException e) {
            logger.debug("Unable to fetch service group stats:" + e.getMessage());
            throw new ServiceGroupException("Unable to fetch service group stats:" + e.getMessage());
        }
    }

    @Override
    public Map<String, PerfStatsNormalizedSvgDataPoint> getLatestServiceGroupStats(List<String> svgIds)
            throws ServiceGroupException {
        Map<String, PerfStatsNormalizedSvgDataPoint> svgIdToDataPointsMap = new HashMap<String, PerfStatsNormalizedSvgDataPoint>();
        try {
            List<PerfStatsNormalizedSvgDataPoint> dataPoints = new GetPerfStatsSvg().svgLatestPerfStats(svgIds);
            if (CollectionUtils.isNotEmpty(dataPoints)) {
                for (PerfStatsNormalizedSvgDataPoint dataPoint : dataPoints) {
                    // One point per group; if the query returns more than one for a group, the
                    // last one wins.
                    svgIdToDataPointsMap.put(dataPoint.svg_uuid, dataPoint);
                }
            }
            return svgIdToDataPointsMap;
        } catch (PersistenceException e) {
            logger.debug("Unable to fetch service group stats:" + e.getMessage());
            throw new ServiceGroupException("Unable to fetch service group stats:" + e.getMessage());
        }
    }

    @Override
    @VisibleForTesting
    public void refresh() {
        try {
            // Catches Throwable so no failure, including an Error, leaves refresh; it is only
            // logged.
            retrieveAndPersistSyncReplConfigStatesAndPublishEvents(true);
        } catch (Throwable e) {
            logger.debug(ExceptionUtils.getStackTrace(e));
            logger.error("Failed to refresh service groups." + e.getMessage());
        }
    }


    @Override
    public SyncReplError testSyncReplConfig(ServiceGroup svg) throws TException, ServiceGroupException {
        logger.debug("Received testSyncReplConfig request for service group: " + svg);
        try {
            String svgId = svg.getId();
            // A group with no ID, or one not yet persisted, is tested as a new configuration;
            // otherwise it is tested as an update to the stored one.
            if (svgId == null || persistence.getServiceGroup(svgId) == null) {
                return testCreateSyncReplConfig(svg);
            } else {
                return testUpdateSyncReplConfig(svg);
            }
        } catch (ServiceGroupException | TException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Test SyncRepl config failed, please retry. " + ExceptionUtils.getMessage(e));
            // Logged here, then rethrown unchanged to the caller.
            throw e;
        }
    }

    private SyncReplError testUpdateSyncReplConfig(ServiceGroup svg) throws TException, ServiceGroupException {
        SyncReplError failureResult = validateSyncReplServiceGroup(svg);
        // Failing validation is returned as a SyncReplError result, not thrown.
        if (failureResult != null) {
            return failureResult;
        }

        GenericServiceGroup syncReplSvg = (GenericServiceGroup) svg;
        GenericServiceGroup sgInDb = (GenericServiceGroup)getServiceGroup(syncReplSvg.getId());

        validateGenericServiceGroup(syncReplSvg, true);
        validateUpdateRequest(syncReplSvg, sgInDb);
        SyncReplErrorCode errorCode = sendSyncReplConnectionTestToFS(syncReplSvg);
        return getTestResult(svg, errorCode);
    }

    private SyncReplErrorCode sendSyncReplConnectionTestToFS(GenericServiceGroup syncReplSvg) throws TException {
        SyncReplConfig newConfig = syncReplSvg.getSyncReplConfig();
        SyncReplParticipantInfo quorum = newConfig.getQuorumServerInfo();
        // Only the first entry of the other VM stores is used. Port strings go through
        // Integer.parseInt, so a non-numeric port throws NumberFormatException.
        SyncReplConnectionParameters conParam = new SyncReplConnectionParameters(
                newConfig.getThisVmStoreInfo().getIpAddress(),
                newConfig.getOtherVmStoresInfo().get(0).getIpAddress(),
                Integer.parseInt(newConfig.getOtherVmStoresInfo().get(0).getPortNumber()),
                newConfig.getOtherVmStoresInfo().get(0).getAuthKey(),
                newConfig.getClusterIpConfig().getIpAddress(),
                quorum == null ? null : quorum.getIpAddress(),
                quorum == null ? 0 : Integer.parseInt(quorum.getPortNumber()),
                quorum == null ? null : quorum.getAuthKey());
        SyncReplErrorCode errorCode = getSyncReplService().testSyncReplConnectionParams(conParam);
        return errorCode;
    }

    private SyncReplError testCreateSyncReplConfig(ServiceGroup svg) throws TException, ServiceGroupException {
        serviceGroupPersistValidation(svg);

        SyncReplError failureResult = validateSyncReplServiceGroup(svg);
        if (failureResult != null)
            return failureResult;

        GenericServiceGroup syncReplSvg = (GenericServiceGroup) svg;
        serviceGroupPersistValidation(svg);

        validateGenericServiceGroup(syncReplSvg, false);

        String submount = ((SubmountBasedRule) syncReplSvg.getServiceGroupRules()).getSubmount();

        SyncReplConfig config = syncReplSvg.getSyncReplConfig();
        // The primary side tests the source configuration. The secondary side tests the
        // destination configuration, and only if that passes, the connection.
        if (config.getThisVmStoreInfo().getCreateAsPrimary()) {
            logger.debug("Sending SyncRepl test creation request to primary FS." + config);
            SyncReplTestInfo testResult = sendSyncReplTestSourceConfigToFS(config, submount);
            return getTestResult(svg, testResult);
        } else {
            logger.debug("Sending SyncRepl test creation request to secondary FS." + config);
            SyncReplErrorCode testResult = sendSyncReplTestDestConfigToFS(syncReplSvg, submount);
            if (testResult.equals(SyncReplErrorCode.SyncReplErrNoError)) {
                testResult = sendSyncReplConnectionTestToFS(syncReplSvg);
            }
            return getTestResult(svg, testResult);
        }
    }

    private SyncReplError validateSyncReplServiceGroup(ServiceGroup svg) {
        // The same failure result is returned for both rejections below. Null means the group
        // passed.
        SyncReplError failureResult = new SyncReplError(svg.getId(), svg.getName(),
                SyncReplErrorCode.SyncReplErrFailed.name(), SyncReplErrorCode.SyncReplErrFailed.name(),
                "This is not a synchronous replication service group.",
                "This is not a synchronous replication service group.",
                "This is not a synchronous replication service group.");

        // Failover groups are rejected before the cast below, which would otherwise assume a
        // GenericServiceGroup.
        if (svg.isFailoverGroup()) {
            return failureResult;
        }

        if (!((GenericServiceGroup) svg).isSupported(ServiceGroupCapabilityType.SYNC_REPL)) {
            return failureResult;
        }

        return null;
    }

    private SyncReplError getTestResult(ServiceGroup sg, SyncReplErrorCode testResult) {
        SyncReplError result = null;
        result = ServiceGroupHelper.adaptSyncReplError(sg, testResult);
        return result;
    }

    private SyncReplError getTestResult(ServiceGroup sg, SyncReplTestInfo testResult) {
        return getTestResult(sg, testResult.getErrorCode());
    }

    private SyncReplTestInfo sendSyncReplTestSourceConfigToFS(SyncReplConfig config, String submount)
            throws TException {
        SyncReplVmStoreInfo thisVmStore = config.getThisVmStoreInfo();
        SyncReplVmStoreInfo otherVmStore = config.getOtherVmStoresInfo().get(0);
        IpConfig clusterIp = config.getClusterIpConfig();
        SyncReplParticipantInfo quorum = config.getQuorumServerInfo();

        // set connection parameters
        SyncReplConnectionParameters connectionParameters = new SyncReplConnectionParameters(
                thisVmStore.getIpAddress(), otherVmStore.getIpAddress(),
                Integer.parseInt(otherVmStore.getPortNumber()), otherVmStore.getAuthKey(), clusterIp.getIpAddress(),
                quorum == null ? null : quorum.getIpAddress(),
                quorum == null ? 0 : Integer.parseInt(quorum.getPortNumber()),
                quorum == null ? null : quorum.getAuthKey());

        // set all other args
        CreateSyncReplSourceConfigArgs args = new CreateSyncReplSourceConfigArgs(submount, connectionParameters,
                new SyncReplCreateOtherInfo());
        SyncReplTestInfo result = getSyncReplService().testSyncReplSourceConfig(args);
        return result;
    }

    private SyncReplErrorCode sendSyncReplTestDestConfigToFS(GenericServiceGroup sg, String submount) throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();
        String sourceAuthKey = config.getOtherVmStoresInfo().get(0).getAuthKey();

        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = config.getOtherVmStoresInfo().get(0).getIpAddress();
        String peerAuthkey = config.getOtherVmStoresInfo().get(0).getAuthKey();
        int peerPort = Integer.parseInt(config.getOtherVmStoresInfo().get(0).getPortNumber());

        // Carries the group's identity, cluster IP settings and alert thresholds to the FS. The
        // quorum server name is empty when no quorum server is set.
        SyncReplCreateOtherInfo otherInfo = new SyncReplCreateOtherInfo(sg.getName(), sg.getDescription(), sg
                .getCreatorType().name(), config.isPrimary(), config.getClusterIpConfig().getIpAddress(), config
                .getClusterIpConfig().getNetmask(), config.getClusterIpConfig().getGateway(), config
                .getClusterIpConfig().getVlanId(), config.getAlertThreshold()
                .getSyncReplErrorAlertInitialDelayInSecs(), config.getAlertThreshold()
                .getSyncReplErrorAlertIntervalInSecs(), config.getAlertThreshold()
                .getSyncReplOutOfSyncAlertInitialDelayInSecs(), config.getAlertThreshold()
                .getSyncReplOutOfSyncAlertIntervalInSecs(), myIp, peerIp, peerAuthkey, peerPort, config
                .getQuorumServerInfo() == null ? "" : config.getQuorumServerInfo().getName());

        String quorumServerAuthKey = "";

        CreateSyncReplDestConfigArgs args = new CreateSyncReplDestConfigArgs(submount, sourceAuthKey, otherInfo, quorumServerAuthKey);
        SyncReplErrorCode result = getSyncReplService().testSyncReplDestConfig(args);
        return result;
    }

    @Override
    public void purgeSoftDeletedServiceGroups() throws ServiceGroupException {
        // Records older than daysAgoRecordRetention are purged; the purged IDs are logged only
        // when there are any.
        Collection<String> purgedIds = persistence.purgeSoftDeletedServiceGroups(daysAgoRecordRetention);
        if (CollectionUtils.isNotEmpty(purgedIds)) {
            logger.debug("Purged service group IDs: " + purgedIds);
        }
    }

    public static void postServiceGroupChangedEvent() {
        logger.trace("Posting SERVICE_GROUP_CHANGED");
        // The event carries no payload; subscribers have to reload whatever they need.
        Event event = new Event(EventType.SERVICE_GROUP_CHANGED, null);
        EventService.getInstance().publish(event);
    }
}
