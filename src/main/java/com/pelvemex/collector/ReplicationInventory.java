package com.pelvemex.collector;

import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.repl.ReplLastMigratedSnapshotVmInfo;
import com.pelvemex.repl.ReplLastSnapshotReplicatedInfo;

import java.util.List;

/**
 * Interface for different data providers of replication data
 *
 */
public interface ReplicationInventory {
    /**
     * Each implementation supplies these from its own data source, looked up by VM uuid or
     * repl id.
     */
    public ReplLastMigratedSnapshotVmInfo lastSnapshotMigratedForVm(String vmUuid);

    public List<ReplLastSnapshotReplicatedInfo> lastSnapshotReplicatedForVmList(String vmUuid);

    public SnapshotGlobalId lastSnapshotReplicatedForVm(Long replId);
}
