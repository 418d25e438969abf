/*
 * Authenticates and authorizes REST API users, records each authorized login in its HTTP session
 * and in a replicable PelvemexSessionCache, and lists, looks up, invalidates and logs out those
 * sessions. authenticate checks that console setup is complete, then hands the password check to
 * RbacManagerImpl, enabling account lockout only for newer client API versions. authorize and
 * authorizeWithSSO each find a UserAccount and then share authorizeInternal, which maps the first
 * role, stores the authorization and API version on the session and caches a PelvemexSession.
 * getFullApiVersion resolves the client's requested API version for both paths, and the session
 * queries read HttpSessionManagement's session cache.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.PelvemexWebService;
import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.Constants;
import com.pelvemex.api.rest.PelvemexSessionCache;
import com.pelvemex.api.rest.UnsupportedMinorApiVersionException;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.SessionBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserAccount;
import com.pelvemex.api.rest.v310.dto.UserSession;
import com.pelvemex.api.rest.v310.dto.domain.beans.PassThroughCall;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.AuthenticationConfigurationException;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.AuthorizationException;
import com.pelvemex.rbac.SessionLimitReachedException;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Adapter;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Log;
import com.pelvemex.util.SessionCleanupService;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.catalina.Session;
import org.apache.commons.lang.StringUtils;

public class SessionBrokerImpl implements SessionBroker
{

    /**
     * Threshold for account lockout: authenticate passes lockout as enabled only when
     * Util.checkApiGenerationVersion accepts the client's resolved version against this value.
     */
    private static final String MINIMUM_API_VERSION_FOR_ADVANCED_RBAC = "v310.11";

    /**
     * Each broker instance owns its own account broker, used for both local and external account
     * lookups.
     */
    private UserAccountBrokerImpl uaBrokerImpl = new UserAccountBrokerImpl();

    /**
     * Read once when the class loads and shared by all instances; getFullApiVersion returns it
     * when the credentials carry no version or are not RestApiCredentials.
     */
    public static String defaultApiVersion = Constants.getPropertyOrForceDefaultIfBlank("default.client.api.version",
            "v310.1");

    @Override
    public UserAccount getUserAccount(String username)
    {
        return uaBrokerImpl.getUserAccount(username);
    }

    /**
     * Steps run in order: the setup flag is checked first, then the API version is resolved, which
     * can throw UnsupportedMinorApiVersionException before any password is checked.
     */
    @Override
    public void authenticate(Credentials c) throws AuthenticationException, UnsupportedMinorApiVersionException
    {
        // check if the first console experience OOB has been completed.
        boolean isConsoleOobCompleted = false;
        try
        {
            // A failure while reading the config value is wrapped as an AuthenticationException,
            // so callers see one exception type for setup and password failures.
            isConsoleOobCompleted = new GetSystemConfigValue(SystemConfigKey.DATASTORE_CONSOLE_OOB_COMPLETED)
                    .execute().getBooleanNotNull(false);
        }
        catch (Exception e)
        {
            throw new AuthenticationException(e);
        }
        if (!isConsoleOobCompleted)
        {
            throw new AuthenticationException(Log.Message.UI_OOB_CONSOLE_OOB_NOTCOMPLETED.getMessage());
        }

        boolean accountLockoutEnabled = false;
        // For example, a client whose resolved version passes the check against v310.11
        // authenticates with lockout enabled; the default version is resolved the same way when
        // none is sent.
        if (Util.checkApiGenerationVersion(getFullApiVersion(c), MINIMUM_API_VERSION_FOR_ADVANCED_RBAC))
        {
            accountLockoutEnabled = true;
        }
        RbacManagerImpl.getInstance().authenticate(c.getUsername(), c.getPassword(), accountLockoutEnabled);
    }

    /**
     * The external service must approve the username and an external account must exist; unlike
     * authorize, the local-user flag on the result is left unset.
     */
    @Override
    public RestApiAuthorization authorizeWithSSO(Credentials c, Object request)
            throws AuthorizationException, SessionLimitReachedException, UnsupportedMinorApiVersionException
    {

        UserAccount ua = null;
        try {
            boolean status = RbacManagerImpl.getInstance().authorizeWithExternalService(c.getUsername());
            if (!status) {
                throw new AuthorizationException("Authorization failed for user name: " + c.getUsername());
            }
            ua = uaBrokerImpl.getExternalUserAccount(c.getUsername());
            if (ua == null) {
                throw new AuthorizationException("Could not find the user for user name: " + c.getUsername());
            }
        } catch (AuthenticationException e) {
            throw new AuthorizationException(e.getMessage());
        } catch (AuthenticationConfigurationException e) {
            throw new AuthorizationException(e.getMessage());
        } catch (Throwable th) {
            throw new AuthorizationException(th.getMessage());
        }

        return authorizeInternal(ua, request, c);
    }

    /**
     * Local accounts win: the external lookup runs only when no local account exists, and only
     * then is the result marked as not local.
     */
    @Override
    public RestApiAuthorization authorize(Credentials c, Object request)
            throws AuthorizationException, SessionLimitReachedException, UnsupportedMinorApiVersionException
    {
        if (c == null)
        {
            throw new AuthorizationException("No credentials supplied, cannot return any authorization.");
        }

        boolean isLocalUser = true;
        UserAccount ua = uaBrokerImpl.getUserAccount(c.getUsername());
        if (ua == null) {
            ua = uaBrokerImpl.getExternalUserAccount(c.getUsername());
            if (ua == null) {
                throw new AuthorizationException("Could not find the user for user name: " + c.getUsername());
            }
            isLocalUser = false;
        }

        RestApiAuthorization auth = authorizeInternal(ua, request, c);
        auth.setLocalUser(isLocalUser);
        return auth;
    }

    /**
     * Shared by both authorize paths: resolves the account's first role, adapts it to a
     * GenericRestApiRole, and records the resulting authorization in the caller's HTTP session and
     * the session cache.
     */
    private RestApiAuthorization authorizeInternal(UserAccount ua, Object request, Credentials c)
            throws AuthorizationException, UnsupportedMinorApiVersionException
    {
        RestApiAuthorization result = null;

        if (ua == null || c == null)
        {
            throw new AuthorizationException("No user account available");
        }

        // The v310 API uses only the first role.
        List<String> roleNames = ua.getRoleNames();
        if (roleNames == null || roleNames.isEmpty())
        {
            throw new AuthorizationException("No Role available for user name: " + c.getUsername());
        }

        // Guaranteed to have at least one role
        String roleName = roleNames.get(0);
        UserRole userRole = (UserRole) RbacManagerImpl.getInstance().getUserRole(roleName);
        if (userRole == null)
        {
            throw new AuthorizationException("No Role available for user name: " + c.getUsername());
        }

        // The adapter converts the stored user role to its v310 form; only a GenericRestApiRole
        // result is accepted by the check below.
        Role r = Adapter.adapterV310Role(userRole);
        // Need to check type as cast of Role may result in RuntimeException (cast to default v310 API role)
        if (!(r instanceof GenericRestApiRole))
        {
            throw new AuthorizationException("Unknown Role for user name: " + c.getUsername()
                    + ". Expected Role of type GenericRestApiRole, but Role of type " + r.getClass().getName());
        }

        // The request supplies both the HTTP session and the client IP recorded below.
        HttpServletRequest hReq = (HttpServletRequest) request;
        result = new RestApiAuthorization(r);

        try
        {
            HttpSession session = PelvemexWebService.getSession(c.getUsername(), hReq, false);
            // Both attributes are set under fixed names, so later requests on this session can
            // read the authorization and the API version the client logged in with.
            session.setAttribute("pelvemexAuthorization", result);
            session.setAttribute("pelvemexFullApiVersion", getFullApiVersion(c));
            // The IP and access time are set before the session is stored, so the cached copy
            // carries them.
            PelvemexSession pelvemexSession = new PelvemexSession(session);
            pelvemexSession.setFromIp(com.pelvemex.api.rest.util.Util.getClientIpAddr(hReq));
            pelvemexSession.updateAccessedTime();
            // put it in a replicable PelvemexSessionCache
            getPelvemexSessionCache().storePelvemexSession(pelvemexSession);
        }
        catch (ClassCastException cce)
        {
            throw new AuthorizationException(
                    "Unexpected request object, expected HttpServletRequest, got" + request);
        }

        return result;
    }
    
    /**
     * Resolution: non-RestApiCredentials, or a null or empty requested version, give
     * defaultApiVersion; a version in RestApi's supported list is returned as sent; any other
     * version throws with that version and the supported list formatted into the error template.
     */
    protected String getFullApiVersion(Credentials c) throws UnsupportedMinorApiVersionException
    {
        String fullVersion = defaultApiVersion;
        if (c instanceof RestApiCredentials)
        {
            RestApiCredentials restApiCredentials = (RestApiCredentials) c;
            if (restApiCredentials.getFullApiVersion() == null || StringUtils.isEmpty(restApiCredentials.getFullApiVersion()))
            {
                return fullVersion;
            }

            List<String> supportedApiVersion = new RestApi().getSupportedVersionSet();
            if (!supportedApiVersion.contains(restApiCredentials.getFullApiVersion()))
            {
                throw new UnsupportedMinorApiVersionException(
                        String.format(ErrorCodes.API_MINOR_VERSION_UNSUPPORTED.getRuntimeMessageTemplate(),
                                restApiCredentials.getFullApiVersion(), supportedApiVersion));
            }
            fullVersion = restApiCredentials.getFullApiVersion();
        }
        return fullVersion;
    }
    
    /**
     * Every cache write in authorizeInternal goes through this method; the session queries below
     * read through HttpSessionManagement instead.
     */
    protected PelvemexSessionCache getPelvemexSessionCache()
    {
        return HaManager.get();
    }

    public SessionBroker.TemplateSession getManagedEntity(Uuid meUuid)
    {
        return null;
    }

    public List<SessionBroker.TemplateSession> searchManagedEntities(MultivaluedMap<String, String> queryParameters)
    {
        return null;
    }

    /**
     * synch runs before the session lookup and supplies the user name passed to purge;
     * getSession(false) means a request without a session creates none and the call does nothing.
     */
    @Override
    public void logout(HttpServletRequest request)
    {
        String sessionUser = HttpSessionManagement.getInstance().synch(request);

        HttpSession session = request.getSession(false);
        if (session != null)
        {
            // The logged name comes from the session's username attribute.
            Log.log(Log.Message.SOAP_LOGOUT_SUCCESSFUL, new Object[]{(String) session.getAttribute("username")});

            HttpSessionManagement.getInstance().purge(session, sessionUser);
        }
    }

    /**
     * Always throws, for every request.
     */
    @Override
    public PassThroughCall processPassThroughCall(PassThroughCall request) throws PelvemexException
    {
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    /**
     * Null cache entries are skipped; the list keeps the cache's order and is empty, not null,
     * when nothing is cached.
     */
    @Override
    public List<UserSession> getSessions()
    {
        List<PelvemexSession> pelvemexSessions = HttpSessionManagement.getInstance().getSessionCacheInstance().getPelvemexSessions();

        List<UserSession> userSessions = new ArrayList<>();
        for (PelvemexSession pelvemexSession : pelvemexSessions)
        {
            if (pelvemexSession != null)
            {
                userSessions.add(pelvemexSession.pelvemexSessionToUserSession());
            }
        }
        return userSessions;
    }

    /**
     * Returns null when the cache has no session with this id.
     */
    @Override
    public UserSession getSession(String sessionId)
    {
        PelvemexSession pelvemexSession = HttpSessionManagement.getInstance().getSessionCacheInstance().getPelvemexSession(
                sessionId);
        if (pelvemexSession != null)
        {
            return pelvemexSession.pelvemexSessionToUserSession();
        }
        return null;
    }

    /**
     * Looks up by the external id rather than the internal id; returns null when none matches.
     */
    @Override
    public UserSession getSessionByExternalId(String id)
    {
        PelvemexSession pelvemexSession = HttpSessionManagement.getInstance().getSessionCacheInstance().getSessionByExternalId(
                id);
        if (pelvemexSession != null)
        {
            return pelvemexSession.pelvemexSessionToUserSession();
        }
        return null;
    }

    /**
     * The purged session is the one matching the external id, which need not be the caller's own
     * session; the caller's session serves only to reach the servlet context.
     */
    @Override
    public void invalidate(HttpServletRequest request, String externalSessionId) throws PelvemexException
    {
        HttpSessionManagement sessionMgmt = HttpSessionManagement.getInstance();
        // The matching container session is found through the caller's servlet context by the
        // cached internal id. If any lookup step finds nothing, the call returns without doing
        // anything.
        PelvemexSession pelvemexSession = sessionMgmt.getSessionCacheInstance().getSessionByExternalId(externalSessionId);
        if (null == pelvemexSession)
        {
            return;
        }

        HttpSession reqSession = request.getSession();
        if (null == reqSession)
        {
            return;
        }

        try
        {
            Session catalinaSession = SessionCleanupService.findCatalinaSession(reqSession.getServletContext(),
                    pelvemexSession.getId());
            if (null == catalinaSession)
            {
                return;
            }

            HttpSession httpSession = catalinaSession.getSession();
            if (null == httpSession)
            {
                return;
            }

            // The username attribute of the found session is what purge receives.
            String user = (String) httpSession.getAttribute("username");
            HttpSessionManagement.getInstance().purge(httpSession, user);
        }
        catch (Exception e)
        {
            // Any failure while finding or purging the session is reported as a PelvemexException
            // built from its message.
            throw new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(e));
        }
    }

    /**
     * Gives an existing session a fresh id while keeping its contents: attributes are copied out,
     * the session is invalidated, and a new session receives the copies. For example, a session
     * holding username and pelvemexAuthorization ends with a new id and both attributes.
     */
    @Override
    public void mitigateSessionFixation(HttpServletRequest request)
    {
        HttpSession session = request.getSession(false);
        if (null == session || session.isNew())
        {
            // New sessions do not need to be mitigated
            return;
        }

        // Attributes must be copied before invalidation, since a servlet session's attributes
        // cannot be read once it is invalidated.
        Map<String, Object> attrs = new HashMap<>();
        Enumeration<String> attrNames = session.getAttributeNames();
        if (attrNames != null)
        {
            while (attrNames.hasMoreElements())
            {
                String name = attrNames.nextElement();
                attrs.put(name, session.getAttribute(name));
            }
        }

        // Invalidating first is what makes getSession(true) build a new session with a new id
        // instead of returning the old one.
        session.invalidate();
        session = request.getSession(true);

        if (attrs.isEmpty())
        {
            return;
        }

        for (Map.Entry<String, Object> entry : attrs.entrySet())
        {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void userClick(HttpServletRequest request, String component)
    {
    }

    /**
     * Keeps only sessions whose username matches the fixed name, ignoring case, and sorts them by
     * UserSession's natural ordering; the result is empty, not null, when none match.
     */
    @Override
    public List<UserSession> getPelvemexSessions()
    {
        List<PelvemexSession> pelvemexSessions = HttpSessionManagement.getInstance().getSessionCacheInstance().getPelvemexSessions();

        List<UserSession> userSessions = new ArrayList<>();
        for (PelvemexSession pelvemexSession : pelvemexSessions)
        {
            // Only tintricenter sessions
            if (pelvemexSession != null && "tintricenter".equalsIgnoreCase(pelvemexSession.getUsername()))
            {
                userSessions.add(pelvemexSession.pelvemexSessionToUserSession());
            }
        }

        if (!userSessions.isEmpty())
        {
            Collections.sort(userSessions);
        }

        return userSessions;
    }
}
