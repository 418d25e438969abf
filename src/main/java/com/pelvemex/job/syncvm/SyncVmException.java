package com.pelvemex.job.syncvm;

import com.pelvemex.job.TaskException;

/**
 * Raised by this package when sync parameters are invalid, the snapshot cannot be found, or the
 * named hypervisor cannot be resolved.
 */
public class SyncVmException extends TaskException {

	private static final long serialVersionUID = -4418042876661682739L;

	/**
     * Constructor.
     */
    public SyncVmException() {
        super();
    }

    /**
     * Constructs an {@code SyncVmException} with the specified cause.
     *
     * @param cause The cause.
     */
    public SyncVmException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an {@code SyncVmException} with the specified detail message.
     *
     * @param message
     *            detailed error message.
     */
    public SyncVmException(String message) {
        super(message);
    }

    /**
     * Constructs an {@code SyncVmException} with the specified detail message and cause.
     *
     * @param message
     *            detailed error message.
     * @param cause
     *            The cause.
     */
    public SyncVmException(String message, Throwable cause) {
        super(message, cause);
    }
}
