package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.UnpublishedApiAccessPrivilege;

import java.util.ArrayList;

/**
 * Admin privilege set plus unpublished API access, with no restricted accesses and no forbidden
 * clients.
 */
public class PelvemexInternalRole extends SystemAdminRole {
    private static volatile PelvemexInternalRole singletonInstance = null;

    public static PelvemexInternalRole getInstance() {
        if (singletonInstance == null) {
            synchronized (PelvemexInternalRole.class) {
                if (singletonInstance == null) {
                    singletonInstance = new PelvemexInternalRole();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Public, unlike the other role constructors, so instances can be created outside getInstance.
     */
    public PelvemexInternalRole() {
        super(RestApiRoleTypes.PELVEMEX_INTERNAL.name(), FullResMgmtPrivilege.getFullResMgmtPrivilegeForAdmin(), new ArrayList<>());
        super.setRestrictedAccesses(new ArrayList<>());   // ensure no longer restricted at all; override what's provided by super()
        addPrivilege(UnpublishedApiAccessPrivilege.getInstance());  // nothing more than the admin role except this
        setForbiddenAPIClients(new ArrayList<String>());         // any UI client type is allowed to use this role
    }
}
