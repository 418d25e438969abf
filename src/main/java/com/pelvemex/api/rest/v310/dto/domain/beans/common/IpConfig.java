/*
 * Holds one interface address setting: IP address, netmask, an optional gateway and an optional
 * VLAN id, kept as strings. It is a JAXB type whose getters map each value to an XML attribute. An
 * instance is built either empty, for the unmarshaller, or with all four values at once. Equality
 * and hashing both cover all four fields and treat null as a value of its own.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.common;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class IpConfig extends PelvemexObject {
    private String ipAddress;
    private String netmask;
    /**
     * Set to null explicitly, though null is already the default; JAXB writes no attribute for a
     * null value when marshalling.
     */
    private String gateway = null;
    private String vlanId = null;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public IpConfig() {
    }

    public IpConfig(String ipAddress, String netmask, String gateway, String vlanId) {
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.gateway = gateway;
        this.vlanId = vlanId;
    }

    @XmlAttribute
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @XmlAttribute
    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    @XmlAttribute
    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    @XmlAttribute
    public String getVlanId() {
        return vlanId;
    }

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

    @Override
    public String toString() {
        return "IpConfig{" +
                "ipAddress='" + ipAddress + '\'' +
                ", netmask='" + netmask + '\'' +
                ", gateway='" + gateway + '\'' +
                ", vlanId='" + vlanId + '\'' +
                '}';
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

        // Each check fails when only one side is null, or when both are set and unequal; two nulls
        // count as equal.
        if (ipAddress != null ? !ipAddress.equals(ipConfig.ipAddress) : ipConfig.ipAddress != null) {
            return false;
        }
        if (netmask != null ? !netmask.equals(ipConfig.netmask) : ipConfig.netmask != null) {
            return false;
        }
        if (gateway != null ? !gateway.equals(ipConfig.gateway) : ipConfig.gateway != null) {
            return false;
        }
        return vlanId != null ? vlanId.equals(ipConfig.vlanId) : ipConfig.vlanId == null;

    }

    @Override
    public int hashCode() {
        // Folds the fields in order with multiplier 31, with null counting as 0, so objects that
        // are equal give equal hashes; e.g. ipAddress "a" alone gives 97, 3007, 93217, then
        // 2889727.
        int result = ipAddress != null ? ipAddress.hashCode() : 0;
        result = 31 * result + (netmask != null ? netmask.hashCode() : 0);
        result = 31 * result + (gateway != null ? gateway.hashCode() : 0);
        result = 31 * result + (vlanId != null ? vlanId.hashCode() : 0);
        return result;
    }
}
