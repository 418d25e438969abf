package com.pelvemex.api;

import com.pelvemex.api.rest.PelvemexSessionCache;
import com.pelvemex.api.rest.PelvemexSessionCacheProvider;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.rbac.GenericRestApiRole;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Adapter;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Process-wide singleton that connects servlet sessions with the Pelvemex session cache. The cache
 * provider is chosen once, when the class loads, from a system property.
 */
public class HttpSessionManagement {

    private static final long EXECUTION_INTERVAL = 8 * 1000; // 8 seconds
    private static final String PERIODIC_API_REQUEST_PREFIX = "/api/v310/flex";
    private static final String REFRESH_QUERY_PARAMETER = "&refresh=true&";

    private static HttpSessionManagement singletonInstance = null;
    static Logger logger = Logger.getLogger("api");

    public static final String SESSION_CACHE_PROVIDER_CLASS = "rest.api.session.cache.provider.classname";

    private static PelvemexSessionCacheProvider sessionCacheProvider;
    
    static {
        PelvemexSessionCache sessionCacheInstance = null;
        try {
            // The property must name a PelvemexSessionCacheProvider class with a public no-argument
            // constructor. Any failure here is only logged, so class loading still completes.
            String sessionCacheProviderClassName = System.getProperty(SESSION_CACHE_PROVIDER_CLASS);
            Class<?> sessionCacheProviderImpl = Class.forName(sessionCacheProviderClassName);
            sessionCacheProvider = ((PelvemexSessionCacheProvider) sessionCacheProviderImpl.newInstance());
            if (sessionCacheProvider == null) {
                logger.error("Fail to find a Pelvemex session cache provider");
            }
            sessionCacheInstance = sessionCacheProvider.getPelvemexSessionCache();
        } catch (Exception e) {
            logger.error("Cannot instantiate Pelvemex session cache" + Log.backtrace(e));
        }

        // This instance is used only for this check. Every later call asks the provider again
        // through getSessionCacheInstance.
        if (sessionCacheInstance == null) {
            logger.error("Fail to find Pelvemex session cache");
        }

    }

    public static HttpSessionManagement getInstance() {
        if (singletonInstance == null) {
            // more than one thread may call this at an initial time
            synchronized(HttpSessionManagement.class) {
                if (singletonInstance == null) { // double checking
                    singletonInstance = new HttpSessionManagement();
                }
            }
        }
        return singletonInstance;
    }

    private HttpSessionManagement() {}

    private Long getTimestamp(String sessionId) {
        return getSessionCacheInstance().getCreationTimes(sessionId);
    }

    public String getSessionUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        String sessionUser = null;
        if (session !=null) {
            sessionUser = (String)session.getAttribute("username");
        }
        return sessionUser;
    }

    public String getSessionUser(String sessionId) {
        return getSessionCacheInstance().getUser(sessionId);
    }

    public String getSessionRole(String sessionId) {
        return getSessionCacheInstance().getRole(sessionId);
    }

    /**
     * Returns false for a null session, or for a negative max inactive interval, which means the
     * session never expires. With a 1800 s interval, a session last accessed exactly 1800 s ago
     * counts as too old because the test is >=.
     */
    public boolean isSessionTooOldOrTooNew(final HttpSession session) {
        if ((null == session) || (session.getMaxInactiveInterval() < 0)) {
            // Infinite session creation life.
            return false;
        }
        final long now = System.currentTimeMillis();
        // Should be positive, otherwise it is too new.
        final int timeIdle = (int) ((now - session.getLastAccessedTime()) / 1000);
        if (timeIdle < 0) {
            return true;
        }
        // Check if the session is too old.
        return timeIdle >= session.getMaxInactiveInterval();
    }

    /**
     * The order is required. The authorization is cleared and the id is read before invalidate(),
     * because the servlet API throws IllegalStateException on an invalidated session. The cache
     * entry is removed only when a user name is given.
     */
    public void purge(final HttpSession session, final String sessionUser) {
        if (session != null) {
            clearAuthorization(session);
            String sessionId = session.getId();
            session.invalidate();
            if (sessionUser != null) {
                getSessionCacheInstance().removePelvemexSession(sessionId);
            }
        }
    }

    public void clearAuthorization(final HttpSession session) {
        if (session != null) {
            session.setAttribute("pelvemexAuthorization", null);
        }
    }
    /*
     * Get the Pelvemex session cache handle.
     */
    public PelvemexSessionCache getSessionCacheInstance() {
        return sessionCacheProvider.getPelvemexSessionCache();
    }

    // Get the cached Pelvemex session of the request, creating one if none is cached
    public PelvemexSession convertToPelvemexSession(HttpServletRequest request) {
        PelvemexSession pelvemexSession = null;
        HttpSession session = request.getSession(false);
        String sessionUser = null;
        if (session !=null) {
            sessionUser = (String)session.getAttribute("username");
            if (sessionUser != null) {
                Long timestamp = getTimestamp(session.getId());
                // A missing creation time counts as 0, so the interval check treats the session as
                // older than EXECUTION_INTERVAL.
                if (timestamp == null) {
                    timestamp = 0L;
                }

                pelvemexSession = getSessionCacheInstance().getPelvemexSession(session.getId());
                if (pelvemexSession == null || timestamp + EXECUTION_INTERVAL < System.currentTimeMillis()) {
                    if (pelvemexSession == null) {
                        pelvemexSession = new PelvemexSession(session);
                        pelvemexSession.setFromIp(Util.getClientIpAddr(request));
                    }
                }
            }
        }
        return pelvemexSession;
    }

    /**
     * Stores the request's PelvemexSession in the cache on every call for a logged-in session,
     * creating it if needed. Returns the user name, or null if there is no logged-in session.
     */
    public String synch(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        String sessionUser = null;
        if (session !=null) {
            sessionUser = (String)session.getAttribute("username");
            if (sessionUser != null) {
                Long timestamp = getTimestamp(session.getId());
                // A missing creation time counts as 0, so the session is treated as stale. For
                // example, a time of 1000 ms plus 8000 ms is already below any current clock
                // value.
                if (timestamp == null) {
                    timestamp = 0L;
                }

                PelvemexSession pelvemexSession = getSessionCacheInstance().getPelvemexSession(session.getId());
                if (pelvemexSession == null || timestamp + EXECUTION_INTERVAL < System.currentTimeMillis()) {
                    if (pelvemexSession == null) {
                        pelvemexSession = new PelvemexSession(session);
                        pelvemexSession.setFromIp(Util.getClientIpAddr(request));
                    }
                    getSessionCacheInstance().storePelvemexSession(pelvemexSession);
                }
                getSessionCacheInstance().storePelvemexSession(pelvemexSession);
            }
        }
        return sessionUser;
    }

    /**
     * Stores the given session and returns its user name. A null session is ignored and gives
     * null.
     */
    public String synch(PelvemexSession pelvemexSession) {
        if (pelvemexSession != null) {
            getSessionCacheInstance().storePelvemexSession(pelvemexSession);
            return pelvemexSession.getUsername();
        }
        return null;
    }

    /*
     * Get a servlet-compliant session out of an API request.
     */
    public HttpSession getSession(HttpServletRequest httpReq) {
        HttpSession session = null;
        // Without a requested session id, there is no cache lookup and null is returned.
        if (StringUtils.isBlank(httpReq.getRequestedSessionId())) {
            return session;
        }

        PelvemexSession tSession = getSessionCacheInstance().getPelvemexSession(httpReq.getRequestedSessionId());
        if (tSession != null) {
            session = tSession;
            RestApiAuthorization result = null;
            result = (RestApiAuthorization)tSession.getAttribute("pelvemexAuthorization");
            // The authorization is built lazily from the cached role and then kept on the session.
            // If the role is unknown, or does not adapt to a GenericRestApiRole, the session is
            // returned without "pelvemexAuthorization".
            if (result == null) {
                String roleName = tSession.getRole();
                UserRole userRole = (UserRole)RbacManagerImpl.getInstance().getUserRole(roleName);
                if (userRole != null) {
                    Role r = Adapter.adapterV310Role(userRole);
                    if (r instanceof GenericRestApiRole) {
                        session = tSession;
                        session.setAttribute("loginTime", tSession.getLoginTime());
                        session.setAttribute("username", tSession.getUsername());
                        result = new RestApiAuthorization(r);
                        session.setAttribute("pelvemexAuthorization", result);
                    }
                }
            }
        }
        return session;
    }

    /**
     * Check if the given request is a periodic API request. Periodic API request is a request that is called on a
     * regular interval to get the latest data from server.
     */
    public static boolean isPeriodicFetchApiRequest(HttpServletRequest httpReq) {
        // GET request is a request that meant only to fetch the data, everything other than GET is not considered as a periodic API request.
        if (!"GET".equals(httpReq.getMethod())) {
            return false;
        }
        // Only the exact text "&refresh=true&" opts out. A refresh=true that is the first or last
        // parameter is not matched.
        if (httpReq.getQueryString() != null && httpReq.getQueryString().contains(REFRESH_QUERY_PARAMETER)) {
            return false;
        }
        String uri = httpReq.getRequestURI();
        // This matches any URI ending in "/allIps", whatever its prefix.
        if (uri.endsWith("/allIps")) {
            return true;
        }

        // get information about the (current) session
        if (uri.startsWith("/session/", PERIODIC_API_REQUEST_PREFIX.length())) {
            // "current" may appear anywhere in the URI, not only as the last segment.
            if (uri.contains("current")) {
                return true;
            }
            return false;
        }

        if (!uri.endsWith("/action=fetch")) {
            return false;
        }

        // http://localhost/api/v310/flex/appliance/default/action=fetch
        if (uri.startsWith("/appliance/default/", PERIODIC_API_REQUEST_PREFIX.length()) // Get the default, singleton appliance.
                || uri.startsWith("/datastore/default/", PERIODIC_API_REQUEST_PREFIX.length())) // Get the default, singleton datastore.
        {
            return true;
        }

        // http://localhost/api/v310/flex/{type}/action=fetch
        if (uri.startsWith("/license/", PERIODIC_API_REQUEST_PREFIX.length())
                || uri.startsWith("/vm/", PERIODIC_API_REQUEST_PREFIX.length())
                || uri.startsWith("/task/", PERIODIC_API_REQUEST_PREFIX.length())
                || uri.startsWith("/servicegroup/", PERIODIC_API_REQUEST_PREFIX.length()))
        {
            return true;
        }
        return false;
    }
}
