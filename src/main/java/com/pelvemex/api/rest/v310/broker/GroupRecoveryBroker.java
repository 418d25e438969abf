package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;

/**
 * Every operation is keyed by an SRM config UUID. Failover, test-failover start and snapshot sync
 * return a String; the others return nothing.
 */
public interface GroupRecoveryBroker {

    String runFailoverOperation(String srmConfigUuid) throws PelvemexException;

    String runTestFailoverStartOperation(String srmConfigUuid) throws PelvemexException;

    void runTestFailoverStopOperation(String srmConfigUuid) throws PelvemexException;

    void runPrepareReverseReplicationOperation(String srmConfigUuid) throws PelvemexException;

    void runRestoreReplicationOperation(String srmConfigUuid) throws PelvemexException;

    void runPrepareRestoreReplicationOperation(String srmConfigUuid) throws PelvemexException;

    void runReverseReplicationOperation(String srmConfigUuid) throws PelvemexException;

    String runSnapshotReplSyncOperation(String srmConfigUuid) throws PelvemexException;

    void runPrepareFailoverOperation(String srmConfigUuid) throws PelvemexException;
}
