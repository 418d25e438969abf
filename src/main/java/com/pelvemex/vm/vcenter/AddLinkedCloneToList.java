/*
 * Records what linked-clone discovery reports about each virtual disk by writing straight into the
 * fields of a VmwareVirtualMachine.Disk. Base-extent files are added to or removed from the disk's
 * baseExtents_ collection, and the base disk goes into baseDisk_. Owner disks are flagged through
 * setOwnerOfBaseExtents.
 */
package com.pelvemex.vm.vcenter;

import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineFile;

import org.apache.log4j.Logger;

/**
 * Concrete callback when traversing files.
 */
public class AddLinkedCloneToList extends BaseDiskFinder.LinkedCloneCallback {
    private static final Logger logger = Logger.getLogger("vmManager");

    @Override
    public void markAsBaseExtent(VirtualDisk vd, VirtualMachineFile vmf) {
        // The cast throws ClassCastException for any VirtualDisk that is not a
        // VmwareVirtualMachine.Disk.
        final VmwareVirtualMachine.Disk d = (VmwareVirtualMachine.Disk) vd;
        // A disk with no owning VM logs "null" as the VM id instead of failing.
        final String vmId = vd.virtualMachine() != null ? vd.virtualMachine().uuid() : null;
        logger.debug("File " + vmf.path() + " is a base " + vmf.flags().toString() + " for virtual disk " + vmId + "/" + d
                .uuid());
        d.baseExtents_.add(vmf);
    }

    @Override
    public void baseDisk(VirtualDisk vd, VirtualDisk baseDisk) {
        final VmwareVirtualMachine.Disk d = (VmwareVirtualMachine.Disk) vd;
        d.baseDisk_ = baseDisk;
    }

    @Override
    public void removeAsBaseExtent(VirtualDisk vd, VirtualMachineFile vmf) {
        final VmwareVirtualMachine.Disk d = (VmwareVirtualMachine.Disk) vd;
        // The log line is written only when the file was in the collection, so removing an absent
        // file does nothing visible.
        if (d.baseExtents_.remove(vmf)) {
            final String vmId = vd.virtualMachine() != null ? vd.virtualMachine().uuid() : null;
            logger.debug("Removed file " + vmf.path() + " from base " + vmf.flags().toString() + " for virtual disk " + vmId + "/" + d
                    .uuid());
        }
    }

    @Override
    public void markAsOwnerOfBaseExtents(VirtualDisk owner) {
        logger.debug(owner.displayName() + " | " + owner.uuid() + " is an owner of one or more base extents.");
        owner.setOwnerOfBaseExtents(true);
    }
}
