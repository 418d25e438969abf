/*
 * Method interceptor that writes an audit record around each intercepted call. It uses the
 * method's AuditLog annotation to pick the log message. It builds a truncated JSON string from the
 * call's arguments and works out the user, client IP and endpoint. It then proceeds with the call
 * and logs SUCCESS with the result type. If anything in the try throws, it logs FAILURE with the
 * exception message and rethrows the same throwable. Arguments are serialized by Gson with an
 * exclusion strategy that drops excluded or sensitive-looking fields.
 */
package com.pelvemex.api.rest.annotations;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.util.DateTimeJsonSerializer;
import com.pelvemex.api.rest.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class AuditLogInterceptor implements MethodInterceptor {
    protected static final Logger logger = Logger.getLogger("restapi");

    /*
     * Static variables
     */
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
    public static final String ARGUMENT_MAX_LEN_KEY = "com.pelvemex.auditlogininterceptor.argument.maxlen";
    /**
     * Read once at class load. An unset or non-numeric system property leaves it at 200.
     */
    private static int ARGUMENT_MAX_LEN = getAsInt(ARGUMENT_MAX_LEN_KEY, 200);

    /**
     * Json serialization strategy for audit log. This will not include fields and classes those are annotated with
     * AuditLogExclude annotation
     */
    public static ExclusionStrategy skipPasswordsSerializationStrategy = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipClass(Class<?> cls) {
            return (cls.getAnnotation(AuditLogExclude.class) != null);
        }

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            return fieldAttributes.getAnnotation(AuditLogExclude.class) != null
                    || Util.containsSensitiveInfo(fieldAttributes.getName().toLowerCase());
        }
    };

    /*
     * AuditLoginterceptor implementation
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object output = null;
        AuditLog log = null;
        String argString = "[]";
        String endpointInfo = null;
        Class<?> resource = null;
        // Set before the try so the catch block still has a version to report if resolving it
        // fails.
        RestApi.Version v = RestApi.Version.IID300;
        String username = null;
        String ipaddress = null;
        Path apiPath = null;
        Path resourcePath = null;
        try {
            log = invocation.getMethod().getAnnotation(AuditLog.class);
            Object[] args = invocation.getArguments();
            Method ao = invocation.getMethod();
            // Method's own fields are hidden from reflection since Java 12: its accessors give the same values.
            endpointInfo = ao.getName();
            resource = ao.getDeclaringClass();
            // The declaring resource class must have a no-argument constructor and implement
            // ResourceContext. Otherwise this throws, the failure is logged, and the target method
            // is never invoked.
            v = ((ResourceContext) resource.newInstance()).getVersion();
            List<String> argStrings = new ArrayList<>();

            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // Only null arguments and classes whose names start with "com.pelvemex" or
                    // "java" (which also matches "javax") are recorded. Other types are left out
                    // of the log. Collections are printed element by element rather than as JSON.
                    if (args[i] == null || (args[i].getClass().getName().startsWith("com.pelvemex")) ||
                            (args[i].getClass().getName().startsWith("java"))) {
                        if (args[i] instanceof Collection) {
                            argStrings.add(Arrays.toString(((Collection<?>) args[i]).toArray()));
                        } else {
                            argStrings.add(toString(args[i]));
                        }
                    }
                }
            }

            // The session user comes from the v310 session context only for version IID310. Every
            // other version reads the other package's session context.
            if (v == RestApi.Version.IID310) {
                if (ApiSessionContext.getApiSessionContext() != null
                        && ApiSessionContext.getApiSessionContext().getApiSessionUser() != null) {
                    username = ApiSessionContext.getApiSessionContext().getApiSessionUser();
                }
            } else if (com.pelvemex.api.rest.ApiSessionContext.getApiSessionContext() != null
                    && com.pelvemex.api.rest.ApiSessionContext.getApiSessionContext().getApiSessionUser() != null) {
                username = com.pelvemex.api.rest.ApiSessionContext.getApiSessionContext().getApiSessionUser();
            }

            // If no session user is found, a RestApiCredentials object in the second argument
            // supplies the name.
            if (StringUtils.isBlank(username) && args != null && args.length >= 2 && args[1] instanceof RestApiCredentials) {
                username = ((RestApiCredentials) args[1]).getUsername();
            }

            HttpServletRequest request = null;
            String tgcPassthroughUser = null;
            String reqURI = null;
            String reqMethod = null;

            // When the first argument is the servlet request, the client IP, URI, method,
            // passthrough header and query string come from it. The query string is added as one
            // more argument entry.
            if (args != null && args.length > 0 && (args[0] instanceof HttpServletRequest)) {
                request = (HttpServletRequest) args[0];
                ipaddress = Util.getClientIpAddr(request);
                reqURI = request.getRequestURI();
                reqMethod = request.getMethod();
                tgcPassthroughUser = request.getHeader("Passthrough-Username");
                String queryParams = request.getQueryString();
                argStrings.add(queryParams);
            }

            if (!argStrings.isEmpty()) {
                argString = buildArgumentField(argStrings, ARGUMENT_MAX_LEN);
            }

            if (StringUtils.isBlank(username)) {
                username = "";
            }

            // A passthrough header is appended after a slash. For example, user "admin" with
            // header "ops" logs "admin/ops", and a blank user with "ops" logs "/ops".
            if (StringUtils.isNotBlank(tgcPassthroughUser)) {
                username = username + "/" + tgcPassthroughUser;
            }

            // The endpoint starts as the Java method name. With a request it becomes, for example,
            // "GET /items", or just the URI when the HTTP method is blank.
            if (StringUtils.isNotBlank(reqURI)) {
                if (StringUtils.isNotBlank(reqMethod)) {
                    endpointInfo = reqMethod + " " + reqURI;
                } else {
                    endpointInfo = reqURI;
                }
            }
            // For deprecated endpoints, the API name is the class-level Path value followed by the
            // method-level Path value, with a missing one treated as empty. It is logged before
            // the call runs.
            if (log.deprecated()) {
                apiPath = invocation.getMethod().getAnnotation(Path.class);
                resourcePath = invocation.getMethod().getDeclaringClass().getAnnotation(Path.class);
                StringBuilder apiName = new StringBuilder();
                apiName.append((resourcePath != null) ? resourcePath.value() : "");
                apiName.append((apiPath != null) ? apiPath.value() : "");
                Log.log(Log.Message.USER_INVOKED_DEPRECATED_API,
                        apiName.toString(), 
                        username,
                        endpointInfo,
                        log.deprecatedSince());
            }
            output = invocation.proceed();

            // The last field is the result's canonical class name, or "void" when the call
            // returned null.
            Log.log(log.logMessage(), endpointInfo, SUCCESS, v.getExternalId(), username, ipaddress,
                    argString, (output != null ? output.getClass().getCanonicalName() : "void"));
        } catch (Throwable th) {
            String exId = null;
            if (v != null) {
                exId = v.getExternalId();
            }
            Log.log(log.logMessage(), endpointInfo, FAILURE, exId, username, ipaddress, argString,
                    th.getMessage());
            throw th;
        }
        return output;
    }

    /**
     * Serialization first runs with depth argument 0. If that overflows the stack, it runs again
     * with depth 3.
     */
    public static String toString(Object obj) {
        try {
            return toStringInner(obj, 0);
        } catch (StackOverflowError e) {
            return toStringInner(obj, 3);
        }
    }

    private static String toStringInner(Object obj, int maxDepth) {
        Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeJsonSerializer())
                .registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(maxDepth))
                .addSerializationExclusionStrategy(skipPasswordsSerializationStrategy).create();
        return gson.toJson(obj);
    }

    /**
     * The default is passed as the property's fallback text, so an unset key parses back to the
     * default. Any parse failure also returns the default.
     */
    public static int getAsInt(String key, int defaultValue) {
        String value = System.getProperty(key, Long.toString(defaultValue));
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Joins the entries with ", ", cuts the result to maxLen characters and adds "..." only when
     * something was cut. For example, ["abc","de"] with maxLen 5 joins to "abc, de" (7 chars) and
     * returns "[abc, ...]". An empty list returns "" without brackets.
     */
    public static String buildArgumentField(List<String> argStrings, int maxLen) {
        if (!argStrings.isEmpty()) {
            String fullString = StringUtils.join(argStrings, ", ");
            String useDotDotDot = "";
            if (fullString.length() > maxLen) {
                useDotDotDot = "...";
            }
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            buf.append(fullString.substring(0, Math.min(fullString.length(), maxLen)));
            buf.append(useDotDotDot);
            buf.append("]");
            return buf.toString();
        } else {
            return "";
        }

    }
}
