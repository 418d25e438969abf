/*
 * Carries the result of a basic-statistics request for either replication type, as an error code
 * plus the stats object of that type. Each constructor fixes replicationType from its argument
 * type and nulls the other type's field, so callers read replicationType first and then use the
 * matching getter. The setters change fields one at a time and do not keep that pairing.
 */
package com.pelvemex.repl.common;

import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.repl.ReplicationType;

public class CommonReplBasicStats {

    /**
     * Selects which payload is populated: ASYNC means replBasicStats and CLOUD means
     * cloudReplBasicStats.
     */
    private ReplicationType replicationType;
    private ReplBasicStats replBasicStats;
    private CloudReplBasicStats cloudReplBasicStats;
    private CommonReplErrorCode errorCode;

    /**
     * Builds the ASYNC form; the error code is stored as given, not derived from the stats.
     */
    public CommonReplBasicStats(CommonReplErrorCode errorCode, ReplBasicStats replBasicStats) {
        this.errorCode = errorCode;
        this.replBasicStats = replBasicStats;
        this.replicationType = ReplicationType.ASYNC;
        this.cloudReplBasicStats = null;
    }

    public CommonReplBasicStats(CommonReplErrorCode errorCode, CloudReplBasicStats cloudReplBasicStats) {
        this.errorCode = errorCode;
        this.cloudReplBasicStats = cloudReplBasicStats;
        this.replicationType = ReplicationType.CLOUD;
        this.replBasicStats = null;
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

    public CloudReplBasicStats getCloudReplBasicStats() {
        return cloudReplBasicStats;
    }

    public void setCloudReplBasicStats(CloudReplBasicStats cloudReplBasicStats) {
        this.cloudReplBasicStats = cloudReplBasicStats;
    }

    public CommonReplErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(CommonReplErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
