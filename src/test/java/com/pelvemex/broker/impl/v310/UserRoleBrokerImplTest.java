/*
 * Checks the v310 user role broker. It confirms the predefined ADMIN, SYSTEM_ADMIN and READ_ONLY
 * roles exist and that external directory groups can be mapped onto READ_ONLY. It also checks that
 * a list naming the same group twice is refused without changing the stored groups. A second test
 * removes one privilege from the ADMIN role object by its managed resource class. Both tests first
 * install an admin session context, which is not cleared afterwards.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.rbac.model.Privilege;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The predefined roles, and mapping external directory groups onto one of them.
 */
public class UserRoleBrokerImplTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @Test
    public void predefinedRolesTakeExternalGroupsAndRefuseADuplicateGroup() throws Exception {
        ApiSessionContext.setApiSessionContext(new ApiSessionContext("session-1", "admin", "ADMIN"));
        UserRoleBrokerImpl broker = new UserRoleBrokerImpl();

        List<String> names = new ArrayList<String>();
        for (GenericRestApiRole role : broker.getUserRoles()) {
            names.add(role.getRoleName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("ADMIN", "SYSTEM_ADMIN", "READ_ONLY")));

        String readOnlyId = broker.getUserRole("READ_ONLY").getId();
        // Two distinct groups replace READ_ONLY's external groups, and reading them back must keep
        // their order.
        broker.updateUserRole(readOnlyId, Arrays.asList("CORP\\auditors", "CORP\\viewers"));
        assertEquals(Arrays.asList("CORP\\auditors", "CORP\\viewers"),
                new ArrayList<String>(broker.getUserRoleById(readOnlyId).getExternalGroups()));

        try {
            // Because the group is listed twice, the update must throw; the assertion below shows
            // the earlier two groups are left as they were.
            broker.updateUserRole(readOnlyId, Arrays.asList("CORP\\ops", "CORP\\ops"));
            fail("a group listed twice was stored");
        } catch (PelvemexException expected) {
        }
        assertEquals(Arrays.asList("CORP\\auditors", "CORP\\viewers"),
                new ArrayList<String>(broker.getUserRoleById(readOnlyId).getExternalGroups()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRolesPrivilegeIsRemovedByItsResource() throws Exception {
        ApiSessionContext.setApiSessionContext(new ApiSessionContext("session-1", "admin", "ADMIN"));
        GenericRestApiRole admin = new UserRoleBrokerImpl().getUserRole("ADMIN");
        int before = admin.getPrivileges().size();
        Class<? extends Resource> resource = null;
        // The loop keeps the last privilege that has a managed resource class; if none has one,
        // resource stays null.
        for (Privilege p : admin.getPrivileges()) {
            if (p.getManagedResourceClass() != null) {
                resource = p.getManagedResourceClass();
            }
        }
        admin.removePrivilege(resource);
        // Removing by resource class must drop exactly one entry from the role object's privilege
        // list.
        assertEquals(before - 1, admin.getPrivileges().size());
    }
}
