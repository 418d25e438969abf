/*
 * Event pairing a VM uuid with a host name string; the reference is passed as null, so getMor
 * returns null.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;

public class VmwareVMHostChangeEvent extends VmwareEvent
{
    private static final long serialVersionUID = 773314225440785237L;

    private String hostName;

    public String getHostName()
    {
        return hostName;
    }

    public VmwareVMHostChangeEvent(EventType eventType, String uuid, String hostName)
    {
        super(eventType, uuid, null);
        this.hostName = hostName;
    }
}
