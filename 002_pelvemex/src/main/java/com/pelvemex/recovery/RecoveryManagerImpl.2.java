package com.pelvemex.recovery;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements Base Recovery Manager
 */
public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {

    /**
     * Set once, after the first reconcile pass that gets past the readiness check.
     */
    protected AtomicBoolean initializedMemberReconciler = new AtomicBoolean();
    /**
     * Static, so one flag is shared by all instances. It is true while a reconcile pass is in
     * progress.
     */
    protected static AtomicBoolean failoverGroupTimerRunning;
    /**
     * Keeps the last successfully read filesystem UUID across passes.
     */
    protected String filesystemId = null;

    protected enum FailoverSnapshotName {

        /**
         * The display name is used as the snapshot name; CONFIGURE_FAILOVER_INIT names the
         * snapshot taken when a live VM joins a primary group.
         */
        MANUAL("Manual"), // Manual snapshots
        SYNC_ONCE("Sync-generated snapshot"),
        CONFIGURE_FAILOVER_INIT("Failover group initialization");

        private String displayName = "";

        private FailoverSnapshotName(final String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Timer task for a failover group
     */
    protected class FailoverGroupMemberTaskTimer extends TimerTask {

        private Collection<FailoverGroup> failoverGroups = null;
        protected Map<String, List<VirtualMachine>> groupToVmsToAddToPrimaryGroupMap = new HashMap<String, List<VirtualMachine>>();
        protected Map<String, List<VirtualMachine>> groupToVmsMapWithInconsistentSnapshotSchedule = new HashMap<String, List<VirtualMachine>>();
        protected Map<String, List<VirtualMachine>> groupToVmsWithInconsistentReplicationConfig = new HashMap<String, List<VirtualMachine>>();
        protected Map<String, List<ReplVmConfiguration>> groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap = new HashMap<String, List<ReplVmConfiguration>>();
        /**
         * Replaced on every pass with the latest incoming configs, keyed by pelvemexUuid.
         */
        protected Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = new HashMap<String, ReplVmConfiguration>();
        /**
         * One VM can have several outgoing configs, hence a multimap.
         */
        protected Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = HashMultimap.create();
        /**
         * Filled by the update steps with instance UUIDs whose changes need a warehouse refresh.
         */
        protected Set<String> vmInstanceIdsToRefresh = new HashSet<String>();

        @Override
        public void run() {
            reconcileFailoverGroupMembers();
        }

        // Failover group timer task
        protected synchronized void reconcileFailoverGroupMembers() {
            // Returning here skips the finally block, so the running flag is not set, the lock is
            // not taken, and the one-time incomplete-sync-job run waits for a pass that gets past
            // this check.
            if (!(getReplManager().isReady()&& Util.isRealstoreAcceptingFiles())) {
                return;
            }

            failoverGroupTimerRunning.set(true);
            Log.log(Log.Message.RECOVERY_MGR_RUNNING_RECONCILER_START);
            // Taken before the try, so the finally block unlocks only a lock that was acquired.
            // Steps that throw still release it.
            ServiceGroupManager.lock.lock();
            long startTime = System.currentTimeMillis();
            try {
                // Read the local filesystem Id.
                try {
                    // On failure the field keeps the value from the last successful read, or null
                    // if none. updateSourceGroupPeerFilesystemId later stamps that value on source
                    // groups.
                    filesystemId = getSuperblockService().getFilesystemUUID();
                } catch (Exception e) {
                    logDebugMessage("Unable to get the filesystem Id: " + Log.backtrace(e));
                }

                // Step 0: add missing normal secondary groups
                realTimeIncomingReplVmConfigByPelvemexUuidMap = getReplManager().fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys();
                // Missing secondary groups are created before the group list is read, so groups
                // created now take part in the rest of this pass.
                addMissingNormalSecondaryGroups();
                failoverGroups = getServiceGroupManager().getFailoverGroups();
                // Returning here still runs the finally block, which unlocks, refreshes the
                // warehouse and clears the running flag.
                if (CollectionUtils.isEmpty(failoverGroups)) {
                    failoverGroupTimerRunning.set(false);
                    return;
                }

                boolean foundFailoverPrimaryGroups = false;
                for(FailoverGroup fog : failoverGroups) {
                    if (fog.getState() == DRFailoverState.FailoverPrimary) {
                        foundFailoverPrimaryGroups = true;
                        break;
                    }
                }
                // Outgoing configs are fetched only when some group is FailoverPrimary. Otherwise
                // the map keeps whatever an earlier pass fetched.
                if(foundFailoverPrimaryGroups) {
                    // if we don't have any source groups to reconcile, we will not query outgoing replication configs.
                    realTimeOutgoingReplVmConfigByPelvemexUuidMap = getReplManager().fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();
                }

                // Step 1: remove VMs that no longer exist from normal secondary failover groups
                updatePeerFilesystemUuidsFromPeerReplConfigs();
                removeMissingFailoverNormalSecondaryVmsFromGroups();

                // Step 1 always runs. Step 2 needs the hypervisor, because removing primary
                // members relies on its VM list.
                if(getHypervisorMultiplexor().ready()) {
                    // Only run if hypervisor is ready, otherwise clean up cannot be accomplished reliably.
                    // Step 2: remove VMs that no longer exist from FAILOVERPRIMARY groups
                    removeMissingFailoverPrimaryVmsFromGroups();
                }

                // Reset every pass so VMs queued by an earlier pass are not added again. The
                // inconsistent schedule and repl config maps are cleared after they are handled
                // instead.
                groupToVmsToAddToPrimaryGroupMap = new HashMap<String, List<VirtualMachine>>();
                groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap = new HashMap<String, List<ReplVmConfiguration>>();

                // Step 3: add live VMs to failover primary groups
                addLiveVmsToFailoverPrimaryGroups();
                // Live VM changes go to the warehouse before synthetic VMs are handled. The
                // finally block refreshes again for the later steps.
                refreshAllVmChangesToWarehouse();

                // Step 4: add all synthetic vm replicas to service groups
                addSyntheticVmsToFailoverNormalSecondaryGroups();
                // Clean up empty failover normal secondary groups.
                cleanEmptyNormalSecondaryGroups();

                // A failure here is logged and does not abort the pass. It runs last so members
                // added this pass contribute their peer ids.
                try {
                    updateSourceGroupPeerFilesystemId();
                } catch (ServiceGroupException e) {
                    logDebugMessage("Exception updating source group peer filesystem Id: " + Log.backtrace(e));
                }
            } catch (Throwable t) {
                // Catch any exception so that the timer does not exit
                logger.error("Failed to complete VM membership reconciler: Exception" + Log.backtrace(t));
            } finally {

                // The first pass that gets past the readiness check runs the incomplete sync jobs,
                // even if that pass threw. This happens once per manager instance, before the lock
                // is released.
                if (!RecoveryManagerImpl.this.initializedMemberReconciler.get()) {
                    RecoveryManagerImpl.this.initializedMemberReconciler.set(true);
                    executeIncompleteSyncJobs();
                }

                refreshAllVmChangesToWarehouse();
                // Unlocked after the final refresh, so the refresh runs under the service group
                // lock.
                ServiceGroupManager.lock.unlock();
                failoverGroupTimerRunning.set(false);
                long elapsedTime = System.currentTimeMillis() - startTime;
                Log.log(Log.Message.RECOVERY_MGR_RUNNING_RECONCILER_END, elapsedTime);
            }
        }

        /**
         * Update failover group with list of peer filesystemIds. source groups: add peer fsid target groups: add peer fsid
         * @throws ServiceGroupException
         */
        private void updateSourceGroupPeerFilesystemId() throws ServiceGroupException {
            // Groups are read again because earlier steps may have created or deleted some.
            Collection<FailoverGroup> groups = getServiceGroupManager().getFailoverGroups();
            for (FailoverGroup fog : groups) {
                // Only FailoverNone and FailoverPrimary groups get local and peer filesystem ids.
                // Secondary groups get peer ids when synthetic VMs are added.
                if (fog.getState() == DRFailoverState.FailoverNone || fog.getState() == DRFailoverState.FailoverPrimary) {
                    // Update local filesystemId for source / target group
                    fog.setLocalFilesystemUuid(filesystemId);
                    Collection<ServiceGroupMember> members = fog.getAllMembers();
                    // Update peer filesystemIds.
                    for (ServiceGroupMember member : members) {
                        String pelvemexUuid = member.getId();
                        // HashMultimap.get returns an empty collection for an unknown key, never
                        // null.
                        Collection<ReplVmConfiguration> replVmConfigurations = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);
                        if (CollectionUtils.isNotEmpty(replVmConfigurations)) {
                            for (ReplVmConfiguration replVmConfiguration : replVmConfigurations) {
                                // Include valid replica targets only
                                if (ReplManager.isEnabledSrmReplConfig(replVmConfiguration)) {
                                    String peerFilesystemId = replVmConfiguration.getPeerFilesystemUUID();
                                    if (Strings.isNullOrEmpty(peerFilesystemId)) {
                                        // Not set yet, retried on a later run.
                                        continue;
                                    }
                                    fog.addPeerFilesystemUuid(peerFilesystemId);
                                    logger.debug("Failover group " + fog.getId() + " add peer filesystemId "
                                            + peerFilesystemId);
                                }
                            }
                        }
                    }
                    // Every matching group is saved on each pass, whether or not its ids changed.
                    getServiceGroupManager().updateFailoverGroup(fog);
                    debugPoint("updateSourceGroupPeerFilesystemId:updateFailoverGroup");
                }
            }
        }

        /**
         * This runs after synthetic VMs are added, so a group that just gained members is not
         * deleted. A failed delete is logged and tried again on the next pass.
         */
        private void cleanEmptyNormalSecondaryGroups() {
            Collection<FailoverGroup> groups = getServiceGroupManager().getFailoverGroups();
            for (FailoverGroup fog : groups) {
                if (fog.getState() != DRFailoverState.FailoverNormalSecondary) {
                    continue;
                }
                if (CollectionUtils.isEmpty(fog.getAllMembers())) {
                    try {
                        logDebugMessage("Deleting failover group " + fog.getId() + " because it does not contain any members.");
                        getServiceGroupManager().deleteServiceGroup(fog.getId());
                        debugPoint("cleanEmptyNormalSecondaryGroups:deleteServiceGroup");
                        logDebugMessage("Deleted failover group " + fog.getId());
                    } catch (InterruptedException | com.pelvemex.util.PelvemexException e) {
                        logDebugMessage("Unable to delete failover group " + fog.getId() + ". Exception: "
                                + Log.backtrace(e));
                    }
                }
            }
        }

        /**
         * Decides whether a replicated VM may join the given normal secondary group.
         */
        private boolean isSyntheticVmAllowedAsNormalSecondaryGroupMember(String groupId, String pelvemexUuid,
                String instanceUuid) {
            ReplVmConfiguration replVmConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);
            // The incoming repl config for this pelvemexUuid must name this group; otherwise the VM
            // is never accepted.
            if (!replConfigGroupIdMatchesFailoverGroupId(replVmConfig, groupId)) {
                return false;
            }
            final VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
            if (vm == null) {
                return true;
            }

            // Only a VM with LIVE files and the same pelvemexUuid is rejected
            if (vm.syntheticType().displayAsSynthetic() || !vm.getPelvemexUuid().equals(pelvemexUuid)) {
                return true;
            }

            logDebugMessage(String.format(
                    "Synthetic VM with LIVE files is not allowed as a normal secondary group member "
                            + "{groupId: %s, pelvemexUuid: %s, instanceUuid: %s}",
                    groupId, pelvemexUuid, instanceUuid));
            return false;
        }

        private void addSyntheticVmsToFailoverNormalSecondaryGroups() {

            // VMs are incoming replicated VMs.
            // Create a map of incoming group Ids and their VMs. The VMs will be added
            // to the group later (after all reading is complete).
            Collection<ReplVmConfiguration> incomingReplConfigs = realTimeIncomingReplVmConfigByPelvemexUuidMap.values();
            // Phase one only queues configs by group. Phase two makes the changes, so nothing is
            // added while the incoming map is still being read.
            if (CollectionUtils.isNotEmpty(incomingReplConfigs)) {
                for (ReplVmConfiguration replVmConfig : incomingReplConfigs) {
                    reconcileAddingSyntheticVmsToNormalSecondaryGroups(replVmConfig.getPelvemexUuid(),
                            replVmConfig.getVcenterInstanceUuid());
                }
            }
            // A failure on one VM is logged and the rest of the group is still processed.
            for (String groupId : groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap.keySet()) {
                List<ReplVmConfiguration> incomingReplConfigForGroups = groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap
                        .get(groupId);
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
                if (CollectionUtils.isNotEmpty(incomingReplConfigForGroups)) {
                    List<String> vmIds = new ArrayList<String>();
                    for (ReplVmConfiguration replVmConfig : incomingReplConfigForGroups) {
                        String pelvemexUuid = replVmConfig.getPelvemexUuid();
                        try {
                            // Add peer filesystemId to local group
                            group.addPeerFilesystemUuid(replVmConfig.getPeerFilesystemUUID());
                            addVmToFailoverGroupAndSave(group, pelvemexUuid, replVmConfig.getVcenterInstanceUuid());
                            debugPoint("addSyntheticVmsToFailoverNormalSecondaryGroups:addVmToFailoverGroupAndSave");
                            vmIds.add(pelvemexUuid);
                        } catch (Exception e) {
                            Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP_FAILED, pelvemexUuid, groupId,
                                    Log.backtrace(e));
                        }
                    }

                    // Logged even when no VM was added.
                    Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP,
                            Util.listToString(vmIds, "", 5), groupId);
                }
            }
        }

        private void addLiveVmsToFailoverPrimaryGroups() throws IOException {
            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachines();
            // With no VMs this returns before the inconsistent schedule and repl config maps are
            // handled, so their entries wait for a pass that sees VMs.
            if (CollectionUtils.isEmpty(vms)) {
                return;
            }

            // Do a first pass to populate the list of VirtualMachines to add to specific groups.
            for (VirtualMachine vm : vms) {
                reconcileAddingVmsToPrimaryGroups(vm);
            }

            // Add live VMs to service groups.
            for (String groupId : groupToVmsToAddToPrimaryGroupMap.keySet()) {
                List<VirtualMachine> vmsToAdd = groupToVmsToAddToPrimaryGroupMap.get(groupId);
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

                // A null group or a group not in FailoverPrimary is skipped. Its queued VMs are
                // dropped, since the map is rebuilt on the next pass.
                if (!isDRFailoverPrimaryGroup(group)) {
                    String groupState = group == null ? "null group" : group.getState().toString();
                    logger.error(String.format(
                            "Failed to add candiate live VMs to service group when it's not in a FailoverPrimary state: "
                                    + "{groupId: %s, groupState: %s}",
                            groupId, groupState));
                    continue;
                }

                // Get the snapshot job if it exists
                List<SnapshotJob> groupSnapshotJobs = getSnapshotManager().getJobsByTargetIdAndType(
                        new JobTarget(groupId, 4));

                if (CollectionUtils.isNotEmpty(vmsToAdd)) {
                    // Computed once per group and used for both retention values of each initial
                    // snapshot.
                    int retentionMinutes = getMinimumRetentionMinForGroup(groupId);
                    List<String> vmIds = new ArrayList<String>();
                    List<SnapshotCreateRequest> snapshotReqs = new ArrayList<SnapshotCreateRequest>();
                    for (VirtualMachine vm : vmsToAdd) {
                        try {
                            // Add and configure VM to the failover primary group
                            addAndConfigureLiveVmToPrimaryGroup(group, groupSnapshotJobs, vm);
                            debugPoint("addLiveVmsToFailoverPrimaryGroups:addAndConfigureLiveVmToPrimaryGroup");
                            vmIds.add(vm.getPelvemexUuid());

                            // Generate an initial snapshot for live, non-synthetic VMs
                            if (vm.syntheticType().isLiveNonSyntheticVm()) {
                                SnapshotCreateRequest createReq = new SnapshotCreateRequest(vm.uuid(),
                                        FailoverSnapshotName.CONFIGURE_FAILOVER_INIT.displayName,
                                        SnapshotConsistency.CRASH_CONSISTENT, retentionMinutes, retentionMinutes);
                                snapshotReqs.add(createReq);
                            }
                        } catch (Exception e) {
                            // Consume and continue and write to error log.
                            Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP_FAILED, vm.getPelvemexUuid(), groupId,
                                    Log.backtrace(e));
                        }
                    }
                    // Snapshot requests are sent as one batch per group, after every VM in the
                    // group has been tried.
                    if (CollectionUtils.isNotEmpty(snapshotReqs)) {
                        // Perform snapshots for VMs which has been added to the group.
                        performSnapshotRequests(snapshotReqs, groupId);
                    }
                    Log.log(Log.Message.RECOVERY_ADD_VM_TO_FAILOVER_GROUP,
                            Util.listToString(vmIds, "", 5), groupId);
                }
            }
            handleInconsistentSnapshotScheduleOrReplConfig();
        }

        private void handleInconsistentSnapshotScheduleOrReplConfig() throws IOException {
            // Both checks run unless the matching constant is set to true.
            boolean isHandleSnapshotScheduleCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.snapshotschedule.check.disabled", false);
            boolean isHandleReplConfigCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.replconfig.check.disabled", false);
            if (!isHandleSnapshotScheduleCheckDisabled) {
                handleInconsistentSnapshotSchedule();
            }
            if (!isHandleReplConfigCheckDisabled) {
                handleInconsistentReplicationConfig();
            }
        }

        /**
         * Handle VMs with inconsistent policy by updating their snapshot schedule with that of the group.
         */
        private void handleInconsistentSnapshotSchedule() throws IOException {
            for (String groupId : groupToVmsMapWithInconsistentSnapshotSchedule.keySet()) {
                List<VirtualMachine> vmToUpdate = groupToVmsMapWithInconsistentSnapshotSchedule.get(groupId);
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

                if (!isDRFailoverPrimaryGroup(group)) {
                    String groupState = group == null ? "null group" : group.getState().toString();
                    logger.error(String.format("Failed to handle live VMs with inconsistent schedule when it's not in "
                            + "a FailoverPrimary state: {groupId: %s, groupState: %s}", groupId, groupState));
                    continue;
                }

                // Get the snapshot job if it exists
                List<SnapshotJob> groupSnapshotJobs = getSnapshotManager().getJobsByTargetIdAndType(
                        new JobTarget(groupId, 4));

                if (CollectionUtils.isNotEmpty(vmToUpdate)) {
                    // Try to update snapshot schedule of each vm. Keep trying the rest of the vms even if one of
                    // the vms fails to update its snapshot schedule.
                    for (VirtualMachine vm : vmToUpdate) {
                        try {
                            // Update snapshot schedule of a VM which has a snapshot schedule inconsistent with
                            // that of the DR service group.
                            updateSnapshotSchedule(group, groupSnapshotJobs, vm, false);
                            // Queued only when the update succeeds. The warehouse refresh is
                            // deferred, so refreshWarehouse is false above.
                            vmInstanceIdsToRefresh.add(vm.uuid());
                        } catch (Exception e) {
                            // Consume and continue and write to error log.
                            logger.error("Failed to verify and update snapshot schedule for VM " + vm
                                    + " because this exception was thrown: " + Log.backtrace(e));
                        }
                    }
                }
            }
            // Cleared even for groups skipped above, so their VMs are not retried unless a later
            // pass flags them again.
            groupToVmsMapWithInconsistentSnapshotSchedule.clear();
        }

        /**
         * Handle VMs with inconsistent replication config by updating their repl config to that of the group.
         */
        private void handleInconsistentReplicationConfig() {
            for (String groupId : groupToVmsWithInconsistentReplicationConfig.keySet()) {
                List<VirtualMachine> vmToUpdate = groupToVmsWithInconsistentReplicationConfig.get(groupId);
                FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);

                if (!isDRFailoverPrimaryGroup(group)) {
                    String groupState = group == null ? "null group" : group.getState().toString();
                    logger.error(String.format("Failed to handle live VMs with inconsistent replication config when "
                            + "it's not in a FailoverPrimary state: {groupId: %s, groupState: %s}", groupId,
                            groupState));
                    continue;
                }

                if (CollectionUtils.isNotEmpty(vmToUpdate)) {
                    for (VirtualMachine vm : vmToUpdate) {
                        try {
                            // Update replication configuration of a VM which has a replication configuration
                            // inconsistent with that of the DR service group.
                            verifyAndUpdateReplConfig(group, vm);
                        } catch (Exception e) {
                            // Consume and continue and write to error log.
                            logger.error("Failed to verify and update inconsistent repl config for VM " + vm
                                    + " because this exception was thrown: " + Log.backtrace(e));
                        }
                    }
                }
            }
            groupToVmsWithInconsistentReplicationConfig.clear();
        }

        // Fix snapshot schedule inconsistency.
        private void updateSnapshotSchedule(FailoverGroup group, List<SnapshotJob> groupSnapshotJobs,
                VirtualMachine vm, boolean refreshWarehouse)
                        throws PelvemexException, ServiceGroupException, IOException {
            // Synthetic and non-live VMs are left unchanged.
            if (vm.syntheticType().isLiveNonSyntheticVm()) {

                logDebugMessage(String.format(
                        "Verify / update snapshot schedule: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                        vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));

                RecoveryManagerImpl.this.updateSnapshotSchedule(groupSnapshotJobs, vm, refreshWarehouse);

                RPOSnapshotManager rpoMgr = RPOSnapshotManagerImpl.getInstance();
                RPOSnapshot rpoSnapshot = rpoMgr.getRPOSnapshot(vm.getPelvemexUuid());

                // HFS config is rewritten only when the group's HFS setting and the presence of an
                // RPO snapshot disagree. Either HFS is on with no RPO snapshot, or HFS is off with
                // one.
                if ((group.isHfsEnabled() && rpoSnapshot == null) || (!group.isHfsEnabled() && rpoSnapshot != null)) {
                    updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                }
            }
        }

        private void verifyAndUpdateReplConfig(FailoverGroup group, VirtualMachine vm)
                throws PelvemexException, ServiceGroupException, IOException {
            // Synthetic and non-live VMs are left unchanged.
            if (vm.syntheticType().isLiveNonSyntheticVm()) {
                // Find the current replConfig first
                String vmInstanceUuid = vm.uuid();

                logDebugMessage(String.format(
                        "Verify / update replConfig: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                        vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));

                Collection<ReplVmConfiguration> replVmConfigsFromFS = realTimeOutgoingReplVmConfigByPelvemexUuidMap
                        .get(vm.getPelvemexUuid());

                Collection<ReplVmConfiguration> replVmConfigsFromSM = getReplManager()
                        .findAllOutgoingReplVmConfigurationsInDB(vmInstanceUuid);

                // Both the live filesystem configs and the stored configs are checked. If either
                // has an entry, the config is removed and rebuilt from the group, even if it
                // already matches.
                if (CollectionUtils.isEmpty(replVmConfigsFromFS) && CollectionUtils.isEmpty(replVmConfigsFromSM)) {
                    // Create a new replication config only if no replConfig is found from either the FS or SM.
                    createReplConfig(group, vm, vmInstanceUuid, false);
                } else {
                    // Otherwise remove the existing repl config and recreate it from the group.
                    removeAndRecreateReplConfig(group, vm, vmInstanceUuid);
                }
                // Not reached when create or recreate throws, so failed VMs are not queued for
                // refresh.
                vmInstanceIdsToRefresh.add(vmInstanceUuid);
            }
        }
    }
}
