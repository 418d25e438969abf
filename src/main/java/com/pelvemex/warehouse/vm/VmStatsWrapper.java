/*
 * Reads four figures from a VirtualMachineStat once, at construction, and keeps a reference to the
 * stat as well. Later changes to the stat are not reflected in the stored doubles.
 */
package com.pelvemex.warehouse.vm;

import com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat;

/**
 * A wrapper of VirtualMachineStat holding its IOPS, throughput, latency and live space usage as plain values
 */
public class VmStatsWrapper {
    private VirtualMachineStat vms;
    private double iops;
    private double throughput;
    private double latency;
    private double usage;

    public VmStatsWrapper(VirtualMachineStat vms) {
        this.vms = vms;
        // A null vms throws NullPointerException here. If the IOPS value is fractional, longValue
        // drops the fraction before it is widened to double, so 12.7 becomes 12.0.
        iops = vms.getOperationsTotalIops().longValue();
        throughput = vms.getThroughputTotalMBps();
        latency = vms.getLatencyTotalMs();
        // A missing live usage becomes 0.0 instead of failing.
        usage = (vms.getSpaceUsedLiveGiB() == null) ? 0.0 : vms.getSpaceUsedLiveGiB().doubleValue();
    }

    /*
     * Getters
     */
    public VirtualMachineStat getVms() {
        return vms;
    }

    public double getIops() {
        return iops;
    }

    public double getThroughput() {
        return throughput;
    }

    public double getLatency() {
        return latency;
    }

    public double getUsage() {
        return usage;
    }
}
