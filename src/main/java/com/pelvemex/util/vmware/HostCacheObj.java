/*
 * Deprecated serializable record of a host name and an on-appliance flag; the protected
 * no-argument constructor leaves hostname null and the flag false.
 */
package com.pelvemex.util.vmware;

import java.io.Serializable;

@Deprecated
public class HostCacheObj
implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hostname;
    private boolean onAppliance = false;

    protected HostCacheObj() { };
    public HostCacheObj(String hostname, boolean onAppliance) {
        this.hostname   = hostname;
        this.onAppliance = onAppliance;
    }

    public String getHostname() {
        return hostname;
    }
}
