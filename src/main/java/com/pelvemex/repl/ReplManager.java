package com.pelvemex.repl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.EncryptionKeyInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBackupScheduleInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ReplicationServiceMultiplexor;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.AwsCloudContext;
import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.CloudReplDestinationInfo;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetStatsInfo;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplSnapInfo;
import com.pelvemex.ipc.generated.CloudReplSnapshotAttributes;
import com.pelvemex.ipc.generated.CloudReplStatusInfo;
import com.pelvemex.ipc.generated.CloudReplTestDestinationRequest;
import com.pelvemex.ipc.generated.CloudStorageCredentials;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetDestinationInfo;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.ReplGetStatsInfo;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.ipc.generated.ReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.ReplSrcAuthenticationInfo;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.ipc.generated.S3CloneCloudContext;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.job.JobService;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplErrorHandler.ReplErrorRecord;
import com.pelvemex.repl.common.CommonReplConfigInfo;
import com.pelvemex.repl.common.CommonReplDestinationInfo;
import com.pelvemex.repl.common.CommonReplDestinationListInfo;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.common.CommonReplErrorFullInfo;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.repl.common.CommonReplGetStatsInfo;
import com.pelvemex.repl.common.CommonReplGetStatusOnly;
import com.pelvemex.repl.common.CommonReplListVmConfigsInfo;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.repl.model.AwsReplLinkInfo;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.repl.model.CloudReplLinkDestinationInfo;
import com.pelvemex.repl.model.CloudReplLinkEncryptionKeyInfo;
import com.pelvemex.repl.model.S3ReplLinkInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.snapshot.model.SnapshotReplicateRequest;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.util.VmNotFoundException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.synthetic.ReplSyntheticVmPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.thrift.TException;
import org.quartz.SchedulerException;
import static com.pelvemex.api.rest.v310.ErrorCodes.CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST;
import static com.pelvemex.snapshot.CloudReplException.CloudReplExceptionType.FS_CONNECTION_ERROR;
import static com.pelvemex.snapshot.CloudReplException.CloudReplExceptionType.INVALID_DATA;
import static com.pelvemex.snapshot.CloudReplException.CloudReplExceptionType.RUNTIME_ERROR;
import static com.pelvemex.util.Log.Message.CLOUD_SNAPSHOT_REPLICATE_REQUEST_FAILED;
import static com.pelvemex.util.Log.Message.CLOUD_SNAPSHOT_REPLICATE_REQUEST_SUCCESS;
import static com.pelvemex.util.Log.Message.REFRESH_MIGRATION_FAILED;

/**
 * Singleton facade over the replication links, VM replication configurations and the filesystem
 * pause and resume calls. The link maps are guarded by cacheLock, while the pause, resume and auth
 * key setters synchronize on the instance, so the two locks are independent.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    public static final String SERVICE_NAME = "ReplManagerService";

    /**
     * Defaults to 4 when the property is not set.
     */
    public static final int MAX_OUTGOING_REPLICATION_PER_VM = Constants.getAsInt(
            "pelvemex.repl.max.outgoing.per.vm", 4);

    /**
     * Upper bound checked in checkOutgoingVmConfigLimit for cloud outgoing configs per VM.
     */
    public static final int MAX_OUTGOING_CLOUD_REPLICATION_PER_VM = Constants.getAsInt(
            "pelvemex.repl.max.outgoing.cloud.per.vm", 4);

    public static final long INVALID_DEST_ID = -1;

    /**
     * 1L << 24 = 16,777,216.
     */
    protected static final long COMPACT_LIMIT = 1L << 24;
    protected static final int REPL_LINK_FILES_LIMIT = 2;
    protected static final int REPL_CONFIG_FILES_LIMIT = 2;
    /**
     * Default 1440 minutes, that is 24 hours.
     */
    protected static final long MIGRATION_CONFIG_RETENTION_TIME_IN_MIN
        = Constants.getAsLong("pelvemex.migration.config.retention.time.in.minutes", 1440L);

    /**
     * Default 120 minutes, that is 2 hours.
     */
    protected static final long MIGRATION_CONFIG_INCOMING_CLEANUP_INTERVAL_IN_MIN
        = Constants.getAsLong("pelvemex.migration.config.incoming.cleanup.interval.in.minutes", 120L);

    protected static final String FS_NOT_RUNNING_MSG = "File System is not running. Modification operation is not allowed.";
    protected static final String REPL_DEST_ADDR_POINTS_TO_SELF_MSG = "Replication destination is invalid. System can not replicate to itself.";

    /**
     * Holds -1 until cleanupOrphanedReplicationConfigurations loads it from Constants. It is not
     * final, so the stored value is used for every later pass.
     */
    static long ORPHAN_REPL_PURGE_TIME_MS = -1;

    static int FILESYSTEM_IGNORE_PORT_NUMBER = 0;

    protected static PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("repl");

    /**
     * Singleton
     */
    protected static ReplManager instance;
    /**
     * These are static, so the single-pass guard is shared by all instances.
     */
    static AtomicBoolean systemReplConfigThreadRunning = new AtomicBoolean(false);

    /**
     * Checked before each push of a system-wide request, so a newer system setting stops an older
     * batch partway. It is static, so every instance shares it.
     */
    static AtomicBoolean systemReplicationSettingChanged = new AtomicBoolean(false);

    // It keeps all the persistent objects
    protected PersistenceService persistence = PersistenceService.getInstance();

    // throttle and schedule
    protected ReplThrottleManager replThrottleMgr = ReplThrottleManager.getInstance();

    // Singleton error handler for replication
    protected ReplErrorHandler errorHandler = ReplErrorHandler.getInstance();

    /**
     * Guards repLinks, migrationLinks and cloudReplLinks, and the check-then-refresh of
     * replLinkCacheReady.
     */
    protected final Object cacheLock = new Object();

    /**
     *  Will be non-null in a test to synchronize with a point in the loop, before calling pushReplVmConfig().
     */
    @VisibleForTesting
    Object testSyncVmReplConfigBeforePushLock;

    //
    // In-memory cache of replication and migration links, guarded by cacheLock.
    //
    protected Map<String, ReplLink> repLinks = new HashMap<>();
    protected Map<String, ReplLink> migrationLinks = new HashMap<>();
    protected Map<String, ReplLink> cloudReplLinks = new HashMap<>();

    // System default virtual machine ID (identifying the Virtual Machine that owns the system default replication settings)
    protected static final String SYSTEM_DEFAULT_VMID = "SYSTEM-DEFAULT-REPL-CONFIG";

    // outgoingReplVmConfigs keeps valid mappings between VM uuid and ReplVmConfiguration.
    // One VM can have multiple outBoundConfigs.
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs
        = HashMultimap.<String, ReplVmConfiguration>create();

    // incomingReplVmConfigs keeps valid mappings between the VM id (on the server)
    //  and ReplVmConfiguration (metadata only).
    protected Map<String, ReplVmConfiguration> incomingReplVmConfigs = new HashMap<>();
    protected Multimap<String, ReplVmConfiguration> incomingCloudRestoreVmConfigs
        = HashMultimap.<String, ReplVmConfiguration>create();
    /**
     * Volatile so counts can be read without taking cacheLock. They are not updated atomically
     * with the maps.
     */
    protected volatile int outgoingReplVmConfigsCount;
    protected volatile int incomingReplVmConfigsCount;

    // oneshotReplVmConfigs keeps the one-shot replication configurations.
    protected Map<String, ReplVmConfiguration> oneshotReplVmConfigs = new HashMap<>();

    /**
     *  Current set of all outgoing ReplVmConfiguration objects of migration VMs
     *  Note: This does not contain replication configurations for non-migration VMs.
     */
    protected Map<String, Map<String, ReplVmConfiguration>> outgoingMigrationVmConfigs = new HashMap<>();

    AtomicBoolean ready = new AtomicBoolean();
    AtomicBoolean inProgress = new AtomicBoolean();

    /**
     * False while the link maps are being rebuilt or after a failed reload.
     */
    AtomicBoolean replLinkCacheReady = new AtomicBoolean();

    private static final int MAX_REPL_CONFIG_SYNC_OBJECTS = 500;

    Timer refreshMigratonTimer = null;
    Timer replManagerRefreshTimer = null;

    PerformanceTimer syncPerfTimer = new PerformanceTimer("repl-sync-with-fs");
    PerformanceTimer loadReplLinkTimer = new PerformanceTimer("repl-load-repl-link-json");
    PerformanceTimer loadReplVmConfigTimer = new PerformanceTimer("repl-load-repl-vm-config-json");
    PerformanceTimer refreshMigrationPerfTimer = new PerformanceTimer("refresh-migration");

    protected static final String MaxOutgoingPerVmLogKeyAsync = "MaxOutgoingPerVmLogKeyAsync";
    protected static final String MaxOutgoingPerVmLogKeyCloud = "MaxOutgoingPerVmLogKeyCloud";

    /**
     * The size and null checks in replaceIdsForReplGetStateInfoObjects run only when assertions
     * are enabled for this class.
     */
    private static final boolean $assertionsOff = !ReplManager.class.desiredAssertionStatus();

    // Per-VM outgoing limit messages are logged at most once a day.
    static {
        LogThrottler.register(MaxOutgoingPerVmLogKeyAsync, LogInterval.DAY);
        LogThrottler.register(MaxOutgoingPerVmLogKeyCloud, LogInterval.DAY);
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first callers all get one
     * object. Once it is set, it is never reset here.
     */
    public static ReplManager getInstance() {
        synchronized(ReplManager.class) {
            if (instance == null) {
                instance = new ReplManager();
            }
        }
        return instance;
    }


    public ServiceGroupManager getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    public HypervisorMultiplexorManager getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    public ReplicationServiceMultiplexor getReplicationServiceMultiplexor() {
        return ReplicationServiceMultiplexor.getInstance();
    }

    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    public void onFeatureActivation() {

        try {
            tLogger.info("onFeatureActivation is called.");
            // Resume runs only once the manager is ready. Otherwise nothing is resumed, and the
            // user-visible log only records a filesystem error.
            if (isReady()) {
                // Outgoing is resumed first. A failure there skips resuming incoming, and the
                // exception is logged rather than propagated.
                pauseOutgoing(false);
                pauseIncoming(false);
            } else {
                tLogger.info("onFeatureActivation is skipped because ReplManager is not ready yet.");
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "");
            }
        } catch (Exception ex) {
            tLogger.error("Error starting replication after license was added:" + ex.toString());
            Log.log(Log.Message.LICENSE_ON_FEATURE_ACTIVATION_ERROR_NOTIFICATION, "asynchronous replication");
        }
    }

    public void onFeatureActivationForCloud() {

        try {
            tLogger.info("onFeatureActivation for CLDC is called.");
            if (isReady()) {
                // A failure resuming outgoing cloud skips incoming cloud, and it is not rethrown.
                pauseOutgoingCloud(false);
                pauseIncomingCloud(false);
            } else {
                tLogger.info("onFeatureActivation for CLDC is skipped because ReplManager is not ready yet.");
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "");
            }
        } catch (Exception ex) {
            tLogger.error("Error starting replication after CLDC license was added:" + ex.toString());
            Log.log(Log.Message.LICENSE_ON_FEATURE_ACTIVATION_ERROR_NOTIFICATION, "cloud replication");
        }
    }


    public String getDestinationDisplay(ReplVmConfiguration replVmConfig) {
        String retval = "";
        if (replVmConfig == null) {
            return retval;
        }
        // Held across the lookup so the link ids and the link maps are read as one consistent
        // view.
        synchronized (cacheLock) {
            String[] linkIds = replVmConfig.getReplLinks();
            if (linkIds == null || linkIds.length == 0) {
                return retval;
            }
            // Return the first result if there are multiple dest.
            retval = getDestinationDisplay(linkIds[0]);
            if (retval == null) {
                return "";
            }
            return retval;
        }
    }

    public String getDestinationDisplay(String id) {
        ReplLink replLink = findReplLink(id);
        // Returns null, not "", for an unknown id. The config-based overload maps that to "".
        if (replLink == null) {
            return null;
        }

        String displayName = "";
        if (replLink.isCloudDestination()) {
            // Cloud links fall back from the label to the repository id, then to "" when there is
            // no cloud destination.
            displayName = StringUtils.isNotBlank(replLink.getLabel()) ?
                    replLink.getLabel() : replLink.getCloudReplLinkDestination() != null ?
                    replLink.getCloudReplLinkDestination().getRepoId() : "";
        } else {
            // Async links fall back to the destination IP, which may itself be null.
            displayName = StringUtils.isNotBlank(replLink.getLabel()) ?
                    replLink.getLabel() : replLink.getDestinationIp();
        }
        return displayName;
    }

    public ReplLink findReplLink(final String id) {
        if (id == null) {
           return null;
        }
        ReplLink link = null;
        // Async links are checked before cloud links, so if an id exists in both maps the async
        // link is returned.
        synchronized (cacheLock) {
            link = repLinks.get(id);

            if (link == null) {
                link = cloudReplLinks.get(id);
            }
        }
        return link;
    }

    public ReplLink findReplLinkByName(final String name) {
        if (name == null) {
            return null;
        }
        // The lock is reentrant, so the nested locking inside getAllReplLinks() is allowed. The
        // first match in comparator order wins when labels repeat. Links with a null label never
        // match.
        synchronized (cacheLock) {
            Collection<ReplLink> links = getAllReplLinks();
            for (ReplLink link : links) {
                if (link.getLabel() != null && link.getLabel().equals(name)) {
                    return link;
                }
            }
            return null;
        }
    }

    public ReplLink findReplLinkByReplDestId(final long destId) {
        // Returns the first link in comparator order with that id. A destId of INVALID_DEST_ID is
        // matched like any other value.
        synchronized (cacheLock) {
            Collection<ReplLink> links = getAllReplLinks();
            for (ReplLink link : links) {
                if (link.getReplDestId() == destId) {
                    return link;
                }
            }
            return null;
        }
    }

    /**
     * Get all repl links (async and cloud repl links).
     */
    public Collection<ReplLink> getAllReplLinks() {
        // The async and cloud lists are taken under two separate lock acquisitions, so a change
        // between them can be seen in only one. The merged list is re-sorted so both kinds
        // interleave by the comparator.
        List<ReplLink> result = new ArrayList<>();
        result.addAll(getAsyncReplLinks());
        result.addAll(getCloudReplLinks());
        Collections.sort(result, new ReplLinkComparator());
        return Collections.unmodifiableList(result);
    }

    /**
     * Get async repl links.
     */
    public Collection<ReplLink> getAsyncReplLinks() {
        synchronized (cacheLock) {
            // The cache is filled lazily on first read, under cacheLock, so readers never see a
            // half-loaded map.
            if (!replLinkCacheReady.get()) {
                refreshReplLinkCache();
            }
            List<ReplLink> result = new ArrayList<>();
            for (Map.Entry<String, ReplLink> set : repLinks.entrySet()) {
                // Callers get clones, so changing a returned link does not change the cached
                // entry.
                result.add((ReplLink) set.getValue().clone());
            }
            Collections.sort(result, new ReplLinkComparator());
            return Collections.unmodifiableList(result);
        }
    }

    public ReplicationType getDestinationReplicationType(String replLinkId) {
        // Returns null when no link has this id, not a default type.
        ReplLink replLnk = findReplLink(replLinkId);
        if (replLnk != null) {
            if (replLnk.isCloudDestination()) {
                return ReplicationType.CLOUD;
            } else {
                return ReplicationType.ASYNC;
            }
        }
        return null;
    }

    /**
     * Get cloud repl links.
     */
    public Collection<ReplLink> getCloudReplLinks() {
        synchronized (cacheLock) {
            if (!replLinkCacheReady.get()) {
                refreshReplLinkCache();
            }
            List<ReplLink> result = new ArrayList<>();
            for (Map.Entry<String, ReplLink> set : cloudReplLinks.entrySet()) {
                result.add((ReplLink) set.getValue().clone());
            }
            Collections.sort(result, new ReplLinkComparator());
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Get all replication links that have given hostname or IP
     */
    public Collection<ReplLink> getReplLinksByDestinationIp(String destinationIp) {
        Collection<ReplLink> repLinks = getAllReplLinks();
        List<ReplLink> result = new ArrayList<>();

        for (ReplLink replLink : repLinks) {
            String hostnameOrIp = replLink.getDestinationIp();

            // Links without a destination address are skipped before any name lookup.
            if (Strings.isNullOrEmpty(hostnameOrIp)) {
                continue;
            }

            // The cheap exact, case-sensitive match is tried first. Resolution below runs only
            // when it fails.
            if (hostnameOrIp.equals(destinationIp)) {
                result.add(replLink);
                continue;
            }

            try {
                // IPv6 compatible as it matches both address and hostname against supplied parameter
                InetAddress addr = InetAddress.getByName(hostnameOrIp);
                String hostAddress = (addr != null && addr.getHostAddress() != null) ? addr.getHostAddress() : "";
                String hostName = (addr != null && addr.getHostName() != null) ? addr.getHostName() : "";
                // A link matches if either the resolved address or the host name equals the
                // argument, ignoring case. A null argument never matches.
                if (hostAddress.equalsIgnoreCase(destinationIp)
                        || hostName.equalsIgnoreCase(destinationIp)) {

                    // Create the proper display string
                    String resolvedHostIp = hostAddress;
                    if (hostName.equalsIgnoreCase(destinationIp)) {
                        resolvedHostIp = hostName;
                    }

                    Log.log(Log.Message.REPL_RESOLVED_ADDRESS_INFO, resolvedHostIp, hostnameOrIp);

                    result.add(replLink);

                }

            } catch (Exception e) {
                // A name that cannot be resolved just drops that link from the result. The error
                // is logged at most hourly per the throttler.
                LogThrottler.logHourly(Log.Message.REPL_ADDRESS_RESOLVE_ERROR, hostnameOrIp, destinationIp);
            }
        }

        return Collections.unmodifiableList(result);

    }


    public ReplGetGlobalConfigInfo getGlobalConfig() throws PelvemexException {
        try {
            // Any Throwable from the IPC layer is turned into a PelvemexException. The cause is only
            // logged at debug level.
            return getReplicationServiceMultiplexor().getGlobalConfig();
        } catch (Throwable t) {
            tLogger.debug("Failed to get global repl config. Message: " + t.toString());
            throw new PelvemexException("Failed to get global replication configuration.");
        }
    }

    /**
     * Pause all replication operations of a type.
     */
    public synchronized void pauseAllReplicationAysncOnly() throws com.pelvemex.util.PelvemexException {
        // Incoming is paused before outgoing. If pausing incoming fails, outgoing is never
        // attempted and is left running.
        try {
            pauseIncoming(true);
            pauseOutgoing(true);
        } catch (PelvemexException e) {
            throw new AsyncReplPauseException(e);
        }
    }

    /**
     * Ask the filesystem to pause or resume outgoing replication.
     */
    public synchronized void pauseOutgoing(boolean pause) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        try {
            tLogger.info("pauseOutgoing, new value: " + pause);

            ReplGetGlobalConfigInfo globalInfo = getGlobalConfig();

            // If already in the right state, just return
            if (globalInfo.outgoingReplicationEnabled == !pause) {
                tLogger.info("pauseOutgoing, already in that state, return");
                return;
            }

            // Call filesystem to set the outgoing pause/resume state.
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().replPauseOutgoing(pause);
            if (!errorCode.isNoError()) {
                tLogger.debug("pause outgoing errorCode: " + errorCode.toString());
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + "outgoing failed: " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
                throw new PelvemexException("Failed to " + pauseResume + " outgoing replication: " + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
            }
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + " outgoing failed: " + Log.backtrace(t));
            throw new PelvemexException("Failed to " + pauseResume + " outgoing replication.");
        }
    }

    /**
     * Ask the filesystem to pause or resume incoming replication.
     */
    public synchronized void pauseIncoming(boolean pause) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        try {
            tLogger.info("pause incoming, new value: " + pause);
            ReplGetGlobalConfigInfo globalInfo = getGlobalConfig();

            // If already in the right state, just return
            if (globalInfo.incomingReplicationEnabled == !pause) {
                tLogger.info("pauseIncoming, already in that state, return");
                return;
            }

            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().replPauseIncoming(pause);
            if (!errorCode.isNoError()) {
                tLogger.debug("pauseIncomming errorCode: " + errorCode.toString());
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + " incoming failed: " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
                throw new PelvemexException("Failed to " + pauseResume + " incoming replication: " + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
            }
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + " incoming failed: " + Log.backtrace(t));
            throw new PelvemexException("Failed to " + pauseResume + " incoming replication.");
        }
    }

    /**
     * Pause all replication operations of a type.
     */
    public synchronized void pauseAllReplicationCloudOnly() throws com.pelvemex.util.PelvemexException {
        // Same order as the async variant: if incoming fails, outgoing cloud is left untouched.
        try {
            pauseIncomingCloud(true);
            pauseOutgoingCloud(true);
        } catch (PelvemexException e) {
            throw new CloudReplPauseException(e);
        }
    }

    /**
     * Ask the filesystem to pause or resume outgoing cloud replication.
     */
    public synchronized void pauseOutgoingCloud(boolean pause) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        try {
            tLogger.info("pauseOutgoing cloud, new value: " + pause);

            // Call filesystem to set the outgoing pause/resume state.
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().replPauseOutgoingCloud(pause);
            if (!errorCode.isNoError()) {
                tLogger.debug("pause cloud outgoing errorCode: " + errorCode.toString());
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + "outgoing cloud failed: " + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD));
                throw new PelvemexException("Failed to " + pauseResume + " outgoing cloud replication: " + getErrorCodeMessage(errorCode, true, ReplicationType.CLOUD));
            }
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + " outgoing cloud failed: " + Log.backtrace(t));
            throw new PelvemexException("Failed to " + pauseResume + " outgoing cloud replication.");
        }
    }

    /**
     * Ask the filesystem to pause or resume incoming cloud replication.
     */
    public synchronized void pauseIncomingCloud(boolean pause) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        try {
            tLogger.info("pause cloud incoming, new value: " + pause);

            // Always calls the filesystem. No current-state check is done for cloud incoming.
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().replPauseIncomingCloud(pause);
            if (!errorCode.isNoError()) {
                tLogger.debug("pauseIncomming cloud errorCode: " + errorCode.toString());
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + " incoming cloud failed: " + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD));
                throw new PelvemexException("Failed to " + pauseResume + " incoming cloud replication: " + getErrorCodeMessage(errorCode, true, ReplicationType.CLOUD));
            }
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, pauseResume + " incoming cloud failed: " + Log.backtrace(t));
            throw new PelvemexException("Failed to " + pauseResume + " incoming cloud replication.");
        }
    }

    /**
     * Get replication cloud Incoming pause status from filesystem
     */
    public boolean getReplPauseIncomingCloudStatus() throws com.pelvemex.util.PelvemexException {
        try {
            // Any failure is reported as CloudReplPauseException rather than returning a default
            // status.
            return getReplicationServiceMultiplexor().replPauseIncomingCloudStatus();
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "fetching status for incoming cloud replication failed: " + Log.backtrace(t));
            throw new CloudReplPauseException("Failed to fetch the status for incoming cloud replication from filesystem.");
        }
    }

    /**
     * Get replication cloud Outgoing pause status from filesystem
     */
    public boolean getReplPauseOutgoingCloudStatus() throws com.pelvemex.util.PelvemexException {
        try {
            return getReplicationServiceMultiplexor().replPauseOutgoingCloudStatus();
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "fetching status for outgoing cloud replication failed: " + Log.backtrace(t));
            throw new CloudReplPauseException("Failed to fetch the status for outgoing cloud replication from filesystem.");
        }
    }

    /**
     * Returns the local authentication key.
     *
     * @throws PelvemexException
     *             indicating a failure to return the local authentication key
     */
    public String getLocalAuthKey() throws PelvemexException {
        try {
            // This goes straight to ServiceFactory, not through
            // getReplicationServiceMultiplexor(), so overriding that getter does not affect this
            // call.
            return ServiceFactory.getReplicationService().getLocalAuthkey();
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to get local replication authentication key: " +
                    Log.backtrace(t));
            throw new PelvemexException("Failed to get authentication key.");
        }
    }

    /**
     * Sets the local authentication key.
     *
     * @throws PelvemexException
     *             indicating a failure to set the local authentication key
     */
    public synchronized void setLocalAuthKey(String key) throws PelvemexException {
        try {
            tLogger.debug("setLocalAuthKey is called.");
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().setAsyncLocalAuthkey(key);
            if (!errorCode.isNoError()) {
                tLogger.debug("setLocalAuthKey errorCode: " + errorCode.toString());
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to set local replication authentication key: " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
                throw new PelvemexException("Failed to set authentication key: "
                        + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
            }
            // The last-updated time is recorded only after the filesystem reports no error. A
            // failed set leaves the timestamp unchanged.
            GlobalVar.setReplPassphrasePortLastupdatedTimeInMs(System.currentTimeMillis());
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to set local replication authentication key: " + Log.backtrace(t));
            throw new PelvemexException("Failed to set local replication authentication key.");
        }
    }

    public synchronized void setVaaiOffloadReplInfo(VAAIOffloadReplInfo replInfo) throws PelvemexException {
        if (replInfo == null) {
            throw new PelvemexException("VAAIOffloadReplInfo argument is null.");
        }
        ReplErrorCode errorCode = null;
        try {
            List<ReplSrcAuthenticationInfo> replSrcAuthInfoList = new ArrayList<ReplSrcAuthenticationInfo>();
            // One authentication entry is wrapped in a list, and the port is narrowed to int for
            // the IPC structure.
            ReplSrcAuthenticationInfo replSrcAuthInfo = new ReplSrcAuthenticationInfo(replInfo.getIps(), replInfo.getAuthKey(),
                    (int) (replInfo.getPort()), replInfo.getPreferredIp());
            replSrcAuthInfoList.add(replSrcAuthInfo);
            errorCode = getReplicationService().beginRemoteOffloadAndSetAuthInfo(replSrcAuthInfoList);
        } catch (Throwable t) {
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to set remote offload authentication information: " + Log.backtrace(t) });
            throw new PelvemexException("Failed to set remote offload authentication information.");
        }

        // Any code other than ReplErrNoError is a failure. The logged text and the exception text
        // are built with different flag values.
        if (!ReplErrorCode.ReplErrNoError.equals(errorCode)) {
            tLogger.debug("beginRemoteOffloadAndSetAuthInfo errorCode: " + errorCode.toString());
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to set remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), false, ReplicationType.ASYNC) });
            throw new PelvemexException("Failed to set remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), true, ReplicationType.ASYNC));
        }
    }

    public synchronized void deleteVaaiOffloadReplInfo(List<String> ipAddresses) throws PelvemexException {
        // Both null and an empty list are rejected before the service is called.
        if (CollectionUtils.isEmpty(ipAddresses)) {
            throw new PelvemexException("IP addresses argument is null or empty.");
        }
        ReplErrorCode errorCode = null;
        try {
            errorCode = getReplicationService().endRemoteOffload(ipAddresses);
        } catch (Throwable t) {
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to clear remote offload authentication information: " + Log.backtrace(t) });
            throw new PelvemexException("Failed to set remote offload authentication information.");
        }

        if (!ReplErrorCode.ReplErrNoError.equals(errorCode)) {
            tLogger.debug("endRemoteOffload errorCode: " + errorCode.toString());
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to clear remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), false, ReplicationType.ASYNC) });
            throw new PelvemexException("Failed to clear remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), true, ReplicationType.ASYNC));
        }
    }

    public synchronized void setServerPortNumber(int serverPortNumber) throws PelvemexException {
        try {
            tLogger.debug("setServerPortNumber");
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().setAsyncServerPortNumber(serverPortNumber);
            if (errorCode.isNoError()) {
                // The last-updated time is recorded only when the port change succeeded.
                GlobalVar.setReplPassphrasePortLastupdatedTimeInMs(System.currentTimeMillis());
            } else {
                tLogger.debug("setServerPortNumber errorCode: " + errorCode.toString());
                Log.log(Message.REPL_FILESYSTEM_ERROR,
                        new Object[] { "Failed to set local listening server port: " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC) });
                throw new PelvemexException("Failed to set listening port: " + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
            }

        } catch (Throwable t) {
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to set local listening server port: " + Log.backtrace(t) });
            throw new PelvemexException("Failed to set local listening server port.");
        }
    }

    public ReplLink createReplLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith) throws PelvemexException {
        // Plain replication links carry smFlags 0.
        return createReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith, 0);
    }

    /**
     * Create a new migration ReplLink object with the above params.
     *
     * @param String
     *            label
     * @param String
     *            sourceIp
     * @param String
     *            destinationIp
     * @param int
     *            destinationPort
     * @param String
     *            destinationAuthKey
     * @param Boolean
     *            enableThrottle
     * @param String
     *            startTime
     * @param String
     *            endTime
     * @param long
     *            peakBandwidth
     * @param long
     *            nonPeakBandwith
     * @return ReplLink
     * @throws PelvemexException
     */
    public ReplLink createMigrationLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith) throws PelvemexException {
        return createReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith,
                ReplSmFlagsHelper.MIGRATION_FLAGS);
    }

    public ReplLink createRemoteOdxLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith) throws PelvemexException {
        return createReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith,
                ReplSmFlagsHelper.REMOTE_ODX_FLAGS);
    }

    /**
     * Shared path for plain, migration and remote ODX links, which differ only in smFlags. The
     * order is: file system running check, null check, destination check outside cacheLock, then
     * count, throttle and label checks and the push, all under cacheLock. Any hostname lookup
     * therefore runs without holding cacheLock.
     */
    private ReplLink createReplLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith, long smFlags) throws PelvemexException {

        if (isFileSystemRunning() == false) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }
        // Every null argument is listed, for example "label, destinationAuthKey", so one error
        // names all of them.
        if ((label == null) || (sourceIp == null) || (destinationIp == null) || (destinationAuthKey == null)) {
            List<String> nullParams = new ArrayList<String>();
            if (label == null) {
                nullParams.add("label");
            }
            if (sourceIp == null) {
                nullParams.add("sourceIp");
            }
            if (destinationIp == null) {
                nullParams.add("destinationIp");
            }
            if (destinationAuthKey == null) {
                nullParams.add("destinationAuthKey");
            }
            throw new PelvemexException("Failed to create replication link.  The following parameters are null: " + StringUtils.join(nullParams, ", "));
        }

        // Create always has a non-null destination at this point, so the null early return in
        // validateDestinationAddress is not reached from here.
        validateDestinationAddress(destinationIp);

        synchronized (cacheLock) {
            // The count check, the label check and pushReplLink run under the same cacheLock hold,
            // so two concurrent creates cannot both pass the limit or both claim one label.
            validateReplicationCount();
            /**
             * Populate fields common to all ReplLink objects.
             */
            ReplThrottle throttle = null;
            // A caller throttle is kept only when both times are set and both bandwidths are above
            // zero. Otherwise the throttle is disabled with default times and zero bandwidth, and
            // enableThrottle is ignored. For example, peak 100 with non-peak 0 gives a disabled
            // throttle.
            if (startTime != null && endTime != null && peakBandwidth > 0 && nonPeakBandwith > 0) {
                throttle = new ReplThrottle(enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith);
            } else {
                throttle = new ReplThrottle(false, ReplThrottleManager.DEFAULT_START_TIME, ReplThrottleManager.DEFAULT_END_TIME, 0L, 0L);
            }

            ReplLink replLink = new ReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, throttle, smFlags);

            tLogger.debug("Creating ReplLink: " + replLink.toString());

            // The default throttle is validated as well, so invalid default times also block
            // creation.
            if (!replThrottleMgr.validateStartEndTime(replLink.getThrottle())) {
                throw new PelvemexException("Replication throttle contains invalid settings.");
            }

            // The label must be unique before the link is pushed.
            if (!isLabelUnique(replLink.getLabel())) {
                throw new PelvemexException("Replication path with label " + replLink.getLabel() + " already exists.");
            }

            ReplLink toRet = pushReplLink(replLink);
            tLogger.info("Created replLink: " + toRet.toString());
            return toRet;
        }
    }

    /**
     * Validates that the destination address passed in is not local: rejects loopback and this appliance's own IPs.
     * Resolves the name first if it is a hostname rather than an IPv4 address.
     *
     * @param destinationAddress
     * @throws PelvemexException
     */
    protected void validateDestinationAddress(String destinationAddress) throws PelvemexException {
        // A null address returns without validation.
        if (destinationAddress == null) {
            return;
        }
        destinationAddress = destinationAddress.trim();
        // The literal loopback address and localhost are rejected before any lookup.
        if ("127.0.0.1".equalsIgnoreCase(destinationAddress) || "localhost".equalsIgnoreCase(destinationAddress)) {
            throw new PelvemexException("Replication destination is invalid. System can not replicate to itself.");
        }
        List<ArrayList<ApplianceIp>> allIpsList = getAllIpsList();
        // A null list from getAllIpsList skips the appliance IP comparison, so the destination is
        // accepted.
        if (allIpsList == null) {
            tLogger.debug("Cannot validate replication destination as no applicance IPs are returned.");
            return;
        }
        // Any text that is not an IPv4 literal, including an IPv6 literal, goes through
        // resolveHostname. A name that cannot be resolved is accepted without further checks.
        if (!InetAddressUtils.isIPv4Address(destinationAddress)) {
            try {
                destinationAddress = resolveHostname(destinationAddress);
            } catch (UnknownHostException e) {
                tLogger.debug("Cannot validate the replication destination(destinationAddress) as the destinationAddress cannot be resolved.");
                return;
            }
        }
        for (ArrayList<ApplianceIp> ipConfigs : allIpsList) {
            for (ApplianceIp ipConfig : ipConfigs) {
                // The comparison is a case-insensitive string match of the resolved address
                // against each appliance IP in every group.
                if (destinationAddress.equalsIgnoreCase(ipConfig.getIp())) {
                    throw new PelvemexException("Replication destination is invalid. System can not replicate to itself.");
                }
            }
        }
    }

    /**
     * Get all IPs for this appliance
     *
     * @throws PelvemexException
     */
    protected List<ArrayList<ApplianceIp>> getAllIpsList() throws PelvemexException {
        PelvemexSystem pelvemexSystem = new PelvemexSystem();
        List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps();
        // The assertion runs only when assertions are enabled. Callers iterate every group, so a
        // different group count does not change their logic.
        assert (allIpsList.size() == 3) : "Programmer error: expected 3 list of IPs but received: " + allIpsList.size();
        return allIpsList;
    }

    /**
     * Resolves the hostname based on the name server.
     *
     * @param hostname
     * @return
     * @throws UnknownHostException
     */
    protected String resolveHostname(String hostname) throws UnknownHostException {

        // Only the single address returned by getByName is compared against the appliance IPs.
        InetAddress addr = InetAddress.getByName(hostname);
        if (addr == null || addr.getHostAddress() == null) {
            throw new UnknownHostException("Hostname resolution returned empty values.");
        }
        return addr.getHostAddress();
    }

    private boolean validateReplicationCount() throws PelvemexException {
        int replLinkCount = getReplLinkCount() + getMigrationLinkCount();
        // The limit is re-read from the system property on every call and defaults to 64. A
        // non-numeric value throws NumberFormatException. Replication and migration links share
        // the limit, so 40 + 24 existing links block the next create. The method only ever returns
        // true; failure is signalled by the exception.
        int MAX_REPLICATION_PATH_LIMIT = Integer.parseInt(System.getProperty("api.replication.path.limit.max", "64"));
        if (replLinkCount >= MAX_REPLICATION_PATH_LIMIT) {
            Log.log(Message.REPL_PATH_LIMIT_REACHED_ALERT, new Object[] { replLinkCount, MAX_REPLICATION_PATH_LIMIT });
            throw new PelvemexException(String.format(Message.REPL_PATH_LIMIT_REACHED_ALERT.getMessage(), replLinkCount, MAX_REPLICATION_PATH_LIMIT));
        }
        return true;
    }

    public ReplLink removeReplLink(String id) throws PelvemexException {
        // Public removal always deletes the destination from the file system as well.
        return removeReplLinkInternal(id, true);
    }

    private ReplLink removeReplLinkInternal(String id, boolean removeFromFS) throws PelvemexException {

        if (isFileSystemRunning() == false) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }
        if (id == null) {
            throw new PelvemexException("Invalid parameter: id is null.");
        }

        synchronized (cacheLock) {
            // Replication links are searched first, then migration links.
            ReplLink replLink = findReplLink(id);
            /* Fall back to the migration links if the above call returned null */
            if (replLink == null) {
                replLink = findMigrationLink(id);
            }
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: No object found for the id.");
            }
            tLogger.debug("Removing ReplLink: " + replLink.toString());
            // A link already marked deleted is returned unchanged, so repeated removal is a no-op.
            if (replLink.getDeleted() == 1) {
                return replLink;
            }
            // All changes go to a clone, so the cached link keeps deleted == 0 until the file
            // system delete, the schedule removal and persistence have all succeeded.
            ReplLink clone = (ReplLink) replLink.clone();
            clone.setDeleted((byte) 1);

            ReplVmConfiguration config = getSystemDefaultReplVmConfiguration();
            // A link named by an enabled system default replication configuration cannot be
            // removed.
            if (config != null && StringUtils.isNotBlank(config.getReplLink()) && !config.isDisabled() && id.equals(config.getReplLink())) {
                ReplErrorCode errorCode = ReplErrorCode.ReplErrInUse;
                tLogger.debug("Remove ReplLink, errorCode: " + errorCode.toString());
                String message = "Failed to remove replication destination: ReplDestination is in use by SYSTEM DEFAULT Replication.";
                Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message });
                throw new PelvemexException(message);
            }

            // The type selects the wording of the error message for cloud or async destinations.
            ReplicationType type = (clone.isCloudDestination()) ? ReplicationType.CLOUD : ReplicationType.ASYNC;

            if (removeFromFS) {
                try {

                    CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().deleteReplDestination(clone);
                    if (!errorCode.isNoError()) {
                        tLogger.debug("Remove ReplLink from FS, errorCode: " + errorCode.toString());
                        // A destination the file system no longer knows counts as removed, so
                        // removal can be retried after an earlier partial failure.
                        if (errorCode.isErrDestinationNotFound()) {
                            // From the perspective of removal, this is fine
                        } else {
                            String message = "Failed to remove replication destination: ";
                            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + getErrorCodeMessage(errorCode, false, type) });
                            throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, type));
                        }
                    }
                } catch (Throwable t) {
                    String message = "Failed to delete repl destination in the file system.";
                    Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + " Exception: " + t.toString() });
                    throw new PelvemexException(message);
                }

                // The deletion event is published only after the file system delete succeeded, and
                // only when a repository id is present. The assertion above it runs only when
                // assertions are enabled.
                if (type == ReplicationType.CLOUD) {
                    assert StringUtils.isNotBlank(clone.getCloudReplLinkDestination().getRepoId()) : "CLOUD_REPL_LINK_DELETED event must be posted with a cloud repositoryId";
                    if (StringUtils.isNotBlank(clone.getCloudReplLinkDestination().getRepoId())) {
                        tLogger.debug("Posting CLOUD_REPL_LINK_DELETED event");
                        Event event = new Event(EventType.CLOUD_REPL_LINK_DELETED, replLink.getCloudReplLinkDestination().getRepoId());
                        EventService.getInstance().publish(event);
                    }
                }
            }

            // Update this in persistence - we do this only after timer is removed, so that persistence store is not left with
            // this object when we have failed to clear up the
            // timer
            try {
                replThrottleMgr.removeThrottleSchedule(clone);
                clone = persistReplLink(clone);
            } catch (SchedulerException ex) {
                Log.log(Message.REPL_UPDATE_THROTTLE_ERROR, new Object[] { clone.toString() + ". Failed to remove timer. Exception: " + ex.toString() });
                throw new PelvemexException("Failed to remove the object due to throttle schedule" + ex.toString());
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Message.REPL_PERSIST_ERROR, LogInterval.HOUR, clone.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to delete the object due to internal error." + ex.toString());
            } catch (Exception e) {
                throw new PelvemexException("Failed to delete the object due to internal error." + e.toString());
            }

            // Update the caches
            if (replLink.isCloudDestination()) {
                return cloudReplLinks.remove(id);
            }
            ReplLink deleted = repLinks.remove(id);
            if (deleted == null) {
                deleted = migrationLinks.remove(id);
            }
            tLogger.info("Deleted replLink: " + id);
            return clone;
        }
    }

    /**
     * Update the label of an existing ReplLink object.
     * Can modify only the label.
     * @param String id
     * @param String newLabel
     * @return ReplLink
     * @throws PelvemexException
     */
    public ReplLink updateReplLinkLabel(String id, String newLabel) throws PelvemexException {
        if (id == null) {
            throw new PelvemexException("Invalid parameter: id is null.");
        }

        synchronized (cacheLock) {
            // Only findReplLink is consulted here, unlike removal, which also falls back to
            // migration links.
            ReplLink replLink = findReplLink(id);
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: No object found for the id.");
            }
            tLogger.debug("Updating ReplLink label: " + replLink.toString());


            // The label uniqueness check covers only newLabel; the id is not compared.
            if (!isLabelUnique(newLabel)) {
                throw new PelvemexException("Replication path with label " + newLabel + " already exists.");
            }
            replLink.setLabel(newLabel);
            try {
                replLink = persistReplLink(replLink);
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLink.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes due to persistence error.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes due to persistence error." + e.toString());
            }

            return replLink;
        }
    }    
    
    public ReplLink updateReplLinkKeys(String id, String sourceIp, String destinationIp, int destinationPort, String authKey) throws PelvemexException {
        synchronized (cacheLock) {
            ReplLink replLinkPassed = findReplLink(id);
            if (replLinkPassed == null) {
                throw new PelvemexException("No object found.");
            }

            StringBuilder buf = new StringBuilder();

            buf.append("updateReplLinkKeys: ");
            // The file system destination id stays the same; only its parameters are modified.
            long destId = replLinkPassed.getReplDestId();
            // For cloud destinations only the source IP changes; the destinationIp,
            // destinationPort and authKey arguments are ignored.
            if (replLinkPassed.isCloudDestination()) {
                buf.append(", sourceIp: ");
                buf.append(sourceIp);
                tLogger.debug(buf);

                try {
                    // Preserve the original destination parameters, but set the new sourceIp
                    final ReplLink cloneLink = (ReplLink) replLinkPassed.clone();
                    cloneLink.setSourceIp(sourceIp);

                    // The parameters are built from the clone, so the cached link is unchanged if
                    // the file system call throws.
                    CloudReplDestinationParams destParams = this.createCloudDestinationParams(cloneLink);
                    CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().modifyCloudReplDestination(destId, destParams);
                    if (!errorCode.isNoError()) {
                        tLogger.debug("modifyCloudReplDestination errorCode: " + errorCode.toString());
                        String message = "Failed to modify cloud replication destination";
                        message += ": ";
                        Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD) });
                        throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.CLOUD));
                    }
                } catch (Throwable t) {
                    String message = "Failed to change source IP for cloud replication destination in the file system. ";
                    Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + Util.getMessage(t) });
                    throw new PelvemexException(message);
                }
                // The cached link takes the new source IP only after the file system accepted the
                // change. Persisting comes after this.
                replLinkPassed.setSourceIp(sourceIp);

            } else {
                // A new destination gets the same self-replication check as create.
                validateDestinationAddress(destinationIp);

                buf.append(" id: ");
                buf.append(id);
                buf.append(", sourceIp: ");
                buf.append(sourceIp);
                buf.append(", destIp: ");
                buf.append(destinationIp);
                buf.append(", destPort: ");
                buf.append(destinationPort);
                // The auth key is masked so it never reaches the debug log.
                buf.append(", authKey: ***");
                tLogger.debug(buf);
                try {
                    CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().modifyAsyncReplDestination(destId, destinationIp, authKey, sourceIp,
                            destinationPort);
                    if (!errorCode.isNoError()) {
                        tLogger.debug("updateReplLinkKeys errorCode: " + errorCode.toString());
                        String message = "Failed to update replication destination";
                        message += ": ";
                        Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC) });
                        throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
                    }
                } catch (Throwable t) {
                    String message = "Failed to update replication on filesystem.";
                    message = Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + Util.getMessage(t) });
                    throw new PelvemexException(message);
                }
                // The cached fields change only after modifyAsyncReplDestination reports no error.
                replLinkPassed.setSourceIp(sourceIp);
                replLinkPassed.setDestinationIp(destinationIp);
                replLinkPassed.setDestinationAuthKey(authKey);
                replLinkPassed.setDestinationPort(destinationPort);
            }
            try {
                replLinkPassed = persistReplLink(replLinkPassed);
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLinkPassed.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes to JSON-DB.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes to JSON-DB. " + e.toString());
            }
            return replLinkPassed;
        }
    }

    /**
     * Selects which cached collection a lookup by replication id searches.
     */
    public enum ReplVmConfigurationType {
        OUTGOING, INCOMING, ONESHOT_ALL, ONESHOT_OUTGOING, ONESHOT_INCOMING, CLOUD_RESTORE_INCOMING
    }

    public ReplLink updateReplThrottle(String replLinkId, ReplThrottle throttle) throws PelvemexException {
        tLogger.debug("updateReplThrottle, replLinkId:  " + replLinkId + ", " + throttle.toString());

        // Changes are refused while the file system is down because every update has to reach the
        // file system first.
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        if (replLinkId == null) {
            throw new PelvemexException("Invalid parameter: replLinkId is null.");
        }

        // The lookup, the file system call, the schedule change and the persist all run under
        // cacheLock, so two updates to the same link cannot interleave their steps.
        synchronized (cacheLock) {
            ReplLink oldReplLink = findReplLink(replLinkId);
            if (oldReplLink == null) {
                throw new PelvemexException("Invalid parameter: Object is not found.");
            }

            if (!replThrottleMgr.validateStartEndTime(throttle)) {
                throw new PelvemexException("Replication throttle contains invalid settings.");
            }

            oldReplLink.setThrottle(throttle);
            long bandwidth = 0;
            // When the throttle is disabled, 0 is sent to the file system. Otherwise the non-peak
            // bandwidth is used unless the current time falls in the peak window.
            if (oldReplLink.getThrottle().isEnable()) {
                bandwidth = oldReplLink.getThrottle().getNonPeakBandwidth();
                boolean usePeak = replThrottleMgr.checkUsePeakBandwidth(oldReplLink, Calendar.getInstance());
                if (usePeak) {
                    bandwidth = oldReplLink.getThrottle().getPeakBandwidth();
                }
            }

            try {
                long destId = oldReplLink.getReplDestId();
                CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().setAsyncReplDestinationThrottle(destId, (int) bandwidth);
                if (!errorCode.isNoError()) {
                    tLogger.debug("updateReplThrottle errorCode: " + errorCode.toString());
                    String message = "Failed to update replication throttle: ";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
                    throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
                }
            } catch (Throwable t) {
                String message = "Failed to change replication throttle in the file system. ";
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + t.toString());
                throw new PelvemexException(message);
            }

            try {
                if (oldReplLink.getThrottle().isEnable()) {
                    // Remove comes before add so the link ends up with exactly one schedule built
                    // from the new start and end times. A disabled throttle just drops the
                    // schedule.
                    replThrottleMgr.removeThrottleSchedule(oldReplLink);
                    replThrottleMgr.addThrottleSchedule(oldReplLink);
                } else {
                    replThrottleMgr.removeThrottleSchedule(oldReplLink);
                }
            } catch (SchedulerException ex) {
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, oldReplLink.toString() + ". Failed to update timer. Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the replication throttle changes due to persistence error.");
            }

            try {
                // The persisted link is what the caller receives.
                oldReplLink = persistReplLink(oldReplLink);
            } catch (IOException ex) {
                // Persist failures are logged at most once per hour under the "replLink" key, so
                // repeated failures do not flood the log.
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR, oldReplLink.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes due to persistence error.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes due to persistence error. " + e.toString());
            }

            return oldReplLink;
        }
    }

    public ReplLink updateCloudReplDestination(String replLinkId, CloudReplLinkDestination cloudReplLinkDestination)
            throws PelvemexException, com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        if (replLinkId == null) {
            throw new PelvemexException("Invalid parameter: replLinkId is null.");
        }
        if (cloudReplLinkDestination == null) {
            throw new PelvemexException("Invalid parameter: cloudReplLinkDestination is null.");
        }

        tLogger.debug("updateCloudReplDestination, replLinkId:  " + replLinkId + ", " + cloudReplLinkDestination.toString());

        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        synchronized (cacheLock) {
            ReplLink replLink = findReplLink(replLinkId);
            if (replLink == null) {
                throw new PelvemexException("No object found.");
            }

            replLink.getCloudReplLinkDestination().isValidUpdate(cloudReplLinkDestination);
            try {
                long destId = replLink.getReplDestId();
                // The new destination goes to a clone, so the cached link keeps its old
                // destination until the file system accepts the change. It is applied to the
                // cached link only afterwards.
                ReplLink cloneLink = (ReplLink) replLink.clone();
                cloneLink.setCloudReplLinkDestination(cloudReplLinkDestination);
                CloudReplDestinationParams destParams = createCloudDestinationParams(cloneLink);

                CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().modifyCloudReplDestination(destId, destParams);
                if (!errorCode.isNoError()) {
                    tLogger.debug("modifyCloudReplDestination errorCode: " + errorCode.toString());
                    String message = "Failed to modify cloud replication destination: ";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD));
                    throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.CLOUD));
                }
            } catch (Throwable t) {
                String message = "Failed to change cloud replication destination in the file system. ";
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + t.toString());
                throw new PelvemexException(message);
            }

            replLink.setCloudReplLinkDestination(cloudReplLinkDestination);
            try {
                replLink = persistReplLink(replLink);
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLink.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes due to persistence error.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes due to persistence error. " + e.toString());
            }

            return replLink;
        }
    }

    /**
     * Only the file system throttle is changed here. No cached link, schedule or persisted state
     * is touched, and cacheLock is not taken.
     */
    public void setReplThrottle(long replDestId, long throttleVal) throws PelvemexException {
        try {
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().setAsyncReplDestinationThrottle(replDestId, (int) throttleVal);
            if (!errorCode.isNoError()) {
                tLogger.debug("setReplDestinationThrottle errorCode: " + errorCode.toString());
                String message = "Failed to set replication throttle: ";
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, message + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
                throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
            }
        } catch (Exception ex) {
            String message = "Failed to change replication throttle in the file system. ";
            Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, message + ex.toString());
            throw new PelvemexException(message);
        }
    }

    /**
     * Any error code makes this throw, so a returned code always reports no error.
     */
    protected CommonReplErrorCode replPauseDestinationWithLog(long destId, boolean pause, ReplicationType type, String destinationDetail) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        CommonReplErrorCode commonErrorCode = getReplicationServiceMultiplexor().replPauseDestination(destId, pause, type);
        if (!commonErrorCode.isNoError()) {
            tLogger.debug("Pause ReplLink errorCode: " + commonErrorCode.toString());
            tLogger.debug(destinationDetail);
            String message = "Failed to " + pauseResume + " replication destination: ";
            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + getErrorCodeMessage(commonErrorCode, false, type));
            throw new PelvemexException(message + getErrorCodeMessage(commonErrorCode, true, type));
        }
        return commonErrorCode;
    }

    /** Pause or resume replication for the given ReplLink */
    public void pauseReplication(String id, boolean pause) throws PelvemexException {
        String pauseResume = pause ? "pause" : "resume";
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        synchronized (cacheLock) {
            ReplLink replLink = findReplLink(id);
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: Object is not found.");
            }

            tLogger.debug("Pausing ReplLink: " + replLink.getId() + ", new value: " + pause);
            try {
                long destId = replLink.getReplDestId();
                ReplicationType type = ReplicationType.ASYNC;
                boolean failedToPause = false;
                CommonReplErrorCode commonErrorCode = null;
                if (replLink.isCloudDestination()) {
                    type = ReplicationType.CLOUD;
                    CloudReplDestinationInfo cloudConfig = getReplicationServiceMultiplexor().getCloudReplDestination(destId);
                    if (cloudConfig != null) {
                        // if cloudConfig.state == false, the destination is paused.
                        // if pause == false, we need to unpause the destination
                        // make sure these two are different. we can do (a == !b)
                        if (cloudConfig.isEnabled() == !pause) {
                            commonErrorCode = replPauseDestinationWithLog(destId, pause, type, cloudConfig.toString());
                        }
                    } else {
                        // With no cloud config there is no error code, so the failure message
                        // carries no code detail.
                        failedToPause = true;
                    }
                } else {
                    ReplGetDestinationInfo asyncConfig = getReplicationServiceMultiplexor().getAsyncReplDestination(destId);
                    if (ReplErrorCode.ReplErrNoError.equals(asyncConfig.getErrorCode())) {
                        // Same rule as the cloud branch: the call is made only when the
                        // destination's enabled flag does not yet match the request. An enabled
                        // destination with pause == true qualifies, and so does a disabled one
                        // with pause == false.
                        if (asyncConfig.isEnabled() == !pause) {
                            commonErrorCode = replPauseDestinationWithLog(destId, pause, type, Util.toString(asyncConfig));
                        }
                    } else {
                        failedToPause = true;
                        commonErrorCode = new CommonReplErrorCode(asyncConfig.getErrorCode());
                    }
                }
                // This exception is thrown inside the try, so the Throwable handler below catches
                // it and the caller gets that handler's message instead. This message still
                // reaches the log first.
                if (failedToPause) {
                    String message = "Failed to " + pauseResume + " replication destination in the filesystem: ";
                    if (commonErrorCode != null) {
                        message += getErrorCodeMessage(commonErrorCode, false, type);
                    }
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message);
                    throw new PelvemexException(message);
                }
            } catch (Throwable t) {
                String message = "Failed to " + pauseResume + " replication destination in the file system";
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, message + ": " + Log.backtrace(t));
                throw new PelvemexException(message);
            }

            // The state is set and persisted even when the destination was already in the
            // requested state and no file system call was made.
            ReplicationState newState = ReplicationState.RUNNING;
            if (pause) {
                newState = ReplicationState.PAUSED;
            }
            replLink.setState(newState);

            try {
                replLink = persistReplLink(replLink);
            } catch (IOException e) {
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLink.toString() + ": " + Log.backtrace(e));
                throw new PelvemexException("Failed to persist replication '" + pauseResume + "' state.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to persist replication '" + pauseResume + "' state. " + Log.backtrace(e));
            }
        }
    }

    public boolean hasIncomingReplVmConfiguration(String vmId) {
        return findIncomingReplVmConfiguration(vmId) != null;
    }

    public boolean hasOutgoingReplVmConfigurationEnabled(String vmId) {
        Collection<ReplVmConfiguration> configs = findOutgoingReplVmConfigurations(vmId);
        return CollectionUtils.isNotEmpty(configs);
    }

    public ReplVmConfiguration findOutgoingReplVmConfiguration(String vmId) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId);
        return effectiveConfig(config);
    }

    public ReplVmConfiguration findOutgoingReplVmConfiguration(String vmId, String replLinkId) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
        return effectiveConfig(config);
    }

    public Collection<ReplVmConfiguration> findOutgoingReplVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> configs = findAllOutgoingReplVmConfigurationsInDB(vmId);
        Iterator<ReplVmConfiguration> it = configs.iterator();
        while (it.hasNext()) {
            ReplVmConfiguration config = it.next();
            config = effectiveConfig(config);
            // The removal only affects the list copied by findAllOutgoingReplVmConfigurationsInDB,
            // not the cache. Disabled configs are dropped from the result.
            if (config == null) it.remove();
        }
        return configs;
    }

    public ReplVmConfiguration findCustomOutgoingReplVmConfiguration(String vmId) {
        return internalFindCustomOrDefaultOutgoingReplVmConfiguration(vmId, false);
    }

    public ReplVmConfiguration findDefaultOutgoingReplVmConfiguration(String vmId) {
        return internalFindCustomOrDefaultOutgoingReplVmConfiguration(vmId, true);
    }

    private ReplVmConfiguration internalFindCustomOrDefaultOutgoingReplVmConfiguration(String vmId, boolean isSystemDefault) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId);
        if (config == null) {
            return null;
        }

        // Only the first config by creation time is checked. If it does not match the requested
        // default flag, the result is null even when a later config would match.
        if (config.isSystemDefault() == isSystemDefault) {
            return config;
        }
        return null;
    }

    // Returns the first outgoing replication config (disabled or enabled) for
    // this VM id, ordered by file system creation time.
    public ReplVmConfiguration findAllOutgoingReplVmConfigurationInDB(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                // The configs are sorted by file system creation time so that "first" is stable.
                // For example, with configs created at times 5 and 2, the one created at 2 is
                // returned.
                vmConfigs = ReplicationUtils.sortVmReplConfigByFsCreationTime(vmConfigs);
            }
            return CollectionUtils.isNotEmpty(vmConfigs) ? Lists.newArrayList(vmConfigs).get(0) : null;
        }
    }

    public ReplVmConfiguration findFirstAsyncOutgoingReplVmConfigurationInDB(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
            Collection<ReplVmConfiguration> asyncVmConfigs = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                for (ReplVmConfiguration replConfig : vmConfigs) {
                    // Cloud configs are left out, so only async destinations can be returned.
                    if (!replConfig.isCloud()) {
                        asyncVmConfigs.add(replConfig);
                    }
                }
                vmConfigs = ReplicationUtils.sortVmReplConfigByFsCreationTime(asyncVmConfigs);
            }
            return CollectionUtils.isNotEmpty(asyncVmConfigs) ? Lists.newArrayList(asyncVmConfigs).get(0) : null;
        }
    }

    public ReplVmConfiguration findAllOutgoingReplVmConfigurationInDB(String vmInstanceId, String replLinkId) {
        if (vmInstanceId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmInstanceId);
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                // Without a link id only an unambiguous match is returned. One config is returned,
                // but two or more give null rather than an arbitrary pick.
                if (vmConfigs.size() == 1 && replLinkId == null) {
                    return vmConfigs.iterator().next(); // replLinkId is null
                } else if (replLinkId == null) {
                    return null;
                } else {
                    for (ReplVmConfiguration config : vmConfigs) {
                        assert (config != null) : "ReplManager.findAllOutgoingReplVMConfigurationInDB get a Null ReplVmConfiguration for vmId: " + vmInstanceId;
                        if (config != null && replLinkId.equals(config.getReplLink())) {
                            return config;
                        }
                    }
                }
            }
        }
        return null;
    }

    public Collection<ReplVmConfiguration> findAllOutgoingReplVmConfigurationsInDB(String vmId) {
        Collection<ReplVmConfiguration> outgoingConfigs = Lists.newArrayList();
        if (vmId != null) {
            synchronized (cacheLock) {
                // The configs are copied under the lock, so callers can iterate or change the
                // returned list without holding cacheLock.
                outgoingConfigs.addAll(outgoingReplVmConfigs.get(vmId));
            }
        }
        return outgoingConfigs;
    }

    public Collection<ReplVmConfiguration> findAllIncomingCloudRestoreVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> restoreVmConfig = Lists.newArrayList();
        if (vmId != null) {
            synchronized (cacheLock) {
                restoreVmConfig.addAll(incomingCloudRestoreVmConfigs.get(vmId));
            }
        }
        return restoreVmConfig;
    }

    public ReplVmConfiguration findFirstRepVmConfigurationWithErrorsByVmIds(List<String> vmIds) {
        if (CollectionUtils.isEmpty(vmIds)) {
            return null;
        }

        synchronized (cacheLock) {
            for (String vmId : vmIds) {
                // Guava's Multimap.get returns an empty collection, never null, for an unknown VM
                // id, so the inner loop needs no null check.
                Collection<ReplVmConfiguration> replVmConfigs = outgoingReplVmConfigs.get(vmId);
                for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                    // A non-zero error code marks a config with errors. VMs are scanned in list
                    // order, but within one VM the HashMultimap order is unspecified.
                    if (replVmConfig.getErrorCode() != 0) {
                        return replVmConfig;
                    }
                }
            }
        }
        return null;
    }

    public ReplVmConfiguration findFirstEnabledOutgoingReplVmConfigurationInDB(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
            if (CollectionUtils.isNotEmpty(vmConfigs)) {
                // The configs are sorted before scanning, so the earliest-created enabled config
                // wins even if an older one is disabled.
                vmConfigs = ReplicationUtils.sortVmReplConfigByFsCreationTime(vmConfigs);
                for (ReplVmConfiguration replConfig : vmConfigs) {
                    if (isEnabledReplConfig(replConfig)) {
                        return replConfig;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Disabled configs count as absent: callers get null exactly as if no config existed.
     */
    private ReplVmConfiguration effectiveConfig(ReplVmConfiguration config) {
        if (config == null) return null;
        return config.isDisabled() ? null : config;
    }

    public ReplVmConfiguration findIncomingReplVmConfiguration(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            // Incoming and oneshot caches hold at most one config per VM. Outgoing and
            // cloud-restore caches can hold several.
            return incomingReplVmConfigs.get(vmId);
        }
    }

    public ReplVmConfiguration findOneshotReplVmConfiguration(String vmId) {
        if (vmId == null) {
            return null;
        }

        synchronized (cacheLock) {
            return oneshotReplVmConfigs.get(vmId);
        }
    }

    protected ReplVmConfiguration findOutgoingReplVmConfigurationByReplId(long replId) {
        return findReplVmConfigurationByReplId(ReplVmConfigurationType.OUTGOING, replId);
    }

    protected ReplVmConfiguration findIncomingReplVmConfigurationByReplId(long replId) {
        return findReplVmConfigurationByReplId(ReplVmConfigurationType.INCOMING, replId);
    }

    protected ReplVmConfiguration findIncomingCloudRestoreVmConfigurationByReplId(long replId) {
        return findReplVmConfigurationByReplId(ReplVmConfigurationType.CLOUD_RESTORE_INCOMING, replId);
    }

    /**
     * The list lookup and the search both run under cacheLock, so the list cannot change during
     * the scan.
     */
    public ReplVmConfiguration findReplVmConfigurationByReplId(ReplVmConfigurationType type, long replId) {
        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> configs = getReplVmConfigurationList(type);
            return findReplVmConfigurationFromList(configs, replId);
        }
    }

    /**
     * Matches are case-insensitive. Configurations with a null or empty group id never match, and
     * a null groupId matches nothing. cacheLock is re-entered by the nested getter, which Java
     * monitors allow.
     */
    public List<ReplVmConfiguration> findOutgoingReplVmConfigurationsByGroupId(String groupId) {
        List<ReplVmConfiguration> replConfigs = new ArrayList<ReplVmConfiguration>();

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> allOutgoingConfigs = getOutgoingReplVmConfigurations();
            if (allOutgoingConfigs != null) {
                for (ReplVmConfiguration replConfig : allOutgoingConfigs) {
                    String failoverGroupId = replConfig.getFailoverGroupId();

                    if (StringUtils.isNotEmpty(failoverGroupId) && failoverGroupId.equalsIgnoreCase(groupId)) {
                        replConfigs.add(replConfig);
                    }
                }
            }
        }

        return replConfigs;
    }

    /**
     * Returns null when configs is null or replId is 0. Otherwise the first match wins.
     */
    private ReplVmConfiguration findReplVmConfigurationFromList(Collection<ReplVmConfiguration> configs, long replId) {
        ReplVmConfiguration retval = null;

        synchronized (cacheLock) {
            if ( (configs != null) && (replId != 0)){
                for (ReplVmConfiguration config : configs) {
                    if (config.getReplId() == replId) {
                        retval = config;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    public int getReplLinkCount() {
        synchronized (cacheLock) {
            return repLinks.size();
        }
    }

    public int getMigrationLinkCount() {
        synchronized (cacheLock) {
            return migrationLinks.size();
        }
    }

    public int getOutgoingReplConfigCount() {
        return outgoingReplVmConfigsCount;
    }

    public int getIncomingReplConfigCount() {
        return incomingReplVmConfigsCount;
    }

    //
    // A VM may have more than one outgoing configuration; all of them are reported.
    //
    public Collection<ReplVmConfiguration> getOutgoingReplVmConfigurations() {
        return getReplVmConfigurationList(ReplVmConfigurationType.OUTGOING);
    }

    /**
     * vmId must not be null. It is compared with the vCenter instance uuid.
     */
    public Collection<ReplVmConfiguration> getOneshotIncomingReplVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> result = new ArrayList<>();
        Collection<ReplVmConfiguration> oneshotIncomingConfigs = getOneshotReplVmConfigurations(ReplVmConfigurationType.ONESHOT_INCOMING);
        for (ReplVmConfiguration config : oneshotIncomingConfigs) {
            if (vmId.equals(config.getVcenterInstanceUuid())) {
                result.add(config);
            }
        }
        return result;
    }

    public Collection<ReplVmConfiguration> getIncomingReplVmConfigurations() {
        return getReplVmConfigurationList(ReplVmConfigurationType.INCOMING);
    }

    // incoming cloud restore configs
    public Collection<ReplVmConfiguration> getIncomingCloudRestoreVmConfigs() {
        return getReplVmConfigurationList(ReplVmConfigurationType.CLOUD_RESTORE_INCOMING);
    }

    /**
     * vmId must not be null. It is compared with the vCenter instance uuid.
     */
    public Collection<ReplVmConfiguration> getIncomingReplVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> result = new ArrayList<>();
        Collection<ReplVmConfiguration> incomingFailoverConfigs = getIncomingReplVmConfigurations();
        for (ReplVmConfiguration config : incomingFailoverConfigs) {
            if (vmId.equals(config.getVcenterInstanceUuid())) {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * Copies the selected map while holding cacheLock, then clones each entry. Callers never hold
     * references to the cached objects.
     */
    private Collection<ReplVmConfiguration> getReplVmConfigurationList(ReplVmConfigurationType type) {
        synchronized (cacheLock) {
            List<ReplVmConfiguration> configs = Lists.newArrayList();
            switch (type) {
                case INCOMING:
                    configs.addAll(incomingReplVmConfigs.values());
                    break;
                case ONESHOT_ALL:
                    configs.addAll(oneshotReplVmConfigs.values());
                    break;
                case CLOUD_RESTORE_INCOMING:
                    configs.addAll(incomingCloudRestoreVmConfigs.values());
                    break;
                // OUTGOING and every type not listed above read the outgoing map. That includes
                // ONESHOT_OUTGOING and ONESHOT_INCOMING, so one-shot subsets must go through
                // getOneshotReplVmConfigurations.
                default:
                    configs.addAll(outgoingReplVmConfigs.values());
                    break;
            }

            List<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            for (ReplVmConfiguration config : configs) {
                result.add((ReplVmConfiguration) config.clone());
            }
            // Callers cannot add or remove entries; doing so throws UnsupportedOperationException.
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * ONESHOT_ALL returns the cloned snapshot. Any other type filters the one-shot map by
     * direction.
     */
    public Collection<ReplVmConfiguration> getOneshotReplVmConfigurations(ReplVmConfigurationType type) {
        Collection<ReplVmConfiguration> configs = getReplVmConfigurationList(ReplVmConfigurationType.ONESHOT_ALL);

        if (type == ReplVmConfigurationType.ONESHOT_ALL) {
            return configs;
        }

        boolean isOutgoing = false;
        if (type == ReplVmConfigurationType.ONESHOT_OUTGOING) {
            isOutgoing = true;
        }

        List<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
        for (ReplVmConfiguration vmConfig : oneshotReplVmConfigs.values()) {
            // Only configurations with a positive replId are kept. isSource must be true for
            // ONESHOT_OUTGOING and false for every other type.
            if ((vmConfig.isSource() == isOutgoing) && (vmConfig.getReplId() > 0)) {
                result.add(vmConfig);
            }
        }

        return result;
    }

    /**
     * Follows child VM, then the snapshot it was cloned from, then that snapshot's VM. Returns
     * null if the child is unknown, was not cloned from a snapshot, or the snapshot has no VM
     * uuid.
     */
    protected VirtualMachine getParentVm(final String childVmId) {
        VirtualMachine parentVm = null;
        VirtualMachine childVm = getHypervisorMultiplexor().virtualMachineByUuid(childVmId);
        if (childVm == null) {
            return parentVm;
        }

        Snapshot snapshotSo = getSnapshotInventory().getSnapshotForCloneVm(childVm.uuid());
        if (snapshotSo == null) {
            return parentVm;
        }

        if (snapshotSo.getVmUuid() != null) {
            String parentVmUuid = snapshotSo.getVmUuid().getValue();
            // The snapshot's VM uuid is translated to an instance uuid before the lookup.
            String parentVmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(parentVmUuid);
            parentVm = getHypervisorMultiplexor().virtualMachineByUuid(parentVmInstanceUuid);
        } else {
            tLogger.debug("Found a base snapshot but its Uuid is null, " + snapshotSo.toString());
        }

        return parentVm;
    }

    /*
     * Traverse the parent hierarchy of vmId until we find a VM
     * that has an outgoing or incoming replication configuration.
     *
     * Detect recursive cloning. A VM cannot clone from itself.
     * Detect recursive cloning. A VM cannot clone from one of its children.
     */
    public ReplVmConfiguration getPreferredReplVmConfiguration(String vmId, List<VirtualMachine> parentsNotReplicated) {
        // The whole walk holds cacheLock, including the hypervisor and snapshot lookups inside
        // getParentVm.
        synchronized (cacheLock) {
            ReplVmConfiguration config = null;

            // Records each visited ancestor so that a clone cycle ends the walk instead of looping
            // forever.
            Set<String> foundVmIds = new HashSet<>();
            VirtualMachine parentVm = getParentVm(vmId);
            while (parentVm != null && parentVm.uuid() != null) {
                // A cycle ends the walk with config still null, because a found config always
                // breaks out earlier.
                if (vmId.equals(parentVm.uuid())) {
                    tLogger.debug("getPreferredReplVmConfiguration found a VM that clones from itself, vmId=" + vmId);
                    parentVm = null;
                    break;
                } else if (foundVmIds.contains(parentVm.uuid())) {
                    tLogger.debug("getPreferredReplVmConfiguration found a VM that clones from one of its children, vmId=" + vmId + ", parentVmId=" + parentVm.uuid());
                    parentVm = null;
                    break;
                } else {
                    foundVmIds.add(parentVm.uuid());
                }

                // Outgoing is checked before incoming, so a parent that has both yields its
                // outgoing configuration.
                config = findOutgoingReplVmConfiguration(parentVm.uuid());
                if (config != null) {
                    break;
                }

                config = findIncomingReplVmConfiguration(parentVm.uuid());
                if (config != null) {
                    break;
                }

                //
                // The parent has no replication configuration.
                //
                if (parentsNotReplicated != null) {
                    parentsNotReplicated.add(parentVm);
                }
                parentVm = getParentVm(parentVm.uuid());
            }
            return config;
        }
    }

    //
    // Return the replication link id that the low level ops should use.
    //
    public String getPreferredReplDestination(ReplVmConfiguration config) {
        String retval = null;

        if (config == null) {
            return retval;
        }

        //
        // Only a source configuration has a replication destination.
        //
        if (config.isSource() == false) {
            return retval;
        }

        synchronized (cacheLock) {
            // Only the first link is used; the result is null when there are none.
            String[] linkIds = config.getReplLinks();
            if (linkIds != null && linkIds.length > 0) {
                retval = linkIds[0];
            }
            return retval;
        }
    }

    /**
     * The configuration is disabled if either the caller asks for it or the system default is
     * disabled. VMs that no longer exist are logged and skipped.
     */
    protected Collection<ReplVmConfiguration> createSystemDefaultReplConfigForVms(List<String> vmIds,
            boolean updateWarehouse, boolean systemWideRequest, final boolean setConfigDisabled) throws PelvemexException {
        ReplVmConfiguration config = getSystemDefaultReplVmConfiguration();
        boolean replicateParents = true;
        boolean systemDefault = true;
        boolean disabled = setConfigDisabled || config.isDisabled();
        String replLinkId = config.getReplLink();
        int lagThresholdMinutes = config.getLagThresholdMinutes();

        // One false entry per VM, because the callee reads this list in parallel with vmIds.
        List<Boolean> tgcServiceGroupDefaults = new ArrayList<Boolean>();
        for (int count = 0; count < vmIds.size(); count++) {
            tgcServiceGroupDefaults.add(false);
        }

        Collection<ReplVmConfiguration> result = createVmReplConfigWithIgnoreVmError(vmIds, tgcServiceGroupDefaults, replLinkId, lagThresholdMinutes,
                replicateParents, systemDefault, disabled, false, systemWideRequest, updateWarehouse);
        if (updateWarehouse) {
            updateWarehouse(vmIds);
        }

        return result;
    }

    /*
     * V110 API of local replication config. Replication is enabled immediately.
     */
    public Collection<ReplVmConfiguration> createVmReplConfigV110(List<String> vmIds, String replLinkId, int lagThresholdMinutes,
            boolean replicateParents) throws PelvemexException {
        // One false entry per VM, because the callee reads this list in parallel with vmIds.
        List<Boolean> tgcServiceGroupDefaults = new ArrayList<Boolean>();
        for (int count = 0; count < vmIds.size(); count++) {
            tgcServiceGroupDefaults.add(false);
        }

        return createVmReplConfig(vmIds, tgcServiceGroupDefaults, replLinkId, lagThresholdMinutes, replicateParents, false /*systemDefault*/, false /*disabled*/,
                false /*createDisabledConfigInFS*/, false /*systemWideRequest*/, true /*refreshWarehouse*/);
    }

    /**
     * Single-VM form. It has no failover fields, is not a system-wide request, and lets a missing
     * VM fail the call.
     */
    public Collection<ReplVmConfiguration> createVmReplConfig(String vmId, Boolean isTgcServiceGroupDefault, String replLinkId,
            int lagThresholdMinutes, boolean replicateParents, boolean systemDefault, boolean disabled,
            boolean createDisabledConfigInFS, boolean refreshWarehouse, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException {

        return createVmReplConfig(Collections.singletonList(vmId), Collections.singletonList(isTgcServiceGroupDefault), replLinkId,
                lagThresholdMinutes, replicateParents, systemDefault, disabled, null /*failoverState*/, null /*failoverGroupId*/,
                null /*failoverGroupName*/, null /*failoverSourceDir*/, null /*failoverVmDir*/, null /*failoverDestDir*/, null /*failoverSrmTargetKey*/,
                null /*peerFilesystemUUID*/, createDisabledConfigInFS, false/*systemWideSettingRequest*/, false/*ignoreVmNotFoundError*/, refreshWarehouse, backupVmSchedule);
    }

    /**
     * Multi-VM form with no backup schedule. A missing VM fails the call.
     */
    public Collection<ReplVmConfiguration> createVmReplConfig(List<String> vmIds, List<Boolean> isTgcSystemDefaults,
            String replLinkId, int lagThresholdMinutes, boolean replicateParents, boolean systemDefault, boolean disabled,
            boolean createDisabledConfigInFS, boolean systemWideRequest, boolean refreshWarehouse) throws PelvemexException {

        return createVmReplConfig(vmIds, isTgcSystemDefaults, replLinkId,
                lagThresholdMinutes, replicateParents, systemDefault, disabled, null /*failoverState*/, null /*failoverGroupId*/,
                null /*failoverGroupName*/, null /*failoverSourceDir*/, null /*failoverVmDir*/, null /*failoverDestDir*/, null /*failoverSrmTargetKey*/,
                null /*peerFilesystemUUID*/, createDisabledConfigInFS, systemWideRequest, false /*ignoreVmNotFoundError*/, refreshWarehouse, null);
    }

    /**
     * Same as the multi-VM form, except that missing VMs are logged and skipped.
     */
    public Collection<ReplVmConfiguration> createVmReplConfigWithIgnoreVmError(List<String> vmIds, List<Boolean> isTgcSystemDefaults,
            String replLinkId, int lagThresholdMinutes, boolean replicateParents, boolean systemDefault, boolean disabled,
            boolean createDisabledConfigInFS, boolean systemWideRequest, boolean refreshWarehouse) throws PelvemexException {

        return createVmReplConfig(vmIds, isTgcSystemDefaults, replLinkId,
                lagThresholdMinutes, replicateParents, systemDefault, disabled, null /*failoverState*/, null /*failoverGroupId*/,
                null /*failoverGroupName*/, null /*failoverSourceDir*/, null /*failoverVmDir*/, null /*failoverDestDir*/, null /*failoverSrmTargetKey*/,
                null /*peerFilesystemUUID*/, createDisabledConfigInFS, systemWideRequest, true/*ignoreVmNotFoundError*/, refreshWarehouse, null);

    }

    /**
     * Interface for internal use. Creates the configurations with no SM flags.
     *
     * @param systemDefault
     *            Mark this configuration is system-wide replication
     * @param disabled
     *            create in disabled state
     * @param createDisabledConfigInFS
     *            create in FS in disabled state
     */
    private Collection<ReplVmConfiguration> createVmReplConfig(List<String> vmIds,
            List<Boolean> isTgcServiceGroupDefaults,
            String replLinkId, int lagThresholdMinutes,
            boolean replicateParents, boolean systemDefault, boolean disabled,
            DRFailoverState failoverState, String failoverGroupId,
            String failoverGroupName,
            String failoverSourceDir, String failoverVmDir, String failoverDestDir, String failoverSrmTargetKey,
            String peerFilesystemUUID,
            boolean createDisabledConfigInFS,
            boolean systemWideSettingRequest, boolean ignoreVmNotFoundError, boolean refreshWarehouse, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException {
        // Creates configurations with smFlags 0.
        return createVmReplConfig(vmIds,
                isTgcServiceGroupDefaults, replLinkId, lagThresholdMinutes,
                replicateParents, systemDefault, disabled, failoverState,
                failoverGroupId, failoverGroupName, failoverSourceDir, failoverVmDir,
                failoverDestDir, failoverSrmTargetKey, peerFilesystemUUID,
                createDisabledConfigInFS, systemWideSettingRequest,
                ignoreVmNotFoundError, refreshWarehouse, 0L, backupVmSchedule);
    }

    /**
     * Creates one migration configuration per Pelvemex uuid, all under the same instance uuid and
     * migration link. Every check runs before anything is pushed.
     */
    public Collection<ReplVmConfiguration> createVmMigrationConfig(String vmInstanceUuid,
            Set<String>vmPelvemexUuids, String replLinkId) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        if (StringUtils.isBlank(vmInstanceUuid)) {
            throw new PelvemexException("Invalid parameter: vmInstanceUuid is blank.");
        }

        if (CollectionUtils.isEmpty(vmPelvemexUuids)) {
            throw new PelvemexException("Invalid parameter: vmPelvemexUuids is empty.");
        }

        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
        if (vm == null) {
            throw new PelvemexException("Cannot find VM with instance UUID " + vmInstanceUuid + ".");
        }

        ReplLink replLink = findMigrationLink(replLinkId);
        if (replLink == null) {
            throw new PelvemexException("Cannot find Replication link with id "+ replLinkId + ".");
        }
        // Only a link found among the migration links is accepted.
        String[] replLinkIds = new String[] { replLink.getId() };

        Collection<ReplVmConfiguration> configs = new ArrayList<ReplVmConfiguration>();
        List<String> createdReplVmConfigs = new ArrayList<String>();
        for (String vmPelvemexUuid : vmPelvemexUuids) {
            ReplVmConfiguration migrationConfig = new ReplVmConfiguration(vmInstanceUuid, vm.name(), replLinkIds,
                    true, 0, false, false, false,
                    null, null, null, null, null, null, null, null,
                    vmPelvemexUuid, ReplSmFlagsHelper.MIGRATION_FLAGS, null);

            configs.add(migrationConfig);
        }

        int countPushedVmMigrationConfigs = 0;
        List<ReplVmConfiguration> newConfigs = new ArrayList<ReplVmConfiguration>();
        for (ReplVmConfiguration config : configs) {
            config = pushReplVmConfig(config, false, false);
            newConfigs.add(config);
            createdReplVmConfigs.add(config.simpleToString());
            countPushedVmMigrationConfigs++;
        }

        updateWarehouse(vmInstanceUuid);
        //
        // Publish the event once, after all configurations are pushed.
        //
        Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
        EventService.getInstance().publish(event);

        if (countPushedVmMigrationConfigs > 0) {
            tLogger.info("Created " + countPushedVmMigrationConfigs + " migration configs for VM " + vmInstanceUuid);
        }
        return Collections.unmodifiableCollection(newConfigs);
    }

    /**
     * Create VM replication configuration (internal use only) with all parameters. Supports multiple VM.
     */
    public Collection<ReplVmConfiguration> createVmReplConfig(List<String> vmIds, List<Boolean> isTgcServiceGroupDefaults,
            String replLinkId, int lagThresholdMinutes, boolean replicateParents,
            boolean systemDefault, boolean disabled, DRFailoverState failoverState,
            String failoverGroupId, String failoverGroupName,
            String failoverSourceDir, String failoverVmDir,
            String failoverDestDir, String failoverSrmTargetKey, String peerFilesystemUUID,
            boolean createDisabledConfigInFS, boolean systemWideSettingRequest, boolean ignoreVmNotFoundError, boolean refreshWarehouse,
            long smFlags, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        if (vmIds == null) {
            throw new PelvemexException("Invalid parameter: vmIds is null.");
        }
        Collection<ReplVmConfiguration> configs = new ArrayList<ReplVmConfiguration>();
        List<String> createdReplVmConfigs = new ArrayList<String>();

        int vmCount = vmIds.size();
        // An empty list returns an empty, modifiable collection and publishes no event.
        if (vmCount == 0) {
            return configs;
        }

        /*
         * When we create migration config then repl link should be of type migration, not of type repl.
         */
        ReplLink replLink = null;

        // Only an exact MIGRATION_FLAGS value selects a migration link. Any other flag value,
        // including 0, looks up a replication link.
        if (ReplSmFlagsHelper.MIGRATION_FLAGS ==
                smFlags) {
            replLink = findMigrationLink(replLinkId);
        } else {
            replLink = findReplLink(replLinkId);
        }

        // A disabled configuration may be created without a link; an enabled one requires one.
        if (!disabled && (replLink == null)) {
            throw new PelvemexException("Replication path not found.");
        }

        /*
         * Whether to set cloud snapshot flag
         */
        if(null != replLink && replLink.isCloudDestination()) {
            smFlags = ReplSmFlagsHelper.CLOUD_SNAPSHOT_FLAGS;
        }

        // A non-positive lag falls back to the default.
        if (lagThresholdMinutes <= 0) {
            lagThresholdMinutes = ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("createVmReplConfig starts, replLinkId: ");
        buf.append(replLinkId);
        buf.append(" vmCount: ");
        buf.append(vmCount);
        buf.append(" lag: ");
        buf.append(lagThresholdMinutes);
        buf.append(" systemDefault: ");
        buf.append(systemDefault);
        buf.append(" disabled: ");
        buf.append(disabled);
        buf.append(" vmIds: ");
        buf.append(vmIds.toString());
        tLogger.debug(buf.toString());

        Collection<String> configuredVmIds = new ArrayList<String>();
        for (int i = 0; i < vmCount; i++) {
            String vmId = vmIds.get(i);

            try {
                // This list is read in parallel with vmIds and needs at least vmCount entries.
                // Unboxing a null entry throws, and the catch below wraps it.
                boolean isTgcServiceGroupDefault = isTgcServiceGroupDefaults.get(i);
                createSingleVmReplConfig(vmId, replLink, lagThresholdMinutes, replicateParents, systemDefault, disabled,
                        isTgcServiceGroupDefault, failoverState, failoverGroupId,
                        failoverGroupName,
                        failoverSourceDir, failoverVmDir,
                        failoverDestDir, failoverSrmTargetKey, peerFilesystemUUID,
                        vmIds, configuredVmIds, configs, smFlags, backupVmSchedule);
            } catch (Exception ex) {
                // Only a missing VM can be skipped, and only when the caller asks for it. Any
                // other failure aborts the whole batch. That includes a short or null-holding
                // isTgcServiceGroupDefaults list. Nothing has been pushed yet at that point,
                // because pushing happens in the second loop.
                if (ex instanceof VmNotFoundException && ignoreVmNotFoundError) {
                    tLogger.warn(ex.getLocalizedMessage() + "  " + Log.backtrace(ex));
                } else {
                    throw new PelvemexException(ex);
                }
            }
        }

        int countPushedVms = 0;
        int countSkippedVms = 0;
        List<ReplVmConfiguration> newConfigs = new ArrayList<ReplVmConfiguration>();

        for (ReplVmConfiguration config : configs) {
            if(systemWideSettingRequest) {
                // Once the system-wide setting changes again, all remaining configurations in this
                // batch are dropped. The flag is not reset here.
                if (systemReplicationSettingChanged.get()) {
                    // The system wide setting changed again; stop pushing the outdated configs.
                    tLogger.info("createVmReplConfig: Skipping the push of replication config for " + (configs.size() - countPushedVms) +
                            " Vms, since system wide replication setting was updated again. At next ReplManager refresh, the  new system default replication configuration will be updated again for all the VMs.");
                    break;
                }

                // Skip creation of replication configuration if VM has customized replication configuration
                ReplVmConfiguration outgoingConfig;
                // The lookup runs under cacheLock. A VM whose outgoing configuration is customized
                // (not system default) keeps it and is counted as skipped.
                synchronized (cacheLock) {
                    outgoingConfig = findAllOutgoingReplVmConfigurationInDB(config.getVcenterInstanceUuid());
                    if (outgoingConfig != null && !outgoingConfig.isSystemDefault()) {
                        countSkippedVms++;
                        continue;
                    }
                }
            }

            config = pushReplVmConfig(config, false, createDisabledConfigInFS);
            newConfigs.add(config);
            createdReplVmConfigs.add(config.simpleToString());
            countPushedVms++;

        }

        // The warehouse refresh and the event happen even when nothing was pushed, for example
        // when every VM was skipped or the loop stopped early.
        if (refreshWarehouse) {
            updateWarehouse(vmIds);
        }
        //
        // Publish the event once, after all configurations are pushed.
        //
        Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
        EventService.getInstance().publish(event);

        if (countPushedVms > 0) {
            tLogger.info("Created replConfig for:  " + countPushedVms + " VMs.");
        }
        if (countSkippedVms > 0) {
            tLogger.info("Skipped system default replConfig for " + countSkippedVms + " VMs.");
        }

        return Collections.unmodifiableCollection(newConfigs);
    }

    /**
     * Builds configs for vmId and, when replicateParents is set, for the parent chain it walks,
     * appending them to configs. configuredVmIds is read and updated so that a VM shared by
     * several requests is configured once.
     */
    protected void createSingleVmReplConfig(String vmId, ReplLink destinationlink, int lagThresholdMinutes, boolean replicateParents, boolean systemDefault,
            boolean disabled, boolean isTgcServiceGroupDefault, DRFailoverState failoverState, String failoverGroupId, String failoverGroupName,
            String failoverSourceDir, String failoverVmDir, String failoverDestDir, String failoverSrmTargetKey, String peerFilesystemUUID,
            List<String> vmIdsAlsoRequested, Collection<String> configuredVmIds /* Both input and output */,
            Collection<ReplVmConfiguration> configs, long smFlags, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException, VmNotFoundException
    {
        tLogger.debug("vmId: " + vmId + ", disabled: " + disabled);
        String[] replLinkIds = null;
        if (destinationlink != null)
        {
            replLinkIds = new String[] { destinationlink.getId() };
        }

        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (vm == null)
        {
            // Thrown before anything is added to configs or configuredVmIds.
            throw new VmNotFoundException("Virtual machine (" + vmId + ") is not in vcenter repository");
        }
        ReplVmConfiguration config = new ReplVmConfiguration(vmId, vm.name(), replLinkIds, true, lagThresholdMinutes, systemDefault, disabled,
                isTgcServiceGroupDefault, failoverState, failoverGroupId, failoverGroupName, failoverSourceDir, failoverVmDir, failoverDestDir,
                failoverSrmTargetKey, peerFilesystemUUID, vm.getPelvemexUuid(), smFlags, backupVmSchedule);

        // A missing manager name is only logged; the config is still added without one.
        if (StringUtils.isBlank(vm.getManagerName()))
        {
            tLogger.warn("VirtualMachine manager name is missing for VM " + vm.name() + " uuid: " + vm.uuid());
        } else {
            config.setManagerName(vm.getManagerName());
        }

        // Without replicateParents, configuredVmIds is neither checked nor updated, so repeated
        // calls can add the same VM twice.
        if (!replicateParents)
        {
            configs.add(config);
        }
        else
        {
            // Already configured, for example as a parent of an earlier requested VM, so nothing
            // is added.
            if (configuredVmIds.contains(vmId))
            {
                return;
            }

            // The parent chain is walked from child to root, but configs must list the top-most
            // parent first. The stack reverses that order. Example: C's parent is B, and B's
            // parent is A. B and A are pushed, popping adds A then B, and C is appended last.
            Stack<ReplVmConfiguration> parentConfigs = new Stack<ReplVmConfiguration>();
            // Check whether the parents need to be configured too:
            // 1) get all the parents, 2) determine if they are already replicated, 3) add config for each unreplicated parent
            VirtualMachine parentVm = getParentVm(vmId);
            // The walk ends at the first parent that has no uuid, equals vmId, or is rejected.
            // Grandparents above a rejected parent are never examined. A uuid already in
            // configuredVmIds is rejected, so a repeated uuid higher up also ends the walk.
            while (parentVm != null && parentVm.uuid() != null && !parentVm.uuid().equals(vmId) &&
                    shouldCreateVmReplConfigForParentVm(parentVm, systemDefault, vmIdsAlsoRequested, configuredVmIds))
            {
                ReplVmConfiguration parentConfig = new ReplVmConfiguration(parentVm.uuid(), parentVm.name(), replLinkIds, true, lagThresholdMinutes, systemDefault, disabled,
                        isTgcServiceGroupDefault, failoverState, failoverGroupId, failoverGroupName, failoverSourceDir, failoverVmDir, failoverDestDir,
                        failoverSrmTargetKey, peerFilesystemUUID, parentVm.getPelvemexUuid(), smFlags, backupVmSchedule);

                if (StringUtils.isBlank(parentVm.getManagerName()))
                {
                    tLogger.warn("VirtualMachine manager name is missing for VM " + parentVm.name() + " uuid: " + parentVm.uuid() +
                            ", which is a parent of VM " + vm.name() + " uuid: " + vm.uuid());
                }
                else
                {
                    parentConfig.setManagerName(parentVm.getManagerName());
                }

                // Recorded as soon as a parent is queued, so later calls for other VMs skip it.
                configuredVmIds.add(parentVm.uuid());
                parentConfigs.add(parentConfig);
                parentVm = getParentVm(parentVm.uuid());
            }

            // Parent configs are added before the child's, top-most parent first
            while (!parentConfigs.isEmpty())
            {
                ReplVmConfiguration parentConfig = parentConfigs.pop();
                configs.add(parentConfig);
            }
            configuredVmIds.add(vmId);
            configs.add(config);
        }
    }

    /**
     * Besides deciding, this can delete the parent's system-default outgoing configs. That removal
     * happens before the incoming-config and already-configured checks below, so it also happens
     * when this method then returns false.
     */
    protected boolean shouldCreateVmReplConfigForParentVm(VirtualMachine parentVm, boolean systemDefault, List<String> vmIdsAlsoRequested,
            Collection<String> configuredVmIds) throws PelvemexException
    {
        // For a system default config, the parent is only configured if it was requested as well.
        // Otherwise a parent with a system default outgoing config has that config replaced, while a parent
        // with a custom outgoing config or with an incoming config is left alone.
        if (systemDefault)
        {
            if (!vmIdsAlsoRequested.contains(parentVm.uuid())) // can't move to bottom code, as it would fail for null vmIdsAlsoRequested
            {
                return false;
            }
        }
        else
        {
            Collection<ReplVmConfiguration> parentOutgoingConfigs = findAllOutgoingReplVmConfigurationsInDB(parentVm.uuid());
            if (CollectionUtils.isNotEmpty(parentOutgoingConfigs))
            {
                // Null until the first config is seen. After that, all configs of one parent are
                // expected to share the flag. The assert only checks this when assertions are
                // enabled; otherwise the first config decides.
                Boolean isSystemDefault = null;
                for (ReplVmConfiguration parentOutgoingConfig : parentOutgoingConfigs)
                {
                    if (isSystemDefault != null)
                    {
                        assert isSystemDefault.booleanValue() == parentOutgoingConfig.isSystemDefault() : "Different replConfigs of the parentVm "
                                + parentVm.uuid() + " must not have different values for the systemDefault flag";
                    }
                    else
                    {
                        if (!parentOutgoingConfig.isSystemDefault())
                        {
                            isSystemDefault = false;
                        }
                        else
                        {
                            isSystemDefault = true;
                        }
                    }
                }
                // Safe to unbox, because the collection is non-empty and the loop set the value on
                // its first pass.
                if (!isSystemDefault)
                {
                    return false;
                }

                // Delete the parent's system default outgoing repl configs so they can be re-added with this destination and
                // flags
                removeOutgoingReplConfigs(parentVm.uuid());
            }

            // A parent that receives replication gets no outgoing config.
            if (findIncomingReplVmConfiguration(parentVm.uuid()) != null)
            {
                // The parent has an incoming replication configuration, so no outgoing one is created for it
                return false;
            }
        }
        if (configuredVmIds.contains(parentVm.uuid()))
        {
            return false;
        }

        return true;
    }

    /**
     * Replace replication configurations for a VM with new configurations provided, avoiding full delete and recreate.
     * @param vmId VM Id.
     * @param newReplConfigs List of new replication configurations.
     * @param refreshWarehouse Whether refresh warehouse upon completion.
     * @throws PelvemexException
     */
    public void smartReplaceReplConfigsForVm(String vmId, List<VirtualMachineReplicationConfig> newReplConfigs, boolean refreshWarehouse)
            throws PelvemexException, MultiErrorPelvemexException
    {
        try
        {
            // A null or empty list changes nothing. Existing configs are kept, unlike in
            // replaceReplConfigsForVm.
            if (CollectionUtils.isEmpty(newReplConfigs))
            {
                return;
            }
            // Reading the current configs and applying the diff are done under one lock, so
            // another change cannot slip in between them.
            synchronized (cacheLock)
            {
                List<VirtualMachineReplicationConfig> newList = Lists.newArrayList();
                List<VirtualMachineReplicationConfig> modifyList = Lists.newArrayList();
                List<ReplVmConfiguration> deleteList = Lists.newArrayList();

                Collection<ReplVmConfiguration> currentVmConfigs = findAllOutgoingReplVmConfigurationsInDB(vmId);
                if (CollectionUtils.isNotEmpty(currentVmConfigs))
                {
                    // Keyed by repl link. If two current configs share a link, only the last one
                    // stays in the map, and the other is neither modified nor deleted.
                    Map<String, ReplVmConfiguration> existingReplVmConfigs = Maps.newHashMap();
                    Iterator<ReplVmConfiguration> iterator = currentVmConfigs.iterator();
                    while (iterator.hasNext())
                    {
                        ReplVmConfiguration current = iterator.next();
                        String replLinkId = current.getReplLink();
                        existingReplVmConfigs.put(replLinkId, current);
                    }

                    for (VirtualMachineReplicationConfig config : newReplConfigs)
                    {
                        String configReplLink = config.getPath().getId();
                        assert (StringUtils.isNotBlank(configReplLink)) : "We should not encounter a blank repl link in smartReplaceReplicationConfigs function";
                        if (existingReplVmConfigs.containsKey(configReplLink))
                        {
                            modifyList.add(config);
                            // Removing the matched entry leaves only unmatched existing configs,
                            // which become deleteList. Example: existing L1 and L2, new L2 and L3
                            // give modify L2, create L3, delete L1. A link repeated in
                            // newReplConfigs goes to newList on its second occurrence.
                            existingReplVmConfigs.remove(configReplLink);
                        }
                        else
                        {
                            newList.add(config);
                        }
                    }
                    deleteList.addAll(existingReplVmConfigs.values());
                }
                else
                {
                    // No existing configs, just add all new configs.
                    newList.addAll(newReplConfigs);
                }

                // Perform the delete, new and modify
                if (CollectionUtils.isNotEmpty(deleteList))
                {
                    // Deletes run first, then creates, then modifies. A MultiErrorPelvemexException
                    // from the delete step propagates, so no new or modified configs are applied
                    // in that case.
                    removeOutgoingReplConfigs(deleteList);
                }

                if (CollectionUtils.isNotEmpty(newList))
                {
                    for (VirtualMachineReplicationConfig newCfg : newList)
                    {
                        // A config without a path is created with an empty repl link id.
                        String replLinkId = newCfg.getPath() != null ? newCfg.getPath().getId() : "";
                        List<BackupVmSchedule> backupVmSchedule = convertToBackupVmScheduleList(vmId, newCfg.getBackupScheduleInfo());
                        createVmReplConfig(vmId, newCfg.isTgcServiceGroupDefault(), replLinkId, newCfg.getAlertThresholdMinutes(),
                                newCfg.isReplicateParentsRequested(), newCfg.getIsSystemDefault(), newCfg.getIsDisabled(), false, false, backupVmSchedule);
                        if (newCfg.getIsPaused())
                        {
                            // Pausing needs the config created just above to exist.
                            pauseVmReplication(Collections.singletonList(vmId), replLinkId, true, false);
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(modifyList))
                {
                    for (VirtualMachineReplicationConfig modifyCfg : modifyList)
                    {
                        String replLinkId = modifyCfg.getPath() != null ? modifyCfg.getPath().getId() : "";
                        List<BackupVmSchedule> backupVmSchedule = convertToBackupVmScheduleList(vmId, modifyCfg.getBackupScheduleInfo());
                        setLagThresholdInMinutes(vmId, replLinkId, modifyCfg.getAlertThresholdMinutes(), true, false);
                        // Called with the requested flag either way, so a modify can also unpause.
                        pauseVmReplication(Collections.singletonList(vmId), replLinkId, modifyCfg.getIsPaused(), false);
                        setVmCustomConfigDisabled(vmId, replLinkId, modifyCfg.getIsDisabled(), true, false);
                        setConfigSystemDefault(vmId, replLinkId, modifyCfg.getIsSystemDefault(), false);
                        setBackupSchedule(vmId, replLinkId, backupVmSchedule);
                    }
                }
            }
        }
        catch (MultiErrorPelvemexException e)
        {
            // Rethrown unchanged so callers keep the per-replId errors. The general catch below
            // would collapse them into one message.
            throw e;
        }
        catch (Exception e)
        {
            tLogger.debug(Log.backtrace(e));
            // All other failures, including VmNotFoundException and runtime errors, become a
            // PelvemexException with only the message. The backtrace is logged at debug level only.
            throw new PelvemexException(e.getMessage());
        }
        finally
        {
            // Runs on success, on failure and on the early return for an empty list. The cacheLock
            // has already been released by this point.
            if (refreshWarehouse)
            {
                getWarehouseManagerService().refreshVm(Arrays.asList(vmId));
            }
        }
    }

    /**
     * Replaces the existing multi-destination replication configuration with the newly provided configuration.
     *
     * @param vmId VM instance Id.
     * @param newReplConfigs The new replication configurations.
     * @param refreshWarehouse Whether or not to refresh warehouse upon completion.
     * @throws PelvemexException
     */
    public void replaceReplConfigsForVm(String vmId, List<VirtualMachineReplicationConfig> newReplConfigs, boolean refreshWarehouse) throws PelvemexException
    {
        // Full delete and recreate under cacheLock. If a create fails partway, the configs removed
        // earlier are not restored.
        try
        {
            synchronized (cacheLock)
            {
                removeAllConfigsOfVm(vmId, false, false, true);
                // A non-null result means an outgoing config survived the removal, so nothing new
                // is created.
                ReplVmConfiguration outgoing = findAllOutgoingReplVmConfigurationInDB(vmId);
                if (outgoing != null)
                {
                    throw new PelvemexException("Could not remove replication configuration with id = " + outgoing.getReplId() + " and destination "
                            + outgoing.getReplLink() + " for VM " + outgoing.getVmName());
                }
                // A null list ends up as a PelvemexException carrying only the exception's message.
                // An empty list just removes everything.
                for (VirtualMachineReplicationConfig newCfg : newReplConfigs)
                {
                    String replLinkId = newCfg.getPath() != null ? newCfg.getPath().getId() : "";
                    List<BackupVmSchedule> backupVmSchedule = convertToBackupVmScheduleList(vmId, newCfg.getBackupScheduleInfo());
                    createVmReplConfig(vmId, newCfg.isTgcServiceGroupDefault(), replLinkId, newCfg.getAlertThresholdMinutes(), newCfg.isReplicateParentsRequested(),
                            newCfg.getIsSystemDefault(), newCfg.getIsDisabled(), false, false, backupVmSchedule);
                    if (newCfg.getIsPaused())
                    {
                        pauseVmReplication(Collections.singletonList(vmId), replLinkId, true, true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            tLogger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
        finally
        {
            if (refreshWarehouse)
            {
                getWarehouseManagerService().refreshVm(Arrays.asList(vmId));
            }
        }
    }

    /**
     * Remove the replication configuration identified by the replication id.
     * @param replId ID of the replication configuration.
     * @return a replication configuration that is removed, or null if the replication configuration does not exist
     * @throws PelvemexException if fails to remove the configuration
     */
    public ReplVmConfiguration removeReplConfig(long replId, boolean refreshWarehouse, boolean errorOnDeleteFailure) throws PelvemexException
    {
        // Each store is tried in a fixed order, and the first one that finds replId wins.
        ReplVmConfiguration deletedConfig = null;
        synchronized (cacheLock)
        {
            deletedConfig = removeOutgoingReplConfig(replId, errorOnDeleteFailure);
            if (deletedConfig == null)
            {
                deletedConfig = removeIncomingReplConfig(replId, ReplVmConfigurationType.INCOMING, errorOnDeleteFailure);
            }
            if (deletedConfig == null)
            {
                deletedConfig = removeIncomingReplConfig(replId, ReplVmConfigurationType.CLOUD_RESTORE_INCOMING, errorOnDeleteFailure);
            }
            if (deletedConfig == null)
            {
                deletedConfig = removeIncomingOneShotReplConfig(replId);
            }
            if (deletedConfig == null)
            {
                deletedConfig = removeOutgoingMigrationReplConfig(replId);
            }
        }

        // The event and the warehouse update happen only when something was removed, and outside
        // cacheLock.
        if (deletedConfig != null)
        {
            Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);

            if (shouldLogConfig(deletedConfig))
            {
                tLogger.info("removeReplConfig (deleted): " + replId);
            }

            if (refreshWarehouse)
            {
                updateWarehouse(deletedConfig.getVcenterInstanceUuid());
                List<String> vmInstanceUuids = new ArrayList<String>();
                vmInstanceUuids.add(deletedConfig.getVcenterInstanceUuid());
                getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
            }
        }
        else
        {
            tLogger.info("removeReplConfig: not exist in cache: " + replId);
        }
        return deletedConfig;
    }

    public ReplVmConfiguration removeReplConfigForSrmVm(ReplVmConfiguration config, boolean refreshWarehouse) throws PelvemexException
    {
        ReplVmConfiguration deletedConfig = null;
        long replId = config.getReplId();
        // A replId of zero or below is treated as having no id, and the given config is removed as
        // outgoing directly.
        if (replId > 0)
        {
            deletedConfig = this.getReplManager().removeReplConfig(replId, refreshWarehouse, false);
            return deletedConfig;
        }

        // Without a replId, remove the given config as an outgoing config directly
        deletedConfig = removeOutgoingReplConfig(config, false);
        if (deletedConfig != null)
        {
            if (shouldLogConfig(deletedConfig))
            {
                tLogger.info("removeReplConfigForSRM (deleted): " + config.toString());
            }
            if (refreshWarehouse)
            {
                updateWarehouse(deletedConfig.getVcenterInstanceUuid());
                List<String> vmInstanceUuids = new ArrayList<String>();
                vmInstanceUuids.add(deletedConfig.getVcenterInstanceUuid());
                getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
            }

        }
        else
        {
            tLogger.debug("removeReplConfigForSRM: not exist in cache: " + config.toString());
        }
        return deletedConfig;
    }

    private ReplVmConfiguration removeOutgoingReplConfig(long replId, boolean errorOnDeleteFailure) throws PelvemexException
    {
        // Returns null when replId is not an outgoing config, so removeReplConfig goes on to the
        // next store.
        ReplVmConfiguration config = findReplVmConfigurationByReplId(ReplVmConfigurationType.OUTGOING, replId);
        if (config == null)
        {
            return null;
        }
        return removeOutgoingReplConfig(config, errorOnDeleteFailure);
    }

    private Collection<ReplVmConfiguration> removeOutgoingReplConfigs(String vmInstanceId) throws PelvemexException
    {
        List<ReplVmConfiguration> deletedConfigs = Lists.newArrayList();

        Collection<ReplVmConfiguration> configs = findAllOutgoingReplVmConfigurationsInDB(vmInstanceId);
        if (CollectionUtils.isEmpty(configs))
        {
            // Returns null rather than an empty list when the VM has no outgoing configs. Elements
            // may be null when persisting a deletion returned null.
            return null;
        }

        for (ReplVmConfiguration config : configs)
        {
            deletedConfigs.add(removeOutgoingReplConfig(config, false));
        }
        return deletedConfigs;
    }

    private ReplVmConfiguration removeOutgoingReplConfig(ReplVmConfiguration config, boolean errorOnDeleteFailure) throws PelvemexException
    {
        // Checked before anything is changed, so a stopped file system leaves both the cache and
        // MLN untouched.
        if (!isFileSystemRunning())
        {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        long replId = config.getReplId();
        ReplVmConfiguration newConfig = null;
        // errorOnDeleteFailure only chooses between the strict and the silent file system delete.
        // In both branches the MLN deletion follows the file system delete.
        synchronized (cacheLock)
        {
            // remove config from file system so that the configuration removal is persistent across restarts
            if (errorOnDeleteFailure)
            {
                deleteReplConfigFromFS(replId, config.getType());
                newConfig = persistDeletion(config);
            }
            else
            {
                silentlyDeleteReplConfigFromFS(replId, config.getType());
                newConfig = persistDeletion(config);
            }
        }
        return newConfig;
    }

    /**
     * Persist deletion in MLN.
     *
     * @param config Repl config to be deleted.
     * @return Config that has been persisted.
     */
    private ReplVmConfiguration persistDeletion(ReplVmConfiguration config)
    {
        ReplVmConfiguration newConfig = null;
        boolean deletedConfig = false;
        synchronized (cacheLock)
        {
            // Soft delete: the config is marked deleted and persisted, and only the persisted
            // instance is removed from the multimap. The count is refreshed under the same lock so
            // it matches the multimap.
            config.setDeleted((byte) 1);
            newConfig = persistReplVmConfig(config);
            if (newConfig != null)
            {
                String vmId = newConfig.getVcenterInstanceUuid();
                deletedConfig = outgoingReplVmConfigs.remove(vmId, newConfig);
                outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
            }
        }

        if (deletedConfig)
        {
            if (shouldLogConfig(newConfig))
            {
                tLogger.info("removeOutgoingReplConfig (deleted), replId: " + newConfig.getReplId());
            }
        }
        else
        {
            // Logged when the cache held no matching entry. The persisted config is still
            // returned.
            tLogger.info("removeOutgoingReplConfig: not exist in cache, replId: " + config.getReplId());
        }
        return newConfig;
    }

    /**
     * Remove the given outgoing configs. Disabled configs are only deleted from MLN; the others are first
     * deleted from the file system, grouped by replication type.
     *
     * @param configs List of configs to be removed.
     * @return List of configs that have been removed.
     * @throws PelvemexException
     * @throws MultiErrorPelvemexException if some configs could not be deleted from the file system
     */
    private Collection<ReplVmConfiguration> removeOutgoingReplConfigs(Collection<ReplVmConfiguration> configs) throws PelvemexException, MultiErrorPelvemexException
    {
        if (!isFileSystemRunning())
        {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        Set<Long> asyncDeleteReplIds = new HashSet<Long>();
        Set<Long> cloudDeleteReplIds = new HashSet<Long>();
        Map<Long, ReplVmConfiguration> replIdToReplConfigs = new HashMap<Long, ReplVmConfiguration>();
        Collection<ReplVmConfiguration> disabledReplConfigs = new ArrayList<ReplVmConfiguration>();
        Collection<ReplVmConfiguration> returnedConfigs = new ArrayList<ReplVmConfiguration>();
        Map<Long, CommonReplErrorCode> replIdToErrorCode = new HashMap<Long, CommonReplErrorCode>();

        for (ReplVmConfiguration config : configs)
        {
            long replId = config.getReplId();
            if (config.isDisabled())
            {
                disabledReplConfigs.add(config);
            }
            else if (config.isCloud())
            {
                cloudDeleteReplIds.add(replId);
            }
            else
            {
                asyncDeleteReplIds.add(replId);
            }
            // Keyed by replId, so a repeated replId keeps the last config. Results for replIds not
            // in this map are ignored below.
            replIdToReplConfigs.put(replId, config);
        }

        Map<Long, CommonReplErrorCode> replIdToCommonReplErrorCode = new HashMap<Long, CommonReplErrorCode>();
        if (!cloudDeleteReplIds.isEmpty())
        {
            // Cloud and async configs are deleted in separate calls and their results merged into
            // one map.
            replIdToCommonReplErrorCode.putAll(deleteReplConfigsFromFS(cloudDeleteReplIds, ReplicationType.CLOUD));
        }
        if (!asyncDeleteReplIds.isEmpty())
        {
            replIdToCommonReplErrorCode.putAll(deleteReplConfigsFromFS(asyncDeleteReplIds, ReplicationType.ASYNC));
        }

        // Persist deletion for configs removed from the file system; collect the errors of the others
        for (Map.Entry<Long, CommonReplErrorCode> entry : replIdToCommonReplErrorCode.entrySet())
        {
            ReplVmConfiguration config = null;
            config = replIdToReplConfigs.get(entry.getKey());
            if (config != null)
            {
                // A VM-not-found result counts as success, so the config is still marked deleted
                // in MLN.
                if (entry.getValue().isNoError() || entry.getValue().isErrVmNotFound())
                {
                    ReplVmConfiguration newConfig = persistDeletion(config);
                    if (newConfig != null)
                    {
                        returnedConfigs.add(newConfig);
                    }
                }
                else
                {
                    replIdToErrorCode.put(config.getReplId(), entry.getValue());
                }
            }
        }

        // Delete disabled configs
        if (disabledReplConfigs != null)
        {
            // Disabled configs skip the file system call. They are deleted from MLN even when
            // other configs failed, because the exception is raised only afterwards.
            for (ReplVmConfiguration config : disabledReplConfigs)
            {
                ReplVmConfiguration newConfig = persistDeletion(config);
                if (newConfig != null)
                {
                    returnedConfigs.add(newConfig);
                }
            }
        }

        // Raised after all successful deletions are persisted. In that case the caller never
        // receives returnedConfigs.
        if (!replIdToErrorCode.isEmpty())
        {
            // Some of configs could not be deleted. Build appropriate exception to be thrown.
            constructMultiErrorException(replIdToErrorCode);
        }

        return returnedConfigs;
    }

    /**
     * Build exception taking replid to error code map.
     *
     * @param replIdToErrorCode Map of replIds that could not be deleted to error codes.
     * @throws PelvemexException
     * @throws MultiErrorPelvemexException
     */
    private void constructMultiErrorException(Map<Long, CommonReplErrorCode> replIdToErrorCode) throws PelvemexException, MultiErrorPelvemexException
    {
        // Always throws; never returns normally. Each failed replId becomes one
        // DELETE_REPL_CONFIG_FAILED error.
        MultiErrorPelvemexException mte = new MultiErrorPelvemexException(("Deletion of replication configs failed with error(s):"));
        List<PelvemexError> pelvemexErrorList = new ArrayList<PelvemexError>();
        for (Map.Entry<Long, CommonReplErrorCode> entry : replIdToErrorCode.entrySet())
        {
            String errorMsg = new String(" ReplId : " + entry.getKey().toString() + " Error Code :" + entry.getValue().toString());
            PelvemexError error = PelvemexError.getError(ErrorCodes.DELETE_REPL_CONFIG_FAILED, errorMsg);
            pelvemexErrorList.add(error);
        }

        mte.setErrors(pelvemexErrorList);
        throw mte;
    }

    /**
     * Returns null when no config of configType has this replId.
     */
    private ReplVmConfiguration removeIncomingReplConfig(long replId, ReplVmConfigurationType configType, boolean errorOnDeleteFailure) throws PelvemexException
    {
        ReplVmConfiguration config = findReplVmConfigurationByReplId(configType, replId);
        if (config == null)
        {
            return null;
        }
        return removeIncomingReplConfig(config, configType, errorOnDeleteFailure);
    }

	/**
	 * @param config
	 * @param configType
	 * @param errorOnDeleteFailure
	 * @return the deleted ReplVmConfiguration, or null if it was not in the cache
	 * @throws PelvemexException
	 */
	private ReplVmConfiguration removeIncomingReplConfig(ReplVmConfiguration config, ReplVmConfigurationType configType,
			boolean errorOnDeleteFailure) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		long replId = config.getReplId();
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			// The file-system delete runs before the cache removal. With errorOnDeleteFailure set,
			// a failed delete throws and leaves the cache untouched; otherwise the failure is
			// ignored and the cache entry is still removed.
			if (errorOnDeleteFailure) {
				deleteReplConfigFromFS(replId, config.getType());
			} else {
				silentlyDeleteReplConfigFromFS(replId, config.getType());
			}
			String vmId = config.getVcenterInstanceUuid();
			switch (configType) {
				case INCOMING:
					deletedConfig = incomingReplVmConfigs.remove(vmId);
					// The count field is only written under cacheLock and always follows the map
					// size.
					incomingReplVmConfigsCount = incomingReplVmConfigs.size();
					break;
				case CLOUD_RESTORE_INCOMING:
					// Only this exact config is removed, because several cloud-restore configs can
					// share one VM id. The passed config is reported as deleted only if it was
					// actually present.
					if (incomingCloudRestoreVmConfigs.remove(vmId, config)) {
						deletedConfig = config;
					}
					break;
				// Any other type deletes from the file system but leaves the cache unchanged and
				// returns null.
				default:
					tLogger.info("Unknown replVmConfiguration type: "
							+ configType.toString() + ", replId: " + config.getReplId());
			}
		}
		if (deletedConfig != null) {
			tLogger.info("removeIncomingReplConfig (deleted), replId: " + deletedConfig.getReplId());
		} else {
			tLogger.info("removeIncomingReplConfig: not exist in cache, replId: " + config.getReplId());
		}
		return deletedConfig;
	}

	/**
	 * @param replId
	 * @return the deleted OneShotVmConfiguration
	 * @throws PelvemexException
	 */
	private ReplVmConfiguration removeIncomingOneShotReplConfig(long replId) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			// Oneshot configs are always deleted as ASYNC, and a file-system failure is ignored.
			silentlyDeleteReplConfigFromFS(replId, ReplicationType.ASYNC);
			Collection<ReplVmConfiguration> configs = getOneshotReplVmConfigurations(ReplVmConfigurationType.ONESHOT_INCOMING);
			for (ReplVmConfiguration config : configs) {
				if (replId == config.getReplId()) {
					// The entry is found by replId but removed by its VM uuid key, the key of
					// oneshotReplVmConfigs.
					deletedConfig = oneshotReplVmConfigs.remove(config.getVcenterInstanceUuid());
					break;
				}
			}
		}
		if (deletedConfig != null) {
			tLogger.info("removeIncomingOneShotReplConfig (deleted), replId: " + replId);
		} else {
			tLogger.info("removeIncomingOneShotReplConfig: not exist in cache,  replId: " + replId);
		}
		return deletedConfig;
	}

	/**
	 * @param replId
	 * @return the deleted OneShotVmConfiguration
	 * @throws PelvemexException
	 */
	private ReplVmConfiguration removeOutgoingOneShotReplConfig(long replId) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			silentlyDeleteReplConfigFromFS(replId, ReplicationType.ASYNC);
			List<JobState> jobStates = new ArrayList<>();
			jobStates.add(JobState.QUEUED);
			jobStates.add(JobState.RUNNING);
			jobStates.add(JobState.CANCEL_PENDING);
			List<JobType> types = new ArrayList<>();
			types.add(JobType.REMOTE_COPY);
			List<String> jobsToDelete = new ArrayList<>();
			Collection<ReplVmConfiguration> configs = getOneshotReplVmConfigurations(ReplVmConfigurationType.ONESHOT_OUTGOING);
			for (ReplVmConfiguration config : configs) {
				if (replId != config.getReplId()) {
					continue;
				}
				String vCenterInstanceUuid = config.getVcenterInstanceUuid();
				deletedConfig = oneshotReplVmConfigs.remove(vCenterInstanceUuid);
				// If there is an ongoing remote copy job referencing this VM, then cancel that too.
				List<Workflow> remoteCopyJobs = JobService.getInstance().getJobs(types, jobStates);
				for (Workflow job : remoteCopyJobs) {
					// The cast holds because the query is restricted to REMOTE_COPY jobs.
					RemoteCopyWorkflow wf = (RemoteCopyWorkflow) job;
					if (vCenterInstanceUuid.equals(wf.getVmId())) {
						jobsToDelete.add(wf.getId());
					}
				}
				// Only the first config with this replId is handled.
				break;
			}
			// Jobs are cancelled after the scan but still under cacheLock.
			for (String deleteJobId : jobsToDelete) {
				JobService.getInstance().cancelJob(deleteJobId);
			}
		}
		if (deletedConfig != null) {
			tLogger.info("removeOutgoingOneShotReplConfig (deleted), replId: " + replId);
		} else {
			tLogger.info("removeOutgoingOneShotReplConfig: not exist in cache, replId: " + replId);
		}
		return deletedConfig;
	}

	private ReplVmConfiguration removeOutgoingMigrationReplConfig(long replId) throws PelvemexException {
		// Returns null without touching the file system when no migration config has this replId.
		ReplVmConfiguration config = findOutgoingMigrationVmConfigurationByReplId(replId);
		if (config == null) {
			return null;
		}
		return removeOutgoingMigrationReplConfig(config);
	}

	private ReplVmConfiguration removeOutgoingMigrationReplConfig(ReplVmConfiguration config) throws PelvemexException {
		// The migration check runs before the file-system check, so a non-migration config is
		// rejected even while the file system is down.
		if (!config.isMigration()) {
			throw new PelvemexException(String.format("Replicaiton configuration with replId %s is not used for migration.",
					config.getReplId()));
		}
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		long replId = config.getReplId();
		ReplVmConfiguration deletedConfig = null;
		synchronized (cacheLock) {
			silentlyDeleteReplConfigFromFS(replId, ReplicationType.ASYNC);
			deletedConfig = deleteMigrationVmConfig(outgoingMigrationVmConfigs, config);
		}
		if (deletedConfig != null) {
			tLogger.info("removeOutgoingMigrationReplConfig (deleted), replId: " + deletedConfig.getReplId());
		} else {
			tLogger.info("removeOutgoingMigrationReplConfig: not exist in cache, replId: " + config.getReplId());
		}
		return deletedConfig;
	}

	/* Remove ReplVmConfiguration from FS only.
	 *
	 */
	void removeReplConfigFromFSOnly(ReplVmConfiguration config) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		// The file-system check comes first, so a null config is reported only while the file
		// system is running.
		if (config == null) {
			throw new PelvemexException("config is null.");
		}
		tLogger.info("executing removeReplConfigFromFSOnly...");
		synchronized (cacheLock) {
			silentlyDeleteReplConfigFromFS(config.getReplId(), config.getType());
			persistReplVmConfigs(Lists.newArrayList(config));
		}
	}

	/**
	 * Removes all the outgoing and incoming replication configurations associated with the given vmId.
	 */
	public void removeAllConfigsOfVm(String vmId, boolean skipSystemDefault, boolean refreshWarehouse, boolean errorOnDeleteFailure)
			throws PelvemexException {
		tLogger.info("removeAllConfigsOfVm, vmId: " + vmId);
		if (vmId != null) {
			ReplVmConfiguration cfgIncoming = null;
			Collection<ReplVmConfiguration> cfgOutgoings = null;
			List<ReplVmConfiguration> deletedReplConfigs = Lists.newArrayList();
			// Only the snapshot is taken under the lock. Each remove call below takes cacheLock
			// again itself.
			synchronized (cacheLock) {
				cfgIncoming = incomingReplVmConfigs.get(vmId);
				cfgOutgoings = findAllOutgoingReplVmConfigurationsInDB(vmId);
			}
			if (cfgIncoming != null) {
				// Incoming migration configs are left in place.
				if (!cfgIncoming.isMigration()) {
					ReplVmConfiguration deletedConfig = removeIncomingReplConfig(cfgIncoming,
							ReplVmConfigurationType.INCOMING, errorOnDeleteFailure);
					if (deletedConfig != null) {
						deletedReplConfigs.add(deletedConfig);
					}
				}
			}
			if (CollectionUtils.isNotEmpty(cfgOutgoings)) {
				for (Iterator<ReplVmConfiguration> it = cfgOutgoings.iterator(); it.hasNext(); ) {
					ReplVmConfiguration cfgOutgoing = it.next();
					// System-default configs are kept and only logged when skipSystemDefault is
					// set.
					if (skipSystemDefault && cfgOutgoing.isSystemDefault()) {
						tLogger.debug(Log.Message.REPL_DELETE_DEFAULT_REPLICATION_CONFIG.getFormattedMessage(
								cfgOutgoing.getVmName() + " - " + cfgOutgoing.getVcenterInstanceUuid()));
						continue;
					}
					ReplVmConfiguration deletedConfig = removeOutgoingReplConfig(cfgOutgoing, errorOnDeleteFailure);
					if (deletedConfig != null) {
						deletedReplConfigs.add(deletedConfig);
					}
				}
			}
			// No event or warehouse update is sent when nothing was removed.
			if (!deletedReplConfigs.isEmpty()) {
				// publish event
				Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
				EventService.getInstance().publish(event);
				// update warehouse
				if (refreshWarehouse) {
					updateWarehouse(vmId);
					List<String> vmInstanceUuids = new ArrayList<>();
					vmInstanceUuids.add(vmId);
					this.getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
				}
			}
		}
	}

	/**
	 * Removes the outgoing replication configurations of the given VMs.
	 * @param vmIds
	 * @param refreshWarehouse
	 * @throws PelvemexException
	 */
	public void removeVmReplConfig(List<String> vmIds, boolean refreshWarehouse) throws PelvemexException {
		if (!isFileSystemRunning()) {
			throw new PelvemexException("File System is not running. Modification operation is not allowed.");
		}
		if (vmIds == null) {
			throw new PelvemexException("Invalid parameter: vmIds is null.");
		}
		synchronized (cacheLock) {
			StringBuilder buf = new StringBuilder();
			buf.append("removeVmReplConfig starts, vmIds: ");
			buf.append(vmIds.toString());
			tLogger.info(buf.toString());
			List<ReplVmConfiguration> configs = new ArrayList<>();
			for (String vmId : vmIds) {
				Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
				// The configs are copied into a separate list before removeReplConfigs runs, so
				// the live multimap view is not changed while it is being iterated. An unknown
				// vmId yields an empty collection, not null.
				for (ReplVmConfiguration config : vmConfigs) {
					config.setDeleted((byte) 1);
					configs.add(config);
				}
			}
			// The warehouse is not refreshed here because the refresh below covers all vmIds.
			removeReplConfigs(configs, false);
		}
		// The warehouse is refreshed for every given VM, even when none of them had an outgoing
		// config.
		if (refreshWarehouse) {
			updateWarehouse(vmIds);
		}
	}

	/**
	 * Removes the replication configurations associated with each of the given vmIds,
	 * skipping system default ones.
	 */
	public void removeAllReplConfigsForVmIds(List<String> vmIds)
			throws PelvemexException {
		synchronized (cacheLock) {
			StringBuilder buf = new StringBuilder();
			buf.append("removeVmReplConfig starts, vmIds: ");
			buf.append(vmIds.toString());
			tLogger.info(buf.toString());
			for (String vmId : vmIds) {
				// synchronized is reentrant, so the nested calls that take cacheLock again do not
				// block. Each call refreshes the warehouse for its own VM before the bulk refresh
				// below.
				removeAllConfigsOfVm(vmId, true, true, false);
			}
		}
		updateWarehouse(vmIds);
	}

	public void removeReplConfigs(Collection<ReplVmConfiguration> configs, boolean refreshWarehouse) throws PelvemexException {
		List<ReplVmConfiguration> deletedConfigs = null;
		// Sorted sets, so a replId listed more than once is deleted only once per type.
		Set<Long> asyncReplIds = new TreeSet<>();
		Set<Long> cloudReplIds = new TreeSet<>();
		for (ReplVmConfiguration config : configs) {
			if (config.getType() == ReplicationType.CLOUD) {
				cloudReplIds.add(config.getReplId());
			} else {
				asyncReplIds.add(config.getReplId());
			}
		}
		try {
			Map<Long, CommonReplErrorCode> errorCodesMap = deleteReplConfigsFromFS(asyncReplIds, ReplicationType.ASYNC);
			for (Long replId : errorCodesMap.keySet()) {
				CommonReplErrorCode errorCode = errorCodesMap.get(replId);
				// VM not found is ok
				if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
					tLogger.debug("Remove replication config errorCode: " + errorCode.toString());
					Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to delete repl config in file system for VM "
							+ replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC));
				}
			}

			errorCodesMap = deleteReplConfigsFromFS(cloudReplIds, ReplicationType.CLOUD);
			for (Long replId : errorCodesMap.keySet()) {
				CommonReplErrorCode errorCode = errorCodesMap.get(replId);
				if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
					tLogger.debug("Remove replication config errorCode: " + errorCode.toString());
					Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to delete repl config in file system for VM "
							+ replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD));
				}
			}
		} catch (PelvemexException e) {
			Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to removeReplConfigs for VM: "
					+ StringUtils.join(asyncReplIds, ",") + StringUtils.join(cloudReplIds, ",") + ": " + Log.backtrace(e));
			throw e;
		}

		deletedConfigs = new ArrayList<>();
		boolean deletedConfig = false;
		// update cache
		for (ReplVmConfiguration config: configs) {
			// The lock is taken per config, so other threads can interleave between configs.
			synchronized (cacheLock) {
				ReplVmConfiguration newConfig = persistReplVmConfig(config);
				// The lookup uses the config returned by persistReplVmConfig, and the multimap
				// removes only an entry with that same key and an equal value. Only a config
				// actually removed from the cache is persisted again with deleted set to 1 and
				// reported.
				deletedConfig = outgoingReplVmConfigs.remove(newConfig.getVcenterInstanceUuid(), newConfig);
				outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
				if (deletedConfig) {
					newConfig.setDeleted((byte) 1);
					newConfig = persistReplVmConfig(newConfig);
					deletedConfigs.add(newConfig);
				}
			}
		}
		if (!deletedConfigs.isEmpty()) {
			// publish event
			Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
			EventService.getInstance().publish(event);
			// update warehouse
			if (refreshWarehouse) {
				List<String> vmInstanceUuids = new ArrayList<>();
				for (ReplVmConfiguration config : deletedConfigs) {
					vmInstanceUuids.add(config.getVcenterInstanceUuid());
				}
				updateWarehouse(vmInstanceUuids);
				this.getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
			}
		}
	}

    /**
     * Moves each VM's single outgoing config to replLinkId. It deletes the old file system config,
     * creates a new source config on the new destination, re-applies pause and persists. VMs with
     * zero or several configs are skipped and only logged at debug level. File system failures are
     * logged, not thrown; the method throws only for a stopped file system, null vmIds or an
     * unknown link.
     */
    public void updatePathForVmReplConfig(List<String> vmIds, String replLinkId, boolean markCustomizedIfNeeded,
            boolean updateWarehouse) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException(
                    "File System is not running. Modification operation is not allowed.");
        }

        if (vmIds == null) {
            throw new PelvemexException("Invalid parameter: vmIds is null.");
        }
        List<ReplVmConfiguration> configs = null;

        synchronized (cacheLock) {
            ReplLink replLink = findReplLink(replLinkId);
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: Object is not found.");
            }

            StringBuilder buf = new StringBuilder();
            buf.append("updateVmReplConfig starts, vmIds: ");
            buf.append(vmIds.toString());
            buf.append(", replLinkId: ");
            buf.append(replLinkId);
            tLogger.info(buf.toString());

            List<String> failedUpdates = new ArrayList<String>();
            List<String> failedUpdatesTooManyConfigurations = new ArrayList<String>();

            configs = new ArrayList<ReplVmConfiguration>();
            for (String vmId : vmIds) {
                Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
                if (CollectionUtils.isEmpty(vmConfigs)) {
                    failedUpdates.add(vmId);
                } else if (vmConfigs.size() > 1) {
                    failedUpdatesTooManyConfigurations.add(vmId);
                } else {
                    ReplVmConfiguration config = vmConfigs.iterator().next();
                    // The link must be replaced before getReplDestId below, so the new config
                    // points at the new destination.
                    config.setReplLinks(new String[] { replLink.getId() });
                    configs.add(config);
                }
            }

            if (!failedUpdates.isEmpty()) {
                tLogger.debug("updateVmReplConfig failed, reason is no existing configuration found. Affected: "
                        + failedUpdates.toString());
            }
            if (!failedUpdatesTooManyConfigurations.isEmpty()) {
                tLogger.debug("updateVmReplConfig failed, reason is more than one configurations found. Affected: "
                        + failedUpdatesTooManyConfigurations.toString());
            }

            // TreeSet keeps the ids sorted and drops duplicates before the delete calls.
            Set<Long> asyncReplIds = new TreeSet<Long>();
            Set<Long> cloudReplIds = new TreeSet<Long>();

            for (ReplVmConfiguration config : configs) {
                // Configs whose replId is 0 are not sent for deletion.
                if (config.getReplId() == 0)
                    continue;

                if (config.getType() == ReplicationType.CLOUD) {
                    cloudReplIds.add(config.getReplId());
                } else {
                    asyncReplIds.add(config.getReplId());
                }
            }

            // Delete errors other than "VM not found" are logged only. A throw here skips any
            // remaining deletes, but creation below still runs.
            try {
                // Delete existing repl configurations from file system
                Map<Long, CommonReplErrorCode> errorCodesMap = deleteReplConfigsFromFS(asyncReplIds,
                        ReplicationType.ASYNC);

                for (Long replId : errorCodesMap.keySet()) {
                    CommonReplErrorCode errorCode = errorCodesMap.get(replId);

                    if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
                        tLogger.debug("Update replication config errorCode: " + errorCode.toString());
                        Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication config in file system for VM "
                                + replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC) });
                    }
                }

                errorCodesMap = deleteReplConfigsFromFS(cloudReplIds, ReplicationType.CLOUD);

                for (Long replId : errorCodesMap.keySet()) {
                    CommonReplErrorCode errorCode = errorCodesMap.get(replId);

                    if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
                        tLogger.debug("Update replication config errorCode: " + errorCode.toString());
                        Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication config in file system for VM "
                                + replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD) });
                    }
                }
            } catch (Throwable t) {
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                        new Object[] { "Failed to modify replication configuration for VM: " + StringUtils.join(asyncReplIds, ",")
                                + StringUtils.join(cloudReplIds, ",") + ": " + Log.backtrace(t) });
            }

            List<Long> asyncPausedReplIds = new ArrayList<Long>();
            List<Long> cloudPausedReplIds = new ArrayList<Long>();

            for (ReplVmConfiguration config : configs) {
                try {
                    long destId = getReplDestId(config.getReplLinks());
                    // With no destination the config keeps its old replId, but it is still
                    // persisted at the end along with the new link.
                    if (destId == 0) {
                        tLogger.error("destId is 0 for " + config.toString());
                        continue;
                    }

                    VirtualMachine vm = getVirtualMachine(config.getVcenterInstanceUuid());
                    if (vm != null) {
                        config.setVmName(vm.name());
                        tLogger.debug("Create ReplVmConfiguration, id: " + config.getVcenterInstanceUuid() + ", destId: " + destId
                                + ", vmName: " + config.getVmName());

                        CommonReplConfigInfo configInfo = null;

                        // Read before setDisabled(false) below, so the file system gets the
                        // previous disabled state while the stored config is marked enabled.
                        boolean enabledInFilesystem = !config.disabled;

                        String vmPelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(config.getVcenterInstanceUuid());

                        ReplicationType type = ReplicationType.ASYNC;
                        long smFlags = 0;

                        // Cloud restore also uses the CLOUD service, but with restore flags.
                        // Anything else is ASYNC with flags 0.
                        if (config.isCloud()) {
                            type = ReplicationType.CLOUD;
                            smFlags = ReplSmFlagsHelper.CLOUD_SNAPSHOT_FLAGS;
                        } else if (config.isCloudRestore()) {
                            type = ReplicationType.CLOUD;
                            smFlags = ReplSmFlagsHelper.CLOUD_SNAPSHOT_RESTORE_FLAGS;
                        }

                        configInfo = getReplicationServiceMultiplexor().createReplSourceConfig(vmPelvemexUuid, destId, config.getVmName(),
                                vm.uuid(), smFlags, enabledInFilesystem, type);

                        // The error is only logged, and the returned replId is stored below even
                        // when creation failed.
                        if (!configInfo.getErrorCode().isNoError()) {
                            tLogger.debug("Create ReplVmConfiguration errorCode: " + configInfo.getErrorCode());
                            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication config in file system for VM "
                                    + config.getVcenterInstanceUuid() + ": " + getErrorCodeMessage(configInfo.getErrorCode(), false, type) });
                        }

                        tLogger.info("new ReplId: " + configInfo.getReplId());

                        // Update database with new replication Ids
                        config.setReplId(configInfo.getReplId());
                        config.setDisabled(false); // Enable replication

                        // A freshly created config is not paused. Paused ones are collected per
                        // type and paused in one batch after the loop.
                        if (ReplicationState.PAUSED == config.getState()) {
                            if (type == ReplicationType.ASYNC) {
                                asyncPausedReplIds.add(configInfo.getReplId());
                            } else {
                                cloudPausedReplIds.add(configInfo.getReplId());
                            }
                        }

                        if (markCustomizedIfNeeded) {
                            markCustomizedIfDifferentFromDefault(config);
                        }
                    } else {
                        tLogger.error("Virtual machine (" + config.getVcenterInstanceUuid() + ") is not in vcenter repository");
                    }
                } catch (Throwable t) {
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication configuration for VM: "
                            + config.getVcenterInstanceUuid() + ", message: " + t.toString() });
                }
            }

            if (!asyncPausedReplIds.isEmpty()) {
                pauseReplConfigsInFs(asyncPausedReplIds, true, ReplicationType.ASYNC);
            }

            if (!cloudPausedReplIds.isEmpty()) {
                pauseReplConfigsInFs(cloudPausedReplIds, true, ReplicationType.CLOUD);
            }

            // Always persist to sync the replId changes in DB
            persistReplVmConfigs(configs);
        }

        // The warehouse update and event run after cacheLock is released, and only when at least
        // one config was updated.
        if (!configs.isEmpty()) {
            if (updateWarehouse) {
                updateWarehouse(vmIds);
            }
            com.pelvemex.event.Event event = new com.pelvemex.event.Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
        }
    }

    /**
     * Merges configs into the stored records keyed by VM and link. With replaceExisting, every
     * stored config for the VM is soft-deleted and dropped from the cache first. An empty
     * collection persists nothing visible and publishes no event.
     */
    public void updateVmReplConfig(Collection<ReplVmConfiguration> configs, boolean updateWarehouse, boolean replaceExisting) {
        Set<String> vmIds = null;
        synchronized (cacheLock) {
            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();

            vmIds = new HashSet<String>();
            for (ReplVmConfiguration config : configs) {
                if (replaceExisting) {
                    Collection<ReplVmConfiguration> removedConfigs = findAllOutgoingReplVmConfigurationsInDB(config.getVcenterInstanceUuid());
                    if (CollectionUtils.isNotEmpty(removedConfigs)) {
                        for (ReplVmConfiguration removedConfig : removedConfigs) {
                            // Soft delete: the record is kept and flagged, then persisted just
                            // below.
                            removedConfig.setDeleted((byte)1);
                        }

                        persistReplVmConfigs(removedConfigs);
                    }

                    outgoingReplVmConfigs.removeAll(config.getVcenterInstanceUuid());

                    // Refreshed while cacheLock is still held, so lock-free readers of the count
                    // see the post-removal size.
                    outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
                }

                // Copy
                ReplVmConfiguration currentConfig = findAllOutgoingReplVmConfigurationInDB(config.getVcenterInstanceUuid(),
                        config.getReplLink());
                if (currentConfig != null) {
                    // Copying into the existing record keeps its identity instead of adding a
                    // second instance.
                    currentConfig.copy(config);
                } else {
                    currentConfig = config;
                }
                result.add(currentConfig);
                vmIds.add(currentConfig.getVcenterInstanceUuid());
            }

            persistReplVmConfigs(configs);
        }

        // Update warehouse

        if (!configs.isEmpty()) {
            if (updateWarehouse) {
                updateWarehouse(vmIds);
            }
            com.pelvemex.event.Event event = new com.pelvemex.event.Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
        }
    }

    /**
     * Sets RUNNING or PAUSED on the config for each VM and link, then applies it in the file
     * system and persists it. Unknown VMs are logged, not thrown. The warehouse is updated even
     * when nothing matched, and no event is published.
     */
    public void pauseVmReplication(List<String> vmIds, String replLinkId, boolean pause, boolean updateWarehouse)
            throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException(
                    "File System is not running. Modification operation is not allowed.");
        }

        if (vmIds == null) {
            throw new PelvemexException("Invalid parameter: vmIds is null.");
        }

        tLogger.info("pausing replConfig: " + vmIds.toString() + ", new value: " + pause);

        List<ReplVmConfiguration> configs = null;
        synchronized (cacheLock) {
            StringBuilder buf = new StringBuilder();
            buf.append("pauseVmReplication starts, vmIds: ");
            buf.append(vmIds.toString());
            tLogger.debug(buf.toString());

            ReplicationState newState = ReplicationState.RUNNING;
            if (pause) {
                newState = ReplicationState.PAUSED;
            }

            List<String> failedUpdates = new ArrayList<String>();
            configs = new ArrayList<ReplVmConfiguration>();
            for (String vmId : vmIds) {
                ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
                if (config == null) {
                    failedUpdates.add(vmId);
                } else {
                    config.state = newState;
                    configs.add(config);
                }
            }

            if (!failedUpdates.isEmpty()) {
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                        new Object[] { "pauseVmReplication failed, reason is no existing configuration found. Affected: "
                                + failedUpdates.toString() });
            }

            ArrayList<Long> asyncReplIds = new ArrayList<Long>();
            ArrayList<Long> cloudReplIds = new ArrayList<Long>();

            // Configs already cleaned up in the file system, and cloud restore configs, get the
            // new state in the database only.
            for (ReplVmConfiguration config : configs) {
                if (config.isFsReplCleanup())
                    continue;

                if (config.isCloud()) {
                    cloudReplIds.add(config.getReplId());
                } else if (!config.isCloudRestore()) {
                    asyncReplIds.add(config.getReplId());
                }
            }

            // Both calls tolerate empty lists; pauseReplConfigsInFs returns early for them.
            pauseReplConfigsInFs(asyncReplIds, pause, ReplicationType.ASYNC);
            pauseReplConfigsInFs(cloudReplIds, pause, ReplicationType.CLOUD);

            persistReplVmConfigs(configs);
        }

        if (updateWarehouse) {
            updateWarehouse(vmIds);
        }
    }

    /**
     * Errors never propagate. A null result, per-id error codes and any Throwable are all logged.
     */
    private void pauseReplConfigsInFs(List<Long> replIds, boolean pause, ReplicationType type) {
        if (!replIds.isEmpty()) {
            try {
                List<CommonReplErrorCode> errors = getReplicationServiceMultiplexor().replPauseVms(replIds, pause, type);
                if (errors == null) {
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to update VM repl configuration" });
                } else {
                    // errors is read by position, so errors.get(i) is reported against
                    // replIds.get(i).
                    for (int i = 0; i < errors.size(); i++) {
                        CommonReplErrorCode errorCode = errors.get(i);
                        if (!errorCode.isNoError()) {
                            tLogger.debug("pauseVmReplication errorCode: " + errorCode.toString());
                            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                                    "Failed to update replication configuration for VM " + replIds.get(i) + ": "
                                            + getErrorCodeMessage(errorCode, false, type) });
                        }
                    }
                }
            } catch (Throwable t) {
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to update VM repl configuration, message: " + t.toString() });
            }
        }
    }

    /**
     * Single-id wrapper around the batch state call. Any Exception in the try block comes back
     * wrapped in a new PelvemexException.
     */
    public CommonReplGetStateInfo getReplState(long replId, ReplicationType replicationType, boolean doLog) throws PelvemexException {
        try {
            ArrayList<Long> replIds = new ArrayList<Long>();

            replIds.add(replId);

            List<CommonReplGetStateInfo> result =
                    getReplicationServiceMultiplexor().getReplState(replIds, replicationType, doLog);
            // Runs before the null/empty check. With assertions enabled, a null result raises an
            // AssertionError, which is an Error and escapes the catch below.
            replaceIdsForReplGetStateInfoObjects(result, replIds);

            if (result == null || result.isEmpty()) {
                throw new PelvemexException("Operation failed due to invalid result returned from filesystem.");
            }

            return result.get(0);
        } catch (Exception ex) {
            throw new PelvemexException("Failed to retrieve replication state: " + ex.toString());
        }
    }

    public List<CommonReplGetStateInfo> getReplStates(List<Long> replIds, ReplicationType replicationType) throws PelvemexException {
        try {
            List<CommonReplGetStateInfo> result =
                    getReplicationServiceMultiplexor().getReplState(replIds, replicationType, true);
            replaceIdsForReplGetStateInfoObjects(result, replIds);

            return result;
        } catch (Exception ex) {
            throw new PelvemexException("Failed to retrieve replication state: " + ex.toString());
        }
    }

    /**
     * result.get(i) belongs to replIds.get(i). Null entries, entries with an error code, and types
     * other than ASYNC or CLOUD are skipped. The first Throwable from replaceId stops the loop and
     * is rethrown as a PelvemexException carrying the logged message.
     */
    void replaceIdsForReplGetStateInfoObjects(List<CommonReplGetStateInfo> result, List<Long> replIds) throws PelvemexException {
        if (!$assertionsOff && result == null) throw new AssertionError("configs is invalid.");
        if (!$assertionsOff && replIds == null) throw new AssertionError("replIds is invalid.");
        if (!$assertionsOff && result.size() != replIds.size()) throw new AssertionError("configs( size = " + result.size() + " ) and replIds ( size = " + replIds.size() + " ) have different sizes.");

        for (int i = 0 ; i < result.size() ; i++) {
            CommonReplGetStateInfo state = result.get(i);

            if (state == null) {
                tLogger.warn("CommonReplGetStateInfo object is null for replId: " + replIds.get(i));
                continue;
            }

            if (!state.getErrorCode().isNoError()) {
                tLogger.debug("CommonReplGetStateInfo error code: "  + state.getErrorCode() + " for replId " + replIds.get(i));
                continue;
            }

            try {
                if (state.getReplicationType() == ReplicationType.ASYNC) {
                    if (state.getReplStatusInfo() == null) {
                        tLogger.warn("ReplStatusInfo object is null replId: " + replIds.get(i));
                    } else {
                        replaceId(new CommonReplStatusInfo(state.getErrorCode(), state.getReplStatusInfo()), false);
                    }
                } else if (state.getReplicationType() == ReplicationType.CLOUD) {
                    if (state.getCloudReplStatusInfo() == null) {
                        tLogger.warn("CloudReplStatusInfo object is null replId: " + replIds.get(i));
                    } else {
                        replaceId(new CommonReplStatusInfo(state.getErrorCode(), state.getCloudReplStatusInfo()), false);
                    }
                }
            } catch (Throwable t) {
                String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to get replication config for replId: " + replIds.get(i) + ", message: " + t.getLocalizedMessage() });
                throw new PelvemexException(message);
            }
        }
    }

    public void setLagThresholdInMinutes(String vmId, String replLinkId, int newValue, boolean markCustomizedIfDifferent,
            boolean updateWarehouse) throws PelvemexException {
        internalSetLagThresholdInMinutes(vmId, replLinkId, newValue, markCustomizedIfDifferent, updateWarehouse);
    }

    /**
     * Returns null when the value does not change; nothing is persisted, logged or sent to the
     * warehouse in that case.
     */
    private ReplVmConfiguration internalSetLagThresholdInMinutes(String vmInstanceId, String replLinkId, int newValue,
            boolean markCustomizedIfDifferent, boolean updateWarehouse) throws PelvemexException {
        ReplVmConfiguration config = null;
        int oldValue;

        synchronized (cacheLock) {
            config = findAllOutgoingReplVmConfigurationInDB(vmInstanceId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmInstanceId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            oldValue = config.getLagThresholdMinutes();

            // Zero or a negative value means "use the default". For example, -5 becomes
            // DEFAULT_LAG_TRESHOLD_MINUTES.
            if (newValue <= 0) {
                // Setting to 0 means getting back to the default
                newValue = ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES;
            }

            // Compared after the default substitution, so passing 0 when the threshold is already
            // the default is a no-op.
            if (oldValue == newValue) {
                return null;
            }

            config.setLagThresholdMinutes(newValue);
            if (markCustomizedIfDifferent) {
                markCustomizedIfDifferentFromDefault(config);
            }

            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            result.add(config);
            updateVmReplConfig(result, updateWarehouse, false);
        }

        if (updateWarehouse) {
            updateWarehouse(vmInstanceId);
        }
        tLogger.info("Set lag threshold from " + oldValue + " to " + newValue + " for vmId " + vmInstanceId
                + " replLinkId " + replLinkId);

        return config;
    }

    public void setConfigSystemDefault(String vmId, String replLinkId, boolean systemDefault, boolean updateWarehouse)
            throws PelvemexException {
        internalSetConfigSystemDefault(vmId, replLinkId, systemDefault, updateWarehouse);
    }

    /**
     * Returns null when the flag already has the requested value, with no persist or warehouse
     * update.
     */
    private ReplVmConfiguration internalSetConfigSystemDefault(String vmId, String replLinkId, boolean systemDefault,
            boolean updateWarehouse) throws PelvemexException {
        ReplVmConfiguration config = null;
        boolean oldValue = false;

        synchronized (cacheLock) {
            config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            oldValue = config.isSystemDefault();

            if (oldValue == systemDefault) {
                return null;
            }

            config.setSystemDefault(systemDefault);

            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            result.add(config);
            updateVmReplConfig(result, updateWarehouse, false);
        }
        if (updateWarehouse) {
            updateWarehouse(vmId);
        }
        tLogger.info("Set isSystemDefault from '" + oldValue + "' to '" + systemDefault + "' for vmId " + vmId);

        return config;
    }

    /**
     * Flips the disabled flag for one VM and link. Disabling removes the file system config unless
     * it is already cleaned up, and sets replId to -1. Re-enabling recreates the file system
     * config only when markCustomizedIfDifferent is true; otherwise only the stored flag changes.
     */
    public void setVmCustomConfigDisabled(String vmId, String replLinkId, boolean disabled, boolean markCustomizedIfDifferent,
            boolean updateWarehouse) throws PelvemexException {
        boolean origIsDisabled = false;
        synchronized (cacheLock) {
            ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            //  Get PelvemexUuid for vCenterUuid
            String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmId);
            // A blank association never overwrites the stored Pelvemex uuid. This runs even when the
            // method returns early below.
            if (StringUtils.isNotBlank(pelvemexUuid) && !pelvemexUuid.equals(config.getPelvemexUuid())) {
                config.setPelvemexUuid(pelvemexUuid);
            }

            origIsDisabled = config.isDisabled();
            if (origIsDisabled == disabled) {
                return;
            }

            // Set new value
            config.setDisabled(disabled);

            if (!origIsDisabled && disabled) {
                // isDisabled is flipped from false to true.
                // If FS replication status is not cleaned, then delete from FS
                if (!config.isFsReplCleanup()) {
                    // Delete replication configuration from file system
                    tLogger.info("Disabling replication for vmId " + vmId);
                    deleteReplConfigFromFS(config.getReplId(), config.getType());
                }

                // Initialize replId to -1 indicating it is not used.
                config.setReplId(-1L);
            }

            if (markCustomizedIfDifferent) {
                markCustomizedIfDifferentFromDefault(config);

                if (origIsDisabled && !disabled) {
                    //  isDisabled is flipped from true to false.
                    //  Create repl configuration in FS.
                    try {
                        // Cleared before the push. If the push fails, only the disabled flag is
                        // rolled back and this flag stays false.
                        config.setFsReplCleanup(false);
                        // The object returned by the push replaces config, and that object is what
                        // gets persisted below.
                        config = pushReplVmConfig(config, true, false);
                    } catch (PelvemexException e) {
                        config.setDisabled(origIsDisabled);
                        throw e;
                    }
                }
            }

            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            result.add(config);
            updateVmReplConfig(result, updateWarehouse, false);
        }
        if (updateWarehouse) {
            updateWarehouse(vmId);
        }
        tLogger.info("Set isDisabled from '" + origIsDisabled + "' to '" + disabled + "' for vmId " + vmId
                + " replLinkId " + replLinkId);
    }

    protected void setSystemDefaultConfigsDisabled(Collection<String> vmIds, boolean disabled, boolean updateWarehouse)
            throws PelvemexException
    {
        // Filesystem deletions are collected here and run after the loop, once for each
        // replication type, outside cacheLock.
        Set<Long> asyncReplIdsToBeDeleted = new HashSet<>();
        Set<Long> cloudReplIdsToBeDeleted = new HashSet<>();
        Collection<ReplVmConfiguration> configsToBeUpdatedInJson = new ArrayList<>();

        for (String vmId : vmIds)
        {
            boolean origIsDisabled = false;
            synchronized (cacheLock)
            {
                // A VM with no outgoing config throws and aborts the whole call. In that case no
                // filesystem deletion, persistence or warehouse update happens for any VM, even
                // ones already flipped in memory by earlier passes of the loop.
                ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId);
                if (config == null)
                {
                    tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                    throw new PelvemexException("No replication configuration for VM detected");
                }

                origIsDisabled = config.isDisabled();
                // A VM already in the requested state is left out of configsToBeUpdatedInJson, so
                // it is neither persisted nor has its filesystem config touched.
                if (origIsDisabled == disabled)
                {
                    continue;
                }

                configsToBeUpdatedInJson.add(config);
                config.setDisabled(disabled);

                // Disabling drops the filesystem replication config of the VM
                if (!origIsDisabled && disabled)
                {
                    tLogger.info("Disabling replication for vmId " + vmId);
                    if (config.getType() == ReplicationType.CLOUD)
                    {
                        cloudReplIdsToBeDeleted.add(config.getReplId());
                    }
                    else
                    {
                        asyncReplIdsToBeDeleted.add(config.getReplId());
                    }
                    // A replId of -1 marks that the VM no longer has a filesystem replication
                    // config; createRemoteCopyRequest treats a replDestId of -1 on a link the same
                    // way.
                    config.setReplId(-1L);
                    tLogger.info("Set isDisabled from '" + origIsDisabled + "' to '" + disabled + "' for vmId " + vmId);
                }
            }
        }

        if (asyncReplIdsToBeDeleted.size() > 0)
        {
            deleteReplConfigsFromFS(asyncReplIdsToBeDeleted, ReplicationType.ASYNC);
        }

        if (cloudReplIdsToBeDeleted.size() > 0)
        {
            deleteReplConfigsFromFS(cloudReplIdsToBeDeleted, ReplicationType.CLOUD);
        }

        // Every changed config is persisted, including re-enabled ones, after the filesystem
        // deletions have been issued.
        updateVmReplConfig(configsToBeUpdatedInJson, updateWarehouse, false);

        if (updateWarehouse)
        {
            updateWarehouse(vmIds);
        }
    }

    // Clears the system-default flag once the config differs from the system default configuration.
    protected void markCustomizedIfDifferentFromDefault(ReplVmConfiguration config)
    {
        synchronized (cacheLock)
        {
            if (config == null)
            {
                return;
            }

            // Only configs still flagged as system default are checked. A config that is already
            // customized never becomes system default again here.
            if (!config.isSystemDefault())
            {
                return;
            }

            ReplVmConfiguration defaultConfig = getSystemDefaultReplVmConfiguration();
            boolean changedFlagDisabled = config.isDisabled() != defaultConfig.isDisabled();
            boolean changedLagThreshold = config.getLagThresholdMinutes() != defaultConfig.getLagThresholdMinutes();
            // The link comparison is null-safe, so a config and default that both have no link
            // count as equal.
            boolean changedLink = !replLinkMatches(config.getReplLink(), defaultConfig.getReplLink());

            if (changedFlagDisabled || changedLagThreshold || changedLink)
            {
                config.setSystemDefault(false);
            }
        }
    }

    /**
     * Null-safe string equality: two nulls match, and a null against a non-null never matches.
     */
    private boolean replLinkMatches(String link1, String link2)
    {
        if (link1 == null && link2 == null)
        {
            return true;
        }

        if (link1 != null && link2 == null)
        {
            return false;
        }

        if (link1 == null && link2 != null)
        {
            return false;
        }

        return link1.equals(link2);
    }

    public ReplVmConfiguration createRemoteCopyRequest(String vmId, SnapshotGlobalIdWrapper snapshotId,
            String replLinkId, String destinationDirectory, String vmPelvemexUuid) throws PelvemexException
    {
        ReplVmConfiguration config = null;
        synchronized (cacheLock)
        {
            ReplLink replLink = findReplLink(replLinkId);
            if (replLink == null)
            {
                tLogger.debug("ReplLink not found for id: " + replLinkId);
                throw new PelvemexException("ReplLink not found for id: " + replLinkId);
            }

            // The one-shot config is created against the link's filesystem destination id, so a
            // link without one cannot be used.
            if (replLink.getReplDestId() == -1L)
            {
                tLogger.debug("Got invalid replication link with no filesystem replication id: " + replLinkId);
                throw new PelvemexException("Got invalid replication link with no filesystem replication id: " + replLinkId);
            }

            try
            {
                // A null snapshot is passed on as a null global id rather than rejected.
                SnapshotGlobalId globalId = snapshotId != null ? snapshotId.toSnapshotGlobalId() : null;
                CommonReplConfigInfo res = getReplicationServiceMultiplexor().createOneShotSourceConfig(
                        globalId, replLink.getReplDestId(), destinationDirectory);
                if (!res.getErrorCode().isNoError())
                {
                    tLogger.debug("createOneShotSourceConfig errorCode: " + res.getErrorCode().toString());
                    throw new PelvemexException("Failed to create remote clone configuration, errorCode: "
                            + res.getErrorCode().toString());
                }

                String[] replLinks = {replLink.getId()};
                // The one-shot config is only built and returned here. Nothing in this method
                // persists it.
                config = new ReplVmConfiguration(vmId, replLinks, vmPelvemexUuid);
                config.setReplId(res.getReplId());
                config.setIsOneShot(true);
                config.setOneShotDestDir(destinationDirectory);
                tLogger.info("Created remote copy request: " + config.toString());
            }
            catch (Exception ex)
            {
                throw new PelvemexException("Faild to retrieve replication state: " + ex.toString());
            }
        }

        // The warehouse update runs after cacheLock is released.
        updateWarehouse(vmId);
        return config;
    }

    protected ReplManager()
    {
        init();
    }

    protected void init()
    {
        persistence.register(
                ReplLink.class, 16777216L, 2);
        persistence.register(
                ReplVmConfiguration.class, 16777216L, 2);

        EventSelector filter = new EventSelector();

        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);

        try
        {
            long timestamp = GlobalVar.getReplPassphrasePortLastupdatedTimeInMs(DatabaseOperation.DatabaseId.ConfigurationDatabase);
            // A stored value of 0 means no timestamp was ever recorded, so the clock starts at
            // construction time.
            if (timestamp == 0)
            {
                // No timestamp recorded yet, start it from now.
                GlobalVar.setReplPassphrasePortLastupdatedTimeInMs(System.currentTimeMillis());
            }
        }
        catch (Throwable t)
        {
            tLogger.debug("failed to get or setReplPassphrasePortLastupdatedTimeInMs: " + Log.backtrace(t));
        }
    }

    public boolean isReady()
    {
        return ready.get();
    }

    protected boolean isInProgress()
    {
        return inProgress.get();
    }

    private int getSafeServerPort(int portNum)
    {
        // A port of 0 from the filesystem global config means unset and is replaced by the default
        // destination port.
        if (portNum == 0)
        {
            return com.pelvemex.util.Util.DEFAULT_REPLICATION_DESTINATION_PORT;
        }

        return portNum;
    }

    private int getSafeSyncReplPort(int portNum)
    {
        // Same rule as getSafeServerPort, applied to the sync replication port.
        if (portNum == 0)
        {
            return com.pelvemex.util.Util.DEFAULT_SYNC_REPL_DESTINATION_PORT;
        }

        return portNum;
    }

    @Override
    public void onServerStart() throws Exception
    {
        synchronized (cacheLock)
        {
            Log.log(Log.Message.SERVICE_STARTING, new Object[]{"ReplManagerService"});
            try
            {
                // Get global configuration and set the service port
                ReplGetGlobalConfigInfo globalConfig = getGlobalConfig();
                Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
                PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
                PelvemexSystem.ReplicationConfiguration config = new PelvemexSystem.ReplicationConfiguration(getSafeServerPort(globalConfig.serverPortNumber));
                pelvemexSystem.setReplicationConfiguration(config);
                PelvemexSystem.SyncReplConfiguration syncReplConfig = new PelvemexSystem.SyncReplConfiguration(getSafeSyncReplPort(globalConfig.syncReplServerPortNumber));
                pelvemexSystem.setSyncReplConfiguration(syncReplConfig);
            }
            catch (Exception e)
            {
                tLogger.debug(Log.backtrace(e));
                Log.log(Log.Message.SET_REPLICATION_CONFIG_DURING_START_UP_FAILED, new Object[]{Log.backtrace(e)});
            }

            errorHandler.refreshReplErrorCodesCache();

            // Setup throttle
            errorHandler.setupVmLogThrottler(ReplicationType.ASYNC);
            errorHandler.setupVmLogThrottler(ReplicationType.CLOUD);

            // Start timers for background repl-update and throttle policies
            replThrottleMgr.onServerStart();

            // Reload the caches and sync them with the file system
            refreshReplLinkCache();
            refreshReplVmConfigCache();
            // This calls the sync directly instead of refreshReplInfo, because ready is still
            // false at this point and refreshReplInfo would skip it.
            internalSyncReplConfig(false);
            resetReplThrottleTimers();

            checkForDefaultReplicationKey();

            // Any timer left from an earlier start is cancelled first, so a repeated onServerStart
            // never leaves two timers running.
            if (refreshMigratonTimer != null)
            {
                refreshMigratonTimer.cancel();
                refreshMigratonTimer = null;
            }

            // Both timers are daemon threads and do not keep the JVM alive.
            refreshMigratonTimer = new Timer("refresh-migration", true);
            // runs every minute
            refreshMigratonTimer.schedule(new MigrationRefreshTimerTask(), 60000L, 60000L);

            if (replManagerRefreshTimer !=  null)
            {
                replManagerRefreshTimer.cancel();
                replManagerRefreshTimer = null;
            }

            replManagerRefreshTimer = new Timer("repl-refresh", true);
            replManagerRefreshTimer.schedule(new ReplManagerRefreshTimerTask(), Collector.CollectionIntervalMilliseconds, Collector.CollectionIntervalMilliseconds);

            // ready is set last, so periodic refreshes skip until the caches and the filesystem
            // sync above are done.
            ready.set(true);
        }

        // Published outside the cacheLock
        tLogger.debug("publishing REPL_MANAGER_STARTED event");
        Event event = new Event(EventType.REPL_MANAGER_STARTED, null, EventPriority.HIGH);
        EventService.getInstance().publish(event);

        Log.log(Log.Message.SERVICE_STARTED, new Object[]{"ReplManagerService"});
    }

    @Override
    public void onServerStop() throws Exception
    {
        synchronized (cacheLock)
        {
            try
            {
                // ready is cleared first so that refreshes arriving during shutdown are skipped.
                ready.set(false);
                replLinkCacheReady.set(false);

                Log.log(Log.Message.SERVICE_STOPPING, new Object[]{"ReplManagerService"});

                // If this throws SchedulerException, the timer cancellation and the stop event
                // below are skipped and only the error is logged.
                replThrottleMgr.onServerStop();

                if (refreshMigratonTimer != null)
                {
                    refreshMigratonTimer.cancel();
                    refreshMigratonTimer = null;
                }

                if (replManagerRefreshTimer != null)
                {
                    replManagerRefreshTimer.cancel();
                    replManagerRefreshTimer = null;
                }

                tLogger.debug("publishing REPL_MANAGER_STOPPED event");
                Event event = new Event(EventType.REPL_MANAGER_STOPPED, null, EventPriority.HIGH);
                EventService.getInstance().publish(event);

                Log.log(Log.Message.SERVICE_STOPPED, new Object[]{"ReplManagerService"});
            }
            catch (SchedulerException ex)
            {
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, new Object[]{"Failed to stop ReplThrottleManager. Exception: " + ex.toString()});
            }
        }
    }

    private void checkForDefaultReplicationKey()
    {
        final String serviceName = "SetLocalAuthKey";

        Log.log(Log.Message.SERVICE_STARTING, new Object[] {serviceName});

        // If there is no key set by the user, set the replication key to a default value
        try
        {
            String localAuthKey = ReplManager.getInstance().getLocalAuthKey();
            // A null or empty key is replaced with the first 8 characters of a random UUID, which
            // are hex digits such as "3f2a9c1e". A key set by the user is never overwritten.
            if (localAuthKey == null || localAuthKey.length() == 0)
            {
                String randomKey = UUID.randomUUID().toString().substring(0, 8);
                ReplManager.getInstance().setLocalAuthKey(randomKey);
            }

            Log.log(Log.Message.SERVICE_STARTED, new Object[] {serviceName});
        }
        catch (Throwable t)
        {
            Log.log(Log.Message.UI_SET_DEFAULT_REPLICATION_KEY_FAILED, new Object[]{Log.backtrace(t)});
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // handlers
    ///////////////////////////////////////////////////////////////////////////
    public void refresh()
    {
        // Passing false means the system default configuration is not applied. Only the periodic
        // timer task applies it.
        refreshReplInfo(false);
    }

    public void refreshReplLinkAndVmConfigOnly()
    {
        tLogger.debug("ReplManager performing refresh of replication links and replication configurations from filesystem.");
        refreshReplInfo(false);
    }

    public void refreshReplInfo(boolean systemWideReplConfig)
    {
        // A refresh is dropped, not queued, when the manager is not ready or another refresh is
        // running. The skipped caller does not retry.
        if (isReady())
        {
            if (!isInProgress())
            {
                tLogger.debug("ReplManager is ready, doing refresh.");
                inProgress.set(true);
                internalSyncReplConfig(systemWideReplConfig);
                inProgress.set(false);
            }
            else
            {
                tLogger.trace("Refresh is in progress for another thread, we bail out for this thread " + Thread.currentThread().getName());
            }
        }
        else
        {
            tLogger.debug("ReplManager is not ready, skip refresh.");
        }
    }

    private void internalSyncReplConfig(boolean systemWideReplConfig)
    {
        syncPerfTimer.start();
        // Links are synced before VM configs.
        syncReplLinkConfig();
        syncReplVmConfig();
        if (systemWideReplConfig)
        {
            applySystemDefaultConfigurationAsync(false);
        }
        syncPerfTimer.stop();
        tLogger.debug(syncPerfTimer.toString());
    }

    void syncReplLinkConfig()
    {
        synchronized (cacheLock)
        {
            try
            {
                // Get replication destinations from file system and synchronize with JSON DB
                CommonReplDestinationListInfo asyncDestinations = getReplicationServiceMultiplexor().listReplDestinations(ReplicationType.ASYNC);
                CommonReplDestinationListInfo cloudDestinations = getReplicationServiceMultiplexor().listReplDestinations(ReplicationType.CLOUD);
                // If either destination list is missing, the sync stops before any link is
                // changed.
                if (asyncDestinations == null || asyncDestinations.getReplDestinationIds() == null ||
                        cloudDestinations == null || cloudDestinations.getReplDestinationIds() == null)
                {
                    Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{"Failed to synchronize Replication Link with file system. Reason: null destination object."});
                    return;
                }

                List<CommonReplDestinationListInfo> allDestinations = new ArrayList<>();
                allDestinations.add(asyncDestinations);
                allDestinations.add(cloudDestinations);

                // These are copies. Matched links are removed from them so that what remains
                // afterwards is the set of links that the filesystem did not report.
                List<ReplLink> currentReplLinks = new ArrayList<>(getAllReplLinks());
                List<ReplLink> currentMigrationLinks = new ArrayList<>(getMigrationLinks());

                // Perform consistency check to make sure there are no ReplLinks in both MigrationLinks and ReplLinks.
                assert Collections.disjoint(currentReplLinks, currentMigrationLinks) : "ReplLinks is not disjoined with MigrationLinks. syncReplLinkConfig should have potential issues.";

                tLogger.info(String.format("Num of replDests: %s, Num of cloudReplDests: %s, Num of SM replLinks: %s, Num of SM MigrationLinks: %s",
                            asyncDestinations.getReplDestinationIds().size(), cloudDestinations.getReplDestinationIds().size(),
                            currentReplLinks.size(), currentMigrationLinks.size()));

                for (CommonReplDestinationListInfo commonReplDestinationListInfo : allDestinations)
                {
                    for (long destId : commonReplDestinationListInfo.getReplDestinationIds())
                    {
                        ReplLink fsReplLink;
                        if (commonReplDestinationListInfo.getReplicationType() == ReplicationType.ASYNC)
                        {
                            ReplGetDestinationInfo destination = getReplicationServiceMultiplexor().getAsyncReplDestination(destId);
                            // An async destination that returns an error is skipped. Its SM link
                            // stays in currentReplLinks and is later pushed back to the
                            // filesystem.
                            if (!destination.getErrorCode().equals(ReplErrorCode.ReplErrNoError))
                            {
                                Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{"getReplDestination return null for destId: " + destId});
                                continue;
                            }

                            fsReplLink = asyncDestinationToReplLink(destination, destId);
                        }
                        else
                        {
                            // Cloud destinations are used without an error-code check.
                            CloudReplDestinationInfo destination = getReplicationServiceMultiplexor().getCloudReplDestination(destId);
                            fsReplLink = cloudDestinationToReplLink(destination, destId);
                        }

                        ReplLink link = null;
                        // The filesystem link's migration flag decides whether it is matched
                        // against migration links or ordinary replication links.
                        if (fsReplLink.isMigration())
                        {
                            link = findMigrationLinkByReplDestId(destId);
                            if (link == null)
                            {
                                tLogger.debug("Migration link from FS is not found in SM, destId: " + destId);
                                link = fsReplLink;
                            }
                            else
                            {
                                // Take MigrationLinks object from currentMigrationLinks to keep track of what has been used.
                                currentMigrationLinks.remove(link);

                                if (link.isSyncEquals(fsReplLink))
                                {
                                    tLogger.debug3("Migration link from FS found in SM, config is unchanged, destId: " + destId);
                                    // Unchanged links skip persistReplLink, so only new or changed
                                    // links are written.
                                    continue;
                                }

                                tLogger.debug("Migration link config values have changed, use values from FS.");
                                tLogger.debug("SM config: " + link.toString());
                                tLogger.debug("FS config: " + fsReplLink.toString());

                                link.syncValues(fsReplLink);
                            }
                        }
                        else
                        {
                            link = findReplLinkByReplDestId(destId);
                            if (link == null)
                            {
                                tLogger.debug("ReplLink from FS is not found in SM, destId: " + destId);
                                link = fsReplLink;
                            }
                            else
                            {
                                // Take ReplLink objects from currentReplLinks to keep track of what has been used.
                                currentReplLinks.remove(link);

                                // Copy the cloud fields kept in SM into the link from FS before comparing.
                                if (link.isCloudDestination() && fsReplLink.isCloudDestination())
                                {
                                    fsReplLink.getCloudReplLinkDestination().getDestinationInfo().setReplLinkCloudStorageType(
                                    link.getCloudReplLinkDestination().getDestinationInfo().getReplLinkCloudStorageType());
                                    fsReplLink.getCloudReplLinkDestination().setOwningTgcHost(
                                    link.getCloudReplLinkDestination().getOwningTgcHost());
                                    fsReplLink.getCloudReplLinkDestination().setOwningTgcUuid(
                                    link.getCloudReplLinkDestination().getOwningTgcUuid());
                                    fsReplLink.getCloudReplLinkDestination().setRepoUrl(
                                    link.getCloudReplLinkDestination().getRepoUrl());
                                }

                                if (link.isSyncEquals(fsReplLink))
                                {
                                    tLogger.debug3("ReplLink from FS found in SM, config is unchanged, destId: " + destId);
                                    continue;
                                }

                                tLogger.debug("ReplLink config values have changed, use values from FS.");
                                tLogger.debug("SM config: " + link.toString());
                                tLogger.debug("FS config: " + fsReplLink.toString());

                                link.syncValues(fsReplLink);
                            }
                        }
                        // persist to JSON-DB the replLink retrieved from file system.
                        try
                        {
                            persistReplLink(link);
                        }
                        catch (IOException ex)
                        {
                            StringBuilder buf = new StringBuilder();
                            buf.append("Failed to save ReplLink object to JSON-DB. Reason: ");
                            buf.append(ex.toString());
                            buf.append("\n");
                            buf.append("Affected: ").append(link.toString());
                            Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{buf.toString()});
                        }
                    }
                }

                if (currentReplLinks.size() > 0)
                {
                    tLogger.info("# of repl links not present in FS which will be pushed: " + currentReplLinks.size());
                }

                if (currentMigrationLinks.size() > 0)
                {
                    tLogger.info("# of migration links not present in FS which will be threw away: " + currentMigrationLinks.size());
                }

                // Stale migration links are dropped from the in-memory map only. They are neither
                // pushed nor deleted from the filesystem.
                for (ReplLink staledMigrationLink : currentMigrationLinks)
                {
                    // this removes from migration links only
                    migrationLinks.remove(staledMigrationLink.getId());
                }

                // Now push any links in the JSON DB that didn't show up in the call to listReplLinks to the file system
                // RemoteOdx replLink should not pushed to fs and only in JSON-DB
                List<ReplLink> linksToPush = currentReplLinks;
                for (ReplLink link : linksToPush)
                {
                    try
                    {
                        // A RemoteOdx link missing from the filesystem is removed from SM rather
                        // than pushed; all other leftover links are pushed to the filesystem.
                        if (link.isRemoteOdx())
                        {
                            // A RemoteOdx link missing from FS is removed from JSON-DB instead of being pushed.
                            removeReplLinkInternal(link.getId(), false);
                            tLogger.debug("RemoteOdx replLink is in SM and not in FS. Remove remoteOdx replLink from SM JSON-DB." + link.toString());
                        }
                        else
                        {
                            tLogger.debug("Push ReplLink that is in SM and not in FS to FS: " + link.toString());
                            pushReplLink(link);
                        }
                    }
                    catch (PelvemexException ex)
                    {
                        StringBuilder buf = new StringBuilder();
                        buf.append("Failed to push ReplLink object to filesystem. Reason: ");
                        buf.append(ex.toString());
                        buf.append("\n");
                        buf.append("Affected: ").append(link.toString());
                        Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{buf.toString()});
                    }
                }
            }
            catch (Throwable t)
            {
                Log.log(Log.Message.REPL_SYNC_DESTINATION_CONFIG_ERROR, new Object[]{"Failed to sync repl link with file system. " + t.toString()});
            }
        }
    }

    /**
     * This is the only caller shown that passes true, so the system default configuration is
     * applied once per collection interval.
     */
    private class ReplManagerRefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            PhaseTimer timer = new PhaseTimer(tLogger, "replmanager-refresh");

            timer.nextPhase("refreh repl info");
            refreshReplInfo(true);

            timer.done();
        }
    }

    /**
     * A null reply is turned into a PelvemexException, and a Thrift TException is wrapped in one, so
     * callers only have to handle PelvemexException.
     */
    public ReplListVmConfigsInfo getReplListVmConfigsByGroupIdFromFS(String filterByGroupId)
            throws PelvemexException {
        try {
            ReplListVmConfigsInfo vmConfigs = ServiceFactory.getReplicationService()
                    .listReplConfigsByFailoverGroup(filterByGroupId);
            if (vmConfigs == null) {
                // This should never be the case so it is thrown as an exception and not a condition.
                throw new PelvemexException("listReplConfigsByFailoverGroup() returned null for group " + filterByGroupId);
            }
            return vmConfigs;
        } catch (TException e) {
            throw new PelvemexException(e);
        }
    }

    public List<ReplStatusInfo> getReplStatusInfoByGroupIdFromFS(String filterByGroupId)
            throws PelvemexException {
        ReplListVmConfigsInfo vmConfigs = getReplListVmConfigsByGroupIdFromFS(filterByGroupId);
        if (vmConfigs == null) {
            throw new PelvemexException(
                    "ReplListVmConfigsInfo retrieved from file system is null for group  " + filterByGroupId);
        }
        return getReplStatusInfoFromReplIds(vmConfigs.getReplIds(), false);
    }

    /**
     * By default the vmId in each status is replaced with the instance uuid. The failover-group
     * path passes false and keeps the FS vmId.
     */
    public List<ReplStatusInfo> getReplStatusInfoFromReplIds(List<Long> replIds)
            throws PelvemexException {
        return getReplStatusInfoFromReplIds(replIds, true);
    }

    public List<ReplStatusInfo> getReplStatusInfoFromReplIds(List<Long> replIds, boolean replaceVmIdWithInstanceUuid)
            throws PelvemexException {
        List<ReplStatusInfo> fsConfigs = new ArrayList<>();
        List<ReplGetStatusOnly> fsConfigOnlyObjects = new ArrayList<>();
        fsConfigOnlyObjects = getReplConfigOnlyFromFS(replIds, replaceVmIdWithInstanceUuid);
        for (ReplGetStatusOnly fsConfigOnlyObject : fsConfigOnlyObjects) {
            ReplStatusInfo replStatusInfo = fsConfigOnlyObject.getStatus();
            // A null status is skipped with a warning. A status that carries an error code is
            // skipped with only a debug message, so neither one ends up in the result.
            if (replStatusInfo == null) {
                tLogger.warn("getStatus() returned null for ReplGetStatusOnly object " + fsConfigOnlyObject);
                continue;
            }

            // Skip statuses that carry an error code.
            if (ReplErrorCode.ReplErrNoError != replStatusInfo.getErrorCode()) {
                String message = "Unexpected errorCode from FS for " + replStatusInfo.vmId
                        + ", got errorCode: " + replStatusInfo.getErrorCode().toString()
                        + ".  ReplGetStatusOnly object " + (fsConfigOnlyObject);
                tLogger.debug(message);
                continue;
            }

            fsConfigs.add(fsConfigOnlyObject.getStatus());
        }

        return fsConfigs;
    }

    /**
     *  Synchronizes the cached replication configurations with what is in the filesystem.
     *  <p>
     *  Outgoing configs found in the filesystem but not in SM are persisted, changed ones are updated,
     *  configs known to SM but missing in the filesystem are pushed to it, and the incoming, one-shot,
     *  migration and cloud-restore caches are replaced with what the filesystem reports.
     */
    boolean syncReplVmConfig() {
        PhaseTimer timer = new PhaseTimer(tLogger, "replmanager-repl-vm-sync");
        try {
            timer.nextPhase("getReplGlobalConfigInfo");
            ReplGetGlobalConfigInfo globalInfo = getGlobalConfig();

            timer.nextPhase("listReplConfigs");
            List<CommonReplListVmConfigsInfo> vmConfigsList = new ArrayList<>();
            // A null list for a replication type is skipped, so that type contributes no configs
            // to this sync.
            CommonReplListVmConfigsInfo asyncVmConfigs =
                    getReplicationServiceMultiplexor().listReplConfigs(ReplicationType.ASYNC);
            if (asyncVmConfigs != null) {
                vmConfigsList.add(asyncVmConfigs);
            }
            CommonReplListVmConfigsInfo cloudVmConfigs =
                    getReplicationServiceMultiplexor().listReplConfigs(ReplicationType.CLOUD);
            if (cloudVmConfigs != null) {
                vmConfigsList.add(cloudVmConfigs);
            }

            // These maps are used as a snapshot to diff with what is in the file system.
            Multimap<String, ReplVmConfiguration> currentReplVmConfigs = HashMultimap.create();
            Map<String, Map<String, ReplVmConfiguration>> currentMigrationVmConfigs = new HashMap<>();

            // The FS pass works on copies, so cacheLock is not held during FS calls and the cached
            // maps stay unchanged until the swap at the end. For the migration map only the outer
            // map is copied; the inner per-VM maps are the same objects as in the cache.
            synchronized (cacheLock) {
                currentReplVmConfigs.putAll(outgoingReplVmConfigs);
                currentMigrationVmConfigs.putAll(outgoingMigrationVmConfigs);
            }

            ArrayList<ReplErrorHandler.ReplErrorRecord> replErrorRecords = new ArrayList<>();
            Map<String, ReplVmConfiguration> newOneShotReplVmConfigs = new HashMap<>();
            Map<String, ReplVmConfiguration> newIncomingReplVmConfigs = new HashMap<>();
            Multimap<String, ReplVmConfiguration> updatedOutgoingReplVmConfigs = HashMultimap.create();
            Map<String, Map<String, ReplVmConfiguration>> newOutgoingMigrationVmConfigs = new HashMap<>();
            List<ReplVmConfiguration> replVmConfigsToRemoveFromFS = new ArrayList<>();
            Multimap<String, ReplVmConfiguration> pendingFsConfigs = HashMultimap.create();
            Multimap<String, ReplVmConfiguration> newIncomingCloudRestoreVmConfigs = HashMultimap.create();
            // outgoing replication configs found in file system, but not found in SM
            Multimap<String, ReplVmConfiguration> newOutgoingReplVmConfigs = HashMultimap.create();

            tLogger.debug(String.format(
                    "FS Async ReplVmConfig count:%s, FS Cloud ReplVmConfig count:%s, SM outgoing ReplVmConfig count:%s, SM outgoing MigrationVmConfig count:%s",
                    asyncVmConfigs == null ? 0 : asyncVmConfigs.getReplIdsSize(),
                    cloudVmConfigs == null ? 0 : cloudVmConfigs.getReplIdsSize(), currentReplVmConfigs.size(),
                    currentMigrationVmConfigs.size()));

            timer.nextPhase("getReplConfigOnlyFromFs");
            for (CommonReplListVmConfigsInfo vmConfigs : vmConfigsList) {
                List<Long> replIds = vmConfigs.getReplIds();
                int totalSize = replIds.size();
                int leftLen = totalSize;
                while (leftLen > 0) {
                    int size = Math.min(leftLen, getBatchSize());
                    // Walks the id list in slices of at most getBatchSize() ids. For example, 250
                    // ids with a batch size of 100 give the ranges [0,100), [100,200) and
                    // [200,250).
                    List<Long> callIds = replIds.subList(totalSize - leftLen, totalSize - leftLen + size);
                    tLogger.trace("call size is " + size + " calling realstore from index " + (totalSize - leftLen));
                    List<CommonReplGetStatusOnly> fsConfigOnlyObjects = getCommonReplConfigOnlyFromFS(callIds, false,
                            vmConfigs.getReplicationType());
                    // leftLen is reduced before the null check below, so a batch that returns null
                    // is skipped instead of being fetched again forever.
                    leftLen -= size;
                    if (null == fsConfigOnlyObjects) {
                        continue;
                    }
                    // The replId is taken by position from callIds, so the returned list is
                    // expected to hold one entry per requested id, in the same order.
                    for (int i = 0; i < fsConfigOnlyObjects.size(); i++) {
                        CommonReplGetStatusOnly record = fsConfigOnlyObjects.get(i);
                        if (record == null || !record.getErrorCode().isNoError() || record.getStatus() == null) {
                            tLogger.debug(
                                    "Skip invalid replication configuration (replId - " + callIds.get(i) + "):" + record);
                            continue;
                        }
                        CommonReplStatusInfo fsConfig = record.getStatus();
                        processFsVmConfig(callIds.get(i), fsConfig, currentReplVmConfigs, currentMigrationVmConfigs,
                                newOneShotReplVmConfigs, newIncomingReplVmConfigs, newOutgoingMigrationVmConfigs,
                                updatedOutgoingReplVmConfigs, newIncomingCloudRestoreVmConfigs,
                                replVmConfigsToRemoveFromFS, replErrorRecords, pendingFsConfigs, globalInfo);
                    }
                }
            }

            // Pending FS configs can only be settled after every batch has been seen, and this
            // must happen before the limit check and the persist steps that read the same maps.
            processPendingOutgoingFsVmConfig(currentReplVmConfigs, newOutgoingReplVmConfigs, replVmConfigsToRemoveFromFS,
                    pendingFsConfigs, updatedOutgoingReplVmConfigs);

            // The limit is applied before anything is persisted, so the persist steps below only
            // see what passes this check.
            checkOutgoingVmConfigLimit(currentReplVmConfigs, newOutgoingReplVmConfigs, updatedOutgoingReplVmConfigs);

            // If any changes have been made to replVmConfig persist them.
            timer.nextPhase("persistReplVmConfigs");
            if (updatedOutgoingReplVmConfigs.size() > 0 || newOutgoingMigrationVmConfigs.size() > 0
                    || newOutgoingReplVmConfigs.size() > 0) {
                tLogger.info("# of outgoing replConfigs that have changed in FS: " + updatedOutgoingReplVmConfigs.size()
                        + ". # of replConfigs not in SM but in FS : " + newOutgoingReplVmConfigs.size()
                        + ". # of migration replConfigs not in SM but in FS : " + newOutgoingMigrationVmConfigs.size());
            }
            if (MapUtils.isNotEmpty(currentMigrationVmConfigs)) {
                tLogger.info(
                        "# of migration VM configs that are in SM but not in FS:" + currentMigrationVmConfigs.size());
            }

            // Persist the outgoing configs found in FS but not in SM.
            if (newOutgoingReplVmConfigs.size() > 0) {
                // Configs are persisted before the push phase, so a crash at the crashpoint below
                // leaves SM already holding the configs found in FS.
                persistReplVmConfigs(newOutgoingReplVmConfigs.values());
            }

            if (updatedOutgoingReplVmConfigs.size() > 0) {
                persistUpdateForOutgoingReplVmConfigs(updatedOutgoingReplVmConfigs.values());
            }

            // This is only non-null in tests, so this is extremely cheap in production.
            if (testSyncVmReplConfigBeforePushLock != null) {
                // This serves as a synchronization point for tests.
                synchronized (testSyncVmReplConfigBeforePushLock) {
                    // notifyAll must be called while holding the monitor of the same object,
                    // otherwise it throws IllegalMonitorStateException.
                    testSyncVmReplConfigBeforePushLock.notifyAll();
                }
            }
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.repl.ReplManager.syncVmReplConfig.BeforePushingReplConfigsToFs");

            timer.nextPhase("pushReplVmConfig");
            // Whatever is still left in the snapshot at this point is counted here as known to SM
            // but not reported by the FS.
            tLogger.info("Number of ReplVmConfiguration not in FS: " + currentReplVmConfigs.size());
            int countReplConfigsNotReady = 0;
            if (!currentReplVmConfigs.isEmpty()) {
                // A config is pushed to FS only when the hypervisor manager of its VM is ready,
                // the config is enabled, and either the live VM exists or VMs/snapshots exist
                // and no FS cleanup is pending for it.
                for (ReplVmConfiguration config : currentReplVmConfigs.values()) {
                    // A config whose hypervisor manager is not ready is only counted here. It is
                    // neither pushed nor deleted, and it is picked up again on a later sync.
                    if (!checkVMVirtualMachineManagerReady(config)) {
                        countReplConfigsNotReady++;
                    } else {
                        if (config.isDisabled()) {
                            // A disabled config is deleted once the VM has an enabled one.
                            if (hasOutgoingReplVmConfigurationEnabled(config.getVcenterInstanceUuid())) {
                                tLogger.info("Cleaning up replId: " + config.getReplId() + " vmId: "
                                        + config.getVcenterInstanceUuid() + " because VM has a enabled config");
                                persistDeletion(config);
                            }
                        } else if (checkForLiveVm(config)
                                || (checkForVMorSnapshots(config) && !config.isFsReplCleanup())) {
                            if (shouldLogConfig(config)) {
                                tLogger.info("Pushing ReplVmConfiguration to FS: " + config.toString());
                            }
                            // getCurrentVmReplConfigToPush retrieves the ReplVmConfiguration of the VM
                            // from the DB; it returns null when none can be pushed.
                            ReplVmConfiguration currentVmReplConfig = getCurrentVmReplConfigToPush(config);
                            // When no matching DB config, VM or pelvemexUuid is found, the config is
                            // not pushed on this sync.
                            if (currentVmReplConfig == null) {
                                tLogger.error("Failed to push ReplVmConfiguration to FS: " + config.toString());
                            } else {
                                // From here on the DB copy is the one that gets pushed and logged,
                                // including in the catch below.
                                config = currentVmReplConfig;
                                try {
                                    pushReplVmConfig(config, true, false);

                                } catch (Exception ex) {
                                    tLogger.error("Failed to push ReplVmConfiguration to FS: " + config.toString());
                                    tLogger.error(Log.backtrace(ex));
                                    // A blank replLink gets a throttled weekly message in addition
                                    // to the error log above.
                                    if (StringUtils.isBlank(config.getReplLink())) {
                                        LogThrottler.logWeekly(Log.Message.REPL_INVALID_VM_CONFIG,
                                                config.getVmName() + ", " + config.getVcenterInstanceUuid(),
                                                "replLinks is empty.");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (countReplConfigsNotReady != 0) {
                tLogger.debug(
                        "Number of ReplVmConfiguration belonging to VMs whose virtual machine managers not ready: "
                                + countReplConfigsNotReady);
            }
            if (replVmConfigsToRemoveFromFS.size() > 0) {
                timer.nextPhase("removeReplConfigFromFSOnly");
                tLogger.info("Number of ReplVmConfiguration being removed FS: " + replVmConfigsToRemoveFromFS.size());
            }
            for (ReplVmConfiguration config : replVmConfigsToRemoveFromFS) {
                tLogger.info("Removing ReplVmConfiguration from FS because it has no vms or snapshots: "
                        + config.toString());
                // FS-only removals run after the pushes and do not touch the SM side.
                removeReplConfigFromFSOnly(config);
            }

            // We are done with the snapshots, the in-memory structures can now
            // be modified.
            synchronized (cacheLock) {
                // Incoming Replication
                tLogger.info("# of incoming replConfigs in FS: " + newIncomingReplVmConfigs.size());
                incomingReplVmConfigs.clear();
                incomingReplVmConfigs.putAll(newIncomingReplVmConfigs);
                incomingReplVmConfigsCount = incomingReplVmConfigs.size();

                // One-shot replication.
                tLogger.info("# of one-shot replConfigs in FS: " + newOneShotReplVmConfigs.size());
                oneshotReplVmConfigs.clear();
                oneshotReplVmConfigs.putAll(newOneShotReplVmConfigs);

                // Outgoing migration replication
                tLogger.info("# of outgoing migration replConfigs in FS: " + newOutgoingMigrationVmConfigs.size());
                outgoingMigrationVmConfigs.clear();
                outgoingMigrationVmConfigs.putAll(newOutgoingMigrationVmConfigs);

                // Incoming cloud restore
                tLogger.info("Number of incoming cloud-restore ReplVmConfiguration found in FS: "
                        + newIncomingCloudRestoreVmConfigs.size());
                incomingCloudRestoreVmConfigs.clear();
                incomingCloudRestoreVmConfigs.putAll(newIncomingCloudRestoreVmConfigs);
                tLogger.info("incomingCloudRestoreVmConfigs: " + incomingCloudRestoreVmConfigs);

                // Replication error records.
                timer.nextPhase("processReplErrorRecords");
                if (!replErrorRecords.isEmpty()) {
                    timer.nextPhase("processReplErrorRecords");
                    // The error records are handled while cacheLock is still held.
                    getInstance().processReplErrorRecords(replErrorRecords);
                }
            }
            timer.done();
            return true;
        } catch (Throwable t) {
            Log.log(Log.Message.REPL_SYNC_CONFIG_WITH_FILEYSTEM, Log.backtrace(t));
            // A failed sync is only expected while realstore is not accepting files.
            assert !com.pelvemex.util.Util.isRealstoreAcceptingFiles();
        }

        return false;
    }

    /**
     * Looks up in the DB the outgoing replication config of the VM that matches the given config, and aligns its
     * pelvemexUuid with the VM's. Returns null when no matching config is found, or when the VM or its pelvemexUuid
     * cannot be found.
     */
    private ReplVmConfiguration getCurrentVmReplConfigToPush(ReplVmConfiguration vmConfig) {
        ReplVmConfiguration currentVmReplConfig = null;
        // The first matching config wins. Any other matches for the same VM are ignored.
        for (ReplVmConfiguration replConfig : findAllOutgoingReplVmConfigurationsInDB(vmConfig
                .getVcenterInstanceUuid())) {
            if (ReplicationUtils.matchVmReplConfigs(replConfig, vmConfig)) {
                currentVmReplConfig = replConfig;
                break;
            }
        }

        if (currentVmReplConfig != null) {
            VirtualMachine vm = getHypervisorMultiplexor()
                    .virtualMachineByUuid(currentVmReplConfig.getVcenterInstanceUuid());
            if (vm != null) {
                // With assertions disabled, an empty pelvemexUuid falls through to the else branch
                // and the method returns null.
                assert (StringUtils.isNotEmpty(vm.getPelvemexUuid()))
                        : "ReplManager.pushReplVmConfiguration get an empty PelvemexUuid for vmId: " + vm.uuid();
                if (StringUtils.isNotEmpty(vm.getPelvemexUuid())) {
                    // The config's own pelvemexUuid is dereferenced here, so it must be non-null
                    // when a VM is found.
                    if (!currentVmReplConfig.getPelvemexUuid().equals(vm.getPelvemexUuid())) {
                        // Use the pelvemexUuid of the current VM.
                        tLogger.debug("Found replConfig with a VM pelvemexUuid " + currentVmReplConfig.getPelvemexUuid()
                                + ", that is different from current VM's pelvemexUuid " + vm.getPelvemexUuid()
                                + ". Hence replace the pelvemexUuid from the VM, before pushing the replConfig to FS");
                        // This changes only the in-memory object that is pushed. Nothing here
                        // writes it back to the DB.
                        currentVmReplConfig.setPelvemexUuid(vm.getPelvemexUuid());
                    }
                } else {
                    LogThrottler.logHourly(Log.Message.REPL_CONFIG_VM_PELVEMEX_UUID_NOT_FOUND_BY_INSTANCE_UUID_ERROR,
                            vm.uuid(), currentVmReplConfig.toString());
                    currentVmReplConfig = null;
                }
            } else {
                LogThrottler.logHourly(Log.Message.REPL_CONFIG_VM_NOT_FOUND_BY_INSTANCE_UUID_ERROR,
                        currentVmReplConfig.getVcenterInstanceUuid(), currentVmReplConfig.toString());
                currentVmReplConfig = null;
            }
        }

        return currentVmReplConfig;
    }

    /**
     * Readiness is looked up in this order: the VM's own manager, then the manager named in the
     * config, then the multiplexor as a whole.
     */
    private boolean checkVMVirtualMachineManagerReady(ReplVmConfiguration outgoingConfig) {
        assert !StringUtils.isBlank(outgoingConfig.getVcenterInstanceUuid())
                : "The VM's instance uuid cannot be blank in the outgoing replication config.";

        VirtualMachine vmInfo = getHypervisorMultiplexor().virtualMachineByUuid(
                outgoingConfig.getVcenterInstanceUuid());
        if (vmInfo != null) {
            // A found VM with a manager decides the answer alone. Only a missing VM or a missing
            // manager falls through to the name lookup.
            if (vmInfo.manager() != null) {
                return vmInfo.manager().ready();
            } else {
                tLogger.debug(
                        "hypervisor manager not found for VM: " + vmInfo.name() + " uuid: " + vmInfo.uuid());
            }
        }

        // Fall back to the hypervisor manager named in the replConfig.
        if (!StringUtils.isBlank(outgoingConfig.getManagerName())) {
            VirtualMachineManager manager = getHypervisorMultiplexor().getMangerByName(
                    outgoingConfig.getManagerName());
            if (manager != null) {
                tLogger.debug("Getting hypervisor manager from managerName " + outgoingConfig.getManagerName()
                        + " for replConfig " + outgoingConfig.simpleToString());
                return manager.ready();
            } else {
                tLogger.debug("Hypervisor manager " + outgoingConfig.getManagerName() + " not found for replConfig "
                        + outgoingConfig.simpleToString());
                // A named manager that cannot be found counts as not ready. It does not fall back
                // to the multiplexor.
                return false;
            }
        }

        // Without a manager name, use the readiness of the hypervisor multiplexor.
        return getHypervisorMultiplexor().ready();
    }

    /**
     * Sorts one config read from the local FS into exactly one output collection: one-shot,
     * incoming, cloud restore, outgoing migration, or outgoing. Any non-zero error code is
     * recorded first, whichever branch follows. Outgoing configs that cannot be found by repl id
     * are parked in pendingFsConfigs and are matched by repl link later.
     */
    protected void processFsVmConfig(final long replId, final CommonReplStatusInfo fsConfig,
            final Multimap<String, ReplVmConfiguration> currentReplVmConfigs,
            final Map<String, Map<String, ReplVmConfiguration>> currentMigrationVmConfigs,
            final Map<String, ReplVmConfiguration> newOneShotReplVmConfigs,
            final Map<String, ReplVmConfiguration> newIncomingReplVmConfigs,
            final Map<String, Map<String, ReplVmConfiguration>> newOutgoingMigrationVmConfigs,
            final Multimap<String, ReplVmConfiguration> updatedOutgoingReplVmConfigs,
            final Multimap<String, ReplVmConfiguration> newIncomingCloudRestoreVmConfigs,
            final List<ReplVmConfiguration> replVmConfigsToRemoveFromFS,
            final ArrayList<ReplErrorHandler.ReplErrorRecord> replErrorRecords,
            final Multimap<String, ReplVmConfiguration> pendingFsConfigs,
            final ReplGetGlobalConfigInfo globalInfo) {
        // Convert the repl status info from local FS.
        ReplVmConfiguration configFromFs = toReplVmConfig(fsConfig, replId,
                fsConfig.getVcenterInstanceUUID(), globalInfo, fsConfig.getReplicationType());

        // Update current error list.
        if (ReplErrorCode.ReplErrNoError.getValue() != configFromFs.getErrorCode()) {
            ReplErrorHandler.ReplErrorRecord error = new ReplErrorHandler.ReplErrorRecord(configFromFs.getVmName(),
                    configFromFs.getErrorCode(), configFromFs.getErrorText(), configFromFs.getErrorName(),
                    configFromFs.getErrorDescription(), configFromFs.getErrorDetailedDescription(),
                    System.currentTimeMillis(), replId, configFromFs.getType());
            // Records equal to one already in the list are not added twice.
            if (!replErrorRecords.contains(error)) {
                replErrorRecords.add(error);
            }
        }

        if (fsConfig.isOneShot()) { // One shot configuration.

            // The key includes the VM UUID, so each VM is throttled to one hourly message on its
            // own.
            String throttleKey = Log.Message.REPL_SYNC_ADD_ONESHOT_CONFIG_TO_SM_FROM_FS.getIdentifier() + "_"
                    + fsConfig.getVcenterInstanceUUID();

            LogThrottler.logHourly(throttleKey, Log.Message.REPL_SYNC_ADD_ONESHOT_CONFIG_TO_SM_FROM_FS,
                    fsConfig.getVcenterInstanceUUID());

            ReplVmConfiguration cacheObject = newOneShotReplVmConfigs.get(configFromFs.getVcenterInstanceUuid());
            if (cacheObject != null) {
                Log.log(Log.Message.REPL_SYNC_CONFIG_DUP_ONESHOT, configFromFs.getVcenterInstanceUuid(),
                        configFromFs.getOneShotDestDir(), cacheObject.toString(), configFromFs.toString());
                Log.log(Log.Message.REPL_SYNC_CONFIG_DUP_ONESHOT_NOTICE,
                        configFromFs.getVcenterInstanceUuid(), configFromFs.getOneShotDestDir());

                // compare the creation time stamp
                if (configFromFs.getFsCreationTimeInMs() > cacheObject.getFsCreationTimeInMs()) {
                    return;
                }
            }
            newOneShotReplVmConfigs.put(configFromFs.getVcenterInstanceUuid(), configFromFs);
            return;
        }

        if (!fsConfig.isSource()) { // Incoming configuration.

            // Cloud restores go into a multimap with no duplicate check, so several entries per VM
            // are kept.
            if (fsConfig.getReplicationType() == ReplicationType.CLOUD) {
                tLogger.debug("adding to SM restore config from FS " + fsConfig.getVcenterInstanceUUID());
                newIncomingCloudRestoreVmConfigs.put(configFromFs.getVcenterInstanceUuid(), configFromFs);
                return;
            }
            // Per-VM throttle key, same scheme as the one-shot branch.
            String throttlekey = Log.Message.REPL_SYNC_ADD_INCOMING_CONFIG_TO_SM_FROM_FS.getIdentifier() + "_"
                    + fsConfig.getVcenterInstanceUUID();

            LogThrottler.logHourly(throttlekey, Log.Message.REPL_SYNC_ADD_INCOMING_CONFIG_TO_SM_FROM_FS,
                    fsConfig.getVcenterInstanceUUID());

            ReplVmConfiguration cacheObject = newIncomingReplVmConfigs.get(configFromFs.getVcenterInstanceUuid());
            if (cacheObject != null) {
                if (configFromFs.getPelvemexUuid().equals(cacheObject.getPelvemexUuid())) {
                    Log.log(Log.Message.REPL_SYNC_CONFIG_DUP_INCOMING, configFromFs.getVmName(),
                            cacheObject.toString(), configFromFs.toString());
                } else {
                    Log.log(Log.Message.REPL_SYNC_CONFIG_DUP_INCOMING_WITH_DIFF_PELVEMEX_UUID,
                            configFromFs.getVmName(), cacheObject.toString(), configFromFs.toString());
                }
                // compare the creation time stamp
                if (configFromFs.getFsCreationTimeInMs() < cacheObject.getFsCreationTimeInMs()) {
                    Log.log(Log.Message.REPL_SYNC_CONFIG_DUP_INCOMING_NOTICE_KEEPING_NEWER_COPY,
                            configFromFs.getVmName(), configFromFs.getSourceIpAddressFromSource());
                    return;
                }
            }
            newIncomingReplVmConfigs.put(configFromFs.getVcenterInstanceUuid(), configFromFs);
            return;
        }
        // From here on, we are processing outgoing configuration.

        if (fsConfig.getSMFlags() == ReplSmFlagsHelper.MIGRATION_FLAGS) {
            // First, find the existing migration configuration by its repl id.
            ReplVmConfiguration outgoingMigrationConfig = findOutgoingMigrationVmConfigurationByReplId(replId);
            if (outgoingMigrationConfig != null) {
                // There is already data in SM, delete it so that we know what is left after the
                // processing.
                deleteMigrationVmConfig(currentMigrationVmConfigs, outgoingMigrationConfig);
                if (outgoingMigrationConfig.isSyncEquals(configFromFs)) {
                    tLogger.debug3("Unchanged migration replconfig found. VmId=" + fsConfig.getVcenterInstanceUUID());
                } else {
                    tLogger.debug("Migration replconfig changed, copy from FS, VmId=" +
                            fsConfig.getVcenterInstanceUUID());
                    tLogger.debug("SM config: " + outgoingMigrationConfig.toString());
                    tLogger.debug("FS config: " + configFromFs.toString());
                    outgoingMigrationConfig.syncCopy(configFromFs);
                }
                addMigrationVmConfig(newOutgoingMigrationVmConfigs, outgoingMigrationConfig);
            } else {
                // SM's record of the migration replconfig is missing. Re-create it based on the
                // local FS data, but only if a ReplLink exists for the destination.
                tLogger.debug("FS migration replconfig missing in SM, replId=" + fsConfig.toString());
                // A migration config is rebuilt from FS only when a link for its destination
                // exists. Otherwise it is logged and left out of every output map.
                ReplLink link = findMigrationLinkByReplDestId(fsConfig.getDestId());
                if (link == null) {
                    Log.log(Log.Message.REPL_SYNC_VM_CONFIG_ERROR,
                            "Failed to create migraiton ReplVmConfiguration for because ReplDestId is not found. " +
                                    "Affected repl configuration: " + fsConfig.toString());
                } else {
                    tLogger.debug("Cannot find migration replconfig, create new one for VM instanceUuid=" +
                            configFromFs.getVcenterInstanceUuid() + ", pelvemexUuid=" + configFromFs.getPelvemexUuid());
                    addMigrationVmConfig(newOutgoingMigrationVmConfigs, configFromFs);
                }
            }
            return; // Done processing outgoing migration configuration.
        }
        // From here on, we are processing real outgoing configuration.
        ReplVmConfiguration outgoingConfig = findReplVmConfigurationByReplId(ReplVmConfigurationType.OUTGOING, replId);
        if (outgoingConfig == null) {

            // Matching by repl id failed. processPendingOutgoingFsVmConfig retries the match by
            // repl link.
            pendingFsConfigs.put(fsConfig.getVcenterInstanceUUID(), configFromFs);

        } else {
            // If config exists in current repl configs list, remove it.
            currentReplVmConfigs.remove(outgoingConfig.getVcenterInstanceUuid(), outgoingConfig);

            // Check the VMManager's state to determine if the config is deletable.
            if (checkVMVirtualMachineManagerReady(outgoingConfig) && isReplConfigDeletable(outgoingConfig)) {
                outgoingConfig.syncCopy(configFromFs);
                outgoingConfig.setFsReplCleanup(true);
                replVmConfigsToRemoveFromFS.add(outgoingConfig);

            } else if (outgoingConfig.isSyncEquals(configFromFs)) {
                tLogger.debug3("Unchanged replconfig found, vmId=" + fsConfig.getVcenterInstanceUUID());
                // An unchanged config is placed in no output collection. It has already been
                // removed from currentReplVmConfigs.
                return;

            } else {
                tLogger.debug("Replconfig changed, copy from FS, vmId=" + fsConfig.getVcenterInstanceUUID());
                tLogger.debug("SM config: " + outgoingConfig.toString());
                tLogger.debug("FS config: " + configFromFs.toString());
                outgoingConfig.syncCopy(configFromFs);
                updatedOutgoingReplVmConfigs.put(outgoingConfig.getVcenterInstanceUuid(), outgoingConfig);
            }
        }
    }

    /**
     * This method takes the pending FS repl configs for a VM and searches through the current configs to see if
     * a config can be matched based on repl link. If so, the VM config in session-manager is updated and stored
     * as an updated config (or marked for FS cleanup). Otherwise, the config from FS is stored as a new config.
     *
     */
    protected void processPendingOutgoingFsVmConfig(final Multimap<String, ReplVmConfiguration> currentReplVmConfigs,
            final Multimap<String,ReplVmConfiguration> newOutgoingReplVmConfigs,
            final List<ReplVmConfiguration> replVmConfigsToRemoveFromFS,
            final Multimap<String, ReplVmConfiguration> pendingFsConfigs,
            final Multimap<String, ReplVmConfiguration> updatedOutgoingReplVmConfigs) {
        for (String vmInstanceId : pendingFsConfigs.keySet()) {
            Collection<ReplVmConfiguration> fsConfigs = pendingFsConfigs.get(vmInstanceId);
            // Copied because Guava's Multimap.get returns a live view, and the loop below removes
            // from currentReplVmConfigs. Iterating the view directly would fail with
            // ConcurrentModificationException.
            Collection<ReplVmConfiguration> smConfigs = Lists.newArrayList(currentReplVmConfigs.get(vmInstanceId));

            if (CollectionUtils.isNotEmpty(fsConfigs)) {
                for (ReplVmConfiguration configFromFs : fsConfigs) {
                    Iterator<ReplVmConfiguration> iterator = smConfigs.iterator();
                    boolean found = false;

                    while (iterator.hasNext()) {
                        ReplVmConfiguration smConfig = iterator.next();

                        // An FS config with no repl link never matches, so it always ends up as a
                        // new outgoing config.
                        if (configFromFs.getReplLink() == null ||
                                !configFromFs.getReplLink().equals(smConfig.getReplLink())) {
                            continue;
                        }

                        found = true;

                        currentReplVmConfigs.remove(smConfig.getVcenterInstanceUuid(), smConfig);

                        // Check the VMManager's state to determine if the config is deletable.
                        if (checkVMVirtualMachineManagerReady(smConfig) && isReplConfigDeletable(smConfig)) {
                            smConfig.syncCopy(configFromFs);
                            smConfig.setFsReplCleanup(true);
                            replVmConfigsToRemoveFromFS.add(smConfig);
                        } else if (smConfig.isSyncEquals(configFromFs)) {
                            tLogger.debug("Found ReplVmConfiguration with vmId, but nothing change. VmId is " +
                                    configFromFs.getVcenterInstanceUuid());
                            tLogger.debug("SM config: " + smConfig.toString());
                            tLogger.debug("FS config: " + configFromFs.toString());
                            // Unlike the other branches this skips the break, so the scan goes on
                            // with found already true. A further SM config with the same link can
                            // then also be matched and removed from currentReplVmConfigs.
                            continue;
                        } else {
                            tLogger.debug("Found ReplVmConfiguration, but attributes have changed, copy the values from FS. " +
                                    "VmId is " + configFromFs.getVcenterInstanceUuid());
                            tLogger.debug("SM config: " + smConfig.toString());
                            tLogger.debug("FS config: " + configFromFs.toString());
                            smConfig.syncCopy(configFromFs);
                            updatedOutgoingReplVmConfigs.put(smConfig.getVcenterInstanceUuid(), smConfig);
                        }
                        // Only the first SM config with a matching link is used for a changed or
                        // deletable match.
                        break;
                    }

                    if (!found) {
                        tLogger.debug("Cannot find any matching outgoing ReplVmConfiguration from SM. VmId is " +
                                configFromFs.getVcenterInstanceUuid());
                        tLogger.debug("FS config: " + configFromFs.toString());
                        newOutgoingReplVmConfigs.put(configFromFs.getVcenterInstanceUuid(), configFromFs);
                    }
                }
            }
        }
    }

    /**
     * Counts outgoing configs per VM across the current, new and updated maps, with cloud and
     * non-cloud configs counted separately. Breaches are only logged and nothing is rejected. A
     * config held in more than one map is counted once per map. For example, 2 current, 1 new and
     * 1 updated non-cloud configs for one VM give a count of 4.
     */
    protected void checkOutgoingVmConfigLimit(final Multimap<String, ReplVmConfiguration> currentReplVmConfigs,
            final Multimap<String, ReplVmConfiguration> newOutgoingReplVmConfigs,
            final Multimap<String, ReplVmConfiguration> updatedOutgoingReplVmConfigs) {
        List<String>  vmNamesAsync = Lists.newArrayList();
        List<String>  vmNamesCloud = Lists.newArrayList();

        int outgoingCloudReplPerVmCount = 0;
        int outgoingReplPerVmCount = 0;
        int maxAsyncReplPerVm = MAX_OUTGOING_REPLICATION_PER_VM;
        int maxCloudReplPerVm = MAX_OUTGOING_CLOUD_REPLICATION_PER_VM;

        // The union of keys covers VMs that appear in only one of the three maps.
        Set<String> vmInstanceIds = new HashSet<>();
        vmInstanceIds.addAll(currentReplVmConfigs.keySet());
        vmInstanceIds.addAll(newOutgoingReplVmConfigs.keySet());
        vmInstanceIds.addAll(updatedOutgoingReplVmConfigs.keySet());

        for (String vmInstanceId : vmInstanceIds) {
            // Counters are reset per VM, so the limits apply to each VM and not to a total.
            outgoingReplPerVmCount = 0;
            outgoingCloudReplPerVmCount = 0;

            Collection<ReplVmConfiguration> existingConfigs = currentReplVmConfigs.get(vmInstanceId);
            Collection<ReplVmConfiguration> newConfigs = newOutgoingReplVmConfigs.get(vmInstanceId);
            Collection<ReplVmConfiguration> updatedConfigs = updatedOutgoingReplVmConfigs.get(vmInstanceId);

            Collection<ReplVmConfiguration> allConfigs = new ArrayList<>();
            // Guava returns an empty collection for an absent key, so these addAll calls need no
            // null check.
            allConfigs.addAll(existingConfigs);
            allConfigs.addAll(newConfigs);
            allConfigs.addAll(updatedConfigs);

            if (CollectionUtils.isNotEmpty(allConfigs)) {
                for (ReplVmConfiguration config : allConfigs) {
                    if (config == null) {
                        continue;
                    }

                    if (config.isCloud()) {
                        outgoingCloudReplPerVmCount++;
                    } else {
                        outgoingReplPerVmCount++;
                    }
                }
            }

            // The comparison is strictly greater, so a VM holding exactly the maximum is not
            // reported.
            if (outgoingReplPerVmCount > maxAsyncReplPerVm) {
                VirtualMachine vm = getVirtualMachine(vmInstanceId);
                // A VM that is no longer found is logged but left out of the name list.
                if (vm != null) {
                    vmNamesAsync.add(vm.name());
                } else {
                    tLogger.error("Virtual Machine resource with instanceUuid " + vmInstanceId + " not found.");
                }
            }

            if (outgoingCloudReplPerVmCount > maxCloudReplPerVm) {
                VirtualMachine vm = getVirtualMachine(vmInstanceId);
                if (vm != null) {
                    vmNamesCloud.add(vm.name());
                } else {
                    tLogger.error("Virtual Machine resource with instanceUuid " + vmInstanceId + " not found.");
                }
            }
        }

        if (CollectionUtils.isNotEmpty(vmNamesAsync)) {
            // Throttled by a fixed key, so all breaching VMs share one info log and one weekly
            // event per kind. The last argument separates the cloud message from the async one.
            LogThrottler.logInfo(tLogger, "MaxOutgoingPerVmLogKeyAsync",
                    "The following VMs have breached the maximum of " + MAX_OUTGOING_REPLICATION_PER_VM
                    + " outgoing replication configurations per VM: " + StringUtils.join(vmNamesAsync, ", "));
            LogThrottler.logWeekly("keyAsync", Log.Message.REPL_SYNC_CONFIG_MAX_LIMIT_PER_VM_ERROR,
                    com.pelvemex.util.Util.prettyPrintVmString(vmNamesAsync), MAX_OUTGOING_REPLICATION_PER_VM, "");
        }

        if (CollectionUtils.isNotEmpty(vmNamesCloud)) {
            LogThrottler.logInfo(tLogger, "MaxOutgoingPerVmLogKeyCloud",
                    "The following VMs have breached the maximum of " + MAX_OUTGOING_CLOUD_REPLICATION_PER_VM
                    + " outgoing cloud replication configurations per VM: " + StringUtils.join(vmNamesCloud, ", "));
            LogThrottler.logWeekly("keyCloud",  Log.Message.REPL_SYNC_CONFIG_MAX_LIMIT_PER_VM_ERROR,
                    com.pelvemex.util.Util.prettyPrintVmString(vmNamesCloud), MAX_OUTGOING_CLOUD_REPLICATION_PER_VM, "cloud");
        }
    }

    protected VirtualMachine getVirtualMachine(String vmId) {
        return getHypervisorMultiplexor().virtualMachineByUuid(vmId);
    }

    protected Collection<VirtualMachine> allVirtualMachines() {
        return getHypervisorMultiplexor().allVirtualMachines();
    }

    protected Snapshot youngestSnapshot(String uuid) {
        return getSnapshotInventory().getLatestSnapshot(uuid);
    }

    /**
     * Unknown UUIDs are logged and skipped, so the result can cover fewer VMs than requested. An
     * empty input passes an empty collection on.
     */
    public Collection<ReplVmConfiguration> pickupDefaultReplicationForSpecificVMs(Collection<String> vmIds) {
        Collection<VirtualMachine> vms = new ArrayList<>();
        for (String uuid : vmIds) {
            VirtualMachine vm = getVirtualMachine(uuid);
            if (vm != null) {
                vms.add(vm);
            } else {
                tLogger.error("Virtual Machine resource with UUID " + uuid + " not found.");
            }
        }
        return pickupDefaultReplication(false, vms);
    }

    /**
     * Determines if the VM vm is a valid candidate for having its replication config picked from an existing config in the DB.
     * If so, perform the pickup.
     * If there is subdir with same replpath(lag threshold ignored),
     * if system default repl enabled, then pick up the system default repl, and repl.
     * if system default repl disabled, and pick up config is enabled, then pick up config and repl.
     * if system default repl disabled, and pick up config is also disabled, then do not repl, but
     * mark one as the pick up config, disable the repl.
     *
     * @param systemWideRequest - Whether this request is made after the modify/save of system wide default replication setting OR refresh replication time expired.
     * @param vms               - The vms for which system default replication should be picked up from warehouse.
     */
    protected Collection<ReplVmConfiguration> pickupDefaultReplication(boolean systemWideRequest, Collection<VirtualMachine> vms) {
        ReplVmConfiguration systemDefaultConfig = null;
        Multimap<String, ReplVmConfiguration> outgoingConfigurations = null;
        Collection<ReplVmConfiguration> createdConfigs = new ArrayList<>();
        Collection<ReplVmConfiguration> editedConfigs = new ArrayList<>();
        PhaseTimer timer = new PhaseTimer(tLogger, "PickDefaultReplication");
        // -----------------------------------------------------------------------------
        // Valid for calling for all VMs or user picks important VMs to replicate.

        // try the best that we can try all VMs to startProduction replicating and report the error
        // ----------------------------------------------------------------------------------

        Map<String, ReplVmConfiguration> existingDefaultConfigs = new HashMap<>();
        List<String> vmIdsWithNoConfig = new ArrayList<>();
        List<String> ineligibleSystemDefaultReplConfigVms = new ArrayList<>();

        // based on vms, categorize related vms into 3 groups
        // 1) vmIdsWithNoConfig - outgoing configuration not exists
        // 2) existingDefaultConfigs - outgoing configurations exists and are system default
        // 3) editedConfigs (from handleExistingDefaultConfigs or createSystemDefaultReplConfigForVms) - return outgoing configurations which were systemDefault and changed
        // store a set of VM ids, so we can batch all of them to refresh VM after we are done
        Collection<String> vmIdsToRefresh = Sets.newHashSet();
        synchronized (cacheLock) {

            // For system-wide requests the vms argument is replaced by all VMs, which is why
            // callers may pass null here but nowhere else.
            if (systemWideRequest) {
                vms = allVirtualMachines();
            }

            timer.nextPhase("getSystemDefaultReplVmConfiguration");
            systemDefaultConfig = getSystemDefaultReplVmConfiguration();

            timer.nextPhase("getOutgoingReplVmConfiguration");
            // This is the live cache object, not a copy, so each read below takes cacheLock again.
            outgoingConfigurations = outgoingReplVmConfigs;
        }

        timer.nextPhase("handle ineligible VMs (loop through all " + vms.size() + " VMs)");
        StringBuilder ineligibleVmsLog = new StringBuilder();
        ineligibleVmsLog.append("Live VMs found with a subdir but not found as an SRM candidate: [");

        for (VirtualMachine vm : vms) {
            // This is checked before each VM so that a system-wide pass is abandoned as soon as
            // the setting changes again. It returns an empty list and publishes no event.
            if (systemWideRequest && systemReplicationSettingChanged.get()) {
                tLogger.info("pickupDefaultReplication: Skipping the update of replication config for " + vms.size() + " VMs, since system wide replication "
                        + "setting was updated again. At next ReplManager refresh, the  new system default replication configuration will be updated again for all the VMs.");
                return Collections.emptyList();
            }

            if (vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION) && !isNonEligibleHypervisor(vm)) {
                // Service-group candidates are skipped entirely: they are not refreshed and not
                // grouped.
                if (getRecoveryManager().isVmAllowedAsFailoverMember(vm, ineligibleVmsLog)) {
                    tLogger.debug("VM " + vm.name() + " is ineligible for system default replication since it is a " + "candidate of a service group.");
                    continue;
                }

                // VMs with an incoming config, or non-live VMs whose newest snapshot is missing or
                // a replica, lose any default config here. They are not added to the refresh set.
                if (isNonLiveVmAndDropAnyDefaultReplIfSo(vm)) {
                    ineligibleSystemDefaultReplConfigVms.add(vm.uuid());
                    continue;
                }

                // valid VM candidate
                vmIdsToRefresh.add(vm.uuid());

                // look up outgoingConfigurations for vms that are not newly added
                synchronized (cacheLock) {
                    Collection<ReplVmConfiguration> outgoingConfigs = outgoingConfigurations.get(vm.uuid());

                    if (CollectionUtils.isEmpty(outgoingConfigs)) {
                        vmIdsWithNoConfig.add(vm.uuid());
                    } else {
                        for (ReplVmConfiguration outgoingConfig : outgoingConfigs) {
                            if (!outgoingConfig.isSystemDefault()) {
                                continue;
                            }
                            // A VM with several system-default outgoing configs keeps only the
                            // last one iterated here, and HashMultimap iteration order is
                            // unspecified.
                            existingDefaultConfigs.put(vm.uuid(), outgoingConfig);
                        }
                    }
                }

            } else {
                tLogger.debug("VM " + vm.name()
                        + " is ineligible for systemDefault since it does not have replication capability or its hypervisorType is not supported for replication.");
            }
        }

        // This closes the list either by turning a trailing comma into the bracket or by appending
        // one; e.g. "[a,b," becomes "[a,b]", and with nothing listed it becomes "[]".
        if (ineligibleVmsLog.charAt(ineligibleVmsLog.length() - 1) == ',') {
            ineligibleVmsLog.setCharAt(ineligibleVmsLog.length() - 1, ']');
        } else {
            ineligibleVmsLog.append("]");
        }
        tLogger.debug(ineligibleVmsLog.toString());

        timer.nextPhase("handle existing default config VMs for " + existingDefaultConfigs.size() + " VMs)");
        // The handlers are tried in a fixed order and only the first that applies runs, so one
        // pass handles one kind of default change. VMs whose configs it removes join
        // vmIdsWithNoConfig, so this must run before the creation step below.
        handleExistingDefaultConfigs(existingDefaultConfigs, systemDefaultConfig, vmIdsWithNoConfig, editedConfigs, false);

        // Resolve default repl for vmIdsWithNoConfig
        try {
            timer.nextPhase("createSystemDefaultReplConfigForVms");
            // The configs created for these VMs are discarded; only those for vmIdsWithNoConfig
            // are returned.
            if (CollectionUtils.isNotEmpty(ineligibleSystemDefaultReplConfigVms)) {
                createSystemDefaultReplConfigForVms(ineligibleSystemDefaultReplConfigVms, false, systemWideRequest, true);
            }
            if (CollectionUtils.isNotEmpty(vmIdsWithNoConfig)) {
                createdConfigs = createSystemDefaultReplConfigForVms(vmIdsWithNoConfig, false, systemWideRequest, false);
            }
        } catch (Exception e) {
            // The assert only fires when assertions are enabled; otherwise the error is logged and
            // configs edited before the failure are still returned.
            assert false : "pickupDefaultReplicationAsync: Problem picking up system default replication:" + e.toString();
            tLogger.error("pickupDefaultReplicationAsync: Problem picking up system default replication:" + e.toString());
        }
        editedConfigs.addAll(createdConfigs);

        // publish a config modified event for system wide requests, otherwise refresh the affected VMs
        timer.nextPhase("publishReplConfigModifiedEvent");
        // A system-wide pass publishes a single event instead of refreshing VMs; otherwise the
        // refresh is batched into one call.
        if (systemWideRequest) {
            Event event = new Event(EventType.SYSTEM_REPLICATION_CONFIG_MODIFIED, EventPriority.LOW);
            EventService.getInstance().publish(event);
        } else if (!vmIdsToRefresh.isEmpty()) {
            getWarehouseManagerService().refreshVm(vmIdsToRefresh);
        }

        timer.done();
        return editedConfigs;
    }

    private boolean isNonEligibleHypervisor(VirtualMachine vm) {
        return vm.getHypervisorType() == HypervisorType.OPENSTACK || vm.getHypervisorType() == HypervisorType.VMWARE_VVOL || vm.getHypervisorType() == HypervisorType.XENSERVER;
    }

    private boolean isNonLiveVmAndDropAnyDefaultReplIfSo(VirtualMachine vm) {
        if (findIncomingReplVmConfiguration(vm.uuid()) != null) {
            dropAnyDefaultReplication(vm.uuid());
            return true;
        }

        if (!vm.syntheticType().isLiveVM()) {
            Snapshot youngestSnapshot = youngestSnapshot(vm.uuid());
            if (youngestSnapshot == null || youngestSnapshot.getIsReplica()) {
                ReplVmConfiguration outgoingConfig = findAllOutgoingReplVmConfigurationInDB(vm.uuid());
                if (outgoingConfig == null || outgoingConfig.isSystemDefault()) {
                    dropAnyDefaultReplication(vm.uuid());
                    return true;
                }
            }
        }

        return false;
    }

    private void handleExistingDefaultConfigs(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                              List<String> vmIdsWithNoConfig, Collection<ReplVmConfiguration> editedConfigs, boolean updateWarehouse) {
        boolean handled = false;

        // This returns true whenever the system default is disabled, even if nothing was dropped,
        // so the later handlers only ever see an enabled default.
        handled = handleDefaultConfigsDisabled(outgoingConfigs, systemDefaultConfig, vmIdsWithNoConfig);
        if (handled) {
            return;
        }

        handled = handleDefaultConfigsEnabled(outgoingConfigs, systemDefaultConfig, vmIdsWithNoConfig, updateWarehouse);
        if (handled) {
            return;
        }

        handled = handleDefaultConfigPathsChanged(outgoingConfigs, systemDefaultConfig, vmIdsWithNoConfig, editedConfigs);
        if (handled) {
            return;
        }

        handleDefaultConfigsDBChanged(outgoingConfigs.values(), systemDefaultConfig, vmIdsWithNoConfig, editedConfigs, updateWarehouse);
    }

    private boolean handleDefaultConfigsDisabled(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                                 List<String> vmIdsWithNoConfig) {
        if (systemDefaultConfig.isDisabled()) {
            Collection<ReplVmConfiguration> disabledConfigs = dropEnabledDefaultReplicationConfigs(outgoingConfigs);
            for (Map.Entry<String, ReplVmConfiguration> config : outgoingConfigs.entrySet()) {
                if (disabledConfigs.contains(config.getValue())) {
                    vmIdsWithNoConfig.add(config.getKey());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * When system default replication is enabled, drop the outgoing configs that are disabled,
     * so that the VMs get the system default config again.
     */
    private boolean handleDefaultConfigsEnabled(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                                List<String> vmIdsWithNoConfig, boolean updateWarehouse) {
        Map<String, ReplVmConfiguration> configsToBeDeleted = new HashMap<>();
        for (Map.Entry<String, ReplVmConfiguration> outgoingConfig : outgoingConfigs.entrySet()) {
            if (!systemDefaultConfig.isDisabled() && outgoingConfig.getValue().isDisabled()) {
                // This is keyed by instance uuid, so several entries for the same instance
                // collapse to one removal.
                configsToBeDeleted.put(outgoingConfig.getValue().getVcenterInstanceUuid(), outgoingConfig.getValue());
            }
        }

        if (configsToBeDeleted.size() == 0) {
            return false;
        }

        try {
            Collection<ReplVmConfiguration> disabledConfigs = removeOutgoingReplConfigs(configsToBeDeleted.values());
            for (Map.Entry<String, ReplVmConfiguration> config : outgoingConfigs.entrySet()) {
                if (disabledConfigs.contains(config.getValue())) {
                    vmIdsWithNoConfig.add(config.getKey());
                }
            }
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_FLAG_DISABLED_ERROR, systemDefaultConfig.isDisabled(), configsToBeDeleted.size(), e.toString());
        }

        return true;
    }

    /**
     * drop the replication for enabled with systemDefault with not match default replpath.
     */
    private boolean handleDefaultConfigPathsChanged(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                                    List<String> vmIdsWithNoConfig, Collection<ReplVmConfiguration> editedConfigs) {
        Map<String, ReplVmConfiguration> configsWithPathChanged = new HashMap<>();
        String replLink = null;
        for (Map.Entry<String, ReplVmConfiguration> outgoingConfig : outgoingConfigs.entrySet()) {
            boolean pathChanged = false;
            {
                String outgoingLink = outgoingConfig.getValue().getReplLink();
                String defaultLink = systemDefaultConfig.getReplLink();
                // The links are compared null-safely. Both null counts as unchanged; exactly one
                // null counts as a path change.
                if (outgoingLink == null && defaultLink != null) {
                    pathChanged = true;
                } else if (outgoingLink != null && defaultLink == null) {
                    pathChanged = true;
                } else if (outgoingLink != null && defaultLink != null) {
                    if (!outgoingConfig.getValue().getReplLink().equals(systemDefaultConfig.getReplLink())) {
                        pathChanged = true;
                    }
                }
            }

            if (pathChanged) {
                configsWithPathChanged.put(outgoingConfig.getKey(), outgoingConfig.getValue());
                // Only the first changed config's old link is kept, and only for the error log.
                if (replLink == null) {
                    replLink = outgoingConfig.getValue().getReplLink();
                }
            }
        }

        if (configsWithPathChanged.size() == 0) {
            return false;
        }

        try {
            Collection<ReplVmConfiguration> removedConfigs = removeOutgoingReplConfigs(configsWithPathChanged.values());
            for (Map.Entry<String, ReplVmConfiguration> config : outgoingConfigs.entrySet()) {
                if (removedConfigs.contains(config.getValue())) {
                    vmIdsWithNoConfig.add(config.getKey());
                }
            }
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_PATH_ERROR, replLink, systemDefaultConfig.getReplLink(), configsWithPathChanged.size(), e.toString());
        }

        return true;
    }

    //  handle lag threshold changes and default status changes in the Replication page
    private void handleDefaultConfigsDBChanged(Collection<ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                               List<String> vmIdsWithNoConfig, Collection<ReplVmConfiguration> editedConfigs, boolean updateWarehouse) {
        for (ReplVmConfiguration outgoingConfig : outgoingConfigs) {
            ReplVmConfiguration editedConfig = null;
            // Either difference triggers an update; configs that match the default on both counts
            // are left untouched.
            boolean thresholdChanged = (outgoingConfig.getLagThresholdMinutes() != systemDefaultConfig.getLagThresholdMinutes());
            boolean policyChanged = (outgoingConfig.isSystemDefault() != systemDefaultConfig.isSystemDefault());

            if (!thresholdChanged && !policyChanged) {
                continue;
            }

            try {
                if (thresholdChanged) {
                    editedConfig = internalSetLagThresholdInMinutes(outgoingConfig.getVcenterInstanceUuid(), outgoingConfig.getReplLink(),
                            systemDefaultConfig.getLagThresholdMinutes(), false, updateWarehouse);
                }

                // When both threshold and policy changed, editedConfig holds the result of this
                // second call, so only that one is added to editedConfigs.
                if (policyChanged) {
                    editedConfig = internalSetConfigSystemDefault(outgoingConfig.getVcenterInstanceUuid(), outgoingConfig.getReplLink(),
                            systemDefaultConfig.isSystemDefault(), updateWarehouse);
                }

                if (editedConfig != null) {
                    editedConfigs.add(editedConfig);
                }
            } catch (Exception e) {
                Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_THRESHOLD_ERROR, outgoingConfig.getLagThresholdMinutes(), systemDefaultConfig.getLagThresholdMinutes(),
                        outgoingConfig.getVcenterInstanceUuid(), e.toString());
            }
        }
    }

    protected ReplVmConfiguration dropAnyDefaultReplication(final String uuid) {
        ReplVmConfiguration outgoingConfig = findAllOutgoingReplVmConfigurationInDB(uuid);
        if (outgoingConfig == null) {
            return null;
        }
        // Only system-default configs are removed; user-made configs survive. null is returned
        // when nothing is removed or the removal fails.
        if (!outgoingConfig.isSystemDefault()) {
            return null;
        }

        try {
            return removeOutgoingReplConfig(outgoingConfig, false);
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_DROP_CONFIG_ERROR, outgoingConfig.toString(), e.toString());
            tLogger.debug(Log.backtrace(e));
        }

        return null;
    }

    protected Collection<ReplVmConfiguration> dropEnabledDefaultReplicationConfigs(final Map<String, ReplVmConfiguration> configs) {
        Collection<ReplVmConfiguration> configsToBeDeleted = new HashSet<>();
        for (ReplVmConfiguration outgoingConfig : configs.values()) {
            // Null entries, user configs and already-disabled defaults are left alone.
            if (outgoingConfig == null || !outgoingConfig.isSystemDefault() || outgoingConfig.isDisabled()) {
                continue;
            }
            configsToBeDeleted.add(outgoingConfig);
        }

        if (configsToBeDeleted.isEmpty()) {
            return configsToBeDeleted;
        }

        try {
            return removeOutgoingReplConfigs(configsToBeDeleted);
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_DROP_BULK_CONFIG_ERROR, configsToBeDeleted.size(), e.toString());
            tLogger.debug(Log.backtrace(e));
        }

        // If the bulk removal fails, the whole attempted set is returned, so callers treat those
        // VMs as having no config.
        return configsToBeDeleted;
    }

    public ReplVmConfiguration getSystemDefaultReplVmConfiguration() {
        // If no default is stored, a disabled placeholder is built in memory and not persisted.
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB("SYSTEM-DEFAULT-REPL-CONFIG");
        if (config == null) {
            config = new ReplVmConfiguration("SYSTEM-DEFAULT-REPL-CONFIG", "SYSTEM-DEFAULT-REPL-CONFIG", null,
                    true, -1, true, true,
                    "SYSTEM-DEFAULT-REPL-CONFIG");
        }

        return config;
    }

    /**
     * No stored default always counts as changed. While the stored default is disabled and stays
     * disabled, link and threshold are not compared.
     */
    private boolean defaultConfigChanged(boolean disabled, String replLinkId, int lagThresholdMinutes) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB("SYSTEM-DEFAULT-REPL-CONFIG");
        if (config == null) {
            return true;
        }

        if (config.isDisabled() != disabled) {
            return true;
        }

        if (config.isDisabled()) {
            // if the config is disabled, then we will not check the path and threshold change here
            return false;
        }

        // A null link on an enabled default always counts as changed.
        if (replLinkId == null || !replLinkId.equals(config.getReplLink())) {
            return true;
        }

        if (lagThresholdMinutes != config.getLagThresholdMinutes()) {
            return true;
        }

        return false;
    }

    public ReplVmConfiguration setSystemDefaultConfiguration(boolean disabled, String replLinkId, int lagThresholdMinutes) throws PelvemexException {
        // This is checked before the file-system check, so an unchanged setting returns null even
        // while the file system is down.
        boolean hasChanged = defaultConfigChanged(disabled, replLinkId, lagThresholdMinutes);
        if (!hasChanged) {
            return null;
        }

        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        ReplVmConfiguration config = null;
        // The link lookup and the persist run under cacheLock so the cache is not read while the
        // default is half replaced.
        synchronized (cacheLock) {
            if (disabled) {
                config = new ReplVmConfiguration("SYSTEM-DEFAULT-REPL-CONFIG", "SYSTEM-DEFAULT-REPL-CONFIG", null,
                        true, -1, true, true, "SYSTEM-DEFAULT-REPL-CONFIG");
            } else {
                ReplLink replLink = findReplLink(replLinkId);
                if (replLink == null) {
                    throw new PelvemexException("Invalid ID: Replication path not found.");
                }

                // A non-positive threshold is stored as the default value, so a request with 0
                // never matches a stored threshold in defaultConfigChanged and is always re-saved.
                if (lagThresholdMinutes <= 0) {
                    lagThresholdMinutes = ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES;
                }
                config = new ReplVmConfiguration("SYSTEM-DEFAULT-REPL-CONFIG", "SYSTEM-DEFAULT-REPL-CONFIG",
                        new String[]{replLink.getId()}, true, lagThresholdMinutes, true, false, "SYSTEM-DEFAULT-REPL-CONFIG");
            }

            // persist the new config
            updateVmReplConfig(Lists.newArrayList(config), true, true);
        }

        return config;
    }

    /**
     * If a list of vmIds is given.
     * *  If system default replication is enabled
     * *    If the suggested system default repl config is different from the config applied to the VM, then replace it.
     * *    If the suggested system default repl config exists on the VM, then apply the config to the VM.
     * *  If system default replication is disabled, then drop any system default repl config existing on the VM.
     * *  If there is no vmIds, then reapply default replication across all the VMs.
     */
    public Collection<ReplVmConfiguration> applySystemDefaultConfiguration(Collection<String> vmIds) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        // A null or empty vmIds list means a system-wide pass over all VMs.
        if (CollectionUtils.isNotEmpty(vmIds)) {
            return pickupDefaultReplicationForSpecificVMs(vmIds);
        }

        return pickupDefaultReplication(true, null);
    }

    /**
     * Async operation - applies the system default replication settings to all VMs in a new thread.
     */
    public void applySystemDefaultConfigurationAsync(final boolean isUserSetting) {
        // prefer to give precedence to the latest updates by the user through the webUI (and the
        // triggers that cause that - setting saved by the user, new replication policy created, etc)
        final String threadName = isUserSetting ? "UserSavedReplSettings" : "ReplManagerRefresh";

        // Without a replication license nothing is applied, and the skip is logged at most hourly.
        if (!LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.REPL)) {
            LogThrottler.logHourly(Log.Message.NO_REPL_LICENSE_SKIP_DEFAULT_REPLICATION);
            return;
        }

        // A run already in progress makes a refresh-triggered request a no-op. A user-triggered
        // request starts no thread either; it only raises systemReplicationSettingChanged, so the
        // running pass abandons its stale work and the next refresh applies the new setting.
        if (systemReplConfigThreadRunning.get()) {
            tLogger.info("applySystemDefaultConfigurationAsync: Skipping the pickupDefaultReplication execution of Thread( " + threadName
                    + " ) since the replication configurations are being applied as part of another thread execution");
            if (!isUserSetting) {
                return;
            }
            systemReplicationSettingChanged.set(true);
        } else {
            new Thread(threadName) {
                @Override
                public void run() {
                    try {
                        // The check at the caller and the thread start are not atomic, so two
                        // threads can both get here; getAndSet lets only the first one go on.
                        if (systemReplConfigThreadRunning.getAndSet(true)) {
                            tLogger.debug("applySystemDefaultConfigurationAsync: Exiting the thread, since a similar operation is already in progress");
                            return;
                        }
                        tLogger.debug(String.format("Updating system default replication configurations for all VMs. Launched from '%s'.", Thread.currentThread().getName()));
                        pickupDefaultReplication(true, null);
                    } catch (Exception te) {
                        tLogger.error("System wide replication config change had an error. " + te.getMessage());
                    } finally {
                        // Both flags are cleared on every exit, including after an exception, so a
                        // failed pass never blocks later ones.
                        systemReplicationSettingChanged.set(false);
                        systemReplConfigThreadRunning.set(false);
                    }
                }
            }.start();
        }
    }

    /**
     * This function check if there is snapshot or VM in the host.
     */
    boolean checkForVMorSnapshots(ReplVmConfiguration config) {
        if (getHypervisorMultiplexor().virtualMachineByUuid(config.getVcenterInstanceUuid()) != null) {
            return true;
        }

        try {
            Snapshot snapshot = getSnapshotInventory().getLatestSnapshot(config.getVcenterInstanceUuid());
            if (snapshot != null) {
                return true;
            }
        } catch (Exception e) {
            tLogger.debug("Problem getting snapshot attributes during replication sync:" + e.toString());
            // A failed snapshot lookup counts as found, so the config is kept.
            return true;
        }

        return false;
    }

    boolean checkForLiveVm(ReplVmConfiguration config) {
        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(config.getVcenterInstanceUuid());
        if (vm != null) {
            // Only a live VM counts; an unknown uuid gives false.
            return vm.syntheticType().isLiveVM();
        }

        return false;
    }


    /**
     * Checks whether a replication configuration can be deleted.
     *
     * It can never be deleted for failover groups or remote ODX configurations.
     * It can be deleted when neither the VM nor its snapshots exist.
     * For a VM that is not live, it can be deleted only when the latest snapshot has been replicated.
     *
     * @param config
     */
    boolean isReplConfigDeletable(ReplVmConfiguration config) {

        // Do not clean up Failover Groups and ODX special case VM IDs
        if (StringUtils.isNotBlank(config.getFailoverGroupId()) || config.isRemoteOdx()) {
            return false;
        }

        // When the check finds no VM and no snapshots, nothing depends on the configuration and it
        // may go.
        if (!checkForVMorSnapshots(config)) {
            return true;
        }

        final VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(config.getVcenterInstanceUuid());
        final Snapshot latestSnapshot = getSnapshotInventory().getLatestSnapshot(config.getVcenterInstanceUuid());
        // Only a non-live VM that has a latest snapshot gets the comparison; a missing VM, a live
        // VM or no snapshot keeps the configuration.
        if (vm != null && latestSnapshot != null && !vm.syntheticType().isLiveVM() ) {
            // VM type = Snapshot
            final Snapshot latestReplicatedSnapshot = getSnapshotInventory().getLatestReplicatedSnapshot(config.getVcenterInstanceUuid());
            // When nothing has been replicated yet the id is blank, the check below fails, and the
            // configuration is kept.
            String lastReplicationSnapshotId = latestReplicatedSnapshot != null ? latestReplicatedSnapshot.getId() : "";
            String lastCreatedSnapshotId = latestSnapshot.getId();
            // Snapshot ids are compared as numbers, so "100" >= "99" is true where a string
            // compare would say false. Both ids must parse as int, or NumberFormatException
            // reaches the caller.
            if (StringUtils.isNotBlank(lastReplicationSnapshotId) && StringUtils.isNotBlank(lastCreatedSnapshotId)) {
                // the delete will be enabled when the replicated snapshot is equal to or
                // greater than the latest snapshot
                return Integer.parseInt(lastReplicationSnapshotId) >= Integer.parseInt(lastCreatedSnapshotId);
            }
        }
        return false;
    }

    /**
     * Build a full ReplLink from ReplGetDestinationInfo in FS.
     */
    private ReplLink asyncDestinationToReplLink(ReplGetDestinationInfo dest, long destId) {
        // The filesystem destination carries no throttle settings, so the link gets a disabled
        // throttle with the default window and zero limits.
        ReplThrottle throttle = new ReplThrottle(false, ReplThrottleManager.DEFAULT_START_TIME, ReplThrottleManager.DEFAULT_END_TIME,
                Long.valueOf(0), Long.valueOf(0));
        final ReplLink link = new ReplLink(Long.toString(destId), dest.getSourceIpAddress(), dest.getDestHost(),
                dest.getDestPortNumber(), dest.getAuthKey(), throttle, dest.getSMFlags());
        // Label, link id and destId all derive from destId.
        link.setLabel(Long.toString(destId));
        link.setReplDestId(destId);
        link.setSourceIp(dest.getSourceIpAddress());
        // A disabled destination is reported as PAUSED.
        ReplicationState state = ReplicationState.PAUSED;
        if (dest.isEnabled()) {
            state = ReplicationState.RUNNING;
        }
        link.setState(state);
        return link;
    }

    /**
     * Build a full ReplLink from CloudReplDestinationInfo in FS.
     */
    private ReplLink cloudDestinationToReplLink(CloudReplDestinationInfo dest, long destId) {
        ReplThrottle throttle = new ReplThrottle(false, ReplThrottleManager.DEFAULT_START_TIME, ReplThrottleManager.DEFAULT_END_TIME,
                Long.valueOf(0), Long.valueOf(0));

        CloudReplLinkDestination cloudReplLinkDestination = new CloudReplLinkDestination();
        cloudReplLinkDestination.setRepoId(dest.getRepositoryId());

        CloudReplDestinationParams destParams = dest.destParams;
        CloudStorageCredentials credentials = destParams.credentials;

        byte[] authEncryptKey = destParams.getAuthEncryptionKey();
        String aek = StringUtils.EMPTY;
        if (!ArrayUtils.isEmpty(authEncryptKey)) {
            try {
                // Encodes two lowercase hex digits per byte, so bytes 0x0a, 0xff become "0aff". A
                // null or empty key, or an encoding failure, leaves the value empty.
                aek = Hex.encodeHexString(authEncryptKey);
            } catch (Exception e) {
                tLogger.error("Auth key from FS could not be encoded: " + authEncryptKey.toString() + ". " + e.toString());
            }
        }

        // The long versions are narrowed to int by the cast.
        int aekVersion = (int) destParams.getAekVersion();
        int mekVersion = (int) destParams.getMekVersion();
        String cipherTransformation = destParams.getMediaKeyEncrytionAlgo();

        CloudReplLinkEncryptionKeyInfo encryptKeyInfo = new CloudReplLinkEncryptionKeyInfo();
        encryptKeyInfo.setAekValue(aek);
        encryptKeyInfo.setAekVersion(aekVersion);
        encryptKeyInfo.setMekVersion(mekVersion);
        encryptKeyInfo.setCipherTransformation(cipherTransformation);

        cloudReplLinkDestination.setCloudReplLinkEncryptionKeyInfo(encryptKeyInfo);

        // AWS credentials win when both kinds are set; with neither, the destination info stays
        // unset.
        if (credentials.isSetAws()) {
            AwsCloudContext awsCloudContext = credentials.getAws();
            AwsReplLinkInfo awsReplLinkInfo = new AwsReplLinkInfo(awsCloudContext.getAwsAccessKey(), awsCloudContext.getAwsSecretKey(),
                    awsCloudContext.getAwsRegion());
            cloudReplLinkDestination.setDestinationInfo(awsReplLinkInfo);
        } else if (credentials.isSetS3clone()) {
            S3CloneCloudContext s3CloneCloudContext = credentials.getS3clone();
            // S3-clone credentials are always tagged with this fixed storage type.
            S3ReplLinkInfo s3ReplLinkInfo = new S3ReplLinkInfo(s3CloneCloudContext.getS3CloneAccessKey(), s3CloneCloudContext.getS3CloneSecretKey(),
                    s3CloneCloudContext.getS3CloneEndPoint(), s3CloneCloudContext.getS3CloneAdminEndPoint(),
                    CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE);
            cloudReplLinkDestination.setDestinationInfo(s3ReplLinkInfo);
        }

        // Cloud links are built without a destination host, port or auth key.
        final ReplLink link = new ReplLink(Long.toString(destId), destParams.getSourceIpAddress(), throttle, destParams.getSmFlags(),
                cloudReplLinkDestination);
        link.setLabel(Long.toString(destId));
        link.setReplDestId(destId);
        ReplicationState state = ReplicationState.PAUSED;
        if (dest.isEnabled()) {
            state = ReplicationState.RUNNING;
        }
        link.setState(state);
        return link;
    }

    /* Convert FS replication config info into ReplVmConfiguration.
     */
    protected ReplVmConfiguration toReplVmConfig(CommonReplStatusInfo fsCommonConfig, long replId, String vmId,
            ReplGetGlobalConfigInfo globalInfo, ReplicationType type) {

        ReplVmConfiguration config;

        // ASYNC reads ReplStatusInfo; every other type is read as cloud status.
        if (type == ReplicationType.ASYNC) {
            final ReplStatusInfo fsConfig = fsCommonConfig.getReplStatusInfo();
            config = new ReplVmConfiguration(vmId, fsConfig.getVmName(), new String[] {},
                    fsConfig.isSource(), ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES, fsConfig.failoverState, fsConfig.failoverGroupId,
                    fsConfig.failoverGroupName, fsConfig.failoverGroupSourceDir, fsConfig.failoverVmDir, fsConfig.failoverGroupDestDir,
                    fsConfig.failoverGroupSrmTargetKey, fsConfig.peerFilesystemUUID, fsConfig.getVmId(), fsConfig.getSMFlags());
            config.setReplId(replId);
            config.setIsOneShot(fsConfig.isIsOneShot());
            config.setOneShotDestDir(fsConfig.getOneShotDestDir());
            config.setFsCreationTimeinMs(fsConfig.getCreationTimeMs());
            config.setCreateTime(new Date(fsConfig.getCreationTimeMs()));
            config.setSourceIpAddressFromSource(fsConfig.getSourceIpAddressFromSource());
            config.setVcenterInstanceUuid(fsConfig.getVcenterInstanceUUID());

            config.setFsLastReplicatonSnapshotCreationTimeInMs(fsConfig.getSyncTime());
            config.setFsLastReplicatedSnapshotId(fsConfig.getLastReplicatedSnapshotIdSourceOnly());
            config.setError(fsConfig.getReplErrorNumber(), fsConfig.getReplErrorText(), fsConfig.getReplErrorName(),
                    fsConfig.getReplErrorDescription(), fsConfig.getReplErrorDetailedDescription());
        } else {
            final CloudReplStatusInfo fsConfig = fsCommonConfig.getCloudReplStatusInfo();
            // A cloud configuration is treated as a source unless its SM flags equal
            // CLOUD_SNAPSHOT_RESTORE_FLAGS exactly.
            config = new ReplVmConfiguration(vmId, fsConfig.getVmName(), new String[] {},
                    fsConfig.getSmFlags() != ReplSmFlagsHelper.CLOUD_SNAPSHOT_RESTORE_FLAGS,
                    ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES, false, false, fsConfig.getVmId());
            config.setSmFlags(fsConfig.getSmFlags());
            config.setReplId(replId);
            config.setFsCreationTimeinMs(fsConfig.getCreationTimeMs());
            config.setCreateTime(new Date(fsConfig.getCreationTimeMs()));
            config.setVcenterInstanceUuid(fsConfig.getVcenterInstanceUUID());

            config.setFsLastReplicatonSnapshotCreationTimeInMs(fsConfig.getSyncTime());
            // Cloud errors carry only the error code, with no text or description.
            config.errorCode = fsConfig.getCloudReplErrorNumber();
        }

        // A destId of 0 or less, or one with no matching link, leaves the configuration with the
        // empty link array it was built with. Migration configurations resolve through migration
        // links, others through replication links.
        if (fsCommonConfig.getDestId() > 0) {
            if (config.isMigration()) {
                final ReplLink link = findMigrationLinkByReplDestId(fsCommonConfig.getDestId());
                if (link != null) {
                    config.setReplLinks(new String[] { link.getId() });
                }
            } else {
                final ReplLink link = findReplLinkByReplDestId(fsCommonConfig.getDestId());
                if (link != null) {
                    config.setReplLinks(new String[] { link.getId() });
                }
            }
        }
        if (fsCommonConfig.isEnabled()) {
            config.setState(ReplicationState.RUNNING);
        } else {
            config.setState(ReplicationState.PAUSED);
        }

        // Set after the filesystem error, so for a migration with outgoing replication disabled
        // this error replaces it. A null globalInfo skips the check.
        if (globalInfo != null && config.isMigration() && !globalInfo.outgoingReplicationEnabled) {
            config.setError(33022, "", "errReplicationFeatureDisabled",
                    "Replication is disabled",
                    "Replication on this appliance is paused or disabled. Enable or resume replication on this appliance.");
        }
        return config;
    }

    /**
     * Refreshes only timing, state and error fields; identity and links are left as they are.
     */
    private void updateReplVmConfigStateFromReplStatusInfo(ReplVmConfiguration config, ReplStatusInfo fsConfig) {
        config.setFsCreationTimeinMs(fsConfig.getCreationTimeMs());
        config.setFsLastReplicatonSnapshotCreationTimeInMs(fsConfig.getSyncTime());
        config.setFsLastReplicatedSnapshotId(fsConfig.getLastReplicatedSnapshotIdSourceOnly());

        if (fsConfig.enabled) {
            config.setState(ReplicationState.RUNNING);
        } else {
            config.setState(ReplicationState.PAUSED);
        }
        config.setError(fsConfig.getReplErrorNumber(), fsConfig.getReplErrorText(), fsConfig.getReplErrorName(),
                fsConfig.getReplErrorDescription(), fsConfig.getReplErrorDetailedDescription());
    }

    /**
     * Push ReplLink to FS and save the new generated destId in DB.
     * returns ReplLink is success else throws exception.
     */
    private ReplLink pushReplLink(ReplLink replLink) throws PelvemexException {
        // Held across the filesystem call and persistence so concurrent pushes do not interleave.
        synchronized (cacheLock) {
            tLogger.debug("Push ReplLink to FS: " + replLink.toString());
            try {
                final CommonReplDestinationInfo createInfo = getReplicationServiceMultiplexor().createReplDestination(replLink);
                // A failure code here throws inside the try, so the Throwable handler below
                // catches it and rethrows it wrapped, with this message as the cause's message
                // under the generic one.
                if (!createInfo.getErrorCode().isNoError()) {
                    final ReplicationType replType = createInfo.getErrorCode().getType();
                    String message = StringUtils.EMPTY;
                    // For a type other than ASYNC or CLOUD the message stays empty.
                    if (replType == ReplicationType.ASYNC) {
                        message = "Failed to create replication object in file system, reason: return null object. "
                                + ReplErrorCode.findByValue(createInfo.getErrorCode().getValue());
                    } else if (replType == ReplicationType.CLOUD) {
                        message = "Failed to create cloud replication object in file system, reason: "
                                + CloudReplErrorCode.findByValue(createInfo.getErrorCode().getValue());
                    }
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { message });
                    throw new PelvemexException(message);
                }
                final long destinationId = createInfo.getDestinationId();
                // The destId must be on the link before throttle scheduling and persistence.
                replLink.setReplDestId(destinationId);
                tLogger.debug("Push is successfuly, got destId: " + destinationId);
            } catch (Throwable t) {
                final String message = "Failed to create repl link in the file system. Message: " + t.getMessage();
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { message });
                throw new PelvemexException(message, t);
            }
            // These steps run after the filesystem destination was created; a throttle or
            // persistence failure throws without removing it.
            try {
                replThrottleMgr.addThrottleSchedule(replLink);
                // The instance returned by persistence replaces the argument and is what the
                // caller receives.
                replLink = persistReplLink(replLink);
            } catch (final SchedulerException ex) {
                final String message = "Failed to create the object due to throttle schedule" + ex.getMessage();
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR, new Object[] { message + "." + replLink.toString() });
                throw new PelvemexException(message);
            } catch (final IOException ex) {
                final StringBuilder buf = new StringBuilder();
                buf.append("Failed to persist replication in JSON-DB. Reason: ");
                buf.append(ex.toString());
                // Persistence errors are logged at most once an hour under the "replLink" key.
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR,
                        replLink.toString() + buf.toString());
                throw new PelvemexException("Failed to create the object due persistence error." + ex.getMessage());
            } catch (Exception e) {
                throw new PelvemexException("Failed to create the object due persistence error." + e.getMessage());
            }
            return replLink;
        }
    }

    /**
     * Push an outgoing ReplVmConfiguration to the filesystem and cache it.
     * returns ReplVmConfiguration if success else throws exception.
     */
    ReplVmConfiguration pushReplVmConfig(ReplVmConfiguration config, boolean alreadyInSMdb,
            final boolean createDisabledConfigInFS) throws PelvemexException {
        synchronized (cacheLock) {

            // Only enabled configurations, or disabled ones explicitly requested, are created in the filesystem.
            if (!config.isDisabled() || createDisabledConfigInFS) {
                tLogger.debug("pushReplVmConfig to FS: " + config.toString());
                final String[] replLinks = config.getReplLinks();
                // Exactly one link is required; none or several is rejected before any filesystem
                // call.
                if (replLinks == null || replLinks.length != 1) {
                    final String message = "Failed to find the replLinks for " + config.toString();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }
                final String replLinkId = replLinks[0];
                ReplLink replLink = null;
                if (config.isMigration()) {
                    replLink = findMigrationLink(replLinkId);
                } else {
                    replLink = findReplLink(replLinkId);
                }
                if (replLink == null) {
                    String message = "Failed to find the replLinks for " + config.toString();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }
                final long destId = replLink.getReplDestId();
                // A destId of 0 means the link was never pushed to the filesystem.
                if (destId == 0) {
                    final String message = "ReplLink destid is invalid: " + replLink.toString();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }

                tLogger.debug("pushReplVmConfig, id: " + config.getId() + ", destId: " + destId + ", vmName: " + config.getVmName() + " vmId: "
                        + config.getVcenterInstanceUuid());
                // vCenter Instance VM UUID check rather than pelvemexUuid.
                if (findIncomingReplVmConfiguration(config.getVcenterInstanceUuid()) != null) {
                    final String message = "Failed to create repl configuration for VM because vm has incoming replication configured.  vmid:"
                            + config.getVcenterInstanceUuid();
                    tLogger.debug(message);
                    // An incoming-replication conflict removes the configuration from persistence
                    // before throwing; only this check and the listed error codes do that.
                    persistDeletion(config);
                    throw new PelvemexException(message);
                }

                // A new outgoing migration is rejected if the same source VM (pelvemex uuid) is already being migrated.
                if (config.isMigration() && !alreadyInSMdb
                        && findOutgoingMigrationVmConfigurationByPelvemexUuid(config.getPelvemexUuid()) != null) {
                    final String message ="Failed to create repl configuration for VM because vm has outgoing migration configured.  vmid:"
                            +config.getPelvemexUuid();
                    tLogger.debug(message);
                    throw new PelvemexException(message);
                }

                // push the replication configuration to FS now.
                ReplicationType type = ReplicationType.ASYNC;
                // Cloud and cloud-restore configurations both use the cloud replication type.
                if (config.isCloud() || config.isCloudRestore()) {
                    type = ReplicationType.CLOUD;
                }
                CommonReplConfigInfo createInfo = null;
                try {
                    // A disabled configuration pushed on request is created disabled in the
                    // filesystem; every other push is created enabled.
                    final boolean enabledInFilesystem = !createDisabledConfigInFS;
                    tLogger.debug("vmPelvemexId: " + config.getPelvemexUuid() + ", enabledInFilesystem: " + enabledInFilesystem);
                    createInfo = getReplicationServiceMultiplexor().createReplSourceConfig(config.getPelvemexUuid(), destId, config.getVmName(),
                            config.getVcenterInstanceUuid(), config.getSmFlags(), enabledInFilesystem, type);

                } catch (Throwable t) {
                    // Report the failure without persisting the configuration.
                    final StringBuilder messageBuf = new StringBuilder();
                    messageBuf.append("Failed to create repl configuration for VM: ");
                    messageBuf.append(config.getVcenterInstanceUuid());
                    messageBuf.append(", reason: ");
                    messageBuf.append(t.toString());
                    tLogger.debug(messageBuf);
                    throw new PelvemexException(messageBuf.toString());
                }
                // A null result means the filesystem did nothing; nothing is deleted or cached.
                if (createInfo == null) {
                    // in this case FS update is not done.
                    final String message = "Failed to configure replication";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { message + " for VM: " + config.getVcenterInstanceUuid() });
                    throw new PelvemexException(message);
                }
                if (!createInfo.getErrorCode().isNoError()) {
                    // For the configured FS error codes the configuration is also deleted from SM.
                    final String message = "Failed to configure replication: ";
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                            new Object[] { message + getErrorCodeMessage(createInfo.getErrorCode(), false, type) });
                    // Only the configured error codes delete the configuration; any other
                    // filesystem error leaves persisted state as it was.
                    List<Integer> listOfErrorCode = getListOfFsErrorCodes();
                    if (listOfErrorCode.contains(createInfo.getErrorCode().getValue())) {
                        tLogger.info("Cleaning up replId:" + config.getReplId() + " vmId: " + config.getVcenterInstanceUuid() + " from SM received FS errorcode: " + createInfo.getErrorCode());
                        persistDeletion(config);
                    }
                    throw new PelvemexException(message + getErrorCodeMessage(createInfo.getErrorCode(), true, type));
                }
                // Creation time comes from this clock at push time, not from the filesystem.
                final long now = System.currentTimeMillis();
                config.setFsCreationTimeinMs(now);
                config.setCreateTime(new Date(now));
                config.setReplId(createInfo.getReplId());
                config.setFsReplCleanup(false);
                tLogger.info("pushed successful, got replId: " + createInfo.getReplId());
            }

            // A disabled configuration not requested for the filesystem still reaches this point
            // and is cached and persisted without a replId from the filesystem.
            Map<String, ReplVmConfiguration> vmMigrationConfigs;
            ReplVmConfiguration newConfig;
            // Migration configurations go only into the in-memory map, keyed by vCenter uuid and
            // then pelvemex uuid; a second push for the same pelvemex uuid replaces the first.
            if (config.isMigration()) {
                vmMigrationConfigs = outgoingMigrationVmConfigs.get(config.getVcenterInstanceUuid());
                if (vmMigrationConfigs != null) {
                    vmMigrationConfigs.put(config.getPelvemexUuid(), config);
                } else {
                    vmMigrationConfigs = Maps.newHashMap();
                    vmMigrationConfigs.put(config.getPelvemexUuid(), config);
                    outgoingMigrationVmConfigs.put(config.getVcenterInstanceUuid(), vmMigrationConfigs);
                }
            } else {
                boolean skipUpdateIfManagerNull = false;
                // When the stored configuration matches, its manager name is carried over and the
                // persist call is told to skip the update when the manager is null.
                ReplVmConfiguration existingConfig = findAllOutgoingReplVmConfigurationInDB(config.getVcenterInstanceUuid());
                if(ReplicationUtils.matchVmReplConfigs(existingConfig, config)) {
                    if(existingConfig.getManagerName() != null) {
                        config.setManagerName(existingConfig.getManagerName());
                    }
                    skipUpdateIfManagerNull = true;
                }

                newConfig = persistReplVmConfig(config, skipUpdateIfManagerNull);
                // If persistence returns null, the cache is not updated and the unpersisted
                // argument is returned.
                if (newConfig != null) {
                    config.setUpdateTime(newConfig.getUpdateTime());
                    outgoingReplVmConfigs.put(config.getVcenterInstanceUuid(), newConfig);
                    // The volatile count is refreshed under cacheLock after every put so readers
                    // can check it without the lock. HashMultimap keeps one copy of an equal value
                    // under the same key.
                    outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
                    return newConfig;
                }
            }

            return config;
        }
    }

    /**
     * Reads the configurable list of filesystem error codes that trigger cleanup, with the default
     * codes used when the property is unset. Entries that fail Integer.parseInt are logged and
     * dropped; an empty result means no error code triggers cleanup. The property is read again on
     * every call.
     */
    private List<Integer> getListOfFsErrorCodes() {
        // Fetch the error codes-string for which we will do cleanup of repl config
        List<String> fsErrorCodesForReplConfigCleanup = new ArrayList<String>(Arrays.asList(Constants.getAsArray(
                "pelvemex.repl.fs.error.codes.for.config.cleanup", "33018,39004,33017,39003")));
        tLogger.debug("Error codes for repl config cleanup : " + fsErrorCodesForReplConfigCleanup);

        // Convert the List of string-error codes to List of int error codes
        List<Integer> errorCodesList = new ArrayList<Integer>();
        if (CollectionUtils.isNotEmpty(fsErrorCodesForReplConfigCleanup)) {
            for (String str : fsErrorCodesForReplConfigCleanup) {
                try {
                    errorCodesList.add(Integer.parseInt(str));
                } catch (java.lang.NumberFormatException e) {
                    tLogger.debug("Exception while converting string " + str + " to integer. " + e.getStackTrace());
                }
            }
        }
        return errorCodesList;
    }

    void refreshReplLinkCache() {
        synchronized (cacheLock) {
            // Mark the replication links cache as unusable.
            replLinkCacheReady.set(false);
            try {
                loadReplLinkTimer.start();
                Map<String, ReplLink> links = getReplLinkMap();
                repLinks.clear();
                migrationLinks.clear();
                cloudReplLinks.clear();
                for (String id : links.keySet()) {
                    ReplLink link = links.get(id);
                    // Null values from the read are skipped.
                    if (link != null) {
                        // Each link lands in exactly one map: migration takes precedence over
                        // cloud, and everything else goes to repLinks.
                        if (link.isMigration()) {
                            migrationLinks.put(id, link);
                        } else if (link.isCloudDestination()) {
                            cloudReplLinks.put(id, link);
                        } else {
                            repLinks.put(id, link);
                        }
                    }
                }
                // Only reached when the full rebuild succeeded.
                replLinkCacheReady.set(true);
            } catch (IOException e) {
                LogThrottler.logMessage("replLink", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR,
                        "Failed to load object from JSON-DB. " + e.toString());
            } finally {
                loadReplLinkTimer.stop();
                tLogger.debug(loadReplLinkTimer.toString());
            }
        }
    }

    /**
     * Reads all ReplVmConfiguration objects from DB and populates repl VM configuration cache.
     */
    void refreshReplVmConfigCache() {
        synchronized (cacheLock) {
            try {
                loadReplVmConfigTimer.start();
                Multimap<String, ReplVmConfiguration> configs = getReplVmConfigMapFromDB();
                // This clear runs after the DB read, and that read may itself have pushed freshly
                // persisted configs into this cache through persistReplVmConfigs. The clear and
                // putAll then replace the whole cache with the deduplicated DB view. cacheLock is
                // reentrant, so that nested update does not deadlock.
                outgoingReplVmConfigs.clear();
                outgoingReplVmConfigs.putAll(configs);
                // The cached count must be reset whenever the multimap changes. HashMultimap size
                // counts key-value pairs, not distinct VMs.
                outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
            } catch (IOException e) {
                LogThrottler.logMessage("replConfig", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR,
                        "Failed to load object from ReplVmConfiguration.log. " + e.toString());
            } finally {
                loadReplVmConfigTimer.stop();
                tLogger.debug(loadReplVmConfigTimer.toString());
            }
        }
    }

    /**
     * For each replication link, reset its throttle with peak or non-peak bandwidth limit depending on current time,
     * then add the replication operations to the throttle scheduler to update the throttle.
     *
     * @throws SchedulerException
     */
    void resetReplThrottleTimers() throws SchedulerException {
        synchronized (cacheLock) {
            // Every link is judged against the same instant, so peak and non-peak choices are
            // consistent across links.
            Calendar now = Calendar.getInstance();
            Collection<ReplLink> links = getAllReplLinks();
            for (ReplLink link : links) {
                try {
                    resetReplThrottle(link, now);
                    replThrottleMgr.addThrottleSchedule(link);
                } catch (SchedulerException ex) {
                    Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR,
                            link.toString() + ". Failed to update repl throttle. Exception: " + ex.toString());
                }
            }
        }
    }

    /**
     * Reset replication throttle with peak or non-peak bandwidth depending on current time.
     *
     * @param link Replication link to reset.
     * @param now  Time to check which bandwidth to set.
     * @return Replication throttle bandwidth. 0 when the throttle is disabled.
     */
    protected long resetReplThrottle(ReplLink link, Calendar now) {
        synchronized (cacheLock) {
            long bandwidth = 0;

            if (link.getThrottle().isEnable()) {
                boolean usePeak = replThrottleMgr.checkUsePeakBandwidth(link, now);
                if (usePeak) {
                    bandwidth = link.getThrottle().getPeakBandwidth();
                } else {
                    bandwidth = link.getThrottle().getNonPeakBandwidth();
                }
            }

            try {
                ReplErrorCode errorCode = ServiceFactory.getReplicationService()
                        .setReplDestinationThrottle(link.getReplDestId(), (int) bandwidth);
                if (!ReplErrorCode.ReplErrNoError.equals(errorCode)) {
                    Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR,
                            "Failed to reset repl throttle in FS. " + errorCode.toString());
                }
                // This is logged whether or not the file system reported an error.
                tLogger.info("reset throttle to " + bandwidth + " for replLink: " + link.getId());
            } catch (Throwable t) {
                Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR,
                        "Failed to reset repl throttle in FS. Message: " + t.toString());
            }
            return bandwidth;
        }
    }

    //
    // Persistance Util
    //

    /**
     * Save a new replLink or update an existed one.
     *
     * @param replLink the replLink to persist.
     * @return return the ReplLink object from persist.
     */
    private ReplLink persistReplLink(ReplLink replLink) throws IOException {
        synchronized (cacheLock) {
            ReplLink newReplLink;
            tLogger.debug("persistReplLink: " + replLink.toString());
            // The cache holds the object returned by persistence, not the argument. A put under
            // the same id replaces the earlier entry in that map.
            newReplLink = (ReplLink) persistence.write(ReplLink.class, replLink);
            if (newReplLink.isMigration()) {
                migrationLinks.put(newReplLink.getId(), newReplLink);
            } else if (newReplLink.isCloudDestination()) {
                cloudReplLinks.put(newReplLink.getId(), newReplLink);
            } else {
                repLinks.put(newReplLink.getId(), newReplLink);
            }
            return newReplLink;
        }
    }

    /**
     * Get the replication links from persistence, keeping the latest non-deleted version of each.
     *
     * @return return the map object of ReplLink.
     */
    private Map<String, ReplLink> getReplLinkMap() throws IOException {
        synchronized (cacheLock) {
            List<Updatable> list = persistence.read(ReplLink.class);
            Map<String, ReplLink> res = new HashMap<>();
            for (Updatable u : list) {
                // Persistence may return other Updatable types; only ReplLink entries are kept.
                if (ReplLink.class.isAssignableFrom(u.getClass())) {
                    ReplLink replLink = (ReplLink) u;
                    ReplLink findReplLink = res.get(replLink.getId());
                    // Same dedup rule as the VM config read. A tombstone drops the current entry
                    // only if it is strictly newer, and it is never stored itself.
                    if (replLink.getDeleted() == 1) {
                        // If match found and the found object is newer, do nothing
                        if (findReplLink != null) {
                            if (replLink.getUpdateTime().after(findReplLink.getUpdateTime())) {
                                // Delete map entry for this replLink
                                res.remove(replLink.getId());
                            }
                        }
                    } else {
                        if (findReplLink == null) {
                            // If no existing object found, save this object
                            res.put(replLink.getId(), replLink);
                        } else {
                            // If update is found and the new object is newer, it is written into cache
                            if (replLink.getUpdateTime().after(findReplLink.getUpdateTime())) {
                                res.put(replLink.getId(), replLink);
                            }
                        }
                    }
                }
            }
            return res;
        }
    }

    //
    // Persistance of ReplVmConfigurations
    //

    private List<ReplVmConfiguration> persistReplVmConfigs(Collection<ReplVmConfiguration> objects) {
        synchronized (cacheLock) {
            final List<ReplVmConfiguration> result = new ArrayList<>();

            for (ReplVmConfiguration object : objects) {
                ReplVmConfiguration newConfig = persistReplVmConfig(object);
                if (newConfig != null) {
                    result.add(newConfig);
                }
            }

            // The cache is updated only with configs that were actually written, using the objects
            // returned by persistence.
            updateOutgoingReplVmConfigurationCache(result);

            return result;
        }
    }

    /**
     * Persists even when the manager name cannot be resolved.
     */
    private ReplVmConfiguration persistReplVmConfig(ReplVmConfiguration config) {
        return persistReplVmConfig(config, /* skipIfManagerNull */false);
    }

    private ReplVmConfiguration persistReplVmConfig(ReplVmConfiguration config, boolean skipIfManagerNull) {
        ReplVmConfiguration newConfig = null;
        try {
            if (config.getManagerName() == null) {
                // Fills a missing manager name from the live VM when the hypervisor still knows
                // it.
                final VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(config.getVcenterInstanceUuid());
                if (vm != null) {
                    config.setManagerName(vm.getManagerName());
                }

                // With skipIfManagerNull, a config that had no manager name is returned
                // unpersisted, even when the lookup above just filled the name in. The name is set
                // on the caller's object in place.
                if (skipIfManagerNull) {
                    return config;
                }
            }

            tLogger.debug("persistReplVmConfig: id " + config.getId() + " PelvemexUuid " + config.getPelvemexUuid()
                    + " vmId " + config.getVcenterInstanceUuid() + " ReplLink " + config.getReplLink());
            newConfig = (ReplVmConfiguration) persistence.write(ReplVmConfiguration.class, config, false);
        } catch (IOException ex) {
            LogThrottler.logMessage("replConfig", Log.Message.REPL_PERSIST_ERROR, LogInterval.HOUR,
                    config.toString() + ". Exception: " + ex.toString());
        }
        return newConfig;
    }

    /**
     * Get the ReplVmConfig objects from persistence, keeping the latest non-deleted version of each.
     * Before returning the VMs configuration, it also persists the pelvemex uuid of configs missing it.
     *
     * @return return the map object of ReplVmConfig keyed by vm id.
     */
    private Multimap<String, ReplVmConfiguration> getReplVmConfigMapFromDB() throws IOException {
        synchronized (cacheLock) {
            List<Updatable> list = persistence.read(ReplVmConfiguration.class);
            Multimap<String, ReplVmConfiguration> res = HashMultimap.create();
            Map<String, ReplVmConfiguration> configsFromDb = Maps.newHashMap();

            for (Updatable u : list) {
                if (ReplVmConfiguration.class.isAssignableFrom(u.getClass())) {
                    ReplVmConfiguration config = (ReplVmConfiguration) u;
                    ReplVmConfiguration previousConfig = configsFromDb.get(config.getId());
                    // A tombstone removes the kept entry only when its update time is strictly
                    // after that entry's. The tombstone itself is not stored, so a live record
                    // read after it is kept. For example, id A at t=1, then A at t=2, then A
                    // deleted at t=3 leaves no entry for A.
                    if (config.getDeleted() == 1) {
                        if (previousConfig != null) {
                            // If match found and the object found second time is newer, do nothing
                            if (config.getUpdateTime().after(previousConfig.getUpdateTime())) {
                                // delete map entry for this config
                                configsFromDb.remove(config.getId());
                            }
                        }
                    } else {
                        if (previousConfig == null) {
                            // if no existing object found, save this object
                            configsFromDb.put(config.getId(), config);
                        } else {
                            // keep the newer of the two objects
                            if (config.getUpdateTime().after(previousConfig.getUpdateTime())) {
                                configsFromDb.put(config.getId(), config);
                            }
                        }
                    }
                }
            }
            // This persists only configs that still lack a Pelvemex uuid and whose instance uuid
            // maps to a non-blank one. It mutates those objects in place, so the returned map
            // carries the uuid even if the write fails.
            persistVmReplConfigsWithPelvemexUuid(configsFromDb.values());
            // Configs are deduplicated by config id above and then regrouped by VM instance uuid,
            // so one VM can map to several configs, one per link.
            for (ReplVmConfiguration config : configsFromDb.values()) {
                res.put(config.getVcenterInstanceUuid(), config);
            }
            return res;
        }
    }

    /**
     * Persists those ReplVmConfigurations which are missing PelvemexUuid, after looking the uuid up
     * by the VM instance uuid.
     *
     * @param replConfigs the ReplVmConfig objects to change
     */
    private void persistVmReplConfigsWithPelvemexUuid(Collection<ReplVmConfiguration> replConfigs) {
        Collection<ReplVmConfiguration> replConfigsToBePersisted = Sets.newHashSet();
        for (ReplVmConfiguration replConfig : replConfigs) {
            // Configs that already have a Pelvemex uuid are never rewritten here.
            if (replConfig.getPelvemexUuid() == null) {
                String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(replConfig.getVcenterInstanceUuid());
                // When no association is found, the config is left out of the write and keeps a
                // null Pelvemex uuid.
                if (StringUtils.isBlank(pelvemexUuid)) {
                    tLogger.error("Could not find the pelvemexUuid association for the instanceUuid: " + replConfig.getVcenterInstanceUuid()
                            + ", so the replConfig will be missing the pelvemexUuid of the VM.");
                } else {
                    replConfig.setPelvemexUuid(pelvemexUuid);
                    replConfigsToBePersisted.add(replConfig);
                }
            }
        }
        // This is called even with an empty set, which writes nothing but still runs the cache
        // update.
        persistReplVmConfigs(replConfigsToBePersisted);
    }

    /**
     * Checks that no replication link (ignoring case) and no cloud replication link uses the given label.
     *
     * @param newLabel The ReplLabel to be validated
     * @return true if the replLabel is unique, else return false.
     */
    private boolean isLabelUnique(String newLabel) {
        synchronized (cacheLock) {
            for (Map.Entry<String, ReplLink> entry : repLinks.entrySet()) {
                if (entry.getValue().getLabel().equalsIgnoreCase(newLabel)) {
                    return false;
                }
            }
            for (Map.Entry<String, ReplLink> entry : cloudReplLinks.entrySet()) {
                if (entry.getValue().getLabel().equals(newLabel)) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean isCloudRepoIdUnique(String newId) {
        synchronized (cacheLock) {
            // Only cloud links are checked. A repo id equal to the given one, compared
            // case-sensitively, makes it not unique.
            for (Map.Entry<String, ReplLink> entry : cloudReplLinks.entrySet()) {
                if (entry.getValue().getCloudReplLinkDestination().getRepoId().equals(newId)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Util method to find out whether File System is running or not.
     *
     * @return True only if the file system is accepting files.
     */
    public boolean isFileSystemRunning() {
        boolean retval = false;
        if (com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
            retval = true;
        }
        return retval;
    }

    //
    // Errors and stats related methods
    //

    public String getErrorCodeMessage(CommonReplErrorCode error, boolean fullDescription, ReplicationType type) {
        // A null code yields null, while an unknown code yields an empty string, so callers can
        // tell the two apart.
        if (error == null) {
            return null;
        }
        return getErrorCodeMessage(error.getValue(), fullDescription, type);
    }

    /**
     * get a message representing the repl error.
     * the Message contains a short and a long description for the given error
     *
     * @param errorCode       error code from protocol level
     * @param fullDescription If full description required
     * @param type            replication type
     * @return error message or empty string if not found
     */
    public String getErrorCodeMessage(int errorCode, boolean fullDescription, ReplicationType type) {
        CommonReplErrorFullInfo record = errorHandler.getReplErrorRecord(errorCode, type);
        // An empty string is returned for codes the handler has no record of for this replication
        // type.
        if (record == null) {
            tLogger.error("Repl error info not found for error code: " + errorCode);
            return "";
        }
        if (!fullDescription) {
            return record.getErrorDescription();
        }
        return record.getErrorDetailedDescription();
    }

    /**
     * Processes given replication errors received from FS. The errors are grouped by replication type
     * and handed to the error handler.
     * After processing given error records also refreshes the error info of outgoingReplVmConfig,
     * incomingReplVmConfig, oneshotReplVmConfig and outgoingMigrationVmConfig.
     *
     * @param replErrorRecords List of {@link ReplErrorRecord} to be processed.
     * @return Number of error records processed.
     */
    public int processReplErrorRecords(List<ReplErrorRecord> replErrorRecords) {
        synchronized (cacheLock) {
            int numberOfErrorRecordRegistered = 0;
            // When not ready, no records are handed to the error handler and 0 is returned. The
            // error info of the cached configs below is still refreshed.
            if (isReady()) {
                List<ReplErrorRecord> asyncRecords = Lists.newArrayList();
                List<ReplErrorRecord> cloudRecords = Lists.newArrayList();
                for (ReplErrorRecord replErrorRecord : replErrorRecords) {
                    if (replErrorRecord.getReplType() == ReplicationType.ASYNC) {
                        asyncRecords.add(replErrorRecord);
                    } else {
                        cloudRecords.add(replErrorRecord);
                    }
                }
                numberOfErrorRecordRegistered = errorHandler.processReplErrorRecords(asyncRecords, ReplicationType.ASYNC);
                numberOfErrorRecordRegistered += errorHandler.processReplErrorRecords(cloudRecords, ReplicationType.CLOUD);
            }

            ReplicationType type;

            // process outgoing config
            for (ReplVmConfiguration vmCfg : outgoingReplVmConfigs.values()) {
                // Reset the error when the error code is NO_ERROR.
                if (vmCfg.errorCode == CommonReplErrorCode.NO_ERROR) {
                    vmCfg.setError(CommonReplErrorCode.NO_ERROR, "", "", "", "");
                } else {
                    type = ReplicationType.ASYNC;
                    CommonReplErrorFullInfo errorFullInfo = errorHandler.getReplErrorRecord(vmCfg.errorCode, vmCfg.getType());
                    // An unknown code leaves the config's existing error text unchanged.
                    if (errorFullInfo != null) {
                        vmCfg.setError(errorFullInfo.getErrorCode().getValue(), "", errorFullInfo.getErrorName(),
                                errorFullInfo.getErrorDescription(), errorFullInfo.getErrorDetailedDescription());
                    }
                }
            }

            // process incoming config
            for (ReplVmConfiguration vmCfg : incomingReplVmConfigs.values()) {
                // Reset the error when the error code is NO_ERROR.
                if (vmCfg.errorCode == CommonReplErrorCode.NO_ERROR) {
                    vmCfg.setError(CommonReplErrorCode.NO_ERROR, "", "", "", "");
                } else {
                    CommonReplErrorFullInfo errorFullInfo = errorHandler.getReplErrorRecord(vmCfg.errorCode, vmCfg.getType());
                    if (errorFullInfo != null) {
                        vmCfg.setError(errorFullInfo.getErrorCode().getValue(), "", errorFullInfo.getErrorName(),
                                errorFullInfo.getErrorDescription(), errorFullInfo.getErrorDetailedDescription());
                    }
                }
            }

            //process oneshot config
            for (ReplVmConfiguration vmCfg : oneshotReplVmConfigs.values()) {
                // Reset the error when the error code is NO_ERROR.
                if (vmCfg.errorCode == CommonReplErrorCode.NO_ERROR) {
                    vmCfg.setError(CommonReplErrorCode.NO_ERROR, "", "", "", "");
                } else {
                    CommonReplErrorFullInfo errorFullInfo = errorHandler.getReplErrorRecord(vmCfg.errorCode, vmCfg.getType());
                    if (errorFullInfo != null) {
                        vmCfg.setError(errorFullInfo.getErrorCode().getValue(), "", errorFullInfo.getErrorName(),
                                errorFullInfo.getErrorDescription(), errorFullInfo.getErrorDetailedDescription());
                    }
                }
            }

            // process outgoing migration config
            for (Map<String, ReplVmConfiguration> vmConfigs : outgoingMigrationVmConfigs.values()) {
                for (ReplVmConfiguration vmCfg : vmConfigs.values()) {
                    // Reset the error when the error code is NO_ERROR.
                    if (vmCfg.errorCode == CommonReplErrorCode.NO_ERROR) {
                        vmCfg.setError(CommonReplErrorCode.NO_ERROR, "", "", "", "");
                    } else {
                        CommonReplErrorFullInfo errorFullInfo = errorHandler.getReplErrorRecord(vmCfg.errorCode, vmCfg.getType());
                        if (errorFullInfo != null) {
                            vmCfg.setError(errorFullInfo.getErrorCode().getValue(), "", errorFullInfo.getErrorName(),
                                    errorFullInfo.getErrorDescription(), errorFullInfo.getErrorDetailedDescription());
                        }
                    }
                }
            }
            tLogger.debug("Number of replication Log.Message being logged: " + numberOfErrorRecordRegistered);
            return numberOfErrorRecordRegistered;
        }
    }

    public void processMigrationErrorRecords(List<ReplErrorRecord> replErrorRecords) {
        if (isReady()) {
            errorHandler.processMigrationErrorRecords(replErrorRecords);
        }
    }

    long getReplDestId(String[] replLinkIds) {
        synchronized (cacheLock) {
            // 0 means "no destination". It is returned unless exactly one link id is given and
            // that link is cached.
            if (replLinkIds == null || replLinkIds.length != 1) {
                return 0L;
            }
            String replLinkId = replLinkIds[0];
            ReplLink replLink = findReplLink(replLinkId);
            if (replLink == null) {
                return 0L;
            }

            return replLink.getReplDestId();
        }
    }

    /**
     * On a FS_THRIFT_SERVER_STARTED event, the service is stopped and started again.
     *
     * @param event
     * @param handback
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        // Other event types are ignored.
        if (type == EventType.FS_THRIFT_SERVER_STARTED) {
            // The restart is a stop followed by a start, so state from the previous file-system
            // session is torn down before being rebuilt. Failures are logged, not rethrown, so the
            // event dispatcher keeps running.
            try {
                Log.log(Log.Message.SERVICE_STARTING, "Got FS_THRIFT_SERVER_STARTED event, starting ReplManagerService");
                onServerStop();
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, "ReplManagerService started successfully");
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, "ReplManagerService",
                        "Failed to start ReplManagerService when application becomes primary: " + Log.backtrace(t));
            }
        }
    }

    //
    // Pause / Resume direction over Thrift
    //
    protected CommonReplErrorCode replPauseDestination(long replDestId, boolean pause, ReplicationType replLinkType) throws PelvemexException {
        // Holding cacheLock serializes pause and resume calls with cache reloads and persistence
        // in this class.
        synchronized (cacheLock) {
            return getReplicationServiceMultiplexor().replPauseDestination(replDestId, pause, replLinkType);
        }
    }

    /**
     * @see #getReplConfigOnlyFromFS(List, boolean)
     */
    protected List<ReplGetStatusOnly> getReplConfigOnlyFromFS(List<Long> replDestIds) throws PelvemexException {
        return getReplConfigOnlyFromFS(replDestIds, true);
    }

    public List<ReplGetStatusOnly> getReplConfigOnlyFromFS(List<Long> replDestIds, boolean replaceVmIdWithInstanceUuid) throws PelvemexException {
        List<ReplGetStatusOnly> result;
        try {
            result = ServiceFactory.getReplicationService().getReplStatusOnly(replDestIds);
            for (ReplGetStatusOnly replGetStatusOnly : result) {
                // Ids are replaced only in entries with no error and a status. Other entries are
                // returned as the file system sent them.
                if (replGetStatusOnly != null && ReplErrorCode.ReplErrNoError == replGetStatusOnly.errorCode
                        && replGetStatusOnly.getStatus() != null) {
                    replaceId(new CommonReplStatusInfo(new CommonReplErrorCode(replGetStatusOnly.getErrorCode()),
                            replGetStatusOnly.getStatus()), replaceVmIdWithInstanceUuid);
                }
            }
            return result;
        } catch (final Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to get replication config for replId: "
                    + StringUtils.join(replDestIds, ", ") + ", message: " + t.toString());
            throw new PelvemexException(message);
        }
    }

    private void silentlyDeleteReplConfigFromFS(long replId, ReplicationType replType) {
        try {
            deleteReplConfigFromFS(replId, replType);
        } catch (PelvemexException e) {
            tLogger.debug("Best effort delete of replConfig '" + replId + "' throwing: " + e.toString());
        }
    }

    /**
     * Best-effort clean up of multiple repl configurations.
     */
    private void silentlyDeleteReplConfigsFromFS(Set<Long> replIds, ReplicationType replType) {
        try {
            deleteReplConfigsFromFS(replIds, replType);
        } catch (PelvemexException e) {
            tLogger.debug("Best effort to delete " + replIds.size() + " replConfigs threw: " + e.toString());
        }
    }

    public CommonReplErrorCode deleteReplConfigFromFS(long replId, ReplicationType type)
            throws PelvemexException {
        synchronized (cacheLock) {
            try {
                // Ids of zero or below never reach the filesystem and are reported as no error.
                if (replId <= 0) {
                    tLogger.debug("deleteReplConfigFromFS, invalid replId: " + replId);
                    return new CommonReplErrorCode(ReplErrorCode.ReplErrNoError);
                }

                tLogger.info("deleteReplConfigFromFS, replId: " + replId);

                ArrayList<Long> replIds = new ArrayList<>();
                replIds.add(replId);
                List<CommonReplErrorCode> errorCodes = getReplicationServiceMultiplexor()
                        .deleteReplConfigs(replIds, type);
                if (CollectionUtils.isEmpty(errorCodes)) {
                    throw new PelvemexException(
                            "Operation failed due to invalid result returned from filesystem.");
                }

                CommonReplErrorCode errorCode = errorCodes.get(0);

                // A VM-not-found result counts as success, because the config is already gone.
                // That code is returned to the caller like a no-error code.
                if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
                    String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                            "Failed to delete replication config '" + replId + "' from file system: "
                                    + errorCode.toString() });
                    tLogger.info(message);
                    throw new PelvemexException(message);
                }

                // The event is published only after the filesystem reports success or VM not
                // found.
                Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
                EventService.getInstance().publish(event);
                tLogger.info("Deleted replConfig from filesystem: " + replId);
                return errorCode;
            } catch (Throwable t) {
                String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                        "Failed to delete replication configuration '" + replId + "' from filesystem: "
                                + t.toString() });
                throw new PelvemexException(message);
            }
        }
    }

    protected Map<Long, CommonReplErrorCode> deleteReplConfigsFromFS(Set<Long> replIds,
            ReplicationType type) throws PelvemexException {

        Map<Long, CommonReplErrorCode> replErrorCodeMap = new HashMap<Long, CommonReplErrorCode>();
        // A list copy fixes one order for both the request and the mapping of results back to ids.
        List<Long> replIdsList = new ArrayList<Long>(replIds);
        List<Long> replIdsListNoZeros = new ArrayList<Long>();

        for (Long rid : replIdsList) {
            // Zero ids are left out of the filesystem call and are answered by the 0 entry below.
            if (rid.intValue() != 0) {
                replIdsListNoZeros.add(rid);
            }
        }
        CommonReplErrorCode noErrorObj = (type == ReplicationType.ASYNC) ?
                new CommonReplErrorCode(ReplErrorCode.ReplErrNoError) :
                new CommonReplErrorCode(CloudReplErrorCode.CloudReplErrNoError);
         // Id 0 always maps to a no-error code, even when nothing is sent to the filesystem. That
         // code is the async no-error value for ASYNC and the cloud no-error value for every other
         // type.
         replErrorCodeMap.put(new Long(0L), noErrorObj);

        // When every id is zero, only the 0 entry is returned: the filesystem is not called and no
        // event is published.
        if (replIdsListNoZeros.size() == 0) { // no valid ids to delete..
            return replErrorCodeMap;
        }
        try {
            List<CommonReplErrorCode> errorCodes = null;
            int offset;
            // Only the filesystem call runs under cacheLock. Mapping the results back to ids works
            // on local lists and needs no lock.
            synchronized (cacheLock) {
                errorCodes = getReplicationServiceMultiplexor().deleteReplConfigs(replIdsListNoZeros, type);
                // An empty list is accepted here, but a null result is treated as failure.
                if (errorCodes == null) {
                    throw new PelvemexException(
                            "Operation failed due to invalid result returned from filesystem.");
                }
                offset = 0;
            }
            // Results from the filesystem come back in the order of the non-zero ids sent, so each
            // skipped zero shifts later indexes by one. For ids [5, 0, 7], 5 maps to errorCodes[0]
            // and 7, at i = 2 with offset 1, maps to errorCodes[1]. Both loops walk the same
            // replIdsList, so the order stays consistent even though it came from a Set.
            for (int i = 0; i < replIdsList.size(); i++) {
                Long replId = replIdsList.get(i);
                if (replId.intValue() == 0) { // skip 0
                    offset++;
                    continue;
                }
                CommonReplErrorCode errorCode = errorCodes.get(i - offset);
                replErrorCodeMap.put(replId, errorCode);

            }
            // Published whenever the filesystem call returns, whatever the per-id codes are.
            Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
            return replErrorCodeMap;
        } catch (Throwable t) {
            StringBuilder builder = new StringBuilder();
            for (Long replId : replIdsListNoZeros) {
                builder.append(replId + ",");
            }
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                    "Failed to delete replication configuration '" + builder.toString()
                            + "' from filesystem: " + t.toString() });
            throw new PelvemexException(message);
        }
    }

    public boolean isReplicationActive() {
        try {
            ReplGetGlobalConfigInfo globalConfig = getGlobalConfig();
            if (globalConfig != null
                    && (globalConfig.incomingReplicationEnabled || globalConfig.outgoingReplicationEnabled)) {
                return true;
            }
        } catch (PelvemexException e) {
            tLogger.error(Log.backtrace(e));
        }

        // The counters are volatile and are read without cacheLock. They are checked only after
        // the global config, and a failure to read that config is logged and falls through to
        // them.
        if (outgoingReplVmConfigsCount > 0) {
            return true;
        }

        if (incomingReplVmConfigsCount > 0) {
            return true;
        }

        // oneshot incoming
        Collection<ReplVmConfiguration> incoming = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_INCOMING);
        if (CollectionUtils.isNotEmpty(incoming)) {
            for (ReplVmConfiguration replConfig : incoming) { // has an active config
                // Only configs with a positive replId count as active.
                if (replConfig.getReplId() > 0) {
                    return true;
                }
            }
        }

        // oneshot outgoing
        Collection<ReplVmConfiguration> outgoing = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_OUTGOING);
        if (CollectionUtils.isNotEmpty(outgoing)) {
            for (ReplVmConfiguration replConfig : outgoing) { // has an active config
                if (replConfig.getReplId() > 0) {
                    return true;
                }
            }
        }

        Collection<ReplVmConfiguration> migration = getOutgoingMigrationVmConfigurations();
        if (CollectionUtils.isNotEmpty(migration)) {
            for (ReplVmConfiguration replConfig : migration) { // has an active config
                if (replConfig.getReplId() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isEnabledReplConfig(ReplVmConfiguration replConfig) {
        return replConfig != null && replConfig.getReplId() > 0;
    }

    /**
     * Only a non-null failover group id is required here. The disabled check below requires a
     * non-blank one.
     */
    public static boolean isEnabledSrmReplConfig(ReplVmConfiguration replConfig) {
        return isEnabledReplConfig(replConfig) && replConfig.getFailoverGroupId() != null;
    }

    /**
     * A config counts as disabled when its replId is zero or below.
     */
    public static boolean isDisabledSrmReplConfig(ReplVmConfiguration replConfig) {
        return replConfig != null && StringUtils.isNotBlank(replConfig.getFailoverGroupId())
                && replConfig.getReplId() <= 0;
    }

    public void cleanupAsyncReplication(boolean pauseReplication) throws PelvemexException {
        // Nothing is touched while the filesystem is not accepting files.
        if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
            tLogger.info("Unable to process cleanupAsyncReplication. Filesystem is not available.");
            return;
        }

        Collection<ReplLink> links = getAsyncReplLinks();
        Collection<ReplVmConfiguration> incoming = getIncomingReplVmConfigurations();
        Collection<ReplVmConfiguration> outgoing = getOutgoingReplVmConfigurations();
        Collection<ReplVmConfiguration> oneshotIncoming = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_INCOMING);
        Collection<ReplVmConfiguration> oneshotOutgoing = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_OUTGOING);

        // The outgoing configs are not part of this check. Non-cloud outgoing configs are removed
        // only when at least one of these collections is non-empty.
        Boolean asyncReplConfigPresent = CollectionUtils.isNotEmpty(incoming)
                || CollectionUtils.isNotEmpty(oneshotIncoming)
                || CollectionUtils.isNotEmpty(oneshotOutgoing)
                || CollectionUtils.isNotEmpty(links);

        if (!asyncReplConfigPresent) {
            return;
        }

        Log.log(Log.Message.WF_NO_REPL_LICENSE_DELETE_ASYNC_SYNCREPL_REPLICATION, new Object[0]);
        tLogger.info("cleanupAsyncReplication() has started.");

        boolean hasValidIncomingMigration = false;
        boolean hasIncomingRemoteOdx = false;
        boolean hasOutgoingRemoteOdx = false;
        boolean hasRemoteOdxReplLink = false;

        // Incoming configs are removed before the links they may use.
        for (ReplVmConfiguration config : incoming) {
            boolean delete = false;
            if (config.isMigration()) {
                // An incoming migration config is deleted only once it is older than 1.5 times the
                // retention time. With a 60-minute retention that is 60 * 60 * 1000 * 1.5 =
                // 5,400,000 ms, or 90 minutes. A creation time of 0 never expires and counts as a
                // still-valid migration.
                if ((config.getFsCreationTimeInMs() != 0)
                        && (System.currentTimeMillis()
                                - config.getFsCreationTimeInMs()) > (MIGRATION_CONFIG_RETENTION_TIME_IN_MIN
                                        * 60 * 1000 * 1.5)) {
                    delete = true;
                } else {
                    hasValidIncomingMigration = true;
                    delete = false;
                }
            } else {
                // A non-migration incoming config is always removed.
                delete = true;
            }

            if (delete) {
                tLogger.debug("Removing incoming replication configuration: " + config.getId());
                // Passes false to removeIncomingReplConfig, as every removal in this class does.
                removeIncomingReplConfig(config, ReplVmConfigurationType.INCOMING, false);

                if (config.isMigration()) {
                    Log.log(Log.Message.EXPIRED_MIGRATION_VM_CONFIG_DELETED,
                            new Object[] { config.getVcenterInstanceUuid(), config.getReplId(),
                                    new Date(config.getFsCreationTimeInMs()), new Date() });
                }
            }
        }

        for (ReplVmConfiguration config : outgoing) {
            if (!config.isCloud()) {
                if (shouldLogConfig(config)) {
                    tLogger.debug("Removing outgoing replication configurations: "
                            + config.getVcenterInstanceUuid());
                }
                removeOutgoingReplConfig(config, false);
            }
        }

        for (ReplVmConfiguration config : oneshotIncoming) {
            // Remote ODX configs and links are always kept, and the flags set here block the pause
            // below.
            if (config.isRemoteOdx()) {
                hasIncomingRemoteOdx = true;
                continue;
            }
            tLogger.debug("Removing oneshot incoming replication configuration: "
                    + config.getVcenterInstanceUuid());
            removeIncomingOneShotReplConfig(config.getReplId());
        }

        for (ReplVmConfiguration config : oneshotOutgoing) {
            if (config.isRemoteOdx()) {
                hasOutgoingRemoteOdx = true;
                continue;
            }
            tLogger.debug("Removing oneshot outgoing replication configuration: "
                    + config.getVcenterInstanceUuid());
            removeOutgoingOneShotReplConfig(config.getReplId());
        }

        for (ReplLink link : links) {
            if (link.isRemoteOdx()) {
                hasRemoteOdxReplLink = true;
                continue;
            }
            tLogger.debug("Removing replication link: " + link.getId());
            removeReplLink(link.getId());
        }

        if (pauseReplication) {
            // Pause the repl service only if there is no pending migration links/config.
            Collection<ReplLink> migrationLinks = getMigrationLinks();
            // Pausing waits while any migration link, unexpired incoming migration or remote ODX
            // item remains.
            if (CollectionUtils.isNotEmpty(migrationLinks) || hasValidIncomingMigration
                    || hasIncomingRemoteOdx || hasOutgoingRemoteOdx || hasRemoteOdxReplLink) {
                tLogger.debug(
                        "Delay pause the outgoing/incoming replication, migration is still active on this VMstore.");
            } else {
                // Both directions are paused before the replication IPs are deleted. If the IP
                // delete fails, the exception is thrown after replication is already paused.
                pauseIncoming(true);
                pauseOutgoing(true);

                // Remove all replication service IPs
                tLogger.trace("Removing replication IPs");
                try {
                    PelvemexSystem pelvemexSystem = new PelvemexSystem(new DefaultPelvemexSystemCredentialsProvider());
                    pelvemexSystem.deleteAllReplicationServiceIPs();
                } catch (Exception e) {
                    tLogger.error("Problem deleting all replication ips:" + e);
                    throw new PelvemexException("Error deleting all repl ips" + e.toString());
                }
            }
        }

        tLogger.info("cleanupAsyncReplication() has completed.");
    }

    public void cleanupCloudReplication() throws PelvemexException {
        if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
            tLogger.info("Unable to process cleanupAllReplication. Filesystem is not available.");
            return;
        }
        Collection<ReplLink> links = getCloudReplLinks();
        // With no cloud links, nothing is examined, including cloud outgoing configs and
        // cloud-restore configs.
        if (CollectionUtils.isEmpty(links)) {
            return; // cloud replication is already cleaned up
        }

        Log.log(Log.Message.WF_NO_CLOUD_REPL_LICENSE_DELETE_ALL_REPLICATION, new Object[0]);
        tLogger.info("cleanupCloudReplication() has started.");

        Collection<ReplVmConfiguration> outgoing = getOutgoingReplVmConfigurations();
        for (ReplVmConfiguration config : outgoing) {
            if (config.isCloud()) {
                if (shouldLogConfig(config)) {
                    tLogger.info("Removing cloud outgoing replication configurations: "
                            + config.getVcenterInstanceUuid());
                }
                removeOutgoingReplConfig(config, false);
            }
        }

        Collection<ReplVmConfiguration> incoming = getIncomingCloudRestoreVmConfigs();
        for (ReplVmConfiguration config : incoming) {
            if (shouldLogConfig(config)) {
                tLogger.info(
                        "Removing cloud outgoing replication configurations: " + config.getVcenterInstanceUuid());
            }
            removeIncomingReplConfig(config, ReplVmConfigurationType.CLOUD_RESTORE_INCOMING, false);
        }

        // Links are removed only after the configs that may refer to them.
        for (ReplLink link : links) {
            tLogger.info("Removing cloud replication link: " + link.getId());
            removeReplLink(link.getId());
        }

        tLogger.info("cleanupCloudReplication() has completed.");
    }

    public List<ReplVmConfiguration> cleanupOrphanedReplicationConfigurations() {
        // -1 means the purge time has not been loaded yet. It is read once and then kept. For
        // example, 1440 minutes becomes 1440 * 60000 = 86,400,000 ms.
        if (ORPHAN_REPL_PURGE_TIME_MS == -1) {
            ORPHAN_REPL_PURGE_TIME_MS = Constants.getOrphanReplicationPurgeTimeInMinutes() * 60000L;
        }
        tLogger.debug("ORPHAN_REPL_PURGE_TIME_MS: " + ORPHAN_REPL_PURGE_TIME_MS);

        List<ReplVmConfiguration> deletedRepls = new ArrayList<ReplVmConfiguration>();

        // Rule 3 of the orphan search relies on hypervisor VM lookups, so the whole pass is
        // skipped until the multiplexor reports ready.
        if (!getHypervisorMultiplexor().ready()) {
            tLogger.debug("HypervisorMultiplexor is not ready, skip orphaned vm replication cleanup.");
            return deletedRepls;
        }

        Set<ReplVmConfiguration> deleteCandidates = findDeletableOrphanRepls();

        if (deleteCandidates == null || deleteCandidates.isEmpty()) {
            // silent
        } else {
            tLogger.info("Deleting orphan replConfig, count: " + deleteCandidates.size());
        }

        // If the candidate set is empty, nothing is removed and no event is published.
        for (ReplVmConfiguration config : deleteCandidates) {
            try {
                // Disabled configs and configs flagged for filesystem cleanup go straight through
                // removeOutgoingReplConfig. All others go through removeReplConfig by id.
                if (config.isDisabled() || config.isFsReplCleanup()) { // delete immediately
                    removeOutgoingReplConfig(config, false);
                } else {
                    removeReplConfig(config.getReplId(), true, false);
                }
                deletedRepls.add(config);
            } catch (Exception e) {
                tLogger.warn(
                        "Failed to cleanup orphaned replication configuration. " + Log.backtrace(e));
            }
        }
        // The event is published whenever there were candidates, even if every removal failed.
        if (!deleteCandidates.isEmpty()) {
            Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
        }

        return deletedRepls;
    }

    /**
     * Applies four rules to outgoing configs, then checks non-remote-ODX one-shots. It never
     * returns null.
     */
    protected Set<ReplVmConfiguration> findDeletableOrphanRepls() {
        // Collects the outgoing and one-shot replication configurations that are orphaned.
        long now = Calendar.getInstance().getTimeInMillis();
        // A Set, so a config matched by more than one rule is deleted once.
        Set<ReplVmConfiguration> deleteCandidates = new HashSet<ReplVmConfiguration>();
        Collection<ReplVmConfiguration> outgoing = getOutgoingReplVmConfigurations();
        for (ReplVmConfiguration config : outgoing) {
            boolean updateTimeIsOld = false;
            boolean notInVcenterCache = false;

            String vmId = config.getVcenterInstanceUuid();

            // The system default config is never a candidate.
            if ("SYSTEM-DEFAULT-REPL-CONFIG".equals(vmId)) { // ignore the system config
                continue;
            }

            boolean markedForDeletion = false;

            if (!config.isDisabled()) {
                String[] linkIds = config.getReplLinks();
                // Rules 1 to 3 apply only to enabled configs.
                if (linkIds == null || linkIds.length == 0) {
                    // Rule 1: Repl config without any repl link is an orphan
                    markedForDeletion = true;
                    tLogger.debug(
                            "Added to delete candidate because it has no repl link.  replid:"
                                    + config.getReplId() + ", vmId: " + vmId);
                }

                if (!markedForDeletion) {
                    // Rule 2 looks only at the first link id of the config.
                    ReplLink replLink = findReplLink(linkIds[0]);
                    if (replLink == null) {
                        // Rule 2: Repl config whose repl link does not exist is an orphan
                        markedForDeletion = true;
                        tLogger.debug(
                                "Added to delete candidate because its repl link was not found.  replid:"
                                        + config.getReplId() + ", vmId: " + vmId);
                    }
                }

                if (!markedForDeletion) {
                /*
                Rule 3: Repl config whose VM is not in the hypervisor cache and whose update time is old, is an orphan
                 */
                    if (config.getUpdateTime() != null) {
                        if ((now - config.getUpdateTime().getTime()) > ORPHAN_REPL_PURGE_TIME_MS) {
                            // replication config is old enough to be cleaned up.
                            updateTimeIsOld = true;
                        }
                    } else {
                        tLogger.error("Got a repl config with invalid timestamp: " + config.toString());
                    }

                    if (getHypervisorMultiplexor().virtualMachineByUuid(vmId) == null) {
                        notInVcenterCache = true;
                    }

                    // Rule 3 needs both conditions: a recent config whose VM is missing, or an old
                    // config whose VM still exists, is kept.
                    if (updateTimeIsOld && notInVcenterCache) {
                        markedForDeletion = true;
                        tLogger.debug(
                                "Added to delete candidate because it has no vm or snapshots replid:"
                                        + config.getReplId() + ", vmId: " + vmId);
                    }
                }
            }
            // Rule 4: Disabled repl config for a deleted VM is an orphan
            if (!markedForDeletion && config.isDisabled() &&
                    !checkForVMorSnapshots(config)) {
                markedForDeletion = true;
                tLogger.debug(
                        "VM is deleted and Replconfig is disabled. replid:" + config.getReplId() + ", vmId: " + vmId);
            }
            if (markedForDeletion) {
                deleteCandidates.add(config);
            }
        }

        // one-shot configs
        List<JobState> jobStates = new ArrayList<>();
        // These states count as an active remote copy job.
        jobStates.add(JobState.QUEUED);
        jobStates.add(JobState.RUNNING);
        jobStates.add(JobState.CANCEL_PENDING);
        Collection<ReplVmConfiguration> oneshots = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_ALL);
        for (ReplVmConfiguration config : oneshots) {
            // Remote ODX one-shots are never candidates.
            if (config.isRemoteOdx()) {
                continue;
            }
            String vmId = config.getVcenterInstanceUuid();
            // Only source one-shots are candidates. One is deleted when the VM has no queued,
            // running or cancel-pending remote copy job.
            if (config.isSource()) { // only deal with source configs
                try {
                    int activeJobCountById = JobService.getInstance().getRemoteCopyJobCount(jobStates, vmId);
                    if (activeJobCountById == 0) { // no active remote copy job for this VM
                        tLogger.debug(
                                "Added to delete candidate because it is a one shot with no entry in Remotecopy workflow. replid:"
                                        + config.getReplId() + ", vmId: " + vmId);
                        deleteCandidates.add(config);
                    }
                } catch (Exception e) {
                    tLogger.error(
                            "Error getting remotecopy job count during one shot replication cleanup:" +
                                    e.toString());
                }
            }
        }

        tLogger.debug("Found delete candidate size: " + deleteCandidates.size());
        return deleteCandidates;
    }

    /**
     * Synchronized on this instance, not on cacheLock, so destination tests run one at a time. The
     * address is validated before any service call.
     */
    public synchronized CommonReplErrorCode testReplDestination(String destHost, String authKey,
            String sourceIpAddress, int destPort, boolean errorIfDiskEncryptionNoEnabled) throws PelvemexException {
        // Validation runs before the service call, and any exception it throws reaches the caller
        // unwrapped.
        validateDestinationAddress(destHost);
        try {
            return getReplicationServiceMultiplexor().testAsyncReplDestination(
                    destHost, authKey, sourceIpAddress, destPort, errorIfDiskEncryptionNoEnabled);
        } catch (TException ex) {
            throw new PelvemexException(ex.toString());
        }
    }

    public CommonReplErrorCode testCloudReplDestination(String sourceIpAddress,
            CloudReplLinkDestination cloudDestination) throws ReplicationException
    {
        CloudReplTestDestinationRequest req = new CloudReplTestDestinationRequest();
        req.setRepositoryId(cloudDestination.getRepoId());

        CloudReplDestinationParams destParams = createCloudDestinationParams(
                cloudDestination, sourceIpAddress, 0);
        req.setDestParams(destParams);

        try {
            return getReplicationServiceMultiplexor().testCloudDestination(req);

        } catch (TException ex) {
            // A TException is wrapped with its message and cause.
            throw new ReplicationException(Util.getMessage(ex), ex);
        }
    }

    public List<String> getVMsUsingReplLink(String replLinkId) {
        List<String> vmNames = new ArrayList<>();
        Set<String> vmNamesSet = new HashSet<>();

        Collection<ReplVmConfiguration> allConfigs = new ArrayList<>();
        allConfigs.addAll(this.getOutgoingReplVmConfigurations());
        allConfigs.addAll(this.getIncomingCloudRestoreVmConfigs());

        for (ReplVmConfiguration config : allConfigs) {
            String replLink = config.getReplLink();
            String strName = config.getVmName();
            if (replLink != null && replLink.equals(replLinkId) && StringUtils.isNotBlank(strName)) {
                vmNamesSet.add(strName);
            }
        }

        // Names are deduplicated and blank names are dropped. The result is never null, and the
        // order from the HashSet is unspecified.
        if (!CollectionUtils.isEmpty(vmNamesSet)) {
            vmNames = new ArrayList<String>(vmNamesSet);
        }

        return vmNames;
    }

    public ReplErrorCode unConfigureFailover(long replId, String groupId) throws PelvemexException {
        ReplErrorCode replErrorCode = null;
        try {
            // Unconfiguring is done by calling configureFailover with empty strings for the
            // remaining parameters.
            replErrorCode = ServiceFactory.getReplicationService().configureFailover(replId, groupId,
                    "", "", "", "", "");
        } catch (TException te) {
            throw new PelvemexException(te.toString());
        }
        return replErrorCode;
    }

    /**
     * group must be non-null. A TException is rethrown as a PelvemexException carrying only its
     * text.
     */
    public ReplErrorCode configureFailover(long replId, FailoverGroup group, String vmDestDir)
            throws PelvemexException {
        ReplErrorCode replErrorCode = null;
        try {
            replErrorCode = ServiceFactory.getReplicationService().configureFailover(replId, group.getId(),
                    group.getName(), group.getSourceSubdir(), group.getDestSubdir(), group.getSrmTargetKey(), vmDestDir);

        } catch (TException te) {
            throw new PelvemexException(te.toString());
        }
        return replErrorCode;
    }

    @Override
    public List<ReplLastSnapshotReplicatedInfo> lastSnapshotReplicatedForVmList(String vmId) {
        // We could get more than one config.
        List<ReplLastSnapshotReplicatedInfo> infoList = Lists.newArrayList();

        // First get the outgoing config.
        Collection<ReplVmConfiguration> replVmConfigurationList = findOutgoingReplVmConfigurations(vmId);

        // Without outgoing configs, the fallback looks for at most one config, incoming first,
        // then one-shot.
        if (CollectionUtils.isEmpty(replVmConfigurationList)) {
            ReplVmConfiguration config = findIncomingReplVmConfiguration(vmId);
            if (config == null) {
                config = findOneshotReplVmConfiguration(vmId);
            }
            if (config != null) {
                replVmConfigurationList = Lists.newArrayList();
                replVmConfigurationList.add(config);
            }
        }

        if (CollectionUtils.isNotEmpty(replVmConfigurationList)) {
            ArrayList<Long> replIdListAsync = Lists.newArrayList();
            ArrayList<Long> replIdListCloud = Lists.newArrayList();
            List<CommonReplGetStatusOnly> replStateInfoList = new ArrayList<CommonReplGetStatusOnly>();

            for (ReplVmConfiguration replConfig : replVmConfigurationList) {
                // First get the info from the config.
                ReplLastSnapshotReplicatedInfo info = new ReplLastSnapshotReplicatedInfo();
                // An entry is added for every config before any status call, so a failed status
                // fetch still returns timestamps and replIds.
                info.latestCreatedReplSnapshotTimeMs = replConfig.getFsLastReplicatonSnapshotCreationTimeInMs();
                info.replId = replConfig.getReplId();
                infoList.add(info);

                // Status is fetched per replication type, so replIds are split into async and
                // cloud lists.
                if (replConfig.isCloud()) {
                    replIdListCloud.add(replConfig.getReplId());
                } else {
                    replIdListAsync.add(replConfig.getReplId());
                }
            }

            try {
                List<CommonReplGetStatusOnly> tempList = null;
                if (CollectionUtils.isNotEmpty(replIdListAsync)) {
                    // Async results are appended before cloud results.
                    tempList = getReplicationServiceMultiplexor().getReplStatusOnly(replIdListAsync,
                            ReplicationType.ASYNC);
                    if (!tempList.isEmpty()) {
                        replStateInfoList.addAll(tempList);
                    }
                }
                if (CollectionUtils.isNotEmpty(replIdListCloud)) {
                    tempList = getReplicationServiceMultiplexor().getReplStatusOnly(replIdListCloud,
                            ReplicationType.CLOUD);
                    if (!tempList.isEmpty()) {
                        replStateInfoList.addAll(tempList);
                    }
                }
            } catch (PelvemexException e) {
                tLogger.warn("Error getting replication state for VM " + vmId + ": " + Log.backtrace(e));
                return infoList;
            }

            if (CollectionUtils.isNotEmpty(replStateInfoList)) {
                for (int i = 0; i < replStateInfoList.size(); i++) {
                    CommonReplGetStatusOnly replStateInfo = replStateInfoList.get(i);
                    if (replStateInfo == null || (replStateInfo.getStatus() == null)) {
                        if (ReplicationType.ASYNC == replStateInfo.getReplicationType()) {
                            tLogger.debug(
                                    "Replication state or status object is null for VM: " + vmId + " replId " + replIdListAsync.get(i));
                        } else {
                            tLogger.debug(
                                    "Replication state or status object is null for VM: " + vmId + " replId " + replIdListCloud.get(i));
                        }
                        continue;
                    }

                    SnapshotGlobalId snapshotId = replStateInfo.getStatus().getLastestReplicateSnapshotId();
                    // A creator snapshot id of -1 is treated as no replicated snapshot, and the
                    // entry keeps a null snapshot id.
                    if (snapshotId == null || (snapshotId.getCreatorSnapshotId() == -1)) {
                        continue;
                    }
                    infoList.get(i).lastReplicatedSnapshotId = SnapshotGlobalIdWrapper
                            .toSnapshotGlobalIdWrapper(snapshotId);
                }
            } else {
                tLogger.debug("Replication state is null for VM: " + vmId
                        + " replIds: " + StringUtils.join(replIdListAsync, ',')
                        + StringUtils.join(replIdListAsync, ',') + StringUtils.join(replIdListCloud, ','));
            }
        }

        return infoList;
    }

    // Used to get latest snapshot IDs that are migrated for a VM.
    @Override
    public ReplLastMigratedSnapshotVmInfo lastSnapshotMigratedForVm(String vmInstanceUuid) {
        // The result is never null. It stays empty when the VM has no outgoing migration configs.
        ReplLastMigratedSnapshotVmInfo vmLastMigartedSnapshotInfo = new ReplLastMigratedSnapshotVmInfo();

        // Get the outgoing migration config for the VM from the cache.
        Map<String, ReplVmConfiguration> migrationVmConfigs = findOutgoingMigrationVmConfigurationByInstanceUuid(
                vmInstanceUuid);
        if (MapUtils.isNotEmpty(migrationVmConfigs)) {
            for (ReplVmConfiguration migrationVmConfig : migrationVmConfigs.values()) {
                ReplLastSnapshotReplicatedInfo info = new ReplLastSnapshotReplicatedInfo();
                info.latestCreatedReplSnapshotTimeMs = migrationVmConfig.getFsLastReplicatonSnapshotCreationTimeInMs();

                ReplGetStatusOnly replStateInfo = null;
                long replId = migrationVmConfig.getReplId();
                try {
                    ArrayList<Long> replIds = new ArrayList<Long>();
                    replIds.add(replId);
                    List<ReplGetStatusOnly> replStateInfoList = getReplConfigOnlyFromFS(replIds);
                    // Only a reply with exactly one status is used. Anything else is handled like
                    // a missing status.
                    if (replStateInfoList != null && replStateInfoList.size() == 1) {
                        replStateInfo = replStateInfoList.get(0);
                    }
                } catch (PelvemexException e) {
                    tLogger.warn("Error getting migration state for VM " + vmInstanceUuid + ": " + Log.backtrace(e));
                    // On exception set the info to the base entry and continue.
                    vmLastMigartedSnapshotInfo.pelvemexUuidLastMigratedSnapshotInfo
                            .put(migrationVmConfig.getPelvemexUuid(), info);
                    continue;
                }

                if (replStateInfo == null || replStateInfo.getStatus() == null
                        || (ReplErrorCode.ReplErrNoError != replStateInfo.getErrorCode())) {
                    tLogger.debug("Migration state or status object is null for VM: " + vmInstanceUuid
                            + " replId " + replId);
                } else {
                    Long snapshotId = replStateInfo.getStatus().getLastReplicatedSnapshotIdSourceOnly();
                    // The source-only id decides whether a snapshot exists, but the global id is
                    // what gets recorded.
                    if (snapshotId != -1) {
                        info.lastReplicatedSnapshotId = SnapshotGlobalIdWrapper
                                .toSnapshotGlobalIdWrapper(replStateInfo.getStatus().getLastReplicatedSnapshotGlobalId());
                    }
                }
                // Entries are keyed by Pelvemex UUID, so a later config with the same UUID replaces
                // an earlier one.
                vmLastMigartedSnapshotInfo.pelvemexUuidLastMigratedSnapshotInfo.put(migrationVmConfig.getPelvemexUuid(),
                        info);
            }
        }

        return vmLastMigartedSnapshotInfo;
    }

    /**
     * Returns null for a null replId, a fetch error, a missing status, or a creator snapshot id of
     * -1.
     */
    @Override
    public SnapshotGlobalId lastSnapshotReplicatedForVm(Long replId) {
        if (replId != null) {
            ReplGetStatusOnly replStatusInfo = null;
            try {
                ArrayList<Long> replIds = new ArrayList<Long>();
                replIds.add(replId);
                List<ReplGetStatusOnly> replStateInfoList = getReplConfigOnlyFromFS(replIds);
                if (replStateInfoList != null && replStateInfoList.size() == 1) {
                    replStatusInfo = replStateInfoList.get(0);
                }
            } catch (PelvemexException e) {
                tLogger.warn("Error getting replication state for VM replId " + replId + ": " + Log.backtrace(e));
                return null;
            }

            if (replStatusInfo == null || replStatusInfo.getStatus() == null) {
                tLogger.debug("Replication state or status object is null for VM replId " + replId);
                return null;
            }

            SnapshotGlobalId globalId = replStatusInfo.getStatus().getLastReplicatedSnapshotGlobalId();
            if (globalId.getCreatorSnapshotId() != -1) {
                return globalId;
            }
        }
        return null;
    }

    /**
     * The default batch size is 500 unless configured otherwise.
     */
    protected int getBatchSize() {
        return Constants.getReplConfigBatchSize(MAX_REPL_CONFIG_SYNC_OBJECTS);
    }

    private boolean shouldLogConfig(ReplVmConfiguration config) {
        if (config == null) {
            return false;
        }
        // Configs with a replId of zero or below are never logged.
        return config.getReplId() > 0;
    }

    public void updateWarehouse(String vmId) {
        Collection<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        updateWarehouse(vmIds);
    }

    public void updateWarehouse(Collection<String> vmIds) {
        // With the default threshold of 5, six VMs trigger one full collection event and five or
        // fewer are refreshed one by one. A null or empty collection does nothing.
        int max = Constants.getAsInt("pelvemex.warehouse.vm.backgroundrefresh.threshold", 5);
        if (CollectionUtils.isNotEmpty(vmIds)) {
            if (vmIds.size() > max) {
                // Trigger a full warehouse collection
                Event event = new Event(EventType.SYSTEM_REPLICATION_CONFIG_MODIFIED, EventPriority.LOW);
                EventService.getInstance().publish(event);
            } else {
                // Trigger a selective warehouse collection
                getWarehouseManagerService().refreshVm(vmIds);
            }
        }
    }

    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }

    public static void resetInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Resolves the VM identity of a filesystem config. It prefers the cached instance UUID, and
     * one-shot configs without a vmId get a synthetic Pelvemex UUID. When the flag is set, vmId is
     * replaced with the instance UUID.
     */
    public void replaceId(CommonReplStatusInfo cfg, boolean replaceVmIdWithInstanceUuid) throws TException {
        if (cfg == null) {
            tLogger.warn("ReplStatusInfo object is null.");
            return;
        }

        // Numeric values are compared because async and cloud configs report errors from different
        // code enums. A missing VM ends processing quietly.
        if ((cfg.getReplicationType() == ReplicationType.ASYNC
                && ReplErrorCode.ReplErrReplVmNotFound.getValue() == cfg.getErrorCode().getValue())
                || (cfg.getReplicationType() == ReplicationType.CLOUD
                && CloudReplErrorCode.CloudReplErrVmNotFound.getValue() == cfg.getErrorCode().getValue())) {
            // The VM of this config was not found; skip processing these repl pairs.
            tLogger.debug("Skip processing for " + cfg.getVmId() + ", got " + cfg.getErrorCode().toString());
            return;
        }

        // Any other error leaves cfg unchanged, and the method returns without throwing.
        if (!cfg.getErrorCode().isNoError()) {
            String message = "Unexpected errorCode from FS for " + cfg.getVmId() + ", got errorCode: "
                    + cfg.getErrorCode().toString();
            tLogger.debug(message);
            return;
        }

        String incomingVmId = cfg.getVmId();
        if (!StringUtils.isBlank(incomingVmId)) {
            // The cached association wins over the instance UUID the filesystem supplies. A
            // mismatch is only logged and the cached value is kept.
            String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(cfg.getVmId());
            if (instanceUuid == null) {
                // With no cache entry, the filesystem value is adopted and persisted. A
                // persistence failure is only logged here and the config is still processed.
                instanceUuid = cfg.getVcenterInstanceUUID();

                try {
                    UuidAssociation.UuidAssocRecord rec = new UuidAssociation.UuidAssocRecord(
                            cfg.getVmId(), instanceUuid, cfg.getDestFileIds(),
                            UuidAssociation.UuidAssocRecord.GenerationType.REPL_CONFIG_SERVICE);
                    UuidAssociation.getInstance().addUuidAssociation(rec);
                } catch (IOException e) {
                    tLogger.error("Error persisting new UUID association between " + cfg.getVmId()
                            + "  and instance UUID supplied by File System - " + e.toString());
                }
            } else {
                if (cfg.getVcenterInstanceUUID() == null || cfg.getVcenterInstanceUUID().isEmpty()) {
                    tLogger.debug("Config {" + cfg.toString() + "} without instance uuid, we are applying what is there in our cache: "
                            + instanceUuid);
                    cfg.setVcenterInstanceUUID(instanceUuid);
                } else {
                    if (!instanceUuid.equals(cfg.getVcenterInstanceUUID())) {
                        tLogger.error("For Pelvemex UUID " + cfg.getVmId() + " we have instance UUID " + instanceUuid
                                + " in the cache, but repl config for vm " + cfg.getVmName()
                                + " comes with instance UUID " + cfg.getVcenterInstanceUUID());
                    }
                }
            }

            // When nothing was cached, this is the value the config carried.
            if (replaceVmIdWithInstanceUuid) {
                cfg.setVmId(instanceUuid);
            }
        } else {
            // Only one-shot configs may come without a vmId; they get a synthetic Pelvemex UUID.
            if (!cfg.isOneShot()) {
                // The random reference ties this exception to the log line holding the full
                // config.
                String errorRefInLog = UUID.randomUUID().toString();
                tLogger.error("Error ref. (" + errorRefInLog
                        + "): We got empty vmId for repl config: " + cfg.toString());
                throw new TException("Expected non-null vmId for replication configuration (error ref. in log - "
                        + errorRefInLog + ").");
            } else {
                String key = cfg.getOneShotDestDir();

                // Source-side one-shot keys are prefixed with the destination id. For example,
                // destId 7 and dir "a/b" give "7/a/b", so the same directory sent to two
                // destinations yields two synthetic UUIDs.
                if (cfg.isSource()) { // Prefix the destination id to the key.
                    key = Long.toString(cfg.getDestId()) + '/' + key;
                }

                // Derive a synthetic Pelvemex UUID from the key.
                try {
                    // Throwable is caught so that any failure while deriving the UUID reaches the
                    // caller as a TException with a log reference.
                    ReplSyntheticVmPelvemexUuid rsTUuid = new ReplSyntheticVmPelvemexUuid(key, true);

                    // Swap out with the one that was derived here..
                    cfg.setVmId(rsTUuid.getValue());
                    // A blank instance UUID is filled with the candidate derived from the same
                    // key, so the pair stays consistent.
                    if (StringUtils.isBlank(cfg.getVcenterInstanceUUID())) {
                        tLogger.warn("Encountered null or empty vcenter instance uuid for config: " + cfg.toString());
                        cfg.setVcenterInstanceUUID(rsTUuid.getCandidateInstanceUuid());
                    }
                } catch (Throwable t) {
                    String errorRefInLog = UUID.randomUUID().toString();
                    tLogger.error("Error ref. (" + errorRefInLog
                            + "): Unexpected error in creating Pelvemex UUID for configuration " + cfg.toString()
                            + " Error details: " + t.toString());
                    throw new TException("Unexpected error in creating Pelvemex UUID " + " (error ref. in log - "
                            + errorRefInLog + ").");
                }
                // The association is stored after vmId was set to the synthetic UUID, so the
                // record links that UUID to the instance UUID. Unlike the regular path, a failure
                // to persist here aborts with a TException.
                try {
                    UuidAssociation.UuidAssocRecord rec = new UuidAssociation.UuidAssocRecord(
                            cfg.getVmId(), cfg.getVcenterInstanceUUID(),
                            cfg.getDestFileIds(),
                            UuidAssociation.UuidAssocRecord.GenerationType.REPL_CONFIG_SERVICE);
                    UuidAssociation.getInstance().addUuidAssociation(rec);
                } catch (IOException e) {
                    String errorRefInLog = UUID.randomUUID().toString();
                    tLogger.error("Error ref. (" + errorRefInLog
                            + "): Error persisting new UUID association for: " + cfg.toString());
                    throw new TException(
                            "Error persisting new UUID association. (error ref. in log - " + errorRefInLog + ").");
                }
                // This replacement runs only after the association is persisted, so the stored
                // record keeps the synthetic Pelvemex UUID.
                if (replaceVmIdWithInstanceUuid) {
                    cfg.setVmId(cfg.getVcenterInstanceUUID());
                }
            } // End else Onehop config part of Pelvemex UUID computation
        } // End else case wherein we need to generate a new UUID for repl pair
    }

    public String getReplConfigServiceGroupIdByPelvemexUuidOrInstanceUuid(String pelvemexUuid, String instanceUuid) {
        // Both config lookups use the instance UUID. pelvemexUuid is used only for the service group
        // fallback.
        ReplVmConfiguration existingOutgoingReplConfig = findOutgoingReplVmConfiguration(instanceUuid);
        ReplVmConfiguration existingIncomingReplConfig = findIncomingReplVmConfiguration(instanceUuid);

        //if both outgoing and incoming configs were found, use Group id of outgoing entry.
        if (existingOutgoingReplConfig != null && !StringUtils.isBlank(existingOutgoingReplConfig.getFailoverGroupId())) {
            return existingOutgoingReplConfig.getFailoverGroupId();
        } else if (existingIncomingReplConfig != null && !StringUtils.isBlank(existingIncomingReplConfig.getFailoverGroupId())) {
            return existingIncomingReplConfig.getFailoverGroupId();
        } else {
            //Check within SVGMgr cache
            ServiceGroupManager svgMgr = ServiceGroupManagerImpl.getInstance();
            // The service group lookup tries the instance UUID first and falls back to the Pelvemex
            // UUID.
            ServiceGroup svg = svgMgr.lookupServiceGroupByInstanceUuid(instanceUuid);
            if (svg == null) {
                svg = svgMgr.lookupServiceGroup(pelvemexUuid);
            }
            if (svg != null) {
                return svg.getId();
            }
        }
        return null;
    }

    public Multimap<String, ReplVmConfiguration> fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys() {
        // The builder returns a map on every path, empty when nothing was fetched.
        return buildRealTimeReplConfigMapsList(true);
    }

    public Map<String, ReplVmConfiguration> fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys() {
        Multimap<String, ReplVmConfiguration> multiMap = buildRealTimeReplConfigMapsList(false);
        if (multiMap == null) {
            return null;
        }
        Map<String, ReplVmConfiguration> map = Maps.newHashMap();
        // Only the first config the iterator yields for each Pelvemex UUID is kept. HashMultimap
        // gives no iteration order, so there is no rule for which one wins.
        for (String key : multiMap.keySet()) {
            Collection<ReplVmConfiguration> replConfigs = multiMap.get(key);
            if (CollectionUtils.isNotEmpty(replConfigs)) {
                for (Iterator<ReplVmConfiguration> iterator = replConfigs.iterator(); iterator.hasNext(); ) {
                    map.put(key, iterator.next());
                    break;
                }
            }
        }
        return map;
    }

    private Multimap<String, ReplVmConfiguration> buildRealTimeReplConfigMapsList(boolean buildOutgoing) {
        // HashMultimap keeps several configs per Pelvemex UUID but drops a repeated equal key/value
        // pair.
        final Multimap<String, ReplVmConfiguration> map = HashMultimap.create();
        String replType = buildOutgoing ? "[outgoing]" : "[incoming]";
        Log.log(Log.Message.REPL_MGR_BUILD_REALTIME_CONFIGS, new Object[]{replType});

        PhaseTimer timer = new PhaseTimer(tLogger, "replmanager-fetchLatestFilesystemReplConfigsWithPelvemexUuidKeys" + replType);
        try {
            timer.nextPhase("fetchLatestFilesystemReplConfigsWithPelvemexUuidKeys-listReplConfigs" + replType);
            ReplListVmConfigsInfo vmConfigs = ServiceFactory.getReplicationService().listReplConfigs();
            if (vmConfigs == null) {
                tLogger.debug("Failed to fetch a ReplListVmconfigsInfo from filesystem to populate the latest repl configs.");
                // A failed listing returns the same empty map as having no configs.
                return map;
            }

            if (CollectionUtils.isEmpty(vmConfigs.getReplIds())) {
                tLogger.debug("No repl config Ids found from filesystem");
                return map;
            }

            final ArrayList<ReplErrorHandler.ReplErrorRecord> replErrorRecords = new ArrayList<ReplErrorHandler.ReplErrorRecord>();

            timer.nextPhase("fetchLatestFilesystemReplConfigsWithPelvemexUuidKeys-getReplConfigOnlyFromFs" + replType);
            List<Long> replIds = vmConfigs.getReplIds();
            final int totalSize = replIds.size();
            // Fetch the configs from the filesystem in batches.
            for (int leftLen = totalSize; leftLen > 0; /* updated in body */ ) {
                final int size = Math.min(leftLen, getBatchSize());
                // Example: 1203 ids with a batch size of 500 are fetched as [0,500), [500,1000)
                // and [1000,1203). subList is a view over replIds, so replIds must not change
                // while batches are fetched.
                List<Long> callIds = replIds.subList(totalSize - leftLen, totalSize - leftLen + size);
                List<ReplGetStatusOnly> fsConfigOnlyObjects = getReplConfigOnlyFromFS(callIds, false);
                // The remaining count drops before the empty-batch check, so the continue below
                // still moves the loop forward.
                leftLen -= size;

                if (CollectionUtils.isEmpty(fsConfigOnlyObjects)) {
                    continue;
                }

                for (int i = 0; i < fsConfigOnlyObjects.size(); i++) {
                    ReplGetStatusOnly replGetStatusOnly = fsConfigOnlyObjects.get(i);
                    ReplStatusInfo fsConfig = replGetStatusOnly.getStatus();
                    if (fsConfig == null) {
                        tLogger.warn("Unable to create a real-time repl config for ReplGetStatusOnly '"
                                + replGetStatusOnly.toString() + "', reason: ReplStatusInfo object is null.");
                        continue;
                    }

                    // The replId is taken by position from the request batch, so this pairing
                    // relies on the filesystem returning statuses in the same order as callIds.
                    long replId = callIds.get(i);
                    // Every config from this listing is built as an ASYNC replication type.
                    ReplVmConfiguration configFromFs = toReplVmConfig(
                            new CommonReplStatusInfo(new CommonReplErrorCode(fsConfig.getErrorCode()), fsConfig),
                            replId, fsConfig.getVmId(), null, ReplicationType.ASYNC);

                    // One-shot configs never enter either map. The source flag alone decides
                    // whether a config counts as outgoing or incoming.
                    if ((configFromFs != null) && !configFromFs.isOneShot()) {
                        if (buildOutgoing && configFromFs.isSource()) {
                            map.put(configFromFs.getPelvemexUuid(), configFromFs);
                        } else if (!buildOutgoing && !configFromFs.isSource()) {
                            map.put(configFromFs.getPelvemexUuid(), configFromFs);
                        }
                    }

                    // Errors are collected for every config that came back, including one-shot
                    // configs and configs going the other direction, not only those added to the
                    // map.
                    if (ReplErrorCode.ReplErrNoError.getValue() != configFromFs.getErrorCode()) {
                        ReplErrorHandler.ReplErrorRecord record = new ReplErrorHandler.ReplErrorRecord(
                                configFromFs.getVmName(), configFromFs.getErrorCode(), configFromFs.getErrorText(),
                                configFromFs.getErrorName(), configFromFs.getErrorDescription(),
                                configFromFs.getErrorDetailedDescription(), System.currentTimeMillis(), replId, configFromFs.getType());
                        if (!replErrorRecords.contains(record)) {
                            replErrorRecords.add(record);
                        }
                    }
                }
            }

            timer.nextPhase("fetchLatestFilesystemReplConfigsWithPelvemexUuidKeys-processReplErrorRecords" + replType);
            if (!replErrorRecords.isEmpty()) {
                // Error records are handed off once, after every batch has been read.
                ReplManager.getInstance().processReplErrorRecords(replErrorRecords);
            }

            timer.done();
        } catch (Throwable t) {
            Log.log(Log.Message.RECOVERY_FAILED_REPL_FETCH_WITH_FILEYSTEM, new Object[]{Log.backtrace(t)});
        }
        return map;
    }

    /**
     * The returned list is a new, mutable list owned by the caller. cleanUpExpiredMigrationConfigs
     * appends incoming configs to it.
     */
    public Collection<ReplVmConfiguration> getOutgoingMigrationVmConfigurations() {
        Collection<ReplVmConfiguration> migrationConfigs = Lists.newArrayList();
        synchronized (cacheLock) {
            for (Map.Entry<String, Map<String, ReplVmConfiguration>> vmMigrationConfigs : outgoingMigrationVmConfigs
                    .entrySet()) {
                for (Map.Entry<String, ReplVmConfiguration> vmMigrationConfig : vmMigrationConfigs.getValue().entrySet()) {
                    // Return copies, not the cached objects.
                    migrationConfigs.add((ReplVmConfiguration) vmMigrationConfig.getValue().clone());
                }
            }
        }
        return migrationConfigs;
    }

    public Map<String, ReplVmConfiguration> findOutgoingMigrationVmConfigurationByInstanceUuid(String vmInstanceUuid) {
        if (StringUtils.isBlank(vmInstanceUuid)) {
            return null;
        }
        synchronized (cacheLock) {
            Map<String, ReplVmConfiguration> vmMigrationMap = outgoingMigrationVmConfigs.get(vmInstanceUuid);
            if (MapUtils.isNotEmpty(vmMigrationMap)) {
                // The outer map is a new map and each value is replaced by a clone, so the caller
                // may change both freely.
                Map<String, ReplVmConfiguration> migrationConfigsForVM = new HashMap<String, ReplVmConfiguration>(
                        vmMigrationMap);
                // Return copies, not the cached objects.
                for (String pelvemexUuid : vmMigrationMap.keySet()) {
                    migrationConfigsForVM.put(pelvemexUuid, (ReplVmConfiguration) vmMigrationMap.get(pelvemexUuid).clone());
                }
                return migrationConfigsForVM;
            }
            // Returns null, not an empty map, when the VM has no configs or only an emptied per-VM
            // map.
            return null;
        }
    }

    public ReplVmConfiguration findOutgoingMigrationVmConfigurationByPelvemexUuid(String vmPelvemexUuid) {
        if (StringUtils.isBlank(vmPelvemexUuid)) {
            return null;
        }
        // The lookup goes through the instance UUID. A cached config whose Pelvemex UUID has no
        // association is not found.
        String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(vmPelvemexUuid);
        if (StringUtils.isNotBlank(instanceUuid)) {
            Map<String, ReplVmConfiguration> migrationConfigsForVM = findOutgoingMigrationVmConfigurationByInstanceUuid(instanceUuid);
            if (MapUtils.isNotEmpty(migrationConfigsForVM)) {
                return migrationConfigsForVM.get(vmPelvemexUuid);
            }
        }
        return null;
    }

    protected ReplVmConfiguration findOutgoingMigrationVmConfigurationByReplId(long replId) {
        // This is a linear scan over clones, so the result is a copy.
        Collection<ReplVmConfiguration> allMigraitonConfigs = getOutgoingMigrationVmConfigurations();
        return findReplVmConfigurationFromList(allMigraitonConfigs, replId);
    }

    public void updateVmMigrationConfig(Collection<ReplVmConfiguration> configs, boolean updateWarehouse) {
        Set<String> vmInstanceUuids = null;
        synchronized (cacheLock) {
            vmInstanceUuids = new HashSet<String>();
            for (ReplVmConfiguration config : configs) {
                // The lookup re-enters cacheLock, which is allowed because Java monitors are
                // reentrant. It returns a clone, so copy() changes that clone, and
                // addMigrationVmConfig below puts the clone back in place of the cached entry. If
                // the Pelvemex UUID has no instance UUID association, the config counts as new, and
                // the caller's own object is stored without cloning.
                ReplVmConfiguration currentConfig = findOutgoingMigrationVmConfigurationByPelvemexUuid(config
                        .getPelvemexUuid());
                // If there is a config record, copy the new values into it.
                if (currentConfig != null) {
                    currentConfig.copy(config);
                } else {
                    currentConfig = config;
                }
                vmInstanceUuids.add(currentConfig.getVcenterInstanceUuid());
                addMigrationVmConfig(outgoingMigrationVmConfigs, currentConfig);
            }
        }
        // The warehouse update and the event run outside the lock, and only when something was
        // passed in. configs must not be null, because the loop above iterates it.
        if (!configs.isEmpty()) {
            if (updateWarehouse) {
                updateWarehouse(vmInstanceUuids);
            }
            // Send migration configuration changed event.
            Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
        }
    }

    public ReplLink findMigrationLinkByReplDestId(long destId) {
        synchronized (cacheLock) {
            // The links are clones in ReplLinkComparator order, so the first link with this
            // destination ID is returned, as a copy.
            Collection<ReplLink> links = getMigrationLinks(); // Provide the cache. Guarantee non-null.
            for (ReplLink link : links) {
                if (link.getReplDestId() == destId) {
                    return link;
                }
            }
            return null;
        }
    }

    public ReplLink findMigrationLink(String id) {
        if (id == null) {
            return null;
        }
        ReplLink link;
        synchronized (cacheLock) {
            // Unlike getMigrationLinks, this returns the cached instance itself, not a clone. It
            // also does not refresh the cache when replLinkCacheReady is false.
            link = this.migrationLinks.get(id);
        }
        return link;
    }

    public Collection<ReplLink> getMigrationLinks() {
        synchronized (cacheLock) {
            // The cache is loaded lazily, under the same lock, on first read.
            if (!replLinkCacheReady.get()) {
                refreshReplLinkCache();
            }
            List<ReplLink> result = new ArrayList<ReplLink>();
            for (Map.Entry<String, ReplLink> set : migrationLinks.entrySet()) {
                // Return copies, not the cached objects.
                result.add((ReplLink) set.getValue().clone());
            }
            // The caller gets an unmodifiable, sorted list of clones, so changes to its elements
            // never reach the cache.
            Collections.sort(result, new ReplLinkComparator());
            return Collections.unmodifiableList(result);
        }
    }

    public ReplBasicStats getSystemMigrationStats() throws TException, PelvemexException {
        Collection<ReplLink> migrationLinks = getMigrationLinks();
        return getAggregatedStatsFromReplLinks(migrationLinks);
    }

    public ReplBasicStats getSystemReplicationStats() throws TException, PelvemexException {
        Collection<ReplLink> replicationLinks = getAllReplLinks();
        return getAggregatedStatsFromReplLinks(replicationLinks);
    }

    /**
     * Async and cloud destinations are queried separately because each takes its own
     * ReplicationType. A destination whose stats come back with an error is logged and left out of
     * the totals. With no links, or all failing, the result is all zeros.
     */
    private ReplBasicStats getAggregatedStatsFromReplLinks(Collection<ReplLink> links) throws TException,
            PelvemexException {
        ReplBasicStats aggregatedReplDestsStats = new ReplBasicStats();

        List<Long> replDestIds = Lists.newArrayList();
        List<Long> cloudReplDestIds = Lists.newArrayList();

        for (ReplLink link : links) {
            if (link.isCloudDestination()) {
                cloudReplDestIds.add(link.getReplDestId());
            } else {
                replDestIds.add(link.getReplDestId());
            }
        }

        if (CollectionUtils.isNotEmpty(replDestIds)) {
            List<CommonReplGetStatsInfo> replDestsStatsInfo = getReplicationServiceMultiplexor().getReplStatsDest(
                    replDestIds, ReplicationType.ASYNC);
            // The stats list is read by position, so entry i must belong to replDestIds.get(i).
            // The assert checks the sizes only when assertions are enabled.
            assert replDestIds.size() == replDestsStatsInfo.size() : String.format(
                    "replDestIds size(%s) should be matching with replDestsStatsInfos size(%s).",
                    replDestIds.size(), replDestsStatsInfo.size());

            if (CollectionUtils.isNotEmpty(replDestsStatsInfo)) {
                for (int i = 0; i < replDestsStatsInfo.size(); i++) {
                    ReplGetStatsInfo replDestStatsInfo = replDestsStatsInfo.get(i).getReplGetStatsInfo();
                    if (ReplErrorCode.ReplErrNoError == replDestStatsInfo.getErrorCode()) {
                        ReplBasicStats replDestStats = replDestStatsInfo.getStats();
                        aggregatedReplDestsStats.compressedDataBytesReplicated += replDestStats.compressedDataBytesReplicated;
                        aggregatedReplDestsStats.logicalBytesRemaining += replDestStats.logicalBytesRemaining;
                        aggregatedReplDestsStats.logicalBytesReplicated += replDestStats.logicalBytesReplicated;
                        aggregatedReplDestsStats.logicalBytesReplicatedPostDedup += replDestStats.logicalBytesReplicatedPostDedup;
                        aggregatedReplDestsStats.physicalBytesReplicated += replDestStats.physicalBytesReplicated;
                    } else {
                        tLogger.debug(String.format(
                                "Failed to get the replication link stats for destId: %s, errorcode: %s",
                                replDestIds.get(i), replDestStatsInfo.getErrorCode()));
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(cloudReplDestIds)) {
            List<CommonReplGetStatsInfo> cloudReplDestsStatsInfo = getReplicationServiceMultiplexor().getReplStatsDest(
                    cloudReplDestIds, ReplicationType.CLOUD);
            assert cloudReplDestIds.size() == cloudReplDestsStatsInfo.size() : String
                    .format("cloudReplDestIds size(%s) should be matching with cloudReplDestsStatsInfo size(%s).",
                            cloudReplDestIds.size(), cloudReplDestsStatsInfo.size());

            if (CollectionUtils.isNotEmpty(cloudReplDestsStatsInfo)) {
                for (int i = 0; i < cloudReplDestsStatsInfo.size(); i++) {
                    CloudReplGetStatsInfo cloudReplDestStatsInfo = cloudReplDestsStatsInfo.get(i)
                            .getCloudReplGetStatsInfo();
                    if (CloudReplErrorCode.CloudReplErrNoError == cloudReplDestStatsInfo.getErrorCode()) {
                        CloudReplBasicStats cloudReplDestStats = cloudReplDestStatsInfo.getStats();
                        aggregatedReplDestsStats.compressedDataBytesReplicated += cloudReplDestStats.compressedDataBytesReplicated;
                        aggregatedReplDestsStats.logicalBytesRemaining += cloudReplDestStats.logicalBytesRemaining;
                        aggregatedReplDestsStats.logicalBytesReplicated += cloudReplDestStats.logicalBytesReplicated;
                        aggregatedReplDestsStats.logicalBytesReplicatedPostDedup += cloudReplDestStats.logicalBytesReplicatedPostDedup;
                        aggregatedReplDestsStats.physicalBytesReplicated += cloudReplDestStats.physicalBytesReplicated;
                    } else {
                        tLogger.debug(String.format(
                                "Failed to get the cloud replication link stats for destId: %s, errorcode: %s",
                                cloudReplDestIds.get(i), cloudReplDestStatsInfo.getErrorCode()));
                    }
                }
            }
        }

        return aggregatedReplDestsStats;
    }

    // Get the ReplVmConfigurations for given replIds from file system, those which were not found on the file
    // system were treated as deleted and were not included in the result list.
    public Collection<ReplVmConfiguration> getReplVmConfigsFromFs(List<Long> replIds) throws PelvemexException {
        Collection<ReplVmConfiguration> replVmConfigs = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(replIds)) {
            // The global config is fetched once and used for every replId.
            ReplGetGlobalConfigInfo globalInfo = getGlobalConfig();

            // The results are matched to replIds by index. Only ReplErrNotFound is skipped, and
            // any other error code is still converted into a config.
            List<ReplGetStatusOnly> fsConfigs = getReplConfigOnlyFromFS(replIds, false);
            assert replIds.size() == fsConfigs.size() : String.format(
                    "ReplIds size[%s] should match with FsConfigs size[%s].", replIds.size(), fsConfigs.size());
            for (int i = 0; i < replIds.size(); i++) {
                long replId = replIds.get(i);
                ReplGetStatusOnly fsConfig = fsConfigs.get(i);
                // Skip VM config which doesnot exist any more on file system.   
                if (ReplErrorCode.ReplErrNotFound == fsConfig.getErrorCode()) {
                    continue;
                } else {
                    ReplVmConfiguration replVmConfig = toReplVmConfig(new CommonReplStatusInfo(
                            new CommonReplErrorCode(fsConfig.getStatus().getErrorCode()), fsConfig.getStatus()),
                            replId, fsConfig.getStatus().getVcenterInstanceUUID(), globalInfo, ReplicationType.ASYNC);
                    replVmConfigs.add(replVmConfig);
                }
            }
        }
        return replVmConfigs;
    }

    /**
     * Refreshes the 'synchronized states' of all existing outgoing migration configurations from the file system.
     * 
     * @return the vCenter instance IDs which have been changed.
     * @throws PelvemexException 
     */
    public Set<String> refreshMigrationVmConfigs() throws PelvemexException {
        Set<String> changedVmInstanceUuids = Sets.newHashSet();
        // Nothing is refreshed while isInProgress is true, and an empty set is returned.
        if (isInProgress()) {
            return changedVmInstanceUuids;
        }
        Collection<ReplVmConfiguration> existingMgrtConfigs = getOutgoingMigrationVmConfigurations();
        if (CollectionUtils.isEmpty(existingMgrtConfigs)) {
            return changedVmInstanceUuids;
        }
        Map<Long, ReplVmConfiguration> existingMgrtConfigMap = Maps.newHashMap();
        List<Long> replIds = Lists.newArrayList();
        for (ReplVmConfiguration existingMigtConfig : existingMgrtConfigs) {
            existingMgrtConfigMap.put(existingMigtConfig.getReplId(), existingMigtConfig);
            replIds.add(existingMigtConfig.getReplId());
        }
        Collection<ReplVmConfiguration> replVmConfigsFromFs = getReplVmConfigsFromFs(replIds);
        Map<String, ReplVmConfiguration> updatedMgrtConfigs = Maps.newHashMap();
        for (ReplVmConfiguration replVmConfigFromFs : replVmConfigsFromFs) {
            ReplVmConfiguration existingMgrtConfig = existingMgrtConfigMap.get(replVmConfigFromFs.getReplId());
            // Only configs whose synchronized state differs from the file system are copied and
            // reported.
            if (existingMgrtConfig != null && !existingMgrtConfig.isSyncEquals(replVmConfigFromFs)) {
                existingMgrtConfig.syncCopy(replVmConfigFromFs);
                updatedMgrtConfigs.put(existingMgrtConfig.getPelvemexUuid(), existingMgrtConfig);
                changedVmInstanceUuids.add(existingMgrtConfig.getVcenterInstanceUuid());
            }
        }
        // isInProgress is checked again because the file system read above runs without the lock
        // and can take a while. The changed configs are clones taken before that read. Writing
        // them back replaces any cache entry with the same instance and Pelvemex UUIDs.
        if (!updatedMgrtConfigs.isEmpty() && !isInProgress()) {
            synchronized (cacheLock) {
                for (ReplVmConfiguration updatedMgrtConfig : updatedMgrtConfigs.values()) {
                    addMigrationVmConfig(outgoingMigrationVmConfigs, updatedMgrtConfig);
                }
            }
        }
        return changedVmInstanceUuids;
    }

    /**
     * Returns the vCenter instance UUIDs of the configs that were deleted. Incoming configs are
     * considered only when includeIncoming is set.
     */
    public Set<String> cleanUpExpiredMigrationConfigs(boolean includeIncoming) {
        Set<String> changedVmInstanceUuids = Sets.newHashSet();
        Collection<ReplVmConfiguration> migrationConfigs = getOutgoingMigrationVmConfigurations();

        if (includeIncoming) {
            migrationConfigs.addAll(getIncomingReplVmConfigurations());
        }

        // Clean up migration configs which are already migrated or expired.
        for (ReplVmConfiguration migrationConfig : migrationConfigs) {
            boolean shouldDelete = false;

            // Don't delete a non-migration configuration.
            if (!migrationConfig.isMigration()) {
                continue;
            }

            // Mark outgoing migration configs whose VMs are not live and don't have any snapshot.
            if (migrationConfig.isSource() && !checkForVMorSnapshots(migrationConfig)) {
                tLogger.debug("VM " + migrationConfig.getPelvemexUuid() + " is not live and doesn't have any snapshot.");
                shouldDelete = true;
            }

            // Otherwise mark configurations older than 'MIGRATION_CONFIG_RETENTION_TIME_IN_MIN' minutes.
            else if (migrationConfig.getFsCreationTimeInMs() != 0
                    && (System.currentTimeMillis() - migrationConfig.getFsCreationTimeInMs()) > 1000 * 60
                            * MIGRATION_CONFIG_RETENTION_TIME_IN_MIN) {
                tLogger.debug("Migration configuration for VM " + migrationConfig.getPelvemexUuid()
                        + " expired. It was created on " + new Date(migrationConfig.getFsCreationTimeInMs()));
                shouldDelete = true;
            }

            if (shouldDelete) {
                try {
                    if (migrationConfig.isSource()) {
                        removeOutgoingMigrationReplConfig(migrationConfig.getReplId());
                    } else if (includeIncoming) {
                        removeIncomingReplConfig(migrationConfig, ReplVmConfigurationType.INCOMING, false);
                    }
                    Log.log(Log.Message.EXPIRED_MIGRATION_VM_CONFIG_DELETED, migrationConfig.getVcenterInstanceUuid(),
                            migrationConfig.getReplId(), new Date(migrationConfig.getFsCreationTimeInMs()), new Date());
                    changedVmInstanceUuids.add(migrationConfig.getVcenterInstanceUuid());
                } catch (PelvemexException e) {
                    tLogger.error(String.format("Delete migration config for VM '%s' with replId '%s' failed: %s",
                            migrationConfig.getVcenterInstanceUuid(), migrationConfig.getReplId(), e.toString()));
                }
            }
        }
        return changedVmInstanceUuids;
    }

    public void cleanUpExpiredMigrationLinks() {
        Collection<ReplLink> migrationLinks = getMigrationLinks();
        // Clean up migration links.
        for (ReplLink migrationLink : migrationLinks) {
            // Links expire by creation time alone, using the same retention as configs.
            // getCreateTime must not be null.
            if ((System.currentTimeMillis() - migrationLink.getCreateTime().getTime()) > 1000 * 60
                    * MIGRATION_CONFIG_RETENTION_TIME_IN_MIN) {
                try {
                    ReplLink deleted = removeReplLink(migrationLink.getId());
                    // The removed link must be a migration link, and this is checked only when
                    // assertions are enabled.
                    assert deleted.isMigration() : "The deleted replication link should be with migration smFlags.";
                    Log.log(Log.Message.EXPIRED_MIGRATION_LINK_DELETED, migrationLink.getId(),
                            migrationLink.getReplDestId(), migrationLink.getCreateTime(), new Date());
                } catch (PelvemexException e) {
                    tLogger.error(String.format("Delete migration link '%s' with destId '%s' failed: %s",
                            migrationLink.getId(), migrationLink.getReplDestId(), e.toString()));
                }
            }
        }
    }

    /**
     * This method does not lock either. An emptied per-VM map stays in the outer map, and the
     * lookups by instance UUID treat it like a missing one.
     */
    private ReplVmConfiguration deleteMigrationVmConfig(
            Map<String, Map<String, ReplVmConfiguration>> migrationConfigs, ReplVmConfiguration migrationConfig) {
        Map<String, ReplVmConfiguration> migrationConfigsPerVM = migrationConfigs.get(migrationConfig
                .getVcenterInstanceUuid());
        if (migrationConfigsPerVM != null) {
            return migrationConfigsPerVM.remove(migrationConfig.getPelvemexUuid());
        }
        return null;
    }

    /**
     * This method does not lock. Every caller in this class holds cacheLock when it passes the
     * shared cache. An existing entry with the same Pelvemex UUID is replaced.
     */
    private void addMigrationVmConfig(Map<String, Map<String, ReplVmConfiguration>> migrationConfigs,
            ReplVmConfiguration migrationConfig) {
        Map<String, ReplVmConfiguration> migrationConfigsPerVM = migrationConfigs.get(migrationConfig
                .getVcenterInstanceUuid());
        if (migrationConfigsPerVM != null) {
            migrationConfigsPerVM.put(migrationConfig.getPelvemexUuid(), migrationConfig);
        } else {
            migrationConfigsPerVM = Maps.newHashMap();
            migrationConfigsPerVM.put(migrationConfig.getPelvemexUuid(), migrationConfig);
            migrationConfigs.put(migrationConfig.getVcenterInstanceUuid(), migrationConfigsPerVM);
        }
    }

    protected ReplManager getReplManager() {
        return this;
    }

    /**
     * Returns the replication service.
     */
    public Replication.Iface getReplicationService() {
        return ServiceFactory.getReplicationService();
    }

    @VisibleForTesting
    public RecoveryManager getRecoveryManager() {
        return RecoveryManagerImpl.getInstance();
    }

    public ReplLink createCloudReplLink(ReplLink replLink) throws ReplicationException {
        if (!isFileSystemRunning()) {
            throw new ReplicationException("File System is not running. Modification operation is not allowed.");
        }
        if (!isLabelUnique(replLink.getLabel())) {
            throw new ReplicationException("Replication path with label " + replLink.getLabel() + " already exists.");
        }
        if (!isCloudRepoIdUnique(replLink.getCloudReplLinkDestination().getRepoId())) {
            throw new ReplicationException("Replication path with ID "
                    + replLink.getCloudReplLinkDestination().getRepoId() + " already exists");
        }
        // The count check and the push happen under one lock, so no other holder of cacheLock can
        // add a link between them. A PelvemexException is rethrown as ReplicationException and keeps
        // only its message.
        synchronized (cacheLock) {
            try {
                validateCloudReplicationCount();
                replLink = pushReplLink(replLink);
            } catch (PelvemexException e) {
                throw new ReplicationException(e.getMessage());
            }
        }
        // Send replication link creation event.
        Event event = new Event(EventType.CLOUD_REPL_LINK_CREATED, replLink.getCloudReplLinkDestination().getRepoId());
        EventService.getInstance().publish(event);
        return replLink;
    }

    /**
     * Exactly one of the AWS or Cleversafe info may be set. Both set throws. Neither set returns
     * null, not an exception, so callers must check for null. Every blank field is reported in a
     * single exception so the user can fix them all at once.
     */
    public CloudReplLinkDestinationInfo validateCloudReplDestination(CloudReplDestination cloudReplDestination)
            throws ReplicationException {
        CloudReplLinkDestinationInfo cloudReplLinkDestinationInfo = null;

        if ((cloudReplDestination.getAwsInfo() != null)
                && (cloudReplDestination.getCleversafeInfo() == null)) {
            String accessKey = cloudReplDestination.getAwsInfo().getAccessKey();
            String secretKey = cloudReplDestination.getAwsInfo().getSecretKey();
            String awsRegion = cloudReplDestination.getAwsInfo().getRegion();

            if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey) || StringUtils.isBlank(awsRegion)) {
                List<String> nullParams = new ArrayList<>();

                if (StringUtils.isBlank(accessKey)) {
                    nullParams.add("AWS Access Key");
                }
                if (StringUtils.isBlank(secretKey)) {
                    nullParams.add("AWS Secret Key");
                }
                if (StringUtils.isBlank(awsRegion)) {
                    nullParams.add("AWS Regional Endpoint");
                }

                throw new ReplicationException(
                        "Failed to create cloud replication link.  The following parameters are null: "
                                + StringUtils.join(nullParams, ", "));
            }

            cloudReplLinkDestinationInfo = new AwsReplLinkInfo(accessKey, secretKey, awsRegion);
        } else if ((cloudReplDestination.getCleversafeInfo() != null)
                && (cloudReplDestination.getAwsInfo() == null)) {

            String accessKey = cloudReplDestination.getCleversafeInfo().getAccessKey();
            String secretKey = cloudReplDestination.getCleversafeInfo().getSecretKey();
            String cleversafeDataEndpoint = cloudReplDestination.getCleversafeInfo().getDataEndPoint();
            String cleversafeAdminEndpoint = cloudReplDestination.getCleversafeInfo().getAdminEndPoint();

            if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)
                    || StringUtils.isBlank(cleversafeDataEndpoint) || StringUtils.isBlank(cleversafeAdminEndpoint)) {
                List<String> nullParams = new ArrayList<>();

                if (StringUtils.isBlank(accessKey)) {
                    nullParams.add("Cleversafe Access Key");
                }
                if (StringUtils.isBlank(secretKey)) {
                    nullParams.add("Cleversafe Secret Key");
                }
                if (StringUtils.isBlank(cleversafeDataEndpoint)) {
                    nullParams.add("Cleversafe Data Endpoint");
                }
                if (StringUtils.isBlank(cleversafeAdminEndpoint)) {
                    nullParams.add("Cleversafe Admin Endpoint");
                }

                throw new ReplicationException(
                        "Failed to create cloud replication link.  The following parameters are null: "
                                + StringUtils.join(nullParams, ", "));
            }

            cloudReplLinkDestinationInfo = new S3ReplLinkInfo(accessKey, secretKey, cleversafeDataEndpoint,
                    cleversafeAdminEndpoint, CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE);
        } else if ((cloudReplDestination.getCleversafeInfo() != null)
                && (cloudReplDestination.getAwsInfo() != null)) {
            throw new ReplicationException("Failed to create cloud replication link. Please provide only one cloud "
                    + "destination info");
        }

        return cloudReplLinkDestinationInfo;
    }

    /**
     * Returns true or throws, never false. The check is >=, so with the default limit of 4 and 4
     * existing links a fifth link is refused.
     */
    private boolean validateCloudReplicationCount() throws ReplicationException {
        int replLinkCount = getCloudReplLinkCount();
        final int MAX_OUTGOING_CLOUD_DESTINATION = Constants.getAsInt("pelvemex.repl.max.outgoing.cloud.destinations",
                4);

        if (replLinkCount >= MAX_OUTGOING_CLOUD_DESTINATION) {
            Log.log(Log.Message.REPL_PATH_LIMIT_REACHED_ALERT, replLinkCount, MAX_OUTGOING_CLOUD_DESTINATION);
            throw new ReplicationException(
                    "Maximum number of outgoing cloud destinations reached(" + MAX_OUTGOING_CLOUD_DESTINATION + ")");
        }

        return true;
    }

    /**
     * Blank ids return null without taking the lock. Otherwise the first link whose repository id
     * matches is returned.
     */
    public ReplLink findCloudReplLinkByRepositoryId(String repositoryId) {
        if (StringUtils.isBlank(repositoryId)) {
            return null;
        }

        synchronized (cacheLock) {
            Collection<ReplLink> links = getCloudReplLinks();
            for (ReplLink link : links) {
                assert (link.getCloudReplLinkDestination() != null) : "Cloud replLink cannot be null";
                if (repositoryId.equals(link.getCloudReplLinkDestination().getRepoId())) {
                    return link;
                }
            }

            return null;
        }
    }

    public int getCloudReplLinkCount() {
        synchronized (cacheLock) {
            return cloudReplLinks.size();
        }
    }

    public List<CommonReplGetStatusOnly> getCommonReplConfigOnlyFromFS(List<Long> replIds,
            boolean replaceVmIdWithInstanceUuid, ReplicationType type) throws PelvemexException {
        // Any Throwable, including errors from the multiplexor, is logged and rethrown as a
        // PelvemexException carrying the requested ids.
        try {
            List<CommonReplGetStatusOnly> result = getReplicationServiceMultiplexor().getReplStatusOnly(replIds, type);
            for (CommonReplGetStatusOnly record : result) {
                // Only records with no error and a status get their id rewritten. The other
                // records are returned unchanged.
                if (record != null && record.getErrorCode().isNoError() && record.getStatus() != null) {
                    replaceId(record.getStatus(), replaceVmIdWithInstanceUuid);
                }
            }
            return result;
        } catch (Throwable t) {
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, "Failed to get replication config for replId: "
                    + StringUtils.join(replIds, ", ") + ", message: " + Log.backtrace(t));
            throw new PelvemexException(message);
        }
    }

    public CloudReplDestinationParams createCloudDestinationParams(ReplLink replLink) throws ReplicationException {
        return createCloudDestinationParams(replLink.getCloudReplLinkDestination(), replLink.getSourceIp(),
                replLink.getSmFlags());
    }

    /**
     * When the destination, its info or its storage type is missing, or the type is neither AWS
     * nor Cleversafe, an empty default params object is returned rather than null.
     */
    private CloudReplDestinationParams createCloudDestinationParams(CloudReplLinkDestination cloudLinkDest,
            String sourceIp, long smFlags) throws ReplicationException {
        CloudReplDestinationParams destParams = new CloudReplDestinationParams();
        byte[] aek = null;
        String mediaKeyEncrytionAlgo = "";
        String mekFileNamePrefix = "mek_";
        long mekVersion = 0;
        long aekVersion = 0;

        CloudStorageCredentials credentials = new CloudStorageCredentials();
        CloudStorageType cloudStorageType = null;

        if (cloudLinkDest != null && cloudLinkDest.getDestinationInfo() != null
                && cloudLinkDest.getDestinationInfo().getReplLinkCloudStorageType() != null) {
            if (cloudLinkDest.getDestinationInfo()
                    .getReplLinkCloudStorageType() == CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.AWS) {
                AwsReplLinkInfo awsReplLinkInfo = (AwsReplLinkInfo) cloudLinkDest
                        .getDestinationInfo();
                AwsCloudContext awsCloudContext = new AwsCloudContext(awsReplLinkInfo.getAwsRegion(),
                        awsReplLinkInfo.getAccessKey(), awsReplLinkInfo.getSecretKey());
                credentials = new CloudStorageCredentials(CloudStorageCredentials._Fields.AWS, awsCloudContext);
                cloudStorageType = CloudStorageType.AWS;
            } else if (cloudLinkDest.getDestinationInfo()
                    .getReplLinkCloudStorageType() == CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE) {
                S3ReplLinkInfo cleversafeReplLinkInfo = (S3ReplLinkInfo) cloudLinkDest
                        .getDestinationInfo();
                S3CloneCloudContext s3CloudContext = new S3CloneCloudContext(
                        cleversafeReplLinkInfo.getDataEndPoint(), cleversafeReplLinkInfo.getAccessKey(),
                        cleversafeReplLinkInfo.getSecretKey(), cleversafeReplLinkInfo.getAdminEndPoint());
                credentials = new CloudStorageCredentials(CloudStorageCredentials._Fields.S3CLONE, s3CloudContext);
                cloudStorageType = CloudStorageType.S3CLONE;
            }

            if (cloudStorageType != null) {
                CloudReplLinkEncryptionKeyInfo encryptionKeyInfo = cloudLinkDest
                        .getCloudReplLinkEncryptionKeyInfo();

                // Without key info the AEK stays null, the algorithm stays "" and both versions
                // stay 0.
                if (encryptionKeyInfo != null) {
                    try {
                        // A malformed hex AEK is reported as a ReplicationException rather than
                        // escaping as a codec exception.
                        aek = Hex.decodeHex(encryptionKeyInfo.getAekValue().toCharArray());
                    } catch (Exception e) {
                        throw new ReplicationException("Invalid hex string for an AEK", e);
                    }
                    mediaKeyEncrytionAlgo = encryptionKeyInfo.getCipherTransformation();
                    mekVersion = encryptionKeyInfo.getMekVersion();
                    aekVersion = encryptionKeyInfo.getAekVersion();
                }

                ByteBuffer aekWrapper = null;
                if (aek != null) {
                    aekWrapper = ByteBuffer.wrap(aek);
                }

                destParams = new CloudReplDestinationParams(cloudStorageType, credentials, 0L, smFlags, sourceIp,
                        aekWrapper, mediaKeyEncrytionAlgo, mekFileNamePrefix, mekVersion, aekVersion);
            }
        }

        return destParams;
    }

    /**
     * A null input list gives an empty list, never null.
     */
    public static List<BackupVmSchedule> convertToBackupVmScheduleList(String vmId,
            List<VirtualMachineBackupScheduleInfo> backupScheduleInfo) {
        List<BackupVmSchedule> backupVmSchedule = Lists.newArrayList();
        if (backupScheduleInfo != null) {
            for (VirtualMachineBackupScheduleInfo backupSchedule : backupScheduleInfo) {
                backupVmSchedule.add(convertToBackupVmSchedule(vmId, backupSchedule));
            }
        }
        return backupVmSchedule;
    }

    public static BackupVmSchedule convertToBackupVmSchedule(String vmId,
            VirtualMachineBackupScheduleInfo backupScheduleInfo) {
        if (backupScheduleInfo != null) {
            String backupVmScheduleName = backupScheduleInfo.getScheduleName();
            // The VM id is appended only once, so names stay stable on repeat calls: "daily" with
            // vmId "vm1" becomes "daily_vm1", and "daily_vm1" is kept as is.
            if (!backupVmScheduleName.endsWith("_" + vmId)) {
                backupVmScheduleName = backupVmScheduleName.concat("_" + vmId);
            }
            return new BackupVmSchedule(backupVmScheduleName, backupScheduleInfo.getRetentionDestinationMinutes());
        } else {
            return new BackupVmSchedule("", 0);
        }
    }

    public void setBackupSchedule(String vmId, String replLinkId, List<BackupVmSchedule> backupScheduleList) throws PelvemexException {
        ReplVmConfiguration config = null;
        // Lookup and update happen under one lock hold so the config cannot be changed or removed
        // between the two steps.
        synchronized (cacheLock) {
            config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            config.setBackupVmSchedule(backupScheduleList);
            ArrayList<ReplVmConfiguration> result = new ArrayList<>();
            result.add(config);
            updateVmReplConfig(result, false, false);
        }
    }

    /**
     * Always returns an object. A null input gives one with all fields left at their defaults.
     */
    public CloudReplLinkEncryptionKeyInfo getCloudReplLinkEncryptionKeyInfo(EncryptionKeyInfo encryptionKeyInfo) {
        CloudReplLinkEncryptionKeyInfo info = new CloudReplLinkEncryptionKeyInfo();
        if (encryptionKeyInfo != null) {
            info.setAekValue(encryptionKeyInfo.getAekValue());
            info.setAekVersion(encryptionKeyInfo.getAekVersion());
            info.setCipherTransformation(encryptionKeyInfo.getCipherTransformation());
            info.setEncKeySize(encryptionKeyInfo.getEncKeySize());
            info.setMekVersion(encryptionKeyInfo.getMekVersion());
        }
        return info;
    }

    /**
     * Only configs already in the outgoing cache are persisted. A config whose persist returns
     * null is left out of both the result and the cache update. Persist and cache update share one
     * lock hold, so no reader sees the database and the cache out of step.
     */
    private List<ReplVmConfiguration> persistUpdateForOutgoingReplVmConfigs(Collection<ReplVmConfiguration> configs) {
        List<ReplVmConfiguration> result;
        synchronized (cacheLock) {
            result = new ArrayList<>();
            for (ReplVmConfiguration config : configs) {
                ReplVmConfiguration outgoingConfig =
                        findReplVmConfigurationByReplId(ReplVmConfigurationType.OUTGOING, config.getReplId());
                if (outgoingConfig != null) {
                    ReplVmConfiguration newConfig = persistReplVmConfig(config);
                    if (newConfig != null) {
                        result.add(newConfig);
                    }
                } else {
                    tLogger.debug("Config not present in cache, not persisting updated outgoing config,  "
                  + config.toString());
                }
            }

            updateOutgoingReplVmConfigurationCache(result);
        }
        return result;

    }

    /**
     * Called with cacheLock held. Pass only configs that have already been persisted.
     */
    private void updateOutgoingReplVmConfigurationCache(List<ReplVmConfiguration> result) {
      for (ReplVmConfiguration config : result) {
          // HashMultimap.put returns false when an equal config is already stored under this UUID,
          // and in that case the old instance stays. Removing and re-adding below swaps in the new
          // instance, which carries the updated fields.
          boolean storedEntry = outgoingReplVmConfigs.put(config.getVcenterInstanceUuid(), config);
          if (!storedEntry) {
              // already exists ... remove and add ..
              Collection<ReplVmConfiguration> updatedConfigs =
                      Sets.newHashSet(outgoingReplVmConfigs.get(config.getVcenterInstanceUuid()));
              assert (CollectionUtils.isNotEmpty(updatedConfigs)):
                      "Should have at least one existing outgoing replConfig for the VM " + config.getVcenterInstanceUuid();
              updatedConfigs.remove(config);
              updatedConfigs.add(config);
              outgoingReplVmConfigs.replaceValues(config.getVcenterInstanceUuid(), updatedConfigs);
          }
      }

      // The count is refreshed after every change so readers of the volatile field can get the
      // size without taking cacheLock.
      outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
    }

    /**
     * Sends one snapshot of a VM to its cloud replication path and turns every failure into a
     * CloudReplException: INVALID_DATA for bad requests, FS_CONNECTION_ERROR for transport errors,
     * RUNTIME_ERROR for other refusals. Returning normally means no failure code came back.
     */
    public void replicateSnapshotToCloud(final SnapshotAttributes attr, final SnapshotGlobalIdWrapper snapshotIdWrapper,
                                         final SnapshotReplicateRequest request) throws CloudReplException
    {
        final List<CloudReplSnapInfo> replSnapInfos = Lists.newArrayList();
        final String vmId = attr.getVcenterInstanceUUID();
        final String vmName = attr.getVmName();
        final String vmPelvemexUuid = attr.getVmId();
        final String replicationPathId = request.getReplicationPathId();
        final int retentionMinutes = request.getRetentionMinutes();

        // The VM must have an outgoing config on this path that is enabled and cloud-bound. A null
        // result is rejected the same way as a disabled or non-cloud one.
        final ReplVmConfiguration outgoingReplConfig = findAllOutgoingReplVmConfigurationInDB(vmId, replicationPathId);
        if ((outgoingReplConfig == null) || outgoingReplConfig.isDisabled() || !outgoingReplConfig.isCloud()) {
            final String message = Log.log(CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST,
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId:" + vmId +
                    " is not currently configured to replicate to cloud. " +
                    "Please validate replicationPathId or configure VM for replication to cloud destination and retry the operation.");
            throw new CloudReplException(INVALID_DATA, message);
        }

        // The config is looked up by the vCenter instance UUID, so this also checks that the
        // snapshot's Pelvemex VM id matches the config's. Otherwise the snapshot could be sent under
        // another VM's repl id.
        if (!outgoingReplConfig.getPelvemexUuid().equals(attr.getVmId())) {
            final String message = Log.log(CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST,
                    "Mismatch between VM and the snapshot requested. " +
                    "Cannot replicate snapshot for vmName: " + vmName + " PelvemexUuid: " + vmPelvemexUuid + " vmId: " + vmId +
                    " to destinationPathId: " + outgoingReplConfig.getReplLink());
            throw new CloudReplException(INVALID_DATA, message);
        }

        // Retention comes straight from the request. The second attribute is always passed empty
        // here.
        final CloudReplSnapshotAttributes snapshotAttr = new CloudReplSnapshotAttributes(retentionMinutes, "");
        replSnapInfos.add(new CloudReplSnapInfo(outgoingReplConfig.getReplId(),
                                                snapshotIdWrapper.toSnapshotGlobalId(), snapshotAttr));
        // Stays null only if the reply itself carries no list. The null case is reported as a
        // status error after the try.
        List<CloudReplErrorCode> errorCodesList = null;

        try {
            CloudReplReplicateSnapshotsRequest req = new CloudReplReplicateSnapshotsRequest(replSnapInfos);
            CloudReplReplicateSnapshotsReply reply =
                    ServiceFactory.getCloudReplicationService().replicateSnapshots(req);
            errorCodesList = reply.getErrorCodes();
        } catch (TException tex) {
            tLogger.debug(Log.backtrace(tex));
            throw new CloudReplException(FS_CONNECTION_ERROR, Util.getMessage(tex));
        }

        if (errorCodesList != null) {
            // Error codes are read by position. Entry i is taken to answer replSnapInfos entry i,
            // which is why the same index is used on both lists. The first entry that is not a
            // success throws, so later entries are never looked at. An empty list returns without
            // error.
            for (int i=0; i < errorCodesList.size(); i++) {
                final CloudReplErrorCode errorCode = errorCodesList.get(i);
                if (errorCode == CloudReplErrorCode.CloudReplErrNoError) {
                    tLogger.debug("Replication to Cloud Destination request to FS succeeded for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " repl ID: " + replSnapInfos.get(i).replId + " Snapshot Global ID: " + replSnapInfos.get(i).getSnapshotGlobalId()
                    );

                    Log.log(CLOUD_SNAPSHOT_REPLICATE_REQUEST_SUCCESS, replSnapInfos.get(i).getSnapshotGlobalId(), vmId);
                } else  if (errorCode == CloudReplErrorCode.CloudReplErrOutOfOrderSnapshotReplicate) {
                    final String message = "Replication to Cloud Destination request to FS failed for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " because the snapshot requested is same as or newer than the snapshot queued for replication.";
                    tLogger.debug(message);
                    throw new CloudReplException(INVALID_DATA, message);
                } else if (errorCode == CloudReplErrorCode.CloudReplErrSnapshotExistsAlready) {
                    final String message = "Replication to Cloud Destination request to FS failed for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " because the snapshot is already present at the destination";
                    tLogger.debug(message);
                    throw new CloudReplException(INVALID_DATA, message);
                } else if (errorCode == CloudReplErrorCode.CloudReplErrMaxSnapshotsUploadedByVMLimitReached) {
                    // Read only to build the message, default 900. It does not enforce the limit;
                    // the file system service does.
                    final int cloudSnapshotMaxPerVm = Constants.getAsInt(
                            "pelvemex.com.cloud.snapshot.vm.max",
                            900);

                    final String message = "Replicate to Cloud Destination request to FS failed for " +
                                          "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId +
                                          " ReplId:" + replSnapInfos.get(i).replId + ". VM has reached it's maximum" +
                                          cloudSnapshotMaxPerVm + " limit of uploading snapshots to the cloud.";
                    tLogger.debug(message);
                    throw new CloudReplException(RUNTIME_ERROR, message);
                } else if (errorCode == CloudReplErrorCode.CloudReplErrMaxSnapshotsUploadedByVMStoreLimitReached) {
                    final String message = "Replicate Request to Cloud Destination Failed. Vmstore has reached it's maximum limit ["
                            + SnapshotUtils.getCloudSnapshotMaxLimit() + "] of uploading snapshots to the cloud.";
                    tLogger.debug(message);
                    throw new CloudReplException(RUNTIME_ERROR, message);
                } else {
                    tLogger.info("Replication to Cloud Destination request to FS failed for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " repl ID: " + replSnapInfos.get(i).replId + " Snapshot Global ID: " + replSnapInfos.get(i).getSnapshotGlobalId()
                    );
                    final String message = Log.log(CLOUD_SNAPSHOT_REPLICATE_REQUEST_FAILED,
                                                   replSnapInfos.get(i).getSnapshotGlobalId(),
                                                   vmId, errorCode.getValue(), errorCodesList.get(i));
                    throw new CloudReplException(RUNTIME_ERROR, message);
                }
            }
        } else {
            final String message = "Error getting replication request status from FS for vmId:" + vmId +
                                   " replId:" + outgoingReplConfig.getReplLink() + ". Please try again later.";
            tLogger.debug(message);
            throw new CloudReplException(CloudReplException.CloudReplExceptionType.RUNTIME_ERROR, message);
        }
    }

    // ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- 
    // Migration APIs
    // ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- 
    class MigrationRefreshTimerTask extends TimerTask {

        /**
         * Starting at -1 makes the first run always include incoming cleanup, since the current
         * epoch time minus -1 exceeds any interval.
         */
        long lastIncomingCleanupTime = -1L;

        @Override
        public void run() {
            boolean includeIncoming = false;

            try {
                refreshMigrationPerfTimer.start();
                final Set<String> changedVmInstanceUuids = Sets.newHashSet();
                final long current = System.currentTimeMillis();
                // every MIGRATION_CONFIG_INCOMING_CLEANUP_INTERVAL_IN_MIN or first time we run
                if(current - lastIncomingCleanupTime > MIGRATION_CONFIG_INCOMING_CLEANUP_INTERVAL_IN_MIN * 1000 * 60) {
                    includeIncoming = true;
                    lastIncomingCleanupTime = current;
                }

                // Changes from all three steps go into one set, so a VM touched by more than one
                // step is updated only once.
                changedVmInstanceUuids.addAll(cleanUpExpiredMigrationConfigs(includeIncoming));

                cleanUpExpiredMigrationLinks();
                // A failure here is logged and swallowed. VMs already changed by the cleanups
                // above are still pushed to the inventory and warehouse.
                try {
                    changedVmInstanceUuids.addAll(refreshMigrationVmConfigs());
                } catch(PelvemexException ex) {
                    tLogger.error("Refresh migration VM configs failed:" + Log.backtrace(ex));
                }

                // only update inventory and warehouse when something changed
                if (!changedVmInstanceUuids.isEmpty()) {
                    getSnapshotInventory().simpleUpdateAllVirtualMachines(new ArrayList<>(changedVmInstanceUuids), getReplManager());
                    updateWarehouse(changedVmInstanceUuids);
                }
            } catch (Throwable th) {
                LogThrottler.logEveryTenMins(REFRESH_MIGRATION_FAILED, Log.backtrace(th));
            }finally {
                refreshMigrationPerfTimer.stop();
                tLogger.debug(refreshMigrationPerfTimer.toString());
            }
        }
    }

}
