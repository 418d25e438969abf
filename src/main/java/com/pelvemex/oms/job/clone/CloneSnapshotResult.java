/*
 * The snapshot id, error, clone ids and changed file names are final and fixed by the constructor.
 * Only failedDestPaths is mutable, and it stays null until setFailedDestPaths is called, so
 * readers must check it for null.
 */
package com.pelvemex.oms.job.clone;

import com.pelvemex.oms.job.TaskError;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What cloning from a snapshot produced: the clone ids with their paths, the file names that
 * changed, and the destination paths that failed.
 */
public class CloneSnapshotResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final StorageObjectSnapshotId snapshotId;
    private final TaskError error;
    /**
     * Keyed by a long clone id, with the path of that clone as the value.
     */
    private final Map<Long, String> cloneIds;
    private final List<ChangeEntity<String>> changedFilenames;
    /**
     * Maps each destination path that failed to the TaskError recorded for it.
     */
    private Map<String, TaskError> failedDestPaths;

    public CloneSnapshotResult(StorageObjectSnapshotId snapshotId, TaskError error, Map<Long, String> cloneIds,
            List<ChangeEntity<String>> changedFilenames) {
        this.snapshotId = snapshotId;
        this.error = error;
        this.cloneIds = cloneIds;
        this.changedFilenames = changedFilenames;
    }

    public StorageObjectSnapshotId getSnapshotId() {
        return snapshotId;
    }

    public TaskError getError() {
        return error;
    }

    public Map<Long, String> getCloneIds() {
        return cloneIds;
    }

    public List<ChangeEntity<String>> getChangedFilenames() {
        return changedFilenames;
    }

    public Map<String, TaskError> getFailedDestPaths() {
        return failedDestPaths;
    }

    public void setFailedDestPaths(Map<String, TaskError> failedDestPaths) {
        this.failedDestPaths = failedDestPaths;
    }
}
