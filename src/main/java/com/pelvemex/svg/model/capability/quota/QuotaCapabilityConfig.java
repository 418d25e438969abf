/*
 * Wraps a QuotaConfig as a capability config whose type is always QUOTA.
 */
package com.pelvemex.svg.model.capability.quota;

import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

public class QuotaCapabilityConfig extends ServiceGroupCapabilityConfig {
    public QuotaCapabilityConfig(QuotaConfig config) {
        super(ServiceGroupCapabilityType.QUOTA, config);
    }
}
