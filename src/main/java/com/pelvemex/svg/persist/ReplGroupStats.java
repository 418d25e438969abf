/*
 * Tracks replication progress for one group as a persisted record: group-wide totals, time
 * remaining, a done flag and a target failover state, plus a list of per-VM VmStats entries.
 * Entries are added through createReplVmStat, which rejects a second entry for the same
 * pelvemexUuid. They are later changed through updateReplVmStat, which needs the entry to exist
 * first, and both methods signal a call in the wrong order with RecoveryException. Callers set the
 * group totals as plain fields; nothing here recomputes them from the VM entries.
 */
package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.RecoveryException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Replication progress for one group: overall byte and time totals plus one VmStats entry per
 * pelvemexUuid.
 */
@XStreamAlias("ReplGroupStats")
public class ReplGroupStats extends Updatable {
    private static final long serialVersionUID = 4265658062208273562L;

    private String groupId;
    private String statsId;
    /**
     * Set to the current time when the object is built and has no setter, so it marks when this
     * stats record was created.
     */
    private Date startTime;
    private long timeRemainingInSec;
    private long totalBytesReplicated;
    private long totalBytesRemaining;
    private boolean done;
    private DRFailoverState targetState;
    /**
     * Starts as an empty list; getVmStats hands out this same list, so entries added through it
     * bypass the uniqueness check in createReplVmStat.
     */
    private List<VmStats> vmStats = new ArrayList<>();

    /**
     * groupId is fixed here and has no setter; statsId and targetState start null, the totals at
     * zero and done as false.
     */
    public ReplGroupStats(String groupId) {
        this.groupId = groupId;
        this.startTime = new Date();
    }

    public String getGroupId() {
        return groupId;
    }

    public String getStatsId() {
        return statsId;
    }

    public void setStatsId(String statsId) {
        this.statsId = statsId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public List<VmStats> getVmStats() {
        return vmStats;
    }

    public long getTimeRemainingInSec() {
        return timeRemainingInSec;
    }

    public void setTimeRemainingInSec(long timeRemainingInSec) {
        this.timeRemainingInSec = timeRemainingInSec;
    }

    public long getTotalBytesReplicated() {
        return totalBytesReplicated;
    }

    public void setTotalBytesReplicated(long totalBytesReplicated) {
        this.totalBytesReplicated = totalBytesReplicated;
    }

    public long getTotalBytesRemaining() {
        return totalBytesRemaining;
    }

    public void setTotalBytesRemaining(long totalBytesRemaining) {
        this.totalBytesRemaining = totalBytesRemaining;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public DRFailoverState getTargetState() {
        return targetState;
    }

    public void setTargetState(DRFailoverState targetState) {
        this.targetState = targetState;
    }

    /**
     * Returns a new list with one UUID per entry, in list order; an empty or null vmStats yields
     * an empty list rather than null.
     */
    public List<String> getSnapshottedPelvemexUuids() {
        List<String> pelvemexUuids = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(vmStats)) {
            for (VmStats stat : vmStats) {
                pelvemexUuids.add(stat.pelvemexUuid);
            }
        }
        return pelvemexUuids;
    }

    /**
     * Linear scan that returns the first entry whose pelvemexUuid matches, or null if none does.
     */
    public VmStats findReplVmStat(String pelvemexUuid) {
        for (VmStats stat : vmStats) {
            // A null pelvemexUuid argument finds nothing, because String.equals is false for null.
            if (stat.getPelvemexUuid().equals(pelvemexUuid)) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Only pelvemexUuid is used for the lookup; snapshotId appears only in the error message. The
     * byte counts replace the stored ones and are not added to them.
     */
    public VmStats updateReplVmStat(String pelvemexUuid, SnapshotGlobalIdWrapper snapshotId, long bytesReplicated, long bytesRemaining)
            throws RecoveryException {
        VmStats stat = findReplVmStat(pelvemexUuid);
        if (stat == null) {
            throw new RecoveryException("Failed to locate an existing repl VM stat by pelvemex UUID " + pelvemexUuid + " and snapshotId " +
                    snapshotId.toString());
        }
        // For an entry holding 100 replicated and 900 remaining, a call with 300 and 700 leaves it
        // at 300 and 700, not 400 and 1600.
        stat.updateStats(bytesReplicated, bytesRemaining);
        return stat;
    }

    /**
     * Refuses a second entry for the same pelvemexUuid, so entries created here stay unique per
     * UUID. The new entry starts with zero current bytes, and the T0 values record the starting
     * point.
     */
    public VmStats createReplVmStat(String pelvemexUuid, SnapshotGlobalIdWrapper snapshotId, long logicalBytesReplicatedT0, long logicalBytesRemainingT0)
            throws RecoveryException {
        VmStats stat = findReplVmStat(pelvemexUuid);
        if (stat != null) {
            throw new RecoveryException("Failed to create repl vm stat. Found an existing repl VM stat by pelvemex UUID " + pelvemexUuid +
                    " and snapshotId " + snapshotId.toString());
        }
        // Only the creator snapshot id is taken from the wrapper and stored as a long; the current
        // counts start at 0 until updateReplVmStat is called.
        stat = new VmStats(pelvemexUuid, snapshotId.getCreatorSnapshotId(), 0L, 0L);
        stat.setLogicalBytesRemainingT0(logicalBytesRemainingT0);
        stat.setLogicalBytesReplicatedT0(logicalBytesReplicatedT0);
        // Appended at the end, so getSnapshottedPelvemexUuids lists VMs in creation order.
        vmStats.add(stat);
        return stat;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from Updatable's hash and leaves out statsId, startTime and vmStats; 1231 and
        // 1237 are the values Boolean.hashCode uses for true and false, and each long is folded by
        // XOR-ing its high and low 32 bits.
        int result = super.hashCode();
        result = prime * result + (done ? 1231 : 1237);
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        result = prime * result + ((targetState == null) ? 0 : targetState.hashCode());
        result = prime * result + (int) (timeRemainingInSec ^ (timeRemainingInSec >>> 32));
        result = prime * result + (int) (totalBytesRemaining ^ (totalBytesRemaining >>> 32));
        result = prime * result + (int) (totalBytesReplicated ^ (totalBytesReplicated >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Updatable's equals runs first and must agree before any field here is compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReplGroupStats other = (ReplGroupStats) obj;
        if (done != other.done) {
            return false;
        }
        if (groupId == null) {
            if (other.groupId != null) {
                return false;
            }
        } else if (!groupId.equals(other.groupId)) {
            return false;
        }
        // targetState is compared by identity rather than by equals.
        if (targetState != other.targetState) {
            return false;
        }
        if (timeRemainingInSec != other.timeRemainingInSec) {
            return false;
        }
        if (totalBytesRemaining != other.totalBytesRemaining) {
            return false;
        }
        if (totalBytesReplicated != other.totalBytesReplicated) {
            return false;
        }
        // The VM lists are compared by size only, so two records with the same number of entries
        // but different UUIDs or counts are equal here; statsId and startTime are not compared at
        // all.
        if (other.vmStats == null) {
            return false;
        }
        if (vmStats.size() != other.vmStats.size()) {
            return false;
        }
        return true;
    }

    /**
     * Progress for one VM, keyed by pelvemexUuid. bytesReplicated and bytesRemaining are the current
     * values, and the T0 fields hold the values from when the entry was created.
     */
    static public class VmStats implements Cloneable, Serializable {
        private static final long serialVersionUID = 1l;
        private long snapshotId;
        private String pelvemexUuid;
        private long bytesReplicated = 0L;
        private long bytesRemaining = 0L;
        /**
         * Baseline values passed to createReplVmStat; they change only through their own setters.
         */
        private long logicalBytesReplicatedT0 = 0L;
        private long logicalBytesRemainingT0 = 0L;

        /**
         * The constructor takes no T0 values, so createReplVmStat sets them right after
         * construction, and an entry built directly keeps both at 0.
         */
        public VmStats(String pelvemexUuid, long snapshotId, long bytesReplicated, long bytesRemaining) {
            this.pelvemexUuid = pelvemexUuid;
            this.snapshotId = snapshotId;
            this.bytesReplicated = bytesReplicated;
            this.bytesRemaining = bytesRemaining;
        }

        /**
         * Overwrites both current counts together and leaves the T0 baselines untouched.
         */
        public void updateStats(long bytesReplicated, long bytesRemaining) {
            this.bytesReplicated = bytesReplicated;
            this.bytesRemaining = bytesRemaining;
        }

        public long getSnapshotId() {
            return snapshotId;
        }

        public String getPelvemexUuid() {
            return pelvemexUuid;
        }

        public long getBytesReplicated() {
            return bytesReplicated;
        }

        public void setBytesReplicated(long bytesReplicated) {
            this.bytesReplicated = bytesReplicated;
        }

        public long getBytesRemaining() {
            return bytesRemaining;
        }

        public void setBytesRemaining(long bytesRemaining) {
            this.bytesRemaining = bytesRemaining;
        }

        public long getLogicalBytesReplicatedT0() {
            return logicalBytesReplicatedT0;
        }

        public void setLogicalBytesReplicatedT0(long logicalBytesReplicatedT0) {
            this.logicalBytesReplicatedT0 = logicalBytesReplicatedT0;
        }

        public long getLogicalBytesRemainingT0() {
            return logicalBytesRemainingT0;
        }

        public void setLogicalBytesRemainingT0(long logicalBytesRemainingT0) {
            this.logicalBytesRemainingT0 = logicalBytesRemainingT0;
        }
    }
}
