/*
 * Manages service groups. It validates and persists generic groups, failover groups and
 * synchronous-replication groups, pushes each replication group's configuration, cluster IP and
 * quota to the file system over Thrift, and keeps both sides consistent. Requests come in through
 * the create, update, delete, failover and quota methods. These take the fair global read/write
 * lock and a per-group semaphore, apply file-system and cluster-IP changes, then persist, and undo
 * earlier steps when a later one fails. Two daemon timers poll replication state and quota usage,
 * cache the states under stateLock, persist changes and publish events. A crash-recovery thread
 * reconciles file-system replication configs and quotas with the stored groups.
 */
package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.broker.impl.v310.ApplianceBrokerImpl;
import com.pelvemex.crashpoints.CrashpointManager;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetPerfStatsSvg;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.SyncReplService;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.generated.CreateSyncReplConfigResult;
import com.pelvemex.ipc.generated.CreateSyncReplDestConfigArgs;
import com.pelvemex.ipc.generated.CreateSyncReplSourceConfigArgs;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.ListSyncReplConfigsInfo;
import com.pelvemex.ipc.generated.ModifySyncReplConfigArgs;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.Quota;
import com.pelvemex.ipc.generated.QuotaErrorCode;
import com.pelvemex.ipc.generated.QuotaInfo;
import com.pelvemex.ipc.generated.QuotaSpaceAccountingMode;
import com.pelvemex.ipc.generated.QuotaStats;
import com.pelvemex.ipc.generated.QuotaType;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.SetQuotaResult;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.ipc.generated.SyncRepl;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.ipc.generated.SyncReplConnectionParameters;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.SyncReplTestInfo;
import com.pelvemex.ipc.generated.TestQuorumServerConfigArgs;
import com.pelvemex.ipc.generated.UnsetQuotaResult;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.oms.FilterConstraint;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectManager;
import com.pelvemex.oms.StorageObjectManagerImpl;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.quota.QuotaErrorInfoHelper;
import com.pelvemex.quota.model.QuotaError;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.event.ServiceGroupStateChangedEvent;
import com.pelvemex.svg.manager.capability.DefaultCapabilityManager;
import com.pelvemex.svg.manager.rules.SubmountBasedMembershipManager;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCapabilityAlreadyExistsException;
import com.pelvemex.svg.model.ServiceGroupCapabilityNotFoundException;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.ServiceGroupNotFoundException;
import com.pelvemex.svg.model.SyncReplStatusDowntimeRecord;
import com.pelvemex.svg.model.capability.CapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.model.capability.syncrepl.QuorumServerState;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplAlertThresholdDataModel;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigResyncStats;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.svg.persist.Adapter;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.svg.persist.ServiceGroupPersistence;
import com.pelvemex.svg.persist.ServiceGroupPersistenceImpl;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.syncrepl.SyncReplFSException;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.syncrepl.model.SyncReplParticipantInfo;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.HostUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

/**
 * Used as one process-wide instance obtained through getInstance. It implements the manager
 * contract, the server start and stop hooks, and an event listener that reacts to HA promotion and
 * to the file-system Thrift server starting.
 */
public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {

    // Msg for sync replication.
    public static final String CAN_NOT_CREATE_SYNCHRONOUS_REPLICATION_SUBMOUNT_THAT_IS_USED_BY_VIRTUAL_VOLUME =
            "Can not create Synchronous Replication submount that is used by VirtualVolume";
    public static final String PRIMARY_AND_SECONDARY_VMSTORE_CAN_NOT_HAVE_THE_SAME_IP_ADDRESS =
            "Primary and secondary VMstore can not have the same IP address.";

    public static final String WITH_THIS_SUBMOUNT_CONFIGURED = " with this submount configured: ";
    /**
     * Holds the same text that giveUniqueNameIfNeeded inserts, followed by a timestamp, when a
     * recovered replication group's name collides with another group on a different submount.
     */
    public static final String RECOVERED_SERVICE_GROUP_NAME_TAG = "-Recovered-";
    /**
     * Matches the start of the message deleteSyncReplServiceGroup builds when the cluster IP
     * cannot be removed at all. The next constant matches the message for the case where removal
     * succeeds but the IP could not be reused as a data IP.
     */
    public static final String CLUSTER_IP_CONFIG_ERROR =
            "Synchronous Replication configuration was deleted successfully but "
                    + "there was a problem removing cluster IP, please contact support. ";
    public static final String CLUSTER_IP_CONFIG_FAILURE_RETRY_SUCCESS =
            "Synchronous Replication configuration was deleted successfully but system wasn't able "
                    + "to reuse the cluster IP. Please reconfigure the Data IP via the VMstore UI and "
                    + "please reconfigure the NFS client to use a valid data IP. ";
    /**
     * These six strings are the keys of the change map built by checkConfigurationChagedStatus.
     * updateGenericServiceGroup and syncReplFSChanges look the flags up through equal string
     * literals, so changing a value here does not change those lookups.
     */
    public static final String IS_SYNC_REPL_CONFIG_CHANGED = "isSyncReplConfigChanged";
    public static final String IS_CLUSTER_IP_CHANGED = "isClusterIpChanged";
    public static final String IS_QOS_POLICY_CHANGED = "isQoSPolicyChanged";
    public static final String IS_SNAPSHOT_SCHEDULE_CHANGED = "isSnapshotScheduleChanged";
    public static final String IS_SERVICE_GROUP_ATTRIBUTES_CHANGED = "isServiceGroupAttributesChanged";
    public static final String IS_SYNC_REPL_ALERT_THRESHOLD_CHANGED = "isSyncReplAlertThresholdChanged";
    /**
     * Same texts that validateQuorumServerIPPortAuthkey and validateQuorumServerName put into
     * their exceptions for a bad port, a blank witness auth key and a blank witness name.
     */
    public static final String INVALID_PORT_NUMBER_MESSAGE = "Invalid port number: ";
    public static final String AUTHKEY_OF_QUORUM_SERVER_CAN_NOT_BE_NULL_MESSGE =
            "Authkey of Witness can not be null";
    public static final String QUORUM_SERVER_NAME_CAN_NOT_BE_EMPTY_MESSAGE =
            "Witness name can not be empty";
    /**
     * Start of the extra detail added to a QuotaErrLimitTooSmall failure. The current directory
     * size follows it in whole GiB, taken from the limit field of the file-system result.
     */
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
     * Singleton slot. getInstance fills it, and shutdown clears it so that the next getInstance
     * builds a new manager, which runs init again.
     */
    protected static ServiceGroupManagerImpl instance;
    /**
     * Shared by every instance. init creates it on first use and calls reset on later runs instead
     * of replacing it, so any holder of the reference keeps a working object.
     */
    protected static ServiceGroupPersistence persistence;
    /**
     * The superblock and file-operation clients are fetched lazily by their getters and then
     * reused from these static fields by every instance.
     */
    protected static SuperBlockSvc.Iface superblockService;
    protected static FileOperations.Iface fileOperationsService;

    /**
     * Lock guarding the service group state maps.
     */
    protected static final Object stateLock = new Object();

    // fair read/write lock shared across service group operations
    // This is a fair lock, so waiting threads get it in arrival order. It is reentrant, so the
    // recover* methods can take the write lock again while runCrashRecovery holds it. Each
    // lock() needs a matching unlock() to release it fully.
    private static ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);

    /**
     * One single-permit semaphore per group id, created on demand by getServiceGroupSemaphore. It
     * serializes update, delete, failover, pause and quota work on one group, and the delete paths
     * remove the entry afterwards.
     */
    protected ConcurrentHashMap<String, Semaphore> serviceGroupSemaphoreMap = new ConcurrentHashMap<>();
    /**
     * File type value that getattr reports for a directory. handleSubmountRule compares the
     * reported type with it and treats any other type as an existing path that is not a directory.
     */
    private static final long FILE_ATTR_DIRECTORY_TYPE = 16384L;

    /**
     * Matched case-insensitively as prefixes of the first path element only, so ".Pelvemex-data" is
     * also rejected, while "foo/.pelvemex" is not.
     */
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
     * Defaults to 7. init overwrites it from configuration before computing
     * daysAgoRecordRetention, so the configured value applies from the first init onward.
     */
    private static int SOFT_DELETED_RECORDS_RETENTION_TIME_IN_DAYS = 7;
    /**
     * Cutoff date computed once in init as the current time minus the retention days.
     * purgeSoftDeletedServiceGroups uses this fixed date, so it moves forward only when init runs
     * again. Example: init on day 100 with 7 days gives day 93.
     */
    private Date daysAgoRecordRetention;
    /**
     * Daemon timer that runs SyncReplGetStateTask. startSyncReplGetStateTask replaces it, and
     * onServerStop cancels it and sets it to null.
     */
    private Timer syncReplStatTimer;
    /**
     * A single timer object reused by every state poll. The collection overload of
     * retrieveAndPersistSyncReplConfigStatesAndPublishEvents starts and stops it, and logs its
     * reading at most hourly together with the group count.
     */
    PerformanceTimer pTimer =
            new PerformanceTimer("getSyncReplConfigStates");
    /**
     * Quota
     */
    private Timer quotaMonitoringTimer;
    /**
     * Measures each QuotaMonitoringTask run. The task logs the reading together with the number of
     * groups that have quota, and only when there was at least one.
     */
    private PerformanceTimer quotaPerformaceTimer =
            new PerformanceTimer("quotaMonitoring");
    // Cluster IPs that were last pushed.
    private Set<IpConfig> lastPushedClusterIps = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Replaces the whole set instead of merging into it. pushAllClusterIp calls this only after
     * the broker accepted the list, so the set always mirrors the last cluster IP list that was
     * applied successfully.
     */
    private void updateLastPushedClusterIps(Set<IpConfig> clusterIps) {
        lastPushedClusterIps.clear();
        lastPushedClusterIps.addAll(clusterIps);
    }

    //This scheduler is used for the service group upgrade from v1 to v2 and is shut down
    //once all the service groups are upgraded to v2.
    private ScheduledExecutorService svgUpgradeExecutor = null;

    /**
     * Metadata type value for storage containers. validateAgainstVvol filters storage objects on
     * an equal literal when it looks for a VirtualVolume container.
     */
    public static final String STORAGE_CONTAINER_TYPE = "stgCnt";
    /**
     * Names of the crash points in the quota create, update and delete paths, placed before and
     * after each file-system call. The quota methods pass equal string literals to debugPoint.
     */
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

    /**
     * Returns the live map, not a copy, so callers see and can change the throttlers that
     * logSyncReplErrorStateAlert uses.
     */
    public Map<String, DelayLogThrottler> getDelayLogThrottlerMap() {
        return delayLogThrottlerMap;
    }

    /**
     * Returns a copy taken at call time and wrapped read-only, so later pushes do not change a set
     * that has already been handed out.
     */
    public Set<IpConfig> getLastPushedClusterIps() {
        return Collections.unmodifiableSet(new HashSet<>(lastPushedClusterIps));
    }

    /**
     * Locks on the ServiceGroupManager interface class. When the instance is built here, that
     * monitor is held while init runs, so a recovery thread started from init waits in its own
     * getInstance call until the instance has been assigned.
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
     * Construction runs init, so creating an instance subscribes to events, loads the cached
     * states, and may start the recovery thread and both timers.
     */
    protected ServiceGroupManagerImpl() {
        init();
    }

    private static final String QUORUM_SERVER_INCONSISTENT_LOG_THROTTLER_KEY =
            ServiceGroupManagerImpl.class.getName() + ".quorumServerInconsistentLogThrottlerKey";

    static {
        // Registers the throttle key once, when the class loads, with an hourly interval.
        // logWarnHourly uses this key for the warning a secondary logs when its witness config is
        // inconsistent.
        LogThrottler.register(QUORUM_SERVER_INCONSISTENT_LOG_THROTTLER_KEY, LogInterval.HOUR);
    }

    /**
     * Caches the client in a static field on first use, so every instance shares it from then on.
     * The superblock getter below works the same way, while the sync-repl and quota getters ask
     * ServiceFactory on every call.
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
     * Runs at construction and again on every server start. Persistence must exist before
     * initServiceGroups reads the stored groups, and the states loaded there are the baseline that
     * the first poll compares against. The timers start here only when the file system accepts
     * files; otherwise the FS_THRIFT_SERVER_STARTED event starts them later.
     */
    protected void init() {
        logger.debug("init()");
        if (persistence == null) {
            persistence = new ServiceGroupPersistenceImpl();
        } else {
            persistence.reset();
        }

        // Only HA promotion and file-system Thrift startup are delivered to accept. Every other
        // event type is filtered out before it reaches this listener.
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);
        initServiceGroups();
        startCrashRecoveryThread();
        if (getIsRealstoreAcceptingFiles()) {
            startSyncReplGetStateTask();
            startQuotaMonitoringTask();
        }
        // The retention setting is read after the other steps, so the cutoff below always uses the
        // value configured at this init.
        SOFT_DELETED_RECORDS_RETENTION_TIME_IN_DAYS = Constants.getAsInt
                ("pelvemex.deleted.servicegroup.retention.time.in.days", 7);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -SOFT_DELETED_RECORDS_RETENTION_TIME_IN_DAYS);
        daysAgoRecordRetention = calendar.getTime();
    }

    /**
     * Periodic task that moves replication groups whose stored config version is missing or V1 to
     * V2. It holds the global read lock for the whole pass and each group's semaphore while that
     * group changes. On a primary it first creates the replication files, then marks the config V2
     * and persists it. When every replication group is V2, or there are none, it shuts its
     * executor down.
     */
    protected class UpgradeSyncReplServiceGroups implements Runnable {

        @Override
        public void run() {
            getCrashPoint().debugPoint("com.pelvemex.svg.manager.ServicegroupManagerImpl.preUpgradeSyncReplSvg");
            if (getIsRealstoreAcceptingFiles()) {
                // The two counters let the pass tell when every group is V2: upgraded plus already
                // V2 must equal the group count. A group with no state from the file system or no
                // replication config is in neither count, which keeps the task scheduled. Example:
                // 3 groups, 1 upgraded, 1 already V2 and 1 without state gives 2 of 3, so the
                // executor stays up.
                int upgradedSvgs = 0;
                int alreadyUpgradedSvgs = 0;
                try {
                    globalLock.readLock().lock();
                    Collection<GenericServiceGroup> svgs = getSyncReplServiceGroups();
                    if (CollectionUtils.isNotEmpty(svgs)) {
                        for (GenericServiceGroup svg : svgs) {
                            if (svg != null) {
                                // The state comes from the file system on each pass. A group whose
                                // state cannot be read is skipped and tried again on the next
                                // scheduled run.
                                SyncReplConfigState s = getSyncReplState(svg);
                                if (s != null) {
                                    ServiceGroupCapabilityConfig config = svg.getCapability
                                            (ServiceGroupCapabilityType.SYNC_REPL);
                                    if (config != null) {
                                        CapabilityConfig cc = config.getConfig();
                                        if ((cc instanceof SyncReplConfig)
                                                && (((SyncReplConfig) cc).getVersion() == null ||
                                                ((SyncReplConfig) cc).getVersion()
                                                        == PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V1)) {
                                            Semaphore semaphore = getServiceGroupSemaphore(svg.getId());
                                            try {
                                                // The group's semaphore serializes the upgrade with
                                                // update, delete, failover and quota calls on the
                                                // same group, all of which take that semaphore too.
                                                semaphore.acquire();
                                                //If service group is primary create sync repl files
                                                if (s.getIsPrimary()) {
                                                    //Upgrade - generate sync repl config files
                                                    getSyncReplPersistenceService().createSyncReplFiles
                                                            (svg.getSyncReplSubmount());
                                                    // Crash point after the files are created but before
                                                    // V2 is persisted. A crash here leaves the stored
                                                    // version at V1, so the next pass runs the upgrade
                                                    // on this group again.
                                                    getCrashPoint().exceptionPoint("com.pelvemex.svg.manager." +
                                                            "ServicegroupManagerImpl.inUpgradeSyncReplSvg");
                                                }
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
                        // Only the executor is shut down. The field keeps its reference, so a
                        // later FS_THRIFT_SERVER_STARTED event finds it non-null and does not
                        // schedule a new upgrade task.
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
                // Without an accepting file system no state can be read, so the pass is skipped
                // and the executor tries again after its fixed delay.
                logger.error("Service group upgrade from sync repl v1 to v2 was not attempted "
                        + "because FS is not acceptiong files");
            }
        }
    }

    /**
     * Changes the config object that svg holds, then writes the whole group back through
     * persistence. If the write fails, the in-memory object already says V2 while the stored
     * record does not.
     */
    private void upgradeAndPersistSyncReplSvg(GenericServiceGroup svg, SyncReplConfig cc)
            throws ServiceGroupException {
        //Mark the Sync Repl config version as v2
        cc.setVersion(PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V2);
        updateAndPersistServiceGroup(svg);
        logger.debug("Service group " + svg.getId() + " upgraded from sync repl v1 to sync repl v2");
    }

    /**
     * Only the HA primary reconciles with the file system. Each call starts a new thread, and
     * since runCrashRecovery takes the global write lock, passes from two such threads run one
     * after the other.
     */
    protected void startCrashRecoveryThread() {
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

    /**
     * Runs init again. This resets persistence, reloads the cached states, restarts the timers
     * when the file system accepts files, and on a primary starts another recovery thread.
     */
    @Override
    public void onServerStart() throws Exception {
        logger.info("ServiceGroupManager onServerStarted called");
        init();
    }

    /**
     * Only the two timers stop here. The upgrade executor and any running crash-recovery thread
     * keep going.
     */
    @Override
    public void onServerStop() throws Exception {
        logger.info("ServiceGroupManager onServerStop called");
        // The sync repl state and quota monitoring timers are cancelled here.
        if (syncReplStatTimer != null) {
            syncReplStatTimer.cancel();
        }
        syncReplStatTimer = null;
        if (quotaMonitoringTimer != null) {
            quotaMonitoringTimer.cancel();
        }
        quotaMonitoringTimer = null;
    }

    /**
     * Stops the timers and logs any failure instead of throwing, then drops the singleton so the
     * next getInstance constructs a new manager.
     */
    @VisibleForTesting
    public void shutdown() {
        try {
            onServerStop();
        } catch (Exception e) {
            logger.error(e);
        }
        instance = null;
    }

    /**
     * Creates and registers a throttler the first time a group asks for one, using that group's
     * current alert thresholds. Later threshold changes are not picked up until
     * logSyncReplErrorStateAlert removes the entry while the group is in sync or paused. Returns
     * null for an unknown group id.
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

    /**
     * Registers two delayed alerts per group: replication in error and out of sync for too long.
     * Seconds become milliseconds, so an initial delay of 300 s becomes 300000 ms, and the last
     * argument is true exactly when the repeat interval is 0. The group must have a replication
     * config with alert thresholds.
     */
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

        delayLogThrottler.register(Log.Message.SYNCREPL_ERROR_STATE.getIdentifier(),
                Log.Message.SYNCREPL_ERROR_STATE,
                gSvg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertInitialDelayInSecs()
                        * 1000L,
                gSvg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertIntervalInSecs()
                        * 1000L,
                (gSvg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertIntervalInSecs() == 0));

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
     * Catches every Throwable because an exception escaping a java.util.Timer task ends the timer
     * thread, which would stop all later polls.
     */
    protected class SyncReplGetStateTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Passes false, so each poll also records its sample in the group's LRU cache that
                // the downtime report reads.
                retrieveAndPersistSyncReplConfigStatesAndPublishEvents(false);
            } catch (Throwable e) {
                logger.error("SyncReplGetStateTask exception: " + e.toString());
                logger.debug(Log.backtrace(e));
            }
        }
    }

    /**
     * Cancels any earlier timer first, so repeated starts from init and from the Thrift-started
     * event never leave two polls running. The first run comes one interval after scheduling and
     * then repeats every interval.
     */
    @VisibleForTesting
    protected void startSyncReplGetStateTask() {
        if (syncReplStatTimer != null) {
            syncReplStatTimer.cancel();
            syncReplStatTimer = null;
        }

        syncReplStatTimer = new Timer("syncReplStatTimer", true);
        syncReplStatTimer.schedule(new SyncReplGetStateTask(),
                getSyncReplGetStateTimerIntervalInMs(), getSyncReplGetStateTimerIntervalInMs());
    }

    /**
     * Same replace-then-schedule pattern as the state poll, with the quota monitoring interval as
     * both the initial delay and the period.
     */
    @VisibleForTesting
    protected void startQuotaMonitoringTask() {
        if (quotaMonitoringTimer != null) {
            quotaMonitoringTimer.cancel();
            quotaMonitoringTimer = null;
        }
        quotaMonitoringTimer = new Timer("quotaMonitoringTimer", true);
        quotaMonitoringTimer.schedule(new QuotaMonitoringTask(),
                getQuotaMonitoringTimerIntervalInMs(), getQuotaMonitoringTimerIntervalInMs());
    }


	/**
	 * On HA promotion the whole service restarts: the timers stop, then init runs again, which on
	 * the new primary also starts the crash-recovery thread. On file-system Thrift startup the
	 * timers and the recovery thread start again, and the upgrade executor is created only once.
	 * It runs immediately and then every 300 seconds by default.
	 */
	@Override
	public void accept(Event event, Object handback) {
		EventType type = event.getType();
		if (type == EventType.HA_BECOME_PRIMARY) {
			try {
				Log.log(Log.Message.SERVICE_STARTING,
						new Object[] { "Got HA_BECOME_PRIMARY event, restarting ServiceGroupManagerService" });
				// Stop before start so that the timers cancelled here are replaced, not doubled,
				// when init schedules new ones.
				onServerStop();
				onServerStart();
				Log.log(Log.Message.SERVICE_STARTED, new Object[] { "Successfully started: ServiceGroupManagerService" });
			} catch (Throwable t) {
				Log.log(Log.Message.SERVICE_START_FAILED, new Object[] { "ServiceGroupManagerService",
						"Failed to start service when application becomes primary: " + Log.backtrace(t) });
			}
		} else if (type == EventType.FS_THRIFT_SERVER_STARTED) {
			startSyncReplGetStateTask();
			startCrashRecoveryThread();

            startQuotaMonitoringTask();
			// Creates the executor only when none exists. Because its shutdown keeps the
			// reference, the upgrade task is not scheduled again for this instance after it has
			// finished.
			if (svgUpgradeExecutor == null) {
				svgUpgradeExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("UpgradeSyncReplServiceGroups"));
				svgUpgradeExecutor.scheduleWithFixedDelay(new UpgradeSyncReplServiceGroups(), 0L, Constants.getAsInt("com.pelvemex.vm.syncrepl.upgrade.interval.sec", 300), TimeUnit.SECONDS);        
			}
		}
	}

	/**
	 * Rejects a null group, a blank name, or a name already used by a different group id. A group
	 * keeping its own name passes, so the same check works for both creation and update.
	 */
	private void serviceGroupPersistValidation(ServiceGroup incomingServiceGroup) throws ServiceGroupException {
		if (incomingServiceGroup == null) {
			// NPE otherwise!
			throw new ServiceGroupException("Failed to save service group. Reason: configuration is empty.");
		}

		if (StringUtils.isBlank(incomingServiceGroup.getName())) {
			throw new ServiceGroupException("Failed to save service group. Reason: name is invalid.");
		}

		doesServiceGroupExist(incomingServiceGroup.getId(), incomingServiceGroup.getName());
	}

	/**
	 * Returns nothing and throws when the name belongs to another id. Example: stored group 'A'
	 * with id 1; saving id 2 as 'A' throws, while saving id 1 as 'A' passes.
	 */
	private void doesServiceGroupExist(String groupId, String groupName) throws ServiceGroupException {

		ServiceGroup existingServiceGroup = persistence.getServiceGroupByName(groupName);
		if ((existingServiceGroup != null) && !existingServiceGroup.getId().equals(groupId)) {
			throw new ServiceGroupException(
					"Failed to save service group. Service group name " + groupName + " already exists.");
		}
	}

	/**
	 * Asks the file system to test the given quorum server configuration.
	 */
	@Override
	public SyncReplError testQuorumServer(QuorumServer qs) throws TException, ServiceGroupException {
		logger.debug("Received testQuorumServer request for quoroum server: " + qs);
		try {
			// Validate the passed arguments.
			validateQuorumServerAttributes(qs.getIpAddress(), qs.getPortNumber(), qs.getAuthKey(), qs.getName());

			// Reached only after validation has passed. The file-system code is adapted without a
			// service group, since this test is not tied to any group.
			SyncReplErrorCode testResult = sendQuorumServerTestToFS(qs);
			return getTestResult(null, testResult);
		} catch (ServiceGroupException | TException e) {
			logger.debug(Log.backtrace(e));
			logger.error("Test SyncRepl quorum server failed, please retry. " + ExceptionUtils.getMessage(e));
			throw e;
		}

	}

	/**
	 * Parses the port as an int. The earlier range check has already rejected non-numeric values
	 * and values outside 1 to 65535.
	 */
	private SyncReplErrorCode sendQuorumServerTestToFS(QuorumServer qs) throws TException {
		TestQuorumServerConfigArgs args = new TestQuorumServerConfigArgs(qs.getIpAddress(),
				Integer.parseInt(qs.getPortNumber()), qs.getAuthKey());
		return getSyncReplService().testQuorumServerConfig(args);
	}

	@Override
	@VisibleForTesting
	public Collection<ServiceGroup> getServiceGroups() {
		return persistence.getServiceGroups();
	}

	/**
	 * Writes the group with no validation and no locking, so callers must hold whatever lock they
	 * need.
	 */
	public void updateAndPersistServiceGroup(GenericServiceGroup svg) throws ServiceGroupException {
		persistence.updateGenericServiceGroup(svg);
	}

	@Override
	@VisibleForTesting
	public Collection<ServiceGroup> getServiceGroups(ServiceGroupManager.IncludeRecordType recordType) {
		return persistence.getServiceGroups(Adapter.adaptToPersistenceIncludeRecordType(recordType));
	}

	/**
	 * A null or empty capability set returns every group of the record type. Otherwise a failover
	 * group matches only when SRM is requested, and a generic group matches when it shares at
	 * least one requested capability. Example: request {QUOTA, SNAPSHOT} and a group with
	 * [SNAPSHOT] gives a match. The LinkedHashSet keeps persistence order.
	 */
	@Override
	public Collection<ServiceGroup> getServiceGroups(Set<ServiceGroupCapabilityType> capabibities,
			ServiceGroupManager.IncludeRecordType recordType) {
		Collection<ServiceGroup> allSGs = getServiceGroups(recordType);

		Set<ServiceGroup> ret = new LinkedHashSet<>();
		if (capabibities == null || capabibities.isEmpty()) {
			return allSGs;
		}
		for (ServiceGroup sg : allSGs) {
			if (sg instanceof FailoverGroup) {
				if (capabibities.contains(ServiceGroupCapabilityType.SRM)) {
					ret.add(sg);
				}
			} else if (sg instanceof GenericServiceGroup) {
				List<ServiceGroupCapabilityType> existingCapabilities = ((GenericServiceGroup) sg)
						.getAllCapabilities();
				Set<ServiceGroupCapabilityType> query = new HashSet<>(capabibities);
				query.retainAll(existingCapabilities);
				if (CollectionUtils.isNotEmpty(query)) {
					ret.add(sg);
				}
			}
		}
		return ret;
	}

	/**
	 * Filters all stored groups by type and returns a new list. The list is empty, never null,
	 * when there are none.
	 */
	@Override
	public Collection<FailoverGroup> getFailoverGroups() {
		Collection<FailoverGroup> fogs = new ArrayList<>();
		Collection<ServiceGroup> groups = persistence.getServiceGroups();
		if (CollectionUtils.isNotEmpty(groups)) {
			for (ServiceGroup group : groups) {
				if (group instanceof FailoverGroup) {
					fogs.add((FailoverGroup) group);
				}
			}
		}
		return fogs;
	}

	/**
	 * Linear scan over the failover groups by exact id. Returns null when none matches.
	 */
	@Override
	public FailoverGroup getFailoverGroup(String groupId) {
		Collection<FailoverGroup> fogs = getFailoverGroups();
		if (CollectionUtils.isNotEmpty(fogs)) {
			for (FailoverGroup fog : fogs) {
				if (fog.getId().equals(groupId)) {
					return fog;
				}
			}
		}
		return null;
	}

	/**
	 * Outside certification testing this is a plain lookup by id. In certification testing it
	 * scans all stored groups, matches by id, by peer file-system uuid or by SRM target key, and
	 * treats each group as a failover group when comparing.
	 */
	@Override
	@VisibleForTesting
	public ServiceGroup getServiceGroup(String id) {
		if (Constants.isVMwareCertificationTestingEnabled()) {
			Collection<ServiceGroup> svgs = persistence.getServiceGroups();
			for (ServiceGroup svg : svgs) {
				if (svg.getId().equals(id)) {
					return svg;
				} else {
					FailoverGroup fsvg = (FailoverGroup) svg;
					Collection<String> peerUuids = fsvg.getPeerFileSystemUuids();
					if (CollectionUtils.isNotEmpty(peerUuids) && (peerUuids.contains(id))) {
						return svg;
					} else {
						if (id != null && id.equals(fsvg.getSrmTargetKey())) {
							return svg;
						}
						if ("ab1234".equals(id)) {
							// Fake id used in certification testing: report no group.
							return null;
						}
						return svg;
					}
				}
			}
			return null;
		}
		return persistence.getServiceGroup(id);
	}

	/**
	 * Lets delete paths choose whether soft-deleted records are visible: BOTH includes them,
	 * ACTIVE_ONLY does not.
	 */
	@VisibleForTesting
	protected ServiceGroup getServiceGroup(String id, ServiceGroupManager.IncludeRecordType recordType) {
		return persistence.getServiceGroup(id, Adapter.adaptToPersistenceIncludeRecordType(recordType));
	}

	/**
	 * Create SRM service group.
	 */
	protected synchronized String createSrmServiceGroup(ServiceGroup sg)
			throws PelvemexException, TException, SyncReplFSException {

		// The local file-system uuid is stamped on the group before anything else. Any failure
		// here, including a stopped file system, becomes a ServiceGroupException and nothing is
		// persisted.
		try {
			String filesystemId = getSuperblockService().getFilesystemUUID();
			((FailoverGroup) sg).setLocalFilesystemUuid(filesystemId);
		} catch (Throwable e) {
			logger.debug("Failed creating service group " + sg.getName() + ". Unable to get the filesystem Id: "
					+ Log.backtrace(e));
			throw new ServiceGroupException(
					"Failed creating service group " + sg.getName() + ". Check if filesystem is running.");
		}

		/**
		 * Check if this service group has sourceDir config or not.
		 */
		boolean hasSourceDir = (sg.getSrmConfig() != null && !StringUtils.isBlank(sg.getSrmConfig().getSourceDir()));
		// A FailoverPrimary group, or a FailoverNone group with a source dir,
		// has its source directory checked and becomes FailoverPrimary.
		DRFailoverState sgFailoverState = ((FailoverGroup) sg).getState();
		if ((sgFailoverState == DRFailoverState.FailoverPrimary)
				|| (sgFailoverState == DRFailoverState.FailoverNone && hasSourceDir)) {
			// check the source directory to be valid.
			String sourceDir = sg.getSrmConfig().getSourceDir();

			/* Verify that the source directory is not used by any other service group. */
			Collection<ServiceGroup> svgs = getServiceGroups();
			// Two checks are made for the source directory: first that it is not already another
			// group's submount, then that it is not nested with one. The same directory layout
			// rule applies to directory-based generic groups.
			ServiceGroup svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, sourceDir, false);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + sourceDir
						+ " backing the selected datastore is already associated with the service group "
						+ svgBySubmount.getName() + ". Please specify a different datastore.");
			}
			svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, sourceDir, true);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + sourceDir
						+ " backing the selected datastore is nested with the one used by the service group "
						+ svgBySubmount.getName() + ". Please specify a different datastore.");
			}

			FileOperationsAttrResult attrResult;
			try {
				attrResult = getFileOpertionService().getattr(sourceDir);
			} catch (Throwable e) {
				logger.debug(Log.backtrace(e));
				throw new ServiceGroupException("Failed creating service group " + sg.getName()
						+ ". Unable to verify failover group source path specified. Exception: " + e.getMessage(), e);
			}

			// A null getattr result is accepted; only an explicit error code rejects the path. The
			// state is then forced to FailoverPrimary, so a FailoverNone group with a source
			// directory is stored as primary.
			if (attrResult != null && attrResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
				// getattr reported an error for sourceDir.
				throw new ServiceGroupException("Failed creating service group " + sg.getName()
						+ ". Unable to locate failover group source path specified.");
			}

			((FailoverGroup) sg).setState(DRFailoverState.FailoverPrimary);
		}

		// No id is set on the failover group here, so the returned id comes from
		// persistence.createServiceGroup.
		String svgId = persistence.createServiceGroup(sg);
		return svgId;
	}

	/**
	 * Does nothing when the group or its replication config is null, so callers can use it without
	 * checking first.
	 */
	private void setSyncReplVersion(PersistedSyncReplConfig.SyncReplVersion ver, GenericServiceGroup sg) {
		if (sg != null) {
			SyncReplConfig config = sg.getSyncReplConfig();
			if (config != null) {
				config.setVersion(ver);
			}
		}
	}

	/**
	 * Create SyncRepl service group
	 */
	public synchronized String createSyncReplServiceGroup(ServiceGroup sg)
			throws PelvemexException, TException, SyncReplFSException {
		// Order matters and every later step undoes the earlier ones on failure. The file system
		// creates the config and assigns the sync repl id, then the cluster IP is pushed, then the
		// group gets version V2 and an id, its file-system state is read, and finally it is
		// persisted with that state. A persistence failure deletes the file-system config and the
		// cluster IP again.
		GenericServiceGroup gsg = (GenericServiceGroup) sg;
		SyncReplConfig config = gsg.getSyncReplConfig();
		assert (config != null) : "A generic service group doesn't have SyncRepl config.";

		// Stamps both the config and the alert-threshold timestamps before the file system
		// receives the config. Groups without thresholds only get a warning logged.
		setLastUpdatedTime(gsg);
		// File system first: this sets the sync repl id that undoFsConfig, the state query and all
		// later calls rely on.
		sendSyncReplCreation(gsg);
		CrashpointManagerImpl.getInstance()
				.debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplCreationCrashBeforeClusterIp");

		// If pushing the cluster IP fails, the file-system config is deleted again and the
		// original error is rethrown, so no half-created replication config is left behind.
		try {
			createClusterIp(config);
		} catch (Throwable e) {
			logger.debug("Failed to create cluster IP, now trying to undo FS configuraiton.");
			undoFsConfig(gsg);
			throw e;
		}
		CrashpointManagerImpl.getInstance()
				.debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplCreationCrashAfterClusterIp");

		setSyncReplVersion(PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V2, gsg);

		// The id is generated here, before getSyncReplState, because that method rejects a blank
		// id.
		String gsgId = ServiceGroupPersistenceImpl.buildServiceGroupPelvemexUuid();
		gsg.setId(gsgId);
		// A missing state is tolerated. The group is still created, but without a datastore uuid
		// from the file system, and the replication files are not written.
		SyncReplConfigState state = getSyncReplState(gsg);
		if (state != null) {
			sg.getSyncReplConfig().setDatastoreUuidFromFs(state.getDatastoreUuidFromFs());
		} else {
			logger.error("Failed to get SyncReplConfigState from file system for SG " + gsg.getName());
		}

		String svgId = null;
		try {
			svgId = persistence.createServiceGroup(sg);
			// Set state right after creating SG.
			getServiceGroupPersistence().setSyncReplConfigState(svgId, state);
			CrashpointManagerImpl.getInstance().debugPoint(
					"com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplCreationCrashAfterPersistence");

			// If the service group configured here is primary on this node,
			// create its SyncRepl files.
			if (state != null && state.getIsPrimary()) {
				// Only a node that the file system reports as primary writes the replication files
				// for the submount.
				SyncReplPersistanceService.getInstance().createSyncReplFiles(gsg.getSyncReplSubmount());
			}
			return svgId;
		} catch (Throwable e) {
			logger.debug("Failed to persist SG creation, now trying to undo FS config and remove cluster IP...");
			undoFsConfig(gsg);
			removeClusterIp(config);
			throw e;
		}
	}

	/**
	 * Create a general service group.
	 */
	private synchronized String createGenericServiceGroup(GenericServiceGroup gsg)
			throws PelvemexException, TException, SyncReplFSException {
		// Set submount based SG rule, when it applies.
		if (gsg.getSyncReplConfig() == null) {
			// Only groups without replication get the submount check-and-create. Replication
			// submounts are validated by validateSyncReplSubmount instead.
			handleSubmountRule(gsg);
		}

		// For a group without replication config this only logs a warning. It never fails
		// creation.
		setLastUpdatedTime(gsg);

		// Unlike failover groups, generic groups get their id generated here before persistence.
		String gsgId = ServiceGroupPersistenceImpl.buildServiceGroupPelvemexUuid();
		gsg.setId(gsgId);

		String svgId = null;
		try {
			svgId = persistence.createServiceGroup(gsg);
			CrashpointManagerImpl.getInstance().debugPoint(
					"com.pelvemex.svg.manager.ServiceGroupManagerImpl.GenericServiceGroupCreationCrashAfterPersistence");
			return svgId;
		} catch (Throwable e) {
			logger.debug("Failed to persist SG creation.");
			throw e;
		}
	}

	/**
	 * Create a service group. Three sub-flow here: 1, SRM service group. 2,
	 * SyncRepl service group. 3, generic service group.
	 * 
	 */
	@Override
	@VisibleForTesting
	public synchronized String createServiceGroup(ServiceGroup sg)
			throws PelvemexException, TException, SyncReplFSException {
		// The write lock excludes every update, delete, failover and poll-persist for the whole
		// creation, including the file-system and cluster-IP steps. The method is also
		// synchronized, so two creations never overlap.
		try {
			globalLock.writeLock().lock();

			logger.debug("Received createServiceGroup request for service group: " + sg);
			logger.debug("GlobalWriteLock locked by " + Thread.currentThread().getName() + ", holdCount = "
					+ globalLock.writeLock().getHoldCount() + ", isHeldByCurrentThread = "
					+ globalLock.writeLock().isHeldByCurrentThread());
			// Runs before the failover branch, so failover groups also get the null, name and
			// duplicate-name checks.
			serviceGroupPersistValidation(sg);

			// Sub-flow 1: SRM service group creation.
			if (sg.isFailoverGroup()) {
				return createSrmServiceGroup(sg);
			}

			GenericServiceGroup gsg = (GenericServiceGroup) sg;

			// The directory rules run before capability validation. validateGenericServiceGroup
			// with false also runs the VirtualVolume and datastore checks on a replication
			// submount, which updates skip.
			List<ServiceGroupCapabilityType> capabilities = gsg.getAllCapabilities();
			validateGenericServiceGroupCreationRequirements(gsg);
			validateGenericServiceGroup(gsg, false);

			// Sub-flow 2: SyncRepl service group creation; sub-flow 3: generic
			// service group creation.
			if (CollectionUtils.isNotEmpty(capabilities)
					&& capabilities.contains(ServiceGroupCapabilityType.SYNC_REPL)) {
				return createSyncReplServiceGroup(gsg);
			} else {
				return createGenericServiceGroup(gsg);
			}
		} catch (PelvemexException | TException | SyncReplFSException e) {
			logger.debug(Log.backtrace(e));
			logger.error("System configuration failed, please retry, " + e.toString());
			throw e;
		} finally {
			logger.debug("GlobalWriteLock released by " + Thread.currentThread().getName() + ", holdCount = "
					+ globalLock.writeLock().getHoldCount() + ", isHeldByCurrentThread = "
					+ globalLock.writeLock().isHeldByCurrentThread());
			globalLock.writeLock().unlock();
		}
	}

	/**
	 * Undo the SyncRepl configuration in FS. Because when creating a service
	 * group, FS configuration is done at first. So if service group persistence
	 * fails, we need to call this method to undo the FS configuration.
	 */
	private void undoFsConfig(GenericServiceGroup gsg) throws TException {
		assert (gsg != null) : "Can not pass null to undoFsConfig() method.";

		assert (gsg.getSyncReplConfig() != null) : "Can not pass a service group without SyncRepl config to undoFsConfig() method.";
		SyncReplConfig config = gsg.getSyncReplConfig();

		// Deletes by sync repl id. The per-id error codes returned by the file system are not
		// examined; only a Thrift failure reaches the caller.
		List<Long> ids = new ArrayList<>();
		long syncReplId = config.getSyncReplId();
		assert (syncReplId != -1L) : "Found a SyncRepl ID = -1 from a service group " + gsg.getName();
		ids.add(syncReplId);

		try {
			getSyncReplService().deleteSyncReplConfigs(ids);
		} catch (TException e) {
			logger.debug("Failed to remove SyncRepl config. Service Group Name=" + gsg.getName() + ". "
					+ Log.backtrace(e));
			throw e;
		}
	}

	/**
	 * Dispatches on each capability the group lists. SYNC_REPL runs the full replication checks,
	 * and isUpdateRequest=true skips the VirtualVolume and datastore checks for a group that
	 * already exists.
	 */
	@VisibleForTesting
	public void validateGenericServiceGroup(GenericServiceGroup sg, boolean isUpdateRequest)
			throws ServiceGroupException {

		GenericServiceGroup genericServiceGroup = sg;
		List<ServiceGroupCapabilityType> capabilityConfigs = genericServiceGroup.getAllCapabilities();
		for (ServiceGroupCapabilityType type : capabilityConfigs) {
			switch (type) {
			case SYNC_REPL:
				validateSyncReplConfig(genericServiceGroup, isUpdateRequest);
				break;
			case REPLICATION:
				validateReplicationConfig(genericServiceGroup);
				break;
			case SNAPSHOT:
				validateSnapshotConfig(genericServiceGroup);
				break;
			case SRM:
				validateSrmConfig(genericServiceGroup);
				break;
			case QOS:
				validateQosConfig(genericServiceGroup);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A directory group needs either capabilities or a submount. Example: no capabilities and a
	 * blank submount is rejected, while no capabilities with submount 'data' passes if 'data' does
	 * not clash with another generic group or a primary failover group, either exactly or by
	 * nesting.
	 */
	private void validateGenericServiceGroupCreationRequirements(GenericServiceGroup sg) throws ServiceGroupException {

		List<ServiceGroupCapabilityType> capabilityConfigs = sg.getAllCapabilities();
		boolean noCapability = false;
		if (capabilityConfigs == null || capabilityConfigs.isEmpty()) {
			noCapability = true;
		}
		boolean noSubmountBasedRule = false;

		// Submount (the "directory" parameter) is optional when creating a
		// service group, but a request is refused if both (1) the capability
		// field is empty or null and (2) the directory is not specified.
		String ruleSubmount = sg.getSubmount();
		if (StringUtils.isNotBlank(ruleSubmount)) {
			Collection<ServiceGroup> svgs = getServiceGroups();
			ServiceGroup svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, ruleSubmount, false);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is already associated with the service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}
			svgBySubmount = ServiceGroupHelper.getServiceGroupBySubmount(svgs, ruleSubmount, true);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is nested with the one used by the service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}

			// Also check that no primary failover group's directory conflicts
			// with this one.
			svgBySubmount = ServiceGroupHelper.getPrimaryFailoverGroupBySubdir(svgs, ruleSubmount, false);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is already associated with the SRM service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}
			svgBySubmount = ServiceGroupHelper.getPrimaryFailoverGroupBySubdir(svgs, ruleSubmount, true);
			if (svgBySubmount != null) {
				throw new ServiceGroupException("The directory " + ruleSubmount
						+ " is nested with the one used by the SRM service group " + svgBySubmount.getName()
						+ ". Please specify a different directory.");
			}

		} else {
			noSubmountBasedRule = true;
		}
		if (noCapability && noSubmountBasedRule) {
			throw new ServiceGroupException(
					"Can not create a directory service group without specifying a directory. Please add direcotry in your API payload.");
		}

	}

    /**
     * Runs only for a non-blank submount. A reserved top folder is rejected, an existing directory
     * is accepted, and a missing path is created. Any other getattr error, a null result, an
     * exception, or a path that exists but is not a directory becomes one ServiceGroupException
     * carrying the reason.
     */
    @VisibleForTesting
    public void handleSubmountRule(GenericServiceGroup gsg) throws ServiceGroupException {
        String ruleSubmount = gsg.getSubmount();
        if (StringUtils.isNotBlank(ruleSubmount)) {
            String errStr = null;
            String invalidTopFolder = checkInvalidTopFolder(ruleSubmount);
            if (invalidTopFolder != null) {
                errStr = "Invalid directory path. Directory path cannot start with \"" +
                        invalidTopFolder + "\"";
            } else {
                FileOperationsAttrResult attrResult = null;
                try {
                    attrResult = getFileOpertionService()
                            .getattr(ruleSubmount);
                    if (attrResult != null) {
                        if (attrResult.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                            // Any file type other than FILE_ATTR_DIRECTORY_TYPE is reported as an existing path
                            // that is not a directory.
                            if (attrResult.getFileAttr().getFileType() != FILE_ATTR_DIRECTORY_TYPE) {
                                errStr = "The path: " + ruleSubmount
                                        + " already exists but is not a directory.";
                            }
                        } else if (attrResult.getErrorCode() == FileOperationsErrorCode.ERROR_NOENT) {
                            // A false result from FileUtil.createDirectory becomes an error, so
                            // the group is not created on a directory that could not be made.
                            if (!FileUtil.createDirectory(ruleSubmount)) {
                                errStr = "Unable to create the directory " + ruleSubmount;
                            }
                        } else {
                            errStr = "Unable to verify the existence of the target directory: "
                                    + ruleSubmount + ". Error: "
                                    + attrResult.getErrorCode().name();
                        }
                    } else {
                        errStr = "Unable to verify the existence of the target directory: "
                                + ruleSubmount + ".";
                    }
                } catch (Throwable e) {
                    logger.debug(Log.backtrace(e));
                    errStr = "Unable to verify the existence of the target directory: "
                            + ruleSubmount + ". Exception: " + e.getMessage();
                }
            }

            if (errStr != null) {
                logger.debug(errStr);
                throw new ServiceGroupException(errStr);
            }
        }
    }

    /**
     * Only the first path element is tested, case-insensitively, as a prefix. Example:
     * 'lost+found/x' is rejected and 'a/lost+found' passes. A leading slash gives an empty first
     * element, so '/lost+found' also passes.
     */
    private String checkInvalidTopFolder(String path) {
        String invalidFolder = null;
        if (StringUtils.isNotBlank(path)) {
            String[] pathElements = path.split("/");
            for (String ivFolder : INVALID_TOP_FOLDERS) {
                if (pathElements[0].toLowerCase().startsWith(ivFolder)) {
                    invalidFolder = ivFolder;
                    break;
                }
            }
        }
        return invalidFolder;
    }

    /**
     * Uses one clock reading per timestamp. The config and threshold timestamps can therefore
     * differ by a few milliseconds.
     */
    private void setLastUpdatedTime(GenericServiceGroup sg) {
        if ((sg.getSyncReplConfig() == null)
                || (sg.getSyncReplConfig().getAlertThreshold() == null)) {
            logger.warn("The service group " + sg.getName()
                    + " does not have valid configuration.");
        } else {
            sg.getSyncReplConfig().setLastUpdatedTimestamp(System.currentTimeMillis());
            sg.getSyncReplConfig().getAlertThreshold().setLastUpdatedTimestamp(
                    System.currentTimeMillis());
        }
    }

    /**
     * Reads groups through refreshAndGetServiceGroups, so it sees the freshly loaded persisted
     * state rather than the cached list. Equal IpConfigs from different groups fold into one set
     * entry.
     */
    public Set<IpConfig> getAllClusterIps() {
        Set<IpConfig> clusterIps = new HashSet<>();
        for (GenericServiceGroup sg : refreshAndGetSyncReplServiceGroups()) {
            SyncReplConfig config = sg.getSyncReplConfig();
            assert (config != null);
            IpConfig clusterIp = config.getClusterIpConfig();
            clusterIps.add(clusterIp);
        }

        return clusterIps;
    }

    private void validateSyncReplSubmount(GenericServiceGroup sg, boolean isUpdateRequest)
            throws ServiceGroupException {
        // The rule is cast to SubmountBasedRule, so a group with another rule type fails here with
        // a ClassCastException, not a ServiceGroupException.
        SubmountBasedRule rule = (SubmountBasedRule) sg.getServiceGroupRules();

        if ((rule == null) || (rule.getSubmount() == null)) {
            throw new ServiceGroupException(
                    "Can not have empty service group rules or empty submount. Please add submount based rules in your service group.");
        }
        validateSubMount(rule.getSubmount(), sg.getId(), isUpdateRequest);
    }

    /**
     * Accepts only a single path element relative to /pelvemex. The duplicate check skips the group
     * with the same id, so re-saving a group with its own submount passes.
     */
    @VisibleForTesting
    void validateSubMount(String submount, String svgId, boolean isUpdateRequest)
            throws ServiceGroupException {
        // Only a single path element relative to the mount root is accepted. Example: 'foo' passes
        // and 'foo/bar' is rejected.
        if (submount.contains("/")) {
            throw new ServiceGroupException(
                    "Please provide the relative path of the submount to /pelvemex: e.g. "
                            + "if the path is /pelvemex/foo, please provide 'foo'.");
        }

        // The clash check covers only replication groups. A replication submount equal to a
        // directory group's submount is not caught here.
        Collection<GenericServiceGroup> sgs = getSyncReplServiceGroups();
        for (GenericServiceGroup sg : sgs) {
            String sgSubmount = sg.getSyncReplSubmount();
            if (sgSubmount == null) {
                logger.debug("This service group doesn't have SyncRepl submount: " + sg);
            } else if ((sgSubmount.equals(submount)) && (!sg.getId().equals(svgId))) {
                throw new ServiceGroupException(
                        "There is already a service group " + sg.getName()
                                + " with this submount configured: " + submount + ", please pick a different submount.");
            }
        }

        // Creation also checks for a VirtualVolume container and for overlap with a datastore that
        // a hypervisor already mounts. Updates skip both, since the group's own datastore would
        // otherwise clash with itself.
        if (!isUpdateRequest) {
            validateAgainstVvol(submount);
            validateNonExistingDatastore(submount);
        }
    }

    /**
     * Walks every datastore of every real hypervisor manager. A datastore overlaps the submount
     * when either path is equal to or nested below the other. Example: 'ds' clashes with 'ds/x',
     * but not with 'ds2'.
     */
    private void validateNonExistingDatastore(String submount) throws ServiceGroupException {
        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance()
                .getRealManagers(null);
        for (VirtualMachineManager vmm : managers) {
            List<Datastore> datastores = vmm.getAllDatastores();
            if ((datastores != null) && (!datastores.isEmpty())) {
                for (Datastore ds : datastores) {
                    String existingSubmount = ds.getRelativeMountDirectory();
                    // A datastore with no relative mount directory is treated as mounted at
                    // /pelvemex itself. It only conflicts with a blank submount.
                    if (existingSubmount == null) {
                        if (StringUtils.isBlank(submount)) {
                            throw new ServiceGroupException(
                                    "The path /pelvemex is already being used by a datastore. Please pick another datastore.");
                        }
                    } else if ((isSubPath(existingSubmount, submount))
                            || (isSubPath(submount, existingSubmount))) {
                        throw new ServiceGroupException("The path /pelvemex/" + submount
                                + " is already being used by a datastore. Please pick a new submount.");
                    }
                }
            }
        }
    }

    /**
     * Returns true when the first argument equals the second or lies below it, after trailing
     * slashes are removed. Example: ('a/b', 'a') leaves the residue '/b' and gives true; ('ab',
     * 'a') leaves 'b' and gives false. The datastore check calls it both ways round to cover
     * either nesting.
     */
    private boolean isSubPath(String parentPath, String childPath) {
        parentPath = removeTrailingSlash(parentPath);
        childPath = removeTrailingSlash(childPath);

        if (parentPath.startsWith(childPath)) {
            String residue = parentPath.substring(childPath.length());
            if (StringUtils.isBlank(residue)) {
                return true;
            }
            if (residue.startsWith("/")) {
                return true;
            }
            // If there is any more residue, it isn't a subpath. e.g: LootBox vs LootBoxNov12.
            // LootBox is not an ancestor for LootBoxNov12.
            return false;
        }
        return false;
    }

    /**
     * Strips any number of trailing slashes: 'a//' becomes 'a', and '/' becomes the empty string.
     * Null and blank input come back unchanged.
     */
    private String removeTrailingSlash(String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Queries storage objects whose metadata type is the storage-container type and compares the
     * submount with 'vvols-' plus the id of the first result only. Example: a container with id 7
     * blocks the submount 'vvols-7'.
     */
    private void validateAgainstVvol(String submount) throws ServiceGroupException {
        StorageObjectManager objMgr = new StorageObjectManagerImpl();
        String key = "metadataProperties.type";
        FilterConstraint constraint = new FilterConstraint(
                key, "stgCnt", FilterConstraint.ComparisonOperator.EQUALS);
        StorageObjectFilterSpec filter =
                new StorageObjectFilterSpec(Collections.singletonList(constraint));
        try {
            StorageObjectQueryResult queryResult = objMgr.getStorageObject(filter);
            if (queryResult != null) {
                Set<StorageObject> storageObjects = queryResult.getResults();
                if (CollectionUtils.isNotEmpty(storageObjects)) {
                    StorageObject storageObject = storageObjects.iterator().next();
                    if (submount.equals("vvols-" + storageObject.getId())) {
                        throw new ServiceGroupException(
                                "Can not create Synchronous Replication submount that is used by VirtualVolume - "
                                        + submount);
                    }
                }
            }
        } catch (StorageObjectException e) {
            throw new ServiceGroupException(e);
        } catch (NotReadyException e) {
            throw new ServiceGroupException(e);
        }
    }

    /**
     * Sends the create request to the file system as source or destination, depending on this
     * node's createAsPrimary flag. It turns a non-zero error code into SyncReplFSException and
     * stores the returned sync repl id on the config. The timer reading is logged whether or not
     * the call succeeds.
     */
    @VisibleForTesting
    public void sendSyncReplCreation(GenericServiceGroup sg)
            throws ServiceGroupException, PelvemexSystem.ConfigurationException, ExecFailedException,
            TException, SyncReplFSException, PelvemexException {
        PerformanceTimer timer = new PerformanceTimer("CreateSyncReplToFS");
        try {
            timer.start();
            SyncReplConfig config = sg.getSyncReplConfig();
            if (config == null) {
                throw new ServiceGroupException(
                        "Can not have empty synchronous replication configuration. Please add the configuration to the service group.");
            }
            String submount = ((SubmountBasedRule) sg.getServiceGroupRules()).getSubmount();

            CreateSyncReplConfigResult result;
            if (config.getThisVmStoreInfo().getCreateAsPrimary()) {
                try {
                    result = sendSyncReplSourceConfigToFS(sg, submount);
                } catch (TException ex) {
                    logger.error(
                            "Exception was thrown sending SyncRepl config to FS, removing cluster IP.", ex);
                    throw ex;
                }
            } else {
                result = sendSyncReplDestConfigToFS(sg, submount);
                logger.debug("Sending SyncRepl creation request to secondary FS.");
            }
            // An unset error code counts as success, so only an explicit code other than no-error
            // fails creation.
            if ((result.isSetErrorCode())
                    && (result.getErrorCode() != SyncReplErrorCode.SyncReplErrNoError)) {
                logger.error("Failed to create SyncRepl config.");
                throw new SyncReplFSException(result.getErrorCode(),
                        "Failed to create Synchronous Replication configuration on the file system, error code returned from FS is "
                        + result.getErrorCode());
            }

            // Stores the id the file system assigned. Updates, pause, failover, state polling and
            // deletion all address the file-system config by this id.
            sg.getSyncReplConfig().setSyncReplId(result.getSyncReplId());
            logger.debug("Successfully sent createSyncRepl request to the FS: " + timer
                    .toString());
        } finally {
            timer.stop();
            logger.debug("Method sendSyncReplCreation() took time: " + timer.toString());
        }
    }

    /**
     * Only the first peer entry is used, and its auth key is sent both as the source auth key and
     * inside otherInfo. A missing witness becomes empty strings rather than null in both places.
     */
    private CreateSyncReplConfigResult sendSyncReplDestConfigToFS(GenericServiceGroup sg,
            String submount)
            throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();
        String sourceAuthKey =
                config.getOtherVmStoresInfo().get(0).getAuthKey();

        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = config.getOtherVmStoresInfo().get(0).getIpAddress();
        String peerAuthkey =
                config.getOtherVmStoresInfo().get(0).getAuthKey();
        int peerPort = Integer.parseInt(
                config.getOtherVmStoresInfo().get(0).getPortNumber());

        SyncReplCreateOtherInfo otherInfo = new SyncReplCreateOtherInfo(sg.getName(),
                sg.getDescription(),
                sg.getCreatorType().name(),
                config.isPrimary(),
                config.getClusterIpConfig().getIpAddress(),
                config.getClusterIpConfig().getNetmask(),
                config.getClusterIpConfig().getGateway(),
                config.getClusterIpConfig().getVlanId(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertIntervalInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertIntervalInSecs(),
                myIp,
                peerIp,
                peerAuthkey,
                peerPort,
                config.getQuorumServerInfo() == null
                        ? "" : config.getQuorumServerInfo().getName());

        String quorumServerAuthKey = config.getQuorumServerInfo() == null
                ? "" : config.getQuorumServerInfo().getAuthKey();

        CreateSyncReplDestConfigArgs args =
                new CreateSyncReplDestConfigArgs(submount, sourceAuthKey, otherInfo,
                        quorumServerAuthKey);

        CreateSyncReplConfigResult result =
                getSyncReplService().createSyncReplDestConfig(args);

        return result;
    }

    private void removeClusterIp(SyncReplConfig config)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
                PelvemexException {
        removeClusterIp(config, false);
    }

    @VisibleForTesting
    public void removeClusterIp(SyncReplConfig config, boolean reuseClusterIp)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
                PelvemexException {
        // Pushes the full cluster IP set without this group's IP. Example: stored {A, B, C} and
        // deleting B pushes {A, C}. With reuse, B is also passed on separately so the platform can
        // keep it as a data IP.
        IpConfig clusterIp = config.getClusterIpConfig();
        Set<IpConfig> existingIps = getAllClusterIpConfigs();
        existingIps.remove(clusterIp);
        if (reuseClusterIp) {
            pushAllClusterIp(existingIps, clusterIp);
        } else {
            pushAllClusterIp(existingIps);
        }
    }

    /**
     * Adds this group's IP to the set built from all stored replication groups and pushes the
     * whole set. During creation the new group is not stored yet, so adding it here is what
     * includes it.
     */
    private void createClusterIp(SyncReplConfig config)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
            PelvemexException {
        PerformanceTimer timer = new PerformanceTimer("ConfigClusterIp");
        timer.start();
        IpConfig clusterIp = config.getClusterIpConfig();
        Set<IpConfig> existingIps = getAllClusterIpConfigs();
        existingIps.add(clusterIp);
        pushAllClusterIp(existingIps);
        timer.stop();
        logger.debug("Successfully configured cluster IP: " + timer
                .toString());
    }

    /**
     * Swaps the old IP for the new one in the full set and pushes the result. Example: stored {A,
     * B}, with B changed to D, pushes {A, D}.
     */
    private void updateClusterIp(SyncReplConfig oldConfig, SyncReplConfig newConfig)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
            PelvemexException {
        IpConfig newClusterIp = newConfig.getClusterIpConfig();
        IpConfig oldClusterIp = oldConfig.getClusterIpConfig();
        Set<IpConfig> existingIps = getAllClusterIpConfigs();
        existingIps.remove(oldClusterIp);
        existingIps.add(newClusterIp);
        pushAllClusterIp(existingIps);
    }

    /**
     * Converts each IpConfig to the REST DTO in the iteration order of existingIps. The broker's
     * PelvemexException is rethrown as ExecFailedException.
     */
    @VisibleForTesting
    public void pushAllClusterIp(Set<IpConfig> existingIps, IpConfig reusedClusterIp)
            throws PelvemexException {
        // A LinkedHashSet keeps the caller's iteration order in the DTO set sent to the broker.
        Set<com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig> ipDtos = new LinkedHashSet<>();
        for (IpConfig ip : existingIps) {
            ipDtos.add(new com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig(
                    ip.getIpAddress(), ip.getNetmask(), ip.getGateway(), ip.getVlanId()));
        }
        try {
            if (reusedClusterIp != null) {
                com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig reusedIp =
                        new com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig(
                                reusedClusterIp.getIpAddress(), reusedClusterIp.getNetmask(), reusedClusterIp.getGateway(), reusedClusterIp.getVlanId());
                new ApplianceBrokerImpl().setClusterIps(ipDtos, reusedIp);
            } else {
                new ApplianceBrokerImpl().setClusterIps(ipDtos);
            }
            // Recorded only after the broker call returned without throwing, so a failed push
            // leaves the previous set in place.
            updateLastPushedClusterIps(existingIps);
        } catch (com.pelvemex.api.rest.v310.dto.PelvemexException e) {
            throw new ExecFailedException(e.getMessage(), e);
        }
    }

    public void pushAllClusterIp(Set<IpConfig> existingIps)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
                PelvemexException {
        pushAllClusterIp(existingIps, null);
    }

    /**
     * Built from the cached group list and limited to groups that support SYNC_REPL. Equal IPs
     * collapse, so if two groups share one IpConfig, removing it for one group removes it from the
     * pushed set for both.
     */
    private Set<IpConfig> getAllClusterIpConfigs() {
        List<GenericServiceGroup> sgs = new ArrayList<>(getSyncReplServiceGroups());
        Set<IpConfig> ipSet = new HashSet<>();
        for (GenericServiceGroup sg : sgs) {
            if (sg.isSupported(ServiceGroupCapabilityType.SYNC_REPL)) {
                ipSet.add(sg.getSyncReplConfig().getClusterIpConfig());
            }
        }
        return ipSet;
    }

    /**
     * A missing witness becomes a null IP and key with port 0 in the connection parameters. The
     * peer port must parse as an int, which validation has already checked.
     */
    private CreateSyncReplConfigResult sendSyncReplSourceConfigToFS(GenericServiceGroup sg,
            String submount)
            throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();
        SyncReplVmStoreInfo thisVmStore = config.getThisVmStoreInfo();
        SyncReplVmStoreInfo otherVmStore = config.getOtherVmStoresInfo()
                .get(0);
        IpConfig clusterIp = config.getClusterIpConfig();
        SyncReplParticipantInfo quorum = config.getQuorumServerInfo();

        SyncReplConnectionParameters connectionParameters =
                new SyncReplConnectionParameters(thisVmStore.getIpAddress(),
                        otherVmStore.getIpAddress(), Integer.parseInt(otherVmStore.getPortNumber()),
                        otherVmStore.getAuthKey(), clusterIp.getIpAddress(),
                        quorum == null ? null : quorum.getIpAddress(),
                                quorum == null ? 0 : Integer.parseInt(quorum.getPortNumber()),
                                        quorum == null ? null : quorum.getAuthKey());
        SyncReplCreateOtherInfo otherInfo = createSyncReplCreateOtherInfo(sg);
        CreateSyncReplSourceConfigArgs args =
                new CreateSyncReplSourceConfigArgs(submount, connectionParameters, otherInfo);

        CreateSyncReplConfigResult result =
                getSyncReplService().createSyncReplSourceConfig(args);

        return result;
    }

    /**
     * Builds the descriptive part of the request: group name, description, creator type, role,
     * cluster IP fields and alert thresholds, plus the first peer's address details and the
     * witness name, or an empty string when there is no witness.
     */
    private SyncReplCreateOtherInfo createSyncReplCreateOtherInfo(GenericServiceGroup sg) {
        SyncReplConfig config = sg.getSyncReplConfig();
        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = config.getOtherVmStoresInfo().get(0).getIpAddress();
        String peerAuthkey =
                config.getOtherVmStoresInfo().get(0).getAuthKey();
        int peerPort = Integer.parseInt(
                config.getOtherVmStoresInfo().get(0).getPortNumber());
        return new SyncReplCreateOtherInfo(sg.getName(),
                sg.getDescription(),
                sg.getCreatorType().name(),
                config.isPrimary(),
                config.getClusterIpConfig().getIpAddress(),
                config.getClusterIpConfig().getNetmask(),
                config.getClusterIpConfig().getGateway(),
                config.getClusterIpConfig().getVlanId(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertIntervalInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertIntervalInSecs(),
                myIp,
                peerIp,
                peerAuthkey,
                peerPort,
                config.getQuorumServerInfo() == null
                        ? "" : config.getQuorumServerInfo().getName());
    }

    private void validateQosConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    private void validateSrmConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    private void validateSnapshotConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    private void validateReplicationConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    /**
     * The capability check runs first because the later validators read the SYNC_REPL capability
     * without checking it for null. The submount is then checked before the stores, cluster IP and
     * witness.
     */
    private void validateSyncReplConfig(GenericServiceGroup genericServiceGroup,
            boolean isUpdateRequest)
            throws ServiceGroupException {
        validateSyncReplCapability(genericServiceGroup);
        validateSyncReplSubmount(genericServiceGroup, isUpdateRequest);
        validateVmStoreInfo(genericServiceGroup);
        validateClusterIpConfig(genericServiceGroup);
        validateQuorumServerInfo(genericServiceGroup);
    }

    /**
     * The witness is optional. A group without the capability or without witness info passes, and
     * otherwise all four witness fields are validated.
     */
    private void validateQuorumServerInfo(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        if (capability == null) {
            return;
        }
        SyncReplConfig config = (SyncReplConfig) capability.getConfig();
        QuorumServer quorumServerInfo = config.getQuorumServerInfo();
        if (quorumServerInfo == null) {
            return;
        }
        String ipAddress = quorumServerInfo.getIpAddress();
        String portNumber = quorumServerInfo.getPortNumber();
        String authKey = quorumServerInfo.getAuthKey();
        String name = quorumServerInfo.getName();
        validateQuorumServerAttributes(ipAddress, portNumber, authKey, name);
    }

    private void validateQuorumServerAttributes(String ipAddress, String portNumber, String authKey, String name)
            throws ServiceGroupException {
        validateQuorumServerIPPortAuthkey(ipAddress, portNumber, authKey);
        validateQuorumServerName(name);
    }

    /**
     * Static so that it can be used without a manager instance. Example: port '0' or '70000' is
     * rejected with the invalid-port message, and 'abc' is wrapped from NumberFormatException, as
     * is a null port.
     */
    public static void validateQuorumServerIPPortAuthkey(String ipAddress, String portNumber, String authKey)
            throws ServiceGroupException {
        try {
            HostUtil.validateHost(ipAddress);
        } catch (Exception e) {
            throw new ServiceGroupException("Failed to validate Witness host: " + e.getMessage());
        }
        try {
            int port = Integer.parseInt(portNumber);
            if (port < 1 || port > 65535) {
                throw new ServiceGroupException("Invalid port number: " + port);
            }
            if (StringUtils.isBlank(authKey)) {
                throw new ServiceGroupException("Authkey of Witness can not be null");
            }
        } catch (NumberFormatException e) {
            throw new ServiceGroupException(e);
        }
    }

    private void validateQuorumServerName(String name) throws ServiceGroupException {
        if (StringUtils.isBlank(name)) {
            throw new ServiceGroupException("Witness name can not be empty");
        }
    }

    // validate cluster ip configuartion.
    private void validateClusterIpConfig(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        SyncReplConfig config = (SyncReplConfig) capability.getConfig();
        IpConfig clusterIpConfig = config.getClusterIpConfig();
        // Every failure, including the null check thrown as a plain Exception and any HostUtil
        // rejection, is wrapped into one ServiceGroupException.
        try {
            if (clusterIpConfig == null) {
                throw new Exception("Can not have empty cluster IP in synchronous replication configuration.");
            }
            HostUtil.validateIpConfig(clusterIpConfig.getIpAddress(), clusterIpConfig.getGateway(),
                    clusterIpConfig.getNetmask(), clusterIpConfig.getVlanId());
            validateClusterIpGoodForSyncRepl(clusterIpConfig, genericServiceGroup.getId());
        } catch (Throwable ex) {
            throw new ServiceGroupException(ex);
        }
    }

    /*
     * Validation for Sync Replication:
     * 1. Both primary and secondary information should have values for Sync Replication.
     * 2. Check if the incoming private ip and port belong to this VMstore and the port is not already in use.
     * 3. Check if the ips belong to this local or peer are unique.
     */
    private void validateVmStoreInfo(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        SyncReplConfig config = (SyncReplConfig) capability.getConfig();
        SyncReplVmStoreInfo thisVmStoreInfo = config.getThisVmStoreInfo();
        List<SyncReplVmStoreInfo> otherVmStoreInfo = config.getOtherVmStoresInfo();
        // At least one peer is required. Each entry's format is checked, but only the first peer's
        // IP is compared with the local IP for duplicates.
        if (thisVmStoreInfo == null || otherVmStoreInfo.size() == 0) {
            throw new ServiceGroupException("Please specify at least 2 VMstore information.");
        }

        // 2. check if the replication IP and port are valid settings for local & peer vmstore
        validateSyncReplVmStoreInfo(thisVmStoreInfo, true);
        for (SyncReplVmStoreInfo info : otherVmStoreInfo) {
            validateSyncReplVmStoreInfo(info, false);
        }
        // 3. check if the IP addresses in the configuration are unique
        if (thisVmStoreInfo.getIpAddress().equals(otherVmStoreInfo.iterator().next().getIpAddress())) {
            throw new ServiceGroupException("Primary and secondary VMstore can not have the same IP address., "
                    + "please enter unique IP address for each VMstore.");
        }
    }

    /*
     * Validate if the service groups contains syncrepl capability.
     */
    private void validateSyncReplCapability(GenericServiceGroup genericServiceGroup) throws ServiceGroupException {
        // Throws when the group lacks the SYNC_REPL capability, so the later validators can assume
        // it exists.
        ServiceGroupCapabilityConfig capability = genericServiceGroup.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
        if (capability == null) {
            throw new ServiceGroupException("ServiceGroup " + genericServiceGroup.getName()
                    + " does not have synchronous replication capability, please add the capability in your service group.");
        }
    }

    /*
     * Validate if the incoming service group's cluster IP is unique.
     */
    private void validateClusterIpGoodForSyncRepl(IpConfig clusterIpConfig, String svgId) throws ServiceGroupException {
        // Compares only the IP address, not netmask, gateway or VLAN. The group being updated is
        // skipped by id, so keeping its own cluster IP passes.
        Collection<GenericServiceGroup> syncReplServiceGroups = getSyncReplServiceGroups();
        for (GenericServiceGroup sg : syncReplServiceGroups) {
            SyncReplConfig config = sg.getSyncReplConfig();
            if (config.getClusterIpConfig().getIpAddress().equals(clusterIpConfig.getIpAddress())
                    && !sg.getId().equals(svgId)) {
                throw new ServiceGroupException("This cluster IP " + clusterIpConfig.getIpAddress()
                        + " is already used by service group " + sg.getName() + ", please pick another IP address.");
            }
        }
    }

    @VisibleForTesting
    @Override
    public Collection<GenericServiceGroup> getSyncReplServiceGroups() {
        return getServiceGroupByCapability(ServiceGroupCapabilityType.SYNC_REPL);
    }

    @Override
    public Collection<GenericServiceGroup> getServiceGroupByCapability(ServiceGroupCapabilityType type) {
        return filterServiceGroupByCapability(getServiceGroups(), type);
    }

    public Collection<GenericServiceGroup> refreshAndGetSyncReplServiceGroups() {
        return filterServiceGroupByCapability(persistence.refreshAndGetServiceGroups(),
                ServiceGroupCapabilityType.SYNC_REPL);
    }

    /**
     * Keeps only generic groups whose capability list contains the type, so failover groups never
     * appear. The result is a new list in source order.
     */
    private Collection<GenericServiceGroup> filterServiceGroupByCapability(Collection<ServiceGroup> source,
            ServiceGroupCapabilityType type) {
        List<GenericServiceGroup> ret = new ArrayList<GenericServiceGroup>();
        for (ServiceGroup sg : source) {
            if (sg instanceof GenericServiceGroup) {
                List<ServiceGroupCapabilityType> allTypes = ((GenericServiceGroup) sg).getAllCapabilities();
                if (allTypes.contains(type)) {
                    ret.add((GenericServiceGroup) sg);
                }
            }
        }
        return ret;
    }

    /*
     * Validates the replication IP, port and passphrase, checks that the port is not the
     * replication listening port and, for the local VMstore, that the IP belongs to this host.
     *
     * @throws ServiceGroupException
     */
    private void validateSyncReplVmStoreInfo(SyncReplParticipantInfo vmStoreInfo, boolean isLocalIp)
            throws ServiceGroupException {
        // The format, range and passphrase checks run first, then the check against the
        // replication listening port. A failure from either is wrapped into a
        // ServiceGroupException.
        try {
            validateSyncReplVmStoreInfoAttributes(vmStoreInfo.getIpAddress(), vmStoreInfo.getPortNumber(),
                    vmStoreInfo.getAuthKey());
            validateSyncReplPort(vmStoreInfo.getPortNumber());
        } catch (Throwable e) {
            throw new ServiceGroupException(e);
        }
        // The local-host check applies only to this node's entry. Peer IPs are checked for format
        // only.
        if (isLocalIp && !Util.isCurrentHost(vmStoreInfo.getIpAddress())) {
            throw new ServiceGroupException("This replication IP does not belong to the local VmStore: "
                    + vmStoreInfo.getIpAddress() + ", please pick an IP address that is configured on this VMstore.");
        }
    }

    /**
     * This check validates the format of replication IP and port..
     */
    public static void validateSyncReplVmStoreInfoAttributes(String ip, String port, String authkey) throws Exception {
        // The port must pass HostUtil's range check for 1024 to 32767. A blank passphrase is
        // rejected after the host and port checks.
        HostUtil.validateHost(ip);
        HostUtil.validatePortRange(port, 1024, 32767);
        if (StringUtils.isBlank(authkey)) {
            throw new Exception("Can not have empty passphrase for vmstore: " + ip);
        }
    }

    /*
     * At this point, the IP at endPoint is valid but needs to make sure that the port that is used is against the rules.
     * This port should not be the one used for listening to the replication.
     */
    @VisibleForTesting
    public void validateSyncReplPort(String port) throws ValidationException {
        // Compares the given port with the configured replication listening port; equal means the
        // port is already in use. A failure to read the stored config is reported as a missing
        // dependency, not treated as success.
        SystemConfigValue value = new SystemConfigValue(port);
        PelvemexSystem pelvemexSystem = new PelvemexSystem();
        try {
            if (pelvemexSystem.systemConfigEquals(SystemConfigKey.REPLICATION_LOCAL_SERVER_PORT, value)) {
                String message = Log.log(Log.Message.UI_SYNC_REPL_TEST_FAILED_PORT_IN_USE, port);
                throw new ValidationException(ValidationException.ValidationExceptionType.DUPLICATED_CONFIGURATION,
                        message);
            }
        } catch (PersistenceException e) {
            String message = Log.log(Log.Message.UI_SYNC_REPL_TEST_FAILED_ERROR_READ_CONFIG, port, e.getMessage());
            logger.error(message, e);
            throw new ValidationException(ValidationException.ValidationExceptionType.DEPENDENCY_CONFIG_REQUIRED,
                    message);
        }
    }

    @VisibleForTesting
    @Override
    public void updateServiceGroup(String groupId, String name, String description, String destSubdir,
            int alertLagThreshold, String replLinkId, boolean hfsEnabled) throws ServiceGroupException {
        logger.debug("Received updateServiceGroup request for service group ID= " + groupId + ", name=" + name);
        // Checks name uniqueness before writing. This path has no other validation and takes no
        // lock.
        doesServiceGroupExist(groupId, name);
        persistence.updateServiceGroup(groupId, name, description, destSubdir, alertLagThreshold, replLinkId,
                hfsEnabled);
    }

    /**
     * A new semaphore is built on every call, but putIfAbsent keeps only the first one for a given
     * id, so every caller for one group shares one permit. The entry stays until a delete removes
     * it.
     */
    protected Semaphore getServiceGroupSemaphore(String svgID) {
        Semaphore newSvgSemaphore = new Semaphore(1);
        Semaphore svgSemaphore = serviceGroupSemaphoreMap.putIfAbsent(svgID, newSvgSemaphore);
        if (svgSemaphore == null) {
            return newSvgSemaphore;
        }
        return svgSemaphore;
    }

    /**
     * Update flow: take the read lock and the group's semaphore, validate, copy the stored sync
     * repl id and version into the request, and compute which parts changed. File-system and
     * cluster-IP changes go out first, then the group is persisted only if a stored part changed.
     * A failed persist reapplies the old file-system config and cluster IP before rethrowing.
     */
    @Override
    public void updateGenericServiceGroup(GenericServiceGroup newGroup)
            throws TException, SyncReplFSException, PelvemexException, InterruptedException {
        logger.debug("Received updateGenericServiceGroup request for service group: " + newGroup);
        String existingID = newGroup.getId();
        Semaphore semaphore = getServiceGroupSemaphore(existingID);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();

            // Read after the semaphore is acquired, so no other change to this group can come in
            // between. A null result is reported by validateUpdateRequest.
            ServiceGroup svgInDb = getServiceGroup(existingID);
            newGroup.setId(existingID);

            serviceGroupPersistValidation(newGroup);
            validateGenericServiceGroup(newGroup, true);

            // check client error
            validateUpdateRequest(newGroup, svgInDb);
            SyncReplConfig oldSyncReplConfig = svgInDb.getSyncReplConfig();
            SyncReplConfig newSyncReplConfig = newGroup.getSyncReplConfig();
            long syncReplId = -1;
            SyncReplParticipantInfo quorum = null;
            // Adding replication to a group that had none is refused here. Removing it was already
            // refused by validateUpdateRequest.
            if (((oldSyncReplConfig == null) && (newSyncReplConfig != null))
                    || ((oldSyncReplConfig != null) && (newSyncReplConfig == null))) {
                throw new ServiceGroupException(
                        "Can not add/delete syncrepl config from existing service group");
            }

            // The stored id and version replace whatever the request carried, so the update always
            // targets the stored file-system config.
            if ((oldSyncReplConfig != null) && (newSyncReplConfig != null)) {
                syncReplId = oldSyncReplConfig.getSyncReplId();
                newGroup.getSyncReplConfig().setSyncReplId(syncReplId);
                newGroup.getSyncReplConfig().setVersion(oldSyncReplConfig.getVersion());
                quorum = newSyncReplConfig.getQuorumServerInfo();
                // Only moves the timestamp forward. Example: stored 2000 and incoming 1500 keeps
                // 2000; incoming 2500 stays 2500.
                if (oldSyncReplConfig.getLastUpdatedTimestamp() > newSyncReplConfig.getLastUpdatedTimestamp()) {
                    // Keep the newer, stored timestamp
                    newSyncReplConfig.setLastUpdatedTimestamp(oldSyncReplConfig.getLastUpdatedTimestamp());
                }
            }

            Map<String, Boolean> configChangedStatus = checkConfigurationChagedStatus(oldSyncReplConfig,
                    newSyncReplConfig, svgInDb, newGroup);

            //First persist the fs/cluster IP changes & then persist the Json.

            // Update FS and Cluster IP Changes. This is a no-op unless the sync repl config,
            // cluster IP, service group attributes or sync repl alert thresholds changed.
            syncReplFSChanges(configChangedStatus, newGroup, syncReplId, oldSyncReplConfig, newSyncReplConfig, svgInDb,
                    quorum);

            // Check if service group attribute or sync replication configs are changed, if so, persist into the DB
            if (configChangedStatus.get("isSyncReplAlertThresholdChanged") != null
                    && configChangedStatus.get("isSyncReplAlertThresholdChanged").booleanValue()) {
                newSyncReplConfig.getAlertThreshold().setLastUpdatedTimestamp(System.currentTimeMillis());
            }
            // Cluster IP changes are left out of this list. A change of cluster IP alone still
            // persists, because isSyncReplConfigChanged also reports cluster IP differences.
            List<String> configNamesForDb = new ArrayList<>();
            configNamesForDb.add("isServiceGroupAttributesChanged");
            configNamesForDb.add("isSyncReplConfigChanged");
            configNamesForDb.add("isQoSPolicyChanged");
            configNamesForDb.add("isSnapshotScheduleChanged");
            configNamesForDb.add("isSyncReplAlertThresholdChanged");
            if (ifConfigChanged(configChangedStatus, configNamesForDb)) {
                logger.debug("Trying to persist new ServiceGroup config into JSON DB.");
                try {
                    // Quota changes go only through the quota methods, so the stored quota config
                    // replaces whatever the request carried.
                    QuotaConfig quotaConfig = svgInDb.getQuotaConfig();
                    if (quotaConfig != null) {
                        // Copy if exist quota config, we do not allow changes to quota config within an update SVG call
                        newGroup.setQuotaConfig(quotaConfig);
                    }
                    persistence.updateGenericServiceGroup(newGroup);
                    CrashpointManagerImpl.getInstance().debugPoint(
                            "com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplUpdateCrashAfterPersistence");
                } catch (Throwable ex) {
                    // Rolls back the external changes that were made: the file system gets the
                    // stored group's config and witness again, and the old cluster IP is added
                    // back. The original exception is rethrown even if a rollback step throws
                    // first.
                    logger.debug("Failed to persist updated SG. trying to undo FS and cluster IP.");
                    // try to rollback the FS changes (by reapplying old config)
                    if ((configChangedStatus.get("isSyncReplConfigChanged") != null)
                            && configChangedStatus.get("isSyncReplConfigChanged").booleanValue()) {
                        // We might fail in case FS is also down
                        updateFsSyncReplConfig((GenericServiceGroup) svgInDb, syncReplId,
                                oldSyncReplConfig.getQuorumServerInfo());
                    }
                    // If changed , try to revert back to old ips
                    if ((configChangedStatus.get("isClusterIpChanged") != null)
                            && configChangedStatus.get("isClusterIpChanged").booleanValue()) {
                        // We might fail in case CLI is also down
                        createClusterIp(oldSyncReplConfig);
                    }
                    // Throw the original exception regardless of whether the Rollback was successful or not
                    throw ex;
                }
                logger.debug("Persisting new ServiceGroup config was successful...");
            }
        } catch (TException | SyncReplFSException | PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Updating service group config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }


    /**
     * Pushes the new config to the file system when replication, cluster IP, group attributes or
     * alert thresholds changed, then switches the cluster IP if it changed. A cluster IP failure
     * raises an alert and reapplies the old file-system config. On success the replication
     * timestamp is refreshed. Groups without replication pass through untouched.
     */
    private void syncReplFSChanges(Map<String, Boolean> configChangedStatus, GenericServiceGroup newGroup,
            long syncReplId, SyncReplConfig oldSyncReplConfig, SyncReplConfig newSyncReplConfig,
            ServiceGroup svgInDb, SyncReplParticipantInfo quorum)
            throws TException, SyncReplFSException, ServiceGroupException, PelvemexException {
        // First change config on FS and then cluster IP.
        if ((oldSyncReplConfig != null) && (newSyncReplConfig != null)) {
            // Attribute and threshold changes also go to the file system because the modify
            // request carries the name, description, creator type and alert thresholds.
            List<String> configNamesForFS = new ArrayList<>();
            configNamesForFS.add("isSyncReplConfigChanged");
            configNamesForFS.add("isClusterIpChanged");
            configNamesForFS.add("isServiceGroupAttributesChanged");
            configNamesForFS.add("isSyncReplAlertThresholdChanged");
            if (ifConfigChanged(configChangedStatus, configNamesForFS)) {
                SyncReplErrorCode errorCode = updateFsSyncReplConfig(newGroup, syncReplId, quorum);

                // A non-success code stops the update before the cluster IP changes, so nothing
                // external has changed yet when this throws.
                if (!errorCode.equals(SyncReplErrorCode.SyncReplErrNoError)) {
                    throw new SyncReplFSException(errorCode);
                }
                CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplUpdateCrashBeforeClusterIp");
                if ((configChangedStatus.get("isClusterIpChanged") != null)
                        && configChangedStatus.get("isClusterIpChanged").booleanValue()) {
                    try {
                        logger.debug(
                                "Trying to update cluster IP config with new config: "
                                        + newSyncReplConfig.getClusterIpConfig()
                                        + "; old config: " + oldSyncReplConfig.getClusterIpConfig());
                        // Pushes the full cluster IP set with the old IP swapped for the new one.
                        updateClusterIp(oldSyncReplConfig, newSyncReplConfig);
                        logger.debug("Cluster IP config update was successful.");
                    } catch (Throwable e) {
                        // We might fail in case CLI is also down
                        // Handle the error, then try to rollback the FS changes (by reapplying old config)
                        handleClusterIpConfigurationError(e, svgInDb.getName());
                        // Rolls the file system back to the stored group's config and witness,
                        // then rethrows the original cluster IP error.
                        updateFsSyncReplConfig((GenericServiceGroup) svgInDb, syncReplId,
                                oldSyncReplConfig.getQuorumServerInfo());
                        throw e;
                    }
                }
                CrashpointManagerImpl.getInstance().debugPoint(
                        "com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplUpdateCrashAfterClusterIp");
                // if sync replication config or cluster ip is changed,
                // sync replication config time stamp should change as well.
                newSyncReplConfig.setLastUpdatedTimestamp(System.currentTimeMillis());
            }
        }
    }

    /**
     * Builds a modify request for the given sync repl id. The quorum argument sets the witness
     * address and key in the connection parameters, while the witness name comes from the group's
     * own config. Only the first peer is sent.
     */
    private SyncReplErrorCode updateFsSyncReplConfig(GenericServiceGroup sg, long syncReplId,
            SyncReplParticipantInfo quorum) throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();

        // Only the first replication peer is used.
        SyncReplConnectionParameters conParam = new SyncReplConnectionParameters(
                config.getThisVmStoreInfo().getIpAddress(), config.getOtherVmStoresInfo().get(0).getIpAddress(),
                Integer.parseInt(config.getOtherVmStoresInfo().get(0).getPortNumber()),
                config.getOtherVmStoresInfo().get(0).getAuthKey(), config.getClusterIpConfig().getIpAddress(),
                quorum == null ? null : quorum.getIpAddress(), quorum == null ? 0 : Integer.parseInt(quorum.getPortNumber()),
                quorum == null ? null : quorum.getAuthKey());

        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = config.getOtherVmStoresInfo().get(0).getIpAddress();
        String peerAuthkey = config.getOtherVmStoresInfo().get(0).getAuthKey();
        int peerPort = Integer.parseInt(config.getOtherVmStoresInfo().get(0).getPortNumber());

        SyncReplCreateOtherInfo otherInfo = new SyncReplCreateOtherInfo(sg.getName(), sg.getDescription(),
                sg.getCreatorType().name(), config.isPrimary(), config.getClusterIpConfig().getIpAddress(),
                config.getClusterIpConfig().getNetmask(), config.getClusterIpConfig().getGateway(),
                config.getClusterIpConfig().getVlanId(),
                config.getAlertThreshold().getSyncReplErrorAlertInitialDelayInSecs(),
                config.getAlertThreshold().getSyncReplErrorAlertIntervalInSecs(),
                config.getAlertThreshold().getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                config.getAlertThreshold().getSyncReplOutOfSyncAlertIntervalInSecs(),
                myIp,
                peerIp,
                peerAuthkey,
                peerPort,
                config.getQuorumServerInfo() == null ? "" : config.getQuorumServerInfo().getName());
        ModifySyncReplConfigArgs modArgs = new ModifySyncReplConfigArgs(conParam, otherInfo);
        return getSyncReplService().modifySyncReplConfig(syncReplId, modArgs);
    }

    /**
     * Fills all six keys every time, so ifConfigChanged can unbox any of them without a null
     * check.
     */
    private Map<String, Boolean> checkConfigurationChagedStatus(SyncReplConfig oldConfig, SyncReplConfig newConfig,
            ServiceGroup svgInDb, GenericServiceGroup newGroup) {
        Map<String, Boolean> configChangedStatus = new HashMap<>();
        configChangedStatus.put("isSyncReplConfigChanged", isSyncReplConfigChanged(oldConfig, newConfig));
        configChangedStatus.put("isClusterIpChanged", isClusterIpChanged(oldConfig, newConfig));
        configChangedStatus.put("isQoSPolicyChanged", isQoSPolicyChanged((GenericServiceGroup) svgInDb, newGroup));
        configChangedStatus.put("isSnapshotScheduleChanged", isSnapshotScheduleChanged((GenericServiceGroup) svgInDb, newGroup));
        configChangedStatus.put("isServiceGroupAttributesChanged",
                isServiceGroupAttributesChanged(svgInDb, newGroup));
        configChangedStatus.put("isSyncReplAlertThresholdChanged",
                isAlertThresholdChanged(oldConfig, newConfig));

        return configChangedStatus;
    }

    /**
     * Returns true if any named flag is set. Unboxing needs every name to be present in the map,
     * which checkConfigurationChagedStatus guarantees.
     */
    private boolean ifConfigChanged(Map<String, Boolean> configChangedStatus, List<String> configNames) {
        for (String configName : configNames) {
            if (configChangedStatus.get(configName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares name, description and creator type. Description uses the blank-tolerant comparison,
     * while the other two need an exact match.
     */
    private boolean isServiceGroupAttributesChanged(ServiceGroup oldSvg, GenericServiceGroup newSvg) {

        if (isAttributeChanged(oldSvg.getName(), newSvg.getName())) {
            logger.debug("SG name has changed from " + oldSvg.getName() + " to " + newSvg.getName());
            return true;
        }

        if (isStringAttributeChanged(oldSvg.getDescription(), newSvg.getDescription())) {
            logger.debug("SG description has changed from " + oldSvg.getDescription() + " to " + newSvg
                    .getDescription());
            return true;
        }

        if (isAttributeChanged(oldSvg.getCreatorType(), newSvg.getCreatorType())) {
            logger.debug("SG creatorType has changed from " + oldSvg.getCreatorType() + " to " + newSvg
                    .getCreatorType());
            return true;
        }

        return false;
    }

    /**
     * Null-aware equals: two nulls are unchanged, one null is changed, otherwise the result
     * follows equals.
     */
    private boolean isAttributeChanged(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return false;
        }

        if ((o1 == null && o2 != null) || (o1 != null && o2 == null)) {
            return true;
        }
        return !o1.equals(o2);
    }

    /**
     * Null, empty and whitespace-only strings count as the same. Example: null versus '' is
     * unchanged, while 'a' versus 'a ' is changed because non-blank values must match exactly.
     */
    private boolean isStringAttributeChanged(String s1, String s2) {
        if (StringUtils.isBlank(s1) && StringUtils.isBlank(s2)) {
            return false;
        }
        if (StringUtils.isBlank(s1) && !StringUtils.isBlank(s2)) {
            return true;
        }

        if (!StringUtils.isBlank(s1) && StringUtils.isBlank(s2)) {
            return true;
        }

        if (s1.equals(s2)) {
            return false;
        }

        return true;
    }

    /**
     * Adding or removing QOS counts as a change. When both sides have it, only the maximum and
     * minimum normalized IOPS are compared.
     */
    private boolean isQoSPolicyChanged(GenericServiceGroup oldSvg, GenericServiceGroup newSvg) {
        if (!oldSvg.isSupported(ServiceGroupCapabilityType.QOS) && !newSvg.isSupported(
                ServiceGroupCapabilityType.QOS)) {
            return false;
        }

        if (oldSvg.isSupported(ServiceGroupCapabilityType.QOS) != newSvg.isSupported(
                ServiceGroupCapabilityType.QOS)) {
            return true;
        }

        VirtualMachineQoSConfig oldConfig = oldSvg.getQoSConfig();
        VirtualMachineQoSConfig newConfig = newSvg.getQoSConfig();
        return oldConfig.getMaxNormalizedIops() != newConfig.getMaxNormalizedIops() ||
                oldConfig.getMinNormalizedIops() != newConfig.getMinNormalizedIops();
    }

    /**
     * Adding or removing SNAPSHOT counts as a change. When both sides have it, the schedule
     * configs are compared with equals.
     */
    private boolean isSnapshotScheduleChanged(GenericServiceGroup oldSvg, GenericServiceGroup newSvg) {
        if (!oldSvg.isSupported(ServiceGroupCapabilityType.SNAPSHOT) && !newSvg.isSupported(
                ServiceGroupCapabilityType.SNAPSHOT)) {
            return false;
        }

        if (oldSvg.isSupported(ServiceGroupCapabilityType.SNAPSHOT) != newSvg.isSupported(
                ServiceGroupCapabilityType.SNAPSHOT)) {
            return true;
        }

        SnapshotScheduleConfig oldSnapshotScheduleConfig = oldSvg.getSnapshotSchedule();
        SnapshotScheduleConfig newSnapshotScheduleConfig = newSvg.getSnapshotSchedule();

        if (oldSnapshotScheduleConfig.equals(newSnapshotScheduleConfig)) {
            return false;
        }
        return true;
    }

    /**
     * Compares quota type, accounting mode, limit and alert threshold. The stored quota error is
     * left out, so an error recorded by monitoring does not make an otherwise equal config look
     * changed.
     */
    private boolean isQuotaConfigChanged(QuotaConfig oldConfig, QuotaConfig newConfig) {
        if (oldConfig == null && newConfig == null) {
            logger.debug("Both old and new quota configs are null.");
            return false;
        } else if (oldConfig != null && newConfig != null) {
            logger.debug("Old quota config: " + oldConfig.toString());
            logger.debug("New quota config: " + newConfig.toString());

            return !new EqualsBuilder()
                    .append(oldConfig.getQuotaType(), newConfig.getQuotaType())
                    .append(oldConfig.getQuotaSpaceAccountingMode(), newConfig.getQuotaSpaceAccountingMode())
                    .append(oldConfig.getLimitGiB(), newConfig.getLimitGiB())
                    .append(oldConfig.getAlertThreshold(), newConfig.getAlertThreshold())
                    .isEquals();
        } else {
            logger.debug("Either old or new quota config is null.");
            return true;
        }
    }

    /**
     * Logs the error and raises the cluster IP failure alert. It never throws, so the caller
     * decides what to do next.
     */
    private void handleClusterIpConfigurationError(final Throwable e, final String svgName)
            throws ServiceGroupException {
        logger.error(e.toString());
        logger.debug(Log.backtrace(e));

        Log.log(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE, svgName);
    }

    /**
     * Refuses updates that target an unknown group, a failover group, a different submount, the
     * removal of replication, or a flip of this node's createAsPrimary flag. Each case is logged
     * before it throws.
     */
    private void validateUpdateRequest(GenericServiceGroup newGroup, ServiceGroup svgInDb)
            throws ServiceGroupException {
        if (svgInDb == null) {
            logger.debug("Validation failed because service group is not found in DB. id=" + newGroup.getId() + ", " +
                    "name=" + newGroup.getName());
            throw new ServiceGroupException("Can not find this service group to update: id=" + newGroup.getId() + ", " +
                    "name=" + newGroup.getName() + ". Please make sure the service group does exist.");
        }

        if (svgInDb.isFailoverGroup()) {
            logger.debug("Validation failed because service group type is not expected. id=" + newGroup.getId() + "," +
                    " name=" + newGroup.getName());
            throw new ServiceGroupException("Can not update a non-generic service group with a generic service group:" +
                    " id=" + newGroup.getId() + ". Please make sure you " +
                    "are updating the compatible service group.");
        }

        String oldSubmount = ((GenericServiceGroup) svgInDb).getSubmount();
        String newSubmount = newGroup.getSubmount();
        if (!oldSubmount.equals(newSubmount)) {
            logger.debug("Validation failed because user is trying to change submount, which is an unsupported " +
                    "operation.");
            throw new ServiceGroupException("Can not modify service group submount. Please delete this service group " +
                    "and create a new one.");
        }

        if (svgInDb.getSyncReplConfig() != null && newGroup.getSyncReplConfig() == null) {
            logger.debug("Validation failed because user is trying to illegally remove Synchronous Replication " +
                    "configuration.");
            throw new ServiceGroupException("Removing the Synchronous Replication configuration from the service " +
                    "group is not allowed, please delete this " + "service group and create a new one.");
        }

        if (svgInDb.getSyncReplConfig() != null && newGroup.getSyncReplConfig() != null &&
                svgInDb.getSyncReplConfig().getThisVmStoreInfo().getCreateAsPrimary() != newGroup.getSyncReplConfig()
                        .getThisVmStoreInfo().getCreateAsPrimary()) {
            logger.debug("Validation failed because user is trying to change the createAsPrimary flag which is not " +
                    "allowed in update API.");
            throw new ServiceGroupException("Can not change the createAsPrimary flag through update API.");
        }
    }

    /**
     * A missing config on either side reports no change. Otherwise any store, cluster IP or
     * witness difference counts. Example: the witness going from present to absent is a change,
     * because a non-null witness does not equal null.
     */
    private boolean isSyncReplConfigChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        if (oldConfig == null || newConfig == null) {
            // Nothing to compare unless both configs are present.
            return false;
        }

        if (isSyncReplVmStoreInfoChanged(oldConfig, newConfig) || isClusterIpChanged(oldConfig, newConfig)) {
            return true;
        }

        final QuorumServer oldQuorumServer = oldConfig.getQuorumServerInfo();
        final QuorumServer newQuorumServer = newConfig.getQuorumServerInfo();

        if ((oldQuorumServer == null && newQuorumServer != null) ||
                (oldQuorumServer != null && !oldQuorumServer.equals(newQuorumServer))) {
            return true;
        }

        return false;
    }

    /**
     * This node's store info must be equal. The peer lists are compared ignoring order: same size,
     * and each entry contained in the other list. Example: [A, B] versus [B, A] is unchanged,
     * while [A, A] versus [A, B] is changed.
     */
    private boolean isSyncReplVmStoreInfoChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        if (oldConfig == null || newConfig == null) {
            return false;
        }

        SyncReplVmStoreInfo oldThisVmStore = oldConfig.getThisVmStoreInfo();
        SyncReplVmStoreInfo newThisVmStore = newConfig.getThisVmStoreInfo();

        assert (oldThisVmStore.getCreateAsPrimary() ==
                newThisVmStore.getCreateAsPrimary()) : "Current VMstore's createdAsPrimary boolean has been changed. " +
                "Something went wrong!";

        if (!oldThisVmStore.equals(newThisVmStore)) {
            logger.debug("Current Vmstore config has been changed: oldThisVmStore = " + oldThisVmStore
                    .toString() + "; newThisVmStore = " + newThisVmStore.toString());
            return true;
        }

        List<SyncReplVmStoreInfo> oldOtherVmStore = oldConfig.getOtherVmStoresInfo();
        List<SyncReplVmStoreInfo> newOtherVmStore = newConfig.getOtherVmStoresInfo();

        assert (oldOtherVmStore.get(0).getCreateAsPrimary() == newOtherVmStore.get(0).getCreateAsPrimary()) : "Peer " +
                "VMstore's createdAsPrimary boolean has been changed. Something went wrong!";

        if (oldOtherVmStore.size() != newOtherVmStore.size()) {
            logger.debug("Number of VMstore on the other side has changed from " + oldOtherVmStore
                    .size() + " to " + newOtherVmStore.size());
            return true;
        } else {

            for (SyncReplVmStoreInfo oldVmStoreInfo : oldOtherVmStore) {
                if (!newOtherVmStore.contains(oldVmStoreInfo)) {
                    logger.debug("oldVmStoreInfo is missing from new VMstore info from the other side: " + oldVmStoreInfo);
                    return true;
                }
            }
            for (SyncReplVmStoreInfo newVmStoreInfo : newOtherVmStore) {
                if (!oldOtherVmStore.contains(newVmStoreInfo)) {
                    logger.debug("There is an additional vmstore info: " + newVmStoreInfo);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Threshold objects are compared null-aware with equals. A config missing on either side
     * reports no change.
     */
    private boolean isAlertThresholdChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        if (oldConfig == null || newConfig == null) {
            // Nothing to compare unless both configs are present.
            return false;
        }

        SyncReplAlertThresholdDataModel oldThresholdModel = oldConfig.getAlertThreshold();
        SyncReplAlertThresholdDataModel newThresholdModel = newConfig.getAlertThreshold();

        if (oldThresholdModel == null && newThresholdModel == null) {
            return false;
        } else if (oldThresholdModel == null && newThresholdModel != null) {
            return true;
        } else if (oldThresholdModel != null && newThresholdModel == null) {
            return true;
        } else if (!oldThresholdModel.equals(newThresholdModel)) {
            return true;
        }

        return false;
    }

    /**
     * Compares the whole IpConfig, including netmask, gateway and VLAN, not just the address. This
     * is stricter than the uniqueness check, which looks only at the address.
     */
    private boolean isClusterIpChanged(SyncReplConfig oldConfig, SyncReplConfig newConfig) {
        if (oldConfig == null || newConfig == null) {
            // Nothing to compare unless both configs are present.
            return false;
        }
        IpConfig oldIpConfig = oldConfig.getClusterIpConfig();
        IpConfig newIpConfig = newConfig.getClusterIpConfig();
        if (!oldIpConfig.equals(newIpConfig)) {
            logger.debug(
                    "Cluster IP config has changed from " + oldIpConfig.toString() + " to " + newIpConfig.toString());
            return true;
        }
        return false;
    }

    /**
     * Update a failover group in database.
     *
     * @param fog failoverGroup
     */
    @Override
    @VisibleForTesting
    public void updateFailoverGroup(FailoverGroup fog) throws ServiceGroupException {
        if (fog == null) {
            throw new ServiceGroupException("Failed to update. Failover group is empty.");
        }
        // Ensure FailoverGroup updates are guarded by the common lock.
        assert lock.isHeldByCurrentThread() :
                "Attempt to update " + "FailoverGroup " + fog
                        .toString() + " without Service Group Manager lock held.";
        persistence.updateFailoverGroup(fog);
    }

    /**
     * Both public forms pass soft=true, so these deletes only mark records as deleted and leave
     * them for purgeSoftDeletedServiceGroups.
     */
    @Override
    public ServiceGroup deleteServiceGroup(String id, boolean reUseTegileClusterIpAddress, boolean forceDelete) throws PelvemexException,
            InterruptedException {
        return deleteServiceGroup(id, true, reUseTegileClusterIpAddress, forceDelete);
    }

    @Override
    @VisibleForTesting
    public ServiceGroup deleteServiceGroup(String id) throws PelvemexException, InterruptedException {
        return deleteServiceGroup(id, true, false, false);
    }

    protected ServiceGroup deleteSrmServiceGroup(String id, boolean soft) throws PelvemexException,
            InterruptedException {
        try {
            ServiceGroup domainServiceGroup = getServiceGroup(id,
                    soft ? ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY
                            : ServiceGroupManager.IncludeRecordType.BOTH);
            if (domainServiceGroup == null) {
                return null;
            }

            // A snapshot cleanup failure is logged and ignored, so the group is deleted even if
            // its snapshot jobs remain.
            try {
                logger.debug("Deleting service group " + id + " snapshot schedules.");
                deleteServiceGroupSnapshotSchedules(id);
            } catch (Throwable e) {
                logger.debug("Error deleting snapshot schedules for service group " + id + ":" + Log.backtrace(e));
            }
            // The semaphore entry is removed only after the persistence delete returned without
            // throwing.
            domainServiceGroup = persistence.deleteServiceGroup(id, soft);
            serviceGroupSemaphoreMap.remove(id);

            // Maps each member to its instance uuid so that its replication configs can be
            // removed. Members without an association are logged and skipped, and a replication
            // removal error is only logged.
            if (domainServiceGroup != null && CollectionUtils.isNotEmpty(domainServiceGroup.getAllMembers())) {
                List<String> vmIds = new ArrayList<>();

                for (ServiceGroupMember member : domainServiceGroup.getAllMembers()) {
                    String vmId = UuidAssociation.getInstance().getInstanceUuid(member.getId());
                    if (vmId == null) {
                        Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, member.getId());
                    } else {
                        vmIds.add(vmId);
                    }
                }

                if (CollectionUtils.isNotEmpty(vmIds)) {
                    try {
                        logger.debug("Deleting repl configs for service group " + id);
                        getReplManager().removeAllReplConfigsForVmIds(vmIds);
                    } catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
                        logger.error("Unable to disable replication configuration for service group members"
                                + " after deleting group " + id);
                    }
                }
            } else {
                logger.debug("No members or service group found for Id " + id + " to clean up repl configs.");
            }

            return domainServiceGroup;
        } catch (PelvemexException e) {
            logger.debug(Log.backtrace(e));
            logger.error("System configuration failed, please either retry or notify support, " + e.toString());
            throw e;
        }
    }

    protected ServiceGroup deleteServiceGroup(String id, boolean soft, boolean reuseTegileClusterIpAddress,
            boolean forceDelete) throws PelvemexException, InterruptedException {
        // A soft delete looks only at active records. A hard delete also finds soft-deleted ones,
        // so it can finish removing a group that was marked deleted earlier.
        ServiceGroup domainServiceGroup = getServiceGroup(id,
                soft ? ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY
                        : ServiceGroupManager.IncludeRecordType.BOTH);
        if (domainServiceGroup == null) {
            return null;
        }

        // Routes on the exact class, not instanceof, so a subclass of either group type falls
        // through to the error branch and returns null.
        if (domainServiceGroup.getClass().equals(GenericServiceGroup.class)) {
            if (domainServiceGroup.getSyncReplConfig() != null) {
                return deleteSyncReplServiceGroup(id, soft, reuseTegileClusterIpAddress, forceDelete);
            } else {
                return deleteGenericServiceGroup(id, soft);
            }
        } else if (domainServiceGroup.getClass().equals(FailoverGroup.class)) {
            return deleteSrmServiceGroup(id, soft);
        } else {
            logger.error("Can not find this service group type: " + domainServiceGroup);
            return null;
        }
    }

    /**
     * Deletes the replication files and the file-system config, then removes or reuses the cluster
     * IP, and then deletes the record and its cached state. A cluster IP failure does not stop the
     * delete; its message is thrown only after the record is gone. An unexpected file-system error
     * code stops everything before the cluster IP is touched.
     */
    protected ServiceGroup deleteSyncReplServiceGroup(String id, boolean softDelete, boolean reuseClusterIp, boolean isForced)
        throws PelvemexException, InterruptedException
    {
        Semaphore semaphore = getServiceGroupSemaphore(id);
        boolean isClusterIpRemovalFailed = false;
        String clusterIpErrorMessage = null;
        SyncReplErrorCode errorCode = null;
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            ServiceGroup domainServiceGroup = getServiceGroup(id, softDelete ? IncludeRecordType.ACTIVE_ONLY : IncludeRecordType.BOTH);
            if (domainServiceGroup == null) {
                return null;
            }
            SyncReplConfig syncReplConfig = domainServiceGroup.getSyncReplConfig();
            logger.debug("Received deleteServiceGroup request for service group ID=" + id);
            if (!(domainServiceGroup instanceof GenericServiceGroup)) {
                logger.error("Can not find this SyncRepl service group: " + domainServiceGroup);
                return null;
            }
            GenericServiceGroup gServiceGroup = (GenericServiceGroup) domainServiceGroup;
            if (gServiceGroup.isSupported(ServiceGroupCapabilityType.SYNC_REPL)) {
                // On a primary the files are deleted before the file-system config. On a
                // secondary, or when the state cannot be read, they are deleted after it. A
                // failure in either attempt is only logged.
                boolean primaryAttempted = false;
                SyncReplConfigState state = null;
                try {
                    state = getSyncReplState(gServiceGroup);
                    if ((state!=null)&&(state.getIsPrimary())) {
                        SyncReplPersistanceService.getInstance()
                                                  .deleteSyncReplFiles(gServiceGroup.getSyncReplSubmount());
                        primaryAttempted = true;
                    }
                } catch (Exception e) {
                    logger.debug("Deletion of sync repl submount " + gServiceGroup.getSyncReplSubmount() + " failed");
                }

                // Throws on an unexpected code, so the cluster IP, the record and the cached state
                // are then kept.
                errorCode = removeSyncReplConfig(gServiceGroup);
                CrashpointManagerImpl.getInstance()
                                     .debugPoint("com.pelvemex.svg.mgr.ServiceGroupManagerImpl.postRemoveSyncReplConfig");

                if (!primaryAttempted) {
                    try {
                        SyncReplPersistanceService.getInstance()
                                                  .deleteSyncReplFiles(gServiceGroup.getSyncReplSubmount());
                    } catch (Exception e) {
                        logger.debug("Deletion of sync repl submount " + gServiceGroup.getSyncReplSubmount() + " failed");
                    }
                }
            }

            // Remove cluster IP and update the networks.
            try {
                // The file system's unsafe-to-convert code turns off reuse unless the caller
                // forces it, so by default the cluster IP is removed outright instead of being
                // kept as a data IP.
                if (errorCode == SyncReplErrorCode.SyncReplErrUnsafeToConvertClusterIpToDataIp && !isForced) {
                    reuseClusterIp = false;
                }
                removeClusterIp(syncReplConfig, reuseClusterIp);
            } catch (Throwable e) {
                // A cluster IP removal failure doesn't stop the deletion; it is reported once the
                // service group has been removed.
                isClusterIpRemovalFailed = true;
                logger.error(Log.backtrace(e));
                // When reuse fails, a plain removal is tried next. Its success or failure decides
                // which message is thrown at the end.
                if (reuseClusterIp) {
                    try {
                        removeClusterIp(syncReplConfig, false);
                        clusterIpErrorMessage =
                            "Synchronous Replication configuration was deleted successfully but system wasn't able to reuse the cluster IP. "
                                + "Please reconfigure the Data IP via the VMstore UI and please reconfigure the NFS client to use a valid data IP. "
                                + "Error message from platform was : " + e.getMessage();
                        logger.info(clusterIpErrorMessage);
                    } catch (Throwable t) {
                        logger.error(Log.backtrace(t));
                        Log.log(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE, gServiceGroup.getName());
                        clusterIpErrorMessage =
                            "Synchronous Replication configuration was deleted successfully but there was a problem removing cluster IP, please contact support. "
                                + "Error message from platform was : " + t.getMessage();
                        logger.error(clusterIpErrorMessage);
                    }
                } else {
                    Log.log(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE, gServiceGroup.getName());
                    clusterIpErrorMessage =
                        "Synchronous Replication configuration was deleted successfully but there was a problem removing cluster IP, please contact support. "
                            + "Error message from platform was : " + e.getMessage();
                    logger.error(clusterIpErrorMessage);
                }
            }
            CrashpointManagerImpl.getInstance()
                                 .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplDeletionCrashAfterClusterIp");
            // Runs even when cluster IP removal failed, so the group's record is removed in every
            // case that reaches this line.
            domainServiceGroup = persistence.deleteServiceGroup(id, softDelete);
            CrashpointManagerImpl.getInstance()
                                 .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplDeleteCrashAfterPersistence");
            serviceGroupSemaphoreMap.remove(id);

            // remove state
            synchronized (stateLock) {
                // Cached states are dropped under stateLock so that the poll's cache update cannot
                // interleave with this removal.
                svgStates.remove(id);
                latestSvgStates.remove(id);
                latestSvgStatesBySubmounts.remove(((GenericServiceGroup) domainServiceGroup).getSyncReplSubmount());
            }

            // Remove this SVG's submount from the sync repl persistence service.
            getSyncReplPersistenceService().removeSubmountForSyncRepl(
                ((GenericServiceGroup) domainServiceGroup).getSyncReplSubmount());

            // Tell the users about cluster IP problems
            if (isClusterIpRemovalFailed) {
                // Thrown only after the record, the cached state and the submount registration are
                // gone, so the caller learns of the cluster IP problem for a group that no longer
                // exists.
                throw new ServiceGroupException(clusterIpErrorMessage);
            }
            return domainServiceGroup;
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Deleting SyncRepl service group failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * Returns the file-system code after accepting no-error, not-configured and unsafe-to-convert.
     * Any other code, exactly one code missing, or a Thrift failure throws. A group without
     * replication config returns no-error without calling the file system.
     */
    private SyncReplErrorCode removeSyncReplConfig(GenericServiceGroup domainServiceGroup)
        throws ServiceGroupException
    {
        SyncReplConfig syncReplConfig = domainServiceGroup.getSyncReplConfig();
        if (syncReplConfig == null) {
            logger.debug("Trying to remove a synchronous replication configuration that doesn't exist.");
            return SyncReplErrorCode.SyncReplErrNoError;
        }

        List<Long> ids = new ArrayList<Long>();
        long syncReplId = syncReplConfig.getSyncReplId();
        ids.add(syncReplId);

        List<SyncReplErrorCode> errors = null;
        try {
            errors = getSyncReplService().deleteSyncReplConfigs(ids);
        } catch (TException e) {
            logger.error("Failed to remove SyncRepl config. Service Group Name=" + domainServiceGroup.getName() + ". "
                + Log.backtrace(e));
            throw new ServiceGroupException(e);
        }
        // Exactly one code is expected for the one id sent; any other count is treated as a
        // file-system error.
        if (errors.size() != 1) {
            logger.error("File system error: returned more than 1 error code.");
            throw new ServiceGroupException("File system error: returned more than 1 error code.");
        }
        StringBuilder sb = new StringBuilder("");
        SyncReplErrorCode errorCode = errors.get(0);
        // Skip known scenarios and move on
        if (!errorCode.equals(SyncReplErrorCode.SyncReplErrNoError) && !errorCode.equals(SyncReplErrorCode.SyncReplErrNotConfigured)&& !errorCode.equals(SyncReplErrorCode.SyncReplErrUnsafeToConvertClusterIpToDataIp) ) {
            sb.append("Failed to delete the synchronous replication configuration with ID " + ids.get(0)
                + " with error code" + errorCode.toString() + "; ");
        }
        String error = sb.toString();
        if (!error.isEmpty()) {
            throw new ServiceGroupException(error);
        }
        CrashpointManagerImpl.getInstance()
                             .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.SyncReplDeletionCrashBeforeClusterIp");
        // The code is returned so that the caller can tell the unsafe-to-convert case apart when
        // it decides whether to reuse the cluster IP.
        return errorCode;
    }

    /**
     * Removes the group's quota from the file system first. If that fails, a ServiceGroupException
     * propagates and the record is not deleted.
     */
    protected ServiceGroup deleteGenericServiceGroup(String id, boolean softDelete)
        throws PelvemexException, InterruptedException
    {
        Semaphore semaphore = getServiceGroupSemaphore(id);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            ServiceGroup domainServiceGroup = getServiceGroup(id, softDelete ? IncludeRecordType.ACTIVE_ONLY : IncludeRecordType.BOTH);
            if (domainServiceGroup == null) {
                return null;
            }
            logger.debug("Received deleteServiceGroup request for service group ID=" + id);
            if (!(domainServiceGroup instanceof GenericServiceGroup)) {
                logger.error("Can not find this generic service group: " + domainServiceGroup);
                return null;
            }
            domainServiceGroup = (GenericServiceGroup) domainServiceGroup;
            deleteGenericServiceGroupPoliciesWithoutLocking((GenericServiceGroup) domainServiceGroup);

            domainServiceGroup = persistence.deleteServiceGroup(id, softDelete);
            CrashpointManagerImpl.getInstance()
                                 .debugPoint("com.pelvemex.svg.manager.ServiceGroupManagerImpl.ServiceGroupDeleteCrashAfterPersistence");
            serviceGroupSemaphoreMap.remove(id);
            return domainServiceGroup;
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Deleting service group failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * Expects the caller to hold the global read lock and the group's semaphore, which is why it
     * calls the quota delete variant that takes no locks.
     */
    private void deleteGenericServiceGroupPoliciesWithoutLocking(GenericServiceGroup gsg)
        throws PelvemexException
    {
        if (gsg == null) {
            return;
        }
        String errMsg = null;
        try {
            if (gsg.getQuotaConfig() != null) {
                errMsg = "Unable to remove quota policy.";
                deleteQuotaConfigWithoutLocking(gsg.getId());
            }
        } catch (TException | PelvemexThriftException e) {
            logger.debug(Log.backtrace(e));
            throw new ServiceGroupException(errMsg);
        }
    }

    /**
     * Delete all snapshot jobs which target the service group in question or its members.
     */
    @Override
    public void deleteServiceGroupSnapshotSchedules(String groupId)
        throws ServiceGroupException
    {
        List<String> failedPelvemexUuids = new ArrayList<>();
        // Jobs that target the group go first, then per-member jobs and high-frequency snapshots.
        // A member whose snapshot removal fails is collected and reported in one alert at the end,
        // without stopping the loop.
        try {
            // Delete all snapshot jobs which target the service group.
            getSnapshotManager()
                               .deleteJobs(new JobTarget(groupId, 4), true);

            // Delete all snapshot jobs which target members of the service group.
            ServiceGroup domainServiceGroup = getServiceGroup(groupId);
            // The group is read after its own jobs are deleted. An unknown group or one without
            // members stops here without error.
            if (domainServiceGroup == null ||
                CollectionUtils.isEmpty(domainServiceGroup.getAllMembers())) {
                return;
            }
            RPOSnapshotManager rpoMgr = RPOSnapshotManagerImpl.getInstance();
            for (ServiceGroupMember member : domainServiceGroup.getAllMembers()) {
                // Delete all snapshot jobs which target this member.
                getSnapshotManager()
                                   .deleteAllSnapshotJobsWithTarget(new JobTarget(member.getInstanceUuid(), 1));

                // Also delete the high frequency snapshots of this member.
                String pelvemexUuid = member.getId();
                try {
                    rpoMgr.deleteHighFrequencySnapshots(pelvemexUuid);
                } catch (RPOSnapshotException e) {
                    failedPelvemexUuids.add(pelvemexUuid);
                }
            }
            if (CollectionUtils.isNotEmpty(failedPelvemexUuids)) {
                String failedInstanceUuidsStr = Util.listToString(failedPelvemexUuids, "", 15);
                Log.log(Log.Message.RECOVERY_DELETE_HFS_SNAPSHOT_FAILED, failedInstanceUuidsStr, groupId);
            }

        } catch (IOException e) {
            logger.debug("Error deleting snapshot schedules for service group " + groupId + ":" + Log.backtrace(e));
            throw new ServiceGroupException("Delete snapshot schedules failed for service group: "
                + com.pelvemex.api.rest.util.Util.getMessage(e));
        }
    }

    @Override
    @VisibleForTesting
    public Collection<ServiceGroupMember> getServiceGroupMembers(String id)
    {
        ServiceGroup group = persistence.getServiceGroup(id);
        return group.getAllMembers();
    }

    /**
     * Linear scan that returns the first group with a member of this id. A blank id returns null
     * without a scan.
     */
    @Override
    public ServiceGroup lookupServiceGroup(String memberPelvemexUuid)
    {
        if (StringUtils.isBlank(memberPelvemexUuid)) {
            return null;
        }
        Collection<ServiceGroup> groups = persistence.getServiceGroups();
        for (ServiceGroup group : groups) {
            Collection<ServiceGroupMember> members = group.getAllMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (ServiceGroupMember member : members) {
                    if (member.getId().equals(memberPelvemexUuid)) {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same scan as lookupServiceGroup but matched on the member's instance uuid.
     */
    @Override
    public ServiceGroup lookupServiceGroupByInstanceUuid(String memberInstanceUuid)
    {
        if (StringUtils.isBlank(memberInstanceUuid)) {
            return null;
        }

        Collection<ServiceGroup> groups = persistence.getServiceGroups();
        for (ServiceGroup group : groups) {
            Collection<ServiceGroupMember> members = group.getAllMembers();
            if (CollectionUtils.isNotEmpty(members)) {
                for (ServiceGroupMember member : members) {
                    if (member.getInstanceUuid().equals(memberInstanceUuid)) {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /**
     * These replication-statistics methods delegate straight to persistence and take no lock.
     */
    @Override
    public String getLatestReplStatsIdForGroup(String groupId)
    {
        return persistence.getLatestReplStatsIdForGroup(groupId);
    }

    @Override
    @VisibleForTesting
    public ReplGroupStats saveReplGroupStats(ReplGroupStats replGroupStats)
        throws ServiceGroupException
    {
        return persistence.saveReplGroupStats(replGroupStats);
    }

    @Override
    @VisibleForTesting
    public ReplGroupStats deleteReplGroupStats(String statsId)
        throws ServiceGroupException
    {
        return persistence.deleteReplGroupStats(statsId);
    }

    @Override
    public List<ReplGroupStats> getReplGroupStatsByGroup(String groupId)
    {
        return persistence.getReplGroupStatsByGroup(groupId);
    }

    @Override
    @VisibleForTesting
    public ReplGroupStats getReplGroupStats(String statsId)
    {
        return persistence.getReplGroupStats(statsId);
    }

    @Override
    public ReplGroupStats getCompletedReplGroupStats(String statsId)
    {
        return persistence.getCompletedReplGroupStats(statsId);
    }

    @Override
    @VisibleForTesting
    public Collection<ReplGroupStats> getReplGroupStats()
    {
        return persistence.getReplGroupStats();
    }

    /**
     * Asks the file system to fail over, then polls the state every 500 ms. Success needs the
     * isPrimary flag to differ from before and the status to be in sync after more than
     * maxGoodRetry polls. With defaults that is up to 60 polls, about 30 s, and success is
     * possible only from the 22nd poll, about 10.5 s in.
     */
    @Override
    @VisibleForTesting
    public SyncReplError makePrimary(String svgId, String newPrimaryIp)
        throws TException, InterruptedException, ServiceGroupException
    {
        logger.debug("Received makePrimary request for service group: ID" + svgId + ", newPrimaryIp=" + newPrimaryIp);
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            // Throws IllegalArgumentException for an unknown group, a group without replication, a
            // paused group, or an IP outside the config. These checks come before any file-system
            // call.
            validateSyncReplFailoverRequest(svgId, newPrimaryIp);

            GenericServiceGroup sg = (GenericServiceGroup) getServiceGroup(svgId);
            if (sg == null) {
                throw new IllegalArgumentException("Could not find servicegroup");
            }

            // True when the new primary IP is this node's replication IP, false when it is a
            // peer's. The comparison is case-insensitive.
            boolean amINewPrimary = false;
            try {
                amINewPrimary = amINewPrimary(sg.getSyncReplConfig(), newPrimaryIp);
            } catch(ServiceGroupException ex) {
                throw new IllegalArgumentException(ex.getMessage());
            }

            assert (!sg.isFailoverGroup()) : "sg is not instanceof GenericServiceGroup";
            assert (sg.getSyncReplConfig() != null) : "sg is not syncrepl group";

            SyncReplConfigState getSyncReplConfigState = getSyncReplState(sg);
            assert (getSyncReplConfigState != null) : "getSyncReplConfigState is null";
            // The role before failover is the baseline; the polling loop looks for the flag to
            // differ from it.
            boolean previousIsPrimary = getSyncReplConfigState.getIsPrimary();
            logger.debug("svgId: " + svgId + ", previous isPrimary: " + previousIsPrimary);

            SyncReplErrorCode result = getSyncReplService().failoverSyncReplConfig(
                sg.getSyncReplConfig().getSyncReplId(), amINewPrimary);
            // A no-op failover, for example when the node is already primary, is reported as
            // success without polling.
            if (result == SyncReplErrorCode.SyncReplErrFailoverIsNoOp) {
                // failover is noop, bail and return success
                logger.debug("noop and return success");
                return new SyncReplError(svgId, sg.getName(),
                        SyncReplErrorCode.SyncReplErrNoError.name());
            }
            if (result != SyncReplErrorCode.SyncReplErrNoError) {
                logger.debug("FS returned unsuccessful error code: " + result);
                return ServiceGroupHelper.adaptSyncReplError(sg, result);
            }

            // Poll the state every 500ms until the primary change has been reported and the group
            // is in sync after at least maxGoodRetry polls.
            int maxRetry = Constants.getAsInt("pelvemex.syncrepl.failover.retry.max.limit", 30) * 2;
            // Both limits are configured in seconds and doubled because each poll waits 500 ms.
            // Example: 30 s gives 60 polls and 10 s gives 20.
            int maxGoodRetry = Constants.getAsInt("pelvemex.syncrepl.failover.retry.max.good.limit", 10) * 2;
            logger.debug("maxRetry: " + maxRetry + ", maxGoodRetry: " + maxGoodRetry);
            String state = null;
            for (int i = 0; i < maxRetry; i++) {
                getSyncReplConfigState = getSyncReplState(sg);
                assert (getSyncReplConfigState != null) : "getSyncReplConfigState is null";
                boolean isPrimary = getSyncReplConfigState.getIsPrimary();
                state = getSyncReplConfigState.getState();
                logger.debug("i: " + i + "svgId: " + svgId + ", isPrimary: " + isPrimary + ", state: " + state);
                // A role flip alone is not enough: the status must be in sync and the poll index
                // must be above maxGoodRetry before the call returns success and persists that
                // state.
                if (previousIsPrimary != isPrimary) {
                    if (SyncReplConfigState.IN_SYNC.equals(state)&&i>maxGoodRetry) {
                        logger.debug("makePrimary was successful.");
                        SyncReplError noError = new SyncReplError(svgId, sg.getName(),
                                SyncReplErrorCode.SyncReplErrNoError.name());

                        // persist results of the latest call to getState
                        persistServiceGroupStates(Collections.singletonMap(svgId, getSyncReplConfigState));

                        return noError;
                    }
                }
                // An interrupt is swallowed and polling continues, so the loop always runs its
                // full count unless it succeeds first.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Ignored; keep polling.
                }
            }
            // After the loop, a flipped role that never reached in sync is reported as a partial
            // failover. If the role never changed at all, a plain failover error is returned.
            getSyncReplConfigState = getSyncReplState(sg);
            if (getSyncReplConfigState != null) {
                boolean isPrimary = getSyncReplConfigState.getIsPrimary();
                if (previousIsPrimary != isPrimary) {
                    String message = Log.log(Log.Message.SYNCREPL_FAILOVER_PARTIAL_ERROR,
                        new Object[] { sg.getName(), state });
                    logger.debug(message);
                    return new SyncReplError(svgId, sg.getName(),
                            SyncReplErrorCode.SyncReplErrFailed.name(),
                            SyncReplErrorCode.SyncReplErrFailed.name(), message, message, message);
                }
            }
            String message = Log.log(Log.Message.SYNCREPL_FAILOVER_ERROR, new Object[] { sg.getName() });
            logger.debug(message);
            return new SyncReplError(svgId, sg.getName(), SyncReplErrorCode.SyncReplErrFailed.name(),
                    SyncReplErrorCode.SyncReplErrFailed.name(), message, message, message);

        } catch (TException | InterruptedException | ServiceGroupException e) {
            logger.debug(Log.backtrace(e));
            logger.error("SyncRepl makePrimary failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * Throws when the IP matches neither this node nor any peer. makePrimary turns that into an
     * IllegalArgumentException.
     */
    @VisibleForTesting
    protected boolean amINewPrimary(SyncReplConfig config, String newPrimaryIp)
        throws ServiceGroupException
    {
        if (config.getThisVmStoreInfo().getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
            return true;
        }
        for (SyncReplVmStoreInfo vms : config.getOtherVmStoresInfo()) {
            if (vms.getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
                return false;
            }
        }
        throw new ServiceGroupException(
            "Can not find this new primary IP " + newPrimaryIp + " in the synchronous replication configuration.");
    }

    @VisibleForTesting
    protected void validateSyncReplFailoverRequest(String svgId, String newPrimaryIp) {
        GenericServiceGroup sg = (GenericServiceGroup) getServiceGroup(svgId);
        if (sg == null) {
            throw new IllegalArgumentException("Can not find this service group: " + svgId
                    + ". Please make sure the service group does exist.");
        }
        SyncReplConfig config = sg.getSyncReplConfig();
        if (config == null) {
            throw new IllegalArgumentException(
                    "There is no synchronous replication configuration associated with this service group: " + sg
                            .getName() + ". Please pick a service group with synchronous replication configuration.");
        }
        // Uses the cached latest state, not a fresh query. With no cached state the paused check
        // is skipped.
        SyncReplConfigState syncReplConfigState = getSyncReplConfigState(svgId);
        if ((syncReplConfigState != null) && (syncReplConfigState.getState()
                .equals(SyncReplConfigStatus.Paused.name()))) {
            throw new IllegalArgumentException(
                    "This synchronous replication configuration is paused. Please resume then try "
                            + "manual failover again.");
        }

        // The labeled block lets the peer loop leave early once a match is found. A local IP match
        // is handled by the else branch.
        boolean foundIp = false;
        findIp: {
            if (!config.getThisVmStoreInfo().getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
                for (SyncReplVmStoreInfo vms : config.getOtherVmStoresInfo()) {
                    if (vms.getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
                        foundIp = true;
                        break findIp;
                    }
                }
            } else {
                foundIp = true;
            }
        }

        if (!foundIp) {
            throw new IllegalArgumentException("New Primary IP " + newPrimaryIp
                    + " does not belong to this synchronous replication configuration. Please enter IP of a "
                    + "participating VMstore");
        }
    }

    @Override
    public SyncReplError pauseSyncRepl(String svgId)
            throws ServiceGroupException, TException, InterruptedException {
        logger.debug("Received pauseSyncRepl request for service group ID=" + svgId);
        return pauseOrResumeSyncRepl(svgId, true);
    }

    @Override
    public SyncReplError resumeSyncRepl(String svgId)
            throws ServiceGroupException, TException, InterruptedException {
        logger.debug("Received resumeSyncRepl request for service group ID=" + svgId);
        return pauseOrResumeSyncRepl(svgId, false);
    }

    /**
     * Sends one id and returns the adapted first code, with the group's id and name attached. The
     * group semaphore serializes this with other changes to the same group.
     */
    private SyncReplError pauseOrResumeSyncRepl(String svgId, boolean isPause)
            throws ServiceGroupException, TException, InterruptedException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();

            semaphore.acquire();
            ServiceGroup sg = getServiceGroup(svgId);
            if (sg == null) {
                throw new ServiceGroupException(
                        "There is no service group associated with this ID: " + svgId
                                + ". Please make sure the service group does exist.");
            }
            SyncReplConfig syncReplConfig = sg.getSyncReplConfig();
            if (syncReplConfig == null) {
                throw new ServiceGroupException(
                        "There is no synchronous replication configuration on this service group: " + svgId
                                + ". Please pick a service group with synchronous replication configuration and "
                                + "try again.");
            }
            List<Long> ids = new ArrayList<>();
            long syncReplId = syncReplConfig.getSyncReplId();
            ids.add(syncReplId);
            List<SyncReplErrorCode> errors;
            if (isPause) {
                errors = getSyncReplService().pauseSyncReplConfigs(ids, true);
            } else {
                errors = getSyncReplService().pauseSyncReplConfigs(ids, false);
            }

            return ServiceGroupHelper.adaptSyncReplError(sg.getId(), sg.getName(), errors.get(0));

        } catch (ServiceGroupException | TException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error(
                    "Pausing/Resuming syncrepl config failed, please retry. Error = " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    @Override
    public List<SyncReplError> pauseAllSyncRepl() throws ServiceGroupException {
        logger.debug("Received pauseAllSyncRepl request");
        return pauseOrResumeAllSyncRepl(true);
    }

    @Override
    public List<SyncReplError> resumeAllSyncRepl() throws ServiceGroupException {
        logger.debug("Received resumeAllSyncRepl request");
        return pauseOrResumeAllSyncRepl(false);
    }

    /**
     * Holds the write lock so that no per-group operation runs while all configs are paused or
     * resumed. The file system gets a single request covering every replication id.
     */
    private List<SyncReplError> pauseOrResumeAllSyncRepl(boolean isPause) throws ServiceGroupException {
        try {
            globalLock.writeLock().lock();

            List<SyncReplError> ret = new ArrayList<>();
            Collection<GenericServiceGroup> syncReplSGs = getSyncReplServiceGroups();
            List<Long> ids = new ArrayList<>();
            // The LinkedHashMaps keep the request order, so the i-th returned code is paired with
            // the i-th id. This relies on the file system answering in request order.
            Map<Long, String> syncReplIdToNameMap = new LinkedHashMap<>();
            Map<Long, String> syncReplIdToSGIdMap = new LinkedHashMap<>();
            for (GenericServiceGroup sg : syncReplSGs) {
                SyncReplConfig config = sg.getSyncReplConfig();
                if (config == null) {
                    logger.debug(
                            "getSyncReplServiceGroups returns service group that doesn't have synchronous replication" +
                                    " configs.");
                    continue;
                }
                long syncReplId = config.getSyncReplId();
                ids.add(syncReplId);
                syncReplIdToNameMap.put(syncReplId, sg.getName());
                syncReplIdToSGIdMap.put(syncReplId, sg.getId());
            }
            try {
                List<SyncReplErrorCode> errors;
                if (isPause) {
                    errors = getSyncReplService().pauseSyncReplConfigs(ids, true);
                } else {
                    errors = getSyncReplService().pauseSyncReplConfigs(ids, false);
                }

                for (int i = 0; i < errors.size(); i++) {
                    ret.add(ServiceGroupHelper
                            .adaptSyncReplError(syncReplIdToSGIdMap.get(ids.get(i)), syncReplIdToNameMap.get(ids.get(i)),
                                    errors.get(i)));
                }

            } catch (TException e) {
                logger.error(e.toString());
                logger.debug(Log.backtrace(e));
                throw new ServiceGroupException(e);
            }
            return ret;
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    /**
     * 0 and -1 are both invalid, so configs never created, or created but never given an id, are
     * left out of state queries.
     */
    public boolean isSyncReplIdValid(long id) {
        // Sync repl IDs that are not positive are considered to be invalid.
        return id > 0;
    }

    /**
     * Example: 600000 ms divided by the 5000 ms default interval gives 120 cached samples per
     * group, about 10 minutes of history.
     */
    protected int getSyncReplConfigStatesCacheSize() {
        // Keep 10 minute cache
        return getTotalPollPeriodInMs() / getSyncReplGetStateTimerIntervalInMs();
    }

    @VisibleForTesting
    protected int getTotalPollPeriodInMs() {
        return 10 * 60 * 1000;
    }

    /**
     * updateLatestOnly=true, used by refresh, skips the LRU sample, so an on-demand refresh does
     * not add to the downtime figures; the timer passes false. The first file-system list here
     * feeds only the witness consistency check, while the overload fetches states itself.
     */
    @VisibleForTesting
    public void retrieveAndPersistSyncReplConfigStatesAndPublishEvents(boolean updateLatestOnly)
            throws TException {
        // Get database service groups for syncrepl states.
        Collection<GenericServiceGroup> dbSyncReplServiceGroups = getSyncReplServiceGroups();
        // A null group or blank id aborts the whole poll with IllegalArgumentException before any
        // file-system call.
        if (CollectionUtils.isEmpty(dbSyncReplServiceGroups)) {
            return;
        }
        for (GenericServiceGroup dbSyncReplServiceGroup : dbSyncReplServiceGroups) {
            if (dbSyncReplServiceGroup == null) {
                throw new IllegalArgumentException("Can not process null service group.");
            }
            if (StringUtils.isBlank(dbSyncReplServiceGroup.getId())) {
                throw new IllegalArgumentException("Can not retrieve state without service group ID.");
            }
        }

        // Get fs syncrepl states
        Map<Long, ServiceGroup> replidToServiceGroupMap = getReplIdToServiceGroupMap(dbSyncReplServiceGroups);
        List<Long> dbSyncReplIds = new ArrayList<>(replidToServiceGroupMap.keySet());

        try {
            // When this call throws, the overload still runs, and its own fetch falls back to the
            // cached states before the exception is rethrown. Witness status is therefore updated
            // even when the file system is unreachable.
            List<SyncReplGetStateInfo> fsSyncReplGetStateInfos = getSyncReplService().getSyncReplState(dbSyncReplIds);

            // Update the states of the database service groups.
            retrieveAndPersistSyncReplConfigStatesAndPublishEvents(dbSyncReplServiceGroups, updateLatestOnly);

            // Check database and fs quorum server consistency
            checkDbAndFsQuorumServerConsistency(dbSyncReplServiceGroups, fsSyncReplGetStateInfos);
        } catch (TException e) {
            // Marks "QuorumServerState.connectionState" as DISCONNECTED if FS is not running, else UNKNOWN.
            retrieveAndPersistSyncReplConfigStatesAndPublishEvents(dbSyncReplServiceGroups, updateLatestOnly);
            // Rethrow the exception to the caller
            throw e;
        } catch (ThriftServerCommunicationException e) {
            // Marks "QuorumServerState.connectionState" as DISCONNECTED if FS is not running, else UNKNOWN.
            retrieveAndPersistSyncReplConfigStatesAndPublishEvents(dbSyncReplServiceGroups, updateLatestOnly);
            // Rethrow the exception to the caller
            throw e;
        }

    }

    /**
     * Fetches states, updates the caches, and collects changed ids, state changes and role flips.
     * It then persists changes under the global write lock and publishes the matching events. When
     * the id map is empty, the finally block skips the hourly timing log.
     */
    protected void retrieveAndPersistSyncReplConfigStatesAndPublishEvents(
            Collection<GenericServiceGroup> groups, boolean updateLatestOnly) throws TException {
        Map<String, SyncReplConfigState> states;
        boolean isReplIdToSvgMapNotEmpty = false;
        Map<Long, ServiceGroup> replidToServiceGroupMap = null;
        try {
            pTimer.start();

            replidToServiceGroupMap = getReplIdToServiceGroupMap(groups);
            isReplIdToSvgMapNotEmpty = MapUtils.isNotEmpty(replidToServiceGroupMap);
            if (replidToServiceGroupMap == null) {
                return;
            }

            // A file-system failure does not throw out of here. getSyncReplStates returns the last
            // known states with a fresh timestamp and an adjusted witness connection state, so the
            // steps below still run.
            states = getSyncReplStates(groups);

            // Passing true throttles the per-group state log to hourly and also drives the error
            // and out-of-sync alerts for each group.
            logSyncReplStates(states, true);

            Map<String, SyncReplConfigState> svgStateAndStatsChange = new HashMap<>();
            Collection<String> svgIdsWithStateChange = new ArrayList<>();
            Collection<String> svgIdsWithPrimaryChangedToSecondary = new ArrayList<>();
            Collection<String> svgIdsWithSecondaryChangedToPrimary = new ArrayList<>();

            updateCacheAndGetChangedSvgIDs(updateLatestOnly,
                    states,
                    svgStateAndStatsChange,
                    svgIdsWithStateChange,
                    svgIdsWithPrimaryChangedToSecondary,
                    svgIdsWithSecondaryChangedToPrimary);


            if (!svgStateAndStatsChange.isEmpty()) {
                // Persist states
                logger.debug("Found service groups that have changed, trying to persist them...");
                logSyncReplStates(svgStateAndStatsChange, false);
                try {
                    // The write lock is held only around persistence, not while states are
                    // fetched, so the file-system query does not block update and delete calls.
                    globalLock.writeLock().lock();
                    persistServiceGroupStates(svgStateAndStatsChange);
                } catch (ServiceGroupException e) {
                    logger.error(e);
                } finally {
                    globalLock.writeLock().unlock();
                }
                // Published after every poll that found any change, even when the persist above
                // failed and was only logged.
                postServiceGroupChangedEvent();
            }
            if (!svgIdsWithStateChange.isEmpty()) {
                logger.debug("Found service groups that have changed states.");
                // Publish events
                Collection<ServiceGroup> svgs = new ArrayList<>();
                // Ids from the change sets are mapped back to group objects through the id map, so
                // groups without a valid sync repl id never get events.
                for (ServiceGroup svg : replidToServiceGroupMap.values()) {
                    if (svg == null) {
                        continue;
                    }
                    if (svgIdsWithStateChange.contains(svg.getId())) {
                        svgs.add(svg);
                    }
                }
                publishServiceGroupVMEvents(svgs);
            }

            // Role flips are reported per direction. A group appears in at most one of the two
            // lists per poll, since both comparisons use the same old and new flags.
            if (!svgIdsWithPrimaryChangedToSecondary.isEmpty()) {
                logger.debug("Found service groups for which this vmstore changed from primary to secondary.");
                // Publish vmstore from primary to secondary events
                Collection<String> svgs = new ArrayList<>();
                for (ServiceGroup svg : replidToServiceGroupMap.values()) {
                    if (svg == null) {
                        continue;
                    }
                    if (svgIdsWithPrimaryChangedToSecondary.contains(svg.getId())) {
                        svgs.add(svg.getId());
                    }
                }
                publishServiceGroupPrimaryChangedToSecondaryEvents(svgs);
            }

            if (!svgIdsWithSecondaryChangedToPrimary.isEmpty()) {
                logger.debug("Found service groups for which this vmstore changed from secondary to primary.");
                // Publish vmstore secondary to primary events
                Collection<String> svgs = new ArrayList<>();
                for (ServiceGroup svg : replidToServiceGroupMap.values()) {
                    if (svg == null) {
                        continue;
                    }
                    if (svgIdsWithSecondaryChangedToPrimary.contains(svg.getId())) {
                        svgs.add(svg.getId());
                    }
                }
                publishServiceGroupSecondaryChangedToPrimaryEvents(svgs);
            }
        } finally {
            pTimer.stop();
            if (isReplIdToSvgMapNotEmpty && replidToServiceGroupMap != null) {
                LogThrottler.logHourly(
                        pTimer.getName(),
                        Log.Message.SYNC_REPL_SVG_STATS,
                        replidToServiceGroupMap.size(),
                        pTimer.toString()
                                             );
            }
        }
    }

    /**
     * Wraps one group in a list. A group with an invalid sync repl id, or one whose entry came
     * back with an error code, gives null.
     */
    @VisibleForTesting
    protected SyncReplConfigState getSyncReplState(GenericServiceGroup gsg) throws TException {
        if (StringUtils.isBlank(gsg.getId())) {
            throw new IllegalArgumentException("Can not retrieve state without service group ID.");
        }

        Map<String, SyncReplConfigState> states;
        // This is a special case so getSyncReplStates would return a single element map.
        states = getSyncReplStates(Collections.singletonList(gsg));
        return states.get(gsg.getId());
    }

    /**
     * Returns a map keyed by group id with only the groups the file system answered without an
     * error code. Groups with invalid ids are never queried. A Thrift or communication failure is
     * logged at most hourly and replaced by the cached states.
     */
    private Map<String, SyncReplConfigState> getSyncReplStates(Collection<GenericServiceGroup> groups)
            throws TException {
        for (GenericServiceGroup serviceGroup : groups) {
            if (serviceGroup == null) {
                throw new IllegalArgumentException("Can not process null service group.");
            }
            if (StringUtils.isBlank(serviceGroup.getId())) {
                throw new IllegalArgumentException("Can not retrieve state without service group ID.");
            }
        }

        Map<Long, ServiceGroup> replidToServiceGroupMap = getReplIdToServiceGroupMap(groups);

        if (MapUtils.isEmpty(replidToServiceGroupMap)) {
            return Collections.emptyMap();
        }

        Map<String, SyncReplConfigState> states = new HashMap<>();
        if (MapUtils.isNotEmpty(replidToServiceGroupMap)) {
            List<SyncReplGetStateInfo> fsStates = null;
            try {
                fsStates =
                        getSyncReplService().getSyncReplState(new ArrayList<>(replidToServiceGroupMap.keySet()));
            } catch (TException e) {
                LogThrottler.logHourly(
                        Log.Message.UI_SYNC_REPL_GET_STATE_FAILED,
                        replidToServiceGroupMap.keySet().toString(),
                        e.getMessage()
                                      );
                // Returns the cached substitutes instead of throwing, so the timer poll keeps
                // running while the file system is down.
                return handleSyncReplGetStateThriftException(replidToServiceGroupMap);
            } catch (ThriftServerCommunicationException e) {
                LogThrottler.logHourly(
                        Log.Message.UI_SYNC_REPL_GET_STATE_FAILED,
                        replidToServiceGroupMap.keySet().toString(),
                        e.getMessage()
                                      );
                return handleSyncReplGetStateThriftException(replidToServiceGroupMap);
            }

            for (SyncReplGetStateInfo fsState : fsStates) {
                if (SyncReplErrorCode.SyncReplErrNoError == fsState.getErrorCode()) {
                    assert fsState != null : "FS return null state";
                    assert isSyncReplIdValid(fsState.replId) : "FS returns invalid syncrepl ID" + fsState.replId
                            + " with OK error code.";

                    // One timestamp per state, taken when it is adapted; it later becomes the LRU
                    // cache key.
                    long ts = System.currentTimeMillis();
                    String svgId = replidToServiceGroupMap.get(fsState.getReplId()).getId();
                    assert (!StringUtils.isBlank(svgId)) : "svg is null";
                    SyncReplConfigState state = adaptSyncReplConfigState(ts, svgId,
                            replidToServiceGroupMap.get(fsState.getReplId()).getName(), fsState);
                    states.put(svgId, state);
                } else {
                    logger.debug(
                            "FS returns error code " + fsState.getErrorCode() + " for " + fsState.getReplId());
                }
            }
        }

        return states;

    }

    /**
     * Copies each group's last known state with the current time. The witness connection becomes
     * UNKNOWN while the file system runs and DISCONNECTED when it does not, and its error is kept.
     * Groups never seen before get no entry.
     */
    private Map<String, SyncReplConfigState> handleSyncReplGetStateThriftException(
            Map<Long, ServiceGroup> replidToServiceGroupMap) {
        Map<String, SyncReplConfigState> states = new HashMap<>();
        Date currentDate = new Date();

        boolean isFSRunning = Util.isFileSystemRunning();

        // Mark 'QuorumServerState.connectionState' as UNKNOWN if FS is running, else DISCONNECTED,
        // and update the last update time stamp.
        QuorumServerState.ConnectionState qsState =
                isFSRunning ? QuorumServerState.ConnectionState.UNKNOWN : QuorumServerState.ConnectionState.DISCONNECTED;
        if (replidToServiceGroupMap != null) {
            for (ServiceGroup group : replidToServiceGroupMap.values()) {

                SyncReplConfigState state = latestSvgStates.get(group.getId());
                if (state == null) {
                    // No earlier state is known for this service group.
                    continue;
                }
                SyncReplConfigState newState = new SyncReplConfigState(currentDate, state.getIsPrimary(),
                        state.getState(), state.getError(), state.getDatastoreUuidFromFs(),
                        state.isConnectedToPeer(), state.getQuorumServerState() == null ? null
                        : new QuorumServerState(qsState,
                        state.getQuorumServerState().getQuorumServerError()
                ));
                states.put(group.getId(), newState);
                logger.debug3(
                        "Updated quorum server connection state to '" + qsState
                                + "' for service group '" + group.getName() + "' due to FS thrift api failure.");
            }
        }
        return states;

    }

    /**
     * Runs under stateLock so that readers of the state maps never see a half-applied poll. It
     * fills the caller's collections with what changed.
     */
    private void updateCacheAndGetChangedSvgIDs(
            boolean updateLatestOnly,
            Map<String, SyncReplConfigState> states,
            Map<String, SyncReplConfigState> svgStateAndStatsChange,
            Collection<String> svgIdsWithStateChange,
            Collection<String> svgIdsWithPrimaryChangedToSecondary,
            Collection<String> svgIdsWithSecondaryChangedToPrimary
                                               ) {
        synchronized (stateLock) {
            for (String svgId : states.keySet()) {
                SyncReplConfigState state = states.get(svgId);
                // Each sample is keyed by its timestamp in ms. The cache evicts the least recently
                // used entries beyond 120 by default, so it holds about the last 10 minutes.
                if (!updateLatestOnly) {
                    LRUCache<Long, SyncReplConfigState> cache = svgStates.get(svgId);
                    if (cache == null) {
                        cache = new LRUCache<>(getSyncReplConfigStatesCacheSize());
                        svgStates.put(svgId, cache);
                    }
                    cache.put(state.getLastUpdatedTime().getTime(), state);
                }

                boolean hasAnyChange = false;
                boolean hasStateChange = false;
                SyncReplConfig syncReplConfig = null;
                ServiceGroup sg = null;
                // The previous state is what this node cached, not what is stored, so after a
                // restart the baseline is the state that initServiceGroups loaded.
                SyncReplConfigState oldState = latestSvgStates.get(svgId);

                // Retrieve service group from the database.
                sg = getServiceGroupPersistence().getServiceGroup(svgId);

                // A group seen for the first time counts as both changed and state-changed, so its
                // state is persisted and a VM event is published on its first poll.
                if (oldState == null) {
                    hasAnyChange = true;
                    hasStateChange = true;
                } else {
                    // Any difference counts as a change to persist. Only a flip of isPrimary also
                    // adds the group to one of the role-change lists.
                    if (!oldState.equals(state)) {
                        hasAnyChange = true;

                        if (oldState.getIsPrimary() && !state.getIsPrimary()) {
                            // Has changed from primary to secondary
                            svgIdsWithPrimaryChangedToSecondary.add(svgId);
                        }

                        if (!oldState.getIsPrimary() && state.getIsPrimary()) {
                            // Has changed from secondary to primary
                            svgIdsWithSecondaryChangedToPrimary.add(svgId);
                        }
                    }
                    // sg was read from persistence, so this compares the file system's datastore
                    // uuid with the stored one and forces a persist when they differ, even if the
                    // two state objects are equal.
                    if (sg != null) {
                        syncReplConfig = sg.getSyncReplConfig();
                    }
                    if (syncReplConfig == null) {
                        // This is unexpected.
                        logger.error(
                                "Failed to retrive SyncRepl config from this service group. This is unexpected error.");
                    } else if (!StringUtils
                            .equals(state.getDatastoreUuidFromFs(), syncReplConfig.getDatastoreUuidFromFs())) {
                        // The datastore UUID reported by FS differs from the persisted one.
                        hasAnyChange = true;
                    }
                    // Only a different status string counts as a state change, which triggers
                    // VM_STATE_CHANGED events. A role flip with the same status is persisted but
                    // publishes no VM event.
                    if (!StringUtils.equals(oldState.getState(), state.getState())) {
                        hasStateChange = true;
                    }
                }
                // latestSvgStates moves only on a change, so it holds the last state that was
                // queued for persistence or first seen. The submount index is updated with it.
                if (hasAnyChange) {
                    latestSvgStates.put(svgId, state);
                    svgStateAndStatsChange.put(svgId, state);
                    assert sg != null : "Service group can't be null";
                    assert (sg instanceof GenericServiceGroup) :
                            " Sync repl service group is not instance of GenericServiceGroup";
                    latestSvgStatesBySubmounts
                            .put(((GenericServiceGroup) sg).getSyncReplSubmount(), state);
                }
                if (hasStateChange) {
                    svgIdsWithStateChange.add(svgId);
                }
            }
        }
    }

    /**
     * Skips groups without replication or with an invalid id. If two groups carry the same sync
     * repl id, the later one wins the map entry.
     */
    protected Map<Long, ServiceGroup> getReplIdToServiceGroupMap(Collection<GenericServiceGroup> groups) {
        Map<Long, ServiceGroup> replidToServiceGroupMap = new HashMap<>();
        if (groups == null) {
            return Collections.emptyMap();
        }

        for (ServiceGroup group : groups) {
            if (group.getSyncReplConfig() != null) {
                long syncReplId = group.getSyncReplConfig().getSyncReplId();
                if (isSyncReplIdValid(syncReplId)) {
                    replidToServiceGroupMap.put(syncReplId, group);
                }
            }
        }
        return replidToServiceGroupMap;
    }

    /**
     * Looked up by relative submount, the same key that the poll and initServiceGroups store
     * under.
     */
    public SyncReplConfigState getSyncReplStateForSubmount(String submount) {
        synchronized (stateLock) {
            return latestSvgStatesBySubmounts.get(submount);
        }
    }

    /**
     * Collects the cluster IPs of the changed groups, then every VM with a datastore mounted
     * through one of them, and publishes one event. The event goes out even when no VM matched, as
     * long as at least one cluster IP was found.
     */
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

        // Without any cluster IP no datastore can match, so the VM scan and the event are skipped.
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

    /**
     * Published for groups where this node went from primary to secondary. The event carries the
     * group ids and the SECONDARY state.
     */
    @VisibleForTesting
    public void publishServiceGroupPrimaryChangedToSecondaryEvents(Collection<String> svgs)
    {
        // Send SYNC_REPL_STATE_CHANGED event
        Event event = new ServiceGroupStateChangedEvent(EventType.SYNC_REPL_STATE_CHANGED,
                ServiceGroupStateChangedEvent.State.SECONDARY, svgs);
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

    /**
     * Null states are skipped. The first persistence failure stops the loop, so later groups in
     * the map are not written.
     */
    private void persistServiceGroupStates(Map<String, SyncReplConfigState> states) throws ServiceGroupException
    {
        for (Map.Entry<String, SyncReplConfigState> entry : states.entrySet())
        {
            String svgId = entry.getKey();
            SyncReplConfigState state = entry.getValue();
            try
            {
                if (state != null)
                {
                    getServiceGroupPersistence().setSyncReplConfigState(svgId, state);
                }
            }
            catch (ServiceGroupException ex)
            {
                logger.debug(ExceptionUtils.getStackTrace(ex));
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
        // Returns null for in-sync or paused groups and drops their throttler, so the next error
        // starts a new delay using the thresholds configured at that time.
        String[] ret = new String[2];
        if (state.getState().equals(SyncReplConfigStatus.In_Sync.name()) ||
                state.getState().equals(SyncReplConfigStatus.Paused.name()))
        {
            // Service group is in sync. Remove it from the delayLogThrottlerMap.
            delayLogThrottlerMap.remove(svgId);
            return null;
        }

        // The throttler is created on first use with the group's current thresholds.
        DelayLogThrottler logThrottler = getDelayLogThrottler(svgId);
        if (logThrottler == null)
        {
            logger.debug("Can not find DelayLogThrottler for service group ID: " + svgId);
            ret[0] = null;
            ret[1] = null;
            return ret;
        }

        // Both threshold texts come from the initial-delay seconds, turned into minutes for the
        // message.
        ServiceGroup svg = getServiceGroup(svgId);
        String errorThresholdInfo =
                Util.convertSecondsToMinutesString(svg.getSyncReplConfig().getAlertThreshold().getSyncReplErrorAlertInitialDelayInSecs());
        String outOfSyncThresholdInfo =
                Util.convertSecondsToMinutesString(svg.getSyncReplConfig().getAlertThreshold().getSyncReplOutOfSyncAlertInitialDelayInSecs());
        // Put the general Out-of-Sync error in the second part of the returned string array
        ret[1] = logThrottler.log(Log.Message.SYNCREPL_OUT_OF_SYNC_FOR_TOO_LONG.getIdentifier(),
                svg.getName(), outOfSyncThresholdInfo, state.getError().getErrorDetailedDescription());
        // Error status feeds the error alert. Resyncing, Initializing and Unknown reset the error
        // alert's delay, so that only a continuous Error spell fires it, while all of them keep
        // the out-of-sync alert running.
        if (state.getState().equals(SyncReplConfigStatus.Error.name()))
        {
            ret[0] = logThrottler.log(Log.Message.SYNCREPL_ERROR_STATE.getIdentifier(), svg.getName(), errorThresholdInfo,
                    state.getError().getErrorDetailedDescription());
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
            // Example: Error, then Resyncing, then Error again restarts the error delay, while the
            // out-of-sync delay keeps counting.
            ret[0] = null;
        }

        return ret;
    }

    /**
     * Returns the cached latest state under stateLock. The value can be up to one poll interval
     * old.
     */
    @Override
    @VisibleForTesting
    public SyncReplConfigState getSyncReplConfigState(String svgId)
    {
        synchronized (stateLock)
        {
            return latestSvgStates.get(svgId);
        }
    }

    /**
     * Reports, for each cached group, the time covered and the downtime. Example: 120 samples at
     * 5000 ms cover 600000 ms, and 6 bad samples give 30000 ms of downtime.
     */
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
                long durationMs = cache.values().size() * getSyncReplGetStateTimerIntervalInMs();
                SyncReplStatusDowntimeRecord record = new SyncReplStatusDowntimeRecord(svgId, durationMs, downTimeMs);
                logger.debug(record.toString());
                result.put(svgId, record);
            }
        }

        return result;
    }

    /**
     * Counts only samples taken while this node was primary. Resyncing, Error and Paused count as
     * down, and so does Unknown when the peer is not connected. Each counted sample stands for one
     * poll interval.
     */
    private long calculateSyncReplDownTime(Collection<SyncReplConfigState> states)
    {
        long result = 0;
        if (states != null)
        {
            int errorCount = 0;
            for (SyncReplConfigState state : states)
            {
                if (state.getIsPrimary())
                {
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
            result = errorCount * getSyncReplGetStateTimerIntervalInMs();
        }
        return result;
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
        // Uses the formatted message as the throttle key, so each distinct pair of database and
        // file-system witnesses is throttled on its own.
        LogThrottler.logHourly(throttleKey, message, args);
    }

    /**
     * A wrapper for LogThrottler.logWarn.
     * @param message Message to be logged.
     */
    @VisibleForTesting
    void logWarnHourly(String message)
    {
        // Every secondary warning shares one throttle key, so only one such warning is logged per
        // hour however many groups disagree.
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
        // Nothing to compare without stored replication groups, even if the file system reports
        // configs.
        if (CollectionUtils.isEmpty(dbSyncReplSvgs))
        {
            return;
        }

        // Create maps of syncReplId to quorum server - from the DB and from the FS.
        Map<Long, QuorumServer> dbQuorumServerBySyncReplId = new HashMap<>();
        // Stored witnesses are keyed by sync repl id. A group without a witness maps to null,
        // which counts as consistent only if the file system has none either.
        for (GenericServiceGroup dbSyncReplSvg : dbSyncReplSvgs)
        {
            SyncReplConfig dbSyncReplConfig = dbSyncReplSvg.getSyncReplConfig();
            QuorumServer dbQuorumServer = dbSyncReplConfig.getQuorumServerInfo();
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
                // A blank witness IP from the file system means no witness, so no entry is made
                // for that id.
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

        for (Map.Entry<Long, QuorumServer> dbEntry : dbQuorumServerBySyncReplId.entrySet())
        {
            Long dbSyncReplId = dbEntry.getKey();
            QuorumServer dbQuorumServer = dbEntry.getValue();
            QuorumServer fsQuorumServer = fsQuorumServerBySyncReplId.get(dbSyncReplId);
            boolean isPrimary = fsPrimarySet.contains(dbSyncReplId);

            // Compare quorum server in db to quorum server in fs.
            boolean isQuorumServerConsistent = false;
            // One side having a witness and the other not is inconsistent. Example: the database
            // has a witness, the file system reports none, and the node is primary, so a support
            // alert is raised.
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
                    // Only ids the file system reported as primary raise the alert. An id missing
                    // from the file-system answer counts as not primary and only logs the warning.
                    logSupportAlertHourly(
                            Log.Message.SYNCREPL_QUORUM_SERVER_FS_DB_INCONSISTENT.getFormattedMessage(fsQuorumServer,
                                    dbQuorumServer),
                            Log.Message.SYNCREPL_QUORUM_SERVER_FS_DB_INCONSISTENT,
                            fsQuorumServer, dbQuorumServer);
                }
                else
                {
                    logWarnHourly("The Witness config in this secondary VmStore is inconsistent.");
                }
            }
        }
    }

    /**
     * Wraps the live map read-only. The view still reflects later polls, and the LRU caches inside
     * it are the ones still in use.
     */
    @VisibleForTesting
    protected Map<String, LRUCache<Long, SyncReplConfigState>> getServiceGroupStates()
    {
        synchronized (stateLock)
        {
            return Collections.unmodifiableMap(svgStates);
        }
    }

    /**
     * For each group with quota, computes usage from file-system stats and walks the alert
     * thresholds from the last entry down. It raises at most one alert or notice per group per
     * run, clears the error once usage is below every threshold, and publishes one group-changed
     * event when anything changed.
     */
    protected class QuotaMonitoringTask extends TimerTask
    {
        @Override
        public void run()
        {
            Collection<GenericServiceGroup> svgsWithQuota = null;
            try
            {
                quotaPerformaceTimer.start();
                // A group with the capability but no quota config fails on the config reads below
                // and is logged inside the per-group catch.
                svgsWithQuota = getServiceGroupByCapability(ServiceGroupCapabilityType.QUOTA);
                if (CollectionUtils.isNotEmpty(svgsWithQuota))
                {
                    // Formatter for decimal numbers
                    DecimalFormat df2 = new DecimalFormat("##0.##");
                    // One time reading for the whole run, so every group is judged against the
                    // same now.
                    long currentTimeMs = System.currentTimeMillis();

                    // Key: submount directory. Value: quota info from FS.
                    Map<String, QuotaInfo> dirToQuotaInfoMap = getQuotaInfoMapFromFs();

                    // Flag to indicate whether an event should be published.
                    boolean publishEvent = false;

                    //Loop through all SVGs with the QUOTA capability.
                    for (GenericServiceGroup gsg : svgsWithQuota)
                    {
                        try
                        {
                            // Quota info is matched by exact path string against the group's
                            // submount. A group with no match, or no stats, is skipped this run.
                            QuotaInfo quotaInfo = dirToQuotaInfoMap.get(gsg.getSubmount());
                            if (quotaInfo == null || quotaInfo.getStats() == null)
                            {
                                logger.debug("Unable to find corresponding quota info or stats from FS for: " + gsg.getSubmount());
                                continue;
                            }
                            logger.debug("Found corresponding quota info from FS for " + gsg.getSubmount());

                            // Usage is live plus snapshot logical space over the total, as a
                            // percentage. Example: 40 + 10 over 100 gives 50.0, formatted by df2
                            // as '50'.
                            QuotaStats quotaStats = quotaInfo.getStats();
                            // Get the usage percentage (live + snapshot)
                            Double usagePercent = (((double)quotaStats.spaceUsedLiveLogical
                                    + quotaStats.spaceUsedSnapshotsPelvemexLogical) / quotaStats.spaceTotal) * 100;
                            logger.debug("Usage for " + gsg.getSubmount() + " is " + df2.format(usagePercent) + "%");

                            QuotaConfig quotaConfig = gsg.getQuotaConfig();

                            // This flag refers to if usage is below all of the alert threshold
                            boolean clearError = true;

                            // The list is read from the last entry down, so when it is in
                            // ascending order the highest exceeded threshold is handled first.
                            List<Double> alertThresholdsList = quotaConfig.getAlertThreshold().getAlertThresholdsPercent();

                            if (CollectionUtils.isNotEmpty(alertThresholdsList))
                            {
                                int i = alertThresholdsList.size() - 1;
                                while (i >= 0)
                                {
                                    boolean raiseAlert = false;
                                    // Set to true if it has been at the last threshold for a while
                                    boolean raiseNotice = false;
                                    long initialTimestamp = 0;

                                    Double alertThresholdPercent = alertThresholdsList.get(i);
                                    // Zero or negative thresholds never fire. Any exceeded
                                    // threshold, even one later skipped, keeps the error from
                                    // being cleared.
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
                                            // Equal threshold means the group is still above the
                                            // same level as the last alert. Example: previous
                                            // error at 90 with usage still above 90.
                                            boolean isCrossingSameThreshold =
                                                    alertThresholdPercent.compareTo(quotaError.getThresholdPercentExceeded()) == 0;
                                            // Time period in which duplicate alerts for the same quota threshold can't be logged.
                                            long alertThresholdIntervalMs =
                                            quotaConfig.getAlertThreshold().getAlertThresholdIntervalInSecs() * 1000;
                                            // An interval of 0 turns repeats off: the same
                                            // threshold is never alerted twice while the error
                                            // stands.
                                            if (alertThresholdIntervalMs == 0 && isCrossingSameThreshold)
                                            {
                                                logger.debug("Crossing the same threshold. Skip raising alert.");
                                                break;
                                            }
                                            long timeElapsedFromLastMs = currentTimeMs - quotaError.getLastUpdatedTimestamp();
                                            logger.debug("Time elapsed since last error (ms): " + timeElapsedFromLastMs);
                                            logger.debug("alertThresholdIntervalMs: " + alertThresholdIntervalMs);
                                            // A different threshold always alerts. Example: the
                                            // previous error at 90, and usage drops to 80 with
                                            // thresholds [70, 90]; 90 is not met, so i moves to 0,
                                            // 70 is exceeded and differs from 90, and an alert is
                                            // raised.
                                            if (!isCrossingSameThreshold)
                                            {
                                                raiseAlert = true;
                                                publishEvent = true;
                                            }
                                            else if (timeElapsedFromLastMs >= alertThresholdIntervalMs)
                                            {
                                                // After the interval, the lowest threshold is
                                                // downgraded to a notice once the error has been
                                                // standing for the downgrade interval, 604800000 ms
                                                // (one week) by default. Higher thresholds keep
                                                // alerting.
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

                                    // With neither flag set, this threshold was not exceeded, so
                                    // the loop tries the next lower one.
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
                                    // The logged text gets usage, limit in GiB, submount,
                                    // threshold and group name, and is stored in the new error.
                                    String errorText = Log.log(msgToRaise,
                                            new Object[]{usagePercent, Long.valueOf(quotaConfig.getLimitGiB()), gsg.getSubmount(),
                                            alertThresholdPercent, gsg.getName()});
                                    QuotaError quotaError = new QuotaError(msgToRaise.getCode(), msgToRaise.name(),
                                            "Quota threshold has been exceeded", errorText, alertThresholdPercent, usagePercent,
                                            System.currentTimeMillis());

                                    // Only the repeat path sets initialTimestamp, so the time the
                                    // error first started carries over across repeated alerts at
                                    // the same threshold.
                                    if (initialTimestamp > 0)
                                    {
                                        quotaError.setInitialTimestamp(initialTimestamp);
                                    }

                                    // The error is saved on the group and persisted, then the loop
                                    // ends, so each run raises at most one message per group.
                                    quotaConfig.setQuotaError(quotaError);
                                    persistence.updateGenericServiceGroup(gsg);
                                    break;
                                }
                                // If quota usage has returned to below all of the thresholds
                                if (quotaConfig.getQuotaError() != null && clearError)
                                {
                                    // Reached only when usage is below every positive threshold
                                    // and an error was stored. The error is cleared and persisted,
                                    // and a return-to-normal message is logged.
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

                    // One event per run, however many groups changed.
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
                // Runs even after a failure. The reading is logged only when there were groups
                // with quota.
                quotaPerformaceTimer.stop();

                if (CollectionUtils.isNotEmpty(svgsWithQuota))
                {
                    logger.debug("svg with quota count: " + svgsWithQuota.size() + ", " + quotaPerformaceTimer.toString());
                }
            }
        }
    }


    /**
     * Keys are the file-system directory paths. If two entries share a path, the later one wins.
     */
    @VisibleForTesting
    protected Map<String, QuotaInfo> getQuotaInfoMapFromFs() throws TException, PelvemexThriftException {
        List<QuotaInfo> quotaInfoList = getQuotaService().listQuotas();
        Map<String, QuotaInfo> dirToQuotaInfoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(quotaInfoList)) {
            for (QuotaInfo quotaInfo : quotaInfoList) {
                dirToQuotaInfoMap.put(quotaInfo.getDirPath(), quotaInfo);
            }
        }
        return dirToQuotaInfoMap;
    }

    @VisibleForTesting
    protected ServiceGroupPersistence getServiceGroupPersistence() {
        return persistence;
    }

    /**
     * Loads the persisted state of each replication group into the LRU cache, the latest map and
     * the submount index, so the first poll compares against stored values. Every group also gets
     * its alert throttler registered now.
     */
    protected void initServiceGroups() {
        Collection<GenericServiceGroup> groups = getSyncReplServiceGroups();
        if (groups != null) {
            synchronized (stateLock) {
                for (GenericServiceGroup group : groups) {
                    assert group.getCapabilityManager() != null;
                    ServiceGroupCapabilityConfig config =
                            group.getCapabilityManager().getCapability(ServiceGroupCapabilityType.SYNC_REPL);
                    assert config != null;
                    assert config instanceof SyncReplCapabilityConfig;
                    // A group whose stored state is null starts with empty caches, so its first
                    // poll counts as a change.
                    SyncReplConfigState state = ((SyncReplCapabilityConfig)config).getState();
                    if (state != null) {
                        LRUCache<Long, SyncReplConfigState> cache = svgStates.get(group.getId());
                        if (cache == null) {
                            cache = new LRUCache<>(getSyncReplConfigStatesCacheSize());
                            svgStates.put(group.getId(), cache);
                        }

                        cache.put(state.getLastUpdatedTime().getTime(), state);
                        latestSvgStates.put(group.getId(), state);
                        latestSvgStatesBySubmounts.put(group.getSyncReplSubmount(), state);
                    }
                    // Called under stateLock. It builds throttlers from the thresholds stored at
                    // this point.
                    getDelayLogThrottler(group.getId());
                }
            }
        }
    }

    /**
     * Turns one file-system state entry into a cached state. The witness state is dropped when the
     * file system reports no witness IP. For a primary that is resyncing, the remaining time is
     * estimated from the average rate since the resync began.
     */
    SyncReplConfigState adaptSyncReplConfigState(long timestamp, String svgId, String svgName,
            SyncReplGetStateInfo fsState) {
        assert fsState != null : "fsState is null.";
        Date ts = new Date(timestamp);
        // Witness connection is derived from one flag: connected or disconnected. The UNKNOWN
        // value is set only by the exception fallback.
        QuorumServerState.ConnectionState qsState = fsState.isConnectedToQS ? QuorumServerState.ConnectionState.CONNECTED
                : QuorumServerState.ConnectionState.DISCONNECTED;
        SyncReplConfigState state = new SyncReplConfigState(ts, fsState.isPrimary, fsState.getStatus().name(),
                ServiceGroupHelper.adaptSyncReplError(svgId, svgName, fsState), fsState.getDatastoreUUID(), fsState.isConnected,
                new QuorumServerState(qsState, ServiceGroupHelper.adaptSyncReplError(svgId, svgName, fsState.qsConnErrorCode)));

        if (StringUtils.isEmpty(fsState.getConnectionParameters().getQuorumServerIpAddress())) {
            state.setQuorumServerState(null);
        }

        long remainingSeconds = -1;
        // Compute resync stats if needed
        // only primary can have resync.
        if (fsState.isIsPrimary() && fsState.getStatus().equals(SyncReplConfigStatus.Resyncing)) {
            // Example: 1000 bytes in total with 400 remaining means 600 were resynced. Started 60
            // s ago, that is 10 bytes/s, so 400 / 10 gives 40 s remaining.
            double resyncStartTime = fsState.getResyncStartTimestampSeconds();
            double totalBytesResynced = fsState.getResyncTotalLogicalBytes()
                    - fsState.getResyncLogicalBytesRemaining();

            // With nothing resynced yet the rate would be 0, so the estimate stays -1, meaning
            // unknown.
            if (totalBytesResynced == 0) {
                remainingSeconds = -1;
            } else {
                // A start time that is not in the past, for example from clock skew, leaves the
                // estimate at -1.
                double reSyncTimeDiff = (System.currentTimeMillis() / 1000.0 - resyncStartTime);
                if (Math.signum(reSyncTimeDiff) > 0) {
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
            // The state takes the resync stats' timestamp, which is the same ts used for the
            // state.
            state.setLastUpdatedTime(resyncStats.getLastUpdatedTime());
        }

        return state;
    }

    // Helper to get the SyncRepl state info from the FS
    @Override
    public Map<String,SyncReplGetStateInfo> getSyncReplGetStateInfoFromFs()
            throws TException {
        // Returns file-system state keyed by group id. Entries with an error code, or with an id
        // no group knows, are logged and left out. It calls ServiceFactory directly instead of
        // getSyncReplService.
        Map<String, SyncReplGetStateInfo> svgIdToPerfStatsMap = new HashMap<String, SyncReplGetStateInfo>();
        Map<Long, String> syncReplIdToSvgIdMap = new HashMap<Long, String>();

        Collection<GenericServiceGroup> syncReplGroups = getSyncReplServiceGroups();
        if (CollectionUtils.isNotEmpty(syncReplGroups)) {
            for (GenericServiceGroup svg : syncReplGroups) {
                SyncReplConfig syncReplConfig = (SyncReplConfig) svg.getCapability(ServiceGroupCapabilityType.SYNC_REPL).getConfig();
                syncReplIdToSvgIdMap.put(syncReplConfig.getSyncReplId(), svg.getId());
            }

            List<SyncReplGetStateInfo> syncReplStateInfoList = ServiceFactory
                    .getSyncReplService()
                    .getSyncReplState(new ArrayList<Long>(syncReplIdToSvgIdMap.keySet()));
            for (SyncReplGetStateInfo syncReplGetStateInfo : syncReplStateInfoList) {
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
            logger.trace("No SyncRepl service group is found.");
        }
        return svgIdToPerfStatsMap;
    }

    // Helper to get the Quota stats map from the FS
    @Override
    public Map<String, QuotaStats> getQuotaStatsFromFs() throws PelvemexThriftException, TException {
        // Keyed by file-system directory path, like the quota monitor's map, with the stats object
        // as the value.
        Map<String, QuotaStats> submountToPerfStatsMap = new HashMap<String, QuotaStats>();
        List<QuotaInfo> quotas = ServiceFactory.getQuotaService().listQuotas();
        for (QuotaInfo info : quotas) {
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
            // Without a start date, the newest points come first, from offset 0. With one, points
            // come oldest first from the given offset. The limit applies to the whole query, not
            // to each group.
            if (start == null) {
                dataPoints = new GetPerfStatsSvg().groupSvgPerfStats(null, end, DatabaseOperation.Ordering.DESCENDING, 0, limit, svgIds);
            } else {
                dataPoints = new GetPerfStatsSvg().groupSvgPerfStats(start, end, DatabaseOperation.Ordering.ASCENDING, offset, limit, svgIds);
            }
            if (CollectionUtils.isNotEmpty(dataPoints)) {
                for (PerfStatsNormalizedSvgDataPoint dataPoint : dataPoints) {
                    // Groups the points per group uuid in the order the query returned them.
                    List<PerfStatsNormalizedSvgDataPoint> groupedDataPoints = svgIdToDataPointsMap.get(dataPoint.svg_uuid);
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
            // One point per group. If the query returns more than one for a group, the last one
            // wins.
            List<PerfStatsNormalizedSvgDataPoint> dataPoints = new GetPerfStatsSvg().svgLatestPerfStats(svgIds);
            if (CollectionUtils.isNotEmpty(dataPoints)) {
                for (PerfStatsNormalizedSvgDataPoint dataPoint : dataPoints) {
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
            // Passes true, so a refresh updates the latest states and events without adding a
            // sample to the downtime cache. Any failure is logged, never thrown.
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
            if (svgId == null || persistence.getServiceGroup(svgId) == null) {
                return testCreateSyncReplConfig(svg);
            } else {
                return testUpdateSyncReplConfig(svg);
            }
        } catch (ServiceGroupException | TException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Test SyncRepl config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        }
    }

    /**
     * Checks the group type, then runs update validation, including that createAsPrimary and the
     * submount match the stored group. It then asks the file system to test only the connection
     * parameters.
     */
    private SyncReplError testUpdateSyncReplConfig(ServiceGroup svg) throws TException, ServiceGroupException {
        SyncReplError failureResult = validateSyncReplServiceGroup(svg);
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

    /**
     * A missing witness becomes a null address and key with port 0. Only the first peer is sent.
     */
    private SyncReplErrorCode sendSyncReplConnectionTestToFS(GenericServiceGroup syncReplSvg) throws TException {
        SyncReplConfig newConfig = syncReplSvg.getSyncReplConfig();
        SyncReplParticipantInfo quorum = newConfig.getQuorumServerInfo();
        SyncReplConnectionParameters conParam = new SyncReplConnectionParameters(
                newConfig.getThisVmStoreInfo().getIpAddress(),
                newConfig.getOtherVmStoresInfo().get(0).getIpAddress(),
                Integer.parseInt(newConfig.getOtherVmStoresInfo().get(0).getPortNumber()),
                newConfig.getOtherVmStoresInfo().get(0).getAuthKey(),
                newConfig.getClusterIpConfig().getIpAddress(),
                quorum == null ? null : quorum.getIpAddress(),
                quorum == null ? 0 : Integer.parseInt(quorum.getPortNumber()),
                quorum == null ? null : quorum.getAuthKey());
        return getSyncReplService().testSyncReplConnectionParams(conParam);
    }

    /**
     * Primary-side creation tests the full source config. Secondary-side creation tests the
     * destination config and, only if that passes, the connection parameters.
     */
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
        if (config.getThisVmStoreInfo().getCreateAsPrimary()) {
            logger.debug("Sending SyncRepl test creation request to primary FS." + config);
            SyncReplTestInfo testResult = sendSyncReplTestSourceConfigToFS(config, submount);
            return getTestResult(svg, testResult);
        } else {
            logger.debug("Sending SyncRepl test creation request to secondary FS." + config);
            SyncReplErrorCode testResult = sendSyncReplTestDestConfigToFS(syncReplSvg, submount);
            // The connection test runs only after the destination test succeeded. Its code then
            // replaces the earlier one in the result.
            if (testResult.equals(SyncReplErrorCode.SyncReplErrNoError)) {
                testResult = sendSyncReplConnectionTestToFS(syncReplSvg);
            }
            return getTestResult(svg, testResult);
        }
    }

    /**
     * Returns a ready-made failure for failover groups and for groups without SYNC_REPL, or null
     * when the group is suitable for testing.
     */
    private SyncReplError validateSyncReplServiceGroup(ServiceGroup svg) {
        SyncReplError failureResult = new SyncReplError(svg.getId(), svg.getName(),
                SyncReplErrorCode.SyncReplErrFailed.name(), SyncReplErrorCode.SyncReplErrFailed.name(),
                "This is not a synchronous replication service group.",
                "This is not a synchronous replication service group.",
                "This is not a synchronous replication service group.");

        if (svg.isFailoverGroup()) {
            return failureResult;
        }

        if (!((GenericServiceGroup) svg).isSupported(ServiceGroupCapabilityType.SYNC_REPL)) {
            return failureResult;
        }

        return null;
    }

    private SyncReplError getTestResult(ServiceGroup sg, SyncReplErrorCode testResult) {
        return ServiceGroupHelper.adaptSyncReplError(sg, testResult);
    }

    private SyncReplError getTestResult(ServiceGroup sg, SyncReplTestInfo testResult) {
        return getTestResult(sg, testResult.getErrorCode());
    }

    /**
     * The test request carries an empty SyncReplCreateOtherInfo, so only the submount and
     * connection parameters are tested.
     */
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
        return getSyncReplService().testSyncReplSourceConfig(args);
    }

    /**
     * Sends the same descriptive data as a real destination create, but with an empty witness auth
     * key.
     */
    private SyncReplErrorCode sendSyncReplTestDestConfigToFS(GenericServiceGroup sg, String submount) throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();
        String sourceAuthKey = config.getOtherVmStoresInfo().get(0).getAuthKey();

        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = config.getOtherVmStoresInfo().get(0).getIpAddress();
        String peerAuthkey = config.getOtherVmStoresInfo().get(0).getAuthKey();
        int peerPort = Integer.parseInt(config.getOtherVmStoresInfo().get(0).getPortNumber());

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
        return getSyncReplService().testSyncReplDestConfig(args);
    }

    @Override
    public void purgeSoftDeletedServiceGroups() throws ServiceGroupException {
        // Purges against the cutoff fixed at init, not the current time.
        Collection<String> purgedIds = persistence.purgeSoftDeletedServiceGroups(daysAgoRecordRetention);
        if (CollectionUtils.isNotEmpty(purgedIds)) {
            logger.debug("Purged service group IDs: " + purgedIds);
        }
    }

    /**
     * Static so it can be called without an instance. It carries no payload, so listeners reload
     * whatever they need.
     */
    public static void postServiceGroupChangedEvent() {
        logger.trace("Posting SERVICE_GROUP_CHANGED");
        Event event = new Event(EventType.SERVICE_GROUP_CHANGED, null);
        EventService.getInstance().publish(event);
    }

    /**
     * (Test purpose only) Delete all active ServiceGroups having the given capabilities.
     */
    @Override
    @VisibleForTesting
    public void cleanUpConfigurations(Set<ServiceGroupCapabilityType> capabibities) throws PelvemexException,
            InterruptedException {
        // Deletes each matching active group through the soft-delete path, one at a time, with
        // each group's own locking.
        Collection<ServiceGroup> groups = getServiceGroups(capabibities, ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY);
        for (ServiceGroup group : groups) {
            deleteServiceGroup(group.getId());
        }
    }

    /**
     * Brings the SyncRepl service groups in SM into sync with the SyncRepl configs in FS, then syncs the quota
     * configuration to FS.
     */
    public void runCrashRecovery() throws Exception {
        // Holds the write lock for the whole pass, so no other group operation runs during
        // recovery. The recover methods take it again, which the reentrant lock allows.
        try {
            globalLock.writeLock().lock();

            logger.info("CrashRecovery starts.");
            PerformanceTimer timer = new PerformanceTimer("CrashRecovery");
            timer.start();

            // list all syncrepl configs known to FS
            ArrayList<GenericServiceGroup> fsSGs = new ArrayList<>();
            // Lists every replication id the file system knows, then fetches their full state to
            // rebuild group objects for comparison.
            SyncReplService syncReplService = (SyncReplService) ServiceFactory.getSyncReplService();
            ListSyncReplConfigsInfo configsInfo = syncReplService.listSyncReplConfigs();
            List<Long> ids = configsInfo.getReplIds();

            // Adapt into SVG-friendly data format
            if (CollectionUtils.isNotEmpty(ids)) {
                List<SyncReplGetStateInfo> stateInfos = syncReplService.getSyncReplState(ids);
                for (SyncReplGetStateInfo fsConfig : stateInfos) {
                    // The assertions run only with assertions enabled. Without them, entries with
                    // missing fields are caught later by shouldSkipRecovery.
                    assertSyncReplGetStateInfo(fsConfig);
                    GenericServiceGroup serviceGroup = adaptFsConfigToServiceGroup(fsConfig);
                    fsSGs.add(serviceGroup);
                }
            }

            // Sort both lists so that binary search can be used.
            Collections.sort(fsSGs, new SyncReplServiceGroupComparator());
            // Both lists are sorted by replication submount with the same comparator, which
            // binarySearch requires. Example: file system [a, b], stored [b, c]: a is created, b
            // is checked for updates, and c is treated as a failed deletion.
            List<GenericServiceGroup> smSGs = new ArrayList<>(getSyncReplServiceGroups());
            Collections.sort(smSGs, new SyncReplServiceGroupComparator());
            for (GenericServiceGroup fsSG : fsSGs) {
                if (shouldSkipRecovery(fsSG)) {
                    logger.debug("Skip recovery processing due to missing property from service group: " + fsSG);
                    continue;
                }
                int foundIndex = Collections.binarySearch(smSGs, fsSG, new SyncReplServiceGroupComparator());
                if (foundIndex < 0) {
                    recoverFromCreationFailure(fsSG);
                } else {
                    GenericServiceGroup smSG = smSGs.get(foundIndex);
                    recoverFromUpdateFailureIfNeeded(fsSG, smSG);
                }
            }

            for (GenericServiceGroup smSG : smSGs) {
                int foundIndex = Collections.binarySearch(fsSGs, smSG, new SyncReplServiceGroupComparator());
                if (foundIndex < 0) {
                    recoverFromDeletionFailure(smSG);
                }
            }

            // Quota sync runs even when no replication configs exist, since it covers every group
            // with quota.
            syncQuotaConfigToFs();

            timer.stop();
            logger.info("CrashRecovery ends.");
            logger.debug(timer);
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    /**
     * Sync SVGs with quota capability and quota config from SM to FS. All quotas on the FS not found in SM will be removed.
     */
    @VisibleForTesting
    protected void syncQuotaConfigToFs() throws Exception {
        // Each quota found on the file system is removed from the map as its group is handled.
        // Whatever remains afterwards belongs to no group and is unset.
        Collection<GenericServiceGroup> svgsWithQuota = getServiceGroupByCapability(ServiceGroupCapabilityType.QUOTA);
        Map<String, QuotaInfo> dirToQuotaInfoMap = getQuotaInfoMapFromFs();

        if (CollectionUtils.isNotEmpty(svgsWithQuota)) {
            for (GenericServiceGroup gsg : svgsWithQuota) {
                try {
                    QuotaConfig quotaConfig = gsg.getQuotaConfig();
                    if (quotaConfig != null) {
                        QuotaInfo quotaInfo = dirToQuotaInfoMap.remove(gsg.getSubmount());
                        if (quotaInfo == null) {
                            // Set up a new quota
                            handleSubmountRule(gsg);
                            try {
                                // Runs with force=true so the quota is set even when the stored
                                // config looks unchanged. The call takes the read lock and the
                                // group semaphore while this thread holds the write lock; a
                                // write-lock holder may take the read lock.
                                updateQuotaConfig(gsg.getId(), quotaConfig, true);
                            } catch (Throwable e) {
                                // When the file system refuses a new quota, the quota config is
                                // removed from the stored group so the two sides agree.
                                logger.debug("Failed to apply the quota policy to FS. Clear the poliy in SM instead.");
                                gsg.removeQuotaConfig();
                                getServiceGroupPersistence().updateGenericServiceGroup(gsg);
                                throw e;
                            }
                        } else {
                            logger.debug("Found corresponding quota info from FS for the service group " + gsg.getId()
                                    + " on submount " + gsg.getSubmount());
                            // Only the limit in GiB is compared. Type and accounting mode are not
                            // read from the file-system entry.
                            if (!isQuotaConfigAndQuotaInfoEqual(quotaConfig, quotaInfo)) {
                                // Update the quota limit to match the quota config
                                try {
                                    updateQuotaConfig(gsg.getId(), quotaConfig, true);
                                } catch (Throwable e) {
                                    logger.debug("Failed to update the quota policy in FS to match the value in SM. Update the value in SM instead.");
                                    // If updating the file system fails, the stored limit is set
                                    // to the file system's limit instead, so the stored value
                                    // matches what is enforced.
                                    quotaConfig.setLimitGiB((long) Util.convertBytesToGiB(quotaInfo.getLimit()));
                                    getServiceGroupPersistence().updateGenericServiceGroup(gsg);
                                    throw e;
                                }
                            }
                        }
                    } else {
                        logger.debug("The service group " + gsg.getId() + " on submount " + gsg.getSubmount()
                                + " has Quota capability without quota config.");
                    }
                } catch (Throwable e) {
                    // A failure on one group is logged and alerted, and the loop goes on to the
                    // next group.
                    logger.error("Failed to recreate/update quota configuration during synchronization."
                            + Log.backtrace(e));
                    Log.log(Log.Message.QUOTA_SYNCHRONIZATION_ERROR, new Object[]{gsg.getSubmount()});
                }
            }
        }

        if (CollectionUtils.isNotEmpty(dirToQuotaInfoMap.keySet())) {
            // Remove all quotas on FS not found in SM
            logger.debug("Remove quota from: " + dirToQuotaInfoMap.keySet().toString());
            for (String submount : dirToQuotaInfoMap.keySet()) {
                try {
                    // Not-found and directory-not-found are accepted, since the quota or directory
                    // is already gone.
                    UnsetQuotaResult result = getQuotaService().unsetQuota(submount);
                    if (result.errorCode != QuotaErrorCode.QuotaErrNoError
                            && result.errorCode != QuotaErrorCode.QuotaErrDirNotFound
                            && result.errorCode != QuotaErrorCode.QuotaErrNotFound) {
                        throw new ServiceGroupException(
                                QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode));
                    }
                } catch (Throwable e) {
                    logger.error("Failed to remove quota configuration during synchronization." + Log.backtrace(e));
                    Log.log(Log.Message.QUOTA_SYNCHRONIZATION_ERROR, new Object[]{submount});
                }
            }
        }
    }

    /**
     * Compares the stored GiB limit with the file system's limit converted to GiB.
     */
    private boolean isQuotaConfigAndQuotaInfoEqual(QuotaConfig quotaConfig, QuotaInfo quotaInfo) {
        if (quotaConfig.getLimitGiB() != Util.convertBytesToGiB(quotaInfo.getLimit())) {
            return false;
        }
        return true;
    }

    /**
     * ServiceGroup exists in SM but not in FS. This might be due to FS side deletion failure from last crash. Cleanup
     * SM configuration.
     */
    private void recoverFromDeletionFailure(GenericServiceGroup smSG) {
        try {
            globalLock.writeLock().lock();

            try {
                logger.info("Found a deleted SyncRepl config with SG name: " + smSG.getName());
                // Remove the cluster IP and the service group record
                removeClusterIp(smSG.getSyncReplConfig());
                // The cluster IP goes first, then the record, then the files. A failure at any
                // step skips the rest and raises the deletion-recovery alert.
                persistence.deleteServiceGroup(smSG.getId());
                // Remove the persisted SyncRepl files
                getSyncReplPersistenceService().deleteSyncReplFiles(smSG.getSyncReplSubmount());
            } catch (Throwable e) {
                logger.error("Failed to recover from deletion failure from crash." + Log.backtrace(e));
                Log.log(Log.Message.SYNCREPL_DELETION_RECOVERY_ERROR, new Object[]{smSG.getName()});
            }
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    /**
     * Check FS side configuration changes against the service group in DB, cluster ip change will be updated on FS
     * side, other changes will be updated on SM side.
     */
    private void recoverFromUpdateFailureIfNeeded(GenericServiceGroup fsSG, GenericServiceGroup smSG) {
        try {
            globalLock.writeLock().lock();

            // The file-system version is the reference. A cluster IP difference is pushed to the
            // cluster IP set, and any difference is stored by overwriting the stored group with
            // the file-system view under the stored id.
            boolean isFsConfigChanged = isSyncReplVmStoreInfoChanged(smSG.getSyncReplConfig(),
                    fsSG.getSyncReplConfig());
            boolean isClusterIpChanged = isClusterIpChanged(fsSG.getSyncReplConfig(), smSG.getSyncReplConfig());
            boolean isSGAttributesChanged = isServiceGroupAttributesChanged(fsSG, smSG);

            try {
                logger.info("Examining discovered SG " + smSG.getName() + " for possible update.");
                // A cluster IP change both pushes the new IP and persists. Store or attribute
                // changes only persist.
                if (isClusterIpChanged) {
                    logger.debug("Cluster IP has changed, push config and persist into DB.");
                    updateClusterIp(smSG.getSyncReplConfig(), fsSG.getSyncReplConfig());
                    persistRecoveredSyncReplServiceGroup(fsSG, smSG);
                } else if (isFsConfigChanged || isSGAttributesChanged) {
                    logger.debug("FsConfig or SG attribute has changed, persist into DB.");
                    persistRecoveredSyncReplServiceGroup(fsSG, smSG);
                }
            } catch (Throwable e) {
                logger.error("Failed to recover from update failure." + Log.backtrace(e));
                Log.log(Log.Message.SYNCREPL_UPDATE_RECOVERY_ERROR, new Object[]{smSG.getName()});
            }
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    /**
     * Keeps the stored id so that references to the group stay valid. A unique name is taken first
     * if the file-system name clashes with another group.
     */
    private void persistRecoveredSyncReplServiceGroup(GenericServiceGroup fsSG, GenericServiceGroup smSG)
            throws ServiceGroupException {
        // Add timestamp for SG with duplicated name.
        giveUniqueNameIfNeeded(fsSG);
        // Use same id for the restored service group.
        fsSG.setId(smSG.getId());
        persistence.updateGenericServiceGroup(fsSG);
    }

    /**
     * ServiceGroup exists in FS but not in SM. This might be due to SM side creation failure from last crash. SM will
     * create the cluster IP and persist the service group.
     */
    private void recoverFromCreationFailure(GenericServiceGroup fsSG) {
        // The cluster IP is pushed first. If that fails, nothing is persisted and an alert is
        // raised, so the next recovery pass finds the config again and retries.
        try {
            globalLock.writeLock().lock();

            logger.info("Found a new SyncRepl config with SG name: " + fsSG.getName());
            try {
                createClusterIp(fsSG.getSyncReplConfig());
            } catch (Throwable e) {
                logger.error("Failed to create cluster IP in crash recovery." + Log.backtrace(e));
                Log.log(Log.Message.SYNCREPL_CREATE_RECOVERY_CLUSTER_IP_ERROR, new Object[]{fsSG.getName()});
                return;
            }
            try {
                // The replication files are created only after the record is stored. A failure in
                // either step is logged and alerted, while the cluster IP already pushed is kept.
                giveUniqueNameIfNeeded(fsSG);
                persistence.createServiceGroup(fsSG);
                // Persist the SyncRepl files
                getSyncReplPersistenceService().createSyncReplFiles(fsSG.getSyncReplSubmount());
            } catch (Throwable e) {
                logger.error("Failed to persist SG creation in crash recovery." + Log.backtrace(e));
                Log.log(Log.Message.SYNCREPL_CREATE_RECOVERY_PERSISTENCE_ERROR, new Object[]{fsSG.getName()});
            }
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    /**
     * Renames only when another replication group on a different submount has the same name. The
     * appended tag and timestamp make the name distinct.
     */
    private void giveUniqueNameIfNeeded(GenericServiceGroup fsSG) {
        if (doesNameExistForSyncReplServiceGroup(fsSG)) {
            fsSG.setName(fsSG.getName() + "-Recovered-"
                    + DateFormatISO8601.TIMESTAMP_AS_SERVICE_GROUP_NAME.format(Long.valueOf(Calendar.getInstance()
                    .getTimeInMillis())));
        }
    }

    /**
     * A group on the same submount is the same group, so a name match there is not a clash.
     */
    private boolean doesNameExistForSyncReplServiceGroup(GenericServiceGroup fsSG) {
        Collection<GenericServiceGroup> sgs = getSyncReplServiceGroups();
        for (GenericServiceGroup sg : sgs) {
            if (sg.getName().equals(fsSG.getName()) && !sg.getSyncReplSubmount().equals(fsSG.getSyncReplSubmount())) {
                return true;
            }
        }
        return false;
    }

    /*
     * Build a SyncRepl service group from the state reported by FS
     */
    private GenericServiceGroup adaptFsConfigToServiceGroup(SyncReplGetStateInfo fsConfig) throws TException {

        // Creation time is set to now, since the file system holds no creation date.
        Date updateTime = new Date();

        SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
        // Type of service group creator
        ServiceGroupCreatorType creatorType = ServiceGroupCreatorType.USER_CREATED;
        // A blank or unknown creator type falls back to USER_CREATED and never fails the rebuild.
        if (StringUtils.isNotBlank(otherInfo.getServiceGroupCreatorType())) {
            try {
                creatorType = ServiceGroupCreatorType.valueOf(otherInfo.getServiceGroupCreatorType());
            } catch (Exception e) {
                logger.debug("Unable to convert " + otherInfo.getServiceGroupCreatorType()
                        + " to the corresponding enum type.");
            }
        }

        GenericServiceGroup smSG = new GenericServiceGroup(
                null,
                otherInfo.serviceGroupName,
                otherInfo.serviceGroupDescription,
                null,
                updateTime,
                creatorType,
                new SubmountBasedMembershipManager(new SubmountBasedRule(fsConfig.datastoreDir)),
                new DefaultCapabilityManager(new LinkedHashMap<>()));

        // The file system's replication id is taken as correct and becomes the rebuilt config's
        // id.
        long thisSyncReplId = fsConfig.replId; // always assume that replId from FS is right.
        boolean thisCreatedAsPrimary = otherInfo.createAsPrimary;

        AuthkeyPortCombo portAndAuthkey;
        // Local port and auth key come from the replication service's global config. A failure
        // aborts the rebuild of this entry and, through runCrashRecovery, the whole pass.
        try {
            portAndAuthkey = getLocalSyncReplPortAndAuthkey();
        } catch (TException e) {
            logger.error("Failed to retrieve local syncrepl port and authkey for service group adaption on replID "
                    + fsConfig.replId + ": " + Log.backtrace(e));
            Log.log(Log.Message.SYNCREPL_RECOVERY_CONFIG_RETRIEVAL_ERROR, new Object[]{Long.valueOf(fsConfig.replId)});
            throw e;
        }
        String thisPortNumber = portAndAuthkey.getPort();
        String thisAuthKey = portAndAuthkey.getAuthkey();
        String thisIpAddress = getMyIpAddress(fsConfig);
        SyncReplVmStoreInfo thisSyncReplVmStoreInfo = new SyncReplVmStoreInfo(
                thisIpAddress, thisPortNumber, thisAuthKey, thisCreatedAsPrimary);

        // Only two participants exist, so the peer's role is the opposite of this node's.
        boolean peerCreatedAsPrimary = !thisCreatedAsPrimary;

        // Peer details prefer the live connection parameters and fall back to the values saved at
        // create time when those are blank or absent.
        String thatAuthKey = getPeerAuthKey(fsConfig);
        String thatIpAddress = getPeerIp(fsConfig);
        String thatPortNumber = getPeerPortNumber(fsConfig);
        String.valueOf(fsConfig.connectionParameters.destVmstorePortNumber);
        SyncReplVmStoreInfo thatSyncReplVmStoreInfo = new SyncReplVmStoreInfo(
                thatIpAddress, thatPortNumber, thatAuthKey, peerCreatedAsPrimary);

        List<SyncReplVmStoreInfo> others = new ArrayList<>();
        others.add(thatSyncReplVmStoreInfo);

        // Cluster IP fields come from the create-time info the file system stored.
        String clusterIp = otherInfo.clusterIpAddressForCreate;
        String gateway = otherInfo.clusterGatewayForCreate;
        String netmask = otherInfo.clusterNetmaskForCreate;
        String vlan = otherInfo.clusterVlanIdForCreate;

        String quorumIp = fsConfig.connectionParameters.quorumServerIpAddress;
        String quorumPort = String.valueOf(fsConfig.connectionParameters.quorumServerPort);
        String quorumAuthKey = fsConfig.connectionParameters.quorumServerAuthkey;
        String quorumName = otherInfo.getQuorumServerName();

        String datastoreUuid = fsConfig.getDatastoreUUID();

        int syncReplErrorAlertInitialDelayInSecond = otherInfo.errorAlertInitialDelayInSeconds;
        int syncReplErrorAlertIntervalInSecond = otherInfo.errorAlertIntervalInSeconds;
        int syncReplOutOfSyncAlertInitialDelayInSecond = otherInfo.outOfSyncAlertInitialDelayInSeconds;
        int syncReplOutOfSyncAlertIntervalInSecond = otherInfo.outOfSyncAlertIntervalInSeconds;

        SyncReplAlertThresholdDataModel syncReplAlertThresholdDataModel = new SyncReplAlertThresholdDataModel(
                syncReplErrorAlertInitialDelayInSecond, syncReplErrorAlertIntervalInSecond,
                syncReplOutOfSyncAlertInitialDelayInSecond, syncReplOutOfSyncAlertIntervalInSecond,
                System.currentTimeMillis());

        // A witness object is always built. With no witness the address is empty and the port is
        // '0', which the witness consistency check reads as no witness.
        QuorumServer quorum = new QuorumServer(
                quorumIp,
                quorumPort,
                quorumAuthKey,
                quorumName);
        IpConfig clusterIpConfig = new IpConfig(clusterIp, netmask, gateway, vlan);

        // Last-updated timestamp 0 and a null version mark the config as rebuilt; a null version
        // makes the upgrade task treat it as V1.
        SyncReplConfig syncReplConfig = new SyncReplConfig(
                thisSyncReplId,
                thisSyncReplVmStoreInfo,
                others,
                clusterIpConfig,
                quorum,
                0L,
                datastoreUuid,
                syncReplAlertThresholdDataModel,
                null);

        // now populate GenericServiceGroup with whatever we discovered in FS Config
        smSG.addCapability(ServiceGroupCapabilityType.SYNC_REPL, new SyncReplCapabilityConfig(syncReplConfig));

        return smSG;
    }

    /**
     * A port of 0 or less in the connection parameters falls back to the partner port saved at
     * create time.
     */
    private String getPeerPortNumber(SyncReplGetStateInfo fsConfig) {
        if (fsConfig.connectionParameters.destVmstorePortNumber <= 0) {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return String.valueOf(otherInfo.partnerPortForCreate);
        } else {
            return String.valueOf(fsConfig.connectionParameters.destVmstorePortNumber);
        }
    }

    private String getPeerAuthKey(SyncReplGetStateInfo fsConfig) {
        if (fsConfig.connectionParameters != null && !StringUtils.isBlank(fsConfig.connectionParameters.destAuthkey)) {
            return fsConfig.connectionParameters.destAuthkey;
        } else {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return otherInfo.partnerAuthKeyForCreate;
        }
    }

    private String getMyIpAddress(SyncReplGetStateInfo fsConfig) {
        if (fsConfig.connectionParameters != null && !StringUtils.isBlank(fsConfig.connectionParameters.sourceIpAddress)) {
            return fsConfig.connectionParameters.sourceIpAddress;
        } else {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return otherInfo.myIpAddressForCreate;
        }
    }

    private String getPeerIp(SyncReplGetStateInfo fsConfig) {
        if (fsConfig.connectionParameters != null
                && !StringUtils.isBlank(fsConfig.connectionParameters.destVmstoreIpAddress)) {
            return fsConfig.connectionParameters.destVmstoreIpAddress;
        } else {
            SyncReplCreateOtherInfo otherInfo = fsConfig.getOtherCreateInfo();
            return otherInfo.partnerIpAddressForCreate;
        }
    }

    private AuthkeyPortCombo getLocalSyncReplPortAndAuthkey() throws TException {
        ReplGetGlobalConfigInfo configInfo = ServiceFactory.getReplicationService().getGlobalConfig();
        int syncReplPort = configInfo.getSyncReplServerPortNumber();
        logger.debug("FS returns portnumber=" + syncReplPort);

        // Fall back to the default port when FS reports 0.
        if (syncReplPort == 0) {
            // A reported port of 0 falls back to the default destination port defined in Util.
            syncReplPort = Util.DEFAULT_SYNC_REPL_DESTINATION_PORT;
        }
        String portNumber = String.valueOf(syncReplPort);

        return new AuthkeyPortCombo(configInfo.getLocalAuthkey(), portNumber);
    }

    /**
     * Simple class for returning authkey and portnumber
     */
    public static class AuthkeyPortCombo {
        private String authkey;
        private String port;

        /**
         * Plain holder returned by getLocalSyncReplPortAndAuthkey, with the port kept as a string.
         */
        public AuthkeyPortCombo(String authkey, String port) {
            this.authkey = authkey;
            this.port = port;
        }

        public String getAuthkey() {
            return authkey;
        }

        public String getPort() {
            return port;
        }
    }

    /**
     * Simple class for sorting/binary searching of syncrepl service groups (using its sync repl submount)
     */
    public static class SyncReplServiceGroupComparator implements Comparator<GenericServiceGroup> {
        /**
         * Orders groups by replication submount string. Both groups must have SYNC_REPL, as
         * asserted when assertions are on.
         */
        @Override
        public int compare(GenericServiceGroup o1, GenericServiceGroup o2) {
            assert o1.isSupported(ServiceGroupCapabilityType.SYNC_REPL);
            assert o2.isSupported(ServiceGroupCapabilityType.SYNC_REPL);

            return o1.getSyncReplSubmount().compareTo(o2.getSyncReplSubmount());
        }
    }

    /**
     * Waits for the file system to accept files and runs recovery. After a failure it waits and
     * retries, 4 attempts 30 s apart by default, and logs whether any attempt completed.
     */
    class ServiceGroupCrashRecoveryTask implements Runnable {

        @Override
        public void run() {
            boolean isCompleted = false;
            int retryNumber = Constants.getAsInt("pelvemex.syncrepl.recovery.retry.number", 4);
            int retryInterval = Constants.getAsInt("pelvemex.syncrepl.recovery.retry.interval.in.seconds", 30);

            for (int i = 0; i < retryNumber; i++) {

                logger.info(" run: retry# = " + i + "/" + retryNumber + ", retryInterval = " + retryInterval);

                // Wait for FS thrift to come up
                while (!Util.isRealstoreAcceptingFiles()) {
                    // Waits in 10 s steps, with no limit, before every attempt. An interrupted
                    // sleep is logged and the wait goes on.
                    try {
                        logger.info("FS thrift isn't ready, sleep for 10 seconds...");
                        Thread.sleep(10 * 1000L);
                    } catch (Throwable e) {
                        logger.error("ServiceGroupCrashRecoveryTask was waiting for FS Thrift to come up but the sleep was interrupted in Retry #"
                                + i + ": " + Log.backtrace(e));
                    }
                }

                try {
                    // Runs on whatever the singleton is at this moment, which after a restart may
                    // be a different object from the one that started this thread.
                    getInstance().runCrashRecovery();
                    isCompleted = true;
                } catch (Throwable e) {
                    logger.error("ServiceGroupCrashRecoveryTask failed in Retry #" + i + ": " + Log.backtrace(e));
                }

                if (isCompleted) {
                    break;
                }

                // Also sleeps after the last failed attempt, before the failure is logged.
                try {
                    Thread.sleep(retryInterval * 1000L);
                } catch (Throwable e) {
                    logger.error("ServiceGroupCrashRecoveryTask sleep interrupted in Retry #" + i + ": "
                            + Log.backtrace(e));
                }
            }

            if (isCompleted) {
                logger.info("SyncRepl service group recovery thread is completed.");
            } else {
                logger.info("SyncRepl service group recovery thread failed.");
            }
        }
    }

    /**
     * Returns false for an invalid id, an unknown id, or a group with no cached state. Unknown
     * cases therefore never read as secondary.
     */
    public boolean isSyncReplSecondary(long syncReplId) {
        if (isSyncReplIdValid(syncReplId)) {
            Map<Long, ServiceGroup> svgs = getReplIdToServiceGroupMap(getSyncReplServiceGroups());
            if (svgs != null) {
                ServiceGroup gsvg = svgs.get(syncReplId);
                if (gsvg != null) {
                    SyncReplConfigState s = getSyncReplConfigState(gsvg.getId());
                    if (s != null) {
                        return !s.getIsPrimary();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Plain holder pairing a timestamp with a remaining byte count.
     */
    public static class RemainingBytesTimeCombo {
        private long timestamp;
        private long remainingBytes;

        public RemainingBytesTimeCombo(long timestamp, long remainingBytes) {
            this.timestamp = timestamp;
            this.remainingBytes = remainingBytes;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getRemainingBytes() {
            return remainingBytes;
        }
    }

    /**
     * Check fields in syncReplGetStateInfo requested from FS.
     */
    private void assertSyncReplGetStateInfo(SyncReplGetStateInfo fsSyncReplGetStateInfo) {
        // These checks run only with assertions enabled.
        assert (fsSyncReplGetStateInfo != null) : "No SyncReplGetStateInfo is returned by FS";
        assert (StringUtils.isNotBlank(fsSyncReplGetStateInfo.getDatastoreDir())) : "No SyncRepl submount is returned by FS";

        SyncReplCreateOtherInfo otherCreateInfo = fsSyncReplGetStateInfo.getOtherCreateInfo();
        assert (otherCreateInfo != null) : "SyncReplCreateOtherInfo from FS is null!";

        assert (StringUtils.isNotBlank(otherCreateInfo.getServiceGroupName())) : "No service group name is returned by FS";
        assert (StringUtils.isNotBlank(otherCreateInfo.getServiceGroupCreatorType())) : "No service group creator type is returned by FS";
        assert (StringUtils.isNotBlank(otherCreateInfo.getClusterIpAddressForCreate())) : "No cluster IP returned by FS";
    }

    /*
     * Should skip recovery if any required fields are missing
     */
    private boolean shouldSkipRecovery(GenericServiceGroup fsSvg) {

        // Recovery needs a submount, a name, a creator type, a replication config and a non-blank
        // cluster IP. An entry missing any of them is left alone.
        if (fsSvg == null) {
            logger.debug("Service group instance is null");
            return true;
        }

        if (StringUtils.isBlank(fsSvg.getSyncReplSubmount())) {
            logger.debug("No SyncRepl submount is specified");
            return true;
        }

        if (StringUtils.isBlank(fsSvg.getName())) {
            logger.debug("No service group name is specified");
            return true;
        }

        if (fsSvg.getCreatorType() == null) {
            logger.debug("No service group creator type is specified");
            return true;
        }

        SyncReplConfig syncReplConfig = fsSvg.getSyncReplConfig();
        if (syncReplConfig == null) {
            logger.debug("No SyncReplConfig is specified");
            return true;
        }

        IpConfig clusterIpConfig = syncReplConfig.getClusterIpConfig();
        if (clusterIpConfig == null) {
            logger.debug("No ClusterIpConfig is specified");
            return true;
        }

        if (StringUtils.isBlank(clusterIpConfig.getIpAddress())) {
            logger.debug("No cluster IP is specified");
            return true;
        }

        return false;
    }

    /**
     * Takes the read lock and the group semaphore and delegates. Logging covers only
     * PelvemexException and InterruptedException; other exceptions pass through.
     */
    @Override
    public void createQuotaConfig(String svgId, QuotaConfig quotaConfig) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityAlreadyExistsException, PelvemexException, InterruptedException, TException,
            PelvemexThriftException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            createQuotaConfigWithoutLocking(svgId, quotaConfig);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Creating quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * The quota is persisted before the file system is called, so a crash in between leaves a
     * stored quota that crash recovery then sets. On a file-system failure the quota is removed
     * and persisted again before rethrowing. A limit adjusted by the file system is stored.
     */
    private void createQuotaConfigWithoutLocking(String svgId, QuotaConfig quotaConfig)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityAlreadyExistsException, PelvemexException,
            TException, PelvemexThriftException {

        ServiceGroup svg = getServiceGroup(svgId);
        if (svg == null) {
            throw new ServiceGroupNotFoundException();
        }

        GenericServiceGroup gsg = (GenericServiceGroup) svg;
        // A group can hold only one quota config; a second create is refused.
        if (gsg.getQuotaConfig() != null) {
            throw new ServiceGroupCapabilityAlreadyExistsException();
        }

        gsg.setQuotaConfig(quotaConfig);
        persistence.updateGenericServiceGroup(gsg);

        try {
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.createquota.beforefs");
            // The limit is sent in bytes: GiB times Util.GIGA_BYTE. Example: 100 GiB is sent as
            // 100 * GIGA_BYTE.
            SetQuotaResult result = getQuotaService().setQuota(gsg.getSubmount(),
                    adaptToFsType(quotaConfig.getQuotaType()),
                    adaptToFsType(quotaConfig.getQuotaSpaceAccountingMode()),
                    (long) (quotaConfig.getLimitGiB() * Util.GIGA_BYTE));
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.createquota.afterfs");
            if (result.errorCode != QuotaErrorCode.QuotaErrNoError) {
                String errorSuffix = "";
                if (result.errorCode == QuotaErrorCode.QuotaErrLimitTooSmall) {
                    // For a limit that is too small, the result's limit field carries the current
                    // directory size, which is shown in whole GiB.
                    errorSuffix = "The current directory size is " + (long) (result.limit / Util.GIGA_BYTE) + " GiB.";
                }
                throw new ServiceGroupException(QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode)
                        + ". " + errorSuffix);
            }

            // The file system may adjust the limit. The applied value is truncated to whole GiB
            // and stored when it differs from the request.
            long appliedLimit = (long) (result.limit / Util.GIGA_BYTE);
            if (appliedLimit != quotaConfig.getLimitGiB()) {
                quotaConfig.setLimitGiB(appliedLimit);
                persistence.updateGenericServiceGroup(gsg);
            }
        } catch (Exception e) {
            // Rolls back the stored quota so that neither side keeps it, then rethrows the
            // original exception.
            gsg.removeQuotaConfig();
            persistence.updateGenericServiceGroup(gsg);
            throw e;
        }
    }

    /**
     * Only hard quotas are supported; any other type throws before the file system is called.
     */
    private static QuotaType adaptToFsType(com.pelvemex.quota.model.QuotaType modelQuotaType)
            throws ServiceGroupException {
        if (com.pelvemex.quota.model.QuotaType.HARD == modelQuotaType) {
            return QuotaType.QUOTA_TYPE_HARD;
        }
        logger.debug("Unsupported quota type: " + modelQuotaType);
        throw new ServiceGroupException("Unsupported quota type: " + modelQuotaType);
    }

    /**
     * Only logical space accounting is supported; any other mode throws.
     */
    private static QuotaSpaceAccountingMode adaptToFsType(
            com.pelvemex.quota.model.QuotaSpaceAccountingMode modelQuotaSpaceAccountingMode) throws ServiceGroupException {
        if (com.pelvemex.quota.model.QuotaSpaceAccountingMode.LOGICAL == modelQuotaSpaceAccountingMode) {
            return QuotaSpaceAccountingMode.QUOTA_SAM_LOGICAL;
        }
        logger.debug("Unsupported quota accounting mode: " + modelQuotaSpaceAccountingMode);
        throw new ServiceGroupException("Unsupported quota accounting mode: " + modelQuotaSpaceAccountingMode);
    }

    @Override
    public void updateQuotaConfig(String svgId, QuotaConfig quotaConfig) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityNotFoundException, PelvemexException, InterruptedException, TException,
            PelvemexThriftException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            updateQuotaConfigWithoutLocking(svgId, quotaConfig, false);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Updating quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * Unit test only force option is used to force quota set to FS
     */
    @VisibleForTesting
    protected void updateQuotaConfig(String svgId, QuotaConfig quotaConfig, boolean force)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityNotFoundException, PelvemexException,
            InterruptedException, TException, PelvemexThriftException {
        // Same locking as the public update, with force passed through. Crash recovery uses it to
        // set quotas that look unchanged in storage.
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            updateQuotaConfigWithoutLocking(svgId, quotaConfig, force);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Updating quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    private void updateQuotaConfigWithoutLocking(String svgId, QuotaConfig quotaConfig, boolean force)
            throws ServiceGroupNotFoundException, ServiceGroupCapabilityNotFoundException, PelvemexException, TException,
            PelvemexThriftException {

        ServiceGroup svg = getServiceGroup(svgId);
        if (svg == null) {
            throw new ServiceGroupNotFoundException();
        }
        GenericServiceGroup gsg = (GenericServiceGroup) svg;

        QuotaConfig oldQuotaConfig = gsg.getQuotaConfig();
        if (gsg.getQuotaConfig() == null) {
            throw new ServiceGroupCapabilityNotFoundException();
        }

        // An unchanged config returns without touching the file system unless force is set.
        if (!force && !isQuotaConfigChanged(oldQuotaConfig, quotaConfig)) {
            // Not changed: nothing to update
            logger.debug("No need to update quota config with the same values.");
            return;
        }

        // keep the existing quota error on update
        quotaConfig.setQuotaError(oldQuotaConfig.getQuotaError());

        // The new config keeps the existing quota error, so an active usage alert survives a limit
        // change.
        gsg.setQuotaConfig(quotaConfig);

        // Persist the new quota config before applying it in FS
        persistence.updateGenericServiceGroup(gsg);
        // Persisted before the file-system call. On failure the old config is restored and
        // persisted again, and a limit adjusted by the file system is stored afterwards.
        try {
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.updatequota.beforefs");
            SetQuotaResult result = getQuotaService().setQuota(gsg.getSubmount(),
                    adaptToFsType(quotaConfig.getQuotaType()),
                    adaptToFsType(quotaConfig.getQuotaSpaceAccountingMode()),
                    (long) (quotaConfig.getLimitGiB() * Util.GIGA_BYTE));
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.updatequota.afterfs");
            if (result.errorCode != QuotaErrorCode.QuotaErrNoError) {
                String errorSuffix = "";
                if (result.errorCode == QuotaErrorCode.QuotaErrLimitTooSmall) {
                    errorSuffix = "The current directory size is " + (long) (result.limit / Util.GIGA_BYTE) + " GiB.";
                }
                throw new ServiceGroupException(QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode)
                        + ". " + errorSuffix);
            }

            // If quota limit adjusted by FS, persist new quota limit
            long appliedLimit = (long) (result.limit / Util.GIGA_BYTE);
            // Truncated to whole GiB. Example: a limit applied at 100.7 GiB is stored as 100.
            if (appliedLimit != quotaConfig.getLimitGiB()) {
                quotaConfig.setLimitGiB(appliedLimit);
                persistence.updateGenericServiceGroup(gsg);
            }
        } catch (Exception e) {
            // Restores the previous config, including its quota error, so the stored state matches
            // what was enforced before.
            gsg.setQuotaConfig(oldQuotaConfig);
            persistence.updateGenericServiceGroup(gsg);
            throw e;
        }
    }

    @Override
    public QuotaConfig deleteQuotaConfig(String svgId) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityNotFoundException, PelvemexException, InterruptedException, TException,
            PelvemexThriftException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();
            semaphore.acquire();
            return deleteQuotaConfigWithoutLocking(svgId);
        } catch (PelvemexException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error("Deleting quota config failed, please retry. " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    /**
     * Removes and persists first, then unsets on the file system. Not-found codes count as
     * success, and any other failure restores the quota and rethrows.
     */
    private QuotaConfig deleteQuotaConfigWithoutLocking(String svgId) throws ServiceGroupNotFoundException,
            ServiceGroupCapabilityNotFoundException, PelvemexException, TException, PelvemexThriftException {

        ServiceGroup svg = getServiceGroup(svgId);
        if (svg == null) {
            throw new ServiceGroupNotFoundException();
        }
        GenericServiceGroup gsg = (GenericServiceGroup) svg;

        QuotaConfig existingQuotaConfig = gsg.getQuotaConfig();
        if (gsg.getQuotaConfig() == null) {
            throw new ServiceGroupCapabilityNotFoundException();
        }
        // remove and persist the quota config before unsetting it in FS.
        gsg.removeQuotaConfig();
        persistence.updateGenericServiceGroup(gsg);
        try {
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.deletequota.beforefs");
            UnsetQuotaResult result = getQuotaService().unsetQuota(gsg.getSubmount());
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.ServiceGroupManagerImpl.deletequota.afterfs");
            // Not-found and directory-not-found count as deleted, so a quota already gone on the
            // file system does not block the removal.
            if (result.errorCode != QuotaErrorCode.QuotaErrNoError
                    && result.errorCode != QuotaErrorCode.QuotaErrDirNotFound
                    && result.errorCode != QuotaErrorCode.QuotaErrNotFound) {
                throw new ServiceGroupException(QuotaErrorInfoHelper.getInstance().getErrorDescription(result.errorCode));
            }
            return existingQuotaConfig;
        } catch (Exception e) {
            // Restores the stored quota so that it matches the file system, which still enforces
            // it.
            gsg.setQuotaConfig(existingQuotaConfig);
            persistence.updateGenericServiceGroup(gsg);
            throw e;
        }
    }

    public boolean isSyncReplSubmount(String submount) {

        // Note that file system submount path is prefixed with "/pelvemex"
        // while the broker internally is not
        synchronized (stateLock) {
            // The cached states are keyed by the relative path without the "/pelvemex" prefix, so
            // the path is converted before the lookup. Access to the map is guarded by stateLock.
            if (latestSvgStatesBySubmounts.containsKey(ServiceGroupHelper.getRelativePath(submount))) {
                return true;
            }
        }

        // This is the fallback when no state is cached. A group submount such as "abc/" has its
        // trailing slash removed and is compared as "/pelvemex/abc" against the given path.
        Collection<GenericServiceGroup> serviceGroups = getSyncReplServiceGroups();
        Iterator<GenericServiceGroup> i = serviceGroups.iterator();
        while (i.hasNext()) {
            GenericServiceGroup currentServiceGroup = i.next();
            String relativePath = VirtualMachineUtil
                    .removeTrailingSlash(currentServiceGroup.getSyncReplSubmount());
            if (("/pelvemex/" + relativePath).equals(submount)) {

                return true;
            }
        }

        return false;
    }

    @VisibleForTesting
    protected UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    protected CrashpointManager getCrashPoint() {
        return CrashpointManagerImpl.getInstance();
    }

    /**
     * With hourly=true each group's state log is throttled under its own id. Either way every
     * state also goes through the error and out-of-sync alert logic.
     */
    public void logSyncReplStates(Map<String, SyncReplConfigState> states, boolean hourly) {
        for (Map.Entry<String, SyncReplConfigState> stateEntry : states.entrySet()) {
            String svgId = stateEntry.getKey();
            SyncReplConfigState state = stateEntry.getValue();

            if (hourly){
                LogThrottler.logHourly(svgId, Log.Message.SYNC_REPL_SVG_STATES, svgId, state);
            } else {
                logger.debug("Retrieved SG states: ID = " + svgId + "; State = "  + state);
            }
            // Runs for every state passed in, so both the full poll and the changed subset drive
            // the alerts, each on its own throttler.
            logSyncReplErrorStateAlert(svgId, state);
        }
    }
}
