package com.pelvemex.recovery;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.recovery.model.sra.ReplicationSettings;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {
    protected static final int DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN;

    /**
     * group may be set while inExpectedState is false; callers use group for the follow-up checks
     * when the state does not match.
     */
    protected class FailoverGroupFetchValidationWrapper {
        public FailoverGroup group = null;
        public boolean inExpectedState = false;
        
        public boolean isValidGroupInExpectedState() {
            return group != null && inExpectedState;
        }
    }
    
    /**
     * Members with cached outgoing configs are batched and removed after the loop. Members without
     * them are looked up on the filesystem and deleted one at a time immediately. Any failure is
     * rethrown as RecoveryException.
     */
    private void removeReplConfigsForFailoverGroupMembers(FailoverGroup fog, String operationText, String debugPointStr, 
            boolean needUpdateLastReplicateIdsMap) throws RecoveryException {
        assert fog != null : "Unable to delete repl configs for members of a null group.";

        // Use the cached outgoing repl configs first; members without a cached config
        // are looked up on the filesystem instead
        List<ReplVmConfiguration> replVmConfigsToDelete = new ArrayList<>();
        List<String> replIdToMemberInfoList = new ArrayList<>();
        String groupId = fog.getId();
        for (ServiceGroupMember member : fog.getAllMembers()) {
            Collection<ReplVmConfiguration> replVmConfigs = getReplManager().findOutgoingReplVmConfigurations(member.getInstanceUuid());
            if (CollectionUtils.isNotEmpty(replVmConfigs)) {
                for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                    // Null entries in the cached collection are skipped.
                    if (replVmConfig != null) {
                        long replId = replVmConfig.getReplId();
                        String memberInfo = "{pelvemexUuid: " + member.getId() + ", instanceUuid: " + member.getInstanceUuid() + ", groupId: " + groupId + "}";
                        assert replId > 0 : "Invalid replId of " + replId + ", unable to remove repl config for failover group member: " + memberInfo;
                        logDebugMessage(operationText + " deleting replId '" + replId + "' for failover group member VM " + memberInfo);
                        replVmConfigsToDelete.add(replVmConfig);
                        replIdToMemberInfoList.add(replVmConfig.getReplId() + ":" + memberInfo);
                    }
                }
            } else {
                logDebugMessage(operationText + " unable to locate a cached repl config to delete for failover group member VM {pelvemexUuid: " + member.getId() + ", instanceUuid: " + member.getInstanceUuid() + ", groupId: " + groupId + "}");
                
                // No cached repl config for this member, so use the filesystem to find it
                Multimap<String, ReplVmConfiguration> realTimeOutgoingReplVmConfigByPelvemexUuidMap =
                        getReplManager().fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();
                // A member found neither in the cache nor on the filesystem contributes nothing
                // and raises no error.
                if (realTimeOutgoingReplVmConfigByPelvemexUuidMap != null) {
                    replVmConfigs = realTimeOutgoingReplVmConfigByPelvemexUuidMap.get(member.getId());
                    if (CollectionUtils.isNotEmpty(replVmConfigs)) {
                        for (ReplVmConfiguration replVmConfig : replVmConfigs) {
                            try {
                                // The last replicated snapshot is recorded before the config is
                                // deleted.
                                if (needUpdateLastReplicateIdsMap) {
                                    updateLastReplicateSnapshotIdsMap(fog, replVmConfig.getReplId());
                                }
                                getReplManager().deleteReplConfigFromFS(replVmConfig.getReplId(), ReplicationType.ASYNC);
                            } catch (PelvemexException e) {
                                String message = "Failed to remove replication configurations for service group member {pelvemexUuid:" + member.getId()
                                        + ", instanceUuid:" + member.getInstanceUuid() + "} for " + operationText + " for group Id " + groupId + ".";
                                logDebugMessage(message + " Exception: " + Log.backtrace(e));
                                throw new RecoveryException(e);
                            }
                        }
                    }
                }
            }
        }

        try {
            // Recording happens before removeReplConfigs, so the snapshot ids are captured while
            // the configs still exist.
            if (needUpdateLastReplicateIdsMap) {
                for (ReplVmConfiguration rc : replVmConfigsToDelete) {
                    // Record the repl's last snapshot in the group's lastReplicateSnapshotIdsMap
                    updateLastReplicateSnapshotIdsMap(fog, rc.getReplId());
                }
            }
            getReplManager().removeReplConfigs(replVmConfigsToDelete, true);
            debugPoint(debugPointStr);
            logDebugMessage("removing replConfigs for failover group members [" + StringUtils.join(replIdToMemberInfoList, ", ") + "] during " + operationText);
        } catch (PelvemexException e) {
            String message = "Failed to remove replication configurations for service group members for prepare reverse replication for group Id " + groupId + ".";
            logDebugMessage(message + " Exception: " + Log.backtrace(e));
            throw new RecoveryException(e);
        }
    }

    private String printLastReplicateSnapshotIdsMap(FailoverGroup fog) {
        String result = "lastReplicateSnapshotIdsMap=";
        if (fog == null) {
            result += "not known because failover group is null";
            return result;
        }
        Map<SnapshotGlobalIdWrapper, Long> lastReplicateSnapshotIdsMap = fog.getLastReplicatedSnapshotIdsMap();
        assert lastReplicateSnapshotIdsMap != null : "lastReplicateSnapshotIdsMap is null for failover group: "+fog.getId();
        // Still checked after the assert, because assertions may be disabled at run time.
        if (lastReplicateSnapshotIdsMap == null) {
            result += "null";
        } else {
            // Output looks like "{ a -> 1, b -> 2,  }", with the trailing separator kept.
            result += "{ ";
            for (Map.Entry<SnapshotGlobalIdWrapper, Long> entry : lastReplicateSnapshotIdsMap.entrySet()) {
                result += entry.getKey() + " -> " + entry.getValue() + ", ";
            }
            result += " }";
        }
        return result;
    }

    public void updateLastReplicatedSnapshotIdsMapForGroups(Collection<SnapshotGlobalIdWrapper> snapshotIds) {
        ServiceGroupManager.lock.lock();
        try {
            // The early returns still release the lock through the finally block.
            if (CollectionUtils.isEmpty(snapshotIds)) {
                return;
            }

            Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();
            if (CollectionUtils.isEmpty(serviceGroups)) {
                return;
            }

            // Copy the ids so the caller's collection is untouched. Each id is dropped from this
            // copy once a group's map held it, so an id is removed from at most one group's map.
            Collection<SnapshotGlobalIdWrapper> snapshotList = Lists.newArrayList(snapshotIds);
            for (FailoverGroup fog : serviceGroups) {

                Map<SnapshotGlobalIdWrapper, Long> lastReplicateSnapshotIdsMap = fog.getLastReplicatedSnapshotIdsMap();
                boolean needPersist = false;
                if (lastReplicateSnapshotIdsMap != null) {
                    Iterator<SnapshotGlobalIdWrapper> iterator = snapshotList.iterator();
                    while (iterator.hasNext()) {
                        SnapshotGlobalIdWrapper snapshot = iterator.next();
                        if (lastReplicateSnapshotIdsMap.containsKey(snapshot)) {
                            lastReplicateSnapshotIdsMap.remove(snapshot);
                            needPersist = true;
                            iterator.remove();
                        }
                    }
                }

                // A persist failure is only logged; the entry stays removed from the in-memory
                // map.
                if (needPersist) {
                    try {
                        getServiceGroupManager().updateFailoverGroup(fog);
                        logDebugMessage("lastReplicatedSnapshotIdsMap for group: " + fog.getId() + printLastReplicateSnapshotIdsMap(fog));
                    } catch (ServiceGroupException se) {
                        logDebugMessage("Failed to persist failover group id: " + fog.getId() + Log.backtrace(se));
                    }
                }
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public boolean isSnapshotDeletionOk(SnapshotGlobalIdWrapper id) {
        ServiceGroupManager.lock.lock();
        try {
            Collection<FailoverGroup> serviceGroups = getServiceGroupManager().getFailoverGroups();
            // With no failover groups, nothing holds the snapshot, so deletion is allowed.
            if (CollectionUtils.isEmpty(serviceGroups)) {
                return true;
            }
            long reverseReplicationSnapshotRetentionTime = Constants.getAsLong("dr.prepare.reverse.replication.snapshot.retention.time.in.sec",
                    172800L);
            // The first group whose map holds this id decides the answer, whether it is inside or
            // past the window; later groups are not consulted. Ids found in no group may be
            // deleted.
            for (FailoverGroup fog : serviceGroups) {
                Map<SnapshotGlobalIdWrapper, Long> lastReplicateSnapshotIdsMap = fog.getLastReplicatedSnapshotIdsMap();
                if (lastReplicateSnapshotIdsMap != null) {
                    Long lastPrepareReverseTime = lastReplicateSnapshotIdsMap.get(id);
                    if (lastPrepareReverseTime != null) {
                        long now = System.currentTimeMillis();
                        // Map values are epoch milliseconds and the retention is in seconds, hence
                        // the * 1000L. With the default of 172800 s (48 h), an entry stamped at T
                        // blocks deletion until T + 172,800,000 ms; at exactly that instant
                        // deletion is still refused.
                        if (lastPrepareReverseTime + reverseReplicationSnapshotRetentionTime * 1000L >= now) {
                            logDebugMessage("isSnapshotDeletionOk=false for snapshotId: " + id + " because lastPrepareReverseTime=" + lastPrepareReverseTime + " reverse_replication_snapshot_retention_time=" + reverseReplicationSnapshotRetentionTime + " now=" + now);
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
            return true;
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public void prepareReverseReplication(String groupId) throws RecoveryException {
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, DRFailoverState.FailoverFormerPrimaryExpectingReverse, null, false, "prepare reverse replication");
            String errorMsg = null;
            // Already in the target state, so the call returns without changes, making a repeated
            // call harmless.
            if (operationValidation.isValidGroupInExpectedState()) {
                errorMsg = "Group " + groupId + " already in FailoverFormerPrimaryExpectingReverse state, skipping rest of prepareReverseReplication steps";
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, errorMsg);
                return;
            }

            FailoverGroup fog = operationValidation.group;
            if (fog.getState() == DRFailoverState.FailoverNormalSecondary) {
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_ALREADY_IN_NORMAL_SECONDARY, groupId);
                return;
            }

            if (fog.getState() != DRFailoverState.FailoverPrimary
                    && fog.getState() != DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                errorMsg = "Group " + fog.getName() + " with ID  is neither FailoverPrimary nor FailoverPrimaryPreparingToFailOver";
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, errorMsg);
                throw new RecoveryException(errorMsg);
            }

            // An empty group is only logged; the remaining steps still run.
            if (CollectionUtils.isEmpty(fog.getAllMembers())) {
                Log.log(Log.Message.RECOVERY_PREPARE_REVERSE_REPLICATION_HAS_ZERO_MEMBERS, new Object[]{fog.getId()});
            }

            // Records are gathered before any repl config is removed. They drive the UUID record
            // rewrite further down.
            Map<String, UuidAssociation.UuidAssocRecord> uuidToRecMap = getGroupInstanceUuidsAndRecordsMap(fog);
            List<UuidAssociation.UuidAssocRecord> records = new ArrayList<>();
            if (uuidToRecMap != null && !uuidToRecMap.isEmpty()) {
                records = new ArrayList<>(uuidToRecMap.values());
            }
            int liveRecords = 0;
            if (CollectionUtils.isNotEmpty(records)) {
                for (UuidAssociation.UuidAssocRecord rec : records) {
                    if (rec.isLiveVm()) {
                        liveRecords++;
                    }
                }
            }

            logDebugMessage("Prepare reverse replication found " + liveRecords + " existing LIVE VM records on new destination site.");

            try {
                // Repl configs are removed before the state change. If removal fails, the group
                // keeps its old state and the operation can be run again.
                removeReplConfigsForFailoverGroupMembers(fog, "Prepare reverse replication", "prepareReverseReplication:removeVmReplConfig", true);
                debugPoint("prepareReverseReplication:removeReplConfigsForFailoverGroupMembers");
            } catch (RecoveryException e) {
                String alertError = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
                Log.log(Log.Message.RECOVERY_PREPARE_REVERSE_REPLICATION_FAILED, new Object[]{groupId, alertError});
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, alertError);
                throw new RecoveryException(e);
            }

            logOperationMessage(Log.Message.SRA_FAILOVER_REFRESH_VMS_FROM_HYPERVISOR_EVENT, groupId);
            try {
                // The sync-once time is reset together with the state change and persisted in the
                // same update.
                fog.setState(DRFailoverState.FailoverFormerPrimaryExpectingReverse);
                fog.setSyncOnceInvokedTimeMs(0L);
                getServiceGroupManager().updateFailoverGroup(fog);
                debugPoint("prepareReverseReplication:updateFailoverGroup");
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_SUCCESS_EVENT, groupId);

                // Update the cached UUID records of the group's VMs

                List<String> uuidRecsUpdated = new ArrayList<>();
                UuidAssociation ua = UuidAssociation.getInstance();
                // Each record is rewritten independently. A failure is logged and skipped, so one
                // bad record never undoes the persisted state change or stops the others.
                for (UuidAssociation.UuidAssocRecord rec : records) {
                    UuidAssociation.UuidAssocRecord newRec = new UuidAssociation.UuidAssocRecord(rec.getPelvemexUuid(), rec.getInstanceUuid(), rec.getFileIdList(),
                            UuidAssociation.UuidAssocRecord.GenerationType.FAILOVER_PREPARE_REVERSE);
                    newRec.setVmType(VirtualMachineType.NONE);

                    // Invalidate the cached entry by replacing it with a record without a VM type

                    try {
                        ua.updateUuidAssociation(newRec);
                        uuidRecsUpdated.add(newRec.getPelvemexUuid());
                    } catch (Throwable e) {
                        logDebugMessage(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_UPDATE_FAILED.getFormattedMessage(newRec.getPelvemexUuid(), Log.backtrace(e)));
                        Log.log(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_UPDATE_FAILED, new Object[]{newRec.getPelvemexUuid(), e.toString()});
                    }
                }

                Log.log(Log.Message.WF_RECOVERY_PREPARE_REVERSE_REPL_UUID_REC_UPDATE_COMPLETED, new Object[]{StringUtils.join(uuidRecsUpdated, ",")});
                debugPoint("prepareReverseReplication:updateVmMembership");
            } catch (ServiceGroupException e) {
                errorMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
                logOperationMessage(Log.Message.SRA_PREPARE_REVERSE_REPLICATION_FAILED_EVENT, groupId, errorMsg);
                throw new RecoveryException(e);
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    @Override
    public void reverseReplication(String groupId, ReplicationSettings replicationSettings) throws RecoveryException {
        // The refresh runs before the lock is taken, as syncOnce also does.
        refreshRecoveryEnvironment(groupId, "reverseReplication");

        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, DRFailoverState.FailoverPrimary, DRFailoverState.FailoverPromotedSecondary, false, "reverse replication");
            // Already primary: nothing is converted and syncOnce is skipped.
            if (operationValidation.isValidGroupInExpectedState()){
                return;
            }
            convertFailoverGroupToPrimary(operationValidation.group, replicationSettings);
        } finally {
            ServiceGroupManager.lock.unlock();
        }

        // Called after the lock is released; syncOnce takes and drops the lock itself around its
        // own unlocked refresh steps.
        syncOnce(groupId);
    }

    @Override
    public JobProgress syncOnce(String groupId) throws RecoveryException {
        logDebugMessage("syncOnce: invoked for fog " + groupId);
        // The lock is held only around the timestamp update and the final snapshot step. Refresh
        // and membership update run between them without it, so the group is fetched again
        // afterwards.
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, null, null, false, "syncOnce");
            FailoverGroup group = operationValidation.group;

            assert group != null : "Unexpected null service group for groupId " + groupId;

            // The invocation time is persisted before the state check below, so it is set even
            // when the call is later rejected.
            group.setSyncOnceInvokedTimeMs(System.currentTimeMillis());
            try {
                getServiceGroupManager().updateFailoverGroup(group);
                debugPoint("syncOnce:updateFailoverGroup");
            } catch (ServiceGroupException e) {
                logger.warn("Failed to update service group " + groupId + ".  Error: " + Log.backtrace(e));
                throw new RecoveryException("syncOnce failed to setSyncOnceInvokedTimeMs on service group " + groupId);
            }
        } finally {
            ServiceGroupManager.lock.unlock();
        }

        refreshRecoveryEnvironment(groupId, "syncOnce", true, true);
        logDebugMessage("Completed refreshing repl and hypervisor managers for syncOnce for group '" + groupId + "'.");

        updateVmMembershipSynchronously();
        logDebugMessage("Completed updating vm membership for syncOnce for group '" + groupId + "'.");

        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(
                    groupId, null, null, false, "sync once");
            FailoverGroup group = operationValidation.group;

            // The state is checked only after the refresh, so a group not in a primary state still
            // goes through refresh and membership update before failing.
            if (group.getState() != DRFailoverState.FailoverPrimary
                    && group.getState() != DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                throw new RecoveryException("syncOnce can only be triggered when device is in FaioverPrimary or FailoverPrimaryPreparingToFailover states");
            }

            logDebugMessage("executing sync once snapshots for group: " + group.getId());
            String statsId = executeSnapshotForGroupVMs(group, null);
            debugPoint("syncOnce:executeSnapshotForGroupVMs");

            ReplGroupStats replGroupStats = getServiceGroupManager().getReplGroupStats(statsId);
            JobProgress jobProgress = null;
            if (replGroupStats != null) {
                jobProgress = getJobService().getJobProgress(statsId); // statsId is also the jobProgress id
                if (replGroupStats.isDone()) {
                    // cleanup
                    try {
                        getServiceGroupManager().deleteReplGroupStats(statsId);
                        logDebugMessage("successfully deleted repl group stats " + statsId + " for group " + replGroupStats.getGroupId());
                        debugPoint("syncOnce:deleteReplGroupStats");
                        if (jobProgress != null) {
                            logDebugMessage("updating existing job progress for repl group stats ID " + statsId + " to SUCCESS");
                            completeJobProgress(jobProgress, replGroupStats);
                        }
                    } catch (ServiceGroupException e) {
                        logger.warn("Failed to delete repl group stats " + statsId + ". Error: " + Log.backtrace(e));
                    }
                }
            } else {
                // No stats were found, so a synthetic finished job is returned. Its workflow id
                // falls back to the group id when no stats id came back.
                statsId = StringUtils.isBlank(statsId) ? group.getId() : statsId;

                jobProgress = new JobProgress();
                jobProgress.setJobState(JobState.SUCCESS);
                jobProgress.setJobType(JobType.FAILOVER);
                jobProgress.setServiceGroupId(groupId);
                jobProgress.setWorkflowId(statsId);
            }

            // The status query task is started only while the job is still queued or running.
            if (jobProgress != null && (jobProgress.getJobState() == JobState.QUEUED || jobProgress.getJobState() == JobState.RUNNING)) {
                // Start (throwaway) repl task to query the sync status of the replications
                getRecoverySyncManager().startQuerySyncStatusTask();
            }

            if (jobProgress != null) {
                logDebugMessage("Completing sync once. Job progress " + jobProgress.getJobState().toString() + " for group " + groupId);
            } else {
                // jobProgress is null only when stats exist but the job service had no progress
                // for them, so replGroupStats is non-null here.
                logDebugMessage("Completing sync once. No job progress available. Repl group stats for group " + groupId + ": " + replGroupStats.toString());
            }

            return jobProgress;
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    private String executeSnapshotForGroupVMs(FailoverGroup group, String runningStatsIdJob) throws RecoveryException {
        // Always the fixed default; per-group job retention from getMinimumRetentionMinForGroup is
        // not used here.
        int retentionMinutes = DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN;
        return snapshotGroupVMs(group, retentionMinutes, runningStatsIdJob);
    }

    protected int getMinimumRetentionMinForGroup(String groupId) throws IOException {
        int retentionMinutes = -1;
        List<SnapshotJob> groupSnapshotJobs = getSnapshotManager().getJobsByTargetIdAndType(new JobTarget(groupId, 4));
        if (!CollectionUtils.isEmpty(groupSnapshotJobs)) {
            // Use the lowest replica retention minutes of the snapshot jobs found for the group
            for (SnapshotJob job : groupSnapshotJobs) {
                // -1 marks "no job seen yet", so the first job always sets the minimum. With jobs
                // at 60, 30 and 120 minutes the result is 30.
                if (retentionMinutes == -1 || job.getReplicaRetentionMinutes() < retentionMinutes) {
                    retentionMinutes = job.getReplicaRetentionMinutes();
                }
            }

            // A minimum of zero or below falls back to the default, even if other jobs have
            // positive values: jobs at 0 and 60 give the default, not 60.
            if (retentionMinutes <= 0) {
                retentionMinutes = DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN;
            }
        } else {
            retentionMinutes = DEFAULT_SYNC_ONCE_SNAPSHOT_RETENTION_MIN;
            logDebugMessage("Unable to find any snapshot jobs for service group " + groupId + " for the sync once operation.");
        }

        return retentionMinutes;
    }
}
