/*
 * Builds the admin role as a lazily created singleton. It extends the system admin role with the
 * admin set of full resource management privileges and an empty list of restricted accesses.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Admin role with the full resource management privileges for admins and no restricted accesses.
 * See {@link FullResMgmtPrivilege}.
 */
@XmlRootElement
public class AdminRole extends SystemAdminRole
{
    private static volatile AdminRole singletonInstance;

    /**
     * Uses double-checked locking. The volatile field makes the fully built instance visible to
     * other threads, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static AdminRole getInstance()
    {
        if ( singletonInstance == null )
        {
            synchronized ( AdminRole.class )
            {
                if ( singletonInstance == null )
                {
                    singletonInstance = new AdminRole();
                }
            }
        }
        return singletonInstance;
    }

    protected AdminRole()
    {
        this( RestApiRoleTypes.ADMIN.name() );
    }

    protected AdminRole( String name )
    {
        // The three-argument parent constructor also adds an IndividualUserAcctMgmtPrivilege. The
        // restricted list is then set empty once more through the setter.
        super( name, FullResMgmtPrivilege.getFullResMgmtPrivilegeForAdmin(), new ArrayList<com.pelvemex.rbac.model.Access>());
        super.setRestrictedAccesses(new ArrayList<com.pelvemex.rbac.model.Access>());
    }
}
