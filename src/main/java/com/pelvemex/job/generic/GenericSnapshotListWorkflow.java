/*
 * Runs a snapshot job over a list of VMs as a two-step state machine: a file-listing task
 * (GenericGetFileLists) runs first, then one array snapshot task covers the whole list. init sizes
 * the result, file-name and VM-stub lists to vmIds, and tasks read and write them by index through
 * the getters and setters. next() moves to snapshot creation only when file listing ends
 * FINISHED_OK, and on success it publishes resultList as the WorkflowResult. While a workflow is
 * still listing files, consolidationKey is non-null, and consolidate can build one workflow
 * covering the union of compatible workflows' VMs.
 */
package com.pelvemex.job.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XStreamAlias("GenericSnapshotListWorkflow")
public class GenericSnapshotListWorkflow extends GenericBaseSnapshotWorkflow
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * The two steps that next() walks through. state only moves from STATE_GETTING_FILES to
     * STATE_CREATING_ARRAY_SNAP, and consolidationKey is non-null only in the first.
     */
    public static enum State
    {
        STATE_GETTING_FILES, STATE_CREATING_ARRAY_SNAP
    }

    private State state;

    private List<String> vmIds;
    private boolean scheduled;
    private long retentionMinutes;
    private long replicaRetentionMinutes;
    private String userName;

    /**
     * init fills this from a copy of updateSnapshotNames' result, and consolidate appends one name
     * for each VM it adds to vmIds.
     */
    private List<String> snapshotNames;

    /**
     * init gives it capacity for one entry per VM but adds no elements, so it starts with size
     * zero.
     */
    private ArrayList<List<String>> fileListResult;

    /**
     * Per-VM snapshot results at the same index as vmIds. On success the whole list becomes the
     * WorkflowResult payload.
     */
    protected List<Tuple<SnapshotGlobalIdWrapper, String>> resultList;
    protected List<List<String>> fileNames;
    protected List<Tuple<String, Boolean>> vmStubs;

    /**
     * init is not called here, so every list field stays null.
     */
    protected GenericSnapshotListWorkflow()
    {
    }

    public GenericSnapshotListWorkflow(boolean scheduled, String userName, SnapshotConsistency consistency,
            List<String> vmIds, List<String> snapshotNames, long retentionMinutes, long replicaRetentionMinutes)
    {
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes);
    }

    /**
     * Single-VM form: wraps the id and the name in one-element lists and shares init with the list
     * constructor.
     */
    public GenericSnapshotListWorkflow(boolean scheduled, String userName, SnapshotConsistency consistency,
            String vmId, String snapshotName, long retentionMinutes, long replicaRetentionMinutes)
    {
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        List<String> snapshotNames = new ArrayList<String>();
        snapshotNames.add(snapshotName);
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes);
    }

    /**
     * Starts the job QUEUED as a SNAPSHOT job, with GenericGetFileLists as the first task to run.
     */
    private void init(boolean scheduled, String userName, SnapshotConsistency consistency,
            List<String> vmIds, List<String> snapshotNames, long retentionMinutes, long replicaRetentionMinutes)
    {
        logger.debug("creating snapshot list workflow scheduled:" + scheduled + ", userName:" + userName +
                " consistency:" + consistency + ", retention:" + retentionMinutes + ", replicaRetention: " +
                replicaRetentionMinutes);
        logger.debug("vmIds:" + Util.printableString(vmIds, 32));
        jobState = JobState.QUEUED;
        jobType = JobType.SNAPSHOT;
        this.userName = userName;
        this.scheduled = scheduled;
        this.retentionMinutes = retentionMinutes;
        this.replicaRetentionMinutes = replicaRetentionMinutes;

        fileListResult = new ArrayList<List<String>>(vmIds.size());

        // This is a copy, so when consolidate adds VMs to a new workflow the caller's list is left
        // unchanged.
        this.vmIds = new ArrayList<String>(vmIds);

        resultList = new ArrayList<Tuple<SnapshotGlobalIdWrapper, String>>();
        fileNames = new ArrayList<List<String>>();
        vmStubs = new ArrayList<Tuple<String, Boolean>>();
        // Puts one placeholder per VM into each per-index list so tasks can call set(index, ...)
        // directly. ArrayList.set on an empty list would throw IndexOutOfBoundsException.
        for (int i = 0; i < vmIds.size(); i++) {
            resultList.add(new Tuple<SnapshotGlobalIdWrapper, String>(new SnapshotGlobalIdWrapper("", -1L), null));
            fileNames.add(null);
            vmStubs.add(null);
        }

        // Works on the caller's vmIds. The field keeps a copy of the returned list, not the list
        // that was passed in.
        snapshotNames = updateSnapshotNames(vmIds, snapshotNames, isAllowSnapshotIncompleteVm());
        this.snapshotNames = new ArrayList<String>(snapshotNames);

        logger.debug("snapshot names:" + snapshotNames);

        // progress is handed this.vmIds itself, while the target id list only receives its
        // elements.
        progress.setTargetVmIds(this.vmIds);
        getTargetVmIds().addAll(this.vmIds);

        setConsistency(consistency);

        state = State.STATE_GETTING_FILES;
        current = new GenericGetFileLists();

        // Only scheduled jobs set a ttl here: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The
        // long literal keeps the product in long arithmetic.
        if (scheduled) {
            this.ttl = 24l * 60 * 60 * 1000;
        }
    }

    @Override
    public void initialPersist()
    {
        super.initialPersist();
        logger.debug(getClass().getSimpleName() + " wfId: " + getId() + ", vmId: " + Util.printableString(vmIds, 32) +
                ", snapshotName: " + Util.printableString(snapshotNames, 32));
    }

    @Override
    public JobType getJobType()
    {
        return jobType;
    }

    @Override
    public Task next(Task current)
    {
        logger.debug("GenericSnapshotListWorkflow current state:" + state + ", task outcome:" + current.getOutcome());
        // This is set on every call, including the successful last step, where SUCCESS below
        // overrides it.
        setJobState(JobState.RUNNING);

        if (state == State.STATE_GETTING_FILES) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // The state changes before the task is returned, so the next call sends that
                // task's outcome to the array-snapshot branch.
                state = State.STATE_CREATING_ARRAY_SNAP;
                boolean isList = true;

                return new GenericCreateArraySnapshotList(isList);
            } else {
                logger.debug("GenericSnapshotListWorkflow getting files failed:");
                // No new task is returned here; control falls through to return null.
                handleTaskFailed(current.getOutcome(), current.getLastKnownException(), "Get files operation failed");
            }
        } else if (state == State.STATE_CREATING_ARRAY_SNAP) {
            // The crashpoint is hit before the outcome is checked, on success and on failure
            // alike.
            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.job.generic.GenericSnapshotWorkflow.After.CreateArraySnapshot");

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                logger.debug("GenericSnapshotListWorkflow create snapshot finished ok.");

                // resultList holds whatever setSnapshotResult stored, and the placeholder entries
                // for any index that was never set.
                result = new WorkflowResult(id, null, resultList);

                setJobState(JobState.SUCCESS);
                allTasksCompleted();
            } else {
                logger.error("GenericSnapshotListWorkflow create snapshot finished failed.");
                // A non-empty message stored under key 108 is preferred; if it is null or empty,
                // the generic text is used.
                String errString = (String) dataMap.get(108);
                if (StringUtils.isEmpty(errString)) {
                    errString = "Create array snapshot operation failed";
                }
                handleTaskFailed(current.getOutcome(), current.getLastKnownException(), errString);
            }
        }
        // Every path returns null except the successful file-listing step, which returns the next
        // task.
        return null;
    }

    @Override
    public String vmNames()
    {
        return vmNamesFromIds(vmIds);
    }

    @Override
    public boolean canParallelize(Workflow wf)
    {
        return true;
    }

    @Override
    public List<String> getVmIds()
    {
        return vmIds;
    }

    @Override
    public boolean isScheduled()
    {
        return scheduled;
    }

    @Override
    public long getReplicaRetentionMinutes()
    {
        return replicaRetentionMinutes;
    }

    @Override
    public long getRetentionMinutes()
    {
        return retentionMinutes;
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList()
    {
        return resultList;
    }

    protected void setResultList(List<Tuple<SnapshotGlobalIdWrapper, String>> resultList)
    {
        this.resultList = resultList;
    }

    @Override
    public List<String> getFileNames(int index)
    {
        return fileNames.get(index);
    }

    @Override
    public void setFileNames(int index, List<String> fileNames)
    {
        this.fileNames.set(index, fileNames);
    }

    protected List<List<String>> getFileNames()
    {
        return fileNames;
    }

    public List<Tuple<String, Boolean>> getVmStubs()
    {
        return vmStubs;
    }

    @Override
    public Tuple<String, Boolean> getVmStub(int index)
    {
        return vmStubs.get(index);
    }

    @Override
    public void setVmStub(int index, Tuple<String, Boolean> vmStub)
    {
        this.vmStubs.set(index, vmStub);
    }

    @Override
    public List<String> getSnapshotNames()
    {
        return snapshotNames;
    }

    protected void setSnapshotNames(List<String> snapshotNames)
    {
        this.snapshotNames = snapshotNames;
    }

    public ArrayList<List<String>> getFileListResult()
    {
        return fileListResult;
    }

    protected void setFileListResult(ArrayList<List<String>> fileListResult)
    {
        this.fileListResult = fileListResult;
    }

    protected State getState()
    {
        return state;
    }

    /**
     * This per-index form always returns false, for every index.
     */
    public boolean isVmConsistentSnapshot(int index)
    {
        return false;
    }

    @Override
    public Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult(int index)
    {
        return this.resultList.get(index);
    }

    @Override
    public void setSnapshotResult(int index, Tuple<SnapshotGlobalIdWrapper, String> res)
    {
        this.resultList.set(index, res);
    }

    @Override
    public Map<String, List<String>> getScheduleNameMap()
    {
        return null;
    }

    /**
     * Builds a new workflow that covers this one's VMs plus any VM from others that is not already
     * in the merged vmIds. Each other must be a GenericSnapshotListWorkflow with the same
     * scheduled flag, user and both retentions, and must match on whether it has an id. Otherwise
     * UnexpectedInternalException is thrown. w.getUserName() must not be null.
     */
    @Override
    public Workflow consolidate(List<Workflow> others) throws UnexpectedInternalException
    {
        // ret goes through init with this workflow's settings, so it gets its own copies of vmIds
        // and snapshotNames and fresh placeholder lists of the same size.
        GenericSnapshotListWorkflow ret = new GenericSnapshotListWorkflow(scheduled, userName, consistency,
                vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes);
        for (Workflow wf : others) {
            BaseSnapshotWorkflow w = (BaseSnapshotWorkflow) wf;
            // consistency is not compared here, although consolidationKey includes it.
            if (!(
                    (w instanceof GenericSnapshotListWorkflow) &&
                    w.isScheduled() == this.isScheduled() &&
                    w.getUserName().equals(this.getUserName()) &&
                    (w.getReplicaRetentionMinutes() == this.getReplicaRetentionMinutes()) &&
                    w.getRetentionMinutes() == this.getRetentionMinutes() &&
                    (w.getId() == null) == (this.getId() == null)
                    )) {
                throw new UnexpectedInternalException("Consolidating incompatible workflows");
            }
            // Index i is shared by w's vmIds and snapshot names. A VM that is already present
            // keeps ret's entry, and w's name for it is dropped. Each added VM grows all four
            // per-index lists by one, so they stay the same length. Example: ret [A,B] merged with
            // w [B,C] gives [A,B,C], with only C's name appended.
            for (int i = 0; i < w.getVmIds().size(); i++) {
                if (!ret.getVmIds().contains(w.getVmIds().get(i))) {
                    ret.getVmIds().add(w.getVmIds().get(i));
                    ret.getSnapshotNames().add(w.getSnapshotNames().get(i));
                    ret.getSnapshotResultList().add(
                            new Tuple<SnapshotGlobalIdWrapper, String>(new SnapshotGlobalIdWrapper("", -1L), null));
                    ret.getFileNames().add(null);
                    ret.getVmStubs().add(null);
                }
            }
        }
        // ret is persisted only when this workflow already has an id. The id check above means
        // every merged workflow agrees with this one on that.
        if (this.getId() != null) {
            ret.initialPersist();
        }
        return ret;
    }

    @Override
    public String consolidationKey()
    {
        // Returns null once file listing is done, so a workflow whose array snapshot is under way
        // is never merged.
        if (state != State.STATE_GETTING_FILES) {
            return null;
        }
        // Example: consistency C, retention 60, replica retention 120, user "u" give
        // "GenericSnapshotWorkflow-C-60-120-u". The scheduled flag is not part of the key.
        return "GenericSnapshotWorkflow-" + this.consistency + "-" + this.getRetentionMinutes() + "-"
                + this.getReplicaRetentionMinutes() + "-" + this.getUserName();
    }
}
