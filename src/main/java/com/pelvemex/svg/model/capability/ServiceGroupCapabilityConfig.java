/*
 * Pairs a capability type, fixed when built, with its config object, which setConfig may replace
 * later; subclasses such as QosCapabilityConfig and QuotaCapabilityConfig only pin the type.
 */
package com.pelvemex.svg.model.capability;

public abstract class ServiceGroupCapabilityConfig {
    private final ServiceGroupCapabilityType type;
    private CapabilityConfig config;

    public ServiceGroupCapabilityType getType() {
        return type;
    }

    public ServiceGroupCapabilityConfig(ServiceGroupCapabilityType type, CapabilityConfig config) {
        this.type = type;
        this.config = config;
    }

    public CapabilityConfig getConfig() {
        return config;
    }

    public void setConfig(CapabilityConfig config) {
        this.config = config;
    }
}
