package com.pelvemex.tps;

/**
 * A report could not be created, staged or archived.
 */
public class ReportCreationException extends Exception {
    private static final long serialVersionUID = 2716604185826914013L;

    public ReportCreationException(String message) {
        super(message);
    }

    public ReportCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
