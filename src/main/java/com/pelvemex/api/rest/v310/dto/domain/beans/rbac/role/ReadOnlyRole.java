/*
 * Creates the one read-only role. It has a read-only privilege plus individual user account
 * management and download privileges. Its restricted list holds two GET accesses on the
 * rbacExternalConfig request URI: one on the appliance resource and one on its flex counterpart.
 * getInstance must build that static list before calling the private constructor, which hands the
 * list to the base.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.DownloadPrivilege;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.IndividualUserAcctMgmtPrivilege;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.ReadOnlyPrivilege;
import com.pelvemex.api.rest.v310.resource.ApplianceResource;
import com.pelvemex.api.rest.v310.resource.flex.FlexApplianceResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Read only role
 */
@Undocumented
@XmlRootElement
public class ReadOnlyRole extends GenericRestApiRole {
    private static volatile ReadOnlyRole singletonInstance = null;

    /**
     * Double-checked creation. The early return inside the lock covers a thread that lost the
     * race, so the list is built only once.
     */
    public static ReadOnlyRole getInstance() {
        if (singletonInstance == null) {
            synchronized (ReadOnlyRole.class) {
                if (singletonInstance != null) {
                    return singletonInstance;
                }
                // Filled before construction because the constructor reads this field through
                // getReadOnlyRestrictedAccesses. On the first call, reversing the order would pass
                // null.
                restrictedAccesses = new ArrayList<>();
                RestApiAccess raa = new RestApiAccess(new ApplianceResource(), "GET");
                raa.setRequestUri("rbacExternalConfig");
                restrictedAccesses.add(raa);
                raa = new RestApiAccess(new FlexApplianceResource(), "GET");
                raa.setRequestUri("rbacExternalConfig");
                restrictedAccesses.add(raa);
                singletonInstance = new ReadOnlyRole();
            }
        }
        return singletonInstance;
    }

    private ReadOnlyRole() {
        super(RestApiRoleTypes.READ_ONLY.name(),
                Collections.singletonList(ReadOnlyPrivilege.getInstance()),
                getReadOnlyRestrictedAccesses());
        addPrivilege(new IndividualUserAcctMgmtPrivilege());
        addPrivilege(new DownloadPrivilege());
    }

    /**
     * Separate from the same-named field in SystemAdminRole, since this class does not extend it.
     */
    private static transient List<RestApiAccess> restrictedAccesses;
    private static List<RestApiAccess> getReadOnlyRestrictedAccesses() {
        return restrictedAccesses;
    }

}
