/*
 * Exposes user account delete, list, single fetch, create, modify and password reset from the
 * inherited UserAccountResource. Each handler passes the servlet request to the base method along
 * with the id or body. Any WebApplicationException becomes an error Response rather than
 * propagating. This class does not override getVersion, so its version comes from the inherited
 * resource.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v300.dto.UserAccount;
import com.pelvemex.api.rest.v300.resource.UserAccountResource;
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
import javax.ws.rs.core.MediaType;

/**
 * Like the session resource, it accepts and produces JSON by preference and XML at the lower 0.5
 * quality.
 */
@Path("/v300/flex/userAccount")
@Produces({MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
public class FlexUserAccountResource extends UserAccountResource {

    @POST
    @Path("/{id}/action=delete")
    public Response deleteUserAccountByPost(@Context HttpServletRequest request, @PathParam("id") String id) {
        Response tbr;
        try {
            deleteUserAccount(request, id);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/action=fetch")
    public Response getWrappedUserAccounts(@Context HttpServletRequest request) {
        Response tbr = new Response();
        try {
            // The collection goes into the collection slot, so an empty result still returns the
            // Response built above.
            Collection<UserAccount> userAccounts = getUserAccounts(request);
            tbr.setEntityCollectionRaw(userAccounts);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/{id}/action=fetch")
    public Response getWrappedUserAccount(@Context HttpServletRequest request, @PathParam("id") String id) {
        Response result = null;
        try {
            // The single account goes in through the entity constructor, unlike the list endpoint
            // above.
            UserAccount userAccount = getUserAccount(request, id);
            result = new Response(userAccount);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @POST
    @Path("/action=create")
    public Response createUserAccountByPost(@Context HttpServletRequest request, UserAccount ua) {
        Response tbr;
        try {
            // The body is a bare UserAccount, while modify takes a Request container. The created
            // account returned by the base method is what the client receives.
            UserAccount userAccount = createUserAccount(request, ua);
            tbr = new Response(userAccount);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{id}/action=modify")
    public Response updateUserAccountByPost(@Context HttpServletRequest request, @PathParam("id") String id, Request<UserAccount> uaContainer) {
        Response tbr;
        try {
            // Both the {id} segment and the container go to the base update; success returns no
            // entity.
            updateUserAccount(request, id, uaContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/resetPassword/action=modify")
    public Response resetPasswordByPost(@Context HttpServletRequest request, RestApiCredentials lc) {
        Response tbr;
        try {
            // The credentials body carries the reset data to the inherited resetPassword; success
            // returns an empty Response.
            resetPassword(request, lc);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
