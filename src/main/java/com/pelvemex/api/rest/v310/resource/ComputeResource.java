/*
 * Returns a paged list of compute resources at GET /v310/computeResource for API version IID310.
 * Page request parameters from getPageRequestParams310 are handed to a ComputeResourceBroker taken
 * from the version's BrokerFactory. A PaginationException maps to 400 and other broker failures
 * map to 500.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.ComputeResourceBroker;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PelvemexException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Resource class for ComputeResources (links to broker as needed)
 */
@Path("/v310/computeResource")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ComputeResource extends Resource {
    /**
     * Fails fast when the factory has no broker for COMPUTE_RESOURCE: the condition is logged and
     * notImplementedYet() is thrown, so callers never receive null.
     */
    protected ComputeResourceBroker getBroker() {
        final BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        final ComputeResourceBroker broker = (ComputeResourceBroker) brokerFactory
                .getBroker(ManagedEntity.EntityTypeCode.COMPUTE_RESOURCE.value(), this);
        if (broker == null) {
            restApiLogger.error("ComputeResourceBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    @GET
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    @Errors(codes = ErrorCodes.GET_COMPUTE_RESOURCES_FAILED)
    public Page getComputeResources() {
        // getBroker() is evaluated before the page parameters are read. A PaginationException is
        // answered with 400 built from its pelvemexError. Any other PelvemexException becomes
        // GET_COMPUTE_RESOURCES_FAILED with e.toString(), which puts the exception class name in
        // front of the message.
        try {
            return getBroker().getComputeResources(getPageRequestParams310());
        } catch (final Page.PaginationException e) {
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        } catch (final PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_COMPUTE_RESOURCES_FAILED, e.toString());
        }
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
