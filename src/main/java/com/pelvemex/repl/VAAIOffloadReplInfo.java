/*
 * Mutable holder for a list of addresses, a preferred address, a key and a port, read and written
 * through plain getters and setters.
 */
package com.pelvemex.repl;

import java.util.List;

public class VAAIOffloadReplInfo {
    private List<String> ips;
    private String preferredIp;
    private String authKey;
    private long port;

    /**
     * Leaves every reference field null and port 0 until the setters fill them.
     */
    public VAAIOffloadReplInfo() {
    }

    public VAAIOffloadReplInfo(List<String> ips, String preferredIp, String authKey, long port) {
        // The list is stored by reference, so later changes the caller makes to it show through
        // this object.
        this.ips = ips;
        this.preferredIp = preferredIp;
        this.authKey = authKey;
        this.port = port;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public String getPreferredIp() {
        return preferredIp;
    }

    public void setPreferredIp(String preferredIp) {
        this.preferredIp = preferredIp;
    }

    @Override
    public String toString() {
        return "OffloadReplAuthenticationInfo [ips=" + ips
                + ", authKey=" + authKey + ", port=" + port + "]";
    }
}
