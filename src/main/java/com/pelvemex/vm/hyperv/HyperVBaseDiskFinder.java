package com.pelvemex.vm.hyperv;

import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.Iterator;
import java.util.Map;

/**
 * HyperV specific BaseDiskFinder
 */
public class HyperVBaseDiskFinder extends BaseDiskFinder {

	public HyperVBaseDiskFinder(LinkedCloneCallback callback) {
		super(callback);
	}

	/**
	 * Synchronized so callers on other threads never see the owner maps half cleaned. VMMs are
	 * tracked by hashCode, not by reference.
	 */
	public synchronized void clearHypervisorFiles(VirtualMachineManager vmm) {
		Map<String, PreferDiskOwner> fileOwners = getFileOwners();

		Map<String, PreferDiskOwner> fileMultipleOwners = getFileMultipleOwners();

		// Delete all entries in the (main) map that are owned by this VMM.
		Iterator<Map.Entry<String, PreferDiskOwner>> fileIter = fileOwners.entrySet().iterator();
		while (fileIter.hasNext()) {
			PreferDiskOwner fileOwner = fileIter.next().getValue();
			if (fileOwner.getOwnersVMMs().contains(vmm.hashCode())) {
				fileIter.remove();
			}
		}

		// Delete all entries in the (composite) map that are owned by this VMM.
		fileIter = fileMultipleOwners.entrySet().iterator();
		while (fileIter.hasNext()) {

			Map.Entry<String, PreferDiskOwner> fileOwner = fileIter.next();
			PreferDiskOwner owner = fileOwner.getValue();
			// This VMM is dropped from the entry. With no owners left the entry goes. With exactly
			// one left it moves to the main map. With two or more it stays here.
			if (owner.getOwnersVMMs().contains(vmm.hashCode())) {

				owner.getOwnersVMMs().remove(vmm.hashCode());

				if (owner.getOwnersVMMs().isEmpty()) {
					fileIter.remove();
				} else if (owner.getOwnersVMMs().size() == 1) {
					// Find the one remaining owner (VMM) and make it preferred in the main map.
					int vmmHash = 0;
					for (int hash : owner.getOwnersVMMs()) {
						vmmHash = hash;
					}
					for (VirtualMachineManager vmm1 : HypervisorMultiplexor.getInstance().allManagers()) {
						if (vmm1.hashCode() == vmmHash) {
							assert vmm1.allVirtualMachines() != null;
							for (VirtualMachine vm : vmm1.allVirtualMachines()) {
								assert vm.disks() != null;
								for (VirtualDisk vd : vm.disks()) {
									assert vd.files() != null;
									for (VirtualMachineFile file : vd.files()) {
										// Add the disk-owner entry for this file into the main map.
										if (fileOwner.getKey().equals(file.path())) {
											// Overwrites any main-map entry for this path. If no
											// file of the remaining VMM has this path, the entry
											// is still removed without being moved.
											fileOwners.put(fileOwner.getKey(),
													new PreferDiskOwner(vd, PreferMode.DIFF_DIRECTORY_ONE_OWNER));
										}
									}
								}
							}
						}
					}
					fileIter.remove();
				}
			}
		}
	}

}
