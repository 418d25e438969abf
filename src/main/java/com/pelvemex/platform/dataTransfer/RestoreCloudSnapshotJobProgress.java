/*
 * Holds the progress of a restore job: a timestamp, logical and physical byte counters, and the
 * cloud snapshot and instance IDs being restored from. Callers set these through the setters.
 * calculatePercentage then derives the completed share from the two logical counters alone.
 */
package com.pelvemex.platform.dataTransfer;

import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Util;

/**
 * An object that stores information about the progress of a restore job.
 *
 */
public class RestoreCloudSnapshotJobProgress extends JobProgress
{
    private static final long serialVersionUID = 2429126640541013119L;

    /**
     * This is recorded through its setter only; calculatePercentage does not read it.
     */
    private long timeStampInMs;
    private long logicalBytesRemaining;
    private long logicalBytesReplicated;
    private long physicalBytesReplicated;
    private SnapshotGlobalIdWrapper cloudSnapshotIdToRestoreFrom;
    private String cloudSnapshotInstanceIdToRestoreFrom;

    public RestoreCloudSnapshotJobProgress(String id)
    {
        super(id);
        // The three byte counters start at zero, so calculatePercentage returns 0 until a caller
        // sets them.
        logicalBytesRemaining = 0;
        logicalBytesReplicated = 0;
        physicalBytesReplicated = 0;
    }

    public float calculatePercentage()
    {
        // The total is taken as remaining plus replicated, so no separately stored total is
        // needed.
        long totalBytes = logicalBytesRemaining + logicalBytesReplicated;
        // With both counters at zero, the division below would give NaN (0.0/0), so this returns 0
        // instead.
        if (totalBytes == 0) {
            return 0.00f;
        }
        // Passes the completed fraction to Util.convertRealToPercent. For example, 250 bytes
        // remaining and 750 replicated give a total of 1000 and a fraction of 1 - 250/1000 = 0.75.
        return (float) Util.convertRealToPercent(1 - (double) logicalBytesRemaining / totalBytes);
    }

    public long getTimeStampInMs()
    {
        return timeStampInMs;
    }

    public void setTimeStampInMs(long timeStampInMs)
    {
        this.timeStampInMs = timeStampInMs;
    }

    public long getLogicalBytesRemaining()
    {
        return logicalBytesRemaining;
    }

    public void setLogicalBytesRemaining(long logicalBytesRemaining)
    {
        this.logicalBytesRemaining = logicalBytesRemaining;
    }

    public long getLogicalBytesReplicated()
    {
        return logicalBytesReplicated;
    }

    public void setLogicalBytesReplicated(long logicalBytesReplicated)
    {
        this.logicalBytesReplicated = logicalBytesReplicated;
    }

    public long getPhysicalBytesReplicated()
    {
        return physicalBytesReplicated;
    }

    public void setPhysicalBytesReplicated(long physicalBytesReplicated)
    {
        this.physicalBytesReplicated = physicalBytesReplicated;
    }

    public SnapshotGlobalIdWrapper getCloudSnapshotIdToRestoreFrom()
    {
        return cloudSnapshotIdToRestoreFrom;
    }

    public void setCloudSnapshotIdToRestoreFrom(SnapshotGlobalIdWrapper cloudSnapshotToRestoreFrom)
    {
        this.cloudSnapshotIdToRestoreFrom = cloudSnapshotToRestoreFrom;
    }

    public String getCloudSnapshotInstanceIdToRestoreFrom()
    {
        return cloudSnapshotInstanceIdToRestoreFrom;
    }

    /**
     * The parameter name differs from the field, but the value is stored in the instance-ID field.
     */
    public void setCloudSnapshotInstanceIdToRestoreFrom(String cloudSnapshotToRestoreFrom)
    {
        this.cloudSnapshotInstanceIdToRestoreFrom = cloudSnapshotToRestoreFrom;
    }
}
