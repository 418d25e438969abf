/*
 * Serves the v300 replication topology endpoints, each marked TgcOnly: listing every replication
 * link and fetching one by id. Both delegate to a ReplTopologyBroker obtained through the factory
 * for IID300. When no broker comes back, each of these handlers throws a not-implemented
 * exception, and the per-link VM info path is always refused with 403.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v300.broker.ReplTopologyBroker;
import com.pelvemex.api.rest.v300.dto.domain.ReplLink;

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

/**
 * REST operations related to the replication topology.
 */
@Path("/v300/replTopology")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ReplTopologyResrouce extends Resource {

    /**
     * Determines which broker factory getBroker uses.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    /**
     * May return null; each caller checks the result and throws notImplementedYet itself.
     */
    protected ReplTopologyBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        return  (ReplTopologyBroker)brokerFactory.getBroker(ManagedEntity.EntityTypeCode.REPL_LINK.value() , this);
    }

    @GET
    @TgcOnly
    public List<ReplLink> getAllLinks(@Context HttpServletRequest request)
    {
        ReplTopologyBroker rtb = getBroker();
        if ( rtb != null ) {
            return rtb.getAllLinks();
        } else {
            throw notImplementedYet();
        }
    }

    @GET
    @TgcOnly
    @Path("/{id}")
    public ReplLink getReplLink(@Context HttpServletRequest request, @PathParam(value = "id") String rlId)
    {
        ReplTopologyBroker rtb = getBroker();
        if ( rtb != null ) {
            // rlId is the {id} path segment, passed through unchanged.
            return rtb.getReplLink(rlId);
        } else {
            throw notImplementedYet();
        }
    }

    @GET
    @TgcOnly
    @Path("/{id}/vm")
    public Page getReplLinkVmInfo(@Context HttpServletRequest request, @PathParam(value = "id") String rlId)
    {
        // Not supported in this version; always rejected.
        Response.ResponseBuilder rb = Response.status(Response.Status.FORBIDDEN);
        rb.entity("Unsupported");
        // The 403 response with the body Unsupported is thrown as a WebApplicationException, and
        // no broker is consulted.
        throw new WebApplicationException(rb.build());
    }
}
