package com.pelvemex.job;

/**
 * Reading or writing a job progress record failed.
 */
public class JobProgressException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobProgressException(String message) {
        super(message);
    }

    public JobProgressException(Throwable cause) {
        super(cause);
    }
}
