/*
 * Error type for RPO snapshot operations; each constructor hands its message and cause to
 * PelvemexException, and the persistence layer throws it when a save or delete cannot complete.
 */
package com.pelvemex.rposnapshot.model;

import com.pelvemex.util.PelvemexException;

/**
 * RPO snapshot Exception
 * 
 */

public class RPOSnapshotException extends PelvemexException {
    private static final long serialVersionUID = 2993650022690101812L;

    public RPOSnapshotException() {
        super();
    }

    public RPOSnapshotException(String s) {
        super(s);
    }

    public RPOSnapshotException(Throwable cause) {
        super(cause);
    }

    public RPOSnapshotException(String s, Throwable cause) {
        super(s, cause);
    }
}
