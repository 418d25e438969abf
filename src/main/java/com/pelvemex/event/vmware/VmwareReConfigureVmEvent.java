/*
 * Reconfiguration event carrying a VM's current uuid and reference plus the instance uuid it had
 * before.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

public class VmwareReConfigureVmEvent extends VmwareEvent
{
    private static final long serialVersionUID = 5932021434214015932L;

    private String oldInstanceUuid;

    /**
     * The old uuid comes after the reference here, the reverse of the instance-uuid event's
     * constructor.
     */
    public VmwareReConfigureVmEvent(EventType eventType, String uuid, ManagedObjectReference mor, String oldInstanceUuid)
    {
        super(eventType, uuid, mor);
        this.oldInstanceUuid = oldInstanceUuid;
    }

    public String getOldInstanceUuid()
    {
        return oldInstanceUuid;
    }
}
