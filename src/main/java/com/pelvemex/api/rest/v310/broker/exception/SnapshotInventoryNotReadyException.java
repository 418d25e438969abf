package com.pelvemex.api.rest.v310.broker.exception;

import com.pelvemex.api.rest.v310.dto.PelvemexException;

/**
 * Adds no state of its own; each constructor hands its arguments unchanged to the matching
 * PelvemexException constructor.
 */
public class SnapshotInventoryNotReadyException extends PelvemexException {

    private static final long serialVersionUID = 6718492080935582965L;

    public SnapshotInventoryNotReadyException() {
        super();
    }

    public SnapshotInventoryNotReadyException(String message) {
        super(message);
    }

    public SnapshotInventoryNotReadyException(Throwable cause) {
        super(cause);
    }

    public SnapshotInventoryNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
