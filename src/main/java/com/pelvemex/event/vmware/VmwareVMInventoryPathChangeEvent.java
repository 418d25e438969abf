package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

/*
 * This is used for the case when VM folder change occurs.
 */
public class VmwareVMInventoryPathChangeEvent extends VmwareEvent
{
    private static final long serialVersionUID = -4084238604570019498L;

    /**
     * Only signals the change. The new path is not carried, so it has to be looked up via uuid or
     * mor.
     */
    public VmwareVMInventoryPathChangeEvent(EventType eventType, String uuid, ManagedObjectReference mor)
    {
        super(eventType, uuid, mor);
    }
}
