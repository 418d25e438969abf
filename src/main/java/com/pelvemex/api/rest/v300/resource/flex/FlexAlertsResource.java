/*
 * Adds flex-style URIs under /v300/flex/alerts on top of the inherited AlertsResource. Fetches use
 * GET paths ending in action=fetch and modifications use a POST ending in action=modify. The read
 * handlers return the inherited Page directly.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;
import com.pelvemex.api.rest.v300.resource.AlertsResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;

@Path("/v300/flex/alerts")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexAlertsResource extends AlertsResource {
    /**
     * Forwards the path uuid to the inherited getAlertsInbox. Unlike the modify handler, it does
     * not catch errors.
     */
    @GET
    @Path("/{uuid}/inbox/action=fetch")
    public Page getWrappedAlertsInbox(@PathParam("uuid") String uuid) {
        return this.getAlertsInbox(uuid);
    }

    @GET
    @Path("/{uuid}/archived/action=fetch")
    public Page getWrappedAlertsArchived(@PathParam("uuid") String uuid) {
        return this.getAlertsArchived(uuid);
    }

    /**
     * Calls the inherited updateAlerts. Success gives an empty v110 Response. A
     * WebApplicationException is caught and wrapped in a Response, so the error travels in the
     * body and is not rethrown.
     */
    @POST
    @Path("/{uuid}/action=modify")
    public com.pelvemex.api.rest.v110.dto.Response updateAlertsByPostAction(@PathParam("uuid") String uuid, Request<Alerts> alertsContainer) {
        com.pelvemex.api.rest.v110.dto.Response tbr;
        try {
            this.updateAlerts(uuid, alertsContainer);
            tbr = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (WebApplicationException wae) {
            tbr = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return tbr;
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }
}
