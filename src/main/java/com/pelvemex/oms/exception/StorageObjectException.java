/*
 * Checked exception for storage object failures, built from a message, a cause or both, so callers
 * must catch or declare it.
 */
package com.pelvemex.oms.exception;

public class StorageObjectException extends Exception {
    private static final long serialVersionUID = 1L;

    public StorageObjectException(String message) {
        super(message);
    }

    public StorageObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageObjectException(Throwable cause) {
        super(cause);
    }
}
