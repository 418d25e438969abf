package com.pelvemex.alertmgmt.exception;

import com.pelvemex.db.PersistenceException;

/**
 * Failure of an alert DAO. A PersistenceException, so callers that handle database errors
 * handle this one too.
 */
public class DAOException extends PersistenceException {
    private static final long serialVersionUID = 1L;

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
