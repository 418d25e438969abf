/*
 * Polls a hypervisor manager for the state of a VM relocation, or cancels that relocation when the
 * workflow has been cancelled. execImpl looks up the manager by the workflow's manager name. On
 * the cancel path it retries the hypervisor cancel a configured number of times. Otherwise it
 * fetches the relocation status and maps its state to a task outcome (FINISHED_OK, RETRY or
 * CANCELLED) or to a failure through the workflow's handleFailure. Errors while fetching status go
 * through checkRetryOrThrowError, which counts them in a field on this task and gives RETRY until
 * a configured limit is reached.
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
public class RelocateVmCheckStatusTask extends Task {

	/**
	 * Counts status-fetch errors seen by checkRetryOrThrowError; it is only ever incremented here,
	 * so it accumulates over every call on the same instance.
	 */
	protected int errorRetryCount = 0;

	/**
	 * Default Ctor
	 */
	public RelocateVmCheckStatusTask() {
		// Loads the inherited tryDelay from the progress retry delay setting; unlike the getAsInt
		// calls below, no default is passed here.
		this.tryDelay = Constants.getAsLong("pelvemex.workflow.relocatevm.progress.op.retry.delay.in.ms");
	}

	@Override
	protected void execImpl(Workflow context) throws Exception {
		final RelocateVmWorkflow workflow = (RelocateVmWorkflow) context;
		String message = getClass().getSimpleName() + " starts.";

		workflow.updateTaskStatus(this, message);
		logDebug(this, workflow.getId(), message);

		// tryLimit is reloaded from the workflow on every run, before the error, missing and
		// cancelled branches below may set it to zero.
		tryLimit = workflow.getCheckProgressRetryLimit();
		isSystemRestarted(workflow, true);
		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.relocatevm.RelocateVmCheckStatusTask.Before");

		VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getMangerByName(
				workflow.getManagerName());
		if (null == vmm) {
			String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
			String errorSummary = "Failed to find manager for  " + workflow.getManagerName();
			String errorDetail = Log.log(Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR, workflow.getVmName(),
					workflow.getVmInstanceUuid(), workflow.getDestination());
			workflow.handleFailure(this, errorId, errorSummary, errorDetail,
					TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
		}

		// Cancel path: up to retry attempts (default 3), sleeping delay ms (default 15000) after
		// each failed one; with the defaults, three failures add 45000 ms of sleep.
		if (workflow.isCancelled()) {
			int retry = Constants.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry", 3);
			int delay = Constants.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry.delay.in.ms", 15000);
			logger.debug("cancelling task: " + workflow.getHypervisorTaskId() + ", retry: " + retry + ", delay: "
					+ delay);

			boolean success = false;
			Exception lastException = null;

			// The loop stops at the first true result; a false result or a generic exception
			// sleeps and tries again, while credential and processing errors are reported through
			// handleFailure with their own error ids.
			for (int i = 0; i < retry; i++) {
				try {
					success = vmm.cancelRelocateVm(workflow.getHypervisorTaskId());
					if (success) {
						break;
					} else {
						logger.warn("Cancel op failed, retry in (ms) " + delay);
						Thread.sleep(delay);
					}
				} catch (VirtualMachineManager.InvalidCredentials ex) {
					String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
					message = ex.getMessage();
					String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(),
							workflow.getVmInstanceUuid(), workflow.getDestination(), message);
					workflow.handleFailure(this, errorId, message, errorDetail,
							TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
				} catch (VirtualMachineManager.ProcessingError ex) {
					String errorId = Log.Message.RELOCATE_VM_CANCEL_FAILED_VM_MIGRATED.getIdentifier();
					message = ex.getMessage();
					String errorDetail = Log.log(Log.Message.RELOCATE_VM_CANCEL_FAILED_VM_MIGRATED,
							workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination());
					workflow.handleFailure(this, errorId, message, errorDetail,
							TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
				} catch (Exception ex) {
					// catch Runtime and etc
					logger.warn("Cancel op failed with " + ex.toString() + "; retry in (ms) " + delay);
					logger.debug(Log.backtrace(ex));
					// Keeps the most recent generic exception so the final failure report can
					// carry it; it stays null if every attempt only returned false.
					lastException = ex;
					Thread.sleep(delay);
				}
			}

			if (!success) {
				String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
				String errorSummary = "Failed to cancel the hypervisor task, " + workflow.getHypervisorTaskId();
				String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(),
						workflow.getVmInstanceUuid(), workflow.getDestination(), errorSummary);
				workflow.handleFailure(this, errorId, errorSummary, errorDetail,
						TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, lastException);
			} else {
				logger.debug("Hypervisor task cancelled: " + workflow.getHypervisorTaskId());
			}

			// Both the success and failure branches end here, so the cancel path never goes on to
			// poll the relocation status.
			outcome = TaskOutcome.CANCELLED;
			return;
		}

		// Both exception types below are reported as INTERNAL_ERROR through
		// checkRetryOrThrowError, and then return so that the state mapping is skipped.
		VirtualMachineRelocateStatus opStatus = null;
		try {
			opStatus = vmm.getRelocateVmStatus(workflow.getVmPelvemexUuid(), workflow.getVmInstanceUuid(),
					workflow.getHypervisorTaskId());
		} catch (VirtualMachineManager.RefreshError ex) {
			String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
			// StringUtils.isBlank treats null, empty and whitespace-only messages alike, so the
			// exception's toString is used as the summary in all three cases.
			String errorSummary = StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage();
			String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(),
					workflow.getVmInstanceUuid(), workflow.getDestination(), errorSummary);
			checkRetryOrThrowError(workflow, errorId, errorSummary, errorDetail,
					TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, ex);
			return;
		} catch (VirtualMachineOperationException ex) {
			String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
			String errorSummary = StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage();
			String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(),
					workflow.getVmInstanceUuid(), workflow.getDestination(), errorSummary);
			checkRetryOrThrowError(workflow, errorId, errorSummary, errorDetail,
					TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, ex);
			return;
		}

		// A null status is treated as a retryable error; the summary argument is passed as null,
		// so the "opStatus is null" text appears only in errorDetail.
		if (null == opStatus) {
			String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
			String errorSummary = "opStatus is null";
			String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(),
					workflow.getVmInstanceUuid(), workflow.getDestination(), errorSummary);
			checkRetryOrThrowError(workflow, errorId, null, errorDetail,
					TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
			return;
		}

		// Stays 0 for every state except success and the in-flight states, so the progress log
		// below shows 0 for error, missing and cancelled.
		float percentCompleted = 0;
		if (VirtualMachineRelocateStatus.TaskState.success == opStatus.getState()) {
			workflow.setPercentCompleted(100f);
			percentCompleted = 100f;
			message = getClass().getSimpleName() + " has completed successfully.";
			outcome = TaskOutcome.FINISHED_OK;
		} else if ((VirtualMachineRelocateStatus.TaskState.queued == opStatus.getState())
				|| (VirtualMachineRelocateStatus.TaskState.running == opStatus.getState())
				|| (VirtualMachineRelocateStatus.TaskState.acknowledged == opStatus.getState())) {
			// Queued, running and acknowledged all count as in flight: the hypervisor's progress
			// is copied into the workflow, and the outcome is RETRY.
			percentCompleted = opStatus.getProgress();
			workflow.setPercentCompleted(percentCompleted);
			logger.debug("percentCompleted: " + percentCompleted);
			workflow.setPercentCompleted(percentCompleted);
			message = getClass().getSimpleName() + " is in progress.";
			outcome = TaskOutcome.RETRY;
		} else if (VirtualMachineRelocateStatus.TaskState.error == opStatus.getState()) {
			// The hypervisor's error text, when present, replaces the generic message, so it
			// reaches both handleFailure and the task status.
			tryLimit = 0; // task reported error from hypervisor, no need to retry
			message = getClass().getSimpleName() + " has failed.";
			if (null != opStatus.getError()) {
				message = opStatus.getError();
			}
			String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
			String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(),
					workflow.getVmInstanceUuid(), workflow.getDestination(), message);
			workflow.handleFailure(this, errorId, message, errorDetail,
					TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
		} else if (VirtualMachineRelocateStatus.TaskState.missing == opStatus.getState()) {
			// Handled the same way as error: CONFIG_ERROR with the hypervisor's text preferred
			// over the generic message.
			tryLimit = 0; // task reported missing from hypervisor, no need to
			// retry
			message = getClass().getSimpleName() + " reported missing from hypervisor.";
			if (null != opStatus.getError()) {
				message = opStatus.getError();
			}
			String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
			String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(),
					workflow.getVmInstanceUuid(), workflow.getDestination(), message);
			workflow.handleFailure(this, errorId, message, errorDetail,
					TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
		} else if (VirtualMachineRelocateStatus.TaskState.cancelled == opStatus.getState()) {
			// A cancelled relocation is reported as a failure only if the hypervisor supplied
			// error text; in either case the task ends CANCELLED and the workflow itself is
			// cancelled.
			tryLimit = 0; // no job retry on cancelled
			if (null != opStatus.getError()) {
				String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
				String errorSummary = opStatus.getError();
				String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(),
						workflow.getVmInstanceUuid(), workflow.getDestination(), errorSummary);
				workflow.handleFailure(this, errorId, errorSummary, errorDetail,
						TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
			}
			// workflow cancelled by task
			message = getClass().getSimpleName() + " has been cancelled.";
			outcome = TaskOutcome.CANCELLED;
			workflow.cancel();
		} else {
			// This assertion fires only when assertions are enabled; otherwise outcome keeps
			// whatever value it had and flows into the logging below.
			assert false : "Unexpected state: " + opStatus.getState();
		}

		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.relocatevm.RelocateVmCheckStatusTask.After");

		// Records outcome and percentage for every state that reaches this point, for example
		// FINISHED_OK with 100 after success.
		Log.log(Log.Message.RELOCATE_VM_PROGRESS, workflow.getVmName(), workflow.getVmInstanceUuid(),
				workflow.getDestination(), outcome, percentCompleted);
		logInfo(this, workflow.getId(), message);
		workflow.updateTaskStatus(this, message);
	}

	/**
	 * Increments errorRetryCount and compares it with the cancel retry setting (default 3): the
	 * first two errors set RETRY and post the message as task status, and the third calls
	 * handleFailure with the given type and cause.
	 */
	protected void checkRetryOrThrowError(RelocateVmWorkflow workflow, String errorId, String message,
			String errorDetail, TaskExceptionWithExternalKey.Type errorType, Throwable t) throws Exception {
		errorRetryCount++;
		final int retry = Constants
				.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry", 3);
		if (errorRetryCount >= retry) {
			workflow.handleFailure(this, errorId, message, errorDetail, errorType, t);
		}
		else {
			workflow.updateTaskStatus(this, message);
			logger.debug(t);
			outcome = TaskOutcome.RETRY;
		}
	}

}
