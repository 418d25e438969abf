package com.pelvemex.vm;

import com.pelvemex.util.PelvemexException;

/**
 * Exception thrown from VmStatsAggregator handlers.
 * In case VmStatsAggregator cannot aggregate VmStats written by handlers.
 */

public class CannotAggregateException extends PelvemexException {

    private static final long serialVersionUID = 1L;

    /**
     * Every constructor passes its message and cause straight to PelvemexException.
     */
    public CannotAggregateException() {
        super();
    }

    public CannotAggregateException(Throwable cause) {
        super(cause);
    }

    public CannotAggregateException(String message) {
        super(message);
    }

    public CannotAggregateException(String message, Throwable cause) {
        super(message, cause);
    }

}
