/*
 * Exposes internal administrative HTTP endpoints under /v310/internal/admin: a free-form server
 * operation, reading, setting and clearing system properties, setting and clearing crash,
 * exception and delay points, thread and heap dumps, garbage collection, and a VMstore connection
 * refresh. Every handler fetches an AdminBroker from the inherited responseProvider using the
 * ADMIN entity type code. It then reads its inputs from the path or from the inherited uriInfo
 * query parameters and makes one broker call. Failures are turned into web application exceptions,
 * mostly 404 for UnsupportedApiException, 400 for ValidationException and 500 with
 * ADMIN_RESOURCE_OPERATION_FAILED otherwise. Apart from the static logger, nothing is kept between
 * requests.
 */
package com.pelvemex.api.rest.v310.resource.internal;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.RestApiModule;
import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.AdminBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.util.Log;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Class that implements REST API for Administrative operations.
 */
@Path("/v310/internal/admin")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
@Undocumented
public class AdminResource extends Resource {
	/**
	 * Used for the info and debug lines in this class, while error lines go through the
	 * restApiLogger inherited from Resource.
	 */
	protected static Logger logger = RestApiModule.getApiLogger();
	
	
	/**
	 * Reports the IID310 API version for this resource, matching the v310 segment of its path.
	 */
	@Override
	public RestApi.Version getVersion() {
		return RestApi.Version.IID310;
	}
	
	/**
	 * Passes the raw {ops} path segment to the broker unchanged. Any exception the broker throws,
	 * checked or not, becomes a 500 that carries the original cause.
	 */
	@PUT
	@Path("/server/{ops}")
	@VMstoreOnly
	@Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
	@Undocumented
	public void adminOperation(
			@Context HttpServletRequest request,
			@PathParam("ops") String ops)
			throws PelvemexException {
		logger.info("Admin Operation started - " + ops);
		// The broker lookup sits before the try, so anything it throws is not mapped by the catch
		// below and propagates as declared.
		final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

		try {
			broker.doAdminOperation(ops);
		} catch (Exception e) {
			// Because the catch is on Exception, broker errors that would be 400 or 404 elsewhere
			// in this class are reported as 500 here.
			throw createWebAppExceptionFromThrowableWith(e,
					Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
		}
		finally {
			// Runs in finally, so the "finished" line is logged even when the operation failed and
			// the exception is propagating.
			logger.info("Admin Operation finished - " + ops);
		}
	}
	
    /**
     * @summary
     * Sets a system property, optionally persisting it.
     * @restmethod PUT
     * @query_param{key, string, required, Name of the property.}
     * @query_param{value, string, required, Value to set.}
     * @query_param{persist, string, optional, boolean, Whether the value is persisted. False by default.}
     */
    @PUT
    @Path("/systemProperty")
    @AuditLog(logMessage = Log.Message.SYSTEM_PROPERTY_SET)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void setSystemProperty(@Context HttpServletRequest request) throws PelvemexException {
        // As in every handler here, the broker is resolved before the try block, so a failure in
        // the lookup is not translated by the catches below.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            // getFirst keeps only the first occurrence of a repeated parameter, and a missing key
            // or value arrives as null and is handed to the broker as is.
            String key = uriInfo.getQueryParameters().getFirst("key");
            String value = uriInfo.getQueryParameters().getFirst("value");
            List<String> persistValues = getQueryParam("persist");
            // An absent persist parameter yields false. Otherwise new Boolean(String) is true only
            // for "true" in any letter case. For example, ?persist=TRUE gives true, while
            // ?persist=1 or ?persist=yes give false without any error.
            Boolean persist = CollectionUtils.isEmpty(persistValues) ? new Boolean(false) : new Boolean(persistValues.get(0));
            // Logs the key, the value and the persist flag at info level before the broker is
            // called.
            logger.info("key: " + key + ", value: " + value + ", persist: " + persist);
            broker.setSystemProperty(key, value, persist);
        }
        catch (ValidationException e) {
        	restApiLogger.error("Invalid input request");
            // Passes "systemProperty" as the first message argument, so the error names the
            // endpoint, followed by the validation message.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, 
            		"systemProperty", Util.getMessage(e));
        }
        catch (UnsupportedApiException e) {
            // An unsupported broker call is reported as 404 with the simple class name
            // AdminResource as the message argument.
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            // Any other failure becomes a 500 that wraps the original throwable together with its
            // message.
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary
     * Gets the value of a system property.
     * @restmethod GET
     * @query_param{key, string, required, Name of the property.}
     * @return string Current value of the property.
     */
    @GET
    @Path("/systemProperty")
    @Produces("text/plain")
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public String getSystemProperty(@Context HttpServletRequest request) throws PelvemexException {
        // Responds as text/plain, so the property value is returned as the raw body with no JSON
        // wrapping.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            // A missing key reaches the broker as null.
            String key = uriInfo.getQueryParameters().getFirst("key");
            logger.info("key: " + key + " starts.");
            // There is no ValidationException catch in this method, so a validation failure raised
            // by the broker falls into the Exception catch and is reported as 500 rather than 400.
            return broker.getSystemProperty(key);
        } 
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary Clears a system property, optionally also its persisted value.
     * @restmethod DELETE
     * @query_param{key, string, required, Name of the property.}
     * @query_param{persist, flag, optional, boolean, Whether the persisted value is cleared too. False by default.}
     */
    @DELETE
    @Path("/systemProperty")
    @AuditLog(logMessage = Log.Message.SYSTEM_PROPERTY_CLEAR)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void clearSystemProperty(@Context HttpServletRequest request) throws PelvemexException {
        // Mirrors setSystemProperty, but no value is read; the persist flag decides whether the
        // stored value is cleared as well.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            String key = uriInfo.getQueryParameters().getFirst("key");
            List<String> persistValues = getQueryParam("persist");
            // Uses the same parsing as the set operation: a missing parameter means false, and
            // only a case-insensitive "true" means true.
            Boolean persist = CollectionUtils.isEmpty(persistValues) ? new Boolean(false) : new Boolean(persistValues.get(0));
            logger.info("key: " + key + ", persist: " + persist);
            broker.clearSystemProperty(key, persist);
        }
        catch (ValidationException e) {
        	restApiLogger.error("Invalid input request");
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, 
            		"systemProperty", Util.getMessage(e));
        }
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
	}

	/**
     * @summary
     * Sets a crash point in the REST API service process.
     * @restmethod PUT
     * @query_param{crashPointName, string, optional, crash point name to set.}
     */
    @PUT
    @Path("/crashPoint")
    @AuditLog(logMessage = Log.Message.CRASH_POINT_SET)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void setCrashPoint(@Context HttpServletRequest request) throws PelvemexException {
        // The crash point name is optional; when it is absent, null is passed to the broker and
        // whatever the broker does with it decides the outcome.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);
        
        try {
            String crashPointName = uriInfo.getQueryParameters().getFirst("crashPointName");
            // An UnsupportedApiException from this call maps to 404, and every other exception
            // maps to 500.
            broker.setCrashPoint(crashPointName);
        }
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary
     * Clears a crash point in the REST API service process.
     * @restmethod DELETE
     * @query_param{crashPointName, string, required, crash point name to clear.}
     */
    @DELETE
    @Path("/crashPoint")
    @AuditLog(logMessage = Log.Message.CRASH_POINT_CLEAR)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void clearCrashPoint(@Context HttpServletRequest request) throws PelvemexException {
        // Clears one named crash point; clearAllCrashPoints below removes them all in a single
        // call.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);
        
        try {
            String crashPointName = uriInfo.getQueryParameters().getFirst("crashPointName");
            // A missing crashPointName is passed as null to the broker.
            broker.clearCrashPoint(crashPointName);
        }
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }
    
    /**
     * @summary clear all crash points in the REST API service.
     * @restmethod DELETE
     */
    @DELETE
    @Path("/crashPoints")
    @AuditLog(logMessage = Log.Message.CRASH_POINT_CLEAR_ALL)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void clearAllCrashPoints(@Context HttpServletRequest request) throws PelvemexException {
        // Takes no parameters and makes a single broker call.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);
        
        try {
            broker.clearAllCrashPoints();
        }
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary Sets the exception to be thrown at a specified location within REST API service.
     * @restmethod PUT
     * @query_param{name, string, required, Location name where exception is set.}
     * @query_param{exceptionName, string, optional, Exception name to set.}
     */
    @PUT
    @Path("/exceptionPoint")
    @AuditLog(logMessage = Log.Message.EXCEPTION_POINT_SET)
    @Errors(codes={ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED})
    @Undocumented
    public void setExceptionPoint(@Context HttpServletRequest request) throws PelvemexException {
        // Unlike the crash and delay endpoints, this one has only the Exception catch, so an
        // UnsupportedApiException here becomes 500 instead of 404.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            // The location comes from "name" and the exception type from "exceptionName"; either
            // one is null when it is absent.
            String excPointName = uriInfo.getQueryParameters().getFirst("name");
            String excName = uriInfo.getQueryParameters().getFirst("exceptionName");
            broker.setExceptionPoint(excPointName, excName);
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary Clears the exception point in the REST API service.
     * @restmethod DELETE
     * @query_param{name, string, required, Location name where exception is set.}
     */
    @DELETE
    @Path("/exceptionPoint")
    @AuditLog(logMessage = Log.Message.EXCEPTION_POINT_CLEAR)
    @Errors(codes={ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED})
    @Undocumented
    public void clearExceptionPoint(@Context HttpServletRequest request) throws PelvemexException {
        // Has only the general catch, so every broker failure, including an unsupported call, is
        // reported as 500.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            String excPointName = uriInfo.getQueryParameters().getFirst("name");
            broker.clearExceptionPoint(excPointName);
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary Sets a delay at a specified location of the REST API service process.
     * @restmethod PUT
     * @query_param{delayPointName, string, required, Location name where delay is set.}
     * @query_param{delayPointTimeMs, string, optional, Delay time in milliseconds. Ignored if not a number.}
     */
    @PUT
    @Path("/delayPoint")
    @AuditLog(logMessage = Log.Message.DELAY_POINT_SET)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void setDelayPoint(@Context HttpServletRequest request) throws PelvemexException {
        // A missing or unparseable delay time does not stop the call; the broker still receives
        // the point name with a null time.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            String delayPointName = uriInfo.getQueryParameters().getFirst("delayPointName");
            String delayPointTimeMsString = uriInfo.getQueryParameters().getFirst("delayPointTimeMs");
            
            // Stays null when the time parameter is missing or blank, or when it fails to parse.
            Integer delayPointTimeMs = null;
            // isNotBlank skips parsing for null, empty or whitespace-only input, so for those
            // cases no NumberFormatException is logged.
            if (StringUtils.isNotBlank(delayPointTimeMsString))
            {
                try
                {
                    // Only plain decimal integers within int range parse. For example, "250" gives
                    // 250 and "-5" gives -5 and is passed on as is. "1.5", "abc" and "3000000000"
                    // throw and leave the time null.
                    delayPointTimeMs = Integer.parseInt(delayPointTimeMsString);
                }
                catch (NumberFormatException e)
                {
                    // The parse failure is only logged at debug level and is not reported to the
                    // caller, so the request still succeeds.
                    logger.debug("failed to parse: " + delayPointTimeMsString);
                }
            }
            // Passes a boxed Integer, so the broker can tell a missing time (null) apart from an
            // explicit 0.
            broker.setDelayPoint(delayPointName, delayPointTimeMs);
        }
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary Clears the delay point set at the specific location in the REST API service process.
     * @restmethod DELETE
     * @query_param{delayPointName, string, required, Location name where delay is set.}
     */
    @DELETE
    @Path("/delayPoint")
    @AuditLog(logMessage = Log.Message.DELAY_POINT_CLEAR)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void clearDelayPoint(@Context HttpServletRequest request) throws PelvemexException {
        // Clears a single named delay point; a missing name is passed as null.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            String delayPointName = uriInfo.getQueryParameters().getFirst("delayPointName");
            broker.clearDelayPoint(delayPointName);
        }
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    /**
     * @summary clears all the delay points set at the different locations of the REST API service.
     * @restmethod DELETE
     */
    @DELETE
    @Path("/delayPoints")
    @AuditLog(logMessage = Log.Message.DELAY_POINT_CLEAR_ALL)
    @Errors(codes={ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public void clearAllDelayPoints(@Context HttpServletRequest request) throws PelvemexException {
        // Removes every delay point in one broker call, with no parameters.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);

        try {
            broker.clearAllDelayPoints();
        }
        catch (UnsupportedApiException e) {
            throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, AdminResource.class.getSimpleName());
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

	
    /**
     * @summary Returns the thread dump of the REST API service JVM.
     * @restmethod GET
     * @return string JSON object with the thread dump under "value".
     */
    @GET
    @Path("/threadDump")
    @RequiresRole(roles = { RestApiRoleTypes.ADMIN, RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Undocumented
    public String getThreadDump(@Context HttpServletRequest request)
    {
        // These diagnostic endpoints declare roles through RequiresRole instead of Errors, and
        // they declare no checked exceptions.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);
        try
        {
            // A new JSONObject is built for each call, so the response holds only the key "value".
            JSONObject obj = new JSONObject();
            // On a fresh object, append stores the broker result inside a one-element JSON array,
            // so the body has the form {"value":[...]} and not a bare string value.
            obj.append("value", broker.getThreadDump());
            return obj.toString();
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    
    /**
     * @summary
     * Returns the heap dump of the REST API service JVM.
     * @restmethod GET
     * @return string JSON object with the heap dump under "value".
     */
    @GET
    @Path("/heapDump")
    @RequiresRole(roles = { RestApiRoleTypes.ADMIN, RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Undocumented
    public String getHeapDump(@Context HttpServletRequest request)
    {
        // Same shape as the thread dump endpoint: one broker call whose result is placed under
        // "value".
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);
        try
        {
            JSONObject obj = new JSONObject();
            // append wraps the heap dump result in a single-element array under "value".
            obj.append("value", broker.getHeapDump());
            return obj.toString();
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    
    /**
     * @summary Invoke Java Garbage collection on REST API service JVM.
     * @restmethod GET
     * @return string JSON object with the garbage collection result under "value".
     */
    @GET
    @Path("/gc")
    @RequiresRole(roles = { RestApiRoleTypes.ADMIN, RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Undocumented
    public String runGarbageCollection(@Context HttpServletRequest request)
    {
        // Runs on GET even though it triggers work on the server; the broker's return value is
        // reported back to the caller.
        final AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);
        try
        {
            JSONObject obj = new JSONObject();
            // The garbage collection result is wrapped in a one-element array under "value", in
            // the same way as the dump endpoints.
            obj.append("value", broker.runGarbageCollection());
            return obj.toString();
        }
        catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ADMIN_RESOURCE_OPERATION_FAILED, Util.getMessage(e));
        }
    }
    
    /**
     * @summary
     * Refresh the VMstore RESTAPI connection
     * @restmethod POST
     * @restparam{uuid, string, required, VMstore uuid}
     */
    @POST
    @Path("/vmstore/{uuid}/refresh")
    @TgcOnly
    @Undocumented
    public void refreshVmstore(@PathParam("uuid") String vmstoreUuid)
            throws UnsupportedApiException {
        // Restricted by TgcOnly and given the VMstore uuid from the path. Its catches cover only
        // PelvemexException types, so unchecked exceptions are not mapped here.
        AdminBroker broker = (AdminBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ADMIN.value(), this);
        
        try {
            // The uuid is passed unchanged, so an unknown uuid is left for the broker to report.
            broker.refreshVmstore(vmstoreUuid);
        }
        catch (ResourceNotFoundException e) {
            // This catch comes first so that a missing resource is reported with its own resource
            // name and id instead of the generic refresh failure. The null status leaves the
            // choice of status code to createWebAppExceptionFromErrorCode.
            throw createWebAppExceptionFromErrorCode(null, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e) {
            // Any other PelvemexException becomes a 500 with REFRESH_VMSTORE_FAILED and the
            // exception's message.
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.REFRESH_VMSTORE_FAILED, Util.getMessage(e));
        }
    }
}
