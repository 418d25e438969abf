/*
 * Adds a last-updated timestamp to the snapshot id wrapper. The inherited equals and hashCode
 * leave the timestamp out.
 */
package com.pelvemex.platform.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.SnapshotGlobalId;

@XStreamAlias("SnapshotGlobalIdWrapper")
public class SnapshotGlobalIdWrapperWithLastUpdatedTs extends SnapshotGlobalIdWrapper {

    private long lastUpdatedTs;

    public long getLastUpdatedTs() {
        return lastUpdatedTs;
    }

    public void setLastUpdatedTs(long lastUpdatedTs) {
        this.lastUpdatedTs = lastUpdatedTs;
    }

    /**
     * The timestamp stays 0, and a null global id gives the parent's -1 form.
     */
    public SnapshotGlobalIdWrapperWithLastUpdatedTs(SnapshotGlobalId fsSnapshotGlobalId) {
        super(fsSnapshotGlobalId);
    }

    public SnapshotGlobalIdWrapperWithLastUpdatedTs(String creatorFilesystemUUID, long creatorSnapshotId, long lastUpdateTs,
            String uploaderFilesystemUUID, String repositoryId) {
        super(creatorFilesystemUUID, creatorSnapshotId, uploaderFilesystemUUID, repositoryId);
        this.lastUpdatedTs = lastUpdateTs;
    }

    /**
     * The parent sets "local" defaults, which the next two lines replace. A null global id still
     * yields an empty creator and -1.
     */
    public SnapshotGlobalIdWrapperWithLastUpdatedTs(SnapshotGlobalId fsSnapshotGlobalId, long lastUpdateTs,
            String uploaderFilesystemUUID, String repositoryId) {
        super(fsSnapshotGlobalId);
        this.uploaderFilesystemUUID = uploaderFilesystemUUID;
        this.repositoryId = repositoryId;
        this.lastUpdatedTs = lastUpdateTs;
    }

}
