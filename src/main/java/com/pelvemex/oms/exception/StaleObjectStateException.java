package com.pelvemex.oms.exception;

/**
 * Checked exception that carries only a message, with no cause and no extra fields.
 */
public class StaleObjectStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public StaleObjectStateException(String message) {
        super(message);
    }
}
