package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.Objects;

/**
 * Persisted form of the last SyncRepl state the file system reported for a service group.
 */
@XStreamAlias("PersistedSyncReplConfigState")
public class PersistedSyncReplConfigState extends Updatable {
    private static final long serialVersionUID = 1L;

    private String state;
    /** Not "timestamp": Updatable stores its update time under that name. */
    private long stateTimestamp;
    private boolean primary;
    private PersistedSyncReplError persistedSyncReplError;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTimestamp() {
        return stateTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.stateTimestamp = timestamp;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public PersistedSyncReplError getPersistedSyncReplError() {
        return persistedSyncReplError;
    }

    public void setPersistedSyncReplError(PersistedSyncReplError persistedSyncReplError) {
        this.persistedSyncReplError = persistedSyncReplError;
    }

    /**
     * The timestamp is left out, so a state reported again unchanged compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PersistedSyncReplConfigState that = (PersistedSyncReplConfigState) o;
        return primary == that.primary && Objects.equals(state, that.state)
                && Objects.equals(persistedSyncReplError, that.persistedSyncReplError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, primary, persistedSyncReplError);
    }
}
