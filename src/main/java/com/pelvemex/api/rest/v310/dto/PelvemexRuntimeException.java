package com.pelvemex.api.rest.v310.dto;

/**
 * Unchecked counterpart of PelvemexException. UuidException extends it, so no throws clause is
 * needed.
 */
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
