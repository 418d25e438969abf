/*
 * Mutable value holder for one SyncRepl endpoint, compared and hashed by address, port and auth
 * key; QuorumServer and SyncReplVmStoreInfo extend it with a name or a primary flag.
 */
package com.pelvemex.syncrepl.model;

import java.util.Objects;

/**
 * Address, port and auth key of one SyncRepl participant. The port is kept as text as it was given.
 */
public class SyncReplParticipantInfo {
    private String ipAddress;
    private String portNumber;
    private String authKey;

    public SyncReplParticipantInfo(String ipAddress, String portNumber, String authKey) {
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
     * True when no address, port or auth key is set.
     */
    public boolean isEmpty() {
        // Any one field set makes it non-empty; only null counts as unset, with no trimming or
        // blank check.
        return ipAddress == null && portNumber == null && authKey == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof: a QuorumServer never equals a SyncReplVmStoreInfo with
        // the same endpoint, and the subclasses' casts after super.equals always see their own
        // type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncReplParticipantInfo that = (SyncReplParticipantInfo) o;
        return Objects.equals(ipAddress, that.ipAddress) && Objects.equals(portNumber, that.portNumber)
                && Objects.equals(authKey, that.authKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipAddress, portNumber, authKey);
    }

    /**
     * Leaves the auth key out.
     */
    @Override
    public String toString() {
        // getSimpleName names the runtime subclass, so a QuorumServer's output starts with
        // QuorumServer.
        return getClass().getSimpleName() + "{ipAddress='" + ipAddress + "', portNumber='" + portNumber + "'}";
    }
}
