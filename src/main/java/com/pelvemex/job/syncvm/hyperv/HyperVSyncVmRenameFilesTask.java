/*
 * Runs the Hyper-V step of a sync-VM workflow that moves cloned snapshot files into place for the
 * target VMs. execImpl reads the target UUIDs, clone names, clone result and sync flags stored on
 * the workflow, checks each target VM against its recorded UUIDs, and builds one of three plans: a
 * whole-VM rename, a file-level-restore placement, or a disk replacement. It then issues batched
 * renames through the workflow's file operations service, copies security attributes, and in the
 * whole-VM and disk paths updates the Pelvemex UUID's file list with the returned file IDs. Plans
 * and paths are written back to the workflow so a rerun can reuse them, and renameVms probes for
 * renames already done when the system has restarted.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.BaseSyncVmRenameFilesTask;
import com.pelvemex.job.syncvm.BaseSyncVmWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.hyperv.model.RenameVmInfo;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachine;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Sync VM task for Hyper-V to rename files.
 *
 */
@XStreamAlias("HyperVSyncVmRenameFilesTask")
public class HyperVSyncVmRenameFilesTask extends BaseSyncVmRenameFilesTask
{
    /**
     * Set at the start of execImpl from the context and read through getWorkflow. Being transient,
     * it is skipped when the task is serialized, so it must be assigned again on every run before
     * any other method here is used.
     */
    private transient HyperVSyncVmWorkflow workflow = null;
    /**
     * Captured once per execImpl run. renameVms reads it to decide whether to probe for backup and
     * clone renames that an earlier run may already have completed.
     */
    private boolean systemRestarted = false;

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // Must come before any getWorkflow call, because getWorkflow only returns this field and
        // would otherwise return null.
        workflow = (HyperVSyncVmWorkflow) context;
        systemRestarted = isSystemRestarted(workflow, true);

        String message = getClass().getSimpleName() + " starts.";
        getWorkflow().updateTaskStatus(this, message);
        logDebug(this, getWorkflow().getId(), message);

        // The two lists are read at matching indexes in the loop below. The assertions that follow
        // check them only when assertions are enabled in the JVM.
        List<String> instanceUuids = getWorkflow().getTargetVmIds();
        List<String> pelvemexUuids = getWorkflow().getTargetVmPelvemexUuids();
        assert instanceUuids != null: "instanceUuids is invalid.";
        assert instanceUuids.size() > 0: "instanceUuids is empty.";
        assert pelvemexUuids != null: "pelvemexUuids is invalid.";
        assert pelvemexUuids.size() > 0: "pelvemexUuids is empty.";
        assert instanceUuids.size() == pelvemexUuids.size(): "instanceUuids size mismatches with pelvemexUuids.";
        // These flags pick the branch for every VM below. Full-VM sync is tested first, so it wins
        // if both flags are set.
        boolean syncFullVm = getWorkflow().isFullVmSync();
        boolean isFileLevelRestore = getWorkflow().isFileLevelRestore();
        List<String> clonedNames = getWorkflow().getCloneNames();
        CloneSnapshotRequestInfo cloneResult = getWorkflow().getCloneResult();
        List<RenameVmInfo> renameVmsInfo = new ArrayList<RenameVmInfo>();
        List<ReplaceDiskInfo> replaceDiskInfo = new ArrayList<ReplaceDiskInfo>();

        // Crash point to debug failure of restore file/VMDK to existing Vm.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmRenameFilesTask.Before");

        // Only the disk and file-level paths need the snapshot disks. For full-VM sync the map
        // stays null and is never passed on.
        Map<String, String> snapDisksMap = null;
        if (!syncFullVm) {
            SnapshotGlobalIdWrapper snapId = getWorkflow().getSnapshotId();
            try {
                snapDisksMap = getSnapshotDisks(snapId);
            } catch (Exception ex) {
                logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
                // Falls back to toString so the logged reason is never blank; the same pattern is
                // used in the other catch blocks of this method.
                String possibleReason =
                        StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
                message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                                  new Object[] { possibleReason});
                logError(this, getWorkflow().getId(), message);
                handleFailure(getWorkflow(), message);
            }
            logDebug(this, getWorkflow().getId(), "snapDisksMap: " + snapDisksMap);
            // validate the information.
            if (MapUtils.isEmpty(snapDisksMap)) {
                // getSnapshotDisks returns an empty map instead of throwing when the inventory
                // lookup fails, so this check also covers that case.
                String possibleReason = "Virtual disks from snapshot is empty.";
                message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                                  new Object[] { possibleReason});
                logError(this, getWorkflow().getId(), message);
                handleFailure(getWorkflow(), message);
            }
            // set the snapshot virtual disks Map.
            getWorkflow().setSnapDisksMap(snapDisksMap);
        }

        // Filled only in the full-VM and file-level branches. The disk-sync branch leaves it empty
        // because replaceDisks works from the file mappings alone.
        List<VirtualMachine> targetVms = new ArrayList<VirtualMachine>();
        // instanceUuids, pelvemexUuids and, outside full-VM sync, clonedNames are parallel lists
        // read at the same index i.
        for (int i = 0; i < instanceUuids.size(); i++) {
            String instanceUuid = instanceUuids.get(i);
            String pelvemexUuid = pelvemexUuids.get(i);

            try {
                VirtualMachine vm =
                        getWorkflow().getHypervisorMultiplexor().virtualMachineByUuid(
                                instanceUuid);
                // A missing VM is reported with the Pelvemex UUID as the first log argument, since
                // no VM name is available.
                if (vm == null) {
                    String possibleReason = "Failed to find virtual machine with vmUuid: "
                            + instanceUuid;
                    message =
                            Log.log(
                                    Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                                    new Object[] { pelvemexUuid, possibleReason });
                    logError(this, getWorkflow().getId(), message);
                    handleFailure(getWorkflow(), message);
                }
                // Both the instance UUID and the Pelvemex UUID must still match what the workflow
                // recorded when it was created.
                if (!instanceUuid.equals(vm.uuid()) || !pelvemexUuid.equals(vm.getPelvemexUuid())) {
                    String possibleReason =
                            "InstanceUuid or PelvemexUuid has changed since workflow creation. InstanceUuid: "
                                    + instanceUuid + ", pelvemexUuid: " + pelvemexUuid;
                    logDebug(this, getWorkflow().getId(), vm.toString());
                    message =
                            Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                                    new Object[] { vm.name(), possibleReason });
                    logError(this, getWorkflow().getId(), message);
                    handleFailure(getWorkflow(), message);
                }

                // The clone result is read through the field workflow, which is the same object
                // getWorkflow returns once execImpl has assigned it.
                if (syncFullVm) {
                    CloneSnapshotRequestInfo info = workflow.getCloneResult();
                    RenameVmInfo renameInfo = buildFileMappingForFullVmSync(vm, info, workflow);
                    renameVmsInfo.add(renameInfo);
                    targetVms.add(vm);
                    // store this info incase this task correctly but task after
                    // this fails and
                    // the workflow start again
                    workflow.setRenameVmInfo(renameVmsInfo);
                } else if (isFileLevelRestore) {
                    // clonedNames is read at the same index i as the UUID lists, so in both
                    // non-full branches it needs at least as many entries as instanceUuids.
                    ReplaceDiskInfo info =
                            buildFileMappingForFileLevelSync(vm, clonedNames.get(i), cloneResult,
                                    snapDisksMap);
                    replaceDiskInfo.add(info);
                    targetVms.add(vm);
                } else {
                    // Pairs each workflow disk's clone file with the current path of the matching
                    // target VM disk; see buildFileMappingForDiskSync.
                    ReplaceDiskInfo info =
                            buildFileMappingForDiskSync(vm, clonedNames.get(i), cloneResult,
                                    snapDisksMap);
                    replaceDiskInfo.add(info);
                }
            } catch (Throwable ex) {
                logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
                String possibleReason =
                        StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
                message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_FAILED,
                                  new Object[] { possibleReason});
                logError(this, getWorkflow().getId(), message);
                // Passes the exception itself to handleFailure, while the checks earlier in the
                // loop pass the formatted message.
                handleFailure(getWorkflow(), ex);
            }
        }

        // issue CFS request
        try {
            // From here on, a SyncVmException ends the task as FINISHED_FAILED without
            // handleFailure; any other exception propagates out of execImpl.
            if (syncFullVm) {
                // renameVms reads only the first entry of each list, so this assertion guards that
                // single-VM use.
                assert targetVms.size() == 1 : "Expect one VM, but got " + targetVms.size();
                // store result of the compute (this task) incase this task
                // correctly
                // but task after
                // this fails and the workflow start again
                workflow.setRenameVmInfo(renameVmsInfo);
                // Backs up the VM's original files, moves the clone files into their new names,
                // copies security attributes, then updates the Pelvemex UUID file list.
                renameVms(targetVms.get(0), renameVmsInfo);
            } else if (isFileLevelRestore) {
                // File-level restore also expects exactly one target VM, because targetVms.get(0)
                // supplies the configuration path used below.
                assert targetVms.size() == 1: "Expect one VM for file-level restore, but got "
                        + targetVms.size();
                // rename the clone files without updating the Pelvemex UUID file list
                replaceDisks(replaceDiskInfo, false);

                // store result of the compute (this task) incase this task
                // correctly but next task fails and
                // the workflow start again
                List<ReplaceDiskInfo> persistReplaceDiskInfo = new ArrayList<ReplaceDiskInfo>();
                List<String> flrDiskUncPaths = new ArrayList<String>();

                // The cast requires a Hyper-V VM object. The host path of its configuration file
                // is the base for the UNC paths of the renamed disks.
                HyperVVirtualMachine hvm = (HyperVVirtualMachine) targetVms.get(0);
                String configFileHostPath = hvm.getConfigFileHostPath();
                for (ReplaceDiskInfo info : replaceDiskInfo) {
                    // info is the same object held in replaceDiskInfo, so replacing its
                    // destination list here also means the workflow receives these UNC paths later
                    // through setReplaceDiskInfo.
                    List<String> destUncPaths = getFlrDiskUncPaths(configFileHostPath, info);
                    info.setDestFiles(destUncPaths);
                    persistReplaceDiskInfo.add(info);
                    flrDiskUncPaths.addAll(destUncPaths);
                }
                // Holds the UNC paths of all mappings together, in mapping order and then
                // destination order.
                workflow.setFlrDiskUncPaths(flrDiskUncPaths);
                // persist new location of clone disks
                persistFlrDiskInfo(getWorkflow(), persistReplaceDiskInfo);
            } else {
                // Disk sync renames every disk in one batch and then adds the new file IDs to each
                // target VM's Pelvemex UUID file list.
                replaceDisks(replaceDiskInfo, true);
            }
        } catch (SyncVmException ex) {
            setLastKnownException(ex);
            logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
            String possibleReason =
                    StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
            message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_FAILED,
                              new Object[] { possibleReason});
            getWorkflow().updateTaskStatus(this, message);
            // Replaces the exception stored at the start of this block, so the task reports the
            // formatted message rather than the raw one.
            setLastKnownException(new TaskException(message));
            // Returning here skips the After crash point and does not store replaceDiskInfo on the
            // workflow.
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        // Crash point to debug failure of restore file/VMDK to existing Vm.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmRenameFilesTask.After");

        // set the Hyper-V specific values for the next task
        getWorkflow().setReplaceDiskInfo(replaceDiskInfo);

        // Verify important information was not corrupted during the retry
        // of this task
        assert StringUtils.isNotBlank(
                getWorkflow().getSourceVmInstanceUuid()): "getWorkflow().getSourceVmInstanceUuid() is invalid.";
        assert StringUtils.isNotBlank(
                getWorkflow().getSourceVmPelvemexUuid()): "getWorkflow().getSourceVmPelvemexUuid() is invalid.";
        // Reads the source VM's current Pelvemex UUID from the UUID association; with assertions
        // enabled, a blank value or one differing from the workflow's recorded UUID fails the
        // task.
        String latestSourceVmPelvemexUuid =
                WorkflowHelper.getUuidAssociation().getPelvemexUuid(
                        getWorkflow().getSourceVmInstanceUuid());
        assert StringUtils.isNotBlank(latestSourceVmPelvemexUuid): "latestSourceVmPelvemexUuid is invalid.";
        assert latestSourceVmPelvemexUuid.equals(getWorkflow().getSourceVmPelvemexUuid()): "Pelvemex UUID of source VM "
                + getWorkflow().getSourceVmInstanceUuid()
                + " has changed from "
                + getWorkflow().getSourceVmPelvemexUuid() + " to " + latestSourceVmPelvemexUuid;

        message = getClass().getSimpleName() + " completed.";
        logDebug(this, getWorkflow().getId(), message);
        getWorkflow().updateTaskStatus(this, message);
        this.outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Builds the full-VM plan from the VM's current snapshot files as originals and the clone file
     * mapping that setCloneFileNamesMap derives from the clone result, the VM and the workflow.
     * Every failure, an incomplete VM included, is logged at debug level and rethrown wrapped in
     * SyncVmException, which the loop in execImpl hands to handleFailure.
     */
    RenameVmInfo buildFileMappingForFullVmSync(VirtualMachine vm, CloneSnapshotRequestInfo info,
            HyperVSyncVmWorkflow wf) throws SyncVmException, PelvemexThriftException, TException {
        RenameVmInfo result = new RenameVmInfo();
        result.setInstanceUuid(vm.uuid());

        try {
            result.setOriginalFiles(vm.snapshotFiles(false));
            result.setCloneFileNamesMap(info, vm, wf);
        } catch (IncompleteVmException ex) {
            logDebug(this, getWorkflow().getId(), ex.getMessage());
            throw new SyncVmException(ex);
        } catch (Exception ex) {
            logDebug(this, getWorkflow().getId(), ex.getMessage());
            throw new SyncVmException(ex);
        }
        return result;
    }

    /**
     * Maps each disk recorded on the workflow to a source and a destination. The destination is
     * the local path of the target VM disk whose label equals the target disk name ignoring case;
     * the source is the clone file whose path ends with the source disk name ignoring case. When
     * several match, the last one found wins. The label, source and destination lists of the
     * result stay aligned by index.
     */
    ReplaceDiskInfo buildFileMappingForDiskSync(VirtualMachine vm, String cloneName,
            CloneSnapshotRequestInfo cloneResult, Map<String, String> snapDisksMap)
                    throws SyncVmException {
        ReplaceDiskInfo info = new ReplaceDiskInfo();
        info.setInstanceUuid(vm.uuid());
        info.setPelvemexUuid(vm.getPelvemexUuid());

        // snapDisksMap is only logged here, but it must not be null because toString is called on
        // it.
        logDebug(this, getWorkflow().getId(), "snapDisksMap: " + snapDisksMap.toString());
        Map<String, String> cloneFilesMap = createCloneFilesMap(cloneName, cloneResult);
        if (MapUtils.isEmpty(cloneFilesMap)) {
            String message = "Failed to read from the clone VM: " + cloneName;
            logError(this, getWorkflow().getId(), message);
            throw new SyncVmException(message);
        }
        logDebug(this, getWorkflow().getId(), "cloneFilesMap: " + cloneFilesMap.toString());
        List<BaseSyncVmWorkflow.SyncDiskInfo> disks = getWorkflow().getDisks();
        for (BaseSyncVmWorkflow.SyncDiskInfo disk : disks) {
            logDebug(this, getWorkflow().getId(),
                    "processing targetDiskName: " + disk.getTargetDiskName());
            String destFile = null;
            Collection<VirtualDisk> vmDisks = vm.disks();
            for (VirtualDisk d : vmDisks) {
                if (d.label().toLowerCase().equals(disk.getTargetDiskName().toLowerCase())) {
                    destFile = WMIWrapper.getLocalPath(d.displayPath());
                }
            }
            assert destFile != null;
            String sourceFile = null;
            for (Map.Entry<String, String> cloneMapEntry : cloneFilesMap.entrySet()) {
                // Example: source disk name "Disk1.vhdx" matches the clone path "clone/disk1.vhdx"
                // because both sides are lower-cased before the suffix test.
                if (cloneMapEntry.getValue().toLowerCase().endsWith(
                        disk.getSourceDiskName().toLowerCase())) {
                    sourceFile = cloneMapEntry.getValue();
                }
            }
            assert sourceFile != null;
            logDebug(this, getWorkflow().getId(), "sourceFile " + sourceFile);
            logDebug(this, getWorkflow().getId(), " destFile " + destFile);
            // The label stored is the source disk name, not the target disk name.
            info.getDiskLabels().add(disk.getSourceDiskName());
            info.getSourceFiles().add(sourceFile);
            info.getDestFiles().add(destFile);
        }
        return info;
    }

    /**
     * For file-level restore, each snapshot disk is given a new "pelvemex.flr." name placed beside
     * the target VM's configuration file.
     */
    ReplaceDiskInfo buildFileMappingForFileLevelSync(VirtualMachine targetVm, String cloneName,
            CloneSnapshotRequestInfo cloneResult, Map<String, String> snapDisksMap)
                    throws SyncVmException {
        logDebug(this, getWorkflow().getId(), "snapDisksMap: " + snapDisksMap.toString());
        Map<String, String> cloneFilesMap = createCloneFilesMap(cloneName, cloneResult);
        // getPath keeps the directory with a trailing separator but without its prefix; example:
        // "C:\vms\a\vm.xml" gives "vms\a\".
        String configFileLocalPath = FilenameUtils.getPath(targetVm.getConfigurationFile().path());
        if (MapUtils.isEmpty(cloneFilesMap)) {
            String message = "Failed to read from the clone VM: " + cloneName;
            logError(this, getWorkflow().getId(), message);
            throw new SyncVmException(message);
        }
        logDebug(this, getWorkflow().getId(), "cloneFilesMap: " + cloneFilesMap.toString());
        ReplaceDiskInfo info = new ReplaceDiskInfo();
        info.setInstanceUuid(targetVm.uuid());
        info.setPelvemexUuid(targetVm.getPelvemexUuid());

        // One timestamp per call, shared by all disks of this VM.
        long timestamp = getTimestamp();
        // Iterates the snapshot's disks rather than the workflow's disk list, so each disk in the
        // snapshot gets its own new name and mapping entry.
        for (String diskLabel : snapDisksMap.keySet()) {
            logDebug(this, getWorkflow().getId(), "diskLabel: " + diskLabel);
            // One timestamp is shared by all disks of this VM, so the label is what keeps the
            // names apart. Example: timestamp 123 and label "data.vhdx" give
            // "pelvemex.flr.123data.vhdx".
            String destFileBaseName = "pelvemex.flr." + Long.toString(timestamp) + diskLabel;
            String sourceFile = null;
            String destFileName = null;
            for (Map.Entry<String, String> cloneMapEntry : cloneFilesMap.entrySet()) {
                // Matches on the clone file's name only, ignoring case; example: label "Data.vhdx"
                // matches the clone path "clone1/data.vhdx".
                if (FilenameUtils.getName(cloneMapEntry.getValue()).toLowerCase().equals(
                        diskLabel.toLowerCase())) {
                    sourceFile = cloneMapEntry.getValue();
                }
            }
            assert sourceFile != null;
            // Joins the configuration folder and the new base name; buildDestFileName splits them
            // apart again to cap the base name's length.
            destFileName = configFileLocalPath + destFileBaseName;
            assert destFileName != null;

            // to avoid long disk file names in FLR scenario
            String destFile = buildDestFileName(destFileBaseName, destFileName);

            logDebug(this, getWorkflow().getId(), "diskLabel: " + diskLabel + ", cloneFile: "
                    + sourceFile + ", destFile: " + destFile);
            info.getDiskLabels().add(diskLabel);
            info.getSourceFiles().add(sourceFile);
            info.getDestFiles().add(destFile);
        }
        return info;
    }

    /**
     * Returns the directory of destCloneFileName followed by destFileBaseName, with the base name
     * cut when it reaches 250 characters. When no cut is needed, destFileBaseName is appended
     * whole, so it should hold no directory part.
     */
    String buildDestFileName(String destFileBaseName, String destCloneFileName) {
        assert destFileBaseName != null: "destFileBaseName is null";
        assert destCloneFileName != null: "sdestCloneFileName is null";
        logger.debug("destFileBaseName: " + destFileBaseName
                + ", destCloneFileName: " + destCloneFileName);
        // Only the base name is capped, never the directory. Example: a 300-character base name
        // keeps its first 250 characters and then gets the dot and the extension, if there is one.
        // A name of exactly 250 goes through the same substring and comes out unchanged.
        final int FLR_BASENAME_SIZE = 250;
        if (FilenameUtils.getBaseName(
                destFileBaseName).length() >= FLR_BASENAME_SIZE) {
            // getExtension returns an empty string, not null, when the name has no dot, which the
            // emptiness check below relies on.
            String extension = FilenameUtils.getExtension(destFileBaseName);
            destFileBaseName = FilenameUtils.getBaseName(destFileBaseName).substring(0,
                    FLR_BASENAME_SIZE) + (extension.isEmpty() ? "" : "." + extension);
            logger.debug("FLR filename is too long, tuncating it to " + destFileBaseName);
        }
        // getFullPath keeps the prefix and the trailing separator, so no separator is added
        // between directory and name.
        String destFile = FilenameUtils.getFullPath(destCloneFileName) + destFileBaseName;

        logger.debug("destFile: " + destFile);
        return destFile;
    }

    /**
     * Renames all disks for the VM.
     *
     * @param vm
     */
    void renameVms(VirtualMachine vm, List<RenameVmInfo> infoList)
            throws SyncVmException {
        // hack - currently we only support workflow on one VM at a time.
        RenameVmInfo info = infoList.get(0);
        // The UUIDs come from the workflow's first target entries rather than from info, matching
        // the single-VM use asserted in execImpl.
        String vmPelvemexUuid = getWorkflow().getTargetVmPelvemexUuids().get(0);
        String vmInstanceUuid = getWorkflow().getTargetVmIds().get(0);

        // Split into two lists because renameFiles takes sources and destinations as separate
        // lists matched by index.
        List<String> origSrcFileNames = new ArrayList<String>();
        List<String> origBakFileNames = new ArrayList<String>();
        // Keys are the VM's current file paths and values their backup names; the same map drives
        // the security-attribute copy after the renames.
        Map<String, String> origVmFilesMap = info.getOriginalVmFilesMapforRename();
        Map<String, String> cloneFilesRenameMap = info.getCloneFilesMapforRename();

        for (Map.Entry<String, String> entry : origVmFilesMap.entrySet()) {
            origSrcFileNames.add(entry.getKey());
            origBakFileNames.add(entry.getValue());
        }

        logDebug(this, getWorkflow().getId(), "origSrcFiles: " + origSrcFileNames);
        logDebug(this, getWorkflow().getId(), "origBakFiles: " + origBakFileNames);

        boolean origFilesRenamedtoBak = false;
        // After a restart, the first backup name is probed. If it exists, the earlier run is taken
        // to have finished the backup rename and it is not repeated.
        if (systemRestarted) {
            try {
                // check if this file exists and if it exists then rename was
                // successful
                FileOperationsAttrResult result =
                        ServiceFactory.getFileOperationsService().getattrCaseInsensitive(
                                origBakFileNames.get(0));
                // A null reply counts as done too, so the backup rename below is skipped in that
                // case as well.
                if (result == null || result.errorCode == FileOperationsErrorCode.NO_ERROR) {
                    origFilesRenamedtoBak = true;
                }
            } catch (Exception tex) {
                throw new SyncVmException(tex);
            }
        }

        // Also skipped when the VM has no original files, so an empty map needs no service call.
        if (!origFilesRenamedtoBak && !origSrcFileNames.isEmpty()) {
            try {
                FileOperationsRenameResult renameFilesResult =
                        getWorkflow().getFileOperationService().renameFiles(origSrcFileNames,
                                origBakFileNames);
                if (FileOperationsErrorCode.NO_ERROR != renameFilesResult.getErrorCode()) {
                    logError(this, getWorkflow().getId(),
                            "renameVms backup original vm files failed, errorCode: "
                                    + renameFilesResult.getErrorCode());
                    throw new SyncVmException(
                            "renameVMs operation failed, got error code: "
                                    + renameFilesResult.getErrorCode());
                }
            } catch (Exception ex) {
                // The SyncVmException thrown just above is also caught here and wrapped once more
                // before leaving the method.
                logError(this, getWorkflow().getId(), Log.backtrace(ex));
                throw new SyncVmException(ex);
            }
        }

        boolean cloneFilesRenamed = false;
        List<String> cloneSrcFileNames = new ArrayList<String>();
        List<String> cloneDestFileNames = new ArrayList<String>();

        for (Map.Entry<String, String> entry : cloneFilesRenameMap.entrySet()) {
            // A blank source or destination stops the method before any clone file is moved, after
            // the backup rename above has already run.
            if (entry == null || StringUtils.isBlank(entry.getKey())
                    || StringUtils.isBlank(entry.getValue())) {
                logError(this, getWorkflow().getId(), "Destination path for renaming file is null or blank");
                throw new SyncVmException("Destination path for renaming file is null or blank");
            } else {
                cloneSrcFileNames.add(entry.getKey());
                // Destinations go through checkAndReplaceVmConsistentSuffix first, so the restart
                // probe and the rename below both use the adjusted names.
                cloneDestFileNames.add(HyperVUtil.checkAndReplaceVmConsistentSuffix(entry.getValue()));
            }
        }
        logDebug(this, getWorkflow().getId(), "cloneSrcFiles: " + cloneSrcFileNames);
        logDebug(this, getWorkflow().getId(), "cloneDestFiles: " + cloneDestFileNames);

        // Same restart probe as for the backups, on the first clone destination; a null reply or
        // an existing file skips the clone rename.
        if (systemRestarted) {
            try {
                // check if this file exists and if it exists then rename was
                // successful
                FileOperationsAttrResult result =
                        ServiceFactory.getFileOperationsService().getattrCaseInsensitive(
                                cloneDestFileNames.get(0));
                if (result == null || result.errorCode == FileOperationsErrorCode.NO_ERROR) {
                    cloneFilesRenamed = true;
                }
            } catch (Exception tex) {
                throw new SyncVmException(tex);
            }
        }

        // Stays an empty result when the clone rename below is skipped, either after the restart
        // probe or because there are no clone files. Then no file IDs are available for the Pelvemex
        // UUID update further down.
        FileOperationsRenameResult renameFilesResult = new FileOperationsRenameResult();
        if (!cloneFilesRenamed && !cloneSrcFileNames.isEmpty()) {
            try {
                // Create parent dir, if it doesn't exist
                for (String cloneDestFile : cloneDestFileNames) {
                    HyperVUtil.checkAndCreateDirs(cloneDestFile);
                }

                // The result is kept because its file IDs feed the Pelvemex UUID update further
                // down.
                renameFilesResult =
                        getWorkflow().getFileOperationService().renameFiles(cloneSrcFileNames,
                                cloneDestFileNames);
                if (FileOperationsErrorCode.NO_ERROR != renameFilesResult.getErrorCode()) {
                    logError(this, getWorkflow().getId(),
                            "renameVms move clone files failed, errorCode: "
                                    + renameFilesResult.getErrorCode());
                    throw new SyncVmException(
                            "renameVMs operation failed, got error code: "
                                    + renameFilesResult.getErrorCode());
                }
            } catch (Exception ex) {
                logError(this, getWorkflow().getId(), Log.backtrace(ex));
                throw new SyncVmException(ex);
            }
        }

        // copy the security descriptor to pelvemex folder files for
        // original VM
        for (Map.Entry<String, String> entry : origVmFilesMap.entrySet()) {
            try {
                // Copies security attributes from each backup file onto its original path. A
                // missing destination file is tolerated; any other error code stops the method.
                FileOperationsResult copyResult =
                        getWorkflow().getFileOperationService().copySecurityAttr(entry.getValue(),
                                entry.getKey());
                if (FileOperationsErrorCode.NO_ERROR != copyResult.getErrorCode()
                        && FileOperationsErrorCode.DSTFILE_NOT_FOUND != copyResult.getErrorCode()) {
                    logError(this, getWorkflow().getId(),
                            "copySecurityAttr failed, errorCode: " + copyResult.getErrorCode());
                    throw new SyncVmException(
                            "Copy security descriptor failed, got error code: "
                                    + copyResult.getErrorCode());
                }
            } catch (Exception ex) {
                logError(this, getWorkflow().getId(), Log.backtrace(ex));
                throw new SyncVmException(ex);
            }
        }

        logDebug(this, getWorkflow().getId(), "instanceUuid: " + vmInstanceUuid
                    + ", pelvemexVmUuid: " + vmPelvemexUuid);
        boolean updatedPelvemexUuid = false;
        List<Long> newFileIds = renameFilesResult.getFileIds();
        if (CollectionUtils.isNotEmpty(newFileIds)) {
            try {
                updatedPelvemexUuid =
                        updatePelvemexUuid(getWorkflow(), vmPelvemexUuid, vmInstanceUuid,
                                          newFileIds);
            } catch (Exception ex) {
                logError(this, getWorkflow().getId(), Log.backtrace(ex));
            }
        } else {
            logError(this, getWorkflow().getId(), "File Ids list is empty for " + vmPelvemexUuid);
        }

        // Any failure in updatePelvemexUuid, whether thrown or reported as false, ends here as a
        // SyncVmException.
        if (!updatedPelvemexUuid) {
            String message =
                    "Failed to update the Pelvemex UUID with new set of file IDs.";
            logError(this, getWorkflow().getId(), message);
            throw new SyncVmException(message);
        }
    }

    /**
     * Replace all disks for the VM with disks contained in the snapshot.
     *
     */
    void replaceDisks(List<ReplaceDiskInfo> disksInfo, boolean updateFileListForPelvemexUuid)
            throws SyncVmException {
        // Flattens all mappings into four lists with one entry per disk, so one renameFiles call
        // moves every disk and the UUID lists line up by index with the renamed files.
        List<String> srcFileNames = new ArrayList<String>();
        List<String> dstFileNames = new ArrayList<String>();
        List<String> vmInstanceUuids = new ArrayList<String>();
        List<String> vmPelvemexUuids = new ArrayList<String>();
        for (ReplaceDiskInfo obj : disksInfo) {
            logDebug(this, getWorkflow().getId(), obj.toString());
            assert obj.getSourceFiles().size() == obj.getDestFiles().size(): "source and dest has different size.";
            for (int j = 0; j < obj.getSourceFiles().size(); j++) {
                // copy the security descriptor to pelvemex files for original VM.
                try {
                    // Copies the security attributes of the current destination disk onto the
                    // clone file before the rename. SRCFILE_NOT_FOUND, a destination disk that
                    // does not exist, is tolerated; other error codes stop the method.
                    FileOperationsResult copyResult =
                            ServiceFactory.getFileOperationsService().copySecurityAttr(
                                    obj.getDestFiles().get(j),
                                    obj.getSourceFiles().get(j));
                    if (FileOperationsErrorCode.NO_ERROR != copyResult.getErrorCode()
                            && FileOperationsErrorCode.SRCFILE_NOT_FOUND != copyResult.getErrorCode()) {
                        logError(this, getWorkflow().getId(),
                                "copySecurityAttr failed, errorCode: " + copyResult.getErrorCode());
                        throw new SyncVmException(
                                "Copy security descriptor failed, got error code: "
                                        + copyResult.getErrorCode());
                    }
                } catch (Throwable ex) {
                    logError(this, getWorkflow().getId(), Log.backtrace(ex));
                    // Any failure here stops the loop, so no disk of any VM is renamed.
                    throw new SyncVmException(ex);
                }
                srcFileNames.add(obj.getSourceFiles().get(j));
                dstFileNames.add(obj.getDestFiles().get(j));
                vmInstanceUuids.add(obj.getInstanceUuid());
                vmPelvemexUuids.add(obj.getPelvemexUuid());
            }
        }
        logger.info(getWorkflow().getId() + ", src: " + srcFileNames +
                    ", dest: " + dstFileNames);
        logger.info(getWorkflow().getId() + ", vmInstanceUuids: " + vmInstanceUuids +
                    ", vmPelvemexUuids: " + vmPelvemexUuids);
        assert srcFileNames.size() == dstFileNames.size(): "src and dst filename lists are different.";
        assert vmInstanceUuids.size() == vmPelvemexUuids.size(): "vmInstanceUuids and vmPelvemexUuids lists are different.";

        // issue CFS request for batch rename with batched clone names and vm origins
        try {
            // One batched call renames every disk of every VM together.
            FileOperationsRenameResult renameFilesResult =
                    getWorkflow().getFileOperationService().renameFiles(srcFileNames,
                            dstFileNames);
            if (FileOperationsErrorCode.NO_ERROR != renameFilesResult.getErrorCode()) {
                logError(this, getWorkflow().getId(),
                        "renameVms failed, errorCode: " + renameFilesResult.getErrorCode());
                throw new SyncVmException(
                        "Copy disk operation failed, got error code: "
                                + renameFilesResult.getErrorCode());
            }

            // File-level restore passes false, so its renamed disks are not added to any Pelvemex
            // UUID file list.
            if (updateFileListForPelvemexUuid) {
                List<Long> newFileIds = renameFilesResult.getFileIds();
                if (CollectionUtils.isNotEmpty(newFileIds)) {
                    // Builds per-VM file ID lists from the returned IDs and the UUID lists built
                    // above; each resulting entry then updates one Pelvemex UUID.
                    Map<String, BaseSyncVmRenameFilesTask.UpdateFileInfo> vmFileIdMap =
                            buildVmUpdatedFileIdMap(newFileIds, vmInstanceUuids, vmPelvemexUuids);
                    logDebug(this, getWorkflow().getId(),
                            "vmFileIdMap: " + vmFileIdMap.toString());
                    for (BaseSyncVmRenameFilesTask.UpdateFileInfo obj : vmFileIdMap.values()) {
                        String instanceUuid = obj.getVmInstanceUuid();
                        String pelvemexUuid = obj.getVmPelvemexUuid();
                        List<Long> vmFileIds = obj.getFileIds();
                        // The boolean result is not checked here, unlike in renameVms.
                        updatePelvemexUuid(getWorkflow(), pelvemexUuid, instanceUuid, vmFileIds);
                    }
                } else {
                    String message = "File IDs is empty.";
                    logError(this, getWorkflow().getId(), message);
                    throw new SyncVmException(message);
                }
            }
        } catch (Exception ex) {
            // Every failure in this block, including the SyncVmExceptions thrown above, leaves
            // wrapped in a new SyncVmException.
            logError(this, getWorkflow().getId(), Log.backtrace(ex));
            throw new SyncVmException(ex);
        }
    }

    /**
     * Gets the map from clone disk file name to clone disk full path.
     *
     * @param path
     *            Folder path that contains all clone disks
     */
    Map<String, String> createCloneFilesMap(String path, CloneSnapshotRequestInfo cloneResult) {
        // Keys are the clones' original file names and values join the folder path and name with a
        // forward slash; example: path "C:\clones\vm1" and name "disk.vhdx" give
        // "C:\clones\vm1/disk.vhdx". A duplicate name keeps the last entry.
        Map<String, String> cloneFilesMap = new HashMap<String, String>();
        List<CloneSnapshotFileName> flist = cloneResult.getCloneFileNames();
        for (CloneSnapshotFileName f : flist) {
            String relativeName = f.getOriginalName(); // Actual File name
            cloneFilesMap.put(relativeName, path + "/" + relativeName);
        }
        return cloneFilesMap;
    }

    /**
     * Label to display path of each snapshot disk. A PelvemexException is only logged and yields an
     * empty map, which execImpl treats as a failure.
     */
    Map<String, String> getSnapshotDisks(SnapshotGlobalIdWrapper snapId) {
        Map<String, String> snapDisksMap = new HashMap<String, String>();
        try {
            Collection<VirtualDisk> snapDisks =
                    getWorkflow().getSnapshotInventory().getSnapshotDisks(snapId);
            if (CollectionUtils.isNotEmpty(snapDisks)) {
                for (VirtualDisk d : snapDisks) {
                    // The label is the key, so a duplicate label keeps the path of the last disk
                    // seen.
                    String diskLabel = d.label();
                    // hyper-v disk does not have data store name.
                    snapDisksMap.put(diskLabel, d.displayPath());
                    logDebug(this, getWorkflow().getId(),
                            diskLabel + ", " + d.displayPath());
                }
            }
        } catch (PelvemexException ex) {
            logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
        }
       return snapDisksMap;
    }

    /**
     * Rebuilds each destination as the configuration file's host directory plus the destination's
     * file name; example: "\\host\share\vm\vm.xml" and "vms\a\pelvemex.flr.123data.vhdx" give
     * "\\host\share\vm\pelvemex.flr.123data.vhdx". Output order follows the destination list.
     */
    List<String> getFlrDiskUncPaths(String configFileHostPath, ReplaceDiskInfo replaceInfo) {

        String uncPath = FilenameUtils.getFullPath(configFileHostPath);

        List<String> diskUncPaths = new ArrayList<String>();
        for (int j = 0; j < replaceInfo.getDestFiles().size(); j++) {
            String newBaseName = FilenameUtils.getName(replaceInfo.getDestFiles().get(j));
            String newUncPath = uncPath + newBaseName;
            diskUncPaths.add(newUncPath);
        }
        return diskUncPaths;
    }

    /**
     * Returns the workflow captured in execImpl; it is null before execImpl runs.
     */
    public HyperVSyncVmWorkflow getWorkflow() {
        return this.workflow;
    }
}
