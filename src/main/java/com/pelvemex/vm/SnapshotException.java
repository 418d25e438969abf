package com.pelvemex.vm;

import com.pelvemex.util.PelvemexException;

/**
 * Exception thrown when a snapshot or its configuration cannot be found or read.
 */
public class SnapshotException extends PelvemexException {

    private static final long serialVersionUID = 1L;

    public SnapshotException(String message) {
        super(message);
    }

    public SnapshotException(Throwable cause) {
        super(cause);
    }
}
