/*
 * Unchecked exception raised when a string does not fit the identifier format, such as one longer
 * than the allowed length; each constructor only passes its message and cause to the superclass.
 */
package com.pelvemex.api.rest.v110.dto;

public class UuidException extends PelvemexRuntimeException {

    private static final long serialVersionUID = 2154464037530332500L;

    public UuidException() {
        super();
    }

    public UuidException(String message) {
        super(message);
    }

    public UuidException(Throwable cause) {
        super(cause);
    }

    public UuidException(String message, Throwable cause) {
        super(message, cause);
    }
}
