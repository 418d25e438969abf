/*
 * Serves the /v310/datastore REST endpoints for reading and changing a datastore's settings,
 * replication paths, NFS and SMB access, file shares and their ACLs, hypervisor manager configs,
 * system properties, statistics and snapshot repository partitions. Most handlers follow one
 * pattern: fetch a DatastoreBroker from the inherited responseProvider, make one broker call, and
 * turn each failure into a web exception through the inherited builders, picking an ErrorCodes
 * value and an HTTP status by exception type. Replication-path handlers first resolve the default
 * datastore through the private getDatastore helper, which converts lookup failures itself. Most
 * handlers that take a Request container reject a null or empty one with TE_CONTAINER_EMPTY, then
 * pass the entity and its property set to the broker. Some endpoints reuse others: migration info
 * goes through the replication-info handlers, and the deprecated PUT test path delegates to the
 * POST one.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity.EntityTypeCode;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.DatastoreBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.HypervisorManagerConfig;
import com.pelvemex.api.rest.v310.dto.NameIdPair;
import com.pelvemex.api.rest.v310.dto.OperationFailedException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.SmbConfig;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UnsupportedOperationException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.Datastore;
import com.pelvemex.api.rest.v310.dto.domain.SystemProperty;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreModelLimits;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreQoSInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.FileShare;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.Ace;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.Acl;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.DatastoreSmbSettings;
import com.pelvemex.api.rest.v310.dto.domain.beans.filesystem.FileSystemInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.DatastoreHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplVMstoreInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath.TestReplicationType;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VAAIDatastoreReplInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotAdoptionSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineHostResource;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.util.Log.Message;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Root resource for /v310/datastore. The qs factors rank JSON (1) above XML (0.5), so a client
 * whose Accept header allows both gets JSON. createStatsDownloadableUrl overrides the response
 * type with plain text. responseProvider, uriInfo, restApiLogger, DEFAULT_IDENTIFIER and the
 * createWebAppException family are not declared here and come from the Resource superclass.
 */
@Path("/v310/datastore")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class DatastoreResource extends Resource {

    /**
     * Reports IID310 as the API version these handlers serve, which matches the v310 prefix in the
     * class path.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    /**
     * Deletes a Datastore
     */
    @DELETE
    @Path("/{uuid}")
    @Undocumented
    public void deleteDatastore(@PathParam("uuid") String uuid) {
        throw notImplementedYet();
    }

    /**
     * Deletes an outgoing replication path.
     *
     */
    @DELETE
    @Path("/{uuid}/replicationPath/{smReplLinkId}")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ErrorCodes.DELETE_REPL_LINK_FAILED,
            ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED })
    public void deleteReplLink(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, @PathParam("smReplLinkId") String smReplLinkId) {

        // The broker is looked up by the datastore entity type code, with this resource as
        // context, and then cast. Almost every handler repeats this lookup rather than keeping the
        // broker in a field.
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        // Resolved outside the try, so a missing or unreadable default datastore is reported by
        // the helper as RESOURCE_NOT_FOUND or FAILED_TO_FIND_DEFAULT_ENITY, and that failure does
        // not pass through the replication-specific catch clauses below.
        final Datastore ds = getDatastore(uuid, broker);

        try {
            // The broker receives the resolved datastore and the link id from the path. Java tries
            // the catch clauses in order, so a ValidationException is handled by the first clause
            // before the general PelvemexException clause is considered.
            broker.deleteReplLink(ds, smReplLinkId);
        } catch (ValidationException e1) {
            // A privilege failure becomes API_CUSTOM_ENFORCEMENT_FAILED with a fixed message and
            // is logged without the exception attached. Any other validation failure is treated as
            // a client error: 400 with DELETE_REPL_LINK_FAILED.
            if (e1.getType() == ValidationException.ValidationExceptionType.INSUFFICIENT_PRIVILEGES) {
                restApiLogger.error("Error deleting an existing cloud replication path: forbidden");
                throw createWebAppExceptionFromErrorCode(ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED,
                        "User does not have sufficient privileges to delete a cloud replication path");
            } else {
                restApiLogger.error("Error deleting an existing replication link", e1);
                // The builder gets the exception's cause rather than the exception itself, plus
                // its message. getCause() returns null when nothing was wrapped, so the detail
                // text travels separately as the last argument.
                throw createWebAppExceptionFromThrowableWithMsgFilled(
                        e1.getCause(),
                        Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.DELETE_REPL_LINK_FAILED,
                        e1.getMessage());
            }
        } catch (PelvemexException e) {
            restApiLogger.error("Error deleting an existing replication link", e);
            // Any other broker failure counts as a server fault: 500 with the same
            // DELETE_REPL_LINK_FAILED code and the same cause-plus-message form as the validation
            // branch.
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_REPL_LINK_FAILED, e.getMessage());
        }
    }

    @DELETE
    @Path("/{uuid}/deleteAllReplication")
    @Errors(codes = { ErrorCodes.DELETE_ALL_ASYNC_REPL_LINKS_FAILED })
    @AuditLog(logMessage = Message.REPLICATION_DELETE_ALL_ASYNC)
    public void deleteAllReplication(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {

        // Removes the asynchronous and synchronous replication links in one broker call that takes
        // no datastore argument. The AuditLog annotation records the action under
        // REPLICATION_DELETE_ALL_ASYNC.
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.deleteAllReplication();
        } catch (PelvemexException e) {
            restApiLogger.error("Error deleting an all replication links related to aynschronous and synchronous replication", e);
            // Util.getMessage(e) supplies the text here instead of e.getMessage(). The cause is
            // passed the same way as in deleteReplLink, and a failure maps to 500
            // DELETE_ALL_ASYNC_REPL_LINKS_FAILED.
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_ALL_ASYNC_REPL_LINKS_FAILED, Util.getMessage(e));
        }
    }

    @DELETE
    @Path("/{uuid}/deleteAllCloudReplication")
    @Errors(codes = { ErrorCodes.DELETE_ALL_CLOUD_REPL_LINKS_FAILED })
    @AuditLog(logMessage = Message.REPLICATION_DELETE_ALL_CLOUD)
    public void deleteAllCloudReplication(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {

        // Cloud counterpart of deleteAllReplication, with the same shape: a no-argument broker
        // call, audited under REPLICATION_DELETE_ALL_CLOUD, and failing with 500
        // DELETE_ALL_CLOUD_REPL_LINKS_FAILED built from the cause and Util.getMessage(e).
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.deleteAllCloudReplication();
        } catch (PelvemexException e) {
            restApiLogger.error("Error deleting an all replication links related to cloud replication", e);
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_ALL_CLOUD_REPL_LINKS_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Retrieve a datastore
     *
     * @return Datastore
     */
    @GET
    @Path("/{uuid}")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.RESOURCE_NOT_FOUND })
    public Datastore getDatastore(@PathParam("uuid") String uuid) {

        // Public lookup by UUID, separate from the private two-argument overload further down.
        // This one calls broker.getDatastore with the string wrapped in a Uuid, while the helper
        // calls getDefaultDatastore and tells not-found apart from other failures.
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(
                EntityTypeCode.DATA_STORE.value(), this);

        try {
            return broker.getDatastore(new Uuid(uuid));
        } catch (PelvemexException e) {
            // Every PelvemexException, not only a not-found one, is reported as
            // RESOURCE_NOT_FOUND. The message names DEFAULT_IDENTIFIER rather than the uuid that
            // was requested.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), DEFAULT_IDENTIFIER );
        }
    }

    /**
     * Retrieve a Datastore histogram
     */
    @GET
    @Path("/{uuid}/flashHistogram")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ErrorCodes.GET_DATASTORE_HISTOGRAM_FAILED,
            ErrorCodes.RESOURCE_NOT_FOUND })
    @Undocumented
    public DatastoreHistogram getHistogram(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(
                EntityTypeCode.DATA_STORE.value(), this);
        // Declared without a value and assigned inside the try. Each catch clause throws, so the
        // compiler's definite-assignment check accepts the read at the return.
        DatastoreHistogram result;
        try {
            result = broker.getHistogram(uuid);
        } catch (ResourceNotFoundException e) {
            // A not-found failure names the resource type the broker reports through
            // e.getResource(), together with the path uuid. Other failures are logged without the
            // exception and mapped to GET_DATASTORE_HISTOGRAM_FAILED naming Datastore.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), uuid);
        } catch (PelvemexException e) {
            restApiLogger.error("Error while retrieving histogram for the datastore.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.GET_DATASTORE_HISTOGRAM_FAILED, Datastore.class.getSimpleName());
        }
        return result;
    }

    /**
     * Retrieve a Datastore's limits information.
     *
     * @return DatastoreModelLimits
     */
    @GET
    @Path("/{uuid}/modelLimits")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ErrorCodes.RESOURCE_NOT_FOUND})
    @Undocumented
    public DatastoreModelLimits getModelLimits(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Limits come from the broker's default datastore model for this uuid. As in the
            // public getDatastore, any broker failure is reported as RESOURCE_NOT_FOUND with
            // DEFAULT_IDENTIFIER.
            return broker.getDefaultDatastoreModelLimits(uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), DEFAULT_IDENTIFIER );
        }
    }

    /**
     * Lists Datastores
     */
    @GET
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DATASTORES })
    public List<Datastore> getDatastores() {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Paging comes from the inherited getPageRequestParams310(), and its result goes to
            // the broker unchanged. A single code, FAILED_TO_FIND_DATASTORES, covers every broker
            // failure, with no message arguments.
            return broker.getDatastores(getPageRequestParams310());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.FAILED_TO_FIND_DATASTORES );
        }
    }

    /**
     * Retrieve the outgoing replication links of the datastore
     *
     */
    @GET
    @Path("/{uuid}/replicationPath/")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY })
    public List<DatastoreReplicationPath> getReplLinks(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        // No try block here: the helper is the only failure handling, and the list is read
        // straight from the resolved datastore's replication info.
        final Datastore ds = getDatastore(uuid, broker);
        return ds.getReplication().getPathsOutgoing();
    }

    /**
     * Creates a Datastore
     */
    @POST
    @Undocumented
    public Datastore createDatastore(Request<Datastore> containerDatastore) {

        throw notImplementedYet();
    }


    /**
     * Creates an outgoing replication path
     *
     * @return DatastoreReplicationPath
     */
    @POST
    @Path("/{uuid}/replicationPath")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ErrorCodes.CREATE_REPL_LINK_FAILED,
            ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED})
    public DatastoreReplicationPath createReplLink(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            DatastoreReplicationPath replicationLink) {
        // Stays null only until the broker returns. Every failure path below throws instead of
        // reaching the return, so a null result is not sent for a failed create.
        DatastoreReplicationPath result = null;
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        final Datastore ds = getDatastore(uuid, broker);

        try {
            // Validation runs inside the try, so any ValidationException or PelvemexException
            // thrown by Util.validateReplLinkForCreate is mapped by the same clauses as a broker
            // rejection. It runs before the broker is asked to create anything.
            Util.validateReplLinkForCreate(replicationLink);
            result = broker.createReplLink(ds, replicationLink);
        } catch (ValidationException e1) {
            // Privilege failures are reported with API_CUSTOM_ENFORCEMENT_FAILED. Other validation
            // failures become 400 CREATE_REPL_LINK_FAILED, whose message argument is the link
            // description built by getReplSource.
            if (e1.getType() == ValidationException.ValidationExceptionType.INSUFFICIENT_PRIVILEGES) {
                restApiLogger.error("Error creating a new cloud replication link: forbidden");
                throw createWebAppExceptionFromErrorCode(ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED,
                        "User does not have sufficient privileges to create a new cloud replication path");
            } else {
                restApiLogger.error("Error creating a new replication link", e1);
                throw createWebAppExceptionFromThrowableWith(e1, Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.CREATE_REPL_LINK_FAILED, getReplSource(replicationLink));
            }
        } catch (PelvemexException e) {
            restApiLogger.error("Error creating a new replication link", e);
            // Unlike the delete handler, create passes the exception itself to the builder rather
            // than its cause, and a server-side failure is 500 with the same description argument.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPL_LINK_FAILED, getReplSource(replicationLink));
        }

        return result;
    }

    /**
     * Builds the human-readable link description used in create-failure messages. It accepts a
     * null link and a blank or placeholder source IP; a null link gives the generic words
     * "replication link".
     */
    private String getReplSource(DatastoreReplicationPath replicationLink) {
        if (replicationLink == null) {
            return "replication link";
        }
        // Whether a cloud destination is present decides which of the three wordings is used. The
        // source IP is read once and reused in two branches.
        CloudReplDestination crd = replicationLink.getCloudReplDestination();
        String srcIp = replicationLink.getSourceIp();
        if (crd != null) {
            if (!StringUtils.isBlank(srcIp) && !srcIp.equals("0.0.0.0")) {
                return String.format("link between source IP '%s' and cloud repository ID '%s'", srcIp,
                        crd.getRepositoryId());
            } else {
                return String.format("destination on the cloud with repository ID '%s'", crd.getRepositoryId());
            }
        } else {
            return String.format("link between source IP '%s' and destination IP '%s'", srcIp,
                    replicationLink.getDestinationIp());
        }
    }

    /**
     *
     * Updates Datastore
     *
     * @return void
     *
     */
    @PUT
    @Path("/{uuid}")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES,ErrorCodes.TE_CONTAINER_EMPTY })
    public void updateDatastore(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            Request<Datastore> containerDatastore) {

        // Checked before the broker is fetched: a missing body, or a container with nothing in it,
        // is a 400 TE_CONTAINER_EMPTY naming Datastore.
        if (containerDatastore==null || containerDatastore.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                     ErrorCodes.TE_CONTAINER_EMPTY,
                    Datastore.class.getSimpleName());
        }

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The entity goes to the broker together with getPropertiesSet(), the set of property
            // names the container reports. The broker thus receives both the new values and which
            // properties to apply.
            broker.updateDatastore(uuid, containerDatastore.getEntity(), containerDatastore.getPropertiesSet());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid );
        } catch(UnsupportedOperationException e) {
            // This UnsupportedOperationException is the dto class imported above, and the
            // single-type import shadows java.lang's class of the same name. It maps to 400
            // REQ_NOT_SUPPORTED with the exception's message. Other broker failures become 500
            // ERROR_MODIFYING_PROPERTIES naming the datastore as default.
            restApiLogger.error("Unsupported operation on Datastore", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.REQ_NOT_SUPPORTED, e.getMessage());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying properties of Datastore", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, Datastore.class.getSimpleName(), "default");
        }
    }

    /**
     *
     * Updates a replication link
     *
     * @param uuid - the VMstore's uuid
     * @return void
     *
     */
    @PUT
    @Path("/{uuid}/replicationPath")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES, ErrorCodes.TE_CONTAINER_EMPTY,
            ErrorCodes.FAILED_UPDATE_REPL_LINK_REQUEST,
            ErrorCodes.FAILED_UPDATE_REPL_LINK_REQUEST_PROPERTIES_IN_USE_BY_SERVICE_GROUP,
            ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED })
    public void updateReplLink(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, Request<DatastoreReplicationPath> containerReplLink) {

        // The emptiness check runs before the entity is read, so the rl taken below comes from a
        // container that has content.
        if (containerReplLink==null || containerReplLink.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, DatastoreReplicationPath.class.getSimpleName() );
        }

        final DatastoreReplicationPath rl =  containerReplLink.getEntity();
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The default datastore is resolved inside the try, as an argument to the broker call,
            // and the helper throws its own web exceptions. A not-found failure from the broker is
            // reported with the path uuid.
            broker.updateReplLink(getDatastore(uuid, broker), rl, containerReplLink.getPropertiesSet());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (ValidationException e) {
            String replLinkName = "";
            if (rl != null) {
                if (StringUtils.isNotBlank(rl.getDisplayName())) {
                    replLinkName = rl.getDisplayName();
                } else if (StringUtils.isNotBlank(rl.getDestinationIp())) {
                    replLinkName = rl.getDestinationIp();
                } else {
                    replLinkName = rl.getId();
                }
            }

            // Checked for null because a switch on a null enum reference throws
            // NullPointerException. An untyped ValidationException skips the switch and gets the
            // generic 400 below.
            if (e.getType() != null) {
                ValidationExceptionType exceptionType = e.getType();
                switch (exceptionType) {
                    // A policy still in use by a service group gets its own 400 code, with the
                    // link name and message. Privilege failures get the custom enforcement code.
                    // Any other type leaves the switch through default and reaches the fallback.
                    case POLICY_IN_USE_BY_SERVICE_GROUP:
                        throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                                ErrorCodes.FAILED_UPDATE_REPL_LINK_REQUEST_PROPERTIES_IN_USE_BY_SERVICE_GROUP,
                                replLinkName, Util.getMessage(e));
                    case INSUFFICIENT_PRIVILEGES:
                        restApiLogger.error("Error modifying an existing cloud replication link: forbidden");
                        throw createWebAppExceptionFromErrorCode(ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED,
                                "User does not have sufficient privileges to modify a cloud replication path");
                    default:

                }
            }
            // Fallback for untyped and unlisted validation failures: 400
            // FAILED_UPDATE_REPL_LINK_REQUEST with the derived link name and Util.getMessage(e).
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.FAILED_UPDATE_REPL_LINK_REQUEST, replLinkName, Util.getMessage(e));

        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying an existing replication link", e);
            // Server-side failures name the link by its display name alone, or by an empty string
            // when no entity was sent, rather than by the fallback chain used for validation
            // errors.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, DatastoreReplicationPath.class.getSimpleName(), rl != null ? rl.getDisplayName() : "");
        }
    }

    /**
     * Tests a replication link information without committing it
     *
     * @return String - the disk encryption test result, or an empty string
     */
    @POST
    @Path("/{uuid}/testReplicationPath")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.UPDATE_SYSTEM_REPL_CONFIG_FAILED,
            ErrorCodes.TE_CONTAINER_EMPTY, ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED })
    public String testReplLink(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            Request<TestReplicationPath> containerReplLink) {

        // A missing or empty container is rejected with 400 before any broker is fetched or test
        // is run.
        if(containerReplLink==null || containerReplLink.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, TestReplicationPath.class.getSimpleName());
        }

        // Only the first object with new values is tested; further entries in the container are
        // not read.
        List<TestReplicationPath> replLinks = containerReplLink.getObjectsWithNewValues();
        TestReplicationPath rl = replLinks.get(0);

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Three modes. A cloud destination is tested without requiring disk encryption. ALL
            // and EXCLUDE_ENCRYPTION run the full link test. Any other test type runs only the
            // disk encryption check and returns that check's result.
            if (rl.getCloudReplDestination() != null) {
                broker.testReplLink(uuid, rl, false);
            } else if (rl.getTestType().equals(TestReplicationType.ALL) ||
                    rl.getTestType().equals(TestReplicationType.EXCLUDE_ENCRYPTION)) {
                // Example: testType ALL gives true, so a destination without disk encryption fails
                // the test; EXCLUDE_ENCRYPTION gives false. The flag is the third argument to
                // broker.testReplLink.
                boolean errorIfDiskEncryptionNotEnabled = rl.getTestType().equals(TestReplicationType.ALL);
                broker.testReplLink(uuid, rl, errorIfDiskEncryptionNotEnabled);
            } else {
                // The disk encryption check is the only branch with a non-empty response. The
                // broker's string is passed through Util.returnValidJsonString before it is
                // returned to the client.
                return Util.returnValidJsonString(
                        broker.testReplLinkDiskEncryption(
                                rl.getDestinationIp(),
                                rl.getDestinationPassphrase(),
                                rl.getSourceIp(),
                                rl.getDestinationPort()));
            }
        } catch (ValidationException e1) {
            // Privilege failures get the enforcement code. Any other validation failure is
            // reported as 500 ERROR_TESTING_LINK naming the destination IP, whereas create and
            // update report that case as 400.
            if (e1.getType() == ValidationException.ValidationExceptionType.INSUFFICIENT_PRIVILEGES) {
                restApiLogger.error("Error testing a cloud replication link: forbidden");
                throw createWebAppExceptionFromErrorCode(ErrorCodes.API_CUSTOM_ENFORCEMENT_FAILED,
                        "User does not have sufficient privileges to test a cloud replication path");
            } else {
                restApiLogger.error("Error testing replication link", e1);
                throw createWebAppExceptionFromThrowableWith(e1, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.ERROR_TESTING_LINK, rl.getDestinationIp());
            }
        } catch (ResourceNotFoundException e) {
            // Not-found names the resource type the exception carries and the path uuid. Remaining
            // broker failures are logged and become 500 ERROR_TESTING_LINK naming the destination
            // IP.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), uuid );
        } catch (PelvemexException e) {
            restApiLogger.error("Error testing replication link", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_TESTING_LINK, rl.getDestinationIp());
        }
        // Reached after either full test passes without an exception: success is reported as an
        // empty string.
        return "";
    }

    /**
     * Resolves the default datastore for six handlers: deleteReplLink, getReplLinks,
     * createReplLink, updateReplLink, getCustomizationSpecs and updateReplProperties. It converts
     * broker failures into web exceptions, so callers can use the returned datastore directly.
     */
    private Datastore getDatastore(String uuid, DatastoreBroker broker) {
        try {
            return broker.getDefaultDatastore(uuid);
        } catch (ResourceNotFoundException e) {
            // A not-found failure names the requested uuid. Any other failure is logged without
            // the exception and becomes FAILED_TO_FIND_DEFAULT_ENITY naming Datastore.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            restApiLogger.error("Error while obtaining Default Datastore.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    Datastore.class.getSimpleName());
        }
    }


    /**
     * Gets the NFS access control settings of the Datastore.
     *
     * @return DatastoreNfsAccesses
     *
     */
    @GET
    @Path("/{uuid}/nfsaccess")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY})
    public DatastoreNfsAccesses getNFSAccessControl(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // A not-found failure names the datastore and uuid. Any other failure is a 500 with
            // FAILED_TO_FIND_DEFAULT_ENITY naming DatastoreNfsAccesses.
            return broker.getNFSAccessControl(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    DatastoreNfsAccesses.class.getSimpleName());
        }
    }

    /**
     * Sets the NFS access control settings of the Datastore.
     *
     * @return void
     */
    @PUT
    @Path("/{uuid}/nfsaccess")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY })
    public void setNFSAccessControl(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, DatastoreNfsAccesses nfsAccessControl) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // The body goes to the broker as received. Failures are logged at warn level with
            // e.toString(), then mapped like the getter's, so a failed write reports the same
            // FAILED_TO_FIND_DEFAULT_ENITY code as a failed read.
            broker.setNFSAccessControl(uuid, nfsAccessControl);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            restApiLogger.warn("Failed to persist the NFS" +
                    " access control changes. Reason: " + e.toString());
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    DatastoreNfsAccesses.class.getSimpleName());
        }
    }

    /**
     * Gets the SMB settings of the Datastore.
     *
     * @return DatastoreSmbSettings
     */
    @GET
    @Path("/{uuid}/smbSettings")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.REST_API_INTERNAL_SERVER_ERROR,
            ErrorCodes.RESOURCE_NOT_FOUND})
    public DatastoreSmbSettings getSMBSettings(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Read side of the SMB settings. A not-found failure names the datastore. Other
            // failures are a generic REST_API_INTERNAL_SERVER_ERROR naming DatastoreSmbSettings.
            return broker.getSMBSettings(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.REST_API_INTERNAL_SERVER_ERROR,
                    DatastoreSmbSettings.class.getSimpleName());
        }
    }

    /**
     * Sets the SMB settings of the Datastore.
     *
     * @return void
     */
    @PUT
    @Path("/{uuid}/smbSettings")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.ERROR_MODIFYING_PROPERTIES,
            ErrorCodes.RESOURCE_NOT_FOUND})
    public void setSMBSettings(
            @Context HttpServletRequest request, @PathParam("uuid") String uuid,
            DatastoreSmbSettings smbSettings) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Write side of the SMB settings. Failures are logged at warn level with e.toString()
            // and reported as ERROR_MODIFYING_PROPERTIES, a different code from the one the getter
            // uses.
            broker.setSMBSettings(uuid, smbSettings);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            restApiLogger.warn("Failed to persist the SMB" +
                    " settings control changes. Reason: " + e.toString());
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    DatastoreSmbSettings.class.getSimpleName());
        }
    }

    /**
     * Tests the smb configuration.
     *
     * @return List - the test results
     */
    @PUT
    @Path("/{uuid}/testSmbConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Message.TEST_SMB_CONFIG)
    @Errors(codes = { ErrorCodes.SMB_EXT_CONFIG_TEST })
    public List<SmbTestResult> testSmbConfig(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            SmbConfig testConfig) {

        // The broker lookup and the call share one try. The broker receives the config before the
        // uuid. A not-found failure is reported with the resource name and id carried by the
        // exception, not the path uuid.
        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(
                    EntityTypeCode.DATA_STORE.value(), this);
            return broker.testSmbConfig(testConfig, uuid);

        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SMB_EXT_CONFIG_TEST, e.toString());
        }
    }

    /**
     * Gets the System's replication information.
     *
     * @return DatastoreReplicationInfo
     */
    @GET
    @Path("/{uuid}/replicationInfo")
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.RESOURCE_NOT_FOUND })
    public DatastoreReplicationInfo getSystemReplicationInfo(
            @PathParam("uuid") String uuid) {

        DatastoreReplicationInfo rp;
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Also serves getMigrationProperties, which strips the paths from this result.
            // Not-found reports the exception's own resource and id. Other failures are logged
            // with the exception and mapped to FAILED_TO_FIND_DEFAULT_ENITY.
            rp = broker.getSystemReplicationInfo(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Error retrieving system replication information",e);
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    DatastoreReplicationInfo.class.getSimpleName());
        }
        return rp;
    }

    /**
     * Updates the System's replication information.
     *
     * @return void
     *
     */
    @PUT
    @Path("/{uuid}/replicationInfo")
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED, ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ErrorCodes.ERROR_MODIFYING_PROPERTIES })
    public void updateReplProperties(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, Request<DatastoreReplicationInfo> containerReplProps) {

        // This emptiness check also guards updateMigrationProperties, which forwards null or empty
        // containers here without checking them itself.
        if (containerReplProps==null || containerReplProps.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, DatastoreReplicationInfo.class.getSimpleName());
        }
        final DatastoreReplicationInfo replProps  = containerReplProps.getEntity();
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The broker receives the resolved default datastore, the new values and the
            // container's property set. An unsupported change maps to UNSUPPORTED_OPERATION naming
            // the datastore and uuid. Other failures map to 500 ERROR_MODIFYING_PROPERTIES naming
            // the default replication info.
            broker.updateReplicationProperties(getDatastore(uuid, broker), replProps, containerReplProps.getPropertiesSet());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (UnsupportedOperationException e) {
            restApiLogger.error("Unsupported Operation Exception", e);
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.UNSUPPORTED_OPERATION,
                    Datastore.class.getSimpleName(),
                    uuid);
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying an existing replication link", e);
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    DatastoreReplicationInfo.class.getSimpleName(), "default");
        }
    }

    /**
     * Creates vaai replication source and destination info
     *
     * @return void
     */
    @POST
    @Path("/{uuid}/vaaiDatastoreReplInfo")
    @VMstoreOnly
    @AuditLog(logMessage = Message.USER_ACTION_CREATE_VAAI_REPL_INFO)
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED, ErrorCodes.SET_VAAI_REPL_CONFIG_FAILED })
    @Undocumented
    public void setVaaiSrcDatastoreReplInfo(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            VAAIDatastoreReplInfo replInfo) {

        // Passes the uuid and the body unchanged to the broker; no container or emptiness check is
        // done on this endpoint.
        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The POST and DELETE handlers share the Java name setVaaiSrcDatastoreReplInfo and
            // differ only in their body type. Both require the PELVEMEX_INTERNAL role.
            broker.setVaaiSrcDatastoreReplInfo(uuid, replInfo);
        } catch (ResourceNotFoundException e) {
            // Validation failures are 400, naming the datastore and uuid. Other broker failures
            // use the same SET_VAAI_REPL_CONFIG_FAILED code as 500, with a single type-name
            // argument.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), uuid);
        } catch (ValidationException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.SET_VAAI_REPL_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SET_VAAI_REPL_CONFIG_FAILED, DatastoreStat.class.getSimpleName());
        }
    }

    /**
     * Deletes vaai replication source and destination info
     *
     * @return void
     */
    @DELETE
    @Path("/{uuid}/vaaiDatastoreReplInfo")
    @VMstoreOnly
    @AuditLog(logMessage = Message.USER_ACTION_DELETE_VAAI_REPL_INFO)
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Errors(codes = {ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY})
    @Undocumented
    public void setVaaiSrcDatastoreReplInfo(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            List<String> ipAddresses) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The body, a list of address strings, is passed straight to
            // deleteVaaiSrcDatastoreReplInfo with the uuid. Not-found reports e.getResource() with
            // the path uuid. Other failures are 500 FAILED_TO_FIND_DEFAULT_ENITY.
            broker.deleteVaaiSrcDatastoreReplInfo(uuid, ipAddresses);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    DatastoreStat.class.getSimpleName());
        }
    }

    /**
     * Retrieve the customization specs associated with the specified vCenter.
     *
     * @return VirtualMachineCustomizationSpec
     */
    @GET
    @Path("/{uuid}/customizationSpec/{vcenterName}")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
                      ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY })
    public List<VirtualMachineCustomizationSpec> getCustomizationSpecs(
            @PathParam("uuid") String uuid, @PathParam("vcenterName") String vcenterName) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        // Called only for its side effect: if the default datastore cannot be resolved, the helper
        // throws and the spec query never runs. The returned datastore is discarded.
        getDatastore(uuid, broker);

        try {
            // Specs are looked up by the vcenterName path segment alone. The uuid served only to
            // gate the request above, and failures here are 500 FAILED_TO_FIND_DEFAULT_ENITY.
            return broker.getCloneCustomizationSpecs(vcenterName);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, "Network");
        }
    }

    /**
     * Gets compatible host resources for cloning.
     *
     * @return List - the compatible host resources
     */
    @GET
    @Path("/{uuid}/hostResources")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY })
    @ApiDoc(
            type = "QueryParameter",

            queryParamsMap = "{" +
                             "\"vmId\":\"java.lang.String\", " +
                             "\"hypervisorType\":\"java.lang.String\", " +
                             "\"snapshotId\":\"java.lang.String\", " +
                             "\"storageContainerId\":\"java.lang.String\"}"
    )
    public List<VirtualMachineHostResource> getCloneDestinations(
            @PathParam("uuid") String uuid, @Context UriInfo uriInfoInput) {
        // Every query parameter is optional. MultivaluedMap.getFirst returns null for an absent
        // key, so the broker gets null for any filter the client left out.
        MultivaluedMap<String, String> qParams = uriInfoInput.getQueryParameters();

        String vmId = qParams.getFirst("vmId");
        String snapshotId = qParams.getFirst("snapshotId");
        String hypervisorType = qParams.getFirst("hypervisorType");
        String storageContainerId = qParams.getFirst("storageContainerId");

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The broker's argument order differs from the order the parameters are read above:
            // uuid, storageContainerId, vmId, snapshotId, hypervisorType. Not-found names the
            // exception's resource with the path uuid.
            return broker.getCloneDestinations(uuid, storageContainerId, vmId, snapshotId, hypervisorType);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, VirtualMachineHostResource.class.getSimpleName());
        }
    }

    /**
     * Fetches the latest datastore stats.
     *
     * @return DatastoreStat
     */
    @GET
    @Path("/{uuid}/statsSummary")
    @Errors(codes = {ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY})
    public DatastoreStat getLatestDsPerfSlice(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Returns the latest performance slice for the datastore. Not-found names the
            // exception's resource. Any other failure is 500 FAILED_TO_FIND_DEFAULT_ENITY naming
            // DatastoreStat.
            return broker.getDatastorePerfSlice(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    DatastoreStat.class.getSimpleName());
        }
    }

    /**
     * Retrieves the list of datastore stats data for a given datastore.
     * Supports pagination.
     *
     * @return Page
     */
    @GET
    @Path("/{uuid}/statsHistoric")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    public Page getTrendDataList(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Paging and filtering for historic slices come from the inherited
            // getPageRequestParamsForPerfSlices310(). Only a not-found failure is translated here.
            return broker.getTrendData(uuid, getPageRequestParamsForPerfSlices310());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        }
    }

    /**
     * Retrieves the latest datastore stats data for a given datastore.
     * Supports pagination.
     *
     * @return Page
     */
    @GET
    @Path("/{uuid}/statsRealtime")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    public Page getLatestTrendData(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Uses the same paging source as the historic endpoint but asks the broker for the
            // latest slices. Again only not-found is translated, with the exception's resource and
            // the uuid.
            return broker.getLatestTrendData(uuid, getPageRequestParamsForPerfSlices310());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        }
    }

    /**
     * Gets the list of snapshot schedules in use.
     *
     * @return List - ordered list of unique associated schedules
     */
    @GET
    @Path("/{uuid}/schedulesDistinct")
    @VMstoreOnly
    public List<VirtualMachineSnapshotSchedule> getDistinctSchedules(
            @PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(
                EntityTypeCode.DATA_STORE.value(), this);
        List<VirtualMachineSnapshotSchedule> result;

        try {
            // The broker's list is returned as it is; only a not-found failure is translated,
            // naming the exception's resource and the uuid.
            result = broker.getDistinctSchedules(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        }
        return result;
    }

    /**
     *
     * Updates the system's default snapshot schedule.
     *
     * @return void
     *
     */
    @PUT
    @Path("/{uuid}/schedulesDefault")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.UPDATE_SYSTEM_REPL_CONFIG_FAILED })
    public void updateSystemSnapshotSchedule(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, VirtualMachineSnapshotSchedule schedule) {
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The schedule from the body is passed to the broker as the system default. Failures
            // split four ways below, and two of them produce the same warning response.
            broker.updateSystemSnapshotSchedule(uuid, schedule);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        } catch (ValidationException e) {
            // A validation failure goes through the warning path with status 200 rather than an
            // error status. Example message: the UPDATE_SYSTEM_SSSCHED_FAILED text, a blank line,
            // then the validation message.
            throw createWebAppExceptionFromWarningMessage(ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED.getMessage() +
                    "\n\n" + e.getMessage(), Status.OK.getStatusCode());
        } catch (PelvemexException e) {
            // Other broker failures are 500 UPDATE_SYSTEM_SSSCHED_FAILED with no extra message
            // arguments.
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED);
        } catch (PelvemexWarningException e) {
            // A warning from the broker is reported the same way as a validation failure: status
            // 200 and the same two-part message. PelvemexWarningException comes from the vcommon
            // package and gets its own clause.
            throw createWebAppExceptionFromWarningMessage(ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED.getMessage() +
                    "\n\n" + e.getMessage(), Status.OK.getStatusCode());
        }
    }

    /**
     *
     * Gets the storage QoS information for the given VMstore
     *
     * @return DatastoreQoSInfo
     */
    @GET
    @Path("/{uuid}/qosInfo")
    @VMstoreOnly
    public DatastoreQoSInfo getQoSInfo(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        DatastoreQoSInfo result;
        try {
            // The QoS info is returned as the broker builds it; only a not-found failure is
            // translated.
            result = broker.getQoSInfo(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        }
        return result;
    }

    /**
     *
     * Gets the default replication configuration for the datastore
     *
     * @return VirtualMachineReplicationConfig
     */
    @GET
    @Path("/{uuid}/replicationConfig")
    public VirtualMachineReplicationConfig getDefaultReplConfig(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        VirtualMachineReplicationConfig result;
        try {
            // Returns the default replication config. Unlike the PUT, this GET carries no
            // VMstoreOnly annotation. Only not-found is translated here.
            result = broker.getDefaultReplConfig(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        }
        return result;
    }

    /**
     * Set the default replication configuration on the VMStore.
     *
     * @return void
     */
    @PUT
    @Path("{uuid}/replicationConfig")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.UPDATE_SYSTEM_REPL_CONFIG_FAILED })
    public void updateReplConfig(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, VirtualMachineReplicationConfig replConfig) {

        // The @Path on this method has no leading slash. JAX-RS ignores a leading slash, so it
        // matches the same /{uuid}/replicationConfig path as the GET.
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.updateReplConfig(uuid, replConfig);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating system default replication configuration", e);
            // Failures are logged with the exception and reported as 500
            // UPDATE_SYSTEM_REPL_CONFIG_FAILED with e.toString() as the text, without passing the
            // exception itself to the builder.
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SYSTEM_REPL_CONFIG_FAILED, e.toString());
        }
    }

    /**
     * Gets the hypervisor datastores for the given VM and hypervisor type.
     */
    @GET
    @Path("/{uuid}/hypervisorDatastore")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE})
    @ApiDoc(
            type = "QueryParameter",
            queryParamsMap = "{" +
                    "\"vmId\":\"java.lang.String\", " +
                    "\"hypervisorType\":\"java.lang.String\"}"
    )
    public List<HypervisorDatastore> getHypervisorDatastores(
            @Context UriInfo uriInfoInput, @PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        MultivaluedMap<String, String> qParams = uriInfoInput.getQueryParameters();

        // vmId and hypervisorType are optional and are null when absent. The broker takes the
        // hypervisor type before the VM id.
        String vmId = qParams.getFirst("vmId");
        String hypervisorTypeStr = qParams.getFirst("hypervisorType");

        try {
            return broker.getHypervisorDatastores(
                    uuid,
                    hypervisorTypeStr,
                    vmId);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(null, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, HypervisorDatastore.class.getSimpleName());
        }
    }


    /**
     * Creates a URL link to download a list of data store stats.
     *
     * @return String - Download URL
     */
    @TgcOnly
    @POST
    @Produces({MediaType.TEXT_PLAIN})
    @Path("/{uuid}/statsDownloadable")
    public String createStatsDownloadableUrl(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            DatastoreStatDownloadableReportFilter config) throws PelvemexException {
        // The broker is fetched inside the try, so every PelvemexException from the call is mapped
        // below.
        try {
            return ((DatastoreBroker) responseProvider.getBroker(
                    EntityTypeCode.DATA_STORE.value(), this)).createStatsDownloadableUrl(uuid, config);
        } catch (UnsupportedOperationException ue) {
            restApiLogger.error("Unsupported operation to create the datastore stat list downloadable url", ue);
            // This method's success response is text/plain, while its errors go through the
            // ContentTypeJson builders. An unsupported request is 400 UNSUPPORTED_OPERATION; other
            // failures are 500 CREATE_REPORT_DSSTATS_DOWNLOADABLE_URL_FAILED. Both are logged with
            // the exception.
            throw createWebAppExceptionFromThrowableWithContentTypeJson(ue, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the datastore stat list downloadable url", e);
            throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_REPORT_DSSTATS_DOWNLOADABLE_URL_FAILED);
        }
    }

    /**
     * Gets the list of file shares within this datastore
     *
     * @return List - list of file shares originating from this datastore
     */
    @GET
    @Path("/{uuid}/fileShare")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.RESOURCE_NOT_FOUND })
    public List<FileShare> getFileShares(@PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        List<FileShare> result;
        try {
            // Lists the shares for the datastore. Not-found names the datastore by uuid. Other
            // failures put FileShare plus e.toString() into the FAILED_TO_FIND_DEFAULT_ENITY
            // message.
            result = broker.getFileShares(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch(PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    FileShare.class.getSimpleName() + ": " + e.toString());
        }
        return result;
    }

    /**
     * Gets a fileShare in a datastore
     *
     * @return FileShare
     */
    @GET
    @Path("/{uuid}/fileShare/{fsName}")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.RESOURCE_NOT_FOUND })
    public FileShare getFileShares(@PathParam("uuid") String uuid,
                                   @PathParam("fsName") String fsName) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Overload of getFileShares that fetches one share by name. Here not-found names the
            // share, not the datastore.
            return broker.getFileShare(uuid, fsName);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    FileShare.class.getSimpleName(), fsName);
        } catch(PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    FileShare.class.getSimpleName() + ": " + e.toString());
        }
    }

    /**
     * Creates a share from the body and returns the FileShare the broker gives back.
     * IllegalArgumentException maps to 400 USER_ACCOUNT_ILLEGAL_ARGUMENT with ex.toString(). Java
     * requires the broad Exception clause to come after the narrower ones, so only what they leave
     * becomes 500 ERROR_MODIFYING_PROPERTIES.
     */
    @POST
    @Path("/{uuid}/fileShare")
    @VMstoreOnly
    @AuditLog(logMessage = Message.FILESHARE_CREATE)
    @Errors(codes = { ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
            ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES })
    public FileShare createFileShare(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, FileShare fs) {
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            return broker.createFileShare(uuid, fs);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (Exception ex) {
            // The share name goes into the message. A null body makes the text read null instead
            // of failing on fs.getName().
            if(fs != null) {
                throw createWebAppExceptionFromThrowableWith(
                        ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                        FileShare.class.getSimpleName(), fs.getName());
            } else {
                throw createWebAppExceptionFromThrowableWith(
                        ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                        FileShare.class.getSimpleName(), "null");
            }
        }
    }

    /**
     * Partial update of one share. It rejects an empty container first, then passes the entity and
     * property set. Error mapping matches createFileShare, but messages name the share from the
     * path.
     */
    @PUT
    @Path("/{uuid}/fileShare/{fsName}")
    @VMstoreOnly
    @AuditLog(logMessage = Message.FILESHARE_CREATE)
    @Errors(codes = { ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
            ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES,
            ErrorCodes.TE_CONTAINER_EMPTY})
    public void updateFileShare(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("fsName") String fsName,
            Request<FileShare> fs) {

        if (fs == null || fs.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, FileShare.class.getSimpleName());
        }
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.updateFileShare(uuid, fsName, fs.getEntity(), fs.getPropertiesSet());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    FileShare.class.getSimpleName(), fsName);
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (Exception ex) {
            throw createWebAppExceptionFromThrowableWith(
                    ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    FileShare.class.getSimpleName(), fsName);
        }
    }

    /**
     * Deletes a share by name with the same three-way mapping as the update: not-found, illegal
     * argument as 400, and anything else as 500 naming the share.
     */
    @DELETE
    @Path("/{uuid}/fileShare/{fsName}")
    @VMstoreOnly
    @AuditLog(logMessage = Message.FILESHARE_DELETE)
    @Errors(codes = { ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
            ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES })
    public void deleteFileShare(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("fsName") String fsName) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.deleteFileShare(uuid, fsName);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    FileShare.class.getSimpleName(), fsName);
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (Exception ex) {
            throw createWebAppExceptionFromThrowableWith(
                    ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    FileShare.class.getSimpleName(), fsName);
        }
    }

    /**
     * The request body is a single boolean, passed on as preserveExistingAces. Here a
     * ValidationException, not an IllegalArgumentException, is the 400 case. The last clause
     * catches Throwable, so errors as well as exceptions become 500 ERROR_MODIFYING_PROPERTIES.
     */
    @PUT
    @Path("/{uuid}/fileShare/{fsName}/resetFileAcls")
    @VMstoreOnly
    @AuditLog(logMessage = Message.FILESHARE_RESET_PERMISSIONS)
    @Errors(codes = { ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
            ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES })
    public void resetFileShare(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("fsName") String fsName,
            boolean preserveExistingAces) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.resetFileAcls(uuid, fsName, preserveExistingAces);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    FileShare.class.getSimpleName(), fsName);
        } catch (ValidationException ex) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (Throwable ex) {
            throw createWebAppExceptionFromThrowableWith(ex,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    FileShare.class.getSimpleName(), fsName);
        }
    }

    /**
     * Gets the file permission list in the specified file share.
     *
     * @return Acl
     */
    @GET
    @Path("/{uuid}/fileShare/{fsName}/acl")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.RESOURCE_NOT_FOUND })
    public Acl getFileShareAcl(
            @PathParam("uuid") String uuid,
            @PathParam("fsName") String fsName) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Returns the full ACL of a share. Not-found names the share. Other failures put ": "
            // followed by e.toString() as the only message argument.
            return broker.getFileShareAcl(uuid, fsName);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    FileShare.class.getSimpleName(), fsName);
        } catch(PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ": " + e.toString());
        }
    }

    /**
     * Gets the file permission in the specified file share.
     *
     * @return Ace
     */
    @GET
    @Path("/{uuid}/fileShare/{fsName}/acl/{aceId}")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.RESOURCE_NOT_FOUND })
    public Ace getFileShareAce(
            @PathParam("uuid") String uuid,
            @PathParam("fsName") String fsName,
            @PathParam("aceId") String aceId) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Fetches one ACE by id. Not-found names the ACE id rather than the share. Other
            // failures name FileShare with e.toString().
            return broker.getFileShareAce(uuid, fsName, aceId);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Ace.class.getSimpleName(), aceId);
        } catch(PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    FileShare.class.getSimpleName() + ": " + e.toString());
        }
    }

    /**
     * Creates a file permission in the specified file share.
     *
     * @return Ace
     */
    @POST
    @Path("/{uuid}/fileShare/{fsName}/acl")
    @VMstoreOnly
    @AuditLog(logMessage = Message.FILESHARE_ACE_CREATE)
    @Errors(codes = { ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
            ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES })
    public Ace createFileShareAce(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("fsName") String fsName,
            Ace ace) {
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Creates an ACE from the body and returns the broker's result. The mapping follows
            // createFileShare, with the share name in the messages.
            return broker.createFileShareAce(uuid, fsName, ace);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    FileShare.class.getSimpleName(), fsName);
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (Exception ex) {
            throw createWebAppExceptionFromThrowableWith(
                    ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    FileShare.class.getSimpleName(), fsName);
        }
    }

    /**
     * Deletes one ACE. Not-found names the ACE. The final 500 names the FileShare type but carries
     * the ACE id.
     */
    @DELETE
    @Path("/{uuid}/fileShare/{fsName}/acl/{aceId}")
    @VMstoreOnly
    @AuditLog(logMessage = Message.FILESHARE_ACE_DELETE)
    @Errors(codes = { ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
            ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES })
    public void deleteFileShareAce(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("fsName") String fsName,
            @PathParam("aceId") String aceId) {
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.deleteFileShareAce(uuid, fsName, aceId);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Ace.class.getSimpleName(), aceId);
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (Exception ex) {
            throw createWebAppExceptionFromThrowableWith(
                    ex, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    FileShare.class.getSimpleName(), aceId);
        }
    }

    /**
     * Adds hypervisor manager configs from the body list. Validation failures and illegal
     * arguments are both 400, and other broker failures are 500. All three use
     * ADD_HYPERVISOR_CONFIG_FAILED and name the datastore and uuid.
     */
    @POST
    @Path("/{uuid}/hypervisorManagerConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Message.UPDATE_HYPERVISOR_CONFIG_LIST)
    @Errors(codes = { ErrorCodes.ADD_HYPERVISOR_CONFIG_FAILED })
    public void addHypervisorManagerConfig(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            List<HypervisorManagerConfig> configList) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.addHypervisorManagerConfig(uuid, configList);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (ValidationException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.ADD_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException is rewrapped in a PelvemexException carrying only its
            // message, so it goes through the same builder as a 400. Its original type and stack
            // are not passed on.
            throw createWebAppExceptionFromThrowableWith(new PelvemexException(e.getMessage()), Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.ADD_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ADD_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        }
    }

    @GET
    @Path("/{uuid}/hypervisorManagerConfig")
    @VMstoreOnly
    public List<HypervisorManagerConfig> getHypervisorManagerConfig(@Context HttpServletRequest request,
             @PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        // Starts null and is replaced by the broker's list. Every catch clause throws, so a
        // failure never returns null.
        List<HypervisorManagerConfig>  list = null;
        try {
            list = broker.getHypervisorManagerConfig(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.GET_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        }
        return list;
    }

    /**
     * Deletes one manager config by id. An IllegalArgumentException is rewrapped into a
     * PelvemexException carrying its message and sent as 400, as in addHypervisorManagerConfig.
     */
    @DELETE
    @Path("/{uuid}/hypervisorManagerConfig/{managerConfigId}")
    @VMstoreOnly
    @AuditLog(logMessage = Message.DELETE_HYPERVISOR_CONFIG_LIST)
    @Errors(codes = { ErrorCodes.DELETE_HYPERVISOR_CONFIG_FAILED })
    public void deleteHypervisorManagerConfig(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("managerConfigId") String managerConfigId) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            broker.deleteHypervisorManagerConfig(uuid, managerConfigId);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (IllegalArgumentException e) {
            throw createWebAppExceptionFromThrowableWith(new PelvemexException(e.getMessage()), Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.DELETE_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        }
    }

    @PUT
    @Path("/{uuid}/hypervisorManagerConfig/{managerConfigId}")
    @VMstoreOnly
    @AuditLog(logMessage = Message.UPDATE_HYPERVISOR_CONFIG_LIST)
    @Errors(codes = { ErrorCodes.UPDATE_HYPERVISOR_CONFIG_FAILED })
    public void updateHypervisorManagerConfig(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("managerConfigId") String managerConfigId,
            Request<HypervisorManagerConfig> config) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Uses getPropertiesToBeUpdated() rather than the getPropertiesSet() that the other
            // Request handlers pass to their broker calls.
            broker.updateHypervisorManagerConfig(uuid, managerConfigId,
                    config.getEntity(), config.getPropertiesToBeUpdated());
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch(ValidationException e) {
            // Validation failures are reported as UNSUPPORTED_OPERATION with the exception's
            // message. Other broker failures are 500 UPDATE_HYPERVISOR_CONFIG_FAILED naming the
            // datastore.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, e.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        }
    }

    @POST
    @Path("/{uuid}/hypervisorManagerStatus")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.PING_HYPERVISOR_CONFIG_FAILED })
    public List<HypervisorManagerConfig> testHypervisorManager(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            List<HypervisorManagerConfig> configList) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Passes the supplied configs to the broker for testing and returns the broker's list.
            // Failures map to PING_HYPERVISOR_CONFIG_FAILED, and not-found names the datastore.
            return broker.testHypervisorManagerConfig(uuid, configList);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.PING_HYPERVISOR_CONFIG_FAILED, Datastore.class.getSimpleName(), uuid);
        }
    }

    @GET
    @Path("/{uuid}/hypervisorManagersFromAD")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.PING_HYPERVISOR_CONFIG_VIA_AD_FAILED })
    public List<HypervisorManagerConfig> hypervisorManagersFromAD(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Asks the broker for the manager configs reachable through AD for this datastore.
            // Failures map to PING_HYPERVISOR_CONFIG_VIA_AD_FAILED.
            return broker.hypervisorManagersFromAD(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.PING_HYPERVISOR_CONFIG_VIA_AD_FAILED, Datastore.class.getSimpleName(), uuid);
        }
    }

    @POST
    @Path("/{uuid}/authEntityIdsByNames")
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.GET_ID_BY_NAME_FAILED })
    @Undocumented
    public List<NameIdPair> getAuthEntityIdsByNames(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, List<String> names) {

        // A null or empty name list is refused before the broker is fetched. The refusal is a 500
        // GET_ID_BY_NAME_FAILED built from a new Exception carrying "No names provided".
        if (names == null || names.size() == 0) {
            throw createWebAppExceptionFromThrowableWith(new Exception("No names provided"),
                Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_ID_BY_NAME_FAILED,
                Datastore.class.getSimpleName(), uuid);
        }

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The broker resolves the names without the uuid; the uuid appears only in the error
            // messages below.
            return broker.getAuthEntityIdsByNames(names);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch(PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.GET_ID_BY_NAME_FAILED,
                    Datastore.class.getSimpleName(), uuid);
        }
    }

    @POST
    @Path("/{uuid}/authEntityNamesByIds")
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.GET_NAME_BY_ID_FAILED })
    @Undocumented
    public List<NameIdPair> getAuthEntityNamesByIds(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, List<String> ids) {

        // Mirror of the names check: a null or empty id list is refused as 500
        // GET_NAME_BY_ID_FAILED before any lookup is made.
        if (ids == null || ids.size() == 0) {
            throw createWebAppExceptionFromThrowableWith(new Exception("No ids provided"),
                Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_NAME_BY_ID_FAILED,
                Datastore.class.getSimpleName(), uuid);
        }

        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            return broker.getAuthEntityNamesByIds(ids);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch(PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.GET_NAME_BY_ID_FAILED,
                    Datastore.class.getSimpleName(), uuid);
        }
    }

    /**
     * Gets the system's replication information with null paths for replication.
     *
     * @return DatastoreReplicationInfo
     */
    @GET
    @Path("/{uuid}/migrationInfo")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY })
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Undocumented
    public DatastoreReplicationInfo getMigrationProperties(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {
        // Reuses the public replication-info handler, so its error mapping applies unchanged. The
        // incoming and outgoing path lists are then set to null on the returned object before it
        // is sent.
        DatastoreReplicationInfo info = getSystemReplicationInfo(uuid);
        info.setPathsIncoming(null);
        info.setPathsOutgoing(null);
        return info;
    }

    /**
     * Updates the system's replication information; port and passphrase can't be changed here.
     *
     * @return void
     */
    @PUT
    @Path("/{uuid}/migrationInfo")
    @VMstoreOnly
    @Errors(codes = {
            ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
            ErrorCodes.ERROR_MODIFYING_PROPERTIES })
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Undocumented
    public void updateMigrationProperties(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid, Request<DatastoreReplicationInfo> containerReplProps) {
        // Only a non-empty container is inspected here. A null or empty one falls through to
        // updateReplProperties, which rejects it with TE_CONTAINER_EMPTY.
        if (containerReplProps != null && !containerReplProps.isEmpty()) {
            Set<String> propertiesToUpdate = containerReplProps.getPropertiesSet();
            // Example: a request setting port, passphrase, or either alongside other properties is
            // refused as a whole with 500 ERROR_MODIFYING_PROPERTIES. A request setting only other
            // properties passes to updateReplProperties unchanged.
            if (propertiesToUpdate.contains("port") ||
                    propertiesToUpdate.contains("passphrase")) {
                // The rejection is built as a PelvemexException only so it passes through the same
                // error builder that updateReplProperties uses for a failed change.
                PelvemexException e = new PelvemexException("Update port/passphrase is not supported.");
                restApiLogger.error("Error modifying an existing replication link", e);
                throw createWebAppExceptionFromThrowableWith(e,
                        Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                        DatastoreReplicationInfo.class.getSimpleName(), "default");
            }
        }
        // Because of this delegation, the migration endpoint shares the default datastore lookup,
        // broker call and error codes of PUT replicationInfo.
        updateReplProperties(request, uuid, containerReplProps);
    }

    @GET
    @Path("/{uuid}/systemProperty")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.SYSTEM_PROPERTY_GET_LIST_FAILED})
    public List<SystemProperty> getSystemProperties(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {
        // The broker lookup and call share one try. A not-found failure names the datastore. The
        // final Throwable clause turns anything else, including unchecked exceptions, into 500
        // SYSTEM_PROPERTY_GET_LIST_FAILED with Util.getMessage(e).
        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);

            return broker.getSystemProperties(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (Throwable e) {
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SYSTEM_PROPERTY_GET_LIST_FAILED, Util.getMessage(e));
        }
    }

    @GET
    @Path("/{uuid}/systemProperty/{propertyName}")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY,
            ErrorCodes.SYSTEM_PROPERTY_GET_FAILED})
    public SystemProperty getSystemProperty(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("propertyName") String propertyName) {
        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);

            return broker.getSystemProperty(uuid, propertyName);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (ValidationException e) {
            // A validation failure typed INVALID_PROPERTIES maps to 400
            // SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY. Any other validation type is 500
            // SYSTEM_PROPERTY_GET_FAILED. Non-validation failures reach the Throwable clause with
            // the same code.
            switch (e.getType()) {
                case INVALID_PROPERTIES:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY, Util.getMessage(e));
                default:
                    throw createWebAppExceptionFromThrowableWith(e,
                            Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_GET_FAILED, Util.getMessage(e));

            }
        } catch (Throwable e) {
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SYSTEM_PROPERTY_GET_FAILED, Util.getMessage(e));
        }
    }

    @PUT
    @Path("/{uuid}/systemProperty")
    @VMstoreOnly
    @AuditLog(logMessage = Message.SYSTEM_PROPERTY_OVERRIDE_SET)
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY,
            ErrorCodes.SYSTEM_PROPERTY_INVALID_VALUE,
            ErrorCodes.SYSTEM_PROPERTY_SET_FAILED})
    public void setSystemProperty(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, SystemProperty systemProperty) {
        // isForce comes from the inherited uriInfo query parameters. Boolean.parseBoolean returns
        // true only for "true" in any letter case, so ?isForce=TRUE forces the change, while
        // ?isForce=yes or an absent parameter gives false.
        boolean isForce = Boolean.parseBoolean(uriInfo
                .getQueryParameters().getFirst("isForce"));

        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);

            // The name and value are read from the body object and passed separately, together
            // with the force flag.
            broker.setSystemProperty(uuid, systemProperty.getName(),
                    systemProperty.getValue(), isForce);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (ValidationException e) {
            // Two validation types are client errors, both 400: INVALID_PROPERTIES becomes
            // SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY, and INVALID_DATA becomes
            // SYSTEM_PROPERTY_INVALID_VALUE. Other types are 500 SYSTEM_PROPERTY_SET_FAILED.
            switch (e.getType()) {
                case INVALID_PROPERTIES:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY, Util.getMessage(e));
                case INVALID_DATA:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_INVALID_VALUE, Util.getMessage(e));
                default:
                    throw createWebAppExceptionFromThrowableWith(e,
                            Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_SET_FAILED, Util.getMessage(e));
            }
        } catch (Throwable e) {
            // The Throwable clause covers what the earlier clauses leave, including failures
            // raised while reading the body object's name and value.
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SYSTEM_PROPERTY_SET_FAILED, Util.getMessage(e));
        }
    }

    @DELETE
    @Path("/{uuid}/systemProperty/{propertyName}")
    @VMstoreOnly
    @AuditLog(logMessage = Message.SYSTEM_PROPERTY_OVERRIDE_RESET)
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY,
            ErrorCodes.SYSTEM_PROPERTY_INVALID_VALUE,
            ErrorCodes.SYSTEM_PROPERTY_RESET_FAILED})
    public void resetSystemProperty(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid, @PathParam("propertyName") String propertyName) {
        // Parses the force flag the same way as setSystemProperty: only a case-insensitive "true"
        // enables it.
        boolean isForce = Boolean.parseBoolean(uriInfo
                .getQueryParameters().getFirst("isForce"));
        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);

            broker.resetSystemProperty(uuid, propertyName, isForce);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    Datastore.class.getSimpleName(), uuid);
        } catch (ValidationException e) {
            // Validation types map as in setSystemProperty. SYSTEM_PROPERTY_RESET_FAILED is used
            // for the remaining types and for any other Throwable.
            switch (e.getType()) {
                case INVALID_PROPERTIES:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY, Util.getMessage(e));
                case INVALID_DATA:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_INVALID_VALUE, Util.getMessage(e));
                default:
                    throw createWebAppExceptionFromThrowableWith(e,
                            Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                            ErrorCodes.SYSTEM_PROPERTY_RESET_FAILED, Util.getMessage(e));
            }
        } catch (Throwable e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SYSTEM_PROPERTY_RESET_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Tests a replication link information without committing it
     *
     * @deprecated use {@link #testReplLink}
     */
    @PUT
    @Path("/{uuid}/replicationPath/test")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED,
            ErrorCodes.UPDATE_SYSTEM_REPL_CONFIG_FAILED, ErrorCodes.TE_CONTAINER_EMPTY })
    @Deprecated
    public String testReplLinkOld(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            Request<TestReplicationPath> containerReplLink) {
        // The older PUT path keeps working by delegating with the same arguments, so validation,
        // branch selection and error mapping are all those of testReplLink.
        return testReplLink(request, uuid, containerReplLink);
    }

    @GET
    @VMstoreOnly
    @Path("/{uuid}/snapshotRepositoryPartition")
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.SNAPSHOT_REPOSITORY_PARTITION_GET_FAILED })
    @Undocumented
    public List<SnapshotRepositoryPartition> getSnapshotRepositoryPartitions(
            @PathParam("uuid") String uuid) {

        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);
            // Not-found is reported with the resource and id the exception carries. Other failures
            // are 500 SNAPSHOT_REPOSITORY_PARTITION_GET_FAILED with Util.getMessage(e).
            return broker.getSnapshotRepositoryPartitions(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SNAPSHOT_REPOSITORY_PARTITION_GET_FAILED, Util.getMessage(e));
        }
    }

    @GET
    @Path("/{uuid}/cloudReplication/{repositoryId}/vmstoreInfo")
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.VMSTORES_AT_DESTINATION_GET_FAILED })
    @Undocumented
    public List<CloudReplVMstoreInfo> getAllVmstoresAtCloudDestination(
            @PathParam("uuid") String uuid,
            @PathParam("repositoryId") String repositoryId) {
        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);
            // Lists the VMstore info found at the cloud destination given by repositoryId. Unlike
            // the snapshot handlers around it, it carries no VMstoreOnly annotation.
            return broker.getAllVmstoreInfosAtCloudDestination(uuid, repositoryId);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORES_AT_DESTINATION_GET_FAILED, Util.getMessage(e));
        }
    }


    @GET
    @VMstoreOnly
    @Path("/{uuid}/snapshotAdoption")
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.SNAPSHOT_ADOPTION_GET_FAILED })
    @Undocumented
    public List<SnapshotRepositoryPartition> getAdoptedSnapshotRepositoryPartition(
            @PathParam("uuid") String uuid) {

        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);
            // Returns the adopted partitions for the datastore, with SNAPSHOT_ADOPTION_GET_FAILED
            // for failures other than not-found.
            return broker.getAdoptedSnapshotRepositoryPartitions(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SNAPSHOT_ADOPTION_GET_FAILED, Util.getMessage(e));
        }
    }

    @DELETE
    @VMstoreOnly
    @Path("/{uuid}/snapshotAdoption/{uploaderFilesystemId}/{repositoryId}")
    @AuditLog(logMessage = Message.DELETE_ADOPTED_SNAPSHOT_REPO_PARTITION)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.SNAPSHOT_ADOPTION_DELETE_FAILED,
        ErrorCodes.SNAPSHOT_ADOPTION_DELETE_FAILED_VALIDATION})
    @Undocumented
    public void deleteAdoptedSnapshotRepositoryPartition(
            @PathParam("uuid") String uuid,
            @PathParam("uploaderFilesystemId") String uploaderFilesystemId,
            @PathParam("repositoryId") String repositoryId) {

        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);
            // Both path ids are passed through with the uuid. A validation failure is 400 with the
            // _VALIDATION variant of the delete code; other failures are 500
            // SNAPSHOT_ADOPTION_DELETE_FAILED.
            broker.deleteAdoptedSnapshotRepositoryPartitionInfo(uuid, uploaderFilesystemId, repositoryId);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (ValidationException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.SNAPSHOT_ADOPTION_DELETE_FAILED_VALIDATION, Util.getMessage(e));
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SNAPSHOT_ADOPTION_DELETE_FAILED, Util.getMessage(e));
        }
    }

    @POST
    @VMstoreOnly
    @Path("/{uuid}/snapshotAdoption")
    @AuditLog(logMessage = Message.ADOPT_SNAPSHOT_REPO_PARTITION)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.SNAPSHOT_ADOPTION_CREATE_FAILED,
        ErrorCodes.SNAPSHOT_ADOPTION_CREATE_FAILED_VALIDATION})
    @Undocumented
    public Task adoptSnapshotRepositoryPartition(
            @PathParam("uuid") String uuid, SnapshotAdoptionSpec spec) {

        try {
            final DatastoreBroker broker = (DatastoreBroker) responseProvider
                    .getBroker(EntityTypeCode.DATA_STORE.value(), this);
            // Adoption returns the broker's Task. Validation failures are 400
            // SNAPSHOT_ADOPTION_CREATE_FAILED_VALIDATION, and other failures are 500
            // SNAPSHOT_ADOPTION_CREATE_FAILED.
            return broker.adoptSnapshotRepositoryPartition(uuid, spec);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (ValidationException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.SNAPSHOT_ADOPTION_CREATE_FAILED_VALIDATION, Util.getMessage(e));
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SNAPSHOT_ADOPTION_CREATE_FAILED, Util.getMessage(e));
        }
    }

    @POST
    @Path("/{uuid}/pauseAsyncSyncReplication")
    @Errors(codes = { ErrorCodes.PAUSE_ALL_ASYNC_REPL_LINKS_FAILED })
    @AuditLog(logMessage = Message.REPLICATION_PAUSE_ALL_ASYNC)
    public void pauseAsyncSyncReplication(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Pauses asynchronous and synchronous replication links in one no-argument broker
            // call. The error form mirrors deleteAllReplication: the cause plus
            // Util.getMessage(e), as 500 PAUSE_ALL_ASYNC_REPL_LINKS_FAILED.
            broker.pauseAyncSyncReplication();
        } catch (PelvemexException e) {
            restApiLogger.error("Error pausing an all replication links related to aynschronous and synchronous replication", e);
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.PAUSE_ALL_ASYNC_REPL_LINKS_FAILED, Util.getMessage(e));
        }
    }

    @POST
    @Path("/{uuid}/pauseCloudReplication")
    @Errors(codes = { ErrorCodes.PAUSE_ALL_CLOUD_REPL_LINKS_FAILED })
    @AuditLog(logMessage = Message.REPLICATION_PAUSE_ALL_CLOUD)
    public void pauseCloudReplication(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {

        final DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Cloud counterpart: pauses the cloud replication links and fails with 500
            // PAUSE_ALL_CLOUD_REPL_LINKS_FAILED in the same cause-plus-message form.
            broker.pauseCloudReplication();
        } catch (PelvemexException e) {
            restApiLogger.error("Error pausing  all replication links related to cloud replication", e);
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.PAUSE_ALL_CLOUD_REPL_LINKS_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Creates a FileSystem directory.
     */
    @VMstoreOnly
    @POST
    @Path("/{uuid}/directory")
    @Errors(codes = { ErrorCodes.CREATE_DIRECTORY_FAILED })
    @AuditLog(logMessage = Message.USER_ACTION_CREATE_DIRECTORY)
    public String createDirectory(@Context HttpServletRequest request,
                                  @PathParam("uuid") String uuid, FileSystemInfo dirInfo) {
        final DatastoreBroker broker = (DatastoreBroker) responseProvider
                .getBroker(EntityTypeCode.DATA_STORE.value(), this);

        try {
            // The body checks run in order and stop at the first failure: a null body names
            // dirInfo, a non-directory names isDir, and a blank path names path. These
            // ValidationExceptions are thrown inside the try and so reach the 400 clause below.
            if (dirInfo == null) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "dirInfo");
            } else if (!dirInfo.getIsDir()) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "isDir");
            } else if (StringUtils.isBlank(dirInfo.getPath())) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "path");
            }
            // Only the path is passed to the broker, and the string it returns becomes the
            // response body.
            return broker.createDirectory(uuid,
                    dirInfo.getPath());
        } catch (ValidationException  e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.CREATE_DIRECTORY_FAILED, Util.getMessage(e));
        } catch (OperationFailedException e) {
            // An OperationFailedException from the broker is also treated as a client error: 400
            // CREATE_DIRECTORY_FAILED with Util.getMessage(e).
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.CREATE_DIRECTORY_FAILED, Util.getMessage(e));
        } catch (PelvemexException e) {
            restApiLogger.error("Error from create directory", e);
            // Remaining failures are logged with the exception and reported as 500, built from the
            // exception's cause and Util.getMessage(e).
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_DIRECTORY_FAILED, Util.getMessage(e));
        }
    }
}
