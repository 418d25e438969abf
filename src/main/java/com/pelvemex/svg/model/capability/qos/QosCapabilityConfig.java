/*
 * Wraps a VirtualMachineQoSConfig as a QOS capability; passing it to the base constructor means
 * that class must implement CapabilityConfig.
 */
package com.pelvemex.svg.model.capability.qos;

import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

public class QosCapabilityConfig extends ServiceGroupCapabilityConfig {
    public QosCapabilityConfig(VirtualMachineQoSConfig config) {
        super(ServiceGroupCapabilityType.QOS, config);
    }
}
