package com.pelvemex.collector;

import com.pelvemex.util.PelvemexException;

/**
 * The constructors only delegate to PelvemexException. The class adds no state beyond its serial id.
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
