/*
 * Serves RBAC roles for the v300 API by delegating to the RbacManagerImpl singleton and converting
 * model roles with Adapter. Creating and deleting roles throw UnsupportedOperationException, so
 * the only change offered is replacing a role's external groups. updateUserRole finds the role
 * with getUserRoleById, sets the groups, saves through the manager and then logs the change as a
 * user action.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.broker.UserRoleBroker;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Adapter;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;

public class UserRoleBrokerImpl extends BaseManagedEntityBroker<RestApiRole>  implements UserRoleBroker {

    protected static Logger logger = Logger.getLogger("api");

    @Override
    public RestApiRole getManagedEntity(Uuid meUuid) throws PelvemexException {
	return null;
    }

    @Override
    public List<RestApiRole> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
	return null;
    }
    
    @Override
    public Role createUserRole(Role role) throws PelvemexException {
	// Thrown unchecked, even though the method declares PelvemexException.
	throw new UnsupportedOperationException();
    }

    @Override
    public Role deleteUserRole(Role role) {
	// Unchecked, like createUserRole.
	throw new UnsupportedOperationException();
    }

    @Override
    public Role updateUserRole(String id, Collection<String> externalGroups) throws PelvemexException {
	// The role is validated before externalGroups, so an unknown id is reported even when the
	// groups are null.
	Role role = this.getUserRoleById(id);
	if (role == null) {
	    throw new IllegalArgumentException("Invalid roleName");
	}
	if (externalGroups == null) {
	    throw new IllegalArgumentException("Invalid externalGroups attribute");
	}
	// Replaces the role's groups with the given collection before saving.
	role.setExternalGroups(externalGroups);
	try {
	    // The log entry comes after the update succeeds, so a failed update is not recorded as a
	    // user action.
	    Role result = Adapter.adapterV300Role(RbacManagerImpl.getInstance().updateUserRole(role));
	    // Records the session user, the role name and the groups in bracketed list form, for
	    // example "[admins, ops]".
	    Log.log(Log.Message.USER_ACTION_UPDATE_USER_ROLE, new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser(), role.getRoleName(), Arrays.toString(externalGroups.toArray())});
	    return result;
	} catch (com.pelvemex.util.PelvemexException ex) {
	    // Rewraps the internal exception as the API type declared by the method.
	    throw new PelvemexException(ex);
	}
    }

    @Override
    public Role getUserRole(String roleName) {
	return Adapter.adapterV300Role(RbacManagerImpl.getInstance().getUserRole(roleName));
    }

    @Override
    public Role getUserRoleById(String id) {
	return Adapter.adapterV300Role(RbacManagerImpl.getInstance().getUserRoleById(id));
    }

    @Override
    public Collection<Role> getUserRoles() {
	return Adapter.adapt300RoleList(RbacManagerImpl.getInstance().getUserRoles());
    }

    @Override
    public Collection<Role> getExternalUserRoles() {
	return Adapter.adapt300RoleList(RbacManagerImpl.getInstance().getExternalUserRoles());
    }

    @Override
    public Role getExternalUserRoleById(String id) {
	return Adapter.adapterV300Role(RbacManagerImpl.getInstance().getExternalUserRoleById(id));
    }

    @Override
    public RbacManager getRbacManager() {
	// Returns the shared singleton, so callers work on the same manager state this broker uses.
	return RbacManagerImpl.getInstance();
    }
}
