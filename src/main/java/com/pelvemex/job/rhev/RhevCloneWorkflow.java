/*
 * Runs a RHEV clone job, either from an existing array snapshot or directly from a VM, as a
 * persisted state machine. The job runtime advances it by calling next() with each finished task.
 * The two main constructors run in a fixed order: validate the input, record the parameters in the
 * integer-keyed dataMap, pick the first task and state, persist the workflow, then register it for
 * progress. Tasks and next() share data through dataMap keys such as 101 (source VM), 207 (base
 * name), 208 (count), 210 (created clones), 226 (customization spec) and 235 (destination). A VM
 * clone walks through configs, file lists, array snapshot, array clone, config file, inventory and
 * customization; a snapshot clone enters at the array clone step.
 */
package com.pelvemex.job.rhev;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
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
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.rhev.RhevVersion;
import com.pelvemex.vm.rhev.RhevVirtualMachineManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Workflow for Clone operations for RHEV VMs.
 */
@XStreamAlias("RhevCloneWorkflow")
public class RhevCloneWorkflow extends RhevBaseSnapshotWorkflow {

    /**
     * Generated version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Logs under the shared "workflow" category rather than the class name.
     */
    private static Logger logger = Logger.getLogger("workflow");

    // Error messages
    private static final String ORPHAN_SNAPSHOT_NO_CUSTOMIZATION = "Customization option is not available to orphan snapshot. Please remove the option and try again.";
    private static final String SNAPSHOT_NO_CUSTOMIZATION = "Customization specification requires user input and is incompatible with the operation. Please pick a different customization and try again.";
    private static final String VM_NOTFOUND_NO_CUSTOMIZATION = "VM is not found in system. Please do refresh and try again. ";
    /**
     * Same text as SNAPSHOT_NO_CUSTOMIZATION, so an unsupported spec gives identical wording for
     * VM and snapshot sources.
     */
    private static final String VM_INCOMPATIBLE_NO_CUSTOMIZATION = SNAPSHOT_NO_CUSTOMIZATION;

    /**
     * Steps of the clone state machine. next() reads the current value to learn which task just
     * reported back. A VM clone starts at STATE_CREATING_CONFIGS and a snapshot clone starts at
     * STATE_CREATING_CLONE.
     */
    public enum State {
        STATE_CREATING_CONFIGS,
        STATE_GETTING_FILES,
        STATE_CREATING_ARRAY_SNAPSHOT,
        STATE_CREATING_CLONE,
        STATE_GETTING_CONFIG_FILE,
        STATE_ADDING_TO_INVENTORY,
        STATE_CUSTOMIZING_CLONE,
        STATE_FINISHED
    }

    /**
     * Longest accepted base name: 64 minus the four characters of "Lck-" minus 4 more, so 64 - 4 -
     * 4 = 56. A 57-character name is rejected by validateCommonParameters.
     */
    private static final int MAX_CLONE_NAME_LENGTH = 64 - "Lck-".length() - 4;
    /**
     * A count of 100 passes validation; 101 is rejected.
     */
    private static final int MAX_CLONE_COUNT = 100;

    /**
     * Set by the two setInitialTask methods and otherwise only moved forward by next() in this
     * class.
     */
    protected State state;

    /**
     * Defaults to true. The VM constructors never assign it, so they pass true to the shared
     * checks. The snapshot constructor copies its argument in, and a false value is rejected
     * there.
     */
    protected boolean addToInventory = true;
    
    // this is here to make xstream/persistence happy. Should not be called.
    public RhevCloneWorkflow() {
    }
    
    /**
     * Constructor for creating a clone from an array snapshot.
     *
     * @param snapshotId ID of the snapshot used to create the clone
     * @param baseName Name of the clone
     * @param count Number of clones
     * @param customSpec Customization spec to apply to clone. null if none
     * @param dest Destination to place the clone. null if don't care
     * @param addToInventory should we add the clones to inventory
     * @throws Exception
     */
    public RhevCloneWorkflow(
            SnapshotGlobalIdWrapper snapshotId,
            String baseName,
            int count,
            String customSpec,
            CloneDestParam dest,
            boolean addToInventory) throws Exception {
        super();
        jobState = JobState.QUEUED;
        jobType = JobType.CLONE;
        // Provisional id built from the prefix and the current time. persistObject replaces it
        // when persist() returns an object.
        id = "cloneSnapshot@" + format.format(new Date());
        this.addToInventory=addToInventory;
        // Parameters are checked before the snapshot inventory is queried, so a bad name or count
        // fails without a lookup.
        validateParametersForCloneFromSnapshot(snapshotId, baseName, count, customSpec, dest, addToInventory);
        SnapshotAttributes attr = SnapshotInventoryImpl.getInstance().getSnapshotAttributes(snapshotId);
        // The source VM comes from the snapshot's recorded instance UUID, not from a parameter. It
        // becomes the target VM and is the VM the customization spec is checked against.
        String sourceVmInstanceUuid = attr.getVcenterInstanceUUID();
        getTargetVmIds().add(sourceVmInstanceUuid);
        updateDataMapForCloneFromSnapshot(snapshotId, baseName, count, customSpec, dest);

        // A snapshot recorded as VM consistent makes next() throw once the inventory step reports
        // back, because STATE_ADDING_TO_INVENTORY rejects VM consistency.
        setConsistencyForSnapshot(attr);
        updateDataMapWithSnapshotFromVmOrTemplate(attr);
        validateCustomizationSpecIfItExists(sourceVmInstanceUuid, customSpec, false);
        // Task and state are chosen before persisting. Progress registration comes after
        // persistObject, which may have replaced the id.
        setInitialTaskAndStateForCloneFromSnapshot();
        persistObject();
        registerForProgressForSnapshot();
    }

    /**
     * Snapshot clones only get the checks shared with VM clones; snapshotId and dest are not
     * inspected here.
     */
    private void validateParametersForCloneFromSnapshot(
            SnapshotGlobalIdWrapper snapshotId, String baseName, int count,
            String customSpec, CloneDestParam dest, boolean addToInventory) {
        validateCommonParameters(baseName, count, customSpec, dest, addToInventory);
    }
    
    /**
     * Constructor for creating a clone from a VM.
     *
     * @param vmUUID Virtual machine to clone from
     * @param baseName Name of the clone
     * @param count Number of clones
     * @param consistency Consistency of the clone
     * @param customSpec Customization spec to apply to clone. null if none
     * @param dest Destination to place the clone. null if don't care
     */
    public RhevCloneWorkflow(
            String vmUUID,
            String baseName,
            int count,
            SnapshotConsistency consistency,
            String customSpec,
            CloneDestParam dest) {

        super();
        jobType = JobType.CLONE;
        jobState = JobState.QUEUED;
        id = "cloneVM@" + format.format(new Date());
        // addToInventory here is the field, still at its default of true.
        validateParametersForCloneFromVm(vmUUID, baseName, count, customSpec, dest, addToInventory);
        updateDataMapForCloneFromVm(vmUUID, baseName, count, customSpec, dest);
        // Passing true selects the VM wording if the source VM is missing or cannot take the spec.
        validateCustomizationSpecIfItExists(vmUUID, customSpec, true);

        setConsistency(consistency);
        setInitialTaskAndStateForCloneFromVm();
        persistObject();
        // Besides registering, this sets the progress target list to just this VM.
        registerForProgressForClone(vmUUID);

        // Key 1 receives a one-element list holding the source UUID, written after persistence and
        // registration.
        List<String> addedIds = new ArrayList<String>();
        addedIds.add(vmUUID);
        dataMap.put(1, addedIds);
    }

    private void validateParametersForCloneFromVm(String vmUUID, String baseName,
            int count, String customSpec, CloneDestParam dest,
            boolean addToInventory) {
        validateCommonParameters(baseName, count, customSpec, dest, addToInventory);
        // Null and "" are rejected here. An all-space UUID passes this check but fails the blank
        // assert in updateDataMapForCloneFromVm when assertions are enabled.
        if (null == vmUUID || vmUUID.isEmpty()) {
            throw new IllegalArgumentException("vmUUID is null or empty.");
        }
        if(consistency != SnapshotConsistency.CRASH_CONSISTENT) {
            throw new IllegalArgumentException("Only crash consistent clones are supported for RHEV.");
        }
    }

    /**
     * Each failed check throws IllegalArgumentException and stops at the first failure. The rules
     * are: a non-blank name within MAX_CLONE_NAME_LENGTH, a count from 1 to 100, and
     * addToInventory true.
     */
    private void validateCommonParameters(String baseName, int count,
            String customSpec, CloneDestParam dest, boolean addToInventory) {
        if (StringUtils.isBlank(baseName)) {
            throw new IllegalArgumentException("Clone name cannot be empty");
        }
        if (baseName.length() > MAX_CLONE_NAME_LENGTH) {
            throw new IllegalArgumentException(
                    "Clone name cannot exceed " + MAX_CLONE_NAME_LENGTH
                            + " characters");
        }
        // For example, "web_01.clone" passes, while "web 01" fails on the space. The "*" would
        // allow an empty name, but the blank check above already rejects one.
        if (!baseName.matches("^[a-zA-Z0-9-_.]*$")) {
            throw new IllegalArgumentException(
                    "Clone name cannot have special characters");
        }

        // Zero and negative counts fail here before the upper bound is tested.
        if (count <= 0) {
            throw new IllegalArgumentException(
                    "Clone count has to be a positive integer");
        }
        if (count > MAX_CLONE_COUNT) {
            throw new IllegalArgumentException("Clone count cannot exceed "
                    + MAX_CLONE_COUNT);
        }
        
        if (!addToInventory) {
            throw new IllegalArgumentException("Currently RHEV cannot create clones that aren't added to the inventory");
        }
    }

    /**
     * Snapshot path: the snapshot id goes to 105, the base name to 207 and the count to 208. Key
     * 221 is set to TRUE, which next() reads as "built from a snapshot". The spec and destination
     * are stored only when present.
     */
    protected void updateDataMapForCloneFromSnapshot(SnapshotGlobalIdWrapper snapshotId, String baseName,
            int count, String customSpec, CloneDestParam dest) {

        dataMap.put(105, snapshotId);
        dataMap.put(219, new Boolean(false));
        dataMap.put(207, baseName);
        dataMap.put(209, new Integer(0));
        dataMap.put(208, new Integer(count));
        dataMap.put(221, Boolean.TRUE);
        setCustomizationSpec(customSpec);
        setDestinationParameter(dest);
    }

    /**
     * VM path: uses the same name and count keys as the snapshot path. It adds the source VM at
     * 101, the snapshot name "for <baseName>" at 103 (returned by getSnapshotNames), and 221 =
     * FALSE so next() runs the full step sequence. The asserts run only with -ea, and the count
     * assert repeats a check already made.
     */
    protected void updateDataMapForCloneFromVm(String vmUUID, String baseName,
            int count, String customSpec, CloneDestParam dest) {
        assert (!StringUtils.isBlank(vmUUID)) : "vmUUID is blank";
        assert (count > 0) : "count is zero or less, count = " + count;
        dataMap.put(219, new Boolean(false));
        dataMap.put(207, baseName);
        dataMap.put(209, new Integer(0));
        dataMap.put(208, new Integer(count));
        dataMap.put(106, new Boolean(false));
        dataMap.put(107, "pelvemex_system");
        dataMap.put(101, vmUUID);
        dataMap.put(103, "for " + baseName);
        dataMap.put(221, Boolean.FALSE);
        // A null spec or a null or empty destination leaves keys 226 and 235 unset.
        // readyForCustomization reads that as no customization, and getRhevVersion reads it as no
        // destination.
        if (customSpec != null) {
            dataMap.put(226, customSpec);
        }
        if (dest != null && !dest.isEmpty()) {
            dataMap.put(235, dest);
        }
    }

    /**
     * A null spec leaves key 226 unset, so readyForCustomization later skips the customization
     * task.
     */
    protected void setCustomizationSpec(String customSpec) {
        if (customSpec != null) {
            dataMap.put(226, customSpec);
        }
    }

    /**
     * VM consistent only when a hypervisor snapshot was taken with the array snapshot; otherwise
     * crash consistent.
     */
    protected void setConsistencyForSnapshot(SnapshotAttributes attr) {
        if(attr.isVmwareSnapshotTaken()) {
            logger.debug("VM snapshot was taken for this snapshot");
            setConsistency(SnapshotConsistency.VM_CONSISTENT);
        } else {
            logger.debug("VM snapshot was not taken for this snapshot");
            setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
        }
    }

    /**
     * Key 230 is always set, to TRUE for a template source and FALSE otherwise.
     */
    protected void updateDataMapWithSnapshotFromVmOrTemplate(SnapshotAttributes attr) {
        if(attr.isVmIsTemplate()) {
            logger.debug("Snapshot was taken from a template VM");
            dataMap.put(230, Boolean.TRUE);
        } else {
            logger.debug("Snapshot was taken from a non-template VM");
            dataMap.put(230, Boolean.FALSE);
        }
    }

    /**
     * A null spec skips validation entirely, so validateCustomizationSpec's own null check is not
     * reached through this path.
     */
    protected void validateCustomizationSpecIfItExists(String sourceVmInstanceUuid, String customSpec, boolean isVm) {
        if (customSpec != null) {
            validateCustomizationSpec(sourceVmInstanceUuid, customSpec, isVm);
        }
    }    

    /**
     * Validate customization spec.
     *
     * @param vmInstanceUuid - VM instance UUID of snapshot or VM
     * @param specName - spec name
     * @param forVM - is this for VM or a snapshot
     */
    private void validateCustomizationSpec(String vmInstanceUuid, String specName, boolean forVM) {
        // When FakeStub.FAKE_ALL is set, no VM lookup happens and any spec is accepted.
        if (FakeStub.FAKE_ALL) {
            return;
        }
        if (specName == null) {
            throw new IllegalArgumentException("Invalid call, specName is null.");

        }
        // Snapshot wording is the default; forVM switches both messages.
        String messageNoVm = ORPHAN_SNAPSHOT_NO_CUSTOMIZATION;
        String messageNotSupported = SNAPSHOT_NO_CUSTOMIZATION;
        if (forVM) {
            messageNoVm = VM_NOTFOUND_NO_CUSTOMIZATION;
            messageNotSupported = VM_INCOMPATIBLE_NO_CUSTOMIZATION;
        }
        // Both failures below throw an unchecked RuntimeException out of the constructor, before
        // persistObject, so no workflow is persisted or registered for that request.
        VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
        if (vm == null) {
            logger.info(messageNoVm);
            throw new RuntimeException(messageNoVm);
        } else if (!vm.manager().isCustomizationSpecSupported(specName)) {
            logger.info(messageNotSupported);
            throw new RuntimeException(messageNotSupported);
        }
    }

    /**
     * Register for progress when creating a clone from a VM.
     *
     * @param vmUUID UUID of the base VM
     */
    private void registerForProgressForClone(String vmUUID) {
        // Progress gets its own fresh single-element list. The same UUID is also appended to
        // getTargetVmIds().
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmUUID);
        progress.setTargetVmIds(vmIds);
        getTargetVmIds().add(vmUUID);
        JobService.getInstance().registerWorkflowProgress(this);
    }

    /**
     * Register for progress when creating a clone from a snapshot.
     */
    protected void registerForProgressForSnapshot() {
        // No progress targets are set here; the snapshot constructor has already appended the
        // source VM to getTargetVmIds().
        JobService.getInstance().registerWorkflowProgress(this);
    }

    protected void persistObject() {
        logger.debug("workflow " + id + " created");
        // When persist() returns null, the timestamp-based id from the constructor stays in place.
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
        // Marks success first, then copies the modified-file tuples into progress.
        result = WorkflowResult.createGenericOkInstance(id);
        String vmUUID = (String) dataMap.get(101);
        getVmmHostName(vmUUID);
        saveModifiedFilesData();
    }

    /**
     * Copies the <full array path, VMM path> tuples into the workflow progress.
     */
    protected void saveModifiedFilesData() {
        // Each tuple becomes a map entry from its first element to its second. If an array path
        // repeats, the last tuple wins. When key 231 is absent, progress is left untouched.
        List<Tuple<String,String>> modifiedFilesData =
                (List<Tuple<String,String>>)getDataMap().get(231);
        if (modifiedFilesData != null) {
            Map<String,String> modifiedFiles = new HashMap<String,String>();
            for (Tuple<String,String> filename : modifiedFilesData) {
                modifiedFiles.put(filename.getT0(), filename.getT1());
            }
            progress.setModifiedFiles(modifiedFiles);
        }
    }

    /**
     * For example, a destination whose host name is "vmm2" yields "vmm2". No destination, or a
     * blank host name, falls back to the source VM's manager name, or "unknown" when none is
     * found.
     */
    protected String getVmmHostName(String vmUUID) {
        // Prefer the destination VMM if one was given, otherwise use the source VM's manager.
        String vmmHostName = "";
        CloneDestParam destParam = (CloneDestParam) dataMap.get(235);

        if (destParam != null && !StringUtils.isBlank(destParam.getvCenterHostName())) {
            vmmHostName = destParam.getvCenterHostName();
        } else {
            vmmHostName = getVmmManagerName(vmUUID);
        }

        return vmmHostName;
    }

    /**
     * Gets the RHEV version of the VMM the clone will end up being added to
     * @return The RhevVersion
     */
    protected RhevVersion getRhevVersion() {
        // Stays RhevVersion.OTHER unless a destination VMM is named and found; unlike
        // getVmmHostName, the source VM's manager is not consulted. The cast requires the manager
        // found by that name to be a RhevVirtualMachineManager.
        String vmmName = "";
        RhevVersion rhevVersion = RhevVersion.OTHER;

        CloneDestParam destParam = (CloneDestParam) dataMap.get(235);

        if (destParam != null && !StringUtils.isBlank(destParam.getvCenterHostName())) {
            vmmName = destParam.getvCenterHostName();
            RhevVirtualMachineManager vmm =
                    (RhevVirtualMachineManager) WorkflowHelper.getHypervisorMultiplexor().getRealManagerByName(vmmName);
            if (vmm != null) {
                rhevVersion = vmm.getRhevVersion();
            }
        }

        return rhevVersion;
    }

    protected Task readyForCustomization() {
        // The decision rests only on whether key 226 is present, not on the spec's content.
        boolean customize = (dataMap.get(226) != null) ? true : false;
        if (customize) {
            logger.debug("customization required, proceed to customization");
            return new CustomizeClone();
        } else {
            logger.debug("no customization required, workflow finished");
            // With nothing to customize, the workflow ends here: the success result is set, and
            // returning null stops the task chain.
            allTasksCompleted();
            return null;
        }
    }

    protected void sendCloneEvent(List<String> paths) {
        // The event carries the workflow id and the normalized clone names. next() publishes it
        // before the inventory step on both the full and the partial success paths.
        Event event = new Event(EventType.ARRAY_CLONE_RESULT, new CloneNotification(id, paths));
        EventService.getInstance().publish(event);
    }

    /**
     * Static, so it needs no workflow instance. It returns "unknown" when the multiplexor has no
     * manager for the VM.
     */
    public static String getVmmManagerName(String vmUUID) {
        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmUUID);
        if (vmm == null) {
            return "unknown";
        }
        // get the manager host name
        return vmm.managerName();
    }

    /**
     * Reports a restore based on the current task's outcome. On success it logs the first
     * normalized clone name, or "Unknown" if there is none. On failure it logs the base name from
     * key 207 and sets an error result.
     */
    protected void handleArrayCloneOnly() {
        List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
        List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);
        if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
            logger.debug("restore creation is successful.");
            String cloneName = "Unknown";
            if (cloneNames.isEmpty()) {
                logger.warn("Failed to find the VM path during a restore operation.");
            } else {
                cloneName = cloneNames.get(0);
            }
            Log.log(Log.Message.WF_RESTORE_OK, cloneName);
            result = WorkflowResult.createGenericOkInstance(id);
        } else {
            logger.debug("restore creation failed");
            String baseName = (String) dataMap.get(207);
            Log.log(Log.Message.WF_RESTORE_FAILED, baseName);
            result = WorkflowResult.createError(id, "Operation completed but no clone is created for restore operation.");
        }
    }

    /**
     * Constructor for creating a clone from a VM (backward compatible).
     *
     * @param vmUUID Virtual machine to clone from
     * @param baseName Name of the clone
     * @param count Number of clones
     * @param consistency Consistency of the clone
     * @param customSpec Customization spec to apply to clone. null if none
     */
    public RhevCloneWorkflow(
            String vmUUID,
            String baseName,
            int count,
            SnapshotConsistency consistency,
            String customSpec) {
        // Delegates with a null destination, so key 235 stays unset and getVmmHostName falls back
        // to the source VM's manager.
        this(vmUUID, baseName, count, consistency, customSpec, null);
    }

    /**
     * Snapshot clones skip the config, file-list and array-snapshot steps. The state must match
     * the task so next() reads the outcome in the right branch.
     */
    protected void setInitialTaskAndStateForCloneFromSnapshot() {
        RhevCreateArrayClone task = new RhevCreateArrayClone();
        current = task;
        state = State.STATE_CREATING_CLONE;
    }

    /**
     * VM clones begin by creating config files, the first of seven possible steps.
     */
    protected void setInitialTaskAndStateForCloneFromVm() {
        RhevCreateConfigFile task = new RhevCreateConfigFile();
        current = task;
        state = State.STATE_CREATING_CONFIGS;
    }

    protected void setDestinationParameter(CloneDestParam dest) {
        if (dest != null && !dest.isEmpty()) {
            dataMap.put(235, dest);
        }
    }

    /**
     * Returns 0 if key 208 is missing, for example when the no-argument constructor was used and
     * nothing has filled dataMap.
     */
    public int getCloneCount() {
        Integer count = (Integer) dataMap.get(208);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public Task next(Task current) {
        // Each call receives the task that just finished. Returning a task continues the job;
        // returning null ends it.
        logger.debug("current state:" + this.state + ", task outcome:" + current.getOutcome());
        // The job is marked RUNNING on every transition, including the one that ends it.
        this.setJobState(JobState.RUNNING);

        // Unboxing needs key 221, which both main constructors set; a missing key would throw
        // NullPointerException here.
        boolean fromSnapshot = (Boolean) dataMap.get(221);
        if (state == State.STATE_CREATING_CONFIGS) {
            // The first three states belong only to the VM path, so reaching them from a snapshot
            // workflow throws.
            if (fromSnapshot) {
                throw new RuntimeException("Should never be here if created from a snapshot");
            }

            // A failed config step throws only under VM consistency. Any other failure falls
            // through to the final return null, with no result set in this branch.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_GETTING_FILES;
                return new RhevGetFileLists();
            } else if (this.getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
                throw new RuntimeException("Cannot do VM consistent snapshots for RHEV");
            }
        } else if (state == State.STATE_GETTING_FILES) {
            if (fromSnapshot) {
                throw new RuntimeException("Cannot get to STATE_GETTING_FILES if we are created from a snapshot");
            }

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_CREATING_ARRAY_SNAPSHOT;
                // fromSnapshot is false at this point, since the check above throws otherwise.
                return new RhevCreateArraySnapshotList(fromSnapshot);
            } else { // STATE FAILED TASK
                logger.debug("Getting rhev files during clone failed, workflow aborted");
                // Key 108 holds the message stored by setSnapshotResult. If it is absent, result
                // keeps whatever value it already had.
                String error = (String) dataMap.get(108);
                if (error != null) {
                    result = WorkflowResult.createError(this.id, error);
                }
            }
        } else if (state == State.STATE_CREATING_ARRAY_SNAPSHOT) {
            if (fromSnapshot) {
                throw new RuntimeException("Cannot get to STATE_CREATING_ARRAY_SNAPSHOT if we are created from a snapshot");
            }

            if (this.getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
                throw new RuntimeException("Cannot do VM consistent snapshots for RHEV");
            }
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_CREATING_CLONE;
                return new RhevCreateArrayClone();
            } else { // STATE FAILED TASK
                logger.debug("array snapshot failed, workflow finished");
                String error = (String) dataMap.get(108);
                if (error != null) {
                    result = WorkflowResult.createError(this.id, error);
                }
            }
        } else if (state == State.STATE_CREATING_CLONE) {
            // Crashpoint hook for this step. It fires on every entry, before the outcome is
            // examined.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.rhev.RhevCloneWorkflow.After.CreateArrayClone");
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                logger.debug("Array clone creation done, proceed to create clone on RhevM.");
                state = State.STATE_GETTING_CONFIG_FILE;
                return new RhevGetConfigFile();
            } else {
                logger.debug("Clone creation failed (not all clones are created)");
                List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
                List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);
                // Some clones were made: still add those to the inventory
                if (resultList != null && resultList.size() > 0) {
                    logger.debug("Not all clones were made, created " + resultList.size() + " clones");
                    this.sendCloneEvent(cloneNames);
                    state = State.STATE_ADDING_TO_INVENTORY;
                    // The destination's RHEV version selects the RhevCreateNewVms variant; without
                    // a destination it is RhevVersion.OTHER.
                    return RhevCreateNewVms.getInstance(getRhevVersion());
                } else { // STATE FAILED TASK
                    logger.debug("No clones were made, workflow finished.");
                    result = WorkflowResult.createError(this.id, "Operation completed but no clone is created.");
                }
            }
        } else if (state == State.STATE_GETTING_CONFIG_FILE) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
                List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);
                logger.debug("Got config file, proceed to add clone to inventory on RhevM.");
                // Full success reaches the same inventory step as the partial case, after
                // announcing every name from key 210.
                this.sendCloneEvent(cloneNames);
                state = State.STATE_ADDING_TO_INVENTORY;
                return RhevCreateNewVms.getInstance(getRhevVersion());
            } else { // STATE FAILED TASK
                logger.debug("Retrieval of config file failed, workflow finished");
                String error = (String) dataMap.get(108);
                if (error != null) {
                    result = WorkflowResult.createError(this.id, error);
                }
            }
        } else if (state == State.STATE_ADDING_TO_INVENTORY) {
            if (this.getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
                throw new RuntimeException("Cannot do VM consistent snapshots for RHEV");
            }
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                logger.debug("Snapshot was crash consistent, proceed to customization or end");
                state = State.STATE_CUSTOMIZING_CLONE;
                // With no spec, readyForCustomization completes the workflow and returns null, so
                // the state reads STATE_CUSTOMIZING_CLONE on a workflow that has already ended.
                return readyForCustomization();
            } else {
                logger.debug("Failed adding any clone to inventory, workflow finished");
                result = WorkflowResult.createError(this.id, "No clone is added to inventory. Please retry the operation.");
            }
        } else if (state == State.STATE_CUSTOMIZING_CLONE) {
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                logger.debug("Clone customization done, workflow finished");
                allTasksCompleted();
            } else {
                logger.debug("Clone customization failed, workflow finished");
                result = WorkflowResult.createError(this.id, "Clone is created but customization failed.");
            }
        }
        // Also reached after every failure branch that does not throw.
        return null; // done
    }

    @Override
    public String vmNames() {
        // Names come from the single source VM at key 101.
        String vmId = (String) dataMap.get(101);
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        return vmNamesFromIds(vmIds);
    }

    @Override
    public List<String> getVmIds() {
        List<String> ret = new ArrayList<String>();
        ret.add((String) dataMap.get(101));
        return ret;
    }

    @Override
    public boolean isScheduled() {
        // Clone jobs are one-off requests, never scheduled.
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
        // On the VM path this is "for <baseName>"; the snapshot path never writes key 103.
        ret.add((String) dataMap.get(103));
        return ret;
    }

    @Override
    public void setFileNames(int index, List<String> fileNames) {
        // A clone has a single source, so only index 0 is valid. The asserts enforce this only
        // with -ea; without them, any index reads and writes key 102.
        assert (index == 0) : "CloneWorkflow::setFileNames::index is not zero, index = " + index;
        dataMap.put(102, fileNames);
    }

    @Override
    public List<String> getFileNames(int index) {
        assert (index == 0) : "CloneWorkflow::getFileNames::index is not zero, index = " + index;
        return (List<String>) dataMap.get(102);
    }

    @Override
    public Tuple<String, Boolean> getVmStub(int index) {
        assert (index == 0) : "CloneWorkflow::getVmStub::index is not zero, index = " + index;
        return (Tuple<String, Boolean>) dataMap.get(109);
    }

    @Override
    public void setVmStub(int index, Tuple<String, Boolean> vmStub) {
        assert (index == 0) : "CloneWorkflow::setVmStub::index is not zero, index = " + index;
        dataMap.put(109, vmStub);
    }

    @Override
    public Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult(int index) {
        assert (index == 0) : "CloneWorkflow::getSnapshotResult::index is not zero, index = " + index;
        String msg = (String) dataMap.get(108);
        // Key 105 goes through toSnapshotGlobalIdWrapper rather than a direct cast.
        SnapshotGlobalIdWrapper snapId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(105));
        return new Tuple<SnapshotGlobalIdWrapper, String>(snapId, msg);
    }

    @Override
    public void setSnapshotResult(int index, Tuple<SnapshotGlobalIdWrapper, String> res) {
        assert (index == 0) : "CloneWorkflow::setSnapshotResult::index is not zero, index = " + index;
        // The message goes to key 108, which next() reads in its failure branches, and the
        // snapshot id goes to key 105.
        dataMap.put(108, res.getT1());
        dataMap.put(105, res.getT0());
    }

    @Override
    public boolean isCloneOperation() {
        return true;
    }

    @Override
    public Map<String, List<String>> getScheduleNameMap() {
        // A fresh empty map on each call, since a clone has no schedules.
        return new HashMap<String, List<String>>();
    }

    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList() {
        return null;
    }    
}
