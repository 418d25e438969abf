package com.pelvemex.vm.hyperv.performance;

import com.pelvemex.api.rest.util.Util;

import org.apache.commons.lang.StringUtils;

/**
 * DTO (Data Transfer Object) class for HyperV VM Compute stats
 */
public class HyperVVMComputeStats
{
    private String vmUuid;
    private long memoryAssigned;
    private long memoryDemand;
    private int cpuUsage;
    private int vcpuMaximumUsage;
    private int vcpuCount;
    private int cpuUsage1000thPct;
    private long cpuUsageMhz;

    public HyperVVMComputeStats()
    {
    }

    public String getUuidKey()
    {
        // Upper-cased so UUID keys match regardless of the case the host reports; a null vmUuid
        // gives null.
        return StringUtils.upperCase(vmUuid);
    }

    public long getMemoryConsumedMiB()
    {
        // The floating divisor makes this round rather than truncate, e.g. 1,572,864 bytes is 1.5
        // MiB and gives 2.
        return Math.round(memoryDemand / (1024. * 1024));
    }

    public void calculateCpuUsageStats(int totalMhzOnHost, int logicalCpuCount)
    {
        // The CpuUsage is a percentage of the total frequency on the host.
        // Convert it back to mhz by normalizing with the total frequency on the host.
        cpuUsageMhz = Math.round((double)totalMhzOnHost * cpuUsage / 100.0);

        // Convert CPU usage into 1/1000%. MaximumUsage is the percent of the
        // logical cpus on the host that this VM may use, where 0 means no limit.
        // The share of the host available to the VM is
        // vcpuCount / logicalCpuCount * MaximumUsage.
        if (vcpuMaximumUsage != 0) {
            // Example: 2 vCPUs on 8 logical CPUs with MaximumUsage 100 gives 25% of the host.
            double maxAllocatedPct = (double)vcpuCount / logicalCpuCount * vcpuMaximumUsage;
            // Continuing the example, a cpuUsage of 10 gives 10 / 25 * 100 * 1000 = 40,000, which
            // is 40% of the VM's share.
            cpuUsage1000thPct = (int)Math.round(cpuUsage / maxAllocatedPct * 100 * 1000);
        } else {
            // With no limit set, the VM may use its full vCPU share of the host.
            double maxAllocatedPct = (double)vcpuCount / logicalCpuCount * 100;
            cpuUsage1000thPct = (int)Math.round(cpuUsage / maxAllocatedPct * 100 * 1000);
        }
    }

    public int getMemoryUsage1000thPct()
    {
        // 1000.0 keeps the math in double, so the long product cannot overflow and is not
        // truncated. For example, 2,048 demanded of 4,096 assigned gives 50,000.
        return (int)Math.round(100 * 1000.0 * memoryDemand / memoryAssigned);
    }

    public String getVmUuid()
    {
        return vmUuid;
    }

    public void setVmUuid(String vmUuid)
    {
        this.vmUuid = vmUuid;
    }

    public long getMemoryAssigned()
    {
        return memoryAssigned;
    }

    public void setMemoryAssigned(long memoryAssigned)
    {
        this.memoryAssigned = memoryAssigned;
    }

    public long getMemoryDemand()
    {
        return memoryDemand;
    }

    public void setMemoryDemand(long memoryDemand)
    {
        this.memoryDemand = memoryDemand;
    }

    public int getCpuUsage()
    {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage)
    {
        this.cpuUsage = cpuUsage;
    }

    public int getVcpuMaximumUsage()
    {
        return vcpuMaximumUsage;
    }

    public void setVcpuMaximumUsage(int vcpuMaximumUsage)
    {
        this.vcpuMaximumUsage = vcpuMaximumUsage;
    }

    public int getVcpuCount()
    {
        return vcpuCount;
    }

    public void setVcpuCount(int vcpuCount)
    {
        this.vcpuCount = vcpuCount;
    }

    public long getCpuUsageMhz()
    {
        return cpuUsageMhz;
    }

    public int getCpuUsage1000thPct()
    {
        return cpuUsage1000thPct;
    }

    @Override
    public String toString()
    {
        return Util.toString(this);
    }
}
