/*
 * Contract for starting the sync status query task and checking one failover group's sync against
 * its replication stats.
 */
package com.pelvemex.recovery;

import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.persist.ReplGroupStats;

public interface RecoverySyncManager {
    void startQuerySyncStatusTask();

    public abstract void checkSyncStatus(FailoverGroup failoverGroup,
            ReplGroupStats replGroupStats);

}
