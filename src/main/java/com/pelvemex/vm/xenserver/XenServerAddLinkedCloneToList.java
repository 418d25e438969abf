/*
 * Applies linked-clone findings from BaseDiskFinder to XenServer disks: it adds or removes base
 * extent files in a disk's base-extent collection, sets a disk's base disk, and marks disks that
 * own base extents. Every method except markAsOwnerOfBaseExtents casts the VirtualDisk to
 * XenServerVirtualDisk, so any other disk type throws ClassCastException.
 */
package com.pelvemex.vm.xenserver;

import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.xenserver.model.XenServerVirtualDisk;

import org.apache.log4j.Logger;

public class XenServerAddLinkedCloneToList extends BaseDiskFinder.LinkedCloneCallback  {
    private static final Logger logger = XenServerConstants.getLogger();

    @Override
    public void markAsBaseExtent(VirtualDisk d, VirtualMachineFile f) {
        XenServerVirtualDisk disk = (XenServerVirtualDisk) d;
        String vmId = null;
        // A disk with no virtual machine is still handled; the log line then shows null in place
        // of the VM uuid.
        if (d.virtualMachine() != null) {
            vmId = d.virtualMachine().uuid();
        }
        logger.debug("File " + f.path() + " is a base " + f.flags().toString() + " for virtual disk " + vmId + "/" + d.uuid());
        disk.getBaseExtents().add(f);
    }

    @Override
    public void baseDisk(VirtualDisk d, VirtualDisk baseDisk) {
        XenServerVirtualDisk disk = (XenServerVirtualDisk) d;
        disk.setBaseDisk(baseDisk);
    }

    @Override
    public void removeAsBaseExtent(VirtualDisk d, VirtualMachineFile f) {
        XenServerVirtualDisk disk = (XenServerVirtualDisk) d;
        String vmId = null;
        if (d.virtualMachine() != null) {
            vmId = d.virtualMachine().uuid();
        }
        logger.debug("Remove file " + f.path() + " as base " + f.flags().toString() + " for virtual disk " + vmId + "/" + d.uuid());
        disk.getBaseExtents().remove(f);

    }

    @Override
    public void markAsOwnerOfBaseExtents(VirtualDisk owner) {
        logger.debug(owner.displayName() + " | " + owner.uuid() + " is an owner of one or more base extents.");
        owner.setOwnerOfBaseExtents(true);
    }
}
