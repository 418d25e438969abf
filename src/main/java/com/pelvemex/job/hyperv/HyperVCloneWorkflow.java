/*
 * Runs a Hyper-V clone job as a state machine. Each constructor fills the shared dataMap under
 * integer keys, picks the first task and state, registers progress and persists the job. After
 * that, next() receives each finished task, reads its outcome and returns the next task, or null
 * to end the job, setting result to success or error. A VM source gets its file lists, takes an
 * array snapshot and then clones, while a stored-snapshot source starts at the array clone. After
 * the clone, the job either stops with array-only clones or checks the host, prepares config
 * files, adds new VMs to inventory and optionally customizes them.
 */
package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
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
import com.pelvemex.job.snapshot.CustomizeClone;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.management.FakeStub;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.SnapshotException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.wmiwrapper.ProductInfo;
import com.pelvemex.vm.hyperv.wmiwrapper.Version;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Clone workflow:
 * 1. if clone is called from a snapshot:
 * a. clone from array
 * b. update files.
 * c. add clones to inventory
 * 2. if clone is called from a vm:
 * a. get files: (configuration, vhd)
 * b. snapshot
 * c. clone from array
 * d. update files.
 * e. add clones to inventory
 *
 * Main difference: do not take snapshot when we are cloning from a snapshot.
 */

@XStreamAlias("HyperVCloneWorkflow")
public class HyperVCloneWorkflow extends HyperVSnapshotListWorkflow {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("workflow");
    /**
     * Set by setTHSVersionForWorkflow. checkBeforeClone reads it to skip version limits, and
     * next() reads it to pick the folder-structure task; it is false until that method runs.
     */
    private boolean canUseRemoteShell = false;

    /**
     * Filled by setTHSVersionForWorkflow. A major of 3 or more makes next() choose
     * HyperVCreateFolderStructure, and a major of 2 or less makes checkBeforeClone reject several
     * config files or differencing disks.
     */
    Version version = new Version();

    public void setVersion(Version ver) {
        version = ver;
    }

    public Version getVersion() {
        return version;
    }

    protected CloneSnapshotRequestInfo cloneResult;

    public void setCloneResult(CloneSnapshotRequestInfo result) {
        cloneResult = result;
    }

    public CloneSnapshotRequestInfo getCloneResult() {
        return cloneResult;
    }

    Map<String, ArrayList<String>> destPaths = new HashMap<String, ArrayList<String>>();

    public void setDestPaths(Map<String, ArrayList<String>> destinationPath) {
        destPaths = destinationPath;
    }

    public Map<String, ArrayList<String>> getDestPaths() {
        return destPaths;
    }

    /**
     * Step that just ran. next() reads it together with the finished task's outcome to pick what
     * follows, so it must be set before a task is returned.
     */
    public enum State {
        STATE_CREATING_CONFIGS, STATE_GETTING_FILES, STATE_CREATING_ARRAY_SNAPSHOT, STATE_CREATING_CLONE,
        STATE_GETTING_CONFIG_FILE, STATE_ADDING_TO_INVENTORY, STATE_UPDATING_CONFIG_FILES, STATE_RECONFIGURE,
        STATE_CUSTOMIZING_CLONE, STATE_FINISHED
    };

    /**
     * Read from configuration with a default of 100. With the default, a count of 100 passes
     * validateInputParameters and 101 throws.
     */
    private static final int MAX_CLONE_COUNT = Constants.getAsInt("pelvemex.hyperv.job.max.concurrent.clones", 100);
    protected State state;
    /**
     * Defaults to true, and the snapshot constructor takes it from the caller.
     * setAddToInventoryFlag can turn it off. When false, next() stops after the array clone
     * through handleArrayCloneOnly.
     */
    protected boolean addToInventory = true;
    private static final String ORPHAN_SNAPSHOT_NO_CUSTOMIZATION = "Customization option is not available to orphan snapshot. Please remove the option and try again.";
    private static final String SNAPSHOT_NO_CUSTOMIZATION = "Customization specification requires user input and is incompatible with the operation. Please pick a different customization and try again.";
    private static final String VM_NOTFOUND_NO_CUSTOMIZATION = "VM is not found in system. Please do refresh and try again. ";
    private static final String VM_INCOMPATIBLE_NO_CUSTOMIZATION = "Customization specification requires user input and is incompatible with the operation. Please pick a different customization and try again.";

    /**
     * Sets no task, state or dataMap entries; only the other constructors do that.
     */
    public HyperVCloneWorkflow()
    {   
    }

    /**
     * Clone from static snapshot
     */
    public HyperVCloneWorkflow(SnapshotGlobalIdWrapper snapshotId, String baseName, int count, String customSpec, CloneDestParam dest,
            boolean addToInventory)
                    throws Exception {
        // The snapshot path stores no key 101, so calls that read the source VM id from the
        // dataMap get null here.
        this.jobState = JobState.QUEUED;
        jobType = JobType.CLONE;
        id = "cloneSnapshot@" + format.format(new Date());
        this.addToInventory = addToInventory;
        // Runs before any inventory lookup, so an oversized count fails without touching the
        // snapshot inventory.
        validateInputParameters(count);
        SnapshotAttributes attr = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(snapshotId);
        // The source VM comes from the snapshot's attributes and becomes the only target id added
        // here.
        String sourceVmInstanceUuid = attr.getVcenterInstanceUUID();
        getTargetVmIds().add(sourceVmInstanceUuid);
        updateDataMapForCloneFromSnapshot(snapshotId, baseName, count, customSpec, dest, attr);
        setConsistencyForSnapshot(attr);
        updateDataMapWithSnapshotFromVmOrTemplate(attr);
        // Passes false, so a missing source VM reports the orphan-snapshot message. A thrown
        // RuntimeException stops construction before anything is registered or persisted.
        validateCustomizationSpecIfItExists(sourceVmInstanceUuid, customSpec, false);
        // The first task is the array clone, because a stored snapshot needs no new snapshot.
        setInitialTaskAndStateForCloneFromSnapshot();
        setAddToInventoryFlag(sourceVmInstanceUuid);
        registerForProgressForSnapshot();
        // Persisting comes last so that the stored job holds every dataMap entry and flag set
        // above.
        persistObject();
    }

    /**
     * Create a new vm from a vm + pelvemex snapshot.
     */
    public HyperVCloneWorkflow(String vmUUID, String baseName, int count, SnapshotConsistency consistency, String customSpec, CloneDestParam dest) {
        jobType = JobType.CLONE;
        jobState = JobState.QUEUED;
        id = "cloneVM@" + format.format(new Date());
        // Null and empty ids are rejected here. A blank id of spaces passes and is caught only by
        // the assert in updateDataMapForCloneFromVm when assertions are enabled.
        if (vmUUID == null || vmUUID.isEmpty()) {
            throw new IllegalArgumentException("vmUUID is null or empty.");
        }
        isConsistencyDowngraded = new ArrayList<>();
        isConsistencyDowngraded.add(null);
        oldCrashConsistentConfigFile = new ArrayList<>();
        validateInputParameters(count);
        updateDataMapForCloneFromVm(vmUUID, baseName, count, customSpec, dest);
        // Passes true, so a missing VM reports the VM-not-found message instead of the orphan one.
        validateCustomizationSpecIfItExists(vmUUID, customSpec, true);
        setConsistency(consistency);
        setInitialTaskAndStateForCloneFromVm();
        List<String> addedIds = new ArrayList<String>();
        addedIds.add(vmUUID);
        // Key 1 holds a one-element list with the source VM id.
        dataMap.put(1, addedIds);
        setAddToInventoryFlag(vmUUID);
        // Adds the VM id both to the progress target list and to getTargetVmIds before registering
        // with JobService.
        registerForProgressForClone(vmUUID);
        persistObject();
    }

    protected void updateDataMapForCloneFromSnapshot(SnapshotGlobalIdWrapper snapshotId, String baseName, int count, String customSpec,
            CloneDestParam dest, SnapshotAttributes attr) {
        // Key 105 holds the snapshot id, 207 the base name, 208 the requested count and 209 a
        // counter starting at 0. Key 221 TRUE marks the snapshot path, which next() reads on every
        // call.
        dataMap.put(105, snapshotId);
        dataMap.put(219, new Boolean(false));
        dataMap.put(207, baseName);
        dataMap.put(209, new Integer(0));
        dataMap.put(208, new Integer(count));
        dataMap.put(221, Boolean.TRUE);
        // Snapshot file paths go under key 102 through setFileNames; when there are none the key
        // stays absent.
        List<String> fileNames = attr.getFilePaths();
        if (fileNames != null) {
            setFileNames(0, fileNames);
        }
        setCustomizationSpec(customSpec);
        setDestinationParameter(dest);
    }

    protected void updateDataMapForCloneFromVm(String vmUUID, String baseName, int count, String customSpec, CloneDestParam dest) {
        // These asserts act only when assertions are enabled, so they add nothing to the
        // constructor's own null and empty check otherwise.
        assert (!StringUtils.isBlank(vmUUID)) : "vmUUID is blank";
        assert (count > 0) : "count is zero or less, count = " + count;
        dataMap.put(219, new Boolean(false));
        dataMap.put(207, baseName);
        dataMap.put(209, new Integer(0));
        dataMap.put(208, new Integer(count));
        dataMap.put(106, new Boolean(false));
        dataMap.put(107, "pelvemex_system");
        dataMap.put(101, vmUUID);
        // Key 103 becomes the snapshot name returned by getSnapshotNames; for example, base name
        // "web" gives "for web". Key 101 is the VM id that allTasksCompleted, vmNames and getVmIds
        // read.
        dataMap.put(103, "for " + baseName);
        // FALSE marks the VM path, which lets next() pass the getting-files and array-snapshot
        // states.
        dataMap.put(221, Boolean.FALSE);
        if (customSpec != null) {
            dataMap.put(226, customSpec);
        }
        setDestinationParameter(dest);
    }

    /**
     * A null spec leaves key 226 absent. readyForCustomization treats any value under that key as
     * a request to customize.
     */
    protected void setCustomizationSpec(String customSpec) {
        if (customSpec != null)
            dataMap.put(226, customSpec);
    }

    /**
     * A source that had a VM snapshot is treated as VM-consistent; any other source is treated as
     * crash-consistent.
     */
    protected void setConsistencyForSnapshot(SnapshotAttributes attr) {
        if (attr.isVmwareSnapshotTaken()) {
            logger.debug("VM snapshot was taken for this snapshot");
            setConsistency(SnapshotConsistency.VM_CONSISTENT);
        } else {
            logger.debug("VM snapshot was not taken for this snapshot");
            setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
        }
    }

    /**
     * Key 230 records whether the snapshot source was a template VM.
     */
    protected void updateDataMapWithSnapshotFromVmOrTemplate(SnapshotAttributes attr) {
        if (attr.isVmIsTemplate()) {
            logger.debug("Snapshot was taken from a template VM");
            dataMap.put(230, Boolean.TRUE);
        } else {
            logger.debug("Snapshot was taken from a non-template VM");
            dataMap.put(230, Boolean.FALSE);
        }
    }

    protected void validateCustomizationSpecIfItExists(String sourceVmInstanceUuid, String customSpec, boolean isVm) {
        if (customSpec != null)
            validateCustomizationSpec(sourceVmInstanceUuid, customSpec, isVm);
    }

    /**
     * Throws RuntimeException when the source VM is not found or its manager does not support the
     * spec; the message chosen depends on forVM.
     */
    private void validateCustomizationSpec(String vmInstanceUuid, String specName, boolean forVM) {
        // With FAKE_ALL set, every check below is skipped, including the null-spec check.
        if (FakeStub.FAKE_ALL) {
            return;
        }
        if (specName == null) {
            throw new IllegalArgumentException("Invalid call, specName is null.");
        }
        String messageNoVm = ORPHAN_SNAPSHOT_NO_CUSTOMIZATION;
        String messageNotSupported = SNAPSHOT_NO_CUSTOMIZATION;
        if (forVM) {
            messageNoVm = VM_NOTFOUND_NO_CUSTOMIZATION;
            messageNotSupported = VM_INCOMPATIBLE_NO_CUSTOMIZATION;
        }
        VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
        if (vm == null) {
            logger.info(messageNoVm);
            throw new RuntimeException(messageNoVm);
        }
        if (!vm.manager().isCustomizationSpecSupported(specName)) {
            logger.info(messageNotSupported);
            throw new RuntimeException(messageNotSupported);
        }
    }

    private void validateInputParameters(int count) {
        if (count > MAX_CLONE_COUNT) {
            throw new IllegalArgumentException("Clone count cannot exceed " + MAX_CLONE_COUNT);
        }
    }

    /**
     * Only a source VM of type SHARED_LIVE turns the flag off. A VM that is not found, or a flag
     * that is already false, leaves it as it is.
     */
    private void setAddToInventoryFlag(String vmInstanceUuid) {
        if (addToInventory) {
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
            if (vm != null && vm.syntheticType() == VirtualMachineType.SHARED_LIVE) {
                addToInventory = false;
            }
        }
    }

    private void registerForProgressForClone(String vmUUID) {
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmUUID);
        progress.setTargetVmIds(vmIds);
        getTargetVmIds().add(vmUUID);
        JobService.getInstance().registerWorkflowProgress(this);
    }

    /**
     * Sets no progress target list here; the snapshot constructor has already added the source VM
     * to getTargetVmIds.
     */
    protected void registerForProgressForSnapshot() {
        JobService.getInstance().registerWorkflowProgress(this);
    }

    /**
     * The timestamp id is used for the log line. When persist returns an object, the id is
     * replaced by the persisted one.
     */
    protected void persistObject() {
        logger.debug("workflow " + id + " created");
        Updatable updatedObject = persist();
        if (updatedObject != null) {
            setId(updatedObject.getId());
        }
    }

    @Override
    public JobType getJobType() {
        return JobType.CLONE;
    }

    @Override
    protected void allTasksCompleted() {
        // Marks success, then copies the modified-file pairs from key 231 into progress.
        result = WorkflowResult.createGenericOkInstance(id);
        String vmUUID = (String)dataMap.get(101);
        getVmmHostName(vmUUID);
        saveModifiedFilesData();
    }

    /**
     * Turns the key-231 list of pairs into a map from first to second value. A repeated first
     * value keeps the later pair: (a,x),(a,y) gives a→y. An absent key leaves progress unchanged.
     */
    protected void saveModifiedFilesData() {
        @SuppressWarnings("unchecked")
        List<Tuple<String, String>> modifiedFilesData = (List<Tuple<String, String>>)getDataMap().get(231);
        if (modifiedFilesData != null) {
            Map<String, String> modifiedFiles = new HashMap<String, String>();
            for (Tuple<String,String> filename : modifiedFilesData) {
                modifiedFiles.put(filename.getT0(), filename.getT1());
            }
            progress.setModifiedFiles(modifiedFiles);
        }
    }

    /**
     * A non-blank destination host name under key 235 wins. Otherwise the source VM's manager name
     * is used, or "unknown" when no manager is found.
     */
    protected String getVmmHostName(String vmUUID) {
        String vmmHostName = "";
        CloneDestParam destParam = (CloneDestParam)dataMap.get(235);
        if (destParam != null && !StringUtils.isBlank(destParam.getvCenterHostName())) {
            vmmHostName = destParam.getvCenterHostName();
        }
        else {
            vmmHostName = getVmmManagerName(vmUUID);
        }
        return vmmHostName;
    }

    /**
     * Handle what to do after successful VM creation
     *
     * @return the customization task, or null when the workflow is finished
     */
    protected Task readyForCustomization( ) {
        boolean customize = dataMap.get(226) != null;
        if (customize) {
            logger.debug("customization required, proceed to customization");
            // The state is set before returning so that the next call to next() handles the
            // customization outcome.
            state = State.STATE_CUSTOMIZING_CLONE;
            return new CustomizeClone();
        } else {
            logger.debug("no customization required, workflow finished");
            // Finishes the job here and returns null so that no further task runs.
            allTasksCompleted();
            return null;
        }
    }

    protected void sendCloneEvent(List<String> paths) {
        // The notification carries this job's id and the given clone paths.
        Event event = new Event(EventType.ARRAY_CLONE_RESULT, new CloneNotification(id, paths));
        EventService.getInstance().publish(event);
    }

    public static String getVmmManagerName(String vmUUID) {
        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmUUID);
        if (vmm == null) {
            return "unknown";
        }
        return vmm.managerName();
    }

    /*
     * This is a special case for restore operation.
     * In this case, the clones are only created on the array
     * and are not added to the inventory.
     */
    protected void handleArrayCloneOnly() {
        // Key 210 holds the clone results; the first normalized name is logged, or "Unknown" when
        // there is none. The outcome is read from the current field.
        @SuppressWarnings("unchecked")
        List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>)dataMap.get(210);
        List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);
        if (this.current.getOutcome() == TaskOutcome.FINISHED_OK) {
            logger.debug("restore creation is successful.");
            String cloneName = "Unknown";
            if (cloneNames.isEmpty()) {
                logger.warn("Failed to find the VM path during a restore operation.");
            }
            else {
                cloneName = cloneNames.get(0);
            }
            Log.log(Log.Message.WF_RESTORE_OK, new Object[] {cloneName});
            this.result = WorkflowResult.createGenericOkInstance(id);
        }
        else {
            logger.debug("restore creation failed");
            String baseName = (String) dataMap.get(207);
            Log.log(Log.Message.WF_RESTORE_FAILED, new Object[] {baseName});
            // The failure log names the requested base name, because no clone name exists to
            // report.
            this.result = WorkflowResult.createError(id, "Operation completed but no clone is created for restore operation.");
        }
    }

    public HyperVCloneWorkflow(String vmUUID, String baseName, int count, SnapshotConsistency consistency, String customSpec) {
        // Passes a null destination, so key 235 is never stored and the host falls back to the
        // source VM's manager.
        this(vmUUID, baseName, count, consistency, customSpec, null);
    }

    protected void setInitialTaskAndStateForCloneFromSnapshot() {
        current = new HyperVCreateArrayClone();
        state = State.STATE_CREATING_CLONE;
    }

    protected void setInitialTaskAndStateForCloneFromVm() {
        current = new HyperVGetFileLists();
        state = State.STATE_GETTING_FILES;
    }

    /**
     * Stores the destination only when the host name and datastore name are both non-null and
     * non-empty. For example, a host with an empty datastore is dropped, and getVmmHostName then
     * uses the source VM's manager.
     */
    protected void setDestinationParameter(CloneDestParam dest) {
        if (dest != null && dest.getvCenterHostName() != null && !dest.getvCenterHostName().isEmpty() && dest.getDatastoreName() != null && !dest.getDatastoreName().isEmpty()) {
            dataMap.put(235, dest);
        }
    }

    public int getCloneCount() {
        Integer count = (Integer) dataMap.get(208);
        // An absent key 208 reads as 0.
        return (count == null) ? 0 : count;
    }

    @Override
    public Task next(Task current) {
        TaskOutcome taskOutcome = current.getOutcome();
        logger.debug("current state:" + state + ", task outcome:" + taskOutcome);
        // Marks the job RUNNING on every step.
        setJobState(JobState.RUNNING);
        // Unboxed without a null check; both dataMap builders store this key.
        boolean fromSnapshot = (Boolean) dataMap.get(221);
        // Reached only on the VM path, because the snapshot path throws here.
        if (state == State.STATE_CREATING_CONFIGS) {
            if (fromSnapshot) {
                throw new RuntimeException("Should never be here if created from a snapshot");
            }
            if (taskOutcome == TaskOutcome.FINISHED_OK) {
                state = State.STATE_GETTING_FILES;
                return new HyperVGetFileLists();
            }
        }
        else if (state == State.STATE_GETTING_FILES) {
            if (fromSnapshot) {
                throw new RuntimeException("Cannot get to STATE_GETTING_FILES if we are created from a snapshot");
            }
            if (taskOutcome == TaskOutcome.FINISHED_OK) {
                state = State.STATE_CREATING_ARRAY_SNAPSHOT;
                // fromSnapshot is always false at this point, because true has already thrown
                // above.
                return new HyperVCreateArraySnapshotList(fromSnapshot);
            }
            logger.debug("Getting hyperv files during clone failed, workflow aborted");
            // Key 108 carries any error text from the task; without it the job ends with no error
            // result set here.
            String error = (String) dataMap.get(108);
            if (error != null) {
                result = WorkflowResult.createError(id, error);
            }
        }
        else if (state == State.STATE_CREATING_ARRAY_SNAPSHOT) {
            if (fromSnapshot) {
                throw new RuntimeException("Cannot get to STATE_CREATING_ARRAY_SNAPSHOT if we are created from a snapshot");
            }
            if (taskOutcome == TaskOutcome.FINISHED_OK) {
                state = State.STATE_CREATING_CLONE;
                // The snapshot id under key 105 was stored by setSnapshotResult during the array
                // snapshot task. On a lookup failure the reported text is taken from key 108, or
                // from the exception when key 108 holds no message.
                SnapshotGlobalIdWrapper snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(105));
                SnapshotAttributes attr = null;
                String error = null;
                try {
                    attr = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(snapshotId);
                    if (attr == null)
                        throw new SnapshotException("Snapshot not found for: " + snapshotId);
                }
                catch (Exception e) {
                    logger.debug("Error getting snapshot attributes, workflow finished");
                    logger.debug(e.getMessage());
                    error = (String) dataMap.get(108);
                    if (error == null) {
                        error = "Error getting snapshot attributes: " + e.getMessage();
                    }
                }
                if (error != null) {
                    result = WorkflowResult.createError(id, error);
                }
                else {
                    // checkBeforeClone can reject the clone for the host version. Its message
                    // becomes the result and null is returned, so the array clone never starts.
                    assert attr != null;
                    boolean thsExceptionThrown = false;
                    try {
                        checkBeforeClone(attr);
                    }
                    catch(Exception ex) {
                        thsExceptionThrown = true;
                        result = WorkflowResult.createError(id, ex.getMessage());
                    }
                    if (!thsExceptionThrown) {
                        return new HyperVCreateArrayClone();
                    }
                }
            }
            else {
                logger.debug("array snapshot failed, workflow finished");
                String error = (String) dataMap.get(108);
                if (error != null) {
                    result = WorkflowResult.createError(id, error);
                }
            }
        }
        else if (state == State.STATE_CREATING_CLONE) {
            // Test hook that runs each time this state is reached, whatever the outcome.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.hyperv.HyperVCloneWorkflow.After.CreateArrayClone");
            if (taskOutcome == TaskOutcome.FINISHED_OK) {
                // Array-only clones end the job here, before any host check or inventory work.
                if (!addToInventory) {
                    handleArrayCloneOnly();
                    return null;
                }
                logger.debug("Array clone creation done, proceed to create clone on HyperVmSource.");
                // The state moves on before the host check, so a failed check still ends the job
                // with an error result and a null task.
                state = State.STATE_GETTING_CONFIG_FILE;

                // Check for THS being installed and correct version
                try {
                    SnapshotGlobalIdWrapper snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(105));
                    SnapshotAttributes attr = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(snapshotId);
                    if (attr == null)
                        throw new SnapshotException("Snapshot not found for: " + snapshotId);
                    // On the snapshot path this is the first call, so it sets canUseRemoteShell
                    // and the version that the choice below reads.
                    checkBeforeClone(attr);
                }
                catch (Exception e) {
                    result = WorkflowResult.createError(id, e.getMessage());
                    return null;
                }

                // Remote shell, or a version with a major of 3 or more, leads to folder creation.
                // Otherwise, for example a major of 2 without remote shell, the config files are
                // updated instead.
                if (canUseRemoteShell) {
                    return new HyperVCreateFolderStructure();
                }

                if (getVersion() != null && getVersion().getMajor() >= 3) {
                    return new HyperVCreateFolderStructure();
                }

                return new HyperVUpdateConfigFile();
            }
            else {
                logger.debug("Clone creation failed (not all clones are created)");
                @SuppressWarnings("unchecked")
                List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>)dataMap.get(210);
                // When some clones exist under key 210, for example 3 of 5, the config-file step
                // is skipped and the job goes straight to adding those clones to inventory.
                if (resultList != null && resultList.size() > 0) {
                    // not all failed, creation may be finished.
                    logger.debug("Not all clones were made, created " + resultList.size() + " clones");
                    state = State.STATE_ADDING_TO_INVENTORY;
                    return new HyperVCreateNewVms();
                }
                else {
                    logger.debug("No clones were made, workflow finished.");
                    result = WorkflowResult.createError(id, "Operation completed but no clone is created.");
                }
            }
        }
        else if (state == State.STATE_GETTING_CONFIG_FILE) {
            if (taskOutcome == TaskOutcome.FINISHED_OK) {
                // The same array-only exit as in the cloning state, checked again after the config
                // step.
                if (!addToInventory) {
                    handleArrayCloneOnly();
                    return null;
                }
                logger.debug("Array clone creation done, proceed to create clone on HyperVmSource.");
                state = State.STATE_ADDING_TO_INVENTORY;
                return new HyperVCreateNewVms();
            }
            else {
                logger.debug("Retrieval of config file failed, workflow finished");
                String error = (String) dataMap.get(108);
                if (error != null) {
                    result = WorkflowResult.createError(id, error);
                }
            }
        }
        else if (state == State.STATE_ADDING_TO_INVENTORY) {
            // On success this path goes through readyForCustomization, which runs customization
            // when a spec is stored.
            if (taskOutcome == TaskOutcome.FINISHED_OK) {
                return readyForCustomization();
            }
            else {
                logger.debug("Failed adding any clone to inventory, workflow finished");
                // Includes the task's last exception message when one exists.
                if (current.getLastKnownException() != null) {
                    result = WorkflowResult.createError(id, "No clone is added to inventory: " + current.getLastKnownException().getMessage());
                }
                else {
                    result = WorkflowResult.createError(id, "No clone is added to inventory. ");
                }
            }
        }
        else if (state == State.STATE_CUSTOMIZING_CLONE) {
            if (taskOutcome == TaskOutcome.FINISHED_OK) {
                allTasksCompleted();
            }
            else {
                logger.debug("Clone customization failed, workflow finished");
                // The customization failure is reported with a fixed message; any task exception
                // text is not included.
                result = WorkflowResult.createError(id, "Customization of clone failed.");
            }
        }
        return null;
    }

    @Override
    public String vmNames() {
        // Names come from the single id under key 101.
        String vmId = (String) dataMap.get(101);
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        return vmNamesFromIds(vmIds);
    }

    @Override
    public List<String> getVmIds() {
        List<String> ret = new ArrayList<String>();
        // Returns one element, the key-101 id.
        ret.add((String) dataMap.get(101));
        return ret;
    }

    @Override
    public boolean isScheduled() {
        // Clone jobs are never scheduled and report -1 for both retention values.
        return false;
    }

    @Override
    public long getReplicaRetentionMinutes() {
        return -1;
    }

    @Override
    public long getRetentionMinutes() {
        return -1;
    }

    @Override
    public String getUserName() {
        // Key 7 is not written anywhere in this class.
        return (String) dataMap.get(7);
    }

    @Override
    public List<String> getSnapshotNames() {
        List<String> ret = new ArrayList<String>();
        // On the snapshot path key 103 is not set, so the list holds one null.
        ret.add((String) dataMap.get(103));
        return ret;
    }

    @Override
    public void setFileNames(int index, List<String> fileNames) {
        // Only index 0 is valid because the job has one source; the file list lives under key 102.
        assert index == 0 : "CloneWorkflow::setFileNames::index is not zero, index = " + index;
        dataMap.put(102, fileNames);
    }

    @Override
    public List<String> getFileNames(int index) {
        assert index == 0 : "CloneWorkflow::getFileNames::index is not zero, index = " + index;
        return (List<String>)dataMap.get(102);
    }

    @Override
    public Tuple<String, Boolean> getVmStub(int index) {
        assert index == 0 : "CloneWorkflow::getVmStub::index is not zero, index = " + index;
        // Key 109 holds the VM stub pair for the single source.
        return (Tuple<String, Boolean>)dataMap.get(109);
    }

    @Override
    public void setVmStub(int index, Tuple<String, Boolean> vmStub) {
        assert index == 0 : "CloneWorkflow::setVmStub::index is not zero, index = " + index;
        dataMap.put(109, vmStub);
    }

    @Override
    public Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult(int index) {
        assert index == 0 : "CloneWorkflow::getSnapshotResult::index is not zero, index = " + index;
        // Pairs the snapshot id from key 105 with the message from key 108, the same keys
        // setSnapshotResult writes.
        String msg = (String)dataMap.get(108);
        SnapshotGlobalIdWrapper snapId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(105));
        return new Tuple<SnapshotGlobalIdWrapper, String>(snapId, msg);
    }

    @Override
    public void setSnapshotResult(int index, Tuple<SnapshotGlobalIdWrapper, String> res) {
        assert index == 0 : "CloneWorkflow::setSnapshotResult::index is not zero, index = " + index;
        // The second element is the message and goes to key 108; the first is the snapshot id and
        // goes to key 105.
        dataMap.put(108, res.getT1());
        dataMap.put(105, res.getT0());
    }

    @Override
    public boolean isCloneOperation() {
        return true;
    }

    /**
     * Find out whether remote shell can be used on the host; otherwise read
     * the installed THS version. Fail if the THS product info cannot be read.
    */

    public void setTHSVersionForWorkflow() throws Exception {

        // The host is the destination's, which setDestinationParameter stores under key 235 only
        // when both the host name and the datastore are non-empty; without one, it is the source
        // VM's manager.
        HyperVVirtualMachineManager vmm = (HyperVVirtualMachineManager)WorkflowHelper.getHypervisorMultiplexor().getRealManagerByName(getVmmHostName((String)dataMap.get(101)));
        // These asserts act only when assertions are enabled; with them off, a missing manager or
        // WMIWrapper fails at the next dereference.
        assert  vmm != null : "HyperVCreateNewVms::execImpl::vmm is null";
        WMIWrapper api = vmm.getHyperVmSource().getWMIWrapper();
        assert api != null : "HyperVCreateNewVms::execImpl::api is null";

        // Remote-shell support is decided first, because it decides whether the product info is
        // read at all.
        canUseRemoteShell = api.canUseRemoteShell();

        // A null version is replaced so that the setFullVersion calls below always have a target.
        if (getVersion() == null) {
            setVersion(new Version());
        }

        if (!canUseRemoteShell) {
            ProductInfo pInfo = null;

            try {
                pInfo = api.getTHSProductInfo();
            }catch(Throwable ex) {
                logger.debug("Error getting THS product info "  + ex.getMessage());
                throw new Exception("On Windows Server 2016 : please enable winrs and use recommended settings or check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly.");
            }

            // When no product info is returned, the version keeps its current value.
            if (pInfo != null && !"null".equals(pInfo)) {
                getVersion().setFullVersion(pInfo.getFullVersion());
            }
        }else {
            // With remote shell available, the version is set to a fixed full version and the
            // product info is not read.
            getVersion().setFullVersion("4.0.0.1");
        }
    }

    public void checkBeforeClone(SnapshotAttributes attr) throws Exception {

        // This must run before the file scan because it sets canUseRemoteShell and the version
        // that the scan reads.
        setTHSVersionForWorkflow();

        // Config files are counted, and the version limits apply only without remote shell. With a
        // major of 2 or less, a second config file or any .avhd/.avhdx disk throws. For example,
        // at major 2 one config plus a .vhdx passes, but an .AVHDX fails because the extension
        // match ignores case.
        List<String> snapshotFiles = attr.getFilePaths();
        int xmlCounter = 0;
        for (String file : snapshotFiles) {
            if (HyperVVirtualMachineFile.isConfigFile(file)) {
                ++xmlCounter;
                if (!canUseRemoteShell) {
                    //We are using THS. Is there an issue?
                    if (xmlCounter > 1) {
                        if(getVersion() != null && 2 >= getVersion().getMajor()) {
                            throw new Exception("Upgrade the THS version on the host before cloning");
                        }
                    }
                }
            }
            else if((file.toLowerCase().endsWith(".avhdx")) || (file.toLowerCase().endsWith(".avhd"))) {
                    //we are using THS. Is there an issue?
                if (!canUseRemoteShell) {
                    if(getVersion() != null && 2 >= getVersion().getMajor()) {
                        throw new Exception("Upgrade the THS version on the host before cloning");
                    }
                }
            }
        }
    }
}
