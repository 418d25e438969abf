/*
 * Raised for rejected XenServer credentials; handleXenServerException converts it, including its
 * master subtype, into an InvalidCredentials error holding the formatted message.
 */
package com.pelvemex.vm.xenserver.exceptions;

public class XenServerCredentialException extends XenServerException {
    public XenServerCredentialException() {
        super();
    }

    public XenServerCredentialException(Throwable cause) {
        super(cause);
    }

    public XenServerCredentialException(String message) {
        super(message);
    }

    public XenServerCredentialException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = -354984318494345350L;
}
