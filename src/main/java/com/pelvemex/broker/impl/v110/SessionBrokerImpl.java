/*
 * Authorizes a user by looking up the user account for the credential's user name, wrapping its
 * RestApiRole in a RestApiAuthorization and recording that authorization on the user's HTTP
 * session. It then refreshes the user's PelvemexSession in the cache returned by HaManager.get().
 * All validation in authorize happens before the session or the cache is touched, so a rejected
 * request leaves no session state behind. authenticate always throws, and the managed-entity
 * lookup and search always return null. logout synchronises the request through
 * HttpSessionManagement and purges the existing HTTP session, if there is one.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.PelvemexWebService;
import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.PelvemexSessionCache;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.SessionBroker;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.UserAccount;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.ha.HaManager;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;
import com.pelvemex.rbac.model.Authorization;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Log;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Session broker for v110 that authorizes users by their stored role and keeps the per-user
 * PelvemexSession cache current. Legacy authentication is always rejected.
 */
public class SessionBrokerImpl extends BaseManagedEntityBroker<SessionBroker.TemplateSession> implements SessionBroker {

    /**
     * One user account broker per instance, shared by getUserAccount and authorize so both read
     * accounts the same way.
     */
    private UserAccountBrokerImpl uaBrokerImpl = new UserAccountBrokerImpl();

    @Override
    public UserAccount getUserAccount(String userName) {
        return uaBrokerImpl.getUserAccount(userName);
    }

    @Override
    public void authenticate(Credentials c) throws AuthenticationException {
        // Every call fails, so no credentials are ever verified through this method.
        throw new AuthenticationException("Unsupported legacy authentication");
    }

    @Override
    public Authorization authorize(Credentials c, Object request) throws AuthorizationException, SessionLimitReachedException {
        // The only value ever returned is the RestApiAuthorization built below, because each
        // failed check throws instead of leaving result null.
        Authorization result = null;

        if (c == null) {
            throw new AuthorizationException("No credentials supplied, cannot return any authorization.");
        }

        UserAccount ua = uaBrokerImpl.getUserAccount(c.getUsername());

        if (ua == null) {
            throw new AuthorizationException("Could not find any user account for user name: " + c.getUsername());
        }
        Role r = ua.getRole();

        if (r == null) {
            throw new AuthorizationException("No defile Role available for user name: " + c.getUsername());
        }

        // Guards the cast on the next statement; a Role of any other class is rejected with a
        // message that names that class.
        if (!(r instanceof RestApiRole)) {
            throw new AuthorizationException("Unknown Role for user name: " + c.getUsername() + ". Expected Role of type RestApiRole, but Role of type " + r.getClass().getName());
        }

        RestApiAuthorization raa = new RestApiAuthorization((RestApiRole) r);
        raa.setUserName(c.getUsername());
        result = raa;
        // A ClassCastException thrown anywhere in this block is reported as an
        // AuthorizationException, most directly one from casting a request that is not an
        // HttpServletRequest.
        try {
            HttpServletRequest hReq = (HttpServletRequest) request;

            HttpSession session = PelvemexWebService.getSession(c.getUsername(), hReq, false);
            // Stores the authorization under "pelvemexAuthorization" on the HTTP session.
            session.setAttribute("pelvemexAuthorization", result);

            // reuse the cached PelvemexSession for this user, or create one from the HTTP session
            PelvemexSession pelvemexSession = getPelvemexSessionCache().getPelvemexSession(c.getUsername());
            if (pelvemexSession == null) {
                pelvemexSession = new PelvemexSession(session);
            }
            // The accessed time is refreshed on both the reused and the new session, and both are
            // stored back, so the cache always holds the latest access.
            pelvemexSession.updateAccessedTime();
            getPelvemexSessionCache().storePelvemexSession(pelvemexSession);

        } catch (ClassCastException cce) {
            throw new AuthorizationException("Unexpected request object, expected HttpServletRequest, got" + request);
        }

        return result;
    }

    /**
     * Both cache calls in authorize go through this protected method, so a subclass can supply a
     * different cache.
     */
    protected PelvemexSessionCache getPelvemexSessionCache() {
        return HaManager.get();
    }

    @Override
    public TemplateSession getManagedEntity(Uuid meUuid) throws PelvemexException {
        return null;
    }

    @Override
    public List<TemplateSession> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return null;
    }

    /**
     * Log out the current user and close current HTTP session.
     *
     * @param request the HTTP request of the current user
     */
    @Override
    public void logout(HttpServletRequest request) {
        // The user name returned by synch is passed to purge below, which only runs when a session
        // already exists.
        String sessionUser = HttpSessionManagement.getInstance().synch(request);
        // getSession(false) does not create a session, so logging out without one does nothing
        // beyond the synch call.
        HttpSession session = request.getSession(false);
        if (session != null) {
            Log.log(Log.Message.SOAP_LOGOUT_SUCCESSFUL, new Object[]{(String) session.getAttribute("username")});
            HttpSessionManagement.getInstance().purge(session, sessionUser);
        }
    }
}
