/*
 * Holds a set of event types and matches an Event whose type is one of them by reference
 * comparison; select adds a type once, deselect removes it by its position, and every access locks
 * the list. An empty selector matches nothing.
 */
package com.pelvemex.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventSelector implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Initial list capacity only; more types can be added.
     */
    private static final int SELECT_LEN = 6;
    
    private List<EventType> selectors = new ArrayList<>(SELECT_LEN);
    
    public boolean match(Event e) {
        EventType et = e.getType();
        synchronized(selectors) {
            for (EventType t : selectors) {
                if (t == et)
                    return true;
            }
        }
        return false;
    }
    
    public void select(EventType type) {
        synchronized(selectors) {
            boolean ex = false;
            for (EventType e : selectors) {
                if (type == e) {
                    ex = true;
                    break;
                }
            }
            if (!ex) {
                selectors.add(type);
            }
        }
    }
    
    public void deselect(EventType type) {
        synchronized(selectors) {
            boolean ex = false;
            int index = 0;
            for (EventType e : selectors) {
                if (type == e) {
                    ex = true;
                    break;
                } 
                index++;
            }
            if (ex) {
                // Removal by index; the loop stops at the first match, and select keeps at most
                // one.
                selectors.remove(index);
            }
        }
    }
}
