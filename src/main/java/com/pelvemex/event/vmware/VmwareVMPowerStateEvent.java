/*
 * Event pairing a VM uuid with its power state as a plain string; the reference is null.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;

public class VmwareVMPowerStateEvent extends VmwareEvent
{
    private static final long serialVersionUID = -1848344790116957851L;

    /**
     * This null initializer is always overwritten by the constructor.
     */
    private String powerState = null;

    public String getPowerState()
    {
        return powerState;
    }

    public VmwareVMPowerStateEvent(EventType eventType, String uuid, String powerState)
    {
        super(eventType, uuid, null);
        this.powerState = powerState;
    }
}
