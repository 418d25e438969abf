/*
 * Checked exception for replication failures, built from a message, a cause or both, each passed
 * unchanged to PelvemexException.
 */
package com.pelvemex.repl;

import com.pelvemex.util.PelvemexException;

public class ReplicationException extends PelvemexException {
    private static final long serialVersionUID = 1L;

    public ReplicationException(String message) {
        super(message);
    }

    public ReplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReplicationException(Throwable cause) {
        super(cause);
    }
}
