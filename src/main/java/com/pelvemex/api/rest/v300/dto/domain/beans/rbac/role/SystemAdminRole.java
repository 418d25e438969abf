/*
 * Builds the system admin role and serves as the base for the admin and internal roles.
 * getInstance fills a static list restricting GET on the rbacExternalConfig URI of the appliance
 * and flex appliance resources. It then calls the no-argument constructor, which passes that list
 * and the system admin set of full resource management privileges to RestApiRole. Every
 * constructor adds an IndividualUserAcctMgmtPrivilege after the parent constructor runs.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.prv.IndividualUserAcctMgmtPrivilege;
import com.pelvemex.api.rest.v300.resource.ApplianceResource;
import com.pelvemex.api.rest.v300.resource.flex.FlexApplianceResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * SystemAdminRole with the full resource management privileges for system admins.
 */
@XmlRootElement
@Undocumented
public class SystemAdminRole extends RestApiRole
{
    private static volatile SystemAdminRole singletonInstance;

    /**
     * Static, and shared with subclasses through the single-name constructor; only getInstance
     * fills it.
     */
    private static transient List<Access> restrictedAccesses;

    public static SystemAdminRole getInstance()
    {
        if (singletonInstance == null)
        {
            synchronized (SystemAdminRole.class)
            {
                // Checks again under the lock, so a thread that waited does not rebuild the list
                // or the role.
                if (singletonInstance != null)
                {
                    return singletonInstance;
                }
                // GET on rbacExternalConfig of the appliance resources is restricted
                restrictedAccesses = new ArrayList<Access>();

                RestApiAccess raa = new RestApiAccess(new ApplianceResource(), "GET");
                raa.setRequestUri("rbacExternalConfig");
                restrictedAccesses.add(raa);

                raa = new RestApiAccess(new FlexApplianceResource(), "GET");
                raa.setRequestUri("rbacExternalConfig");
                restrictedAccesses.add(raa);
                // Created only after the list is complete, because the constructor reads it; the
                // volatile write publishes the finished role.
                singletonInstance = new SystemAdminRole();
            }
        }
        return singletonInstance;
    }

    /**
     * Used by AdminRole to supply its own privileges and restricted accesses.
     */
    protected SystemAdminRole(String name, Collection<? extends Privilege> prvs,
                              Collection<? extends Access> restrictedAccess)
    {
        super(name, prvs, restrictedAccess);
        addPrivilege(new IndividualUserAcctMgmtPrivilege());
    }

    /**
     * Used by subclasses such as PelvemexInternalRole that take the system admin privileges under
     * their own name. The restricted list is whatever getInstance has stored by the time this
     * constructor runs.
     */
    protected SystemAdminRole(String roleName)
    {
        super(roleName, FullResMgmtPrivilege.getAllFullResMgmtPrivilegeForSystemAdmin(), getReadOnlyRestrictedAccesses());
        addPrivilege(new IndividualUserAcctMgmtPrivilege());
    }

    protected SystemAdminRole()
    {
        // Takes the role name from the SYSTEM_ADMIN constant of the v110 role type enum.
        this(com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role.RestApiRoleTypes.SYSTEM_ADMIN.name());
    }

    private static List<Access> getReadOnlyRestrictedAccesses()
    {
        return restrictedAccesses;
    }
}
