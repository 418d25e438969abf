/*
 * JAX-RS resource under /v300/virtualDisk that serves paged virtual-disk statistics: the filter
 * scope, the disk list, and historic and realtime trend data for one disk of one VM. Every handler
 * goes through getBroker and passes along paging parameters read by inherited helpers.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi.Version;
import com.pelvemex.api.rest.v110.dto.ManagedEntity.EntityTypeCode;
import com.pelvemex.api.rest.v300.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.domain.CommonStatFilterScope;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/v300/virtualDisk")
@Produces({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5"})
public class VirtualDiskResource extends Resource {
    // Unlike the user resources, this looks up the broker through a factory chosen by
    // getVersion(), so the IID300 version decides which broker is used.
    protected VirtualDiskBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        VirtualDiskBroker broker = (VirtualDiskBroker) brokerFactory.getBroker(EntityTypeCode.VIRTUAL_DISK.value(), this);
        // A missing broker is logged and then reported through notImplementedYet().
        if (broker == null) {
            restApiLogger.error("VirtualDiskBroker is null.");
            notImplementedYet();
        }
        return broker;
    }

    @GET
    @VMstoreOnly
    @Path("/filter")
    public CommonStatFilterScope getFilterScope() {
        return getBroker().getFilterScope(getPageRequestParams());
    }

    @GET
    @VMstoreOnly
    public Page getVDisks() {
        return getBroker().getVDisks(getPageRequestParams());
    }

    @GET
    @VMstoreOnly
    @Path("/{vmId}/{vdiskId}/statsHistoric")
    public Page getVDisksTrendData(
            @PathParam("vmId") String vmId,
            @PathParam("vdiskId") String vdiskId) {
        // vmId and vdiskId are passed as the raw path strings.
        return getBroker().getTrendData(vmId, vdiskId, getPageRequestParams());
    }

    @GET
    @VMstoreOnly
    @Path("/{vmId}/{vdiskId}/statsRealtime")
    public Page getLatestTrendData(
            @PathParam("vmId") String vmId,
            @PathParam("vdiskId") String vdiskId) {
        // Realtime data uses the perf-slice paging parameters instead of getPageRequestParams,
        // which the historic endpoint uses.
        return getBroker().getLatestTrendData(vmId, vdiskId, getPageRequestParamsForPerfSlices());
    }

    @Override
    public Version getVersion() {
        return Version.IID300;
    }
}
