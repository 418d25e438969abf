package com.pelvemex.rposnapshot.persist;

import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.vm.HypervisorType;

import java.util.List;

/**
 * Interface to persist RPO Snapshots
 * 
 */
public interface RPOSnapshotPersistence {

    // reset the cached RPO snapshot
    void reset();

    /**
     * Save a RPO snapshot to persistency
     * 
     * @param model
     */
    String saveRPOSnapshot(RPOSnapshot model) throws RPOSnapshotException;

    /**
     * Delete a RPO snapshot
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     * @param pending
     *            - if true, only mark the RPO snapshot as pending deletion;
     *            otherwise, delete it completely
     * @return
     * @throws RPOSnapshotException
     */
    RPOSnapshot deleteRPOSnapshot(String vmPelvemexUuid, boolean pending)
            throws RPOSnapshotException;

    /**
     * Get a RPO snapshot
     * 
     * @param vmPelvemexUuid
     *            - VM Pelvemex uuid
     */
    RPOSnapshot getRPOSnapshot(String vmPelvemexUuid);

    /**
     * Get a list of all RPO Snapshots
     * 
     * @return
     */
    List<RPOSnapshot> getRPOSnapshots();

    /**
     * Get a list of RPO Snapshots with given hypervisor type
     * 
     * @return
     */
    List<RPOSnapshot> getRPOSnapshotsByHypervisorType(HypervisorType type);

    /**
     * Get a list of Active RPO Snapshots
     * 
     * @return
     */
    List<RPOSnapshot> getEnabledRPOSnapshots();

    /**
     * Get a list of RPO Snapshots in the disable process
     * 
     * @return
     */
    List<RPOSnapshot> getDisabledRPOSnapshots();

    /**
     * Get a list of enabled RPO Snapshots Vm instance uuids
     * 
     * @return
     */
    List<String> getEnabledRPOVmInstanceUuids();

    /**
     * Get a list of enabled RPO Snapshots Vm pelvemex uuids
     * 
     * @return
     */
    List<String> getEnabledRPOVmPelvemexUuids();

    /**
     * Get the number of RPO Snapshots
     * 
     * @return
     */
    int getRPOSnapshotCount();
}
