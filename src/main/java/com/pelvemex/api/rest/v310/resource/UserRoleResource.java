/*
 * Serves user roles under /v310/role: the full list, an external list, lookup by id in either set,
 * and updating the external groups tied to a role. Each handler fetches the broker registered for
 * the USER_ROLE entity type code and passes its results through. The exception is the full list,
 * which is copied without the PELVEMEX_INTERNAL role. Where a handler catches anything, it catches
 * only ResourceNotFoundException, logs the id and rethrows it as RESOURCE_NOT_FOUND with the
 * resource and id the exception reports.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.UserRoleBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;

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
import javax.xml.bind.annotation.XmlElement;

@Path("/v310/role")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class UserRoleResource extends Resource {

    /**
     * Retrieves a list of {@link GenericRestApiRole}s.
     *
     * @return Collection of {@link GenericRestApiRole}
     */
    @GET
    @XmlElement(name = "roles")
    public Collection<GenericRestApiRole> getUserRoles() {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.USER_ROLE.value(), this);
        // A new list is built instead of removing entries from the broker's collection, so that
        // collection is never modified here. Calling equals on the constant's name also copes with
        // a null role name: such a role fails the match and is kept.
        Collection<GenericRestApiRole> roles = new ArrayList<GenericRestApiRole>();

        for(GenericRestApiRole role : broker.getUserRoles()) {
            // Remove the PELVEMEX_INTERNAL role from the list
            if (!RestApiRoleTypes.PELVEMEX_INTERNAL.name().equals(role.getRoleName())) {
                roles.add(role);
            }
        }
        return roles;
    }

    @GET
    @Path("/external")
    @XmlElement(name = "roles")
    public Collection<GenericRestApiRole> getExternalUserRoles() {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.USER_ROLE.value(), this);
        // Returned as the broker gives it; no PELVEMEX_INTERNAL filtering is applied here.
        return broker.getExternalUserRoles();
    }

    /**
     * Looks up a single role by id. Unlike the full list, this handler applies no
     * PELVEMEX_INTERNAL filter itself, so it returns whatever the broker finds for the id.
     */
    @GET
    @Path("/{id}")
    @XmlElement(name = "role")
    public GenericRestApiRole getUserRole(@PathParam("id") String id) {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.USER_ROLE.value(), this);
        try {
            return broker.getUserRoleById(id);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Failed to find User Role with id " + id);
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        }
    }

    /**
     * Does the same lookup against the external roles. Only the log text differs, naming the role
     * external, which keeps the two failure cases apart in the logs.
     */
    @GET
    @Path("/external/{id}")
    @XmlElement(name = "role")
    public GenericRestApiRole getExternalUserRoleById(@PathParam("id") String id) {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.USER_ROLE.value(), this);
        try {
            return broker.getExternalUserRoleById(id);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Failed to find external User Role with id " + id);
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        }
    }

    /**
     * The body is read as a collection of strings and passed unchanged, together with the path id,
     * to the broker as the role's external groups.
     */
    @PUT
    @Path("/{id}")
    @Errors(codes = ErrorCodes.RESOURCE_NOT_FOUND)
    public void updateUserRole(@Context HttpServletRequest request, @PathParam("id") String id,
                               Collection<String> externalGroups) throws PelvemexException {
        UserRoleBroker broker = (UserRoleBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.USER_ROLE.value(), this);
        try {
            // Only ResourceNotFoundException is mapped, to a 404. Any other PelvemexException
            // propagates to the caller, as declared.
            broker.updateUserRole(id, externalGroups);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Failed to update User Role with id " + id);
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        }
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
