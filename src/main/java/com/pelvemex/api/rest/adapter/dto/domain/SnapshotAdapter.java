/*
 * Converts a v310 snapshot DTO into the v110 Snapshot shape by copying each field across one by
 * one. Most values pass through unchanged. The consistency enum is matched by constant name, the
 * last-updated time is flattened to epoch milliseconds, and the snapshot and VM identifiers go
 * through VMAdapter.adaptUuidto110.
 */
package com.pelvemex.api.rest.adapter.dto.domain;

import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;

public class SnapshotAdapter {
    /**
     * A null input yields null rather than an empty Snapshot, so callers must null-check the
     * result.
     */
    public static Snapshot adaptSnapshotFrom310to110(com.pelvemex.api.rest.v310.dto.domain.Snapshot snapshot) {
        if (snapshot != null) {
            Snapshot result = new Snapshot();

            result.setCloneReferenceCount(snapshot.getCloneReferenceCount());
            // The v310 consistency must be non-null and its constant name must also exist in the
            // v110 enum; otherwise this throws NullPointerException or IllegalArgumentException
            // respectively.
            result.setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency.valueOf(snapshot.getConsistency().name()));
            result.setCreateDate(snapshot.getCreateTime());
            result.setCreatorName(snapshot.getCreatorName());
            result.setDescription(snapshot.getDescription());
            result.setExpirationTime(snapshot.getExpirationTime());
            result.setIsCollapsed(snapshot.getIsCollapsed());
            result.setIsDeleted(snapshot.getIsDeleted());
            result.setIsLastReplicatedSnapshot(snapshot.getIsLastReplicatedSnapshot());
            result.setIsOrphaned(snapshot.getIsOrphaned());
            result.setIsReplica(snapshot.getIsReplica());
            // A missing time becomes 0 rather than null, which reads as the epoch; a present time
            // is stored as its millisecond value.
            result.setLastUpdatedTime(snapshot.getLastUpdatedTime() != null ? snapshot.getLastUpdatedTime().getMillis() : 0);
            result.setLocalAlias(snapshot.getLocalAlias());
            result.setReplicaRetentionMinutes(snapshot.getReplicaRetentionMinutes());
            result.setReplicationId(snapshot.getReplicationId());
            result.setSizeChangedMB(snapshot.getSizeChangedMB());
            result.setTimeDeleted(snapshot.getTimeDeleted());
            result.setUuid(VMAdapter.adaptUuidto110(snapshot.getUuid()));
            result.setVcenterInstanceUuid(snapshot.getVcenterInstanceUuid());
            result.setVmIsTemplate(snapshot.getVmIsTemplate());
            result.setVmName(snapshot.getVmName());
            result.setVmUuid(VMAdapter.adaptUuidto110(snapshot.getVmUuid()));

            return result;
        } else {
            return null;
        }
    }
}
