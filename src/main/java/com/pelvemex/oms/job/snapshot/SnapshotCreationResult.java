/*
 * One storage object's snapshot outcome, with all three fields final and set only by the
 * constructor. Nothing here requires either error or snapshotId to be non-null, so readers test
 * both to learn which happened.
 */
package com.pelvemex.oms.job.snapshot;

import com.pelvemex.oms.job.TaskError;

import java.io.Serializable;

/**
 * The snapshot taken of one storage object, or the error that prevented it.
 */
public class SnapshotCreationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String tsoId;
    private final TaskError error;
    private final StorageObjectSnapshotId snapshotId;

    public SnapshotCreationResult(String tsoId, TaskError error, StorageObjectSnapshotId snapshotId) {
        this.tsoId = tsoId;
        this.error = error;
        this.snapshotId = snapshotId;
    }

    public String getTsoId() {
        return tsoId;
    }

    public TaskError getError() {
        return error;
    }

    public StorageObjectSnapshotId getSnapshotId() {
        return snapshotId;
    }
}
