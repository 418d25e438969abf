/*
 * Provides one lazily built READ_RESOURCE privilege that grants GET on every resource class
 * RbacResourceScanUtil returns for read-only access.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.vcommon.dto.rbac.RbacResourceScanUtil;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;

import java.util.Set;

public class ReadOnlyPrivilege extends RestApiPrivilege {

    /**
     * Volatile, so the unlocked first check in getInstance sees a fully constructed object without
     * taking the lock.
     */
    private static volatile ReadOnlyPrivilege singletonInstance;

    public static ReadOnlyPrivilege getInstance() {
        if (singletonInstance == null) {
            synchronized (ReadOnlyPrivilege.class) {
                if (singletonInstance == null) {
                    singletonInstance = new ReadOnlyPrivilege();
                }
            }
        }
        return singletonInstance;
    }

    private ReadOnlyPrivilege() {
        super(RestApiPrivilegeTypes.READ_RESOURCE.name());

        // The class set is read only once, when the singleton is built, and an empty set yields a
        // privilege with no grants.
        Set<Class<? extends ResourceContext>> resourcesAvailable = RbacResourceScanUtil.getReadOnlyPrivilegeResources();
        for (Class<? extends ResourceContext> r : resourcesAvailable) {
            final RestApiAccess raa = new RestApiAccess(r, "GET");
            this.allowedAccess.add(raa);
            managedResourceClass = r;
        }
    }

}
