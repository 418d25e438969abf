/*
 * Runs a Hyper-V sync-VM job as a state machine. The constructor makes sure the sync directory
 * exists and, for a file-level restore, checks whether the host can take the restored disks as
 * SCSI disks. It then chooses the first task, persists the workflow and registers its progress.
 * The job runtime calls next with each finished task. next reads state, updates progress, and
 * either advances to the following task or records the failure and routes to cleanup. Tasks
 * exchange their results through the getters and setters, several of which are backed by fixed
 * integer keys in the inherited dataMap.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.syncvm.BaseSyncVmWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.hyperv.model.RenameVmInfo;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.wmiwrapper.ProductInfo;
import com.pelvemex.vm.hyperv.wmiwrapper.Version;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

/**
 * XStream uses this alias as the element name when it serializes the workflow, so persisted copies
 * refer to the class by this name rather than by its package path.
 */
@XStreamAlias("HyperVSyncVmWorkflow")
public class HyperVSyncVmWorkflow extends BaseSyncVmWorkflow {
    protected static final long serialVersionUID = 1L;

    /**
     * Names the step whose task is running. next relies on this alone to interpret the outcome of
     * the task it is handed, so it is reassigned before every new task is returned.
     */
    protected State state;

    /**
     * Only stored and returned here through setCloneResult and getCloneResult, so tasks can pass
     * the clone request info along the workflow.
     */
    protected CloneSnapshotRequestInfo cloneResult;

    protected List<RenameVmInfo> renameVmInfo;

    protected Map<String, String> snapDisksMap;

    protected List<String> flrDiskUncPaths;
    
    /**
     * Steps next moves through. Plain sync goes from REPLACE_FILES straight to POWER_ON. Full-VM
     * sync goes CHECK_COMPLEX_SNAPSHOTS, REMOVE_DISKS_FULL_VM_SYNC, REPLACE_FILES, ADD_DISKS. A
     * file-level restore with SCSI support starts at STATE_GETTING_FILES and ends at ADD_DISKS
     * without powering on.
     */
    public static enum State {
        POWER_OFF,
        STATE_GETTING_FILES,
        CREATE_SNAPSHOT,
        CLONE,
        CHECK_COMPLEX_SNAPSHOTS,
        REPLACE_FILES,
        ADD_DISKS,
        POWER_ON,
        CLEAN_UP, REMOVE_DISKS_FULL_VM_SYNC, ADD_DISKS_FULL_VM_SYNC
    }

    /**
     * Within this class it becomes true only when the ADD_DISKS task fails during a file-level
     * restore. It stays false on success and is read through isDeleteFlrDisks.
     */
    protected boolean deleteFlrDisks = false;

    /**
     * True when the host can use remote shell and is 2016 or newer, or when the version reported
     * by getTHSProductInfo passes isVersionAtLeast(3, 0, 3, 1). It only matters together with
     * isFileLevelRestore: both decide the first task in the constructor and whether ADD_DISKS ends
     * the job.
     */
    protected boolean flrScsiVersionCheck = false;
    
    public boolean isDeleteFlrDisks() {
        return deleteFlrDisks;
    }

    public void setDeleteFlrDisks(boolean deleteFlrDisks) {
        this.deleteFlrDisks = deleteFlrDisks;
    }

    /**
     * Starts as an empty map rather than null, unlike the other exchange fields. The getter
     * therefore returns a usable map before any task fills it; the same holds for pathToAddDisks.
     */
    protected Map<String, List<String>> addDisksList = new HashMap<String, List<String>>();

    protected Map<String, String> pathToAddDisks = new HashMap<String, String>();

    /**
     * Values passed to updateProgressPercent when a step's outcome is handled. STATE_GETTING_FILES
     * reuses the power-off value 10 and ADD_DISKS reuses the power-on value 90.
     * REMOVE_DISKS_FULL_VM_SYNC leaves the bar at 50.
     */
    protected static final float POWER_OFF_PROGRESS_PCT = 10;

    protected static final float CREATE_SNAPSHOT_PROGRESS_PCT = 20;

    protected static final float CLONE_PROGRESS_PCT = 30;

    protected static final float CHECK_COMPLEX_SNAPSHOTS_PCT = 50;

    protected static final float REPLACE_FILES_PROGRESS_PCT = 70;

    protected static final float POWER_ON_PROGRESS_PCT = 90;

    protected static final float CLEAN_UP_PROGRESS_PCT = 100;
    

    public Map<String, String> getPathToAddDisks() {
        return pathToAddDisks;
    }

    public void setPathToAddDisks(Map<String, String> pathToAddDisks) {
        this.pathToAddDisks = pathToAddDisks;
    }

    public Map<String, List<String>> getAddDisksList() {
        return addDisksList;
    }

    public void setAddDisksList(Map<String, List<String>> addDisksList) {
        this.addDisksList = addDisksList;
    }

    public List<String> getFlrDiskUncPaths() {
        return flrDiskUncPaths;
    }

    public void setFlrDiskUncPaths(List<String> flrDiskUncPaths) {
        this.flrDiskUncPaths = flrDiskUncPaths;
    }

    public Map<String, String> getSnapDisksMap() {
        return snapDisksMap;
    }

    public void setSnapDisksMap(Map<String, String> snapDisksMap) {
        this.snapDisksMap = snapDisksMap;
    }

    /*
     * The setter and getter method for HyperVSyncVmWorkflow.
     */
    public void setCloneResult(CloneSnapshotRequestInfo result) {
        this.cloneResult = result;
    }

    public CloneSnapshotRequestInfo getCloneResult() {
        return this.cloneResult;
    }

    public void setRenameVmInfo(List<RenameVmInfo> infoList) {
        this.renameVmInfo = infoList;
    }

    public List<RenameVmInfo> getRenameVmInfo() {
        return this.renameVmInfo;
    }

    /**
     * Looks up HyperVUtil.hyperVSyncDir case-insensitively and creates it only when the lookup
     * reports ERROR_NOENT. Any other lookup error, a failed mkdir, or a Thrift exception from
     * either call becomes a SyncVmException.
     */
    protected static void checkAndCreateCloneDestDirectory() throws SyncVmException {
        FileOperationsAttrResult result;
        try {
            result = WorkflowHelper.getFileOperationService().getattrCaseInsensitive(HyperVUtil.hyperVSyncDir);
        } catch (PelvemexThriftException e) {
            throw new SyncVmException("Failed to find destination directory for restore with error " + e.getMessage());
        } catch (TException e) {
            throw new SyncVmException("Failed to find destination directory for restore with error " + e.getMessage());
        }
        // NO_ERROR means the path was found, so nothing more is done.
        if (result.errorCode != FileOperationsErrorCode.NO_ERROR) {
            if (result.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
                // directory not present
                // create one.
                FileOperationsCreateResult mkdirResult;
                try {
                    mkdirResult = WorkflowHelper.getFileOperationService().mkdir(HyperVUtil.hyperVSyncDir);
                } catch (PelvemexThriftException e) {
                    throw new SyncVmException("Create destination directory for restore failed with result "
                            + e.getMessage());
                } catch (TException e) {
                    throw new SyncVmException("Create destination directory for restore failed with result "
                            + e.getMessage());
                }
                if (mkdirResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    throw new SyncVmException("Create destination directory for restore failed with result "
                            + mkdirResult.toString());
                }
            } else {
                throw new SyncVmException(" Checking destination directory for restore failed with result "
                        + result.toString());
            }
        }
    }

    public HyperVSyncVmWorkflow() {
    }

    /**
     * username and param must be non-null, but this is checked only by assertions. Any
     * SyncVmException thrown before persist stops the workflow from being stored at all.
     */
    public HyperVSyncVmWorkflow(String username, boolean isSnapshotCrashConsistent, SyncVmParam param)
            throws SyncVmException {
        assert username != null : "username is invalid";
        assert param != null : "param is null";
        logger.debug("SyncVmWorkflow constructor, isSnapshotCrashConsistent: " + isSnapshotCrashConsistent + ", "
                + param.toString());

        this.jobState = JobState.QUEUED;
        // A temporary id built from System.nanoTime; persist below replaces it with the stored
        // record's id.
        this.id = "HyperVSyncVmWorkflow@" + Long.toString(System.nanoTime());
        this.username = username;
        this.isSnapshotCrashConsistent = isSnapshotCrashConsistent;
        Boolean isRestarted = (Boolean) this.dataMap.get(802);
        if (isRestarted == null) {
            isRestarted = Boolean.FALSE;
        }
        initializeParam(param);
        this.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
        // Runs before persist, so a sync directory that cannot be found or created aborts
        // construction without leaving a stored workflow.
        checkAndCreateCloneDestDirectory();

        if (this.isFileLevelRestore) {
            // check if scsi disk support for hyper-v available
            List<String> vmUuids = this.getTargetVmIds();
            // A file-level restore targets exactly one VM, and only that VM's manager is probed.
            assert vmUuids.size() == 1 : "Unexpected error where target VM list size is not 1.";

            // The cast expects the manager for this VM to be a HyperVVirtualMachineManager; any
            // other type throws ClassCastException here.
            HyperVVirtualMachineManager vmm = (HyperVVirtualMachineManager) WorkflowHelper.getHypervisorMultiplexor()
                    .getRealManagerForVM(vmUuids.get(0));
            assert vmm != null : "HyperVSyncVmWorkFlow::vmm is null";
            WMIWrapper api = vmm.getHyperVmSource().getWMIWrapper();
            assert api != null : "HyperVSyncVmWorkFlow::api is null";
            // The 2016 check is used only when remote shell is usable. Otherwise the product
            // version decides, and failing to fetch it aborts construction with SyncVmException.
            if (api.canUseRemoteShell() && api.isHost2016OrGreater()) {
                flrScsiVersionCheck = true;
            } else {
                ProductInfo pInfo = null;
                try {
                    pInfo = api.getTHSProductInfo();
                } catch (Throwable ex) {
                    logger.debug("Error getting THS product info " + ExceptionUtils.getStackTrace(ex));
                    throw new SyncVmException(" Failed to get THS product info with error: "
                            + ExceptionUtils.getMessage(ex));
                }
                // A null product info leaves flrScsiVersionCheck false instead of failing
                // construction.
                if (pInfo != null && !"null".equals(pInfo)) {
                    Version version = new Version();
                    version.setFullVersion(pInfo.getFullVersion());
                    if (version.isVersionAtLeast(3, 0, 3, 1)) {
                        flrScsiVersionCheck = true;
                    }
                }
            }
        }
        // First task is getting the file lists for file level restore with SCSI support,
        // otherwise powering off the virtual machine(s).
        if ((isFileLevelRestore) && flrScsiVersionCheck) {
            HyperVSyncVmGetFileLists task = new HyperVSyncVmGetFileLists();
            this.current = task;
            this.state = State.STATE_GETTING_FILES;
        } else {
            HyperVSyncVmPowerOffTask task = new HyperVSyncVmPowerOffTask();
            this.current = task;
            this.state = State.POWER_OFF;
        }
        // persist returns the stored record, whose id replaces the temporary one. Registration and
        // the log line below therefore use the persisted id.
        Updatable u = persist();
        setId(u.getId());

        // Set target VM ids for the progress page.
        this.getProgress().setTargetVmIds(getTargetVmIds());
        JobService.getInstance().registerWorkflowProgress(this);
        logger.info("workflow " + id + " created");
    }

    /**
     * Called with the task that just ended and returns the next task, or null to end the workflow.
     * Progress is set before the outcome is checked, so a failed step still moves the bar. Every
     * failure branch goes through handleSyncVmTaskFailed, which sends the job to CLEAN_UP.
     */
    @Override
    public Task next(Task current) {
        logDebug("current state:" + state + ", task outcome:" + current.getOutcome());
        // Set on every call, including the one that handles cleanup.
        setJobState(JobState.RUNNING);

        if (State.POWER_OFF == state) {
            // power-off virtual machine(s)
            updateProgressPercent(HyperVSyncVmWorkflow.POWER_OFF_PROGRESS_PCT);

            // Reached only when the constructor did not start with the file lists. Both start
            // paths meet at STATE_GETTING_FILES.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                this.state = State.STATE_GETTING_FILES;
                return new HyperVSyncVmGetFileLists();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to power-off virtual machine(s).");
        }
        if (State.STATE_GETTING_FILES == state) {
            // getting file list of VMs
            updateProgressPercent(HyperVSyncVmWorkflow.POWER_OFF_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                this.state = State.CREATE_SNAPSHOT;
                return new HyperVSyncVmCreateArraySnapshotList();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to power-off virtual machine(s).");
        }

        if (State.CREATE_SNAPSHOT == state) {
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.hyperv.HyperSyncVmWorkflow.After.CreateSafetySnapshot");

            // take virtual machine safety snapshot
            updateProgressPercent(HyperVSyncVmWorkflow.CREATE_SNAPSHOT_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                this.state = State.CLONE;
                return new HyperVSyncVmCloneTask();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to create snapshot.");
        }
        if (State.CLONE == state) {
            // clone from snapshot
            updateProgressPercent(HyperVSyncVmWorkflow.CLONE_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                this.state = State.CHECK_COMPLEX_SNAPSHOTS;
                return new HyperVCheckComplexSnapshotsTask();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to clone from snapshot.");
        }
        if (State.CHECK_COMPLEX_SNAPSHOTS == state) {
            // Check complex snapshots.
            updateProgressPercent(HyperVSyncVmWorkflow.CHECK_COMPLEX_SNAPSHOTS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // Full-VM sync inserts REMOVE_DISKS_FULL_VM_SYNC before replacing files; other
                // syncs go straight to REPLACE_FILES.
                if (this.isFullVmSync) {
                    this.state = State.REMOVE_DISKS_FULL_VM_SYNC;
                    return new HyperVSyncVmRemoveDisksForFullSyncTask();
                }
                this.state = State.REPLACE_FILES;
                return new HyperVSyncVmRenameFilesTask();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to sync to the selected snapshot");
        }
        if (State.REMOVE_DISKS_FULL_VM_SYNC == state) {
            // Remove old disks if called full vm sync.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                this.state = State.REPLACE_FILES;
                return new HyperVSyncVmRenameFilesTask();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to sync to the selected snapshot");
        }
        if (State.REPLACE_FILES == state) {
            // replace files
            updateProgressPercent(HyperVSyncVmWorkflow.REPLACE_FILES_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // File-level restore is tested first, so it takes precedence if both flags are
                // set. Both add-disks tasks share the ADD_DISKS state, so the same branch below
                // handles their outcome.
                if (this.isFileLevelRestore) {
                    this.state = State.ADD_DISKS;
                    return new HyperVSyncVmAddDisksTask();
                } else if (this.isFullVmSync) {
                    this.state = State.ADD_DISKS;
                    return new HyperVSyncVmAddDisksForFullSyncTask();
                }
                this.state = State.POWER_ON;
                return new HyperVSyncVmPowerOnTask();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to replace files.");
        }
        if (State.ADD_DISKS == state) {
            // add disks
            updateProgressPercent(HyperVSyncVmWorkflow.POWER_ON_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // No power-on for file level restore with SCSI support.
                if (this.isFileLevelRestore && flrScsiVersionCheck) {
                    // allTasksCompleted is called before moving to CLEAN_UP. The CLEAN_UP branch
                    // only logs a failed cleanup and returns null either way.
                    allTasksCompleted();
                    this.state = State.CLEAN_UP;
                    return new HyperVSyncVmCleanupTask();
                }
                // Full-VM sync and file-level restore without SCSI support still power the VM on
                // after the disks are added.
                this.state = State.POWER_ON;
                return new HyperVSyncVmPowerOnTask();
            }
            // Mark the file level restore disks for deletion during cleanup.
            if (this.isFileLevelRestore) {
                this.setDeleteFlrDisks(true);
            }

            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to add disks to virtual machine(s).");
        }
        if (State.POWER_ON == state) {
            // power-on virtual machine(s)
            updateProgressPercent(HyperVSyncVmWorkflow.POWER_ON_PROGRESS_PCT);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                allTasksCompleted();
                this.state = State.CLEAN_UP;
                return new HyperVSyncVmCleanupTask();
            }
            return handleSyncVmTaskFailed(current.getLastKnownException(), "Failed to power-on virtual machine(s).");
        }
        if (State.CLEAN_UP == state) {
            updateProgressPercent(HyperVSyncVmWorkflow.CLEAN_UP_PROGRESS_PCT);
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                logDebug("Cleanup operation is successful.");
            } else {
                logDebug("Cleanup failed");
            }
            // Returning null ends the workflow whatever the cleanup outcome.
            return null;
        }
        // Reached only for a state without a branch above; it also ends the workflow.
        return null;
    }

    @Override
    public List<String> getSnapshotNames() {
        // Always returns one element, the value at dataMap key 103, which is null if nothing was
        // stored there.
        List<String> ret = new ArrayList<String>();
        ret.add((String) this.dataMap.get(Integer.valueOf(103)));
        return ret;
    }

    public void setFileNames(int index, List<String> fileNames) {
        // The workflow keeps a single slot, so index is checked only by assertion. With assertions
        // disabled, any index reads and writes the same dataMap key; the same applies to the stub
        // and snapshot-result accessors.
        assert index == 0 : "CloneWorkflow::setFileNames::index is not zero, index = " + index;
        dataMap.put(102, fileNames);
    }

    public List<String> getFileNames(int index) {
        assert index == 0 : "CloneWorkflow::getFileNames::index is not zero, index = " + index;
        return (List<String>) dataMap.get(102);
    }

    public Tuple<String, Boolean> getVmStub(int index) {
        assert index == 0 : "CloneWorkflow::getVmStub::index is not zero, index = " + index;
        return (Tuple<String, Boolean>) dataMap.get(109);
    }

    public void setVmStub(int index, Tuple<String, Boolean> vmStub) {
        assert index == 0 : "CloneWorkflow::setVmStub::index is not zero, index = " + index;
        dataMap.put(109, vmStub);
    }

    public Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult(int index) {
        assert index == 0 : "CloneWorkflow::getSnapshotResult::index is not zero, index = " + index;
        // Rebuilds the tuple from two entries: the message at key 108 and the id at key 105,
        // converted by toSnapshotGlobalIdWrapper. setSnapshotResult writes T1 to 108 and T0 to
        // 105.
        String msg = (String) this.dataMap.get(108);
        SnapshotGlobalIdWrapper snapId = SnapshotGlobalIdWrapper
                .toSnapshotGlobalIdWrapper(this.dataMap.get(Integer.valueOf(105)));
        return new Tuple<SnapshotGlobalIdWrapper, String>(snapId, msg);
    }

    public void setSnapshotResult(int index, Tuple<SnapshotGlobalIdWrapper, String> res) {
        assert index == 0 : "CloneWorkflow::setSnapshotResult::index is not zero, index = " + index;
        this.dataMap.put(108, res.getT1());
        this.dataMap.put(105, res.getT0());
    }

    /**
     * Shared by every failure branch of next. The base handler receives the task's last exception
     * and the step message before the state jumps to CLEAN_UP, skipping all remaining steps.
     */
    protected Task handleSyncVmTaskFailed(Exception ex, String defaultMessage) {
        super.baseHandleSyncVmTaskFailed(ex, defaultMessage);
        // Fail fast: go straight to cleanup if one task has failed.
        this.state = State.CLEAN_UP;
        return new HyperVSyncVmCleanupTask();
    }

    @Override
    public Map<String, List<String>> getScheduleNameMap() {
        // A new empty map on each call.
        return new HashMap<String, List<String>>();
    }

    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList() {
        // Returns null, not an empty list, so callers must handle null.
        return null;
    }
}
