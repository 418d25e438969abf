package com.pelvemex.vm.hyperv;

import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VmFileFlags;

/**
 * Maps each Hyper-V file type to its default set of file flags.
 */
public class HyperVVmFileFlags extends VmFileFlags {

    public HyperVVmFileFlags(VmFileFlags.Type type) {
        setType(type);
        setFlags();
    }

    private void setFlags() {
        // Every Hyper-V file of a VM is snapshotted and replicated. Disks are also tracked for
        // performance and working set; differencing disks (.avhdx) are hypervisor snapshots.
        setFlag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
        setFlag(VirtualMachineFileFlags.FLAG_REPLICATE);
        if (getType() == HyperVVirtualMachineFile.BaseDiskFile) {
            setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
            setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
            setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
        } else if (getType() == HyperVVirtualMachineFile.SnapshotDiskFile) {
            setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
            setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
            setFlag(VirtualMachineFileFlags.FLAG_HYPERVISOR_SNAPSHOT);
        } else if (getType() == HyperVVirtualMachineFile.ConfigFile) {
            setFlag(VirtualMachineFileFlags.FLAG_MASTERCONFIG);
        }
    }
}
