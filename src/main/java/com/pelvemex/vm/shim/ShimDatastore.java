/*
 * Keeps fixed values read from another Datastore, so later changes to the source are not seen
 * here. The no-argument constructor leaves every field null or false until a JSON reader fills it.
 * Equality and hashing use only the id.
 */
package com.pelvemex.vm.shim;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.vm.Datastore;

import java.util.Objects;

/**
 * Serializable copy of a Datastore, taken at construction. Equal when the ids are equal.
 */
public class ShimDatastore implements Datastore {

    private String id;
    private String name;
    private String datastoreUrl;
    /**
     * A Boolean rather than a boolean, so an unknown accessibility from the source stays null
     * instead of becoming false.
     */
    private Boolean accessible;
    private String ipAddress;
    private String mountDirectory;
    private String relativeMountDirectory;
    private boolean onAppliance;
    private DatastoreType datastoreType;

    // default constructor for JSON
    public ShimDatastore() {
    }

    public ShimDatastore(Datastore datastore) {
        // The assert only runs when assertions are enabled. Otherwise a null datastore fails with
        // a NullPointerException on the first getter call.
        assert (datastore != null) : "datastore is null";
        id = datastore.getId();
        name = datastore.getName();
        datastoreUrl = datastore.getDatastoreUrl();
        accessible = datastore.isAccessible();
        ipAddress = datastore.getIpAddress();
        mountDirectory = datastore.getMountDirectory();
        relativeMountDirectory = datastore.getRelativeMountDirectory();
        onAppliance = datastore.isOnAppliance();
        datastoreType = datastore.getDatastoreType();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDatastoreUrl() {
        return datastoreUrl;
    }

    @Override
    public Boolean isAccessible() {
        return accessible;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public String getMountDirectory() {
        return mountDirectory;
    }

    @Override
    public String getRelativeMountDirectory() {
        return relativeMountDirectory;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isOnAppliance() {
        return onAppliance;
    }

    @Override
    public DatastoreType getDatastoreType() {
        return datastoreType;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for any other Datastore implementation with the same id, and for
        // null. Two shims with null ids are equal.
        return obj instanceof ShimDatastore && Objects.equals(id, ((ShimDatastore) obj).id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id so that it agrees with equals.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
