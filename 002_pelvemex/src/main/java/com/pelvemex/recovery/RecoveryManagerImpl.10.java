package com.pelvemex.recovery;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class serves as the main recovery manager, driven by a
 * reconciliation task.
 */
public class RecoveryManagerImpl extends RecoveryBase
        implements EventSubscriber, ManagementService, RecoveryManager {

    protected FailoverGroupMemberTaskTimer failoverGroupMemberTimerInstance; // failover group member task for general work

    protected enum FailoverSnapshotName {
        MANUAL("Manual"),
        SYNC_ONCE("Sync-generated snapshot"),
        CONFIGURE_FAILOVER_INIT("Failover group initialization");

        /**
         * The display name becomes the snapshot name passed in the create request.
         */
        private String displayName = "";

        FailoverSnapshotName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Helper class representing a service group fetch and validation operation.
     */
    protected class FailoverGroupFetchValidationWrapper {
        /**
         * Both fields are filled by fetchAndValidateFailoverGroup. A null group means no usable
         * group was found.
         */
        public FailoverGroup group = null;
        public boolean inExpectedState = false;

        /**
         * This is false both when no group was found and when the group exists but is not yet in
         * the expected state.
         */
        public boolean isValidGroupInExpectedState() {
            return group != null && inExpectedState;
        }
    }

    protected List<Tuple<SnapshotGlobalIdWrapper, String>> takeSnapshot(String groupId, String vmInstanceUuid,
                                           FailoverSnapshotName snapshotName, int retentionMinutes, String opType)
            throws RecoveryException {

        // The same retention minutes go into both retention arguments. Snapshots are always crash
        // consistent.
        SnapshotCreateRequest createReq = new SnapshotCreateRequest(vmInstanceUuid, snapshotName.displayName,
                SnapshotConsistency.CRASH_CONSISTENT, retentionMinutes, retentionMinutes);

        return takeSnapshot(Arrays.asList(createReq), groupId, opType);
    }

    protected List<Tuple<SnapshotGlobalIdWrapper, String>> takeSnapshot(List<SnapshotCreateRequest> reqs,
                                           String groupId, String opType) throws RecoveryException {
        try {
            // With no API session or no session user, snapshots are created under "admin".
            String userName = "admin";
            if (ApiSessionContext.getApiSessionContext() != null
                    && ApiSessionContext.getApiSessionContext().getApiSessionUser() != null) {
                userName = ApiSessionContext.getApiSessionContext().getApiSessionUser();
            }
            return getSnapshotManager().createVmSnapshots(userName, reqs, true);
        } catch (Exception e) {
            logDebugMessage("snapshot create failed for group " + groupId + ". Error: " +
                    Log.backtrace(e));

            List<String> vmIds = new ArrayList<String>();
            // An empty or null request list gives an empty VM list in the event message.
            if (CollectionUtils.isNotEmpty(reqs)) {
                for (SnapshotCreateRequest req : reqs) {
                    vmIds.add(req.getSourceVmUUID());
                }
            }

            String errorMsg = logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_FAILED_EVENT,
                    StringUtils.join(vmIds, ","), groupId, opType);
            throw new RecoveryException(errorMsg);
        }
    }

    /**
     * Retrieves a map of UuidAssociation.UuidAssocRecord objects for a given failover
     * group's members.  The map's key is the VM's instance UUID, while the value is
     * the UuidAssociation.UuidAssocRecord itself.
     *
     * @param fog
     * @return
     */
    private Map<String, UuidAssociation.UuidAssocRecord> getGroupInstanceUuidsAndRecordsMap(FailoverGroup fog) {
        UuidAssociation ua = UuidAssociation.getInstance();

        Map<String, UuidAssociation.UuidAssocRecord> uuidAssociationRecMap = new HashMap<String, UuidAssociation.UuidAssocRecord>();

        // The result is never null. A null group or a group without members gives an empty map.
        if (fog == null || CollectionUtils.isEmpty(fog.getAllMembers())) {
            String groupId = fog != null ? fog.getId() : "";
            logDebugMessage("Unable to retrieve UuidAssocRecords.  Failgroup '" + groupId + "' is null or has no members.");
            return uuidAssociationRecMap;
        }

        for (ServiceGroupMember member : fog.getAllMembers()) {
            String pelvemexUuid = member.getId();
            UuidAssociation.UuidAssocRecord rec = ua.getUuidAssociation(member.getId());
            // Members without an association record are logged and left out, so the map can hold
            // fewer entries than the group has members.
            if (rec == null) {
                Log.log(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_NOT_FOUND, pelvemexUuid);
                continue;
            }

            // The map is keyed by instance UUID. If two members share one, the later member's
            // record replaces the earlier one.
            uuidAssociationRecMap.put(rec.getInstanceUuid(), rec);
        }

        return uuidAssociationRecMap;
    }

    private List<Long> getReplIds(FailoverGroup group,
                                  Map<String, ReplVmConfiguration> latestFSIncomingReplConfigsByPelvemexUuidMap)
            throws RecoveryException {

        // The group must be non-null. Its members are iterated without a null check.
        Collection<ServiceGroupMember> members = group.getAllMembers();

        List<Long> replIds = new ArrayList<Long>();

        for (ServiceGroupMember member: members) {
            ReplVmConfiguration replVmConfig = latestFSIncomingReplConfigsByPelvemexUuidMap.get(member.getId());
            // Members without an incoming repl config are skipped, so the result can be shorter
            // than the member list.
            if (replVmConfig == null) {
                logger.error("Failed to locate a replication configuration to restore replication " +
                        "on for service group " + group.getId() + " and member " +  member.getId());
                continue;
            }

            long replId = replVmConfig.getReplId();
            // Two members resolving to the same replication id are an error, not a skip. Example:
            // members A and B both map to replId 7, which throws while handling B.
            if (replIds.contains(replId)) {
                throw new RecoveryException(
                        Log.log(Log.Message.WF_RECOVERY_DUPLICATE_REPL_IDS_FOUND,
                                group.getId(),
                                member.getId(),
                                replId)
                );
            }
            replIds.add(replId);
        }

        return replIds;
    }

    @Override
    public void prepareFailover(String groupId) throws RecoveryException {
        refreshRecoveryEnvironment(groupId, "prepareFailover");

        // The lock is taken after the environment refresh and is held across the snapshot and the
        // group update. Other holders of ServiceGroupManager.lock wait for the whole prepare step.
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverPrimaryPreparingToFailOver,
                    DRFailoverState.FailoverPrimary, false,
                    "prepare failover");

            // The operation is idempotent. A group already in the target state returns with no
            // snapshot and no state update.
            if (operationValidation.isValidGroupInExpectedState()) {
                logDebugMessage("Group " + groupId + " is already in expected FailoverPrimaryPreparingToFailOver state. Nothing to do");
                return;
            }

            FailoverGroup group = operationValidation.group;

            try {
                debugPoint("prepareFailover:takeSnapshot");

                logDebugMessage("Preparing to take a snapshot for group '" + groupId + "' members during prepareFailover.");

                // The test tunable throws an unchecked exception, which the catch below takes in.
                // This exercises the path where the snapshot fails but the state change still
                // happens.
                boolean throwUncaughtException =
                        Constants.getAsBoolean("dr.preparefailover.npe.exception.testing.enabled", false);
                if (throwUncaughtException) {
                    throw new NullPointerException("Failing 'prepareFailover' due to the enabled testing tunable: 'dr.preparefailover.npe.exception.testing.enabled'.");
                }

                snapshotGroupVMs(group, -1, null);

                logDebugMessage("Completed attempting to take a snapshot for group '" + groupId + "' members during prepareFailover successfully.");
            } catch (Throwable e) {
                logDebugMessage(Log.Message.RECOVERY_TAKE_PREPARE_FAILOVER_SNAPSHOT_FAILED
                        .getFormattedMessage(groupId, Log.backtrace(e)));
                Log.log(Log.Message.RECOVERY_TAKE_PREPARE_FAILOVER_SNAPSHOT_FAILED,
                        groupId, e.toString());
            } finally {
                // This finally block runs whether or not the snapshot succeeded, because the catch
                // above takes every Throwable. The group therefore always moves to
                // FailoverPrimaryPreparingToFailOver. Only a failed group update reaches the
                // caller, as a RecoveryException.
                group.setState(DRFailoverState.FailoverPrimaryPreparingToFailOver);
                // Setting the sync-once time to zero clears any earlier sync-once call for the
                // group.
                group.setSyncOnceInvokedTimeMs(0L);

                try {
                    getServiceGroupManager().updateFailoverGroup(group);
                    debugPoint("prepareFailover:updateFailoverGroup");
                } catch (ServiceGroupException e) {
                    logDebugMessage("Failed to update service group " + groupId +
                            " to FailoverPrimaryPreparingToFailOver. Exception: " + Log.backtrace(e));
                    Log.log(Log.Message.RECOVERY_UPDDATE_FAILOVER_GROUP_FAILED,
                            groupId, DRFailoverState.FailoverPrimaryPreparingToFailOver.name(), e.toString());
                    throw new RecoveryException(e);
                }
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    private void refreshRecoveryEnvironment(String groupId, String sourceOperationTag) {
        refreshRecoveryEnvironment(groupId, sourceOperationTag, true, false);
    }

    private void refreshRecoveryEnvironment(String groupId, String sourceOperationTag,
                                            boolean refreshRepl, boolean refreshAllHypervisors) {
        final PhaseTimer phaseTimer = new PhaseTimer(logger, "refreshRecoveryEnvironment phase timer");
        logDebugMessage(
                String.format("Begin refreshing recovery environment: " +
                                "{groupId: %s, sourceOperationTag: %s, refreshRepl: %B, refreshAllHypervisors: %B}",
                        groupId,
                        sourceOperationTag,
                        refreshRepl,
                        refreshAllHypervisors
                )
        );
        try {
            // The id must name a FailoverGroup; any other ServiceGroup type fails this cast.
            // Exceptions thrown here skip the repl refresh below.
            FailoverGroup fog = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
            if (fog == null) {
                logDebugMessage("RecoveryManager=" + sourceOperationTag +
                        ": Nothing to refresh for groupId " + groupId + ". Group is null.");
            } else {
                try {
                    // With no members there are no instance UUIDs to target, so a full hypervisor
                    // refresh is used instead.
                    if (refreshAllHypervisors || CollectionUtils.isEmpty(fog.getAllMembers())) {
                        // Refresh all managed hypervisors, only if refreshAllHypervisors is true,
                        // or if the failover group contains no members.
                        phaseTimer.nextPhase("refreshRecoveryEnvironment - refresh all managed hypervisors");
                        logDebugMessage("Refreshing all managed hypervisors for recovery operation: "
                                + sourceOperationTag);
                        getHypervisorMultiplexor().refresh();
                        logDebugMessage("Completed refreshing all managed hypervisors for recovery operation: "
                                + sourceOperationTag);
                    } else {
                        // Refresh specific VM records in the respective hypervisor(s) and update Filesystem.
                        List<String> instanceUuids = new ArrayList<>();
                        for (ServiceGroupMember member : fog.getAllMembers()) {
                            instanceUuids.add(member.getInstanceUuid());
                        }
                        phaseTimer.nextPhase("refreshRecoveryEnvironment - refresh VMs and update FS by specified instanceUuids");
                        logDebugMessage(String.format("Refreshing specific failover group VMs: {groupId: %s, instanceUUIDs: [%s]}",
                                fog.getId(),
                                StringUtils.join(instanceUuids, ",")
                        ));
                        getHypervisorMultiplexor().refreshVMsandUpdateFs(instanceUuids);
                        logDebugMessage("[" + sourceOperationTag + "] Updated VMs for service group "
                                + fog.getId() + " on Filesystem after completing individual VM refresh.");
                        debugPoint("refreshReceoveryEnvironment.refreshVMsandUpdateFs");
                    }
                } catch (Exception e) {
                    logger.error("[" + sourceOperationTag + "] Failed to update Filesystem VMs after " +
                            "recovery manager completed individual VM refresh, reason: " + Log.backtrace(e));
                }
            }
        } finally {
            // The timer is closed even when the group lookup throws.
            phaseTimer.done(true);
        }
        if (refreshRepl) {
            refreshRecoveryReplInfo();
        }
        logDebugMessage(
                String.format("Finished refreshing recovery environment: " +
                                "{groupId: %s, sourceOperationTag: %s, refreshRepl: %B, refreshAllHypervisors: %B}",
                        groupId,
                        sourceOperationTag,
                        refreshRepl,
                        refreshAllHypervisors
                )
        );
    }

    @Override
    public void refreshRecoveryReplInfo() {
        final PhaseTimer phaseTimer = new PhaseTimer(logger, "refreshRecoveryReplInfo phase timer");
        phaseTimer.nextPhase("refreshReplLinkAndVmConfigOnly phase");
        try {
            // refresh the replication links and their associated configurations
            logDebugMessage("Refreshing repl links and VM repl configs");
            getReplManager().refreshReplLinkAndVmConfigOnly();
            logDebugMessage("Completed refreshing repl links and VM repl configs.");
            debugPoint("refreshReceoveryReplInfo.refreshReplLinkAndVmConfigOnly");

            // The member reconciler runs only after the repl links and VM configs are refreshed,
            // so it sees the new data. It is skipped entirely when the manager is not ready.
            if (isReady()) {
                phaseTimer.nextPhase("reconcileFailoverGroupMembers phase");
                logDebugMessage("Starting failover group member reconciler");
                failoverGroupMemberTimerInstance.reconcileFailoverGroupMembers();
                logDebugMessage("Completed failover group member reconciler.");
            }
        } finally {
            phaseTimer.done(true);
        }
    }

    protected void performSnapshotRequests(List<SnapshotCreateRequest> snapshotReqs, String groupId) {
        List<String> failedInstanceUuids = new ArrayList<String>();

        try {
            List<Tuple<SnapshotGlobalIdWrapper, String>> snapshotIdListTuple = takeSnapshot(snapshotReqs, groupId, "configure failover");
            if (CollectionUtils.isNotEmpty(snapshotIdListTuple)) {
                for (Tuple<SnapshotGlobalIdWrapper, String> tuple : snapshotIdListTuple) {
                    // A result counts as failed when it has no snapshot wrapper or its creator
                    // snapshot id is -1. It is reported only when it carries an instance UUID;
                    // failed results without one go unreported.
                    if ((tuple.getT0() == null || tuple.getT0().getCreatorSnapshotId() == -1) && tuple.getT1() != null) {
                        failedInstanceUuids.add(tuple.getT1());
                    }
                }
            }
        } catch (Exception e) {
            // If an exception was raised as part of "takeSnapshot()", all snapshot requests failed.
            // So, refer all InstanceUUIDs to failed InstanceUUIDs.
            for (SnapshotCreateRequest req : snapshotReqs) {
                failedInstanceUuids.add(req.getSourceVmUUID());
            }
        }

        if (CollectionUtils.isNotEmpty(failedInstanceUuids)) {
            String failedInstanceUuidsStr = Util.listToString(failedInstanceUuids, "", 15);
            Log.log(Log.Message.RECOVERY_TAKE_INITIAL_SNAPSHOT_FAILED, failedInstanceUuidsStr, groupId);
        }
    }

    @Override
    public ServiceGroup getFailoverPrimaryCandidateGroupForVm(VirtualMachine vm) {
        // A null VM is handled here, because the two-argument overload asserts a non-null VM.
        if (vm == null) {
            return null;
        }
        return getFailoverPrimaryCandidateGroupForVm(vm, null);
    }

    /**
     * Determines if a given VM can be a member of a service group.
     *
     * @param group optional argument.  If it is provided, it is used to determine
     *      if the VM is able to be a member of the group.  If not provided,
     *      all failover groups are checked for a source subdir match.
     * @return a member eligible service group is it exists. Otherwise null.
     */
    protected ServiceGroup getFailoverPrimaryCandidateGroupForVm(VirtualMachine vm, FailoverGroup group) {
        assert (vm != null): "VM should not be null when checking if it's a service group member candidate";

        boolean isLiveNonSyntheticType = vm.syntheticType().isLiveNonSyntheticVm();
        String vmSubdir = vm.getSubdir();

        // Only live, non-synthetic VMs with a non-blank subdir can match a group's source subdir.
        if (!isLiveNonSyntheticType || StringUtils.isBlank(vmSubdir)) {
            return null;
        }

        // With no group given, the first failover group whose source subdir matches wins.
        // Iteration order decides between overlapping matches.
        if (group == null) {
            Collection<ServiceGroup> serviceGroups = getServiceGroupManager().getServiceGroups();
            if (CollectionUtils.isNotEmpty(serviceGroups)) {
                for (ServiceGroup svg : serviceGroups) {
                    if (!(svg instanceof FailoverGroup)) {
                        continue;
                    }
                    group = (FailoverGroup) svg;

                    if (Util.vmSubdirMatchesGroupSourceSubdir(vmSubdir,
                            group.getSourceSubdir())) {
                        return group;
                    }
                }
            }
        } else {
            if (Util.vmSubdirMatchesGroupSourceSubdir(vmSubdir,
                    group.getSourceSubdir())) {
                return group;
            }
        }
        return null;
    }

    @Override
    public boolean isVMwareRecoveryPlaceholderVm(String vmName) {
        Collection<ReplVmConfiguration> incomingReplConfigs =
                getReplManager().getIncomingReplVmConfigurations();

        if (CollectionUtils.isNotEmpty(incomingReplConfigs)) {
            for (ReplVmConfiguration incomingReplConfig : incomingReplConfigs) {
                // The first incoming config with this VM name decides the result. Later configs
                // with the same name are never examined.
                if (incomingReplConfig.getVmName().equals(vmName)) {
                    // Only FailoverNormalSecondary marks a placeholder. A null or any other state
                    // returns false.
                    if (incomingReplConfig.getDRFailoverState() != null &&
                            incomingReplConfig.getDRFailoverState() == DRFailoverState.FailoverNormalSecondary) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isVmAllowedAsFailoverMember(VirtualMachine vm, StringBuilder ineligibleVmsLog) {
        assert (vm != null): "VM should not be null when checking if it's a service group member candidate";

        // Fail if we're live and subdir is not set, since no subdir match is possible then.
        if (vm.syntheticType() == VirtualMachineType.LIVE &&
                StringUtils.isEmpty(vm.getSubdir())) {
            ineligibleVmsLog.append("name=" + vm.name() + ":subdir=,");
            return false;
        }
        // Any owning failover group, by subdir or by membership, makes the VM eligible.
        ServiceGroup svg = getFailoverGroupOwnerForVm(vm);
        if (svg != null) {
            return true;
        }
        // Only VMs with a non-blank subdir are added to the ineligible log here. The caller's
        // StringBuilder collects comma-terminated entries.
        if (StringUtils.isNotBlank(vm.getSubdir())) {
            ineligibleVmsLog.append("name=" + vm.name() + ":subdir=" + vm.getSubdir() + ",");
        }
        return false;
    }

    @Override
    public ServiceGroup getFailoverGroupOwnerForVm(VirtualMachine vm) {
        String subdir = vm.getSubdir();
        Collection<ServiceGroup> serviceGroups = getServiceGroupManager().getServiceGroups();

        // Check subdir vs source subdir first, and if there is no match check if the VM id exists in
        // the group
        if (CollectionUtils.isNotEmpty(serviceGroups)) {
            for (ServiceGroup svg : serviceGroups) {
                if (!(svg instanceof FailoverGroup)) {
                    continue;
                }
                FailoverGroup fog = (FailoverGroup) svg;
                // Within each group the subdir match is tried before membership. The first group
                // satisfying either test is returned.
                if (Util.vmSubdirMatchesGroupSourceSubdir(subdir, fog.getSourceSubdir())) {
                    return fog;
                }
                Collection<ServiceGroupMember> members = fog.getAllMembers();
                if (CollectionUtils.isNotEmpty(members)) {
                    for (ServiceGroupMember member : members) {
                        // Member ids are Pelvemex UUIDs, so membership is matched against the VM's
                        // Pelvemex UUID, not its instance UUID.
                        if (member.getId().equals(vm.getPelvemexUuid())) {
                            return fog;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Injects a failure for testing, controlled by system tunables.
     */
    @Override
    public void shouldInjectFailure(String groupId) throws RecoveryException {
        // When the system tunable dr.inject.exception.enabled=true, fail for the service group whose
        // name matches the system tunable dr.exception.servicegroup.name.
        boolean throwException = Constants.getAsBoolean("dr.inject.exception.enabled", false);
        if (throwException) {
            // If the name tunable is unset, StringUtils.equals matches only a group whose name is
            // also null.
            String groupName = Constants.get("dr.exception.servicegroup.name");
            FailoverGroup group = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
            if (group != null && StringUtils.equals(group.getName(), groupName)) {
                throw new RecoveryException("service group " + groupName + " is disabled");
            }
        }

    }

    private boolean isDRFailoverPrimaryGroup(FailoverGroup group) {
        return group != null && group.getState() == DRFailoverState.FailoverPrimary;
    }
}
