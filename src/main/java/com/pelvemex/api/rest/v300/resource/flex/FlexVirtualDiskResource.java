/*
 * Maps the inherited VirtualDiskResource reads onto /v300/flex/virtualDisk action=fetch paths,
 * with JSON only. Each GET handler hands its path parameters unchanged to the matching inherited
 * method and returns that result directly. Nothing is wrapped or caught here, so exceptions from
 * the base class reach the JAX-RS runtime.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.domain.CommonStatFilterScope;
import com.pelvemex.api.rest.v300.resource.VirtualDiskResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/v300/flex/virtualDisk")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexVirtualDiskResource extends VirtualDiskResource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    @GET
    @Path("/filter/action=fetch")
    public CommonStatFilterScope getFlexFilterScope() {
        return getFilterScope();
    }

    @GET
    @Path("/action=fetch")
    public Page getFlexVDisks() {
        return getVDisks();
    }

    /**
     * Both ids come from the path. The historic and realtime endpoints differ only in their path
     * segment and in the inherited method they call.
     */
    @GET
    @Path("/{vmId}/{vdiskId}/statsHistoric/action=fetch")
    public Page getFlexVDisksTrendData(@PathParam("vmId") String vmId, @PathParam("vdiskId") String vdiskId) {
        return getVDisksTrendData(vmId, vdiskId);
    }

    @GET
    @Path("/{vmId}/{vdiskId}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("vmId") String vmId, @PathParam("vdiskId") String vdiskId) {
        return getLatestTrendData(vmId, vdiskId);
    }
}
