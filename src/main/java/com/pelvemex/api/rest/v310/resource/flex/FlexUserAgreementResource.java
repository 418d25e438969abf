/*
 * Exposes fetch and update of the user agreement under /v310/flex/userAgreement, with both routes
 * marked @VMstoreOnly. Each outcome is wrapped in the v110 Response rather than the v310 one used
 * by the sibling resources. A WebApplicationException from the inherited call becomes an error
 * Response, and other exceptions propagate.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v310.dto.UserAgreement;
import com.pelvemex.api.rest.v310.resource.UserAgreementResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

@Path("/v310/flex/userAgreement")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexUserAgreementResource extends UserAgreementResource
{
    @GET
    @VMstoreOnly
    @Path("/action=fetch")
    public Response getWrappedUserAgreement()
    {
        Response result = null;
        try
        {
            UserAgreement ua = getUserAgreement();
            result = new Response(ua);
        }
        catch (WebApplicationException wae)
        {
            result = new Response(wae);
        }

        return result;
    }

    @POST
    @VMstoreOnly
    @Path("/action=create")
    public Response updateWrappedUserAgreement(@Context HttpServletRequest request, UserAgreement userAgreement)
    {
        Response tbr;
        try
        {
            // The route is action=create but it calls updateUserAgreement; the fully qualified
            // class on the next line is the same v110 Response that is imported.
            updateUserAgreement(request, userAgreement);
            tbr = new com.pelvemex.api.rest.v110.dto.Response();
        }
        catch (WebApplicationException wae)
        {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
