/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.pelvemex.oms.exception;

public class WorkflowTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    public WorkflowTimeoutException(String message) {
        super(message);
    }
}
