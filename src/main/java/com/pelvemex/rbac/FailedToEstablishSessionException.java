package com.pelvemex.rbac;

/**
 * An exception thrown when a new session cannot be established on the current webserver.
 */
public class FailedToEstablishSessionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The constructors mirror Exception's four forms, so an underlying cause can be attached when
     * a session cannot be set up.
     */
    public FailedToEstablishSessionException() {
        super();
    }

    public FailedToEstablishSessionException(final String message) {
        super(message);
    }

    public FailedToEstablishSessionException(final Throwable cause) {
        super(cause);
    }

    public FailedToEstablishSessionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
