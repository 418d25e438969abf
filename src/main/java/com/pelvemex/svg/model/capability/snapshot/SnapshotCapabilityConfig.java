/*
 * Wraps a SnapshotScheduleConfig as a service-group capability config tagged with the SNAPSHOT
 * capability type.
 */
package com.pelvemex.svg.model.capability.snapshot;

import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

public class SnapshotCapabilityConfig extends ServiceGroupCapabilityConfig {
    public SnapshotCapabilityConfig(SnapshotScheduleConfig config) {
        super(ServiceGroupCapabilityType.SNAPSHOT, config);
    }
}
