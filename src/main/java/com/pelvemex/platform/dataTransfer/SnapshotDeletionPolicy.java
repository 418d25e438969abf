package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Snapshot deletion policies for snapshots
 *
 */
@XStreamAlias("SnapshotDeletionPolicy")
public enum SnapshotDeletionPolicy
{
    /** Auto delete the snapshot upon expiration */
    DELETE_ON_EXPIRATION,

    /** Auto delete the snapshot when there are no more clone references */
    DELETE_ON_ZERO_CLONE_REFERENCES,

    /** Auto delete the snapshot when SyncRepl resync is complete */
    DELETE_ON_SYNCREPL_RESYNC_COMPLETE
}
