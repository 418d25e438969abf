/*
 * Persists an IP address, netmask, optional gateway and optional VLAN id for XStream under
 * "PersistedIpConfig". The constructor turns empty gateway and VLAN strings into null. The setters
 * store values as given, so equals and hashCode treat an empty string and null as the same absent
 * value.
 */
package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import org.apache.commons.lang.StringUtils;

@XStreamAlias("PersistedIpConfig")
public class PersistedIpConfig extends Updatable {

    private static final long serialVersionUID = 4240230126720003589L;

    private String ipAddress;
    private String netmask;
    private String gateway = null;
    private String vlanId = null;

    public PersistedIpConfig(String ipAddress, String netmask, String gateway, String vlanId) {
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        // Normalizes an empty gateway to null. For example, a gateway of "" is stored as null, as
        // is the VLAN id on the next line.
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

    /**
     * Stores the value without normalizing it, so an empty string can be kept here; equals and
     * hashCode still count it as absent.
     */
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

        PersistedIpConfig ipConfig = (PersistedIpConfig) o;

        // ipAddress and netmask are dereferenced directly, so they must be non-null on this object
        // for equals and hashCode to work.
        if (!ipAddress.equals(ipConfig.ipAddress)) {
            return false;
        }
        if (!netmask.equals(ipConfig.netmask)) {
            return false;
        }
        // If both gateways are empty or null they match and the check is skipped. Otherwise they
        // are compared by value, so a gateway of "" against a gateway of "x" returns false.
        if (!(StringUtils.isEmpty(gateway) && StringUtils.isEmpty(ipConfig.gateway)) && (gateway != null ? !gateway
                                                                                                                .equals(ipConfig.gateway)
                                                                                                         : ipConfig.gateway != null)) {
            return false;
        }
        if (!(StringUtils.isEmpty(vlanId) && StringUtils.isEmpty(ipConfig.vlanId)) && (vlanId != null ? !vlanId
                                                                                                              .equals(ipConfig.vlanId)
                                                                                                       : ipConfig.vlanId != null)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = ipAddress.hashCode();
        result = 31 * result + netmask.hashCode();
        // An empty or null gateway adds 0, which agrees with equals treating those two as the
        // same.
        result = 31 * result + (!StringUtils.isEmpty(gateway) ? gateway.hashCode() : 0);
        result = 31 * result + (!StringUtils.isEmpty(vlanId) ? vlanId.hashCode() : 0);
        return result;
    }

}
