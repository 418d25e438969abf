/*
 * Runs a snapshot job for one VM as a state machine: init stores the job's parameters in dataMap,
 * picks the start state from the consistency and sets GetFiles as the first task, then next is
 * called after each task and returns the following task, or null to end. A VM-consistent run goes
 * sanity-check GetFiles, hypervisor snapshot, GetFiles, array snapshot, hypervisor snapshot
 * delete; any other consistency goes GetFiles then array snapshot. Workflows still in their start
 * state expose a consolidation key, and consolidate merges matching ones into one
 * SnapshotListWorkflow. The overridden getters read values back from dataMap rather than from the
 * transient fields.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@XStreamAlias("SnapshotWorkflow")
@Deprecated
public class SnapshotWorkflow extends BaseSnapshotWorkflow
{
    /**
     * States of the machine in next; each names the task whose outcome next is handling while the
     * workflow is in that state.
     */
    protected enum State
    {
        STATE_GET_FILE_SANITY_CHECK, STATE_HYPERV_SNAP_CREATE, STATE_GET_FILE, STATE_ARRAY_SNAP_CREATE, STATE_HYPERV_SNAP_DELETE
    }

    private static final long serialVersionUID = 1L;

    /** workflow log */
    private static Logger logger = Logger.getLogger("workflow");

    /** current state of this workflow */
    private State state;

    /**
     * This and the next four fields are transient, so they are not serialized with the workflow;
     * consolidate and consolidationKey read them, while the overridden getters read the dataMap
     * copies.
     */
    private transient String userName;

    private transient String vmId;

    private transient String snapshotName;

    private transient long retentionMinutes;

    private transient long replicaRetentionMinutes;

    /** create back up for vmId */
    public SnapshotWorkflow(String userName, SnapshotConsistency consistency, String vmId, String snapshotName, long retentionMinutes, long replicaRetentionMinutes, boolean transientWorkflow)
    {
        // Only the transient form is accepted by this constructor; unlike the other constructor,
        // vmId is not checked for null or empty here.
        if (!transientWorkflow)
        {
            throw new IllegalArgumentException("Persistent snapshot workflow creation is not supported for this constructor.");
        }
        logger.debug("creating transient snapshot workflow - " + "user:" + userName + ", " + "consistency:" + consistency + ", " + "snapshot name:" + snapshotName + ", " + "uuid:" + vmId + ", "
                + "retention:" + retentionMinutes + ", replicaRetention: " + replicaRetentionMinutes);

        // Passing true makes init assign a generated transient id instead of persisting and
        // registering progress.
        init(userName, consistency, vmId, snapshotName, retentionMinutes, replicaRetentionMinutes, transientWorkflow);
        logger.debug(this.getClass().getSimpleName() + " wfId: " + this.getId() + ", vmId: " + vmId + ", snapshotName: " + snapshotName);
    }

    /** create back up for vmId */
    public SnapshotWorkflow(String userName, SnapshotConsistency consistency, String vmId, String snapshotName, long retentionMinutes, long replicaRetentionMinutes)
    {
        logger.debug("creating snapshot workflow - " + "user:" + userName + ", " + "consistency:" + consistency + ", " + "snapshot name:" + snapshotName + ", " + "uuid:" + vmId + ", " + "retention:"
                + retentionMinutes + ", replicaRetention: " + replicaRetentionMinutes);
        if (vmId == null || vmId.isEmpty())
        {
            throw new IllegalArgumentException("vmId is null or empty.");
        }

        // Passing false makes init persist the workflow and register its progress with JobService.
        init(userName, consistency, vmId, snapshotName, retentionMinutes, replicaRetentionMinutes, false);
        logger.debug(this.getClass().getSimpleName() + " wfId: " + this.getId() + ", vmId: " + vmId + ", snapshotName: " + snapshotName);
    }

    /**
     * Called once from a constructor, before next runs: it sets the queued state, the snapshot job
     * type, the dataMap entries the getters read back, the start state and first task, both target
     * VM lists and a ttl, and finally either persists or assigns a transient id.
     */
    protected void init(String userName, SnapshotConsistency consistency, String vmId, String snapshotName, long retentionMinutes, long replicaRetentionMinutes, boolean transientWorkflow)
    {
        jobState = JobState.QUEUED;
        jobType = JobType.SNAPSHOT;

        // Key 106 is set to TRUE for every workflow built here, so isScheduled returns true for
        // them.
        dataMap.put(106, Boolean.TRUE);
        dataMap.put(107, userName);
        dataMap.put(101, vmId);

        // The name passed in is replaced by what updateSnapshotName returns, and that returned
        // value is what both dataMap and the snapshotName field keep.
        snapshotName = updateSnapshotName(vmId, snapshotName, isAllowSnapshotIncompleteVm());
        dataMap.put(103, snapshotName);
        dataMap.put(111, retentionMinutes);
        dataMap.put(112, replicaRetentionMinutes);

        setConsistency(consistency);
        // Example: VM_CONSISTENT starts in STATE_GET_FILE_SANITY_CHECK, so the first GetFiles is
        // followed by the hypervisor snapshot; any other value starts in STATE_GET_FILE and moves
        // straight on to the array snapshot.
        if (consistency == SnapshotConsistency.VM_CONSISTENT)
        {
            state = State.STATE_GET_FILE_SANITY_CHECK;
        }
        else
        {
            // if crash consistent, no sanity check is needed
            state = State.STATE_GET_FILE;
        }

        // initial task;
        current = new GetFiles();

        // The VM id goes into both the progress target list and the workflow's own target list,
        // which setVmId later keeps in step.
        List<String> targetVmIds = new ArrayList<String>();
        targetVmIds.add(vmId);
        progress.setTargetVmIds(targetVmIds);
        getTargetVmIds().add(vmId);

        this.userName = userName;
        this.vmId = vmId;
        this.snapshotName = snapshotName;
        this.retentionMinutes = retentionMinutes;
        this.replicaRetentionMinutes = replicaRetentionMinutes;

        // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
        this.ttl = 24 * 60 * 60 * 1000; // 24 hours

        if (!transientWorkflow)
        {
            // save this workflow
            Updatable updatedObject = persist();
            // If persist returns null, the id is left as it was before progress is registered.
            if (updatedObject != null)
            {
                this.setId(updatedObject.getId());
            }
            JobService.getInstance().registerWorkflowProgress(this);
        }
        else
        {
            setId(genTransientId());
        }
    }

    @Override
    public JobType getJobType()
    {
        return JobType.SNAPSHOT;
    }

    protected State getState()
    {
        return state;
    }

    /**
     * Replaces the single target VM everywhere init recorded it: the transient field, key 101 read
     * by getVmIds, the progress target list (created if absent) and the workflow's target list,
     * each left holding only this id.
     */
    public void setVmId(String vmId)
    {
        this.vmId = vmId;
        dataMap.put(101, vmId);

        if (progress.getTargetVmIds() == null)
        {
            List<String> targetVmIds = new ArrayList<String>();
            targetVmIds.add(vmId);
            progress.setTargetVmIds(targetVmIds);
        }
        else
        {
            progress.getTargetVmIds().clear();
            progress.getTargetVmIds().add(vmId);
        }

        targetVmIds.clear();
        targetVmIds.add(vmId);
    }

    /**
     * Merges this workflow and others into one SnapshotListWorkflow with this workflow's user,
     * consistency and retentions; each element of others must be a SnapshotWorkflow or the cast
     * throws ClassCastException. VM ids are deduplicated keeping the first name: this on vm1/snapA
     * plus others vm2/snapB and vm1/snapC gives vmIds [vm1, vm2] and names [snapA, snapB].
     */
    @Override
    public Workflow consolidate(List<Workflow> others)
    {
        List<String> vmIds = new ArrayList<String>();
        List<String> snapshotNames = new ArrayList<String>();
        vmIds.add(vmId);
        snapshotNames.add(snapshotName);
        for (int i = 0; i < others.size(); ++i)
        {
            SnapshotWorkflow s = (SnapshotWorkflow) others.get(i);
            if (!vmIds.contains(s.vmId))
            {
                logger.debug("consolidating snapshot job with " + s.vmId);
                vmIds.add(s.vmId);
                snapshotNames.add(s.snapshotName);
            }
        }

        return new SnapshotListWorkflow(true, userName, consistency, vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes, null);
    }

    @Override
    public Task next(Task current)
    {
        // set jobstate to running since this function is called
        // after each task
        logger.debug("current state:" + state + ", task outcome:" + current.getOutcome());
        // Every call marks the job running, including the last one that returns null.
        setJobState(JobState.RUNNING);

        if (state == State.STATE_GET_FILE_SANITY_CHECK)
        {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                // create the hypervisor snapshot
                state = State.STATE_HYPERV_SNAP_CREATE;
                return new CreateHyperVisorSnapshot();
            }
            else
            {
                // A failed sanity-check GetFiles ends the workflow with an error; no hypervisor
                // snapshot has been requested yet, so nothing is deleted.
                result = WorkflowResult.createError(id, "Get files operation failed");
            }
        }
        else if (state == State.STATE_GET_FILE)
        {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                state = State.STATE_ARRAY_SNAP_CREATE;
                return new CreateArraySnapshot(false);
            }
            else
            {
                // An error set by an earlier step is kept rather than overwritten.
                if (result == null)
                {
                    result = WorkflowResult.createError(id, "Get files operation failed");
                }

                // Otherwise no hypervisor snapshot step ran or it was downgraded, so the branch
                // falls through to return null and ends with the error.
                if (getConsistency() == SnapshotConsistency.VM_CONSISTENT)
                {
                    // need to snap delete
                    state = State.STATE_HYPERV_SNAP_DELETE;
                    return new DeleteHypervisorSnapshot();
                }
            }
        }
        else if (state == State.STATE_HYPERV_SNAP_CREATE)
        {
            if (current.getOutcome() != TaskOutcome.FINISHED_OK)
            {
                // ignore the error, log it and fall back to crash consistency
                logger.debug("hypervisor snapshot failed, for scheduled snapshot, degraded to crash consistency");
                // Switching consistency here makes the later array-snapshot branch skip
                // DeleteHypervisorSnapshot, since the hypervisor snapshot did not finish.
                setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
            }

            // GetFiles runs a second time whatever the outcome; in STATE_GET_FILE a success leads
            // on to the array snapshot.
            state = State.STATE_GET_FILE;
            return new GetFiles();
        }
        else if (state == State.STATE_ARRAY_SNAP_CREATE)
        {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                // Key 105 holds the array snapshot's output, converted into the payload of the
                // workflow result.
                SnapshotGlobalIdWrapper res = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(105));
                result = new WorkflowResult(id, null, res);
            }
            else
            {
                // On failure the order of precedence is an existing result, then the message under
                // key 108, then a generic message.
                if (result == null)
                {
                    String errString = (String) dataMap.get(108);
                    if (errString != null)
                    {
                        result = WorkflowResult.createError(id, errString);
                    }
                    else
                    {
                        result = WorkflowResult.createError(id, "Create array snapshot operation failed");
                    }
                }
            }

            // Reached on success and failure alike, so a run still VM-consistent removes its
            // hypervisor snapshot before finishing.
            if (getConsistency() == SnapshotConsistency.VM_CONSISTENT)
            {
                state = State.STATE_HYPERV_SNAP_DELETE;
                return new DeleteHypervisorSnapshot();
            }
        }
        else if (state == State.STATE_HYPERV_SNAP_DELETE)
        {
            // A failed delete is only logged; the result from the earlier steps is left as it was
            // and the workflow ends.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK)
            {
                logger.error("Unable to remove hypervisor snapshot, workflow finished");
            }
        }
        else
        {
            logger.error("Unknown state:" + state);
        }
        return null;
    }

    /**
     * Returns a key only while the workflow is still in its start state, so only jobs that have
     * not moved past their first task can be merged; a crash-consistent job in
     * STATE_ARRAY_SNAP_CREATE returns null. Equal keys mean equal consistency, retention minutes,
     * replica retention minutes and user name.
     */
    @Override
    public String consolidationKey()
    {
        // if vm consistent, only can merge start state
        if (consistency == SnapshotConsistency.VM_CONSISTENT)
        {
            if (state != State.STATE_GET_FILE_SANITY_CHECK)
            {
                return null;
            }
        }
        else
        { // crash only consistent
            if (state != State.STATE_GET_FILE)
            {
                return null;
            }
        }

        return SnapshotWorkflow.class.getSimpleName() + "-" + consistency + "-" + retentionMinutes + "-" + replicaRetentionMinutes + "-" + userName;
    }

    @Override
    public String vmNames()
    {
        // vmId is set persistently, vmName is not
        return vmNamesFromIds(getVmIds());
    }

    /**
     * Builds a new one-element list from key 101 on each call, so callers can change it without
     * touching the workflow's data.
     */
    @Override
    public List<String> getVmIds()
    {
        String v = (String) dataMap.get(101);
        List<String> ret = new ArrayList<String>();
        ret.add(v);
        return ret;
    }

    @Override
    public boolean isScheduled()
    {
        // Unboxes the Boolean under key 106, which init stores as TRUE.
        return (Boolean) dataMap.get(106);
    }

    @Override
    public long getReplicaRetentionMinutes()
    {
        // The Long casts here and in getRetentionMinutes hold because init stored the long
        // arguments, which autobox to Long.
        return (Long) dataMap.get(112);
    }

    @Override
    public long getRetentionMinutes()
    {
        return (Long) dataMap.get(111);
    }

    @Override
    public String getUserName()
    {
        return (String) dataMap.get(107);
    }

    @Override
    public List<String> getSnapshotNames()
    {
        String name = (String) dataMap.get(103);
        List<String> ret = new ArrayList<String>();
        ret.add(name);
        return ret;
    }

    /**
     * Always a new empty map.
     */
    @Override
    public Map<String, List<String>> getScheduleNameMap()
    {
        return new HashMap<String, List<String>>();
    }

    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList()
    {
        // snapshot is done internally, the result is put in dataMap
        // in state STATE_ARRAY_SNAP_CREATE
        return null;
    }
}
