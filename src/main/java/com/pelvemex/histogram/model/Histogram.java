package com.pelvemex.histogram.model;

import java.util.Date;
import java.util.List;

/**
 * Data which is being rendered by the histogram graph
 */
public class Histogram {
    /**
     * DateTime at which this histogram data was captured
     */
    private Date sampleTime;

    /**
     * Entity UUID for which this histogram is current
     */
    String pelvemexId;

    /**
     * Data rendered by the histogram
     */
    List<Long> blockHistogram;

    /**
     * Plain counters filled through the setters. Equality and hashing never read them.
     */
    long liveLogicalBlocksInFlash;
    long liveLogicalBlocksTotal;
    long bytesCountedAgainstGroup;

    /**
     * Starts with an empty pelvemexId rather than null and with blockHistogram null until it is set,
     * so readers of the histogram data must handle null. The counters start at 0.
     */
    public Histogram(Date sampleTime) {
        this.sampleTime = sampleTime;
        pelvemexId = "";
        blockHistogram = null;
        liveLogicalBlocksInFlash = 0;
        liveLogicalBlocksTotal = 0;
        bytesCountedAgainstGroup = 0;
    }

    /**
     * Only sampleTime and pelvemexId feed the hash, matching equals. Changing either through its
     * setter while the object sits in a hash-based collection makes it unreachable there.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((sampleTime == null) ? 0 : sampleTime.hashCode());
        result = prime * result + ((pelvemexId == null) ? 0 : pelvemexId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The histogram data and the three counters are ignored, so two samples of one entity at
        // the same time compare equal even when their data differs.
        if (!(obj instanceof Histogram))
            return false;
        Histogram other = (Histogram) obj;
        if (sampleTime == null) {
            if (other.sampleTime != null)
                return false;
        } else if (!sampleTime.equals(other.sampleTime))
            return false;
        if (pelvemexId == null) {
            if (other.pelvemexId != null)
                return false;
        } else if (!pelvemexId.equals(other.pelvemexId))
            return false;
        return true;
    }

    public Date getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(Date sampleTime) {
        this.sampleTime = sampleTime;
    }

    public String getPelvemexId() {
        return pelvemexId;
    }

    public void setPelvemexId(String vmPelvemexId) {
        this.pelvemexId = vmPelvemexId;
    }

    public List<Long> getBlockHistogram() {
        return blockHistogram;
    }

    public void setBlockHistogram(List<Long> blockHistogram) {
        this.blockHistogram = blockHistogram;
    }

    public long getLiveLogicalBlocksInFlash() {
        return liveLogicalBlocksInFlash;
    }

    public void setLiveLogicalBlocksInFlash(long liveLogicalBlocksInFlash) {
        this.liveLogicalBlocksInFlash = liveLogicalBlocksInFlash;
    }

    public long getLiveLogicalBlocksTotal() {
        return liveLogicalBlocksTotal;
    }

    public void setLiveLogicalBlocksTotal(long liveLogicalBlocksTotal) {
        this.liveLogicalBlocksTotal = liveLogicalBlocksTotal;
    }

    public long getBytesCountedAgainstGroup() {
        return bytesCountedAgainstGroup;
    }

    public void setBytesCountedAgainstGroup(long bytesCountedAgainstGroup) {
        this.bytesCountedAgainstGroup = bytesCountedAgainstGroup;
    }
}
