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
 * Recovery operations, mostly addressed by failover group id, that throw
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

    void updateSrmHfsConfiguration (String groupId, boolean hfsEnabled, VirtualMachine vm);

    /**
     * The return type is nested in RecoveryManagerImpl, so this interface depends on that class.
     */
    RecoveryManagerImpl.FailoverWorkflowResultWrapper testFailoverStart(String groupId) throws  RecoveryException;

    RecoveryManagerImpl.FailoverWorkflowResultWrapper failover(String groupId) throws  RecoveryException;

    void testfailoverStop(String groupId) throws RecoveryException;

    void restoreReplication(String groupId) throws RecoveryException;

    void prepareRestoreReplication(String groupId) throws RecoveryException;

    void updateFilesystemReplConfigs(String groupId, boolean replLinkChanged, boolean destSubDirChanged, boolean alertThresholdInMinChanged, boolean svgNameChanged) throws RecoveryException;

    void prepareReverseReplication(String groupId) throws RecoveryException;

    void reverseReplication(String groupId, ReplicationSettings config) throws RecoveryException;

    JobProgress syncOnce(String groupId) throws RecoveryException;

    /**
     * Sync progress is stored under the repl group stats id (see
     * RecoveryBase.updateSyncOnceJobProgress).
     */
    JobProgress querySyncStatus(String groupId, String syncOnceId) throws RecoveryException;

    void prepareFailover(String groupId) throws RecoveryException;

    void refreshRecoveryReplInfo();

    /**
     * Returns the failover group to which the given VM's Folder would belong
     */
    ServiceGroup getFailoverPrimaryCandidateGroupForVm (VirtualMachine vm);

    boolean isVMwareRecoveryPlaceholderVm(String vmName);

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
     * Named as a check for the given group. Callers must handle the RecoveryException it
     * can throw.
     */
    void shouldInjectFailure (String groupId) throws RecoveryException;
}
