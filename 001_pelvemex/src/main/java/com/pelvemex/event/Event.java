/*
 * Holds one event's type, user object and priority, plus its creation time in milliseconds taken
 * by the constructor; EventService queues and dispatches these objects, and only the user object
 * can be replaced afterwards.
 */
package com.pelvemex.event;

import java.io.Serializable;

public class Event implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private EventType type;
    private Object userData;
    private EventPriority priority;
    
    private long timestamp;

    public Event(EventType type, Object userData) {
        // Without an explicit priority the event is LOW.
        this(type, userData, EventPriority.LOW);
    }

    public Event(EventType type, Object userData, EventPriority priority) {
        this.type = type;
        this.userData = userData;
        this.priority = priority;
        this.timestamp = System.currentTimeMillis();
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public EventType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "Event [type=" + type + ", userData=" + userData + ", priority=" + priority + "]";
    }
}
