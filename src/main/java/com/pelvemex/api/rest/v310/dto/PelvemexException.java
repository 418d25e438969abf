/*
 * Checked base exception for this API's DTO package; its four constructors only pass a message, a
 * cause or both up to Exception, adding no state.
 */
package com.pelvemex.api.rest.v310.dto;

public class PelvemexException extends Exception {

    private static final long serialVersionUID = 2330073137772854702L;

    public PelvemexException() {
        super();
    }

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
