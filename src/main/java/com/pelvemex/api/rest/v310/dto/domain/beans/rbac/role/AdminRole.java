/*
 * Builds the administrator role as one lazily created shared instance. It reuses the system admin
 * base but passes its own admin privilege set and an empty restricted list, then clears restricted
 * accesses and forbidden API clients.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement
public class AdminRole extends SystemAdminRole {
    private static volatile AdminRole singletonInstance = null;

    public static AdminRole getInstance() {
        if (singletonInstance == null) {
            synchronized (AdminRole.class) {
                if (singletonInstance == null) {
                    singletonInstance = new AdminRole();
                }
            }
        }
        return singletonInstance;
    }

    protected AdminRole() {
        this(RestApiRoleTypes.ADMIN.name());
    }

    protected AdminRole(String name) {
        // Uses the three-argument base constructor, so the static restricted list that
        // SystemAdminRole.getInstance fills is never read here. That base constructor still adds
        // the individual user account privilege.
        super(name, FullResMgmtPrivilege.getFullResMgmtPrivilegeForAdmin(), new ArrayList<>());
        super.setRestrictedAccesses(new ArrayList<>());   // ensure no longer restricted at all; override what's provided by super()
        setForbiddenAPIClients(new ArrayList<String>());         // any UI client type is allowed to use this role
    }
}
