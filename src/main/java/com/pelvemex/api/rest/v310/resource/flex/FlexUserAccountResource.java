/*
 * Exposes user-account operations under /v310/flex/userAccount as GET and POST routes whose last
 * path segment names the action, and each route delegates to an inherited UserAccountResource
 * method. Every handler wraps the outcome in a Response: the result, or an empty Response, on
 * success, and a Response built from the exception when the inherited call throws a
 * WebApplicationException. Any other exception type is not caught and leaves the handler.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.UserAccount;
import com.pelvemex.api.rest.v310.resource.UserAccountResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;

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

/**
 * Both media lists rank JSON (qs=1) above XML (qs=0.5), so a client that accepts either gets JSON.
 */
@Path("/v310/flex/userAccount")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexUserAccountResource extends UserAccountResource
{
    @POST
    @Path("/{id}/action=delete")
    public Response deleteUserAccountByPost(@Context HttpServletRequest request, @PathParam("id") final String id)
    {
        Response tbr;
        try
        {
            // Deletion goes through POST with action=delete in the path, and the empty Response is
            // only created once the delete returns without throwing.
            deleteUserAccount(request, id);
            tbr = new Response();
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }

        return tbr;
    }

    @GET
    @Path("/action=fetch")
    public Response getWrappedUserAccounts(@Context HttpServletRequest request)
    {
        // Created up front so the collection can be attached to it; if getUserAccounts throws,
        // this object is discarded and replaced.
        Response tbr = new Response();
        try
        {
            Collection<UserAccount> userAccounts = getUserAccounts(request);
            tbr.setEntityCollectionRaw(userAccounts);
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }

        return tbr;
    }

    @GET
    @Path("/{id}/action=fetch")
    public Response getWrappedUserAccount(@Context HttpServletRequest request, @PathParam("id") final String id)
    {
        Response result = null;
        try
        {
            UserAccount userAccount = getUserAccount(request, id);
            result = new Response(userAccount);
        }
        catch (WebApplicationException wae)
        {
            result = new Response(wae);
        }

        return result;
    }

    @POST
    @Path("/action=create")
    public Response createUserAccountByPost(@Context HttpServletRequest request, UserAccount ua)
    {
        Response tbr;
        try
        {
            // The account returned by createUserAccount, not the posted body, becomes the entity.
            UserAccount userAccount = createUserAccount(request, ua);
            tbr = new Response(userAccount);
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{id}/action=modify")
    public Response updateUserAccountByPost(@Context HttpServletRequest request, @PathParam("id") final String id, final Request<UserAccount> uaContainer)
    {
        Response tbr;
        try
        {
            // The id comes from the path and the changes arrive wrapped in a Request container;
            // both go to updateUserAccount unchanged.
            updateUserAccount(request, id, uaContainer);
            tbr = new Response();
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/resetPassword/action=modify")
    public Response resetPasswordByPost(@Context HttpServletRequest request,
            RestApiCredentials lc)
    {
        Response tbr;
        try
        {
            resetPassword(request, lc);
            tbr = new Response();
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
