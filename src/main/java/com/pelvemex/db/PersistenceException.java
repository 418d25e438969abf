package com.pelvemex.db;

/**
 * Thrown when a database operation fails; checked, so callers handle or declare it.
 */
public class PersistenceException extends com.pelvemex.util.PelvemexException {
    private static final long serialVersionUID = -4262207476395093710L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
