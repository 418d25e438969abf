/*
 * Builds a version 300 Snapshot DTO from IPC snapshot attributes. The snapshot ID is derived from
 * the creator's filesystem UUID and snapshot ID. The shared fields are filled by the inherited
 * toRestApiSnapshot300, and the hypervisor type is set from the snapshot format.
 */
package com.pelvemex.broker.impl.v300.adapter;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.dto.domain.Snapshot;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

/**
 * Snapshot class adaptor between the internal representation and external API model.
 */
public class SnapshotApiAdapter extends Adapter {

    public static Snapshot toSnapshot300(SnapshotAttributes s, SnapshotInventory snapshotInventory, ReplManager replManager, PelvemexDebugLogger logger) {
        String ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(s.snapshotGlobalId.creatorFilesystemUUID, s.snapshotGlobalId.creatorSnapshotId);
        Snapshot snapshot = new Snapshot(new Uuid(ssUUID));
        // Common fields are filled before the format check, so this work still runs for an unknown
        // format before the method throws.
        toRestApiSnapshot300(snapshot, s, snapshotInventory, replManager, logger);

        if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.VMWARE_SNAPSHOT) {
            snapshot.setHypervisorType(HypervisorType.VMWARE);
        } else if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.RHEV_SNAPSHOT) {
            snapshot.setHypervisorType(HypervisorType.RHEV);
        } else if (s.getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT) {
            snapshot.setHypervisorType(HypervisorType.HYPERV);
        } else {
            // Formats other than VMware, RHEV and Hyper-V throw IllegalArgumentException, and no
            // snapshot is returned.
            throw new IllegalArgumentException("Unknown snapshot format.");
        }
        return snapshot;
    }

}
