/*
 * Event for a custom field definition, carrying the old and new field names and an integer key,
 * with no VM uuid or reference attached, so getUuid and getMor return null.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;

public class VmwareVMCustomFieldDefEvent extends VmwareEvent
{
    private static final long serialVersionUID = -5436637613035233858L;

    String oldFieldName;
    String fieldName;
    int key;
    long timestamp;

    public VmwareVMCustomFieldDefEvent(EventType eventType, String oldFieldName, String fieldName, int key)
    {
        super(eventType, null, null);
        this.oldFieldName = oldFieldName;
        this.fieldName = fieldName;
        this.key = key;
        // Epoch milliseconds taken at the moment this object is built.
        this.timestamp = System.currentTimeMillis();
    }

    public String getOldFieldName()
    {
        return oldFieldName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public int getKey()
    {
        return key;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
