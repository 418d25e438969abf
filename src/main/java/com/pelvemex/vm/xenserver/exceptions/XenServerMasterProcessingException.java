/*
 * Subtype of XenServerProcessingException, so handleXenServerException matches it in the
 * processing branch and wraps it as the cause of a ProcessingError; the constructors only forward
 * to the parent.
 */
package com.pelvemex.vm.xenserver.exceptions;

public class XenServerMasterProcessingException extends XenServerProcessingException {
    public XenServerMasterProcessingException() {
        super();
    }

    public XenServerMasterProcessingException(Throwable cause) {
        super(cause);
    }

    public XenServerMasterProcessingException(String message) {
        super(message);
    }

    public XenServerMasterProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = -3841637917933818474L;
}
