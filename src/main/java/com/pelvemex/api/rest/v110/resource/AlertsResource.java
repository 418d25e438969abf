/*
 * Serves alert lists and alert updates for one uuid. The two GET endpoints make the same broker
 * call and differ only in the boolean they pass: true for the inbox and false for the archive.
 * Both use the request's paging parameters. The PUT endpoint rejects a null or empty request
 * container with a 400 before it fetches the broker. It then hands on the entity and its set
 * properties, and a broker failure is logged and becomes a 500.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.AlertBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Both JSON and XML are accepted and produced; the quality factors of 1 and 0.5 make JSON win when
 * a client accepts either.
 */
@Path("/v110/alerts")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class AlertsResource extends Resource
{
    /**
     * This fixed identifier, not the path uuid, is the value named in the error message of a
     * failed update.
     */
    private static String DEFAULT_IDENTIFIER = "default";

    @GET
    @Path("/{uuid}/inbox")
    public Page getAlertsInbox(@PathParam("uuid")String uuid)
    {
        // The broker is looked up by the ALERTS type code and cast; the true flag selects the
        // inbox rather than the archive.
        return ((AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this)).getAlerts(uuid, true, getPageRequestParams());
    }

    @GET
    @Path("/{uuid}/archived")
    public Page getAlertsArchived(@PathParam("uuid")String uuid)
    {
        return ((AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this)).getAlerts(uuid, false, getPageRequestParams());
    }

    @PUT
    @Path("/{uuid}")
    public void updateAlerts(@PathParam("uuid") String uuid, Request<Alerts> alertsContainer)
    {
        // The check runs before any broker lookup, so an absent body or empty container never
        // reaches the broker.
        if (alertsContainer == null || alertsContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, Alerts.class.getSimpleName());
        }
        AlertBroker broker = (AlertBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
        try {
            broker.updateAlerts(alertsContainer.getEntity(), alertsContainer.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying properties of Alerts", e);
            // The cause is attached, and the message arguments are the Alerts type name and the
            // default identifier.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                       ErrorCodes.ERROR_MODIFYING_PROPERTIES, Alerts.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }


    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
