/*
 * Runs RestApiAuthorizationFilter against requests and responses built with
 * java.lang.reflect.Proxy. The setup mirrors the web application: settings are loaded, the
 * databases are bound and the RestApiModule injector is created once per class, under an appliance
 * class rule and a console-setup rule. A request passes when the filter calls the chain, and is
 * refused when the filter writes status 401 and a JSON error code. A Client holds the cookie and
 * attribute map that the request and session proxies share, so a login through SessionResource
 * stores its state where later requests from that client find it.
 */
package com.pelvemex.api.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.pelvemex.api.rest.v310.resource.SessionResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.db.ConsoleSetupDone;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.util.WebAppSettings;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/**
 * The REST API's access check, set up as the start sets it (web.xml's settings, the resources that
 * RestApiModule binds), with login and logout through the v310 session resource: a request that
 * passes reaches the rest of the chain (Jersey), a refused one gets the API's error.
 */
public class RestApiAuthorizationFilterTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @Rule
    public ConsoleSetupDone consoleSetup = new ConsoleSetupDone();

    @BeforeClass
    public static void startLikeTheWebApplication() throws Exception {
        WebAppSettings.load();
        LocalDatabases.bind();
        // The injector that is created here is not kept.
        Guice.createInjector(new RestApiModule());
    }

    @Test
    public void onlyALoggedInUserReachesWhatItsRoleAllows() throws Exception {
        RestApiAuthorizationFilter filter = new RestApiAuthorizationFilter();
        // The filter is initialized with no filter config.
        filter.init(null);
        // The nanoTime suffix gives each run a fresh account name, so it cannot clash with an
        // account made earlier.
        String name = "reader" + System.nanoTime();
        RbacManagerImpl.getInstance().createUserAccount(
                new UserAccount(null, name, Collections.singletonList("READ_ONLY"), true, false), "Blue-Harbor-4417");

        // A request with no client has no cookie and no session. The protected path is refused
        // with ERR-API-0104, while /api/info passes.
        assertRefused(filter, request("GET", "/api/v310/userAccount", null), "ERR-API-0104");
        assertPassed(filter, request("GET", "/api/info", null));

        Client client = new Client();
        // When this request is asked for a session with creation allowed, it gives the client a
        // random cookie and an empty attribute map.
        HttpServletRequest login = request("POST", "/api/v310/session/login", client);
        assertPassed(filter, login);
        SessionResource resource = new SessionResource();
        // The responseProvider that SessionResource would get by injection in the application is
        // set here by reflection on the ResourceContext field.
        Field provider = ResourceContext.class.getDeclaredField("responseProvider");
        provider.setAccessible(true);
        provider.set(resource, new ResponseProviderImpl());
        // Login stores its state in the client's session map, which the later requests from the
        // same client read.
        resource.login(login, new RestApiCredentials(name, "Blue-Harbor-4417"));

        // The READ_ONLY user passes GETs in both v310 and v300, but a POST to userAccount in
        // either version is refused with ERR-API-0123, which differs from the code for a request
        // without a login.
        assertPassed(filter, request("GET", "/api/v310/vm", client));
        assertPassed(filter, request("GET", "/api/v300/vm", client));
        assertRefused(filter, request("POST", "/api/v310/userAccount", client), "ERR-API-0123");
        assertRefused(filter, request("POST", "/api/v300/userAccount", client), "ERR-API-0123");

        // After logout, the same client is refused with the code for a request without a login
        // again.
        resource.logout(request("POST", "/api/v310/session/logout", client));
        assertRefused(filter, request("GET", "/api/v310/vm", client), "ERR-API-0104");
    }

    private static void assertPassed(RestApiAuthorizationFilter filter, HttpServletRequest request) throws Exception {
        // The one-element array lets the anonymous chain record that it was reached.
        final boolean[] reached = { false };
        filter.doFilter(request, response(new int[1], new ByteArrayOutputStream()), new FilterChain() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse resp) {
                reached[0] = true;
            }
        });
        // Passing means only that the chain was called; whatever the response holds is ignored.
        assertTrue(request.getMethod() + " " + request.getRequestURI() + " refused", reached[0]);
    }

    private static void assertRefused(RestApiAuthorizationFilter filter, HttpServletRequest request, String code)
            throws Exception {
        // The response proxy captures the status and body. The chain throws if it is reached, so a
        // refused request must not call it.
        int[] status = new int[1];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        filter.doFilter(request, response(status, body), new FilterChain() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse resp) {
                throw new AssertionError(request.getMethod() + " " + request.getRequestURI() + " passed");
            }
        });
        // Here both a missing login and a role that does not allow the call give status 401.
        assertEquals(401, status[0]);
        assertTrue(body.toString("UTF-8"), body.toString("UTF-8").contains("\"code\":\"" + code + "\""));
    }

    /** A browser: the session cookie that it sends, and the server's session of that id while it lasts. */
    private static class Client {
        /**
         * The session id that this client sends. It stays null until a session is first created.
         */
        String cookie;
        /**
         * The server session's attributes. They are null before the session is created and after
         * it is invalidated.
         */
        Map<String, Object> session;
    }

    /** A request to Tomcat's default servlet at /api/*, from the given client (null: no cookie). */
    private static HttpServletRequest request(final String httpMethod, final String uri, final Client client) {
        // Only the listed methods answer; every other request method, including those for headers
        // and parameters, returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                        case "getMethod":
                            return httpMethod;
                        case "getRequestURI":
                            return uri;
                        case "getRequestURL":
                            return new StringBuffer("http://localhost:8080" + uri);
                        case "getPathInfo":
                            return uri.substring("/api".length());
                        case "getSession":
                            // getSession() and getSession(true) create a session for a client that
                            // has none; getSession(false) does not. A null client never gets a
                            // session.
                            if (client != null && client.session == null && (args == null || (Boolean) args[0])) {
                                client.cookie = UUID.randomUUID().toString();
                                client.session = new HashMap<String, Object>();
                            }
                            // Each call returns a new proxy over the same map, so sessions
                            // obtained in different calls share their attributes.
                            return client == null || client.session == null ? null : session(client);
                        case "getRequestedSessionId":
                            return client == null ? null : client.cookie;
                        case "getInputStream":
                            // Returns a new, already finished stream, so a filter that reads the
                            // body sees the end of input at once.
                            return emptyBody();
                        default:
                            return null;
                        }
                    }
                });
    }

    /**
     * Returns an HttpSession view over client.session: attributes are read from and written to the
     * shared map, and invalidate drops the map.
     */
    private static HttpSession session(final Client client) {
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                        case "getId":
                            return client.cookie;
                        case "getAttribute":
                            return client.session.get(args[0]);
                        case "setAttribute":
                            client.session.put((String) args[0], args[1]);
                            return null;
                        case "getAttributeNames":
                            return Collections.enumeration(client.session.keySet());
                        case "invalidate":
                            client.session = null;
                            return null;
                        case "getCreationTime":
                        case "getLastAccessedTime":
                            // The times are always now and the inactive interval is 1800 seconds,
                            // so the session never looks expired.
                            return System.currentTimeMillis();
                        case "getMaxInactiveInterval":
                            return 1800;
                        case "isNew":
                            return false;
                        default:
                            return null;
                        }
                    }
                });
    }

    private static ServletInputStream emptyBody() {
        return new ServletInputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public boolean isFinished() {
                return true;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        };
    }

    /**
     * Records setStatus into status[0] and hands out a stream that copies each byte into body.
     * Every other call is ignored and returns null.
     */
    private static HttpServletResponse response(final int[] status, final ByteArrayOutputStream body) {
        final ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("setStatus")) {
                            status[0] = (Integer) args[0];
                        } else if (method.getName().equals("getOutputStream")) {
                            return out;
                        }
                        return null;
                    }
                });
    }

    @Test
    public void aPathThatOnlyEndsInAPublicOneNeedsALogin() throws Exception {
        RestApiAuthorizationFilter filter = new RestApiAuthorizationFilter();
        filter.init(null);
        // A public path passes only as a whole: /api/v300/reportExport/vm passes without a login,
        // but the same ending under /datastore is refused.
        assertPassed(filter, request("GET", "/api/v300/reportExport/vm", null));
        assertRefused(filter, request("GET", "/api/v300/datastore/reportExport/vm", null), "ERR-API-0104");
    }
}
