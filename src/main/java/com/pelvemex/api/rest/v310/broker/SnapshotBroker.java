package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.broker.exception.SnapshotInventoryNotReadyException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.SnapshotFilterSpec;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotReplicateSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRestoreSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotSpec;

import java.util.List;

/**
 * Snapshot lookup, creation, deletion, restore and replication, with snapshots addressed by String
 * id.
 */
public interface SnapshotBroker {
    /**
     * SnapshotInventoryNotReadyException is declared apart from PelvemexException so callers can
     * handle it on its own; paging errors come as Page.PaginationException.
     */
    Page getSnapshots(SnapshotFilterSpec filterSpec) throws SnapshotInventoryNotReadyException, Page.PaginationException, PelvemexException;

    /**
     * Retrieves the snapshot with the specified ID.
     *
     * @param snapshotId
     *            the ID of the object to retrieve.
     * @return the snapshot with the specified ID.
     * @throws ResourceNotFoundException
     *             if a resource with the specified identifier does not exist.
     */
    Snapshot getSnapshot(String snapshotId) throws ResourceNotFoundException, PelvemexException, SnapshotInventoryNotReadyException;

    /**
     * Declares plain Exception, so callers must catch Exception, not just PelvemexException. The
     * signature does not tie the returned list's size or order to the specs.
     */
    List<String> createSnapshots(List<SnapshotSpec> snapshotSpecs) throws Exception;

    /**
     * Delete the specified snapshot from the inventory.
     *
     * @param snapshotId
     *            the ID of the object to delete.
     * @param isRemoteSnapshot
     *            whether the snapshot is a remote one.
     * @param snapshotInstanceId
     *            the instance ID of a remote snapshot.
     * @return the UUID of the snapshot deleted.
     */
    String deleteSnapshot(String snapshotId, boolean isRemoteSnapshot, String snapshotInstanceId) throws ResourceNotFoundException, PelvemexException;

    /**
     * Delete snapshots based on a filter.
     *
     * @param filterSpec
     *            snapshot filter
     */
    String deleteSnapshots(SnapshotFilterSpec filterSpec) throws PelvemexException;

    /**
     * Unlike getSnapshot, this declares no ResourceNotFoundException.
     */
    List<VirtualDisk> getSnapshotDisks(String snapshotId) throws PelvemexException;

    /**
     * Returns a Task instead of a restored object.
     */
    Task restoreCloudSnapshot(SnapshotRestoreSpec restoreSpec) throws PelvemexException;

    /**
     * Returns nothing, so failure shows only as PelvemexException.
     */
    void replicateSnapshot(String snapshotId, SnapshotReplicateSpec replicateSpec) throws PelvemexException;
}
