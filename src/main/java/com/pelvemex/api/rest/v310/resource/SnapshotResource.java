/*
 * Exposes snapshot operations under /v310/snapshot as JAX-RS endpoints: listing and fetching
 * snapshots, creating them in bulk, deleting one, a remote one or a filtered set, listing a
 * snapshot's disks, restoring from cloud and replicating to cloud. Each endpoint checks its input
 * where it has any, then fetches the SnapshotBroker from responseProvider for the SNAPSHOT entity
 * type, casts it and delegates the work to it. Broker exceptions are turned into thrown web
 * exceptions that carry an HTTP status and an error code, built by inherited helpers. Narrower
 * exception types are caught ahead of broader ones so that each keeps its own code.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.FieldFilter;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.util.validation.ValidationUtil;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.SnapshotBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.broker.exception.SnapshotInventoryNotReadyException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PartialDeletionException;
import com.pelvemex.api.rest.v310.dto.SnapshotFilterSpec;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotReplicateSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRestoreSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

/**
 * The qs weights of 1 and 0.5 make JSON the preferred representation when a client accepts both
 * JSON and XML, for requests and responses alike.
 */
@Path("/v310/snapshot")
@Produces({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5" })
@Consumes({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5"})
public class SnapshotResource extends Resource {
    // Builds the list filter from the request's query string through uriInfo; a malformed paging
    // or filter value becomes a 400 that carries the pelvemexError held by the
    // PaginationException.
    protected SnapshotFilterSpec getSnapshotPageRequestParams() {
        SnapshotFilterSpec params = new SnapshotFilterSpec();
        try {
            params.parseParams(uriInfo);
            return params;
        } catch (Page.PaginationException e) {
            restApiLogger.error("Snapshot Pagination request error: ", e);
            throw (createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError));
        }
    }

    // Lists snapshots as a Page. Query-string parse errors are already turned into a 400 inside
    // getSnapshotPageRequestParams, so the PaginationException catch here only sees ones raised by
    // the broker. The specific catches come before the PelvemexException catch so each keeps its own
    // error code.
    @GET
    @ApiDoc(type="QueryParameter", queryParamDTO="com.pelvemex.api.rest.v310.dto.SnapshotFilterSpec")
    @Errors(codes = {ErrorCodes.SNAPSHOT_INVENTORY_NOT_READY, ErrorCodes.GET_SNAPSHOTS_FAILED})
    @FieldFilter(filters = { "withFields", "withoutFields", "includeFields", "excludeFields" }, objectClass = Snapshot.class,
    defaultFields = { "replica","metric","offset","since","contain","_","timeout","deleted","isDeleted","fromDate","orphaned","includeOrphan",
            "refresh","replLinkId","allStats","until","ts","sortOrder","toDate","sortedBy","removeReplica","limit","vmUuid","page","hasClone",
            "name","type","fromVmstore","replicaPelvemexUuids","queryType","uuid","consistency","syslogForwarding","instanceId","location" } )
    public Page getSnapshots() {
        try {
            return ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).getSnapshots(getSnapshotPageRequestParams());
        } catch (SnapshotInventoryNotReadyException e) {
            restApiLogger.error("Snapshot Inventory is not ready: ", e);
            throw(createWebAppExceptionFromErrorCode(e, ErrorCodes.SNAPSHOT_INVENTORY_NOT_READY));
        } catch (Page.PaginationException e) {
            restApiLogger.error("Snapshot Pagination request error: ", e);
            throw (createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError));
        } catch (PelvemexException e) {
            restApiLogger.error("Get snasphots error: ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.GET_SNAPSHOTS_FAILED));
        }
    }

    // Fetches one snapshot by the UUID in the path. A ResourceNotFoundException is reported with
    // the resource name and id it carries and is not logged, while inventory-not-ready and other
    // broker failures are logged first.
    @GET
    @Path("/{pelvemexUuid}")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.GET_SNAPSHOTS_FAILED,
            ErrorCodes.SNAPSHOT_INVENTORY_NOT_READY })
    public Snapshot getSnapshot(@PathParam("pelvemexUuid")String pelvemexUuid) {
        try {
            return ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).getSnapshot(pelvemexUuid);
        } catch (ResourceNotFoundException e) {
            throw(createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId()));
        } catch (SnapshotInventoryNotReadyException e) {
            restApiLogger.error("Snapshot Inventory is not ready: ", e);
            throw(createWebAppExceptionFromErrorCode(e, ErrorCodes.SNAPSHOT_INVENTORY_NOT_READY));
        } catch (PelvemexException e) {
            restApiLogger.error("Get snasphots error: ", e);
            throw(createWebAppExceptionFromErrorCode(e, ErrorCodes.GET_SNAPSHOTS_FAILED));
        }
    }

    // Creates snapshots for a batch of specs. All input checks run before the broker is called, so
    // a bad spec anywhere in the list rejects the whole batch and nothing is created.
    @POST
    @Errors(codes = {ErrorCodes.INVALID_CREATE_SNAPSHOT_REQUEST, ErrorCodes.CREATE_SNAPSHOT_FAILED})
    @AuditLog(logMessage = Log.Message.CREATE_SNAPSHOT)
    public List<String> createSnapshots(@Context HttpServletRequest request, List<SnapshotSpec> requests) {
        if(requests == null || requests.isEmpty()) {
            throw(createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_CREATE_SNAPSHOT_REQUEST, "request is null or empty"));
        }
        // Only the first failing spec's message is reported. For example, with three specs where
        // the second returns "name missing", the 400 carries "name missing" and the third is never
        // checked.
        String errors = validateVirtualMachineSnapshotRequests(requests);
        if(errors != null) {
            throw(createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_CREATE_SNAPSHOT_REQUEST, errors));
        }

        // The standard java.lang UnsupportedOperationException and the dto
        // UnsupportedOperationException are separate types, so each needs its own catch; both give
        // a 400 UNSUPPORTED_OPERATION. Any other exception becomes a 500 CREATE_SNAPSHOT_FAILED.
        try {
            return ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).createSnapshots(requests);
        } catch (ResourceNotFoundException e) {
            throw(createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId()));
        }
        catch (UnsupportedOperationException e) {
            restApiLogger.error("Error creating snapshot", e);
            throw(createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION));
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
	    restApiLogger.error("Error creating snapshot", e);
            throw(createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION));
        }
        catch (Exception ex) {
            throw(createWebAppExceptionFromThrowableWith(ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_SNAPSHOT_FAILED));
        }
    }

    // Returns the first non-blank message from SnapshotSpec.validate(), or null when every spec
    // passes. A null or whitespace-only result from validate() counts as valid, because
    // StringUtils.isBlank accepts both.
    String validateVirtualMachineSnapshotRequests(List<SnapshotSpec> requests) {
        for(SnapshotSpec req : requests) {
            String error = req.validate();
            if(!StringUtils.isBlank(error)) {
                return error;
            }
        }
        return null;
    }

    // Deletes a snapshot through the broker's deleteSnapshot with the remote flag false and no
    // instance id. Broker failures other than not-found are reported as DELETE_SNAPSHOT_FAILED
    // with the message taken from the exception.
    @DELETE
    @Path("/{pelvemexUuid}")
    @Errors(codes = { ErrorCodes.DELETE_SNAPSHOT_FAILED, ErrorCodes.RESOURCE_NOT_FOUND })
    @AuditLog(logMessage = Log.Message.DELETE_SNAPSHOT)
    public String deleteSnapshot(@Context HttpServletRequest request, @PathParam("pelvemexUuid")String pelvemexUuid) {
        String responseMessage = null;
        try {
            responseMessage = ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).deleteSnapshot(pelvemexUuid,false,null);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("DELETE - Snapshot resource not found: ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId()));
        } catch (PelvemexException e) {
            restApiLogger.error("DELETE - Snapshot: ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.DELETE_SNAPSHOT_FAILED, Util.getMessage(e)));
        }
        return Util.returnValidJsonString(responseMessage);
    }

    // Calls the same broker method as deleteSnapshot, but with the remote flag true and the
    // instanceId from the path, which selects the remote copy.
    @DELETE
    @Path("/remote/{pelvemexUuid}/{instanceId}")
    @Errors(codes = { ErrorCodes.DELETE_SNAPSHOT_FAILED, ErrorCodes.RESOURCE_NOT_FOUND })
    @AuditLog(logMessage = Log.Message.DELETE_SNAPSHOT)
    public String deleteRemoteSnapshot(@Context HttpServletRequest request, @PathParam("pelvemexUuid")String pelvemexUuid,@PathParam("instanceId")String instanceId) {
        String responseMessage = null;
        try {
            responseMessage = ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).deleteSnapshot(pelvemexUuid,true,instanceId);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("DELETE - Snapshot resource not found: ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId()));
        } catch (PelvemexException e) {
            restApiLogger.error("DELETE - Snapshot: ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.DELETE_SNAPSHOT_FAILED, Util.getMessage(e)));
        }
        return Util.returnValidJsonString(responseMessage);
    }

    // Deletes every snapshot matched by the query-string filter. This method parses the UriInfo
    // passed in as a parameter rather than calling getSnapshotPageRequestParams, so parse errors
    // reach the PaginationException catch below.
    @DELETE
    @Errors(codes = { ErrorCodes.DELETE_SNAPSHOT_FAILED, ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, ErrorCodes.DELETE_SNAPSHOT_PARTIAL_FAILED})
    @ApiDoc(type="QueryParameter", queryParamDTO="com.pelvemex.api.rest.v310.dto.SnapshotFilterSpec")
    @AuditLog(logMessage = Log.Message.DELETE_SNAPSHOT)
    public String deleteSnapshots(@Context HttpServletRequest request, @Context UriInfo uriInfo) {
        String responseMessage = null;
        try {
            SnapshotFilterSpec params = new SnapshotFilterSpec();
            params.parseParams(uriInfo);
            // A vmUuid filter is required, so a delete never runs on a filter that lacks it. The
            // IllegalArgumentException thrown here is caught at the end of this method and becomes
            // INVALID_QUERY_PARAMETER_VALUE with this text.
            if(params.getVmUuid() == null) {
                throw new IllegalArgumentException("'vmUuid' query parameter was null");
            }
            responseMessage = ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).deleteSnapshots(params);
        } catch(UnsupportedOperationException | com.pelvemex.api.rest.v310.dto.UnsupportedOperationException uoe) {
            restApiLogger.error("Snapshot delete filter error: ", uoe);
            throw (createWebAppExceptionFromThrowableWith(uoe, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION));
        } catch (Page.PaginationException e) {
            restApiLogger.error("Snapshot delete filter error: ", e);
            throw (createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError));
        } catch (PartialDeletionException e) {
            restApiLogger.error("DELETE - Snapshot(s): ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.DELETE_SNAPSHOT_PARTIAL_FAILED, e.toString()));
        } catch (PelvemexException e) {
            restApiLogger.error("DELETE - Snapshot(s): ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.DELETE_SNAPSHOT_FAILED, e.toString()));
        } catch (IllegalArgumentException e) {
            restApiLogger.error("DELETE - Snapshot: ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, e.getMessage()));
        }
        return Util.returnValidJsonString(responseMessage);
    }

    // Identifies this resource as the IID310 API version.
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    // Returns the virtual disks of one snapshot. Every failure, of any exception type, is reported
    // as GET_SNAPSHOT_DISKS_FAILED with the snapshot UUID and the exception message as arguments.
    @GET
    @Path("/{pelvemexSnapshotUuid}/disks")
    @Errors(codes = {ErrorCodes.GET_SNAPSHOT_DISKS_FAILED})
    public List<VirtualDisk> getSnapshotDisks(@PathParam("pelvemexSnapshotUuid") String pelvemexSnapshotUuid) {
        List<VirtualDisk> result = new ArrayList<VirtualDisk>();
        try {
            result = ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).getSnapshotDisks(pelvemexSnapshotUuid);
        } catch (Exception e) {
            throw(createWebAppExceptionFromErrorCode(e, ErrorCodes.GET_SNAPSHOT_DISKS_FAILED, pelvemexSnapshotUuid, e.getMessage()));
        }
        return result;
    }


    // Restores a VM from a cloud snapshot and returns the broker's Task. Checking runs in two
    // stages, the JSR-303 annotation constraints first and then the field checks in
    // validateRestoreCloudSnapshotRequest; either stage's failure is a 400
    // INVALID_SNAPSHOT_RESTORE_REQUEST.
    @POST
    @Path("/restore")
    @Errors(codes = {ErrorCodes.INVALID_SNAPSHOT_RESTORE_REQUEST, ErrorCodes.CLOUD_RESTORE_FAILED})
    @AuditLog(logMessage = Log.Message.RESTORE_CLOUD_SNAPSHOT)
    public Task restoreCloudSnapshot(@Context HttpServletRequest request, SnapshotRestoreSpec spec) {
        try {
            ValidationUtil.ensureJsr303Valid(spec);
        } catch (ValidationException e) {
            // An empty validation message is replaced by "Unknown" so the error response always
            // carries some detail text.
            String errors = e.getLocalizedMessage().isEmpty() ? "Unknown" : e.getLocalizedMessage();
            throw(createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_SNAPSHOT_RESTORE_REQUEST, errors));
        }

        String errors = validateRestoreCloudSnapshotRequest(spec);
        if (errors != null) {
            throw(createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_SNAPSHOT_RESTORE_REQUEST, errors));
        }

        // The dto ValidationException is caught ahead of PelvemexException, so its type can choose
        // the code. FEATURE_NOT_SUPPORTED maps to CLOUD_RESTORE_FAILED_LOCAL_SNAPSHOT, and every
        // other type maps to CLOUD_RESTORE_FAILED. Exceptions outside these types become a 500
        // UNKNOWN_ERROR.
        try {
            return ((SnapshotBroker) (responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).restoreCloudSnapshot(spec);
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException e) {
            restApiLogger.error("Restore cloud snapshot: ", e);
            if (e.getType() == com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType.FEATURE_NOT_SUPPORTED) {
                throw (createWebAppExceptionFromErrorCode(e,
                        ErrorCodes.CLOUD_RESTORE_FAILED_LOCAL_SNAPSHOT, Util.getMessage(e)));
            } else {
                throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.CLOUD_RESTORE_FAILED, Util.getMessage(e)));
            }
        } catch (PelvemexException e) {
            restApiLogger.error("Restore cloud snapshot: ", e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.CLOUD_RESTORE_FAILED, Util.getMessage(e)));
        } catch (Exception e) {
            restApiLogger.error("Error while restoring cloud snapshot. Reason: ", e);
            throw (createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UNKNOWN_ERROR));
        }
    }

    // Unlike the create path, this collects every problem instead of stopping at the first one, so
    // one response lists all missing fields. A null spec returns early with a single message,
    // since none of the getters below can be called on it.
    private String validateRestoreCloudSnapshotRequest(SnapshotRestoreSpec spec) {
        List<String> errors = new ArrayList<>();
        if (spec == null) {
            return "request is null or empty";
        }
        if (StringUtils.isBlank(spec.getSnapshotUuid())) {
            errors.add("snapshotUuid must be specified.");
        }
        if (StringUtils.isBlank(spec.getVmName())) {
            errors.add("vmName must be specified.");
        }
        if (StringUtils.isBlank(spec.getVmVcenterInstanceUuid())) {
            errors.add("vmVcenterInstanceUuid must be specified.");
        }
        if (StringUtils.isBlank(spec.getVmPelvemexUuid())) {
            errors.add("vmPelvemexUuid must be specified.");
        }
        if(StringUtils.isBlank(spec.getInstanceId())) {
            errors.add("instanceId must be specified.");
        }
        // The instanceId must split on "-SST-" into exactly two parts. "abc-SST-7" gives
        // ["abc","7"] and passes, while "abc" gives one part and "a-SST-b-SST-c" gives three, and
        // both fail. String.split drops trailing empty parts, so "abc-SST-" gives ["abc"] and
        // fails, but "-SST-7" gives ["","7"] and passes.
        if(StringUtils.isNotBlank(spec.getInstanceId())) {
            String[] inst = spec.getInstanceId().split("-SST-");
            if(inst.length != 2) {
                errors.add("instanceId should be of format FsUuid-SST-repoId.");
            }
        }

        // The collected messages are joined by listToString, and the caller treats a non-null
        // result as a validation failure.
        return com.pelvemex.util.Util.listToString(errors, null);
    }

    // Replicates the snapshot named in the path, using the given spec, and returns no body. Only
    // the JSR-303 annotation constraints on the spec are checked here, and a failure is a 400
    // CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST that carries the validation message.
    @POST
    @Path("{pelvemexSnapshotUuid}/replicate")
    @Errors(codes = {ErrorCodes.CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST, ErrorCodes.CLOUD_SNAPSHOT_REPLICATION_FAILED})
    @AuditLog(logMessage = Log.Message.CLOUD_SNAPSHOT_REPLICATE_REQUEST)
    @Undocumented
    public void replicateSnapshot(@Context HttpServletRequest request, @PathParam("pelvemexSnapshotUuid") String pelvemexSnapshotUuid, SnapshotReplicateSpec replicateSnapshotSpec) {
        try {
            ValidationUtil.ensureJsr303Valid(replicateSnapshotSpec);
        } catch (ValidationException e) {
            throw(createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST, e.getMessage()));
        }

        // The dto ValidationException from the broker gives a 400 INVALID_DATA. Other
        // PelvemexExceptions give CLOUD_SNAPSHOT_REPLICATION_FAILED with the exception's message,
        // and anything else gives a 500 with that same code.
        try {
            ((SnapshotBroker)(responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this))).replicateSnapshot(pelvemexSnapshotUuid,replicateSnapshotSpec);
        } catch (ResourceNotFoundException ex) {
            throw(createWebAppExceptionFromErrorCode(ex, ErrorCodes.RESOURCE_NOT_FOUND, ex.getResource(), ex.getResourceId()));
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException e) {
            restApiLogger.error("Error replicating snapshot to cloud, snapshot : " + pelvemexSnapshotUuid, e);
            throw (createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_DATA));
        } catch (PelvemexException e) {
            restApiLogger.error("Error replicating snapshot to cloud, snapshot : " + pelvemexSnapshotUuid, e);
            throw (createWebAppExceptionFromErrorCode(e, ErrorCodes.CLOUD_SNAPSHOT_REPLICATION_FAILED, Util.getMessage(e)));
        } catch (Exception ex) {
            restApiLogger.error("server error while replicating snapshot to cloud, snapshot :" + pelvemexSnapshotUuid, ex);
            throw (createWebAppExceptionFromThrowableWith(ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CLOUD_SNAPSHOT_REPLICATION_FAILED));
        }
    }
}
