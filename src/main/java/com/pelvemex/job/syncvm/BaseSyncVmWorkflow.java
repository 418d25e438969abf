/*
 * Holds the shared state of a workflow that syncs from a snapshot in one of three modes: a whole
 * VM, individual virtual disks, or a file-level restore. The protected initializeParam reads a
 * SyncVmParam and fills the mode flags, target VM ids, snapshot id, selected disks, retention and
 * auto-detach settings. It also resolves the source VM's vCenter instance uuid and Pelvemex uuid
 * from the snapshot attributes. Later steps store clone names, clone file ids and replace-disk
 * info through setters; the clone setters assert one entry per target VM. On failure,
 * baseHandleSyncVmTaskFailed records the outcome and logs a message chosen by mode; on completion,
 * a clone result event is published for the target VM ids.
 */
package com.pelvemex.job.syncvm;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.CloneNotification;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for sync vm workflow.
 */
public abstract class BaseSyncVmWorkflow extends BaseSnapshotWorkflow {

    protected static final long serialVersionUID = 1L;

    /**
     * Set by the three-argument constructor and returned by getUserName; the no-argument
     * constructor leaves it null.
     */
    protected String username;

    protected boolean isAsync = true;

    /** full vm sync (vm level restore) or individual vdisk file sync. */
    protected boolean isFullVmSync = true;

    /**
     * vm snapshot from vc is crash consistent.
     *
     * TODO: fix the default value.
     */
    protected boolean isSnapshotCrashConsistent = true;

    /** Pelvemex uuids of the target VMs. */
    protected List<String> targetVmPelvemexUuids;

    // TODO: have a wrapper, which includes instance uuid, name, etc.
    protected SnapshotGlobalIdWrapper snapshotId;

    /** List of disks selected for Sync. */
    protected List<SyncDiskInfo> disks = new ArrayList<>();

    /** Is it a Virtual DISK sync operation. */
    protected boolean isVdiskSync = false;

    /** Skip Reboot option. */
    protected boolean isSkipReboot = true;

    /**
     * The sync disk info.
     */
    public static class SyncDiskInfo implements Serializable {
        protected static final long serialVersionUID = 1L;

        /**
         * Filled from a SyncVmParam.SyncDiskInfo in initializeParam; these are the only fields
         * toString writes out.
         */
        protected String sourceDiskName;
        protected String targetDiskName;

        public SyncDiskInfo(String source, String target) {
            sourceDiskName = source;
            targetDiskName = target;
        }

        public String getSourceDiskName() {
            return sourceDiskName;
        }

        public String getTargetDiskName() {
            return targetDiskName;
        }

        @Override
        public String toString() {
            // Gson writes both names as JSON, e.g. {"sourceDiskName":"a","targetDiskName":"b"},
            // and leaves out a null name, so the disk list is readable when it is logged for a
            // failed disk sync.
            return new Gson().toJson(this);
        }
    }

    // take a snapshot as part of the sync.
    protected boolean takeSnapshot;

    /**
     * Copied from the param in initializeParam and returned by getRetentionMinutes and
     * getReplicaRetentionMinutes; they are checked for negative values only when takeSnapshot is
     * set.
     */
    protected long localRetentionTimeInMinutes;
    protected long replicaRetentionTimeInMinutes;

    // clone vms name.
    protected List<String> cloneNames = new ArrayList<String>();

    // clone vms config file name.
    protected String cloneConfigFileName;

    // clone vms config file id. Make it a list in case we have multiple VMs.
    protected List<List<Long>> cloneFileIds = new ArrayList<List<Long>>();

    /**
     * Starts empty and is replaced as a whole by setReplaceDiskInfo; the getter returns this same
     * list.
     */
    protected List<ReplaceDiskInfo> replaceDiskInfo = new ArrayList<ReplaceDiskInfo>();

    /**
     * VC instance uuid of the source VM.
     */
    protected String sourceVmInstanceUuid;

    /**
     * Pelvemex VM unique id.
     */
    protected String sourceVmPelvemexUuid;

    /**
     * File level restore (virtual disk level restore).
     */
    protected boolean isFileLevelRestore = false;

    /**
     * Auto-detach the attached disk during VDisk level restore.
     */
    protected boolean isDiskAutoDetach = true;

    /**
     * The time in minutes after which attached disks are detached. for example: 1440,
     * i.e. 24 hours.
     */
    protected int diskAutoDetachInMinutes = 2880;

    /**
     * clean up files copied for FLR from datastore.
     */
    protected boolean cleanUpFileLevelRestoreFiles = false;


    /**
     * Only the user name and the crash-consistency flag are set here; every other field keeps its
     * declared default until initializeParam runs.
     */
    public BaseSyncVmWorkflow(String username, boolean isSnapshotCrashConsistent,
                              SyncVmParam param) {
        super();
        this.username = username;
        this.isSnapshotCrashConsistent = isSnapshotCrashConsistent;
    }

    /**
     * Leaves username null and every field at its declared default.
     */
    public BaseSyncVmWorkflow() {
        super();
    }

    /**
     * Initialize the parameters and check the param.
     *
     * @throws SyncVmException if the snapshot is not found or a retention value is invalid.
     */
    protected void initializeParam(SyncVmParam param) throws SyncVmException {
        // For a VM, FILE_RESTORE or DISK type, exactly one of the three mode flags becomes true;
        // for any other or null type, all three stay false.
        this.isFullVmSync = (SyncVmParam.SyncVmOperationType.VM == param.getType());
        this.isFileLevelRestore = (SyncVmParam.SyncVmOperationType.FILE_RESTORE == param.getType());
        this.isVdiskSync = (SyncVmParam.SyncVmOperationType.DISK == param.getType());
        this.jobType = JobType.SYNC_VM;

        // Appends to the list from getTargetVmIds rather than replacing it, so any ids already
        // there remain.
        getTargetVmIds().addAll(param.getTargetVmUuids());

        this.targetVmPelvemexUuids = param.getTargetVmPelvemexUuids();

        this.snapshotId = param.getSnapshotId();

        // Any exception from the snapshot inventory lookup becomes a SyncVmException with a fixed
        // message, so callers only have to handle one failure type.
        SnapshotAttributes snapAttr = null;
        try {
            snapAttr = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(this.snapshotId);
        } catch (Exception ex) {
            throw new SyncVmException("Failed to find snapshot.");
        }

        // This check and the uuid checks below run only when JVM assertions are enabled.
        assert snapAttr != null : "snapAttr is invalid.";
        this.sourceVmInstanceUuid = snapAttr.getVcenterInstanceUUID();
        assert StringUtils.isNotBlank(sourceVmInstanceUuid) : "sourceVmInstanceUuid is invalid.";

        // Maps the vCenter instance uuid to the Pelvemex uuid through the uuid association, so the
        // source VM is known by both ids.
        this.sourceVmPelvemexUuid = WorkflowHelper.getUuidAssociation().getPelvemexUuid(sourceVmInstanceUuid);
        assert StringUtils.isNotBlank(sourceVmPelvemexUuid) : "sourceVmPelvemexUuid is invalid.";

        // A null disk list leaves disks empty, as in a full-VM sync; each entry is copied into the
        // nested serializable SyncDiskInfo.
        if (param.getDisks() != null) {
            for (SyncVmParam.SyncDiskInfo object : param.getDisks()) {
                SyncDiskInfo newObject = new SyncDiskInfo(object.getSourceDiskName(),
                        object.getTargetDiskName());
                this.disks.add(newObject);
            }
        }

        // Retention is validated only when a snapshot is taken: for example, takeSnapshot false
        // with a local retention of -1 raises no error, and -1 is still stored below.
        this.takeSnapshot = param.isTakeSnapshot();
        if (this.takeSnapshot) {
            if (param.getLocalRetentionTimeInMinutes() < 0) {
                throw new SyncVmException("Local retention value is invalid.");
            }

            if (param.getReplicaRetentionTimeInMinutes() < 0) {
                throw new SyncVmException("Replica retention value is invalid.");
            }
        }
        this.localRetentionTimeInMinutes = param.getLocalRetentionTimeInMinutes();
        this.replicaRetentionTimeInMinutes = param.getReplicaRetentionTimeInMinutes();

        // Param values overwrite the field defaults (auto-detach on, 2880 minutes).
        setDiskAutoDetach(param.isDiskAutoDetach());
        setDiskAutoDetachInMinutes(param.getDiskAutoDetachInMinutes());

        this.setIsSkipReboot(param.getIsSkipReboot());
    }

    @Override
    protected void logDebug(String message) {
        // Prefixes each debug line with this workflow's id so that lines from concurrent workflows
        // can be told apart.
        logger.debug("wf id: " + id + ". " + message);
    }

    /**
     * Marks the task FINISHED_FAILED first, then writes one log message whose kind depends on the
     * sync mode.
     */
    protected void baseHandleSyncVmTaskFailed(Exception ex, String defaultMessage) {
        handleTaskFailed(TaskOutcome.FINISHED_FAILED, ex, defaultMessage);

        String vmNames = getVmNames();
        String snapshotPelvemexUuid = getSourceSnapshotPelvemexUuid();

        // The reason is the default message when it is not blank, else the exception message, else
        // the exception's toString. For example, a blank default with an exception that has a null
        // message logs the exception's class name. A null exception with a blank default leaves
        // the blank default.
        String reasonMessage = defaultMessage;
        if (StringUtils.isBlank(reasonMessage) && ex != null) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                reasonMessage = ex.getMessage();
            } else {
                reasonMessage = ex.toString();
            }
        }

        // Full-VM sync is checked first, then file-level restore; any other case, including DISK,
        // logs the disk variant together with the selected disks.
        if (isFullVmSync()) {
            Log.log(Log.Message.WF_SYNC_VM_FAILED, vmNames, reasonMessage, snapshotPelvemexUuid);
        } else if (isFileLevelRestore()) {
            Log.log(Log.Message.SYNC_VM_FLR_FAILED, vmNames, reasonMessage, snapshotPelvemexUuid);
        } else {
            Log.log(Log.Message.WF_SYNC_VM_DISK_FAILED, vmNames, reasonMessage, snapshotPelvemexUuid,
                    getDisks());
        }
    }

    /**
     * Resolves each target VM id to a name through the hypervisor multiplexor and falls back to
     * the id itself when no VM is found, so the list has one entry per id.
     */
    protected String getVmNames() {
        List<String> vmInstanceUuids = getVmIds();
        List<String> vmNames = Lists.newArrayList();
        for (String vmInstanceUuid : vmInstanceUuids) {
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(
                    vmInstanceUuid);
            String vmName = vmInstanceUuid;
            if (vm != null) {
                vmName = vm.name();
            }
            vmNames.add(vmName);
        }

        // The limit passed to printableString is 1 for a full-VM sync and 20 in the disk and
        // file-restore modes.
        if (isFullVmSync()) {
            return Util.printableString(vmNames, 1);
        }

        return Util.printableString(vmNames, 20); // Numbers of VDisk VM names to print in logs.
    }

    /**
     * Publishes a clone result event for the given paths.
     */
    protected void sendEvent(List<String> paths) {
        // The notification carries this workflow's id together with the given list.
        Event event = new Event(EventType.ARRAY_CLONE_RESULT, new CloneNotification(id, paths));
        EventService.getInstance().publish(event);
    }

    /**
     * Returns the literal "unknown" when no manager owns the VM, instead of failing.
     */
    public static String getVmmManagerName(String vmUUID) {
        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmUUID);
        if (vmm == null) {
            return "unknown";
        }

        return vmm.managerName();
    }

    /**
     * Combines the snapshot's creator filesystem uuid and creator snapshot id into its Pelvemex
     * uuid; snapshotId must already be set, as initializeParam does.
     */
    protected String getSourceSnapshotPelvemexUuid() {
        SnapshotGlobalIdWrapper snapId = getSnapshotId();

        assert snapId != null;
        return SnapshotPelvemexUuid.buildSnapshotUuid(
                snapId.getCreatorFilesystemUUID(), snapId.getCreatorSnapshotId());
    }

    @Override
    public void completed() {
        // The parent completion runs first; the clone result event is then published with the
        // target VM ids as its paths.
        super.completed();

        sendEvent(targetVmIds);
    }

    /**
     * Returns the job type, which initializeParam sets to SYNC_VM.
     */
    public JobType getJobTypisFullVmSynce() {
        return jobType;
    }

    @Override
    public boolean isCloneOperation() {
        return false;
    }

    @Override
    public String vmNames() {
        // Key 101 holds the VM instance uuid.
        String instanceUuid = (String) dataMap.get(101);
        // vmNamesFromIds takes a list, so the single instance uuid is wrapped in one.
        List<String> instanceUuids = new ArrayList<String>();
        instanceUuids.add(instanceUuid);

        return vmNamesFromIds(instanceUuids);
    }

    @Override
    public List<String> getVmIds() {
        // Returns the workflow's own list, not a copy, so a caller that changes it changes the
        // targets used by completed and getVmNames.
        return targetVmIds;
    }

    @Override
    public boolean isScheduled() {
        return false;
    }

    @Override
    public String getUserName() {
        return username;
    }

    @Override
    public List<String> getSnapshotNames() {
        // A new empty list on each call.
        return new ArrayList<String>();
    }

    @Override
    public long getReplicaRetentionMinutes() {
        return replicaRetentionTimeInMinutes;
    }

    @Override
    public long getRetentionMinutes() {
        return localRetentionTimeInMinutes;
    }

    public SnapshotGlobalIdWrapper getSnapshotId() {
        return snapshotId;
    }

    public boolean isFullVmSync() {
        return isFullVmSync;
    }

    public boolean isTakeSnapshot() {
        return takeSnapshot;
    }

    public List<SyncDiskInfo> getDisks() {
        return disks;
    }

    /**
     * Expects one clone name per target VM; the null and size checks run only with assertions
     * enabled.
     */
    public void setCloneNames(List<String> cloneNames) {
        assert cloneNames != null : "cloneNames is invalid.";
        assert cloneNames.size() == getTargetVmIds().size() : "cloneNames and targetVmIds have different size.";
        this.cloneNames = cloneNames;
    }

    public List<String> getCloneNames() {
        return cloneNames;
    }

    public List<List<Long>> getCloneFileIds() {
        return cloneFileIds;
    }

    /**
     * Expects one inner list of file ids per target VM, e.g. two targets need two inner lists.
     */
    public void setCloneFileIds(List<List<Long>> cloneFileIds) {
        assert cloneFileIds != null : "cloneFileIds is invalid.";
        assert cloneFileIds.size() == getTargetVmIds().size() : "cloneFileIds and targetVmIds have different size.";
        this.cloneFileIds = cloneFileIds;
    }

    public List<String> getTargetVmPelvemexUuids() {
        return targetVmPelvemexUuids;
    }

    public void setTargetVmPelvemexUuids(List<String> targetVmPelvemexUuids) {
        this.targetVmPelvemexUuids = targetVmPelvemexUuids;
    }

    public String getCloneConfigFileName() {
        return cloneConfigFileName;
    }

    public void setCloneConfigFileName(String cloneConfigFileName) {
        this.cloneConfigFileName = cloneConfigFileName;
    }

    /**
     * Looks up the hypervisor manager by vCenter name. A blank name or an unknown manager is
     * logged on the task and raised as a SyncVmException, so a value that is returned is never
     * null.
     */
    public VirtualMachineManager getVirtualMachineManager(Task task, String vCenterName) throws SyncVmException {
        if (StringUtils.isBlank(vCenterName)) {
            String message = "vCenterName is invalid: " + vCenterName;
            task.logError(task, getId(), message);
            throw new SyncVmException(message);
        }

        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getMangerByName(vCenterName);
        if (vmm == null) {
            String message = "Failed to find hypervisor: " + vCenterName;
            task.logError(task, getId(), message);
            throw new SyncVmException(message);
        }

        return vmm;
    }

    public List<ReplaceDiskInfo> getReplaceDiskInfo() {
        return replaceDiskInfo;
    }

    public void setReplaceDiskInfo(List<ReplaceDiskInfo> replaceDiskInfo) {
        this.replaceDiskInfo = replaceDiskInfo;
    }

    @Override
    public boolean resubmitNowAfterRestart() {
        return true;
    }

    @Override
    public String getSourceVmInstanceUuid() {
        return sourceVmInstanceUuid;
    }

    public void setSourceVmInstanceUuid(String sourceVmInstanceUuid) {
        this.sourceVmInstanceUuid = sourceVmInstanceUuid;
    }

    public String getSourceVmPelvemexUuid() {
        return sourceVmPelvemexUuid;
    }

    public void setSourceVmPelvemexUuid(String sourceVmPelvemexUuid) {
        this.sourceVmPelvemexUuid = sourceVmPelvemexUuid;
    }

    public boolean isFileLevelRestore() {
        return isFileLevelRestore;
    }

    public void setFileLevelRestore(boolean isFileLevelRestore) {
        this.isFileLevelRestore = isFileLevelRestore;
    }

    public boolean isDiskAutoDetach() {
        return isDiskAutoDetach;
    }

    public void setDiskAutoDetach(boolean isDiskAutoDetach) {
        this.isDiskAutoDetach = isDiskAutoDetach;
    }

    public int getDiskAutoDetachInMinutes() {
        return diskAutoDetachInMinutes;
    }

    public void setDiskAutoDetachInMinutes(int diskAutoDetachInMinutes) {
        this.diskAutoDetachInMinutes = diskAutoDetachInMinutes;
    }

    public boolean isCleanUpFileLevelRestoreFiles() {
        return cleanUpFileLevelRestoreFiles;
    }

    public void setCleanUpFileLevelRestoreFiles(boolean cleanUpFileLevelRestoreFiles) {
        this.cleanUpFileLevelRestoreFiles = cleanUpFileLevelRestoreFiles;
    }

    public boolean isRestricted() {
        return true;
    }

    public boolean getIsSkipReboot() {
        return isSkipReboot;
    }

    public void setIsSkipReboot(boolean val) {
        isSkipReboot = val;
    }
}
