/*
 * Provides the login endpoint over the inherited SessionResource: it authorizes the submitted
 * credentials against the servlet request and returns the resulting authorization in a Response. A
 * WebApplicationException, such as a rejected login, comes back as an error Response.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v300.resource.SessionResource;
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

/**
 * The qs values make JSON the preferred format (1) and XML the fallback (0.5) when the client
 * accepts both.
 */
@Path("/v300/flex/session")
@Produces({MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
public class FlexSessionResource extends SessionResource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    @POST
    @Path("/login/action=create")
    public Response loginByPost(@Context HttpServletRequest req, RestApiCredentials creds) {
        Response tbr;
        try {
            // The raw servlet request goes to authorize along with the credentials.
            RestApiAuthorization auth = authorize(req, creds);
            tbr = new Response(auth);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
