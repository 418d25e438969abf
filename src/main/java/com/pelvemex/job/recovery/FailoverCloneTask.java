/*
 * Clones each member VM of a failover group from its latest replicated snapshot into the group's
 * live destination subdirectory, for both failover and test failover. execImpl holds the static
 * ServiceGroupManager lock from start to finish. It looks up the group, builds its directory, then
 * walks the members, sorting each either into clone work or into one of several error lists. For
 * real failover jobs it then fails over the replication configs in one call, clones each collected
 * member through cloneSnapshotRequest and records UUID associations. Finally it refreshes VMs,
 * decides the outcome from the error lists and, on success, advances the group state.
 * cloneSnapshotRequest depends on owner, which execImpl sets before any clone request.
 */
package com.pelvemex.job.recovery;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneKind;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * XStream uses this alias as the element name when it serializes the task. Fields marked
 * transient, such as owner, are left out of that form.
 */
@XStreamAlias("FailoverCloneTask")
/**
 * Task used for cloning VMs for failover groups.
 *
 * Specifically, this class will clone VMs for failover or test-failover.
 */
public class FailoverCloneTask extends FailoverBaseTask {
    /**
     * Wait in milliseconds between clone attempts after a transport TException: 4000 ms, or 4
     * seconds per retry.
     */
    private static long CLONE_SNAPSHOT_FAIL_DELAY = 4000;
    /**
     * Set at the start of execImpl and read by cloneSnapshotRequest, both to persist the workflow
     * before each attempt and to get the group id for logs. Being transient, it is not part of the
     * serialized task.
     */
    protected transient Workflow owner;

    /**
     * Returned by cloneSnapshotRequest. info is filled only on a completed call. error holds the
     * last TException only after every attempt failed on transport, and info then stays null.
     */
    protected class CloneSnapshotResult {
        public Throwable error;
        public CloneSnapshotRequestInfo info;
    }

    /**
     * This function supports creating a clone for a single or multiple VMs.
     */
    @Override
    protected void execImpl(Workflow context) throws Exception {
        // 1: acquire group lock before proceeding
        ServiceGroupManager.lock.lock();

        // Timers below are summed per phase and reported in the finally block. memberCount stays 0
        // when the group is missing or empty, so the averages there are skipped and never divide
        // by zero.
        long startTime = System.currentTimeMillis();
        long totalFSFailoverTime = 0;
        long totalCloneReqTime = 0;
        long totalGroupUpdateTime = 0;
        int memberCount = 0;
        // Must be assigned before any cloneSnapshotRequest call, since that method persists and
        // casts this workflow.
        owner = context;

        FailoverWorkflow wf = (FailoverWorkflow) context;
        try {
            // 2: lookup any recovery group using the provided ID
            FailoverGroup group = (FailoverGroup) wf.getServiceGroupMgr().getServiceGroup(wf.getGroupId());
            // A missing group throws; the finally block still runs, logs at debug because
            // memberCount is 0, and releases the lock.
            if (group == null) {
                throw new ServiceGroupException("Unable to perform the " + wf.getType().name()
                        + " workflow. No group found matching '" + wf.getGroupId() + "'.");
            }

            // If the group is empty, finish without performing any tasks
            if (CollectionUtils.isEmpty(group.getAllMembers())) {
                // An empty group is not an error: the task ends FINISHED_OK without touching the
                // group state.
                RecoveryManagerImpl.logRecoveryDebugMessage("No member found in group " + group.getName()
                        + " while performing " + wf.getType().name());
                this.outcome = TaskOutcome.FINISHED_OK;
                return;
            }

            // Track data associated with specific error conditions that were encountered
            List<String> vmIdsWithNoHypervisorVm = new ArrayList<String>();
            List<String> vmIdsWithNoReplSnapshot = new ArrayList<String>();
            List<String> vmIdsWithNoReplConfig = new ArrayList<String>();
            List<String> vmIdsWithDupReplIds = new ArrayList<String>();
            // Unlike the skip lists, a member added here still goes on to be cloned. The entry
            // only adds an error message and does not count toward totalFails.
            List<String> vmIdsWithExistingLiveUuidRecs = new ArrayList<String>();
            // Holds the comma-joined repl ids of the whole failover call, set only when that call
            // reports anything other than ReplErrNoError.
            String replIdsWithFailoverError = null;
            List<String> vmIdsWithCloneError = new ArrayList<String>();

            Collection<ServiceGroupMember> members = group.getAllMembers();
            // Creates the group's live destination subdirectory. The group is re-read right after,
            // so getLiveDestSubdir, used later to build clone paths, reflects this directory.
            buildFailoverGroupDir(wf, group);
            // update the group object after the creation of the group's live
            // dest subdir
            group = (FailoverGroup) wf.getServiceGroupMgr().getServiceGroup(group.getId());

            // Track all necessary members for later tasks
            memberCount = members.size();
            List<MemberSnapshotCloneInfo> failoverMemberSnapshotCloneInfos = new ArrayList<MemberSnapshotCloneInfo>();
            List<Long> replIdsToFailover = new ArrayList<Long>();
            List<String> instanceUuidsFailedOver = new ArrayList<String>();
            // Detects members sharing one repl id. The first member seen keeps it and later ones
            // are recorded as duplicates. For example, if A and B both map to repl id 7, A
            // proceeds and B goes to vmIdsWithDupReplIds.
            Set<Long> foundReplIds = new HashSet<Long>();
            // Fetched once for all members and keyed by Pelvemex UUID, matching member.getId().
            Map<String, ReplVmConfiguration> incomingReplConfigByPelvemexUuidMap = getReplManager()
                    .fetchLatestFilesystemIncomingReplConfigsWithPelvemexUuidKeys();
            // The loop only gathers data and classifies members; nothing is failed over or cloned
            // until every member has been checked.
            for (ServiceGroupMember member : members) {
                String pelvemexUuid = member.getId();
                String instanceUuid = member.getInstanceUuid();

                // Lookup VM using the instance UUID
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
                // With no hypervisor VM for the instance UUID, none of the later checks run for
                // this member.
                if (vm == null) {
                    vmIdsWithNoHypervisorVm.add(pelvemexUuid);
                    continue;
                }

                // Check to make sure there is not a live record already associated with the instance UUID
                String pelvemexUuidForInstanceUuid = getUuidAssociation().getPelvemexUuid(vm.uuid());
                // A mismatch is flagged only when the instance UUID is already tied to a
                // different, non-blank Pelvemex UUID.
                if (StringUtils.isNotBlank(pelvemexUuidForInstanceUuid) && !pelvemexUuid.equals(pelvemexUuidForInstanceUuid)) {
                    UuidAssociation.UuidAssocRecord assocRec = getUuidAssociation().getUuidAssociation(
                            pelvemexUuidForInstanceUuid);
                    // Only a LIVE association record counts. Other association types under the
                    // other Pelvemex UUID are ignored.
                    if (assocRec != null && assocRec.isLiveVm()) {
                        boolean hasVMDKfile = false;
                        try {
                            // If the disk check throws, hasVMDKfile stays false and the member is
                            // not flagged; the failure is only logged.
                            hasVMDKfile = VirtualMachineUtil.hasVMDKFile(vm.disks());
                        } catch (Exception e) {
                            RecoveryManagerImpl.logRecoveryDebugMessage("Failed to check if VM '" + vm.getPelvemexUuid()
                                    + "' for groupId '" + group.getId() + "' has a VMDK file or not, reason: "
                                    + Log.backtrace(e));
                        }
                        if (CollectionUtils.isNotEmpty(vm.disks()) && hasVMDKfile) {
                            // a live VM with disks already holds this instance UUID under another Pelvemex UUID
                            vmIdsWithExistingLiveUuidRecs.add(pelvemexUuid);
                        }
                    }
                }

                // Get the latest replication snapshot to create the live clone with
                ReplVmConfiguration incomingConfig = null;
                SnapshotGlobalId globalId = null;

                // A missing entry means no incoming replication config is known for this member's
                // Pelvemex UUID.
                incomingConfig = incomingReplConfigByPelvemexUuidMap.get(pelvemexUuid);

                if (incomingConfig == null) {
                    vmIdsWithNoReplConfig.add(pelvemexUuid);
                    continue;
                }

                // The duplicate check runs before the snapshot lookup, so a repl id is claimed
                // even when its member is later skipped for lacking a snapshot.
                if (foundReplIds.contains(incomingConfig.getReplId())) {
                    // Fail failover operation for this member if it's attempting to enter an existing repl Id
                    vmIdsWithDupReplIds.add(pelvemexUuid);
                    continue;
                }
                foundReplIds.add(incomingConfig.getReplId());

                // Get the last snapshot replicated for the repl config
                globalId = getReplManager().lastSnapshotReplicatedForVm(incomingConfig.getReplId());

                // A null id means nothing has been replicated yet for this repl id, so there is no
                // snapshot to clone from.
                if (globalId == null) {
                    vmIdsWithNoReplSnapshot.add(pelvemexUuid);
                    continue;
                }

                // Only members that passed every check reach this point and are queued for
                // cloning.
                MemberSnapshotCloneInfo memberInfo = new MemberSnapshotCloneInfo();
                memberInfo.globalId = globalId;
                memberInfo.incomingConfig = incomingConfig;
                memberInfo.pelvemexUuid = pelvemexUuid;
                memberInfo.instanceUuid = instanceUuid;
                failoverMemberSnapshotCloneInfos.add(memberInfo);

                // Only perform the actual filesystem failover for true failover jobs, not test failover jobs.
                if (wf.getJobType() == JobType.FAILOVER) {
                    replIdsToFailover.add(incomingConfig.getReplId());
                }

                // Every queued member's VM is collected for the later refresh, in test failover
                // too, and whether or not its clone succeeds.
                instanceUuidsFailedOver.add(vm.uuid());
            }

            // Check for any critical errors at this time, before we start changing things
            boolean foundCriticalError = false;
            // A duplicate repl id is the only critical error. It blocks both the repl failover and
            // every clone, and forces FINISHED_FAILED later regardless of how many members were
            // fine.
            if (CollectionUtils.isNotEmpty(vmIdsWithDupReplIds)) {
                foundCriticalError = true;
            }

            // Perform the repl configuration failover
            if (!foundCriticalError && CollectionUtils.isNotEmpty(replIdsToFailover)) {
                long startFSFailoverTime = System.currentTimeMillis();
                try {
                    // One call covers all collected repl ids. An exception from it leaves the
                    // task, after the finally below records the elapsed time.
                    ReplErrorCode replErrCode = getReplService().failoverVm(replIdsToFailover);
                    // Passes the named point to CrashpointManagerImpl so a crash or delay can be
                    // injected between steps.
                    debugPoint("FailoverCloneTask:failoverVm");

                    // For example, ids [3, 8] give "3,8", which is used in both event logs and the
                    // later error message.
                    String replIdsFailedOver = StringUtils.join(replIdsToFailover, ",");
                    ((FailoverWorkflow) context).logOperationEvent(Log.Message.SRA_FAILOVER_REPL_CONFIG_COMPLETE_EVENT,
                            replIdsFailedOver, group.getId());
                    // A null code is treated as a failure. The failure does not stop cloning; it
                    // only adds an error message and is not counted in totalFails.
                    if (replErrCode == null || replErrCode != ReplErrorCode.ReplErrNoError) {
                        // store any replication errors that occurred to proceed gracefully
                        replIdsWithFailoverError = replIdsFailedOver;
                        String replErr = replErrCode != null ? replErrCode.toString()
                                : "Failed to get a valid repl failover error code.";
                        ((FailoverWorkflow) context).logOperationEvent(
                                Log.Message.SRA_FAILOVER_REPL_CONFIG_FAIL_EVENT, replIdsFailedOver, group.getId(),
                                replErr);
                    }
                } finally {
                    totalFSFailoverTime += (System.currentTimeMillis() - startFSFailoverTime);
                }
            }

            // 6: clone VMs from their latest replicated snapshot into the group's live dest subdir
            List<String> successfulCloneIds = new ArrayList<String>();
            // Cloning only runs without a critical error; otherwise the queued members are neither
            // cloned nor counted as clone errors.
            if (!foundCriticalError) {
                for (MemberSnapshotCloneInfo memberSnapshotCloneInfo : failoverMemberSnapshotCloneInfos) {
                    String pelvemexUuid = memberSnapshotCloneInfo.pelvemexUuid;
                    String instanceUuid = memberSnapshotCloneInfo.instanceUuid;

                    String vmDestDir = memberSnapshotCloneInfo.incomingConfig.getFailoverVmDir();
                    // For example, a live subdir "/grp/live" and a failover VM dir "vmA" give
                    // "/grp/live/vmA" with a "/" separator.
                    String vmPathDir = group.getLiveDestSubdir() + File.separator + vmDestDir;
                    wf.updateTaskStatus(this, "Creating clone for VM {instanceUuid:'" + instanceUuid + "', pelvemexUuid:'"
                            + pelvemexUuid + "'} of snapshot " + memberSnapshotCloneInfo.globalId.toString() + " to "
                            + vmPathDir + ".");

                    long startCloneReqTime = System.currentTimeMillis();
                    // Stays null only if cloneSnapshotRequest throws, in which case the exception
                    // leaves the loop and the method.
                    CloneSnapshotResult result = null;
                    try {
                        // A PelvemexThriftException from here ends the whole task. Transport
                        // TExceptions are retried inside the call.
                        result = cloneSnapshotRequest(memberSnapshotCloneInfo.globalId, Arrays.asList(vmPathDir));
                        debugPoint("FailoverCloneTask:cloneSnapshotRequest");

                        RecoveryManagerImpl.logRecoveryDebugMessage(String
                                .format("Completed clone snapshot request for failover group member: {instanceUuid: %s, pelvemexUuid: %s, "
                                        + "groupId: %s, vmPathDir: %s}", instanceUuid, pelvemexUuid, group.getId(),
                                        vmPathDir));
                    } finally {
                        totalCloneReqTime += (System.currentTimeMillis() - startCloneReqTime);
                    }

                    // Update event logs and status
                    switch (wf.getType()) {
                    case FAILOVER_TEST:
                        wf.logOperationEvent(Log.Message.SRA_TEST_FAILOVER_TMP_CLONE_CREATED_EVENT, pelvemexUuid,
                                group.getId());
                        break;
                    case FAILOVER:
                        wf.logOperationEvent(Log.Message.SRA_FAILOVER_CLONE_CREATED_EVENT, pelvemexUuid, group.getId());
                        break;
                    default:
                        break;
                    }
                    String updateMessage = "Completed creating clone for VM " + instanceUuid + " using snapshot "
                            + memberSnapshotCloneInfo.globalId.toString();
                    wf.updateTaskStatus(this, updateMessage);
                    RecoveryManagerImpl.logRecoveryDebugMessage(updateMessage);

                    // Success needs both a returned info and NO_ERROR. A request whose retries all
                    // failed on transport has null info and is counted as a clone error.
                    if ((result != null) && (result.info != null) && result.info.errCode == SnapshotErrorCode.NO_ERROR) {
                        successfulCloneIds.add(pelvemexUuid);

                        // persist the clone Pelvemex Uuid association record only in the failover case
                        if (wf.getJobType() == JobType.FAILOVER) {
                            try {
                                UuidAssociation.UuidAssocRecord recToPreserve = VmPelvemexUuid
                                        .buildUuidAssocRecordToPreserve(vmPathDir, pelvemexUuid, instanceUuid,
                                                UuidAssociation.UuidAssocRecord.GenerationType.FAILOVER, false);
                                recToPreserve.setVmType(VirtualMachineType.LIVE);
                                getUuidAssociation().updateUuidAssociation(recToPreserve);
                                debugPoint("FailoverCloneTask:updateUuidAssociation");

                                RecoveryManagerImpl
                                        .logRecoveryDebugMessage("Completed updating the UuidAssociation record with the following information in preparation for Pelvemex"
                                                + " Uuid preservation: " + recToPreserve.toString());
                            } catch (Exception e) {
                                // Failing to write the record ends the whole task as
                                // FINISHED_FAILED. Remaining members are not cloned and the group
                                // state is not changed; the finally block still unlocks.
                                String errorMsgVal = "Failed to preserve Pelvemex Uuid and will cease the failover"
                                        + " operation in order to preserve the Pelvemex UUID";
                                logger.error(errorMsgVal + ", reason: " + Log.backtrace(e));
                                wf.logOperationEvent(Log.Message.SRA_FAILOVER_CLONE_FAILED_EVENT, group.getId(),
                                        errorMsgVal);
                                outcome = TaskOutcome.FINISHED_FAILED;
                                return;
                            }
                        }
                    } else {
                        vmIdsWithCloneError.add(pelvemexUuid);
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(successfulCloneIds)) {
                RecoveryManagerImpl.logRecoveryDebugMessage("Successfully cloned VMs ["
                        + StringUtils.join(successfulCloneIds, ", ") + "] for workflow: " + wf.getType().name());
            } else {
                RecoveryManagerImpl.logRecoveryDebugMessage("Failed to clone failover group '" + group.getId()
                        + "' members.");
            }

            // Runs even when some members failed, so the hypervisor view covers every VM that
            // reached the clone stage.
            getHypervisorMultiplexor().refreshVMsandUpdateFs(instanceUuidsFailedOver);

            //
            // 7: If any errors were encountered, check to see if we should fail this workflow
            //
            List<String> errorMsgList = new ArrayList<String>();
            String vmIdsStr = null;
            if (vmIdsWithNoReplConfig.size() > 0) {
                vmIdsStr = Util.listToString(vmIdsWithNoReplConfig, "", 16);
                errorMsgList.add("Unable to find VM's incoming replication config for [" + vmIdsStr
                        + "] to complete " + wf.getType().name() + " request.");
            }
            if (vmIdsWithNoHypervisorVm.size() > 0) {
                vmIdsStr = Util.listToString(vmIdsWithNoHypervisorVm, "", 16);
                errorMsgList.add("Unable to find VMs for [" + vmIdsStr + "] to complete " + wf.getType().name()
                        + " request.");
            }
            if (vmIdsWithNoReplSnapshot.size() > 0) {
                vmIdsStr = Util.listToString(vmIdsWithNoReplSnapshot, "", 16);
                errorMsgList.add("Unable to find VM's latest replicated snapshot for [" + vmIdsStr
                        + "] to complete " + wf.getType().name() + " request.");
            }
            if (replIdsWithFailoverError != null) {
                errorMsgList.add("Unable to failover for replIds " + replIdsWithFailoverError
                        + ".  Encountered a filesystem failover error.");
            }
            if (vmIdsWithCloneError.size() > 0) {
                vmIdsStr = Util.listToString(vmIdsWithCloneError, "", 16);
                errorMsgList.add("Unable to failover VMs [" + vmIdsStr
                        + "].  Encountered a filesystem clone error.");
            }
            if (vmIdsWithExistingLiveUuidRecs.size() > 0) {
                vmIdsStr = Util.listToString(vmIdsWithExistingLiveUuidRecs, "", 16);
                errorMsgList.add("Found LIVE VMs against the following VMs that have the same instanceUuid but different Pelvemex Uuids:  ["
                        + vmIdsStr + "]");
            }
            if (CollectionUtils.isNotEmpty(vmIdsWithDupReplIds)) {
                vmIdsStr = Util.listToString(vmIdsWithDupReplIds, "", 16);
                errorMsgList.add("Unable to failover VMs [" + vmIdsStr
                        + "] because another failover group member is currently using the same repl config ID");
            }

            // Fail this workflow in the case where all members failed the failover operation or if a critical error was found.

            if (errorMsgList.size() > 0) {
                String errorMsgVal = StringUtils.join(errorMsgList, "; ");
                Log.log(Log.Message.WF_RECOVERY_FAILOVER_CLONE_FAIL, new Object[] { errorMsgVal });
                RecoveryManagerImpl.logRecoveryDebugMessage(errorMsgVal);
                // Only the no-VM, no-config, no-snapshot and clone-error lists count. For example,
                // with 3 members, 1 without a VM and 2 clone errors give 3 == 3, and the task
                // fails. One missing VM alone lets the group state advance.
                int totalFails = vmIdsWithNoHypervisorVm.size() + vmIdsWithNoReplConfig.size()
                        + vmIdsWithNoReplSnapshot.size() + vmIdsWithCloneError.size();
                RecoveryManagerImpl.logRecoveryDebugMessage(String.format("Found failover clone workflow errors for "
                        + "failover group: {groupId: %s, total errors: %d, total members: %d}", group.getId(),
                        totalFails, members.size()));

                // When at least one member survives and there is no critical error, the errors are
                // only logged and the task goes on to the state update below.
                if (members.size() == totalFails || foundCriticalError) {
                    // Signal a full failure for the failover group
                    switch (wf.getType()) {
                    case FAILOVER_TEST:
                        wf.logOperationEvent(Log.Message.SRA_TEST_FAILOVER_TMP_CLONE_FAILED_EVENT, group.getId(),
                                errorMsgVal);
                        break;
                    case FAILOVER:
                        wf.logOperationEvent(Log.Message.SRA_FAILOVER_CLONE_FAILED_EVENT, group.getId(), errorMsgVal);
                        break;
                    default:
                        break;
                    }
                    this.outcome = TaskOutcome.FINISHED_FAILED;
                    return;
                }
            }

            //
            // 8: update the group's state into the next state
            //
            long updateGroupStartTime = System.currentTimeMillis();
            // The group moves to the workflow's target failover state, and updateGroup stores that
            // change.
            group.setState(wf.getTargetFailoverState());
            updateGroup(wf, group);
            debugPoint("FailoverCloneTask:updateGroup");

            context.updateTaskStatus(this, "Completed creating clone(s) for " + wf.getType().name() + " workflow.");

            this.outcome = TaskOutcome.FINISHED_OK;

            // This span also includes the task status update, not only updateGroup.
            totalGroupUpdateTime = (System.currentTimeMillis() - updateGroupStartTime);
        } finally {
            // memberCount includes skipped members, so the averages divide by the group size, not
            // by the number of clones.
            if (memberCount > 0) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Integer division, for example 4500 ms of clone time over 3 members gives 1500
                // ms.
                long avgCloneTime = totalCloneReqTime / memberCount;
                long avgTotalTime = elapsedTime / memberCount;

                // The timing summary is logged only for runs longer than one second.
                if (elapsedTime > 1000) {
                    String debugMsg = String
                            .format("FailoverCloneTask Completed. Elapsed time: %d (ms), "
                                    + "Avg total time: %d (ms), FS ReplService Failover time: %d (ms), Avg Clone snapshot "
                                    + "time: %d (ms), Update group state time: %d (ms)", elapsedTime, avgTotalTime,
                                    totalFSFailoverTime, avgCloneTime, totalGroupUpdateTime);
                    RecoveryManagerImpl.logRecoveryDebugMessage(debugMsg);
                }
            } else {
                logger.debug("FailoverCloneTask: Failed to find any members to calculate elapsed time.  "
                        + "Current workflow outcom: " + String.valueOf(this.outcome));
            }

            // release the group lock
            ServiceGroupManager.lock.unlock();
        }
    }

    /**
     * Per-member data gathered in the first loop and consumed by the clone loop. It is an inner
     * class so that execImpl can fill its private fields directly.
     */
    private class MemberSnapshotCloneInfo {
        private ReplVmConfiguration incomingConfig = null;
        private SnapshotGlobalId globalId = null;
        private String pelvemexUuid = null;
        private String instanceUuid = null;
    }

    /**
     * Create a clone snapshot request, cloning the right snapshot (snapshotGlobalId) to the right destination
     * (destPaths).
     *
     * Max retry count is Workflow.IPC_RETRY_COUNT. See CLONE_SNAPSHOT_FAIL_DELAY for the time interval for retry.
     */
    protected CloneSnapshotResult cloneSnapshotRequest(SnapshotGlobalId snapshotGlobalId, List<String> destPaths)
            throws Exception {
        // The result object is shared across attempts, and only the last attempt's info or error
        // is kept.
        CloneSnapshotResult result = new CloneSnapshotResult();
        // Attempts are numbered from 1 to IPC_RETRY_COUNT inclusive, so the count is the total
        // number of tries, not the number of retries.
        for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; i++) {
            try {
                // Persist the owner workflow before sending a clone snapshot
                // request.
                owner.persist();
                // Perform the clone snapshot request
                CloneSnapshotRequestInfo info = ServiceFactory.getSnapshotService().cloneSnapshot(snapshotGlobalId,
                        destPaths, CloneKind.CLONE_KIND_USER);

                RecoveryManagerImpl.logRecoveryDebugMessage("Completed snapshot clone for group Id "
                        + ((FailoverWorkflow) owner).getGroupId() + " using snapshotId "
                        + snapshotGlobalId.creatorSnapshotId + " to destination " + StringUtils.join(destPaths, ", "));
                result.info = info;
                // The first completed call ends the loop, whatever error code its info carries;
                // the caller checks errCode.
                break;
            } catch (PelvemexThriftException e) {
                // This exception is rethrown at once without any retry, unlike other TExceptions.
                throw e;
            } catch (TException e) {
                RecoveryManagerImpl.logRecoveryDebugMessage("Caught thrift exception for failover clone task using "
                        + "snapshotId: " + snapshotGlobalId.toString() + ", try count:" + i);
                // Every attempt except the last waits before retrying. If IPC_RETRY_COUNT were 3,
                // two failed attempts would each wait 4 s, and a third failure would record the
                // error with no wait.
                if (i != Workflow.IPC_RETRY_COUNT) {
                    try {
                        // If the wait is interrupted, the interruption is logged, the interrupt flag
                        // is restored and no further attempt is made.
                        Thread.sleep(CLONE_SNAPSHOT_FAIL_DELAY);
                    } catch (InterruptedException ie) {
                        // Both values are guarded against null so that logging the interruption
                        // cannot itself throw.
                        String groupId = owner != null ? ((FailoverWorkflow) owner).getGroupId() :
                                "Unknown groupId, owner is null";
                        String snapshotGlobalIdStr = snapshotGlobalId != null ? snapshotGlobalId.toString() :
                                "Unknown snapshotGlobalId, global id object is null";
                        logger.error(String.format("FailoverCloneTask failed to sleep due to a interruption "
                                + "exception. Current workflow info {groupId: %s, snapshotGlobalId: %s}", groupId,
                                snapshotGlobalIdStr));
                        // The interrupt flag is restored before rethrowing so callers further up
                        // can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw ie;
                    }
                } else {
                    RecoveryManagerImpl
                            .logRecoveryDebugMessage("Reached max thrift retry count for failover clone task using "
                                    + "snapshotId: " + snapshotGlobalId.toString());
                    // The loop ends after this, leaving info null, which execImpl treats as a
                    // clone error for the member.
                    result.error = e;
                }
            }
        }
        return result;
    }

    /**
     * Wraps the crashpoint singleton so each step can name its own injection point.
     */
    private void debugPoint(String crashOrDelayPointName) {
        CrashpointManagerImpl.getInstance().debugPoint(crashOrDelayPointName);
    }
}
