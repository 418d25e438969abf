/*
 * Signals that the appliance model cannot take a requested configuration; the three constructors
 * pass their message, their cause or both unchanged to PelvemexException and add no state.
 */
package com.pelvemex.api.rest.v310.dto;

/**
 * The appliance model does not support the requested configuration.
 */
public class UnsupportedModelException extends PelvemexException {

    private static final long serialVersionUID = 2466284743L;

    public UnsupportedModelException(String message) {
        super(message);
    }

    public UnsupportedModelException(Throwable cause) {
        super(cause);
    }

    public UnsupportedModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
