/*
 * Runs a virtual machine relocation as a persisted two-step workflow: a start task, then a
 * status-check task, after which the job is marked successful. The constructor copies identifiers
 * from the VM, sizes the progress-check retry limit from configuration and the requested expiry,
 * persists the workflow and registers its progress with the job service. The engine calls next()
 * with the task that just ran, and the state field tells it which step that task was. A failed
 * task at either step ends the workflow through handleTaskFailed. handleFailure marks a given task
 * failed, records a RelocateVmTaskException on it and then throws it.
 */
package com.pelvemex.job.relocate;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.JobService;
import com.pelvemex.job.RelocateVmTaskException;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.RestrictedWorkflow;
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

import org.apache.commons.lang.StringUtils;

@XStreamAlias("RelocateVmWorkflow")
public class RelocateVmWorkflow extends RestrictedWorkflow {

	protected static final long serialVersionUID = 1L;

	/**
	 * START covers the run of the start task, CHECK_PROGRESS the run of the status task; next()
	 * reads it to know which task just finished.
	 */
	public static enum State {
		START,
		CHECK_PROGRESS,
	}

	protected State state;
	protected String vmPelvemexUuid;
	protected String vmInstanceUuid;
	protected String vmName;
	protected String destination;
	protected String managerName;
	protected Boolean isRestarted;
	protected String hypervisorTaskId;
	protected float percentCompleted;
	/**
	 * Number of progress checks allowed, from configuration, raised in the constructor when the
	 * requested expiry needs more.
	 */
	protected int checkProgressRetryLimit;
	protected int errorRetryLimit;


	public RelocateVmWorkflow() {
	}

	public RelocateVmWorkflow(VirtualMachine vm, String destination, int expireInSeconds) {
		setVmPelvemexUuid(vm.getPelvemexUuid());
		setVmInstanceUuid(vm.uuid());
		// The instance uuid also goes into the inherited target VM id list, besides the dedicated
		// field.
		getTargetVmIds().add(vm.uuid());
		setVmName(vm.name());
		setManagerName(vm.getManagerName());
		setDestination(destination);

		checkProgressRetryLimit = Constants.getAsInt("pelvemex.workflow.relocatevm.progress.op.retry.limit");

		// client could specify the timeout in seconds
		errorRetryLimit = Constants.getAsInt("pelvemex.workflow.relocatevm.vc.op.retry.limit");
		int defaultRetryDelay = Constants.getAsInt("pelvemex.workflow.relocatevm.progress.op.retry.delay.in.ms");
		int totalDefaultDelay = checkProgressRetryLimit * defaultRetryDelay;
		// Worked example: with a configured limit of 10 and a delay of 1000 ms the default span is
		// 10000 ms; an expiry of 30 s gives 30000 > 10000, so the limit becomes 30000 / 1000 = 30.
		// A shorter expiry never lowers the configured limit, and the integer division drops any
		// remainder.
		if (expireInSeconds * 1000 > totalDefaultDelay) {
			checkProgressRetryLimit = expireInSeconds * 1000 / defaultRetryDelay;
		}
		logger.debug("delay: " + defaultRetryDelay + ", limit: " + checkProgressRetryLimit);

		this.id = "RelocateVmWorkflow@" + UUID.randomUUID().toString();
		this.jobType = JobType.RELOCATE_VM;
		this.jobState = JobState.QUEUED;
		// A missing entry counts as not restarted.
		isRestarted = (Boolean) dataMap.get(802);
		if ( isRestarted == null ) {
			isRestarted = false;
		}
		this.current = new RelocateVmStartTask();
		this.state = State.START;
		// The random id above is replaced by the id of the persisted record.
		Updatable u = persist();

		// Upon successful creation of workflow, register it with the job service.
		this.setId(u.getId());
		List<String> vmUuidList = new ArrayList<>();
		vmUuidList.add(vmInstanceUuid);
		getProgress().setTargetVmIds(vmUuidList);
		// Registration comes after the persisted id and the target list are set, so the registered
		// workflow already carries both.
		JobService.getInstance().registerWorkflowProgress(this);

		logger.info("workflow " + id + " created");
	}

	@Override
	public Task next(Task current) {
		logDebug("current state:" + state + ", task outcome:" + current.getOutcome());
		// Each call marks the job RUNNING first; the branches below may then move it on to success
		// or leave failure to handleTaskFailed.
		setJobState(JobState.RUNNING);

		if (State.START == state) {
			if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
				handleTaskFailed(current.getOutcome(), current.getLastKnownException(), "failed to initial the storage vmotion task");
				return null;
			}

			// The state changes before the status task is returned, so the next call reads that
			// task's outcome as the result of the progress check.
			this.setState(RelocateVmWorkflow.State.CHECK_PROGRESS);
			return new RelocateVmCheckStatusTask();
		} else if (State.CHECK_PROGRESS == state) {
			if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
				handleTaskFailed(current.getOutcome(), current.getLastKnownException(), "operation has failed");
				return null;
			}

			result = WorkflowResult.createGenericOkInstance(vmInstanceUuid);
			setJobState(JobState.SUCCESS);
			this.updateTaskStatus(current, "Operation completed successful");
			Log.log(Log.Message.RELOCATE_VM_OK,
					getVmName(),
					getVmInstanceUuid(),
					getDestination());
		}
		// Returning null means no further task follows. Success, failure and a state that matches
		// neither branch, such as null, all end up here.
		return null;
	}

	public String getVmPelvemexUuid() {
		return vmPelvemexUuid;
	}

	public void setVmPelvemexUuid(String vmPelvemexUuid) {
		this.vmPelvemexUuid = vmPelvemexUuid;
	}

	public String getVmInstanceUuid() {
		return vmInstanceUuid;
	}

	public void setVmInstanceUuid(String vmInstanceUuid) {
		this.vmInstanceUuid = vmInstanceUuid;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getManagerName() {
		return managerName;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getHypervisorTaskId() {
		return hypervisorTaskId;
	}

	public void setHypervisorTaskId(String hypervisorTaskId) {
		this.hypervisorTaskId = hypervisorTaskId;
	}

	public float getPercentCompleted() {
		return percentCompleted;
	}

	public void setPercentCompleted(float percentCompleted) {
		this.percentCompleted = percentCompleted;
		// Besides keeping the value, this forwards it to the inherited progress reporting.
		updateProgressPercent(percentCompleted);
	}

	public int getCheckProgressRetryLimit() {
		return checkProgressRetryLimit;
	}

	public void setCheckProgressRetryLimit(int checkProgressRetryLimit) {
		this.checkProgressRetryLimit = checkProgressRetryLimit;
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public boolean resubmitNowAfterRestart() {
		return true;
	}

	public void handleFailure(Task task,
			String errorId,
			String errorSummary,
			String errorDetail,
			TaskExceptionWithExternalKey.Type type,
			Throwable t) throws TaskException {
		// The throwable's message wins over the summary when it is not blank; otherwise its
		// toString() is used, and the summary is used only when there is no throwable.
		String message = errorSummary;
		if (t != null) {
			message = StringUtils.isNotBlank(t.getMessage()) ? t.getMessage() : t.toString();
		}

		task.setOutcome(TaskOutcome.FINISHED_FAILED);
		// transition to fail state
		RelocateVmTaskException ba = new RelocateVmTaskException(errorId, message, errorDetail, type, t);
		// The exception is stored on the task before it is thrown, so the stored exception and the
		// task status both carry the same message.
		task.setLastKnownException(ba);
		this.updateTaskStatus(task, message);

		logger.debug(ba);
		// This method never returns normally; callers always leave through this exception.
		throw ba;
	}

	public int getErrorRetryLimit() {
		return errorRetryLimit;
	}
}
