/*
 * Defines the PELVEMEX_INTERNAL role: SystemAdminRole's privilege set plus unpublished API access
 * and individual user account management, served lazily as a shared instance.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.IndividualUserAcctMgmtPrivilege;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.UnpublishedApiAccessPrivilege;

public class PelvemexInternalRole extends SystemAdminRole {

    private static volatile PelvemexInternalRole singletonInstance;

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
     * Public, so instances besides the shared one can be built; each gets its own new user account
     * privilege but the shared unpublished API privilege.
     */
    public PelvemexInternalRole() {
        super(RestApiRoleTypes.PELVEMEX_INTERNAL.name());

        addPrivilege(UnpublishedApiAccessPrivilege.getInstance());
        addPrivilege(new IndividualUserAcctMgmtPrivilege());
    }
}
