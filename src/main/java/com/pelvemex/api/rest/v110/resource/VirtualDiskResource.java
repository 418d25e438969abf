/*
 * Serves read-only virtual disk data under /v110/virtualDisk: a paged disk list, plus historic and
 * realtime statistics for one disk addressed by both a VM uuid and a disk uuid path segment. Each
 * handler resolves the VIRTUAL_DISK broker through responseProvider, casts it to VirtualDiskBroker
 * and delegates, catching nothing itself.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("/v110/virtualDisk")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class VirtualDiskResource extends Resource {
	@Override
	public RestApi.Version getVersion() {
		return RestApi.Version.IID110;
	}

	@GET
	public Page getVDisks() {
		return ((VirtualDiskBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_DISK.value(), this)).getVDisks(getPageRequestParams());
	}

	@GET
    @Path("/{vmId}/{vdiskId}/statsHistoric")
    public Page getVDisksTrendData(@PathParam("vmId") String pelvemexVmUuid, @PathParam("vdiskId") String pelvemexVdiskUuid) {
		return ((VirtualDiskBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_DISK.value(), this)).getTrendData(pelvemexVmUuid, pelvemexVdiskUuid, getPageRequestParams());
	}

	@GET
    @Path("/{vmId}/{vdiskId}/statsRealtime")
    public Page getLatestTrendData(@PathParam("vmId") String pelvemexVmUuid, @PathParam("vdiskId") String pelvemexVdiskUuid) {
		// Realtime stats take their parameters from getPageRequestParamsForPerfSlices, while the
		// disk list and historic stats use getPageRequestParams.
		return ((VirtualDiskBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_DISK.value(), this)).getLatestTrendData(pelvemexVmUuid, pelvemexVdiskUuid, getPageRequestParamsForPerfSlices());
	}
}
