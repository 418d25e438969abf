/*
 * Holds the outcome of a destination request, the error code and the destination id, both stored
 * as given; the id alone does not record which replication type produced it.
 */
package com.pelvemex.repl.common;

public class CommonReplDestinationInfo {

    private CommonReplErrorCode errorCode;
    private long destinationId;

    public CommonReplDestinationInfo(CommonReplErrorCode errorCode, long destinationId) {
        super();
        this.errorCode = errorCode;
        this.destinationId = destinationId;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public long getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(long destinationId) {
        this.destinationId = destinationId;
    }
}
