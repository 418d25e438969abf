/*
 * Checked exception with the four standard Exception constructors, each passing its message and/or
 * cause unchanged to the superclass; callers must catch or declare it.
 */
package com.pelvemex.api.rest.v110.dto;

public class PelvemexException extends Exception {
    private static final long serialVersionUID = 2330073137772854702L;

    public PelvemexException() {}

    public PelvemexException(String message) {
        super(message);
    }

    public PelvemexException(Throwable cause) {
        super(cause);
    }

    public PelvemexException(String message, Throwable cause) {
        super(message, cause);
    }
}
