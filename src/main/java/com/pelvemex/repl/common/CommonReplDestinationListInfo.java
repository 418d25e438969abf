/*
 * Holds a list of destination ids with the error code and replication type of the call that
 * returned them. Unlike the per-type stats holders, the type is passed in rather than inferred
 * from a payload.
 */
package com.pelvemex.repl.common;

import com.pelvemex.repl.ReplicationType;

import java.util.List;

public class CommonReplDestinationListInfo {

    private CommonReplErrorCode errorCode;
    private List<Long> replDestinationIds;
    private ReplicationType replicationType;

    public CommonReplDestinationListInfo(CommonReplErrorCode errorCode, List<Long> replDestinationIds, ReplicationType replicationType) {
        this.errorCode = errorCode;
        // The list reference is stored as is and returned by the getter, so changes made through
        // either reference show in both; a null list is accepted.
        this.replDestinationIds = replDestinationIds;
        this.replicationType = replicationType;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public List<Long> getReplDestinationIds() {
        return replDestinationIds;
    }

    public void setReplDestinationIds(List<Long> replDestinationIds) {
        this.replDestinationIds = replDestinationIds;
    }

    public ReplicationType getReplicationType() {
        return replicationType;
    }

    public void setReplicationType(ReplicationType replicationType) {
        this.replicationType = replicationType;
    }
}
