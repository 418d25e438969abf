/*
 * Holds a status-only reply for either replication type and converts it into a
 * CommonReplStatusInfo. Construction picks the ASYNC or CLOUD payload by argument type, records
 * the type and nulls the other payload. getStatus then reads the status from the payload named by
 * replicationType and pairs it with the stored error code.
 */
package com.pelvemex.repl.common;

import com.pelvemex.ipc.generated.CloudReplGetStatusOnly;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.repl.ReplicationType;

public class CommonReplGetStatusOnly {

    private ReplicationType replicationType;
    private ReplGetStatusOnly replGetStatusOnly;
    private CloudReplGetStatusOnly cloudReplGetStatusOnly;
    private CommonReplErrorCode errorCode;

    public CommonReplGetStatusOnly(CommonReplErrorCode errorCode, ReplGetStatusOnly replGetStatusOnly) {
        this.errorCode = errorCode;
        this.replGetStatusOnly = replGetStatusOnly;
        this.replicationType = ReplicationType.ASYNC;
        this.cloudReplGetStatusOnly = null;
    }

    public CommonReplGetStatusOnly(CommonReplErrorCode errorCode, CloudReplGetStatusOnly cloudReplGetStatusOnly) {
        this.errorCode = errorCode;
        this.cloudReplGetStatusOnly = cloudReplGetStatusOnly;
        this.replicationType = ReplicationType.CLOUD;
        this.replGetStatusOnly = null;
    }

    public ReplicationType getReplicationType() {
        return replicationType;
    }

    public void setReplicationType(ReplicationType replicationType) {
        this.replicationType = replicationType;
    }

    public ReplGetStatusOnly getReplGetStatusOnly() {
        return replGetStatusOnly;
    }

    public void setReplGetStatusOnly(ReplGetStatusOnly replGetStatusOnly) {
        this.replGetStatusOnly = replGetStatusOnly;
    }

    public CloudReplGetStatusOnly getCloudReplGetStatusOnly() {
        return cloudReplGetStatusOnly;
    }

    public void setCloudReplGetStatusOnly(CloudReplGetStatusOnly cloudReplGetStatusOnly) {
        this.cloudReplGetStatusOnly = cloudReplGetStatusOnly;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns null when the chosen payload's status is null or when replicationType is neither
     * ASYNC nor CLOUD, so callers must null-check the result. The branch relies on replicationType
     * matching the populated payload, as the constructors set it, and the same errorCode object is
     * passed into the new holder.
     */
    public CommonReplStatusInfo getStatus() {
        if (ReplicationType.ASYNC == replicationType) {
            if (replGetStatusOnly.getStatus() != null) {
                return new CommonReplStatusInfo(errorCode, replGetStatusOnly.getStatus());
            }
        } else if (ReplicationType.CLOUD == replicationType) {
            if (cloudReplGetStatusOnly.getStatus() != null) {
                return new CommonReplStatusInfo(errorCode, cloudReplGetStatusOnly.getStatus());
            }
        }
        return null;
    }
}
