package com.pelvemex.recovery;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {

    /**
     * Timer task that reconciles failover group membership. The maps below collect per-group work
     * keyed by group id, and the sets collect instance UUIDs to refresh.
     */
    protected class FailoverGroupMemberTaskTimer extends TimerTask {
        // Failover groups the reconciler iterates over
        private Collection<FailoverGroup> failoverGroups = null;

        // VMs that should be added to an existing failover group's membership list
        protected Map<String, List<VirtualMachine>> groupToVmsToAddToPrimaryGroupMap = new HashMap<>();

        // VMs found to have different snapshot schedules between the failover group and the individual VM
        protected Map<String, List<VirtualMachine>> groupToVmsMapWithInconsistentSnapshotSchedule = new HashMap<>();

        // VMs found to have different replication configs between the failover group and the individual VM
        protected Map<String, List<VirtualMachine>> groupToVmsWithInconsistentReplicationConfig = new HashMap<>();

        // incoming VMs that should be added to an existing failover group's list of members
        protected Map<String, List<ReplVmConfiguration>> groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap = new HashMap<>();

        // current incoming repl VM configs, keyed by Pelvemex UUID
        protected Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = new HashMap<>();

        // current outgoing repl VM configs, keyed by Pelvemex UUID
        protected Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = HashMultimap
                .create();

        /**
         * Instance UUIDs collected when a repl config is deleted, a live VM is configured, or a
         * default schedule is applied.
         */
        protected Set<String> vmInstanceIdsToRefresh = new HashSet<>();

        // VMs found to have local replication configs deleted.
        protected Set<String> vmsWithReplConfigDeleted = new HashSet<>();

        private void updateSnapshotSchedule(List<SnapshotJob> groupSnapshotJobs, VirtualMachine vm, boolean refreshWarehouse)
                throws IOException {
            // With an API session on this thread, changes are attributed to the session user.
            // Otherwise, as from a timer run, they are attributed to the internal-operation audit
            // user.
            String userName = ApiSessionContext.getApiSessionContext() != null
                    ? ApiSessionContext.getApiSessionContext()
                            .getApiSessionUser()
                    : RbacManagerImpl.getInstance()
                            .getInternalOpAuditEventUserName();
            getSnapshotManager().saveSnapshotJobsForVmFromTemplate(groupSnapshotJobs, vm, userName, refreshWarehouse);
        }

        /**
         * The existing repl config is removed before a new one is created.
         * removeSingleMemberReplConfig asserts that the group is in FailoverPrimary.
         */
        private void removeAndRecreateReplConfig(FailoverGroup group, VirtualMachine vm, String vmInstanceUuid)
                throws PelvemexException, ServiceGroupException {
            removeSingleMemberReplConfig(group, vm.getPelvemexUuid(), vmInstanceUuid,
                    "addAndConfigureLiveVmToPrimaryGroup:removeReplConfig");
            logDebugMessage(String.format(
                    "Creating service group repl config before adding the LIVE VM to the service group: " +
                            "{name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                    vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));
            createReplConfig(group, vm, vmInstanceUuid, false);
        }

        /**
         * Exactly one config is expected for the one VM passed in. An empty result throws
         * ServiceGroupException. More than one is caught only by the assert, which runs only with
         * -ea; otherwise the first config is used. The Boolean list runs parallel to the UUID
         * list, one entry per VM.
         */
        private void createReplConfig(FailoverGroup group, VirtualMachine vm, String vmInstanceUuid,
                boolean refreshWarehouse)
                throws PelvemexException, ServiceGroupException {
            Collection<ReplVmConfiguration> createdConfigs = getReplManager().createVmReplConfig(
                    Arrays.asList(vmInstanceUuid),
                    Collections.singletonList(Boolean.FALSE),
                    group.getReplLinkId(),
                    group.getReplConfigLagThresholdMin(),
                    false, false, true, true, false, refreshWarehouse);
            debugPoint("addAndConfigureVmToGroup:createVmReplConfig");
            if (CollectionUtils.isEmpty(createdConfigs)) {
                throw new ServiceGroupException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED,
                        vmInstanceUuid, "Failed to create failover group replication configuration."));
            }
            assert createdConfigs.size() == 1
                    : "createVmReplConfig returned " + createdConfigs.size()
                            + " number of repl configs; expected 1";
            ReplVmConfiguration config = createdConfigs.iterator()
                    .next();
            long replId = config.getReplId();
            logDebugMessage(String.format(
                    "Successfully created service group repl config for new failover group member: " +
                            "{name: %s, pelvemexUuid: %s, instanceUuid: %s, replId: %d, groupId: %s, groupState: %s}",
                    vm.name(), vm.getPelvemexUuid(), vmInstanceUuid, replId,
                    group.getId(), group.getState()
                            .toString()));
            ReplErrorCode replErrorCode = null;
            // Configure failover for the new member, then pause its replication.
            try {
                String vmDestDir = vm.name();
                replErrorCode = getReplManager().configureFailover(replId, group, vmDestDir);
                debugPoint("addAndConfigureVmToGroup:configureFailover");
                getReplManager().setVmCustomConfigDisabled(vmInstanceUuid, config.getReplLink(), false, false, refreshWarehouse);
                getReplManager().pauseVmReplication(
                        Arrays.asList(vmInstanceUuid),
                        config.getReplLink(),
                        false,
                        refreshWarehouse);
                debugPoint("addAndConfigureVmToGroup:pauseVmReplication");
                logDebugMessage(String.format(
                        "Configured failover and enabled repl config for new failover group member: " +
                                "{name: %s, pelvemexUuid: %s, instanceUuid: %s, replId: %d, groupId: %s, groupState: %s}",
                        vm.name(), vm.getPelvemexUuid(), vmInstanceUuid, replId,
                        group.getId(), group.getState()
                                .toString()));
            } catch (Exception te) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED, vmInstanceUuid,
                        Log.backtrace(te));
            }
            // replErrorCode stays null when configureFailover throws, so that case is logged
            // twice: once with the backtrace and once here with "null". If a later step throws
            // after configureFailover returned ReplErrNoError, only the backtrace is logged.
            // Either way the failure is logged and never thrown, so the new repl config stays in
            // place.
            if (!ReplErrorCode.ReplErrNoError.equals(replErrorCode)) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED, vmInstanceUuid,
                        String.valueOf(replErrorCode));
            }
        }

        private void removeSingleMemberReplConfig(FailoverGroup group, String pelvemexUuid, String instanceUuid,
                String debugPointStr)
                throws PelvemexException {
            assert group != null : "Unable to delete a repl config for member " + pelvemexUuid + " of a null group.";
            assert group.getState() == DRFailoverState.FailoverPrimary : "SRM service group '" + group.getId()
                    + "' in state '" + group.getState()
                            .toString()
                    + "' should be in FailoverPrimary to perform 'removeSingleMemberReplConfig'";
            // Real-time outgoing configs collected for this run take precedence over the DB. A
            // Guava Multimap returns an empty collection for a missing key, so the DB fallback
            // also covers a UUID absent from the map. The DB lookup is keyed by instance UUID, not
            // Pelvemex UUID.
            Collection<ReplVmConfiguration> replVmConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);
            if (CollectionUtils.isEmpty(replVmConfigs)) {
                // fall back to the outgoing repl configs stored in the DB
                replVmConfigs = getReplManager().findAllOutgoingReplVmConfigurationsInDB(instanceUuid);
            }
            for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                if (replVmConfig != null) {
                    replVmConfig.getReplId();
                    String groupState = group.getState()
                            .toString();
                    String groupId = group.getId();
                    debugPoint(debugPointStr);

                    logDebugMessage(String.format(
                            "Recovery manager deleting repl config from FS and SM for failover group: "
                                    + "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, replConfig: %s}",
                            pelvemexUuid, instanceUuid, groupId, groupState, replVmConfig.toString()));

                    // Only a config that was actually deleted (non-null return) queues its
                    // instance UUID for refresh. This keeps vmsWithReplConfigDeleted limited to
                    // real deletions.
                    ReplVmConfiguration deletedConfig = getReplManager().removeReplConfigForSrmVm(replVmConfig, false);
                    if (deletedConfig != null) {
                        vmInstanceIdsToRefresh.add(deletedConfig.getVcenterInstanceUuid());
                        vmsWithReplConfigDeleted.add(deletedConfig.getVcenterInstanceUuid());
                    }

                    logDebugMessage(String.format(
                            "Recovery manager COMPLETED deleting repl config from FS and SM for failover group: "
                                    + "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, replConfig: %s}",
                            pelvemexUuid, instanceUuid, groupId, groupState, replVmConfig.toString()));
                } else {
                    // A null entry in the config collection is logged and skipped; the remaining
                    // configs are still processed.
                    logger.error("Failed to find an existing outgoing repl config to delete while removing VM "
                            + "{pelvemexUuid: " + pelvemexUuid + ", instanceUuid: " + instanceUuid
                            + "} from service group '" + group.getId() + "'.");
                }
            }
        }

        /**
         * The order is fixed. The member's repl config is deleted first, then a default snapshot
         * schedule is applied, then the member is removed and the group is saved. A failure in the
         * schedule step is only logged, so the member is still removed from the group.
         */
        private void removeVmFromFailoverPrimaryGroup(FailoverGroup group, String instanceUuid,
                String pelvemexUuid)
                throws Exception {
            assert group.getState() == DRFailoverState.FailoverPrimary : "SRM service group '" + group.getId()
                    + "' in state '" + group.getState()
                            .toString()
                    + "' should be in FailoverPrimary to perform 'removeVmFromFailoverPrimaryGroup'";
            removeSingleMemberReplConfig(group, pelvemexUuid, instanceUuid,
                    "removeVmFromFailoverPrimaryGroup:unConfigureFailover");
            debugPoint("removeVmFromFailoverPrimaryGroup:createSystemDefaultReplConfigForVms");

            try {
                // A VM the hypervisor multiplexor does not return (null) takes the same path as
                // one that disallows snapshots. It gets no default schedule and only a debug log.
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
                // Only VMs whose type allows snapshots are given a default snapshot schedule.
                if (vm != null && vm.syntheticType()
                        .snapshotAllowed()) {
                    getSnapshotManager().updateSnapshotScheduleToDefault(Arrays.asList(pelvemexUuid), false);
                    // The refresh entry uses the instance UUID resolved from the Pelvemex UUID
                    // association, not the instanceUuid argument. Nothing is queued when the
                    // association has no entry.
                    String vmInstanceId = UuidAssociation.getInstance()
                            .getInstanceUuid(pelvemexUuid);
                    if (vmInstanceId != null) {
                        vmInstanceIdsToRefresh.add(vmInstanceId);
                        vmsWithReplConfigDeleted.add(vmInstanceId);
                    }
                    logDebugMessage(String.format("Completed updating snapshot schedule to default while removing " +
                            "failover group member: {pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                            pelvemexUuid, instanceUuid, group.getId()));
                } else {
                    logDebugMessage(String.format("Deleted service group member does not support taking " +
                            "snapshots and will not be assigned a default snapshot schedule. " +
                            "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                            pelvemexUuid, instanceUuid, group.getId()));
                }
            } catch (Exception e) {
                Log.log(Log.Message.UPDATE_DELETED_FAILOVER_MEMBER_DEFAULT_SNAPSHOT_SCHEDULE_FAILED, pelvemexUuid,
                        group.getId(), Log.backtrace(e));
            }

            group.removeMembers(Arrays.asList(new ServiceGroupMember(pelvemexUuid, ServiceGroupMember.Type.VIRTUAL_MACHINE,
                    instanceUuid)));
            debugPoint("removeVmFromFailoverPrimaryGroup:removeMembers");
            getServiceGroupManager().updateFailoverGroup(group);
            logDebugMessage("Completed removing member '" + pelvemexUuid + "' for failover group '" + group.getId()
                    + "'.");
            debugPoint("removeVmFromFailoverPrimaryGroup:updateFailoverGroup");
        }

        /**
         * A null group is only warned about and nothing is saved. No duplicate check is made
         * before the member is added to the collection from getAllMembers().
         */
        private void addVmToFailoverGroupAndSave(FailoverGroup group, String pelvemexUuid,
                String instanceUuid)
                throws Exception {
            if (group == null) {
                logger.warn("Recovery manager will not add a service group member to a null failover group.");
            } else {
                group.getAllMembers()
                        .add(new ServiceGroupMember(pelvemexUuid, ServiceGroupMember.Type.VIRTUAL_MACHINE, instanceUuid));
                getServiceGroupManager().updateFailoverGroup(group);
                debugPoint("addAndConfigureVmToGroup:updateFailoverGroup");
            }
        }

        private void addAndConfigureLiveVmToPrimaryGroup(FailoverGroup group, List<SnapshotJob> jobTemplates,
                VirtualMachine vm)
                throws Exception {
            if (vm.syntheticType()
                    .isLiveNonSyntheticVm()) {
                String vmInstanceUuid = vm.uuid();
                logDebugMessage(String.format("Adding LIVE VM to service group. " +
                        "Deleting existing repl config if found and recreating a service group repl config: " +
                        "{name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s}",
                        vm.name(), vm.getPelvemexUuid(), vm.uuid(), group.getId()));
                // Delete any existing repl config of the VM and create a service group one.
                removeAndRecreateReplConfig(group, vm, vmInstanceUuid);
                // Apply the group's snapshot schedule to the VM.
                updateSnapshotSchedule(jobTemplates, vm, false);
                // The VM is queued for refresh because its repl config and schedule have just
                // changed.
                vmInstanceIdsToRefresh.add(vmInstanceUuid);
                updateSrmHfsConfiguration(group.getId(), group.isHfsEnabled(), vm);
                // Once we have a live VM in the group, we move the state.
                if (group.getState() == DRFailoverState.FailoverNone) {
                    group.setState(DRFailoverState.FailoverPrimary);
                }
            }
            addVmToFailoverGroupAndSave(group, vm.getPelvemexUuid(), vm.uuid());
            debugPoint("addAndConfigureVmToGroup:updateFailoverGroup");
        }

        /**
         * pelvemexUuidToGroupId lives only for this call, so the assert catches one VM being queued
         * for two groups in a single pass. It cannot catch duplicates across calls. The queued
         * config comes from the real-time incoming map, keyed by Pelvemex UUID.
         */
        private void reconcileAddingSyntheticVmsToNormalSecondaryGroups(String pelvemexUuid, String instanceUuid) {
            Map<String, String> pelvemexUuidToGroupId = new HashMap<>();
            // Queue the synthetic VM for every FailoverNormalSecondary group that allows it and does not list it yet.
            // More than one candidate group is asserted against.
            for (FailoverGroup fog : failoverGroups) {
                String groupId = fog.getId();
                if (fog.getState() != DRFailoverState.FailoverNormalSecondary) {
                    continue;
                }

                boolean existsInFailoverGroup = existsInOriginalFailoverGroup(fog, pelvemexUuid, instanceUuid);
                boolean isVmAllowedAsMember = isSyntheticVmAllowedAsNormalSecondaryGroupMember(groupId, pelvemexUuid,
                        instanceUuid);
                if (!existsInFailoverGroup && isVmAllowedAsMember) {
                    assert !pelvemexUuidToGroupId.containsKey(pelvemexUuid)
                            : "Detected that we're adding a VM '" + pelvemexUuid + "' as a member to another " +
                                    "service group '" + groupId + "'.  It has already been added to group '"
                                    + pelvemexUuidToGroupId.get(pelvemexUuid) + ".";
                    ReplVmConfiguration replVmConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(pelvemexUuid);

                    List<ReplVmConfiguration> incomingReplConfigs = groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap
                            .get(groupId);
                    if (incomingReplConfigs == null) {
                        incomingReplConfigs = new ArrayList<>();
                        groupToIncomingReplConfigsToAddToNormalSecondaryGroupMap.put(groupId, incomingReplConfigs);
                    }
                    logDebugMessage(String.format(
                            "Adding VM to failover group: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, "
                                    + "vmSubdir: %s, groupSourceDir: %s, groupDestDir: %s}",
                            replVmConfig.getVmName(), pelvemexUuid, instanceUuid, groupId, fog.getState()
                                    .toString(),
                            replVmConfig.getFailoverDestDir(), fog.getSourceSubdir(), fog.getDestSubdir()));
                    incomingReplConfigs.add(replVmConfig);

                    pelvemexUuidToGroupId.put(pelvemexUuid, groupId);
                }
            }
        }

        /**
         * Both check switches are read from Constants on every call and default to false, which
         * leaves the checks on. A VM is queued only for a FailoverPrimary group that does not
         * already list it and for which a candidate service group is found. The schedule and repl
         * config checks apply only to VMs already listed in the group.
         */
        private void reconcileAddingVmsToPrimaryGroups(VirtualMachine vm)
                throws IOException {
            String pelvemexUuid = vm.getPelvemexUuid();
            // Queue the VM for every FailoverPrimary group that is a candidate for it and does not list it yet,
            // and check the snapshot schedule and repl config of VMs already in a group.
            Map<String, String> pelvemexUuidToGroupId = new HashMap<>();
            boolean isHandleSnapshotScheduleCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.snapshotschedule.check.disabled", false);
            boolean isHandleReplConfigCheckDisabled = Constants.getAsBoolean(
                    "dr.failover.reconciler.replconfig.check.disabled", false);
            for (FailoverGroup fog : failoverGroups) {
                String groupId = fog.getId();

                if (fog.getState() != DRFailoverState.FailoverPrimary) {
                    continue;
                }

                boolean existsInFailoverGroup = existsInOriginalFailoverGroup(fog, pelvemexUuid, vm.uuid());
                ServiceGroup managingServiceGroup = getFailoverPrimaryCandidateGroupForVm(vm, fog);
                if (!existsInFailoverGroup && managingServiceGroup != null) {
                    assert !pelvemexUuidToGroupId.containsKey(pelvemexUuid)
                            : "Detected that we're adding a VM '" + pelvemexUuid + "' as a member to another " +
                                    "service group '" + groupId + "'.  It has already been added to group '"
                                    + pelvemexUuidToGroupId.get(pelvemexUuid) + ".";

                    addToVMListIfNotExisting(vm, groupId);
                    logDebugMessage(String.format(
                            "Adding VM to failover group: {name: %s, pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, "
                                    + "vmSubdir: %s, groupSourceDir: %s, groupDestDir: %s}",
                            vm.name(), pelvemexUuid, vm.uuid(), groupId, fog.getState()
                                    .toString(),
                            vm.getSubdir(), fog.getSourceSubdir(), fog.getDestSubdir()));

                    pelvemexUuidToGroupId.put(pelvemexUuid, groupId);
                }
                // Group jobs are looked up by group id and the VM's jobs by instance UUID, then
                // compared.
                if (existsInFailoverGroup) {
                    List<SnapshotJob> groupSnapshotJobs = getSnapshotManager()
                            .getJobsByTargetIdAndType(new JobTarget(groupId, 4));
                    List<SnapshotJob> vmSnapshotJobs = getSnapshotManager()
                            .getJobsByTargetIdAndType(new JobTarget(vm.uuid(), 1));
                    if (!isSameSchedule(groupSnapshotJobs, vmSnapshotJobs)
                            && !isHandleSnapshotScheduleCheckDisabled) {
                        addToVMListWithInconsistentSnapshotSchedule(vm, groupId);
                        LogThrottler.logDaily(Log.Message.RECOVERY_INCONSISTENT_SNAPSHOT_SCHEDULE_FOUND, vm, groupId,
                                fog.getName());
                    }
                    if (!isReplConfigSameAfterUpdateLagThreshold(vm.uuid(), pelvemexUuid, fog)
                            && !isHandleReplConfigCheckDisabled) {
                        addToVMListWithInconsistentReplicationConfig(vm, groupId);
                        LogThrottler.logDaily(Log.Message.RECOVERY_INCONSISTENT_REPL_CONFIG_FOUND, vm, groupId,
                                fog.getName());
                    }
                }
            }
        }

        /**
         * The VM is appended unconditionally. The "not existing" check is the caller's
         * existsInOriginalFailoverGroup test, so calling this from elsewhere can create duplicates
         * in the list.
         */
        private void addToVMListIfNotExisting(VirtualMachine vm, String groupId) {
            List<VirtualMachine> vmsToAdd = groupToVmsToAddToPrimaryGroupMap.get(groupId);
            if (vmsToAdd == null) {
                vmsToAdd = new ArrayList<>();
                groupToVmsToAddToPrimaryGroupMap.put(groupId, vmsToAdd);
            }
            vmsToAdd.add(vm);
        }

        private void addToVMListWithInconsistentReplicationConfig(VirtualMachine vm, String groupId) {
            List<VirtualMachine> vmsToAdd = groupToVmsWithInconsistentReplicationConfig.get(groupId);
            if (vmsToAdd == null) {
                vmsToAdd = new ArrayList<>();
                groupToVmsWithInconsistentReplicationConfig.put(groupId, vmsToAdd);
            }
            vmsToAdd.add(vm);
        }

        private void addToVMListWithInconsistentSnapshotSchedule(VirtualMachine vm, String groupId) {
            List<VirtualMachine> vmsToAdd = groupToVmsMapWithInconsistentSnapshotSchedule.get(groupId);
            if (vmsToAdd == null) {
                vmsToAdd = new ArrayList<>();
                groupToVmsMapWithInconsistentSnapshotSchedule.put(groupId, vmsToAdd);
            }
            vmsToAdd.add(vm);
        }

        /**
         * True only when both group ids are non-blank and equal. A null config, or a blank id on
         * either side, gives false.
         */
        private boolean replConfigGroupIdMatchesFailoverGroupId(ReplVmConfiguration replVmConfig, String vmGroupId) {
            if (replVmConfig == null) {
                return false;
            } else if (StringUtils.isNotBlank(replVmConfig.getFailoverGroupId())
                    && StringUtils.isNotBlank(vmGroupId)
                    && replVmConfig.getFailoverGroupId()
                            .equals(vmGroupId)) {
                return true;
            } else {
                return false;
            }
        }

    }
}
