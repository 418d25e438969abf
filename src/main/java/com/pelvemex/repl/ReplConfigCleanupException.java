/*
 * Declares a PelvemexException subtype named for replication configuration cleanup failures, whose
 * three constructors pass a message, a cause or both to the parent.
 */
package com.pelvemex.repl;

import com.pelvemex.util.PelvemexException;

public class ReplConfigCleanupException extends PelvemexException {

    private static final long serialVersionUID = 1L;

    public ReplConfigCleanupException(String message) {
        super(message);
    }

    public ReplConfigCleanupException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReplConfigCleanupException(Throwable cause) {
        super(cause);
    }
}
