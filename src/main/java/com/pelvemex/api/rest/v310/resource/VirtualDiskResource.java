/*
 * Serves the REST endpoints under /v310/virtualDisk: it lists vDisks, reports their filter scope,
 * returns historic and realtime stats for one vDisk, and pins or unpins a vDisk in flash. Each
 * handler gets the broker through getBroker, passes it the path ids and the request's paging and
 * filter parameters, and returns what the broker returns. Only the listing and pin/unpin handlers
 * turn broker exceptions into web application exceptions with a status and error code. The other
 * handlers let broker exceptions propagate unchanged.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * When a client accepts both formats, JSON (qs=1) is preferred over XML (qs=0.5).
 */
@Path("/v310/virtualDisk")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class VirtualDiskResource extends Resource {

    /**
     * Returns the vDisk broker for this API version; reports not implemented if none is registered.
     */
    protected VirtualDiskBroker getBroker() {
        // The factory is looked up by getVersion(), so the broker found here belongs to the API
        // version this class reports.
        final BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        final VirtualDiskBroker vDiskBroker = (VirtualDiskBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_DISK.value(),
            this);
        // A missing broker is logged first, then reported through notImplementedYet.
        if (vDiskBroker == null) {
            restApiLogger.error("VirtualDiskBroker is null.");
            notImplementedYet();
        }
        return vDiskBroker;
    }

    /**
     * Get the filter scope of vDisks.
     *
     * @return {@link com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope}.
     */
    @GET
    @Path("/filter")
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec")
    public CommonStatFilterScope getFilterScope() {
        // The filter scope is computed from the same request parameters that the listing endpoint
        // uses.
        return getBroker().getFilterScope(getVDiskPageRequestParams310());
    }

    /**
     * Get vDisks that match the specified criteria (query parameters).
     *
     * @return {@link com.pelvemex.api.rest.v310.dto.Page}
     */
    @GET
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec")
    public Page getVDisks() {
        try {
            // A pagination error comes from bad query parameters, so it is returned as 400 with
            // the broker's own PelvemexError rather than as a server error.
            return getBroker().getVDisks(getVDiskPageRequestParams310());
        } catch (Page.PaginationException e) {
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
    }

    @GET
    @Path("/{vmId}/{vdiskId}/statsHistoric")
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec")
    public Page getVDisksTrendData(@PathParam("vmId") final String vmId, @PathParam("vdiskId") final String vdiskId) {
        // Historic stats take the vm and vdisk ids from the path as raw strings. Paging and
        // filtering still come from the query parameters.
        return getBroker().getTrendData(vmId, vdiskId, getVDiskPageRequestParams310());
    }

    @GET
    @Path("/{vmId}/{vdiskId}/statsRealtime")
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec")
    public Page getLatestTrendData(@PathParam("vmId") final String vmId, @PathParam("vdiskId") final String vdiskId) {
        // Realtime stats use the same inputs as the historic endpoint and only call a different
        // broker method.
        return getBroker().getLatestTrendData(vmId, vdiskId, getVDiskPageRequestParams310());
    }

    @PUT
    @Path("/{vmId}/{vdiskId}/pin")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.PIN_VD_FAILED, ErrorCodes.RESOURCE_NOT_FOUND })
    public void pinInFlash(@PathParam("vmId") final String vmId, @PathParam("vdiskId") final String vdiskId) {
        try {
            // The package-qualified UnsupportedOperationException is needed because
            // java.lang.UnsupportedOperationException is imported implicitly. Not found maps to
            // RESOURCE_NOT_FOUND and unsupported maps to UNSUPPORTED_OPERATION. Any other
            // PelvemexException becomes a 500 with PIN_VD_FAILED, which names the vDisk id.
            getBroker().pinVDInFlash(vmId, vdiskId);
        } catch (ResourceNotFoundException e) {
            // The not-found error names the resource kind and id carried by the exception, which
            // need not be the path ids.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        } catch (PelvemexException tex) {
            throw createWebAppExceptionFromThrowableWith(tex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.PIN_VD_FAILED, vdiskId);
        }
    }

    @PUT
    @Path("/{vmId}/{vdiskId}/unpin")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.UNPIN_VD_FAILED, ErrorCodes.RESOURCE_NOT_FOUND })
    public void unpinInFlash(@PathParam("vmId") final String vmId, @PathParam("vdiskId") final String vdiskId) {
        try {
            // Unpin maps errors exactly as pin does. The only difference is that the fallback code
            // is UNPIN_VD_FAILED.
            getBroker().unpinVDInFlash(vmId, vdiskId);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        } catch (PelvemexException tex) {
            throw createWebAppExceptionFromThrowableWith(tex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UNPIN_VD_FAILED, vdiskId);
        }
    }

    @Override
    public RestApi.Version getVersion() {
        // This value selects the broker factory in getBroker.
        return RestApi.Version.IID310;
    }
}
