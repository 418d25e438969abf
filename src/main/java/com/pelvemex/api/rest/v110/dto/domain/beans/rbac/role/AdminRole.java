/*
 * Defines the ADMIN role: SystemAdminRole's full privilege set plus full user account management,
 * served as one lazily created shared instance.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.api.rest.v110.resource.UserAccountResource;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class AdminRole extends SystemAdminRole {

    /**
     * Volatile makes the unlocked first check see a fully built instance.
     */
    private static volatile AdminRole singletonInstance;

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

    /**
     * Protected name-taking constructor lets a subclass reuse these privileges under its own role
     * name.
     */
    protected AdminRole(String name) {
        super(name);

        // admin
        addPrivilege(FullResMgmtPrivilege.getInstance(UserAccountResource.class));
    }
}
