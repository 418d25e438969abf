package com.pelvemex.vm;

/**
 * Exception reported when a snapshot no longer exists.
 */
public class SnapshotNotFoundException extends SnapshotException {

    private static final long serialVersionUID = 1L;

    public SnapshotNotFoundException(String message) {
        super(message);
    }
}
