/*
 * JAX-RS resource under /v300/role that reads user roles and updates the external groups of a
 * role. Each handler gets the UserRoleBroker from responseProvider and delegates to it. Only
 * getUserRoles does its own work, filtering the broker's list. Every handler carries @VMstoreOnly,
 * and error codes come from the v310 ErrorCodes.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi.Version;
import com.pelvemex.api.rest.v110.dto.ManagedEntity.EntityTypeCode;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.v300.broker.UserRoleBroker;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.rbac.model.Role;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@Path("/v300/role")
@Produces({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5"})
public class UserRoleResource extends Resource {

    // Lists every role except PELVEMEX_INTERNAL. The match is an exact comparison with the enum
    // constant's name.
    @GET
    @VMstoreOnly
    @XmlElementWrapper(name="roles")
    @XmlElement(name="role", type = RestApiRole.class)
    public Collection<Role> getUserRoles() {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(EntityTypeCode.USER_ROLE.value(), this);
        // Matches are copied into a new list, so this method leaves the broker's collection
        // untouched.
        Collection<Role> roles = new ArrayList<>();
        for (Role role : broker.getUserRoles()) {
            // The constant is on the left, so a role with a null name does not throw and is kept
            // in the result.
            if (!RestApiRoleTypes.PELVEMEX_INTERNAL.name().equals(role.getRoleName())) {
                roles.add(role);
            }
        }
        return roles;
    }

    @GET
    @VMstoreOnly
    @Path("/external")
    @XmlElementWrapper(name="roles")
    @XmlElement(name="role", type = RestApiRole.class)
    public Collection<Role> getExternalUserRoles() {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(EntityTypeCode.USER_ROLE.value(), this);
        // Returned as the broker gives it, with no PELVEMEX_INTERNAL filter here.
        return broker.getExternalUserRoles();

    }

    // The single-role lookup applies no PELVEMEX_INTERNAL filter, unlike the list above.
    @GET
    @VMstoreOnly
    @Path("/{id}")
    @XmlElement(name="role", type = RestApiRole.class)
    public Role getUserRole(@PathParam("id") String id) {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(EntityTypeCode.USER_ROLE.value(), this);
        // The id is passed as a raw string, with no Uuid conversion as the account resource does.
        return broker.getUserRoleById(id);
    }

    @GET
    @VMstoreOnly
    @Path("/external/{id}")
    @XmlElement(name="role", type = RestApiRole.class)
    public Role getExternalUserRoleById(@PathParam("id") String id) {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(EntityTypeCode.USER_ROLE.value(), this);
        // Same raw-string id handling as getUserRole, but through the broker's external lookup.
        return broker.getExternalUserRoleById(id);
    }

    // The request body is the collection of external group names for the role. It is handed to the
    // broker as is, including null. PelvemexException propagates, and @Errors declares
    // RESOURCE_NOT_FOUND.
    @PUT
    @VMstoreOnly
    @Path("/{id}")
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    public void updateUserRole(@Context HttpServletRequest request, @PathParam("id") String id,
            Collection<String> externalGroups) throws PelvemexException {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(EntityTypeCode.USER_ROLE.value(), this);
        broker.updateUserRole(id, externalGroups);
    }

    @Override
    public Version getVersion() {
        return Version.IID300;
    }
}
