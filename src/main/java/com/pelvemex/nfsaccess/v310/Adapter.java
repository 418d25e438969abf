/*
 * Converts NFS access settings between the persisted classes and the v310 REST DTO classes of the
 * same names, copying each field one by one. The object-level methods copy the enabled flag and
 * pass the list to the matching list-level overload.
 */
package com.pelvemex.nfsaccess.v310;

import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccess;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;

import java.util.ArrayList;
import java.util.List;

public class Adapter {

    /**
     * A null input still yields a new DTO with its default values, unlike adaptToPersist, which
     * returns null.
     */
    public static DatastoreNfsAccesses adaptToDto(
            final com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses accesses) {
        DatastoreNfsAccesses result = new DatastoreNfsAccesses();
        if (accesses != null) {
            result.setIsEnabled(accesses.getIsEnabled());
            // If the persisted list is null, the DTO's configs are set to null.
            result.setConfigs(adaptToDto(accesses.getConfigs()));
        }
        return result;
    }

    /**
     * Returns null for a null list and skips null elements, so an input of [a, null, b] gives a
     * new two-element list.
     */
    public static List<DatastoreNfsAccess> adaptToDto(final List<com.pelvemex.nfsaccess.persist.DatastoreNfsAccess> objects) {
        List<DatastoreNfsAccess> result = null;
        if (objects != null) {
            result = new ArrayList<>();
            for (com.pelvemex.nfsaccess.persist.DatastoreNfsAccess object : objects) {
                if (object != null) {
                    DatastoreNfsAccess config = new DatastoreNfsAccess();
                    config.setClientIpHigh(object.getClientIpHigh());
                    config.setClientIpLow(object.getClientIpLow());
                    config.setIsAllowed(object.getIsAllowed());
                    config.setVmstoreIpHigh(object.getVmstoreIpHigh());
                    config.setVmstoreIpLow(object.getVmstoreIpLow());
                    config.setSubmount(object.getSubmount());
                    result.add(config);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when given null, so callers must check the result before using it.
     */
    public static com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses adaptToPersist(
            final DatastoreNfsAccesses accesses) {
        com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses result = null;
        if (accesses != null) {
            result = new com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses();
            result.setIsEnabled(accesses.getIsEnabled());
            // A null DTO list replaces the persisted object's default empty list with null.
            result.setConfigs(adaptToPersist(accesses.getConfigs()));
        }
        return result;
    }

    /**
     * Mirrors the list overload of adaptToDto: null in gives null out, and null entries are
     * dropped, so [a, null] becomes a one-element list.
     */
    public static List<com.pelvemex.nfsaccess.persist.DatastoreNfsAccess> adaptToPersist(
            final List<DatastoreNfsAccess> objects) {
        List<com.pelvemex.nfsaccess.persist.DatastoreNfsAccess> result = null;
        if (objects != null) {
            result = new ArrayList<>();
            for (DatastoreNfsAccess object : objects) {
                if (object != null) {
                    com.pelvemex.nfsaccess.persist.DatastoreNfsAccess config = new com.pelvemex.nfsaccess.persist.DatastoreNfsAccess();
                    config.setClientIpHigh(object.getClientIpHigh());
                    config.setClientIpLow(object.getClientIpLow());
                    config.setIsAllowed(object.getIsAllowed());
                    config.setVmstoreIpHigh(object.getVmstoreIpHigh());
                    config.setVmstoreIpLow(object.getVmstoreIpLow());
                    config.setSubmount(object.getSubmount());
                    result.add(config);
                }
            }
        }
        return result;
    }
}
