/*
 * Immutable value type for a snapshot id. It compares equal by file system UUID and snapshot
 * number with any StorageObjectSnapshotId implementation, not only its own class.
 */
package com.pelvemex.oms.job.snapshot;

/**
 * A snapshot id as the file system reported it.
 */
public class StorageObjectSnapshotData implements StorageObjectSnapshotId {
    private static final long serialVersionUID = 1L;

    private final String creatorFilesystemUUID;
    private final long creatorSnapshotId;

    public StorageObjectSnapshotData(String creatorFilesystemUUID, long creatorSnapshotId) {
        this.creatorFilesystemUUID = creatorFilesystemUUID;
        this.creatorSnapshotId = creatorSnapshotId;
    }

    @Override
    public String getCreatorFilesystemUUID() {
        return creatorFilesystemUUID;
    }

    @Override
    public long getCreatorSnapshotId() {
        return creatorSnapshotId;
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any StorageObjectSnapshotId, so two implementations holding the same values are
        // equal from this side; a null argument fails instanceof and gives false.
        if (!(o instanceof StorageObjectSnapshotId)) {
            return false;
        }
        StorageObjectSnapshotId other = (StorageObjectSnapshotId) o;
        return creatorSnapshotId == other.getCreatorSnapshotId()
                && (creatorFilesystemUUID == null ? other.getCreatorFilesystemUUID() == null
                        : creatorFilesystemUUID.equals(other.getCreatorFilesystemUUID()));
    }

    @Override
    public int hashCode() {
        // With a UUID hash h and id 5 the result is 31*h + 5, and a null UUID counts as 0; the
        // long is folded by XOR of its two halves, as Long.hashCode does.
        return 31 * (creatorFilesystemUUID == null ? 0 : creatorFilesystemUUID.hashCode())
                + (int) (creatorSnapshotId ^ (creatorSnapshotId >>> 32));
    }

    @Override
    public String toString() {
        // Prints as "uuid:id", with a null UUID shown as "null:id".
        return creatorFilesystemUUID + ":" + creatorSnapshotId;
    }
}
