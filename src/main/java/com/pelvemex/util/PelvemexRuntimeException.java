/*
 * Unchecked exception type whose four constructors each pass their message and/or cause straight
 * to RuntimeException, so callers need no throws clause.
 */
package com.pelvemex.util;

public class PelvemexRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 4664870796585316942L;

    public PelvemexRuntimeException() {
        super();
    }

    public PelvemexRuntimeException(String message) {
        super(message);
    }

    public PelvemexRuntimeException(Throwable cause) {
        super(cause);
    }

    public PelvemexRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
