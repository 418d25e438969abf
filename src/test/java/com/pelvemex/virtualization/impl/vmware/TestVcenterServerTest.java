package com.pelvemex.virtualization.impl.vmware;

import static org.junit.Assert.assertEquals;

import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.AuthorizationManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The privileges reported for the vCenter user, with the vCenter's roles and permissions given.
 */
public class TestVcenterServerTest {

    @Test
    public void onlyTheRolesOfTheUsersOwnPermissionsAreReported() throws Exception {
        // The overrides return fixed arrays, so the manager's constructor arguments are left null.
        final AuthorizationManager authorization = new AuthorizationManager(null, null) {
            @Override
            public AuthorizationRole[] getRoleList() {
                // Role -1 holds System.View and role 2 holds System.Read; only role -1 may show up
                // in the result.
                return new AuthorizationRole[] { role(-1, "Admin", "System.View"), role(2, "ReadOnly", "System.Read") };
            }

            @Override
            public Permission[] retrieveAllPermissions() {
                // Each pair of backslashes in the source is one backslash, so the principal reads
                // VSPHERE.LOCAL\reader.
                return new Permission[] { permission("VSPHERE.LOCAL\\reader", 2),
                        permission("VSPHERE.LOCAL\\Administrator", -1) };
            }
        };
        // Only the authorization manager is asked of this service instance, so its constructor
        // argument is null.
        ServiceInstance si = new ServiceInstance(null) {
            @Override
            public AuthorizationManager getAuthorizationManager() {
                return authorization;
            }
        };
        // The builder is private, so it is looked up by its parameter types (service instance,
        // user name) and opened.
        Method build = TestVcenterServer.class.getDeclaredMethod("buildUserPrivileges", ServiceInstance.class, String.class);
        build.setAccessible(true);

        // Expected order: the role-name entry first, then that role's privileges.
        assertEquals(Arrays.asList("roleName-Admin", "System.View"),
                (List<?>) build.invoke(new TestVcenterServer(), si, "administrator@vsphere.local"));
    }

    private static AuthorizationRole role(int id, String name, String privilege) {
        AuthorizationRole role = new AuthorizationRole();
        role.setRoleId(id);
        role.setName(name);
        role.setPrivilege(new String[] { privilege });
        return role;
    }

    private static Permission permission(String principal, int roleId) {
        Permission permission = new Permission();
        permission.setPrincipal(principal);
        permission.setRoleId(roleId);
        return permission;
    }
}
