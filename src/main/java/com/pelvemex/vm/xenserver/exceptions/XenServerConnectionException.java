/*
 * Raised for a failed XenServer connection; handleXenServerException turns it, and its master
 * subtype, into a ConnectionError carrying the manager and the formatted message.
 */
package com.pelvemex.vm.xenserver.exceptions;

/**
 * XenServer vmManager related exception.
 */
public class XenServerConnectionException extends XenServerException {
    public XenServerConnectionException() {
        super();
    }

    public XenServerConnectionException(Throwable cause) {
        super(cause);
    }

    public XenServerConnectionException(String message) {
        super(message);
    }

    public XenServerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 8930113987827404904L;
}
