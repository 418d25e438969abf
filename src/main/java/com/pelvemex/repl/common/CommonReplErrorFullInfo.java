/*
 * Copies a full error report from either the generated ASYNC form or the CLOUD form into one type.
 * The generated enum code becomes a CommonReplErrorCode tagged with the matching type, and the
 * name and the two description strings are taken over unchanged.
 */
package com.pelvemex.repl.common;

import com.pelvemex.ipc.generated.CloudReplErrorFullInfo;
import com.pelvemex.ipc.generated.ReplErrorFullInfo;
import com.pelvemex.repl.ReplicationType;

public class CommonReplErrorFullInfo {

    private CommonReplErrorCode errorCode;
    private String errorName;
    private String errorDescription;
    private String errorDetailedDescription;


    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDetailedDescription() {
        return errorDetailedDescription;
    }

    public void setErrorDetailedDescription(String errorDetailedDescription) {
        this.errorDetailedDescription = errorDetailedDescription;
    }

    public CommonReplErrorFullInfo(ReplErrorFullInfo info) {
        // The assert runs only when assertions are enabled; otherwise a null info fails on the
        // field access below with a NullPointerException.
        assert (info != null) : "Cannot construct CommonReplErrorFullInfo from Null object";

        // Only the numeric value is kept, tagged ASYNC so later predicates and name lookups use
        // the ASYNC enum.
        this.errorCode = new CommonReplErrorCode(ReplicationType.ASYNC, info.errorCode.getValue());
        this.errorName = info.errorName;
        this.errorDescription = info.errorDescription;
        this.errorDetailedDescription = info.errorDetailedDescription;
    }

    public CommonReplErrorFullInfo(CloudReplErrorFullInfo info) {
        assert (info != null) : "Cannot construct CommonReplErrorFullInfo from Null object";

        // Tagged CLOUD so the same number is read against the CLOUD enum.
        this.errorCode = new CommonReplErrorCode(ReplicationType.CLOUD, info.errorCode.getValue());
        this.errorName = info.errorName;
        this.errorDescription = info.errorDescription;
        this.errorDetailedDescription = info.errorDetailedDescription;
    }

}
