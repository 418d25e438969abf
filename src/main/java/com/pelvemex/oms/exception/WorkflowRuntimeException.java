/*
 * Checked exception, since it extends Exception, that carries only a message; callers must catch
 * or declare it.
 */
package com.pelvemex.oms.exception;

public class WorkflowRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public WorkflowRuntimeException(String message) {
        super(message);
    }
}
