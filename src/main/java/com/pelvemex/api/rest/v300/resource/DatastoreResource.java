/*
 * Exposes datastore operations over REST under /v300/datastore: listing and reading datastores,
 * managing replication paths and replication settings, NFS access lists, snapshot schedules, clone
 * destinations, hypervisor datastores and performance statistics. Each handler asks the inherited
 * responseProvider for the broker registered under the DATA_STORE entity code (or VIRTUAL_MACHINE
 * for the VM list), casts it to DatastoreBroker, and delegates the work. Handlers that act on one
 * datastore usually first check that the path uuid is non-empty, then load the Datastore through
 * the broker and turn a failed load into a 400, then run the operation and turn its failure into a
 * 500 carrying an ErrorCodes value. The class keeps no state of its own, so every request starts
 * with a fresh broker lookup.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity.EntityTypeCode;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v300.broker.DatastoreBroker;
import com.pelvemex.api.rest.v300.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v300.dto.domain.Datastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Interface to the storage containers present in the system
 */
@Path("/v300/datastore")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class DatastoreResource extends Resource
{
    /**
     * Reports to the Resource base the API version this class serves, which matches the v300
     * prefix in the class-level path.
     */
    @Override
    public RestApi.Version getVersion()
    {
        return RestApi.Version.IID300;
    }

    /**
     * Holds a single constant, UNDEFINED, and getUndefinedAction returns that same constant.
     */
    public enum Action implements ActionEnumType
    {
        UNDEFINED;

        @Override
        public Enum<?> getUndefinedAction()
        {
            return UNDEFINED;
        }
    }

    @Override
    protected <E extends Enum> Class<E> getActionEnumClass()
    {
        // Action.class is a Class<Action>, which cannot be cast straight to the caller's Class<E>;
        // casting through the raw Class first makes the unchecked conversion compile.
        return (Class<E>) (Class) DatastoreResource.Action.class;
    }

    @DELETE
    @VMstoreOnly
    @Path("/{dsUuid}")
    public void deleteDatastore(@PathParam("dsUuid") String dsUuid)
    {
        // Always throws whatever notImplementedYet builds, without fetching a broker or touching
        // the datastore.
        throw notImplementedYet();
    }

    @DELETE
    @VMstoreOnly
    @Path("/{dsUuid}/replicationPath/{id}")
    public void deleteReplLink(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, @PathParam("id") String smReplLinkId)
    {
        // validateDatastoreUuid rejects a null or empty path segment with a 400 before any broker
        // is fetched.
        validateDatastoreUuid(dsUuid);

        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        Datastore ds = null;
        try {
            // A failed lookup becomes a 400 with FAILED_TO_FIND_DEFAULT_DATASTORE; the broker's
            // exception is not attached as a cause, so its detail is lost here.
            ds = broker.getDatastore(new Uuid(dsUuid));
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }

        // The link is looked up before the delete runs, so that its label and endpoints can still
        // go into the error message if the delete fails; rl is null when no link matches the id,
        // and that case is handled below.
        ReplManager rm = ReplManager.getInstance();
        ReplLink rl = rm.findReplLink(smReplLinkId);

        try {
            broker.deleteReplLink(ds, smReplLinkId);
        } catch (PelvemexException e) {
            restApiLogger.error("Error deleting an existing replication link", e);

            // Fallback message values for a link that could not be found: the label becomes the
            // raw id from the path, and source, destination and VM list become "unknown".
            String label = smReplLinkId;
            String source = "unknown";
            String destination = "unknown";
            String vms = "unknown";
            if (rl != null) {
                label = rl.getLabel();
                source = rl.getSourceIp();
                destination = rl.getDestinationIp();
                // The list of VMs using the link is fetched only on this failure path, purely to
                // build the error message.
                List<String> vmNames = rm.getVMsUsingReplLink(smReplLinkId);
                int n;
                int limit = 10;
                // Caps the VM list at 10 names. With 13 names, n = 13 - 10 = 3, the first 10 names
                // are printed and " plus 3 more" is appended. With 10 or fewer names the whole
                // list is printed, and an empty list prints as "[]".
                if (vmNames.size() > limit) {
                    n = vmNames.size() - limit;
                    List<String> shortList = new ArrayList<String>();
                    for (int i = 0; i < limit; i++) {
                        shortList.add(vmNames.get(i));
                    }
                    // Arrays.toString renders the names as "[a, b, c]".
                    vms =  Arrays.toString(shortList.toArray()) + " plus " + n + " more";
                } else {
                    vms =  Arrays.toString(vmNames.toArray());
                }
            }
            // Unlike the lookup failure above, this 500 keeps the broker's exception as its cause
            // and fills four message arguments: label, source, destination and VMs.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_REPL_LINK_FAILED, label, source, destination, vms);
        }
    }

    @GET
    @TgcOnly
    public List<Datastore> getDatastores()
    {
        // Lists every datastore the broker returns. There is no uuid here; paging comes from the
        // request through getPageRequestParams.
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            return broker.getDatastores(getPageRequestParams());
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }
    }

    @GET
    @Path("/{dsUuid}")
    public Datastore getDatastore(@PathParam("dsUuid") String dsUuid)
    {
        validateDatastoreUuid(dsUuid);

        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Any broker failure, whatever its reason, is answered with the same 400 and
            // FAILED_TO_FIND_DEFAULT_DATASTORE.
            return broker.getDatastore(new Uuid(dsUuid));
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }
    }

    @GET
    @Path("/{dsUuid}/replicationPath/")
    public List<DatastoreReplicationPath> getReplLinks(@PathParam("dsUuid") String dsUuid)
    {
        validateDatastoreUuid(dsUuid);

        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        Datastore ds = null;
        try {
            ds = broker.getDatastore(new Uuid(dsUuid));
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }

        // Returns only the outgoing paths from the datastore's replication info; getReplProperties
        // returns that whole object instead.
        return ds.getReplication().getPathsOutgoing();
    }

    @POST
    @VMstoreOnly
    public Datastore createDatastore(Request<Datastore> dsContainer)
    {
        throw notImplementedYet();
    }

    @POST
    @VMstoreOnly
    @Path("/{dsUuid}/replicationPath")
    public DatastoreReplicationPath createReplLink(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, DatastoreReplicationPath rl)
    {
        validateDatastoreUuid(dsUuid);
        // Stays null unless createReplLink succeeds; the catch below always throws, so a null is
        // never returned from that path.
        DatastoreReplicationPath result = null;
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        Datastore ds = null;
        try {
            ds = broker.getDatastore(new Uuid(dsUuid));
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }

        try {
            result = broker.createReplLink(ds, rl);
        } catch (PelvemexException e) {
            restApiLogger.error("Error creating a new replication link", e);
            // The error message is filled from the request body's source and destination IPs, not
            // from anything the broker returned.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPL_LINK_FAILED, rl.getSourceIp(), rl.getDestinationIp());
        }

        return result;
    }

    @PUT
    @VMstoreOnly
    @Path("/{dsUuid}")
    public void updateDatastore(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<Datastore> dsContainer)
    {
        validateDatastoreUuid(dsUuid);

        // A missing body or an empty container is rejected with a 400 before the broker is
        // fetched.
        if (dsContainer == null || dsContainer.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY,  Datastore.class.getSimpleName());
        }
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // The path uuid is only checked for emptiness. The datastore to change is whatever the
            // container's entity describes; no lookup by uuid happens here, and getPropertiesSet
            // is passed along with it.
            broker.updateDatastore(dsContainer.getEntity(), dsContainer.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying properties of Datastore", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, Datastore.class.getSimpleName(), "default");
        }
    }

    @PUT
    @VMstoreOnly
    @Path("/{dsUuid}/replicationPath")
    public void updateReplLink(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationPath> containerReplLink)
    {
        validateDatastoreUuid(dsUuid);

        if (containerReplLink == null || containerReplLink.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY,  DatastoreReplicationPath.class.getSimpleName());
        }
        // The entity is read before the datastore lookup so its display name can be used in the
        // error message if the update fails.
        DatastoreReplicationPath rl = containerReplLink.getEntity();
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        Datastore ds = null;
        try {
            ds = broker.getDatastore(new Uuid(dsUuid));
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }
        try {
            // The datastore, the link from the body, and the container's set of properties all go
            // to the broker together; the link's identity comes from the body, not from the path.
            broker.updateReplLink(ds, rl, containerReplLink.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying an existing replication link", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, DatastoreReplicationPath.class.getSimpleName(), rl.getDisplayName());
        }
    }

    @PUT
    @VMstoreOnly
    @Path("/{dsUuid}/replicationPath/test")
    public void testReplLink(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationPath> containerReplLink)
    {
        validateDatastoreUuid(dsUuid);

        if (containerReplLink == null || containerReplLink.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY,  DatastoreReplicationPath.class.getSimpleName());
        }

        // Each object in the container is tested in turn. The first failure throws and ends the
        // loop, so later links are left untested. If the list is empty, nothing is tested and the
        // method returns normally.
        List<DatastoreReplicationPath> replLinks = containerReplLink.getObjectsWithNewValues();
        for (DatastoreReplicationPath rl : replLinks) {
            DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
            try {
                // The test is given only the destination IP, passphrase and port and the source
                // IP. The datastore uuid plays no part beyond the emptiness check.
                broker.testReplLink(rl.getDestinationIp(), rl.getDestinationPassphrase(), rl.getSourceIp(), rl.getDestinationPort());
            } catch (PelvemexException e) {
                restApiLogger.error("Error testing replication link", e);
                throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.ERROR_TESTING_LINK, rl.getDestinationIp());
            }
        }
    }

    /**
     * Throws a 404 with NON_DEFAULT_DATASTORES_NOT_SUPPORTED for any uuid that Uuid.isDefault
     * rejects.
     */
    private void validateDefaultUuid(String dsUuid)
    {
        if (!Uuid.isDefault(dsUuid)) {
            throw createWebAppExceptionFromStatus(Status.NOT_FOUND, ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED);
        }
    }

    private void validateDatastoreUuid(String dsUuid)
    {
        // StringUtils.isEmpty is true only for null and "", so a blank value such as " " passes
        // this check and reaches new Uuid.
        if (StringUtils.isEmpty(dsUuid)) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE);
        }
    }

    @GET
    @VMstoreOnly
    @Path("/{dsUuid}/vm")
    public Page getVMs(@PathParam("dsUuid") String vmsUuid)
    {
        // Returns all VMs; the datastore uuid is not used
        return ((VirtualMachineBroker) responseProvider.getBroker(EntityTypeCode.VIRTUAL_MACHINE.value(), this)).getVms(getPageRequestParams());
    }

    @GET
    @Path("/{dsUuid}/nfsaccess")
    public DatastoreNfsAccesses getNFSAccessControl(@PathParam("dsUuid") String dsUuid)
    {
        // The path uuid is neither validated nor passed on; the broker call takes no arguments, so
        // the same NFS access list is returned for any uuid.
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            return broker.getNFSAccessControl();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, DatastoreNfsAccesses.class.getSimpleName());
        }
    }

    @PUT
    @VMstoreOnly
    @Path("/{dsUuid}/nfsaccess")
    public void setNFSAccessControl(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, DatastoreNfsAccesses nfsAccessControl)
    {
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            broker.setNFSAccessControl(nfsAccessControl);
        } catch (PelvemexException e) {
            // Logs at warn with only e.toString(), without the stack trace that the error-level
            // logs elsewhere include. The broker's exception still becomes the 500's cause.
            restApiLogger.warn("Failed to persist the NFS access control changes. Reason: " + e.toString());
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, DatastoreNfsAccesses.class.getSimpleName());
        }
    }

    @GET
    @Path("/{dsUuid}/replicationInfo")
    public DatastoreReplicationInfo getReplProperties(@PathParam("dsUuid") String dsUuid)
    {
        // Unlike the other replication handlers, this one skips validateDatastoreUuid, so an empty
        // uuid goes straight to new Uuid.
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        Datastore ds = null;
        try {
            ds = broker.getDatastore(new Uuid(dsUuid));
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }

        // Returns the whole replication info; getReplLinks returns only its outgoing paths.
        return ds.getReplication();
    }

    @PUT
    @VMstoreOnly
    @Path("/{dsUuid}/replicationInfo")
    public void updateReplProperties(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationInfo> containerReplProps)
    {
        validateDatastoreUuid(dsUuid);

        if (containerReplProps == null || containerReplProps.isEmpty()) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY,  DatastoreReplicationInfo.class.getSimpleName());
        }
        // The entity is taken from the container before the datastore is loaded. The broker
        // receives it together with the container's property set.
        DatastoreReplicationInfo replProps = containerReplProps.getEntity();
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        Datastore ds = null;
        try {
            ds = broker.getDatastore(new Uuid(dsUuid));
        } catch (PelvemexException e) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }
        try {
            broker.updateReplicationProperties(ds, replProps, containerReplProps.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying an existing replication link", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, DatastoreReplicationInfo.class.getSimpleName(), "default");
        }
    }

    @GET
    @VMstoreOnly
    @Path("/{dsUuid}/customizationSpec/{vcenterName}")
    public List<VirtualMachineCustomizationSpec> getCustomizationSpecs(@PathParam("dsUuid") String dsUuid, @PathParam("vcenterName") String vcenterName)
    {
        validateDatastoreUuid(dsUuid);

        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // vcenterName is passed through as given; the datastore uuid is only checked for
            // emptiness and is not passed to the broker.
            return broker.getCloneCustomizationSpecs(vcenterName);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, "Network");
        }
    }

    @GET
    @VMstoreOnly
    @Path("/{dsUuid}/hostResources")
    public List<VirtualMachineHostResource> getCloneDestinations(@PathParam("dsUuid") String dsUuid, @Context UriInfo uriInfo)
    {
        // Every query parameter is optional. getFirst returns null when a parameter is absent and
        // the first value when it is repeated, so the broker must accept nulls. The path dsUuid is
        // not used; the container id comes from the storageContainerId query parameter.
        MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
        String vmId = qParams.getFirst("vmId");
        String snapshotId = qParams.getFirst("snapshotId");
        // hypervisorType is passed as a raw string here, while getHypervisorDatastores converts
        // and checks it first.
        String hypervisorType = qParams.getFirst("hypervisorType");
        String storageContainerId = qParams.getFirst("storageContainerId");

        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            return broker.getCloneDestinations(storageContainerId, vmId, snapshotId, hypervisorType);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, VirtualMachineHostResource.class.getSimpleName());
        }
    }

    @GET
    @Path("/{dsUuid}/statsSummary")
    public DatastoreStat getLatestDsPerfSlice(@PathParam("dsUuid") String dsUuid)
    {
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            // The path uuid is passed as a raw string with no emptiness check; any broker failure
            // becomes a 500 with the broker's exception as its cause.
            return broker.getDatastorePerfSlice(dsUuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, DatastoreStat.class.getSimpleName());
        }
    }

    @GET
    @Path("/{dsUuid}/statsHistoric")
    public Page getTrendDataList(@PathParam("dsUuid") String dsUuid)
    {
        // The slice paging comes from getPageRequestParamsForPerfSlices rather than
        // getPageRequestParams. Nothing is caught here, so any unchecked exception from the broker
        // reaches the framework unmapped.
        return ((DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this)).getTrendData(dsUuid, getPageRequestParamsForPerfSlices());
    }

    @GET
    @Path("/{dsUuid}/statsRealtime")
    public Page getLatestTrendData(@PathParam("dsUuid") String dsUuid)
    {
        // This uses the same paging helper as the historic endpoint, but asks the broker for the
        // latest trend data instead.
        return ((DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this)).getLatestTrendData(dsUuid, getPageRequestParamsForPerfSlices());
    }

    @GET
    @VMstoreOnly
    @Path("/{dsUuid}/schedulesDistinct")
    public List<VirtualMachineSnapshotSchedule> getDistinctSchedules(@PathParam("dsUuid") String dsUuid)
    {
        // The path uuid is ignored; the distinct schedules come from the broker without reference
        // to any datastore.
        return ((DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this)).getDistinctSchedules();
    }

    @PUT
    @VMstoreOnly
    @Path("/{dsUuid}/schedulesDefault")
    public void updateSystemSnapshotSchedule(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, VirtualMachineSnapshotSchedule schedule)
    {
        // The schedule from the body is handed over unchecked. A failure becomes a 500 with the
        // cause attached and no message arguments.
        try {
            ((DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this)).updateSystemSnapshotSchedule(schedule);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED);
        }
    }

    @GET
    @VMstoreOnly
    @Path("/{dsUuid}/replicationConfig")
    public VirtualMachineReplicationConfig getDefaultReplConfig(@PathParam("dsUuid") String dsUuid)
    {
        // The path uuid is ignored; the broker returns one system-wide default configuration.
        return ((DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this)).getDefaultReplConfig();
    }

    /**
     * The path below has no leading slash. JAX-RS resolves it relative to the class path either
     * way, so it maps to the same URL as the GET above.
     */
    @PUT
    @VMstoreOnly
    @Path("{dsUuid}/replicationConfig")
    public void updateReplConfig(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, VirtualMachineReplicationConfig replConfig)
    {
        try {
            ((DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this)).updateReplConfig(replConfig);
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating system default replication configuration", e);
            // Unlike most handlers, this does not attach the broker's exception as a cause; its
            // toString text becomes the message argument instead.
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SYSTEM_REPL_CONFIG_FAILED, e.toString());
        }
    }

    /**
     * Returns the hypervisor datastores, optionally filtered by the
     * query parameters vmId and hypervisorType.
     *
     * @param uriInfo
     * @return
     */
    @GET
    @VMstoreOnly
    @Path("/{dsUuid}/hypervisorDatastore")
    public List<HypervisorDatastore> getHypervisorDatastores(@Context UriInfo uriInfo)
    {
        HypervisorType hypervisorType = null;
        // get the optional vmId and hypervisorType query parameters
        MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
        String vmId = qParams.getFirst("vmId");
        String hypervisorTypeStr = qParams.getFirst("hypervisorType");
        // An absent hypervisorType means no filter. An unknown value, for which fromString returns
        // null, is logged and answered with a 400.
        if (hypervisorTypeStr != null) {
            hypervisorType = HypervisorType.fromString(hypervisorTypeStr);
            if (hypervisorType == null) {
                restApiLogger.error("Invalid hypervisor type:" + hypervisorTypeStr);
                throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "hypervisorType=" + hypervisorTypeStr);
            }
        }

        // The dsUuid in the path is matched but never bound to a parameter, so it has no effect on
        // the result. vmId is passed through, and it is null when absent.
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this);
        try {
            return broker.getHypervisorDatastores(hypervisorType, vmId);
        } catch (PelvemexException e) {
            // Passes null as the throwable, so the broker's exception is not carried into the 500
            // response.
            throw createWebAppExceptionFromThrowableWith(null, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, HypervisorDatastore.class.getSimpleName());
        }

    }

    /**
     * Maps under the same datastore path despite having no leading slash, and returns the broker's
     * String result unchanged.
     */
    @POST
    @TgcOnly
    @Path("{dsUuid}/statsDownloadable")
    public String createStatsDownloadableUrl(@PathParam("dsUuid") String dsUuid, DatastoreStatDownloadableReportFilter config) throws PelvemexException
    {
        // PelvemexException is declared rather than caught, so broker failures leave this method
        // unwrapped.
        return ((DatastoreBroker) responseProvider.getBroker(EntityTypeCode.DATA_STORE.value(), this)).createStatsDownloadableUrl(dsUuid, config);
    }

}
