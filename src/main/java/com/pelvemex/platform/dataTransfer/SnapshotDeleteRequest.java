/*
 * Carries the ID of a snapshot the user asked to delete. Its setter and no-argument constructor
 * allow serializers to populate it, and toString prints the ID in brackets for logging.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Wrapper class for user requested snapshot deletion.
 *
 */
@XStreamAlias("SnapshotDeleteRequest")
public class SnapshotDeleteRequest implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String snapshotID;

    public SnapshotDeleteRequest()
    {
    }

    public SnapshotDeleteRequest(String snapshotID)
    {
        super();
        this.snapshotID = snapshotID;
    }

    public String getSnapshotID()
    {
        return snapshotID;
    }

    public void setSnapshotID(String snapshotID)
    {
        this.snapshotID = snapshotID;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SnapshotDeleteRequest [snapshotID=");
        builder.append(snapshotID);
        builder.append("]");

        return builder.toString();
    }
}
