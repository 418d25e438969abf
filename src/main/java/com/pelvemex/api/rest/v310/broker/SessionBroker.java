/*
 * Declares session handling on top of Rbac. This includes logout, SSO authorization, pass-through
 * calls, listing and finding sessions, invalidation, session fixation mitigation and click
 * tracking. Several methods take the servlet HttpServletRequest directly, but authorizeWithSSO
 * takes its request as Object.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.UnsupportedMinorApiVersionException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserSession;
import com.pelvemex.api.rest.v310.dto.domain.beans.PassThroughCall;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.v310.Rbac;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The suppression is only an inspection hint about empty methods.
 */
@SuppressWarnings("EmptyMethod")
public interface SessionBroker extends Rbac {
    /**
     * Declares no checked exception.
     */
    void logout(HttpServletRequest request);

    /**
     * request is typed Object. SessionLimitReachedException and
     * UnsupportedMinorApiVersionException are declared beside AuthorizationException.
     */
    RestApiAuthorization authorizeWithSSO(Credentials credentials, Object request)
            throws AuthorizationException, SessionLimitReachedException, UnsupportedMinorApiVersionException;

    /**
     * Takes and returns a PassThroughCall.
     */
    PassThroughCall processPassThroughCall(PassThroughCall invocationData) throws PelvemexException;

    /**
     * getSessions and getPelvemexSessions both return UserSession lists.
     */
    List<UserSession> getSessions();

    UserSession getSession(String sessionId);

    /**
     * Finds a session by external id, where getSession uses the session id.
     */
    UserSession getSessionByExternalId(String externalId);

    /**
     * Takes both the servlet request and an external session id string.
     */
    void invalidate(HttpServletRequest request, String externalSessionId) throws PelvemexException;

    /**
     * Declares no checked exception and returns nothing.
     */
    void mitigateSessionFixation(HttpServletRequest request);

    /**
     * The component name is passed as a plain String.
     */
    void userClick(HttpServletRequest request, String component);

    /**
     * Get Pelvemex specific session information.
     *
     * @return list of pelvemex specific sessions.
     */
    List<UserSession> getPelvemexSessions();

    /**
     * An empty nested class that extends ManagedEntity and adds no members.
     */
    class TemplateSession extends ManagedEntity {
    }
}
