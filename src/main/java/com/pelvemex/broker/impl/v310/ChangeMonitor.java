package com.pelvemex.broker.impl.v310;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventSubscriber;

/**
 * A utility class for broker implementations to use. It assists with long polling for checks on changes to some underlying object.
 */
public abstract class ChangeMonitor implements EventSubscriber {
	/**
	 * Waiters must synchronize on getMonitor() and wait on it to be woken by accept.
	 */
	private Object changeMonitor;

	/**
	 * Subclasses must implements the setup method that sets up event listeners themselves.
	 * @throws FailedToSetupLongPollException thrown if subclass wants to signal an error in setting up the monitor.
	 */
	protected ChangeMonitor() throws FailedToSetupLongPollException {
		// This is created before setup() runs, so listeners registered there can call accept at
		// once. setup() runs before subclass field initialisers, so it cannot rely on them.
		changeMonitor = new Object();
		if (!setup()) {
			throw new FailedToSetupLongPollException("Failed to setup listening to events of interest to monitor change.");
		}
	}

	/**
	 * @return the object that waits have to be registered against.
	 */
	public final Object getMonitor() {
		return changeMonitor;
	}

	@Override
	public final void accept(Event event, Object handback) {
		if (isRelevantEvent(event, handback)) {
			// notifyAll requires holding the monitor, and it wakes every waiter rather than one.
			synchronized(changeMonitor) {
				// wakes up the thread waiting for change.
				changeMonitor.notifyAll();
			}
		}
	}

	/**
	 * Returning false makes the constructor throw FailedToSetupLongPollException.
	 */
	protected abstract boolean setup();

	protected abstract boolean isRelevantEvent(Event event, Object handback);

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
}
