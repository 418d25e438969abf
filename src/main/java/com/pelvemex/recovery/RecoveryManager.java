package com.pelvemex.recovery;

import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.recovery.model.sra.ReplicationSettings;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.Collection;
import java.util.List;

/**
 * Recovery operations, mostly addressed by replication relationship name, that throw
 * RecoveryException on failure.
 */
public interface RecoveryManager {
    boolean isReady ();

    boolean isReadyForRestCall ();

    List<String> getPeerFilesystemIds();

    /**
     * Returns the failover groups.
     * @return
     */
    Collection<FailoverGroup> discoverDevices();

    String logOperationMessage (Log.Message message, Object... args);

    void logDebugMessage (String message);

    void updateVmMembershipAsynchronously ();

    void updateVmMembershipSynchronously ();

    void updateSrmHfsConfiguration (String replRelName, boolean failed, VirtualMachine vm);

    /**
     * The return type is nested in RecoveryManagerImpl, so this interface depends on that class.
     */
    RecoveryManagerImpl.FailoverWorkflowResultWrapper testFailoverStart(String replRelName) throws  RecoveryException;

    RecoveryManagerImpl.FailoverWorkflowResultWrapper failover(String replRelName) throws  RecoveryException;

    void testfailoverStop(String replRelName) throws RecoveryException;

    void restoreReplication(String replName) throws RecoveryException;

    void prepareRestoreReplication(String replName) throws RecoveryException;

    void updateFilesystemReplConfigs(String replRelName, boolean thumbPrintEmpty, boolean disallowRemoteScheduleOverride, boolean disableReplication, boolean preserveReplHist) throws RecoveryException;

    void prepareReverseReplication(String replName) throws RecoveryException;

    void reverseReplication(String replName, ReplicationSettings config) throws RecoveryException;

    JobProgress syncOnce(String replName) throws RecoveryException;

    /**
     * Sync progress is stored under the repl group stats id (see
     * RecoveryBase.updateSyncOnceJobProgress).
     */
    JobProgress querySyncStatus(String replName, String syncOnceId) throws RecoveryException;

    void prepareFailover(String replName) throws RecoveryException;

    void refreshRecoveryReplInfo();

    /**
     * Returns the failover group to which the given VM's Folder would belong
     */
    ServiceGroup getFailoverPrimaryCandidateGroupForVm (VirtualMachine vm);

    boolean isVMwareRecoveryPlaceholderVm(String filesystemId);

    /**
     * reasons is a caller-supplied buffer, passed alongside the boolean result.
     */
    boolean isVmAllowedAsFailoverMember(VirtualMachine vm, StringBuilder reasons);

    /**
     * Returns the failover group the given VM is a member of.
     *
     * @param vm
     * @return
     */
    ServiceGroup getFailoverGroupOwnerForVm(VirtualMachine vm);

    boolean isSnapshotDeletionOk(SnapshotGlobalIdWrapper snapshotCandidate);

    /**
     * Named as a check for the given failure point. Callers must handle the RecoveryException it
     * can throw.
     */
    void shouldInjectFailure (String failPoint) throws RecoveryException;
}
