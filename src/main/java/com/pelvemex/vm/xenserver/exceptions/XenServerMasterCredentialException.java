/*
 * Subtype of XenServerCredentialException, so handleXenServerException matches it in the
 * credential branch and raises InvalidCredentials with the formatted message; the constructors
 * only forward to the parent.
 */
package com.pelvemex.vm.xenserver.exceptions;

public class XenServerMasterCredentialException extends XenServerCredentialException {
    public XenServerMasterCredentialException() {
        super();
    }

    public XenServerMasterCredentialException(Throwable cause) {
        super(cause);
    }

    public XenServerMasterCredentialException(String message) {
        super(message);
    }

    public XenServerMasterCredentialException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = -5033897851784308564L;
}
