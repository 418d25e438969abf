/*
 * Value object for an IP address, netmask, optional gateway and optional VLAN id. The constructor
 * turns an empty gateway or VLAN id into null, but the setters store values as given. For that
 * reason equals and hashCode treat empty and null as the same, so they stay consistent either way.
 */
package com.pelvemex.shared;

import org.apache.commons.lang.StringUtils;

public class IpConfig {

    private String ipAddress;
    private String netmask;
    private String gateway = null;
    private String vlanId = null;

    public IpConfig(String ipAddress, String netmask, String gateway, String vlanId) {
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        // Normalize empty strings to null
        this.gateway = StringUtils.isEmpty(gateway) ? null : gateway;
        this.vlanId = StringUtils.isEmpty(vlanId) ? null : vlanId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getVlanId() {
        return vlanId;
    }

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IpConfig ipConfig = (IpConfig) o;
        // IP address and netmask are compared directly, so both must be non-null in this object.
        if (!ipAddress.equals(ipConfig.ipAddress)) {
            return false;
        }
        if (!netmask.equals(ipConfig.netmask)) {
            return false;
        }
        // Empty and null gateway / vlan id are treated as equal
        if (!((StringUtils.isEmpty(gateway) && StringUtils.isEmpty(ipConfig.gateway)) || (gateway != null ? gateway.equals(ipConfig.gateway) : ipConfig.gateway == null))) {
            return false;
        }
        // The VLAN id check uses the same rule, and its outcome decides the result.
        if ((StringUtils.isEmpty(vlanId) && StringUtils.isEmpty(ipConfig.vlanId)) || (vlanId != null ? vlanId.equals(ipConfig.vlanId) : ipConfig.vlanId == null)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = ipAddress.hashCode();
        result = 31 * result + netmask.hashCode();
        // Null and empty both add 0, so objects that equals treats as matching, such as gateway ""
        // versus null, also get the same hash.
        result = 31 * result + (!StringUtils.isEmpty(gateway) ? gateway.hashCode() : 0);
        result = 31 * result + (!StringUtils.isEmpty(vlanId) ? vlanId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "IpConfig [ipAddress=" + ipAddress + ", netmask=" + netmask  + ", gateway=" + gateway + ", vlanId=" + vlanId + "]";
    }

}
