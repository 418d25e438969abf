package com.pelvemex.api.rest.v310.dto;

/**
 * Carries no state of its own; every constructor only delegates to PelvemexException.
 */
public class PartialDeletionException extends PelvemexException {

    private static final long serialVersionUID = 1L;

    public PartialDeletionException() {
    }

    public PartialDeletionException(String msg) {
        super(msg);
    }

    public PartialDeletionException(Throwable t) {
        super(t);
    }

    public PartialDeletionException(String msg, Throwable t) {
        super(msg, t);
    }
}
