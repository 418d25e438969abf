/*
 * Event that carries a primary or secondary state along with the type and user data kept by the
 * base Event. The state can be replaced after the event is built.
 */
package com.pelvemex.svg.event;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventType;

public class ServiceGroupStateChangedEvent extends Event {
    public enum State {
        PRIMARY,
        SECONDARY
    };
    
    private static final long serialVersionUID = 2955992477853219284L;

    private State state;

    public ServiceGroupStateChangedEvent(EventType type, State state, Object userData) {
        super(type, userData);
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // The type, user data and timestamp come from the base class getters, so this text shows
        // whatever the base class stores.
        return "Event [type=" + super.getType() + ", userData=" + super.getUserData() + ", state =" + getState() + ", timestampInMs=" + super.getTimestampInMs()
                + "]";
    }
}
