/*
 * Records a last replicated snapshot id, a latest replica snapshot creation time in milliseconds
 * and a replId, each boxed so it can be null.
 */
package com.pelvemex.repl;

import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

public class ReplLastSnapshotReplicatedInfo {
    public SnapshotGlobalIdWrapper lastReplicatedSnapshotId;
    public Long latestCreatedReplSnapshotTimeMs;
    public Long replId;

    /**
     * Leaves replId null; the long time argument is boxed into the Long field.
     */
    public ReplLastSnapshotReplicatedInfo(SnapshotGlobalIdWrapper lastReplicatedSnapshotId, long latestCreatedReplSnapshotTimeMs) {
        this.lastReplicatedSnapshotId = lastReplicatedSnapshotId;
        this.latestCreatedReplSnapshotTimeMs = latestCreatedReplSnapshotTimeMs;
        this.replId = null;
    }

    public ReplLastSnapshotReplicatedInfo(SnapshotGlobalIdWrapper lastReplicatedSnapshotId, long latestCreatedReplSnapshotTimeMs, long replId) {
        this.lastReplicatedSnapshotId = lastReplicatedSnapshotId;
        this.latestCreatedReplSnapshotTimeMs = latestCreatedReplSnapshotTimeMs;
        this.replId = replId;
    }

	/**
	 * All three fields start null.
	 */
	public ReplLastSnapshotReplicatedInfo() {
        lastReplicatedSnapshotId = null;
        latestCreatedReplSnapshotTimeMs = null;
        replId = null;
    }
}
