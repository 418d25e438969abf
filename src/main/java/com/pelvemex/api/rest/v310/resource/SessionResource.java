/*
 * Exposes REST endpoints for user sessions: listing active sessions, reading the current one,
 * logging in by credentials or by single sign-on, logging out, forced invalidation, pass-through
 * calls and click recording. Each handler fetches a SessionBroker from responseProvider by the
 * SESSION entity code and delegates to it. Broker exceptions are mapped to web application
 * exceptions that carry an HTTP status and an ErrorCodes value. login reuses authorize and reduces
 * its result to a role-name string, and the GET logout simply calls the POST logout.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.UnsupportedMinorApiVersionException;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.SessionBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserSession;
import com.pelvemex.api.rest.v310.dto.domain.beans.PassThroughCall;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;
import com.pelvemex.util.Log;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Web service for user sessions.
 */
@Path("/v310/session")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class SessionResource extends Resource {

    /**
     * An admin-only listing. Any failure, including the broker lookup or the cast, becomes 500
     * UNKNOWN_ERROR.
     */
    @GET
    @Path("/active")
    @RequiresRole(roles = RestApiRoleTypes.ADMIN)
    public List<UserSession> getSessions(@Context HttpServletRequest req) {
        try {
            SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
            return broker.getSessions();
        } catch (Throwable t) {
            throw createWebAppExceptionFromThrowableWith(t, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UNKNOWN_ERROR);
        }
    }

    @GET
    @Path("/current")
    public UserSession getCurrentSession(@Context HttpServletRequest req) {
        try {
            SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
            // Looks up the session by the id the client sent with the request. That id can differ
            // from the container's current session id, or be null when none was sent.
            return broker.getSession(req.getRequestedSessionId());
        } catch (Throwable t) {
            throw createWebAppExceptionFromThrowableWith(t, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UNKNOWN_ERROR);
        }
    }

    /**
     * Authorize the given credentials, for a REST interface session.
     *
     * @param req HTTP servlet request
     * @param lc  credentials to authorize for login
     * @return RestApiAuthorization result with role for access control
     */
    @POST
    @Path("/authorize")
    @AuditLog(logMessage = Log.Message.AUTHORIZE)
    @Undocumented
    public RestApiAuthorization authorize(@Context HttpServletRequest req, RestApiCredentials lc) {
        // result stays null only if broker.authorize itself returns null, because every failure
        // path throws instead.
        RestApiAuthorization result = null;
        // The broker lookup sits outside the try, so a failure here is not mapped by the handlers
        // below.
        SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
        // The specific handlers must stay ahead of the Throwable catch. Failed authentication and
        // denied authorization give 403, the session limit gives 500, and an unsupported minor
        // version gives 400.
        try {
            // Fixation mitigation runs on the request first, then authenticate checks the
            // credentials. authorize runs only if authenticate returned without throwing.
            broker.mitigateSessionFixation(req);
            broker.authenticate(lc);
            result = (RestApiAuthorization) broker.authorize(lc, req);
        } catch (AuthenticationException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.FORBIDDEN.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE, e.getMessage());
        } catch (SessionLimitReachedException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.SESSION_LIMIT_REACHED);
        } catch (AuthorizationException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.FORBIDDEN.getStatusCode(), ErrorCodes.AUTHORIZATION_NOT_AVAILABLE);
        } catch (UnsupportedMinorApiVersionException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.API_MINOR_VERSION_UNSUPPORTED);
        } catch (Throwable t) {
            throw createWebAppExceptionFromThrowableWith(t, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.AUTHORIZATION_NOT_AVAILABLE);
        }
        return result;
    }

    @GET
    @Path("/ssoauth")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.SSO_SESSION_AUTH)
    public String ssoAuthorize(@Context  HttpServletRequest req) {
        RestApiAuthorization result = null;
        try {
            // A missing principal or a blank name throws AuthorizationException inside the try.
            // The error is logged, caught below and returned as 403 AUTHORIZATION_NOT_AVAILABLE.
            if (req.getUserPrincipal() == null ||  StringUtils.isBlank(req.getUserPrincipal().getName()) ){
                restApiLogger.error("SSO auth failed. Failed to get user principal");
                throw new AuthorizationException("Single Sign On not available");
            }
            // The credentials are built from the authenticated principal's name and handed to
            // authorizeWithSSO.
            RestApiCredentials lc = new RestApiCredentials(req.getUserPrincipal().getName(), "");
            SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
            result = broker.authorizeWithSSO(lc, req);
            String roleName = null;
            // A null authorization leaves roleName null, and that null is still passed to
            // Util.returnValidJsonString.
            if (result != null) {
                roleName = result.getRole().getRoleName();
            }
            return Util.returnValidJsonString(roleName);
        } catch (SessionLimitReachedException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.SESSION_LIMIT_REACHED);
        } catch (AuthorizationException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.FORBIDDEN.getStatusCode(), ErrorCodes.AUTHORIZATION_NOT_AVAILABLE);
        } catch (UnsupportedMinorApiVersionException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.API_MINOR_VERSION_UNSUPPORTED);
        } catch (Exception e) {
            // Exception catches every remaining checked or runtime exception, so the Throwable
            // catch below only sees Errors. Both give 500 AUTHORIZATION_NOT_AVAILABLE.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.AUTHORIZATION_NOT_AVAILABLE);
        } catch (Throwable t) {
            throw createWebAppExceptionFromThrowableWith(t, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.AUTHORIZATION_NOT_AVAILABLE);
        }
    }

    @POST
    @Path("/login")
    @AuditLog(logMessage = Log.Message.LOGIN)
    public String login(@Context HttpServletRequest req, RestApiCredentials lc) {
        // "No Access" is returned only when authorize yields null. Failures inside authorize
        // propagate as its web application exceptions rather than reaching this default.
        String roleName = "No Access";
        RestApiAuthorization authorization = authorize(req, lc);
        if (authorization != null) {
            roleName = authorization.getRole().getRoleName();
        }
        return Util.returnValidJsonString(roleName);
    }

    @POST
    @Path("/logout")
    @AuditLog(logMessage = Log.Message.LOGOUT)
    public void logout(@Context HttpServletRequest req) {
        // Neither the lookup nor the logout is wrapped, so any exception from them propagates
        // unmapped.
        SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
        broker.logout(req);
    }

    @Deprecated
    @GET
    @Path("/logout")
    public void logoutByGet(@Context  HttpServletRequest req) {
        // This deprecated GET alias performs the same broker logout as the POST endpoint.
        logout(req);
    }

    @Override
    public RestApi.Version getVersion() {
        // Reports the same IID310 version as the other v310 resources.
        return RestApi.Version.IID310;
    }

    @TgcOnly
    @POST
    @Path("/passThrough")
    @AuditLog(logMessage = Log.Message.PASS_THROUGH_CALL)
    @Undocumented
    public PassThroughCall passThrough(@Context HttpServletRequest req, PassThroughCall call) {
        // UnsupportedOperationException is logged and returned as 400, and PelvemexException becomes
        // 400 with its text. Other exceptions are not mapped here.
        try {
            // The call object the broker returns is sent back as the response body.
            return ((SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this)).processPassThroughCall(call);
        } catch (UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to pass through.", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION);
        } catch (PelvemexException e) {
            // The exception text comes from toString, so it includes the exception class name as
            // well as its message.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION, e.toString());
        }
    }

    // Forces the given session to be invalidated.
    @POST
    @Path("/{pelvemexSessionId}/invalidate")
    @AuditLog(logMessage = Log.Message.USER_ACTION_FORCED_LOGOUT)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.FAILED_FORCED_LOGOUT})
    @RequiresRole(roles = RestApiRoleTypes.ADMIN)
    public void invalidate(@Context HttpServletRequest request, @PathParam("pelvemexSessionId") String pelvemexSessionId) {
        try {
            SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
            // An unknown session id gives RESOURCE_NOT_FOUND with the resource and id. Other
            // Pelvemex failures give 500 FAILED_FORCED_LOGOUT.
            broker.invalidate(request, pelvemexSessionId);
        } catch (ResourceNotFoundException e) {
            // The not-found error carries the resource and id reported by the exception.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_FORCED_LOGOUT, Util.getMessage(e));
        }
    }

    // Records a user click on the component given in the query parameters.
    @POST
    @Path("/userClick")
    @AuditLog(logMessage = Log.Message.USER_CLICK_ACTION)
    @Undocumented
    public void userClick(@Context HttpServletRequest request) {
        try {
            SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
            // Only the first "component" query value is used. When the parameter is absent,
            // getFirst returns null and null is passed to the broker.
            String component = uriInfo.getQueryParameters().getFirst("component");
            broker.userClick(request, component);
        } catch (Throwable t) {
            // Any failure, including in the broker lookup or the cast, becomes 500
            // USER_CLICK_ACTION with the throwable's message.
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.USER_CLICK_ACTION, Util.getMessage(t));
        }
    }

    @GET
    @VMstoreOnly
    @Path("/active/tintricenter")
    public List<UserSession> getPelvemexCenterSessions(@Context HttpServletRequest req) {
        try {
            SessionBroker broker = (SessionBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SESSION.value(), this);
            // Uses the same error mapping as the admin listing, but delegates to
            // getPelvemexSessions.
            return broker.getPelvemexSessions();
        } catch (Throwable t) {
            throw createWebAppExceptionFromThrowableWith(t, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UNKNOWN_ERROR);
        }
    }
}
