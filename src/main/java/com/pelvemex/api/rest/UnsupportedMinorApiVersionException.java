package com.pelvemex.api.rest;

/**
 * An exception to deem when a rest api request doesn't meet application
 * logic usage for minor api version.
 */
public class UnsupportedMinorApiVersionException extends Exception {
    /**
     * UnsupportedApiException uses the same value. Each UID is checked against its own class only,
     * so the two do not conflict.
     */
    private static final long serialVersionUID = 1940153467507593256L;


    /**
     * Instantiates a new Unsupported minor api version exception.
     */
    public UnsupportedMinorApiVersionException() {
        super();
    }

    /**
     * Instantiates a new Unsupported minor api version exception.
     * 
     * @param message the message
     */
    public UnsupportedMinorApiVersionException(String message) {
        super(message);
    }

    /**
     * Instantiates a new Unsupported minor api version exception.
     * 
     * @param cause the cause
     */
    public UnsupportedMinorApiVersionException(Throwable cause) {
        // The message becomes cause.toString() when the cause is not null; otherwise it stays
        // null.
        super(cause);
    }

    /**
     * Instantiates a new Unsupported minor api version exception.
     * 
     * @param message the message
     * @param cause the cause
     */
    public UnsupportedMinorApiVersionException(String message, Throwable cause) {
        super(message, cause);
    }

}
