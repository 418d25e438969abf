package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.repl.ReplErrorHandler.ReplErrorRecord;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.common.CommonReplErrorFullInfo;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang.StringUtils;
import org.quartz.SchedulerException;

/**
 * Holds in-memory caches of replication links and VM replication configs, loaded from persistence.
 * Changes and reads of these caches go through cacheLock.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    protected static PelvemexDebugLogger tLogger;

    //
    // Configs
    //

    protected Map<String, ReplLink> repLinks = new HashMap<>();
    protected Map<String, ReplLink> migrationLinks = new HashMap<>();
    protected Map<String, ReplLink> cloudReplLinks = new HashMap<>();

    /**
     * Keyed by VM instance uuid, this is a cache of the outgoing replVmConfigs.
     */
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();
    /**
     * Incoming, oneshot and migration config caches are only read in the methods shown. Their
     * error info is refreshed by processReplErrorRecords.
     */
    protected Map<String, ReplVmConfiguration> incomingReplVmConfigs = new HashMap<>();
    // a cache to save the length of this.outgoingReplVmConfigs, the value of this field should be set once this.outgoingReplVmConfigs is updated with new value
    protected volatile int outgoingReplVmConfigsCount;
    protected Map<String, ReplVmConfiguration> oneshotReplVmConfigs = new HashMap<>();
    /**
     * Outer key groups a set of migration configs; inner map holds the configs of that group.
     */
    protected Map<String, Map<String, ReplVmConfiguration>> outgoingMigrationVmConfigs = new HashMap<>();

    /**
     * False while the link maps are being rebuilt or after a failed reload.
     */
    AtomicBoolean replLinkCacheReady = new AtomicBoolean();

    //
    // Store / stats
    //

    protected PersistenceService persistence = PersistenceService.getInstance();
    protected ReplThrottleManager replThrottleMgr = ReplThrottleManager.getInstance();
    protected ReplErrorHandler errorHandler = ReplErrorHandler.getInstance();
    PerformanceTimer loadReplLinkTimer = new PerformanceTimer("repl-load-repl-link-json");
    PerformanceTimer loadReplVmConfigTimer = new PerformanceTimer("repl-load-repl-vm-config-json");

    //
    // Synchronization
    //

    protected final Object cacheLock = new Object();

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

}
