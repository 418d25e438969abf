/*
 * Keeps the set of capability kinds a virtual machine supports, and isSupported answers by
 * membership in that set; the set starts empty, so every check is false until setSupportedTypes
 * replaces it.
 */
package com.pelvemex.vm;

import java.util.HashSet;
import java.util.Set;

/**
 * Virtual machine capability on applicable hypervisor.
 */
public class VirtualMachineCapability {
    public enum VirtualMachineCapabilityType {
        SNAPSHOT,
        REPLICATION,
        QOS,
        PIN,
        UNPIN,
        THIN,
        HIGH_FREQUENCY_SNAPSHOT,
    };

    private Set<VirtualMachineCapabilityType> supportedTypes = new HashSet<>();

    public Set<VirtualMachineCapabilityType> getSupportedTypes() {
        return supportedTypes;
    }

    /**
     * Stores the caller's set itself, so later changes to that set show up in isSupported.
     */
    public void setSupportedTypes(Set<VirtualMachineCapabilityType> supportedTypes) {
        this.supportedTypes = supportedTypes;
    }

    public boolean isSupported(VirtualMachineCapabilityType type) {
        return supportedTypes.contains(type);
    }

    @Override
    public String toString() {
        return "VirtualMachineCapability [supportedTypes=" + supportedTypes + "]";
    }
}
