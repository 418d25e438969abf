package com.pelvemex.vm.rhev;

import com.pelvemex.util.PelvemexException;

/**
 * RHEV-specific PelvemexException; every constructor passes its arguments straight to the
 * superclass.
 */
public class RhevException extends PelvemexException {

    private static final long serialVersionUID = -6280733666183228731L;

    public RhevException() {
    }

    public RhevException(Throwable cause) {
        super(cause);
    }

    public RhevException(String message) {
        super(message);
    }

    public RhevException(String message, Throwable cause) {
        super(message, cause);
    }

}
