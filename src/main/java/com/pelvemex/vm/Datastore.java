/*
 * Read-only view of a datastore's name, URL, id, mount directories and accessibility.
 * DatastoreType labels it NFS or VVOL, and any other kind as OTHER.
 */
package com.pelvemex.vm;

public interface Datastore {
    String getName();

    String getDatastoreUrl();

    Boolean isAccessible();

    String getIpAddress();

    String getMountDirectory();

    String getRelativeMountDirectory();

    String getId();

    boolean isOnAppliance();

    DatastoreType getDatastoreType();

    public enum DatastoreType
    {
        NFS,
        VVOL,
        OTHER
    }
}
