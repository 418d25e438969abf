package com.pelvemex.repl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.client.ReplicationServiceMultiplexor;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang.StringUtils;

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

    static long ORPHAN_REPL_PURGE_TIME_MS = -1;

    static int FILESYSTEM_IGNORE_PORT_NUMBER = 0;

    protected static PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("repl");

    /**
     * Singleton
     */
    protected static ReplManager instance;

    static AtomicBoolean systemReplConfigThreadRunning = new AtomicBoolean(false);
    static AtomicBoolean systemReplicationSettingChanged = new AtomicBoolean(false);

    // It keeps all the persistent objects
    protected PersistenceService persistence = PersistenceService.getInstance();

    protected ReplThrottleManager replThrottleMgr = ReplThrottleManager.getInstance();

    // Singleton error handler for replication
    protected ReplErrorHandler errorHandler = ReplErrorHandler.getInstance();

    /**
     * Guards repLinks, migrationLinks and cloudReplLinks, and the check-then-refresh of
     * replLinkCacheReady.
     */
    protected final Object cacheLock = new Object();

    @VisibleForTesting
    Object testSyncVmReplConfigBeforePushLock;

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

    protected Map<String, Map<String, ReplVmConfiguration>> outgoingMigrationVmConfigs = new HashMap<>();

    AtomicBoolean ready = new AtomicBoolean();
    AtomicBoolean inProgress = new AtomicBoolean();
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

}
