/*
 * Declares group-level recovery steps, such as failover, test failover start and stop, preparing
 * and running reverse or restore replication, and snapshot replication sync. Each step is keyed by
 * a group id string.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;

public interface GroupRecoveryBroker {

    /**
     * Failover, test failover start and snapshot replication sync return a String. The other steps
     * return void.
     */
    String runFailoverOperation(String groupId) throws PelvemexException;

    String runTestFailoverStartOperation(String groupId) throws PelvemexException;

    void runTestFailoverStopOperation(String groupId) throws PelvemexException;

    void runPrepareReverseReplicationOperation(String groupId) throws PelvemexException;

    void runRestoreReplicationOperation(String groupId) throws PelvemexException;

    void runPrepareRestoreReplicationOperation(String groupId) throws PelvemexException;

    void runReverseReplicationOperation(String groupId) throws PelvemexException;

    String runSnapshotReplSyncOperation(String groupId) throws PelvemexException;

    void runPrepareFailoverOperation(String groupId) throws PelvemexException;
}
