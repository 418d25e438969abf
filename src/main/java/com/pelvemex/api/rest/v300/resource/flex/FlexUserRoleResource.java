/*
 * Serves role lookups and role updates under /v300/flex/role as action-style URLs, delegating each
 * call to the inherited UserRoleResource operations. Each handler puts its result into a Response
 * envelope. A WebApplicationException thrown by the inherited call is caught and turned into an
 * error Response, so the client receives a body whether the call succeeds or fails.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v300.resource.UserRoleResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.rbac.model.Role;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

/**
 * The qs weights make JSON (1) preferred over XML (0.5) when a client accepts both.
 */
@Path("/v300/flex/role")
@Produces(MediaType.APPLICATION_JSON + ";qs=1, "
        + MediaType.APPLICATION_XML + ";qs=0.5")
@Consumes(MediaType.APPLICATION_JSON + ";qs=1"
        + ", " + MediaType.APPLICATION_XML + ";qs=0.5")

public class FlexUserRoleResource extends UserRoleResource
{
    @GET
    @Path("/action=fetch")
    public Response getWrappedUserRoles(@Context UriInfo uriInfo)
    {
        // Starts as an empty envelope that is filled only if the lookup succeeds.
        Response tbr = new Response();
        try
        {
            Collection<Role> userRolesList = getUserRoles();
            tbr.setEntityCollectionRaw(userRolesList);
        }
        catch (WebApplicationException wae)
        {
            // The catch replaces the envelope with one built from the exception rather than adding
            // an error to it, so a failed lookup returns only the error.
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/external/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedExternalUserRoles()
    {
        Response tbr = new Response();
        try
        {
            Collection<Role> roles = getExternalUserRoles();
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
    public Response getWrappedUserRole(@PathParam("id")String id)
    {
        Response result = null;
        try
        {
            Role role = getUserRole(id);
            // instanceof is false for null, so a null role is also rejected here. The mismatch is
            // thrown as a WebApplicationException so that the catch below turns it into an error
            // Response like any other failure.
            if (!(role instanceof RestApiRole))
                throw createWebAppExceptionFromPelvemexError(Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                            new PelvemexError(ErrorCodes.FLEX_API_INTERNAL_SERVER_ERROR.getCode(),
                            "Programmer error: Role is not of type RestApiRole."));
            // The cast cannot fail after the check above.
            result = new Response((RestApiRole) role);
        }
        catch (WebApplicationException wae)
        {
            result = new Response(wae);
        }
        return result;
    }

    @POST
    @Path("/{id}/action=modify")
    public Response updateUserRoleByPostAction(@Context HttpServletRequest request,
            @PathParam("id") String id, Collection<String> externalGroups) throws PelvemexException
    {
        // An empty Response means the groups were updated. Only WebApplicationException becomes an
        // error response; anything else, including PelvemexException, propagates.
        Response tbr;
        try
        {
            updateUserRole(request, id, externalGroups);
            tbr = new Response();
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @Override
    public RestApi.Version getVersion()
    {
        return RestApi.Version.IID300;
    }

}
