/*
 * Event describing tag changes on a VM, with a tag name, a key-to-value map and a creation
 * timestamp; the integer-key name map and the operation are optional and attached later through
 * setters.
 */
package com.pelvemex.event.vmware;

import com.pelvemex.event.EventType;

import java.util.Map;

public class VmwareVMTagEvent extends VmwareEvent
{
    private static final long serialVersionUID = 203027725454232230L;

    /**
     * Named operation values for setOperation; the setter stores any string as given and does not
     * check it against these.
     */
    public static final String ADD = "ADD";
    public static final String ASSIGN = "ASSIGN";
    public static final String REMOVE = "REMOVE";
    public static final String REPLACE = "REPLACE";
    public static final String CLEAR = "CLEAR";

    private String name;
    private Map<String, String> keyValues;
    private long timestamp;
    private Map<Integer, String> keyToNames;
    private String operation;

    public VmwareVMTagEvent(EventType eventType, String uuid, String name, Map<String, String> keyValues)
    {
        super(eventType, uuid, null);
        this.name = name;
        this.keyValues = keyValues;
        // Epoch milliseconds taken at the moment this object is built.
        this.timestamp = System.currentTimeMillis();
        // keyToNames and operation stay null until their setters run, so getOperation returns null
        // for an event whose operation was never set.
        this.keyToNames = null;
        this.operation = null;
    }

    public String getName()
    {
        return name;
    }

    public Map<String, String> getKeyValues()
    {
        return keyValues;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public Map<Integer, String> getKeyToNames()
    {
        return keyToNames;
    }

    public void setKeyToNames(Map<Integer, String> keyToNames)
    {
        this.keyToNames = keyToNames;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation(String op)
    {
        operation = op;
    }
}
