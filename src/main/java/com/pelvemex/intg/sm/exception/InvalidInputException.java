/*
 * Checked exception for rejected input, declared by the SmManagement bitmap methods.
 */
package com.pelvemex.intg.sm.exception;

public class InvalidInputException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
