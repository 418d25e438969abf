/*
 * Runs a VMware sync-VM job as a state machine. Each call to next receives the task that just
 * finished, records progress for the current step, moves the state field forward and returns the
 * task for the next step. A run powers the VMs off, optionally takes a snapshot and clones from
 * the source snapshot. Unless the snapshot is crash consistent, the run then registers the clones
 * with vCenter, reconfigures them, reverts, deletes the hypervisor snapshot and unregisters them
 * before replacing files. Full syncs then restore settings and power on, while disk syncs update
 * VMDK files and then either add disks for file-level restore or power on. Any failed step hands
 * off to a cleanup task, and the cleanup step publishes a completion event and returns null.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.rest.annotations.UnpublishedApi;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.job.JobService;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.snapshot.ReconfigureClone;
import com.pelvemex.job.syncvm.BaseSyncVmWorkflow;
import com.pelvemex.job.syncvm.SyncVmCompletedEventData;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * The XStream alias gives serialized instances the fixed element name SyncVmWorkflow, whatever the
 * package path is.
 */
@XStreamAlias("SyncVmWorkflow")
public class SyncVmWorkflow extends BaseSyncVmWorkflow
{
    protected static final long serialVersionUID = 1L;

    /**
     * Prefix of the temporary clone VM names. It is quoted in the REMOVE_FROM_HYPERVISOR failure
     * message so an operator can find leftover clones by name.
     */
    public static final String SYNCVM_TEMP_VM_PREFIX = "pelvemex.syncvm.clone.".intern();

    /**
     * Steps of the workflow. next dispatches on the current value, so the declaration order is not
     * the run order; ADD_DISKS, for example, runs after UPDATE_VMDK_FILE.
     */
    public enum State {
        POWER_OFF,
        CREATE_SNAPSHOT,
        CLONE,
        ADD_TO_HYPERVISOR,
        REVERT,
        DELETE_HYPERVISOR_SNAPSHOT,
        REMOVE_FROM_HYPERVISOR,
        RESTORE_VM_SETTING,
        REPLACE_FILES,
        UPDATE_VMDK_FILE,
        POWER_ON,
        CLEAN_UP,
        ADD_DISKS,
        RECONFIGURE_VM,
        RECONFIGURE_VM_AFTER_REVERT,
    }
    /**
     * The step whose task is running now. next reads it to interpret the finished task's outcome
     * and overwrites it before returning the following task.
     */
    protected State state;

    protected String vCenterName;       // vcenter name

    protected String datastoreName;
    protected String hostClusterMorefValue;  // where to place the cloned VM

    // restore VM's original settings
    protected List<SyncVmSavedVmSetting> savedVmSettings = new ArrayList<SyncVmSavedVmSetting>();

    // VMs imported in the vCenter inventory during workflow
    protected List<String> importedVmInstanceUuids = new ArrayList<String>();
    /**
     * Once the clones are registered, this list, the instance UUID list and the clone names are
     * copied into dataMap right before ReconfigureClone is returned.
     */
    protected List<String> importedVmMors = new ArrayList<String>();

    // VM's snapshot ID in vmware
    protected String vmwareSnapshotId;

    // VM mors already reverted by vcenter
    protected List<String> revertedVmMors = new ArrayList<String>();

    // Keep track of which temporary clone(s) removal failed.
    protected List<String> failedRemovedVmMORs = new ArrayList<>();

    /**
     * Percentage recorded when the named step's task finishes. The values do not rise strictly, so
     * a crash-consistent run jumps from 30 after CLONE straight to 70 after REPLACE_FILES. Steps
     * that share a value, such as RESTORE_VM_SETTING and REPLACE_FILES, leave the bar unchanged.
     */
    protected static final float POWER_OFF_PROGRESS_PCT = 10.0f;
    protected static final float CREATE_SNAPSHOT_PROGRESS_PCT = 20.0f;
    protected static final float CLONE_PROGRESS_PCT = 30.0f;
    protected static final float RESTORE_VM_SETTING_PROGRESS_PCT = 70.0f;
    protected static final float REPLACE_FILES_PROGRESS_PCT = 70.0f;
    protected static final float UPDATE_VMDK_FILE_PROGRESS_PCT = 70.0f;
    protected static final float POWER_ON_PROGRESS_PCT = 90.0f;
    protected static final float CLEAN_UP_PROGRESS_PCT = 100.0f;

    /**
     * Every vCenter step between CLONE and RESTORE_VM_SETTING reports 50, so the bar stays still
     * from ADD_TO_HYPERVISOR through REMOVE_FROM_HYPERVISOR.
     */
    protected static final float ADD_TO_HYPERVISOR_PROGRESS_PCT = 50.0f;
    protected static final float RECONFIGURE_VM_PROGRESS_PCT = 50.0f;
    protected static final float REVERT_PROGRESS_PCT = 50.0f;
    protected static final float DELETE_HYPERVISOR_SNAPSHOT_ROGRESS_PCT = 50.0f;
    protected static final float REMOVE_FROM_HYPERVISOR_PROGRESS_PCT = 50.0f;

    /**
     * ADD_DISKS ends file-level restores and reports 90, the same value as POWER_ON, which ends
     * the other paths.
     */
    protected static final float ADD_DISKS_PROGRESS_PCT = 90.0f;

    /**
     * Leaves state null. Until state is set, next matches no branch and falls through to its final
     * return of null.
     */
    public SyncVmWorkflow()
    {
    }

    /**
     * Builds a queued workflow whose first task is power-off, persists it and registers it for
     * progress tracking.
     */
    public SyncVmWorkflow(String username, boolean isSnapshotCrashConsistent, SyncVmParam param) throws SyncVmException
    {
        super(username, isSnapshotCrashConsistent, param);

        // These checks run only when JVM assertions are enabled, and they run after the arguments
        // have already been passed to super.
        assert username != null : "username is invalid";
        assert param != null : "param is null";

        logger.debug("SyncVmWorkflow constructor, isSnapshotCrashConsistent: " + isSnapshotCrashConsistent + ", " +
            param.toString());

        this.jobState = JobState.QUEUED;

        // temporary id until the workflow is persisted
        this.id = "SyncVmWorkflow@" + Long.toString(System.nanoTime());

        Boolean isRestarted = (Boolean) this.dataMap.get(802);
        if (isRestarted == null) {
            isRestarted = false;
        }

        // The parameters, the first task and the starting state are all set before persist is
        // called.
        initializeParam(param);

        // This task and the POWER_OFF state below must go together, because next interprets the
        // first finished task as a power-off result.
        this.current = new SyncVmPowerOffTask();

        this.state = State.POWER_OFF;
        // persist data
        Updatable u = persist();

        // Adopts the id returned by persist in place of the nanoTime placeholder. Registration and
        // the creation log line come after this step.
        setId(u.getId());

        this.getProgress().setTargetVmIds(getTargetVmIds());

        JobService.getInstance().registerWorkflowProgress(this);

        logger.info("workflow " + this.id + " created");
    }

    /**
     * Loads the base parameters first, then the VMware-specific ones: async mode, vCenter name,
     * datastore name and host/cluster placement. Each value is copied as given, with no checks.
     */
    @Override
    protected void initializeParam(SyncVmParam param) throws SyncVmException
    {
        super.initializeParam(param);
        this.setAsync(param.isAsync());

        this.vCenterName = param.getvCenterName();

        this.datastoreName = param.getDatastoreName();

        this.hostClusterMorefValue = param.getHostClusterMorefValue();
    }

    /**
     * Takes the task that just finished, whose outcome belongs to the step named by state. The job
     * is set to RUNNING on every call, including the final cleanup call.
     */
    @Override
    public Task next(Task current)
    {
        logDebug("current state:" + state + ", task outcome:" + current.getOutcome());
        this.setJobState(JobState.RUNNING);

        // A failed power-off goes straight to cleanup. Otherwise a snapshot step is inserted only
        // when isTakeSnapshot returns true.
        if (State.POWER_OFF == state) {
            updateProgressPercent(POWER_OFF_PROGRESS_PCT);

            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to power-off virtual machine(s)");
            }

            if (isTakeSnapshot()) {
                state = State.CREATE_SNAPSHOT;
                return new SyncVmSnapshotTask();
            } else {
                state = State.CLONE;
                return new SyncVmCloneTask();
            }
        } else if (State.CREATE_SNAPSHOT == state) {
            // Named crash point, reached after the snapshot task and before its outcome is checked
            // or progress is updated.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.SyncVmWorkflow.After.CreateSafetySnapshot");
            updateProgressPercent(CREATE_SNAPSHOT_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.CLONE;
                return new SyncVmCloneTask();
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to create snapshot");
            }
        } else if (State.CLONE == state) {
            updateProgressPercent(CLONE_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // Crash-consistent runs skip every vCenter step and go straight to file
                // replacement. That is why the states from ADD_TO_HYPERVISOR to RESTORE_VM_SETTING
                // assert that this flag is false.
                if (isSnapshotCrashConsistent) {
                    state = State.REPLACE_FILES;
                    return new SyncVmRenameFilesTask();
                } else {
                    // In async mode an event carrying the clone names is sent here, before the
                    // clones are registered and long before the workflow completes.
                    if (isAsync())
                    {
                        sendEvent(getCloneNames());
                    }

                    state = State.ADD_TO_HYPERVISOR;
                    return new SyncVmAddToVcenterTask();
                }
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to clone from snapshot");
            }
        } else if (State.ADD_TO_HYPERVISOR == state) {
            updateProgressPercent(ADD_TO_HYPERVISOR_PROGRESS_PCT);
            assert !isSnapshotCrashConsistent : "isSnapshotCrashConsistent true is unexpected.";

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // After registration, the manager name is set to the vCenter name and the imported
                // UUIDs, clone names and MORs are placed in dataMap under fixed keys before the
                // reconfigure task is returned.
                setVirtualMachineManagerName(this.getvCenterName());
                dataMap.put(222, getImportedVmInstanceUuids());
                dataMap.put(227, getCloneNames());
                dataMap.put(236, getImportedVmMors());
                state = State.RECONFIGURE_VM;
                return new ReconfigureClone();
            }
            else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to register virtual machine(s) to hypervisor");
            }
        } else if (State.RECONFIGURE_VM == state) {
            updateProgressPercent(RECONFIGURE_VM_PROGRESS_PCT);
            assert !isSnapshotCrashConsistent : "isSnapshotCrashConsistent true is unexpected.";

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.REVERT;
                return new SyncVmRevertTask();
            }
            else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to reconfigure virtual machine(s) with hypervisor");
            }
        } else if (State.REVERT == state) {
            updateProgressPercent(REVERT_PROGRESS_PCT);
            assert !isSnapshotCrashConsistent : "isSnapshotCrashConsistent true is unexpected.";

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // The same ReconfigureClone task runs twice, once before and once after the
                // revert. Only the state value tells the two runs apart when next is called.
                state = State.RECONFIGURE_VM_AFTER_REVERT;
                return new ReconfigureClone();
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to revert hypervisor snapshot");
            }
        } else if (State.RECONFIGURE_VM_AFTER_REVERT == state) {
            updateProgressPercent(RECONFIGURE_VM_PROGRESS_PCT);
            assert !isSnapshotCrashConsistent : "isSnapshotCrashConsistent true is unexpected.";

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.DELETE_HYPERVISOR_SNAPSHOT;
                return new SyncVmDeleteHypervisorSnapshotTask();
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to reconfigure after revert");
            }
        } else if (State.DELETE_HYPERVISOR_SNAPSHOT == state) {
            updateProgressPercent(DELETE_HYPERVISOR_SNAPSHOT_ROGRESS_PCT);
            assert !isSnapshotCrashConsistent : "isSnapshotCrashConsistent true is unexpected.";

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.REMOVE_FROM_HYPERVISOR;
                return new SyncVmRemoveFromVcenterTask();
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to delete the hypervisor snapshot");
            }
        } else if (State.REMOVE_FROM_HYPERVISOR == state) {
            updateProgressPercent(REMOVE_FROM_HYPERVISOR_PROGRESS_PCT);
            assert !isSnapshotCrashConsistent : "isSnapshotCrashConsistent true is unexpected.";

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // Full VM syncs restore the saved VM settings before files are replaced, while
                // disk syncs go straight to replacement.
                if (isFullVmSync()) {
                    state = State.RESTORE_VM_SETTING;
                    return new SyncVmRestoreSettingTask();
                }
                else {
                    state = State.REPLACE_FILES;
                    return new SyncVmRenameFilesTask();
                }
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to remove temporary virtual machines from hypervisor inventory. " +
                    "These virtual machines are temporarily registered during SyncVM process.  All the temporary virtual machine names start with prefix " +
                    SYNCVM_TEMP_VM_PREFIX + "  Please manually delete the temporary virtual machines from the hypervisor");
            }
        } else if (State.RESTORE_VM_SETTING == state) {
            updateProgressPercent(RESTORE_VM_SETTING_PROGRESS_PCT);
            assert !isSnapshotCrashConsistent : "isSnapshotCrashConsistent true is unexpected.";

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.REPLACE_FILES;
                return new SyncVmRenameFilesTask();
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to restore settings");
            }
        } else if (State.REPLACE_FILES == state) {
            // Reached from three places: CLONE for crash-consistent runs, REMOVE_FROM_HYPERVISOR
            // for disk syncs and RESTORE_VM_SETTING for full syncs. Only full syncs go on to
            // power-on from here.
            updateProgressPercent(REPLACE_FILES_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                if (isFullVmSync()) {
                    state = State.POWER_ON;
                    return new SyncVmPowerOnTask();
                }
                else {
                    state = State.UPDATE_VMDK_FILE;
                    return new SyncVmUpdateVmdkFileTask();
                }
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to copy VMDK files");
            }
        } else if (State.UPDATE_VMDK_FILE == state) {
            updateProgressPercent(UPDATE_VMDK_FILE_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // File-level restores add disks and skip power-on, while other disk syncs power on
                // like a full sync.
                if (isFileLevelRestore) {
                    state = State.ADD_DISKS;
                    return new SyncVmAddDisksTask();
                }
                else {
                    state = State.POWER_ON;
                    return new SyncVmPowerOnTask();
                }
            } else {
                // For file-level restores the flag is set before the cleanup task is returned,
                // asking cleanup to remove the file-level restore files as well.
                if (isFileLevelRestore()) {
                    setCleanUpFileLevelRestoreFiles(true);
                }
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to replace VMDK files");
            }
        } else if (State.ADD_DISKS == state) {
            updateProgressPercent(ADD_DISKS_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // allTasksCompleted runs only on the two success endings, ADD_DISKS and POWER_ON,
                // and it runs before cleanup, so the success log entry is written even if cleanup
                // then fails.
                allTasksCompleted();
                state = State.CLEAN_UP;
                return new SyncVmCleanupTask();
            } else {
                setCleanUpFileLevelRestoreFiles(true);
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to add disk to virtual machine.");
            }
        } else if (State.POWER_ON == state) {
            updateProgressPercent(POWER_ON_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                allTasksCompleted();
                state = State.CLEAN_UP;
                return new SyncVmCleanupTask();
            } else {
                return handleSyncVmTaskFailed(current.getLastKnownException(), "failed to power-on virtual machine(s)");
            }
        } else if (State.CLEAN_UP == state) {
            // Reached after success and after any failure, since every failure handler moves here.
            // The workflow ends at this step either way.
            updateProgressPercent(CLEAN_UP_PROGRESS_PCT);
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                logDebug("Cleanup operation is successful.");
            } else {
                logDebug("Cleanup failed");
            }
            // The success flag passed here is the cleanup task's own outcome, not the outcome of
            // earlier steps.
            SyncVmCompletedEventData eventData = new SyncVmCompletedEventData(
                getTargetVmIds(), isSnapshotCrashConsistent, current.getOutcome() == TaskOutcome.FINISHED_OK, isFileLevelRestore);
            Event event = new Event(EventType.SYNCVM_WF_COMPLETED, eventData, EventPriority.HIGH);
            EventService.getInstance().publish(event);
            // No further task is returned, so the chain stops once the completion event has been
            // published.
            return null;
        }

        // Reached only when state matches no branch, for example a null state left by the
        // no-argument constructor.
        return null;
    }

    /**
     * Writes one success log entry. Full sync is tested first, so a run flagged as both full and
     * file-level is logged as a full sync, and only plain disk syncs include the disk list.
     */
    @Override
    protected void allTasksCompleted()
    {
        super.allTasksCompleted();
        String vmNames = getVmNames();
        String snapshotPelvemexUuid = getSourceSnapshotPelvemexUuid();
        if (isFullVmSync()) {
            Log.log(Log.Message.WF_SYNC_VM_OK, vmNames, snapshotPelvemexUuid);
        } else if (isFileLevelRestore) {
            Log.log(Log.Message.WF_SYNC_FLR_DISK_OK, vmNames, snapshotPelvemexUuid);
        } else {
            Log.log(Log.Message.WF_SYNC_VM_DISK_OK, vmNames, snapshotPelvemexUuid, getDisks());
        }
    }

    /**
     * Builds the source snapshot's identifier from the creating filesystem UUID and the creator's
     * snapshot id. The snapshot id must already be set, as the assert requires.
     */
    @Override
    protected String getSourceSnapshotPelvemexUuid()
    {
        SnapshotGlobalIdWrapper snapId = getSnapshotId();
        assert (snapId != null);
        return SnapshotPelvemexUuid.buildSnapshotUuid(
            snapId.getCreatorFilesystemUUID(), snapId.getCreatorSnapshotId());
    }

    /**
     * After base completion, sends an event with the target VM ids. In async runs that are not
     * crash consistent, this is the second event; the first carried the clone names after CLONE.
     */
    @Override
    public void completed() {
        super.completed();
        sendEvent(targetVmIds);
    }

    @Override
    public JobType getJobType()
    {
        return this.jobType;
    }

    /**
     * Reports false unconditionally, even though the workflow creates temporary clones along the
     * way.
     */
    @Override
    public boolean isCloneOperation()
    {
        return false;
    }

    /**
     * Resolves names for a single instance UUID read from dataMap and wrapped in a one-element
     * list, so no other target VMs are included.
     */
    @Override
    public String vmNames()
    {
        String instanceUuid = (String)this.dataMap.get(101);
        List<String> instanceUuids = new ArrayList<>();
        instanceUuids.add(instanceUuid);
        return vmNamesFromIds(instanceUuids);
    }

    public String getvCenterName() {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }

    @Override
    public boolean isFullVmSync()
    {
        return isFullVmSync;
    }

    public boolean getIsVdiskSync() {
        return this.isVdiskSync;
    }

    public void setIsVdiskSync(boolean val) {
        this.isVdiskSync = val;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public String getHostClusterMorefValue()
    {
        return hostClusterMorefValue;
    }

    /**
     * Returns the live list rather than a copy, so tasks that change it change the workflow's own
     * state; the other list getters behave the same way.
     */
    public List<String> getImportedVmInstanceUuids()
    {
        return importedVmInstanceUuids;
    }

    public void setImportedVmInstanceUuids(List<String> importedVmInstanceUuids)
    {
        this.importedVmInstanceUuids = importedVmInstanceUuids;
    }

    public List<String> getImportedVmMors()
    {
        return importedVmMors;
    }

    public void setImportedVmMors(List<String> importedVmMors)
    {
        this.importedVmMors = importedVmMors;
    }

    public List<String> getFailedRemovedVmMORs()
    {
        return failedRemovedVmMORs;
    }

    public void setFailedRemovedVmMORs(List<String> failedRemovedVmMORs)
    {
        this.failedRemovedVmMORs = failedRemovedVmMORs;
    }

    public boolean isSnapshotCrashConsistent()
    {
        return isSnapshotCrashConsistent;
    }

    public void setSnapshotCrashConsistent(boolean isSnapshotCrashConsistent)
    {
        this.isSnapshotCrashConsistent = isSnapshotCrashConsistent;
    }

    public String getVmwareSnapshotId()
    {
        return vmwareSnapshotId;
    }

    public void setVmwareSnapshotId(String vmwareSnapshotId)
    {
        this.vmwareSnapshotId = vmwareSnapshotId;
    }

    public List<String> getRevertedVmMors()
    {
        return revertedVmMors;
    }

    public void setRevertedVmMors(List<String> revertedVmMors)
    {
        this.revertedVmMors = revertedVmMors;
    }

    public List<SyncVmSavedVmSetting> getSavedVmSettings()
    {
        return this.savedVmSettings;
    }

    public void setSavedVmSettings(List<SyncVmSavedVmSetting> savedVmSettings)
    {
        this.savedVmSettings = savedVmSettings;
    }

    /**
     * Finds a datastore mount directory by one of two routes. Crash-consistent runs use a
     * datastore of the VM with the given instance UUID; other runs use the datastore named in the
     * parameters on the workflow's vCenter and ignore instanceUuid. Each failed lookup is logged
     * through the given task and thrown as SyncVmException.
     */
    public String getRelativeMountDirectory(Task task, String instanceUuid) throws SyncVmException {
        if (this.isSnapshotCrashConsistent()) {
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
            if (vm == null) {
                String message = "Failed to find virtual machine: " + instanceUuid;
                task.logError(task, getId(), message);
                throw new SyncVmException(message);
            }
            Set<Datastore> datastores = vm.getDatastores();
            if (CollectionUtils.isEmpty(datastores)) {
                String message = "Failed to find datastore for virtual machine: " + instanceUuid;
                task.logError(task, getId(), message);
                throw new SyncVmException(message);
            }
            // When the VM has several datastores, the first element returned by the set's iterator
            // is used.
            return datastores.iterator().next().getRelativeMountDirectory();
        }
        else {
            VirtualMachineManager manager = WorkflowHelper.getHypervisorMultiplexor().getMangerByName(this.getvCenterName());
            if (manager == null) {
                String message = "Failed to find virtual machine manager: " + this.getvCenterName();
                task.logError(task, getId(), message);
                throw new SyncVmException(message);
            }
            Datastore ds = manager.getDatastoreByName(getDatastoreName());
            if (ds == null) {
                String message = "Failed to find datastore: " + getDatastoreName();
                task.logError(task, getId(), message);
                throw new SyncVmException(message);
            }
            return ds.getRelativeMountDirectory();
        }
    }


    public boolean isAsync() {
        return this.isAsync;
    }

    public void setAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    /**
     * Takes names from savedVmSettings in list order, so the result is empty until settings have
     * been saved.
     */
    public List<String> getTargetVmNames()
    {
        List<String> names = new ArrayList<>();
        for (SyncVmSavedVmSetting setting : savedVmSettings){
            names.add(setting.getName());
        }

        return names;
    }

    /**
     * Lets the base class record the failure, then switches to CLEAN_UP and returns its task. The
     * next call to next therefore takes the cleanup branch, whichever step failed.
     */
    protected Task handleSyncVmTaskFailed(Exception ex, String defaultMessage)
    {
        baseHandleSyncVmTaskFailed(ex, defaultMessage);

        state = State.CLEAN_UP;
        return new SyncVmCleanupTask();
    }

    /**
     * Changes the step without running any task, so the next call to next treats the finished task
     * as belonging to this state.
     */
    @UnpublishedApi
    void setState(State state)
    {
        this.state = state;
    }

    /**
     * Returns a new empty map on each call, so any changes a caller makes are not kept.
     */
    @Override
    public Map<String, List<String>> getScheduleNameMap()
    {
        return new HashMap<>();
    }

    /**
     * Returns null rather than an empty list, so callers need a null check.
     */
    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList()
    {
        return null;
    }
}
