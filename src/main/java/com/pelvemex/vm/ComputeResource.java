package com.pelvemex.vm;

/**
 * Represents a node in the hypervisor hierarchy
 * e.g. VMWare ESXi hosts and VMWare Clusters.
 */
public interface ComputeResource
{
    String getId();
    String getName();
    String getPath();
    String getResourceType();
    String getParentId();
    String getParentType();
    String getVersion();
    String getHardwareModel();
    String getHardwareVendor();

    /**
     * Amount of memory provisioned to all VMs on this host, in MiB
     * @return memory, in MiB
     */
    Long getMemoryProvisionedMiB();

    /**
     * Amount of memory explicitly reserved for all VMs on this host, in MiB
     * @return memory, in MiB
     */
    Long getMemoryReservedMiB();

    /**
     * Sum of GHz of this host, in MHz.
     * 
     */
    Integer getCpuProvisionedMHz();
    Short getNumCpuCores();
    Short getNumLogicalProcessors();
    /**
     * True for a host outside any cluster.
     */
    boolean isStandAloneHost();

    /**
     * Get the average of the performance stats values for this compute resource.
     * At the moment, the performance stats being aggregated are cpu usage MHz, cpu usage percent,
     * memory usage MB, memory usage percent.
     */
    ComputeResourceStats performanceStats();

    /**
     * Get the current performance stats for this compute resource.
     * At the moment, the performance stats being aggregated are cpu usage MHz, cpu usage percent,
     * memory usage MB, memory usage percent.
     */
    ComputeResourceStats currentPerformanceStats();
}
