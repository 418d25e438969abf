/*
 * Mutable holder for one compute resource's CPU usage, in MHz and percent, and memory usage, in MB
 * and percent. Every field starts at zero, so a value that was never set reads as 0 rather than
 * failing. Memory in MB is a double, while the other values are whole numbers.
 */
package com.pelvemex.vm;

public class ComputeResourceStats {
    private long cpuUsageMhz = 0;
    private long cpuUsagePercent = 0;
    private double memoryUsageMB = 0;
    private int memoryUsagePercent = 0;

    public long getCpuUsageMhz() {
        return cpuUsageMhz;
    }

    public void setCpuUsageMhz(long cpuUsageMhz) {
        this.cpuUsageMhz = cpuUsageMhz;
    }

    public long getCpuUsagePercent() {
        return cpuUsagePercent;
    }

    public void setCpuUsagePercent(long cpuUsagePercent) {
        this.cpuUsagePercent = cpuUsagePercent;
    }

    public double getMemoryUsageMB() {
        return memoryUsageMB;
    }

    public void setMemoryUsageMB(double memoryUsageMB) {
        this.memoryUsageMB = memoryUsageMB;
    }

    public int getMemoryUsagePercent() {
        return memoryUsagePercent;
    }

    public void setMemoryUsagePercent(int memoryUsagePercent) {
        this.memoryUsagePercent = memoryUsagePercent;
    }

    public String toString() {
        return "[ComputeResourceStat] CPU Usage Mhz: " + cpuUsageMhz + ", " +
                "CPU Usage Percent: " + cpuUsagePercent + ", " +
                "Memory Usage MB: " + memoryUsageMB + ", " +
                "Memory Usage Percent: " + memoryUsagePercent;
    }
}
