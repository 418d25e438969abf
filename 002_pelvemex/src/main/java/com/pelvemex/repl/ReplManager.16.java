package com.pelvemex.repl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplGetStatsInfo;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.ReplGetStatsInfo;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.common.CommonReplGetStatsInfo;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Keeps the migration link and outgoing migration config caches under cacheLock. Public readers
 * get clones, except findMigrationLink.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {
    protected static final long MIGRATION_CONFIG_RETENTION_TIME_IN_MIN;
    protected static PelvemexDebugLogger tLogger;

    // 'cacheLock' guards the migration link and migration configuration caches.
    protected final Object cacheLock = new Object();

    protected Map<String, ReplLink> migrationLinks = new HashMap<String, ReplLink>();
    /**
     * Keyed first by vCenter instance UUID, then by Pelvemex UUID, as addMigrationVmConfig builds
     * it. Guarded by cacheLock.
     */
    protected Map<String, Map<String, ReplVmConfiguration>> outgoingMigrationVmConfigs = new HashMap<String, Map<String, ReplVmConfiguration>>();

    /**
     * While this is false, getMigrationLinks reloads the link cache before reading it.
     */
    AtomicBoolean replLinkCacheReady = new AtomicBoolean();

    public enum ReplVmConfigurationType {
        OUTGOING,
        INCOMING,
        ONESHOT_ALL,
        ONESHOT_OUTGOING,
        ONESHOT_INCOMING,
        CLOUD_RESTORE_INCOMING,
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
            List<ReplLink> unmodifiableList = Collections.unmodifiableList(result);
            return unmodifiableList;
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

}
