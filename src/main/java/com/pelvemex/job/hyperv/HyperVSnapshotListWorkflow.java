/*
 * Runs one Hyper-V snapshot job for a list of VMs as a state machine in next(): it fetches file
 * lists, creates the array snapshot, checks VM-consistent downgrades and replicates to the cloud.
 * Each step's task reports back through next(), which either returns the following task or sets
 * the final result and returns null. Per-VM data sits in parallel lists indexed by a VM's position
 * in vmIds. These lists are sized in init and extended together in consolidate. consolidationKey
 * and consolidate let queued compatible jobs merge, while canParallelize keeps two list workflows
 * with a shared VM from running together.
 */
package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.ReplicateSnapshot;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XStreamAlias("HyperVSnapshotListWorkflow")
public class HyperVSnapshotListWorkflow extends HyperVBaseSnapshotWorkflow {
    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger("workflow");

    protected static final String VM_POWERED_OFF = "Vm is powered off. ";

    /**
     * Steps of next(); init starts a new workflow in STATE_GETTING_FILES, and next() still moves
     * STATE_CREATING_CONFIGS on to STATE_GETTING_FILES on success.
     */
    public enum State {
        STATE_CREATING_CONFIGS,
        STATE_GETTING_FILES,
        STATE_CREATING_ARRAY_SNAP,
        STATE_REPLICATE_SNAPSHOT_TO_CLOUD
    }

    /**
     * Current step; besides driving next(), it gates consolidationKey so only workflows still
     * getting files can merge.
     */
    private State state;

    /**
     * Master index for the per-VM lists below: entry i of resultList, fileNames, vmStubs,
     * fileListResult, isConsistencyDowngraded and snapshotNames belongs to vmIds.get(i).
     */
    List<String> vmIds;
    /**
     * Per-VM reason why the VM-consistent snapshot was downgraded, or
     * {@code null} if it was not downgraded.
     */
    protected List<String> isConsistencyDowngraded;
    /**
     * Crash-consistent config file per VM, read by index in fixConfigFileIfDowngraded; init
     * creates it empty instead of padding it per VM like the other lists.
     */
    protected List<String> oldCrashConsistentConfigFile;
    boolean scheduled;
    long replicaRetentionMinutes; // retention to apply on the replica of this snapshot
    long retentionMinutes; // retention for this snapshot
    String userName;
    /**
     * Per-VM snapshot id and text; each starts as a placeholder with id ("", -1L) and null text,
     * and the whole list becomes the success result.
     */
    List<Tuple<SnapshotGlobalIdWrapper, String>> resultList;
    /**
     * Per-VM file lists, null until setFileNames(index, ...) fills the slot.
     */
    List<List<String>> fileNames;
    List<Tuple<String, Boolean>> vmStubs;
    List<String> snapshotNames;
    ArrayList<List<String>> fileListResult;
    /**
     * Maps a VM id to the schedule names that asked for it; consolidate appends the other
     * workflows' names per VM.
     */
    Map<String, List<String>> scheduleNameMap;

    /**
     * Leaves all fields unset because init is not called, so the per-VM lists and state stay null
     * until assigned.
     */
    protected HyperVSnapshotListWorkflow() {
        super();
    }

    /**
     * Main constructor; all list arguments must line up by index, one snapshot name per VM id.
     */
    public HyperVSnapshotListWorkflow(final boolean scheduled, final String userName, final SnapshotConsistency consistency,
            final List<String> vmIds, final List<String> snapshotNames, final long retentionMinutes, final long replicaRetentionMinutes,
            Map<String, List<String>> scheduleNameMap) {
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes, scheduleNameMap);
    }

    /**
     * Single-VM form: wraps the VM id, snapshot name and schedule name into one-element lists and
     * a one-entry map keyed by the VM id, then shares init.
     */
    public HyperVSnapshotListWorkflow(final boolean scheduled, final String userName, final SnapshotConsistency consistency,
            final String vmId, final String snapshotName, final long retentionMinutes, final long replicaRetentionMinutes,
            String scheduleName) {
        List<String> vmIds = new ArrayList<>();
        vmIds.add(vmId);
        List<String> snapshotNames = new ArrayList<>();
        snapshotNames.add(snapshotName);
        Map<String, List<String>> scheduleNameMultiMap = new HashMap<>();
        List<String> scheduleNameList = new ArrayList<>();
        scheduleNameList.add(scheduleName);
        scheduleNameMultiMap.put(vmId, scheduleNameList);
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes, replicaRetentionMinutes, scheduleNameMultiMap);
    }

    /**
     * Common setup for both constructors; snapshot names are recomputed from the VM list before
     * anything is stored, and the logs show the recomputed names.
     */
    private void init(final boolean scheduled, final String userName, final SnapshotConsistency consistency,
            final List<String> vmIds, final List<String> snapshotNames, final long retentionMinutes, final long replicaRetentionMinutes,
            Map<String, List<String>> scheduleNameMap) {

        //regenerate snapshotNames
        List<String> resnapshotNames = updateSnapshotNames(vmIds, snapshotNames, isAllowSnapshotIncompleteVm());
        jobState = JobState.QUEUED;
        jobType = JobType.SNAPSHOT;

        logger.debug("creating snapshot list workflow"
                + " scheduled:" + scheduled
                + ", userName:" + userName
                + " consistency:" + consistency
                + ", retention:" + retentionMinutes
                + ", replicaRetention: " + replicaRetentionMinutes);
        logger.debug("vmIds:" + Util.printableString(vmIds, 32));
        logger.debug("snapshot names:" + resnapshotNames);
        this.userName = userName;
        this.scheduled = scheduled;
        this.resultList = new ArrayList<>();
        fileNames = new ArrayList<>();
        vmStubs = new ArrayList<>();
        fileListResult = new ArrayList<>();
        this.vmIds = new ArrayList<>();
        this.snapshotNames = new ArrayList<>();
        this.isConsistencyDowngraded = new ArrayList<>();
        this.oldCrashConsistentConfigFile = new ArrayList<>();

        // Adds one placeholder per VM so the index-based setters can call set(index, ...) without
        // going past the list's end; with an empty vmIds the lists stay empty.
        for (String vmId : vmIds) {
            resultList.add(new Tuple<>(new SnapshotGlobalIdWrapper("", -1L), null));
            fileNames.add(null);
            vmStubs.add(null);
            isConsistencyDowngraded.add(null);
            fileListResult.add(null);
        }

        // Keeps the caller's list objects by reference, replacing the empty lists made just above.
        this.vmIds = vmIds;
        this.snapshotNames = resnapshotNames;
        this.retentionMinutes = retentionMinutes;
        this.replicaRetentionMinutes = replicaRetentionMinutes;
        progress.setTargetVmIds(this.vmIds);
        getTargetVmIds().addAll(this.vmIds);

        setConsistency(consistency);

        // The first task is the file-list fetch, matching the starting state, so next() is first
        // called with that task's outcome.
        this.state = State.STATE_GETTING_FILES;
        current = new HyperVGetFileLists();

        if (scheduled) {
            // Scheduled jobs get a time-to-live of 24 × 3,600,000 ms = 86,400,000 ms, one day.
            ttl = 24 * (60 * 60 * 1000);
        }
        this.scheduleNameMap = scheduleNameMap;
    }

    /**
     * Lets the base class persist first, so getId() holds a value by the time it is logged;
     * consolidate calls this on a merged workflow.
     */
    @Override
    public void initialPersist() {
        super.initialPersist();

        logger.debug(getClass().getSimpleName()
                + " wfId: " + getId()
                + ", vmId: " + Util.printableString(getVmIds(), 32)
                + ", snapshotName: " + Util.printableString(snapshotNames, 32));
    }

    @Override
    public JobType getJobType() {
        return JobType.SNAPSHOT;
    }

    /**
     * Each call handles the finished task for the current state: on FINISHED_OK it advances state
     * and returns the next task, otherwise it sets an error result; every path that sets result
     * returns null.
     */
    @Override
    public Task next(final Task current) {
        logger.debug("current state:" + state + ", task outcome:" + current.getOutcome());
        setJobState(JobState.RUNNING);

        if (state == State.STATE_CREATING_CONFIGS) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_GETTING_FILES;
                return new HyperVGetFileLists();
            } else {
                result = WorkflowResult.createError(id, "Create configs operation failed");
            }
        } else if (state == State.STATE_GETTING_FILES) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_CREATING_ARRAY_SNAP;
                return new HyperVCreateArraySnapshotList(true);
            } else {
                result = WorkflowResult.createError(id, "Get files operation failed");
            }
        } else if (state == State.STATE_CREATING_ARRAY_SNAP) {
            // Named debug point hit after the array snapshot task, whatever its outcome.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.hyperv.HyperVSnapshotWorkflow.After.CreateArraySnapshot");
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // Only VM-consistent jobs check downgrades: each VM contributes its downgrade
                // reason, or null, in vmIds order.
                if (getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
                    List<String> vmDowngradeErrors = new ArrayList<>();
                    for (int index = 0; index < getVmIds().size(); index++) {
                        vmDowngradeErrors.add(getVmConsistentDowngradeStr(index));
                    }
                    Map<String, List<String>> errorMap = HyperVUtil.createErrorMap(getVmIds(), vmDowngradeErrors);
                    // An empty error map means no VM was downgraded, so replication proceeds;
                    // otherwise the job ends with one consolidated error and is not replicated.
                    if (errorMap.size() == 0) {
                        state = State.STATE_REPLICATE_SNAPSHOT_TO_CLOUD;
                        return new ReplicateSnapshot();
                    } else {
                        logger.warn("VM-consistent snapshot downgrade errors: " + errorMap);
                        String errorStr = HyperVUtil.consolidateLogMessages(errorMap,
                                Log.Message.HYPERV_VM_CONSISTENT_SNAP_DOWNGRADE,
                                "VM-consistent snapshots downgraded: ", isScheduled());
                        result = WorkflowResult.createError(id, errorStr);
                    }
                } else {
                    // Snapshots that are not VM-consistent are replicated without downgrade checks
                    state = State.STATE_REPLICATE_SNAPSHOT_TO_CLOUD;
                    return new ReplicateSnapshot();
                }
            } else {
                // Error text can be left in dataMap under key 108; the task's exception message
                // wins over it, and a generic message is the last fallback.
                String errString = (String) dataMap.get(108);
                if (current.getLastKnownException() != null) {
                    result = WorkflowResult.createError(id, current.getLastKnownException().getMessage());
                } else if (errString != null && !errString.isEmpty()) {
                    result = WorkflowResult.createError(id, errString);
                } else {
                    result = WorkflowResult.createError(id, "Create array snapshot operation failed");
                }
            }
        } else if (state == State.STATE_REPLICATE_SNAPSHOT_TO_CLOUD) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // Success hands back the per-VM result tuples gathered during the run.
                result = new WorkflowResult(id, null, resultList);
            } else {
                String errString = (String) dataMap.get(108);
                if (current.getLastKnownException() != null) {
                    result = WorkflowResult.createError(id, current.getLastKnownException().getMessage());
                } else if (StringUtils.isNotBlank(errString)) {
                    result = WorkflowResult.createError(id, errString);
                } else {
                    // With assertions enabled this throws AssertionError before any result is set;
                    // without them the generic error below is used.
                    assert (false) : "Replicate snapshot task failed without an error message ";
                    result = WorkflowResult.createError(id, "Replicate snapshot operation failed");
                }
            }
        }
        return null;
    }

    /**
     * For a downgraded VM-consistent snapshot, puts the old crash-consistent
     * config file back as the first snapshot path and rebuilds the file paths
     * of the snapshot attributes.
     */
    public void fixConfigFileIfDowngraded(List<SnapshotAttributes> attrs, List<List<String>> paths, List<String> newXmlFilePaths, int index) {
        assert newXmlFilePaths != null && newXmlFilePaths.size() > index :
                "newXmlFilePaths malformed: " + newXmlFilePaths + " index: " + index;
        if (attrs.get(index).isVmwareSnapshotTaken()) {
            assert !paths.get(index).contains(getOldCrashConsistentConfigFile().get(index)) :
                    "VM-consistent snapshot paths should not contain old config file.";
        } else if (newXmlFilePaths.get(index) != null) {
            assert !paths.get(index).contains(getOldCrashConsistentConfigFile().get(index)) :
                    "Downgraded VM-consistent snapshot paths should not contain old config file yet.";
            assert (HyperVVirtualMachineFile.isConfigFile(paths.get(index).get(0))) :
                    "First file in snapshot list must be config file: " + paths.get(index);
            // Replace the config file in place with the old crash-consistent config file
            paths.get(index).set(0, getOldCrashConsistentConfigFile().get(index));
            // The attributes' file names derive from the paths, so they are rebuilt after the swap
            // to stay in step.
            attrs.get(index).setFilePaths(
                    SnapshotUtils.buildFileNamesFromSnapshotFilePaths(HypervisorType.HYPERV, paths.get(index), attrs.get(index).getVmId()));
        } else {
            // Should find the config file as is in the filepaths for crash-consistent snapshot
            assert paths.get(index).contains(getOldCrashConsistentConfigFile().get(index)) :
                    "Crash-consistent snapshot paths should contain old config file: " + getOldCrashConsistentConfigFile().get(index) + " is not in "
                            + paths.get(index);
        }
    }

    /**
     * Marks VMs from indexStartInclusive up to but not including indexEndExclusive as downgraded
     * with the same reason, and stores whatever setVmwareSnapshotTaken(false) returns back in
     * attrs. After this, isVmConsistentSnapshot is false for those indexes and next() reports them
     * as downgrade errors. An empty range (start >= end) changes nothing.
     */
    public void vmConsistentSnapshotDowngrade(String errorStr, List<SnapshotAttributes> attrs, int indexStartInclusive,
            int indexEndExclusive) {
        for (int index = indexStartInclusive; index < indexEndExclusive; index++) {
            downgradeConsistency(index, errorStr);
            attrs.set(index, attrs.get(index).setVmwareSnapshotTaken(false));
        }
    }

    @Override
    public String vmNames() {
        return vmNamesFromIds(getVmIds());
    }

    @Override
    public Workflow consolidate(final List<Workflow> others)
            throws UnexpectedInternalException {
        // The merged workflow starts from this one's settings and lists, then takes on each other
        // workflow's VMs.
        HyperVSnapshotListWorkflow ret = new HyperVSnapshotListWorkflow(scheduled, userName, consistency, getVmIds(), snapshotNames, retentionMinutes,
                replicaRetentionMinutes, scheduleNameMap);
        for (Workflow wf : others) {
            BaseSnapshotWorkflow w = (BaseSnapshotWorkflow) wf;
            // Merging is refused if any other workflow is a different type or differs in
            // scheduling, user or either retention.
            if (!(w instanceof HyperVSnapshotListWorkflow && w.isScheduled() == scheduled && w.getUserName().equals(userName)
                    && w.getReplicaRetentionMinutes() == replicaRetentionMinutes && w.getRetentionMinutes() == retentionMinutes)) {
                throw new UnexpectedInternalException("Consolidating incompatible workflows");
            }

            Map<String, List<String>> otherScheduleNameMap = w.getScheduleNameMap();

            for (int i = 0; i < w.getVmIds().size(); i++) {
                // Schedule names are merged for every VM of the other workflow, including VMs this
                // workflow already has, so a shared VM collects names from both.
                if (otherScheduleNameMap != null) {
                    List<String> scheduleNameList = ret.scheduleNameMap.get(w.getVmIds().get(i));
                    if (scheduleNameList == null) {
                        scheduleNameList = new ArrayList<>();
                    }
                    scheduleNameList.addAll(otherScheduleNameMap.get(w.getVmIds().get(i)));
                    ret.scheduleNameMap.put(w.getVmIds().get(i), scheduleNameList);
                }

                // A VM not already present is appended to every per-VM list at once, with its own
                // snapshot name and placeholders elsewhere, so all lists keep the same index for
                // it.
                if (!getVmIds().contains(w.getVmIds().get(i))) {
                    ret.getVmIds().add(w.getVmIds().get(i));
                    ret.isConsistencyDowngraded.add(null);
                    ret.getSnapshotNames().add(w.getSnapshotNames().get(i));
                    ret.getSnapshotResultList().add(new Tuple<>(new SnapshotGlobalIdWrapper("", -1L), null));
                    ret.getFileNames().add(null);
                    ret.getVmStubs().add(null);
                    ret.getFileListResult().add(null);
                }
            }
        }

        // The merged workflow is persisted only when this one already has an id.
        if (getId() != null) {
            ret.initialPersist();
        }

        return ret;
    }

    /**
     * A null key keeps the workflow out of consolidation. Example: VM_CONSISTENT, retention 60,
     * replica 120, user u and hypervisor h give "HyperVSnapshotWorkflow-VM_CONSISTENT-60-120-u-h";
     * any other consistency leaves the hypervisor empty, so the key ends in "-".
     */
    @Override
    public String consolidationKey() {
        // Consolidate only if we did not start creating array snapshots or above
        if (state != State.STATE_GETTING_FILES) {
            return null;
        }

        String hypervisor = "";
        // The hypervisor name comes only from the first VM id, and only for VM-consistent jobs.
        if (getConsistency() == SnapshotConsistency.VM_CONSISTENT && getVmIds() != null && getVmIds().size() > 0) {
            hypervisor = HyperVUtil.getHypervisorNameFromVmId(getVmIds().get(0));
        }
        return "HyperVSnapshotWorkflow" + "-" +
                consistency + "-" + retentionMinutes + "-" + replicaRetentionMinutes + "-" + userName + "-" + hypervisor;
    }

    /**
     * Returns false only when the other workflow is also a list workflow and shares at least one
     * VM id; any other workflow type may run alongside.
     */
    @Override
    public boolean canParallelize(final Workflow wf) {
        if (wf instanceof HyperVSnapshotListWorkflow) {
            HyperVSnapshotListWorkflow w = (HyperVSnapshotListWorkflow) wf;
            List<String> otherTargetVmIds = w.getVmIds();
            for (String vmId : otherTargetVmIds) {
                if (getVmIds().contains(vmId)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List<String> getVmIds() {
        return vmIds;
    }

    protected void setVmIds(List<String> vmIds) {
        this.vmIds = vmIds;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    protected boolean getScheduled() {
        return scheduled;
    }

    protected void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    @Override
    public long getReplicaRetentionMinutes() {
        return replicaRetentionMinutes;
    }

    protected void setReplicaRetentionMinutes(long replicaRetentionMinutes) {
        this.replicaRetentionMinutes = replicaRetentionMinutes;
    }

    @Override
    public long getRetentionMinutes() {
        return retentionMinutes;
    }

    protected void setRetentionMinutes(long retentionMinutes) {
        this.retentionMinutes = retentionMinutes;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    protected void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList() {
        return resultList;
    }

    protected void setResultList(List<Tuple<SnapshotGlobalIdWrapper, String>> resultList) {
        this.resultList = resultList;
    }

    @Override
    public List<String> getFileNames(int index) {
        return fileNames.get(index);
    }

    @Override
    public void setFileNames(int index, List<String> fileNames) {
        this.fileNames.set(index, fileNames);
    }

    /**
     * Exposes the whole list so consolidate can append a slot for a new VM.
     */
    protected List<List<String>> getFileNames() {
        return fileNames;
    }

    @Override
    public Tuple<String, Boolean> getVmStub(int index) {
        return vmStubs.get(index);
    }

    @Override
    public void setVmStub(int index, Tuple<String, Boolean> vmStub) {
        vmStubs.set(index, vmStub);
    }

    private List<Tuple<String, Boolean>> getVmStubs() {
        return vmStubs;
    }

    @Override
    public List<String> getSnapshotNames() {
        return snapshotNames;
    }

    protected void setSnapshotNames(List<String> snapshotNames) {
        this.snapshotNames = snapshotNames;
    }

    /**
     * Per-VM slots, null until filled, extended by consolidate along with the other per-VM lists.
     */
    public ArrayList<List<String>> getFileListResult() {
        return fileListResult;
    }

    protected void setFileListResult(ArrayList<List<String>> fileListResult) {
        this.fileListResult = fileListResult;
    }

    protected State getState() {
        return state;
    }

    protected void setState(State state) {
        this.state = state;
    }

    /**
     * True only when the job asked for VM consistency and this VM has no recorded downgrade
     * reason.
     */
    public boolean isVmConsistentSnapshot(int index) {
        // Return true if request is for vm-consistent snapshot and there was
        // no error about downgrading the consistency level
        if (getConsistency() == SnapshotConsistency.VM_CONSISTENT && isConsistencyDowngraded.get(index) == null) {
            return true;
        }
        return false;
    }

    public List<String> getOldCrashConsistentConfigFile() {
        return oldCrashConsistentConfigFile;
    }

    /**
     * Stores the reason at the VM's slot; the index must already exist, and a null reason marks
     * the VM as not downgraded again.
     */
    public void downgradeConsistency(int index, String reason) {
        isConsistencyDowngraded.set(index, reason);
    }

    /**
     * Returns the stored reason, or null when there is none; next() passes these values to
     * HyperVUtil.createErrorMap.
     */
    public String getVmConsistentDowngradeStr(int index) {
        if (isConsistencyDowngraded.get(index) == null) {
            return null;
        }
        return isConsistencyDowngraded.get(index);
    }

    @Override
    public Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult(int index) {
        return resultList.get(index);
    }

    @Override
    public void setSnapshotResult(int index, Tuple<SnapshotGlobalIdWrapper, String> res) {
        resultList.set(index, res);
    }

    /**
     * Replaces the current task so a test can inject its own file-list task.
     */
    public void testSetHyperVGetFileLists(HyperVGetFileLists getFileLists) {
        current = getFileLists;
    }

    @Override
    public Map<String, List<String>> getScheduleNameMap() {
        return scheduleNameMap;
    }
}
