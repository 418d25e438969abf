/*
 * Polls a hypervisor relocate task on behalf of the relocate workflow, one status check per run.
 * Each run resolves the VM manager by the workflow's manager name. If the workflow is cancelled,
 * the run tries to cancel the hypervisor task with bounded retries and ends with CANCELLED.
 * Otherwise it fetches the task status and maps its state to an outcome: success gives FINISHED_OK
 * at 100 percent; queued, running or acknowledged give RETRY with the reported progress; error,
 * missing and cancelled end without retry. Failed or empty status lookups are counted in
 * errorRetryCount across runs, and the workflow fails once that count reaches the configured
 * limit.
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
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineRelocateStatus;

import org.apache.commons.lang.StringUtils;

@XStreamAlias("RelocateVmCheckStatusTask")
public class OffloadRelocateVmCheckStatus extends Task
{
    /**
     * Counts status lookups that threw or returned null across runs of this task instance.
     * checkRetryOrThrowError compares it with the configured retry count.
     */
    protected int errorRetryCount = 0;

    public OffloadRelocateVmCheckStatus()
    {
        // The inherited tryDelay is read from configuration once, at construction. tryLimit, by
        // contrast, is taken from the workflow on every run.
        tryDelay = Constants.getAsLong("pelvemex.workflow.relocatevm.progress.op.retry.delay.in.ms");
    }

    /**
     * @param context
     *            the workflow that this task has to execute within
     */
    @Override
    protected void execImpl(Workflow context)
            throws Exception
    {
        RelocateVmOffloadWorkflow workflow = (RelocateVmOffloadWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        // tryLimit is refreshed at the start of every run; the error, missing and cancelled
        // branches below set it to 0.
        tryLimit = workflow.getCheckProgressRetryLimit();

        // Debug crashpoint placed before any hypervisor call; it pairs with the "After" point near
        // the end of the method.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.relocatevm.RelocateVmCheckStatusTask.Before");

        // Get the manager
        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getMangerByName(workflow.getManagerName());

        // A missing manager is reported as RESOURCE_NOT_FOUND through handleFailure, with the
        // manager name in the summary.
        if (vmm == null) {
            String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
            String errorSummary = "Failed to find manager for " + " " + workflow.getManagerName();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination());
            workflow.handleFailure(this, errorId, errorSummary, errorDetail, TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
        }

        if (workflow.isCancelled()) {

            // Attempt count and sleep between attempts come from configuration, with 3 and 15000
            // given as defaults.
            int retry = Constants.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry", 3);
            int delay = Constants.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry.delay.in.ms", 15000);

            logger.debug("cancelling task: " + workflow.getHypervisorTaskId() + ", retry: " + retry + ", delay: " + delay);

            boolean success = false;
            Exception lastException = null;
            // With the defaults, a false result or a generic exception causes a 15000 ms sleep
            // before the next attempt, for at most 3 attempts. The sleep also follows the final
            // failed attempt, so all attempts failing costs about 45 s. Invalid credentials and
            // processing errors go straight to handleFailure without sleeping.
            for (int i = 0; i < retry; i++) {

                try {
                    success = vmm.cancelRelocateVm(workflow.getHypervisorTaskId());
                    if (success == true) {
                        break;
                    } else {
                        logger.warn("Cancel op failed, retry in (ms) " + delay);
                        Thread.sleep(delay);
                    }
                } catch (VirtualMachineManager.InvalidCredentials ex) {
                    // Fail without retry
                    String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
                    message = ex.getMessage();
                    String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(),
                            workflow.getDestination(), message);
                    workflow.handleFailure(this, errorId, message, errorDetail, TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
                } catch (VirtualMachineManager.ProcessingError ex) {
                    // Fail the workflow without retry
                    String errorId = Log.Message.RELOCATE_VM_CANCEL_FAILED_VM_MIGRATED.getIdentifier();
                    message = ex.getMessage();
                    String errorDetail = Log.log(Log.Message.RELOCATE_VM_CANCEL_FAILED_VM_MIGRATED, workflow.getVmName(),
                            workflow.getVmInstanceUuid(), workflow.getDestination());
                    workflow.handleFailure(this, errorId, message, errorDetail, TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
                } catch (Exception ex) {
                    logger.warn("Cancel op failed with " + ex.toString() + "; retry in (ms) " + delay);
                    logger.debug(Log.backtrace(ex));
                    // Only the most recent generic exception is kept, and it becomes the cause
                    // passed to handleFailure if every attempt fails.
                    lastException = ex;

                    Thread.sleep(delay);
                }
            }

            if (!success) {
                // Fail the workflow after all cancel attempts failed
                String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
                String errorSummary = "Failed to cancel the hypervisor task, " + workflow.getHypervisorTaskId();
                String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(), workflow.getVmInstanceUuid(),
                        workflow.getDestination(), errorSummary);
                workflow.handleFailure(this, errorId, errorSummary, errorDetail, TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, lastException);
            } else {
                logger.debug("Hypervisor task cancelled: " + workflow.getHypervisorTaskId());
            }

            // CANCELLED is assigned after the cancel attempts whether or not they succeeded, and
            // the method returns without polling status.
            outcome = TaskOutcome.CANCELLED;
            return;
        }

        VirtualMachineRelocateStatus opStatus = null;
        try {
            opStatus = vmm.getRelocateVmStatus(workflow.getVmPelvemexUuid(), workflow.getVmInstanceUuid(), workflow.getHypervisorTaskId());
        } catch (VirtualMachineManager.RefreshError ex) {
            // Retryable: Wait for next run
            String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
            // If the exception message is blank, the exception's toString is used as the summary
            // so it is not empty.
            String errorSummary = StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination(), errorSummary);
            // Returning right after the helper skips the state mapping; the helper either sets
            // RETRY or hands the error to handleFailure.
            checkRetryOrThrowError(workflow, errorId, errorSummary, errorDetail, TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, ex);
            return;
        } catch (VirtualMachineOperationException ex) {
            // Retryable: Wait for next run
            String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
            String errorSummary = StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination(), errorSummary);
            checkRetryOrThrowError(workflow, errorId, errorSummary, errorDetail, TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, ex);
            return;
        }

        // A null status is treated like a failed lookup and counts toward errorRetryCount. It
        // passes a null summary, so the task status update on a retry carries no text.
        if (opStatus == null) {
            // Retryable
            String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
            String errorSummary = "opStatus is null";
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination(), errorSummary);
            checkRetryOrThrowError(workflow, errorId, null, errorDetail, TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
            return;
        }
        // Stays 0 for the error, missing and cancelled branches, and that value is what the
        // progress log below records for them.
        float percentCompleted = 0.0f;
        if (VirtualMachineRelocateStatus.TaskState.success == opStatus.getState()) {
            workflow.setPercentCompleted(100f);
            percentCompleted = 100f;
            message = getClass().getSimpleName() + " has completed successfully.";
            outcome = TaskOutcome.FINISHED_OK;
        } else if (VirtualMachineRelocateStatus.TaskState.queued == opStatus.getState()
                || VirtualMachineRelocateStatus.TaskState.running == opStatus.getState()
                || VirtualMachineRelocateStatus.TaskState.acknowledged == opStatus.getState()) {
            // Progress is taken as reported by the hypervisor for queued, running and acknowledged
            // states. The RETRY outcome leaves the task to poll again on a later run.
            percentCompleted = opStatus.getProgress();
            workflow.setPercentCompleted(percentCompleted);
            logger.debug("percentCompleted: " + percentCompleted);
            workflow.setPercentCompleted(percentCompleted);
            message = getClass().getSimpleName() + " is in progress.";
            outcome = TaskOutcome.RETRY;
        } else if (VirtualMachineRelocateStatus.TaskState.error == opStatus.getState()) {
            // Fail without retry
            tryLimit = 0; // no retry

            // If the hypervisor supplied error text, it replaces this generic message and becomes
            // the failure summary.
            message = getClass().getSimpleName() + " has failed.";
            if (opStatus.getError() != null) {
                message = opStatus.getError();
            }
            String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination(), message);
            workflow.handleFailure(this, errorId, message, errorDetail, TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
        } else if (VirtualMachineRelocateStatus.TaskState.missing == opStatus.getState()) {
            // Fail without retry
            tryLimit = 0; // no retry
            // As in the error branch, hypervisor error text replaces the generic message when
            // present.
            message = getClass().getSimpleName() + " reported missing from hypervisor.";
            if (opStatus.getError() != null) {
                message = opStatus.getError();
            }
            String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination(), message);
            workflow.handleFailure(this, errorId, message, errorDetail, TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
        } else if (VirtualMachineRelocateStatus.TaskState.cancelled == opStatus.getState()) {
            // Fail without retry
            tryLimit = 0; // no retry

            // A cancelled hypervisor task is reported as a failure only when it carries error
            // text. The outcome is CANCELLED in both cases, and the workflow is then cancelled as
            // a whole.
            if (opStatus.getError() != null) {
                String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
                String errorSummary = opStatus.getError();
                String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(),
                        workflow.getDestination(), errorSummary);
                workflow.handleFailure(this, errorId, errorSummary, errorDetail, TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
            }
            message = getClass().getSimpleName() + " has been cancelled.";
            outcome = TaskOutcome.CANCELLED;

            // cancel the workflow
            workflow.cancel();
        } else {
            assert false : "Unexpected state: " + opStatus.getState();
        }

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.relocatevm.RelocateVmCheckStatusTask.After");

        // Every branch that reaches this point logs the same progress record, with its outcome and
        // percentage.
        Log.log(Log.Message.RELOCATE_VM_PROGRESS, workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination(), outcome,
                percentCompleted);

        logInfo(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);

    }

    /**
     * Counts one more failed lookup and compares the total with the cancel-retry key, default 3.
     * With the default, the first and second failures set RETRY and update the task status, and
     * the third goes to handleFailure with the given cause.
     */
    protected void checkRetryOrThrowError(RelocateVmOffloadWorkflow workflow, String errorId, String message, String errorDetail,
            TaskExceptionWithExternalKey.Type errorType, Throwable t)
            throws Exception
    {
        errorRetryCount++;
        int retry = Constants.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry", 3);
        if (errorRetryCount >= retry) {
            workflow.handleFailure(this, errorId, message, errorDetail, errorType, t);
        } else {
            workflow.updateTaskStatus(this, message);
            // t is null when called for a null status, so this debug line then logs null.
            logger.debug(t);
            outcome = TaskOutcome.RETRY;
        }
    }

}
