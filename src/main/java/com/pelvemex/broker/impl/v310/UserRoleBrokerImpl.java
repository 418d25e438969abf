/*
 * Serves v310 user-role requests by delegating to the RbacManagerImpl singleton and converting its
 * Role objects into GenericRestApiRole DTOs through Adapter. The by-id lookups throw
 * ResourceNotFoundException when the adapted result is null. updateUserRole builds on that lookup:
 * it sets the role's external groups, saves through the manager, logs the action against the
 * current session user, and wraps the util-layer exception in the API exception type. Creating and
 * deleting roles throw UnsupportedOperationException, and the two managed-entity methods return
 * null.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.broker.UserRoleBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Adapter;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;

public class UserRoleBrokerImpl implements UserRoleBroker {
	protected static Logger logger = Logger.getLogger("api");

    public Role getManagedEntity(Uuid meUuid) throws PelvemexException {
		return null;
	}

    public List<Role> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
		return null;
	}

	@Override
	public GenericRestApiRole createUserRole(Role role) throws PelvemexException {
		throw new UnsupportedOperationException();
	}

    @Override
    public GenericRestApiRole deleteUserRole(Role role) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public GenericRestApiRole updateUserRole(String id, Collection<String> externalGroups) throws PelvemexException, ResourceNotFoundException {
        // The lookup throws ResourceNotFoundException for an unknown id before externalGroups is
        // checked, so an unknown id with null groups reports not found rather than
        // IllegalArgumentException.
        Role role = getUserRoleById(id);
        if (role != null) {
            if (externalGroups != null) {
                role.setExternalGroups(externalGroups);
            } else {
                throw new IllegalArgumentException("Invalid externalGroups attribute");
            }
            try {
                GenericRestApiRole result = Adapter.adapterV310Role(
                		RbacManagerImpl.getInstance().updateUserRole(role));
                // The audit entry is written only after the manager update returns, so a failed
                // update logs nothing; the groups are rendered with Arrays.toString, for example
                // [ops, dba].
                Log.log(Log.Message.USER_ACTION_UPDATE_USER_ROLE,
                        ApiSessionContext.getApiSessionContext().getApiSessionUser(),
                        role.getRoleName(), Arrays.toString(externalGroups.toArray()));
                return result;
            } catch (com.pelvemex.util.PelvemexException ex) {
                // Only the util-layer PelvemexException is wrapped; the IllegalArgumentException
                // for null groups is thrown before this try block and reaches the caller
                // unchanged.
                throw new PelvemexException(ex);
            }
        } else {
            throw new ResourceNotFoundException(Role.class.getSimpleName(), id);
        }
        
    }

	@Override
	public GenericRestApiRole getUserRole(String roleName) {
        // Unlike the by-id lookups, a name with no matching role does not become
        // ResourceNotFoundException here; the adapter's result is returned as is.
        return Adapter.adapterV310Role(RbacManagerImpl.getInstance().getUserRole(roleName));
	}

	@Override
	public GenericRestApiRole getUserRoleById(String id) throws ResourceNotFoundException {
	    // The null check is applied to the adapted DTO, so the not-found case depends on the
	    // adapter returning null for a missing role.
	    GenericRestApiRole role = Adapter.adapterV310Role(RbacManagerImpl.getInstance().getUserRoleById(id));
	    if (role != null) {
	        return role;
	    } else {
	        throw new ResourceNotFoundException(Role.class.getSimpleName(), id);
	    }
	}

	@Override
    public Collection<GenericRestApiRole> getUserRoles() {
        return Adapter.adapt310RoleList(RbacManagerImpl.getInstance().getUserRoles());
	}

	@Override
	public Collection<GenericRestApiRole> getExternalUserRoles() {
        // Same conversion as getUserRoles, applied to the manager's list of externally mapped
        // roles.
        return Adapter.adapt310RoleList(RbacManagerImpl.getInstance().getExternalUserRoles());
	}

    @Override
    public GenericRestApiRole getExternalUserRoleById(String id) throws ResourceNotFoundException {
        GenericRestApiRole role = Adapter.adapterV310Role(RbacManagerImpl.getInstance().getExternalUserRoleById(id));
        if (role != null) {
            return role;
        } else {
            throw new ResourceNotFoundException(Role.class.getSimpleName(), id);
        }
    }
}
