/*
 * Holds the ids of VM replication configurations returned by a list call, with the call's error
 * code and the replication type supplied by the caller.
 */
package com.pelvemex.repl.common;

import com.pelvemex.repl.ReplicationType;

import java.util.List;

public class CommonReplListVmConfigsInfo {

    private CommonReplErrorCode errorCode;
    private List<Long> replIds;
    private ReplicationType replicationType;

    public CommonReplListVmConfigsInfo(CommonReplErrorCode errorCode, List<Long> vmConfigIds, ReplicationType replicationType) {
        super();
        this.errorCode = errorCode;
        // The constructor's vmConfigIds parameter becomes replIds, and the list is stored without
        // copying.
        this.replIds = vmConfigIds;
        this.replicationType = replicationType;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public List<Long> getReplIds() {
        return replIds;
    }

    public void setReplIds(List<Long> replIds) {
        this.replIds = replIds;
    }

    public ReplicationType getReplicationType() {
        return replicationType;
    }

    public void setReplicationType(ReplicationType replicationType) {
        this.replicationType = replicationType;
    }

    /**
     * Treats a null list as empty, so callers can size a missing list without a null check; a list
     * of three ids gives 3.
     */
    public int getReplIdsSize() {
        return replIds == null ? 0 : replIds.size();
    }

}
