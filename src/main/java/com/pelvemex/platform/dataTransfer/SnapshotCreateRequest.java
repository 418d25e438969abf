/*
 * Carries the fields of a user request to create a snapshot: source VM UUID, name, consistency,
 * and retention for the snapshot and its replica. The two adapt methods build one from the v110 or
 * v310 REST SnapshotSpec. They convert the consistency by constant name and pass the other fields
 * through. The full constructor and setSnapshotName both cap the name length.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.rest.v110.dto.domain.beans.snapshot.SnapshotSpec;

import java.io.Serializable;

/**
 * Wrapper class for user requested snapshot creation.
 *
 */
@XStreamAlias("SnapshotCreateRequest")
public class SnapshotCreateRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String sourceVmUUID;
    private String snapshotName;
    private SnapshotConsistency consistency;
    /**
     * The value -1 is the starting retention only for the no-argument constructor; the full
     * constructor overwrites both retention fields.
     */
    private int retentionMinutes = -1;
    private int replicaRetentionMinutes = -1;

    public SnapshotCreateRequest()
    {
    }

    public SnapshotCreateRequest(String sourceVmUUID, String snapshotName, SnapshotConsistency consistency,
                                    int retentionMinutes, int replicaRetentionMinutes)
    {
        super();
        this.sourceVmUUID = sourceVmUUID;
        this.snapshotName = snapshotName;
        this.consistency = consistency;
        this.retentionMinutes = retentionMinutes;
        this.replicaRetentionMinutes = replicaRetentionMinutes;
        // Truncation runs after the name is assigned, so the stored name never exceeds 256
        // characters.
        checkAndTruncateName();
    }

    public String getSourceVmUUID()
    {
        return sourceVmUUID;
    }

    public String getSnapshotName()
    {
        return snapshotName;
    }

    public SnapshotConsistency getConsistency()
    {
        return consistency;
    }

    public int getReplicaRetentionMinutes()
    {
        return replicaRetentionMinutes;
    }

    public void setSourceVmUUID(String sourceVmUUID)
    {
        this.sourceVmUUID = sourceVmUUID;
    }

    public void setSnapshotName(String snapshotName)
    {
        this.snapshotName = snapshotName;
        // The setter truncates too, so a long name cannot get in after construction either.
        checkAndTruncateName();
    }

    public void setConsistency(SnapshotConsistency consistency)
    {
        this.consistency = consistency;
    }

    public void setReplicaRetentionMinutes(int value)
    {
        this.replicaRetentionMinutes = value;
    }

    /**
     * This keeps the first 256 characters of a longer name. For example, a 300-character name
     * keeps characters 0 to 255. A null name, or one of 256 characters or fewer, is left as it is.
     */
    private void checkAndTruncateName()
    {
        if (snapshotName != null && snapshotName.length() > 256)
        {
            char[] charName = snapshotName.toCharArray();
            this.snapshotName = String.valueOf(charName, 0, 256);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SnapshotCreateRequest [sourceVmUUID=");
        builder.append(sourceVmUUID);
        builder.append(", snapshotName=");
        builder.append(snapshotName);
        builder.append(", consistency=");
        builder.append(consistency);
        builder.append(", retentionMinutes=");
        builder.append(retentionMinutes);
        builder.append(", replicaRetentionMinute=");
        builder.append(replicaRetentionMinutes);
        builder.append("]");

        return builder.toString();
    }

    /**
     * The API consistency is converted through its constant name, so the name must be
     * CRASH_CONSISTENT, VM_CONSISTENT or APP_CONSISTENT, or toSnapshotConsistency throws. A null
     * consistency fails at name().
     */
    public static SnapshotCreateRequest adapt(SnapshotSpec request)
    {
       SnapshotConsistency consistency = SnapshotConsistency.toSnapshotConsistency(request.getConsistency().name());
       return new SnapshotCreateRequest(
               request.getSourceVmPelvemexUUID(),
               request.getSnapshotName(),
               consistency,
               request.getRetentionMinutes(),
               request.getReplicaRetentionMinutes());
    }

    /**
     * This mirrors adapt for the v310 SnapshotSpec type, with the same name-based conversion of
     * consistency and the same constructor, so names are truncated here as well.
     */
    public static SnapshotCreateRequest adapt310(com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotSpec request)
    {
       SnapshotConsistency consistency = SnapshotConsistency.toSnapshotConsistency(request.getConsistency().name());
       return new SnapshotCreateRequest(
               request.getSourceVmPelvemexUUID(),
               request.getSnapshotName(),
               consistency,
               request.getRetentionMinutes(),
               request.getReplicaRetentionMinutes());
    }

    /**
     * get manual snapshot specified retention in minutes.
     *
     * @return the retention in minutes
     */
    public int getRetentionMinutes()
    {
        return retentionMinutes;
    }

    /**
     * set manual snapshot retention in minutes.
     *
     * @param value the retention in minutes
     */
    public void setRetentionMinutes(int value)
    {
        this.retentionMinutes = value;
    }
}
