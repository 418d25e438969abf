/*
 * Holds a RHEV host's id, name, cluster id, address and OS version. The values are set once
 * through the package-private constructor and have no setters, so only code in this package
 * creates hosts. toString is delegated to Util.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.api.rest.util.Util;

public class RhevHost {
    private String id;
    private String name;
    private String clusterId;
    private String address;
    private String osVersion;

    RhevHost(String id, String name, String clusterId, String address, String osVersion) {
        this.id = id;
        this.name = name;
        this.clusterId = clusterId;
        this.address = address;
        this.osVersion = osVersion;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String clusterId() {
        return clusterId;
    }

    public String address() {
        return address;
    }

    public String osVersion() {
        return osVersion;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
