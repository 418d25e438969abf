/*
 * Handles session sign-in and sign-out under /v110/session. authorize checks the supplied
 * credentials, then has the session broker authorize a session for the servlet request. login
 * reuses authorize and reduces the result to a one-element JSON array holding the role name, and
 * logout asks the broker to end the session for the request. Authentication and authorization
 * failures map to 400 with FAILED_TO_AUTHENTICATE, while a reached session limit maps to 500 with
 * SESSION_LIMIT_REACHED.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.SessionBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.domain.beans.SessionStats;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/v110/session")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class SessionResource
 extends Resource
{
    /**
     * Authenticates the given credentials and authorizes a session for the request.
     *
     * @param req
     *            the incoming servlet request
     * @param lc
     *            RestApiCredentials object to authenticate
     * @return RestApiAuthorization object.
     */
    @POST
    @Path("/authorize")
    @Undocumented
    public RestApiAuthorization authorize(@Context HttpServletRequest req, RestApiCredentials lc) {
        RestApiAuthorization result = null;

        SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(),
                this);

        try {
            // Authentication must succeed before authorize is called; an AuthenticationException
            // skips authorization entirely.
            broker.authenticate(lc);
            // The cast relies on the broker returning a RestApiAuthorization for this API version.
            result = (RestApiAuthorization) broker.authorize(lc, req);
        } catch (AuthenticationException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.FAILED_TO_AUTHENTICATE);
        } catch (SessionLimitReachedException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SESSION_LIMIT_REACHED);
        } catch (AuthorizationException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.FAILED_TO_AUTHENTICATE);
        }

        return result;
    }

    @POST
    @Path("/login")
    public String login(@Context HttpServletRequest req, RestApiCredentials lc) {
        String roleName = "No Access";

        // Failures inside authorize already throw, so the default role name stays only when
        // authorize returns null.
        RestApiAuthorization authorization = authorize(req, lc);
        if (authorization != null) {
            roleName = authorization.getRole().getRoleName();
        }

        // The array is built by string concatenation, so a role name R yields ["R"] and a null
        // authorization yields ["No Access"].
        return "[\"" + roleName + "\"]";
    }

    @GET
    @Path("/logout")
    public SessionStats logout(@Context HttpServletRequest req) {
        SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(),
                this);
        broker.logout(req);
        // A JAX-RS resource method that returns null produces an empty 204 response, so no
        // SessionStats are sent.
        return null;
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
