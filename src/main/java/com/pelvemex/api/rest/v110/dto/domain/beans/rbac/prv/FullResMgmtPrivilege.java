/*
 * Grants GET, DELETE, POST and PUT on one resource class. getInstance keeps one shared instance
 * per resource class in a static map and builds it on first request by reflection. The two static
 * collection methods ask RbacResourceScanUtil for a set of resource classes and return the shared
 * instance for each one.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.vcommon.dto.rbac.RbacResourceScanUtil;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FullResMgmtPrivilege allows full management of the resource T specified.
 *
 */
@SuppressWarnings("rawtypes")
public class FullResMgmtPrivilege<T extends ResourceContext> extends RestApiPrivilege {

    /**
     * Keyed by resource class. Shared by all threads, so it is a concurrent map.
     */
    private static Map<Class<? extends ResourceContext>, FullResMgmtPrivilege<? extends ResourceContext>> singletonInstances = new ConcurrentHashMap<Class<? extends ResourceContext>, FullResMgmtPrivilege<? extends ResourceContext>>();

    @SuppressWarnings("unchecked")
    public static FullResMgmtPrivilege<? extends ResourceContext> getInstance(Class<? extends ResourceContext> c) {
        // The first lookup takes no lock. The lookup is repeated under the class lock, so two
        // threads that both miss still create only one instance per class.
        FullResMgmtPrivilege<? extends ResourceContext> singletonInstance = singletonInstances.get(c);
        if (singletonInstance == null) {
            synchronized (FullResMgmtPrivilege.class) {
                try {
                    singletonInstance = singletonInstances.get(c);
                    if (singletonInstance == null) {
                        // The resource class needs a no-argument constructor that can be reached.
                        // If reflection fails, the trace is printed, nothing is cached, and null
                        // is returned, so a later call tries again.
                        singletonInstance = new FullResMgmtPrivilege(c.newInstance());
                        singletonInstances.put(c, singletonInstance);
                    }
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
     * Empty constructor.
     */
    public FullResMgmtPrivilege() {
        super();
    }

    /**
     * Constructor FullResMgmtPrivileges - allows GET, DELETE, POST and PUT for the resource specified.
     * @param resource - Specific resource.
     */
    public FullResMgmtPrivilege(T resource) {
        super(RestApiPrivilegeTypes.MANAGE_RESOURCE.name());
        // The managed class is the runtime class of the created resource, which for getInstance is
        // the class that was passed in.
        setManagedResourceClass(resource.getClass());
        RestApiAccess raa = new RestApiAccess(resource,
                "GET");
        raa.addHttpMethod("DELETE");
        raa.addHttpMethod("POST");
        raa.addHttpMethod("PUT");
        // A single access entry holds all four HTTP methods for this resource.
        allowedAccess.add(raa);
    }

    /**
     * @return Returns a collection of FullResMgmtPrivilege's - one for each read-only privilege resource.
     */
    public static Collection<FullResMgmtPrivilege<? extends ResourceContext>> getAllFullResMgmtPrivilegeForSystemAdmin() {
        Collection<FullResMgmtPrivilege<? extends ResourceContext>> result = new ArrayList<FullResMgmtPrivilege<? extends ResourceContext>>();
        Set<Class<? extends ResourceContext>> resourcesAvailable = RbacResourceScanUtil
                .getReadOnlyPrivilegeResources();
        for (Class<? extends ResourceContext> c : resourcesAvailable) {
            FullResMgmtPrivilege<? extends ResourceContext> f = getInstance(c);
            result.add(f);
        }
        return result;
    }

    /**
     * Same as above but over the admin resource set. Classes found in both sets get the same
     * cached instance.
     */
    public static Collection<FullResMgmtPrivilege<? extends ResourceContext>> getFullResMgmtPrivilegeForAdmin() {
        Collection<FullResMgmtPrivilege<? extends ResourceContext>> result = new ArrayList<FullResMgmtPrivilege<? extends ResourceContext>>();
        Set<Class<? extends ResourceContext>> resourcesAvailable = RbacResourceScanUtil
                .getAdminPrivilegeResources();
        for (Class<? extends ResourceContext> c : resourcesAvailable) {
            FullResMgmtPrivilege<? extends ResourceContext> f = getInstance(c);
            result.add(f);
        }
        return result;
    }
}
