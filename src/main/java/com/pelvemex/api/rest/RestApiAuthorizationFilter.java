package com.pelvemex.api.rest;

import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.util.VersionMapper;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.util.Log;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Access check of every REST API request: the custom enforcement at start, then, unless the request
 * is public (login, /api/info, ...), the session through the SessionValidator, the session's
 * authorization and its expiry, the authorization's access to the resource and HTTP method, and the
 * custom enforcement after authorization. A refused request gets the API's error of its version.
 */
public class RestApiAuthorizationFilter implements Filter {

    static Logger logger_sessions = Logger.getLogger("security.session");
    /** Writes the refusals; built once, as its Jackson mapper and Gson are. */
    private static final JsonProvider JSON = new JsonProvider();

    private CustomEnforcementHandler customEnforcementHandler;

    /**
     * The enforcement handler is the class named by the system property
     * api.customization.enforcement.impl (a web.xml context parameter); without one nothing is
     * enforced beyond the authorization.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String implClassName = System.getProperty(Constants.CUSTOMIZATION_ENFORCEMENT_IMPL);
        if (implClassName != null) {
            try {
                customEnforcementHandler = (CustomEnforcementHandler) Class.forName(implClassName).newInstance();
            } catch (Exception e) {
                throw new ServletException("Cannot instantiate the API enforcement handler " + implClassName, e);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if (isPassed((HttpServletRequest) request, response)) {
            chain.doFilter(request, response);
        }
    }

    /** True when the request passes; a refused request is answered here. */
    private boolean isPassed(HttpServletRequest httpReq, ServletResponse response) throws IOException {
        try {
            if (customEnforcementHandler != null) {
                customEnforcementHandler.enforceAtStart(httpReq, response);
            }
        } catch (Exception e) {
            return refuseEnforcement(httpReq, response, e);
        }
        if (PublicApi.isPublicRequest(httpReq)) {
            return true;
        }

        PelvemexSessionCache sessionCache = HttpSessionManagement.getInstance().getSessionCacheInstance();
        if (!(sessionCache instanceof SessionValidator)) {
            return refuse(httpReq, response, ErrorCodes.FAILED_TO_FIND_SESSION_VALIDATOR);
        }
        HttpSession session = httpReq.getSession(false);
        if (session == null) {
            session = HttpSessionManagement.getInstance().getSession(httpReq);
        }
        if (session == null || !((SessionValidator) sessionCache).isSessionValid(session)) {
            return refuse(httpReq, response, ErrorCodes.INVALID_SESSION_ERROR);
        }

        RestApiAuthorization auth = (RestApiAuthorization) session.getAttribute(Constants.PELVEMEX_AUTHORIZATION);
        if (auth == null) {
            return refuse(httpReq, response, ErrorCodes.AUTHORIZATION_NOT_AVAILABLE);
        }
        if (auth.hasExpired()) {
            return refuse(httpReq, response, ErrorCodes.AUTHORIZATION_EXPIRED);
        }
        if (!isAllowed(auth, httpReq)) {
            Log.log(Log.Message.USER_ACTION_INSUFFICIENT_PRIVILEGE, session.getAttribute("username"),
                    httpReq.getMethod() + " " + httpReq.getRequestURI(), "REST API");
            return refuse(httpReq, response, ErrorCodes.UNAUTHORIZED_API_ACCESS);
        }

        try {
            if (customEnforcementHandler != null) {
                customEnforcementHandler.enforceAfterAuthorization(httpReq, response, auth);
            }
        } catch (Exception e) {
            return refuseEnforcement(httpReq, response, e);
        }
        return true;
    }

    /** The enforcement handler's exception names an error code, or tells what it refused. */
    private static boolean refuseEnforcement(HttpServletRequest httpReq, ServletResponse response, Exception e)
            throws IOException {
        logger_sessions.debug("API enforcement failed for " + httpReq.getRequestURI() + ": " + e);
        for (ErrorCodes code : ErrorCodes.values()) {
            if (code.name().equals(e.getMessage())) {
                return refuse(httpReq, response, code);
            }
        }
        return refuse(httpReq, response, ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED, e.getMessage());
    }

    /** An HTTP method that no access names (HEAD, OPTIONS) is not allowed. */
    private static boolean isAllowed(RestApiAuthorization auth, HttpServletRequest httpReq) {
        try {
            return auth.isAllowed(new RestApiAccess(httpReq));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Answers with the error of the request's API version, or the v310 one where that version has no
     * such code; the HTTP status is the v310 code's. A flex client gets its error inside a response
     * of status 200.
     */
    private static boolean refuse(HttpServletRequest httpReq, ServletResponse response, ErrorCodes code, Object... args)
            throws IOException {
        String url = httpReq.getRequestURL().toString();
        boolean isFlex = httpReq.getRequestURI().toLowerCase().contains("/flex/");
        Response.Status status = Response.Status.fromStatusCode(code.getHttpResponseCode());
        PelvemexObject error;
        try {
            error = VersionMapper.getVersionedResponse(url, status, null, code.name(), isFlex, args);
        } catch (IllegalArgumentException notInThisVersion) {
            error = PelvemexError.getError(code, args);
        }
        HttpServletResponse httpResp = (HttpServletResponse) response;
        httpResp.setStatus(isFlex ? HttpServletResponse.SC_OK : code.getHttpResponseCode());
        httpResp.setContentType(MediaType.APPLICATION_JSON);
        JSON.writeTo(error, error.getClass(), error.getClass(), null, MediaType.APPLICATION_JSON_TYPE,
                null, httpResp.getOutputStream());
        return false;
    }

    @Override
    public void destroy() {
    }
}
