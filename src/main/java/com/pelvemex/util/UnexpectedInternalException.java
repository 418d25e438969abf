package com.pelvemex.util;

/**
 * This exception shouldn't be thrown in normal cases. Only for internal error.
 */
public class UnexpectedInternalException extends PelvemexException {
    public UnexpectedInternalException() {
        // With assertions enabled this constructor throws AssertionError, so the exception can
        // never be built; without them it is an ordinary exception.
        assert (false);
    }

    public UnexpectedInternalException(Throwable cause) {
        super(cause);
        assert (false);
    }

    public UnexpectedInternalException(String message) {
        super(message);
        assert (false);
    }

    public UnexpectedInternalException(String message, Throwable cause) {
        super(message, cause);
        assert (false);
    }
}
