/*
 * Base for the VMware events, holding an entity uuid and a managed object reference that
 * subclasses pass up through the public constructor.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

public class VmwareEvent extends Event
{
    private static final long serialVersionUID = -7955393553983590203L;

    /**
     * Hands data straight to the parent and leaves uuid and mor null, so a subclass using this
     * path carries its payload as event data instead.
     */
    protected VmwareEvent(EventType eventType, Object data)
    {
        super(eventType, data);
    }

    private VmwareEvent(EventType eventType, Object data, EventPriority priority)
    {
        super(eventType, data, priority);
    }

    public VmwareEvent(EventType eventType, String uuid, ManagedObjectReference mor)
    {
        // Passes null as parent data, so the event's identity lives only in uuid and mor.
        super(eventType, null);
        this.uuid = uuid;
        this.mor = mor;
    }

    private String uuid;
    private ManagedObjectReference mor;

    public ManagedObjectReference getMor()
    {
        return mor;
    }

    public String getUuid()
    {
        return uuid;
    }
}
