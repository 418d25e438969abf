/*
 * Flex session endpoints. Login posts credentials and returns the authorization from the inherited
 * authorize call. Logout ends the session tied to the request. Current returns the session for the
 * request. Each endpoint converts a WebApplicationException into an error Response instead of
 * letting it propagate.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.UserSession;
import com.pelvemex.api.rest.v310.resource.SessionResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/v310/flex/session")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexSessionResource extends SessionResource {

    @POST
    @Path("/login/action=create")
    public Response loginByPost(@Context HttpServletRequest req, RestApiCredentials creds) {
        Response tbr;
        try{
            // The servlet request goes to authorize along with the credentials, and the resulting
            // authorization object is the response entity.
            RestApiAuthorization auth = authorize(req, creds);
            tbr = new Response(auth);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/logout/action=logout")
    public Response logoutWrapper(@Context HttpServletRequest req){
        Response tbr;
        try{
            // Logout needs only the request and takes no body; success gives an empty Response.
            logout(req);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/current/action=fetch")
    public Response getCurrentSessionWrapper(@Context HttpServletRequest req){
        Response tbr = null;
        try{
            // The session found for the request is returned as the response entity.
            UserSession userSession = getCurrentSession(req);
            tbr = new Response(userSession);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }
}
