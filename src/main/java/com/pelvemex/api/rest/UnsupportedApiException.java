package com.pelvemex.api.rest;

/**
 * An exception to deem when a rest api request doesn't meet application
 * logic usage for a specific API call.
 */
public class UnsupportedApiException extends Exception {
    /**
     * UnsupportedMinorApiVersionException uses the same value. Each UID is checked against its own
     * class only, so the two do not conflict.
     */
    private static final long serialVersionUID = 1940153467507593256L;

    /**
     * Instantiates a new unsupported api exception.
     */
    public UnsupportedApiException() {
        super();
    }

    /**
     * Instantiates a new unsupported api exception.
     * 
     * @param message the message
     */
    public UnsupportedApiException(String message) {
        super(message);
    }

    /**
     * Instantiates a new unsupported api exception.
     * 
     * @param cause the cause
     */
    public UnsupportedApiException(Throwable cause) {
        // The message becomes cause.toString() when the cause is not null.
        super(cause);
    }

    /**
     * Instantiates a new unsupported api exception.
     * 
     * @param message the message
     * @param cause the cause
     */
    public UnsupportedApiException(String message, Throwable cause) {
        super(message, cause);
    }

}
