package com.pelvemex.oms.job.snapshot;

import java.io.Serializable;

/**
 * Identifies a file system snapshot of storage objects by the file system that created it and
 * its id there.
 */
public interface StorageObjectSnapshotId extends Serializable {

    String getCreatorFilesystemUUID();

    long getCreatorSnapshotId();
}
