/*
 * Builds the service account role on the system admin base. It keeps the base's system admin
 * privileges and adds full management of user account and user role resources. It then filters the
 * privilege set, empties the restricted accesses and forbids the UI client. One instance is
 * created through getInstance, and the public constructor allows the same setup under another
 * name.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.api.rest.v310.resource.UserAccountResource;
import com.pelvemex.api.rest.v310.resource.UserRoleResource;
import com.pelvemex.api.rest.v310.resource.flex.FlexUserAccountResource;
import com.pelvemex.api.rest.v310.resource.flex.FlexUserRoleResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RbacResourceScanUtil;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement
public class ServiceAccountRole extends SystemAdminRole {
    private static volatile ServiceAccountRole singletonInstance = null;

    public static ServiceAccountRole getInstance() {
        if (singletonInstance == null) {
            synchronized (ServiceAccountRole.class) {
                if (singletonInstance == null) {
                    singletonInstance = new ServiceAccountRole();
                }
            }
        }
        return singletonInstance;
    }

    protected ServiceAccountRole() {
        this(RestApiRoleTypes.SERVICE_ACCOUNT.name());
    }

    public ServiceAccountRole(String name) {
        // The base constructor reads the static restricted list and adds the individual user
        // account privilege. The restricted list is replaced a few lines below.
        super(name);
        addPrivilege(FullResMgmtPrivilege.getInstance(UserAccountResource.class));
        addPrivilege(FullResMgmtPrivilege.getInstance(FlexUserAccountResource.class));
        addPrivilege(FullResMgmtPrivilege.getInstance(UserRoleResource.class));
        addPrivilege(FullResMgmtPrivilege.getInstance(FlexUserRoleResource.class));
        // Runs after all four adds, so the filter also sees the flex resource privileges just
        // added.
        setPrivileges(RbacResourceScanUtil.getPrivilegesWithoutFlex(getPrivileges()));   // remove any flex-only privileges
        super.setRestrictedAccesses(new ArrayList<>());  // ensure no longer restricted at all
        addForbiddenAPIClients("UI"); // this role disallows all UI access
    }
}
