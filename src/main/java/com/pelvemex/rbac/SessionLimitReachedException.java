/*
 * Checked exception with the four standard Throwable constructors and no state of its own. Every
 * method that throws it must declare it.
 */
package com.pelvemex.rbac;

/**
 * An exception thrown when we reach webserver's session limit.
 */
public class SessionLimitReachedException extends Exception {
    private static final long serialVersionUID = 1L;

    public SessionLimitReachedException() {
        super();
    }

    public SessionLimitReachedException(final String message) {
        super(message);
    }

    public SessionLimitReachedException(final Throwable cause) {
        super(cause);
    }

    public SessionLimitReachedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
