/*
 * Builds a per-request session context from cookie text and keeps it in a thread-local, so code
 * running later on the same thread can read it. The context carries the session user and role
 * looked up for the JSESSIONID. The JAX-RS overload reads the request's Cookie header, and the
 * Header[] overload reads headers named Set-Cookie. Both go through parseJsessionId and then the
 * private factory, which returns null when no JSESSIONID is found. The resource that handled the
 * request is attached afterwards with setCtxResource.
 */
package com.pelvemex.api.rest.v310;

import com.pelvemex.api.HttpSessionManagement;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.Header;

/*
 * Session data that flows through the code.
 */
public class ApiSessionContext {

    /**
     * The Header[] overload matches this name exactly, case included. The field is not final, so
     * reassigning it changes which headers are read.
     */
    public static String COOKIE_HEADER_NAME = "Set-Cookie";
    /**
     * Each thread sees only the context it set itself.
     */
    private static final ThreadLocal<ApiSessionContext> apiSessionCarrier = new ThreadLocal<>();
    private final String apiSessionUser;
    private final String apiSessionRole;
    private final String apiSessionId;
    private Resource ctxResource;
    private final UUID operationId;
    private final long contactTimeInMs;

    public static ApiSessionContext createSessionContext(HttpHeaders httpHeaders) {
        ApiSessionContext context = null;
        if (httpHeaders != null) {
            // Only the first Cookie header value is parsed, and any further ones are ignored. Null
            // headers or no cookie give null.
            List<String> cValues = httpHeaders.getRequestHeader("cookie");
            if (!CollectionUtils.isEmpty(cValues)) {
                context = createSessionContext(cValues.get(0));
            }
        }
        return context;
    }

    /**
     * Every header whose name equals COOKIE_HEADER_NAME is parsed in order. The last one with a
     * JSESSIONID decides the result; a header without one keeps the context already found.
     */
    public static ApiSessionContext createSessionContext(Header[] httpHeaders) {
        ApiSessionContext context = null;
        if (httpHeaders != null && httpHeaders.length > 0) {
            for (Header h : httpHeaders) {
                if (COOKIE_HEADER_NAME.equals(h.getName()) && parseJsessionId(h.getValue()) != null) {
                    context = createSessionContext(h.getValue());
                }
            }
        }
        return context;
    }

    private static ApiSessionContext createSessionContext(String valList) {
        ApiSessionContext context = null;
        String jSessionId = parseJsessionId(valList);
        if (jSessionId != null) {
            // The lookup uses the trimmed id, but the context keeps the id as parsed.
            String userName = HttpSessionManagement.getInstance().getSessionUser(jSessionId.trim());
            String role = HttpSessionManagement.getInstance().getSessionRole(jSessionId.trim());
            context = new ApiSessionContext(jSessionId, userName, role);
        }
        return context;
    }

    public static String parseJsessionId(String valList) {
        if (valList != null) {
            // For "a=1; JSESSIONID=abc" the pieces are "a=1" and " JSESSIONID=abc". The second
            // name trims to JSESSIONID, so "abc" is returned. Only the first matching pair counts,
            // and only the text before any further '=' is returned.
            String[] values = valList.split(";");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    String[] nameValue = values[i].split("=");
                    if (nameValue != null && nameValue.length > 0) {
                        // a cookie without a value ("JSESSIONID=") has no second part
                        if (nameValue[0] != null && "JSESSIONID".equals(nameValue[0].trim())
                                && nameValue.length > 1) {
                            return nameValue[1];
                        }
                    }
                }
            }
        }
        return null;
    }

    public ApiSessionContext(final String id, final String user, final String role) {
        apiSessionId = id;
        apiSessionUser = user;
        apiSessionRole = role;
        // The contact time and a random operation id are fixed once per context, so each parsed
        // request gets its own id.
        contactTimeInMs = System.currentTimeMillis();
        operationId = UUID.randomUUID();
    }

    public boolean isSraRequest() {
        // Matches any class whose simple name starts with "sraresource" in any letter case.
        // Anonymous classes have an empty simple name and give false.
        return ctxResource != null
                && ctxResource.getClass().getSimpleName().toLowerCase().startsWith("sraresource");
    }

    public void setCtxResource(Resource ctxResource) {
        this.ctxResource = ctxResource;
    }

    public final String getApiSessionId() {
        return apiSessionId;
    }

    public final String getApiSessionUser() {
        return apiSessionUser;
    }

    public final long getContactTime() {
        return contactTimeInMs;
    }

    public UUID getOperationId() {
        return operationId;
    }

    public static final ApiSessionContext getApiSessionContext() {
        return apiSessionCarrier.get();
    }

    public static final void setApiSessionContext(ApiSessionContext asc) {
        apiSessionCarrier.set(asc);
    }

    public String getApiSessionRole() {
        return apiSessionRole;
    }
}
