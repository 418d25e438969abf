/*
 * Creates, looks up and deletes Docker volumes under the internal, @Undocumented path
 * /v310/internal/dockerVolume, with each endpoint marked @VMstoreOnly and audit-logged as
 * DOCKER_VOLUME. Every method fetches a DockerBroker from responseProvider and calls one broker
 * method with either the request body or the volumeName path segment. Broker exceptions are mapped
 * by type: ValidationException to 400 INVALID_DATA, ResourceNotFoundException on delete and get to
 * RESOURCE_NOT_FOUND, and any other PelvemexException to 500 with a code specific to the
 * operation.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.DockerBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.docker.DockerVolume;
import com.pelvemex.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * REST resource class for docker volume management
 */
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
@Path("/v310/internal/dockerVolume")
@Undocumented
public class DockerResource extends Resource {
    @POST
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.DOCKER_VOLUME)
    @Errors(codes = {ErrorCodes.DOCKER_VOLUME_CREATE_FAILED, ErrorCodes.INVALID_DATA})
    public DockerVolume createDockerVolume(@Context HttpServletRequest request, DockerVolume volReq) {
        // The broker is obtained outside the try, so a failure while resolving it is not
        // translated by the catch blocks below.
        DockerBroker broker = getBroker();
        try {
            // volReq reaches the broker unchecked here; only a ValidationException raised by the
            // broker yields the 400 INVALID_DATA response, and the volume the broker returns
            // becomes the response body.
            return broker.createDockerVolume(volReq);
        } catch (ValidationException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_DATA, e.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DOCKER_VOLUME_CREATE_FAILED, e.getMessage());
        }
    }

    /**
     * Shares the /{volumeName} path with the GET below, and JAX-RS chooses between them by HTTP
     * method. A successful delete returns 204 No Content.
     */
    @DELETE
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.DOCKER_VOLUME)
    @Path("/{volumeName}")
    @Errors(codes = {ErrorCodes.DOCKER_VOLUME_DELETE_FAILED, ErrorCodes.INVALID_DATA})
    public void deleteDockerVolume(@Context HttpServletRequest request, @PathParam("volumeName") String volumeName) {
        DockerBroker broker = getBroker();
        try {
            broker.deleteDockerVolume(volumeName);
        } catch (ValidationException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_DATA, e.getMessage());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DOCKER_VOLUME_DELETE_FAILED, e.getMessage());
        }
    }

    /**
     * Returns the DockerVolume the broker finds for the name in the path. Unlike create, a missing
     * volume is reported as RESOURCE_NOT_FOUND with the resource name and id taken from the
     * exception.
     */
    @GET
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.DOCKER_VOLUME)
    @Path("/{volumeName}")
    @Errors(codes = {ErrorCodes.DOCKER_VOLUME_GET_FAILED, ErrorCodes.INVALID_DATA})
    public DockerVolume getDockerVolumeId(@Context HttpServletRequest request, @PathParam("volumeName") String volumeName) {
        DockerBroker broker = getBroker();
        try {
            return broker.getDockerVolumeId(volumeName);
        } catch (ValidationException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_DATA, e.getMessage());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DOCKER_VOLUME_GET_FAILED, e.getMessage());
        }
    }

    /**
     * Goes straight to responseProvider.getBroker with the DOCKER entity code instead of a
     * version-specific BrokerFactory, then casts the result to DockerBroker.
     */
    private DockerBroker getBroker() {
        return (DockerBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DOCKER.value(), this);
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
