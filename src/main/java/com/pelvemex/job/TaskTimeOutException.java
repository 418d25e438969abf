package com.pelvemex.job;

/**
 * A task did not finish in the time it was given.
 */
public class TaskTimeOutException extends TaskException {
    private static final long serialVersionUID = 1L;

    public TaskTimeOutException(String message) {
        super(message);
    }
}
