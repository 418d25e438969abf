package com.pelvemex.recovery;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.job.recovery.FailoverWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * An implementation of {@link RecoveryManager} for recovery of service groups with replication configuration.
 */
public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {

    /**
     * Display names used as snapshot names. CONFIGURE_FAILOVER_INIT names the snapshot requested
     * after repl configs are recreated.
     */
    protected enum FailoverSnapshotName {
        MANUAL("Manual"),
        SYNC_ONCE("Sync-generated snapshot"),
        CONFIGURE_FAILOVER_INIT("Failover group initialization");

        private String displayName = "";

        FailoverSnapshotName(String displayName) {
            this.displayName = displayName;
        }

    }

    /**
     * This holds the result of fetching a group and checking its state.
     * isValidGroupInExpectedState is true only when the group was found and already sits in the
     * target state, which callers treat as nothing to do.
     */
    protected class FailoverGroupFetchValidationWrapper {
        public FailoverGroup group = null;
        public boolean inExpectedState = false;

        public boolean isValidGroupInExpectedState() {
            return group != null && inExpectedState;
        }
    };

    /**
     * A request never starts a second job for a group. If a FAILOVER or FAILOVER_TEST job is
     * already queued or running for the same group, a request of the same type returns that job's
     * id. A request of the other type throws.
     */
    private String performFailoverOperation(String groupId, FailoverWorkflow.Type type) throws RecoveryException {
        List<Workflow> workflows = getJobService().getJobs(Arrays.asList(JobType.FAILOVER, JobType.FAILOVER_TEST),
                Arrays.asList(JobState.QUEUED, JobState.RUNNING));
        if (CollectionUtils.isNotEmpty(workflows)) {
            for (Workflow wf : workflows) {
                if (wf.getClass().isAssignableFrom(FailoverWorkflow.class)) {
                    FailoverWorkflow failoverWorkflow = (FailoverWorkflow) wf;
                    if (failoverWorkflow.getGroupId().equals(groupId)) {
                        if (type != failoverWorkflow.getType()) {
                            throw new RecoveryException("Unable to perform " + type.name() + ".  Currently running "
                                    + failoverWorkflow.getType().name() + " for group " + groupId);
                        }
                        switch (type) {
                        case FAILOVER:
                            logOperationMessage(Log.Message.SRA_FAILOVER_OPERATION_CURRENTLY_RUNNING_EVENT, groupId);
                            break;
                        case FAILOVER_TEST:
                            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_OPERATION_CURRENTLY_RUNNING_EVENT,
                                    groupId);
                            break;
                        default:
                            break;
                        }
                        // currently running failover job so just exit
                        return wf.getId();
                    }
                }
            }
        }
        // There isn't a failover job running so create a new one
        FailoverWorkflow workflow = getFailoverWorkflow(groupId, type);
        getJobService().doWorkflow(workflow, -1L);
        switch (type) {
        case FAILOVER:
            logOperationMessage(Log.Message.SRA_FAILOVER_OPERATION_SCHEDULED_EVENT, groupId);
            break;
        case FAILOVER_TEST:
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_OPERATION_SCHEDULED_EVENT, groupId);
            break;
        default:
            break;
        }
        return workflow.getId();
    }

    @Override
    public void testfailoverStop(String groupId) throws RecoveryException {
        // The state check and the transition run under one lock. No other holder of
        // ServiceGroupManager.lock can change the group between the check and the write.
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverNormalSecondary, DRFailoverState.FailoverInTestFailover, true,
                    "testFailoverEnd");
            // A group already in FailoverNormalSecondary lets repeated stop calls succeed without
            // doing any work.
            if (operationValidation.isValidGroupInExpectedState()) {
                logDebugMessage(
                        "Group " + groupId + " is already in expected FailoverNormalSecondary state. Nothing to do");
                return;
            }
            revertFailoverGroupToNormalSecondary(operationValidation.group);
            logDebugMessage(String.format(
                    "TEST Failover reverted FailoverInTestFailover group to FailoverNormalSecondary: {groupId: %s}",
                    groupId));
            debugPoint("testfailoverStop:revertFailoverGroupToNormalSecondary");
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public void restoreReplication(String groupId) throws RecoveryException {
        refreshRecoveryEnvironment(groupId, "restoreReplication");
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper validationResult = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverPrimary, DRFailoverState.FailoverPrimaryPreparingToFailOver, false,
                    "restoreReplication");
            if (validationResult.isValidGroupInExpectedState()) {
                // If it's already in expected state, return success without any more work to do.
                return;
            }
            // The group exists and is in one of the valid starting states, transition it to the target state.
            validationResult.group.setState(DRFailoverState.FailoverPrimary);

            // update the groupState
            try {
                // The new state is set before this write. If the write fails, the object in memory
                // holds FailoverPrimary while the stored group does not.
                getServiceGroupManager().updateFailoverGroup(validationResult.group);
                debugPoint("restoreReplication:updateFailoverGroup");
            } catch (ServiceGroupException e) {
                throw new RecoveryException(e);
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public void prepareRestoreReplication(String groupId) throws RecoveryException {
        refreshRecoveryEnvironment(groupId, "prepareRestoreReplication");
        ServiceGroupManager.lock.lock();
        try {
            long functionStart = System.currentTimeMillis();
            long incomingReplConfigLookupStart = functionStart;
            // The target state is FailoverNormalSecondary and the starting state is
            // FailoverPromotedSecondary. A group that was already reverted returns early.
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId,
                    DRFailoverState.FailoverNormalSecondary, DRFailoverState.FailoverPromotedSecondary, true,
                    "restore replication");
            if (operationValidation.isValidGroupInExpectedState()) {
                // If it's already in expected state, return success without any more work to do.
                return;
            }

            Map<String, ReplVmConfiguration> realTimeIncomingReplVmConfigByPelvemexUuidMap = getReplManager()
                    .fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys();
            List<Long> replIds = getReplIds(operationValidation.group, realTimeIncomingReplVmConfigByPelvemexUuidMap);
            logDebugMessage("Elapsed time in locating local incoming repl vm configs: "
                    + (System.currentTimeMillis() - incomingReplConfigLookupStart) + " (millis)");

            long restoreReplicationStart = System.currentTimeMillis();
            // With no repl ids found, the restore call is skipped and the group is still reverted.
            if (CollectionUtils.isNotEmpty(replIds)) {
                try {
                    ReplErrorCode replErrCode = getReplService().restoreReplication(replIds);
                    // A code other than ReplErrNoError only skips this log line. It does not stop
                    // the revert below.
                    if (replErrCode == ReplErrorCode.ReplErrNoError) {
                        logDebugMessage("completed restoring replication for group ID " + groupId);
                    }
                } catch (TException e) {
                    throw new RecoveryException(e);
                }
            }
            logDebugMessage("Elapsed time in restoring replication for discovered incoming repl vm configs: "
                    + (System.currentTimeMillis() - restoreReplicationStart) + " (millis)");
            // now that we've performed a prepare replication restoration on the failover group, we can transition it
            // back to FailoverNormalSecondary
            revertFailoverGroupToNormalSecondary(operationValidation.group);
            debugPoint("prepareRestoreReplication:revertFailoverGroupToNormalSecondary");

            logDebugMessage("Elapsed total time in restore replication: "
                    + (System.currentTimeMillis() - functionStart) + " (millis)");
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Performs the work required to transition a failover group back to FailoverNormalSecondary.
     * <p>
     * <b>Note:</b> Assumes that the lock is acquired.
     * </p>
     * @param group failover group to be transitioned
     * @throws RecoveryException
     */
    protected void revertFailoverGroupToNormalSecondary(FailoverGroup group) throws RecoveryException {
        // Delete the live destination subdirectory holding the temporary clones
        long recursiveDeleteStart = System.currentTimeMillis();
        // Cleanup runs before any state change. If the delete fails, the exception leaves the
        // group in its current state, both in memory and as stored.
        try {
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_STOP_REMOVING_TEMP_CLONES_EVENT, group.getId());
            getFileOpertionService().recursiveDelete(group.getLiveDestSubdir());
            logDebugMessage("recursively deleted " + group.getLiveDestSubdir());
        } catch (Exception e) {
            String errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_STOP_ERROR_REMOVING_TEMP_CLONES_EVENT, group.getId(),
                    errMsg);
            // Unable to clean up; return with an error and leave the group in its current state
            throw new RecoveryException(e);
        }
        logDebugMessage("Elapsed time in recursively deleting directories for restore replication: "
                + (System.currentTimeMillis() - recursiveDeleteStart) + " (millis)");
        // group --> FailoverNormalSecondary
        group.setState(DRFailoverState.FailoverNormalSecondary);
        // The subdirectory was deleted above, so the group stops pointing at it. Both fields are
        // set on the object before the update. If updateFailoverGroup throws, the object in memory
        // already differs from the stored group.
        group.setLiveDestSubdir("");
        try {
            getServiceGroupManager().updateFailoverGroup(group);
            debugPoint("revertFailoverGroupToNormalSecondary:updateFailoverGroup");
            logOperationMessage(Log.Message.SRA_TEST_FAILOVER_STOP_SUCCESS_EVENT, group.getId());
        } catch (ServiceGroupException e) {
            throw new RecoveryException(e);
        }
    }

    @Override
    public void updateFilesystemReplConfigs(String groupId, boolean replLinkChanged, boolean destSubDirChanged,
            boolean alertThresholdInMinChanged, boolean svgNameChanged) throws RecoveryException {
        Set<String> updateReplLinkVms = new HashSet<String>();
        Set<String> updateDestSubDirVms = new HashSet<String>();
        Set<String> updateAlertThresholdVms = new HashSet<String>();
        String newReplLinkId = "";
        String newDestSubdir = "";
        int newAlertThresholdInMin = -1;

        ServiceGroupManager.lock.lock();
        try {
            // A service group that is not a FailoverGroup raises ClassCastException here. The
            // ServiceGroupException handler below does not catch it.
            FailoverGroup fog = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
            if (fog == null) {
                throw new RecoveryException("Unable to locate failover group " + groupId
                        + " to update the replication destination.");
            }
            // An existing link is required only when the link changes. The other updates can run
            // without one.
            if (replLinkChanged && StringUtils.isBlank(fog.getReplLinkId())) {
                throw new RecoveryException("Unable to locate an existing replication destination for failover group "
                        + groupId + " to update.");
            }
            // Updates are allowed only while the group is FailoverPrimary.
            if (fog.getState() != DRFailoverState.FailoverPrimary) {
                throw new RecoveryException("Unable to update replication destination on failover group " + groupId
                        + " when it's not in a failover primary state.");
            }

            // These copies feed only the summary logs in the finally block. They are read from
            // fog, so they report whatever fog holds when this runs.
            newReplLinkId = fog.getReplLinkId();
            newDestSubdir = fog.getDestSubdir();
            newAlertThresholdInMin = fog.getReplConfigLagThresholdMin();
            // Save the new destination information in the failover group.
            getServiceGroupManager().updateFailoverGroup(fog);

            if (replLinkChanged) {
                logDebugMessage(
                        "ReplLink has changed, old replLink is deleted and new replLink is created for service group "
                                + groupId);
                // Reconfigure the repl configs with new repl link.
                reconfigureReplConfigsForGroupMembers(fog, fog.getReplLinkId(), updateReplLinkVms);
            } else {
                for (ServiceGroupMember member : fog.getAllMembers()) {
                    Collection<ReplVmConfiguration> replVmConfigs = getReplManager()
                            .findOutgoingReplVmConfigurations(member.getInstanceUuid());
                    // Guava's Multimap.get returns an empty collection, never null, for a missing
                    // key. If the map itself is null, replVmConfigs keeps the result of
                    // findOutgoingReplVmConfigurations.
                    if (CollectionUtils.isEmpty(replVmConfigs)) {
                        // Fall back to the outgoing repl vm configs keyed by the member id.
                        Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap = getReplManager()
                                .fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();
                        if (realTimeOutgoingReplVmConfigByPelvemexUuidMap != null) {
                            replVmConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(member.getId());
                        }
                    }
                    for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                        // Only enabled SRM repl configs are touched. Other outgoing configs of the
                        // member keep their settings.
                        if (ReplManager.isEnabledSrmReplConfig(replVmConfig)) {
                            if (alertThresholdInMinChanged) {
                                replVmConfig.setLagThresholdMinutes(fog.getReplConfigLagThresholdMin());
                                updateAlertThresholdVms.add(member.getInstanceUuid());
                                logDebugMessage("ReplVmConfig " + replVmConfig.getReplId()
                                        + " is assigned new alertThresholdInMin "
                                        + fog.getReplConfigLagThresholdMin());
                            }
                            // One configureFailover call takes both the destination directory and
                            // the group name from fog, so either change triggers it. Only
                            // destSubdir changes are recorded for the audit log.
                            if (destSubDirChanged || svgNameChanged) {
                                // When the destination directory or the service group name of the group is changed,
                                // failover is reconfigured for each vm in the group.
                                try {
                                    getReplManager().configureFailover(replVmConfig.getReplId(), fog,
                                            replVmConfig.getFailoverVmDir());
                                    if (destSubDirChanged) {
                                        updateDestSubDirVms.add(member.getInstanceUuid());
                                        logDebugMessage("ReplVmConfig " + replVmConfig.getReplId()
                                                + " is assigned new destSubDir " + fog.getDestSubdir());
                                    }
                                    if (svgNameChanged) {
                                        logDebugMessage("ReplVmConfig " + replVmConfig.getReplId()
                                                + " service group name has been updated for failover group " + groupId
                                                + " to " + fog.getName());
                                    }
                                } catch (PelvemexException e) {
                                    // The first failing member aborts the loop. Members handled
                                    // before it keep their reconfigured failover settings.
                                    throw new RecoveryException(
                                            Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FAILED_DEST_DIR_SVG_NAME,
                                                    groupId, member.getInstanceUuid(), Log.backtrace(e)));
                                }
                            }
                        }
                    }
                }
            }
        } catch (ServiceGroupException e) {
            String errorMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            logOperationMessage(Log.Message.SRA_UPDATE_REPL_LINK_FAILED_EVENT, groupId, errorMsg);
            throw new RecoveryException(e);
        } finally {
            // The lock is released first, so the summary logging below runs outside it. This
            // logging runs on both success and failure. The sets hold only the VMs handled before
            // any exception, so a partial update is logged for just those VMs.
            ServiceGroupManager.lock.unlock();

            if (!updateAlertThresholdVms.isEmpty()) {
                String alertThresholdChangedLog = "Updated alertThresholdInMin to '" + newAlertThresholdInMin
                        + "' for repl configs for VMs [" + StringUtils.join(updateAlertThresholdVms, ",") + "]";
                logDebugMessage(alertThresholdChangedLog);
            }
            if (!updateDestSubDirVms.isEmpty()) {
                String destSubDirChangedLog = "Updated destSubdir to '" + newDestSubdir + "' for repl configs for VMs ["
                        + StringUtils.join(updateDestSubDirVms, ",") + "]";
                logDebugMessage(destSubDirChangedLog);
                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_DIR_AUDIT, groupId, newDestSubdir);
            }
            if (!updateReplLinkVms.isEmpty()) {
                String replLinkChangedLog = "Updated replLink to '" + newReplLinkId + "' for repl configs for VMs ["
                        + StringUtils.join(updateReplLinkVms, ",") + "]";
                logDebugMessage(replLinkChangedLog);
            }
        }
    }

    /**
     * Remove and recreate outgoing replication configs for all group members of the failover group. This method
     * is invoked when replLink of the group is updated and it is required to recreate the replication configs with the
     * new replLink.
     *
     * @param fog FailoverGroup
     * @param newReplLinkId new replication link id associated with the failover group
     * @param updateReplLinkVms set of vms for which the replication link changed
     * @throws RecoveryException
     */
    private void reconfigureReplConfigsForGroupMembers(FailoverGroup fog, String newReplLinkId,
            Set<String> updateReplLinkVms) throws RecoveryException {
        if (fog == null) {
            throw new RecoveryException("Unable to find failover group to reconfigure replication configurations.");
        }
        List<String> instanceUuids = new ArrayList<String>();
        List<Boolean> isTgcSystemDefaults = new ArrayList<Boolean>();
        Collection<ServiceGroupMember> members = fog.getAllMembers();
        String groupId = fog.getId();
        // With no members, nothing is removed or created and the caller's set stays empty.
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        // instanceUuids and isTgcSystemDefaults are parallel lists of the same length and order,
        // with one false entry per member.
        for (ServiceGroupMember member : members) {
            instanceUuids.add(member.getInstanceUuid());
            isTgcSystemDefaults.add(false);
        }
        String instanceUuidsStr = StringUtils.join(instanceUuids, ",");

        // Remove the previously configured group member repl configs.
        try {
            // Removal runs before creation. If createVmReplConfig below fails, the old configs are
            // already gone.
            removeReplConfigsForFailoverGroupMembers(fog, "Reconfigure repl config",
                    "reconfigureReplConfigsForGroupMembers:removeVmReplConfig", false);

            logDebugMessage("Reconfigure repl configs for group members deleted repl configs for instance uuids ["
                    + instanceUuidsStr + "] during reconfigureReplConfigsForGroupMembers");
        } catch (RecoveryException e) {
            String message = "Failed to remove replication configurations for service group members for prepare reverse replication for group Id "
                    + groupId + ".";
            logDebugMessage(message + " Exception: " + Log.backtrace(e));
            String alertError = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            logOperationMessage(Log.Message.SRA_RECONFIGURE_REPL_CONFIGS_FAILED_EVENT, groupId, alertError);
            throw new RecoveryException(e);
        }

        // Create the repl configs with the new repl link
        Collection<ReplVmConfiguration> createdConfigs = new ArrayList<ReplVmConfiguration>();
        try {
            createdConfigs = getReplManager().createVmReplConfig(instanceUuids, isTgcSystemDefaults, newReplLinkId,
                    fog.getReplConfigLagThresholdMin(), false, false, true, true, false, true);
        } catch (PelvemexException e) {
            throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_MULTIPLE_VMS_ADD_FAILED,
                    instanceUuidsStr, e.toString()));
        }
        // VMs are recorded before the size check, so configs created in a partial run still show
        // up in the caller's summary log.
        for (ReplVmConfiguration replVmConfig : createdConfigs) {
            updateReplLinkVms.add(replVmConfig.getVcenterInstanceUuid());
        }
        debugPoint("reconfigureReplConfigsForGroupMembers:createVmReplConfig");
        // we should get back as many configs as we asked for otherwise it's an error
        if (createdConfigs.size() != instanceUuids.size()) {
            // we didn't get a repl config object back for every VM that we requested config for
            logDebugMessage("Attempted to create repl configs for " + instanceUuids.size() + " VMs but got back "
                    + createdConfigs.size() + " configs; instanceUuids: " + instanceUuidsStr);
            throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_MULTIPLE_VMS_ADD_FAILED,
                    instanceUuidsStr, "Failed to create replication configurations for all VMs."));
        }
        logDebugMessage(
                "Reconfigured repl config for " + instanceUuids.size() + " failover group members: [" + instanceUuidsStr + "]");

        // Determine what retention policy is associated with this failover group.
        int retentionMinutes;
        try {
            // The group's minimum retention is used for both retention values of every
            // initialization snapshot.
            retentionMinutes = getMinimumRetentionMinForGroup(groupId);
        } catch (IOException e) {
            throw new RecoveryException("Unable to get minimum retention minutes for group " + groupId, e);
        }
        // Configure failover and enable each created repl config, and queue an initial snapshot for its VM.
        List<SnapshotCreateRequest> snapshotReqs = new ArrayList<SnapshotCreateRequest>();
        // Snapshot requests are only collected in this loop and issued after it. A failure on any
        // config therefore stops before any initialization snapshot is requested. Configs handled
        // earlier in the loop stay configured and enabled.
        for (ReplVmConfiguration config : createdConfigs) {
            long replId = config.getReplId();
            String instanceUuid = config.getVcenterInstanceUuid();
            ReplErrorCode replErrorCode = null;
            try {
                // The VM name serves as the VM's failover destination directory.
                String vmDestDir = config.getVmName();
                replErrorCode = getReplManager().configureFailover(replId, fog, vmDestDir);
                debugPoint("addAndConfigureVmToGroup:configureFailover");

                // enable the replication configuration to start Replication
                config.setDisabled(false);
                getReplManager().setVmCustomConfigDisabled(instanceUuid, config.getReplLink(), false, false, true);
                getReplManager().pauseVmReplication(Arrays.asList(instanceUuid), config.getReplLink(), false, true);
                debugPoint("addAndConfigureVmToGroup:pauseVmReplication");
                logDebugMessage("completed configure failover and enabling the replication configuration for "
                        + "failover group member: {name:" + vmDestDir + ", instanceUuid" + instanceUuid + "}");

                // create snapshot for the vm
                SnapshotCreateRequest createReq = new SnapshotCreateRequest(instanceUuid,
                        FailoverSnapshotName.CONFIGURE_FAILOVER_INIT.displayName,
                        SnapshotConsistency.CRASH_CONSISTENT, retentionMinutes, retentionMinutes);
                snapshotReqs.add(createReq);

                Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_AUDIT, instanceUuid, replId, fog.getDestSubdir());
            } catch (Exception te) {
                throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED,
                        instanceUuid, te.toString()));
            }
            if (!ReplErrorCode.ReplErrNoError.equals(replErrorCode)) {
                throw new RecoveryException(Log.log(Log.Message.RECOVERY_CONFIGURE_FAILOVER_FOR_VM_ADD_FAILED,
                        instanceUuid, replErrorCode.toString()));
            }
        }
        if (CollectionUtils.isNotEmpty(snapshotReqs)) {
            performSnapshotRequests(snapshotReqs, groupId);
        }
    }

    private void updateLastReplicateSnapshotIdsMap(FailoverGroup fog, long replId) {
        // The map is created on first use. Entries are keyed by snapshot id, with the time they
        // were recorded in millis as the value. Only the object in memory changes; nothing here
        // persists the group.
        if (fog.getLastReplicatedSnapshotIdsMap() == null) {
            fog.setLastReplicatedSnapshotIdsMap(new HashMap<SnapshotGlobalIdWrapper, Long>());
        }
        SnapshotGlobalId snapId = getReplManager().lastSnapshotReplicatedForVm(replId);
        if (snapId != null) {
            SnapshotGlobalIdWrapper snapIdWrapper = new SnapshotGlobalIdWrapper(snapId);
            fog.getLastReplicatedSnapshotIdsMap().put(snapIdWrapper, System.currentTimeMillis());
            logDebugMessage("updateLastReplicateSnapshotIdsMap: adding snapshotId: " + snapIdWrapper
                    + " to lastReplicatedSnapshotIdsMap for failover group: " + fog.getId());
        } else {
            // A repl config with no replicated snapshot is only logged, and the map stays
            // unchanged.
            Log.log(Log.Message.RECOVERY_PREPARE_REVERSE_REPLICATION_NO_SNAPSHOT_FOR_REPL_CONFIG, fog.getId(), replId);
        }
    }

}
