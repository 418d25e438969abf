package com.pelvemex.broker.impl.v110;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventSubscriber;

/**
 * Waiters synchronize on getMonitor() and wait on it. accept() wakes them all when a relevant
 * event arrives.
 */
public abstract class ChangeMonitor implements EventSubscriber {

    public static class FailedToSetupLongPollException extends Exception {
        private static final long serialVersionUID = 1L;

        public FailedToSetupLongPollException() {
            super();
        }

        public FailedToSetupLongPollException(String message) {
            super(message);
        }

        public FailedToSetupLongPollException(Throwable cause) {
            super(cause);
        }

        public FailedToSetupLongPollException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private Object changeMonitor = new Object();

    /**
     * Derived classes:
     * 1. should invoke super constructor with super() (as first statement).
     * 2. implement abstract methods setup() and isRelevantEvent(Event event, Object handback)
     * @throws FailedToSetupLongPollException
     */
    protected ChangeMonitor() throws FailedToSetupLongPollException {
        // setup() runs inside the superclass constructor, before subclass field initializers, so
        // it must not depend on subclass instance fields. Returning false aborts construction.
        boolean isSetUp = setup();
        if (!isSetUp) {
            throw new FailedToSetupLongPollException(
                "Failed to setup listening to events of interest to monitor change.");
        }
    }

    public final Object getMonitor() {
        return changeMonitor;
    }

    protected abstract boolean setup();

    /**
     * Derived classes notify the change they are monitoring by overriding
     * protected abstract isRelevantEvent(Event, Object) and return true for
     * events relevant to their change condition.
     */
    @Override
    public final void accept(Event event, Object handback) {
        if (isRelevantEvent(event, handback)) {
            // notifyAll needs the monitor held. It wakes every waiting thread, and a thread that
            // starts waiting afterwards misses this event.
            synchronized (changeMonitor) {
                changeMonitor.notifyAll();
            }
        }
    }

    protected abstract boolean isRelevantEvent(Event event, Object handback);
}
