package com.pelvemex.api.rest.v310.dto;

/**
 * The file system or another service the operation needs could not be reached.
 */
public class ConnectionException extends PelvemexException {

    private static final long serialVersionUID = 7310029L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
