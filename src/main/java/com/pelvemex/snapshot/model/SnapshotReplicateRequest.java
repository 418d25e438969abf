/*
 * Request for replicating a snapshot, made of a replication path id and a retention period in
 * minutes. The no-argument constructor leaves the id null and the retention at zero until the
 * setters run.
 */
package com.pelvemex.snapshot.model;

import com.pelvemex.api.rest.util.Util;

public class SnapshotReplicateRequest
{
    private String replicationPathId;
    private int retentionMinutes;

    public SnapshotReplicateRequest()
    {
    }

    public SnapshotReplicateRequest(String replicationPathId, int retentionMinutes)
    {
        this.replicationPathId = replicationPathId;
        this.retentionMinutes = retentionMinutes;
    }

    public int getRetentionMinutes()
    {
        return retentionMinutes;
    }

    public void setRetentionMinutes(int retentionMinutes)
    {
        this.retentionMinutes = retentionMinutes;
    }

    public String getReplicationPathId()
    {
        return replicationPathId;
    }

    public void setReplicationPathId(String replicationPathId)
    {
        this.replicationPathId = replicationPathId;
    }

    @Override
    public String toString()
    {
        // Delegates formatting to the shared Util.toString helper instead of listing the fields
        // here.
        return Util.toString(this);
    }
}
