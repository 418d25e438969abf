/*
 * Serves the TGC alert endpoints under /v300/tgc/alerts: a paged alert list, the filter scope,
 * bulk property updates, marking all alerts read or archived, and creating a downloadable
 * alert-list URL. Each handler looks up an AlertBroker from responseProvider by the ALERTS entity
 * type code and hands the work to it, so this class mostly turns outcomes into HTTP results. A
 * PelvemexException from the update, mark or download calls is logged and rethrown as a 500 web
 * exception. An UnsupportedApiException is routed to notImplementedYet().
 */
package com.pelvemex.api.rest.v300.resource.ext;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;
import com.pelvemex.api.rest.v300.broker.AlertBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.AlertDownloadableReportFilter;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.TgcExtApplianceAlert;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Alert services.
 */
@Path("/v300/tgc/alerts")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
@TgcOnly
public class TgcAlertResource extends Resource {
    /**
     * Passes the page request parameters from getPageRequestParams() to the broker unchanged. The
     * null return is reached only if notImplementedYet() returns normally.
     */
    @GET
    @TgcOnly
    public Page getAlerts() {
        try {
            // The broker is fetched on every call, not kept in a field. The cast expects the
            // provider to return an AlertBroker for the ALERTS code; any other type ends in a
            // ClassCastException.
            AlertBroker alertBroker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
            return alertBroker.getAlerts(getPageRequestParams());
        } catch (UnsupportedApiException e) {
            notImplementedYet();
            return null;
        }
    }

    /**
     * Only UnsupportedApiException is caught here, so any other failure from the broker leaves
     * this method unchanged.
     */
    @GET
    @TgcOnly
    @Path("/filter")
    public FilterScope getFilterScope() {
        try {
            AlertBroker alertBroker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
            return alertBroker.getFilterScope();
        } catch (UnsupportedApiException e) {
            notImplementedYet();
            return null;
        }
    }

    /**
     * Forwards only the objects with new values and the container's properties set, so the broker
     * receives both which alerts changed and which properties were set.
     */
    @PUT
    @TgcOnly
    public void updateAlerts(Request<TgcExtApplianceAlert> alertsContainer) {
        // A null container and an empty one are both rejected with 400 TE_CONTAINER_EMPTY before
        // any broker lookup. For example, a PUT with an empty list never reaches updateAlerts on
        // the broker.
        if (alertsContainer != null && !alertsContainer.isEmpty()) {
            AlertBroker alertBroker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
            try {
                List<TgcExtApplianceAlert> alerts = alertsContainer.getObjectsWithNewValues();
                alertBroker.updateAlerts(alerts, alertsContainer.getPropertiesSet());
            } catch (PelvemexException e) {
                restApiLogger.error("Error modifying properties of Alerts", e);
                // A PelvemexException is logged and then mapped to 500 ERROR_MODIFYING_PROPERTIES,
                // naming the Alerts type with the default identifier.
                throw createWebAppExceptionFromThrowableWith(e,
                        Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.ERROR_MODIFYING_PROPERTIES, Alerts.class.getSimpleName(), DEFAULT_IDENTIFIER);
            } catch (UnsupportedApiException e) {
                notImplementedYet();
            }
        } else {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, Alerts.class.getSimpleName());
        }
    }

    /**
     * Takes no body and applies to every alert the broker holds. A failure maps to the same 500
     * ERROR_MODIFYING_PROPERTIES response as a property update.
     */
    @PUT
    @TgcOnly
    @Path("/markRead")
    public void markAllRead() {
        try {
            AlertBroker alertBroker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
            alertBroker.markAllRead();
        } catch (PelvemexException e) {
            restApiLogger.error("Error marking all acknowledged", e);
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, Alerts.class.getSimpleName(), DEFAULT_IDENTIFIER);
        } catch (UnsupportedApiException e) {
            notImplementedYet();
        }
    }

    /**
     * Mirrors markAllRead but calls markAllArchived, with its own log message and the same 500
     * mapping.
     */
    @PUT
    @TgcOnly
    @Path("/markArchived")
    public void markAllArchived() {
        try {
            AlertBroker alertBroker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
            alertBroker.markAllArchived();
        } catch (PelvemexException e) {
            restApiLogger.error("Error marking all archived", e);
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, Alerts.class.getSimpleName(), DEFAULT_IDENTIFIER);
        } catch (UnsupportedApiException e) {
            notImplementedYet();
        }
    }

    /**
     * Returns the URL string from the broker for the given report filter. The error code here
     * takes no type or identifier arguments, unlike the modify handlers.
     */
    @POST
    @TgcOnly
    @Path("/alertListDownloadable")
    public String createAlertsListDownloadableUrl(AlertDownloadableReportFilter config) {
        // This lookup sits outside the try block, so the UnsupportedApiException catch below
        // covers only the broker call.
        AlertBroker alertBroker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
        try {
            return alertBroker.createAlertsListDownloadableUrl(config);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the alertList downloadable url", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPORT_ALERTLIST_DOWNLOADABLE_URL_FAILED);
        } catch (UnsupportedApiException e) {
            notImplementedYet();
            return null;
        }
    }

    /**
     * Reports the IID300 API version for this resource.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }
}
