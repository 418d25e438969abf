/*
 * Holds a point-in-time snapshot of one SyncRepl relationship: its role, a status string, an
 * optional error, the datastore UUID seen on the file system, resync progress, peer connectivity
 * and quorum server state. The status is kept as a String, and the constants here give the names
 * of the generated SyncReplConfigStatus values to compare against. Resync stats can only be set
 * through setResyncStats, since neither constructor takes them. Equality and hashing cover every
 * field except lastUpdatedTime, so two snapshots with the same content taken at different times
 * compare equal.
 */
package com.pelvemex.svg.model.capability.syncrepl;

import com.pelvemex.common.LastUpdatedTime;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.syncrepl.model.SyncReplError;

import java.util.Date;

/**
 * Represents a snapshot of SyncRepl local and remote state for
 * a given syncrepl relationship.
 */
public class SyncReplConfigState implements LastUpdatedTime {

    /**
     * Each constant is the name() string of the matching enum constant, so a stored state must
     * match it exactly, case included, for equals to treat them as the same status.
     */
    public static final String IN_SYNC = SyncReplConfigStatus.In_Sync.name();
    public static final String PAUSED = SyncReplConfigStatus.Paused.name();
    public static final String RESYNCING = SyncReplConfigStatus.Resyncing.name();
    public static final String ERROR = SyncReplConfigStatus.Error.name();
    public static final String INITIALIZING = SyncReplConfigStatus.Initializing.name();
    public static final String UNKNOWN = SyncReplConfigStatus.Unknown.name();

    private Date lastUpdatedTime = new Date(0);
    private boolean isPrimary;
    private String state;
    private SyncReplError error;
    private String datastoreUuidFromFs;

    private SyncReplConfigResyncStats resyncStats;
    /**
     * Defaults to false, so a snapshot built with the five-argument constructor reports no peer
     * connection until setConnectedToPeer is called.
     */
    private boolean isConnectedToPeer;
    /**
     * Null unless set by the seven-argument constructor or the setter; hashCode then adds 0 for
     * it.
     */
    private QuorumServerState quorumServerState;

    /**
     * Stores all arguments as given with no validation; resyncStats stays null.
     */
    public SyncReplConfigState(Date lastUpdatedTime, boolean isPrimary,
                               String state, SyncReplError error, String datastoreUuidFromFs,
                               boolean connectedToPeer, QuorumServerState quorumServerState) {
        this.lastUpdatedTime = lastUpdatedTime;
        this.isPrimary = isPrimary;
        this.state = state;
        this.error = error;
        this.datastoreUuidFromFs = datastoreUuidFromFs;
        this.isConnectedToPeer = connectedToPeer;
        this.quorumServerState = quorumServerState;
    }

    /**
     * Leaves the peer connection and Quorum Server fields unset.
     */
    public SyncReplConfigState(Date timestamp,
                               boolean isPrimary,
                               String state,
                               SyncReplError error,
                               String dsUuid) {
        this.lastUpdatedTime = timestamp;
        this.isPrimary = isPrimary;
        this.state = state;
        this.error = error;
        this.datastoreUuidFromFs = dsUuid;
    }

    public boolean isConnectedToPeer() {
        return isConnectedToPeer;
    }

    public void setConnectedToPeer(boolean connectedToPeer) {
        this.isConnectedToPeer = connectedToPeer;
    }

    public QuorumServerState getQuorumServerState() {
        return quorumServerState;
    }

    public void setQuorumServerState(QuorumServerState quorumServerState) {
        this.quorumServerState = quorumServerState;
    }

    /**
     * Returns the role recorded in this snapshot, kept separately from SyncReplConfig.isPrimary,
     * so the two can differ if either changes after the snapshot is taken.
     */
    public boolean getIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public SyncReplError getError() {
        return error;
    }

    public void setError(final SyncReplError error) {
        this.error = error;
    }

    public String getDatastoreUuidFromFs() {
        return datastoreUuidFromFs;
    }

    public void setDatastoreUuidFromFs(String datastoreUuid) {
        this.datastoreUuidFromFs = datastoreUuid;
    }

    public SyncReplConfigResyncStats getResyncStats() {
        return resyncStats;
    }

    public void setResyncStats(SyncReplConfigResyncStats resyncStats) {
        this.resyncStats = resyncStats;
    }

    @Override
    public String toString() {
        return "SyncReplConfigState{" +
                "lastUpdatedTime=" + lastUpdatedTime +
                ", isPrimary=" + isPrimary +
                ", state='" + state + '\'' +
                ", error=" + error +
                ", datastoreUuidFromFs='" + datastoreUuidFromFs +
                '\'' +
                ", resyncStats=" + resyncStats +
                ", isConnectedToPeer=" + isConnectedToPeer +
                ", quorumServerState=" + quorumServerState +
                '}';
    }

    @Override
    public Date getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(final Date t) {
        lastUpdatedTime= t;
    }

    /**
     * Combines the fields with multiplier 31 and lets int arithmetic wrap. Booleans add 1231 for
     * true and 1237 for false, as Boolean.hashCode does. lastUpdatedTime is left out to match
     * equals, though a non-null resyncStats still hashes its own timestamp.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                   * result
                   + ((datastoreUuidFromFs == null) ? 0 : datastoreUuidFromFs
                                                              .hashCode());
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        result = prime * result + (isPrimary ? 1231 : 1237);
        result = prime * result
                   + ((resyncStats == null) ? 0 : resyncStats.hashCode());
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        result = prime * result + (isConnectedToPeer ? 1231 : 1237);
        // QuorumServerState.hashCode switches on its connection state, so a non-null
        // quorumServerState with a null connection state throws here.
        result = prime * result + ((quorumServerState == null) ? 0 : quorumServerState.hashCode());
        return result;
    }

    /**
     * Compares the same seven content fields that hashCode uses and ignores the snapshot's own
     * timestamp. However, resyncStats.equals does compare the resync timestamp, so different
     * resync update times make two snapshots unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SyncReplConfigState other = (SyncReplConfigState) obj;
        // Each reference field uses the same null-safe pattern: null matches only null, and
        // otherwise the field's own equals decides.
        if (datastoreUuidFromFs == null) {
            if (other.datastoreUuidFromFs != null) {
                return false;
            }
        } else if (!datastoreUuidFromFs.equals(other.datastoreUuidFromFs)) {
            return false;
        }
        if (error == null) {
            if (other.error != null) {
                return false;
            }
        } else if (!error.equals(other.error)) {
            return false;
        }
        if (isPrimary != other.isPrimary) {
            return false;
        }
        if (resyncStats == null) {
            if (other.resyncStats != null) {
                return false;
            }
        } else if (!resyncStats.equals(other.resyncStats)) {
            return false;
        }
        // String equals is case-sensitive, so a state of in_sync would not match IN_SYNC.
        if (state == null) {
            if (other.state != null) {
                return false;
            }
        } else if (!state.equals(other.state)) {
            return false;
        }
        if (isConnectedToPeer != other.isConnectedToPeer) {
            return false;
        }
        if (quorumServerState == null) {
            if (other.quorumServerState != null) {
                return false;
            }
        } else if (!quorumServerState.equals(other.quorumServerState)) {
            return false;
        }
        return true;
    }
}
