/*
 * Starts the hypervisor relocation of one VM for a RelocateVmWorkflow and stores the hypervisor's
 * task id on that workflow. Retry count and delay come from configuration in the constructor.
 * execImpl checks for cancellation, looks the VM up by instance uuid, calls relocate with the
 * workflow's destination, and maps each kind of failure to a TaskExceptionWithExternalKey type
 * through workflow.handleFailure. The outcome it sets is what RelocateVmOffloadWorkflow.next()
 * checks in its RELOCATE_VM branch.
 */
package com.pelvemex.job.relocate;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationConfigException;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import org.apache.commons.lang.StringUtils;

/**
 * A task to relocate a VM.
 *
 */
@XStreamAlias("RelocateVmStartTask")
public class RelocateVmStartTask extends Task {
    /**
     * These names match the crashpoints that RelocateVmOffloadWorkflow.next() hits before creating
     * this task and after it returns.
     */
    public static final String BEFORE_DELAY_POINT = "com.pelvemex.job.relocate.RelocateVmStartTask.before.delaypoint";
    public static final String AFTER_DELAY_POINT = "com.pelvemex.job.relocate.RelocateVmStartTask.after.delaypoint";

    public RelocateVmStartTask() {
        super();
        // Uses the same retry-limit property as the workflow's errorRetryLimit.
        this.tryLimit =
            Constants.getAsInt("pelvemex.workflow.relocatevm.vc.op.retry.limit");
        this.tryDelay =
            Constants.getAsLong("pelvemex.workflow.relocatevm.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // The cast accepts any RelocateVmWorkflow, including the offload subclass.
        RelocateVmWorkflow workflow = (RelocateVmWorkflow) context;

        String message = this.getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        // Active check for task cancellation.
        if (workflow.isCancelled()) {
            message = "Task has been cancelled";
            logger.debug(message);
            this.setLastKnownException(null);
            workflow.updateTaskStatus(this, message);
            this.outcome = TaskOutcome.CANCELLED;
            return;
        }

        // The system may have been restarted while this task was running.
        isSystemRestarted(workflow, true);

        CrashpointManagerImpl.getInstance().debugPoint(
            "com.pelvemex.job.relocatevm.RelocateVmStartTask.Before");

        // The VM is resolved fresh by instance uuid for each execution; a null result is reported
        // as RESOURCE_NOT_FOUND.
        VirtualMachine vm =
            WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(
                workflow.getVmInstanceUuid());

        if (vm == null) {
            String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
            String errorSummary = "Failed to find VM with instanceUuid " + workflow.getVmInstanceUuid();
            String errorDetail =
                Log.log(
                        Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination());

            workflow.handleFailure(
                this, errorId, errorSummary, errorDetail,
                TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
        }

        logger.debug(vm.name() + ", " + vm.uuid() + ", " + vm.getPelvemexUuid() + ", "
                + vm.getManagerName());

        String taskId = null;
        // Refresh and configuration errors map to CONFIG_ERROR, while other VM operation errors
        // map to INTERNAL_ERROR; both pass the exception as the cause.
        try {
            taskId = vm.relocate(workflow.getDestination());
        } catch (VirtualMachineManager.RefreshError | VirtualMachineOperationConfigException e) {
            // Configuration errors: e.g. VM is no longer active, destination doesn't exist, etc.
            String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
            // Falls back to toString() when the message is null, empty or whitespace, so the
            // summary is never blank.
            String errorSummary = StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
            String errorDetail =
                Log.log(
                        Log.Message.RELOCATE_VM_CONFIG_ERROR,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination(),
                    errorSummary);

            workflow.handleFailure(
                this, errorId, null, errorDetail,
                TaskExceptionWithExternalKey.Type.CONFIG_ERROR, e);
        } catch (VirtualMachineOperationException e) {
            // Another exception is generated by the VIM API.
            String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
            String errorSummary = StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
            String errorDetail =
                Log.log(
                        Log.Message.RELOCATE_VM_FAILED,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination(),
                    errorSummary);

            workflow.handleFailure(
                this, errorId, null, errorDetail,
                TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, e);
        }

        // Treats a null, empty or whitespace-only id from relocate as a failure with no cause
        // exception.
        if (StringUtils.isBlank(taskId)) {
            String errorSummary = "No task ID returns from hypervisor";
            String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
            String errorDetail =
                Log.log(
                        Log.Message.RELOCATE_VM_FAILED,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination(),
                    errorSummary);

            workflow.handleFailure(
                this, errorId, null, errorDetail,
                TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
        }

        logger.debug("taskId: " + taskId);
        workflow.setHypervisorTaskId(taskId);

        CrashpointManagerImpl.getInstance().debugPoint(
            "com.pelvemex.job.relocatevm.RelocateVmStartTask.After");

        message = this.getClass().getSimpleName() + " completed.";
        logInfo(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);
        // FINISHED_OK moves the offload workflow from RELOCATE_VM to CHECK_RELOCATE_PROGRESS.
        this.outcome = TaskOutcome.FINISHED_OK;
    }
}
