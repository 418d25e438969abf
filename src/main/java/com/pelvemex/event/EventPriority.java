/*
 * Two priority levels; an Event built without one gets LOW.
 */
package com.pelvemex.event;

public enum EventPriority {
    LOW,
    HIGH;
}
