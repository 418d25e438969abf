/*
 * Subtype of RbacException for persistence failures, so any handler catching RbacException also
 * catches it. It adds no state of its own.
 */
package com.pelvemex.rbac;

/**
 * Exception for handling RBAC persistent exceptions.
 */
public class RbacPersistenceException extends RbacException {
    private static final long serialVersionUID = -3161581135459580051L;

    public RbacPersistenceException(String message) {
        super(message);
    }

    public RbacPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RbacPersistenceException(Throwable cause) {
        super(cause);
    }
}
