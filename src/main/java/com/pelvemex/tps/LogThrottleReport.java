/*
 * A bean that LogThrottleReportGenerator.compactReport fills and serializes as the compact report.
 * It holds the report type, the sizes of LogThrottler's last-published interval and timestamp
 * maps, and one VmLogThrottler per vCenter manager with its hostname and message-throttler map
 * size.
 */
package com.pelvemex.tps;

import java.util.List;

public class LogThrottleReport {
    ReportType type;

    int lastPublishedIntervalMapSize;

    int lastPublishedTimestampMapSize;

    List<LogThrottleReportGenerator.VmLogThrottler> vmThrottler;

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public int getLastPublishedIntervalMapSize() {
        return lastPublishedIntervalMapSize;
    }

    public void setLastPublishedIntervalMapSize(int lastPublishedIntervalMapSize) {
        this.lastPublishedIntervalMapSize = lastPublishedIntervalMapSize;
    }

    public int getLastPublishedTimestampMapSize() {
        return lastPublishedTimestampMapSize;
    }

    public void setLastPublishedTimestampMapSize(int lastPublishedTimestampMapSize) {
        this.lastPublishedTimestampMapSize = lastPublishedTimestampMapSize;
    }

    public List<LogThrottleReportGenerator.VmLogThrottler> getVmThrottler() {
        return vmThrottler;
    }

    /**
     * The list is stored as passed in, so later changes to it show up in the serialized report.
     */
    public void setVmThrottler(List<LogThrottleReportGenerator.VmLogThrottler> vmThrottler) {
        this.vmThrottler = vmThrottler;
    }

}
