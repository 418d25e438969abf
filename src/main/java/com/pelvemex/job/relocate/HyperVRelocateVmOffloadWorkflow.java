/*
 * Relocates a Hyper-V VM by wrapping the relocate start and status-check tasks between creating a
 * snapshot and deleting it. The field wfState records the step, and next() moves it forward after
 * each task and returns the next task. Once the snapshot is created, any later failure still goes
 * through the delete step, which copies the failed task's last exception onto the delete task. The
 * delete step then decides whether the job ends cancelled, successful or failed. If the create
 * step fails, no snapshot exists, so the job ends there.
 */
package com.pelvemex.job.relocate;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.JobService;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@XStreamAlias("HyperVRelocateVmOffloadWorkflow")
public class HyperVRelocateVmOffloadWorkflow extends RelocateVmWorkflow {
    protected static final long serialVersionUID = 1L;

    public enum State {
        CREATE_HYPERV_SNAPSHOT,
        RELOCATE_VM,
        CHECK_PROGRESS,
        DELETE_HYPERV_SNAPSHOT,
    }

    protected State wfState;

    public HyperVRelocateVmOffloadWorkflow() {
    }

    /**
     * Gathers identity and destination from the VM, sets retry limits from configuration, persists
     * the job with the create-snapshot task as current, and registers its progress.
     */
    public HyperVRelocateVmOffloadWorkflow(VirtualMachine vm, String destination, int expireInSeconds) {
        setVmPelvemexUuid(vm.getPelvemexUuid());
        setVmInstanceUuid(vm.uuid());
        getTargetVmIds().add(vm.uuid());
        setVmName(vm.name());
        setManagerName(vm.getManagerName());
        setDestination(destination);

        checkProgressRetryLimit = Constants.getAsInt("pelvemex.workflow.relocatevm.progress.op.retry.limit");
        errorRetryLimit = Constants.getAsInt("pelvemex.workflow.relocatevm.vc.op.retry.limit");
        final int defaultRetryDelay = Constants.getAsInt("pelvemex.workflow.relocatevm.progress.op.retry.delay.in.ms");
        final int totalDefaultDelay = checkProgressRetryLimit * defaultRetryDelay;

        // The status-check retry limit is raised so that retries cover the expiry time. For
        // example, with a limit of 10 and a delay of 1000 ms the total is 10000 ms; an expiry of
        // 60 s gives 60000 > 10000, so the limit becomes 60000 / 1000 = 60, while 5 s leaves it at
        // 10.
        if ((expireInSeconds * 1000) > totalDefaultDelay) {
            checkProgressRetryLimit = (expireInSeconds * 1000) / defaultRetryDelay;
        }

        // This ID only appears in the log line below; setId replaces it after persist.
        id = "HyperVRelocateVmOffloadWf@" + UUID.randomUUID().toString();

        logger.debug("Workflow ID: " + id + ", delay: " + defaultRetryDelay + ", limit: " + checkProgressRetryLimit);

        jobType = JobType.RELOCATE_VM;
        jobState = JobState.QUEUED;

        Boolean isRestarted = (Boolean)dataMap.get(802);
        if (isRestarted == null) {
            isRestarted = false;
        }

        wfState = State.CREATE_HYPERV_SNAPSHOT;

        WorkflowHelper.getCrashpointManager().debugPoint(HyperVCreateDeleteSnapshotTask.BEFORE_DELAY_POINT);

        current = new HyperVCreateDeleteSnapshotTask(true);

        Updatable u = persist();
        setId(u.getId());

        // Progress is limited to this single VM's instance UUID before the job service registers
        // the workflow.
        List<String> vmUuidList = new ArrayList<String>();
        vmUuidList.add(vmInstanceUuid);

        getProgress().setTargetVmIds(vmUuidList);
        JobService.getInstance().registerWorkflowProgress(this);

        logger.info("workflow " + id + " created");
    }

    /**
     * Marks the job RUNNING on every call, then branches on wfState. The last step sets the final
     * job state and result, and returns null.
     */
    @Override
    public Task next(Task current) {
        logDebug("current state:" + state + ", task outcome:" + current.getOutcome());
        setJobState(JobState.RUNNING);

        if (State.CREATE_HYPERV_SNAPSHOT == wfState) {
            WorkflowHelper.getCrashpointManager().debugPoint(HyperVCreateDeleteSnapshotTask.AFTER_DELAY_POINT);

            // A failed create ends the job through handleTaskFailed without a delete step.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                handleTaskFailed(
                        current.getOutcome(),
                        current.getLastKnownException(),
                        "Creating Hyper-V snapshot operation has failed");
                return null;
            }

            wfState = State.RELOCATE_VM;

            return new RelocateVmStartTask();
        } else if (State.RELOCATE_VM == wfState) {
            // A failed relocate start goes straight to deleting the snapshot, carrying the failed
            // task's exception forward so the final step can see the failure.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                final HyperVCreateDeleteSnapshotTask nextTask = new HyperVCreateDeleteSnapshotTask(false);

                nextTask.setLastKnownException(current.getLastKnownException());
                setJobState(JobState.FAILED);

                wfState = State.DELETE_HYPERV_SNAPSHOT;

                return nextTask;
            }

            wfState = State.CHECK_PROGRESS;

            return new RelocateVmCheckStatusTask();
        } else if (State.CHECK_PROGRESS == wfState) {
            // The snapshot is deleted after the status check whatever its outcome; only a failed
            // check copies its exception and marks the job failed.
            final HyperVCreateDeleteSnapshotTask nextTask = new HyperVCreateDeleteSnapshotTask(false);

            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                nextTask.setLastKnownException(current.getLastKnownException());
                setJobState(JobState.FAILED);
            }

            wfState = State.DELETE_HYPERV_SNAPSHOT;

            return nextTask;
        } else if (State.DELETE_HYPERV_SNAPSHOT == wfState) {
            // With cancellation, a job not already FAILED ends CANCELLED with an error result.
            // Otherwise success needs a job not FAILED and no exception on the delete task, which
            // includes any exception copied from an earlier failure. Every other case ends FAILED.
            if (isCancelled()) {
                if (jobState != JobState.FAILED) {
                    setJobState(JobState.CANCELLED);
                    updateTaskStatus(current, "Task has been cancelled");
                    result = WorkflowResult.createError("", "Task has been cancelled");
                }
            } else if (jobState != JobState.FAILED && current.getLastKnownException() == null) {
                result = WorkflowResult.createGenericOkInstance(vmInstanceUuid);
                setJobState(JobState.SUCCESS);
                updateTaskStatus(current, "Operation completed successful");
                Log.log(Log.Message.RELOCATE_VM_OK, getVmName(), getVmInstanceUuid(), getDestination());
            } else {
                setJobState(JobState.FAILED);
                updateTaskStatus(current, null);
            }
        }

        return null;
    }

    public State getWfState() {
        return wfState;
    }

    /**
     * next() branches on whatever value is set here, so setting it changes which step the next
     * completed task is handled as.
     */
    public void setWfState(State wfState) {
        this.wfState = wfState;
    }
}
