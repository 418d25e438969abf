/*
 * Runs a clone job as a state machine over a shared data map. Each constructor fills the map, sets
 * the first task, registers progress and persists the workflow. One constructor starts from an
 * existing snapshot; the other starts from a VM that must first be snapshotted. The job runtime
 * passes each finished task to next, which checks its outcome, advances state and returns the
 * following task (setup validation, file listing, array snapshot, array clone), or records a
 * result and returns null. Tasks and this class exchange values through numbered keys in the map,
 * and the single-slot accessors accept index 0 only.
 */
package com.pelvemex.job.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.JobService;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.job.snapshot.CloneNotification;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.GenericWorkflowJobProgress;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XStreamAlias("GenericCloneWorkflow")
public class GenericCloneWorkflow extends GenericSnapshotListWorkflow {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Steps of the clone job; next reads the current value to decide what the finished task's
     * outcome means. A clone from a snapshot goes from SETUP_VALIDATION straight to
     * CREATING_CLONE, while a clone from a VM passes through all four values in declaration order.
     */
    public enum State {
        STATE_SETUP_VALIDATION, // basic setup validation and ensure resources
        STATE_GETTING_FILES, // getting vm file paths
        STATE_CREATING_ARRAY_SNAPSHOT, // create array snapshot
        STATE_CREATING_CLONE// create clone
    }

    protected State state;
    /**
     * Chooses the path through next: true skips file listing and the array snapshot. Each
     * constructor sets it explicitly rather than relying on this default.
     */
    protected boolean cloneFromSnapshot = true;
    protected SnapshotGlobalIdWrapper cloneFromSnapshotId = null;
    protected String cloneFromVmId = null;
    protected Map<String, ArrayList<String>> destPaths = new HashMap<String, ArrayList<String>>();
    /**
     * IPC clone information that GenericCreateArrayClone stores here after its call returns.
     */
    protected CloneSnapshotRequestInfo cloneResult;

    public GenericCloneWorkflow() {
    }

    /**
     * Starts from an existing snapshot: only the snapshot id, the base name in key 207 and the
     * destination are recorded, and the file lists are not seeded here. Progress is registered
     * with JobService before persistObject runs, so registration sees the timestamp-based id,
     * which may then be replaced.
     */
    public GenericCloneWorkflow(SnapshotGlobalIdWrapper snapshotId, String baseName, int count,
            CloneDestParam dest, boolean addToInventory, String customSpec) throws Exception {
        this.jobType = JobType.CLONE;
        this.jobState = JobState.QUEUED;
        // Timestamp-based id, kept unless persistObject gets a persisted object back and adopts
        // its id.
        this.id = "GenericCloneWorkflow@" + format.format(new Date());
        setCloneFromSnapshot(true);
        this.setCloneFromSnapshotId(snapshotId);
        getDataMap().put(207, baseName);
        setDestinationParameter(dest);
        setInitialTaskAndState();

        registerForProgressForSnapshot(customSpec);
        persistObject();
    }

    /**
     * vmUUID and requested base name, take the first snapshot for clone afterwards
     */
    public GenericCloneWorkflow(String vmUUID, String baseName, int count,
            SnapshotConsistency consistency, CloneDestParam dest, String customSpec) {
        // These checks only run when assertions are enabled; with assertions off, a blank id or a
        // count of zero or less passes through.
        assert !StringUtils.isBlank(vmUUID) : "vmUUID is blank";
        assert count > 0 : "count is zero or less, count = " + count;

        this.id = "GenericCloneWorkflow@" + format.format(new Date());
        this.jobType = JobType.CLONE;
        this.jobState = JobState.QUEUED;
        // False sends next through file listing and the array snapshot before the clone is made.
        setCloneFromSnapshot(false);
        setCloneFromVmId(vmUUID);
        setConsistency(consistency);

        getDataMap().put(207, baseName);
        // Key 103 is what getSnapshotNames returns: base name "web" gives the snapshot name "for
        // web".
        getDataMap().put(103, "for " + baseName);

        // Each of the three lists gets exactly one entry, so index 0 exists, which is the only
        // index the accessors below accept.
        this.resultList = new ArrayList<Tuple<SnapshotGlobalIdWrapper, String>>();
        this.fileNames = new ArrayList<List<String>>();
        this.vmStubs = new ArrayList<Tuple<String, Boolean>>();

        this.resultList.add(new Tuple<SnapshotGlobalIdWrapper, String>(new SnapshotGlobalIdWrapper(
                "", -1L), null));
        this.fileNames.add(null);
        this.vmStubs.add(null);
        setDestinationParameter(dest);
        setInitialTaskAndState();

        // Unlike the snapshot constructor, this one also puts the VM on the progress target list.
        registerForProgressForClone(vmUUID, customSpec);
        persistObject();
    }

    /**
     * Fills the map the way a clone from a snapshot needs it: snapshot id in key 105, base name in
     * 207, fixed flags in 219, 221 and 230, and the snapshot's file paths at index 0 (key 102).
     * Key 219 set to false means GenericCreateArrayClone does not treat its run as a restart. attr
     * must be non-null.
     */
    protected void updateDataMapForCloneFromSnapshot(SnapshotGlobalIdWrapper snapshotId,
            String baseName, int count, CloneDestParam dest, SnapshotAttributes attr) {
        dataMap.put(105, snapshotId);
        dataMap.put(207, baseName);
        dataMap.put(219, new Boolean(false));
        dataMap.put(221, Boolean.TRUE); // assume that vm resides in local share
        dataMap.put(230, Boolean.FALSE);

        List<String> fileNames = attr.getFilePaths();

        this.setFileNames(0, fileNames);
        this.setDestinationParameter(dest);
    }

    /**
     * Makes the VM the only target on the progress, appends it to the workflow's own target list,
     * then registers. progress must be a GenericWorkflowJobProgress, the type getJobProgressType
     * returns, or the cast fails.
     */
    private void registerForProgressForClone(String vmUUID, String cloneSpec) {
        assert (progress instanceof GenericWorkflowJobProgress);
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmUUID);
        progress.setTargetVmIds(vmIds);
        this.getTargetVmIds().add(vmUUID);
        GenericWorkflowJobProgress genProgress = (GenericWorkflowJobProgress) progress;
        genProgress.setCloneSpec(cloneSpec);
        JobService.getInstance().registerWorkflowProgress(this);
    }

    /**
     * Same registration as for a VM clone, except no target VMs are set; only the clone spec is.
     */
    protected void registerForProgressForSnapshot(String cloneSpec) {
        assert (progress instanceof GenericWorkflowJobProgress);

        GenericWorkflowJobProgress genProgress = (GenericWorkflowJobProgress) progress;
        genProgress.setCloneSpec(cloneSpec);

        JobService.getInstance().registerWorkflowProgress(this);
    }

    protected void persistObject() {
        logger.debug("workflow " + this.id + " created");

        // persist returns the stored object; when it is non-null, its id replaces the
        // timestamp-based one.
        Updatable updatedObject = this.persist();
        if (updatedObject != null) {
            this.setId(updatedObject.getId());
        }
    }

    @Override
    protected void allTasksCompleted() {
        result = WorkflowResult.createGenericOkInstance(id);
        saveModifiedFilesData();
    }

    // set completed (modified) file names in the progress
    protected void saveModifiedFilesData() {
        CloneDestParam dest = (CloneDestParam) this.dataMap.get(235);

        if (dest == null || dest.getDatastoreName() == null) {
            return;
        }

        String baseName = (String) this.dataMap.get(207);
        short[] proposedSuffixes = (short[]) this.dataMap.get(214);

        if (baseName == null) {
            return;
        }

        List<String> files = (List<String>) this.dataMap.get(102);

        if (files == null) {
            return;
        }

        // Rebuilds the clone directory name with the same rule GenericCreateArrayClone used for
        // the IPC path, taking the first suffix stored in key 214.
        baseName = GenericCreateArrayClone.buildBaseName(baseName, proposedSuffixes[0]);
        Map<String, String> modifiedFiles = new HashMap<String, String>();
        // Numbering starts at 1 and follows the order of the list in key 102.
        int i = 1;

        for (String file : files) {
            modifiedFiles.put("File_" + i++, "/"
                    + dest.getDatastoreName() + "/" + baseName + "/"
                    + getFileNameFromLocalPath(file));
        }

        progress.setModifiedFiles(modifiedFiles);
    }

    /**
     * Get file name from full qualified name.
     */
    protected static String getFileNameFromLocalPath(String localPath) {
        // Splits on "/" and keeps the last piece, so "/vol/vm1/disk.vmdk" gives "disk.vmdk".
        // String.split drops trailing empty strings, so "/vol/vm1/" gives "vm1", and a name with
        // no slash is returned whole.
        assert (localPath != null);
        String[] localPathParts = localPath.split("/");
        assert localPathParts.length > 0;
        logger.debug("GenericCloneWorkFlow: getFileNameFromLocalPath for " + localPath + " is "
                + localPathParts[localPathParts.length - 1]);
        return localPathParts[localPathParts.length - 1];
    }

    protected void sendCloneEvent(List<String> paths) {
        // Publishes an ARRAY_CLONE_RESULT event carrying this workflow's id and the given paths
        // through the shared EventService.
        Event event = new Event(EventType.ARRAY_CLONE_RESULT, new CloneNotification(this.id, paths));
        EventService.getInstance().publish(event);
    }

    protected void setInitialTaskAndState() {
        // Every run begins with setup validation; both constructors call this after the data map
        // is filled.
        current = new GenericCloneSetupValidationTask();
        state = State.STATE_SETUP_VALIDATION;
    }

    protected void setDestinationParameter(CloneDestParam dest) {
        // A destination with a null or empty datastore name is not stored, so key 235 stays
        // absent. saveModifiedFilesData then does nothing, and GenericCreateArrayClone asserts
        // that the key is present.
        if (dest != null && dest.getDatastoreName() != null && !dest.getDatastoreName().isEmpty()) {
            dataMap.put(235, dest);
        }
    }

    public int getCloneCount() {
        // Key 208 holds the requested count; if the key is absent, the count is 0.
        Integer count = (Integer) dataMap.get(208);
        return (count == null) ? 0 : count;
    }

    @Override
    public Task next(Task current) {
        logger.debug("current state:" + this.state + ", task outcome:" + current.getOutcome());
        // Every call marks the job RUNNING, including a call that ends the job with an error.
        setJobState(JobState.RUNNING);

        if (this.state == State.STATE_SETUP_VALIDATION) {
            // A failed setup ends the job with the error text from key 108 together with the
            // task's exception.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                logger.error(current.getLastKnownException());

                String error = (String) dataMap.get(108);
                result = WorkflowResult.createError(id, current.getLastKnownException(), error);
                return null;
            }

            // A clone from a snapshot has nothing to list or snapshot, so the clone task comes
            // next.
            if (this.isCloneFromSnapshot()) {
                state = State.STATE_CREATING_CLONE;
                return new GenericCreateArrayClone();
            }

            state = State.STATE_GETTING_FILES;
            return new GenericGetFileLists();
        } else if (this.state == State.STATE_GETTING_FILES) {
            if (isCloneFromSnapshot()) {
                // this should never happen
                throw new RuntimeException(
                        "Cannot get to STATE_GETTING_FILES if we are created from a snapshot");
            } else {
                // The file lists are in place, so the array snapshot task comes next. It is told
                // whether the clone starts from a snapshot, which on this branch is false.
                if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                    state = State.STATE_CREATING_ARRAY_SNAPSHOT;
                    return new GenericCreateArraySnapshotList(this.isCloneFromSnapshot());
                } else {
                    // On failure, result is set here and control falls through to the final return
                    // null.
                    logger.error(current.getLastKnownException());

                    String error = (String) dataMap.get(108);
                    result = WorkflowResult.createError(id, current.getLastKnownException(), error);
                }
            }
        } else if (this.state == State.STATE_CREATING_ARRAY_SNAPSHOT) {
            if (isCloneFromSnapshot()) {
                // this should never happen
                throw new RuntimeException(
                        "Cannot get to STATE_CREATING_ARRAY_SNAPSHOT if we are created from a snapshot");
            } else {
                if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                    // Key 105 holds the snapshot id, the same key setSnapshotResult writes.
                    SnapshotGlobalIdWrapper snapshotId =
                            SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap
                                    .get(105));

                    SnapshotAttributes attr = null;
                    String error = null;
                    try {
                        // The id is recorded as the clone source only if the inventory lookup
                        // succeeds; if the lookup throws, the error text is taken from key 108.
                        attr =
                                WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(
                                        snapshotId);
                        this.setCloneFromSnapshotId(snapshotId);
                    } catch (Exception e) {
                        logger.error("Error getting snapshot attributes, workflow finished");
                        logger.error(e.getMessage());
                        error = (String) dataMap.get(108);
                    }

                    if (error == null) {
                        assert attr != null;
                        state = State.STATE_CREATING_CLONE;

                        return new GenericCreateArrayClone();
                    } else {
                        // An error text leads to an error result and no further task.
                        result = WorkflowResult.createError(id, error);
                        return null;
                    }
                } else {
                    logger.error(current.getLastKnownException());
                    String error = (String) dataMap.get(108);
                    result = WorkflowResult.createError(id, current.getLastKnownException(), error);
                }
            }

        } else if (this.state == State.STATE_CREATING_CLONE) {
            // A named debug point, reached after the clone task returns and before its outcome is
            // examined.
            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.job.generic.GenericCloneWorkflow.After.CreateArrayClone");

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                logger.debug("GenericCloneWorkflow Array clone creation finished ok.");
                // On success, result first carries resultList; allTasksCompleted then sets the
                // generic OK result and records the modified file paths.
                result = new WorkflowResult(id, null, this.resultList);
                allTasksCompleted();
            } else {
                // need to find whether clones were created to make a clean result
                logger.error("Clone creation failed (not all clones are created)");

                // Key 210 lists the clones that were made. Any entry counts as partial success, so
                // the result carries those clones rather than an error; with one entry, the result
                // holds that one clone.
                @SuppressWarnings("unchecked")
                List<Tuple<Long, String>> resultList =
                        (List<Tuple<Long, String>>) dataMap
                                .get(210);

                if (resultList != null && resultList.size() > 0) {
                    // just log current message
                    logger.error("Not all clones were made, created " + resultList.size()
                            + " clones");

                    // clone workflow supports partial success, we are done
                    result = new WorkflowResult(id, null, resultList);
                } else {
                    // something happen at the first clone, we are done
                    logger.error("No clones were made, workflow finished.");
                    logger.error(current.getLastKnownException());

                    result =
                            WorkflowResult.createError(id, current.getLastKnownException(),
                                    "Operation completed but no clone is created.");
                }
            }
        }

        // Reached after a step that set result on failure or completion; no further task is
        // returned.
        return null;
    }

    public void setCloneResult(CloneSnapshotRequestInfo result) {
        this.cloneResult = result;
    }

    public CloneSnapshotRequestInfo getCloneResult() {
        return this.cloneResult;
    }

    public void setDestPaths(Map<String, ArrayList<String>> destinationPath) {
        this.destPaths = destinationPath;
    }

    public Map<String, ArrayList<String>> getDestPaths() {
        return this.destPaths;
    }

    protected void setConsistencyFromSnapshot(SnapshotAttributes attr) {
        // VM-consistent when the attributes say a VMware snapshot was taken, otherwise
        // crash-consistent.
        setConsistency(attr.isVmwareSnapshotTaken() ? SnapshotConsistency.VM_CONSISTENT
                : SnapshotConsistency.CRASH_CONSISTENT);
    }

    @Override
    public JobType getJobType() {
        return JobType.CLONE;
    }

    @Override
    public String vmNames() {
        // Key 101 holds the single source VM id; the list has one element even when the key is
        // absent, and that element is then null.
        String vmId = (String) dataMap.get(101);
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        return this.vmNamesFromIds(vmIds);
    }

    @Override
    public List<String> getVmIds() {
        List<String> ret = new ArrayList<String>();
        ret.add((String) dataMap.get(101));
        return ret;
    }

    @Override
    public boolean isScheduled() {
        return false;
    }

    @Override
    public long getReplicaRetentionMinutes() {
        // Clones have no retention: this getter and getRetentionMinutes both return -1.
        return -1;
    }

    @Override
    public long getRetentionMinutes() {
        return -1;
    }

    @Override
    public String getUserName() {
        return (String) dataMap.get(7);
    }

    @Override
    public List<String> getSnapshotNames() {
        List<String> ret = new ArrayList<String>();
        // Returns the one name in key 103, which the VM constructor sets to "for " followed by the
        // base name.
        ret.add((String) dataMap.get(103));
        return ret;
    }

    @Override
    public void setFileNames(int index, List<String> fileNames) {
        // This workflow keeps a single file list at key 102, so index must be 0. The accessors
        // below follow the same rule for keys 109, 105 and 108.
        assert index == 0 : "CloneWorkflow::setFileNames::index is not zero, index = " + index;
        dataMap.put(102, fileNames);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getFileNames(int index) {
        assert index == 0 : "CloneWorkflow::getFileNames::index is not zero, index = " + index;
        return (List<String>) dataMap.get(102);
    }

    @Override
    public Tuple<String, Boolean> getVmStub(int index) {
        assert index == 0 : "CloneWorkflow::getVmStub::index is not zero, index = " + index;
        return (Tuple<String, Boolean>) dataMap.get(109);

    }

    @Override
    public void setVmStub(int index, Tuple<String, Boolean> vmStub) {
        assert index == 0 : "CloneWorkflow::setVmStub::index is not zero, index = " + index;
        dataMap.put(109, vmStub);
    }

    @Override
    public Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult(int index) {
        assert index == 0 : "CloneWorkflow::getSnapshotResult::index is not zero, index = " + index;
        // The tuple is rebuilt from two keys: the snapshot id from 105 and the message from 108,
        // the same keys setSnapshotResult fills from T0 and T1.
        String msg = (String) dataMap.get(108);
        SnapshotGlobalIdWrapper snapId =
                SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap
                        .get(105));
        return new Tuple<SnapshotGlobalIdWrapper, String>(snapId, msg);
    }

    @Override
    public void setSnapshotResult(int index, Tuple<SnapshotGlobalIdWrapper, String> res) {
        assert index == 0 : "CloneWorkflow::setSnapshotResult::index is not zero, index = " + index;
        dataMap.put(108, res.getT1());
        dataMap.put(105, res.getT0());
    }

    @Override
    protected JobProgress getJobProgressType() {
        // GenericWorkflowJobProgress is the type both registration methods cast progress to.
        return new GenericWorkflowJobProgress(this.id);
    }

    @Override
    public boolean isCloneOperation() {
        return true;
    }

    public SnapshotGlobalIdWrapper getCloneFromSnapshotId() {
        return cloneFromSnapshotId;
    }

    public void setCloneFromSnapshotId(SnapshotGlobalIdWrapper snapshotId) {
        this.cloneFromSnapshotId = snapshotId;
    }

    public String getCloneFromVmId() {
        return cloneFromVmId;
    }

    public void setCloneFromVmId(String cloneFromVmId) {
        this.cloneFromVmId = cloneFromVmId;
    }

    public SnapshotAttributes getSnapshotAttributes(SnapshotGlobalIdWrapper snapshotId)
            throws Exception {
        // Uses the inventory from WorkflowHelper; any exception from the lookup reaches the
        // caller.
        return getSnapshotInventory().getSnapshotAttributes(snapshotId);
    }

    @Override
    public SnapshotInventory getSnapshotInventory() {
        return WorkflowHelper.getSnapshotInventoryImpl();
    }

    @Override
    public boolean isCloneFromSnapshot() {
        return cloneFromSnapshot;
    }

    public void setCloneFromSnapshot(boolean cloneFromSnapshot) {
        this.cloneFromSnapshot = cloneFromSnapshot;
    }
}
