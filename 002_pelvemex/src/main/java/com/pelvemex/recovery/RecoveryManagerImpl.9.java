package com.pelvemex.recovery;

import com.google.common.collect.Multimap;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RecoveryManagerImpl extends RecoveryBase implements EventSubscriber, ManagementService, RecoveryManager {

    /**
     * Display names for the snapshots this class takes. Sync once uses SYNC_ONCE, and prepare
     * failover uses MANUAL.
     */
    protected enum FailoverSnapshotName {
        MANUAL ("Manual"),
        SYNC_ONCE ("Sync-generated snapshot"),
        CONFIGURE_FAILOVER_INIT ("Failover group initialization");

        private String displayName = "";
        FailoverSnapshotName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Valid only when a group was found and it is in the expected state.
     */
    protected class FailoverGroupFetchValidationWrapper {
        public FailoverGroup group = null;
        public boolean inExpectedState = false;

        public boolean isValidGroupInExpectedState() {
            return ((group != null) && inExpectedState);
        }
    }

    @Override
    public JobProgress querySyncStatus(String groupId, String statsId) throws RecoveryException {
        // The shared group lock is held for the whole query and released in the finally block,
        // even on exceptions.
        ServiceGroupManager.lock.lock();
        try {
            FailoverGroupFetchValidationWrapper operationValidation = fetchAndValidateFailoverGroup(groupId, null, null, true, "query sync status");
            FailoverGroup group = operationValidation.group;
            ReplGroupStats replGroupStats = getLiveOrCompletedReplGroupStatsByStatsId(statsId);
            String latestGroupStatsId = getServiceGroupManager().getLatestReplStatsIdForGroup(groupId);

            // Stats ids are compared as strings. snapshotGroupVMs builds them from epoch
            // millisecond times, so for ids of equal length a greater id means a later snapshot.
            boolean laterJobAlreadyCompleted = (StringUtils.isNotBlank(latestGroupStatsId)) && (latestGroupStatsId.compareTo(statsId) > 0);
            JobProgress jobProgress = null;
            String jobProgressInfo = "";

            // If the stats are still live and no more recent job has completed,
            // then we should be tracking this sync once job.
            if ((!laterJobAlreadyCompleted) && (replGroupStats != null) && (!replGroupStats.isDone())) {
                getRecoverySyncManager().checkSyncStatus(group, replGroupStats);
                jobProgress = getJobService().getJobProgress(statsId);
                if (jobProgress != null) {
                    jobProgressInfo = "Found syncOnce job " + statsId + ", progress: " + jobProgress.getJobState().name();
                }
            }


            // A missing job is treated as success. This covers a later completed job, missing
            // stats, stats that are done or deleted, and live stats whose job service entry is
            // gone.
            if (jobProgress == null) { // consider the job completed
                jobProgress = new JobProgress();
                jobProgress.setJobState(JobState.SUCCESS);
                jobProgress.setJobType(JobType.FAILOVER);
                jobProgress.setServiceGroupId(groupId);
                jobProgress.setWorkflowId(statsId);

                if (laterJobAlreadyCompleted) {
                    jobProgressInfo = "Found later statsId " + latestGroupStatsId + " than requested statsId " + statsId;
                } else if (replGroupStats == null) {
                    jobProgressInfo = "Unable to locate existing replication group stats based on statsId " + statsId;
                } else if (replGroupStats.isDone() || (replGroupStats.getDeleted() == 1)) {
                    jobProgressInfo = "Unable to locate job based off of repl group statsId " + statsId + ", but the repl group stats shows that replication has completed: " + replGroupStats.toString();
                }
            }

            // This is always true for progress built just above. It can be false only for a live
            // job that is still running.
            if (jobProgress.getJobState() == JobState.SUCCESS) {
                completeJobProgress(jobProgress, replGroupStats);
                group.setSyncOnceInvokedTimeMs(System.currentTimeMillis());
                // The latest stats id may be blank, and it is stored as it is.
                group.setLatestStatsId(latestGroupStatsId);
                try {
                    getServiceGroupManager().updateFailoverGroup(group);
                } catch (ServiceGroupException e) {
                    // A failed update is only logged. The progress is still returned as success.
                    logDebugMessage("Failed to update the sync once invoked timestamp for service group " + groupId + ". Exception: " + Log.backtrace(e));
                }
            }

            Log.log(Log.Message.SRA_QUERY_SYNC_STATUS_JOB_INFO_EVENT, groupId, jobProgressInfo);
            return jobProgress;
        } finally {
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Live stats are checked first, then completed ones. The result is null if neither is found.
     */
    private ReplGroupStats getLiveOrCompletedReplGroupStatsByStatsId(String statsId) {
        ReplGroupStats replGroupStats = getServiceGroupManager().getReplGroupStats(statsId);
        if (replGroupStats == null) {
            replGroupStats = getServiceGroupManager().getCompletedReplGroupStats(statsId);
        }
        return replGroupStats;
    }

    /**
     * Always marks success. When stats exist, they are reported at 100 percent whatever bytes
     * remain and stored under the stats' own id.
     */
    private void completeJobProgress(final JobProgress jobProgress, ReplGroupStats replGroupStats) {
        jobProgress.setJobState(JobState.SUCCESS);
        // Without group stats there are no replication stats to attach.
        if (replGroupStats == null) {
            return;
        }

        // Fields not known here are passed as 0 and an empty string.
        RemoteCopyJobReplStats stats = new RemoteCopyJobReplStats(replGroupStats.getStartTime().getTime(),
                replGroupStats.getTotalBytesRemaining(), replGroupStats.getTotalBytesReplicated(), 0, "");
        stats.setPercentCompleted(100);
        stats.setTimeRemainingInSecond(replGroupStats.getTimeRemainingInSec());
        jobProgress.setReplStats(stats);
        getJobService().addJobProgress(replGroupStats.getStatsId(), jobProgress);
    }

    /**
     * Snapshots the VMs of the given failover group. A positive retention marks a sync once
     * operation, which also records replication group stats; otherwise it prepares a failover.
     * @param group the failover group whose members are snapshotted
     * @param retentionMinutes snapshot retention; greater than zero for sync once
     * @param runningStatsIdJob stats id of an already running sync once job, if any
     * @return the stats id of the replication group stats, or null
     */
    private String snapshotGroupVMs(FailoverGroup group, int retentionMinutes, String runningStatsIdJob) throws RecoveryException {
        // Zero or negative retention means prepare failover, which saves no replication group
        // stats.
        boolean isSyncOnce = retentionMinutes > 0;
        String groupSnapshotsOperation = isSyncOnce ? "sync once" : "prepare failover";

        // Defensive programming.
        if (group == null) {
            logDebugMessage("Recovery manager unable to perform the '" + groupSnapshotsOperation + "' operation on a null service group.");
            return null;
        }

        Collection<ServiceGroupMember> members = group.getAllMembers();
        if (CollectionUtils.isEmpty(members)) {
            logDebugMessage("Recovery manager unable to find any group members to perform the '" + groupSnapshotsOperation + "' operation for group '" + group.getId() + "'.");
            return null;
        }

        logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_COMMENCE_EVENT, group.getId(), groupSnapshotsOperation);

        Multimap<String, ReplVmConfiguration> realtimeOutgoingReplConfigPelvemexUuidKeyMap = getReplManager().fetchLatestFilesystemOutgoingReplConfigsWithPelvemexUuidKeys();

        ReplGroupStats replGroupStats = null;
        List<String> snapshottedPelvemexUuids = new ArrayList<String>();

        // Reusing the running job's stats lets members it already snapshotted be skipped. A new
        // stats object is used only when none is found live or completed.
        if (isSyncOnce) {
            // Fetch the stats.
            if (StringUtils.isNotBlank(runningStatsIdJob)) {
                replGroupStats = getServiceGroupManager().getReplGroupStats(runningStatsIdJob);
                if (replGroupStats == null) {
                    replGroupStats = getServiceGroupManager().getCompletedReplGroupStats(runningStatsIdJob);
                }
            }
            if (replGroupStats == null) {
                replGroupStats = new ReplGroupStats(group.getId());
            }

            logDebugMessage("Executing " + groupSnapshotsOperation + " for group " + group.getId());
            if (replGroupStats != null) {
                snapshottedPelvemexUuids = replGroupStats.getSnapshottedPelvemexUuids();
                if (snapshottedPelvemexUuids == null) {
                    snapshottedPelvemexUuids = new ArrayList<String>();
                }
            }
        }

        // This is read only inside the sync once branch, where it is always false.
        boolean done = !isSyncOnce;
        boolean foundSyncOnceSnapshot = false;
        int counter = 0;

        // Sets how often stats are saved during the loop. For 20 members it is 5, so saves happen
        // at counters 5, 10 and 15. For 5 members it is 2, and for one member it is 1. A counter
        // of 0 never saves.
        int modAmount = 1;
        if (members.size() >= 12) {
         // 25% of the total number of members
            modAmount = members.size() / 4;
        } else if (members.size() > 1) {
            modAmount = members.size() / 2;
        }

        // -1 means no snapshot creation time has been seen yet.
        long oldestSnapshotCreateTime = -1;
        List<String> snapshottedMembers = new ArrayList<String>();

        for (ServiceGroupMember member : members) {
            // We will need both the PelvemexUuid as the instaneUuid.
            // The latter can be looked up based on the former.
            String pelvemexUuid = member.getId();
            // Members without an instance UUID are skipped and are not counted.
            String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
            if (instanceUuid == null) {
                logDebugMessage("Unable to locate the VM's instance UUID using Pelvemex UUID '" + pelvemexUuid + "'.  No need to take a sync once snapshot.");
                continue;
            }

            if (Constants.isVMwareCertificationTestingEnabled()) {
                // add delay for VMware certification testing
                long sleepTime = Constants.getVMwareCertificationDelayBeforeSnapshot();
                logger.debug("snapshotGroupVMs: Delay before taking snapshot.");
                // The interrupt is swallowed and the interrupt status is not restored.
                try {Thread.sleep(sleepTime);} catch (InterruptedException e) { /* ok to continue */ }
            }

            // Fetch the VM from the inventory using the HypervisorMultiplexor
            // and check whether the matching VM is live or synthetic.
            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachinesByUuid(instanceUuid);

            boolean foundLiveVM = false;
            boolean foundSyntheticVM = false;
            Collection<VirtualMachineFile> syntheticSnapshotFiles = new ArrayList<VirtualMachineFile>();
            if (CollectionUtils.isNotEmpty(vms)) {
                for (VirtualMachine vm : vms) {
                    // Only the first VM whose Pelvemex UUID matches is used, even if more share the
                    // instance UUID.
                    if (vm.getPelvemexUuid().equals(pelvemexUuid)) {
                        if (vm.syntheticType() == VirtualMachineType.LIVE) {
                            foundLiveVM = true;
                        } else {
                            foundSyntheticVM = true;
                            try {
                                // If files cannot be read, the list stays empty, and no snapshot
                                // is attempted for this synthetic VM.
                                syntheticSnapshotFiles = vm.snapshotFiles(false);
                            } catch (IncompleteVmException e) {
                                logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_NO_SYNTHETIC_SNAPSHOT_FILES_FOUND, groupSnapshotsOperation, pelvemexUuid, group.getId(), groupSnapshotsOperation);
                            }
                        }
                        break;
                    }
                }
            }

            if (!(foundLiveVM || foundSyntheticVM)) {
                logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_NO_LIVE_FILES_FOUND, pelvemexUuid, group.getId());
                continue;
            }
            List<Tuple<SnapshotGlobalIdWrapper, String>> snapshotIdListTuple = null;

            // The creator id of -1 marks that no snapshot was taken. It stays -1 for skipped
            // members, failed snapshots and members already snapshotted.
            SnapshotGlobalIdWrapper snapshotIdWrapper = new SnapshotGlobalIdWrapper("", -1);
            // Members already listed in the stats are not snapshotted again. For prepare failover
            // the list is always empty.
            if (!snapshottedPelvemexUuids.contains(pelvemexUuid)) {
                if (foundLiveVM) {
                    FailoverSnapshotName snapshotName = isSyncOnce ? FailoverSnapshotName.SYNC_ONCE : FailoverSnapshotName.MANUAL;
                    // The snapshot is taken before an enabled repl config is looked for. If none
                    // is found, the member is skipped below even though its snapshot exists.
                    snapshotIdListTuple = takeSnapshot(group.getId(), instanceUuid, snapshotName, retentionMinutes, groupSnapshotsOperation);
                    ReplVmConfiguration replVmConfig = null;
                    Collection<ReplVmConfiguration> replVmConfigs = realtimeOutgoingReplConfigPelvemexUuidKeyMap.get(pelvemexUuid);
                    // This is checked only when assertions are enabled. Otherwise Multimap.get
                    // returns an empty collection, the loop does not run, and the null config is
                    // handled below.
                    assert (CollectionUtils.isNotEmpty(replVmConfigs)) : "No repl vm config found during syncOnce for VM with Pelvemex Uuid '" + pelvemexUuid + "'. It should have an outgoing repl config to perform the sync once operation.";
                    for (ReplVmConfiguration replConfig : replVmConfigs) {
                        // The first enabled SRM repl config is used, and any others are ignored.
                        if (ReplManager.isEnabledSrmReplConfig(replConfig)) {
                            replVmConfig = replConfig;
                            break;
                        }
                    }
                    if (replVmConfig == null) {
                        logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_FAILED, pelvemexUuid, group.getId(), "outgoing replConfig is null");
                        continue;
                    }
                    if ((snapshotIdListTuple != null) && (snapshotIdListTuple.size() > 0)) {
                        Tuple<SnapshotGlobalIdWrapper, String> tuple = snapshotIdListTuple.get(0);
                        snapshotIdWrapper = tuple.getT0();
                        snapshottedMembers.add(pelvemexUuid);

                        if (isSyncOnce) {

                            try {
                                // The current replication state becomes the VM's starting point
                                // for progress. Failures are only logged, and the snapshot still
                                // counts.
                                CommonReplGetStateInfo commonStateInfo = getReplManager().getReplState(replVmConfig.getReplId(), ReplicationType.ASYNC, true);

                                if ((commonStateInfo != null) && commonStateInfo.getErrorCode().isNoError()) {
                                    ReplBasicStats statsNow = commonStateInfo.getReplBasicStats();
                                    ReplGroupStats.VmStats vmState = replGroupStats.createReplVmStat(pelvemexUuid, snapshotIdWrapper, statsNow.logicalBytesReplicated, statsNow.logicalBytesRemaining);
                                    logDebugMessage(String.format("Created VM repl stats for failover group: {groupId: %s, pelvemexUUID: %s, instanceUUID: %s, logicalBytesReplicatedT0: %d, logicalBytesRemainingT0: %d}", group.getId(), pelvemexUuid, member.getInstanceUuid(), vmState.getLogicalBytesReplicatedT0(), vmState.getLogicalBytesRemainingT0()));
                                } else {
                                    String errorReason = (commonStateInfo == null) ? "ReplGetStateInfo is null" : commonStateInfo.getErrorCode().toString();
                                    logger.error("RecoveryManager: Failed to retrieve ReplGetStateInfo from FS for replId " + replVmConfig.getReplId() + " and group " + group.getId() + ", reason: " + errorReason);
                                }
                            } catch (Exception e) {
                                logger.error("RecoveryManager: Failed to retrieve ReplGetStateInfo from FS for pelvemexUuid " + pelvemexUuid + " and replId " + replVmConfig.getReplId() + " and group " + group.getId() + ". Exception: " + Log.backtrace(e));
                            }
                        }
                    } else {
                        logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_FAILED, pelvemexUuid, group.getId(), "No snapshots created from workflow.");
                    }
                } else if (CollectionUtils.isNotEmpty(syntheticSnapshotFiles)) {
                    List<String> fileNames = new ArrayList<String>();
                    for (VirtualMachineFile vmFile : syntheticSnapshotFiles) {
                        fileNames.add(vmFile.path());
                    }
                    List<List<String>> paths = new ArrayList<List<String>>();
                    paths.add(fileNames);
                    try {
                        // Fetch from the inventory the latest snapshot attribute for the associated instanceUUID
                        SnapshotAttributes lastSnapshot = getSnapshotInventory().getLatestLocalSnapshot(instanceUuid);
                        if (lastSnapshot != null) {
                            // Get the retention duration in ms.
                            long expireTime = lastSnapshot.getExpirationTimeMs() > 0 ? (lastSnapshot.getExpirationTimeMs() - lastSnapshot.getCreationTimeMs())
                                    : -1;
                            long createTime = new Date().getTime();
                            // Update these fields as we want the new snapshot.
                            lastSnapshot.setExpirationTimeMs(expireTime);
                            lastSnapshot.setCreationTimeMs(createTime);
                            lastSnapshot.setLastUpdateTimeMs(createTime);
                            lastSnapshot.setTotalLogicalSpaceUsed(0);
                            // Reset the following for the duplicate snapshot
                            lastSnapshot.setFileIds(new ArrayList<>());
                            lastSnapshot.setFilePaths(new ArrayList<>());
                            lastSnapshot.setNumCloneReferences(0);
                            lastSnapshot.setSnapshotGlobalId(null);
                            if (lastSnapshot.getSnapshotFormatInfo() != null) {
                                // The snapshot format is kept, and the second field is reset to 0.
                                lastSnapshot.setSnapshotFormatInfo(new SnapshotFormatInfo(lastSnapshot
                                        .getSnapshotFormatInfo().snapshotFormat, (byte) 0));
                            }
                            lastSnapshot.setSnapshotId(-1);
                            lastSnapshot.setTotalPhysicalSpaceUsed(0);

                            // clear out snapshot files and files in lastesSnapshot, and will try to duplicate snapshot (which is for synthetic VM)
                            List<SnapshotCreationInfo> snapshotCreationInfos = SnapshotInventoryImpl.getInstance()
                                    .createSnapshots(paths, Arrays.asList(lastSnapshot), false, false);

                            // Only the first creation info is checked. An empty result logs
                            // nothing and leaves the member without a snapshot.
                            if (CollectionUtils.isNotEmpty(snapshotCreationInfos)) {
                                SnapshotCreationInfo info = snapshotCreationInfos.get(0);
                                if (info.errorCode == SnapshotErrorCode.NO_ERROR) {
                                    snapshotIdWrapper = new SnapshotGlobalIdWrapper(info.getSnapshotGlobalId());
                                    Log.log(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_SUCCESS, pelvemexUuid, group.getId());
                                    snapshottedMembers.add(pelvemexUuid);
                                } else {
                                    logOperationMessage(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_VM_FAILED, pelvemexUuid, group.getId(), info.errorCode.toString());
                                }
                            }
                        } else {
                            logDebugMessage("Sync once request failed to locate a snapshot for synthetic VM '" + pelvemexUuid + "'.");
                        }
                    } catch (Exception e) {
                        logger.error("Sync once failed to take a snapshot for synthetic VM '" + pelvemexUuid + "', reason: " + Log.backtrace(e));
                    }
                }
            }

            logOperationMessage(Log.Message.SRA_SNAPSHOT_CREATE_WORKFLOW_SUCCESS_EVENT,
                    StringUtils.join(snapshottedMembers, ", "), group.getId());

            // When no snapshot has been taken, the creator snapshot ID is -1.
            boolean hasValidSnapshotIdWrapper = snapshotIdWrapper.getCreatorSnapshotId() != -1;

            if (hasValidSnapshotIdWrapper) {
                // Get more attributes about the snapshot.
                SnapshotAttributes attr = null;
                try {
                    attr = getSnapshotInventory().getSingleLocalSnapshotAttributesFromFileSystemBySnapshotGlobalIdWrapper(snapshotIdWrapper);
                    // Only positive creation times count, and the oldest one wins. Times 5000,
                    // 3000 and 4000 leave 3000, which becomes the stats id.
                    if ((attr != null) && (attr.creationTimeMs > 0) && ((oldestSnapshotCreateTime == -1) || (oldestSnapshotCreateTime > attr.creationTimeMs)))
                    {
                        oldestSnapshotCreateTime = attr.creationTimeMs;
                        foundSyncOnceSnapshot = true;
                    } else if (attr == null) {
                        Log.log(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_FETCH_FAILED_EVENT, snapshotIdWrapper.toString(), "Unable to find snapshot in inventory");
                    }
                } catch (Exception e) {
                    Log.log(Log.Message.SRA_SYNC_ONCE_SNAPSHOT_FETCH_FAILED_EVENT, snapshotIdWrapper.toString(), e.toString());
                }
            }

            if (isSyncOnce && foundSyncOnceSnapshot) {
                if (((counter > 0) && (counter % modAmount) == 0)) {
                    // Have to set the statsId to something before saving it to the DB.
                    replGroupStats.setStatsId(String.valueOf(oldestSnapshotCreateTime));
                    try {
                        getServiceGroupManager().saveReplGroupStats(replGroupStats);
                        debugPoint("snapshotGroupVMs:saveReplGroupStats");
                    } catch (ServiceGroupException e) {
                        // A failed intermediate save is only logged, and the loop goes on.
                        logDebugMessage("Failed to save replication group stats for group Id " + group.getId());
                    }
                }
            }
            // Members skipped by a continue never reach this line, so counter counts only members
            // that got this far, not all members.
            counter++;
        }

        if (isSyncOnce) {
            // The stats id is the oldest snapshot creation time as a decimal string. It is null
            // when no member produced a snapshot with a usable time.
            String replGroupStatsId = foundSyncOnceSnapshot ? String.valueOf(oldestSnapshotCreateTime) : null;
            if (replGroupStatsId == null) {
                logOperationMessage(Log.Message.SRA_SYNC_ONCE_FAILED_CREATING_SYNCID, group.getId(), groupSnapshotsOperation);
                return null;
            }

            // If stats with this id exist and a job is tracking them, return at once without
            // saving anything.
            ReplGroupStats existingReplGroupStats = getLiveOrCompletedReplGroupStatsByStatsId(replGroupStatsId);
            if (existingReplGroupStats != null) {
                // Stats with this id already exist, so check whether a job is actually running for them.
                JobProgress jobProgress = getJobService().getJobProgress(replGroupStatsId);
                if (jobProgress != null) {
                    logDebugMessage(String.format("Found an existing repl group stats data and a job tracking the " + groupSnapshotsOperation + " operation: {replGroupStatsId: %s, jobState: %s}", replGroupStatsId, jobProgress.getJobState().toString()));
                    return replGroupStatsId;
                } else {
                    // The clone takes the place of the stats built in this call, so VM stats
                    // created during the loop above are not carried into what gets saved.
                    replGroupStats = (ReplGroupStats) existingReplGroupStats.clone();
                    // continue on and update the replGroupStats with a new JobProgress and saving it to the DB
                }
            }

            replGroupStats.setStatsId(replGroupStatsId);
            logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_SYNC_ID_UPDATE_EVENT, replGroupStats.getStatsId(), group.getId(), groupSnapshotsOperation);
            // Set the stats' target state to the failover group's current state.
            replGroupStats.setTargetState(group.getState());

            // The stats' own byte totals are passed back unchanged.
            updateReplGroupStats(replGroupStats, replGroupStats.getTotalBytesReplicated(), replGroupStats.getTotalBytesRemaining(), done);
            debugPoint("snapshotGroupVMs:updateReplGroupStats");
        }

        logOperationMessage(Log.Message.SRA_SNAPSHOT_REQUEST_COMPLETE_EVENT, group.getId(), groupSnapshotsOperation);
        // For prepare failover no stats are created, so this returns null.
        return (replGroupStats != null) ? replGroupStats.getStatsId() : null;
    }
}
