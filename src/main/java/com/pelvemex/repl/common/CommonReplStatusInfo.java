/*
 * Wraps the status of one replication in a single view, holding either an async ReplStatusInfo or
 * a CloudReplStatusInfo alongside a CommonReplErrorCode. Each shared accessor checks
 * replicationType: ASYNC reads or writes replStatusInfo, and any other value, including null, goes
 * to cloudReplStatusInfo. Values the cloud branch does not read from its holder get fixed answers:
 * no destination file ids, not one-shot, and a source flag derived from the sm flags.
 * replicationType and the filled holder must agree, since only getLastestReplicateSnapshotId
 * checks a holder for null.
 */
package com.pelvemex.repl.common;

import com.pelvemex.ipc.generated.CloudReplStatusInfo;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.repl.ReplSmFlagsHelper;
import com.pelvemex.repl.ReplicationType;

import java.util.ArrayList;
import java.util.List;

public class CommonReplStatusInfo {
    private ReplicationType replicationType;
    private ReplStatusInfo replStatusInfo;
    private CloudReplStatusInfo cloudReplStatusInfo;
    private CommonReplErrorCode errorCode;

    /**
     * Async form: sets the type to ASYNC so the accessors read the given holder, and leaves the
     * cloud holder null.
     */
    public CommonReplStatusInfo(CommonReplErrorCode errorCode, ReplStatusInfo replStatusInfo) {
        this.errorCode = errorCode;
        this.replStatusInfo = replStatusInfo;
        this.replicationType = ReplicationType.ASYNC;
        this.cloudReplStatusInfo = null;
    }

    /**
     * Cloud form: sets the type to CLOUD and leaves the async holder null, so async-only values
     * come from the fixed answers below.
     */
    public CommonReplStatusInfo(CommonReplErrorCode errorCode, CloudReplStatusInfo cloudReplStatusInfo) {
        this.errorCode = errorCode;
        this.cloudReplStatusInfo = cloudReplStatusInfo;
        this.replicationType = ReplicationType.CLOUD;
        this.replStatusInfo = null;
    }

    public ReplicationType getReplicationType() {
        return replicationType;
    }

    /**
     * Changes only the type, not the holders; switching it without setting the matching holder
     * makes the dispatching accessors dereference null.
     */
    public void setReplicationType(ReplicationType replicationType) {
        this.replicationType = replicationType;
    }

    public ReplStatusInfo getReplStatusInfo() {
        return replStatusInfo;
    }

    public void setReplStatusInfo(ReplStatusInfo replStatusInfo) {
        this.replStatusInfo = replStatusInfo;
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

    public String getVmId() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.getVmId();
        } else {
            return cloudReplStatusInfo.getVmId();
        }
    }

    public void setVmId(String vmId) {
        if (replicationType == ReplicationType.ASYNC) {
            replStatusInfo.setVmId(vmId);
        } else {
            cloudReplStatusInfo.setVmId(vmId);
        }
    }

    public String getVcenterInstanceUUID() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.getVcenterInstanceUUID();
        } else {
            return cloudReplStatusInfo.getVcenterInstanceUUID();
        }
    }

    public void setVcenterInstanceUUID(String vcenterInstanceUUID) {
        if (replicationType == ReplicationType.ASYNC) {
            replStatusInfo.setVcenterInstanceUUID(vcenterInstanceUUID);
        } else {
            cloudReplStatusInfo.setVcenterInstanceUUID(vcenterInstanceUUID);
        }
    }

    public List<Long> getDestFileIds() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.getDestFileIds();
        } else {
            // A new empty list on each call, so elements added to it are not kept anywhere.
            return new ArrayList<Long>();
        }
    }

    public Long getDestId() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.getDestId();
        } else {
            return cloudReplStatusInfo.getDestId();
        }
    }

    public String getVmName() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.getVmName();
        } else {
            return cloudReplStatusInfo.getVmName();
        }
    }

    public boolean isOneShot() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.isIsOneShot();
        } else {
            // The cloud branch answers false without reading the cloud holder.
            return false;
        }
    }

    public String getOneShotDestDir() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.getOneShotDestDir();
        } else {
            // Returns an empty string for cloud, matching isOneShot being false there.
            return "";
        }
    }

    public boolean isSource() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.isSource();
        } else {
            // Exact match on the whole flag value, not a bit test: flags equal to
            // CLOUD_SNAPSHOT_RESTORE_FLAGS give false, and any other value, even one with extra
            // bits set, gives true.
            if (cloudReplStatusInfo.getSmFlags() == ReplSmFlagsHelper.CLOUD_SNAPSHOT_RESTORE_FLAGS) {
                return false;
            } else {
                return true;
            }
        }
    }

    public long getSMFlags() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.getSMFlags();
        } else {
            return cloudReplStatusInfo.getSmFlags();
        }
    }

    public boolean isEnabled() {
        if (replicationType == ReplicationType.ASYNC) {
            return replStatusInfo.isEnabled();
        } else {
            return cloudReplStatusInfo.isEnabled();
        }
    }

    public SnapshotGlobalId getLastestReplicateSnapshotId() {
        // Unlike the other accessors, this returns null instead of throwing when the holder for
        // the current type is missing.
        if (ReplicationType.ASYNC == getReplicationType()) {
            if (replStatusInfo != null) {
                return replStatusInfo.getLastReplicatedSnapshotGlobalId();
            }
        } else {
            if (cloudReplStatusInfo != null) {
                return cloudReplStatusInfo.getLastReplicatedSnapshotGlobalId();
            }
        }

        return null;
    }
}
