/*
 * Signals that authorization was refused. Each constructor passes the message, the cause, or both
 * straight to PelvemexException.
 */
package com.pelvemex.rbac;

import com.pelvemex.util.PelvemexException;

public class AuthorizationException extends PelvemexException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }
}
