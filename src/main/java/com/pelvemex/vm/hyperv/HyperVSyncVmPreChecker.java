/*
 * Adds Hyper-V checks to the shared sync VM pre-checks. For VM-type operations it checks that the
 * snapshot can be loaded and holds both a VM configuration file and at least one disk. It then
 * fetches each selected VM by uuid and rejects any with Hyper-V snapshots, differencing disks,
 * duplicate disk names, or RSVD shared disks on a VM that owns base extents. Disk validation is
 * only assertions, which run only when the JVM enables them.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.collector.SnapshotInventoryHelper;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SyncVmPreChecker;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs HyperV specific sync VM checks on the snapshot, the virtual disks and the virtual machines.
 */
public class HyperVSyncVmPreChecker extends SyncVmPreChecker {

    public HyperVSyncVmPreChecker(SyncVmParam param, boolean isSnapshotCrashConsistent) {
        super(param, isSnapshotCrashConsistent);
    }

    @Override
    public void validateSnapshotHypervisor() throws SyncVmException {
        // Snapshot contents are checked only for whole-VM operations; other operation types pass
        // without loading the snapshot.
        if (SyncVmParam.SyncVmOperationType.VM == param.getType()) {
            List<String> diskSnapshotFilePaths = new ArrayList<String>();
            SnapshotGlobalIdWrapper snapshotId = param.getSnapshotId();
            SnapshotAttributes snapAttr = null;
            try {
                snapAttr = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(snapshotId);
            } catch (Exception ex) {
                throw new SyncVmException("Failed to find snapshot.");
            }
            String snapshotConfigFilePath = SnapshotInventoryHelper.getHyperVConfigFile(snapAttr);
            if (snapshotConfigFilePath == null) {
                logAndThrowSyncVmException("Operation failed due to : Snapshot does not contain the VM configuration file ");
            }

            // Disk paths are taken from the snapshot's full list of file paths, and an empty
            // result is treated the same as null.
            List<String> snapshotDisks = HyperVVirtualMachine.getDisks(snapAttr.getFilePaths());
            if (snapshotDisks == null || snapshotDisks.isEmpty()) {
                logAndThrowSyncVmException("Operation failed due to : Snapshot does not contain disks.");
            }
        }
    }

    @Override
    public void validateVirtualDisksHypervisor() throws SyncVmException {
        for (VirtualDisk vd : super.vds) {
            assert vd != null : "vd is null";
            assert vd.files() != null : "vd.files() is null";
        }
    }

    @Override
    public void validateVirtualMachinesHypervisor() throws SyncVmException {
        for (VirtualMachine vm : super.vms) {
            // Checks run on the HyperVVirtualMachine obtained by uuid through
            // HyperVUtil.refreshVm, not on the VM object passed in.
            HyperVVirtualMachine hvm = HyperVUtil.refreshVm(vm.uuid());
            if (hvm == null) {
                logAndThrowSyncVmException("Failed to get VM " + vm.name() + " from cache, likely the VM is deleted");
            }

            if (hvm.hasSnapshots()) {
                logAndThrowSyncVmException("VM " + vm.name() + " has Hyper-V snapshots");
            }
            if (hvm.hasParentVHDs()) {
                logAndThrowSyncVmException("VM " + vm.name() + " has differencing disks");
            }
            if (hvm.hasDisksWithSameNames()) {
                logAndThrowSyncVmException("VM " + vm.name() + " has disks with the same name");
            }
            // RSVD shared disks are rejected only when the VM also owns base extents; either
            // condition alone passes.
            if (hvm.getSharedModeOfDisks().contains(SharedDiskMode.RSVD) && hvm.isOwnerOfBaseExtents()) {
                logAndThrowSyncVmException("VM " + vm.name() + " has shared disk(s)");
            }
        }
    }
}
