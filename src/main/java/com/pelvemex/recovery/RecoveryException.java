/*
 * Signals a failed recovery operation. Each constructor passes the message, the cause, or both
 * unchanged to PelvemexException.
 */
package com.pelvemex.recovery;

import com.pelvemex.util.PelvemexException;

public class RecoveryException extends PelvemexException {
    private static final long serialVersionUID = 1L;

    public RecoveryException(String message) {
        super(message);
    }

    public RecoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecoveryException(Throwable cause) {
        super(cause);
    }
}
