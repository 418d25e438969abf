package com.pelvemex.oms.exception;

public class FileOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileOperationException(String message) {
        super(message);
    }

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A failure on a path reached through the given protocol, e.g. ("nfs", "/a/b", "Unknown protocol").
     */
    public FileOperationException(String protocol, String path, String reason) {
        super(protocol + " path '" + path + "': " + reason);
    }
}
