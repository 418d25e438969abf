/*
 * Authenticates and authorizes REST API users and ends their sessions. authenticate checks
 * credentials through RbacManagerImpl. authorize then resolves the local or external user account,
 * takes its first role, converts it to a RestApiRole, stores the resulting authorization on the
 * existing HTTP session and registers that session in the cache returned by
 * getPelvemexSessionCache. logout purges the request's HTTP session through HttpSessionManagement,
 * and user lookups go through one UserAccountBrokerImpl per broker instance.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.PelvemexWebService;
import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.PelvemexSessionCache;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.UserAccount;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.broker.SessionBroker;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiRole;
import com.pelvemex.ha.HaManager;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Adapter;
import com.pelvemex.rbac.model.Authorization;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Log;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Login broker implementation allows a client to authenticate before getting the Role, and using the
 * authorization criteria in the Role to limit or constrain access to the API.
 */
public class SessionBrokerImpl extends BaseManagedEntityBroker<SessionBroker.TemplateSession> implements SessionBroker {

    /**
     * Created once in the constructor and shared by getUserAccount and authorize.
     */
    private UserAccountBrokerImpl uaBrokerImpl;

    public SessionBrokerImpl() {
        uaBrokerImpl = new UserAccountBrokerImpl();
    }

    @Override
    public UserAccount getUserAccount(String userName) {

        return uaBrokerImpl.getUserAccount(userName);
    }

    @Override
    public void authenticate(Credentials c) throws AuthenticationException {
        // The false argument is the isSimpleAuthentication flag; failure shows only as
        // AuthenticationException, since nothing is returned.
        RbacManagerImpl.getInstance().authenticate(c.getUsername(), c.getPassword(), false /*isSimpleAuthentication*/);
    }

    @Override
    public Authorization authorize(Credentials c, Object request) throws AuthorizationException,
            SessionLimitReachedException {

        Authorization result = null;
        if (c == null) {
            throw new AuthorizationException("No credentials supplied, cannot return any authorization.");
        }

        // Local accounts are tried first; the external lookup runs only when no local account has
        // this name, and the call fails only if neither lookup finds one.
        UserAccount ua = uaBrokerImpl.getUserAccount(c.getUsername());
        if (ua == null) {
            ua = uaBrokerImpl.getExternalUserAccount(c.getUsername());
            if (ua == null) {
                throw new AuthorizationException(
                        "Could not find the user for user name: " + c.getUsername());
            }
        }
        // Requires the account to be the v300 UserAccount subtype, which carries role names; any
        // other subtype throws ClassCastException here, outside the catch below.
        List<String> roleNames = ((com.pelvemex.api.rest.v300.dto.UserAccount) ua).getRoleNames();

        // There should be one unique role, expect first role for now
        if (roleNames != null && !roleNames.isEmpty()) {
            // Roles after index 0 have no effect on the authorization returned.
            String roleName = roleNames.get(0);

            UserRole userRole = (UserRole) RbacManagerImpl.getInstance().getUserRole(roleName);
            if (userRole == null) {
                throw new AuthorizationException("No Role available for user name: " + c.getUsername());
            }
            Role r = Adapter.adapterV300Role(userRole);
            // Only a RestApiRole can back a RestApiAuthorization, so any other Role type from the
            // adapter ends authorization with an error naming that type.
            if (!(r instanceof RestApiRole)) {
                throw new AuthorizationException(
                        "Unknown Role for user name: " + c.getUsername() + ". Expected Role of type RestApiRole, but Role of type "
                                + r.getClass().getName());
            } else {
                result = new RestApiAuthorization((RestApiRole) r);
                // Now we know who this is, we “converge” their browser session with HttpSession
                try {
                    HttpServletRequest hReq = (HttpServletRequest) request;
                    HttpSession session = PelvemexWebService.getSession(c.getUsername(), hReq, false); // don't create.
                    // Save the authorization object in the session
                    session.setAttribute("pelvemexAuthorization", result);

                    // Register this REST API session so that it can be sync-ed in HA with other nodes.
                    PelvemexSession pelvemexSession = new PelvemexSession(session);
                    // Marks the wrapper as accessed before it is placed in the session cache.
                    pelvemexSession.updateAccessedTime();
                    getPelvemexSessionCache().storePelvemexSession(pelvemexSession);
                } catch (ClassCastException cce) {
                    // Any ClassCastException raised in the block above, including the cast of
                    // request, becomes this AuthorizationException; other exceptions propagate
                    // unchanged.
                    throw new AuthorizationException("Unexpected request object, expected HttpServletRequest, got"
                            + request);
                }

            }

            return result;
        }

        // Reached when the account's role list is null or empty.
        throw new AuthorizationException("No Role available for user name: " + c.getUsername());
    }

    /**
     * Returns the HA manager, which serves as the PelvemexSession cache.
     *
     * @return HaManager HA manager
     */
    protected PelvemexSessionCache getPelvemexSessionCache() {
        // authorize reaches the cache only through this method, so a subclass can override it to
        // supply a different PelvemexSessionCache.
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
     * Logs the user out by purging the underlying HTTP session, if there is one.
     */
    @Override
    public void logout(HttpServletRequest request) {
        // synch runs before the session is read, and its returned user name is the one later
        // passed to purge.
        String sessionUser = HttpSessionManagement.getInstance().synch(request);
        HttpSession session = request.getSession(false);
        if (session != null) {
            // The log entry uses the session's username attribute, while purge receives the name
            // returned by synch.
            Log.log(Log.Message.SOAP_LOGOUT_SUCCESSFUL, new Object[]{(String) session.getAttribute("username")});

            HttpSessionManagement.getInstance().purge(session, sessionUser);
        }
    }
}
