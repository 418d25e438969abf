/*
 * Holds one network interface setting: address, mask, gateway, VLAN, vif id and name, service type
 * and ip type. Setters turn null strings into empty ones and a blank ip type into the default, so
 * of these fields only vlanId can be null, which lets equals call equals on the strings directly.
 * setVifId also fills an unset service type, so the order of setVifId and setServiceType calls
 * decides the result.
 */
package com.pelvemex.db;

import org.apache.commons.lang.StringUtils;

public class NetworkInfo implements Comparable {
    public static final String DEFAULT_IP_TYPE = "local";

    protected String ipAddress = "";
    protected String netmask = "";
    protected String gateway = "";
    /**
     * The only field that may be null; equals treats two nulls as equal.
     */
    protected Integer vlanId;
    protected int vifId = 0;
    protected String vifName = "";
    protected int serviceType = 0;
    protected String ipType = DEFAULT_IP_TYPE;

    public NetworkInfo() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public int getVifId() {
        return vifId;
    }

    public String getVifName() {
        return vifName;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = (ipAddress == null) ? "" : ipAddress;
    }

    public void setNetmask(String netmask) {
        this.netmask = (netmask == null) ? "" : netmask;
    }

    public void setGateway(String gateway) {
        this.gateway = (gateway == null) ? "" : gateway;
    }

    /**
     * Example: on a new object setVifId(2) sets service type 2; a later setVifId(3) leaves it at
     * 2, while setServiceType always overwrites it.
     */
    public void setVifId(int vifId) {
        this.vifId = vifId;
        // an unset service type follows the vif id
        if (serviceType == 0) {
            serviceType = vifId;
        }
    }

    public void setVifName(String vifName) {
        this.vifName = (vifName == null) ? "" : vifName;
    }

    public void setVlanId(Integer id) {
        this.vlanId = id;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getIpType() {
        return ipType;
    }

    public void setIpType(String ipType) {
        if (StringUtils.isBlank(ipType)) {
            this.ipType = DEFAULT_IP_TYPE;
        } else {
            this.ipType = ipType;
        }
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and equals(Object) still
     * compare by identity; vifName is not compared.
     */
    public boolean equals(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        }

        boolean vlanIdSame = true;
        if (vlanId == null) {
            if (networkInfo.getVlanId() != null) {
                vlanIdSame = false;
            }
        } else {
            vlanIdSame = vlanId.equals(networkInfo.getVlanId());
        }

        return ipAddress.equals(networkInfo.getIpAddress()) && netmask.equals(networkInfo.getNetmask())
                && gateway.equals(networkInfo.getGateway()) && vifId == networkInfo.getVifId()
                && serviceType == networkInfo.getServiceType() && ipType.equals(networkInfo.getIpType())
                && vlanIdSame;
    }

    @Override
    public int compareTo(Object obj) {
        return ipAddress.compareTo(((NetworkInfo) obj).ipAddress);
    }

    @Override
    public String toString() {
        // Service types 1 to 3 get a label; any other value, including 0, prints as unknown
        // service, and the vif id and name are left out.
        String serviceTypeString = "unknown service";
        if (serviceType == 1) {
            serviceTypeString = "admin service";
        } else if (serviceType == 2) {
            serviceTypeString = "data service";
        } else if (serviceType == 3) {
            serviceTypeString = "replication service";
        }
        return "{" + serviceTypeString + ", " + ipAddress + ", " + netmask
                + ", " + gateway + ", " + vlanId + ", " + ipType + "}";
    }
}
