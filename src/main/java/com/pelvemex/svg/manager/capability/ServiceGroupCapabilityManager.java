package com.pelvemex.svg.manager.capability;

import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

import java.util.List;

/**
 * Holds the capabilities (replication, snapshot, SRM, SyncRepl, QoS, quota) of a service group, at
 * most one config per type.
 */
public interface ServiceGroupCapabilityManager {

    /**
     * The kinds of capability manager; the name is what the persisted group records.
     */
    enum CapabilityManagerType {
        DEFAULT
    }

    CapabilityManagerType getType();

    /**
     * Returns the config of the given type, or null when the group lacks that capability.
     */
    ServiceGroupCapabilityConfig getCapability(ServiceGroupCapabilityType type);

    /**
     * Sets the config of the given type, replacing any earlier one.
     */
    void addCapability(ServiceGroupCapabilityType type, ServiceGroupCapabilityConfig config);

    /**
     * Returns the removed config, or null when there was none.
     */
    ServiceGroupCapabilityConfig removeCapability(ServiceGroupCapabilityType type);

    /**
     * The types held, in the order they were first added.
     */
    List<ServiceGroupCapabilityType> getAllCapabilities();
}
