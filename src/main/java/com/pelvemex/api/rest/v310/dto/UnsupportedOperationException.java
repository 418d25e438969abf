/*
 * Checked exception built from a message, a cause or both; inside this package its simple name
 * shadows java.lang.UnsupportedOperationException.
 */
package com.pelvemex.api.rest.v310.dto;

public class UnsupportedOperationException extends PelvemexException {

    private static final long serialVersionUID = 5854445080528422738L;

    public UnsupportedOperationException(String message) {
        super(message);
    }

    public UnsupportedOperationException(Throwable cause) {
        super(cause);
    }

    public UnsupportedOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
