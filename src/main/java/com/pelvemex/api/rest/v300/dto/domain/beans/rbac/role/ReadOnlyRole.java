/*
 * Builds the read-only role as a lazily created singleton: one read-only privilege plus an
 * IndividualUserAcctMgmtPrivilege, with GET on the rbacExternalConfig URI of the appliance and
 * flex appliance resources listed as restricted accesses. getInstance must fill the static
 * restricted list before the private constructor runs, because the constructor reads that list
 * through getReadOnlyRestrictedAccesses.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.ReadOnlyPrivilege;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.prv.IndividualUserAcctMgmtPrivilege;
import com.pelvemex.api.rest.v300.resource.ApplianceResource;
import com.pelvemex.api.rest.v300.resource.flex.FlexApplianceResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.rbac.model.Access;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Read-only role
 */
@XmlRootElement
@Undocumented
public class ReadOnlyRole extends RestApiRole
{
    private static volatile ReadOnlyRole singletonInstance;

    /**
     * Static and shared, and set only inside getInstance while the class lock is held.
     */
    private static transient List<Access> restrictedAccesses;

    public static ReadOnlyRole getInstance()
    {
        if (singletonInstance == null)
        {
            synchronized (ReadOnlyRole.class)
            {
                // Checks again under the lock, because another thread may have built the instance
                // while this one waited; returning early keeps the restricted list from being
                // rebuilt.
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
                // Created last, once the restricted list is complete, and assigned to the volatile
                // field so other threads see a fully built role.
                singletonInstance = new ReadOnlyRole();
            }
        }
        return singletonInstance;
    }

    private ReadOnlyRole()
    {
        // The privilege collection passed up holds exactly one element.
        super(RestApiRoleTypes.READ_ONLY.name(), Collections.singletonList(ReadOnlyPrivilege.getInstance()),
                getReadOnlyRestrictedAccesses());
        // Added after the parent constructor has stored the read-only privilege.
        addPrivilege(new IndividualUserAcctMgmtPrivilege());
    }

    private static List<Access> getReadOnlyRestrictedAccesses()
    {
        return restrictedAccesses;
    }
}
