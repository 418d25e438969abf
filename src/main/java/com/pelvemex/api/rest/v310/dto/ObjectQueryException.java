/*
 * Exception type with the four standard constructors (none, message, cause, message with cause),
 * each forwarding its arguments unchanged to PelvemexRuntimeException.
 */
package com.pelvemex.api.rest.v310.dto;

/**
 * Exception thrown when query execution on an object fails.
 */
public class ObjectQueryException extends PelvemexRuntimeException {
    private static final long serialVersionUID = 1L;

    public ObjectQueryException() {
        super();
    }

    public ObjectQueryException(String message) {
        super(message);
    }

    public ObjectQueryException(Throwable t) {
        super(t);
    }

    public ObjectQueryException(String message, Throwable t) {
        super(message, t);
    }
}
