package com.pelvemex.recovery;

import com.google.common.base.Strings;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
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
    protected String filesystemId = null;

    protected class FailoverGroupMemberTaskTimer extends TimerTask {
        protected Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = new HashMap<>();

        /**
         * Reconciles the synthetic failover groups with the incoming repl configs: creates a
         * FailoverNormalSecondary group for each unknown group id, or syncs the fields of an
         * existing group. Failures are collected and logged once per distinct message, not once
         * per group.
         */
        private void addMissingNormalSecondaryGroups() {

            // Only ids created in this pass are added here. Existing groups are never added, so
            // every config sharing an existing group id is compared again, and the last differing
            // config's values are what end up stored.
            Set<String> addedOrExistingSyntheticGroupIds = new HashSet<>();
            Map<String, List<String>> failedToCreateGroupIdsExceptionMap = new HashMap<>();

            for (ReplVmConfiguration replConfig : realTimeIncomingReplVmConfigByPelvemexUuidMap.values()) {
                String groupId = replConfig.getFailoverGroupId();

                if (StringUtils.isBlank(groupId)) {
                    // not part of a service group; nothing to do
                    continue;
                }

                FailoverGroup existingFog = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
                boolean hasExistingSericeGroupById = (existingFog != null);
                boolean inAlreadyCheckedMap = addedOrExistingSyntheticGroupIds.contains(groupId);

                // A blank source address gives the tag "incoming"; otherwise the tag is "from "
                // plus the address. This tag is compared against the existing group's tag below.
                String tag = StringUtils.isNotBlank(replConfig.getSourceIpAddressFromSource()) ? "from " + replConfig.getSourceIpAddressFromSource() : "incoming";

                if (! inAlreadyCheckedMap && ! hasExistingSericeGroupById) {
                    // A config with no failover state is treated as FailoverNormalSecondary, so it
                    // still gets a synthetic group.
                    DRFailoverState state = replConfig.getDRFailoverState() == null ? DRFailoverState.FailoverNormalSecondary : replConfig.getDRFailoverState();
                    // Any other state skips creation for this config and records an error. Later
                    // configs with the same group id are still tried.
                    if (state != DRFailoverState.FailoverNormalSecondary){
                        String exceptionMsg = "Discovered VM replication config failover state of '" + state.name() + "' does not match the VM's current synethic state.  Unable to create synthetic failover group.";
                        logger.warn("Failed creating synthetic failover group. Failover state of VM " + replConfig.getVmName() + " from repl config is " + state + ", expecting DRFailoverState.FailoverNormalSecondary");
                        addExceptionToErrorMap(exceptionMsg, failedToCreateGroupIdsExceptionMap, groupId); // collect these for later logging
                        continue;
                    }
                    try {
                        FailoverGroup syntheticFailoverGroup =
                            new FailoverGroup(replConfig.getFailoverGroupName(), "", tag, replConfig.getFailoverSourceDir(), replConfig
                                .getFailoverDestDir(), "", ServiceGroupCreatorType.REPLICATION, state, ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES, true,
                                true, null, false);
                        // The group id from the repl config is forced onto the new group so that
                        // later lookups by that id find it.
                        syntheticFailoverGroup.setId(groupId);
                        syntheticFailoverGroup.setSrmTargetKey(replConfig.getFailoverSrmTargetKey());
                        syntheticFailoverGroup.setLocalFilesystemUuid(filesystemId);

                        String createdGroupId = getServiceGroupManager().createServiceGroup(syntheticFailoverGroup);
                        debugPoint("addMissingNormalSecondaryGroups:createServiceGroup");

                        // Checked only when assertions are enabled; otherwise a different returned
                        // id goes unnoticed.
                        assert createdGroupId.equals(groupId)
                            :
                            "Failed to create synthetic service group with groupId " + groupId + " sent from an incoming repl config. Instead created synthetic group Id " + createdGroupId;

                        logDebugMessage(String.format("Created FailoverNormalSecondary service group: {groupId: %s, sourceSubdir: %s, destSubdir: %s, srmTargetKey: %s}", groupId, replConfig.getFailoverSourceDir(), replConfig.getFailoverDestDir(), replConfig
                            .getFailoverSrmTargetKey()));
                        addedOrExistingSyntheticGroupIds.add(groupId);
                    } catch (Exception e) {
                        String exceptionMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : Log.backtrace(e);
                        addExceptionToErrorMap(exceptionMsg, failedToCreateGroupIdsExceptionMap, groupId); // collect these for later logging
                    }
                }else if ( ! inAlreadyCheckedMap && hasExistingSericeGroupById){
                    boolean updateGroup = false;

                    // A former primary waiting for the reverse is turned back into a normal
                    // secondary, with its live subdir and members cleared. This must come before
                    // the check below, so the same pass also syncs the new state's config fields.
                    if ( existingFog.getState() == DRFailoverState.FailoverFormerPrimaryExpectingReverse ){
                        existingFog.setState(DRFailoverState.FailoverNormalSecondary);
                        existingFog.setLiveDestSubdir("");
                        existingFog.removeAllMembers(); // clear out the live snapshot vms after a reverse replication
                        updateGroup = true;
                    }
                    // sync the group's config with the incoming repl config, noting whether anything changed
                    if(existingFog.getState() == DRFailoverState.FailoverNormalSecondary) {
                        // dest subdir
                        String failoverDestDir = StringUtils.isNotBlank(replConfig.getFailoverDestDir()) ? replConfig.getFailoverDestDir() : "";
                        // Null and blank values become "" on both sides, so null, "" and
                        // whitespace compare as equal, and the setters store "" rather than null.
                        String existingFogDestDir = StringUtils.isNotBlank(existingFog.getDestSubdir()) ? existingFog.getDestSubdir() : "";
                        // Once updateGroup is true the comparison is skipped, but the setter below
                        // still runs, so every field is rewritten either way.
                        updateGroup = updateGroup || ! failoverDestDir.equals(existingFogDestDir);
                        existingFog.setDestSubdir(failoverDestDir);

                        // source subdir
                        String failoverSourceDir = StringUtils.isNotBlank(replConfig.getFailoverSourceDir()) ? replConfig.getFailoverSourceDir() : "";
                        String existingFogSourceDir = StringUtils.isNotBlank(existingFog.getSourceSubdir()) ? existingFog.getSourceSubdir() : "";
                        updateGroup = updateGroup || ! failoverSourceDir.equals(existingFogSourceDir);
                        existingFog.setSourceSubdir(failoverSourceDir);

                        // srm target key
                        String failoverTargetKey = StringUtils.isNotBlank(replConfig.getFailoverSrmTargetKey()) ? replConfig.getFailoverSrmTargetKey() : "";
                        String existingSrmTargetKey = StringUtils.isNotBlank(existingFog.getSrmTargetKey()) ? existingFog.getSrmTargetKey() : "";
                        updateGroup = updateGroup || ! failoverTargetKey.equals(existingSrmTargetKey);
                        existingFog.setSrmTargetKey(failoverTargetKey);

                        // tag
                        String existingTag = StringUtils.isNotBlank(existingFog.getTag()) ? existingFog.getTag() : "";
                        updateGroup = updateGroup || ! tag.equals(existingTag);
                        existingFog.setTag(tag);

                        // group name
                        String groupName = StringUtils.isNotBlank(replConfig.getFailoverGroupName()) ? replConfig.getFailoverGroupName() : "";
                        String existingGroupName = StringUtils.isNotBlank(existingFog.getName()) ? existingFog.getName() : "";
                        updateGroup = updateGroup || ! groupName.equals(existingGroupName);
                        existingFog.setName(groupName);
                    }
                    // The group is persisted only if something changed. A failed update is
                    // reported with the creation failures.
                    if (updateGroup) {
                        try {
                            // update group
                            getServiceGroupManager().updateFailoverGroup(existingFog);
                            debugPoint("addMissingNormalSecondaryGroups:updateFailoverGroup");
                        } catch (ServiceGroupException e) {
                            String exceptionMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : Log.backtrace(e);
                            addExceptionToErrorMap(exceptionMsg, failedToCreateGroupIdsExceptionMap, groupId);
                        }
                    }

                }
            }
            if (failedToCreateGroupIdsExceptionMap.size() > 0) {
                for (String exceptionMsg : failedToCreateGroupIdsExceptionMap.keySet()) {
                    List<String> failedToCreateGroupIds = failedToCreateGroupIdsExceptionMap.get(exceptionMsg);
                    Log.log(Log.Message.RECOVERY_CREATE_SYNTHETIC_FAILOVER_GROUP_FAILED,
                        new Object[] { Util.listToString(failedToCreateGroupIds, "", 10), exceptionMsg });
                }
            }
        }

        /**
         * Groups the failed ids by message. One id may appear more than once if several of its
         * configs fail with the same message.
         */
        private void addExceptionToErrorMap(String exceptionMsg, Map<String, List<String>> failExceptionsToIdsMap, String groupId) {
            List<String> failedToCreateGroupIds = failExceptionsToIdsMap.get(exceptionMsg);
            if (failedToCreateGroupIds == null) {
                failedToCreateGroupIds = new ArrayList<>();
                failExceptionsToIdsMap.put(exceptionMsg, failedToCreateGroupIds);
            }
            failedToCreateGroupIds.add(groupId);
        }


    }

    /**
     * Returns true only when the VM has an outgoing config on the group's repl link
     * (case-insensitive), that config is a valid SRM source, and its group id is blank or matches
     * the group (case-insensitive). As a side effect, it pushes the group's lag threshold onto the
     * config when the two differ.
     */
    private boolean isReplConfigSameAfterUpdateLagThreshold(String vmInstanceId, String pelvemexUuid, FailoverGroup fog) {
        Collection<ReplVmConfiguration> vmReplConfigs = getReplManager().findOutgoingReplVmConfigurations(vmInstanceId);
        if (CollectionUtils.isEmpty(vmReplConfigs)) {
            return false;
        }
        // With assertions off and more than one config, the first one from the iterator is used.
        assert vmReplConfigs.size() == 1 : "vmReplConfigs size: " + vmReplConfigs.size() +  ". Number of repl configs should not exceed 1";
        ReplVmConfiguration vmReplConfig = vmReplConfigs.iterator().next();
        assert vmReplConfig != null : "vmReplConfig is null ";
        if (vmReplConfig != null && (!Strings.isNullOrEmpty(vmReplConfig.getReplLink()) && vmReplConfig.getReplLink().equalsIgnoreCase(fog.getReplLinkId()))) {
            if (!vmReplConfig.isValidSrmSourceReplConfiguration()) {
                return false;
            }
            if ((!Strings.isNullOrEmpty(vmReplConfig.getFailoverGroupId()) && !vmReplConfig.getFailoverGroupId().equalsIgnoreCase(fog.getId()))) {
                return false;
            }
            if (fog.getReplConfigLagThresholdMin() != vmReplConfig.getLagThresholdMinutes()) {
                try {
                    replManager.setLagThresholdInMinutes(vmInstanceId, vmReplConfig.getReplLink(), fog.getReplConfigLagThresholdMin(),
                        true, true);
                } catch (PelvemexException e) {
                    // Throttled to one log per day. A failed threshold update counts as not the
                    // same.
                    LogThrottler.logDaily(Log.Message.RECOVERY_UPDATE_LAG_THRESHOLD_FAILED, vmInstanceId, Log.backtrace(e));
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares only the five schedule kinds, matched by job id prefix. Jobs with any other id are
     * ignored.
     */
    private boolean isSameSchedule(List<SnapshotJob> groupSnapshotJobs, List<SnapshotJob> vmSnapshotJobs) {
        String[] scheduleIds = new String[] { "Hourly_", "Daily_", "Weekly_", "Monthly_", "Quarterly_" };
        for (String schedule : scheduleIds) {
            SnapshotJob groupJob = getJobByType(schedule, groupSnapshotJobs);
            SnapshotJob vmJob = getJobByType(schedule, vmSnapshotJobs);

            if (!hasSameParameters(groupJob, vmJob)) {
                return false;
            }
        }
        return true;
    }

    /**
     * If both jobs are missing they count as the same. If only one is missing, they differ.
     */
    private boolean hasSameParameters(SnapshotJob groupJob, SnapshotJob vmJob) {
        if (groupJob == null && vmJob == null) {
            return true;
        } else if (groupJob != null && vmJob != null) {
            if (!groupJob.getSchedule().equals(vmJob.getSchedule())) {
                return false;
            }
            if (groupJob.getReplicaRetentionMinutes() != vmJob.getReplicaRetentionMinutes()) {
                return false;
            }
            if (!groupJob.getConsistency().equals(vmJob.getConsistency())) {
                return false;
            }
            if (groupJob.getRetentionMinutes() != vmJob.getRetentionMinutes()) {
                return false;
            }
            if (groupJob.getDeleted() != vmJob.getDeleted()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first non-null job whose id starts with the prefix, or null if none does. The
     * list itself must not be null.
     */
    private SnapshotJob getJobByType(String scheduleId, List<SnapshotJob> jobs) {
        for (SnapshotJob job : jobs) {
            if (job == null) {
                continue;
            }
            if (job.getId().startsWith(scheduleId)) {
                return job;
            }
        }
        return null;
    }

    @Override
    public void updateSrmHfsConfiguration(String groupId, boolean hfsEnabled, VirtualMachine vm) {
        // A null VM is logged and ignored; nothing is thrown to the caller.
        if (vm == null) {
            String msg = "Failed to update SRM HFS configuration for a VM in group '" + groupId + "'.  The requested VM is null.";
            logger.error(msg);
            return;
        }
        String pelvemexUuid = vm.getPelvemexUuid();
        String instanceUuid = vm.uuid();
        HypervisorType hypervisorType = vm.getHypervisorType();
        RPOSnapshotManager rpoMgr = RPOSnapshotManagerImpl.getInstance();
        // Enabling turns on high-frequency snapshots first, then saves an RPOSnapshot record.
        // Disabling only deletes the high-frequency snapshots.
        if (hfsEnabled) {
            try {
                rpoMgr.enableHighFrequencySnapshots(pelvemexUuid, true);
                RPOSnapshot rpoSnapshot = new RPOSnapshot(pelvemexUuid, instanceUuid, hypervisorType);
                // The inner catch keeps a save failure from being reported as an enable failure.
                // It is logged with "persist", and high-frequency snapshots stay enabled.
                try {
                    rpoMgr.saveRPOSnapshot(rpoSnapshot);
                } catch (Exception e) {
                    Log.log(Log.Message.RECOVERY_CONFIGURE_HFS_FOR_SVG_VM_FAILED, new Object[] { "persist", groupId, pelvemexUuid, e.toString() });
                }
            } catch (Exception e) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_HFS_FOR_SVG_VM_FAILED, new Object[] { "enable", groupId, pelvemexUuid, e.getMessage() });
            }
        } else {
            try {
                rpoMgr.deleteHighFrequencySnapshots(pelvemexUuid);
            } catch (RPOSnapshotException e) {
                Log.log(Log.Message.RECOVERY_CONFIGURE_HFS_FOR_SVG_VM_FAILED, new Object[] { "disable", groupId, pelvemexUuid, e.getMessage() });
            }
        }
    }
}
