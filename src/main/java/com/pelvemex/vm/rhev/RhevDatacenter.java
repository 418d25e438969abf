/*
 * Holds the id, name, storage format and version of one RHEV data center, set once by the
 * package-private constructor. There are no getters, so toString through Util.toString is the only
 * output here.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.api.rest.util.Util;

import org.ovirt.engine.sdk4.types.StorageFormat;

/**
 * RHEV data center value, as dumped with the manager's diagnostics.
 */
public class RhevDatacenter {
    private String id;
    private String name;
    private StorageFormat storageFormat;
    private String version;

    RhevDatacenter(String id, String name, StorageFormat storageFormat, String version) {
        this.id = id;
        this.name = name;
        this.storageFormat = storageFormat;
        this.version = version;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
