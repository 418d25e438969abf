package com.pelvemex.exception;

/**
 * A failed read or write in the storage object repository.
 */
public class ObjectRepositoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public ObjectRepositoryException(String message) {
        super(message);
    }

    public ObjectRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
