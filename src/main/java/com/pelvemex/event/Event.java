/*
 * Carries a typed event with an optional payload and priority, stamped with the wall-clock time at
 * construction unless the setter overwrites it, and supplies a key for spotting queued duplicates.
 */
package com.pelvemex.event;

import java.io.Serializable;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;
    private EventType type;
    private Object userData;
    private EventPriority priority;
    private long timestampInMs = 0;
    
    public Event(EventType t, Object u){
        // Events built without a priority default to LOW.
        this(t,u,EventPriority.LOW);
    }
    
    public Event(EventType t, Object u, EventPriority p){
        type = t;
        userData = u;
        priority = p;
        timestampInMs = System.currentTimeMillis();
    }
    
    public Object getUserData() {
        return userData;
    }
    
    public void setUserData(Object data) {
        userData = data;
    }
    
    public EventType getType() {
        return type;
    }
    
    public long getTimestampInMs() {
        return timestampInMs;
    }

    public void setTimestampInMs(long timestamp) {
        timestampInMs = timestamp;
    }

    @Override
    public String toString() {
        return "Event [type=" + type + ", userData=" + userData + ", priority="
                + priority + ", timestampInMs=" + timestampInMs + "]";
    }

    /**
     * Only a null or String payload yields a key, either the type name alone or the type name plus
     * "-" plus the string; any other payload returns null, so EventService never treats it as a
     * duplicate.
     */
    public String getConsolidateKey() {
        if (userData == null) {
            return type.name();
        }
        if (userData instanceof String) {
            return type.name() + "-" + userData;
        }
        return null;
    }

}
