package com.pelvemex.oms.exception;

/**
 * Thrown while a service (the first argument, e.g. "JobService") cannot take requests yet.
 */
public class NotReadyException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotReadyException(String serviceName, String message) {
        super(message);
    }
}
