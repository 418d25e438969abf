/*
 * General RBAC failure. Each constructor passes the message, the cause, or both unchanged to
 * PelvemexException.
 */
package com.pelvemex.rbac;

import com.pelvemex.util.PelvemexException;

public class RbacException extends PelvemexException {
    private static final long serialVersionUID = 1L;

    public RbacException(String message) {
        super(message);
    }

    public RbacException(String message, Throwable cause) {
        super(message, cause);
    }

    public RbacException(Throwable cause) {
        super(cause);
    }
}
