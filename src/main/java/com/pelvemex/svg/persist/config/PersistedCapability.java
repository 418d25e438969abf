/*
 * Pairs a ServiceGroupCapabilityType with its settings, held as the abstract
 * PersistedServiceGroupConfig so that any subclass fits. Both fields are set together in the
 * constructor and can later be replaced one at a time, and nothing checks either for null.
 */
package com.pelvemex.svg.persist.config;

import com.pelvemex.persist.Updatable;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

public class PersistedCapability extends Updatable {
    // Type of capability.
    ServiceGroupCapabilityType type;

    // Capability configuration
    PersistedServiceGroupConfig config;

    public PersistedCapability(ServiceGroupCapabilityType type, PersistedServiceGroupConfig config) {
        this.type = type;
        this.config = config;
    }

    public ServiceGroupCapabilityType getType() {
        return type;
    }

    public void setType(ServiceGroupCapabilityType type) {
        this.type = type;
    }

    public PersistedServiceGroupConfig getConfig() {
        return config;
    }

    public void setConfig(PersistedServiceGroupConfig config) {
        this.config = config;
    }

    @Override
    public String toString() {
        // The text ends with the Updatable superclass's own toString output after the closing
        // brace, so inherited state is printed there.
        return "PersistedCapability{" +
                "type=" + type +
                ", config=" + config +
                "} " + super.toString();
    }
}
