/*
 * Exposes virtual-disk listing, historic and realtime stats, and flash pin and unpin under
 * /v310/flex/virtualDisk, accepting and producing only JSON. The fetch and stats routes return the
 * inherited Page directly with no Response wrapping, so any exception from them propagates. Pin
 * and unpin instead catch a WebApplicationException and report it as an error bean inside a
 * Response that is otherwise empty.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.resource.VirtualDiskResource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;

@Path("/v310/flex/virtualDisk")
@Produces({"application/json"})
@Consumes({ "application/json"})
public class FlexVirtualDiskResource extends VirtualDiskResource
{
    @GET
    @Path("/action=fetch")
    public Page fetchVDisks()
    {
        return getVDisks();
    }

    @GET
    @Path("/{vmId}/{vdiskId}/statsHistoric/action=fetch")
    public Page getFlexVDisksTrendData(@PathParam("vmId") String vmId, @PathParam("vdiskId") String vdiskId)
    {
        return super.getVDisksTrendData(vmId, vdiskId);
    }

    @GET
    @Path("/{vmId}/{vdiskId}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("vmId") String vmId, @PathParam("vdiskId") String vdiskId)
    {
        return getLatestTrendData(vmId, vdiskId);
    }

    @POST
    @Path("/{vmId}/{vdiskId}/action=pin")
    public Response pinInFlashDisk(@PathParam("vmId") String vmId,
                                @PathParam("vdiskId") String vdiskId)
    {
        Response tbr = new Response();

        // The list holds at most one entry, since only one call can fail; it lets the error be
        // sent as an entity collection.
        final List<PelvemexError> errors = new ArrayList<PelvemexError>();
        try
        {
            pinInFlash(vmId, vdiskId);
        }
        catch (final WebApplicationException wae)
        {
            // The vdiskId is passed along with the exception when the error bean is built, and the
            // exception is not rethrown.
            errors.add(getErrorBeanFromException310(wae, vdiskId));
        }
        // On success tbr stays the bare Response created above, so success and failure differ only
        // in whether error entities are attached.
        if (!errors.isEmpty())
        {
            tbr.setEntityCollectionRaw(errors);
        }

        return tbr;
    }

    @POST
    @Path("/{vmId}/{vdiskId}/action=unpin")
    public Response unpinInFlashDisk(@PathParam("vmId") String vmId,
                                     @PathParam("vdiskId") String vdiskId)
    {
        Response tbr = new Response();

        final List<PelvemexError> errors = new ArrayList<PelvemexError>();
        try
        {
            unpinInFlash(vmId, vdiskId);
        }
        catch (final WebApplicationException wae)
        {
            // Handled the same way as pin: the failure is recorded against vdiskId and returned in
            // the body instead of being thrown.
            errors.add(getErrorBeanFromException310(wae, vdiskId));
        }
        if (!errors.isEmpty())
        {
            tbr.setEntityCollectionRaw(errors);
        }

        return tbr;
    }
}
