/*
 * Handles snapshot listing, snapshot creation and VM cloning for the v300 API, with each endpoint
 * marked VMstoreOnly. Requests are checked in the resource first and rejected with 400 before any
 * broker is called. A clone request takes one of two paths depending on its skip-add-to-inventory
 * flag: a direct clone through the snapshot broker, or a remote copy job through the task broker.
 * Broker failures become WebApplicationExceptions with snapshot- or clone-specific error codes.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.api.rest.v300.broker.SnapshotBroker;
import com.pelvemex.api.rest.v300.broker.TaskBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.repl.ReplManager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Handles the create, view & clone operations.
 */
@Path("/v300/snapshot")
@Produces({"application/json;qs=1", "application/xml;qs=0.5"})
@Consumes({"application/json;qs=1", "application/xml;qs=0.5"})
public class SnapshotResource extends Resource {

    @Override
    public RestApi.Version getVersion() {
    	return RestApi.Version.IID300;
	}

    // Resolves the SNAPSHOT broker from the factory for getVersion(), looking it up again on each
    // call. A null broker is logged and answered with the notImplementedYet() exception.
    protected SnapshotBroker getBroker() {
    	BrokerFactory brokerFactory = responseProvider.getBrokerFactory( getVersion()); 
        SnapshotBroker broker = (SnapshotBroker)brokerFactory.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this);
        if(broker == null) {
            restApiLogger.error("SnapshotBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    /**
     * Clone a Virtual machine in the VMstore.
     * @param config configuration for clone creation
     * @return Task [id, workflow configuration]
     */
    @POST
    @VMstoreOnly
    @Path("/clone")
    public Task clone(VirtualMachineCloneSpec config) {
        if (config == null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
            		ErrorCodes.INVALID_CLONE_CONFIG_REQUEST, "Clone configuration data is null or empty");
        }

        // The validator returns null when the spec is acceptable; otherwise it returns the reason
        // sent back with the 400.
        String badRequestReason =  VirtualMachineCloneSpec.validateCloneFromSnapshotProperties(config);
        if (badRequestReason != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
            		ErrorCodes.INVALID_CLONE_CONFIG_REQUEST, badRequestReason);
        }

        // With skipAddToInventory true the snapshot broker clones directly; otherwise a remote
        // copy job is created through the task broker.
        if (config.isSkipAddToInventory()) {
            return createClone(config);
        } else {
            return createRemoteCopyConfig(config);
        }
    }

    /**
     * Get all the snapshots of vmstore 
     */
    @GET
    @VMstoreOnly
    public Page getSnapshots() {
        SnapshotBroker snapBroker = getBroker();
        return snapBroker.getSnapshots(getPageRequestParams());
    }

    /**
     * Create Remote copy configuration
     *
     * @param remoteCopyConfig JSON payload
     * @return Task object
     */
    private Task createRemoteCopyConfig(VirtualMachineCloneSpec remoteCopyConfig) {
        // Uses responseProvider.getBroker for the JOB type rather than the version factory that
        // getBroker() uses.
        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.JOB.value(), this);
        Task job = null;
        // The destination display name is resolved before the try so both failure paths can name
        // the replication link in their error.
        String replLinkDisplayName = ReplManager.getInstance().getDestinationDisplay(remoteCopyConfig.getReplicationPathId());
        try {
            job = taskBroker.createRemoteCopyJob(remoteCopyConfig);
            // A null job counts as a failure and is reported as 500
            // CREATE_REMOTE_COPY_CONFIG_FAILED.
            if (job == null) {
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                		ErrorCodes.CREATE_REMOTE_COPY_CONFIG_FAILED, replLinkDisplayName);
            }
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
            		ErrorCodes.CREATE_REMOTE_COPY_CONFIG_FAILED, replLinkDisplayName);
        }
        return job;
    }

    private Task createClone(VirtualMachineCloneSpec config) {
        try {
            return getBroker().createClone(config);
        }catch (Exception ex) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
            		ErrorCodes.CLONE_REQUEST_FAILED, ex.toString());
        }
    }

    /**
     * Create one or more snapshots for Virtual Machines in the VMstore.
     *
     * @param requests an array of create vm snapshot request(s)
     * @return list of snapshot ids [id]
     */
    @POST
    @VMstoreOnly
    public List<String> createSnapshots(List<SnapshotSpec> requests) {

        // A null body is rejected, while an empty list passes validation and goes on to the
        // broker.
        if (requests == null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
            		ErrorCodes.INVALID_CREATE_SNAPSHOT_REQUEST, "request is null or empty");
        }

        // validation
        String errors = validateVirtualMachineSnapshotRequests(requests);
        if (errors != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
            		ErrorCodes.INVALID_CREATE_SNAPSHOT_REQUEST, errors);
        }
        try {
                return getBroker().createSnapshots(requests);
        } catch (Exception ex) {
            // Broker failures here are reported as 400 CREATE_SNAPSHOT_FAILED, with ex.toString()
            // as the detail.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
            		ErrorCodes.CREATE_SNAPSHOT_FAILED, ex.toString());
        }
    }

     /**
     * Validate virtual machine snapshot request.
     *
     * @param requests array of requests
     * @return error message, or null
     */
    String validateVirtualMachineSnapshotRequests(List<SnapshotSpec> requests) {
        // Requests are checked in list order and the first non-blank message is returned, so later
        // errors are not reported. A null or whitespace-only message counts as valid. For example,
        // if the second and third of three specs both fail, only the second message is returned.
        for (SnapshotSpec req : requests) {
            String error = req.validate();
            if (!StringUtils.isBlank(error)) {
                return error;
            }
        }
        return null;
    }

}
