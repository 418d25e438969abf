/*
 * Holds a get-stats result for either replication type: the error code plus one generated stats
 * object. The constructor chosen by argument type sets replicationType and nulls the other type's
 * field, so at most one payload is set after construction. Callers check replicationType before
 * picking a getter. The setters do not update replicationType.
 */
package com.pelvemex.repl.common;

import com.pelvemex.ipc.generated.CloudReplGetStatsInfo;
import com.pelvemex.ipc.generated.ReplGetStatsInfo;
import com.pelvemex.repl.ReplicationType;

public class CommonReplGetStatsInfo {

    /**
     * ASYNC selects replGetStatsInfo and CLOUD selects cloudReplGetStatsInfo; the constructors
     * leave the other field null.
     */
    private ReplicationType replicationType;
    private ReplGetStatsInfo replGetStatsInfo;
    private CloudReplGetStatsInfo cloudReplGetStatsInfo;
    private CommonReplErrorCode errorCode;

    /**
     * The error code is taken as given and is not checked against the payload's type.
     */
    public CommonReplGetStatsInfo(CommonReplErrorCode errorCode, ReplGetStatsInfo replGetStatsInfo) {
        this.errorCode = errorCode;
        this.replGetStatsInfo = replGetStatsInfo;
        this.replicationType = ReplicationType.ASYNC;
        this.cloudReplGetStatsInfo = null;
    }

    public CommonReplGetStatsInfo(CommonReplErrorCode errorCode, CloudReplGetStatsInfo cloudReplGetStatsInfo) {
        this.errorCode = errorCode;
        this.cloudReplGetStatsInfo = cloudReplGetStatsInfo;
        this.replicationType = ReplicationType.CLOUD;
        this.replGetStatsInfo = null;
    }

    public ReplicationType getReplicationType() {
        return replicationType;
    }

    public void setReplicationType(ReplicationType replicationType) {
        this.replicationType = replicationType;
    }

    public ReplGetStatsInfo getReplGetStatsInfo() {
        return replGetStatsInfo;
    }

    public void setReplGetStatsInfo(ReplGetStatsInfo replGetStatsInfo) {
        this.replGetStatsInfo = replGetStatsInfo;
    }

    public CloudReplGetStatsInfo getCloudReplGetStatsInfo() {
        return cloudReplGetStatsInfo;
    }

    public void setCloudReplGetStatsInfo(CloudReplGetStatsInfo cloudReplGetStatsInfo) {
        this.cloudReplGetStatsInfo = cloudReplGetStatsInfo;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
