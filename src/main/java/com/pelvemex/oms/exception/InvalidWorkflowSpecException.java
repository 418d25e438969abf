package com.pelvemex.oms.exception;

/**
 * Checked exception that carries only a message string, with no cause.
 */
public class InvalidWorkflowSpecException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidWorkflowSpecException(String message) {
        super(message);
    }
}
