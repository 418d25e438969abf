/*
 * Shared string constants for describing a RHEV VM: property names for description, type, OS,
 * memory, NICs, cluster, CPU layout and emulated machine.
 */
package com.pelvemex.job.rhev;

public interface RhevConstants {
    // VMM VM strings
    public static final String VM_DESCRIPTION = "description";
    /**
     * A template name value rather than a property key, unlike most entries here.
     */
    public static final String VM_TEMPLATE_NAME = "Blank";
    public static final String VM_TYPE = "VmType";
    /**
     * Possible values for the VM_TYPE key, not keys themselves.
     */
    public static final String VM_TYPE_SERVER = "server";
    public static final String VM_TYPE_DESKTOP = "desktop";
    public static final String VM_OS_TYPE = "os_type";
    public static final String VM_MEMORY = "Memory";
    public static final String VM_NICS_PROFILE = "Profile";
    public static final String VM_NICS_LINKED = "Linked";
    public static final String VM_NICS_INTERFACE = "Interface";
    public static final String VM_CLUSTER_ID = "cluster_id";
    public static final String VM_CPU_SOCKET = "CpuPerSocket";
    public static final String VM_CPU_CORE_PER_SOCKET = "CpuCorePerSocket";
    public static final String VM_CPU_THREAD_PER_SOCKET = "CpuThreadPerSocket";
    public static final String VM_CPU_COUNT = "CpuCount";
    public static final String VM_MEMORY_MAX_MB = "MaxMemorySizeMb";
    public static final String VM_MEMORY_MIN_MB = "MinAllocatedMem";
    public static final String VM_CUSTOME_EMULATE_MACHINE = "CustomEmulatedMachine";
}
