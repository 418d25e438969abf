/*
 * Keeps the state of a job that runs as a sequence of tasks: a data map of attributes keyed by
 * integer, the current task, a result, the job type and state, and a transient JobProgress that
 * mirrors these for reporting. The constructor and readResolve both build progress from id, state
 * and type. completed, allTasksCompleted and setWorkflowProgress register the workflow with
 * JobService again after changing it. A task failure goes through handleTaskFailed, which stores
 * an error result and a terminal state and then copies any external-key error details into
 * progress. persist first writes through the sync-repl service and otherwise falls back to
 * PersistenceService.
 */
package com.pelvemex.job.runtime;

import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.job.JobService;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskError;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.svg.persist.exception.FileNotFoundException;
import com.pelvemex.svg.persist.exception.WriteOnSyncReplSecondaryException;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A workflow is a job that is composed of tasks
 */
public abstract class Workflow extends Updatable implements Runnable {

    private static final long serialVersionUID = 1L;

	/**
	 * Produces month-day and 24-hour time with milliseconds but no year, for example
	 * 03-07-14:05:09.123.
	 */
	public static SimpleDateFormat format = new SimpleDateFormat("MM-dd-HH:mm:ss.SSS");

	public static int IPC_RETRY_COUNT = 4;
	/**
	 * 12000 ms is 12 seconds; both fields are public and non-final, so other code can change them
	 * at runtime.
	 */
	public static long IPC_RETRY_DELAY_MS = 12000L;

	/**
	 * Maximum number of write attempts in persistWorkflow for failures other than the two
	 * sync-repl exceptions.
	 */
	public static final int PERSIST_RETRY = 3;
	protected static Logger logger = Logger.getLogger("workflow");

	protected static final long DEFAULT_TTL = 600000; // 10 minutes

	/**
	 * getContextAttribVal_boolean casts entries to Boolean, so a boolean attribute must be stored
	 * as a Boolean or that read throws ClassCastException.
	 */
	protected Map<Integer, Object> dataMap;
	protected WorkflowResult result;
	protected Task current;
	protected long ttl;

	// Not persisted
	protected transient JobProgress progress;

	protected JobType jobType = JobType.SNAPSHOT;
	protected JobState jobState = JobState.QUEUED; 
	/**
	 * Only cancel sets this flag, and nothing in this class clears it; allTasksCompleted and
	 * completed read it.
	 */
	private boolean isCancelled;

    /**
     * Filled by addWaitToCompleteWorkflow; the getter returns this same list, so callers can
     * change it.
     */
    protected List<String> waitingCompletionWorkflows = new ArrayList<>();

    protected List<String> targetVmIds = new ArrayList<>();

    protected String virtualMachineManagerName;
    
	/**
	 * The constructor calls this, so an override runs before the subclass's own field initialisers
	 * have run.
	 */
	protected JobProgress getJobProgressType() {
		return new JobProgress(id);
	}
	
	public Workflow() {
		dataMap = new HashMap<>();
		ttl = DEFAULT_TTL;
		progress = getJobProgressType();
		jobState = JobState.QUEUED;
		progress.setJobState(getJobState());
		progress.setJobType(getJobType());
		// The workflow is registered here, in the base constructor, before any subclass
		// constructor body has run.
		JobService.getInstance().registerWorkflowProgress(this);
	}

	public Task current() {
		return current;
	}

	public void setResult(WorkflowResult result) {
		this.result = result;
	}

	public WorkflowResult getResult() {
		return result;
	}

	/**
	 * Pairs the terminal state with a deleted flag of 1.
	 */
	public void setDeletedFailed() {
		setJobState(JobState.FAILED);
		setDeleted((byte) 1);
	}

	public void setDeletedCancelled() {
		setJobState(JobState.CANCELLED);
		setDeleted((byte) 1);
	}

	/**
	 * setJobState does not touch progress, so this copy must run before progress is read if it is
	 * to show the latest id, type and state.
	 */
	public void updateJobProgress() {
		progress.setWorkflowId(getId());
		progress.setJobType(getJobType());
		progress.setJobState(getJobState());
	}

	/**
	 * A null task gives a null exception, which updateTaskStatus treats as a non-error status.
	 */
	public void updateTaskStatus(Task task, String status) {
		Exception lastKnownException = null;
		if (task != null) {
			lastKnownException = task.getLastKnownException();
		}
		updateTaskStatus(lastKnownException, status);
	}

	/**
	 * With an external-key exception, progress gets one TaskError and that exception's summary as
	 * its status, and the passed status is ignored. With any other exception the passed status is
	 * kept. Both cases set the error flag. Without an exception, the errors are cleared and the
	 * flag is set to false.
	 */
	private void updateTaskStatus(Exception ex, String status) {
		updateJobProgress();
		if (ex != null) {
			if (ex instanceof TaskExceptionWithExternalKey) {
				TaskExceptionWithExternalKey externalKeyException = (TaskExceptionWithExternalKey) ex;
				TaskError taskError = new TaskError(externalKeyException.getErrorExternalKey(),
						externalKeyException.getErrorCode(), externalKeyException.getErrorSummary(),
						externalKeyException.getErrordetail());
				List<TaskError> taskErrors = new ArrayList<>();
				taskErrors.add(taskError);
				progress.setErrors(taskErrors);
				progress.setStatus(externalKeyException.getErrorSummary());
			} else {
				progress.setStatus(status);
			}
			progress.setProgressError(Boolean.TRUE);
		} else {
			progress.setErrors(null);
			progress.setStatus(status);
			progress.setProgressError(Boolean.FALSE);
		}
	}

	/**
	 * JobService is told again, so it sees the new progress object. The assert only runs when
	 * assertions are enabled.
	 */
	public void setWorkflowProgress(JobProgress progress) {
		assert progress != null : "progress object is invalid.";
		this.progress = progress;
		JobService.getInstance().registerWorkflowProgress(this);
	}

	public JobProgress getProgress() {
		updateJobProgress();
		return progress;
	}

    public String getVirtualMachineManagerName() {
        return virtualMachineManagerName;
    }

    public void setVirtualMachineManagerName(final String newName) {
        virtualMachineManagerName = newName;
    }

	/**
	 * Built from the current time in milliseconds, so two calls in the same millisecond return the
	 * same value.
	 */
	protected String genTransientId() {
		return long2String(System.currentTimeMillis());
	}

	/**
	 * A workflow can always run in parallel with others.
	 */
	public boolean canParallelize(Workflow wf) {
		return true;
	}

	public void addWaitToCompleteWorkflow(String wfId) {
		waitingCompletionWorkflows.add(wfId);
	}

	public List<String> getWaitingCompletionWorkflows() {
		return waitingCompletionWorkflows;
	}

	public Map<Integer, Object> getDataMap() {
		return dataMap;
	}

	public long getTtl() {
		return ttl;
	}

	/**
	 * Determine if the workflow should be loaded from database on startup.
	 */
	public boolean loadStaleWorkflows() {
		return false;
	}

	protected Updatable persistWorkflow() throws WriteOnSyncReplSecondaryException, FileNotFoundException {
        return persistWorkflow(true);
    }

    /**
     * The sync-repl workflow log is tried first, and PersistenceService writes only when that
     * returns null. The two sync-repl exceptions go to the caller at once, with no retry. Any
     * other Throwable is logged and the write is tried again, up to PERSIST_RETRY (3) times in
     * all.
     */
    protected Updatable persistWorkflow(final boolean verbose) throws WriteOnSyncReplSecondaryException, FileNotFoundException {
		Updatable res = null;

		for (int i = 0; i < PERSIST_RETRY; i++) {
			try {
				res = getSyncReplPersistanceService().writeInWorkFlowLogForSyncReplServiceGroup(this);
				if (res == null) {
					res = PersistenceService.getInstance().write(Workflow.class, this, verbose);
				}
				return res;
			} catch (WriteOnSyncReplSecondaryException w) {
				throw w;
			} catch (FileNotFoundException f) {
				throw f;
			} catch (Throwable e) {
				logger.error("persistent failure:" + e.getClass().getName() + ":" + e.getMessage() + ":"
						+ Log.backtrace(e));
				// On the last attempt (i == 2) a warning is logged as well.
				if (i == (PERSIST_RETRY - 1)) {
					logger.warn("no more persistece retry, we will not withstand crashing");
				}

			}
		}
		// Reached only after every attempt threw, so res is still null here.
		return res;
	}

    @Override
    public Updatable persist(final boolean verbose) {
        try {
            return persistWorkflow(verbose);
        } catch (FileNotFoundException e) {
            logger.error("Workflow : " + id + " failed at : " + this
                    + " potentially due to Sync Repl config deletion");
        } catch (WriteOnSyncReplSecondaryException w) {
            logger.error("Workflow : " + id + " failed at : " + this + " potentially due to  Sync Repl failover");
        } catch (Throwable th) {
            logger.error("persistent failure:" + th.getClass().getName() + ":" + th.getMessage() + ":"
                    + Log.backtrace(th));
        }
        return null;
	}
	
	@Override
	public Updatable persist() {
		return persist(true);
	}

    public SyncReplPersistanceService getSyncReplPersistanceService() {
        return SyncReplPersistanceService.getInstance();
    }

	public Workflow consolidate(List<Workflow> others) throws UnexpectedInternalException {
		return null;
	}

	public String consolidationKey() {
		return null;
	}

	// proper initialization after read from disk
	@SuppressWarnings("unused")
	private Object readResolve() {
		progress = new JobProgress(id);
		progress.setJobState(getJobState());
		progress.setJobType(getJobType());
		return this;
	}

	@Override
	public abstract String toString();

	/**
	 * Returns defaultValue when the key is missing or maps to null. A value that is not a Boolean
	 * throws ClassCastException.
	 */
	public boolean getContextAttribVal_boolean(int attribId, boolean defaultValue) {
		boolean result = defaultValue;
		Boolean bObj = (Boolean) dataMap.get(attribId);
		if (bObj != null) {
			result = bObj;
		}
		return result;
	}

	/**
	 * Missing attributes read as false.
	 */
	public boolean getContextAttribVal_boolean(int attribId) {
		return getContextAttribVal_boolean(attribId, false);
	}
	
	public boolean isCloneOperation() {
		return false;
	}

	/**
	 * The final state comes from result. A null result gives FAILED and trips the assert when
	 * assertions are on. A cancelled workflow keeps the state its cancellation task set. A result
	 * with no error gives SUCCESS, and any other result gives FAILED. The state is then copied to
	 * progress and the workflow is registered again.
	 */
	public void completed() {
		if (result == null) {
			logger.error("WorkflowResult object is null for wfId: " + getId());

			//This case should never occur. 
			// Nevertheless, let's handle this scenario
			jobState = JobState.FAILED;
			assert false : "WorkflowResult should not be null for wfId: " + getId();
		} else if (isCancelled()) {
			// jobState should be already set by the corresponding cancellation task, just assert it
			assert jobState != null : "jobState should be set by tasks for workflow cancellation";
		}
		else if (WorkflowResult.isEquivalentGenericOkInstance(result)) {
			jobState = JobState.SUCCESS;
		} else {
			jobState = JobState.FAILED;
		}
		progress.setJobState(jobState);
		JobService.getInstance().registerWorkflowProgress(this);
	}

    /**
     * Only SUCCESS, FAILED and CANCELLED count as finished; QUEUED and every other state do not.
     */
    public boolean isCompleted() {
        switch (getJobState()) {
            case SUCCESS:
            case FAILED:
            case CANCELLED:
                return true;

            default:
                return false;
        }
    }

	public void setJobType(final JobType type) {
		jobType = type;
	}

	public JobType getJobType() {
		return jobType;
	}
	
	/**
	 * progress is not updated here; it picks up the change on the next updateJobProgress or
	 * getProgress.
	 */
	public void setJobState(final JobState state) {
		jobState = state;
	}

	public JobState getJobState() {
		return jobState;
	}
	
	/**
	 * Sets only the flag. The state changes later, when allTasksCompleted or a cancellation task
	 * runs.
	 */
	public void cancel() {
		isCancelled = true;
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public boolean isCancelable() {
		return false;
	}

    /**
     * Returns the list itself, not a copy.
     */
    public List<String> getTargetVmIds() { return targetVmIds; }

    public HypervisorMultiplexor getHypervisorMultiplexor() { return HypervisorMultiplexor.getInstance(); }

    public SnapshotManager getSnapshotManager() { return SnapshotManager.getInstance(); }

    public SnapshotInventory getSnapshotInventory() { return SnapshotInventoryImpl.getInstance(); }

    public FileOperations.Iface getFileOperationService() { return ServiceFactory.getFileOperationsService(); }

    public UuidAssociation getUuidAssocation() { return UuidAssociation.getInstance(); }

	public boolean resubmitNowAfterRestart() { return false; }

	public boolean rerunUnfinishWorkflowFirst() { return false; }

	public boolean isSynchronous() { return false; }

    /**
     * This acts only when no result exists and the state is not FAILED. It then sets CANCELLED if
     * cancel was called, otherwise SUCCESS, and stores a generic ok result in both cases. A result
     * already set, for example by handleTaskFailed, is left as it is. Progress is refreshed and
     * registered again every time.
     */
    protected void allTasksCompleted() {
        if ((result == null) && (JobState.FAILED != getJobState())) {
            if (isCancelled()) {
                setJobState(JobState.CANCELLED);
            } else {
                setJobState(JobState.SUCCESS);
            }
            result = WorkflowResult.createGenericOkInstance(id);
        }
        updateJobProgress();
        JobService.getInstance().registerWorkflowProgress(this);
    }

    /**
     * A non-blank exception message replaces defaultMessage as the status. The result keeps the
     * exception, with defaultMessage as its fallback text. For example, ex "disk busy" with
     * default "snapshot failed" gives status "disk busy" and defaultErrorMessage "snapshot
     * failed". If there is no usable message, a new exception is built from defaultMessage. When
     * ex is null, updateTaskStatus sets the progress error flag to false.
     */
    public void handleTaskFailed(final TaskOutcome outcome, Exception ex,
            final String defaultMessage) {
        String localMesg = defaultMessage;
        if ((ex != null) && (StringUtils.isNotBlank(ex.getMessage()))) {
            localMesg = ex.getMessage();
            result = WorkflowResult.createError(getId(), ex, defaultMessage);
        } else {
            result = WorkflowResult.createError(getId(), localMesg);
        }
        // Only a CANCELLED outcome gives the CANCELLED state; every other outcome gives FAILED.
        if (TaskOutcome.CANCELLED.equals(outcome)) {
            setJobState(JobState.CANCELLED);
        } else {
            setJobState(JobState.FAILED);
        }
        updateTaskStatus(ex, localMesg);
    }

	public String getSourceVmInstanceUuid() {
		return null;
    }

    /**
     * A VM that cannot be found counts as incomplete. A VM that is found counts as incomplete only
     * in SUPPORT_MODE_MISSING_DISKS.
     */
    public boolean isIncompleteVm(final String vmId) {
        VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (vm == null) {
            logger.debug("Failed to locate VM '" + vmId + "' to determine if it's an incomplete VM or not.");
            return true;
        }
        return SupportMode.SUPPORT_MODE_MISSING_DISKS == vm.supportMode();
    }

	public boolean isCloneFromSnapshot() {
		return false;
	}

	protected void logDebug(String message) {
        logger.debug("wf id: " + id + ". " + message);
    }

	/**
	 * getProgress refreshes id, type and state before the percentage is set. The local variable
	 * hides the field of the same name.
	 */
	public void updateProgressPercent(float progressPercent) {
		JobProgress progress = getProgress();
		if (progress != null) {
			progress.setProgressPercent(progressPercent);
		}
	}

	/**
	 * Returns an absolute time, not a delay: now plus the configured minutes times 60000. With the
	 * default of 11 minutes, 11 × 60000 = 660000 ms is added to the current time.
	 */
	public long getRestrictedWorkflowDelayOnResubmit() {
		long delayInMs = (Constants.getAsLong("pelvemex.workflow.unfinish.restart.delay.minutes", 11L) * 60000L)
				+ System.currentTimeMillis();

		return delayInMs;
	}
}
