/*
 * Adds a POST form of the admin runCollector operation that reports its outcome inside a returned
 * Response object instead of throwing. It calls the inherited adminOperation with a fixed
 * operation name and maps any failure into that Response.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.resource.internal.AdminResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

@Path("/v310/flex/internal/admin")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexAdminResource extends AdminResource {

    @POST
    @Path("/runCollector/action=modify")
    public Response runCollectorByPost(@Context HttpServletRequest request) {
        Response tbr;
        try {
            // The inner try handles a PelvemexException from adminOperation. The outer catch takes
            // a WebApplicationException thrown by adminOperation or by the error conversion, so
            // neither kind leaves the method.
            try {
                super.adminOperation(request, "runCollectorTrue");
                // An empty Response signals success.
                tbr = new Response();
            }
            catch (PelvemexException e) {
                // The PelvemexException's text is copied into both the cause details and the message
                // of a 500 error.
                PelvemexError pelvemexError = new PelvemexError();
                pelvemexError.setCauseDetails(e.toString());
                pelvemexError.setMessage(e.getMessage());

                WebApplicationException wae = createWebAppExceptionFromPelvemexError(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        pelvemexError);

                tbr = new Response(wae);
            }
        }
        catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

}
