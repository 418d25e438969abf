package com.pelvemex.event;

public interface EventSubscriber {
     
    /**
     * Runs on a pool thread. handback is the object given at subscribe time.
     */
    void accept(Event event, Object handback);

}
