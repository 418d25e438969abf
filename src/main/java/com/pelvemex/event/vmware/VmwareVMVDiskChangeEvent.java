/*
 * Adds no fields; the class itself, with the inherited uuid and reference, is the event's only
 * content.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

public class VmwareVMVDiskChangeEvent extends VmwareEvent
{
    private static final long serialVersionUID = 2413722306685393703L;

    public VmwareVMVDiskChangeEvent(EventType eventType, String uuid, ManagedObjectReference mor)
    {
        super(eventType, uuid, mor);
    }
}
