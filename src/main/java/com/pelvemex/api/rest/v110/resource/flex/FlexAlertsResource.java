/*
 * Adds action-style paths on top of AlertsResource under /v110/flex/alerts, forwarding each to an
 * inherited handler: two GETs return inbox or archived alert pages, and a POST applies alert
 * modifications. The POST catches WebApplicationException and returns it wrapped in a Response
 * instead of letting it propagate.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;
import com.pelvemex.api.rest.v110.resource.AlertsResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;

/**
 * Resource to fetch and modify alerts through action paths
 */
@Path("/v110/flex/alerts")
@Produces({"application/json;qs=1", "application/xml;qs=0.5"})
@Consumes({"application/json;qs=1", "application/xml;qs=0.5"})
public class FlexAlertsResource extends AlertsResource {

    @GET
    @Path("/{uuid}/inbox/action=fetch")
    public Page getWrappedAlertsInbox(@PathParam("uuid") String uuid) {
        return getAlertsInbox(uuid);
    }

    @GET
    @Path("/{uuid}/archived/action=fetch")
    public Page getWrappedAlertsArchived(@PathParam("uuid") String uuid) {
        return getAlertsArchived(uuid);
    }

    @POST
    @Path("/{uuid}/action=modify")
    public Response updateAlertsByPostAction(@PathParam("uuid") String uuid, Request<Alerts> alertsContainer) {
        Response tbr;
        try {
            /* Process alert updates */
            updateAlerts(uuid, alertsContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            // Any WebApplicationException from updateAlerts is carried inside the returned
            // Response rather than thrown; a plain new Response is returned when the update raises
            // none.
            tbr = new Response(wae);
        }
        return tbr;
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
