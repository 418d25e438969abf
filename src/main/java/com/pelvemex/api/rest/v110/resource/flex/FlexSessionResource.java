/*
 * Turns a login request into an authorization result: credentials from the body and the servlet
 * request go to the inherited authorize, and its result is wrapped in a JSON Response.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.resource.SessionResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/v110/flex/session")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexSessionResource extends SessionResource {

    /**
     * Ties this session resource to API version IID110.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

    @POST
    @Path("/login/action=create")
    public Response loginByPost(@Context HttpServletRequest req, RestApiCredentials creds) {
        Response tbr;
        try {
            // The servlet request is passed along with the credentials, so authorize can use
            // request details as well as the body; a rejected login arrives as a
            // WebApplicationException and becomes an error Response.
            RestApiAuthorization auth = authorize(req, creds);
            tbr = new Response(auth);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
