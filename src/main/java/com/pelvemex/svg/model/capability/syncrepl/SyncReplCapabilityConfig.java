/*
 * Wraps a SyncReplConfig as a service-group capability of type SYNC_REPL and keeps a mutable
 * runtime state snapshot alongside it.
 */
package com.pelvemex.svg.model.capability.syncrepl;

import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

/**
 * Service group capability holding a SyncReplConfig together with its SyncReplConfigState.
 */
public class SyncReplCapabilityConfig extends ServiceGroupCapabilityConfig {

    /**
     * Null after construction until setState is called, because the constructor does not set it.
     */
    private SyncReplConfigState state;

    public SyncReplCapabilityConfig(SyncReplConfig config) {
        super(ServiceGroupCapabilityType.SYNC_REPL, config);
    }

    public SyncReplConfigState getState() {
        return state;
    }

    public void setState(SyncReplConfigState state) {
        this.state = state;
    }
}
