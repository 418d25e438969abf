/*
 * Pairs a replication configuration id with the error code of the call that produced it, as a
 * plain mutable holder with no checks on either value.
 */
package com.pelvemex.repl.common;

public class CommonReplConfigInfo {

    private CommonReplErrorCode errorCode;
    private long replId;

    public CommonReplConfigInfo(CommonReplErrorCode errorCode, long replId) {
        super();
        this.errorCode = errorCode;
        this.replId = replId;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public long getReplId() {
        return replId;
    }

    public void setReplId(long replId) {
        this.replId = replId;
    }

}
