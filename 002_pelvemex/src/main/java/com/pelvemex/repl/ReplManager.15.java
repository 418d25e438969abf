package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.ipc.generated.ReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.common.CommonReplGetStatusOnly;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.synthetic.ReplSyntheticVmPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Manages replication configs and status for VMs, using data read from the filesystem replication
 * service.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    protected static PelvemexDebugLogger tLogger;

    protected static ReplManager instance;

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
        return Constants.getReplConfigBatchSize(500);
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
}
