/*
 * Defines the system admin role and the base that the admin, service account and internal roles
 * extend. getInstance fills a shared static list with two GET accesses on the rbacExternalConfig
 * request URI, for the appliance and flex appliance resources, and only then creates the instance.
 * This order matters because the name-only constructor passes that list as the restricted
 * accesses. Every constructor path adds the individual user account management privilege.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.IndividualUserAcctMgmtPrivilege;
import com.pelvemex.api.rest.v310.resource.ApplianceResource;
import com.pelvemex.api.rest.v310.resource.flex.FlexApplianceResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement
public class SystemAdminRole extends GenericRestApiRole {
    private static SystemAdminRole singletonInstance = null;

    /**
     * The whole method holds the class lock, so one null check suffices. The list and the instance
     * are built only on the first call.
     */
    public static synchronized SystemAdminRole getInstance() {
        if (singletonInstance == null) {
            synchronized (SystemAdminRole.class) {
                restrictedAccesses = new ArrayList<>();
                RestApiAccess raa = new RestApiAccess(new ApplianceResource(), "GET");
                raa.setRequestUri("rbacExternalConfig");
                restrictedAccesses.add(raa);
                raa = new RestApiAccess(new FlexApplianceResource(), "GET");
                raa.setRequestUri("rbacExternalConfig");
                restrictedAccesses.add(raa);
                singletonInstance = new SystemAdminRole();
            }
        }
        return singletonInstance;
    }

    /**
     * The caller supplies both privileges and restricted accesses, so the static list plays no
     * part on this path.
     */
    protected SystemAdminRole(
            String name,
            Collection<? extends Privilege> prvs,
            Collection<? extends Access> restrictedAccess) {
        super(name, prvs, restrictedAccess);
        addPrivilege(new IndividualUserAcctMgmtPrivilege());
    }

    protected SystemAdminRole(String roleName) {
        super(roleName, FullResMgmtPrivilege.getAllFullResMgmtPrivilegeForSystemAdmin(), getReadOnlyRestrictedAccesses());
        addPrivilege(new IndividualUserAcctMgmtPrivilege());
    }

    protected SystemAdminRole() {
        this(RestApiRoleTypes.SYSTEM_ADMIN.name());
    }

    /**
     * Static, so one list is shared by this class and all of its subclasses. getInstance replaces
     * it only when it creates the first instance.
     */
    protected static transient List<RestApiAccess> restrictedAccesses;
    private static List<RestApiAccess> getReadOnlyRestrictedAccesses() {
        return restrictedAccesses;
    }

}
