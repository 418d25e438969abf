/*
 * Offers action-style routes over the inherited alert operations: GET action=fetch returns the
 * page from getAlerts unchanged, and POST action=modify runs updateAlerts.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.domain.Alert;
import com.pelvemex.api.rest.v310.resource.AlertsResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;

@Path("/v310/flex/alert")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexAlertsResource extends AlertsResource {

    @GET
    @Path("/action=fetch")
    public Page getWrappedAlerts() {
        return getAlerts();
    }

    @POST
    @Path("/action=modify")
    public Response updateAlertsByPostAction(Request<Alert> alertsContainer) {

        Response tbr;
        // A WebApplicationException from updateAlerts is wrapped in the returned Response instead
        // of being thrown, and success returns an empty Response.
        try {
            updateAlerts(alertsContainer);
            tbr = new Response();
        }
        catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
