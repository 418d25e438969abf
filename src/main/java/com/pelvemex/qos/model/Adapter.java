/*
 * Converts VM QoS configs between the in-memory model and the persisted record that
 * QoSPersistenceImpl stores and caches. adaptPersistedToModel serves reads from the cache, and
 * adaptModelToPerstistedConfig prepares a record before each write.
 */
package com.pelvemex.qos.model;

import com.pelvemex.qos.persist.PersistedVirtualMachineQoSConfig;

public class Adapter {

    /**
     * Null input gives null. Update time and pending-delete are set after construction because the
     * model constructor takes only the ids and IOPS limits.
     */
    public static VirtualMachineQoSConfig
            adaptPersistedToModel(PersistedVirtualMachineQoSConfig persisted) {
        if (persisted == null) {
            return null;
        }
        VirtualMachineQoSConfig vmQoSConfig = new VirtualMachineQoSConfig(persisted.getId(),
                persisted.getInstanceUuid(), persisted.getMinNormalizedIops(),
                persisted.getMaxNormalizedIops());
        vmQoSConfig.setUpdateTime(persisted.getUpdateTime());
        vmQoSConfig.setPendingDelete(persisted.isPendingDelete());
        return vmQoSConfig;
    }

    public static PersistedVirtualMachineQoSConfig adaptModelToPerstistedConfig(
            VirtualMachineQoSConfig model, PersistedVirtualMachineQoSConfig persisted) {
        // When an existing record is passed in, it is changed in place and returned, so the fields
        // it inherits are kept. The update time is not copied, and model must not be null.
        if (persisted == null) {
            persisted = new PersistedVirtualMachineQoSConfig();
        }
        // The model's Pelvemex UUID becomes the persisted id, which is the cache key in
        // QoSPersistenceImpl.
        persisted.setId(model.getPelvemexUuid());
        persisted.setInstanceUuid(model.getInstanceUuid());
        persisted.setMaxNormalizedIops(model.getMaxNormalizedIops());
        persisted.setMinNormalizedIops(model.getMinNormalizedIops());
        persisted.setPendingDelete(model.isPendingDelete());
        return persisted;
    }
}
