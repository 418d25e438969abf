package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.Quota;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.ipc.generated.SyncRepl;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.CapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.svg.persist.ServiceGroupPersistenceImpl;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;

/**
 * Singleton that manages service groups. It listens for HA_BECOME_PRIMARY and
 * FS_THRIFT_SERVER_STARTED events, and it runs timers that poll sync repl state and monitor quota.
 */
public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {

    // Msg for sync replication.
    public static final String CAN_NOT_CREATE_SYNCHRONOUS_REPLICATION_SUBMOUNT_THAT_IS_USED_BY_VIRTUAL_VOLUME =
            "Can not create Synchronous Replication submount that is used by VirtualVolume";
    public static final String PRIMARY_AND_SECONDARY_VMSTORE_CAN_NOT_HAVE_THE_SAME_IP_ADDRESS =
            "Primary and secondary VMstore can not have the same IP address.";

    public static final String WITH_THIS_SUBMOUNT_CONFIGURED = " with this submount configured: ";
    public static final String RECOVERED_SERVICE_GROUP_NAME_TAG = "-Recovered-";
    public static final String CLUSTER_IP_CONFIG_ERROR =
            "Synchronous Replication configuration was deleted successfully but "
                    + "there was a problem removing cluster IP, please contact support. ";
    public static final String CLUSTER_IP_CONFIG_FAILURE_RETRY_SUCCESS =
            "Synchronous Replication configuration was deleted successfully but system wasn't able "
                    + "to reuse the cluster IP. Please reconfigure the Data IP via the VMstore UI and "
                    + "please reconfigure the NFS client to use a valid data IP. ";
    public static final String IS_SYNC_REPL_CONFIG_CHANGED = "isSyncReplConfigChanged";
    public static final String IS_CLUSTER_IP_CHANGED = "isClusterIpChanged";
    public static final String IS_QOS_POLICY_CHANGED = "isQoSPolicyChanged";
    public static final String IS_SNAPSHOT_SCHEDULE_CHANGED = "isSnapshotScheduleChanged";
    public static final String IS_SERVICE_GROUP_ATTRIBUTES_CHANGED = "isServiceGroupAttributesChanged";
    public static final String IS_SYNC_REPL_ALERT_THRESHOLD_CHANGED = "isSyncReplAlertThresholdChanged";
    public static final String INVALID_PORT_NUMBER_MESSAGE = "Invalid port number: ";
    public static final String AUTHKEY_OF_QUORUM_SERVER_CAN_NOT_BE_NULL_MESSGE =
            "Authkey of Witness can not be null";
    public static final String QUORUM_SERVER_NAME_CAN_NOT_BE_EMPTY_MESSAGE =
            "Witness name can not be empty";
    public static final String CURRENT_DIR_SIZE_SUFFIX = "The current directory size is ";
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");
    /**
     * Sync Repl
     */
    protected static final int SYNCREPL_GET_STATE_INTERVAL_MS = Constants.getAsInt(
            "com.pelvemex.svg.manager.syncrepl.get.state.interval.ms",
            5 * 1000);

    /**
     * Quota
     */
    // runs every minute by default.
    protected static final int QUOTA_MONITORING_INTERVAL_MS =
            Constants.getAsInt("pelvemex.quota.monitoring.interval.ms", 1 * 60 * 1000);
    // configured in minutes; defaults to one week.
    protected static final long QUOTA_ALERT_DOWNGRADE_INTERVAL_MS =
            Constants.getAsLong("pelvemex.quota.alert.downgrade.interval.min", 10080) * 60 * 1000;

    /**
     * Created lazily by getInstance(). shutdown() sets it back to null, so the next getInstance()
     * builds a new object and runs init() again.
     */
    protected static ServiceGroupManagerImpl instance;
    /**
     * This field is static, so every instance shares it. init() calls reset() on an existing one
     * instead of replacing it.
     */
    protected static ServiceGroupPersistence persistence;
    protected static SuperBlockSvc.Iface superblockService;
    protected static FileOperations.Iface fileOperationsService;

    protected static final Object stateLock = new Object();

    // fair read/write lock shared across service group operations
    private static ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);

    /**
     * One semaphore per service group id. The upgrade task holds it while it rewrites that group's
     * sync repl config.
     */
    protected ConcurrentHashMap<String, Semaphore> serviceGroupSemaphoreMap = new ConcurrentHashMap<>();
    private static final long FILE_ATTR_DIRECTORY_TYPE = 16384L;
    private static final String[] INVALID_TOP_FOLDERS = {".pelvemex", "__repl", "lost+found"};

    public static ReentrantReadWriteLock getGlobalLock() {
        return globalLock;
    }

    // map from servicegroup uuid to cached states
    protected Map<String, LRUCache<Long, SyncReplConfigState>> svgStates = new HashMap<>();
    // map from servicegroup uuid to state
    protected Map<String, SyncReplConfigState> latestSvgStates = new HashMap<>();
    // latest states by service group submounts
    protected Map<String, SyncReplConfigState> latestSvgStatesBySubmounts = new HashMap<>();

    // Map of SvgId to Log throttler for SyncRepl alerts
    protected Map<String, DelayLogThrottler> delayLogThrottlerMap = new HashMap<>();
    /**
     * The initial 7 is overwritten by init() from the retention property before the cutoff date is
     * computed.
     */
    private static int SOFT_DELETED_RECORDS_RETENTION_TIME_IN_DAYS = 7;
    private Date daysAgoRecordRetention;
    private Timer syncReplStatTimer;
    PerformanceTimer pTimer =
            new PerformanceTimer("getSyncReplConfigStates");
    /**
     * Quota
     */
    private Timer quotaMonitoringTimer;
    private PerformanceTimer quotaPerformaceTimer =
            new PerformanceTimer("quotaMonitoring");
    // Cluster IPs that were last pushed.
    private Set<IpConfig> lastPushedClusterIps = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Replaces the whole contents. An empty argument leaves the set empty.
     */
    private void updateLastPushedClusterIps(Set<IpConfig> clusterIps) {
        lastPushedClusterIps.clear();
        lastPushedClusterIps.addAll(clusterIps);
    }

    //This scheduler is used for the service group upgrade from v1 to v2 and is shut down
    //once all the service groups are upgraded to v2.
    private ScheduledExecutorService svgUpgradeExecutor = null;

    public static final String STORAGE_CONTAINER_TYPE = "stgCnt";
    public static final String DELAYPOINT_CREATEQUOTA_BEFOREFS =
            "com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.createquota.beforefs";
    public static final String DELAYPOINT_CREATEQUOTA_AFTERFS =
            "com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.createquota.afterfs";
    public static final String DELAYPOINT_UPDATEQUOTA_BEFOREFS =
            "com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.updatequota.beforefs";
    public static final String DELAYPOINT_UPDATEQUOTA_AFTERFS =
            "com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.updatequota.afterfs";
    public static final String DELAYPOINT_DELETEQUOTA_BEFOREFS =
            "com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.deletequota.beforefs";
    public static final String DELAYPOINT_DELETEQUOTA_AFTERFS =
            "com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.deletequota.afterfs";

    public Map<String, DelayLogThrottler> getDelayLogThrottlerMap() {
        return delayLogThrottlerMap;
    }

    /**
     * Returns a read-only copy. Later pushes are not reflected in it, and callers cannot change
     * the tracked set.
     */
    public Set<IpConfig> getLastPushedClusterIps() {
        return Collections.unmodifiableSet(new HashSet<>(lastPushedClusterIps));
    }

    /**
     * The instance check and creation run under one monitor, so concurrent first calls construct
     * and init() only once.
     */
    public static ServiceGroupManagerImpl getInstance() {
        synchronized (ServiceGroupManager.class) {
            if (instance == null) {
                instance = new ServiceGroupManagerImpl();
            }
        }
        return instance;
    }

    /**
     * The constructor runs init(), so building an instance subscribes to events and may start
     * timers.
     */
    protected ServiceGroupManagerImpl() {
        init();
    }

    private static final String QUORUM_SERVER_INCONSISTENT_LOG_THROTTLER_KEY =
            ServiceGroupManagerImpl.class.getName() + ".quorumServerInconsistentLogThrottlerKey";

    static {
        // Registered once per class load, which throttles the quorum-server inconsistency message
        // to one per hour.
        LogThrottler.register(QUORUM_SERVER_INCONSISTENT_LOG_THROTTLER_KEY, LogInterval.HOUR);
    }

    /**
     * The client is cached in a static field. After the first call it is reused by every instance,
     * including one created after shutdown().
     */
    protected FileOperations.Iface getFileOpertionService() {
        if (fileOperationsService == null) {
            fileOperationsService = ServiceFactory.getFileOperationsService();
        }
        return fileOperationsService;
    }

    @VisibleForTesting
    public SyncRepl.Iface getSyncReplService() {
        return ServiceFactory.getSyncReplService();
    }

    public SyncReplPersistanceService getSyncReplPersistenceService() {
        return SyncReplPersistanceService.getInstance();
    }

    @VisibleForTesting
    public Quota.Iface getQuotaService() {
        return ServiceFactory.getQuotaService();
    }

    @VisibleForTesting
    protected SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    @VisibleForTesting
    protected ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    @VisibleForTesting
    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    protected SuperBlockSvc.Iface getSuperblockService() {
        if (superblockService == null) {
            superblockService = ServiceFactory.getSuperblockService();
        }
        return superblockService;
    }

    /**
     * Called from the constructor and from onServerStart(), so it must tolerate running again.
     * Persistence is reset, and each timer start cancels any earlier timer.
     */
    protected void init() {
        logger.debug("init()");
        if (persistence == null) {
            persistence = new ServiceGroupPersistenceImpl();
        } else {
            persistence.reset();
        }

        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);
        initServiceGroups();
        startCrashRecoveryThread();
        // The timers start only when the realstore accepts files. If it does not, they wait until
        // a later init() from onServerStart().
        if (getIsRealstoreAcceptingFiles()) {
            startSyncReplGetStateTask();
            startQuotaMonitoringTask();
        }
        // The cutoff is fixed when init() runs and is not moved forward afterwards. With 7 days,
        // it is exactly 7 days before that moment.
        SOFT_DELETED_RECORDS_RETENTION_TIME_IN_DAYS = Constants.getAsInt
                ("pelvemex.deleted.servicegroup.retention.time.in.days", 7);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -SOFT_DELETED_RECORDS_RETENTION_TIME_IN_DAYS);
        daysAgoRecordRetention = calendar.getTime();
    }

    /**
     * Upgrades sync repl service groups from v1 to v2. Once every group is counted as v2, it shuts
     * down svgUpgradeExecutor.
     */
    protected class UpgradeSyncReplServiceGroups implements Runnable {

        @Override
        public void run() {
            getCrashPoint().debugPoint("com.pelvemex.svg.manager.ServicegroupManagerImpl.preUpgradeSyncReplSvg");
            if (getIsRealstoreAcceptingFiles()) {
                int upgradedSvgs = 0;
                int alreadyUpgradedSvgs = 0;
                try {
                    // The read lock is held for the whole pass, so writers that take the global
                    // write lock wait until the pass ends.
                    globalLock.readLock().lock();
                    Collection<GenericServiceGroup> svgs = getSyncReplServiceGroups();
                    if (CollectionUtils.isNotEmpty(svgs)) {
                        for (GenericServiceGroup svg : svgs) {
                            if (svg != null) {
                                SyncReplConfigState s = getSyncReplState(svg);
                                if (s != null) {
                                    ServiceGroupCapabilityConfig config = svg.getCapability
                                            (ServiceGroupCapabilityType.SYNC_REPL);
                                    if (config != null) {
                                        CapabilityConfig cc = config.getConfig();
                                        // A null version counts as v1 and is upgraded.
                                        if ((cc instanceof SyncReplConfig)
                                                && (((SyncReplConfig) cc).getVersion() == null ||
                                                ((SyncReplConfig) cc).getVersion()
                                                        == PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V1)) {
                                            // Serializes this upgrade with other operations that
                                            // take the same group's semaphore.
                                            Semaphore semaphore = getServiceGroupSemaphore(svg.getId());
                                            try {
                                                semaphore.acquire();
                                                //If service group is primary create sync repl files
                                                if (s.getIsPrimary()) {
                                                    //Upgrade - generate sync repl config files
                                                    getSyncReplPersistenceService().createSyncReplFiles
                                                            (svg.getSyncReplSubmount());
                                                    // Fires after the sync repl files exist but before
                                                    // v2 is persisted. A crash here leaves the version
                                                    // at v1, so a later run tries the group again.
                                                    getCrashPoint().exceptionPoint("com.pelvemex.svg.manager." +
                                                            "ServicegroupManagerImpl.inUpgradeSyncReplSvg");
                                                }
                                                // Marks the config as v2 and persists it. This runs
                                                // on secondaries too; only the file creation above
                                                // is limited to primaries.
                                                upgradeAndPersistSyncReplSvg(svg, (SyncReplConfig) cc);
                                                upgradedSvgs++;
                                            } catch (Throwable th) {
                                                logger.debug("Exception while upgrading service groups : " +
                                                        Log.backtrace(th));
                                                Log.log(Log.Message.SYNC_REPL_UPGRADE_FAILED,
                                                        new Object[]{svg.getId()});
                                            } finally {
                                                semaphore.release();
                                            }
                                        } else {
                                            if ((cc instanceof SyncReplConfig) && (((SyncReplConfig) cc)
                                                    .getVersion() == PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V2)) {
                                                alreadyUpgradedSvgs++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    logger.debug("Number of service groups upgraded : " + upgradedSvgs);
                    //All replications are upgraded to v2 so that we may disable this thread
                    if (CollectionUtils.isEmpty(svgs) || svgs.size() == upgradedSvgs + alreadyUpgradedSvgs) {
                        logger.debug("All sync repl service group upgraded to v2");
                        if (svgUpgradeExecutor != null) {
                            svgUpgradeExecutor.shutdown();
                        }
                    }
                } catch (Throwable th) {
                    logger.debug("Exception while upgrading service groups : " +
                            Log.backtrace(th));
                } finally {
                    globalLock.readLock().unlock();
                }
            } else {
                // The pass is skipped entirely. The upgrade is attempted again on the executor's
                // next run.
                logger.error("Service group upgrade from sync repl v1 to v2 was not attempted "
                        + "because FS is not acceptiong files");
            }
        }
    }

    /**
     * The version is set on the in-memory config passed in, and then the service group is
     * persisted.
     */
    private void upgradeAndPersistSyncReplSvg(GenericServiceGroup svg, SyncReplConfig cc)
            throws ServiceGroupException {
        //Mark the Sync Repl config version as v2
        cc.setVersion(PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V2);
        updateAndPersistServiceGroup(svg);
        logger.debug("Service group " + svg.getId() + " upgraded from sync repl v1 to sync repl v2");
    }

    protected void startCrashRecoveryThread() {
        // The recovery thread starts only on the HA primary.
        if (HaManager.isPrimary()) {
            Thread syncReplRecoveryTaskThread = new Thread(new ServiceGroupCrashRecoveryTask());
            syncReplRecoveryTaskThread.setName("syncReplServiceGroupCrashRecovery");
            syncReplRecoveryTaskThread.start();
        }
    }

    @VisibleForTesting
    public boolean getIsRealstoreAcceptingFiles() {
        return Util.isRealstoreAcceptingFiles();
    }

    @VisibleForTesting
    protected int getSyncReplGetStateTimerIntervalInMs() {
        return SYNCREPL_GET_STATE_INTERVAL_MS;
    }

    @VisibleForTesting
    protected int getQuotaMonitoringTimerIntervalInMs() {
        return QUOTA_MONITORING_INTERVAL_MS;
    }

    @Override
    public void onServerStart() throws Exception {
        logger.info("ServiceGroupManager onServerStarted called");
        init();
    }

    @Override
    public void onServerStop() throws Exception {
        logger.info("ServiceGroupManager onServerStop called");
        // Only the sync repl state timer is cancelled here.
        if (syncReplStatTimer != null) {
            syncReplStatTimer.cancel();
        }
        syncReplStatTimer = null;
    }

    @VisibleForTesting
    public void shutdown() {
        try {
            onServerStop();
        } catch (Exception e) {
            logger.error(e);
        }
        // Clearing the singleton makes the next getInstance() create and init() a fresh manager.
        instance = null;
    }

    /**
     * Creates a throttler lazily for each service group and caches it. Returns null when the id
     * has no service group. Alert delays and intervals are read once, when the throttler is
     * created.
     */
    protected DelayLogThrottler getDelayLogThrottler(String svgId) {
        ServiceGroup svg = getServiceGroup(svgId);
        GenericServiceGroup gSvg = (GenericServiceGroup) svg;
        if (svg == null) {
            return null;
        }
        if (!delayLogThrottlerMap.containsKey(svgId)) {
            DelayLogThrottler logger = new DelayLogThrottler();
            registerDelayLogThrottler(gSvg, logger);
            delayLogThrottlerMap.put(svgId, logger);
        }
        return delayLogThrottlerMap.get(svgId);
    }

    private void registerDelayLogThrottler(GenericServiceGroup gSvg,
                                                   DelayLogThrottler delayLogThrottler) {
        if (gSvg == null) {
            logger.debug("Can not register delay log throttler because " +
                    "given service group is null.");
            return;
        }
        if (delayLogThrottler == null) {
            logger.debug("Can not register delay log throttler because " +
                    "the given throttler is null.");
            return;
        }

        // Thresholds are in seconds and are converted with long arithmetic, for example 300 s *
        // 1000L = 300000 ms. The last argument is true only when the repeat interval is 0.
        delayLogThrottler.register(Log.Message.SYNCREPL_ERROR_STATE.getIdentifier(),
                Log.Message.SYNCREPL_ERROR_STATE,
                gSvg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertInitialDelayInSecs()
                        * 1000L,
                gSvg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertIntervalInSecs()
                        * 1000L,
                (gSvg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertIntervalInSecs() == 0));

        // Same conversion for the out-of-sync alert. Its flag is likewise true only when its
        // interval is 0.
        delayLogThrottler.register(Log.Message.SYNCREPL_OUT_OF_SYNC_FOR_TOO_LONG.getIdentifier(),
                Log.Message.SYNCREPL_OUT_OF_SYNC_FOR_TOO_LONG,
                gSvg.getSyncReplConfig().getAlertThreshold()
                        .getSyncReplOutOfSyncAlertInitialDelayInSecs() * 1000L,
                gSvg.getSyncReplConfig().getAlertThreshold()
                        .getSyncReplOutOfSyncAlertIntervalInSecs() * 1000L,
                (gSvg.getSyncReplConfig().getAlertThreshold().getSyncReplOutOfSyncAlertIntervalInSecs()
                        == 0));
    }

    /**
     * Runs on the sync repl timer thread. The flag passed is false.
     */
    protected class SyncReplGetStateTask extends TimerTask {

        @Override
        public void run() {
            try {
                retrieveAndPersistSyncReplConfigStatesAndPublishEvents(false);
            } catch (Throwable e) {
                logger.error("SyncReplGetStateTask exception: " + e.toString());
                logger.debug(Log.backtrace(e));
            }
        }
    }

    @VisibleForTesting
    protected void startSyncReplGetStateTask() {
        // The old timer is cancelled first so a repeated init() does not leave two timers polling.
        if (syncReplStatTimer != null) {
            syncReplStatTimer.cancel();
            syncReplStatTimer = null;
        }

        // A daemon timer does not keep the JVM alive. The first run comes one interval after
        // scheduling, 5000 ms by default.
        syncReplStatTimer = new Timer("syncReplStatTimer", true);
        syncReplStatTimer.schedule(new SyncReplGetStateTask(),
                getSyncReplGetStateTimerIntervalInMs(), getSyncReplGetStateTimerIntervalInMs());
    }

    @VisibleForTesting
    protected void startQuotaMonitoringTask() {
        // As with the sync repl timer, the old timer is cancelled so that only one quota task is
        // scheduled.
        if (quotaMonitoringTimer != null) {
            quotaMonitoringTimer.cancel();
            quotaMonitoringTimer = null;
        }
        // Daemon timer. With the default interval, the first check runs 60000 ms after scheduling
        // and then every 60000 ms.
        quotaMonitoringTimer = new Timer("quotaMonitoringTimer", true);
        quotaMonitoringTimer.schedule(new QuotaMonitoringTask(),
                getQuotaMonitoringTimerIntervalInMs(), getQuotaMonitoringTimerIntervalInMs());
    }
}
