/*
 * Signals an incomplete VM; each constructor passes its message and cause straight to
 * PelvemexException.
 */
package com.pelvemex.vm;

import com.pelvemex.util.PelvemexException;

/**
 * Exception thrown when a VM is incomplete.
 */
public class IncompleteVmException extends PelvemexException {

    /**
     * Fixed serial version for this serializable exception.
     */
    private static final long serialVersionUID = 1L;

    public IncompleteVmException() {
        super();
    }

    public IncompleteVmException(Throwable cause) {
        super(cause);
    }

    public IncompleteVmException(String message) {
        super(message);
    }

    public IncompleteVmException(String message, Throwable cause) {
        super(message, cause);
    }
}
