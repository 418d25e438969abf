/*
 * Event pairing a VM uuid with whether it is a template; the reference is null.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;

public class VmwareVMTemplateEvent extends VmwareEvent
{
    private static final long serialVersionUID = -4134906573293049648L;

    /**
     * Boxed, so it may be null; unboxing getIsTemplate into a boolean would then throw
     * NullPointerException.
     */
    private Boolean isTemplate;

    public Boolean getIsTemplate()
    {
        return isTemplate;
    }

    public VmwareVMTemplateEvent(EventType eventType, String uuid, Boolean isTemplate)
    {
        super(eventType, uuid, null);
        this.isTemplate = isTemplate;
    }
}
