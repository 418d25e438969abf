/*
 * Holds a RHEV cluster's id, name, path and datacenter id. The values are set once by the
 * package-private constructor, which only this package can call, and there are no setters;
 * toString delegates to Util.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.api.rest.util.Util;

public class RhevCluster {
    private String id;
    private String name;
    private String path;
    private String datacenterId;

    RhevCluster(String id, String name, String path, String datacenterId) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.datacenterId = datacenterId;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String path() {
        return path;
    }

    public String getDatacenterId() {
        return datacenterId;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
