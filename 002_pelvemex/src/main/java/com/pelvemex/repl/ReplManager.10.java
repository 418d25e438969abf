package com.pelvemex.repl;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.VirtualMachine;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    public static enum ReplVmConfigurationType {
        OUTGOING,
        INCOMING,
        ONESHOT_ALL,
        ONESHOT_OUTGOING,
        ONESHOT_INCOMING,
        CLOUD_RESTORE_INCOMING,
    }

    /**
     * Upper bound checked in checkOutgoingVmConfigLimit for non-cloud outgoing configs per VM.
     */
    public static final int MAX_OUTGOING_REPLICATION_PER_VM;

    /**
     * Upper bound checked in checkOutgoingVmConfigLimit for cloud outgoing configs per VM.
     */
    public static final int MAX_OUTGOING_CLOUD_REPLICATION_PER_VM;

    protected static PelvemexDebugLogger tLogger;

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

}
