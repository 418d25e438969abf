package com.pelvemex.oms.exception;

/**
 * Checked exception that always carries both a message and a cause, and getTaskByName declares it.
 */
public class InvocationTaskException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvocationTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
