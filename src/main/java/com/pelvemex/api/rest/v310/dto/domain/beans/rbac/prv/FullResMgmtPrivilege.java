/*
 * Grants GET, DELETE, POST and PUT on one resource class per instance, and keeps one cached
 * instance per class in a static map. getInstance creates a missing entry by instantiating the
 * class reflectively and wrapping the result. The two static collectors walk a class set from
 * RbacResourceScanUtil and gather the cached instances, so repeated calls share the same objects.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.vcommon.dto.rbac.RbacResourceScanUtil;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FullResMgmtPrivilege<T extends ResourceContext> extends RestApiPrivilege {

    /**
     * Read and written only inside getInstance, under the FullResMgmtPrivilege class lock, which
     * is why a plain HashMap works here.
     */
    private static Map<Class<? extends ResourceContext>, FullResMgmtPrivilege<? extends ResourceContext>> singletonInstances = new HashMap<Class<? extends ResourceContext>, FullResMgmtPrivilege<? extends ResourceContext>>();

    /**
     * Static synchronized, so the inner block re-enters the same class lock. When newInstance
     * fails, the stack trace is printed, nothing is cached and null is returned, so a later call
     * tries again.
     */
    public static synchronized FullResMgmtPrivilege<? extends ResourceContext> getInstance(Class<? extends ResourceContext> c) {
        FullResMgmtPrivilege<? extends ResourceContext> singletonInstance = singletonInstances.get(c);
        if (singletonInstance == null) {
            synchronized (FullResMgmtPrivilege.class) {
                try {
                    singletonInstance = new FullResMgmtPrivilege<>(c.newInstance());
                    singletonInstances.put(c, singletonInstance);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Leaves the type, managed class and access list at whatever the implicit superclass
     * constructor sets.
     */
    public FullResMgmtPrivilege() {

    }

    public FullResMgmtPrivilege(T resource) {
        super(RestApiPrivilegeTypes.MANAGE_RESOURCE.name());
        // Records the runtime class of the resource, which is c itself when the instance comes
        // from getInstance.
        setManagedResourceClass(resource.getClass());
        final RestApiAccess raa = new RestApiAccess(resource, "GET");
        raa.addHttpMethod("DELETE");
        raa.addHttpMethod("POST");
        raa.addHttpMethod("PUT");
        this.allowedAccess.add(raa);
    }

    public static Collection<FullResMgmtPrivilege<? extends ResourceContext>> getAllFullResMgmtPrivilegeForSystemAdmin() {
        Collection<FullResMgmtPrivilege<? extends ResourceContext>> result = new ArrayList<>();
        Set<Class<? extends ResourceContext>> resourcesAvailable = RbacResourceScanUtil.getReadOnlyPrivilegeResources();

        for (Class<? extends ResourceContext> c : resourcesAvailable) {
            FullResMgmtPrivilege<? extends ResourceContext> f = getInstance(c);
            result.add(f);
        }
        return result;
    }

    public static Collection<FullResMgmtPrivilege<? extends ResourceContext>> getFullResMgmtPrivilegeForAdmin() {
        Collection<FullResMgmtPrivilege<? extends ResourceContext>> result = new ArrayList<>();
        Set<Class<? extends ResourceContext>> resourcesAvailable = RbacResourceScanUtil.getAdminPrivilegeResources();

        for (Class<? extends ResourceContext> c : resourcesAvailable) {
            FullResMgmtPrivilege<? extends ResourceContext> f = getInstance(c);
            result.add(f);
        }
        return result;
    }

}
