/*
 * Exposes read-only replication topology to TgcOnly callers: all replication links, one link by
 * id, and a per-link VM endpoint that always refuses. The two link endpoints fetch a
 * ReplTopologyBroker through getBroker on each call. When no broker is registered, they throw the
 * exception from notImplementedYet.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.ReplTopologyBroker;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.domain.ReplLink;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/v310/replTopology")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ReplTopologyResrouce extends Resource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

	/**
	 * Resolves the broker for REPL_LINK, using the EntityTypeCode from the v110 ManagedEntity, and
	 * returns whatever the factory gives, null included. Callers check for null themselves.
	 */
	protected ReplTopologyBroker getBroker() {
		BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
		return (ReplTopologyBroker) brokerFactory
				.getBroker(ManagedEntity.EntityTypeCode.REPL_LINK.value(), this);
	}

    @TgcOnly
	@GET
	public List<ReplLink> getAllLinks(@Context HttpServletRequest request) {
		ReplTopologyBroker rtb = getBroker();
		if (rtb != null) {
			return rtb.getAllLinks();
		} else {
			throw notImplementedYet();
		}
	}

    @TgcOnly
	@GET
	@Path("/{id}")
    @Undocumented
	public ReplLink getReplLink(@Context HttpServletRequest request, @PathParam("id") String rlId) {
		ReplTopologyBroker rtb = getBroker();
		if (rtb != null) {
			return rtb.getReplLink(rlId);
		} else {
			throw notImplementedYet();
		}
	}

	@TgcOnly
    @GET
    @Path("/{id}/vm")
    @Undocumented
    public Page getReplLinkVmInfo(@Context HttpServletRequest request, @PathParam("id") String rlId) {
    	Response.ResponseBuilder rb = Response.status(Response.Status.FORBIDDEN);
        rb.entity("Unsupported");
        throw new WebApplicationException(rb.build());
	}
}
