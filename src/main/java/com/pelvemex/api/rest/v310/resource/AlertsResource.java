/*
 * Exposes alert and notification policy operations under /v310/alert as JAX-RS endpoints, each of
 * which obtains an AlertBroker through getBroker and hands the work to it. Endpoints driven by
 * query parameters first parse them into a filter spec, where malformed paging becomes a 400, and
 * then pass that spec to the broker. Broker exceptions are turned into web application exceptions
 * carrying an ErrorCodes value. Validation failures are kept apart from other failures by catching
 * the narrower exception type first. getBroker either returns a broker or throws the result of
 * notImplementedYet, so no endpoint ever works with a null broker.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.AlertBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.AlertFilterSpec;
import com.pelvemex.api.rest.v310.dto.FilterScope;
import com.pelvemex.api.rest.v310.dto.NotificationPolicyFilterSpec;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Alert;
import com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.AlertDownloadableReportFilter;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

import org.apache.commons.lang.StringUtils;

/**
 * REST API for alerts.
 */
@Path("/v310/alert")
@Produces({"application/json;qs=1, application/xml;qs=0.5"})
@Consumes({"application/json;qs=1, application/xml;qs=0.5"})
public class AlertsResource extends Resource {

    /**
     * Looks up the alert broker for this API version.
     *
     * @return the alert broker.
     */
    protected AlertBroker getBroker()
    {
        // getVersion below returns IID310, so the factory resolved here is always the v310 one for
        // this class.
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        // The resource passes itself along with the ALERTS entity code. A broker of the wrong type
        // would fail here with a ClassCastException rather than at the null check below.
        AlertBroker broker = (AlertBroker)brokerFactory.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
        // A missing broker is logged and reported through notImplementedYet instead of being
        // returned, so callers of getBroker never receive null.
        if (broker == null) {
            restApiLogger.error("AlertBroker is null.");
            throw notImplementedYet();
        }

        return broker;
    }

    // Builds the alert filter from the request's query parameters. Malformed paging parameters are
    // the caller's fault, so they become a 400 carrying the PelvemexError from the exception.
    protected AlertFilterSpec getAlertPageRequestParams()
    {
        // A fresh spec is built for each request. parseParams fills it from uriInfo, which holds
        // the query string of the current call.
        AlertFilterSpec params = new AlertFilterSpec();
        try {
            params.parseParams(uriInfo);
        } catch (Page.PaginationException e) {
            restApiLogger.error("Alert Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }

        return params;
    }

    /**
     * Retrieves a list of all Alerts.
     *
     * @return Alert list.
     */
    @GET
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.AlertFilterSpec")
    @Errors(codes = { ErrorCodes.GET_NOTIFICATIONS_FAILED })
    @SuppressWarnings("unchecked")
    public Page getAlerts()
    {
        // getAlertPageRequestParams already turns its own PaginationException into a 400. The 500
        // below therefore only applies to a PaginationException thrown by the broker's getAlerts.
        try {
            return getBroker().getAlerts(getAlertPageRequestParams());
        } catch (Page.PaginationException e) {
            throw createWebAppExceptionFromPelvemexError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.pelvemexError);
        }
    }

    /**
     * Updates Alerts.
     *
     * @param alertsContainer Container of Alerts objects with fields to be updated.
     */
    @PUT
    @SuppressWarnings("unchecked")
    public void updateAlerts(Request<Alert> alertsContainer)
    {
        // Null and empty containers are both rejected with 400 TE_CONTAINER_EMPTY before getBroker
        // is called, so an empty update never reaches the broker.
        if (alertsContainer == null || alertsContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, Alert.class.getSimpleName());
        }

        try {
            // The container supplies two things in one call: the objects carrying new values, and
            // the set of properties that were set on them.
            getBroker().updateAlerts(alertsContainer.getObjectsWithNewValues(), alertsContainer.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying properties of Alerts", e);
            // The error names the Alert type with DEFAULT_IDENTIFIER rather than a single alert,
            // since one call can cover every alert in the container.
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    Alert.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Creates and stores an external alert.
     */
    @POST
    @AuditLog(logMessage = Log.Message.EXTERNAL_ALERT_CREATED)
    @Errors(codes={ErrorCodes.INVALID_DATA})
    @TgcOnly
    @Undocumented
    public String createAlert(Alert alert) {
    	// A missing body is rejected with 400 INVALID_DATA before the broker is looked up.
    	if (alert == null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_DATA, Alert.class.getSimpleName());
    	}
    	
    	// Catch order sets the error code. Validation and argument errors map to INVALID_DATA, and
    	// a missing referenced resource maps to RESOURCE_NOT_FOUND. The general PelvemexException
    	// handler only sees what is left, which becomes a 500.
    	try {
    		return getBroker().createAlert(alert);
    	} catch (ValidationException | IllegalArgumentException e) {
    		// The same text from Util.getMessage is both logged and placed in the error, so the
    		// client sees the message that the log records.
    		String emsg = Util.getMessage(e);
        	restApiLogger.error("Error creating alert: " + emsg);
        	throw createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_DATA, emsg);
    	} catch (ResourceNotFoundException e) {
    		// The resource type and ID carried by the exception fill the RESOURCE_NOT_FOUND
    		// message, telling the client which referenced item was absent. This case is not
    		// logged.
    		throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    	} catch (PelvemexException e) {
            restApiLogger.error("Error creating an Alert", e);
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.REST_API_INTERNAL_SERVER_ERROR,
                    Alert.class.getSimpleName());
        }
    }

    /**
     * Retrieves the filter scope
     */
    @GET
    @Path("/filter")
    @TgcOnly
    public FilterScope getFilterScope()
    {
        // A broker that throws UnsupportedApiException is reported the same way as a missing
        // broker, through notImplementedYet.
        try {
            return getBroker().getFilterScope();
        } catch (UnsupportedApiException e) {
            throw notImplementedYet();
        }
    }

    /**
     * Mark all pending alerts read by updating the ack
     *
     */
    @PUT
    @Path("/markRead")
    public void markAllRead()
    {
        // Broker failures become a 500 ERROR_MODIFYING_PROPERTIES for the Alert type with
        // DEFAULT_IDENTIFIER. An unsupported operation yields notImplementedYet instead.
        try {
            getBroker().markAllRead();
        } catch (PelvemexException e) {
            restApiLogger.error("Error marking all acknowledged", e);
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    Alert.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        } catch (UnsupportedApiException e) {
            throw notImplementedYet();
        }
    }

    /**
     * Archive all pending alerts
     *
     */
    @PUT
    @Path("/markArchived")
    public void markAllArchived()
    {
        // Uses the same error mapping as markAllRead: a 500 ERROR_MODIFYING_PROPERTIES for broker
        // failures, and notImplementedYet for an unsupported operation.
        try {
            getBroker().markAllArchived();
        } catch (PelvemexException e) {
            restApiLogger.error("Error marking all archived", e);
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    Alert.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        } catch (UnsupportedApiException e) {
            throw notImplementedYet();
        }
    }

    // Asks the broker to build a download URL for an alert list report matching config, and
    // returns it as text/plain. Failures go through the ContentTypeJson variant of the error
    // builder, which takes no entity name or identifier, unlike the other endpoints here.
    @POST
    @Path("/alertListDownloadable")
    @Produces({"text/plain"})
    @TgcOnly
    public String createAlertsListDownloadableUrl(AlertDownloadableReportFilter config) {
        try {
            return getBroker().createAlertsListDownloadableUrl(config);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the alertList downloadable url", e);
            throw createWebAppExceptionFromThrowableWithContentTypeJson(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPORT_ALERTLIST_DOWNLOADABLE_URL_FAILED);
        } catch (UnsupportedApiException e) {
            throw notImplementedYet();
        }
    }

    /**
     * Creates a notification policy
     */

    @POST
    @Path("/notificationPolicy")
    @Errors(codes = {ErrorCodes.CREATE_NOTIFICATION_POLICY_VALIDATION_FAILED, ErrorCodes.CREATE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION})
    @AuditLog(logMessage = Log.Message.CREATE_NOTIFICATION_POLICY)
    public NotificationPolicy createNotificationPolicy(
           @Context HttpServletRequest request,
           NotificationPolicy notificationPolicy)
    {
           // getBroker runs before the try. A missing broker therefore escapes the catch-all below
           // and keeps its not-implemented response instead of becoming
           // CREATE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION.
           NotificationPolicy createdPolicy = null;
           AlertBroker broker = getBroker();
           try {
                  // ValidationException must stay ahead of the catch-all so that it keeps its own
                  // validation error code. Every other exception, runtime ones included, maps to
                  // the PELVEMEX_EXCEPTION code.
                  createdPolicy = broker.createPolicy(notificationPolicy);
           } catch (ValidationException e) {
               // The name is read null-safely because the body may be absent. A null body is
               // passed on to createPolicy rather than rejected here.
               restApiLogger.error("Error creating notification policy " + (notificationPolicy == null ? null : notificationPolicy.getName()));
                  throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_NOTIFICATION_POLICY_VALIDATION_FAILED,
                                                                                                  Util.getMessage(e));
           } catch (Exception e) {
                  restApiLogger.error("Error creating notification policy " + (notificationPolicy == null ? null : notificationPolicy.getName()));
                  throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION,
                                                                                                  Util.getMessage(e));
           }
           // This line is only reached when createPolicy returned normally, so the value is
           // whatever the broker produced.
           return createdPolicy;
    }

    /**
     * Updates a given notification policy
     */
    @PUT
    @Path("/notificationPolicy/{uuid}")
    @Errors(codes = {ErrorCodes.UPDATE_NOTIFICATION_POLICY_VALIDATION_FAILED, ErrorCodes.UPDATE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION})
    @AuditLog(logMessage = Log.Message.UPDATE_NOTIFICATION_POLICY)
    public NotificationPolicy updateNotificationPolicy(
           @Context HttpServletRequest request,
           @PathParam("uuid") UUID policyId,
           NotificationPolicy notificationPolicy)
    {
           NotificationPolicy updatedPolicy = null;
           AlertBroker broker = getBroker();
           // The update proceeds only when the body carries a UUID equal to the path UUID,
           // compared as strings. A missing body, a missing UUID or a mismatch all fall to the
           // else branch with UPDATE_NOTIFICATION_POLICY_VALIDATION_FAILED. For example, a body
           // UUID that differs from the path by one digit is rejected without calling
           // updatePolicy.
           if (notificationPolicy != null && notificationPolicy.getUuid() != null && notificationPolicy.getUuid().toString().equals(policyId.toString())) {
                  try {
                         updatedPolicy = broker.updatePolicy(notificationPolicy);
                  } catch (ValidationException e) {
                      // The condition above guarantees notificationPolicy is non-null in both
                      // handlers, so getName needs no guard here.
                      restApiLogger.error("Error updating notification policy " + notificationPolicy.getName());
                         throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_NOTIFICATION_POLICY_VALIDATION_FAILED,
                                                                                                          Util.getMessage(e));
                  } catch (Exception e) {
                      restApiLogger.error("Error updating notification policy " + notificationPolicy.getName());
                         throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION,
                                                                                                          Util.getMessage(e));
                  }
           } else {
               // The log records both UUIDs, with null when the body is missing, while the client
               // only receives the generic mismatch text.
               restApiLogger.error("Notification policy uuid = " + (notificationPolicy == null ? null : notificationPolicy.getUuid()) + "does not match uuid in path parameter = " + policyId);
                  throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_NOTIFICATION_POLICY_VALIDATION_FAILED,
                                  "Notification policy uuid does not match uuid in the API path parameter ");
           }
           return updatedPolicy;
    }

    /**
     * Deletes a notification policy with given id
     */
    @DELETE
    @Path("/notificationPolicy/{uuid}")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.DELETE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION})
    @AuditLog(logMessage = Log.Message.DELETE_NOTIFICATION_POLICY)
    public void deleteNotificationPolicy(
           @Context HttpServletRequest request,
           @PathParam("uuid") UUID policyId)
    {
           AlertBroker broker = getBroker();
           int numRows;
           try {
                  // deletePolicy reports how many rows it removed. Any exception from it, runtime
                  // ones included, becomes DELETE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION.
                  numRows = broker.deletePolicy(policyId);
           } catch (Exception e) {
               restApiLogger.error("Error deleting notification policy " + policyId);
                  throw createWebAppExceptionFromErrorCode(ErrorCodes.DELETE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION, Util.getMessage(e));
           }
           // A count of zero means no policy had this UUID, and it is answered as
           // RESOURCE_NOT_FOUND rather than as a silent success. A count of 1 or more returns
           // normally with no body. The check sits outside the try so the catch-all does not
           // rewrap it.
           if (numRows == 0) {
               restApiLogger.error("Error deleting notification policy " + policyId + ", failed to find notification policy.");
                  throw createWebAppExceptionFromErrorCode(ErrorCodes.RESOURCE_NOT_FOUND, "Notification policy not found for given ID " + policyId);
           }
    }

    /**
     * Gets the notification policy with the given ID
     */
    @GET
    @Path("/notificationPolicy/{uuid}")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.GET_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION})
    public NotificationPolicy getNotificationPolicy(
           @Context HttpServletRequest request,
           @PathParam("uuid") UUID policyId)
    {
           AlertBroker broker = getBroker();
           NotificationPolicy policy = null;

           try {
                  // ValidationException maps to GET_NOTIFICATION_POLICY_VALIDATION_FAILED, and
                  // every other exception maps to GET_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION.
                  policy = broker.getPolicy(policyId);
           } catch (ValidationException e) {
               restApiLogger.error("Error getting notification policy with ID =  " + policyId);
                  throw createWebAppExceptionFromErrorCode(ErrorCodes.GET_NOTIFICATION_POLICY_VALIDATION_FAILED, Util.getMessage(e));
           } catch (Exception e) {
               restApiLogger.error("Error getting notification policy with ID =  " + policyId);
                  throw createWebAppExceptionFromErrorCode(ErrorCodes.GET_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION, Util.getMessage(e));
           }

           // An unknown UUID is signalled by a null result from getPolicy, not by an exception.
           // The check comes after the try so that this not-found error is not caught and remapped
           // by the catch-all above.
           if (policy == null) {
               restApiLogger.error("Cannot find notification policy with ID = " + policyId);
              throw createWebAppExceptionFromErrorCode(ErrorCodes.RESOURCE_NOT_FOUND, "Notification policy not found for given ID " + policyId);
           }

           return policy;
    }

    /**
     * Gets all the notification policies, or the one for the alert ID given as query parameter
     */
    @GET
    @Path("/notificationPolicy")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.NotificationPolicyFilterSpec")
    @Errors(codes = {ErrorCodes.GET_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION, ErrorCodes.GET_NOTIFICATION_POLICY_VALIDATION_FAILED})
    public List<NotificationPolicy> getNotificationPolicies()
    {
           AlertBroker broker = getBroker();
           // Parameters are parsed before the try, so a paging error keeps its 400 instead of
           // being caught by the catch-all below.
           NotificationPolicyFilterSpec params = getNotificationPolicyRequestParams();
           // The list starts empty, so an alert-ID lookup that finds nothing returns an empty list
           // rather than null.
           List<NotificationPolicy> result = new ArrayList<NotificationPolicy>();
           try {
                  // A non-blank alertId switches to the single-policy lookup. A missing, empty or
                  // whitespace-only value falls back to listing every policy. For example, alertId
                  // set to a single space lists all policies, while a real ID returns at most one.
                  if (params != null && StringUtils.isNotBlank(params.getAlertId())) {
                         String alertPolicyId = params.getAlertId();
                         restApiLogger.debug("Get notification policy for alert policy ID = "
                                                                         + alertPolicyId);
                         NotificationPolicy policy = broker
                                                        .getPolicyForAlertId(alertPolicyId);
                        if (policy != null) {
                            result.add(policy);
                        }
                  } else {
                         // The broker's list replaces the empty one, so whatever getPolicies
                         // returns is sent to the client as is.
                         result = broker.getPolicies();
                  }
           } catch (ValidationException e) {
                  restApiLogger.error("Error getting notification policy for alert policy ID = "
                                                + params.getAlertId());
                           throw createWebAppExceptionFromErrorCode(
                                                       ErrorCodes.GET_NOTIFICATION_POLICY_VALIDATION_FAILED,
                                                       Util.getMessage(e));
           } catch (Exception e) {
               // This handler covers failures from both branches, runtime exceptions included, and
               // logs the stack trace, unlike the validation handler above.
               restApiLogger.error("Error getting all notification policies", e);
                 throw createWebAppExceptionFromErrorCode(
                             ErrorCodes.GET_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION,
                             Util.getMessage(e));
           }

           return result;
    }

    // Same parsing rule as getAlertPageRequestParams: bad paging parameters become a 400 with the
    // parsed PelvemexError.
    protected NotificationPolicyFilterSpec getNotificationPolicyRequestParams()
    {
           NotificationPolicyFilterSpec params = new NotificationPolicyFilterSpec();
           try {
                  params.parseParams(uriInfo);
           } catch (Page.PaginationException e) {
               restApiLogger.error("Notification policy pagination request error: ", e);
                  throw createWebAppExceptionFromPelvemexError(
                                Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
           }
           return params;
    }

    @Override
    public RestApi.Version getVersion()
    {
        // This value drives the factory lookup in getBroker, tying every endpoint in this class to
        // version IID310.
        return RestApi.Version.IID310;
    }
}
