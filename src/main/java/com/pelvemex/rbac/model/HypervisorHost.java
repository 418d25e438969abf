/*
 * Pairs a hostFqdn string with an integer hostFlags value, both set in the constructor and also
 * readable as public fields.
 */
package com.pelvemex.rbac.model;

public class HypervisorHost {
    public String hostFqdn;
    public int hostFlags;

    public HypervisorHost(String hostFqdn, int hostFlags) {
        this.hostFqdn = hostFqdn;
        this.hostFlags = hostFlags;
    }

    public String getHostFqdn() {
        return hostFqdn;
    }

    public int getHostFlags() {
        return hostFlags;
    }

}
