package com.pelvemex.oms.job.snapshot;

import java.io.Serializable;

/**
 * How a storage object snapshot is taken and kept. The policy, kind and format are the file
 * system's values; a value it does not know (the default -1) selects its default.
 */
public class SnapshotProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    private String creator;
    private long retentionMinutes = -1;
    private long replicaRetentionMinutes = -1;
    private int deletePolicy = -1;
    private int snapshotKind = -1;
    private int snapshotFormat = -1;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getRetentionMinutes() {
        return retentionMinutes;
    }

    public long getReplicaRetentionMinutes() {
        return replicaRetentionMinutes;
    }

    public int getDeletePolicy() {
        return deletePolicy;
    }

    public int getSnapshotKind() {
        return snapshotKind;
    }

    public int getSnapshotFormat() {
        return snapshotFormat;
    }
}
