package com.pelvemex.debug;

import com.pelvemex.util.PelvemexException;

/**
 * Thrown by admin operations when a precondition, such as hypervisor readiness, is not met.
 */
public class PelvemexAdminOperationException extends PelvemexException {

    private static final long serialVersionUID = -5091676646394137003L;

    /**
     * Constructs a Pelvemex admin operation exception.
     *
     * @param message Error message.
     */
    public PelvemexAdminOperationException(String message) {
        super(message);
    }
}
