/*
 * Moves the files of a cloned snapshot into place for the workflow's target VMs, in one of three
 * modes chosen by the workflow flags. execImpl validates the workflow's parallel UUID lists and
 * reads the snapshot's disks into a map keyed by normalized label. It then looks up each target VM
 * and builds a mapping for it: a directory rename for full VM sync, or source-to-destination file
 * lists for disk sync and file-level restore. Files are moved only after every VM's mapping has
 * been built. Full VM sync swaps directories with renameDirs and rebinds the VM's Pelvemex UUID to
 * the new file IDs. The other two modes rename all files in one renameFiles call. The workflow
 * field is set at the start of execImpl and every helper reads it through getWorkflow, so the
 * helpers need execImpl to have run first.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.BaseSyncVmRenameFilesTask;
import com.pelvemex.job.syncvm.BaseSyncVmWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.job.syncvm.vmware.model.RenameVmInfo;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * 
 * There are three scenarios for renaming the files:
 * 1. Single VM sync - rename one or many vmdks for one VM.
 * 2. Full VM restore - move VM files into the correct VM directory.
 * 3. File level restore - each set of the files is prefixed with pelvemex.flr.<DiskLabel>.<Timestamp>
 * where DiskLabel is the label of the same disk as the source disk on the snapshot.
 */
@XStreamAlias("SyncVmRenameFilesTask")
public class SyncVmRenameFilesTask extends BaseSyncVmRenameFilesTask {
    /**
     * Transient, so XStream leaves it out when the task is serialized. execImpl assigns it on each
     * run, and until then getWorkflow returns null.
     */
    private transient SyncVmWorkflow workflow = null;
    /**
     * buildDestFileName shortens any source file name whose length is at or above this value
     * before appending it to the file-level restore prefix.
     */
    public static final int FLR_DISK_NAME_LIMIT = 93;

    /**
     * Runs in four stages: validate the inputs, build a mapping per target VM, perform the moves,
     * then record the disk info and mark the task finished. Any mapping failure is passed to
     * handleFailure inside the loop, before any move starts.
     */
    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (SyncVmWorkflow) context;
        // The same start message goes to the task status and to the debug log, so both show that
        // the task began.
        String message = getClass().getSimpleName() + " starts.";
        getWorkflow().updateTaskStatus(this, message);
        logDebug(this, getWorkflow().getId(), message);

        // These two lists and the clone names below are read by index together in the loop, which
        // is why the asserts require them to be non-empty and equal in length. The asserts run
        // only when assertions are enabled.
        List<String> instanceUuids = getWorkflow().getTargetVmIds();
        List<String> pelvemexUuids = getWorkflow().getTargetVmPelvemexUuids();
        assert (instanceUuids != null) : "instanceUuids is invalid.";
        assert (instanceUuids.size() > 0) : "instanceUuids is empty.";
        assert (pelvemexUuids != null) : "pelvemexUuids is invalid.";
        assert (pelvemexUuids.size() > 0) : "pelvemexUuids is empty.";
        assert (instanceUuids.size() == pelvemexUuids.size()) : "instanceUuids size mismatches with pelvemexUuids.";

        // Full VM sync is checked first, so it wins if both flags are set. If neither flag is set,
        // the task does a per-disk sync.
        boolean isSyncFullVm = getWorkflow().isFullVmSync();
        boolean isFileLevelRestore = getWorkflow().isFileLevelRestore();
        List<String> clonedNames = getWorkflow().getCloneNames();
        List<RenameVmInfo> renameVmsInfo = new ArrayList<RenameVmInfo>();
        List<ReplaceDiskInfo> replaceDiskInfo = new ArrayList<ReplaceDiskInfo>();

        // Crashpoint hook placed before anything is read or moved, so a crash can be injected
        // while the VMs are still untouched.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRenameFilesTask.Before");

        // Get disks of the snapshot for disks that are already in the snapshot.
        SnapshotGlobalIdWrapper snapId = getWorkflow().getSnapshotId();

        // Disk sync and file-level restore both need this map. An empty map, whether the snapshot
        // had no disks or the lookup failed, is rejected at the isEmpty check below.
        Map<String, String> snapDisksMap = null; // Key: disk label, value: filePath on snapshot store.
        try {
            // getSnapshotDisks catches PelvemexException itself and returns an empty map. Only
            // other exception types reach this catch.
            snapDisksMap = getSnapshotDisks(snapId);
        } catch (Exception ex) {
            logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
            // Uses the exception message when it has text and falls back to toString otherwise, so
            // the log always names some reason.
            String possibleReason = (StringUtils.isNotBlank(ex.getMessage())) ? ex.getMessage() : ex.toString();
            message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                    new Object[] { getWorkflow().getTargetVmNames(), possibleReason });
            logError(this, getWorkflow().getId(), message);
            handleFailure(getWorkflow(), message);
        }
        logDebug(this, getWorkflow().getId(), "snapDisksMap: " + snapDisksMap);
        // Full VM sync does not use the snapshot map, yet it is still required to be non-empty
        // here for all three modes.
        if (MapUtils.isEmpty(snapDisksMap)) {
            String possibleReason = "Virtual disks from snapshot is empty.";
            message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                    new Object[] { getWorkflow().getTargetVmNames(), possibleReason });
            logError(this, getWorkflow().getId(), message);
            handleFailure(getWorkflow(), message);
        }

        List<VirtualMachine> targetVms = new ArrayList<VirtualMachine>();
        // Only builds mappings. No file is touched inside this loop, so a failure for any VM
        // leaves every VM's files unchanged.
        for (int i = 0; i < instanceUuids.size(); i++) {
            // instanceUuids, pelvemexUuids and clonedNames are indexed together, so they must be the
            // same length and in the same order.
            String instanceUuid = instanceUuids.get(i);
            String pelvemexUuid = pelvemexUuids.get(i);
            try {
                // The VM is fetched fresh from the hypervisor by instance UUID, so the check below
                // compares live data against the UUIDs recorded when the workflow was created.
                VirtualMachine targetVm = getWorkflow().getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
                if (targetVm == null) {
                    String possibleReason = "Failed to find virtual machine with vmUuid: " + instanceUuid;
                    message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                            new Object[] { pelvemexUuid, possibleReason });
                    logError(this, getWorkflow().getId(), message);
                    handleFailure(getWorkflow(), message);
                }

                // Validate information of target VMs.
                if (!instanceUuid.equals(targetVm.uuid()) || !pelvemexUuid.equals(targetVm.getPelvemexUuid())) {
                    // Both the instance UUID and the Pelvemex UUID must still match. Renaming
                    // files onto a VM whose identity has changed would move the data to the wrong
                    // machine.
                    String possibleReason = "InstanceUuid or PelvemexUuid has changed since workflow creation. " +
                            "InstanceUuid: " + instanceUuid + ", pelvemexUuid: " + pelvemexUuid;
                    logDebug(this, getWorkflow().getId(), targetVm.toString());
                    message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT,
                            new Object[] { targetVm.name(), possibleReason });
                    logError(this, getWorkflow().getId(), message);
                    handleFailure(getWorkflow(), message);
                }

                // targetVms is filled only for full VM sync and file-level restore, where the
                // asserts after the loop expect exactly one VM. Disk sync may cover several VMs.
                if (isSyncFullVm) {
                    // clonedNames.get(i) is the clone directory created for the i-th target VM.
                    // For full VM sync it becomes the source directory of the rename.
                    RenameVmInfo info = buildFileMappingForFullVmSync(targetVm, clonedNames.get(i));
                    renameVmsInfo.add(info);
                    targetVms.add(targetVm);
                } else if (isFileLevelRestore) {
                    ReplaceDiskInfo info = buildFileMappingForFileLevelSync(targetVm, clonedNames.get(i),
                            snapDisksMap);
                    replaceDiskInfo.add(info);
                    targetVms.add(targetVm);
                } else {
                    // Disk sync uses the workflow's own disk list to pick which snapshot disk
                    // replaces which target disk.
                    ReplaceDiskInfo info = buildFileMappingForDiskSync(targetVm, clonedNames.get(i),
                            snapDisksMap);
                    replaceDiskInfo.add(info);
                }
            } catch (Throwable ex) {
                // Do not move the files if one of them is falsified.
                logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
                // Catches Throwable, so runtime errors and assertion errors from the builders go
                // through handleFailure in the same way as SyncVmException.
                String possibleReason = (StringUtils.isNotBlank(ex.getMessage())) ? ex.getMessage() : ex.toString();
                message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_FAILED, new Object[] { pelvemexUuid,
                                        possibleReason });
                logError(this, getWorkflow().getId(), message);
                // Unlike the earlier failures, this passes the exception itself rather than the
                // message to handleFailure.
                handleFailure(getWorkflow(), ex);
            }
        } // instance UUID

        try {
            // Move the files after making sure that those mapping of all VMs are successful.
            if (isSyncFullVm) {
                assert (targetVms.size() == 1) : "Expect one VM for VM restore, but got " + targetVms.size();
                // Only the first VM is passed, matching the one-VM assert. renameVms in turn reads
                // only the first entry of each list it builds.
                renameVms(targetVms.get(0), renameVmsInfo);
            } else if (isFileLevelRestore) {
                assert (targetVms.size() == 1) : "Expect one VM for file-level restore, but got " + targetVms.size();
                // false means the Pelvemex UUID is not rebound here, because file-level restore
                // adds new files beside the VM's disks instead of replacing them.
                replaceDisks(replaceDiskInfo, false);

                // Persist the disk information with the right filename.
                persistFlrDiskInfo(getWorkflow(), replaceDiskInfo);
            } else {
                // Only the per-disk sync passes its new file IDs to updatePelvemexUuid. File-level
                // restore writes under new names in the VM folder and passes false.
                replaceDisks(replaceDiskInfo, true);
            }
        } catch (SyncVmException ex) {
            // Handles the SyncVmException that renameVms and replaceDisks throw for any failure
            // during the move.
            logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
            String possibleReason = (StringUtils.isNotBlank(ex.getMessage())) ? ex.getMessage() : ex.toString();
            message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_FAILED,
                    new Object[] { getWorkflow().getTargetVmNames(), possibleReason });
            handleFailure(getWorkflow(), ex);
        }

        // Second crashpoint: by this point the files have been moved but the workflow has not yet
        // recorded the result.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRenameFilesTask.After");

        // Stored on the workflow for later steps. For full VM sync this list is empty, since that
        // branch fills only renameVmsInfo.
        getWorkflow().setReplaceDiskInfo(replaceDiskInfo);

        assert (StringUtils.isNotBlank(getWorkflow().getSourceVmInstanceUuid())) : "getWorkflow().getSourceVmInstanceUuid() is invalid.";
        assert (StringUtils.isNotBlank(getWorkflow().getSourceVmPelvemexUuid())) : "getWorkflow().getSourceVmPelvemexUuid() is invalid.";
        // After the move, the source VM's Pelvemex UUID is looked up again and checked against the
        // recorded value. The check runs only with assertions enabled.
        String latestSourceVmPelvemexUuid = WorkflowHelper.getUuidAssociation().getPelvemexUuid(
                getWorkflow().getSourceVmInstanceUuid());
        // A blank value from the UUID association also fails, so a source VM that has lost its
        // association is caught as well.
        assert (StringUtils.isNotBlank(latestSourceVmPelvemexUuid)) : "latestSourceVmPelvemexUuid is invalid.";
        assert (latestSourceVmPelvemexUuid.equals(getWorkflow().getSourceVmPelvemexUuid())) : "Pelvemex UUID of source VM " +
                getWorkflow().getSourceVmInstanceUuid() + " has changed from " +
                getWorkflow().getSourceVmPelvemexUuid() + " to " + latestSourceVmPelvemexUuid;

        message = getClass().getSimpleName() + " completed.";
        logDebug(this, getWorkflow().getId(), message);
        getWorkflow().updateTaskStatus(this, message);

        // Clear the last known exception, indicating this task is completed successfully.
        setLastKnownException(null);
        // Set only when every stage above has finished without an exception escaping.
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * The source directory is the clone name exactly as given. The destination is the folder of
     * the target VM's configuration file. A VM whose folder cannot be found fails with
     * SyncVmException rather than getting a blank destination.
     */
    RenameVmInfo buildFileMappingForFullVmSync(VirtualMachine vm, String cloneName) throws SyncVmException {
        RenameVmInfo result = new RenameVmInfo();
        result.setInstanceUuid(vm.uuid());
        result.setSourceDirectoryName(cloneName);

        String folder = getVmFolder(vm);
        if (StringUtils.isBlank(folder)) {
            String message = "Failed to determine the VM directory name for vmUuid: " + vm.uuid();
            logDebug(this, getWorkflow().getId(), message);
            throw new SyncVmException(message);
        }

        result.setDestDirectoryName(folder);
        return result;
    }

    /**
     * Returns the folder of the configuration file when the VM reports it as valid. Otherwise it
     * returns the folder of the first mislocated file ending in .vmx or .vmtx, in the order
     * mislocatedFiles yields them. If neither exists it returns null, which callers must treat as
     * failure.
     */
    String getVmFolder(VirtualMachine vm) throws SyncVmException {
        VirtualMachineFile file = vm.getConfigurationFile();
        if (vm.isConfigurationFile(file)) {
            return (VirtualMachineUtil.extractFolder(file.path()));
        }

        for (VirtualMachineFile mislocatedFile : vm.mislocatedFiles()) {
            if (mislocatedFile.path().endsWith(".vmx") ||
                    mislocatedFile.path().endsWith(".vmtx")) {
                return (VirtualMachineUtil.extractFolder(mislocatedFile.path()));
            }
        }

        return null;
    }

    /**
     * Pairs each file of each workflow disk on the target VM with the file of the same role in the
     * clone. The target disk is found by its normalized label, and the snapshot file name picks
     * the clone file. Any missing piece throws SyncVmException, so the whole VM fails rather than
     * being partly mapped.
     */
    ReplaceDiskInfo buildFileMappingForDiskSync(VirtualMachine vm, String cloneName, Map<String, String> snapDisksMap)
            throws SyncVmException {

        ReplaceDiskInfo info = new ReplaceDiskInfo();
        info.setInstanceUuid(vm.uuid());
        info.setPelvemexUuid(vm.getPelvemexUuid());

        // Read the files of the clone VM.
        logDebug(this, getWorkflow().getId(), "snapDisksMap: " + snapDisksMap.toString());
        // readDir returns an empty map both for an empty directory and for any read error, so both
        // cases end here.
        Map<String, String> cloneFilesMap = readDir(cloneName);
        if (MapUtils.isEmpty(cloneFilesMap)) {
            String message = "Failed to read from the clone VM: " + cloneName;
            logError(this, getWorkflow().getId(), message);
            throw new SyncVmException(message);
        }
        logDebug(this, getWorkflow().getId(), "cloneFilesMap: " + cloneFilesMap.toString());

        // The keys are lowercased with whitespace removed, so the getTargetDiskName lookup below
        // matches only when that name is already in the same normalized form.
        Map<String, VirtualDisk> targetDisksMap = getTargetVmDisks(vm);
        if (MapUtils.isEmpty(targetDisksMap)) {
            String message = "No disks found on: " + vm.name();
            logError(this, getWorkflow().getId(), message);
            throw new SyncVmException(message);
        }
        logDebug(this, getWorkflow().getId(), "targetDisksMap: " + targetDisksMap.toString());

        // Now build the list of source files (from the clone of the snapshot) with full pathnames and
        // use them for the replace. We need to enumerate the file list in the cloned VM and map them
        // back to disks.
        List<BaseSyncVmWorkflow.SyncDiskInfo> disks = getWorkflow().getDisks();
        for (BaseSyncVmWorkflow.SyncDiskInfo disk : disks) {
            logDebug(this, getWorkflow().getId(), "processing targetDiskName: " + disk.getTargetDiskName());

            // A workflow disk with no matching label on the live VM fails the mapping, for example
            // when the disk was removed after the workflow was created.
            VirtualDisk d = targetDisksMap.get(disk.getTargetDiskName());
            if (d == null) {
                String message = "Failed to find disk for " + disk.getTargetDiskName();
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }
            assert (d.label() != null) : "d.label() is null.";

            // Convert it to lower case because the label names are case insensitive.
            String diskLabel = d.label().toLowerCase().replaceAll("\\s", "");

            Collection<VirtualMachineFile> vmFiles = d.files();
            if (CollectionUtils.isEmpty(vmFiles)) {
                String message = "No file found for disk" + d.label();
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }
            // Rejects any count other than two, including a disk with a single file. The loop
            // below relies on each disk having one descriptor and one -flat file.
            if (vmFiles.size() != 2) {
                String message = "Do not support vdisks with more than 2 files.";
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }

            String sourceDiskName = disk.getSourceDiskName();
            // getSourceDiskName is used directly as a key into the normalized snapshot map, so it
            // must already be lowercased and free of whitespace to match.
            String sourceFilePath = snapDisksMap.get(sourceDiskName);
            if (StringUtils.isBlank(sourceFilePath)) {
                String message = "Failed to find disk from snapshot: " + sourceDiskName;
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }

            // Get the filename of the source virtual disk from the snapshot.
            String sourceFileName = FileUtil.getFileName(sourceFilePath);
            // Example: a snapshot path ending in "disk1.vmdk" gives sourceFileName "disk1.vmdk"
            // and sourceFileNameNoExt "disk1". The flat lookup below then uses "disk1-flat.vmdk".
            String sourceFileNameNoExt = FileUtil.getFileNameNoExt(sourceFileName);
            logDebug(this, getWorkflow().getId(), "sourceFileName: " + sourceFileName + ", sourceFileNameNoExt: " +
                    sourceFileNameNoExt);

            for (VirtualMachineFile vmFile : vmFiles) {
                logDebug(this, getWorkflow().getId(), "processing vmFile: " + vmFile.path());

                String cloneFile = null;
                String filename = FileUtil.getFileName(vmFile.path());
                // The target file's own suffix decides which clone file it receives. The clone
                // file names come from the snapshot name, not from the target name, so the two may
                // differ.
                if (filename.endsWith("-flat.vmdk")) {
                    // Look up the flat file using the filename of the disk from the snapshot.
                    String flatFilename = (sourceFileNameNoExt + "-flat.vmdk");
                    cloneFile = cloneFilesMap.get(flatFilename);
                } else {
                    cloneFile = cloneFilesMap.get(sourceFileName);
                }
                logDebug(this, getWorkflow().getId(), "cloneFile: " + cloneFile);

                if (StringUtils.isBlank(cloneFile)) {
                    String message = "No src file found for " + sourceFileName;
                    logError(this, getWorkflow().getId(), message);
                    throw new SyncVmException(message);
                }

                // The three lists grow together, one entry per file and so two per disk, and
                // replaceDisks reads them by the same index.
                info.getDiskLabels().add(diskLabel);
                info.getSourceFiles().add(cloneFile);
                info.getDestFiles().add(vmFile.path());
            } // vmFile
        }

        return (info);
    } // buildFileMappingForDiskSync

    /**
     * Maps the disk files of the clone to files in the folder of the target VM. Each set of files is prefixed with
     * pelvemex.flr.<Disk Label>.<timestamp> where Disk Label matches the one on the snapshot.
     * Each disk is mapped as its descriptor vmdk plus the corresponding -flat.vmdk file.
     */
    ReplaceDiskInfo buildFileMappingForFileLevelSync(VirtualMachine targetVm, String cloneName,
            Map<String, String> snapDisksMap) throws SyncVmException {
        // Read the files of the clone VM.
        logDebug(this, getWorkflow().getId(), "snapDisksMap: " + snapDisksMap.toString());
        // File-level restore maps every disk in the snapshot map, not only the workflow's disk
        // list, and places each under a new name beside the VM's existing files.
        Map<String, String> cloneFilesMap = readDir(cloneName);
        if (MapUtils.isEmpty(cloneFilesMap)) {
            String message = "Failed to read from the clone VM: " + cloneName;
            logError(this, getWorkflow().getId(), message);
            throw new SyncVmException(message);
        }
        logDebug(this, getWorkflow().getId(), "cloneFilesMap: " + cloneFilesMap.toString());

        String vmFolder = null;
        try {
            // Any exception from getVmFolder is wrapped, so callers only ever see SyncVmException
            // from this step.
            vmFolder = getVmFolder(targetVm);
        } catch (Exception ex) {
            throw new SyncVmException(ex);
        }
        if (StringUtils.isBlank(vmFolder)) {
            throw new SyncVmException("Failed to find VM folder for target virtual machine (" + targetVm.name() + ").");
        }
        logger.debug("target vm folder: " + vmFolder);

        // Generate the source mappings, with the VM directory names included.
        ReplaceDiskInfo info = new ReplaceDiskInfo();
        info.setInstanceUuid(targetVm.uuid());
        info.setPelvemexUuid(targetVm.getPelvemexUuid());
        // One timestamp is taken per call, so all disks restored for this VM in one run share the
        // same suffix.
        long timestamp = getTimestamp();

        // Map each VMDK file (the vmdk plus the flat one) into the VM folder.
        for (String diskLabel : snapDisksMap.keySet()) {
            // The key is the normalized label, for example "harddisk1", and it becomes part of the
            // destination name.
            String path = snapDisksMap.get(diskLabel);

            logDebug(this, getWorkflow().getId(), "diskLabel: " + diskLabel + ", path: " + path);

            // For example, "<vmFolder>/pelvemex.flr.harddisk1.<timestamp>". The descriptor and flat
            // destinations both start with this base.
            String destFileBaseName = vmFolder + File.separator + "pelvemex.flr."
                    + diskLabel + "." + Long.toString(timestamp);
            // Example: label "harddisk1", timestamp T and source "vm.vmdk" give descriptor
            // destination "<vmFolder>/pelvemex.flr.harddisk1.T.vm.vmdk" and flat destination
            // "<vmFolder>/pelvemex.flr.harddisk1.T.vm-flat.vmdk".
            String sourceFileName = FileUtil.getFileName(path);
            String sourceFileNameNoExt = FileUtil.getFileNameNoExt(sourceFileName);
            String cloneFile = cloneFilesMap.get(sourceFileName);
            // Only the descriptor name goes through buildDestFileName, which may shorten the
            // source part to respect FLR_DISK_NAME_LIMIT.
            String destFile = buildDestFileName(destFileBaseName, sourceFileName);
            logDebug(this, getWorkflow().getId(), "diskLabel: " + diskLabel + ", cloneFile: " + cloneFile
                    + ", destFile: " + destFile);

            if (StringUtils.isBlank(cloneFile)) {
                String message = "No src file found for " + sourceFileName;
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }
            if (StringUtils.isBlank(destFile)) {
                String message = "No dest file found for " + sourceFileName;
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }
            // The label is added once for each file, so each disk contributes two aligned entries,
            // the descriptor first and then the flat file.
            info.getDiskLabels().add(diskLabel);
            info.getSourceFiles().add(cloneFile);
            info.getDestFiles().add(destFile);

            // Repeat for the corresponding flat file.
            String flatCloneFile = cloneFilesMap.get(sourceFileNameNoExt + "-flat.vmdk");
            if (StringUtils.isBlank(flatCloneFile)) {
                String message = "No src file found for " + sourceFileNameNoExt + "-flat.vmdk";
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }
            // Built directly from the base and the full source name, without passing through
            // buildDestFileName.
            String flatDestFile = destFileBaseName + "." + sourceFileNameNoExt + "-flat.vmdk";
            info.getDiskLabels().add(diskLabel);
            info.getSourceFiles().add(flatCloneFile);
            info.getDestFiles().add(flatDestFile);
        } // snapDisksMap

        return (info);
    }

    /**
     * Builds three parallel lists from the mappings, but only the first entry of each is used
     * below. The Pelvemex and instance UUIDs come from the workflow's first target, not from the
     * vm argument.
     */
    void renameVms(VirtualMachine vm, List<RenameVmInfo> info) throws SyncVmException {
        List<String> srcDirs = new ArrayList<String>();
        List<String> destOldDirs = new ArrayList<String>();
        List<String> destDirs = new ArrayList<String>();
        for (RenameVmInfo object : info) {
            srcDirs.add(object.getSourceDirectoryName());
            // The old-directory name adds ".syncVm.old." and the current milliseconds, for example
            // "<dest>.syncVm.old.<millis>". This keeps it apart from the destination and from
            // earlier runs.
            destOldDirs.add(object.getDestDirectoryName() + ".syncVm.old." + System.currentTimeMillis());
            destDirs.add(object.getDestDirectoryName());
        }
        assert (srcDirs.size() == destDirs.size()) : "srcDirs and destDirs has different sizes.";
        assert (srcDirs.size() == destOldDirs.size()) : "srcDirs and destOldDirs has different sizes.";
        assert (srcDirs.size() > 0) : "sirDirs is empty";

        assert (getWorkflow().getTargetVmPelvemexUuids().get(0) != null) : "targetVmIdPelvemexUuid is invalid.";
        assert (getWorkflow().getTargetVmIds().get(0) != null) : "targetVmIds is invalid.";
        String vmPelvemexUuid = getWorkflow().getTargetVmPelvemexUuids().get(0);
        String vmInstanceUuid = getWorkflow().getTargetVmIds().get(0);

        logDebug(this, getWorkflow().getId(), "srcDirs: " + srcDirs);
        logDebug(this, getWorkflow().getId(), "destDirs: " + destDirs);
        logDebug(this, getWorkflow().getId(), "destOldDirs: " + destOldDirs);
        logDebug(this, getWorkflow().getId(), "instanceUuid: " + vmInstanceUuid + ", pelvemexVmUuid: " + vmPelvemexUuid);

        try {
            // Temporarily move the existing directory, if possible, into the secondary VM directory.
            logDebug(this, getWorkflow().getId(), "renaming '" + destDirs + "' to '" + destOldDirs + "'.");
            logDebug(this, getWorkflow().getId(), "renaming '" + srcDirs + "' to '" + destDirs + "'.");

            // Make sure the destination directory exists.
            FileOperationsAttrResult attrs = ServiceFactory.getFileOperationsService().getattr(destDirs.get(0));
            if (FileOperationsErrorCode.NO_ERROR != attrs.getErrorCode()) {
                if (FileOperationsErrorCode.ERROR_NOENT != attrs.getErrorCode()) {
                    logError(this, getWorkflow().getId(), "check for existance of directory " + destDirs.get(0)
                            + " failed, errorCode: " + attrs.getErrorCode());
                    throw new SyncVmException("Failed to create directory for VM, got error code: "
                            + attrs.getErrorCode());
                }

                // create directory
                FileOperationsCreateResult createResult = ServiceFactory.getFileOperationsService().mkdir(
                        destDirs.get(0));
                if (FileOperationsErrorCode.NO_ERROR != createResult.getErrorCode()) {
                    logError(this, getWorkflow().getId(), "creation of non-existant directory " + destDirs.get(0)
                            + " failed, errorCode: " + createResult.getErrorCode());
                    throw new SyncVmException("Failed to create directory for VM, got error code: "
                            + createResult.getErrorCode());
                }
            }
            // The call takes the source, the destination and the .syncVm.old name, in that order.
            // A failure code aborts before any UUID update or cleanup, leaving the temporary
            // directories in place.
            FileOperationsReaddirResult result = ServiceFactory.getFileOperationsService().renameDirs(srcDirs.get(0),
                    destDirs.get(0), destOldDirs.get(0));
            if (FileOperationsErrorCode.NO_ERROR != result.getErrorCode()) {
                logError(this, getWorkflow().getId(), "renameVms (src -> dest) failed, errorCode: "
                        + result.getErrorCode());
                throw new SyncVmException("Failed to create directory for VM, got error code: " + result.getErrorCode());
            } else {
                logDebug(this, getWorkflow().getId(), "renamed is successful.");
            }

            // Update the Pelvemex UUID with the new file IDs.
            boolean updatedPelvemexUuid = false;
            // The entries returned by the move give the new file IDs used to rebind the VM's
            // Pelvemex UUID.
            List<FileAttr> newFiles = result.getDirEntries();
            // A missing or empty entry list, an empty ID list, or an exception from
            // updatePelvemexUuid all leave updatedPelvemexUuid false. Each case is handled by the
            // single failure branch below.
            if (CollectionUtils.isNotEmpty(newFiles)) {
                List<Long> newFileIds = new ArrayList<Long>();
                for (FileAttr file : newFiles) {
                    newFileIds.add(file.getFileId());
                }

                if (CollectionUtils.isNotEmpty(newFileIds)) {
                    try {
                        // An exception here is only logged. updatedPelvemexUuid stays false and is
                        // handled below.
                        updatedPelvemexUuid = updatePelvemexUuid(getWorkflow(), vmPelvemexUuid, vmInstanceUuid, newFileIds);
                    } catch (Exception ex) {
                        logError(this, getWorkflow().getId(), Log.backtrace(ex));
                    }
                } else {
                    logError(this, getWorkflow().getId(), "File IDs is empty for " + vmPelvemexUuid);
                }
            } else {
                logError(this, getWorkflow().getId(), "File list is empty for " + vmPelvemexUuid);
            }

            // When the UUID could not be rebound, the temporary directories are still removed
            // before throwing. Deletion failures here are only logged so that the UUID error stays
            // the reported cause.
            if (!updatedPelvemexUuid) {
                String message = "Failed to update the Pelvemex UUID with new set of file IDs.";
                Collection<String> totalDiff = removeSrcTempDirs(srcDirs, destOldDirs);
                if (CollectionUtils.isNotEmpty(totalDiff)) {
                    logError(this, getWorkflow().getId(), "Failed to delete these directory: " + totalDiff);
                }
                logError(this, getWorkflow().getId(), message);
                throw new SyncVmException(message);
            }

            // Delete the old directories.
            Collection<String> totalDiff = removeSrcTempDirs(srcDirs, destOldDirs);
            if (CollectionUtils.isNotEmpty(totalDiff)) {
                logError(this, getWorkflow().getId(), "Failed to delete these directory: " + totalDiff);
                throw new SyncVmException("Failed to delete the temporarily directories " + totalDiff
                        + ". Please manually delete the directory.");
            }
        } catch (PelvemexThriftException ex) {
            logError(this, getWorkflow().getId(), Log.backtrace(ex));
            throw new SyncVmException(ex);
        } catch (TException ex) {
            logError(this, getWorkflow().getId(), Log.backtrace(ex));
            throw new SyncVmException(ex);
        }
    } // renameVms

    /**
     * Flattens every mapping into parallel source, destination, instance UUID and Pelvemex UUID
     * lists, renames all files in one renameFiles call, and can then rebind each VM's Pelvemex
     * UUID to the returned file IDs. Any exception, including the SyncVmExceptions thrown inside,
     * is wrapped in a new SyncVmException.
     */
    void replaceDisks(List<ReplaceDiskInfo> disksInfo, boolean updateFileListForPelvemexUuid) throws SyncVmException {
        List<String> srcFileNames = new ArrayList<String>();
        List<String> dstFileNames = new ArrayList<String>();
        List<String> vmInstanceUuids = new ArrayList<String>();
        List<String> vmPelvemexUuids = new ArrayList<String>();

        for (ReplaceDiskInfo obj : disksInfo) {
            logDebug(this, getWorkflow().getId(), obj.toString());

            // There are always two objects (-flat) files of a disk.
            assert (obj.getSourceFiles().size() == obj.getDestFiles().size()) : "source and dest has different size.";
            // Entries keep the per-VM order, so files of the same VM stay contiguous in the
            // combined lists.
            for (int j = 0; j < obj.getSourceFiles().size(); j++) {
                srcFileNames.add(obj.getSourceFiles().get(j));
                dstFileNames.add(obj.getDestFiles().get(j));
                // One instance and Pelvemex UUID entry is added per file, in the same order as
                // srcFileNames, so each renamed file can be traced back to its VM.
                vmInstanceUuids.add(obj.getInstanceUuid());
                vmPelvemexUuids.add(obj.getPelvemexUuid());
            }
        }

        logger.info(getWorkflow().getId() + ", src: " + srcFileNames + ", dest: " + dstFileNames);
        logger.info(getWorkflow().getId() + ", vmInstanceUuids: " + vmInstanceUuids + ", vmPelvemexUuids: "
                + vmPelvemexUuids);
        assert (srcFileNames.size() == dstFileNames.size()) : "src and dst filename lists are different.";
        assert (vmInstanceUuids.size() == vmPelvemexUuids.size()) : "vmInstanceUuids and vmPelvemexUuids lists are different.";

        try {
            // A single call covers every VM's files. A non-NO_ERROR code fails the whole batch and
            // skips the UUID update.
            FileOperationsRenameResult renameFilesResult = getWorkflow().getFileOperationService().renameFiles(
                    srcFileNames, dstFileNames);
            if (FileOperationsErrorCode.NO_ERROR != renameFilesResult.getErrorCode()) {
                logError(this, getWorkflow().getId(), "renameVms failed, errorCode: "
                        + renameFilesResult.getErrorCode());
                throw new SyncVmException("Copy disk operation failed, got error code: "
                        + renameFilesResult.getErrorCode());
            }

            // Get the file IDs from the newly cloned files.
            if (updateFileListForPelvemexUuid) {
                // The returned IDs are matched against the per-file UUID lists built above. A null
                // or empty list is treated as failure.
                List<Long> newFileIds = renameFilesResult.getFileIds();
                if (!CollectionUtils.isNotEmpty(newFileIds)) {
                    String message = "File IDs is empty.";
                    logError(this, getWorkflow().getId(), message);
                    throw new SyncVmException(message);
                }

                // Groups the new file IDs by VM using the parallel UUID lists, so each VM's
                // Pelvemex UUID is updated once with only its own files.
                Map<String, UpdateFileInfo> vmFileIdMap = buildVmUpdatedFileIdMap(newFileIds, vmInstanceUuids,
                        vmPelvemexUuids);
                logDebug(this, getWorkflow().getId(), "vmFileIdMap: " + vmFileIdMap.toString());

                for (UpdateFileInfo obj : vmFileIdMap.values()) {
                    String instanceUuid = obj.getVmInstanceUuid();
                    String pelvemexUuid = obj.getVmPelvemexUuid();
                    List<Long> vmFileIds = obj.getFileIds();

                    // The boolean result is not checked here. Only an exception from this call
                    // fails the disk sync.
                    updatePelvemexUuid(getWorkflow(), pelvemexUuid, instanceUuid, vmFileIds);
                }
            }
        } catch (Exception ex) {
            logError(this, getWorkflow().getId(), Log.backtrace(ex));
            throw new SyncVmException(ex);
        }
    }

    /**
     * Reads the directory and maps each file name to its path.
     */
    Map<String, String> readDir(String path) {
        // Maps each entry's name to its path. A null result, a failure code or any exception
        // returns the map as it stands, which is empty in the first two cases, so callers test for
        // emptiness to detect a failed read. A repeated name keeps the last path.
        Map<String, String> cloneFilesMap = new HashMap<String, String>();

        try {
            FileOperationsReaddirResult result = getWorkflow().getFileOperationService().readdir(path);
            if (result == null) {
                logger.debug("FileOperationsResult: [result is null]");
                return cloneFilesMap;
            } else if (FileOperationsErrorCode.NO_ERROR != result.getErrorCode()) {
                logger.debug("FileOperationsResult: " + result.getErrorCode());
                return cloneFilesMap;
            }

            List<FileAttr> files = result.getDirEntries();
            if (files != null) {
                for (FileAttr file : files) {
                    cloneFilesMap.put(file.getName(), file.getPath());
                    logDebug(this, getWorkflow().getId(), file.getName() + ", " + file.getPath());
                }
            }
        } catch (Exception ex) {
            // The exception is logged only at debug level and not rethrown, so the caller sees
            // just an empty or partial map.
            logger.debug(Log.backtrace(ex));
        }

        return (cloneFilesMap);
    }

    // Key: disk label, Value: file path on snapshot store.
    Map<String, String> getSnapshotDisks(SnapshotGlobalIdWrapper snapId) {
        // Labels are lowercased and stripped of whitespace, so "Hard disk 1" becomes "harddisk1".
        // Two labels that normalize to the same key keep the later disk.
        Map<String, String> snapDisksMap = new HashMap<String, String>();
        try {
            Collection<VirtualDisk> snapDisks = getWorkflow().getSnapshotInventory().getSnapshotDisks(snapId);
            if (CollectionUtils.isNotEmpty(snapDisks)) {
                for (VirtualDisk d : snapDisks) {
                    // Disk labels are case insensitive.
                    String diskLabel = d.label().toLowerCase().replaceAll("\\s", "");
                    snapDisksMap.put(diskLabel, d.displayPath());

                    logDebug(this, getWorkflow().getId(), diskLabel + ", " + d.displayPath());
                }
            }
        } catch (PelvemexException ex) {
            // Only PelvemexException is swallowed here, leaving an empty or partial map. Other
            // exceptions propagate to execImpl.
            logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
        }

        return (snapDisksMap);
    }

    /**
     * Returns the map of disks of the virtual machine.
     */
    Map<String, VirtualDisk> getTargetVmDisks(VirtualMachine vm) {
        // Uses the same label normalization as getSnapshotDisks, so target and snapshot labels can
        // be compared directly.
        Map<String, VirtualDisk> result = new HashMap<String, VirtualDisk>();
        Collection<VirtualDisk> vmDisks = vm.disks();
        for (VirtualDisk disk : vmDisks) {
            // Disk labels are case insensitive.
            result.put(disk.label().toLowerCase().replaceAll("\\s", ""), disk);
        }

        return (result);
    }

    /**
     * Remove the temporary directories, directories that contains the virtual machine before restore and
     * after the restore.
     */
    Collection<String> removeTempDirs(List<String> dirs) throws PelvemexThriftException, TException {
        // Returns the directories that could not be deleted. A directory reported as ERROR_NOENT
        // counts as deleted, so one that no longer exists is not a failure. A Thrift exception
        // stops the loop and skips the remaining directories.
        logDebug(this, getWorkflow().getId(), "Deleting dirs: " + dirs);
        List<String> failedDeletedDirs = new ArrayList<String>();

        for (String oldDir : dirs) {
            FileOperationsResult deleteDirResult = ServiceFactory.getFileOperationsService().recursiveDelete(oldDir);
            if (FileOperationsErrorCode.NO_ERROR == deleteDirResult.getErrorCode() ||
                    FileOperationsErrorCode.ERROR_NOENT == deleteDirResult.getErrorCode()) {
                logDebug(this, getWorkflow().getId(), "Deleted directory: " + oldDir);
            } else {
                failedDeletedDirs.add(oldDir);
                logDebug(this, getWorkflow().getId(), "Failed to delete directory: " + oldDir + ". ErrorCode: " +
                        deleteDirResult.getErrorCode());
            }
        }

        return (failedDeletedDirs);
    }

    /**
     * Delete the source and old destination temporary directories.
     * 
     * @throws PelvemexThriftException
     * @throws TException
     */
    Collection<String> removeSrcTempDirs(List<String> srcDirs, List<String> destOldDirs) throws PelvemexThriftException,
            TException {
        // Source directories are removed before the old destination directories. The combined list
        // holds source failures first.
        Collection<String> srcDirDiff = removeTempDirs(srcDirs);
        Collection<String> destOldDirDiff = removeTempDirs(destOldDirs);

        Collection<String> totalDiff = new ArrayList<String>();
        if (CollectionUtils.isNotEmpty(srcDirDiff)) {
            totalDiff.addAll(srcDirDiff);
        }
        if (CollectionUtils.isNotEmpty(destOldDirDiff)) {
            totalDiff.addAll(destOldDirDiff);
        }

        return (totalDiff);
    }

    /**
     * Returns null until execImpl has assigned the workflow.
     */
    public SyncVmWorkflow getWorkflow() {
        return (workflow);
    }

    /**
     * There is a maximum length of file names, {@value #FLR_DISK_NAME_LIMIT}. We will lop off the start of the file
     * name if it is too long.
     */
    String buildDestFileName(String destFileBaseName, String sourceFilename) {
        // Builds "<base>.<name>", where the name part is shortened if it is too long. Only the
        // descriptor destination in file-level restore uses this method.
        assert (destFileBaseName != null) : "destFileBaseName is null";
        assert (sourceFilename != null) : "sourceFilename is null";
        logger.debug("destFileBaseName: " + destFileBaseName + ", sourceFilename: " + sourceFilename);

        // Every loop pass removes this many leading characters. Because FLR_DISK_NAME_LIMIT is
        // larger than 35, the substring call always has enough characters.
        int FLR_PREFIX_SIZE = 35;
        String controlFilename = sourceFilename;
        // Each pass keeps the part of controlFilename after its first FLR_PREFIX_SIZE characters.
        // For example, a 100-character name becomes its last 65 characters, which is under the
        // limit, so the loop ends after one pass.
        while (controlFilename.length() >= FLR_DISK_NAME_LIMIT) {
            // Lop off the first size of chars to truncate the file anem so that its size does not exceed
            // the limit.
            controlFilename = controlFilename.substring(FLR_PREFIX_SIZE, controlFilename.length());
            logger.debug("filename is too long, truncate it to '" + controlFilename + "'");
        }
        assert (controlFilename != null) : "controlFilename is null";
        // The loop leaves fewer than FLR_DISK_NAME_LIMIT characters, so this bound of 128 always
        // holds once the loop ends.
        assert (controlFilename.length() <= 128) : "controlFilename size is " + controlFilename.length();

        // The limit applies only to the source name part. The base path, label and timestamp are
        // added on top of it.
        String destFile = destFileBaseName + "." + controlFilename;
        logger.debug("destFile: " + destFile);

        return (destFile);
    }
}
