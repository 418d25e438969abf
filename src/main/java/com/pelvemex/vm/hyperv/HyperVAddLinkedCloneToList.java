/*
 * Records BaseDiskFinder's linked-clone results on Hyper-V disks: base extent files are added to
 * or removed from the disk's baseExtents, the base disk is stored on the disk, and owners are
 * flagged. Each disk argument is cast to HyperVVirtualDisk, so a disk of any other type raises
 * ClassCastException.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineFile;

import org.apache.log4j.Logger;

/**
 * Adds HyperV Linked clones to a list
 */
public class HyperVAddLinkedCloneToList extends BaseDiskFinder.LinkedCloneCallback {
	private static final Logger logger = Logger.getLogger("hyperv");

	@Override
	public void markAsBaseExtent(VirtualDisk d, VirtualMachineFile f) {
		HyperVVirtualDisk disk = (HyperVVirtualDisk) d;
		// Left null when the disk has no virtual machine, so the debug line still prints.
		String vmId = null;
		if (d.virtualMachine() != null) {
			vmId = d.virtualMachine().uuid();
		}
		logger.debug("File " + f.path() + " is a base " + f.flags().toString() + " for virtual disk " + vmId + "/" + d.uuid());
		disk.baseExtents.add(f);
	}

	@Override
	public void baseDisk(VirtualDisk d, VirtualDisk baseDisk) {
		HyperVVirtualDisk disk = (HyperVVirtualDisk) d;
		disk.baseDisk = baseDisk;
	}

	@Override
	public void removeAsBaseExtent(VirtualDisk d, VirtualMachineFile f) {
		HyperVVirtualDisk disk = (HyperVVirtualDisk) d;
		String vmId = null;
		if (d.virtualMachine() != null) {
			vmId = d.virtualMachine().uuid();
		}
		logger.debug("Remove file " + f.path() + " as base " + f.flags().toString() + " for virtual disk " + vmId + "/" + d.uuid());
		disk.baseExtents.remove(f);
	}

	@Override
	public void markAsOwnerOfBaseExtents(VirtualDisk owner) {
		logger.debug(owner.displayName() + " | " + owner.uuid() + " is an owner of one or more base extents.");
		owner.setOwnerOfBaseExtents(true);
	}
}
