/*
 * Exposes role listing, external-role listing, single-role fetch and role modification under
 * /v310/flex/role, delegating to inherited UserRoleResource methods. Each handler returns a v310
 * Response that carries the role or roles on success. When a WebApplicationException is thrown,
 * the handler returns a Response built from that exception instead. The single-role fetch adds its
 * own type check inside the same try, so a failed check is reported through that same error path.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.resource.UserRoleResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/v310/flex/role")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexUserRoleResource extends UserRoleResource
{
    @GET
    @Path("/action=fetch")
    public Response getWrappedUserRoles(@Context UriInfo uriInfo)
    {
        Response tbr = new Response();
        try
        {
            Collection<GenericRestApiRole> userRolesList = getUserRoles();
            // The collection is attached raw, and an empty list still yields a successful
            // Response.
            tbr.setEntityCollectionRaw(userRolesList);
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }

        return tbr;
    }

    @GET
    @Path("/external/action=fetch")
    public Response getWrappedExternalUserRoles()
    {
        Response tbr = new Response();
        try
        {
            // External roles come from a separate inherited lookup but are wrapped the same way as
            // the full list above.
            Collection<GenericRestApiRole> roles = getExternalUserRoles();
            tbr.setEntityCollectionRaw(roles);
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }

        return tbr;
    }

    @GET
    @Path("/{id}/action=fetch")
    public Response getWrappedUserRole(@PathParam("id") String id)
    {
        Response result = null;
        try
        {
            GenericRestApiRole role = getUserRole(id);
            // also rejects a null role
            if (!(role instanceof GenericRestApiRole)) {
                // The exception thrown here is caught by the catch below, so the client receives
                // an error Response built from status 500 and the FLEX_API_INTERNAL_SERVER_ERROR
                // bean rather than an exception.
                throw createWebAppExceptionFromPelvemexError(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        new PelvemexError(ErrorCodes.FLEX_API_INTERNAL_SERVER_ERROR.getCode(),
                                "Unexpected error: Role is not of type RestApiRole."));
            }
            result = new Response(role);
        }
        catch (WebApplicationException wae)
        {
            result = new Response(wae);
        }

        return result;
    }

    /**
     * PelvemexException is declared but not caught here, so it leaves this method instead of
     * becoming an error Response.
     */
    @POST
    @Path("/{id}/action=modify")
    public Response updateUserRoleByPostAction(@Context HttpServletRequest request, @PathParam("id") String id, Collection<String> externalGroups)
            throws PelvemexException
    {
        Response tbr;
        try
        {
            // The path id selects the role, and the body's strings are passed as externalGroups
            // unchanged.
            updateUserRole(request, id, externalGroups);
            tbr = new Response();
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
