/*
 * Deletes the hypervisor snapshot recorded on the relocation workflow, as a retrying task of a
 * RelocateVmOffloadWorkflow. execImpl returns early when no snapshot id or manager name is set,
 * looks up the manager by name, and deletes the single VM/snapshot pair. A missing manager or a
 * delete error is retried through the RETRY outcome until tryCount exceeds tryLimit. The final
 * outcome, on success or once retries run out, comes from setOutcome, which combines the
 * cancellation flag, the job state and the last recorded exception.
 */
package com.pelvemex.job.relocate;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The XStream alias fixes the serialized element name for this task.
 */
@XStreamAlias("OffloadDeleteHypervisorSnapshot")
public class OffloadDeleteHypervisorSnapshot extends Task {
    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Debug crashpoint hit only on the first try of execImpl.
     */
    public static final String BEFORE_DELAY_POINT = "com.pelvemex.job.relocate.OffloadDeleteHypervisorSnapshot.before.delaypoint";


    /**
     * The retry count and delay come from the hypervisor-snapshot-deletion settings; a delete
     * error later replaces tryDelay with the timeout-error delay.
     */
    public OffloadDeleteHypervisorSnapshot() {
        super();
        tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_count");
        tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.del_hyp_snapshot.retry_delay_timeout");
    }

    /**
     * Finishes the task based on workflow state rather than on this task's own result. When
     * cancelled, the outcome is always FINISHED_FAILED, and failure is reported here only if no
     * one has reported it yet. When not cancelled, the task succeeds only if the job has not
     * FAILED and no exception is recorded.
     */
    protected void setOutcome(RelocateVmOffloadWorkflow workflow) throws TaskException {
        logger.debug("Current job state is " + workflow.getJobState());
        if (workflow.isCancelled()) {
            // If the JobState is cancelled then someone already handled
            // failure, else we handle failure just like the outcome of the
            // deleteSnapshot task.
            if (workflow.getJobState() != JobState.CANCELLED) {
                // If Workflow handleFailure is already called i.e if last task
                // exception
                // is not null then dont call handleFailure as it will throw
                // exception and
                // outcome will not be finished failed and wf task will not be
                // un-scheduled.
                if (getLastKnownException() == null) {
                    workflow.updateTaskStatus(this, "Task has been cancelled");
                    String errorId = Log.Message.RELOCATE_VM_CANCEL_FAILED_VM_MIGRATED.getIdentifier();
                    String errorDetail = Log.log(Log.Message.RELOCATE_VM_CANCEL_FAILED_VM_MIGRATED,
                            workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination());
                    workflow.handleFailure(this, errorId, errorDetail, errorDetail,
                            TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
                }
            }
            this.outcome = TaskOutcome.FINISHED_FAILED;
        } else {
            // Both conditions must hold, so an exception recorded earlier, for example by a
            // missing manager, turns a later successful delete into FINISHED_FAILED.
            if ((workflow.getJobState() != JobState.FAILED) && (getLastKnownException() == null)) {
                this.outcome = TaskOutcome.FINISHED_OK;
            } else {
                this.outcome = TaskOutcome.FINISHED_FAILED;
            }
        }
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {

        if (super.getTryCount() == 1) {
            // Only hit the delay point on the first try.
            WorkflowHelper.getCrashpointManager().debugPoint(BEFORE_DELAY_POINT);
        }

        RelocateVmOffloadWorkflow workflow = (RelocateVmOffloadWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        String uuid = workflow.getVmInstanceUuid();
        String snapId = workflow.getVmwareSnaphotId();

        // With no snapshot id there is nothing to delete, but setOutcome still runs, so a
        // cancelled or failed workflow still ends FINISHED_FAILED.
        if (StringUtils.isBlank(snapId)) {
            logger.debug("snapshot id is null, nothing to do");
            setOutcome(workflow);
            return;
        }

        // Unlike the blank-snapshot-id case, a blank manager name returns FINISHED_OK directly,
        // without looking at cancellation or job state.
        if (StringUtils.isBlank(workflow.getManagerName())) {
            logger.debug("Hypervisor mananger is null.");
            this.outcome = TaskOutcome.FINISHED_OK;
            return;
        }

        VirtualMachineManager vmm = workflow.getHypervisorMultiplexor().getMangerByName(workflow.getManagerName());

        // handleFailure runs only when no exception is recorded yet, and it throws. With one
        // recorded, a missing manager is retried until tryCount exceeds tryLimit.
        if (vmm == null) {
            String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
            String errorSummary = "Failed to find manager for  " + workflow.getManagerName();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination());
            if (getLastKnownException() == null) {
                workflow.handleFailure(this, errorId, errorSummary, errorDetail,
                        TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
            }
            if (this.tryCount > tryLimit) {
                Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT, workflow.getVmName(),
                        getClass().getSimpleName(), tryCount, tryLimit);
                // Set Workflow's outcome.
                setOutcome(workflow);
            } else {
                this.outcome = TaskOutcome.RETRY;
            }
            return;
        }

        String vmName = workflow.getVmName();

        // One-element arrays pair the VM with its snapshot, so errors[0] is the result for this
        // pair.
        String[] ids = { uuid };
        String[] snapIds = { snapId };
        context.updateTaskStatus(this, "vcenter starts: delete snapshot");
        Throwable[] errors = vmm.deleteSnapshots(ids, snapIds);
        context.updateTaskStatus(this, "vcenter ends: delete snapshot");
        // A null error array and a null first entry both count as success and go straight to
        // setOutcome.
        if ((errors != null) && (errors[0] != null)) {
            // A NoPermission error also logs the missing privilege, and is then retried like any
            // other error.
            if (errors[0] instanceof NoPermission) {
                NoPermission noPermissionError = (NoPermission) errors[0];
                VCenterNoPermissionHelper.logNoPermissionError("remove VM-Consistent snapshot",
                        noPermissionError.privilegeId);
            }

            // With tryLimit 3, tries 1 to 3 retry; try 4 logs the error class and the limit, then
            // lets setOutcome decide.
            if (tryCount > tryLimit) {
                // prepare a reason message
                String reasonMessage = errors[0].getClass().getSimpleName();

                Log.log(Log.Message.WF_DEL_HYPERVISOR_SS_FAILED_FOR_VM_CONSISTENT_CLONE_WORKFLOW, vmName, reasonMessage);
                logger.error("error deleting hypervisor snapshot for vm:" + vmName + ":" + Log.backtrace(errors[0]));
                Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT, vmName, getClass().getSimpleName(), tryCount, tryLimit);
                // Set Workflow's outcome.
                setOutcome(workflow);
            } else {
                // The delay before the next try is replaced on this instance by the timeout-error
                // setting, so it no longer uses the constructor's value.
                tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
                logger.debug("Will retry DeleteHypervisorSnapshot task for VM: " + vmName);
                Log.log(Log.Message.WF_TASK_RETRY, vmName, getClass().getSimpleName(), tryCount, tryLimit);
                this.outcome = TaskOutcome.RETRY;
            }
        } else {
            // Set Workflow's outcome.
            setOutcome(workflow);
        }
    }
}
