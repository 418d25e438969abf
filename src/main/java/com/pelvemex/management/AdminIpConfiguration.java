/*
 * Holds the admin network settings as public string fields and reports whether the required ones
 * are filled in. The VLAN defaults to "untagged" when the no-argument constructor is used.
 */
package com.pelvemex.management;

public class AdminIpConfiguration {

    public String adminHostname = null;
    public String adminIp = null;
    public String adminNetmask = null;
    public String adminGateway = null;
    public String adminVlanId = "untagged";

    public AdminIpConfiguration() {}

    public AdminIpConfiguration(
            final String hostname,
            final String ip,
            final String netmask,
            final String gateway,
            final String vlanId) {
        this.adminHostname = hostname;
        this.adminIp = ip;
        this.adminNetmask = netmask;
        this.adminGateway = gateway;
        this.adminVlanId = vlanId;
    }

    /**
     * True only when hostname, IP, netmask and VLAN are each non-null and non-empty. Passing null
     * as vlanId to the full constructor replaces the "untagged" default and makes this return
     * false.
     */
    public boolean isValid() {
        // Gateway is not required
        return ((adminHostname != null && ! adminHostname.isEmpty()) &&
                (adminIp != null && ! adminIp.isEmpty()) &&
                (adminNetmask != null && ! adminNetmask.isEmpty()) &&
                (adminVlanId != null && ! adminVlanId.isEmpty()));
    }
}
