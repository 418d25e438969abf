/*
 * Wraps WMI wrapper failures as a PelvemexException, with constructors taking a message, a message
 * and a cause, or only a cause.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.util.PelvemexException;

/**
 * Generic exception thrown by the WMI wrapper.
 */
public class WMIFailureException extends PelvemexException {
    private static final long serialVersionUID = 1536126079093851345L;

    public WMIFailureException(String message) {
        super(message);
    }

    public WMIFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public WMIFailureException(Throwable cause) {
        super(cause);
    }

}
