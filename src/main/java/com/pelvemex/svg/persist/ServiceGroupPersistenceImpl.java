/*
 * Keeps an in-memory cache of service groups and replication group statistics in front of
 * PersistenceService. Both caches are loaded at construction and on reset, and each change is
 * written through persistence before the cache is updated from the object the write returns.
 * Service group domain objects are turned into persisted records here (capabilities, membership
 * rule, sync-repl state, name/description timestamp), and group reads are turned back through
 * Adapter. A single lock, cacheLock, guards both caches, and successful service group writes wake
 * threads waiting on the shared update monitor. New group IDs are built from the filesystem UUID,
 * the service group entity code and a hex clock value, and client-supplied IDs are checked against
 * that same layout.
 */
package com.pelvemex.svg.persist;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.qos.persist.PersistedVirtualMachineQoSConfig;
import com.pelvemex.quota.model.QuotaError;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.manager.rules.ServiceGroupRules;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.capability.repl.ReplCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.model.capability.srm.SrmCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.svg.persist.config.PersistedCapability;
import com.pelvemex.svg.persist.config.PersistedQuotaConfig;
import com.pelvemex.svg.persist.config.PersistedReplConfig;
import com.pelvemex.svg.persist.config.PersistedSnapshotScheduleConfig;
import com.pelvemex.svg.persist.config.PersistedSrmConfig;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.svg.persist.rules.PersistedServiceGroupRule;
import com.pelvemex.svg.persist.rules.PersistedSubmountBasedRule;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * All service group related handling (create, update, delete) for service group
 * is through this module.
 * 
 * It assumes the service groups it needs to deal with are unique and an ID is
 * once allocated to an service group and could not be reused for a different
 * service group.
 */
public class ServiceGroupPersistenceImpl implements ServiceGroupPersistence {
    protected static Logger logger = Logger.getLogger("svg");

    private PersistenceService persistence = PersistenceService.getInstance();
    /**
     * Keyed by group ID. It is volatile because cacheServiceGroups can replace the whole map with
     * a new HashMap. Readers and writers in this class still go through cacheLock before touching
     * it.
     */
    private volatile Map<String, PersistedServiceGroup> serviceGroupMap;

    /**
     * Guards serviceGroupMap, replGroupStatsMap and deletedGroupStatsMap. Java monitors are
     * reentrant, so purgeSoftDeletedServiceGroups can call deleteServiceGroup while already
     * holding this lock.
     */
    private final Object cacheLock = new Object();

    // This monitor is used externally for waking up threads interested
    // in SVG updates
    private static final Object svgUpdateMonitor = new Object();

    /**
     * Passed as the length for the hex clock part when buildServiceGroupPelvemexUuid formats
     * System.nanoTime().
     */
    protected static final short SERVICE_GROUP_ID_LENGTH = 16;
    /**
     * isValidServiceGroupUuid requires the text before the entity code to be exactly this long.
     * Any other length makes a client-supplied ID invalid.
     */
    protected static final short FILE_SYSTEM_ID_LENGTH = 36;

    // Super block service to fetch file system uuid.
    protected static String localFilesystemId;
    /**
     * Static and filled lazily by getSuperblockService, so every instance shares one client. It is
     * only consulted when localFilesystemId is still null.
     */
    protected static SuperBlockSvc.Iface superblockService;

    // replGroupStatsMap: a map of ReplGroupStats indexed by statsIds
    protected Map<String, ReplGroupStats> replGroupStatsMap;
    /**
     * Holds stats removed by deleteReplGroupStats, so getCompletedReplGroupStats can still return
     * them. The capacity of 3000 is fixed in the constructor. Nothing refills it from persistence,
     * so it starts empty after construction or restart.
     */
    protected LRUCache<String, ReplGroupStats> deletedGroupStatsMap;

    // limit each persisted object to 16M
    private static final long   COMPACT_LIMIT               = 16*1024*1024;
    // use 2 files for each type of persisted objects
    private static final int    FILES_LIMIT                 = 2;

    /**
     * Both maps must exist before init runs, because the cache loaders write into them.
     */
    public ServiceGroupPersistenceImpl() {
        this.serviceGroupMap = new HashMap<>();
        this.replGroupStatsMap = new HashMap<>();
        this.deletedGroupStatsMap = new LRUCache<>(3000);

        // The key registered here is the same one cacheServiceGroups logs under, so its count
        // message is limited to the five-minute interval.
        LogThrottler.register("persistedServiceGroupCount", LogInterval.FIVE_MIN);

        // Both persisted types are registered (16 MiB compaction limit, two files each) before
        // init, because init reads objects back by these types.
        persistence.register(PersistedServiceGroup.class, COMPACT_LIMIT, FILES_LIMIT);
        persistence.register(ReplGroupStats.class, COMPACT_LIMIT, FILES_LIMIT);
        init();
    }

    /**
     * initialize the persistence module
     */
    protected void init() {
        // Any failure while loading either cache is only logged, so construction and reset never
        // throw. The caches are then left with whatever loaded before the failure.
        try {
            cacheServiceGroups();
            cacheReplGroupStats();
        } catch (Exception ex) {
            logException("ServiceGroupPersistence initialize failed.", ex);
        }
    }

    /**
     * fetch the super block service thrift to fetch filesystem uuid
     *
     * @return
     */
    public static SuperBlockSvc.Iface getSuperblockService() {
        // Lazy lookup. The first caller fetches the client from ServiceFactory and later callers
        // reuse it.
        if (superblockService == null) {
            superblockService = ServiceFactory.getSuperblockService();
        }
        return superblockService;
    }

    /**
     * Return a monitor object that is Notified when the managed service group
     * has changed in persistence storage.
     *
     * @return
     */
    public static Object getServiceGroupUpdateMonitor() {
        return svgUpdateMonitor;
    }

    /**
     * The short form goes to error level and the full backtrace only to debug level.
     */
    private void logException(String module, Exception ex) {
        logger.error(module + " Exception: " + ex.toString());
        logger.debug(module + " Exception: " + Log.backtrace(ex));
    }

    /**
     * A reset reruns both cache loaders. The stats map is cleared first, while service group
     * entries are overwritten in place (see cacheServiceGroups).
     */
    @Override
    public void reset() {
        init();
    }

    public static void setFilesystemId(String filesystemId) {
        localFilesystemId = filesystemId;
    }

    protected void cacheServiceGroups() throws Exception {
        synchronized (cacheLock) {
            // Existing keys are overwritten by persisted objects with the same ID. Entries not
            // returned by persistence remain in the map unless persistence returns nothing, in
            // which case the map is replaced with an empty one.
            Map<String, Updatable> cacheMap = persistence.getPersistedObjectMapByType(PersistedServiceGroup.class);
            if (cacheMap != null && cacheMap.size() > 0) {
                for (Updatable u : cacheMap.values()) {
                    PersistedServiceGroup group = (PersistedServiceGroup) u;
                    serviceGroupMap.put(group.getId(), group);
                }
            } else {
                //Just in case the cacheMap is null or empty, reinitialize the serviceGroupMap
                serviceGroupMap = new HashMap<>();
            }
        }
        // The count is read after the lock is released, so it reflects the map as it stands at
        // logging time.
        LogThrottler.logInfo(logger, "persistedServiceGroupCount", "PersistedServiceGroup count: " +
                        serviceGroupMap.size());
    }

    @Override
    public Collection<ServiceGroup> getServiceGroups() {
        return getServiceGroups(IncludeRecordType.ACTIVE_ONLY);
    }

    @Override
    public Collection<ServiceGroup> getServiceGroups(IncludeRecordType recordType) {
        synchronized (cacheLock) {
            // The conversion runs under the lock so the map is not changed while Adapter walks its
            // values.
            return Adapter.adaptToServiceGroups(serviceGroupMap.values(), recordType);
        }
    }

    @Override
    public Collection<ServiceGroup> refreshAndGetServiceGroups() {
        return refreshAndGetServiceGroups(IncludeRecordType.ACTIVE_ONLY);
    }

    @Override
    public Collection<ServiceGroup> refreshAndGetServiceGroups(IncludeRecordType recordType) {
        // A failed reload is logged and swallowed, so callers still receive the current cached
        // view.
        try {
            cacheServiceGroups();
        } catch (Exception e) {
            logger.error(e);
            logger.debug(Log.backtrace(e));
        }
        return getServiceGroups(recordType);
    }

    @Override
    public ServiceGroup getServiceGroup(String id) {
        return getServiceGroup(id, IncludeRecordType.ACTIVE_ONLY);
    }

    @Override
    public ServiceGroup getServiceGroup(String id, IncludeRecordType recordType) {
        synchronized (cacheLock) {
            // A record that exists but is filtered out for the requested record type gives null,
            // the same as a missing ID.
            PersistedServiceGroup psg = serviceGroupMap.get(id);
            if (psg != null) {
                return Adapter.shouldSkipRecord(psg, recordType) ? null : Adapter.adaptToServiceGroup(psg);
            } else {
                return null;
            }
        }
    }

    @Override
    public ServiceGroup getServiceGroupByName(String proposedName) {
        return getServiceGroupByName(proposedName, IncludeRecordType.ACTIVE_ONLY);
    }

    /**
     * We assume that only one service group is associated with a given name.
     * Check if anyone with the same name is currently provisioned (in cache).
     * (If duplicate deployments are attempted, only one service group should be
     * associated with the given name.)
     *
     * @param proposedName
     * @return
     */
    @Override
    public ServiceGroup getServiceGroupByName(String proposedName, IncludeRecordType recordType) {

        synchronized (cacheLock) {

            // The scan returns the first match in HashMap iteration order, so with duplicate names
            // the result is not fixed. Records with a null name, or a null proposedName, never
            // match.
            if (serviceGroupMap.size() > 0) {
                for (PersistedServiceGroup group : serviceGroupMap.values()) {
                    if (group.getName() != null && group.getName().equals(proposedName)
                            && !Adapter.shouldSkipRecord(group, recordType)) {
                        return Adapter.adaptToServiceGroup(group);
                    }
                }
            }

            return null;
        }
    }

    /**
     * @throws ServiceGroupException
     */
    @Override
    public String createServiceGroup(ServiceGroup sg) throws ServiceGroupException {
        // The steps are: validate the name, convert to a persisted record by concrete type, assign
        // or check the ID, write, cache the written copy, notify waiters. A failed write throws
        // before the cache is touched.
        PerformanceTimer timer = new PerformanceTimer("PersistServiceGroup");
        timer.start();
        logger.info("ServiceGroupPersistence create: " + sg.toString());

        /*
         * The create operation does not attempt to differentiate between
         * service groups in its confirmation of "uniqueness."
         *
         * It is up to the caller to determine hosting, call state, etc.
         *
         * This code does accept empty service groups.
         */
        validateServiceGroupCreate(sg);

        PersistedServiceGroup psg = null;
        // Failover groups are wrapped in PersistedFailoverGroup and get an SRM target key if the
        // incoming group has none.
        if (sg instanceof FailoverGroup) {
            FailoverGroup fg = (FailoverGroup) sg;
            psg = new PersistedFailoverGroup(fg);
            PersistedFailoverGroup persistedFailoverGroup = (PersistedFailoverGroup) psg;
            // SrmTargetKey is created one time; an existing key is kept.
            if (StringUtils.isEmpty(persistedFailoverGroup.getSrmTargetKey())) {
                // A random UUID string is used as the key, for example of the form
                // "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".
                String srmTargetKey = UUID.randomUUID().toString();
                logger.debug("Generated SrmTargetKey " + srmTargetKey + " for failover group " + psg.getName());
                persistedFailoverGroup.setSrmTargetKey(srmTargetKey);
            }
            findOrCreateServiceGroupID(sg, psg);
        } else if (sg.getClass().equals(GenericServiceGroup.class) ||
                sg.getClass().getName().startsWith("com.pelvemex.svg.model.GenericServiceGroup$$EnhancerByMockitoWithCGLIB")) {
            // A generic group whose non-blank ID is already cached is rejected with
            // IllegalArgumentException, not ServiceGroupException.
            GenericServiceGroup genericServiceGroup = (GenericServiceGroup) sg;
            psg = createAndAdaptToPersistedGenericServiceGroup(genericServiceGroup);
        }

        // Any ServiceGroup type matched by neither branch leaves psg null and is rejected here.
        if (psg == null) {
            throw new ServiceGroupException("Unrecognized service group object: " + sg.toString());
        }

        // The ID is settled before the write, so the persisted record and the cache key always
        // carry the final ID.
        findOrCreateServiceGroupID(sg, psg);

        try {
            // The object returned by the write is what gets cached, not the local psg. The method
            // still returns psg.getId(), which is the same ID set above.
            PersistedServiceGroup newPsg = (PersistedServiceGroup) persistence.write(PersistedServiceGroup.class, psg);
            synchronized (cacheLock) {
                //we use newPsg here because that's the result of persisting, it should be identical to what in psg,
                serviceGroupMap.put(newPsg.getId(), newPsg);
            }
            logger.info("ServiceGroupPersistence: successfully created service group " + newPsg.getId() + ": "
                            + psg.toString());
            dispatchUpdateNotify();
        } catch (IOException e) {
            logException("ServiceGroupPersistence create failed.", e);
            throw new ServiceGroupException("Failed to create: " + sg.toString());
        }

        timer.stop();
        logger.debug(timer.toString());
        return psg.getId();
    }

    /**
     * only GenericServiceGroup uses this method at the moment.
     * We could change to other SG implementation later if necessary.
     *
     * @param genericServiceGroup
     * @return
     */
    private PersistedGenericServiceGroup createAndAdaptToPersistedGenericServiceGroup(GenericServiceGroup genericServiceGroup) {
        // Only an ID that is present in the cache blocks creation. A blank ID passes, and
        // findOrCreateServiceGroupID generates one later.
        String svgId = genericServiceGroup.getId();

        if (!StringUtils.isBlank(svgId)) {
            PersistedServiceGroup e;
            synchronized (cacheLock) {
                e = serviceGroupMap.get(svgId);
            }
            if (e != null) {
                throw new IllegalArgumentException("Service group ID already exists, please use" +
                                " updateAndAdaptToPersistedGenericServiceGroup method instead.");
            }
        }

        return newPersistedGenericServiceGroup(genericServiceGroup);
    }

    private PersistedGenericServiceGroup updateAndAdaptToPersistedGenericServiceGroup(GenericServiceGroup
                                                                                                      genericServiceGroup) {
        // newPersistedGenericServiceGroup builds a fresh record from the domain object. The
        // sync-repl state, create time and ID are therefore copied from the cached record so an
        // update does not lose them.
        String svgId = genericServiceGroup.getId();

        if (!StringUtils.isBlank(svgId)) {
            Date createTime;
            PersistedSyncReplConfigState state;
            synchronized (cacheLock) {
                PersistedGenericServiceGroup existing = (PersistedGenericServiceGroup) serviceGroupMap.get(svgId);

                if (existing == null) {
                    throw new IllegalArgumentException("Service Group ID" + svgId + " doesn't exist. If you are trying" +
                                    " to create a new service group please use createAndAdaptToPersistedGenericServiceGroup method instead.");
                }
                // The cached state and create time are captured under the lock. The new record is
                // built after the lock is released.
                state = getExistingState(existing);

                createTime = existing.getCreateTime();
            }

            PersistedGenericServiceGroup psg = newPersistedGenericServiceGroup(genericServiceGroup);
            // When the existing group has no SYNC_REPL config, state is null and the new record
            // keeps whatever state its own conversion produced.
            if (state != null) {
                setPersistedSyncReplState(psg, state);
            }
            psg.setCreateTime(createTime);
            psg.setId(svgId);
            return psg;
        }

        throw new IllegalArgumentException("Service group ID is empty. If you want to create a new service group" +
                        " please use createAndAdaptToPersistedGenericServiceGroup method.");
    }

    private void setPersistedSyncReplState(PersistedGenericServiceGroup psg, PersistedSyncReplConfigState state) {
        // Every SYNC_REPL capability with a config receives the same state object. Other
        // capability types are skipped.
        List<PersistedCapability> capabilities = psg.getCapabilities();

        for (PersistedCapability capability : capabilities) {
            if (!capability.getType().equals(ServiceGroupCapabilityType.SYNC_REPL)) {
                continue;
            }

            PersistedSyncReplConfig config = (PersistedSyncReplConfig) capability.getConfig();

            if (config != null) {
                config.setState(state);
            } else {
                logger.warn("Trying to set a PersistedSyncReplState on a sync repl service group without SyncRepl " +
                                "config : " + psg);
            }
        }
    }

    /**
     * The state of the first SYNC_REPL capability that has a config is returned. Config-less
     * SYNC_REPL entries are logged and skipped, and null means none was found.
     */
    private PersistedSyncReplConfigState getExistingState(PersistedGenericServiceGroup existing) {
        List<PersistedCapability> capabilities = existing.getCapabilities();
        for (PersistedCapability capability : capabilities) {
            if (!capability.getType().equals(ServiceGroupCapabilityType.SYNC_REPL)) {
                continue;
            }

            PersistedSyncReplConfig config = (PersistedSyncReplConfig) capability.getConfig();

            if (config != null) {
                return config.getState();
            } else {
                logger.warn ("Trying to update a sync repl service group without persisted state : " + existing);
            }
        }
        return null;
    }

    private PersistedGenericServiceGroup newPersistedGenericServiceGroup(GenericServiceGroup genericServiceGroup) {
        // Capabilities are converted in the order getAllCapabilities returns them. A type with no
        // config adds a null entry, because adaptToPersistedCapability returns null for it.
        List<PersistedCapability> persistedCapabilities = new ArrayList<>();
        populatePersistedCapabilityList(persistedCapabilities, genericServiceGroup);

        ServiceGroupRules.ServiceGroupMembershipManagerType ruleType = genericServiceGroup.getMembershipManager()
                        .getType();
        // The rule object depends on the membership type: STATIC stores none, SUBMOUNT_BASED
        // stores its submount.
        PersistedServiceGroupRule persistedRule = createPersistedRule(ruleType, genericServiceGroup);

        return new PersistedGenericServiceGroup(
                        genericServiceGroup,
                        ruleType,
                        genericServiceGroup.getCapabilityManager().getType(),
                        persistedRule,
                        persistedCapabilities,
                        genericServiceGroup.getTag(),
                        getLastNameDescriptionModifedInfo(genericServiceGroup));
    }

    /**
     * The stored timestamp only moves when the name or description changes.
     */
    private long getLastNameDescriptionModifedInfo(GenericServiceGroup genericServiceGroup) {
        assert genericServiceGroup != null : "genericServiceGroup is null.";
        PersistedServiceGroup psg;
        synchronized (cacheLock) {
            psg = serviceGroupMap.get(genericServiceGroup.getId());
        }

        // Example: a cached group named "a" with timestamp 1000, updated with name "a" and the
        // same description, keeps 1000. Renaming it to "b" uses the current time instead. A group
        // not in the cache also gets the current time.
        long timestamp = System.currentTimeMillis();
        if (psg != null) {
            boolean hasChange = false;

            if (!StringUtils.equals(psg.getName(), genericServiceGroup.getName())) {
                hasChange = true;
            }

            if (!StringUtils.equals(psg.getDescription(), genericServiceGroup.getDescription())) {
                hasChange = true;
            }

            if (!hasChange) {
                timestamp = psg.getLastNameDescriptionChangeTimestamp();
            }
        }

        return timestamp;
    }

    private PersistedServiceGroupRule createPersistedRule(ServiceGroupRules.ServiceGroupMembershipManagerType ruleType, GenericServiceGroup
                    genericServiceGroup) {
        // Any membership type other than these two names throws. A new type needs its own case
        // here before it can be persisted.
        switch (ruleType.name()) {
            case "STATIC":
                return null;
            case "SUBMOUNT_BASED":
                SubmountBasedRule rule = (SubmountBasedRule)genericServiceGroup.getMembershipManager()
                        .getServiceGroupRules();
                return new PersistedSubmountBasedRule(rule.getSubmount());
            default:
                throw new IllegalArgumentException("Unrecognized enum: " + ruleType.name());
        }
    }

    /**
     * Used by createServiceGroup on the record that is about to be written, so the ID chosen here
     * becomes the persisted ID.
     */
    private void findOrCreateServiceGroupID(ServiceGroup sg, PersistedServiceGroup psg) throws ServiceGroupException {
        //
        // The service group can come with an ID from the client, such as the
        // replication frontend. If it does not, the backend will assign it an
        // ID.
        //
        if (StringUtils.isNotBlank(sg.getId())) {
            PersistedServiceGroup existingPsg;
            synchronized (cacheLock) {
                existingPsg = serviceGroupMap.get(sg.getId());
            }
            // A client ID may reuse the ID of a soft-deleted record, which the write then
            // overwrites. A live record with that ID blocks creation.
            if (existingPsg != null && !existingPsg.isSoftDeleted()) {
                throw new ServiceGroupException("Service group create failed." +
                                " Found an existing service group with ID '" + sg.getId() + "' while trying to" +
                                " create: " + sg.toString());
            }

            // The format check runs after the duplicate check, so a duplicate live ID is reported
            // even if its format is also wrong.
            if (!isValidServiceGroupUuid(sg.getId())) {
                throw new ServiceGroupException("Failed to create service" +
                                " group using incorrect Pelvemex Uuid format: UUID=" + sg.getId() + " SG =" + sg.toString());
            }

            psg.setId(sg.getId());
        } else {
            try {
                // A failure to build an ID, for example when the filesystem UUID cannot be
                // fetched, surfaces as ServiceGroupException.
                psg.setId(buildServiceGroupPelvemexUuid());
            } catch (PelvemexException e) {
                logException("ServiceGroupPersistence create failed.", e);
                throw new ServiceGroupException("Failed to create: " + sg.toString());
            }
        }
    }

    /**
     * Adds a persisted capability for each capability of the given service group.
     *
     * @param persistedCapabilities
     * @param genericServiceGroup
     */
    private void populatePersistedCapabilityList(List<PersistedCapability> persistedCapabilities,
                                                 GenericServiceGroup genericServiceGroup) {
        // Each capability type adds one entry, so the persisted list has the same length and order
        // as getAllCapabilities.
        List<ServiceGroupCapabilityType> types = genericServiceGroup.getAllCapabilities();
        for (ServiceGroupCapabilityType type : types) {
            ServiceGroupCapabilityConfig config = genericServiceGroup.getCapability(type);
            PersistedCapability persistedCapability = adaptToPersistedCapability(config);
            persistedCapabilities.add(persistedCapability);
        }
    }

    /**
     * @param config The service group capability config
     * @return Adapts the service group capability config to persisted capability
     */
    private PersistedCapability adaptToPersistedCapability(ServiceGroupCapabilityConfig config) {
        // The switch uses the enum name, so every capability type needs a matching string case. An
        // unknown type throws, and a null config yields null.
        if (config != null) {
            switch (config.getType().name()) {
                case "REPLICATION":
                    ReplCapabilityConfig replCapabilityConfig = (ReplCapabilityConfig) config.getConfig();
                    PersistedReplConfig persistedReplConfig = new PersistedReplConfig(replCapabilityConfig.getType(), replCapabilityConfig.isSource(),
                            replCapabilityConfig.getReplicationPathId(), replCapabilityConfig.getAlertThresholdMinutes(),
                            replCapabilityConfig.isReplicateParentsRequested(), replCapabilityConfig.isDisabled());
                    return new PersistedCapability(ServiceGroupCapabilityType.REPLICATION, persistedReplConfig);
                case "SNAPSHOT":
                    SnapshotScheduleConfig snapshotScheduleConfig = (SnapshotScheduleConfig) config.getConfig();
                    PersistedSnapshotScheduleConfig persistedSnapshotScheduleConfig = Adapter.adaptToPersistedSnapshotScheduleConfig(snapshotScheduleConfig);
                    return new PersistedCapability(ServiceGroupCapabilityType.SNAPSHOT, persistedSnapshotScheduleConfig);
                case "SRM":
                    // SRM is the one case that casts the capability config object itself, rather
                    // than the result of getConfig().
                    SrmCapabilityConfig srmCapabilityConfig = (SrmCapabilityConfig) config;
                    PersistedSrmConfig persistedSrmConfig = new PersistedSrmConfig(
                            srmCapabilityConfig.getSourceSubdir(),
                            srmCapabilityConfig.getDestSubdir(),
                            srmCapabilityConfig.getLiveDestSubdir(),
                            srmCapabilityConfig.getState(),
                            srmCapabilityConfig.getReplConfigLagThresholdMin(),
                            srmCapabilityConfig.isReplConfigDisabled(),
                            srmCapabilityConfig.isReplConfigDisabled(),
                            srmCapabilityConfig.getReplLinkId(),
                            srmCapabilityConfig.getSrmTargetKey(),
                            srmCapabilityConfig.getLocalFilesystemUuid(),
                            srmCapabilityConfig.getLatestStatsId(),
                            srmCapabilityConfig.getSyncOnceInvokedTimeMs(),
                            srmCapabilityConfig.getPeerFilesystemUuids(),
                            srmCapabilityConfig.isHfsEnabled()
                    );
                    return new PersistedCapability(ServiceGroupCapabilityType.SRM, persistedSrmConfig);
                case "SYNC_REPL":
                    SyncReplConfig syncReplConfig = (SyncReplConfig) config.getConfig();
                    PersistedSyncReplConfig persistedSyncReplConfig = new PersistedSyncReplConfig(
                            syncReplConfig.getSyncReplId(),
                            Adapter.adaptToPersistedSyncReplVmStoreInfo(syncReplConfig.getThisVmStoreInfo()),
                            Adapter.adaptToPersistedSyncReplVmStoreInfos(syncReplConfig.getOtherVmStoresInfo()),
                            Adapter.adaptToPersistedIpConfig(syncReplConfig.getClusterIpConfig()),
                            Adapter.adaptToPersistedQuorumServerInfo(syncReplConfig.getQuorumServerInfo()),
                            syncReplConfig.getLastUpdatedTimestamp(),
                            syncReplConfig.getDatastoreUuidFromFs(),
                            new PersistedSyncReplAlertThreshold(syncReplConfig.getAlertThreshold()
                                    .getSyncReplErrorAlertInitialDelayInSecs(),
                                    syncReplConfig.getAlertThreshold()
                                            .getSyncReplErrorAlertIntervalInSecs(),
                                    syncReplConfig.getAlertThreshold()
                                            .getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                                    syncReplConfig.getAlertThreshold()
                                            .getSyncReplOutOfSyncAlertIntervalInSecs(),
                                    syncReplConfig.getAlertThreshold().getLastUpdatedTimestamp()
                            ),
                            PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V2);
                    return new PersistedCapability(ServiceGroupCapabilityType.SYNC_REPL, persistedSyncReplConfig);
                case "QOS":
                    VirtualMachineQoSConfig qosConfig = (VirtualMachineQoSConfig) config.getConfig();
                    // Only the minimum and maximum normalized IOPS are copied. The last two
                    // constructor arguments are always null and false.
                    PersistedVirtualMachineQoSConfig persistedQosConfig = new PersistedVirtualMachineQoSConfig(
                            qosConfig.getMinNormalizedIops(),
                            qosConfig.getMaxNormalizedIops(),
                            null,
                            false
                    );
                    return new PersistedCapability(ServiceGroupCapabilityType.QOS, persistedQosConfig);
                case "QUOTA":
                    QuotaConfig quotaConfig = (QuotaConfig) config.getConfig();
                    PersistedQuotaAlertThreshold persistedAlertThreshold = new PersistedQuotaAlertThreshold(
                            quotaConfig.getAlertThreshold().getAlertThresholdsPercent(),
                            quotaConfig.getAlertThreshold().getAlertThresholdInitialDelayInSecs(),
                            quotaConfig.getAlertThreshold().getAlertThresholdIntervalInSecs(),
                            quotaConfig.getAlertThreshold().getLastUpdatedTimestamp()
                    );

                    // The quota error stays null when the config carries none. Otherwise each
                    // field is copied one by one.
                    PersistedQuotaError persistedQuotaError = null;
                    QuotaError quotaError = quotaConfig.getQuotaError();
                    if (quotaError != null) {
                        persistedQuotaError = new PersistedQuotaError();
                        persistedQuotaError.setErrorCode(quotaError.getErrorCode());
                        persistedQuotaError.setErrorDescription(quotaError.getErrorDescription());
                        persistedQuotaError.setErrorName(quotaError.getErrorName());
                        persistedQuotaError.setErrorText(quotaError.getErrorText());
                        persistedQuotaError.setThresholdPercentExceeded(quotaError.getThresholdPercentExceeded());
                        persistedQuotaError.setActualUsagePercent(quotaError.getActualUsagePercent());
                        persistedQuotaError.setInitialTimestamp(quotaError.getInitialTimestamp());
                        persistedQuotaError.setLastUpdatedTimestamp(quotaError.getLastUpdatedTimestamp());
                    }
                    PersistedQuotaConfig persistedQuotaConfig = new PersistedQuotaConfig(
                            quotaConfig.getLimitGiB(),
                            quotaConfig.getQuotaType(),
                            quotaConfig.getQuotaSpaceAccountingMode(),
                            persistedAlertThreshold,
                            persistedQuotaError,
                            quotaConfig.getLastUpdatedTimestamp()
                    );
                    return new PersistedCapability(ServiceGroupCapabilityType.QUOTA, persistedQuotaConfig);
                default:
                    throw new IllegalArgumentException("Unrecognized enum type: " + config.getType().name());
            }
        }

        return null;
    }

    @Override
    public void updateServiceGroup(String groupId, String name, String description,
                                   String destSubdir, int alertLagThreshold, String replLinkId, boolean hfsEnabled)
                    throws ServiceGroupException
    {
        // The whole update runs under cacheLock, including the persistence write, so concurrent
        // updates to this cache run one at a time.
        synchronized (cacheLock) {
            logger.debug("ServiceGroupPersistence: Updating user visible service group metadata for group " + groupId);
            PersistedServiceGroup psg = serviceGroupMap.get(groupId);
            if (psg == null) {
                throw new ServiceGroupException("Unable to find a persisted service group '" + groupId + "' to update.");
            }

            // Changes are made on a clone, so the cached record is left unchanged if the write
            // fails.
            PersistedServiceGroup psgCopy = (PersistedServiceGroup) psg.clone();

            // A blank name leaves the current name in place, while any non-null description,
            // including an empty one, replaces it.
            if (StringUtils.isNotBlank(name)) {
                psgCopy.setName(name);
            }

            if (description != null) {
                psgCopy.setDescription(description);
            }

            // The failover-only fields are applied only when the copy's class passes the
            // PersistedFailoverGroup check. A non-positive lag threshold or a blank subdir or link
            // ID leaves those fields unchanged.
            if (psgCopy.getClass().isAssignableFrom(PersistedFailoverGroup.class)) {
                // SrmConfig exclusive operations
                if (alertLagThreshold > 0) {
                    ((PersistedFailoverGroup) psgCopy).setReplConfigLagThresholdMin(alertLagThreshold);
                }

                if (StringUtils.isNotBlank(destSubdir)) {
                    ((PersistedFailoverGroup) psgCopy).setDestSubdir(destSubdir);
                }

                if (StringUtils.isNotBlank(replLinkId)) {
                    ((PersistedFailoverGroup) psgCopy).setReplLinkId(replLinkId);
                }

                // hfsEnabled is always applied, unlike the other properties.
                ((PersistedFailoverGroup) psgCopy).setHfsEnabled(hfsEnabled);
            }

            // When nothing changed there is no write, no log entry and no notification.
            if (psgCopy.equals(psg)) {
                return;
            }

            try {
                // The cache holds the written copy, while the log entry records the previous state
                // from psg.
                PersistedServiceGroup newPsg = (PersistedServiceGroup) persistence.write(PersistedServiceGroup.class, psgCopy);
                serviceGroupMap.put(newPsg.getId(), newPsg);
                Log.log(Log.Message.SERVICE_GROUP_PROPERTIES_CHANGED_DEBUG, new Object[]{newPsg.getId(), psg.toString()});

                dispatchUpdateNotify();
            } catch (IOException e) {
                logException("ServiceGroupPersistence update failed.", e);
                throw new ServiceGroupException("Failed to update service group " + groupId);
            }

        }
    }

    /**
     * For generic service group we will use this new API to update instead of the old way.
     *
     * @param gsg
     * @throws ServiceGroupException
     */
    @Override
    public void updateGenericServiceGroup(GenericServiceGroup gsg) throws ServiceGroupException {
        // The lock is held only for lookups and the final cache put. The conversion and the
        // persistence write run outside it.
        PersistedServiceGroup psg;

        synchronized (cacheLock) {
            psg = serviceGroupMap.get(gsg.getId());
        }

        if (psg == null) {
            throw new ServiceGroupException("Unable to find a persisted service group '" + gsg.getId() + "' to update." +
                            " Please make sure this service group does exist.");
        } else if (!(psg instanceof PersistedGenericServiceGroup)){
            throw new ServiceGroupException("Unable to update non generic service group from the generic service group " +
                            "update API. Please make sure you are updating a compatible service group.");
        }
        // A fresh record is built that carries over the cached create time, sync-repl state and
        // ID.
        PersistedGenericServiceGroup pgsg = updateAndAdaptToPersistedGenericServiceGroup(gsg);

        try {
            logger.debug("Start persisting PersistedGenericServiceGroup:" + pgsg);
            PersistedGenericServiceGroup newPsg = (PersistedGenericServiceGroup) persistence.write(PersistedServiceGroup
                            .class, pgsg);
            logger.debug("Done persisting PersistedGenericServiceGroup:" + newPsg + " and putting this SG in cache.");

            synchronized (cacheLock) {
                //we use newPsg here because that's the result of persisting, it should be identical to what in psg,
                serviceGroupMap.put(newPsg.getId(), newPsg);
            }
            Log.log(Log.Message.SERVICE_GROUP_PROPERTIES_CHANGED_DEBUG, new Object[]{newPsg.getId(), newPsg.toString()});

            dispatchUpdateNotify();
        } catch (IOException e) {
            logException("ServiceGroupPersistence update failed.", e);
            // This path wraps the IOException itself, unlike the other update methods, which use a
            // message-only exception.
            throw new ServiceGroupException(e);
        }
    }

    /**
     * Update existing failover group properties.
     */
    @Override
    public void updateFailoverGroup(FailoverGroup fog) throws ServiceGroupException {
        // Properties from the incoming group are copied onto a clone of the cached record.
        // Identical results return without a write.
        synchronized (cacheLock) {
            logger.info("ServiceGroupPersistence SrmConfig update: " + fog.getId());

            PersistedServiceGroup psg = serviceGroupMap.get(fog.getId());
            if (psg == null) {
                throw new ServiceGroupException("Unable to find a persisted service group '" + fog.getId() + "' to update.");
            } else if (!psg.getClass().isAssignableFrom(PersistedFailoverGroup.class)) {
                throw new ServiceGroupException("Unable to update non srm config " +
                        "related service group from the current srm config update API.");
            }

            PersistedFailoverGroup psgCopy = (PersistedFailoverGroup) psg.clone();
            Adapter.updatePersistedFailoverGroupProperties(psgCopy, fog);

            if (psgCopy.equals(psg)) {
                return;
            }

            // Example: a cached state of one DRFailoverState value and an incoming different value
            // produce a log notice and a FAILOVER_GROUP_STATE_CHANGE event carrying the incoming
            // group. Equal states produce no event.
            DRFailoverState existingState = ((PersistedFailoverGroup) psg).getState();
            DRFailoverState incomingState = psgCopy.getState();
            if (incomingState != existingState) {
                logger.info("Service group " + psg.getId() + " is changing from state: " + existingState.name()
                        + " to state: " + incomingState.name());
                Log.log(Log.Message.FAILOVER_GROUP_STATE_CHANGED_NOTICE,
                        new Object[]{existingState.name(), incomingState.name()});
                // The event is published before the persistence write below.
                Event event = new Event(EventType.FAILOVER_GROUP_STATE_CHANGE, fog);
                EventService.getInstance().publish(event);
            }

            try {
                // The cache entry is replaced only after a successful write.
                PersistedServiceGroup newPsg = (PersistedServiceGroup) persistence.write(PersistedServiceGroup.class, psgCopy);
                serviceGroupMap.put(newPsg.getId(), newPsg);
                Log.log(Log.Message.SERVICE_GROUP_PROPERTIES_CHANGED_DEBUG, new Object[]{newPsg.getId(), psg.toString()});

                dispatchUpdateNotify();
            } catch (IOException e) {
                logException("ServiceGroupPersistence update failed.", e);
                throw new ServiceGroupException("Failed to update service group " + fog.getId());
            }
        }

    }

    private void dispatchUpdateNotify() {
        // notifyAll must be called while holding the monitor, which is why it runs inside a
        // synchronized block. Waiters obtain this same object through
        // getServiceGroupUpdateMonitor.
        synchronized (svgUpdateMonitor) {
            try {
                svgUpdateMonitor.notifyAll();
            } catch (Exception t) {
                logException("ServiceGroupPersistence update monitor notify failed", t);
            }
        }
    }

    @Override
    public ServiceGroup deleteServiceGroup(String id) throws ServiceGroupException {
        return deleteServiceGroup(id, false);
    }

    /**
     * Soft deletion is a marking of PersistedServiceGroup in persistence and it won't be
     * removed from the serviceGroupMap here. The intended usage is to set an retention policy (i.e. # of days)
     * for that service group to stay in persistence and eventually be purged.
     *
     * Hard deletion is a complete removal of PersistedServiceGroup in persistence.
     *
     * @throws ServiceGroupException
     */
    @Override
    public ServiceGroup deleteServiceGroup(String id, boolean softDelete) throws ServiceGroupException {
        // Both modes write a marked clone. A hard delete then removes the cache entry, while a
        // soft delete caches the written copy marked as soft-deleted.
        synchronized (cacheLock) {
            logger.info("ServiceGroupPersistence delete: " + id + "; softDelete: " + softDelete);

            PersistedServiceGroup psg = serviceGroupMap.get(id);
            if (psg == null) {
                logger.debug("Unable to locate service group " + id + " to delete.");
                throw new ServiceGroupException("Unable to find a persisted service group '" + id + "' to delete." +
                                " Please make this service group does exist.");
            }

            // Cloning first leaves the cached record unmarked if the write throws.
            psg = (PersistedServiceGroup) psg.clone();
            if (softDelete) {
                psg.setSoftDeleted(true);
            } else {
                // A hard delete is expressed as a persisted record with its deleted byte set to 1.
                psg.setDeleted((byte)1);
            }

            try {
                logger.debug("ServiceGroupPersistence: attempting service group deletion for group " + id);
                PersistedServiceGroup deletedPsg = (PersistedServiceGroup) persistence.write(PersistedServiceGroup.class, psg);
                if (!softDelete) {
                    // Make sure to work on the cache map instead of what we get from DB.
                    serviceGroupMap.remove(id);
                } else {
                    // A soft-deleted record stays in the cache, so purgeSoftDeletedServiceGroups
                    // can find it later and findOrCreateServiceGroupID can accept its ID again.
                    serviceGroupMap.put(deletedPsg.getId(), deletedPsg);
                }

                dispatchUpdateNotify();

                logger.info("ServiceGroupPersistence: successfully deleted service group " + id + ": " + deletedPsg
                                .toString());
                // The caller receives the written record converted to a ServiceGroup.
                return Adapter.adaptToServiceGroup(deletedPsg);
            } catch (IOException e) {
                logException("ServiceGroupPersistence delete failed.", e);
                throw new ServiceGroupException("Failed to delete service group " + id);
            }
        }
    }

    /**
     * Validate for the following errors: - missing name
     *
     * @param sg
     * @throws ServiceGroupException
     */
    private void validateServiceGroupCreate(ServiceGroup sg) throws ServiceGroupException {
        /*
         * For now, we permit empty host groups.
         *
         * The calling controller should determine hosted virtual machines, and
         * guaranteeing uniqueness.
         */

        List<String> errors = new ArrayList<String>();

        // Name sanity check
        if (StringUtils.isBlank(sg.getName())) {
            // A name that is null, empty or only whitespace, such as "  ", fails validation.
            errors.add("service group name is invalid");
        }

        // Errors are gathered in a list and joined with "; " into one exception message.
        if (!errors.isEmpty()) {
            String errorList = StringUtils.join(errors, "; ");
            throw new ServiceGroupException("Unable to create service group.  Errors: " + errorList);
        }
    }

    /**
     * Support getting last stats id even if the failover group related stats
     * has been deleted or never created.
     */
    @Override
    public String getLatestReplStatsIdForGroup(String groupId) {
        // The stats list comes from the cache as clones. When it yields no ID, the group's own
        // latest stats ID is used, which covers stats that were already deleted.
        String statsId = null;

        List<ReplGroupStats> replGroupStatsList = getReplGroupStatsByGroup(groupId);
        if (CollectionUtils.isNotEmpty(replGroupStatsList)) {
            for (ReplGroupStats stat : replGroupStatsList) {
                String replGroupStatsId = stat.getStatsId();
                // IDs are compared as strings, not numbers. Example: "a9" beats "a10" because '9'
                // sorts after '1'.
                if (replGroupStatsId != null && (statsId == null || (replGroupStatsId.compareTo(statsId) > 0))) {
                    statsId = replGroupStatsId;
                }
            }
        }

        if (statsId == null) {
            ServiceGroup svg = getServiceGroup(groupId);
            // Only failover groups carry a stored latest stats ID. For other groups, or unknown
            // IDs, the result stays null.
            if (svg instanceof FailoverGroup) {
                statsId = ((FailoverGroup) svg).getLatestStatsId();
            }
        }

        return statsId;
    }

    /**
     * build the service group id from file system id, entity code and local
     * timestamp
     *
     * @return
     * @throws PelvemexException
     */
    public static String buildServiceGroupPelvemexUuid() throws PelvemexException {
        // The ID is built in three parts: filesystem UUID, then the service group entity code,
        // then the clock value in hex. isValidServiceGroupUuid splits a client ID at the entity
        // code to check the same layout.
        StringBuilder sb = new StringBuilder();
        sb.append(getFilesystemId());
        sb.append(Uuid.getEntityCodeInUuid(ManagedEntity.EntityTypeCode.SERVICE_GROUP));
        // System.nanoTime() supplies the distinguishing part, so two IDs built on the same
        // filesystem differ only by this value.
        String hexId = Uuid.long2HexadecimalLeftPadded(System.nanoTime(), SERVICE_GROUP_ID_LENGTH);
        sb.append(hexId);
        return sb.toString();
    }

    /**
     * Get the local file system uuid by calling super block service
     *
     * @return
     * @throws PelvemexException
     */
    private static String getFilesystemId() throws PelvemexException {
        // The UUID is fetched once and cached in the static field. setFilesystemId can preset or
        // replace it, in which case the superblock service is never called.
        if (localFilesystemId == null) {
            try {
                localFilesystemId = getSuperblockService().getFilesystemUUID();
            } catch (Exception ex) {
                // Any failure from the superblock call is reported as ExecFailedException, so
                // callers only handle PelvemexException.
                throw new ExecFailedException("Failed to get filesystem UUID: " + ex.toString());
            }
        }
        return localFilesystemId;
    }

    /**
     * check if the uuid is in the right format
     *
     * @param uuid
     * @return
     */
    protected boolean isValidServiceGroupUuid(String uuid) {
        // The ID is valid only if the entity code appears after some prefix, that prefix is
        // exactly 36 characters, and the rest parses as a hex long of at least 1.
        boolean isValid = false;
        if (StringUtils.isNotBlank(uuid)) {
            String entityCode = Uuid.getEntityCodeInUuid(ManagedEntity.EntityTypeCode.SERVICE_GROUP);
            int entityCodePos = uuid.indexOf(entityCode);

            // A position of 0 means nothing comes before the code, and -1 means the code is
            // absent. Both make the ID invalid.
            if (entityCodePos > 0) {
                String fileSystemId = uuid.substring(0, entityCodePos);
                if (fileSystemId.length() == FILE_SYSTEM_ID_LENGTH) {
                    // do more format check
                    String hexId = uuid.substring(entityCodePos + entityCode.length());
                    try {
                        // Example: a remainder of "00000000000000ff" parses to 255 and is valid. A
                        // remainder of all zeros gives 0 and is invalid. Non-hex text, or a value
                        // above 7fffffffffffffff, throws and is treated as invalid.
                        long timeId = Long.parseLong(hexId, 16);
                        if (timeId >= 1) {
                            isValid = true;
                        }
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }

        return isValid;
    }

    ///////////////////////////////////////////////////////
    //
    // Repl Group Stats Operations
    //
    ///////////////////////////////////////////////////////
    protected void cacheReplGroupStats() throws Exception {
        // Unlike cacheServiceGroups, this clears the map first, so it exactly mirrors what
        // persistence returns.
        synchronized (cacheLock) {
            replGroupStatsMap.clear();
            Map<String, Updatable> cacheMap = persistence.getPersistedObjectMapByType(ReplGroupStats.class);
            if (cacheMap != null && cacheMap.size() > 0) {
                for (Updatable u : cacheMap.values()) {
                    ReplGroupStats replVmStats = (ReplGroupStats) u;
                    replGroupStatsMap.put(replVmStats.getStatsId(), replVmStats);
                }
            }
        }

        // This line reads the map after the lock is released, only to log the count and IDs.
        String statsIds = (replGroupStatsMap.size() > 0) ? StringUtils.join(replGroupStatsMap.keySet(), ",") :
                "No statsIds available";
        logger.info("ReplVmStats count: " + replGroupStatsMap.size() + ", ReplVmstats statsIds: " + statsIds);
    }

    /**
     * save the given repl vm stats locally
     */
    @Override
    public ReplGroupStats saveReplGroupStats(ReplGroupStats replGroupStats) throws ServiceGroupException {
        // Cached stats are keyed by stats ID, while an existing record is recognised by a
        // non-blank persistence ID.
        synchronized (cacheLock) {
            ReplGroupStats newReplVmStats;
            String statsId = replGroupStats.getStatsId();
            boolean isExistingStats = StringUtils.isNotBlank(replGroupStats.getId());
            // For a record that already exists, an equal cached copy means the write is skipped
            // and the cached instance is returned.
            if (isExistingStats) {
                // need to check if this is an update operation
                ReplGroupStats existingStats = replGroupStatsMap.get(statsId);
                // Leave right away if there is nothing new .
                if (replGroupStats.equals(existingStats)) {
                    return existingStats;
                }
            }

            try {
                // A failed write leaves the cache unchanged and is reported with the full
                // backtrace in the exception message.
                newReplVmStats = (ReplGroupStats) persistence.write(ReplGroupStats.class, replGroupStats);
            } catch (IOException e) {
                throw new ServiceGroupException("Unable to save repl group stats.  Exception: " + Log.backtrace(e));
            }

            // The written copy replaces any cached stats that have the same stats ID.
            replGroupStatsMap.put(statsId, newReplVmStats);
            logger.debug("Persisted ReplVmStats: " + replGroupStats.toString());

            return newReplVmStats;
        }
    }

    /*
     * delete the stats and return deleted instance
     */
    @Override
    public ReplGroupStats deleteReplGroupStats(String statsId) throws ServiceGroupException {
        // An unknown stats ID returns null without any write. Otherwise the stats are marked
        // deleted, written, moved to the deleted cache, and the owning failover group's latest
        // stats ID may be advanced.
        synchronized (cacheLock) {
            ReplGroupStats stats = replGroupStatsMap.get(statsId);
            if (stats != null) {
                // The deleted flag is set on the cached instance itself before the write.
                stats.setDeleted((byte)1);
                try {
                    stats = (ReplGroupStats) persistence.write(ReplGroupStats.class, stats);
                } catch (IOException e) {
                    throw new ServiceGroupException("Unable to delete repl group stats.  Exception: " + Log
                                    .backtrace(e));
                }
                replGroupStatsMap.remove(statsId);
                // The deleted cache keeps the written copy, so getCompletedReplGroupStats can
                // still find these stats.
                deletedGroupStatsMap.put(statsId, stats);

                //
                // Update the latest stats Id of the service group when it is
                // a failover group.
                //
                PersistedServiceGroup psg = serviceGroupMap.get(stats.getGroupId());
                // Only failover records carry a latest stats ID, so other group types are left
                // untouched.
                if (psg != null && psg.getClass().isAssignableFrom(PersistedFailoverGroup.class)) {
                    PersistedFailoverGroup fog = (PersistedFailoverGroup)psg;
                    String latestStatsId = fog.getLatestStatsId();
                    // Uses the same string ordering as getLatestReplStatsIdForGroup. Example: a
                    // stored "s05" is replaced by a deleted "s07", but not by "s03". A blank
                    // stored value is always replaced.
                    if (StringUtils.isBlank(latestStatsId) || (latestStatsId != null && latestStatsId.compareTo
                                    (statsId) < 0)) {
                        fog.setLatestStatsId(statsId);

                        try {
                            PersistedServiceGroup newPsg = (PersistedServiceGroup) persistence.write
                                            (PersistedServiceGroup.class, fog);
                            serviceGroupMap.put(newPsg.getId(), newPsg);
                            Log.log(Log.Message.SERVICE_GROUP_PROPERTIES_CHANGED_DEBUG,
                                    new Object[]{newPsg.getId(), psg.toString()});

                            dispatchUpdateNotify();
                        } catch (IOException e) {
                            // A failure to write the group is only logged. The stats deletion
                            // stands and the deleted stats are still returned.
                            logException("ServiceGroupPersistence update failed.", e);
                        }
                    }
                }

                return stats;
            }
            return null;
        }
    }

    /*
     * Find all the ReplGroupStats which has the same groupId as groupId
     */
    @Override
    public List<ReplGroupStats> getReplGroupStatsByGroup(String groupId) {
        synchronized (cacheLock) {
            List<ReplGroupStats> stats = new ArrayList<ReplGroupStats>();
            for (ReplGroupStats stat : replGroupStatsMap.values()) {
                // A stats entry with a null group ID would throw here, because equals is called on
                // the stored value.
                if (stat.getGroupId().equals(groupId)) {
                    stats.add(stat);
                }
            }
            // Clones are returned so callers cannot change the cached stats.
            return Adapter.cloneReplGroupStats(stats);
        }
    }

    /**
     * Gets ReplGroupStats for the given stats id
     */
    @Override
    public ReplGroupStats getReplGroupStats(String statsId) {
        synchronized (cacheLock) {
            // A copy is handed out, so changes by the caller reach the cache only through
            // saveReplGroupStats.
            ReplGroupStats stat = replGroupStatsMap.get(statsId);
            if (stat != null) {
                // return a copy so that the cached instance is not shared
                return (ReplGroupStats) stat.clone();
            }
            return null;
        }
    }

    /**
     * Gets the deleted ReplGroupStats for the given stats id
     */
    @Override
    public ReplGroupStats getCompletedReplGroupStats(String statsId) {
        synchronized (cacheLock) {
            // Only stats deleted through deleteReplGroupStats since construction, and not yet
            // evicted from the 3000-entry cache, are found here.
            ReplGroupStats stat = deletedGroupStatsMap.get(statsId);
            if (stat != null) {
                return (ReplGroupStats)stat.clone();
            }
            return null;
        }
    }

    /**
     * Returns a list of all the ReplGroupStats currently known.
     */
    @Override
    public Collection<ReplGroupStats> getReplGroupStats() {
        synchronized (cacheLock) {
            // A new list of clones is built, so the caller never sees the live map values.
            Collection<ReplGroupStats> stats = new ArrayList<>();
            Collection<ReplGroupStats> groupStatsList = replGroupStatsMap.values();
            if (CollectionUtils.isNotEmpty(groupStatsList)) {
                for (ReplGroupStats stat : groupStatsList) {
                    stats.add((ReplGroupStats) stat.clone());
                }
            }

            return stats;
        }
    }

    /**
     * Updates the persisted sync repl state and datastore uuid of the given service group.
     */
    @Override
    public void setSyncReplConfigState(String svgId, SyncReplConfigState fsState) throws ServiceGroupException {
        // Only generic groups with a SYNC_REPL config are updated. Other groups pass through
        // silently after the existence check.
        synchronized (cacheLock) {
            PersistedServiceGroup psg = serviceGroupMap.get(svgId);
            if (psg == null) {
                logger.debug("Unable to locate service group " + svgId + " to update.");
                throw new ServiceGroupException("Unable to find a persisted service group '" + svgId + "' to update.");
            }

            if (psg instanceof PersistedGenericServiceGroup) {
                PersistedGenericServiceGroup gsg = (PersistedGenericServiceGroup) psg;
                List<PersistedCapability> capabilities = gsg.getCapabilities();
                for (PersistedCapability capability : capabilities) {
                    // The break statements leave only the switch, not the loop, so later SYNC_REPL
                    // entries are still visited.
                    switch (capability.getType().name()) {
                        case "SYNC_REPL":
                            if (capability.getConfig() != null) {
                                PersistedSyncReplConfig pConfig = (PersistedSyncReplConfig) capability.getConfig();
                                if (pConfig != null) {
                                    PersistedSyncReplConfigState currentState = adaptPersistedSyncReplConfig(fsState);
                                    // When both the state and the datastore UUID already match,
                                    // the entry is skipped without a write.
                                    if (currentState.equals(pConfig.getState())
                                            && StringUtils.equals(pConfig.getDatastoreUuidFromFs(), fsState
                                                .getDatastoreUuidFromFs())) {
                                        break;
                                    }
                                    // The cached config object is changed in place before the
                                    // write, so the cache already holds the new values even if the
                                    // write then throws.
                                    pConfig.setState(currentState);
                                    pConfig.setDatastoreUuidFromFs(fsState.getDatastoreUuidFromFs());
                                    try {
                                        PersistedServiceGroup newPsg = (PersistedServiceGroup) persistence
                                                        .write(PersistedServiceGroup.class, psg);
                                        serviceGroupMap.put(newPsg.getId(), newPsg);
                                        logger.debug(
                                                        "ServiceGroupPersistence: successfully update sync repl state" +
                                                                        " of service group "
                                                                        + newPsg.getId() + ": " + psg.toString());
                                        dispatchUpdateNotify();
                                    } catch (IOException e) {
                                        logException("ServiceGroupPersistence update failed.", e);
                                        throw new ServiceGroupException("Failed to update: " + gsg.toString());
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * The Date of the last update is stored as epoch milliseconds. A null state or a null error
     * fails the asserts when assertions are enabled.
     */
    PersistedSyncReplConfigState adaptPersistedSyncReplConfig(SyncReplConfigState state) {
        assert state != null : "state is null";
        PersistedSyncReplConfigState pstate = new PersistedSyncReplConfigState();
        pstate.setState(state.getState());
        pstate.setTimestamp(state.getLastUpdatedTime().getTime());
        pstate.setPrimary(state.getIsPrimary());
        pstate.setPersistedSyncReplError(adaptPersistedSyncReplError(state.getError()));
        return pstate;
    }

    /**
     * Field-by-field copy. Note that the detailed description is read through
     * getErrorDetailedDescription.
     */
    PersistedSyncReplError adaptPersistedSyncReplError(SyncReplError error) {
        assert error != null : "error is null";
        PersistedSyncReplError perror = new PersistedSyncReplError();
        perror.setErrorCode(error.getErrorCode());
        perror.setErrorName(error.getErrorName());
        perror.setErrorShortDescription(error.getErrorShortDescription());
        perror.setErrorDetailDescription(error.getErrorDetailedDescription());
        perror.setErrorText(error.getErrorText());
        return perror;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> purgeSoftDeletedServiceGroups(Date daysAgoRecordRetention) throws ServiceGroupException {
        // Candidates are collected first and deleted in a second pass, because deleteServiceGroup
        // removes entries from the same map being iterated.
        List<String> svgIdsForPurging = new ArrayList<>();
        synchronized (cacheLock) {
            Collection<PersistedServiceGroup> psvgs = serviceGroupMap.values();
            if (CollectionUtils.isNotEmpty(psvgs)) {
                for (PersistedServiceGroup psvg : psvgs) {
                    // A soft-deleted record qualifies when its update time is at or before the
                    // cutoff. Example: with the cutoff at time 5000, records updated at 4000 or
                    // 5000 are purged, and one updated at 5001 is kept.
                    if (psvg.isSoftDeleted() && (psvg.getUpdateTime().getTime() <= daysAgoRecordRetention.getTime())) {
                        svgIdsForPurging.add(psvg.getId());
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(svgIdsForPurging)) {
                logger.debug("Trying to purge service groups: " + svgIdsForPurging);
                List<String> failedIds = new ArrayList<>();
                // Each ID is hard-deleted on its own. Failures are collected instead of stopping
                // the loop, so the remaining groups are still attempted.
                for (String id : svgIdsForPurging) {
                    try {
                        deleteServiceGroup(id, false);
                    } catch (Exception e) {
                        failedIds.add(id);
                    }
                }

                // If any deletion failed, the method throws after the loop and lists only the
                // failed IDs, even though the rest were already removed.
                if (CollectionUtils.isNotEmpty(failedIds)) {
                    throw new ServiceGroupException("Failed to purge the following service groups: " + failedIds);
                }
            }
        }
        // On success, every ID that was selected for purging is returned.
        return svgIdsForPurging;
    }
}
