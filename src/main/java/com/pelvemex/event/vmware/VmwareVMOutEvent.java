/*
 * Adds no fields; the vmMor argument is stored as the inherited reference and read back through
 * getMor.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

public class VmwareVMOutEvent extends VmwareEvent
{
    private static final long serialVersionUID = -6403068579325727518L;

    public VmwareVMOutEvent(EventType eventType, String uuid, ManagedObjectReference vmMor)
    {
        super(eventType, uuid, vmMor);
    }
}
