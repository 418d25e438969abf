package com.pelvemex.api.rest.v110.dto;

/**
 * Unchecked counterpart of PelvemexException with the same four constructors; callers need not
 * declare it.
 */
public class PelvemexRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 4664870796585316942L;

    public PelvemexRuntimeException() {}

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
