package com.pelvemex.event;

public interface EventSubscriber {
     
    /**
     * Runs on a pool thread. o is the handback given at subscribe time.
     */
    void accept(Event e, Object o);

}
