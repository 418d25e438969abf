/*
 * Carries the address, port and authentication key of one sync-replication participant as a
 * mutable persisted record, which XStream serializes under the alias given on the class. Value
 * equality and hashing cover all three fields, and isEmpty tells an unset record from a filled
 * one.
 */
package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.Objects;

@XStreamAlias("PersistedSyncReplParticipantInfo")
public class PersistedSyncReplParticipantInfo extends Updatable {
    private static final long serialVersionUID = 2381465212665921475L;

    private String ipAddress;
    /**
     * The port is kept as a String, so it is neither parsed nor range-checked here.
     */
    private String portNumber;
    private String authKey;

    public PersistedSyncReplParticipantInfo(String ipAddress, String portNumber, String authKey) {
        this.ipAddress = ipAddress;
        this.portNumber = portNumber;
        this.authKey = authKey;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    /**
     * True only when all three fields are null; an empty string in any field makes the record
     * non-empty.
     */
    public boolean isEmpty() {
        return ipAddress == null && portNumber == null && authKey == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires exactly the same class, so a subclass instance never equals this one;
        // Updatable's own equals is not consulted.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PersistedSyncReplParticipantInfo that = (PersistedSyncReplParticipantInfo) o;
        if (!Objects.equals(ipAddress, that.ipAddress)) {
            return false;
        }
        if (!Objects.equals(portNumber, that.portNumber)) {
            return false;
        }
        return Objects.equals(authKey, that.authKey);
    }

    @Override
    public String toString() {
        // The authKey value is not written into this text.
        final StringBuilder sb = new StringBuilder("PersistedReplicationParticipantInfo{");
        sb.append("ipAddress='").append(ipAddress).append('\'');
        sb.append(", portNumber='").append(portNumber).append('}');
        sb.append(super.toString());
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal records give equal hashes.
        int result = Objects.hashCode(ipAddress);
        result = 31 * result + Objects.hashCode(portNumber);
        result = 31 * result + Objects.hashCode(authKey);
        return result;
    }
}
