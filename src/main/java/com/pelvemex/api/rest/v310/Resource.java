/*
 * Base for v310 REST resources. It binds the request's session context to the current thread and
 * parses paging and filter query parameters into spec objects. It also turns errors and warnings
 * into WebApplicationException responses. Parse failures become 400 responses carrying the error
 * held by the PaginationException. Most factories build a PelvemexError from an ErrorCode and
 * arguments, optionally attach a cause, and wrap it as the entity of a Response with a status.
 * Action header values are mapped to enum constants by converting lowerCamel text to
 * UPPER_UNDERSCORE, with subclasses supplying the enum class.
 */
package com.pelvemex.api.rest.v310;

import com.google.common.base.CaseFormat;
import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.v310.dto.ErrorCode;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.Page.PaginationException;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PolicyErrorStatFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupDeletionPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarning;
import com.pelvemex.util.Log;

import java.util.Date;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * REST resource base class.
 */
public abstract class Resource extends ResourceContext {

    protected static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";

    /**
     * When no cookie yields a JSESSIONID, the thread-local is left as it was. Otherwise this
     * resource is attached before the context is published, so isSraRequest can see it.
     */
    @Override
    public void setApiSessionContext() {
        ApiSessionContext context = ApiSessionContext.createSessionContext(httpHeaders);
        if (context != null) {
            context.setCtxResource(this);
            ApiSessionContext.setApiSessionContext(context);
        }
    }

    protected List<String> getQueryParam(String paramName) {
        MultivaluedMap<String, String> paramMap = uriInfo.getQueryParameters();
        // Returns every value of a repeated parameter, or null when the parameter is absent.
        return paramMap.get(paramName);
    }

    protected PageFilterSpec getPageRequestParams310() {
        PageFilterSpec params = new PageFilterSpec();

        try {
            // A PaginationException becomes a 400 response whose entity is the error the exception
            // carries. The spec parsers below repeat this pattern.
            params.parseParams(uriInfo);
        } catch (PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    protected ServiceGroupPageFilterSpec getServiceGroupPageRequestParams310() {
        ServiceGroupPageFilterSpec params = new ServiceGroupPageFilterSpec();

        try {
            params.parseParams(uriInfo);
        } catch (PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    protected ServiceGroupDeletionPageFilterSpec getServiceGroupDeletionPageRequestParams310() {
        ServiceGroupDeletionPageFilterSpec params = new ServiceGroupDeletionPageFilterSpec();

        try {
            params.parseParams(uriInfo);
        } catch (PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    protected PolicyErrorStatFilterSpec getPolicyErrorStatPageRequestParams310() {
        PolicyErrorStatFilterSpec params = new PolicyErrorStatFilterSpec();

        try {
            params.parseParams(uriInfo);
        } catch (PaginationException e) {
            restApiLogger.error("PolicyErrorStatFilterSpec request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    protected VirtualMachineFilterSpec getVmPageRequestParams310() {
        VirtualMachineFilterSpec params = new VirtualMachineFilterSpec();

        try {
            params.parseParams(uriInfo);
        } catch (PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    protected VirtualDiskFilterSpec getVDiskPageRequestParams310() {
        VirtualDiskFilterSpec params = new VirtualDiskFilterSpec();

        try {
            params.parseParams(uriInfo);
        } catch (PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    /**
     * Parses the paging params; a missing time range defaults to the last
     * seven days up to now.
     */
    protected PageFilterSpec getPageRequestParamsForPerfSlices310() {
        PageFilterSpec params = new PageFilterSpec();

        try {
            params.parseParams(uriInfo);
        } catch (PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        // Both defaults share one instant, so with neither bound given the range is exactly seven
        // days: since is now minus 7 days and until is now.
        Date now = new Date();
        if (params.getSince() == null) {
            // go back a week as a good default
            params.setSince(DateUtils.addDays(now, -7));
        }
        if (params.getUntil() == null) {
            params.setUntil(now);
        }

        return params;
    }

    protected PelvemexError getErrorBeanFromException310(final WebApplicationException wae, final String targetId) {
        // Starts from the unknown error so the ClassCastException path still returns a bean.
        PelvemexError e = ErrorCodes.getUnknownError();

        try {
            e = (PelvemexError) wae.getResponse().getEntity();
            // A null entity also falls back to the unknown error, and the target id is applied
            // only when one is given.
            if (e == null) {
                e = ErrorCodes.getUnknownError();
            }
            if (targetId != null) {
                e.setTargetId(targetId);
            }
        } catch (ClassCastException cce) {
            restApiLogger.warn("Attempt to extract ErrorBean from the exception did not succeed. "
                    + "Exception is: " + wae.toString());
        }

        return e;
    }

    /**
     * Unlike the error variant, there is no fallback bean, so null is returned when extraction
     * fails.
     */
    protected PelvemexWarning getWarningBeanFromException(final WebApplicationException wae, final String targetId) {
        PelvemexWarning warningBean = null;

        try {
            // Stays null when the entity is not a PelvemexWarning.
            warningBean = (PelvemexWarning) wae.getResponse().getEntity();
            if (targetId != null) {
                warningBean.setTargetId(targetId);
            }
        } catch (ClassCastException cce) {
            restApiLogger.warn("Attempt to extract WarningBean from the exception did not succeed. "
                    + "Exception is: " + wae.toString());
        }

        return warningBean;
    }

    public static WebApplicationException createWebAppException(int status, ErrorCode er, Object... args) {
        // Here the caller chooses the status. The ErrorCodes overloads below take it from the
        // code's own HTTP response code instead.
        return createWebAppExceptionFromThrowableWith(null, status, er, args);
    }

    public static WebApplicationException createWebAppExceptionFromStatus(Status status, ErrorCode er) {
        return createWebAppException(status.getStatusCode(), er);
    }

    public static WebApplicationException createWebAppExceptionFromErrorCode(ErrorCodes er) {
        return createWebAppExceptionFromThrowableWith(null, er.getHttpResponseCode(), er);
    }

    public static WebApplicationException createWebAppExceptionFromErrorCode(ErrorCodes er, Throwable t) {
        return createWebAppExceptionFromThrowableWith(t, er.getHttpResponseCode(), er);
    }

    public static WebApplicationException createWebAppExceptionFromErrorCode(ErrorCodes er, String message) {
        // create error bean with the input param
        ResponseBuilder rb = Response.status(er.getHttpResponseCode());
        // The given message is passed straight in with the code, with no arguments and no cause.
        PelvemexError te = new PelvemexError(er.getCode(), message);
        rb.entity(te);
        return new WebApplicationException(rb.build());
    }

    public static WebApplicationException createWebAppExceptionFromErrorCode(Throwable t, ErrorCodes er, Object... args) {
        return createWebAppExceptionFromThrowableWith(t, er.getHttpResponseCode(), er, args);
    }

    public static WebApplicationException createWebAppExceptionFromThrowableWith(Throwable t, int status, ErrorCode er, Object... args) {
        ResponseBuilder rb = Response.status(status);
        rb.entity(createErrorBean(t, er, args));
        return new WebApplicationException(rb.build());
    }

    public static void createWebAppExceptionFromMultiPelvemexError(MultiErrorPelvemexException e,
            int multiErrorStatusCode, int singleErrorStatusCode) {
        List<PelvemexError> errorList = e.getErrors();
        // An empty list returns normally instead of throwing, so callers must handle that case.
        if (CollectionUtils.isEmpty(errorList)) {
            // Not put throw exception here
            restApiLogger.warn("MultiErrorPelvemexException is created without error inside " + e.getMessage());
            return;
        }

        // One error is rethrown unchanged with the single-error status. Two or more are nested
        // under a MULTIPLE_ERRORS bean with the multi-error status; for example, three errors
        // yield one bean whose errors list holds all three.
        if (errorList.size() == 1) {
            throw createWebAppExceptionFromPelvemexError(singleErrorStatusCode, errorList.get(0));
        }

        throw createWebAppExceptionFromThrowableWithMsgFilledList(e.getCause(),
                multiErrorStatusCode, ErrorCodes.MULTIPLE_ERRORS, e.getMessage(), errorList);
    }

    protected static WebApplicationException createWebAppExceptionFromThrowableWithContentTypeJson(Throwable t,
            int status, ErrorCode er, Object... args) {
        ResponseBuilder rb = Response.status(status);
        // Sets Content-Type to application/json explicitly rather than leaving the media type to
        // the runtime.
        rb.header(CONTENT_TYPE_HEADER_KEY, MediaType.APPLICATION_JSON);
        rb.entity(createErrorBean(t, er, args));
        return new WebApplicationException(rb.build());
    }

    public static WebApplicationException createWebAppExceptionFromThrowableWithMsgFilled(Throwable t,
            int status, ErrorCode er, String msg) {
        ResponseBuilder rb = Response.status(status);
        // Uses the error code's code string with msg as the message and no runtime message.
        rb.entity(createErrorBean(t, er.getCode(), msg, null));
        return new WebApplicationException(rb.build());
    }

    public static WebApplicationException createWebAppExceptionFromThrowableWithMsgFilledList(Throwable t,
            int status, ErrorCode er, String msg, List<PelvemexError> errors) {
        ResponseBuilder rb = Response.status(status);
        PelvemexError pelvemexError = createErrorBean(t, er.getCode(), msg, null);
        // The list is attached to the top-level bean as its nested errors.
        pelvemexError.setErrors(errors);
        rb.entity(pelvemexError);
        return new WebApplicationException(rb.build());
    }

    public static PelvemexError createErrorBean(Throwable t, ErrorCode er, Object... args) {
        // A cause is set only when t is non-null; otherwise the bean keeps whatever getError
        // produced.
        final PelvemexError e = PelvemexError.getError(er, args);
        if (t != null) {
            e.setCause(t);
        }
        return e;
    }

    public static PelvemexWarning createWarningBean(String warningMessage) {
        return new PelvemexWarning(warningMessage);
    }

    /**
     * Wraps a warning bean rather than an error bean, so getWarningBeanFromException is the
     * matching reader.
     */
    public static WebApplicationException createWebAppExceptionFromWarningMessage(String warningMessage, int status) {
        ResponseBuilder rb = Response.status(status);
        rb.entity(createWarningBean(warningMessage));
        return new WebApplicationException(rb.build());
    }

    public static PelvemexError createErrorBean(Throwable t, String errCode, String errMsg, String rtMsg, Object... args) {
        final PelvemexError e = PelvemexError.createError(errCode, errMsg, rtMsg, args);
        if (t != null) {
            e.setCause(t);
        }
        return e;
    }

    /**
     * Creates an error bean from the code and messages of a log message.
     */
    public static PelvemexError createv310ErrorBean(Throwable t, Log.Message logMsgEnum, Object... args) {
        // The code, message and runtime template all come from the log message, with args passed
        // alongside.
        final PelvemexError e = PelvemexError.createError(logMsgEnum.getCode(), logMsgEnum.getMessage(),
                logMsgEnum.getRuntimeMessageTemplate(), args);
        if (t != null) {
            e.setCause(t);
        }
        return e;
    }

    public static PelvemexError createv310ErrorBeanFromPelvemexException(PelvemexException te,
            final String targetId, final String causeDetails) {
        // Starts from the unknown-error template, then overwrites its message with the exception's
        // message. Its cause becomes the exception's own cause, not the exception itself. Cause
        // details are set only when non-null.
        final PelvemexError e = ErrorCodes.getUnknownError();
        e.setMessage(te.getMessage());
        e.setCause(te.getCause());
        e.setTargetId(targetId);
        if (causeDetails != null) {
            e.setCauseDetails(causeDetails);
        }
        return e;
    }

    public static PelvemexError createv310ErrorBeanFromErrorMessage(String errorMessage, String targetId) {
        final PelvemexError e = ErrorCodes.getUnknownError();
        e.setMessage(errorMessage);
        e.setTargetId(targetId);
        // The same text serves as both message and cause details.
        e.setCauseDetails(errorMessage);
        return e;
    }

    /**
     * The given bean becomes the entity unchanged, with no cause or target added.
     */
    public static WebApplicationException createWebAppExceptionFromPelvemexError(int status, PelvemexError pelvemexError) {
        ResponseBuilder rb = Response.status(status);
        rb.entity(pelvemexError);
        return new WebApplicationException(rb.build());
    }

    /**
     * Convenience method for create a 400 response from a validation exception
     * and error code. If the error code is not specified, the exception is
     * attached as the cause of an "INVALID_DATA" error object.
     */
    public static WebApplicationException createWebAppExceptionFromValidationException(ValidationException e,
            ErrorCodes errorCode, Object... args) {
        ResponseBuilder rb = Response.status(Status.BAD_REQUEST);

        // With no error code, args are ignored and the message is reset to INVALID_DATA's own
        // text. The exception is the cause in both branches.
        if (errorCode == null) {
            PelvemexError error = createErrorBean(e, ErrorCodes.INVALID_DATA);
            error.setMessage(ErrorCodes.INVALID_DATA.getMessage());
            rb.entity(error);
        } else {
            rb.entity(createErrorBean(e, errorCode, args));
        }

        return new WebApplicationException(rb.build());
    }

    public static WebApplicationException createWebAppExceptionFromValidationException(ValidationException e) {
        // Passes null so the INVALID_DATA branch is taken.
        return createWebAppExceptionFromValidationException(e, null);
    }

    protected com.pelvemex.api.rest.v310.dto.Response throwBadRequest(ErrorCodes errorCode, String badRequestReason) {
        // Builds and returns a 400 response object with the error attached. Nothing is thrown
        // here, so the caller must return it.
        PelvemexError eb = PelvemexError.getError(errorCode, badRequestReason);
        com.pelvemex.api.rest.v310.dto.Response tbr = new com.pelvemex.api.rest.v310.dto.Response(Status.BAD_REQUEST);
        tbr.setError(eb);
        return tbr;
    }

    protected String getHeaderActionStr() {
        MultivaluedMap<String, String> headerParams = httpHeaders.getRequestHeaders();
        // Returns the first value of the Action request header, or null when the header is absent.
        final String actionStr = headerParams.getFirst("Action");
        return actionStr;
    }

    /**
     * Default action enum with only an undefined value.
     */
    protected static enum DefaultAction implements ActionEnumType {
        UNDEFINED;

        @Override
        public Enum<?> getUndefinedAction() {
            return UNDEFINED;
        }
    }

    /**
     * Common interface for Action class. Helps implement the convenience
     * Action header parsing.
     */
    public static interface ActionEnumType {

        public Enum<?> getUndefinedAction();
    }

    /**
     * Subclasses override this to return their own action enum. That enum must implement
     * ActionEnumType for getEnum's cast to succeed.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected <E extends Enum> Class<E> getActionEnumClass() {
        return (Class<E>) (Class) DefaultAction.class;
    }

    /**
     * Converts the text with getEnumName and looks it up in the subclass's enum: "undefined" maps
     * to DefaultAction.UNDEFINED. Enum.valueOf throws IllegalArgumentException for an unknown name
     * and NullPointerException for null or empty text.
     */
    @SuppressWarnings("rawtypes")
    public final <E extends Enum> ActionEnumType getEnum(final String paramString) {
        return (ActionEnumType) Enum.valueOf(getActionEnumClass(), getEnumName(paramString));
    }

    public static String getEnumName(final String paramString) {
        String result = null;
        if (paramString != null && !paramString.isEmpty()) {
            // For example, "maintenanceMode" becomes "MAINTENANCE_MODE". Null or empty input
            // returns null.
            result = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, paramString);
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    public static <E extends Enum> E getEnum(final Class<E> enumType, final String paramString) {
        return (E) Enum.valueOf(enumType, getEnumName(paramString));
    }

    public static <E extends Enum<?>> String getParamString(final E e) {
        // Reverse of getEnumName: MAINTENANCE_MODE gives "maintenanceMode".
        return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, e.name());
    }

    protected WebApplicationException notImplementedYet() {
        // Reports an unimplemented request as 404 with REQ_NOT_IMPLEMENTED.
        return createWebAppExceptionFromStatus(Status.NOT_FOUND, ErrorCodes.REQ_NOT_IMPLEMENTED);
    }

    public static WebApplicationException createWebAppExp(int status, ErrorCode er) {
        // The argument array passed on is itself null, not an empty array.
        return createWebAppExceptionFromThrowableWith(null, status, er, (Object[]) null);
    }
}
