/*
 * Reports a failed file operation, recording the protocol and path involved along with the message
 * and, optionally, the underlying cause. toString delegates to Util.toString.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.util.Util;

public class FileOperationException extends PelvemexException {
    private String path;
    private String protocol;

    /**
     * Argument order is protocol, then path, then message, which differs from the field
     * declaration order.
     */
    public FileOperationException(final String protocol, final String path, final String message) {
        super(message);
        this.path = path;
        this.protocol = protocol;
    }

    public FileOperationException(final String protocol, final String path, final String message, final Throwable cause) {
        super(message, cause);
        this.path = path;
        this.protocol = protocol;
    }

    public String getPath() {
        return path;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
