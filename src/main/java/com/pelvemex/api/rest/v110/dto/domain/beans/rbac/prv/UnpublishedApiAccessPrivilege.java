/*
 * Holds one shared privilege of the UNPUBLISHED_APIS type, created lazily with the same
 * double-checked locking as ReadOnlyPrivilege.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;

/**
 * UnpublishedApiAccessPrivilege allows access to unpublished APIs
 *
 */
public class UnpublishedApiAccessPrivilege extends RestApiPrivilege {

    /**
     * volatile lets threads that read the instance without the lock see it fully built.
     */
    private static volatile UnpublishedApiAccessPrivilege singletonInstance = null;

    public static UnpublishedApiAccessPrivilege getInstance() {
        if (singletonInstance == null) {
            synchronized (UnpublishedApiAccessPrivilege.class) {
                if (singletonInstance == null) {
                    singletonInstance = new UnpublishedApiAccessPrivilege();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Constructor - for singleton UnpublishedApiAccessPrivilege
     *
     */
    private UnpublishedApiAccessPrivilege() {
        // Only the type name is set; this constructor adds no access entries.
        super(RestApiPrivilegeTypes.UNPUBLISHED_APIS.name());
    }
}
