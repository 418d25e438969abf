/*
 * Holds one node's view of its link to a quorum server: a three-valued connection state plus an
 * optional monitoring error, both mutable through setters. Equality and hashing use both fields,
 * so two instances match only when the state and the error agree, and two null errors count as
 * equal.
 */
package com.pelvemex.svg.model.capability.syncrepl;

import com.pelvemex.syncrepl.model.SyncReplError;

/**
 * Data model class to hold the {@code QuorumServer} state.
 *
 */
public class QuorumServerState {

    public static enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        UNKNOWN,
    }

    // VM/cluster node holds the state of connectivity with the Quorum Server.
    private ConnectionState quorumServerConnectionState;
    // Error associated with the Quorum Server monitoring.
    private SyncReplError quorumServerError;

    /**
     * Stores both arguments as given with no checks; either may be null, though hashCode then
     * needs a non-null connection state.
     */
    public QuorumServerState(ConnectionState connectedToQuorumServer, SyncReplError quorumServerError) {
        this.quorumServerConnectionState = connectedToQuorumServer;
        this.quorumServerError = quorumServerError;
    }

    public ConnectionState getQuorumServerConnectionState() {
        return quorumServerConnectionState;
    }

    public void setConnectedToQuorumServer(ConnectionState connectedToQuorumServer) {
        this.quorumServerConnectionState = connectedToQuorumServer;
    }

    public SyncReplError getQuorumServerError() {
        return quorumServerError;
    }

    public void setQuorumServerError(SyncReplError quorumServerError) {
        this.quorumServerError = quorumServerError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuorumServerState that = (QuorumServerState) o;

        // Enum constants are singletons, so != is an exact comparison, and two null states count
        // as equal.
        if (quorumServerConnectionState != that.quorumServerConnectionState) return false;
        return quorumServerError != null ? quorumServerError.equals(that.quorumServerError) : that.quorumServerError == null;

    }

    @Override
    public int hashCode() {
        int result = 0;
        // Fixed numbers per constant keep the hash stable across JVM runs, unlike Enum.hashCode,
        // which is identity-based. The connection state must be non-null here, since switching on
        // null throws NullPointerException.
        switch(quorumServerConnectionState) {
            case CONNECTED:
                result = 1;
                break;
            case DISCONNECTED:
                result = 2;
                break;
            case UNKNOWN:
                // fall through
            default:
                result = 0;
                break;
        }
        // Example: CONNECTED with a null error gives 31 * 1 + 0 = 31, and UNKNOWN with a null
        // error gives 0.
        result = 31 * result + (quorumServerError != null ? quorumServerError.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QuorumServerState{" +
                "isConnectedToQuorumServer=" + quorumServerConnectionState +
                ", quorumServerError=" + quorumServerError +
                '}';
    }
}
