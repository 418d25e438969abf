/*
 * Abstract base for REST resources, built on the uriInfo, httpHeaders and restApiLogger of
 * ResourceContext. It reads query and header parameters and parses pagination into PageFilterSpec.
 * It turns error codes into PelvemexError entities, carried with an HTTP status by a
 * WebApplicationException that JAX-RS answers with. It also converts between camelCase parameter
 * strings and UPPER_UNDERSCORE enum constant names. It builds Credentials from the user name and
 * authorization stored in the HTTP session, and refuses with 400 when either is missing.
 */
package com.pelvemex.api.rest;

import com.google.common.base.CaseFormat;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ErrorCode;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.rbac.model.Credentials;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.reflections.Reflections;

public abstract class Resource extends ResourceContext {

	public Resource() {
	    super();
	}


    @Override
    public void setApiSessionContext() {
        // The context is built from the request headers. Only a non-null context is linked back to
        // this resource and stored, and a null one stores nothing.
        ApiSessionContext context = ApiSessionContext.createSessionContext(httpHeaders);
        if (context != null) {
            context.setCtxResource(this);
            ApiSessionContext.setApiSessionContext(context);
        }
    }

    /**
     * This function returns a list of values that was passed into
     * a query parameter specified by the input string.
     *
     * @param paramName
     * @return List<String> containing passed in values. A list with single
     *         entry means, there was only one value passed in the parameters.
     *
     *         null means, that no value was passed in the query parameter.
     *
     */
	protected List<String> getQueryParam(String paramName) {
        MultivaluedMap<String, String> paramMap = uriInfo.getQueryParameters();
        // Map.get gives null for a parameter that is absent from the query, which matches the
        // documented null return.
        return paramMap.get(paramName);
    }

	/**
	 * This function factors in the common existence of the pagination parameters in requests
	 * to create a common validation/parsing abstraction.
	 *
	 * @return PageFilterSpec object used to communicate paging + filtering information.
	 */
    protected PageFilterSpec getPageRequestParams() {

        PageFilterSpec params = new PageFilterSpec();
        try {
            // Any PaginationException becomes a 400 response whose entity is the PelvemexError
            // carried by that exception.
            params.parseParams(uriInfo);
        }
        catch (Page.PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    /**
     * Parses the pagination parameters; a missing time range defaults to the last seven days.
     */
    protected PageFilterSpec getPageRequestParamsForPerfSlices() {
        PageFilterSpec params = new PageFilterSpec();
        try {
            params.parseParams(uriInfo);
        }
        catch (Page.PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        // A single "now" is used for both defaults, so when neither bound is given, since is
        // exactly seven days before until. Each bound is filled on its own, so a given until with
        // no since still gets since set seven days before now, not seven days before until.
        Date now = new Date();

        if (params.getSince() == null) {
            params.setSince(DateUtils.addDays(now, -7));
        }

        if (params.getUntil() == null) {
            params.setUntil(now);
        }

        return params;
    }

    /**
     * Validate and return <code>attribs</code> query parameter as a List&lt;String&gt;.
     *
     * @return the <code>attribs</code> query parameter as a List&lt;String&gt; or null if <code>attribs</code> is not present.
     */
    protected List<String> getAttribList() {
        List<String> result = null;
        List<String> paramValues = getQueryParam("attribs");

        if ((paramValues != null) && !paramValues.isEmpty()) {
            // Only the first attribs value is used, and any repeated attribs parameters are
            // ignored.
            String attribsParamValue = paramValues.get(0);

            if ((attribsParamValue != null) && !attribsParamValue.isEmpty()) {
                // String.split keeps empty items in the middle and drops trailing ones: "a,,b"
                // gives [a, , b], while "a,b," gives [a, b]. Arrays.asList returns a fixed-size
                // list, so callers cannot add or remove entries.
                result = Arrays.asList(attribsParamValue.split(","));
            }
        }

        return result;
    }

    protected PelvemexError getErrorBeanFromException(WebApplicationException wae, String targetId) {
        // Starts as the unknown error. It is replaced only when the response entity is a
        // PelvemexError. Casting a null entity gives null, so a response without an entity keeps
        // the unknown error. Any other entity type throws ClassCastException, which is logged, and
        // the unknown error is kept. A given targetId is set on the entity object itself.
        PelvemexError e = ErrorCodes.getUnknownError();
        try {
            PelvemexError entity = PelvemexError.class.cast(wae.getResponse().getEntity());
            if (entity != null) {
                e = entity;
                if (targetId != null) {
                    e.setTargetId(targetId);
                }
            }
        }
        catch (ClassCastException cce) {
            restApiLogger.warn("Attempt to extract ErrorBean from the exception did not succeed. Exception is: "
                    + wae.toString());
        }
        return e;
    }


    @Deprecated
    public static Set<Class<? extends Resource>> scanResource(final String packageName) {
        // Scans the classpath under the package for every subclass of Resource.
        Reflections reflections = new Reflections(packageName);
        return reflections.getSubTypesOf(Resource.class);
    }

    public static WebApplicationException createWebAppException(int status, ErrorCode er, Object... args) {
        return createWebAppExceptionFromThrowableWith(null, status, er, args);
    }

    public static WebApplicationException createWebAppExp(int status, ErrorCode er) {
        // Passes an explicitly null varargs array, so the error is built with no message
        // arguments.
        return createWebAppExceptionFromThrowableWith(null, status, er, (Object[]) null);
    }

    public static WebApplicationException createWebAppExceptionFromStatus(Response.Status status, ErrorCode er) {
        return createWebAppException(status.getStatusCode(), er);
    }

    protected WebApplicationException notImplementedYet() {
        // A valid but unimplemented request is answered with status 404 and the
        // VALID_REQ_BUT_NOT_IMPLEMENTED code.
        return createWebAppExceptionFromStatus(
                Response.Status.NOT_FOUND,
                com.pelvemex.api.rest.v110.ErrorCodes.VALID_REQ_BUT_NOT_IMPLEMENTED);
    }

    @SuppressWarnings("deprecation")
    protected com.pelvemex.api.rest.v110.dto.Response wrappedNotYetImplemented() {
        com.pelvemex.api.rest.v110.dto.Response result = null;

        try {
            // The exception is thrown and caught here only to wrap it in a v110 Response, so
            // nothing escapes this method.
            throw notImplementedYet();
        }
        catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }

        return result;
    }

    public static WebApplicationException createWebAppExceptionFromThrowableWith(Throwable t, int status, ErrorCode er,
                                                                                 Object... args) {
        // The response gets the given status, and its entity is the error bean; a non-null t
        // becomes the bean's cause.
        Response.ResponseBuilder rb = Response.status(status);
        rb.entity(createErrorBean(t, er, args));
        return new WebApplicationException(rb.build());
    }

    public static PelvemexError createErrorBean(Throwable t, ErrorCode er, Object... args) {
        PelvemexError e = PelvemexError.getError(er, args);
        if (t != null) {
            e.setCause(t);
        }
        return e;
    }

    public static PelvemexError createErrorBean(Throwable t, String errCode, String errMsg, String rtMsg, Object... args) {
        PelvemexError e = PelvemexError.createError(errCode, errMsg, rtMsg, args);
        if (t != null) {
            e.setCause(t);
        }
        return e;
    }


    public static WebApplicationException createWebAppExceptionFromPelvemexError(int status, PelvemexError pelvemexError) {
        Response.ResponseBuilder rb = Response.status(status);
        rb.entity(pelvemexError);
        return new WebApplicationException(rb.build());
    }

    protected String getHeaderActionStr() {
        MultivaluedMap<String, String> headerParams = httpHeaders.getRequestHeaders();
        return headerParams.getFirst("Action");
    }

    /**
     * UNDEFINED is both the only constant and the undefined action. A subclass that overrides
     * getActionEnumClass must return an enum that implements ActionEnumType, or the cast in
     * getEnum fails.
     */
    protected static enum DefaultAction implements ActionEnumType{ UNDEFINED; public  Enum<?> getUndefinedAction () { return UNDEFINED; }};

    public static interface ActionEnumType {
        Enum<?> getUndefinedAction();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected <E extends Enum> Class<E> getActionEnumClass() {
        return (Class<E>) (Class) DefaultAction.class;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final <E extends Enum> ActionEnumType getEnum(String paramString) {
        // Example: "powerOn" is turned into "POWER_ON" by getEnumName and then looked up with
        // Enum.valueOf. A name that matches no constant throws IllegalArgumentException. A null or
        // empty paramString gives a null name, and Enum.valueOf throws NullPointerException for
        // that.
        return (ActionEnumType) Enum.valueOf(getActionEnumClass(), getEnumName(paramString));
    }

    public static String getEnumName(String paramString){
        String result = null;
        if ((paramString != null) && !paramString.isEmpty() ) {
            // Example: "powerOn" becomes "POWER_ON"; null or empty input gives null.
            result = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, paramString);
        }
        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public  static <E extends Enum> E getEnum(Class<E> enumType, String paramString) {
        return (E) Enum.valueOf(enumType, getEnumName(paramString));
    }

    @SuppressWarnings("unchecked")
    public static <E extends Enum<?>> String getParamString(E e) {
        // The reverse mapping of getEnumName: the constant POWER_ON gives "powerOn".
        return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, e.name());
    }

    @SuppressWarnings("deprecation")
    protected com.pelvemex.api.rest.v110.dto.Response throwBadRequest(
    		com.pelvemex.api.rest.v110.ErrorCodes errorCode,
    		String badRequestReason) {
    	// Despite its name this method does not throw. It returns a v110 Response with status 400
    	// and the error built from the code and reason. The overload below differs only in taking
    	// v300 error codes.
    	PelvemexError eb = PelvemexError.getError(errorCode, badRequestReason);
    	com.pelvemex.api.rest.v110.dto.Response tbr = new com.pelvemex.api.rest.v110.dto.Response(Response.Status.BAD_REQUEST);
    	tbr.setError(eb);
    	return tbr;
    }

    @SuppressWarnings("deprecation")
    protected com.pelvemex.api.rest.v110.dto.Response throwBadRequest(
    		com.pelvemex.api.rest.v300.ErrorCodes errorCode,
    		String badRequestReason) {
    	PelvemexError eb = PelvemexError.getError(errorCode, badRequestReason);
    	com.pelvemex.api.rest.v110.dto.Response tbr = new com.pelvemex.api.rest.v110.dto.Response(Response.Status.BAD_REQUEST);
    	tbr.setError(eb);
    	return tbr;
    }

    /**
     * Builds credentials from the user name and role stored in the current session.
     */
    protected Credentials getCredential(HttpServletRequest request) throws WebApplicationException{
        Credentials credential;

        String actorUserName = null;
        RestApiAuthorization auth = null;
        // getSession(false) never creates a session, so a request without one falls through to the
        // 400 below.
        HttpSession session = request.getSession(false);
        if (session != null) {
            actorUserName = (String) session.getAttribute("username");
            auth = (RestApiAuthorization) session.getAttribute("pelvemexAuthorization");
        }
        if (!StringUtils.isBlank(actorUserName)) {
            if (auth != null) {
                if (auth.getRole() != null && !StringUtils.isBlank(auth.getRole().getRoleName())) {
                    // The credential carries the session's role name as its only role, and null as
                    // its second constructor argument. Each missing piece leads to the same 400
                    // INVALID_REST_API_CREDENTIALS: no session or a blank user name, no
                    // authorization, or a role that is missing or has a blank name.
                    credential = new RestApiCredentials(actorUserName, null);
                    credential.setRoles(Collections.singletonList(auth.getRole().getRoleName()));
                } else {
                    throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                            ErrorCodes.INVALID_REST_API_CREDENTIALS);
                }
            } else {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.INVALID_REST_API_CREDENTIALS);
            }
        } else {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_REST_API_CREDENTIALS);
        }

        return credential;
    }

}
