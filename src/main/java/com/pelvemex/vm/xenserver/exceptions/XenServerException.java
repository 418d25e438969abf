/*
 * Root of the XenServer exceptions here, extending PelvemexException. handleXenServerException
 * turns an instance that matches no more specific subtype into a ProcessingError that keeps it as
 * the cause.
 */
package com.pelvemex.vm.xenserver.exceptions;

import com.pelvemex.util.PelvemexException;

/**
 * XenServer vmManager related exception.
 */
public class XenServerException extends PelvemexException {
    public XenServerException() {
        super();
    }

    public XenServerException(Throwable cause) {
        super(cause);
    }

    public XenServerException(String message) {
        super(message);
    }

    public XenServerException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = -1975975373934354028L;
}
