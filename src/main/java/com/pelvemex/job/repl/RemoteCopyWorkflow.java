/*
 * Runs a snapshot copy over a replication link as a persisted job in three stages. The constructor
 * saves the job as queued, with a setup task, and records its first progress entry. next takes
 * each finished task and moves the state from SETUP to POLLING to CLEANUP. It returns a polling
 * task, then a cleanup task, then null to end the job. Each step rebuilds a JobProgress through
 * saveJobProgress and registers the workflow with the job service, so jobState must be set before
 * progress is saved.
 */
package com.pelvemex.job.repl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.runtime.BaseWorkflow;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.RemoteCopyManager;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XStreamAlias("RemoteCopyWorkflow")
public class RemoteCopyWorkflow extends BaseWorkflow {

	private static final transient long serialVersionUID = 1L;
	private static final transient Logger logger = Logger.getLogger("workflow");

	public enum State {
		SETUP, POLLING, CLEANUP
	}

	/**
	 * Current stage. It decides how next reads the outcome of the task passed to it.
	 */
	private State state;
	private String vmId;
	private String pelvemexUuid;
	// Legacy snapshot id; superseded by snapshotGlobalId
	private long snapshotId;
	private SnapshotGlobalIdWrapper snapshotGlobalId;
	private String replLinkId;
	private String destinationDirectory;
	private long totalBytesToReplicate;
	/**
	 * Stored in every progress entry. When null, buildJobProgress puts zeroed stats in its place.
	 */
	private RemoteCopyJobReplStats lastReplStats;
    private long replVmConfigId;
    
    public RemoteCopyWorkflow(String vmId, SnapshotGlobalIdWrapper snapshotId, String replLinkId, String destinationDirectory, String vmPelvemexUUID) {
        super();
        this.jobType = JobType.REMOTE_COPY;
        this.vmId = vmId;
        this.pelvemexUuid = vmPelvemexUUID;
        this.snapshotGlobalId = snapshotId;
        this.replLinkId = replLinkId;
        this.destinationDirectory = destinationDirectory;
        // The time limit comes from a remote-copy setting in Constants.
        this.ttl = Constants.getRemoteCopyExpirationTimeInMs();
        this.jobState = JobState.QUEUED;
        this.state = State.SETUP;
        this.current = new RemoteCopySetupTask();
        boolean hasProgressError = false;

        // Persisting comes before the first progress save because saveJobProgress reads getId().
        // When persist returns null, no id is set here.
        Updatable updatedObject = persist();

        if (updatedObject != null)
        	setId(updatedObject.getId());
                // TODO: what should we do when updatable did not persist successfully?

    	saveJobProgress(current.getTaskName(), "Current state is " + state.toString(), getLastReplStats(), hasProgressError);
    }
    
    @Override
    public JobType getJobType() {
        return JobType.REMOTE_COPY;
    }

    public State getState() {
        return state;
    }
    
	@Override
	public JobState getJobState() {
		return this.jobState;
	}

    public String getVmId() {
        return vmId;
    }

    public String getVmPelvemexUuid() {
        return this.pelvemexUuid;
    }

    public SnapshotGlobalIdWrapper getSnapshotId() {
        // Fall back to the legacy snapshot id when no global id is set.
        if ((this.snapshotId != 0) && (this.snapshotGlobalId == null)) {
            return new SnapshotGlobalIdWrapper("", this.snapshotId);
        }
        return this.snapshotGlobalId;
    }

    public String getReplLinkId() {
        return replLinkId;
    }

    public String getDestinationDirectory() {
        return destinationDirectory;
    }
    
	public long getReplVmConfigId() {
        return replVmConfigId;
    }

    public void setReplVmConfigId(long replVmConfigId) {
        this.replVmConfigId = replVmConfigId;
    }
    
    public void setTotalBytesToReplicate(long totalBytesToReplicate) {
		this.totalBytesToReplicate = totalBytesToReplicate;
	}
    
    public long getTotalBytesToReplicate() {
    	return this.totalBytesToReplicate;
    }
    
	public void setLastReplStats(RemoteCopyJobReplStats value) {
		this.lastReplStats = value;
	}

	public RemoteCopyJobReplStats getLastReplStats() {
		return this.lastReplStats;
	}

	@Override
	public Task next(Task current) {
    	// This runs on every step. The failure branches below may then overwrite it.
    	if (!isCancelled()) {
    		this.jobState = JobState.RUNNING;
    	}
    	// The VM uuid is used as the display name in log messages when the VM manager cannot find
    	// the VM.
    	String vmName = this.vmId;
    	VirtualMachine vm = RemoteCopyManager.getVirtualMachineManager().virtualMachineByUuid(vmId);
    	if (vm != null) {
    		vmName = vm.name();
    	}
        boolean hasProgressError = false;
        if (State.SETUP.equals(this.state)) {
            // Success only moves the state forward. The shared lines below then save progress
            // under POLLING and return the polling task.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                this.state = State.POLLING;
            } else {
            	if (isCancelled()) {
            		this.jobState = JobState.CANCELLED;
            	} else {
            		hasProgressError = true;
	            	this.jobState = JobState.FAILED;
            	}
                this.result = WorkflowResult.createError(id, current.getTaskName() + " has failed.");

            	saveJobProgress(current.getTaskName(), state.toString(), getLastReplStats(), hasProgressError);

            	Log.log(Log.Message.WF_REMOTE_COPY_COMPLETED_FAILED,
            			new Object[] {
        					vmName,
        					"Setup operation has failed."
            			});
                // A failed setup ends the job here, so no cleanup task is run.
                return null;
            }
        	saveJobProgress(current.getTaskName(), state.toString(), getLastReplStats(), hasProgressError);

            current = new RemoteCopyPollingTask();
            return current;
        } else if (State.POLLING.equals(this.state)) {
            // A failed or cancelled poll does not stop the job. It still falls through to the
            // cleanup stage below.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
            	if (isCancelled()) {
            		// Cancellation during polling is only marked pending. The cleanup stage sets
            		// CANCELLED once cleanup finishes.
            		this.jobState = JobState.CANCEL_PENDING;
            		this.result = WorkflowResult.createError(id, current.getTaskName() + " has been cancelled.");

                	Log.log(Log.Message.WF_REMOTE_COPY_COMPLETED_FAILED,
                			new Object[] {
                				vmName,
                				"Remote clone operation has been cancelled."
                			});
            	} else {
            		hasProgressError = true;
	            	this.jobState = JobState.FAILED;
            		this.result = WorkflowResult.createError(id, current.getTaskName() + " has failed.");

                	Log.log(Log.Message.WF_REMOTE_COPY_COMPLETED_FAILED,
                			new Object[] {
                				vmName,
                				"Remote clone operation has failed."
                			});

            	}
            	// On failure, progress is saved twice: once under POLLING here, and again under
            	// CLEANUP just below.
            	saveJobProgress(current.getTaskName(), state.toString(), getLastReplStats(), hasProgressError);
            }
        	this.state = State.CLEANUP;
        	saveJobProgress(current.getTaskName(), state.toString(), getLastReplStats(), hasProgressError);

        	// The success message is logged only when the copy itself finished, not when cleanup
        	// follows a failure.
        	if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
        		Log.log(Log.Message.WF_REMOTE_COPY_COMPLETED_OK,
        			new Object[] {
        				vmName
        			});
        	}

        	current = new RemoteCopyCleanupTask();
            return current;
        } else if (State.CLEANUP.equals(this.state)) {
        	// A failed cleanup ends the job with its own error, which replaces any result left by
        	// polling.
        	if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
            	if (isCancelled()) {
            		this.jobState = JobState.CANCELLED;
                	this.result = WorkflowResult.createError(id, current.getTaskName() + " has een cancelled.");
            	} else {
            		hasProgressError = true;
	            	this.jobState = JobState.FAILED;
                	this.result = WorkflowResult.createError(id, current.getTaskName() + " has failed.");
            	}
            	saveJobProgress(current.getTaskName(), state.toString(), getLastReplStats(), hasProgressError);

            	Log.log(Log.Message.WF_REMOTE_COPY_COMPLETED_FAILED,
            			new Object[] {
            				vmName,
            				"Cleanup operation has failed."
            			});

        		return null;
        	}

        	// A job already FAILED from polling keeps its state name as the status text, and its
        	// error result is kept below.
        	String status = jobState.toString();
	        if (isCancelled()) {
	        	status = JobState.CANCELLED.toString();
	        	this.jobState = JobState.CANCELLED;
	        } else if (this.jobState != JobState.FAILED) {
	        	this.jobState = JobState.SUCCESS;

	        	// If the repl link is known, the destination is shown as
	        	// "LINK_LABEL_OR_IP located in DESTINATION_DIR";
	        	// otherwise only DESTINATION_DIR is shown.
	        	String destLabel = getDestinationDirectory();
	        	ReplLink replLink = RemoteCopyManager.getReplManager().findReplLink(getReplLinkId());
	        	if (replLink != null) {
	        		// A blank link label falls back to the destination IP. For example, label
	        		// "siteB" with directory "/clones" gives "siteB located in /clones".
	        		String replDestLabel = StringUtils.isBlank(replLink.getLabel())? replLink.getDestinationIp() : replLink.getLabel();
	        		destLabel = replDestLabel + " located in " + getDestinationDirectory();
	        	} 
	        	status = "A new clone has been created successfully on " + destLabel + ". Please manually add the clone into the vCenter inventory.";
	        }
	        // Cancelled jobs also get the generic OK result here, although their state is
	        // CANCELLED.
	        if (this.jobState != JobState.FAILED) {
	        	this.result = WorkflowResult.createGenericOkInstance(id);
	        }
	        // hasProgressError is still false on this path, even when the job failed during
	        // polling.
	        saveJobProgress(current.getTaskName(), status, getLastReplStats(), hasProgressError);
        } else {
        	// Reached only when state matches none of the three stages.
        	this.jobState = JobState.FAILED;
        	hasProgressError = true;
        	this.result = WorkflowResult.createError(id, "Got invalid state: " + state.toString());
        	saveJobProgress(current.getTaskName(), state.toString(), getLastReplStats(), hasProgressError);

        	Log.log(Log.Message.WF_REMOTE_COPY_COMPLETED_FAILED,
        			new Object[] {
        				vmName,
        				"Invalid state (" + state + ")"
        			});
        }
        // After cleanup, or after an invalid state, the job ends.
        return null;
    }
    
    @Override
    public synchronized JobProgress getProgress() {
        return this.progress;
    }

    /**
     * Builds a progress entry without touching any workflow. A null replStats is replaced by zero
     * counters that carry replLinkId.
     */
    public static JobProgress buildJobProgress(List<String> vmIds, String instanceId, String replLinkId, JobState jobState, String taskName, String status, RemoteCopyJobReplStats replStats, boolean hasProgressError) {
        JobProgress progress = new JobProgress(instanceId);

        progress.setTargetVmIds(vmIds);
        progress.setJobType(JobType.REMOTE_COPY);
        progress.setJobState(jobState);
        progress.setTaskName(taskName);
        progress.setStatus(status);
        progress.setProgressError(hasProgressError);

        if (replStats == null) {
        	replStats = new RemoteCopyJobReplStats(0L, 0L, 0L, 0L, replLinkId);
        }
        
        progress.setReplStats(replStats);
        
        return progress;
    }

    public synchronized JobProgress saveJobProgress(String taskName, String status, RemoteCopyJobReplStats replStats, boolean hasProgressError) {
        ArrayList<String> vmIds = new ArrayList<>();
        vmIds.add(this.getVmId());
        // Reads the current jobState, so callers must set it before saving. The target list always
        // holds just this workflow's VM id.
        progress = buildJobProgress(vmIds, this.getId(), this.getReplLinkId(), this.getJobState(), taskName, status, replStats, hasProgressError);
        // Registers the workflow itself rather than the progress object. The service reads the new
        // progress through getProgress.
        RemoteCopyManager.getJobService().registerWorkflowProgress(this);
        logger.debug(progress.toString());
        return progress;
    }

    /**
     * Stores a progress built elsewhere as it is, bypassing buildJobProgress and its null-stats
     * default.
     */
    public synchronized void saveJobProgress(JobProgress p) {
    	this.progress = p;
    	RemoteCopyManager.getJobService().registerWorkflowProgress(this);
        logger.debug(progress.toString());
    }
    
    @Override
    public void completed() {
    }

	@Override
	public boolean isCancelable() {
		// The job accepts cancellation in any stage. next checks isCancelled to choose
		// CANCEL_PENDING or CANCELLED.
		return true;
	}

}
