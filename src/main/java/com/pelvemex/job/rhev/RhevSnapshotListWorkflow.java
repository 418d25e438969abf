/*
 * Drives a snapshot of one or more RHEV VMs through three tasks run in order: config file
 * creation, per-VM file listing, then an array snapshot of the whole list. Per-VM data lives in
 * parallel lists (ids, snapshot names, results, file names, stubs) that share one index, and the
 * constructors, consolidate and RhevGetFileLists all depend on that alignment. next starts the
 * following task only on a FINISHED_OK outcome and otherwise ends with an error result. While
 * still in its first state, a workflow can be merged with compatible ones. It will not run in
 * parallel with another such workflow that targets any of the same VMs.
 */
package com.pelvemex.job.rhev;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Create snapshots for a list of Rhev VMs using array-level snapshot.
 *
 */
@XStreamAlias(value = "RhevSnapshotListWorkflow")
public class RhevSnapshotListWorkflow
        extends RhevBaseSnapshotWorkflow{
    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Each state names the task that is running; next advances one state per FINISHED_OK outcome,
     * in declaration order.
     */
    public enum State {
        STATE_CREATING_CONFIGS,
        STATE_GETTING_FILES,
        STATE_CREATING_ARRAY_SNAP,
    };
    /**
     * init sets this to STATE_CREATING_CONFIGS, and only next moves it forward; consolidationKey
     * stops offering a key once it has moved.
     */
    private State state;

    List<String> vmIds_;
    boolean scheduled_;
    long replicaRetentionMinutes_;
    long retentionMinutes_;
    String userName_;

    // one for each vmId
    List<Tuple<SnapshotGlobalIdWrapper, String>> resultList_;
    /**
     * RhevGetFileLists fills these by index; an entry stays null for a VM that failed or whose
     * file list was empty.
     */
    List<List<String>> fileNames_;
    List<Tuple<String, Boolean>> vmStubs_;

    // one for each vmId
    List<String> snapshotNames_;

    // each element is a list of files for the VM and the snapshot
    ArrayList<List<String>> fileListResult_;

    /**
     * Both constructors go through init, so every per-VM list is sized from the vmIds argument.
     */
    public RhevSnapshotListWorkflow(
            boolean scheduled,
            String userName,
            SnapshotConsistency consistency,
            List<String> vmIds,
            List<String> snapshotNames,
            long retentionMinutes,
            long replicaRetentionMinutes)
    {
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes);
    }

    /**
     * Single-VM form: wraps the id and name in one-element lists and reuses init.
     */
    public RhevSnapshotListWorkflow(
            boolean scheduled,
            String userName,
            SnapshotConsistency consistency,
            String vmId,
            String snapshotName,
            long retentionMinutes,
            long replicaRetentionMinutes)
    {
        List<String> vmIds = new ArrayList<String> ();
        vmIds.add(vmId);
        List<String> snapshotNames = new ArrayList<String> ();
        snapshotNames.add(snapshotName);
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes);
    }

    /**
     * Index i of resultList_, fileNames_, vmStubs_, vmIds_ and snapshotNames_ refers to the same
     * VM; snapshotNames is copied as given, and consolidate reads it by the same index as the ids.
     */
    private void init(
            boolean scheduled,
            String userName,
            SnapshotConsistency consistency,
            List<String> vmIds,
            List<String> snapshotNames,
            long retentionMinutes,
            long replicaRetentionMinutes) {
    	jobState = JobState.QUEUED;
    	jobType = JobType.SNAPSHOT;

        userName_ = userName;
        scheduled_ = scheduled;

        resultList_ = new ArrayList<Tuple<SnapshotGlobalIdWrapper, String>>();
        fileNames_ = new ArrayList<List<String>>();
        vmStubs_ = new ArrayList<Tuple<String, Boolean>>();
        for (int i = 0; i < vmIds.size(); i ++) {
            // Each result starts as a placeholder wrapper ("" and -1) with a null message, which
            // RhevGetFileLists overwrites with a failure message when a VM cannot be used.
            resultList_.add(new Tuple<SnapshotGlobalIdWrapper, String>(new SnapshotGlobalIdWrapper("", -1L), null));
            fileNames_.add(null);
            vmStubs_.add(null);
        }
        retentionMinutes_ = retentionMinutes;
        replicaRetentionMinutes_ = replicaRetentionMinutes;

        fileListResult_ = new ArrayList<List<String>> (vmIds.size());

        // The ids and names are copied, so later additions from consolidate do not reach the
        // caller's lists; progress and the target id list receive the vmIds argument itself.
        vmIds_ = new ArrayList<String> ();
        vmIds_.addAll(vmIds);
        snapshotNames_ = new ArrayList<String> ();
        snapshotNames_.addAll(snapshotNames);
        progress.setTargetVmIds(vmIds);
        getTargetVmIds().addAll(vmIds);

        if (consistency == SnapshotConsistency.VM_CONSISTENT) {
            // VM-consistent support not added as yet for this type; map to
            // crash consistent
            LogThrottler.logWeekly(Log.Message.RHEV_VM_CONSISTENT_SNAP_DOWNGRADE, vmNames());
            consistency = SnapshotConsistency.CRASH_CONSISTENT;
        }
        setConsistency(consistency);
        state = State.STATE_CREATING_CONFIGS;
        current = new RhevCreateConfigFile();
        // 86400000 ms is 24 × 60 × 60 × 1000; manual workflows keep the inherited ttl.
        if (scheduled) {
            // one day
            ttl = 86400000L;
        }
    }

    @Override
    public void initialPersist()
    {
    	super.initialPersist();
        logger.debug("creating snapshot list workflow scheduled:" + scheduled_ + ", userName:" + userName_ +
    			" consistency:" + consistency +
    			", retention:" + retentionMinutes_ + ", replicaRetention: " + replicaRetentionMinutes_);
    	logger.debug("vmIds:" + Util.printableString(vmIds_, 32));
        logger.debug("snapshot names:" + snapshotNames_);

    	logger.debug(getClass().getSimpleName() + " wfId: " + getId() + ", vmId: " +
    			Util.printableString(vmIds_, 32) +
    			", snapshotName: " + Util.printableString(snapshotNames_, 32));
    }

    @Override
    public JobType getJobType() {
    	return JobType.SNAPSHOT;
    }

    /**
     * Called with the task that just ended. Every call marks the job RUNNING, including the final
     * one, and returning null ends the workflow.
     */
    @Override
    public Task next(Task current)
    {
        logger.debug("current state:" + state + ", task outcome:" + current.getOutcome());
        setJobState(JobState.RUNNING);
        if (state == State.STATE_CREATING_CONFIGS) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_GETTING_FILES;
                return new RhevGetFileLists();
            }
            result = WorkflowResult.createError(
                    id,
                    "Create configs operation failed");
            return null;
        } else if (state == State.STATE_GETTING_FILES) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_CREATING_ARRAY_SNAP;
                return new RhevCreateArraySnapshotList(true);
            }
            result = WorkflowResult.createError(
                    id,
                    "Get files operation failed");
            return null;
        } else if (state == State.STATE_CREATING_ARRAY_SNAP) {
            // The crashpoint is reached before the outcome check, so it fires on both success and
            // failure of the array snapshot.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.rhev.RhevSnapshotWorkflow.After.CreateArraySnapshot");
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // all done, return result;
                result = new WorkflowResult(id, null, resultList_);
                return null;
            } else if (result == null) {
            	String errString = (String)dataMap.get(108);
            	if (errString != null && !errString.isEmpty()) {
            		result = WorkflowResult.createError(id, errString);
            	} else {
            		result = WorkflowResult.createError(id, "Create array snapshot operation failed");
            	}
            }
        }
		// Also reached for any state not matched above, ending the workflow with result left as it
		// is.
		return null;
    }

    @Override
    public String vmNames() {
        return vmNamesFromIds(vmIds_);
    }

    /**
     * Builds a fresh workflow from this one's settings, which re-runs init and so restarts at
     * config creation, then appends VMs from each compatible workflow. Example: this one has [a,
     * b] and another has [b, c]; the merge holds [a, b, c], with the names for a and b taken from
     * this one and the name for c from the other, because repeated ids are skipped.
     */
    @Override
    public Workflow consolidate(List<Workflow> others)
            throws UnexpectedInternalException {
        RhevSnapshotListWorkflow ret = new RhevSnapshotListWorkflow(
        		scheduled_, userName_, consistency, vmIds_, snapshotNames_, retentionMinutes_, replicaRetentionMinutes_);
        for (Workflow wf : others) {
        	BaseSnapshotWorkflow w = (BaseSnapshotWorkflow)wf;
            // Any mismatch in type, schedule flag, user, either retention, or persisted status
            // aborts the whole merge. The user check throws NullPointerException if the other
            // workflow's user name is null.
            if (!(w instanceof RhevSnapshotListWorkflow)
            		|| w.isScheduled() != scheduled_
                    || !w.getUserName().equals(userName_)
                    || w.getReplicaRetentionMinutes() != replicaRetentionMinutes_
                    || w.getRetentionMinutes() != retentionMinutes_
                    || (w.getId() == null) != (getId() == null)) { // Only one of the two has been persisted
                throw new UnexpectedInternalException("Consolidating incompatible workflows");
            }
            for (int i = 0; i < w.getVmIds().size(); i ++) {
                // Each appended id also gets a placeholder result, a null file list and a null
                // stub, so every per-VM list keeps the same length as ret's id list.
                if (!ret.getVmIds().contains(w.getVmIds().get(i))) {
                    ret.getVmIds().add(w.getVmIds().get(i));
                    ret.getSnapshotNames().add(w.getSnapshotNames().get(i));
                    ret.getSnapshotResultList().add(new Tuple<SnapshotGlobalIdWrapper, String>(
                    		new SnapshotGlobalIdWrapper("", -1L), null));
                    ret.getFileNames().add(null);
                    ret.getVmStubs().add(null);
                }
            }
        }
        // The merge is persisted only when this workflow was; the check above already required the
        // others to match.
        if (getId() != null) {
            ret.initialPersist();
        }
        return ret;
    }

    @Override
    public String consolidationKey() {
        if (consistency == SnapshotConsistency.VM_CONSISTENT)
            return null;
        if (state != State.STATE_CREATING_CONFIGS) {
            return null;
        }
        return "RhevSnapshotWorkflow-" + consistency + "-" + scheduled_ + "-" + retentionMinutes_ + "-" + replicaRetentionMinutes_ + "-" + userName_;
    }
    @Override
	public boolean canParallelize(Workflow wf) {
		if ((wf instanceof RhevSnapshotListWorkflow)) {
			RhevSnapshotListWorkflow w = (RhevSnapshotListWorkflow) wf;
			List<String> otherTargetVmIds = w.getVmIds();
			for (String vmId : otherTargetVmIds) {
				if (vmIds_.contains(vmId)) {
					return false;
				}
			}
		}
		return true;
	}
    @Override
    public List<String> getVmIds() {
        return vmIds_;
    }
    protected void setVmIds(List<String> vmIds_) {
        this.vmIds_ = vmIds_;
    }
    @Override
    public boolean isScheduled() {
        return scheduled_;
    }
    protected boolean getScheduled() {
        return scheduled_;
    }
    protected void setScheduled(boolean scheduled_) {
        this.scheduled_ = scheduled_;
    }
    @Override
    public long getReplicaRetentionMinutes() {
        return replicaRetentionMinutes_;
    }
    protected void setReplicaRetentionMinutes(long replicaRetentionMinutes_) {
        this.replicaRetentionMinutes_ = replicaRetentionMinutes_;
    }
    @Override
    public long getRetentionMinutes() {
        return retentionMinutes_;
    }
    protected void setRetentionMinutes(long retentionMinutes_) {
        this.retentionMinutes_ = retentionMinutes_;
    }
    @Override
    public String getUserName() {
        return userName_;
    }
    protected void setUserName(String userName_) {
        this.userName_ = userName_;
    }

    /**
     * Live list: consolidate appends placeholders through it, and next passes it to the final
     * WorkflowResult.
     */
    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList() {
        return resultList_;
    }
    protected void setResultList(List<Tuple<SnapshotGlobalIdWrapper, String>> resultList_) {
        this.resultList_ = resultList_;
    }
    @Override
    public List<String> getFileNames (int index) {
        return fileNames_.get(index);
    }
    @Override
    public void setFileNames (int index, List<String> fileNames) {
        fileNames_.set(index, fileNames);
    }
    protected List<List<String>> getFileNames () {
        return fileNames_;
    }
    @Override
    public Tuple<String, Boolean> getVmStub (int index) {
        return vmStubs_.get(index);
    }
    @Override
    public void setVmStub (int index, Tuple<String, Boolean> vmStub) {
        vmStubs_.set(index, vmStub);
    }
	private List<Tuple<String, Boolean>> getVmStubs() {
        return vmStubs_;
	}
    @Override
    public List<String> getSnapshotNames() {
        return snapshotNames_;
    }
    protected void setSnapshotNames(List<String> snapshotNames_) {
        this.snapshotNames_ = snapshotNames_;
    }
    public ArrayList<List<String>> getFileListResult() {
        return fileListResult_;
    }
    protected void setFileListResult(ArrayList<List<String>> fileListResult_) {
        this.fileListResult_ = fileListResult_;
    }
    protected State getState() {
        return state;
    }
    protected void setState(State state) {
        this.state = state;
    }
    @Override
    public Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult (int index) {
        return resultList_.get(index);
    }
    @Override
    public void setSnapshotResult(int index, Tuple<SnapshotGlobalIdWrapper, String> res) {
        resultList_.set(index, res);
    }
    /**
     * Replaces the current task that init created as a new RhevCreateConfigFile.
     */
    public void testSetCreateConfigFile(RhevCreateConfigFile createConfigFile) {
        this.current = createConfigFile;
    }
	@Override
	public Map<String, List<String>> getScheduleNameMap() {
		return new HashMap<String, List<String>>();
	}
}
