/*
 * Checked exception for warning conditions, offering the standard constructor forms for a message,
 * a cause or both.
 */
package com.pelvemex.api.rest.vcommon.dto;

public class PelvemexWarningException extends Exception {

    private static final long serialVersionUID = 8428224665409581200L;

    public PelvemexWarningException() {
    }

    public PelvemexWarningException(String warningMessage) {
        super(warningMessage);
    }

    public PelvemexWarningException(Throwable cause) {
        super(cause);
    }

    public PelvemexWarningException(String warningMessage, Throwable cause) {
        super(warningMessage, cause);
    }

}
