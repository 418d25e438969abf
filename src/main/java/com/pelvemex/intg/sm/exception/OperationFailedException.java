/*
 * Checked exception for a failed operation, declared by the SmManagement bitmap methods.
 */
package com.pelvemex.intg.sm.exception;

public class OperationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
