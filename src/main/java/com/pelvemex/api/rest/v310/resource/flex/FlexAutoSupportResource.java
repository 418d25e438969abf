package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexString;
import com.pelvemex.api.rest.v310.resource.AutoSupportResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * REST resource for the AutoSupport Web Service.
 *
 */
@Path("/v310/flex/autosupport")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexAutoSupportResource extends AutoSupportResource {

    /**
     * Generates an AutoSupport report.
     * @return Response wrapping the report generation result
     * @throws PelvemexException
     */
    @POST
    @Path("/nightly/action=modify")
    public Response generateFlexAutoSupportReport() throws PelvemexException {
        // Nothing is caught here. A PelvemexException from the base call propagates as declared
        // instead of becoming an error Response as it does in the appliance endpoints.
        Response result = null;
        String response = this.generateAutoSupportReport();
        // The report String is wrapped in a PelvemexString so it is sent as an entity bean rather
        // than a bare string.
        result = new Response(new PelvemexString(response));
        return result;
    }

    /**
     * Generates a support bundle.
     *
     * @return Response wrapping the support bundle generation result
     * @throws PelvemexException
     */
    @POST
    @Path("/support/action=modify")
    public Response generateFlexSupportBundle() throws PelvemexException {
        Response result = null;
        String response = this.generateSupportBundle();
        // Same wrapping as the report call above, and a PelvemexException likewise propagates
        // uncaught.
        result = new Response(new PelvemexString(response));
        return result;
    }

    /**
     * Returns the report info.
     *
     * @return Response wrapped PelvemexString output
     */
    @GET
    @Path("/reportInfo/action=fetch")
    public Response getFlexReportInfo() {
        // Nothing is caught, so any exception from getReportInfo reaches the container.
        PelvemexString reportInfo = this.getReportInfo();
        return new Response(reportInfo);
    }
}
