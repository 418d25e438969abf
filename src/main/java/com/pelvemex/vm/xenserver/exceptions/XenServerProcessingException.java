/*
 * Caught by the processing branch of handleXenServerException, which wraps it as the cause of a
 * ProcessingError; its master subtype takes the same path.
 */
package com.pelvemex.vm.xenserver.exceptions;

public class XenServerProcessingException extends XenServerException {
    public XenServerProcessingException() {
        super();
    }

    public XenServerProcessingException(Throwable cause) {
        super(cause);
    }

    public XenServerProcessingException(String message) {
        super(message);
    }

    public XenServerProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = -5058571091009549739L;
}
