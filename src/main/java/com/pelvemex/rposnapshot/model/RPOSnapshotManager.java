package com.pelvemex.rposnapshot.model;

import com.pelvemex.vm.HypervisorType;

import java.util.List;

/**
 * Handler of RPO Snapshot to protect a VM
 * 
 */
public interface RPOSnapshotManager {

    /**
     * Update high frequency VM file paths to the file system
     */
    public void updateHighFrequencyVMFilePathsToFS();

    /**
     * Update high frequency VM file paths to the file system
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     */
    public void updateHighFrequencyVMFilePathsToFS(String vmPelvemexUuid);

    /**
     * Save a RPO Snapshot information in persistency
     * 
     * @param rpoSnapshot
     * @throws RPOSnapshotException
     */
    String saveRPOSnapshot(RPOSnapshot rpoSnapshot)
            throws RPOSnapshotException;

    /**
     * Delete a RPO Snapshot information persistence storage
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     * @param pendingDeletion
     *            - If true, the rpo snapshot will be deleted later; otherwise
     *            be deleted immediately
     * @throws RPOSnapshotException
     */
    RPOSnapshot deleteRPOSnapshot(String vmPelvemexUuid, boolean pendingDeletion)
            throws RPOSnapshotException;

    /**
     * Get RPO Snapshot object
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     */
    RPOSnapshot getRPOSnapshot(String vmPelvemexUuid);

    /**
     * Get a list of all RPO Snapshot
     */
    List<RPOSnapshot> getRPOSnapshots();

    /**
     * Get a list of RPO Snapshot with given hypervisor type
     */
    List<RPOSnapshot> getRPOSnapshotsByHypervisorType(
            HypervisorType hypervisorType);

    /**
     * Get a list of all active RPO Snapshot
     */
    List<RPOSnapshot> getEnabledRPOSnapshots();

    /**
     * Get a list of RPO Snapshots in the delete process
     */
    List<RPOSnapshot> getDisabledRPOSnapshots();

    /**
     * Get a list of all active RPO Snapshot Vm instance uuids
     */
    List<String> getEnabledRPOVmInstanceUuids();

    /**
     * Get a list of all active RPO Snapshot Vm pelvemex uuids
     */
    List<String> getEnabledRPOVmPelvemexUuids();

    /**
     * Get the number of RPO Snapshots
     * 
     * @return
     */
    int getRPOSnapshotCount();

    /**
     * Get the max number of VMs that can be protected with RPO snapshots
     * 
     * @return
     */
    int getRPOSnapshotVmMax();

    /**
     * 
     * Get the flag of whether to allow RPO snapshot
     * 
     * @return
     */
    boolean allowRPOSnapshots();

    /**
     * Suspend high frequency snapshots of given VM
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     * @throws RPOSnapshotException
     */
    void disableHighFrequencySnapshots(String vmPelvemexUuid)
            throws RPOSnapshotException;

    /**
     * Stop high frequency snapshots of given VM
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     * @throws RPOSnapshotException
     */
    void deleteHighFrequencySnapshots(String vmPelvemexUuid)
            throws RPOSnapshotException;

    /**
     * Start high frequency snapshots of given VM
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     * @param initializeSnapshots
     *            - If true, a RHEV VM gets an ad-hoc snapshot first
     * @throws RPOSnapshotException
     */
    void enableHighFrequencySnapshots(String vmPelvemexUuid, boolean initializeSnapshots)
            throws RPOSnapshotException;

    /**
     * Create an adhoc scheduled snapshots for given VM
     * 
     * @param instanceUuids
     *            - VM instance uuids
     * @param retentionInMin
     *            - snapshot retention in minutes
     * @throws RPOSnapshotException
     */
    void createAdhocScheduledSnapshot(List<String> instanceUuids,
            int retentionInMin) throws RPOSnapshotException;
}
