package com.pelvemex.api.rest;

import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.v310.resource.SraResource;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.Header;

/**
 * Wrapper class to store information regarding the API session context that needs to be shared throughout the stack calls for the duration of a single API call.
 * Also, this class holds the thread local variable that wraps around this api session context.
 */
public class ApiSessionContext {
    public static String COOKIE_HEADER_NAME = "Set-Cookie";
    /**
     * Holds one context per thread. A value stays on its thread until setApiSessionContext
     * replaces it. A thread that never set one reads null.
     */
    private static final ThreadLocal<ApiSessionContext> apiSessionCarrier = new ThreadLocal<ApiSessionContext>();

    private final String apiSessionUser;
    private final String apiSessionId;
    private Resource ctxResource;
    private final UUID operationId;
    private final long contactTimeInMs;

    /**
     * Only the first "cookie" request header value is parsed. Returns null when the headers are
     * null, no cookie header is present, or it has no JSESSIONID.
     */
    public static ApiSessionContext createSessionContext(HttpHeaders httpHeaders) {
        ApiSessionContext context = null;

        if (httpHeaders != null) {
            List<String> cValues = httpHeaders.getRequestHeader("cookie");
            if (!CollectionUtils.isEmpty(cValues)) {
                context = createSessionContext(cValues.get(0));
            }
        }
        return context;
    }

    public static ApiSessionContext createSessionContext(Header[] httpHeaders) {
        ApiSessionContext context = null;

        if (httpHeaders != null && httpHeaders.length > 0) {
            // Every Set-Cookie header is parsed in turn and the last one with a JSESSIONID wins. A
            // header without JSESSIONID keeps the context already found.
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
            // look up the user bound to this http session
            String userName = HttpSessionManagement.getInstance().getSessionUser(jSessionId.trim());
            context = new ApiSessionContext(jSessionId, userName);

        }
        return context;
    }

    /**
     * Example: "a=1; JSESSIONID=abc" gives "abc". Names are trimmed but values are not, and
     * "JSESSIONID=x=y" gives "x". "JSESSIONID=" yields no match, because split drops trailing
     * empty parts. The first match wins.
     */
    public static String parseJsessionId(String valList) {
        //NOTE: only the first JSESSIONID entry in the cookie is used
        if (valList != null) {
            String[] values = valList.split(";");
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    String[] nameValue = values[i].split("=");
                    if (nameValue != null && nameValue.length > 1 && nameValue[0] != null) {
                        if ("JSESSIONID".equals(nameValue[0].trim())) {
                            return nameValue[1];
                        }
                    }

                }
            }
        }
        return null;
    }

    public ApiSessionContext(String id, String user) {
        this.apiSessionId = id;
        this.apiSessionUser = user;
        // Contact time and operation id are fixed once, when the context is built.
        this.contactTimeInMs = System.currentTimeMillis();
        this.operationId = UUID.randomUUID();
    }

    public boolean isSraRequest() {
        String sraResourceSimpleName = SraResource.class.getSimpleName();
        // Matching is by simple-name prefix, so any resource class whose name starts with the SRA
        // resource's name counts. No resource means false.
        return (this.ctxResource != null) && this.ctxResource.getClass().getSimpleName().startsWith(sraResourceSimpleName);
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
        return this.operationId;
    }

    public static final ApiSessionContext getApiSessionContext() {
        return apiSessionCarrier.get();
    }

    public static final void setApiSessionContext(ApiSessionContext asc) {
        apiSessionCarrier.set(asc);
    }

}
