/*
 * Serves the v310 cluster configuration at /v310/clusterConfig: GET reads it and PUT replaces it,
 * and both are marked @TgcOnly. Each request resolves a ClusterConfigurationBroker through the
 * version's BrokerFactory and delegates to it. Broker exceptions are turned into web application
 * exceptions that carry an HTTP status and an error code.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.ClusterConfigurationBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.ClusterConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Resource class for ClusterConfiguration (links to broker as needed)
 */
@Path("/v310/clusterConfig")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ClusterConfigurationResource extends Resource {
    /**
     * Resolves the broker on every call from the factory for getVersion(), keyed by the
     * CLUSTER_CONFIG entity code with this resource passed along, and casts it to
     * ClusterConfigurationBroker.
     */
    protected ClusterConfigurationBroker getBroker() {
        final BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        return (ClusterConfigurationBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.CLUSTER_CONFIG.value(), this);
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    @GET
    @TgcOnly
    public ClusterConfiguration getConfig(@Context UriInfo uriInfo) {
        // Any PelvemexException from the broker becomes a 500 carrying the exception message, so a
        // value is returned only when the broker call succeeds.
        ClusterConfiguration result = null;
        try {
            result = getBroker().getConfig();
        } catch (final PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.VMSTORE_SEARCH_FAILED, e.getMessage());
        }
        return result;
    }

    @PUT
    @TgcOnly
    public void updateConfig(@Context HttpServletRequest request, ClusterConfiguration clusterConfig) {
        // A missing body is rejected with 400 before the broker is reached, and the error names
        // ClusterConfiguration as the empty container.
        if (clusterConfig == null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, ClusterConfiguration.class.getSimpleName());
        }

        // A successful void call is answered by JAX-RS with 204 No Content. A
        // ResourceNotFoundException maps to RESOURCE_NOT_FOUND with the resource and id it
        // carries, and any other PelvemexException is logged before becoming a 500.
        try {
            getBroker().updateConfig(clusterConfig);
        } catch (final ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (final PelvemexException e) {
            restApiLogger.error("Error modifying properties of ClusterConfiguration", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    ClusterConfiguration.class.getSimpleName());
        }
    }
}
