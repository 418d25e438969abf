package com.pelvemex.vm;

import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;

import java.util.Map;

/**
 * Detects VMs whose UUID is already used by another VM and logs a warning.
 */
public class GlobalDuplicateUuidDetector {

	private static GlobalDuplicateUuidDetector detector;

	private GlobalDuplicateUuidDetector()
	{
		
	}

	public static  GlobalDuplicateUuidDetector getInstance()
	{
		if(detector==null)
			detector =  new GlobalDuplicateUuidDetector();
		return detector;
	}
	
	/**
	 * A duplicate here means another manager already holds a VM with this uuid that is not
	 * displayed as synthetic. A match in the same manager still returns true.
	 */
	public boolean vmUnique(VirtualMachine vm, VirtualMachineManager manager) {
		VirtualMachine existingVmInOtherManager = getVmInOtherManager(vm.uuid(), manager);
		if (existingVmInOtherManager != null && !existingVmInOtherManager.syntheticType().displayAsSynthetic()) {
			warnIfNeeded(vm, existingVmInOtherManager);
			return false;
		}
		return true;
	}
	
	/**
	 * Assumes both vms to be vms in the same manager
	 */
	public boolean vmUniqueInNewList(VirtualMachine vm, Map<String,VirtualMachine> newVms)
	{
		VirtualMachine existingVm = newVms.get(vm.uuid());
		if (existingVm != null) {
			warnIfNeeded(vm, existingVm);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the VM from a different manager if it already exists else null. 
	 */
	private VirtualMachine getVmInOtherManager( String uuid, VirtualMachineManager manager) {
		VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid);
		// This is a reference comparison, so only a different manager instance counts as "other".
		if (vm != null && vm.manager() != manager) {
			return vm;
		}
		return null;
	}

	private void warnIfNeeded(VirtualMachine vm, VirtualMachine existingVm) {
		// The names stay null when a VM has no manager, and are passed to the log as null.
		String vmManagerName = null;
		if (vm.manager() != null) {
			vmManagerName = vm.manager().displayName();
		}
		String existingVmManagerName = null;
		if (existingVm.manager() != null) {
			existingVmManagerName = existingVm.manager().displayName();
		}
		// Equal Pelvemex UUIDs mean the same VM was seen twice. Different ones mean two VMs share a
		// uuid. Each of the four cases goes through LogThrottler.logDaily.
		if (vm.getPelvemexUuid().equals(existingVm.getPelvemexUuid())) {
			if (vm.manager() == existingVm.manager()) {
				LogThrottler.logDaily(Log.Message.VMM_SAME_VM_FOUND_IN_SAME_VMM, vm.name(), vmManagerName, vm.uuid());
			} else {
				LogThrottler.logDaily(Log.Message.VMM_SAME_VM_IN_DIF_VMM, vm.name(), vmManagerName, vm.uuid(), existingVm.name(),
						existingVmManagerName);
			}
		} else {
			if (vm.manager() == existingVm.manager()) {
				LogThrottler.logDaily(Log.Message.VMM_DUP_UUID_SAME_VMM, vm.name(), vmManagerName, vm.uuid(), existingVm.name());
			} else {
				LogThrottler.logDaily(Log.Message.VMM_DUP_UUID_IN_DIF_VMM, vm.name(), vmManagerName, vm.uuid(), existingVm.name(),
						existingVmManagerName);
			}
		}
	}
}
