/*
 * Checked exception built from a cause, with or without its own message, so callers must catch or
 * declare it.
 */
package com.pelvemex.oms.exception;

public class WorkflowInterruptedException extends Exception {
    private static final long serialVersionUID = 1L;

    public WorkflowInterruptedException(Throwable cause) {
        super(cause);
    }

    public WorkflowInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
