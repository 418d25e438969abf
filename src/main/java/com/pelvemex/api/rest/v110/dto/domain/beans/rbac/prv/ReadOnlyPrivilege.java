/*
 * Holds one shared privilege that grants only GET on every resource class returned by
 * RbacResourceScanUtil's read-only set. It is created lazily the first time getInstance is called.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.vcommon.dto.rbac.RbacResourceScanUtil;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;

import java.util.Set;

/**
 * ReadOnlyPrivilege allows only read-only GET access to all resources.
 *
 */
public class ReadOnlyPrivilege extends RestApiPrivilege {

    /**
     * volatile makes a fully built instance visible to threads that read it outside the lock in
     * getInstance.
     */
    private static volatile ReadOnlyPrivilege singletonInstance = null;

    public static ReadOnlyPrivilege getInstance() {
        // The lock is taken only while the instance is still null. The second check stops a
        // waiting thread from building a second instance.
        if (singletonInstance == null) {
            synchronized (ReadOnlyPrivilege.class) {
                if (singletonInstance == null) {
                    singletonInstance = new ReadOnlyPrivilege();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Constructor - for singleton ReadOnlyPrivilege
     *
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private ReadOnlyPrivilege() {
        super(RestApiPrivilegeTypes.READ_RESOURCE.name());
        Set<Class<? extends ResourceContext>> resourcesAvailable = RbacResourceScanUtil
                .getReadOnlyPrivilegeResources();
        for (Class<? extends ResourceContext> r : resourcesAvailable) {
            // Each resource class gets its own access entry allowing GET only.
            RestApiAccess raa = new RestApiAccess(r, "GET");
            allowedAccess.add(raa);
            // Set on each pass, so the managed class ends up as the last class the loop visits.
            this.managedResourceClass = r;
        }
    }
}
