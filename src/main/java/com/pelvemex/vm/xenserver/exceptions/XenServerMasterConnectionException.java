/*
 * Subtype of XenServerConnectionException, so handleXenServerException matches it in the
 * connection branch and raises a ConnectionError with the manager; the constructors only forward
 * to the parent.
 */
package com.pelvemex.vm.xenserver.exceptions;

public class XenServerMasterConnectionException extends XenServerConnectionException {
    public XenServerMasterConnectionException() {
        super();
    }

    public XenServerMasterConnectionException(Throwable cause) {
        super(cause);
    }

    public XenServerMasterConnectionException(String message) {
        super(message);
    }

    public XenServerMasterConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 8730580208025063308L;
}
