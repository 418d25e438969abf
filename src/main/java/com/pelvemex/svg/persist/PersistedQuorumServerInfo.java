/*
 * Stores a quorum server's endpoint for persistence: the base participant fields plus a name, with
 * equality and hashing extended by that name.
 */
package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

/**
 * Persisted address, port, auth key and name of a SyncRepl quorum server.
 */
@XStreamAlias("PersistedQuorumServerInfo")
public class PersistedQuorumServerInfo extends PersistedSyncReplParticipantInfo {
    private static final long serialVersionUID = 1L;

    private String name;

    public PersistedQuorumServerInfo(String ipAddress, String portNumber, String authKey, String name) {
        super(ipAddress, portNumber, authKey);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Adds the name to the base comparison; the cast runs only after the base equals has
        // returned true, and Objects.equals lets two null names match.
        return super.equals(o) && Objects.equals(name, ((PersistedQuorumServerInfo) o).name);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(name);
    }
}
