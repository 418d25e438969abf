/*
 * Stores at most one config per capability type in a map the caller supplies, and answers lookups,
 * replacements and removals straight from it. The type list is a fresh copy of the map's keys, so
 * it follows the map's iteration order.
 */
package com.pelvemex.svg.manager.capability;

import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the capabilities in the map it is given; callers pass a LinkedHashMap to keep their order.
 */
public class DefaultCapabilityManager implements ServiceGroupCapabilityManager {

    /**
     * The caller's map itself, not a copy, so changes made through either side are seen by the
     * other.
     */
    private final Map<ServiceGroupCapabilityType, ServiceGroupCapabilityConfig> capabilities;

    public DefaultCapabilityManager(Map<ServiceGroupCapabilityType, ServiceGroupCapabilityConfig> capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public CapabilityManagerType getType() {
        return CapabilityManagerType.DEFAULT;
    }

    @Override
    public ServiceGroupCapabilityConfig getCapability(ServiceGroupCapabilityType type) {
        return capabilities.get(type);
    }

    @Override
    public void addCapability(ServiceGroupCapabilityType type, ServiceGroupCapabilityConfig config) {
        capabilities.put(type, config);
    }

    @Override
    public ServiceGroupCapabilityConfig removeCapability(ServiceGroupCapabilityType type) {
        return capabilities.remove(type);
    }

    @Override
    public List<ServiceGroupCapabilityType> getAllCapabilities() {
        // Copying the key set lets callers change the returned list without touching the map; with
        // a LinkedHashMap, a type removed and added again moves to the end.
        return new ArrayList<>(capabilities.keySet());
    }
}
