/*
 * Serves the single default datastore: its properties, replication links and settings, NFS access
 * rules, clone helpers, performance statistics and snapshot schedules. Most handlers look up the
 * datastore broker by entity type code, the VM list uses the virtual machine broker, and they
 * delegate to it. Handlers that call validateDefaultUuid answer 404 for any non-default uuid, and
 * the update and test handlers reject a null or empty request container with 400. Broker failures
 * become 500 responses with an error code and message arguments, and getDefaultDatastore is the
 * shared way to load the datastore, failing with its own 500.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.DatastoreBroker;
import com.pelvemex.api.rest.v110.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Datastore;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/v110/datastore")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class DatastoreResource extends Resource
{
    /**
     * This is the action type the base resource asks for. Its only constant is UNDEFINED, which is
     * also what getUndefinedAction returns, so this resource defines no named actions.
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

    /**
     * This hands the Action enum class to the base resource; the unchecked cast is needed because
     * the generic E cannot be shown to be Action.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected <E extends Enum> Class<E> getActionEnumClass()
    {
        return (Class<E>) Action.class;
    }

    @DELETE
    @Path("/{dsUuid}")
    public void deleteDatastore(@PathParam("dsUuid")String dsUuid)
    {
        throw notImplementedYet();
    }

    @DELETE
    @Path("/{dsUuid}/replicationPath/{id}")
    public void deleteReplLink(@Context HttpServletRequest request,
                                @PathParam("dsUuid") String dsUuid, @PathParam("id") String smReplLinkId)
    {
        // Validation runs first, so a non-default uuid fails with 404 before any broker or
        // replication lookup happens.
        validateDefaultUuid(dsUuid);
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);

        Datastore ds = getDefaultDatastore(broker);
        // The link is looked up before the delete, so its label, addresses and VM list are still
        // at hand to build the error message if the delete fails.
        ReplManager rm = ReplManager.getInstance();
        ReplLink rl = rm.findReplLink(smReplLinkId);
        try {
            broker.deleteReplLink(ds, smReplLinkId);
        }
        catch (PelvemexException e){
            restApiLogger.error("Error deleting an existing replication link", e);
            // These are fallbacks for when no link was found: the label is the raw id, and source,
            // destination and VM list all read unknown.
            String label = smReplLinkId;
            String source = "unknown";
            String destination = "unknown";
            String vms = "unknown";

            if (rl != null){
                label = rl.getLabel();
                source = rl.getSourceIp();
                destination = rl.getDestinationIp();
                List<String> vmNames = rm.getVMsUsingReplLink(smReplLinkId);
                // At most ten VM names are listed. For example, 13 names give the first 10 in
                // brackets followed by " plus 3 more"; ten or fewer are all listed with no suffix.
                int limit = 10;
                if (vmNames.size() > limit){
                    int num = vmNames.size() - limit;
                    List<String> shortList = new ArrayList();
                    for (int i=0; i<limit; i++) shortList.add(vmNames.get(i));
                    vms = Arrays.toString(shortList.toArray()) + " plus " + num + " more";
                }
                else
                    vms = Arrays.toString(vmNames.toArray());
            }
            // The message arguments are passed in the order label, source, destination and VM
            // list, with the broker exception attached as cause.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                         ErrorCodes.DELETE_REPL_LINK_FAILED, label, source, destination, vms);
        }
    }

    @GET
    @Path("/{dsUuid}")
    public Datastore getDatastore(@PathParam("dsUuid")String dsUuid) {
        validateDefaultUuid(dsUuid);
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);

        try {
            // Once the uuid has passed validation, the broker's default datastore is returned as
            // it is.
            return broker.getDefaultDatastore();
        } catch (PelvemexException e) {
            // The cause passed is null, so the PelvemexException is neither logged nor attached to
            // the 500.
            throw createWebAppExceptionFromThrowableWith(null, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                     ErrorCodes.FAILED_TO_FIND_DEFAULT_DATASTORE, Datastore.class.getSimpleName());
        }
    }


    @GET
    @Path("/{dsUuid}/replicationPath/")
    public List<DatastoreReplicationPath> getReplLinks(@PathParam("dsUuid") String dsUuid)
    {
        validateDefaultUuid(dsUuid);
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        // getDefaultDatastore already turns a broker failure into a 500, so ds is a loaded
        // datastore from here on.
        Datastore ds = getDefaultDatastore(broker);
        // Only the outgoing paths of the datastore's replication info are returned.
        return ds.getReplication().getPathsOutgoing();
    }

    @POST
    public Datastore createDatastore(Request<Datastore> dsContainer)
    {
        throw notImplementedYet();
    }

    @POST
    @Path("/{dsUuid}/replicationPath")
    public DatastoreReplicationPath createReplLink(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, DatastoreReplicationPath rl)
    {
        validateDefaultUuid(dsUuid);
        DatastoreReplicationPath result = null;
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);

        // The datastore is loaded outside the try, so a failure there surfaces as its own 500
        // rather than as the create-link error.
        Datastore ds = getDefaultDatastore(broker);
        try{
           // Every PelvemexException is rethrown, so the result is always the broker's return value.
           result = broker.createReplLink(ds, rl);
        }
        catch (PelvemexException e){
            restApiLogger.error("Error creating a new replication link", e);
            // The error names the source and destination addresses taken from the request body.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                        ErrorCodes.CREATE_REPL_LINK_FAILED, rl.getSourceIp(), rl.getDestinationIp());
        }
        return result;
    }

    @PUT
    @Path("/{dsUuid}")
    public void updateDatastore(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<Datastore> dsContainer)
    {
        validateDefaultUuid(dsUuid);
        // An absent body or an empty container gives a 400, checked before the broker is fetched.
        if (dsContainer == null || dsContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, Datastore.class.getSimpleName());
        }
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            // The container's set-property list is passed with the entity.
            broker.updateDatastore(dsContainer.getEntity(), dsContainer.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying properties of Datastore", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                      ErrorCodes.ERROR_MODIFYING_PROPERTIES, Datastore.class.getSimpleName(), "default");
        }
    }

    @PUT
    @Path("/{dsUuid}/replicationPath")
    public void updateReplLink(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationPath> containerReplLink)
    {
        validateDefaultUuid(dsUuid);
        if (containerReplLink == null || containerReplLink.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, DatastoreReplicationPath.class.getSimpleName());
        }
        // The link is taken from the container before the try, so the catch can name it by its
        // display name.
        DatastoreReplicationPath rl = containerReplLink.getEntity();
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            // A failure inside getDefaultDatastore is already turned into a web exception, not a
            // PelvemexException. It passes this catch and surfaces as its own 500.
            broker.updateReplLink(getDefaultDatastore(broker), rl, containerReplLink.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying an existing replication link", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                      ErrorCodes.ERROR_MODIFYING_PROPERTIES, DatastoreReplicationPath.class.getSimpleName(), rl.getDisplayName());
        }
    }

    @PUT
    @Path("/{dsUuid}/replicationPath/test")
    public void testReplLink(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationPath> containerReplLink)
    {
        validateDefaultUuid(dsUuid);
        if (containerReplLink == null || containerReplLink.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, DatastoreReplicationPath.class.getSimpleName());
        }
        // Every object from the container is tested in list order. The first failure throws, so
        // links after it are not tested.
        List<DatastoreReplicationPath> replLinks = containerReplLink.getObjectsWithNewValues();
        for (DatastoreReplicationPath rl : replLinks) {
            // The broker is fetched again on each pass of the loop.
            DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
            try {
                // The arguments are passed in the order destination address, passphrase, source
                // address, destination port.
                broker.testReplLink(rl.getDestinationIp(), rl.getDestinationPassphrase(), rl.getSourceIp(), rl.getDestinationPort());
            } catch (PelvemexException e) {
                restApiLogger.error("Error testing replication link", e);
                throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                          ErrorCodes.ERROR_TESTING_LINK, rl.getDestinationIp());
            }
        }
    }



    /*
     * Only the single default datastore can be addressed; any other uuid is reported as not found.
     */
    protected void validateDefaultUuid(String dsUuid) {
        if (!Uuid.isDefault(dsUuid)) {
            throw createWebAppExceptionFromStatus(Response.Status.NOT_FOUND, ErrorCodes.NON_DEFAULT_DATASTORES_NOT_SUPPORTED);
        }
    }

    /**
     * Turns a PelvemexException into a 500 with a fixed error code. Only a plain message is logged,
     * without the exception, and no cause is attached.
     */
    private Datastore getDefaultDatastore(DatastoreBroker broker) {
        try {
            return broker.getDefaultDatastore();
        } catch (PelvemexException e) {
            restApiLogger.error("Error while obtaining Default Datastore.");
            throw createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR , ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY);
        }
    }



    @GET
    @Path("/{dsUuid}/vm")
    public Page getVMs(@PathParam("dsUuid")String vmsUuid) {
        // No uuid check is made here. The path value is bound but not passed on, and the list
        // comes from the virtual machine broker with the request's paging parameters.
        return ((VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this)).getVms(getPageRequestParams());
    }

    @GET
    @Path("/{dsUuid}/nfsaccess")
    public DatastoreNfsAccesses getNFSAccessControl(@PathParam("dsUuid")String dsUuid) {
        // No uuid check is made here, and the broker call takes no datastore argument.
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            return broker.getNFSAccessControl();
        } catch (PelvemexException e) {
            // A lookup failure is reported with FAILED_TO_FIND_DEFAULT_ENITY and the NFS access
            // type name, with the cause attached.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                      ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, DatastoreNfsAccesses.class.getSimpleName());
        }
    }

    @PUT
    @Path("/{dsUuid}/nfsaccess")
    public void setNFSAccessControl(@Context HttpServletRequest request, @PathParam("dsUuid")String dsUuid, DatastoreNfsAccesses nfsAccessControl) {
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            // The body is handed to the broker as given; the request and the uuid are not used.
            broker.setNFSAccessControl( nfsAccessControl);
        } catch (PelvemexException e) {
            // The failure is logged as a warning with only the exception text. It is then mapped
            // with the same error code as the read above.
            restApiLogger.warn("Failed to persist the NFS access control changes. Reason: " +e.toString());
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                         ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, DatastoreNfsAccesses.class.getSimpleName());
        }
    }

    @GET
    @Path("/{dsUuid}/replicationInfo")
    public DatastoreReplicationInfo getReplProperties(@PathParam("dsUuid") String dsUuid)
    {
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        // Unlike getReplLinks, this skips validateDefaultUuid and returns the whole replication
        // info, not only the outgoing paths.
        return getDefaultDatastore(broker).getReplication();
    }

    @PUT
    @Path("/{dsUuid}/replicationInfo")
    public void updateReplProperties(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationInfo> containerReplProps)
    {
        validateDefaultUuid(dsUuid);
        if (containerReplProps == null || containerReplProps.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, DatastoreReplicationInfo.class.getSimpleName());
        }
        DatastoreReplicationInfo replProps = containerReplProps.getEntity();
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            // The default datastore is loaded inside the argument list; a failure there is a web
            // exception, so it bypasses this catch and surfaces as its own 500.
            broker.updateReplicationProperties(getDefaultDatastore(broker), replProps, containerReplProps.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying an existing replication link", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                      ErrorCodes.ERROR_MODIFYING_PROPERTIES, DatastoreReplicationInfo.class.getSimpleName(), "default");
        }

    }

    @GET
    @Path("/{dsUuid}/customizationSpec/{vcenterName}")
    public List<VirtualMachineCustomizationSpec> getCustomizationSpecs(@PathParam("dsUuid")String dsUuid,
                                                                         @PathParam("vcenterName") String vcenterName) {
        validateDefaultUuid(dsUuid);
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Specs are looked up by the vcenterName path value. A failure is reported with the
            // type name Network.
            return broker.getCloneCustomizationSpecs(vcenterName);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                      ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, "Network");
        }
    }

    @GET
    @Path("/{dsUuid}/hostResources")
    public List<VirtualMachineHostResource> getCloneDestinations(@PathParam("dsUuid")String dsUuid, @Context UriInfo uriInfo) {
        validateDefaultUuid(dsUuid);
        MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
        // getFirst yields null when vmId is absent, and that null is passed to the broker
        // unchanged.
        String vmId = qParams.getFirst("vmId");
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            // Here the validated path uuid itself is passed to the broker, along with the optional
            // vmId.
            return broker.getCloneDestinations(dsUuid, vmId);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                      ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, VirtualMachineHostResource.class.getSimpleName());
        }
    }

    // PERF
    @GET
    @Path("/{dsUuid}/statsSummary")
    public DatastoreStat getLatestDsPerfSlice(@PathParam("dsUuid") String dsUuid) {
        // The performance endpoints below make no uuid check, and the path value is not passed to
        // the broker.
        DatastoreBroker broker = (DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this);
        try {
            return broker.getDatastorePerfSlice();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                                       ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, DatastoreStat.class.getSimpleName());
        }
    }

    @GET
    @Path("/{dsUuid}/statsHistoric")
    public Page getTrendDataList(@PathParam("dsUuid")String dsUuid) {
        // The list is paged with the perf-slice variant of the paging parameters, which the
        // realtime endpoint below also uses.
        return ((DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this)).getTrendData(getPageRequestParamsForPerfSlices());
    }

    @GET
    @Path("/{dsUuid}/statsRealtime")
    public Page getLatestTrendData(@PathParam("dsUuid")String dsUuid) {
        return ((DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this)).getLatestTrendData(getPageRequestParamsForPerfSlices());
    }

    @GET
    @Path("/{dsUuid}/schedulesDistinct")
    public List<VirtualMachineSnapshotSchedule> getDistinctSchedules(@PathParam("dsUuid") String dsUuid) {
        // The broker's list is returned directly, with no uuid check and no error mapping.
        return ((DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this)).getDistinctSchedules();
    }

    @PUT
    @Path("/{dsUuid}/schedulesDefault")
    public void updateSystemSnapshotSchedule(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid,
                                      VirtualMachineSnapshotSchedule dsSnapshotSched) {
        try {
            ((DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this)).updateSystemSnapshotSchedule(dsSnapshotSched);
        } catch (PelvemexException e) {
            // A failure maps to a 500 with UPDATE_SYSTEM_SSSCHED_FAILED and no message arguments,
            // with the cause attached.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED);
        }
    }

    @POST
    @Path("/statsDownloadable")
    public String createStatsDownloadableUrl(DatastoreStatDownloadableReportFilter config) throws PelvemexException {
        // PelvemexException is declared rather than mapped, so this method adds no error handling of
        // its own.
        return ((DatastoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.DATA_STORE.value(), this)).createStatsDownloadableUrl(config);
    }

    /**
     * Every endpoint in this resource reports the IID110 API version.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
