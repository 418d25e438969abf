/*
 * Serves the v300 alerts endpoints: two GETs that page through the inbox or archived alerts of a
 * UUID, and a PUT that applies changed alert properties. Every handler gets the AlertBroker from
 * the inherited responseProvider by the ALERTS entity code and delegates to it. The PUT rejects an
 * empty body before the broker lookup and turns broker failures into HTTP 500 errors.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;
import com.pelvemex.api.rest.v300.broker.AlertBroker;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * REST operations related to alerts.
 */
@Path("/v300/alerts")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class AlertsResource extends Resource {

    /**
     * Passed as the identifier argument of the ERROR_MODIFYING_PROPERTIES error built in
     * updateAlerts.
     */
    private static String DEFAULT_IDENTIFIER = "default";

    /**
     * Gets the inbox alerts.
     *
     * @param uuid
     *            The UUID
     */
    @GET
    @Path("/{uuid}/inbox")
    public Page getAlertsInbox(@PathParam("uuid") final String uuid) {
        // The boolean picks the folder: true here for the inbox, false in getAlertsArchived.
        // Paging parameters come from the inherited getPageRequestParams.
        return ((AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this)).getAlerts(uuid, true,
                getPageRequestParams());
    }

    /**
     * Gets the archived alerts.
     *
     * @param uuid
     *            The UUID
     */
    @GET
    @Path("/{uuid}/archived")
    public Page getAlertsArchived(@PathParam("uuid") final String uuid) {
        return ((AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this)).getAlerts(uuid, false,
                getPageRequestParams());
    }

    /**
     * Updates alerts.
     *
     * @param uuid
     *            The UUID
     * @param alertsContainer
     *            Alerts container.
     */
    @PUT
    @VMstoreOnly
    @Path("/{uuid}")
    public void updateAlerts(@PathParam("uuid") final String uuid, final Request<Alerts> alertsContainer) {
        // A missing or empty container fails with 400 TE_CONTAINER_EMPTY before any broker is
        // fetched.
        if (alertsContainer == null || alertsContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY,
                    Alerts.class.getSimpleName());
        }

        final AlertBroker broker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
        try {
            broker.updateAlerts(alertsContainer.getEntity(), alertsContainer.getPropertiesSet());
        }
        catch (final PelvemexException ex) {
            // The failure is logged with its stack trace and then rethrown as a 500
            // ERROR_MODIFYING_PROPERTIES built from the original exception.
            restApiLogger.error("Error modifying properties of " + Alerts.class.getSimpleName(), ex);
            throw createWebAppExceptionFromThrowableWith(ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, Alerts.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Marks this resource as serving API version IID300.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }
}
