/*
 * VMware event carrying the new name of a renamed entity alongside the inherited uuid and managed
 * object reference.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

public class VmwareEntityRenameEvent extends VmwareEvent
{
    private static final long serialVersionUID = -589026096784799896L;

    private String newName;

    /**
     * Overload for callers without a managed object reference; getMor then returns null for this
     * event.
     */
    public VmwareEntityRenameEvent(EventType eventType, String uuid, String newName)
    {
        super(eventType, uuid, null);
        this.newName = newName;
    }

    public VmwareEntityRenameEvent(EventType eventType, String uuid, ManagedObjectReference mor, String newName)
    {
        super(eventType, uuid, mor);
        this.newName = newName;
    }

    public String getNewName()
    {
        return newName;
    }
}
