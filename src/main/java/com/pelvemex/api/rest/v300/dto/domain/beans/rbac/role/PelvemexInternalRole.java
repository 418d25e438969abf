/*
 * Builds the internal role as a lazily created singleton on top of the system admin role, adding
 * the unpublished API access privilege.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.UnpublishedApiAccessPrivilege;

/**
 * To be used internally at Pelvemex
 */
public class PelvemexInternalRole extends SystemAdminRole
{
    private static volatile PelvemexInternalRole singletonInstance;

    public static PelvemexInternalRole getInstance()
    {
        if ( singletonInstance == null )
        {
            synchronized ( PelvemexInternalRole.class )
            {
                if ( singletonInstance == null )
                {
                    singletonInstance = new PelvemexInternalRole();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Public, so getInstance is not the only way to obtain one. The parent constructor supplies
     * the system admin privileges and the restricted list that SystemAdminRole.getInstance stores.
     */
    public PelvemexInternalRole()
    {
        super(RestApiRoleTypes.PELVEMEX_INTERNAL.name());
        addPrivilege(UnpublishedApiAccessPrivilege.getInstance());
    }
}
