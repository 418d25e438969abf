/*
 * Declares role management that returns GenericRestApiRole views. Creating and deleting take an
 * rbac Role, updating takes a role id plus external group names, and lookups go by name, by id or
 * over all roles, with separate calls for external roles.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.rbac.model.Role;

import java.util.Collection;

public interface UserRoleBroker {
    GenericRestApiRole createUserRole(Role role) throws PelvemexException;

    GenericRestApiRole updateUserRole(String id, Collection<String> externalGroups) throws PelvemexException, ResourceNotFoundException;

    /**
     * Unlike create and update, deletion declares no checked exception.
     */
    GenericRestApiRole deleteUserRole(Role role);

    GenericRestApiRole getUserRole(String roleName);

    GenericRestApiRole getUserRoleById(String roleId) throws ResourceNotFoundException;

    Collection<GenericRestApiRole> getUserRoles();

    Collection<GenericRestApiRole> getExternalUserRoles();

    GenericRestApiRole getExternalUserRoleById(String roleId) throws ResourceNotFoundException;
}
