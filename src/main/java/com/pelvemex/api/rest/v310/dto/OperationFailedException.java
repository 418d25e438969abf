/*
 * Exception extending PelvemexException that offers no no-argument constructor; each constructor
 * forwards a message, a cause or both unchanged to the superclass.
 */
package com.pelvemex.api.rest.v310.dto;

/**
 * General exception thrown when any general operation fails.
 */
public class OperationFailedException extends PelvemexException {
    private static final long serialVersionUID = 6549360537380520616L;

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
