/*
 * Signals that authentication failed. Each constructor passes the message, the cause, or both
 * straight to PelvemexException.
 */
package com.pelvemex.rbac;

import com.pelvemex.util.PelvemexException;

public class AuthenticationException extends PelvemexException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
