package com.pelvemex.syncrepl.model;

import java.util.Objects;

/**
 * The quorum server of a SyncRepl pair. Whether it is empty depends on address, port and auth key
 * only, not on the name.
 */
public class QuorumServer extends SyncReplParticipantInfo {
    private String name;

    public QuorumServer(String ipAddress, String portNumber, String authKey, String name) {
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
        return super.equals(o) && Objects.equals(name, ((QuorumServer) o).name);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "QuorumServer{name='" + name + "', " + super.toString() + "}";
    }
}
