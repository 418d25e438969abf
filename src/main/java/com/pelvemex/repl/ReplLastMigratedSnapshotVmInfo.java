/*
 * Holds a string-keyed map of last replicated snapshot info; the no-arg constructor starts an
 * empty HashMap, while the other keeps the given map as is.
 */
package com.pelvemex.repl;

import com.google.common.collect.Maps;

import java.util.Map;

public class ReplLastMigratedSnapshotVmInfo {
    public Map<String, ReplLastSnapshotReplicatedInfo> pelvemexUuidLastMigratedSnapshotInfo;

    public ReplLastMigratedSnapshotVmInfo (Map<String, ReplLastSnapshotReplicatedInfo> pelvemexUuidLastMigratedSnapshotInfo) {
        this.pelvemexUuidLastMigratedSnapshotInfo = pelvemexUuidLastMigratedSnapshotInfo;
    }

    public ReplLastMigratedSnapshotVmInfo() {
        this.pelvemexUuidLastMigratedSnapshotInfo = Maps.newHashMap();
    }
}
