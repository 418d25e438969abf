/*
 * Holds the identity, address, version, master flag and last check result of one XenServer host as
 * a mutable bean filled through its setters. equals and hashCode both cover all seven fields using
 * null-tolerant ObjectUtils calls. Two hosts therefore match only when every field matches,
 * hostPingStatus included. XenServerManagerConfig keeps hosts in a LinkedHashSet and compares
 * those sets, so a host that differs only in its ping status counts as a different host there.
 */
package com.pelvemex.vm.xenserver.info;

import org.apache.commons.lang.ObjectUtils;

/**
 * A host of a XenServer pool, or the single host of a standalone XenServer. Kept in the persisted
 * XenServerManagerConfig, so every field takes part in equals.
 */
public class XenServerHost {
    private String uuid;
    private String name;
    private String hostName;
    private String hostIP;
    private String version;
    /**
     * XenServerManagerConfig uses this flag to find the master and to put its IP first.
     */
    private boolean isMaster;
    /**
     * Null when the last check of the host passed, else why it failed.
     */
    private String hostPingStatus;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public String getHostPingStatus() {
        return hostPingStatus;
    }

    public void setHostPingStatus(String hostPingStatus) {
        this.hostPingStatus = hostPingStatus;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are folded in with the multiplier 31 in the same order equals compares them.
        // ObjectUtils.hashCode gives 0 for a null field, so null names or IPs hash without
        // failing.
        result = prime * result + ObjectUtils.hashCode(uuid);
        result = prime * result + ObjectUtils.hashCode(name);
        result = prime * result + ObjectUtils.hashCode(hostName);
        result = prime * result + ObjectUtils.hashCode(hostIP);
        result = prime * result + ObjectUtils.hashCode(version);
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the flag
        // hashes as a Boolean would.
        result = prime * result + (isMaster ? 1231 : 1237);
        result = prime * result + ObjectUtils.hashCode(hostPingStatus);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof XenServerHost)) {
            return false;
        }
        XenServerHost other = (XenServerHost) obj;
        // ObjectUtils.equals treats two nulls as equal, so two hosts whose last checks both passed
        // (null status) still match on that field.
        return ObjectUtils.equals(uuid, other.uuid) && ObjectUtils.equals(name, other.name)
                && ObjectUtils.equals(hostName, other.hostName) && ObjectUtils.equals(hostIP, other.hostIP)
                && ObjectUtils.equals(version, other.version) && isMaster == other.isMaster
                && ObjectUtils.equals(hostPingStatus, other.hostPingStatus);
    }

    @Override
    public String toString() {
        return "XenServerHost [uuid=" + uuid + ", name=" + name + ", hostName=" + hostName + ", hostIP=" + hostIP
                + ", version=" + version + ", isMaster=" + isMaster + ", hostPingStatus=" + hostPingStatus + "]";
    }
}
