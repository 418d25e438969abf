/*
 * Signals that a workflow task failed; each of the three constructors passes its message, its
 * cause or both unchanged to PelvemexException.
 */
package com.pelvemex.api.rest.v310.dto;

/**
 * A workflow task of the requested operation failed.
 */
public class TaskException extends PelvemexException {

    private static final long serialVersionUID = 3636731783L;

    public TaskException(String message) {
        super(message);
    }

    public TaskException(Throwable cause) {
        super(cause);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
