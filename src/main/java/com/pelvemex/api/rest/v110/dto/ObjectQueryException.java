package com.pelvemex.api.rest.v110.dto;

/**
 * Each constructor passes its arguments unchanged to the matching PelvemexRuntimeException
 * constructor.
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
