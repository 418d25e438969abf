/*
 * Sets the default VirtualMachineFileFlags for a RHEV VM file from its type. Base and snapshot
 * disk files get the performance, provisioned-size, working-set, snapshot and replicate flags,
 * snapshot disks also the hypervisor-snapshot flag; config files get snapshot, replicate and
 * master-config; disk metadata files get snapshot and replicate; any other type gets none. The
 * copy constructor takes type and flags from another instance, notPrimaryOwner keeps the snapshot
 * flag across the base reset, and toString renders the object as JSON with Gson.
 */
package com.pelvemex.vm.rhev;

import com.google.gson.Gson;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VmFileFlags;

public class RhevVmFileFlags extends VmFileFlags {

    public RhevVmFileFlags(Type type) {
        setType(type);
        // The type must be set first, because setFlags picks the flags by getType().
        setFlags();
    }

    public RhevVmFileFlags(RhevVmFileFlags other) {
        setType(other.getType());
        copy(other);
    }

    private void setFlags() {
        if (getType() == RhevVirtualMachineFile.BaseDiskFile) {
            setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
            setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
            setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
            setFlag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
            setFlag(VirtualMachineFileFlags.FLAG_REPLICATE);
        } else if (getType() == RhevVirtualMachineFile.SnapshotDiskFile) {
            setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
            setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
            setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
            setFlag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
            setFlag(VirtualMachineFileFlags.FLAG_REPLICATE);
            setFlag(VirtualMachineFileFlags.FLAG_HYPERVISOR_SNAPSHOT);
        } else if (getType() == RhevVirtualMachineFile.ConfigFile) {
            setFlag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
            setFlag(VirtualMachineFileFlags.FLAG_REPLICATE);
            setFlag(VirtualMachineFileFlags.FLAG_MASTERCONFIG);
        } else if (getType() == RhevVirtualMachineFile.DiskMetadataFile) {
            setFlag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
            setFlag(VirtualMachineFileFlags.FLAG_REPLICATE);
        }
    }

    @Override
    public void notPrimaryOwner() {
        // Keep the snapshot flag even when this file is not primarily owned.
        boolean snapshotFlag = flag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
        // The flag is read before this call and set again after it only if it was set before.
        super.notPrimaryOwner();
        if (snapshotFlag) {
            setFlag(VirtualMachineFileFlags.FLAG_SNAPSHOT);
        }
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
