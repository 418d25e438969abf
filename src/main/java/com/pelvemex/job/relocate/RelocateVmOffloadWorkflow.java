/*
 * Drives a VM relocation as a persisted state machine: each call to next() receives the task that
 * just ran, checks its outcome against wfState, advances wfState and returns the next task, or
 * returns null to end the workflow. init() sets identity, retry limits, the first state and its
 * task, then persists and registers the workflow. Failures from the array snapshot phase onward
 * all go through handleFailureAndCreateCleanupTask, so the VMware snapshot deletion still runs
 * before the job ends. updateExecTimeStats records per-phase timestamps in WorkflowStats, which
 * are printed when the deletion phase finishes.
 */
package com.pelvemex.job.relocate;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This an overhauled version of RelocateVmWorkflow, driven as a persistent state machine.
 *
 *
 * Workflow phases are,
 *
 *      a. GET_FILE_SANITY_CHECK: Get information about VM disk files.
 *      b. VMWARE_SNAPSHOT: Take a snapshot on VM through VC
 *      c. ARRAY_SNAPSHOT: Take a snapshot on replicated disk file in dest site.
 *      d. CHECK_REPL_SNAPSHOT_PROGRESS: Check whether the snapshot is replicated on the dest site.
 *      e. RELOCATE_VM: Invoke VMware to copy disk file over
 *      f. CHECK_RELOCATE_PROGRESS: Check whether Vmware-managed file copy is complete.
 *      g. DEL_VMWARE_SNAPSHOT: Delete VMware snapshot.
 *
 */
@XStreamAlias("RelocateVmOffloadWorkflow")
public class RelocateVmOffloadWorkflow extends RelocateVmWorkflow {
    /**
     * Values of wfState; next() switches on the value current when the task finished, so each
     * constant names the phase whose task is being reported back.
     */
    public static enum State {
        GET_FILE_SANITY_CHECK,
        VMWARE_SNAPSHOT,
        GET_VM_FILE,
        ARRAY_SNAPSHOT,
        CHECK_REPL_SNAPSHOT_PROGRESS,
        RELOCATE_VM,
        CHECK_RELOCATE_PROGRESS,
        DEL_VMWARE_SNAPSHOT,
    }

    /*
     * Execution timestamps of the workflow phases, logged when the workflow ends.
     */
    class WorkflowStats {
        /**
         * start is set in init() and end in the DEL_VMWARE_SNAPSHOT branch of next(); every field
         * stays 0 until written.
         */
        private long start;
        private long end;
        private long vmfilesCheckStartTs;
        private long vmfilesCheckEndTs;

        private long vmwareSnapshotStartTs;
        private long vmwareSnapshotEndTs;
        private long arraySnapshotStartTs;
        private long arraySnapshotEndTs;
        private long snapshotReplStartTs;
        private long snapshotReplEndTs;
        private long relocateVmStartTs;
        private long relocateVmEndTs;
        private long deleteVmwareSnapshotStartTs;
        private long deleteVmwareSnapshotEndTs;

        /**
         * Gson serializes the timestamp fields as a JSON object of epoch milliseconds.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        /**
         * Each phase duration is end minus start. For example, start 1000 and end 1450 print 450
         * ms. A phase never entered prints 0 ms, and a phase with a start but no end prints a
         * negative value. The relocate line spans from the RELOCATE_VM start to the
         * CHECK_RELOCATE_PROGRESS end.
         */
        public void printStats() {
            logger.debug("=====================================================");
            logger.debug("    Execution time: " + (end - start) + " ms");
            logger.debug("    VM files check: " + (vmfilesCheckEndTs - vmfilesCheckStartTs) + " ms");
            logger.debug("    VMVware snapshot: " + (vmwareSnapshotEndTs - vmwareSnapshotStartTs) + " ms");
            logger.debug("    Array snapshot: " + (arraySnapshotEndTs - arraySnapshotStartTs) + " ms");
            logger.debug("    Replicating snapshot: " + (snapshotReplEndTs - snapshotReplStartTs) + " ms");
            logger.debug("    Relocate VM: " + (relocateVmEndTs - relocateVmStartTs) + " ms");
            logger.debug("    Delete VMware snapshot: " + (deleteVmwareSnapshotEndTs - deleteVmwareSnapshotStartTs) + " ms");
            logger.debug("=====================================================");
        }
    }

    protected static final long serialVersionUID = 1L;

    /**
     * Tells next() which task just returned; it is only changed inside init(), next(),
     * handleFailureAndCreateCleanupTask and setWfState.
     */
    protected RelocateVmOffloadWorkflow.State wfState; // Workflow internal state

    protected WorkflowStats executionStats;

    protected String vmwareSnaphotId = null;
    protected String arraySnapshotId = null;
    protected SnapshotGlobalIdWrapper snapshotId = null;

    // List of dest replication IPs
    protected List<String> destReplIps = null;

    /**
     * Crashpoint names hit when the workflow is created and on each path that ends it.
     */
    protected static final String WF_START_DELAY_POINT = "com.pelvemex.job.relocate.RelocateVmOffloadWorkflow.start.delaypoint";
    protected static final String WF_END_DELAY_POINT = "com.pelvemex.job.relocate.RelocateVmOffloadWorkflow.end.delaypoint";

    /**
     * Only the stats object is created here; identity, state and the first task are set by init(),
     * which only the three-argument constructor calls.
     */
    public RelocateVmOffloadWorkflow() {
        executionStats = new WorkflowStats();
    }

    public RelocateVmOffloadWorkflow(VirtualMachine vm, String destination, int expireInSeconds) {
        executionStats = new WorkflowStats();
        init(vm, destination, expireInSeconds);
    }

    /**
     * Records a phase's start (startExecution true) or end (false). The == 0 guards keep the first
     * timestamp, so a later call for the same phase does not overwrite it. RELOCATE_VM only
     * records a start and CHECK_RELOCATE_PROGRESS only an end, so together they time the whole
     * relocation.
     */
    protected void updateExecTimeStats(State state, boolean startExecution) {
        switch (state) {
        case GET_FILE_SANITY_CHECK:
            if (startExecution && executionStats.vmfilesCheckStartTs == 0) {
                executionStats.vmfilesCheckStartTs = System.currentTimeMillis();
            } else if (!startExecution && executionStats.vmfilesCheckEndTs == 0)  {
                executionStats.vmfilesCheckEndTs =  System.currentTimeMillis();
            }
            break;
        case VMWARE_SNAPSHOT:
            if (startExecution && executionStats.vmwareSnapshotStartTs == 0) {
                executionStats.vmwareSnapshotStartTs = System.currentTimeMillis();
            } else if (!startExecution && executionStats.vmwareSnapshotEndTs == 0) {
                executionStats.vmwareSnapshotEndTs =  System.currentTimeMillis();
            }
            break;
        case ARRAY_SNAPSHOT:
            if (startExecution && executionStats.arraySnapshotStartTs == 0) {
                executionStats.arraySnapshotStartTs = System.currentTimeMillis();
            } else if (!startExecution && executionStats.arraySnapshotEndTs == 0) {
                executionStats.arraySnapshotEndTs = System.currentTimeMillis();
            }
            break;
        case CHECK_REPL_SNAPSHOT_PROGRESS:
            if (startExecution && executionStats.snapshotReplStartTs == 0) {
                executionStats.snapshotReplStartTs = System.currentTimeMillis();
            } else if (!startExecution && executionStats.snapshotReplEndTs == 0) {
                executionStats.snapshotReplEndTs = System.currentTimeMillis();
            }
            break;
        case RELOCATE_VM:
            if (startExecution && executionStats.relocateVmStartTs == 0) {
                executionStats.relocateVmStartTs = System.currentTimeMillis();
            }
            break;
        case CHECK_RELOCATE_PROGRESS:
            if (!startExecution && executionStats.relocateVmEndTs == 0) {
                executionStats.relocateVmEndTs = System.currentTimeMillis();

            }
            break;
        case DEL_VMWARE_SNAPSHOT:
            if (startExecution && executionStats.deleteVmwareSnapshotStartTs == 0) {
                executionStats.deleteVmwareSnapshotStartTs = System.currentTimeMillis();
            } else if (!startExecution && executionStats.deleteVmwareSnapshotEndTs == 0) {
                executionStats.deleteVmwareSnapshotEndTs = System.currentTimeMillis();
            }
            break;
        default:
            // The assert only fires with assertions enabled, so the error log is what reports an
            // unexpected state in normal runs.
            assert false : "Unexpected state " + state;
            logger.error("Unexpected state " + state);
        }
    }

    protected void init (VirtualMachine vm, String destination, int expireInSeconds) {
        // Overall start time used by printStats when the workflow ends.
        executionStats.start = System.currentTimeMillis();
        setVmPelvemexUuid(vm.getPelvemexUuid());
        setVmInstanceUuid(vm.uuid());
        getTargetVmIds().add(vm.uuid());

        setVmName(vm.name());
        setManagerName(vm.getManagerName());
        setDestination(destination);

        // checkProgressRetryLimit may be raised below; errorRetryLimit reads the same property
        // that RelocateVmStartTask uses for its tryLimit.
        this.checkProgressRetryLimit =
            Constants.getAsInt("pelvemex.workflow.relocatevm.progress.op.retry.limit");
        this.errorRetryLimit =
            Constants.getAsInt("pelvemex.workflow.relocatevm.vc.op.retry.limit");

        final int defaultRetryDelay = Constants
            .getAsInt("pelvemex.workflow.relocatevm.progress.op.retry.delay.in.ms");

        // If the default retry stuff doesn't last at least as long as the API holds it, up the limit.
        final int totalDefaultDelay = checkProgressRetryLimit * defaultRetryDelay;
        if (expireInSeconds * 1000 > totalDefaultDelay) {
            this.checkProgressRetryLimit = expireInSeconds * 1000 / defaultRetryDelay;
        }

        logger.debug("delay: " + defaultRetryDelay + ", limit: " + checkProgressRetryLimit);

        // A provisional id; setId below replaces it with the id of the persisted record.
        id = "RelocateVmOffloadWorkflow@" + UUID.randomUUID().toString();
        jobType = JobType.RELOCATE_VM;
        jobState = JobState.QUEUED;

        ttl = 86400L * 1000; // 24 hrs in millis

        // The first state, its task and its start timestamp are assigned before persist() is
        // called.
        wfState = State.GET_FILE_SANITY_CHECK;
        current = new OffloadGetVmFiles();
        updateExecTimeStats(wfState, true);

        // Persisting comes before progress registration so the workflow already carries its stored
        // id when registered.
        Updatable u = persist();
        setId(u.getId());

        // The progress record gets its own single-element list holding the VM instance uuid.
        List<String> vmUuidList = new ArrayList<String>();
        vmUuidList.add(vmInstanceUuid);
        getProgress().setTargetVmIds(vmUuidList);
        getJobService().registerWorkflowProgress(this);

        logger.debug("workflow " + id + " created");
        WorkflowHelper.getCrashpointManager().debugPoint(WF_START_DELAY_POINT);
    }

    /**
     * Shared failure path for the phases after the VMware snapshot. It records the failure with a
     * cancel-specific message when the outcome is CANCELLED and the storage-snapshot message
     * otherwise, then moves to DEL_VMWARE_SNAPSHOT. The failed task's exception is copied onto the
     * delete task because the DEL_VMWARE_SNAPSHOT branch of next() inspects that task's last
     * exception when choosing between SUCCESS and FAILED.
     */
    protected Task handleFailureAndCreateCleanupTask(Task current) {
        String defaultMsg = "Storage array snapshot operation has failed";
        if (current.getOutcome() == TaskOutcome.CANCELLED) {
            defaultMsg = "User cancelled relocate VM task.";
        }
        handleTaskFailed(current.getOutcome(), current.getLastKnownException(), defaultMsg);
        wfState = State.DEL_VMWARE_SNAPSHOT;
        updateExecTimeStats(wfState, true);
        OffloadDeleteHypervisorSnapshot nextTask = new OffloadDeleteHypervisorSnapshot();
        nextTask.setLastKnownException(current.getLastKnownException());
        return nextTask;
    }

    @Override
    public Task next(Task current) {
        logDebug("current state:" + wfState + ", task outcome:" + current.getOutcome());
        // Keeps FAILED once set, so a failure recorded before the cleanup phase is not turned back
        // to RUNNING while the delete task runs.
        if (getJobState() != JobState.FAILED) {
            setJobState(JobState.RUNNING);
        }

        // Closes the phase whose task just finished; the branch below then opens the next phase's
        // timer.
        updateExecTimeStats(wfState, false);

        switch (wfState) {
        // The two earliest phases end the workflow directly on failure and never reach the
        // snapshot deletion step.
        case GET_FILE_SANITY_CHECK:
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                this.handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                    "failed to retrieve VM files for the storage vmotion task.");
                WorkflowHelper.getCrashpointManager().debugPoint(WF_END_DELAY_POINT);
                return null; // Terminate the workflow
            }
            wfState = State.VMWARE_SNAPSHOT;
            updateExecTimeStats(wfState, true);
            WorkflowHelper.getCrashpointManager().debugPoint(
                "com.pelvemex.job.relocate.OffloadVmwareSnapshot.before.delaypoint");
            return new OffloadVmwareSnapshot();

        case VMWARE_SNAPSHOT:
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                this.handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                    "VMware snapshot operation has failed");
                WorkflowHelper.getCrashpointManager().debugPoint(WF_END_DELAY_POINT);
                return null; // Terminate the workflow
            }
            wfState = State.ARRAY_SNAPSHOT;
            updateExecTimeStats(wfState, true);
            WorkflowHelper.getCrashpointManager().debugPoint(
                "com.pelvemex.job.relocate.OffloadArraySnapshot.before.delaypoint");
            return new OffloadArraySnapshot();

        // The crashpoint runs before the outcome check, so it is hit on both success and failure
        // of the array snapshot.
        case ARRAY_SNAPSHOT:
            WorkflowHelper.getCrashpointManager()
            .debugPoint("com.pelvemex.job.relocate.OffloadArraySnapshot.after.delaypoint");

            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                return handleFailureAndCreateCleanupTask(current);
            }
            wfState = State.CHECK_REPL_SNAPSHOT_PROGRESS;
            updateExecTimeStats(wfState, true);
            return new OffloadSnapshotReplCheckStatus();

        case CHECK_REPL_SNAPSHOT_PROGRESS:
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                return handleFailureAndCreateCleanupTask(current);
            }

            wfState = State.RELOCATE_VM;
            updateExecTimeStats(wfState, true);
            WorkflowHelper.getCrashpointManager()
            .debugPoint("com.pelvemex.job.relocate.RelocateVmStartTask.before.delaypoint");
            return new RelocateVmStartTask();

        case RELOCATE_VM:
            WorkflowHelper.getCrashpointManager()
            .debugPoint("com.pelvemex.job.relocate.RelocateVmStartTask.after.delaypoint");

            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                return handleFailureAndCreateCleanupTask(current);
            }
            wfState = State.CHECK_RELOCATE_PROGRESS;
            updateExecTimeStats(wfState, true);
            return new RelocateVmCheckStatusTask();

        // A failed check goes through handleFailureAndCreateCleanupTask. Snapshot deletion always follows.
        case CHECK_RELOCATE_PROGRESS:
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                return handleFailureAndCreateCleanupTask(current);
            }
            wfState = State.DEL_VMWARE_SNAPSHOT;
            updateExecTimeStats(wfState, true);
            return new OffloadDeleteHypervisorSnapshot();

        // Final phase; every path returns null. The finally block stamps the end time, prints the
        // stats and hits the end crashpoint whichever return is taken, including cancellation.
        case DEL_VMWARE_SNAPSHOT:
            try {
                // Cancellation is checked first and reports CANCELLED unless the job has already
                // failed.
                if (isCancelled()) {
                    if (jobState != JobState.FAILED) {
                        this.setJobState(JobState.CANCELLED);
                    }

                    // TODO: We may need to undo some operation in workflow
                    return null;
                }

                // If not in error, then we set workflow completion status to be successful.
                if (jobState != JobState.FAILED && current.getLastKnownException() == null) {
                    result = WorkflowResult.createGenericOkInstance(vmInstanceUuid);
                    setJobState(JobState.SUCCESS);
                    updateTaskStatus(current, "Operation completed successful");
                    Log.log(Log.Message.RELOCATE_VM_OK, getVmName(), getVmInstanceUuid(), getDestination());
                } else {
                    setJobState(JobState.FAILED);
                    updateTaskStatus(current, null);
                }
                return null;
            } finally {
                executionStats.end = System.currentTimeMillis();

                executionStats.printStats();
                WorkflowHelper.getCrashpointManager().debugPoint(WF_END_DELAY_POINT);
            }

        default:
            assert false : "Unexpected state " + wfState;
            logger.error("Unexpected state " + wfState);
            return null;
        }
    }

    @Override
	public boolean loadStaleWorkflows() {
        return true;
    }

    //*
    //* Getter and Setters
    //*
    public RelocateVmOffloadWorkflow.State getWfState() {
        return wfState;
    }

    /**
     * Overwrites the phase next() will act on.
     */
    public void setWfState(RelocateVmOffloadWorkflow.State state) {
        this.wfState = state;
    }

    public String getVmwareSnaphotId() {
        return vmwareSnaphotId;
    }

    public void setVmwareSnaphotId(String vmwareSnaphotId) {
        this.vmwareSnaphotId = vmwareSnaphotId;
    }

    public String getArraySnaphotId() {
        return arraySnapshotId;
    }

    public void setArraySnaphotId(String arraySnaphotId) {
        this.arraySnapshotId = arraySnaphotId;
    }

    public SnapshotGlobalIdWrapper getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(SnapshotGlobalIdWrapper snapshotId) {
        this.snapshotId = snapshotId;
    }

    public List<String> getDestReplIps() {
        return this.destReplIps;
    }

    public void setDestReplIps(List<String> destReplIps) {
        this.destReplIps = destReplIps;
    }

    public WorkflowStats getExecutionStats() {
        return executionStats;
    }

    public void setExecutionStats(WorkflowStats executionStats) {
        this.executionStats = executionStats;
    }
}
