/*
 * Runs the VMware-specific checks before a VM sync, rejecting the request through
 * logAndThrowSyncVmException when a check fails. The snapshot check requires the VMware snapshot
 * format and compares the VMware snapshot count from the .vmsd file with what the snapshot
 * expects. The disk check rejects swap targets and requires exactly two files per vDisk. The VM
 * check requires the VMware hypervisor type and, for snapshots that are not crash consistent, a
 * host/cluster among the named hypervisor manager's clone destinations. The snapshot and VM checks
 * share validateNoExternalDisk, which requires every .vmdk to sit under the directory of the .vmx
 * or .vmtx file.
 */
package com.pelvemex.vm.vcenter;

import com.google.common.collect.Lists;
import com.pelvemex.collector.SnapshotInventoryHelper;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.util.Log;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.SnapshotException;
import com.pelvemex.vm.SyncVmPreChecker;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VmwareSyncVmPreChecker extends SyncVmPreChecker {

    public VmwareSyncVmPreChecker(SyncVmParam param, boolean isSnapshotCrashConsistent) {
        super(param, isSnapshotCrashConsistent);
    }

    @Override
    public void validateSnapshotHypervisor() throws SyncVmException {
        // The format is checked before the file list is read, so a non-VMware snapshot is rejected
        // before its files are inspected.
        if (SnapshotFormat.VMWARE_SNAPSHOT != snapshot.getSnapshotFormatInfo().getSnapshotFormat()) {
            logAndThrowSyncVmException("Snapshot hypervisor type is incompatible with target VM.");
        }
        List<String> filePaths = snapshot.getFilePaths();

        int numVmwareSnapshots = 0;
        String configFilePath = SnapshotInventoryHelper.getVmwareVmsdFile(filePaths);
        // With no .vmsd file, the count stays 0 and the check passes only when no VMware snapshot
        // was taken.
        if (StringUtils.isBlank(configFilePath)) {
            if (snapshot.isVmwareSnapshotTaken()) {
                logAndThrowSyncVmException("Snapshot is missing a configuration file (.vmsd).");
            }
        } else {
            try {
                numVmwareSnapshots = parseSnapshotConfigFileForNumVmwareSnapshots(configFilePath, snapshot);
            } catch (SnapshotException e) {
                logger.debug("ParseSnapshotConfigFile " + configFilePath + " failed:" + Log.backtrace(e));
                logAndThrowSyncVmException("Snapshot configuration file \"" + configFilePath + "\" could not be read.");
            }
            String errorMessage = "Syncing to Snapshot of VM with VMware snapshot is not supported. Please remove all the VMware snapshots and retry.";
            // A snapshot taken as a VMware snapshot adds one entry of its own, so exactly one is
            // allowed. Otherwise none is allowed. For example, taken=true with a count of 2 is
            // rejected, and taken=false with a count of 1 is rejected.
            if (snapshot.isVmwareSnapshotTaken()) {
                if (numVmwareSnapshots != 1) {
                    logAndThrowSyncVmException(errorMessage);
                }
            } else if (numVmwareSnapshots != 0) {
                logAndThrowSyncVmException(errorMessage);
            }
        }

        // A null mislocated list means no fallback search for the config file, and isVm=false
        // makes any rejection name the snapshot rather than the VM.
        validateNoExternalDisk(filePaths, null, false);
    }

    @Override
    public void validateVirtualDisksHypervisor() throws SyncVmException {
        for (String targetDisk : targetDisks) {
            // The names are compared case-insensitively, so "SWAP" is rejected as well.
            if (targetDisk.equalsIgnoreCase("swap")) {
                logAndThrowSyncVmException("Refresh of swap vDisks is not supported.");
            }
        }

        for (final VirtualDisk vd : vds) {
            assert vd != null : "vd is null";
            assert vd.files() != null : "vd.files() is null";
            // A vDisk must have exactly two files: three or more is reported as too many, and zero
            // or one as missing.
            if (vd.files().size() > 2) {
                logAndThrowSyncVmException("VM " + (vd.virtualMachine() != null ? vd.virtualMachine().name() : "N/A")
                        + "'s vDisk " + vd.label() + " has more than 2 files.");
            } else if (vd.files().size() < 2) {
                logAndThrowSyncVmException("VM " + (vd.virtualMachine() != null ? vd.virtualMachine().name() : "N/A")
                        + "'s vDisk " + vd.label() + " has missing file(s).");
            }
        }
    }

    @Override
    public void validateVirtualMachinesHypervisor() throws SyncVmException {
        for (final VirtualMachine vm : vms) {
            // Mislocated files are tolerated only for the VM operation type.
            if (SyncVmParam.SyncVmOperationType.VM != param.getType() && CollectionUtils.isNotEmpty(vm.mislocatedFiles())) {
                logAndThrowSyncVmException("VM " + vm.name() + " has missing file(s).");
            }

            List<VirtualMachineFile> files = (List) vm.allVmFiles();
            Collection<VirtualMachineFile> mislocatedFiles = vm.mislocatedFiles();
            List<String> filePaths = Lists.newArrayList();
            List<String> mislocatedFilePaths = Lists.newArrayList();

            // The mislocated paths are collected so validateNoExternalDisk can find the config
            // file there when it is absent from the VM's main file list.
            if (CollectionUtils.isNotEmpty(files) || CollectionUtils.isNotEmpty(mislocatedFiles)) {
                for (final VirtualMachineFile file : files) {
                    filePaths.add(file.path());
                }
                for (final VirtualMachineFile mislocatedFile : mislocatedFiles) {
                    mislocatedFilePaths.add(mislocatedFile.path());
                }
                validateNoExternalDisk(filePaths, mislocatedFilePaths, true);
            }

            if (HypervisorType.VMWARE != vm.getHypervisorType()) {
                logAndThrowSyncVmException("VM " + vm.name() + " has an unsupported hypervisor type (" + vm.getHypervisorType() + ").");
            }

            // Only snapshots that are not crash consistent need a named hypervisor manager and a
            // matching clone destination.
            if (!isSnapshotCrashConsistent) {
                if (StringUtils.isBlank(param.getvCenterName())) {
                    logAndThrowSyncVmException("The hypervisor manager of VM " + vm.name() + " must be specified.");
                    continue;
                }

                // Check that the selected host/cluster is among the hypervisor manager's clone destinations.
                boolean cloneDestFound = false;
                List<CloneDest> cloneDests = HypervisorMultiplexor.getInstance().getCloneDestinations(param.getvCenterName());
                if (CollectionUtils.isNotEmpty(cloneDests)) {
                    for (CloneDest cd : cloneDests) {
                        // A null or empty destination list leaves cloneDestFound false, so the
                        // request is rejected.
                        if (cd.getId().equalsIgnoreCase(param.getHostClusterMorefValue())) {
                            cloneDestFound = true;
                            break;
                        }
                    }
                }
                if (!cloneDestFound) {
                    logger.debug("Hypervisor manager and resources mismatch - [vCenter:" + param.getvCenterName() + "][datastore:" + param.getDatastoreName() +
                            "][host/cluster MOR:" + param.getHostClusterMorefValue() + "]");
                    logAndThrowSyncVmException("The selected hypervisor manager " + param.getvCenterName() + " and resources do not match. " +
                            "Please make sure they are correct and retry.");
                }
            }
        }

        // File restore inspects only the first VM and needs at least one disk whose label contains
        // "scsi" in any letter case, for example "SCSI controller 0".
        if (SyncVmParam.SyncVmOperationType.FILE_RESTORE == param.getType()) {
            assert !vms.isEmpty() : "vms is emtpy";
            final VirtualMachine vm = vms.get(0);
            if (vm.disks() == null || vm.disks().isEmpty()) {
                logAndThrowSyncVmException("VM " + vm.name() + " has no disks.");
            }

            boolean gotOneScsiDisk = false;
            for (VirtualDisk disk : vm.disks()) {
                if (disk.label() != null && disk.label().toLowerCase().contains("scsi")) {
                    gotOneScsiDisk = true;
                }
            }
            if (!gotOneScsiDisk) {
                logAndThrowSyncVmException("VM " + vm.name() + " must have at least one SCSI disk.");
            }
        }
    }

    /**
     * Derives the base directory from a .vmx or .vmtx path, keeping the trailing separator. With
     * '/' as the separator, "/ds/vm1/vm1.vmx" gives "/ds/vm1/". If several config files match, the
     * last one wins. Mislocated paths are searched only when filePaths yields none. Each .vmdk in
     * filePaths must then start with the base, so "/ds/other/d.vmdk" is rejected as a linked clone
     * or external disk. An empty or null filePaths skips every check.
     */
    private void validateNoExternalDisk(List<String> filePaths, List<String> mislocatedFilePaths, boolean isVm) throws SyncVmException {
        if (CollectionUtils.isNotEmpty(filePaths)) {
            String basePath = null;
            for (String filePath : filePaths) {
                if (filePath.endsWith(".vmx") || filePath.endsWith(".vmtx")) {
                    int index = filePath.lastIndexOf(File.separatorChar);
                    if (index == -1) {
                        logAndThrowSyncVmException("Base path for file \"" + filePath + "\" cannot be found.");
                    }
                    basePath = filePath.substring(0, index + 1);
                }
            }
            if (StringUtils.isBlank(basePath)) {
                if (CollectionUtils.isNotEmpty(mislocatedFilePaths)) {
                    for (String filePath : mislocatedFilePaths) {
                        if (filePath.endsWith(".vmx") || filePath.endsWith(".vmtx")) {
                            int index = filePath.lastIndexOf(File.separatorChar);
                            if (index == -1) {
                                logAndThrowSyncVmException("Base path for file \"" + filePath + "\" cannot be found.");
                            }
                            basePath = filePath.substring(0, index + 1);
                        }
                    }
                }
            }

            // The .vmdk files in mislocatedFilePaths are not checked against the base, only the
            // main list.
            if (StringUtils.isNotBlank(basePath)) {
                for (String filePath : filePaths) {
                    if (StringUtils.isNotBlank(filePath) && filePath.endsWith(".vmdk")) {
                        if (!filePath.startsWith(basePath)) {
                            if (isVm) {
                                logAndThrowSyncVmException("VM is a linked clone or contains one or more external vDisks. " +
                                        "If external disk is present, remove it and retry.");
                            } else {
                                logAndThrowSyncVmException("Snapshot is from a linked clone or contains one or more external vDisks. " +
                                        "If external disk is present, remove it and retry.");
                            }
                        }
                    }
                }
            } else {
                // This is reached only when filePaths is non-empty and neither list has a config
                // file.
                logAndThrowSyncVmException("A *.vmx or *.vmtx configuration file is missing.");
            }
        }
    }

    /**
     * Delegates to SnapshotInventoryHelper. Any SnapshotException reaches the caller, which
     * validateSnapshotHypervisor turns into a read failure.
     */
    public int parseSnapshotConfigFileForNumVmwareSnapshots(String filePath, SnapshotAttributes snapshot) throws SnapshotException {
        return SnapshotInventoryHelper.parseSnapshotConfigFileForNumVmwareSnapshots(filePath, snapshot);
    }
}
