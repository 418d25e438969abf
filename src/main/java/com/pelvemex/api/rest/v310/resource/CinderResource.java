/*
 * Accepts undocumented Cinder snapshot and clone requests under /v310/cinder and passes each spec
 * to a CinderBroker obtained from the response provider. Both endpoints return the broker's string
 * result. Both turn a ValidationException into a 400 and any other PelvemexException into a 500,
 * each with the exception message as the detail.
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
import com.pelvemex.api.rest.v310.broker.CinderBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderSnapshotSpec;
import com.pelvemex.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Undocumented REST resource for Cinder snapshot and clone requests.
 */
@Path("/v310/cinder")
@Undocumented
public class CinderResource extends Resource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    @POST
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.CINDER_SNAPSHOT)
    @Path("/snapshot")
    @Undocumented
    @Errors(codes = { ErrorCodes.CREATE_SNAPSHOT_FAILED })
    public String createCinderSnapshot(@Context HttpServletRequest request, CinderSnapshotSpec snapSpec) {
        // Validation failures of the snapshot spec answer 400. Any other PelvemexException answers
        // 500. Both use CREATE_SNAPSHOT_FAILED with the exception message.
        CinderBroker broker = getBroker();
        // The broker is fetched before the try, so a failure during lookup is not translated by
        // these handlers.
        try {
            return broker.createCinderSnapshot(snapSpec);
        } catch (ValidationException ve) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.CREATE_SNAPSHOT_FAILED, ve.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_SNAPSHOT_FAILED,
                    e.getMessage());
        }
    }

    @POST
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.CINDER_CLONE)
    @Path("/clone")
    @Undocumented
    @Errors(codes = { ErrorCodes.CLONE_REQUEST_FAILED })
    public String createCinderClone(@Context HttpServletRequest request, CinderCloneSpec cloneSpec) {
        // Unlike the snapshot endpoint, a clone validation failure carries INVALID_CLONE_REQUEST,
        // while other failures use CLONE_REQUEST_FAILED.
        CinderBroker broker = getBroker();
        try {
            return broker.createCinderClone(cloneSpec);
        } catch (ValidationException ve) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_CLONE_REQUEST, ve.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CLONE_REQUEST_FAILED,
                    e.getMessage());
        }
    }

    // HELPER METHODS

    private CinderBroker getBroker() {
        // The broker is taken directly from responseProvider by the CINDER entity code and cast,
        // without the version-specific factory step used by the alert resource.
        return (CinderBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.CINDER.value(), this);
    }
}
