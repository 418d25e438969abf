package com.pelvemex.intg.sm.dto;

/**
 * Size of a virtual volume's file and the physical space its live data uses, in bytes.
 */
public class VirtualVolumeStats {

    private final long sizeInBytes;
    private final long physicalSpaceUsedLive;

    public VirtualVolumeStats(long sizeInBytes, long physicalSpaceUsedLive) {
        this.sizeInBytes = sizeInBytes;
        this.physicalSpaceUsedLive = physicalSpaceUsedLive;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public long getPhysicalSpaceUsedLive() {
        return physicalSpaceUsedLive;
    }
}
