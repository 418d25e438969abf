/*
 * Provides one lazily built UNPUBLISHED_APIS privilege through double-checked locking on a
 * volatile field.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;

public class UnpublishedApiAccessPrivilege extends RestApiPrivilege{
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
     * Adds no access entries, so the privilege carries only its type name and whatever the
     * superclass constructor sets up.
     */
    private UnpublishedApiAccessPrivilege() {
        super(RestApiPrivilegeTypes.UNPUBLISHED_APIS.name());
    }
}
