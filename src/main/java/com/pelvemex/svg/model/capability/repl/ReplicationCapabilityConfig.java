/*
 * Wraps a ReplCapabilityConfig as a service-group capability config tagged with the REPLICATION
 * capability type.
 */
package com.pelvemex.svg.model.capability.repl;

import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

public class ReplicationCapabilityConfig extends ServiceGroupCapabilityConfig {
    public ReplicationCapabilityConfig(ReplCapabilityConfig config) {
        super(ServiceGroupCapabilityType.REPLICATION, config);
    }
}
