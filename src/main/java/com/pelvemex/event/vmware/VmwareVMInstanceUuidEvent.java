/*
 * Event carrying a VM's current uuid and reference together with its previous instance uuid.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

public class VmwareVMInstanceUuidEvent extends VmwareEvent
{
    private static final long serialVersionUID = 7062021434214012403L;

    private String oldInstanceUuid;

    /**
     * The old uuid comes before the reference, the reverse of the reconfigure event's constructor,
     * so arguments must not be swapped when switching between them.
     */
    public VmwareVMInstanceUuidEvent(EventType eventType, String uuid, String oldInstanceUuid,
            ManagedObjectReference mor)
    {
        super(eventType, uuid, mor);
        this.oldInstanceUuid = oldInstanceUuid;
    }

    public String getOldInstanceUuid()
    {
        return oldInstanceUuid;
    }
}
