package com.pelvemex.vm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A mapping from file path to VM and file properties. Both VC and Hyper-V
 * have similar logic in determining a "primary" virtual disk filename owner,
 * when processing multiple disks in multiple VMs, and at times we want to
 * avoid counting files multiple times, so we need to avoid passing back
 * this information to the rest of the stats processing logic
 */
public class FileOwnerMap {

	/**
	 * Consulted only when a path already has an owner and existingOwnerWins is false. Returning
	 * true hands the path to vmNew.
	 */
	public interface Comparator {
		/**
		 * Called when a file has multiple owners for primary owner Java flags
		 * @param vmNew new VM to be compared
		 * @param vmExisting existing owner VM
		 * @param file file to be compared
		 * @return true if new VM should replace existing owner
		 */
		boolean newVmPreferredOwner(VirtualMachine vmNew,
				VirtualMachine vmExisting, VirtualMachineFile file);
	}
	
	/**
	 * Internal class for a virtual disk to owner.
	 */
	private static class FileOwner {
		private VirtualMachine vm;
		private VirtualMachineFile file;
		
		public FileOwner(VirtualMachine v, VirtualMachineFile f) {
			vm = v;
			file = f;
		}
		public VirtualMachine getVm() {
			return vm;
		}
		public VirtualMachineFile getFile() {
			return file;
		}
	}

	private Map<String, FileOwner> fileOwners = new HashMap<String, FileOwner>();
	private static final Logger logger = Logger.getLogger("vcentercache");	
	private Comparator comparator;
	
	public FileOwnerMap(Comparator c) {
		comparator = c;
	}
	
	/**
	 * Create the map by iterating through VM files on each virtual disk on each VM in the list.
	 * @param vms
	 */
	public synchronized void createMapUpdateVms(Collection<VirtualMachine> vms) {
		// A fresh map is built instead of clearing the old one, so no owner from an earlier pass
		// carries over.
		fileOwners = new HashMap<String, FileOwner>();
		visitDisks(vms);
	}
	
	/**
	 * Adds the specified VM to the map.
	 * @param vm the VM to add
	 */
	public synchronized void updateNewVm(VirtualMachine vm) {
		for (VirtualDisk d : vm.disks()) {
			for (VirtualMachineFile f : d.files()) {
				// Passing true keeps every owner already recorded. This VM's file is flagged not
				// primary for any path that is already mapped.
				registerFile(vm, f, true);
			}
		}
	}

	/**
	 * Records the owner of a file; files that lose ownership are flagged as not primary owner.
	 */
	protected void registerFile(VirtualMachine v, VirtualMachineFile f,
			boolean existingOwnerWins) {
		FileOwner owner = fileOwners.get(f.path());
		if (owner == null) {
			fileOwners.put(f.path(), new FileOwner(v, f));
		} else if (!existingOwnerWins
				&& comparator.newVmPreferredOwner(v, owner.getVm(), f)) {
			fileOwners.put(f.path(), new FileOwner(v, f));
			// The displaced file loses primary status, so each path is counted under exactly one
			// owner.
			owner.getFile().flags().notPrimaryOwner();
		} else {
			f.flags().notPrimaryOwner();
		}
	}

	protected void visitDisks(Collection<VirtualMachine> vms) {
		for (VirtualMachine m : vms) {
			for (VirtualDisk d : m.disks()) {
				for (VirtualMachineFile f : d.files()) {
					registerFile(m, f, false);
				}
			}
		}
	}

}
