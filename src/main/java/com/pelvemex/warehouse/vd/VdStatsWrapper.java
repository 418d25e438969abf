/*
 * Wraps one disk's CommonStat and copies IOPS, throughput, latency and live used space into plain
 * doubles at construction, so the getters return those copied values.
 */
package com.pelvemex.warehouse.vd;

import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;

public class VdStatsWrapper {

    private CommonStat vds;
    private double iops;
    private double throughput;
    private double latency;
    private double usage;

    public VdStatsWrapper(CommonStat vds) {
        this.vds = vds;
        // vds must be non-null; IOPS passes through longValue first, so a rate of 12.7 is stored
        // as 12.0.
        iops = vds.getOperationsTotalIops().longValue();
        throughput = vds.getThroughputTotalMBps();
        latency = vds.getLatencyTotalMs();
        // A missing live-space value is stored as 0.0.
        usage = vds.getSpaceUsedLiveGiB() == null ? 0.0 : vds.getSpaceUsedLiveGiB().doubleValue();
    }

    /**
     * Gets the vd.
     *
     * @return the vd
     */
    public CommonStat getVds() {
        return vds;
    }

    /**
     * @return the iops
     */
    public double getIops() {
        return iops;
    }

    /**
     * @return the throughput
     */
    public double getThroughput() {
        return throughput;
    }

    /**
     * @return the latency
     */
    public double getLatency() {
        return latency;
    }

    /**
     * @return the usage
     */
    public double getUsage() {
        return usage;
    }
}
