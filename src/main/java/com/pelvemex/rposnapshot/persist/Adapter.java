/*
 * Converts between the runtime RPOSnapshot and its stored PersistedRPOSnapshot form; the stored id
 * holds the Pelvemex VM UUID and the hypervisor type is stored as its enum name.
 */
package com.pelvemex.rposnapshot.persist;

import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.vm.HypervisorType;

public class Adapter {

    /**
     * Adapt persisted RPO snapshot to the runtime model
     */
    public static RPOSnapshot adaptPersistedToModel(
            PersistedRPOSnapshot persisted) {
        if (persisted == null) return null;
        HypervisorType hypervisorType = HypervisorType
                .fromString(persisted.getHypervisorType());
        // The persisted id is the Pelvemex VM UUID.
        RPOSnapshot model = new RPOSnapshot(persisted.getId(),
                persisted.getVmInstanceUUID(), hypervisorType);
        model.setPendingDelete(persisted.isPendingDelete());
        model.setUpdateTime(persisted.getUpdateTime());
        return model;
    }

    /**
     * Update the persisted RPO snapshot with RPO snapshot
     */
    public static void adaptRPOSnapshotToPersisted(RPOSnapshot model,
            PersistedRPOSnapshot persisted) {
        if (model == null) {
            return;
        }

        if (persisted == null) {
            persisted = new PersistedRPOSnapshot();
        }
        // Only id, instance UUID, pending flag and hypervisor type are copied; the model's update
        // time is never written here.
        persisted.setId(model.getVmPelvemexUUID());
        persisted.setVmInstanceUUID(model.getVmInstanceUUID());
        persisted.setPendingDelete(model.isPendingDelete());

        // A null hypervisor type leaves the stored type string as it was, so clearing the type on
        // a model never clears it in storage.
        if (model.getHypervisorType() != null) {
            persisted.setHypervisorType(model.getHypervisorType().name());
        }
    }
}
