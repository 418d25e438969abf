/*
 * Holds the set of capability types a virtual machine supports, with a Gson-based toString;
 * ShimAdapter converts it to and from VirtualMachineCapability.
 */
package com.pelvemex.vm.shim;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

public class ShimVirtualMachineCapability {
	public static enum ShimVirtualMachineCapabilityType {
		SNAPSHOT,
		REPLICATION,
		SYNCREPL,
		QOS,
		PIN,
		UNPIN,
		THIN,
		HIGH_FREQUENCY_SNAPSHOT
	}
	
    private Set<ShimVirtualMachineCapabilityType> supportedTypes = new HashSet<ShimVirtualMachineCapabilityType>();

    /**
     * @return the supportedTypes
     */
    public Set<ShimVirtualMachineCapabilityType> getSupportedTypes() {
        return supportedTypes;
    }

    /**
     * @param supportedTypes the supportedTypes to set
     */
    public void setSupportedTypes(final Set<ShimVirtualMachineCapabilityType> supportedTypes) {
        // Stores the given set itself rather than a copy, so later changes by the caller show up
        // here; a null set makes isSupported throw.
        this.supportedTypes = supportedTypes;
    }
    
    public boolean isSupported(ShimVirtualMachineCapabilityType type) {
    	return supportedTypes.contains(type);
    }

	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
