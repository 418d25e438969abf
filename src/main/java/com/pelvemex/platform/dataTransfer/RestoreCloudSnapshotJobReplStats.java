/*
 * Holds one sample of restore-transfer counters together with figures derived from it. A caller
 * builds a sample from the current time and counters, then calls calculate with the previous
 * sample and the transfer total. That fills in logical and physical throughput, seconds remaining
 * and percent completed. Gson turns a sample to JSON and back, and toString returns that JSON.
 */
package com.pelvemex.platform.dataTransfer;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.util.Util;

/**
 * Local Restore Cloud Snapshot transfer stats.
 *
 */
@XStreamAlias("RestoreCloudSnapshotJobReplStats")
public class RestoreCloudSnapshotJobReplStats
{
    /**
     * The fields are package-private; Gson reads and writes them directly, including the four
     * derived ones.
     */
    long timeStampInMs;
    long logicalBytesRemaining;
    long logicalBytesReplicated;
    long physicalBytesReplicated;

    /**
     * These four values are outputs of calculate and are not set from the constructor arguments.
     */
    long logicalThroughput;
    long physicalThroughput;
    long timeRemainingInSecond;
    double percentCompleted;

    public RestoreCloudSnapshotJobReplStats()
    {
        logicalBytesRemaining = 0;
        logicalBytesReplicated = 0;
        physicalBytesReplicated = 0;

        logicalThroughput = 0;
        physicalThroughput = 0;
        timeRemainingInSecond = 0;
        percentCompleted = 0;
    }

    /**
     * This constructor leaves the derived fields at their Java default of zero until calculate
     * runs.
     */
    public RestoreCloudSnapshotJobReplStats(long currentTimeInMs,
            long logicalBytesRemaining,
            long logicalBytesReplicated,
            long physicalBytesReplicated)
    {
        this.timeStampInMs = currentTimeInMs;
        this.logicalBytesRemaining = logicalBytesRemaining;
        this.logicalBytesReplicated = logicalBytesReplicated;
        this.physicalBytesReplicated = physicalBytesReplicated;
    }

    /**
     * Calculates throughput, remaining time and percentage completed
     * relative to the previous stats sample.
     *
     * @param prev the previous stats sample
     * @param totalBytesToReplicate total logical bytes of the transfer
     */
    public void calculate(RestoreCloudSnapshotJobReplStats prev, long totalBytesToReplicate)
    {
        // Integer division drops the milliseconds. For example, 2500 ms gives 2 s, and a gap under
        // 1000 ms gives 0, which skips the throughput step.
        long intervalInSeconds = (this.timeStampInMs - prev.getTimeStampInMs())/1000;
        // A counter lower than the previous sample's gives a negative delta, and the throughput
        // below then comes out negative.
        long deltaBRpl = logicalBytesReplicated - prev.getLogicalBytesReplicated();
        long deltaSPRpl = physicalBytesReplicated - prev.getPhysicalBytesReplicated();

        // Throughput is reset on every call, so a sample taken too soon after the previous one
        // reports 0 rather than an old rate.
        this.logicalThroughput = 0;
        this.physicalThroughput = 0;

        if (intervalInSeconds > 0)
        {
               // For example, 4000 logical bytes over 2 s gives 2000 bytes/s. With 10000 bytes
               // remaining, this yields 10000/2000 = 5 seconds.
               this.logicalThroughput = deltaBRpl/intervalInSeconds;
               this.physicalThroughput = deltaSPRpl/intervalInSeconds;
               // The remaining time is updated only when throughput is positive; otherwise it
               // keeps its earlier value.
               if (this.logicalThroughput > 0)
               {
                   this.timeRemainingInSecond = this.logicalBytesRemaining/this.logicalThroughput;
               }
        }
        // A total of zero or less leaves percentCompleted unchanged, which avoids dividing by
        // zero.
        if (totalBytesToReplicate > 0)
        {
            this.percentCompleted = Util.convertRealToPercent (1-(double)this.logicalBytesRemaining/totalBytesToReplicate);
        }
    }

    public long getTimeStampInMs() {
        return timeStampInMs;
    }

    public void setTimeStampInMs(long timeStampInMs) {
        this.timeStampInMs = timeStampInMs;
    }

    public long getLogicalBytesRemaining() {
        return logicalBytesRemaining;
    }

    public void setLogicalBytesRemaining(long logicalBytesRemaining) {
        this.logicalBytesRemaining = logicalBytesRemaining;
    }

    public long getLogicalBytesReplicated() {
        return logicalBytesReplicated;
    }

    public void setLogicalBytesReplicated(long logicalBytesReplicated) {
        this.logicalBytesReplicated = logicalBytesReplicated;
    }

    public long getPhysicalBytesReplicated() {
        return physicalBytesReplicated;
    }

    public void setPhysicalBytesReplicated(long physicalBytesReplicated) {
        this.physicalBytesReplicated = physicalBytesReplicated;
    }

    /**
     * This ignores the instance it is called on and returns a new object parsed from the JSON.
     */
    RestoreCloudSnapshotJobReplStats fromJson(String json)
    {
        return new Gson().fromJson(json, RestoreCloudSnapshotJobReplStats.class);
    }

    String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString()
    {
        return this.toJson();
    }

}
