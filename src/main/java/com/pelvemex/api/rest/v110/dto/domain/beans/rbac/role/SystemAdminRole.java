package com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class SystemAdminRole extends RestApiRole {

    private static volatile SystemAdminRole singletonInstance;

    public static SystemAdminRole getInstance() {
        if (singletonInstance == null) {
            synchronized (SystemAdminRole.class) {
                if (singletonInstance == null) {
                    singletonInstance = new SystemAdminRole();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Subclasses such as AdminRole and PelvemexInternalRole call this to start from the full system
     * admin privilege set under their own role name.
     */
    protected SystemAdminRole(String roleName) {
        super(roleName, FullResMgmtPrivilege.getAllFullResMgmtPrivilegeForSystemAdmin());
    }

    protected SystemAdminRole() {
        this(RestApiRoleTypes.SYSTEM_ADMIN.name());
    }
}
