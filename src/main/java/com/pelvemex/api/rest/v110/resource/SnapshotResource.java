/*
 * Manages snapshots under /v110/snapshot: cloning from a snapshot, paged snapshot queries and
 * creating snapshots in a batch. Clone and create requests are checked before any broker is
 * touched: a null body or a failed validation returns 400 with an error code for that request
 * type. A clone takes one of two paths depending on skipAddToInventory: a direct clone through the
 * snapshot broker or a remote copy job through the task broker. Snapshot creation validates the
 * specs in list order and stops at the first error.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.SnapshotBroker;
import com.pelvemex.api.rest.v110.broker.TaskBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.log.LogBase;
import com.pelvemex.repl.ReplManager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/v110/snapshot")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class SnapshotResource
 extends Resource
{
    /**
    * Clones from a snapshot. When <i>skipAddToInventory</i> is set the clone is created directly, otherwise a
    * remote copy job is created.
    *
    * @param config
    *            VirtualMachineCloneSpec object
    * @return Job object.
    */
    @POST
    @Path("/clone")
    public Task clone(VirtualMachineCloneSpec config) {
        if (config == null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_CLONE_CONFIG_REQUEST, "Clone configuration data is null or empty");
        }
        // The validator returns null when the config is acceptable and otherwise a reason string
        // that becomes the 400 message.
        String badRequestReason = VirtualMachineCloneSpec.validateCloneFromSnapshotProperties(config);
        if (badRequestReason != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_CLONE_CONFIG_REQUEST, badRequestReason);
        }
        // The direct clone path has no job to report, so it returns an empty Task once the broker
        // call succeeds; createClone throws on any failure.
        if (config.isSkipAddToInventory()) {
            createClone(config);
            return new Task();
        }
        return createRemoteCopyConfig(config);
    }

    /**
     * Queries snapshots using the page request parameters.
     *
     * @return A <i>Page</i> object containing the matching Snapshot objects.
     */
    @GET
    public Page getSnapshots() {
        SnapshotBroker broker = (SnapshotBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(),
                this);
        // Paging and filtering come entirely from getPageRequestParams.
        return broker.getSnapshots(getPageRequestParams());
    }

    private Task createRemoteCopyConfig(VirtualMachineCloneSpec remoteCopyConfig) {
        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(),
                this);

        Task job = null;
        // The destination display name is resolved before the try so that it is available to both
        // error messages below.
        String replLinkDisplayName = ReplManager.getInstance().getDestinationDisplay(
                remoteCopyConfig.getReplicationPathId());
        try {
            job = taskBroker.createRemoteCopyJob(remoteCopyConfig);
            // A null job without a PelvemexException still counts as a failure and gives 500 with
            // CREATE_REMOTE_COPY_CONFIG_FAILED and the destination name.
            if (job == null) {
                throw this.createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.CREATE_REMOTE_COPY_CONFIG_FAILED, replLinkDisplayName);
            }
        } catch (PelvemexException e) {

            throw this.createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REMOTE_COPY_CONFIG_FAILED, replLinkDisplayName);
        }
        return job;
    }

    private void createClone(VirtualMachineCloneSpec config) {
        try {
            SnapshotBroker broker = (SnapshotBroker) responseProvider.getBroker(
                    ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this);
            broker.createClone(config);
        } catch (Exception ex) {
            // Any exception, including runtime ones, is logged with its backtrace before it
            // becomes a 500 with CLONE_REQUEST_FAILED and the exception text.
            restApiLogger.error(LogBase.backtrace(ex));
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CLONE_REQUEST_FAILED, ex.toString());
        }
    }

    @POST
    public List<String> createSnapshots(List<SnapshotSpec> requests) {
        // Only a null body is rejected here; an empty list passes validation and goes to the
        // broker.
        if (requests == null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_CREATE_SNAPSHOT_REQUEST, "request is null or empty");
        }

        String errors = validateVirtualMachineSnapshotRequests(requests);
        if (errors != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_CREATE_SNAPSHOT_REQUEST, errors);
        }

        try {
            SnapshotBroker broker = (SnapshotBroker) responseProvider.getBroker(
                    ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this);
            return broker.createSnapshots(requests);
        } catch (Exception ex) {
            // Broker failures here are reported as 400 with CREATE_SNAPSHOT_FAILED and the
            // exception text, while the clone path reports them as 500.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.CREATE_SNAPSHOT_FAILED, ex.toString());
        }
    }

    String validateVirtualMachineSnapshotRequests(List<SnapshotSpec> requests) {
        // Returns the first non-blank error, so with three specs where the second and third are
        // invalid, only the second's message is reported; null means every spec passed.
        for (SnapshotSpec req : requests) {
            String error = req.validate();
            if (!StringUtils.isBlank(error)) {
                return error;
            }
        }
        return null;
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
