package com.pelvemex.snmp;

import com.pelvemex.persist.Updatable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * A persisted SNMP trap receiver: host, UDP port and the SNMPv3 user the traps are sent as.
 * A timeout or retry count of 0 means the configured default.
 */
public class TrapTarget extends Updatable {
    private static final long serialVersionUID = 1L;

    private String host;
    private int port;
    private int retries;
    private int timeout;
    private String username;

    public TrapTarget() {
    }

    public TrapTarget(String id, String username, String host, int port) {
        this.id = id;
        this.username = username;
        this.host = host;
        this.port = port;
    }

    public TrapTarget(String host, int port, int retries, int timeout, String username) {
        this.host = host;
        this.port = port;
        this.retries = retries;
        this.timeout = timeout;
        this.username = username;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getRetries() {
        return retries;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The UDP address of the receiver ("udp:address/port"), or null when the host does not resolve.
     */
    public String getTargetAddress() {
        try {
            return "udp:" + InetAddress.getByName(host).getHostAddress() + "/" + port;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Same receiver settings, so an unchanged target is not written again.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TrapTarget)) {
            return false;
        }
        TrapTarget t = (TrapTarget) o;
        return Objects.equals(id, t.id) && Objects.equals(host, t.host) && port == t.port && retries == t.retries
                && timeout == t.timeout && Objects.equals(username, t.username);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
