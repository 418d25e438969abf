package com.pelvemex.repl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.ipc.generated.ReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.repl.common.CommonReplGetStatusOnly;
import com.pelvemex.repl.common.CommonReplListVmConfigsInfo;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    protected static PelvemexDebugLogger tLogger;

    /**
     *  Protects access to any of the cached map, col, etc. below.
     */
    protected final Object cacheLock = new Object();

    /**
     *  Will be non-null in a test to synchronize with a point in the loop, before calling pushReplVmConfig().
     */
    @VisibleForTesting
    Object testSyncVmReplConfigBeforePushLock;

    // IMPORTANT: cacheLock must be held whenever any of the following
    // is accessed.
    /**
     *  Current set of all ReplVmConfiguration objects that are outgoing
     *  Note: This does not contain replication configurations for migration VMs
     */
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();

    /**
     * Incoming replication
     */
    protected Map<String, ReplVmConfiguration> incomingReplVmConfigs = new HashMap<>();

    protected Multimap<String, ReplVmConfiguration> incomingCloudRestoreVmConfigs = HashMultimap.create();

    protected volatile int incomingReplVmConfigsCount;

    // One-shot replication configs.
    protected Map<String, ReplVmConfiguration> oneshotReplVmConfigs = new HashMap<>();

    /**
     *  Current set of all outgoing ReplVmConfiguration objects of migration VMs
     *  Note: This does not contain replication configurations for non-migration VMs.
     */
    protected Map<String, Map<String, ReplVmConfiguration>> outgoingMigrationVmConfigs = new HashMap<>();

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

}
