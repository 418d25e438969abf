/*
 * Adds no state: only the class itself, with the inherited uuid and reference, separates it from
 * the other VMware events.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

public class VmwareVMInEvent extends VmwareEvent
{
    private static final long serialVersionUID = 2759680853861420036L;

    public VmwareVMInEvent(EventType eventType, String uuid, ManagedObjectReference mor)
    {
        super(eventType, uuid, mor);
    }
}
