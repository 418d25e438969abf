/*
 * Base class for one workflow step. exec() counts the try, runs the subclass's execImpl(), then
 * normalises the outcome that BaseWorkflow reads. A RETRY beyond the try limit, and any outcome
 * other than FINISHED_OK or CONTINUE, becomes FINISHED_FAILED unless the workflow is cancelled; a
 * CONTINUE gives the try back. The handleFailure helpers record the status, mark the task failed
 * and throw a TaskException. isSystemRestarted reads, and can clear, a flag in the workflow's data
 * map.
 */
package com.pelvemex.job.runtime;

import com.pelvemex.job.TaskException;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.PelvemexDebugLogger;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

// task - has a name and execution logic
public abstract class Task implements Serializable {
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("workflow");

	public static final int TASK_OVERHEAD = 128;
	/**
	 * With the default limit of 1, a first try returning RETRY gives tryCount 1 and stays RETRY;
	 * the second try gives tryCount 2, which is above 1, so it becomes FINISHED_FAILED: one retry
	 * is allowed.
	 */
	public static final int DEFAULT_TRY_LIMIT = 1;
	/**
	 * In milliseconds; BaseWorkflow adds it to the current time when it reschedules a retry, so
	 * 20000 is 20 seconds.
	 */
	public static final long DEFAULT_TRY_DELAY = 20000L;

	protected long createTime;
	protected TaskOutcome outcome;
	protected int tryLimit = DEFAULT_TRY_LIMIT;
	protected int tryCount;
	protected long tryDelay = DEFAULT_TRY_DELAY;

	// the task name for display purpose
	protected String name;
	
	// keep a reference to last try's exception
	protected Exception lastKnownException;

	public Task() {
		outcome = TaskOutcome.UNKNOWN;
		tryCount = 0;
		createTime = System.currentTimeMillis();
	}

	public TaskOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(TaskOutcome outcome) {
		this.outcome = outcome;
	}

	public int getTryLimit() {
		return tryLimit;
	}

	public void setTryLimit(int tryLimit) {
		this.tryLimit = tryLimit;
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setTryCount(int count) {
		tryCount = count;
	}

	public long getTryDelay() {
		return tryDelay;
	}

	public void setTryDelay(long tryDelay) {
		this.tryDelay = tryDelay;
	}


	public void exec(Workflow context) throws Exception {
		tryCount++; // count starts with zero

		logger.debug("starting task:" + getClass().getSimpleName() + " try:" + tryCount);
		// Reset on every try so an outcome left from an earlier try cannot carry over; if execImpl
		// sets none, the try counts as failed.
		outcome = TaskOutcome.UNKNOWN;
		try {
			execImpl(context);
		} catch (Exception ex) {
			// Only the first exception is kept, so a TaskException that handleFailure stored
			// before throwing is not replaced by the rethrown one.
			if (getLastKnownException() == null) {
				setLastKnownException(ex);
			}
			throw ex;
		} finally {
			logger.debug("task:" + getClass().getSimpleName() + " finished outcome:" + outcome);
			if (outcome == TaskOutcome.RETRY) {
				if (tryCount > tryLimit) {
					logger.debug("exceeded max retry");
					// When cancelled the outcome is left as it is, for example CANCELLED set by
					// workflowCancelled.
					if(!context.isCancelled()) {
						outcome = TaskOutcome.FINISHED_FAILED;
					}
				}
			} else if (outcome != TaskOutcome.FINISHED_OK && outcome != TaskOutcome.CONTINUE) {
				if(!context.isCancelled()) {
					outcome = TaskOutcome.FINISHED_FAILED;
				}
			}

			// BaseWorkflow runs a CONTINUE task again at once, so the decrement keeps those passes
			// from using up tries.
			if (outcome == TaskOutcome.CONTINUE) {
				tryCount--;
			}
		}
	}


	/**
	 * Override to return false and skip saving the workflow after this task; BaseWorkflow still
	 * saves it on completion or cancellation.
	 */
	public boolean persistRequired() {
		return true;
	}


	protected abstract void execImpl(Workflow context) throws Exception;

	public String getTaskName() {
		// Defaults lazily to the class's simple name when no display name was set.
		if(name == null) {
			name = this.getClass().getSimpleName();
		}
		return name;
	}	

	public void logInfo(Object obj, String workflowId, String message) {
		getLogger().info(obj.getClass().getSimpleName() + ", wf id: " + workflowId + ", " + message);
	}

	public void logDebug(Object obj, String workflowId, String message) {
		getLogger().debug(obj.getClass().getSimpleName() + ", wf id: " + workflowId + ", " + message);
	}

	public void logError(Object obj, String workflowId, String message) {
		getLogger().error(obj.getClass().getSimpleName() + ", wf id: " + workflowId + ", " + message);
	}

	public void handleFailure(Workflow w, Throwable ex) throws TaskException {
		// A blank message falls back to the exception's toString, so the status shows at least the
		// exception class.
		final String message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
		w.updateTaskStatus(this, message);
		outcome = TaskOutcome.FINISHED_FAILED;
		final TaskException taskException = new TaskException(message, ex);
		setLastKnownException(taskException);
		throw taskException;
	}

	public void handleFailure(Workflow w, String message) throws TaskException {
		w.updateTaskStatus(this, message);
		outcome = TaskOutcome.FINISHED_FAILED;
		final TaskException taskException = new TaskException(message);
		setLastKnownException(taskException);
		throw taskException;
	}

	public Logger getLogger() {
		return logger;
	}

	public Exception getLastKnownException() {
		return lastKnownException;
	}

	public void setLastKnownException(Exception lastKnownException) {
		this.lastKnownException = lastKnownException;
	}

	/**
	 * Returns the Boolean stored under key 219, or false when it is absent; with reset set, a true
	 * flag is cleared to false so later callers see false.
	 */
	public boolean isSystemRestarted(Workflow workflow, boolean reset) {
		boolean systemRestarted = false;

		// data map key 219 holds the system restarted / failover flag
		if (workflow.getDataMap().get(219) != null) {
			systemRestarted = (Boolean) workflow.getDataMap().get(219);
			if (systemRestarted) {
				logDebug(this, workflow.getId(), "System has restarted or failover");
				if (reset) {
					workflow.getDataMap().put(219, Boolean.FALSE);
				}
			}
		}
		return systemRestarted;
	}
	
	public void workflowCancelled(Workflow workflow) {
		String message = "Task has been cancelled";
		logger.debug(message);
		// Clears the last exception so no earlier error stays attached to the cancelled task.
		setLastKnownException(null);
		workflow.updateTaskStatus(this, message);
		// exec() keeps CANCELLED only while the workflow reports itself cancelled; otherwise it
		// becomes FINISHED_FAILED.
		outcome = TaskOutcome.CANCELLED;
	}
}
