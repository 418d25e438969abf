package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.model.Role;

import java.util.Collection;

public interface UserRoleBroker {

    Role createUserRole(Role newRole) throws PelvemexException;

    /**
     * The role is chosen by id, and externalGroups is a Collection, so duplicate entries are not
     * ruled out by the type.
     */
    Role updateUserRole(String id, Collection<String> externalGroups) throws PelvemexException;

    /**
     * Takes the whole Role, returns a Role, and declares no checked exception.
     */
    Role deleteUserRole(Role roleToDelete);

    Role getUserRole(String name);
    
    Role getUserRoleById(String id);

    Collection<Role> getUserRoles();

    Collection<Role> getExternalUserRoles();
    
    Role getExternalUserRoleById(String id);

    /**
     * Gives callers direct access to the RbacManager.
     */
    public RbacManager getRbacManager();
}
