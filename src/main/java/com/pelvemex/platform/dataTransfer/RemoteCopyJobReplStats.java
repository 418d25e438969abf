/*
 * Holds one sample of remote-copy replication: timestamp, bytes remaining, logical and physical
 * bytes replicated so far, and link id. It also carries throughput, time remaining and percent
 * done derived from those values. A caller builds a sample, then calls calculate with the previous
 * sample and the total to copy to fill the derived fields. Instances convert to and from JSON with
 * Gson, and toString prints that JSON.
 */
package com.pelvemex.platform.dataTransfer;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.util.Util;

@XStreamAlias("RemoteCopyReplStats")
public class RemoteCopyJobReplStats {
    long timeStampInMs;
    long bytesRemaining = 0;
    long logicalBytesReplicated = 0;
    long physicalBytesReplicated = 0;
    long logicalThroughput = 0;         // in bytes per second
    long physicalThroughput = 0;        // in bytes per second
    long timeRemainingInSecond = 0;
    double percentCompleted = 0;
    String replLinkId = "";

    public RemoteCopyJobReplStats() {
    }

    /**
     * Leaves throughput, time remaining and percent done at zero until calculate runs.
     */
    public RemoteCopyJobReplStats(long timeStampInMs, long bytesRemaining_, long logicaBytesReplicated, long physicalBytesReplicated_, String replLinkId_) {
        this.timeStampInMs = timeStampInMs;
        this.bytesRemaining = bytesRemaining_;
        this.logicalBytesReplicated = logicaBytesReplicated;
        this.physicalBytesReplicated = physicalBytesReplicated_;
        this.replLinkId = replLinkId_;
    }

    public RemoteCopyJobReplStats(RemoteCopyJobReplStats value) {
        this.timeStampInMs = value.getTimeStampInMs();
        this.bytesRemaining = value.getBytesRemaining();
        this.logicalBytesReplicated = value.getLogicaBytesReplicated();
        this.physicalBytesReplicated = value.getPhysicalBytesReplicated();
        this.logicalThroughput = value.getLogicalThroughput();
        this.physicalThroughput = value.getPhysicalThroughput();
        this.timeRemainingInSecond = value.getTimeRemainingInSecond();
        this.percentCompleted = value.getPercentCompleted();
        this.replLinkId = value.getReplLinkId();
    }

    public long getTimeRemainingInSecond() {
        return timeRemainingInSecond;
    }

    public void setTimeRemainingInSecond(long timeRemainingInSecond) {
        this.timeRemainingInSecond = timeRemainingInSecond;
    }

    public long getTimeStampInMs() {
        return timeStampInMs;
    }
    public long getLogicaBytesReplicated() {
        return logicalBytesReplicated;
    }
    public long getPhysicalBytesReplicated() {
        return physicalBytesReplicated;
    }
    public long getLogicalThroughput() {
        return logicalThroughput;
    }
    public long getPhysicalThroughput() {
        return physicalThroughput;
    }
    public double getLogicalThroughputInMBps(){
        return Util.convertBytesToMB(logicalThroughput);
    }
    public double getPhysicalThroughputInMBps(){
        return Util.convertBytesToMB(physicalThroughput);
    }
    public long getBytesRemaining() { return bytesRemaining;}

    public void setPercentCompleted(double value) {
        this.percentCompleted = value;
    }
    public double getPercentCompleted() {return this.percentCompleted;}

    public String getReplLinkId() {
        return replLinkId;
    }

    public void setReplLinkId(String replLinkId) {
        this.replLinkId = replLinkId;
    }

    /**
     * Throughput is the byte delta since previous divided by the whole seconds elapsed, using
     * integer division throughout; previous must not be null. Example: previous at 10000 ms with
     * 1000000 logical bytes and this at 15500 ms with 6000000 give 5 seconds and 1000000 bytes per
     * second. With 20000000 bytes remaining, that leaves 20 seconds.
     */
    public void calculate(RemoteCopyJobReplStats previous, long totalBytesToReplicate) {
        long durationInSeconds = (this.timeStampInMs - previous.getTimeStampInMs())/1000L;
        long totalLogicaBytesReplicated = logicalBytesReplicated - previous.getLogicaBytesReplicated();
        long totalPhysicalBytesReplicated = physicalBytesReplicated - previous.getPhysicalBytesReplicated();
        logicalThroughput = 0;
        physicalThroughput = 0;
        // A gap under one second truncates to zero, so both throughputs stay zero and
        // timeRemainingInSecond keeps its earlier value.
        if (durationInSeconds > 0){
            logicalThroughput = (totalLogicaBytesReplicated / durationInSeconds);
            physicalThroughput = (totalPhysicalBytesReplicated / durationInSeconds);

            // A zero or negative throughput, as when counters go backwards, leaves
            // timeRemainingInSecond unchanged instead of dividing by it.
            if (logicalThroughput > 0) {
                timeRemainingInSecond = bytesRemaining / logicalThroughput;
            }
        }
        // With 40000000 total and 20000000 remaining, the ratio passed on is 0.5; a non-positive
        // total leaves percentCompleted unchanged.
        if (totalBytesToReplicate > 0){
            percentCompleted  = Util.convertRealToPercent(1.0 - ((double)bytesRemaining) / totalBytesToReplicate);
        }
    }

    RemoteCopyJobReplStats fromJson(String json) {
        // Ignores this object and returns a new one parsed from json.
        Gson gson = new Gson();
        return gson.fromJson(json, RemoteCopyJobReplStats.class);
    }

    String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return this.toJson();
    }
}
