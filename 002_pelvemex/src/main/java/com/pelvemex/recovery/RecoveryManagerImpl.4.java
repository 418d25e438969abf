package com.pelvemex.recovery;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.transactions.GetDeletedVms;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupMember;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {
    /**
     * In minutes. It is the period after a syncOnce during which FailoverPrimary member removal is
     * skipped.
     */
    protected static int SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_MIN;

    /**
     * Holds per-run state for reconciling failover group membership. failoverGroups starts null
     * and must be assigned before either removal method runs, since both iterate it.
     */
    protected class FailoverGroupMemberTaskTimer extends TimerTask {

        private Collection<FailoverGroup> failoverGroups = null;

        /**
         * Filled only by updatePeerFilesystemUuidsFromPeerReplConfigs, which rebuilds it on each
         * call.
         */
        protected Set<String> peerUuids = new HashSet<>();
        // Maps Pelvemex UUIDs to their incoming ReplVmConfiguration objects
        protected Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = new HashMap<>();
        // Maps Pelvemex UUIDs to their outgoing ReplVmConfiguration objects
        protected Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = HashMultimap.create();
        /**
         * Keyed by instance UUID and filled only for removed primary-group members whose snapshot
         * jobs were deleted.
         */
        protected Set<String> vmInstanceIdsToRefresh = new HashSet<>();
        protected Set<String> vmsWithReplConfigDeleted = new HashSet<>();

        /**
         * Determine if the memberId exists in the original failover group
         */
        private boolean existsInOriginalFailoverGroup(FailoverGroup group, String memberId, String instanceUuid) {
            // A null group or memberId returns false. instanceUuid is passed through unchecked.
            if (group != null && memberId != null) {
                // The probe is always typed VIRTUAL_MACHINE, so the lookup matches only VM
                // members.
                ServiceGroupMember memberToLookup = new ServiceGroupMember(memberId,
                        ServiceGroupMember.Type.VIRTUAL_MACHINE, instanceUuid);
                return group.containsMember(memberToLookup);
            }
            return false;
        }

        /**
         * Removes members of FailoverPrimary groups whose VMs are missing, no longer match the membership Pelvemex
         * UUID or no longer match the group's source subdir, and deletes their snapshot schedules. Removal is
         * suspended for SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_MIN minutes after a syncOnce on the group.
         */
        private void removeMissingFailoverPrimaryVmsFromGroups() {
            // One timestamp is taken for all groups, so every suspension window in this pass is
            // measured against the same instant.
            Long currentTimeMs = System.currentTimeMillis();

            for (FailoverGroup fog : failoverGroups) {
                DRFailoverState state = fog.getState();
                if (state != DRFailoverState.FailoverPrimary) {
                    continue;
                }
                long syncOnceInvokedMs = fog.getSyncOnceInvokedTimeMs();
                // This is computed in int arithmetic before widening to long, so it holds only for
                // minute values up to 35791. A value of zero or below never suspends removal.
                long suspendInMs = (SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_MIN * 60 * 1000);
                // The first test means a syncOnce time later than now does not suspend removal.
                // Otherwise the group is skipped only while less than the window has passed.
                // Example: a window of 10 minutes is 600000 ms; a syncOnce at T skips the group at
                // T+300000 and allows removal again from T+600000.
                if (currentTimeMs >= syncOnceInvokedMs && (currentTimeMs - syncOnceInvokedMs < suspendInMs)) {
                    // A syncOnce was seen recently on this group; skip it for now.
                    long timeSinceSyncOnce = currentTimeMs - syncOnceInvokedMs;
                    logDebugMessage(String.format("Not removing member(s) from groupId: %s, groupState: %s due to " +
                                    "syncOnce seen %d ms ago", fog.getId(), fog.getState(), timeSinceSyncOnce));
                    continue;
                }
                // Removals are gathered into a separate list and applied after the loop, so the
                // members collection is never modified while it is being iterated.
                Collection<ServiceGroupMember> members = fog.getAllMembers();
                List<ServiceGroupMember> membersToRemove = new ArrayList<>();
                Set<String> syntheticVmsNotRemovedFromGroup = new HashSet<>();
                for (ServiceGroupMember member : members) {
                    // The hypervisor cache is looked up by instance UUID, while the member id
                    // holds the Pelvemex UUID compared below.
                    VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(member.getInstanceUuid());
                    String pelvemexUuid = member.getId();
                    String instanceUuid = member.getInstanceUuid();
                    String serviceGroupState = fog.getState().toString();
                    if (vm == null) {
                        boolean isDeleted = false;
                        List<DeletedVmRecord> records = new ArrayList<>();
                        // A failure here is logged at debug level only and does not keep the
                        // member in the group.
                        try {
                            records = new GetDeletedVms(pelvemexUuid).execute();
                            if (CollectionUtils.isNotEmpty(records)) {
                                // Asserts run only when assertions are enabled, so the null check
                                // on the next test still guards the record when they are off.
                                assert (records.size() == 1) : "We should only have one deleted vm record when " +
                                        "searching for these records by Pelvemex Uuid '" + pelvemexUuid
                                        + "' and using a LIMIT of 1 ";
                                DeletedVmRecord vmRec = records.get(0);
                                assert vmRec != null : "Found a deleted vm record result for Pelvemex Uuid '" +
                                        pelvemexUuid + "' but the record is null.";
                                // A deleted record counts only when its vCenter UUID equals this
                                // member's instance UUID. A record for the same Pelvemex UUID but
                                // another instance leaves isDeleted false.
                                if ((vmRec != null) && (vmRec.getVcenterUuid().equals(instanceUuid))) {
                                    isDeleted = true;
                                    logDebugMessage(String.format("Found a deleted VM and will remove " +
                                                    "it from the service group: {name: %s, pelvemexUuid: %s, " +
                                                    "instanceUuid: %s, groupId: %s, groupState: %s, vmSubdir: %s, " +
                                                    "groupSourceDir: %s, groupDestDir: %s}", vmRec.getName(),
                                            pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState,
                                            "", fog.getSourceSubdir(), fog.getDestSubdir()));

                                }
                            }
                        } catch (Exception ex) {
                            logger.debug("Recovery manager failed to GetDeletedVms(), reason: " + ex.toString());
                        }
                        if (isDeleted) {
                            logDebugMessage(String.format("VM has been deleted, will remove it from the SRM " +
                                            "service group: {pelvemexUuid: %s, instanceUuid: %s, groupId: %s, " +
                                            "groupState: %s}", pelvemexUuid, instanceUuid, fog.getId(),
                                    serviceGroupState));
                        } else {
                            logDebugMessage(String.format("Unable to find service group member in " +
                                            "the VM cache, will remove it from the SRM service group: " +
                                            "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s}",
                                    pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState));
                        }
                        // A member whose VM is not in the hypervisor cache is always removed. The
                        // deleted-VM lookup above only decides which message is logged.
                        membersToRemove.add(member);
                    } else {
                        // The instance UUID now resolves to a VM with a different Pelvemex UUID, so
                        // the membership entry no longer describes this VM.
                        if (!vm.getPelvemexUuid().equals(pelvemexUuid)) {
                            logDebugMessage(String.format("A service group member no longer matches " +
                                            "the membership Pelvemex Uuid, will remove it from the SRM service group: " +
                                            "{pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, " +
                                            "vmPelvemexUuid: %s}", pelvemexUuid, instanceUuid, fog.getId(),
                                    serviceGroupState, vm.getPelvemexUuid()));
                            membersToRemove.add(member);
                        } else {
                            String vmSubdir = vm.getSubdir();
                            boolean matchesGroupSubdir = Util.vmSubdirMatchesGroupSourceSubdir(vmSubdir, fog.getSourceSubdir());
                            boolean isLiveVm = vm.syntheticType().isLiveVM();
                            // Both branches remove the member and differ only in the message. A VM
                            // whose subdir still matches the group's source subdir stays, whether
                            // or not it is live.
                            if (!matchesGroupSubdir && isLiveVm) {
                                // A live VM whose subdir no longer matches the group's source subdir.
                                logDebugMessage(String.format("VM no longer matches the service group " +
                                                "subdir, removing VM from failover group: {name: %s, " +
                                                "pelvemexUuid: %s, instanceUuid: %s, groupId: %s, groupState: %s, " +
                                                "vmSubdir: %s, groupSourceDir: %s, groupDestDir: %s}", vm.name(),
                                        pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState, vm.getSubdir(),
                                        fog.getSourceSubdir(), fog.getDestSubdir()));
                                membersToRemove.add(member);
                            } else if (!matchesGroupSubdir) {
                                // A VM that is not live and whose subdir no longer matches the group's source subdir.
                                logDebugMessage(String.format("VM has been deleted or removed, removing " +
                                                "VM from failover group: {name: %s, pelvemexUuid: %s, instanceUuid: %s, " +
                                                "groupId: %s, groupState: %s, vmSubdir: %s, " +
                                                "groupSourceDir: %s, groupDestDir: %s}", vm.name(),
                                        pelvemexUuid, instanceUuid, fog.getId(), serviceGroupState, vm.getSubdir(),
                                        fog.getSourceSubdir(), fog.getDestSubdir()));
                                membersToRemove.add(member);
                            }
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(syntheticVmsNotRemovedFromGroup)) {
                    String vmNames = StringUtils.join(syntheticVmsNotRemovedFromGroup, ", ");
                    LogThrottler.logDaily(Log.Message.RECOVERY_FOUND_NON_LIVE_VM_FOR_PRIMARY_SRM_SVG,
                            fog.getName(), vmNames);
                }

                if (CollectionUtils.isNotEmpty(membersToRemove)) {
                    try {
                        // The shrunken group is persisted before any per-VM cleanup. If the update
                        // throws ServiceGroupException, no VM is detached and no snapshot schedule
                        // is deleted for this group.
                        fog.removeMembers(membersToRemove);
                        getServiceGroupManager().updateFailoverGroup(fog);
                        debugPoint("removeMissingFailoverPrimaryVmsFromGroups:updateFailoverGroup");

                        String groupId = fog.getId();
                        List<String> vmIds = new ArrayList<>();

                        for (ServiceGroupMember member : membersToRemove) {
                            String pelvemexUuid = member.getId();
                            // Each VM is detached on its own, so one failure is logged and the
                            // rest still run. vmIds collects only the successes.
                            try {
                                removeVmFromFailoverPrimaryGroup(fog, member.getInstanceUuid(), pelvemexUuid);
                                debugPoint("addPrimaryAndSecondaryVmsToGroups:removeVmFromFailoverPrimaryGroup");
                                vmIds.add(pelvemexUuid);
                            } catch (Exception e) {
                                Log.log(Log.Message.RECOVERY_REMOVE_VM_FROM_FAILOVER_GROUP_FAILED,
                                        new Object[]{pelvemexUuid, groupId, Log.backtrace(e)});
                            }
                        }
                        if (CollectionUtils.isNotEmpty(vmIds)) {
                            Log.log(Log.Message.RECOVERY_REMOVE_VM_FROM_FAILOVER_GROUP,
                                    new Object[]{Util.listToString(vmIds, "", 5), groupId});
                        }

                        if (CollectionUtils.isNotEmpty(membersToRemove)) {
                            List<String> failedSnapshotDeletions = new ArrayList<>();
                            for (ServiceGroupMember member : membersToRemove) {
                                try {
                                    // Only when jobs were actually deleted is the instance queued
                                    // for refresh and marked as having its repl config deleted.
                                    List<SnapshotJob> deletedJobs = getSnapshotManager()
                                            .deleteJobs(new JobTarget(member.getInstanceUuid(), 1),
                                                    false);
                                    if (CollectionUtils.isNotEmpty(deletedJobs)) {
                                        vmInstanceIdsToRefresh.add(member.getInstanceUuid());
                                        vmsWithReplConfigDeleted.add(member.getInstanceUuid());
                                    }
                                } catch (IOException e) {
                                    // Failures are reported by Pelvemex UUID, while the two sets
                                    // above are keyed by instance UUID.
                                    failedSnapshotDeletions.add(member.getId());
                                }
                            }
                            if (CollectionUtils.isNotEmpty(failedSnapshotDeletions)) {
                                logger.error("failed to delete snapshot schedules for VMs: " +
                                        StringUtils.join(failedSnapshotDeletions, ","));
                            }
                        }

                        logDebugMessage("Removed missing members [" + StringUtils.join(membersToRemove, ",") +
                                "] from failover group '" + fog.getId() + "'.");
                    } catch (ServiceGroupException e) {
                        logger.error("failed deleting service group members for FailoverPrimary group " + fog.getId() +
                                ": " + Log.backtrace(e));
                    }

                }
            }
        }

        /**
         * Removes members of FailoverNormalSecondary groups that have no incoming repl config
         * under their Pelvemex UUID, or whose config names another failover group. The incoming map
         * is read as-is, so if it is empty, every member of such a group is removed.
         */
        private void removeMissingFailoverNormalSecondaryVmsFromGroups() {

            for (FailoverGroup fog : failoverGroups) {
                DRFailoverState state = fog.getState();
                if (state == DRFailoverState.FailoverNormalSecondary) {
                    Collection<ServiceGroupMember> members = fog.getAllMembers();

                    if (CollectionUtils.isNotEmpty(members)) {
                        List<ServiceGroupMember> membersToRemove = new ArrayList<>();
                        for (ServiceGroupMember member : members) {
                            // Keyed by the member id, which is the Pelvemex UUID, not the instance
                            // UUID.
                            ReplVmConfiguration replConfig = realTimeIncomingReplVmConfigByPelvemexUuidMap.get(member.getId());
                            if (replConfig == null) {
                                logDebugMessage("Unable to find service group member " + member.getId() +
                                        " for incoming repl config for group " + fog.getId() +
                                        " in state " + fog.getState().name());
                                membersToRemove.add(member);
                            } else if (!replConfig.getFailoverGroupId().equals(fog.getId())) {
                                logDebugMessage(String.format("Service group member is no longer a part of " +
                                                "a FailoverNormalSecondary service group: {pelvemexUuid: %s, " +
                                                "instanceUuid: %s, groupId: %s, groupState: %s, groupSourceSubdir: %s, " +
                                                "groupDestSubdir: %s, replId: %d, incomingReplConfigGroupId: %s}",
                                        member.getId(), member.getInstanceUuid(), fog.getId(),
                                        fog.getState().toString(), fog.getSourceSubdir(),
                                        fog.getDestSubdir(), replConfig.getReplId(), replConfig.getFailoverGroupId()));
                                membersToRemove.add(member);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(membersToRemove)) {
                            try {
                                // The removal is persisted only when at least one member failed
                                // the checks. A ServiceGroupException is logged and the group is
                                // left for the next run.
                                fog.removeMembers(membersToRemove);
                                getServiceGroupManager().updateFailoverGroup(fog);
                                logDebugMessage(String.format("Completed removing missing members from " +
                                        "FailoverNormalSecondary service group: {groupId: %s}", fog.getId()));
                                debugPoint("removeMissingNormalSecondaryVmsFromGroups:updateFailoverGroup");
                            } catch (ServiceGroupException e) {
                                logger.error("failed deleting service group members for FailoverNormalSecondary group " +
                                        fog.getId() + ": " + Log.backtrace(e));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Collects the peer filesystem UUIDs from the outgoing and incoming repl configs and stores them
         * as the peer filesystem UUIDs.
         */
        private void updatePeerFilesystemUuidsFromPeerReplConfigs() {
            // Cleared on every call so peers from an earlier run do not survive.
            // setPeerFilesystemUuid receives this same set object, which the next call clears and
            // refills.
            peerUuids.clear();
            // The multimap's values view is used directly when it is non-empty. Outgoing configs
            // are added before incoming ones, and duplicates collapse in the set.
            Collection<ReplVmConfiguration> replConfigs =
                    (realTimeOutgoingReplVmConfigByPelvemexUuidMap.isEmpty()) ?
                            new ArrayList<ReplVmConfiguration>() : realTimeOutgoingReplVmConfigByPelvemexUuidMap.values();
            addNonEmptyPeerFilesystemUuids(replConfigs);

            replConfigs =
                    (realTimeIncomingReplVmConfigByPelvemexUuidMap.isEmpty()) ?
                            new ArrayList<ReplVmConfiguration>() :
                            realTimeIncomingReplVmConfigByPelvemexUuidMap.values();
            addNonEmptyPeerFilesystemUuids(replConfigs);
            setPeerFilesystemUuid(peerUuids);
        }

        private void addNonEmptyPeerFilesystemUuids(Collection<ReplVmConfiguration> replConfigs) {
            if (CollectionUtils.isNotEmpty(replConfigs)) {
                for (ReplVmConfiguration replConfig : replConfigs) {
                    // Blank peer UUIDs and the all-zero UUID string are never added.
                    if (StringUtils.isNotBlank(replConfig.getPeerFilesystemUUID()) &&
                            (!replConfig.getPeerFilesystemUUID().equals("00000000-0000-0000-0000-000000000000"))) {
                        peerUuids.add(replConfig.getPeerFilesystemUUID());
                    }
                }
            }
        }
    }

}
