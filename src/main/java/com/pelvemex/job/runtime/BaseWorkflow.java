/*
 * Drives a workflow by running its current task in a loop and letting each task's outcome choose
 * the next step: CONTINUE runs the same task again, RETRY saves the workflow and hands it back to
 * the job service with a delay, and any other outcome asks the subclass's next() for the following
 * task. When no task remains, the workflow is marked completed and deleted. It is saved then, when
 * the finished task asks for it, or when the workflow is cancelled. A save failure ends the loop
 * early. After the loop, a missing result is filled with an error and the result is published as a
 * high-priority event.
 */
package com.pelvemex.job.runtime;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.job.JobService;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.svg.persist.exception.FileNotFoundException;
import com.pelvemex.svg.persist.exception.WriteOnSyncReplSecondaryException;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide basic task driving utilities for workflows.
 */
public abstract class BaseWorkflow extends Workflow {
    /**
     * Returns the task that follows the given finished one, or null to end the workflow; an
     * exception thrown here fails the workflow.
     */
    public abstract Task next(Task task);


	@Override
	public void run() {
		logger.debug(getClass().getSimpleName() + " starting, wfId: " + id);
		Exception currentEx = null;
		while (current != null) {
			try {
				current.exec(this);
			} catch (final Throwable e) {
				logger.error("task execution exception:" + e.getClass() + ":" + e.getMessage() + ":" + Log.backtrace(e));
				result = new WorkflowResult(id, e, null);
				jobState = JobState.FAILED;
			} finally {
				// Progress is registered after every execution, whether or not the task threw.
				JobService.getInstance().registerWorkflowProgress(this);
				final TaskOutcome outcome = current.getOutcome();
				// Keeps the finished task, because next() may replace current or set it to null
				// before it is logged and checked for persistence.
				final Task previous = current;
				if (outcome == TaskOutcome.CONTINUE) {
					logger.debug("continue with the same task");
				} else if (outcome == TaskOutcome.RETRY) {
					logger.debug("retrying task " + current.getClass().getSimpleName());
					try {
						persistWorkflow();
					} catch(FileNotFoundException fnfe) {
						logger.error("Workflow : " + id + " failed at : " + this);
						currentEx = fnfe;
						//Break out of while loop
						break;
					} catch (WriteOnSyncReplSecondaryException w) {
						logger.error("Workflow : " + id + " failed at : " + this);
						currentEx = w;
						break;
					}
					// set time for next try
					JobService.getInstance().doWorkflow(this, System.currentTimeMillis() + current.getTryDelay());
					// Returning here, rather than breaking, skips the result handling and event at
					// the end, since the workflow has been rescheduled and has not finished.
					return;
				} else {
					// get next step
					try {
						current = next(current);
					} catch (Exception e) {
						logger.warn("Internal error in the workflow.next(): " + e.getMessage());
						logger.debug(Log.backtrace(e));
						jobState = JobState.FAILED;
						currentEx = e;
						result = new WorkflowResult(id, e, null);
						current = null;
					}
					// A null from next(), or a failing next(), ends the workflow: its data map is
					// cleared, it is marked deleted, and it is given an error result if none was
					// set.
					if (current == null) {
						completed();
						logger.debug("last task state:" + previous.getOutcome() + " wokflow finished");
						dataMap.clear();
						setDeleted((byte) 1);
						if (result == null) {
							logger.debug("nobody set the result for workflow " + id);
							logger.debug("nobody set the result!");
							result = WorkflowResult.createError(id, "result not set");
						}
					}
				}
				// Task's default persistRequired() is true, so by default the workflow is saved
				// after every step; a save failure breaks the loop and keeps the exception for
				// setResult.
				if (current == null || previous.persistRequired() || isCancelled()) {
					try {
						persistWorkflow();
					} catch(FileNotFoundException fnfe) {
						logger.error("Workflow : " + id + " failed at : " + this + " previous task : " + previous);
					    currentEx = fnfe;
					    break;
					} catch (WriteOnSyncReplSecondaryException w) {
						logger.error("Workflow : " + id + " failed at : " + this + " previous task : " + previous);
					    currentEx = w;
					    break;
					}
				}
			}
		}

		logger.debug(getClass().getSimpleName() + " wfId: " + getId()
				+ " has finished. Result: "
				+ ((getResult() == null) ? "" : getResult().toString()));
		
		// Takes effect only when no result exists, for example when the loop broke on a save
		// failure before any result was set.
		setResult(currentEx);
		
		// Broadcast workflow result
		Event event = new Event(EventType.WF_RESULT, result, EventPriority.HIGH);
		EventService.getInstance().publish(event);
	}

	/**
	 * An existing result is never replaced; otherwise the error message depends on the exception
	 * type, and a null or other exception gets the generic text.
	 */
	private void setResult(Exception ex) {
		if(result != null) {
			return;
		}
		String errMsg = "result not set";
		if(ex instanceof FileNotFoundException) {
			errMsg = Log.log(Log.Message.SYNC_REPL_WF_UNCONFIGURED, 
					jobType, this.getId());
		} else if (ex instanceof WriteOnSyncReplSecondaryException) {
			errMsg = Log.log(Log.Message.SYNC_REPL_WF_FAILOVER, 
			        jobType, this.getId());
		}
		result = WorkflowResult.createError(id, errMsg);
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("type=");
		buf.append(getClass().getSimpleName());
		buf.append(",id=");
		buf.append(getId());
		buf.append(",createdTime=");
		buf.append(createTime);
		buf.append(",ttl=");
		buf.append(ttl);
		buf.append(",task=");
		// Stays empty once the workflow has no current task.
		String currentTaskName = "";
		if(current != null) {
			currentTaskName = current.getClass().getSimpleName();
		}
		buf.append(currentTaskName);
		buf.append(",vmPelvemexUuids=[");
		List<String> pelvemexUuids = new ArrayList<String>();
		if(getTargetVmIds() != null) {
			// Each target id is mapped through UuidAssociation before it is listed.
			for (String uuid : getTargetVmIds()) {
				// Target VM ids are shown as their mapped Pelvemex uuids.
				String tUuid = UuidAssociation.getInstance().getPelvemexUuid(uuid);
				pelvemexUuids.add(tUuid);
			}
		}
		buf.append(Util.listToString(pelvemexUuids, "", 30));
		buf.append("]");
		return buf.toString();
	}
}
