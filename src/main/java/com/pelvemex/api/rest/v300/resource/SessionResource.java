/*
 * Exposes login, authorization and logout over a session broker obtained for the v300 API version.
 * login reuses authorize, which authenticates the credentials before asking the broker for a role
 * authorization. login then turns that result into a one-element JSON array holding the role name.
 * logout only delegates to the broker.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.domain.beans.SessionStats;
import com.pelvemex.api.rest.v300.broker.SessionBroker;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;
import com.pelvemex.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/v300/session")
@Produces({"application/json;qs=1", "application/xml;qs=0.5"})
@Consumes({"application/json;qs=1", "application/xml;qs=0.5"})
public class SessionResource extends Resource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    // Looks the broker up in the factory for getVersion(), so this resource receives the SESSION
    // broker registered for IID300. A missing broker is logged and answered with the
    // notImplementedYet() exception.
    protected SessionBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        SessionBroker broker = (SessionBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
        if (broker == null) {
            restApiLogger.error("SessionBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    /**
     * Authorize user.
     * @param req - http servlet request.
     * @param lc RestApiCredentials payload
     * @return RestApiAuthorization object
     */
    @POST
    @Path("/authorize")
    @AuditLog(logMessage = Log.Message.SESSION_AUTH)
    @Undocumented
    public RestApiAuthorization authorize(@Context HttpServletRequest req, RestApiCredentials lc) {
        RestApiAuthorization result = null;
        // getBroker() runs outside the try, so its exception is not remapped to an authentication
        // error.
        SessionBroker broker = getBroker();
        try {
            // Authentication runs first, and the broker's authorize step is reached only if it
            // returns without throwing.
            broker.authenticate(lc);

            // check for roles permission
            result = (RestApiAuthorization) broker.authorize(lc, req);
        } catch (AuthenticationException e1) {
            // Authentication and authorization failures both map to 400 FAILED_TO_AUTHENTICATE, so
            // a client cannot tell them apart. Only SessionLimitReachedException yields 500
            // SESSION_LIMIT_REACHED.
            throw createWebAppExceptionFromThrowableWith(e1, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);

        } catch (SessionLimitReachedException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.SESSION_LIMIT_REACHED);

        } catch (AuthorizationException e2) {
            throw createWebAppExceptionFromThrowableWith(e2, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);
        }
        return result;
    }

    /**
     * Login to the system.
     * @param req - http servlet request.
     * @param lc RestApiCredentials
     * @return array of user roles as json.
     */
    @POST
    @Path("/login")
    @AuditLog(logMessage = Log.Message.SESSION_LOGIN)
    public String login(@Context HttpServletRequest req, RestApiCredentials lc) {
        // Stays No Access only when authorize returns null, since every failure throws out of
        // authorize before this point.
        String roleName = "No Access";

        RestApiAuthorization authorization = authorize(req, lc);

        if (authorization != null) {
            roleName = authorization.getRole().getRoleName();
        }
        // Built by string concatenation rather than serialized: a role named Admin gives the text
        // ["Admin"].
        return "[\"" + roleName + "\"]";
    }

    @GET
    @Path("/logout")
    public SessionStats logout(@Context HttpServletRequest req) {
        // Returning null lets JAX-RS answer 204 No Content, so no SessionStats body is ever sent.
        getBroker().logout(req);
        return null;
    }
}
