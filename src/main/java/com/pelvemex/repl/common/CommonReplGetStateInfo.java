/*
 * Carries a get-state result for either replication type: an error code plus a basic-stats object
 * and a status object from the same generated family. Each constructor sets replicationType from
 * its parameter types and nulls both fields of the other family, so readers branch on
 * replicationType and use only that family's getters. toString follows the same branch. The
 * setters write single fields and leave the type and the other fields as they are.
 */
package com.pelvemex.repl.common;

import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.CloudReplStatusInfo;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.repl.ReplicationType;

public class CommonReplGetStateInfo {

    /**
     * ASYNC means replBasicStats and replStatusInfo hold the data; CLOUD means the two cloud
     * fields do.
     */
    private ReplicationType replicationType;
    private ReplBasicStats replBasicStats;
    private ReplStatusInfo replStatusInfo;

    private CloudReplBasicStats cloudReplBasicStats;
    private CloudReplStatusInfo cloudReplStatusInfo;

    private CommonReplErrorCode errorCode;

    /**
     * Neither payload is checked, so the holder may carry an error code with null stats or a null
     * status.
     */
    public CommonReplGetStateInfo(CommonReplErrorCode errorCode, ReplBasicStats replBasicStats,
            ReplStatusInfo replStatusInfo) {
        this.errorCode = errorCode;
        this.replBasicStats = replBasicStats;
        this.replStatusInfo = replStatusInfo;
        this.replicationType = ReplicationType.ASYNC;
        this.cloudReplBasicStats = null;
        this.cloudReplStatusInfo = null;
    }

    /**
     * Mirror of the ASYNC constructor for the cloud family, nulling both ASYNC fields.
     */
    public CommonReplGetStateInfo(CommonReplErrorCode errorCode, CloudReplBasicStats cloudReplBasicStats,
            CloudReplStatusInfo cloudReplStatusInfo) {
        this.errorCode = errorCode;
        this.cloudReplBasicStats = cloudReplBasicStats;
        this.cloudReplStatusInfo = cloudReplStatusInfo;
        this.replicationType = ReplicationType.CLOUD;
        this.replBasicStats = null;
        this.replStatusInfo = null;
    }

    public ReplicationType getReplicationType() {
        return replicationType;
    }

    public void setReplicationType(ReplicationType replicationType) {
        this.replicationType = replicationType;
    }

    public ReplBasicStats getReplBasicStats() {
        return replBasicStats;
    }

    public void setReplBasicStats(ReplBasicStats replBasicStats) {
        this.replBasicStats = replBasicStats;
    }

    public ReplStatusInfo getReplStatusInfo() {
        return replStatusInfo;
    }

    public void setReplStatusInfo(ReplStatusInfo replStatusInfo) {
        this.replStatusInfo = replStatusInfo;
    }

    public CloudReplBasicStats getCloudReplBasicStats() {
        return cloudReplBasicStats;
    }

    public void setCloudReplBasicStats(CloudReplBasicStats cloudReplBasicStats) {
        this.cloudReplBasicStats = cloudReplBasicStats;
    }

    public CloudReplStatusInfo getCloudReplStatusInfo() {
        return cloudReplStatusInfo;
    }

    public void setCloudReplStatusInfo(CloudReplStatusInfo cloudReplStatusInfo) {
        this.cloudReplStatusInfo = cloudReplStatusInfo;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Any type other than ASYNC, including null, prints the cloud fields, and a null payload
     * appears as the text null through string concatenation.
     */
    @Override
    public String toString() {
        if (replicationType == ReplicationType.ASYNC) {
            return "ReplBasicStats :" + replBasicStats + ", ReplStatusInfo: " + replStatusInfo
                    + ", CommonReplErrorCode: " + errorCode;
        } else {
            return "CloudReplBasicStats :" + cloudReplBasicStats + ", CloudReplStatusInfo: " + cloudReplStatusInfo
                    + ", CommonReplErrorCode: " + errorCode;
        }
    }

}
