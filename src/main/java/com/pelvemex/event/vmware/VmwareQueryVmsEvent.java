/*
 * Event asking for a batch of VMs by managed object reference, with a flag marking whether the
 * query serves a full sync.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;
import com.vmware.vim25.ManagedObjectReference;

import java.util.List;

public class VmwareQueryVmsEvent extends VmwareEvent
{
    private static final long serialVersionUID = -4134906573293043408L;

    private List<ManagedObjectReference> vmMors;
    private boolean isForFullSync;

    public VmwareQueryVmsEvent(EventType eventType, List<ManagedObjectReference> mors, boolean isForFullSync)
    {
        // The list goes to the parent as event data and is also kept here by the same reference,
        // while getUuid and getMor stay null for this event.
        super(eventType, mors);
        this.vmMors = mors;
        this.isForFullSync = isForFullSync;
    }

    public List<ManagedObjectReference> getVmMors()
    {
        return vmMors;
    }

    public boolean isForFullSync()
    {
        return isForFullSync;
    }
}
