/*
 * Exposes virtual disk listing and per-disk historic and realtime stats as versioned JSON
 * endpoints. Each handler returns the inherited Page unwrapped, so exceptions propagate to the
 * runtime rather than becoming error Responses.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.resource.VirtualDiskResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST API for getting information on VirtualDisk
 * 
 */
@Path("/v110/flex/virtualDisk")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SuppressWarnings("javadoc")
public class FlexVirtualDiskResource extends VirtualDiskResource {

    /**
     * Ties this virtual disk resource to API version IID110.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

    @GET
    @Path("/action=fetch")
    public Page fetchVDisks() {
        return getVDisks();
    }

    @GET
    @Path("/{vmId}/{vdiskId}/statsHistoric/action=fetch")
    public Page getFlexVDisksTrendData(@PathParam("vmId") String vmId, @PathParam("vdiskId") String vdiskId) {
        // A disk is identified by the pair of its VM id and disk id, both taken from the path, in
        // that order.
        return super.getVDisksTrendData(vmId, vdiskId);
    }

    @GET
    @Path("/{vmId}/{vdiskId}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("vmId") String vmId, @PathParam("vdiskId") String vdiskId) {
        // Calls the inherited two-argument getLatestTrendData with the VM id first and the disk id
        // second, as in the historic handler.
        return getLatestTrendData(vmId, vdiskId);
    }

}
