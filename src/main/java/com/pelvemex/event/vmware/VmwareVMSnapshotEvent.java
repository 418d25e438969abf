/*
 * Event for snapshot activity on a VM uuid; only the uuid is set at construction and the reference
 * is null.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;

public class VmwareVMSnapshotEvent extends VmwareEvent
{
    private static final long serialVersionUID = 6697359971416528573L;

    public VmwareVMSnapshotEvent(EventType eventType, String vmUuid)
    {
        super(eventType, vmUuid, null);
    }

    public boolean getHasSnapshots()
    {
        return hasSnapshots;
    }

    public void setHasSnapshots(boolean hasSnapshots)
    {
        this.hasSnapshots = hasSnapshots;
    }

    public String getTaskName()
    {
        return taskName;
    }

    public void setTaskName(String taskName)
    {
        this.taskName = taskName;
    }

    /**
     * These start as false and null and stay so until the setters run, so a reader sees defaults
     * until the producer fills them in.
     */
    private boolean hasSnapshots;
    private String taskName;
}
