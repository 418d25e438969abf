package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.MultipleSelectionRequest;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v300.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v300.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v300.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.util.Log;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Rest report resources for virtual machines.
 * <ul>
 * <li>The default MediaType is JSON</li>
 * <li>Adding the HTTP Header
 * <ul>
 * <li><code>Accept: application/json</code> defaults to JSON</li>
 * <li><code>Accept: application/xml</code> defaults to XML</li>
 * </ul>
 * </li>
 * </ul>
 *
 */
@Path(value = "/v300/vm")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class VirtualMachineResource extends Resource {
    /**
     * Resolves the broker through the factory for this resource's API version. A missing broker
     * becomes a not-implemented error, so callers never get null back.
     */
    protected VirtualMachineBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        final VirtualMachineBroker broker = (VirtualMachineBroker) brokerFactory
                .getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
        if (broker == null) {
            restApiLogger.error("VirtualMachineBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    /**
     * Gets VM filter scope information.
     *
     * @return the filter scope
     */
    @GET
    @Path(value = "/filter")
    public VmFilterScope getFilterScope() {
        // Unlike /filterScope, this applies the page request parameters and returns the
        // VM-specific scope type.
        return getBroker().getFilterScope(getPageRequestParams());
    }

    /**
     * Gets the filter scope.
     *
     * @return the filter scope
     */
    @GET
    @TgcOnly
    @Path("/filterScope")
    public FilterScope getTGCFilterScope() {
        // TGC-only, and it takes no request parameters.
        return getBroker().getFilterScope();
    }

    /**
     * This version selects the v300 broker factory used by getBroker().
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    /**
     * Gets a {@link Page} containing a listing of {@link VirtualMachine} based
     * on the given filter attribute keys and values.
     *
     * @return page
     */
    @GET
    public Page getVms() {
        return getBroker().getVms(getPageRequestParams());
    }

    /**
     * Get an existing Virtual Machine
     *
     * @param pelvemexUuid Virtual machine identifier (UUID)
     */
    @GET
    @Path("/{vmId}")
    public VirtualMachine getVm(@PathParam("vmId") final String pelvemexUuid) {
        return getBroker().getVm(pelvemexUuid);
    }

    /**
     * Delete an existing replication configuration
     *
     * @param pelvemexUuid Virtual machine identifier (UUID)
     * @param replId ID of the existing replication configuration
     */
    @DELETE
    @VMstoreOnly
    @Path("/{vmId}/replicationConfig/{id}")
    public void deleteReplConfig(@PathParam("vmId") final String pelvemexUuid, @PathParam("id") final long replId) {
        final VirtualMachineBroker broker = getBroker();
        // A long path parameter cannot be null, so 0 is the value treated as "no ID given". It
        // gets a 400 and the broker is never called.
        if (replId != 0) {
            try {
                // A broker failure is reported as a 500 carrying the exception text. The VM UUID
                // from the path is not used here.
                broker.deleteReplConfig(replId);
            } catch (PelvemexException e) {
                restApiLogger.error("Error deleting an existing replication configuration " + replId);
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.DELETE_REPL_CONFIG_FAILED, e.toString());
            }
        } else {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ARGUMENT_LIST_EMPTY,
                    "replication configuration ID");
        }
    }

    /**
     * Delete an existing replication configuration for a VM
     *
     * @param pelvemexUuid Virtual machine identifier (UUID)
     */
    @DELETE
    @VMstoreOnly
    @Path("/{vmId}/replicationConfig")
    public void deleteReplConfigs(@PathParam("vmId") final String pelvemexUuid) {
        final VirtualMachineBroker broker = getBroker();
        // Calls the String overload of deleteReplConfig, which is keyed by VM UUID instead of by
        // configuration ID.
        if (pelvemexUuid != null) {
            try {
                broker.deleteReplConfig(pelvemexUuid);
            } catch (PelvemexException e) {
                restApiLogger.error("Error deleting an existing replication configuration for vm " + pelvemexUuid);
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.DELETE_REPL_CONFIG_FAILED, e.toString());
            }
        } else {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ARGUMENT_LIST_EMPTY, "VM id");
        }
    }

    /**
     * Gets VM Perf data for the historical charts.
     *
     * @param pelvemexUuid ID of the VM under query
     */
    @GET
    @Path("/{vmId}/statsHistoric")
    public Page getTrendData(@PathParam("vmId") final String pelvemexUuid) {
        // Perf-slice paging parameters are used here, not the generic page parameters.
        return getBroker().getTrendData(pelvemexUuid, getPageRequestParamsForPerfSlices());
    }

    /**
     * Gets the latest VM Perf data for the real-time charts.
     *
     * @param pelvemexUuid ID of the VM under query
     */
    @GET
    @Path("/{vmId}/statsRealtime")
    public Page getLatestTrendData(@PathParam("vmId") final String pelvemexUuid) {
        return getBroker().getLatestTrendData(pelvemexUuid, getPageRequestParamsForPerfSlices());
    }

    /**
     * Create a new replication configuration
     *
     * @param pelvemexUuid Virtual machine identifier (UUID)
     * @param replCfg Replication configuration
     * @return VirtualMachineReplicationConfig Created replication configuration
     */
    @POST
    @VMstoreOnly
    @Path("/{vmId}/replicationConfig")
    public VirtualMachineReplicationConfig createReplConfig(@PathParam("vmId") final String pelvemexUuid, final VirtualMachineReplicationConfig replCfg) {
        VirtualMachineReplicationConfig createdConfig = null;
        final VirtualMachineBroker broker = getBroker();
        try {
            createdConfig = broker.createReplConfig(replCfg, pelvemexUuid);
        } catch (PelvemexException e) {
            restApiLogger.error("Error creating a replication configuration for VM " + pelvemexUuid, e);
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPL_CONFIG_FAILED, e.toString());
        }
        return createdConfig;
    }

    /**
     * Create replication configuration for multiple vms
     *
     * @param replConfigReq replication configuration creation request for multiple
     *            vms
     */
    @POST
    @VMstoreOnly
    @Path("/replicationConfig")
    @AuditLog(logMessage = Log.Message.CREATE_REPL_CONFIG)
    public List<VirtualMachineReplicationConfig> createReplConfig(final MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {
        // The whole request is validated before anything is created, so a malformed request has no
        // side effects.
        final String badRequestReason = MultipleSelectionRequest.validate(replConfigReq);
        if (badRequestReason != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST,
                    badRequestReason);
        }

        List<VirtualMachineReplicationConfig> createdRcsWithId = null;
        createdRcsWithId = new ArrayList<VirtualMachineReplicationConfig>();
        VirtualMachineReplicationConfig rcWithId;
        final VirtualMachineReplicationConfig rcToBeCreated = replConfigReq.getNewValue();
        // The same configuration is applied to every ID in request order, through the single-VM
        // method. If one VM fails, the 500 ends the loop. Configurations already created for
        // earlier IDs stay in place, since nothing here removes them.
        for (final String vmUuid : replConfigReq.getIds()) {
            rcWithId = createReplConfig(vmUuid, rcToBeCreated);
            createdRcsWithId.add(rcWithId);
        }
        // The result holds one entry per ID, in the same order as getIds().
        return createdRcsWithId;
    }

    /**
     * Update an existing replication configuration
     *
     * @param pelvemexUuid Virtual machine identifier (UUID)
     * @param replCfgReq Replication configuration request
     */
    @PUT
    @VMstoreOnly
    @Path("/{vmId}/replicationConfig")
    @AuditLog(logMessage = Log.Message.UPDATE_REPL_CONFIG)
    public void updateReplConfig(@PathParam("vmId") final String pelvemexUuid,
            final Request<VirtualMachineReplicationConfig> replCfgReq) {
        // Sanity checks
        final String badRequestReason = Request.validate(replCfgReq);
        if (badRequestReason != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST,
                    badRequestReason);
        }
        // Only the properties named in the request's property set are passed on to be changed.
        updateReplConfigImpl(pelvemexUuid, replCfgReq.getEntity(), replCfgReq.getPropertiesSet());
    }

    /**
     * Looks up the VM first. The broker signals a bad value with IllegalArgumentException, which
     * maps to a 400. Any other broker failure maps to a 500.
     */
    protected void updateReplConfigImpl(final String pelvemexUuid, final VirtualMachineReplicationConfig newConfig,
            final Set<String> propertiesToBeModified) {
        final VirtualMachine vm = getVm(pelvemexUuid);
        if (vm != null) {
            final VirtualMachineBroker broker = getBroker();
            try {
                broker.updateReplConfig(vm, newConfig, propertiesToBeModified);
            } catch (IllegalArgumentException e) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, e.getMessage());
            } catch (PelvemexException e) {
                restApiLogger.error("Error updating replication configuration properties", e);
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.UPDATE_REPL_CONFIG_FAILED, e.toString());
            }
        } else {
            // When the VM is not found, the error names its instance UUID if the association is
            // known. Otherwise it falls back to the Pelvemex UUID from the path. This case is
            // reported as a 500, not a 404.
            String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
            if (vmId == null) {
                restApiLogger.error(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
                vmId = pelvemexUuid;
            }
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_LOCATE_VM, vmId);
        }
    }

    /**
     * update the VM snapshot schedules to default values
     *
     * @param vmUUIDs list of all the VM UUID
     */
    @PUT
    @VMstoreOnly
    @Path(value = "/updateScheduleToDefault")
    public void updateSnapshotScheduleToDefault(final List<String> vmUUIDs) {
        try {
            // The UUID list goes to the broker unchanged. An empty or null list is not checked
            // here.
            getBroker().updateSnapshotScheduleToDefault(vmUUIDs);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED);
        }
    }

    /**
     * update snapshot schedule properties of a VM
     *
     * @param pelvemexUuid UUID of VM whose snapshot schedule properties will be
     *            updated
     * @param ssSchedule snapshot schedule request
     */
    @PUT
    @VMstoreOnly
    @Path("/{vmId}/snapshotSchedule")
    public void updateSnapshotShedule(@PathParam("vmId") final String pelvemexUuid,
            final Request<VirtualMachineSnapshotSchedule> ssSchedule) {
        // Sanity checks
        final String badRequestReason = Request.validate(ssSchedule);
        if (badRequestReason != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST,
                    badRequestReason);
        }
        updateSnapshotSheduleImpl(pelvemexUuid, ssSchedule.getEntity(), ssSchedule.getPropertiesSet());
    }

    /**
     * Same pattern as updateReplConfigImpl. An unknown VM gets a 500 naming the Pelvemex UUID, with
     * no instance-UUID lookup.
     */
    protected void updateSnapshotSheduleImpl(final String pelvemexUuid, final VirtualMachineSnapshotSchedule newSchedule,
            final Set<String> propertiesToBeModified) {
        final VirtualMachine vm = getVm(pelvemexUuid);
        if (vm != null) {
            try {
                // Only the properties in propertiesToBeModified are applied to the VM's schedule.
                getBroker().updateSnapshotSchedule(vm, newSchedule, propertiesToBeModified);
            } catch (PelvemexException e) {
                restApiLogger.error("Error updating replication configuration properties", e);
                throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.UPDATE_SSSCHED_FAILED, pelvemexUuid);
            }
        } else {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_LOCATE_VM,
                    pelvemexUuid);
        }
    }

    /**
     * Update an existing Virtual Machine
     *
     * @param pelvemexUuid Virtual machine identifier (UUID)
     * @param vmContainer Virtual machine container
     */
    @PUT
    @VMstoreOnly
    @Path("/{vmId}")
    public void updateVm(@PathParam("vmId") final String pelvemexUuid, final Request<VirtualMachine> vmContainer) {
        // This PUT always fails. The request body is never read.
        throw notImplementedYet();
    }

    /**
     * Clones a VM.
     *
     * @param pelvemexUuid -Virtual machine identifier (UUID)
     * @param vmCloneSpec -Virtual machine clone specification
     * @return Task - Returns a Task.
     */
    @POST
    @VMstoreOnly
    @Path("/{vmId}")
    public Task clone(@PathParam("vmId") final String pelvemexUuid, VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException {

        // Validate the clone specification against the source VM
        VirtualMachineCloneSpec.validateCloneFromVmProperties(vmCloneSpec, pelvemexUuid);

        // Call the broker to initiate the clone
        return getBroker().createClone(pelvemexUuid, vmCloneSpec);

    }

    /**
     * create the downloadable url for vm
     *
     * @param filter VirtualMachineDownloadableReportFilter
     * @return the downloadable url path associated with the entire report of vm
     *         list.
     */
    @POST
    @TgcOnly
    @Path(value = "/vmListDownloadable")
    public String createVmListDownloadableUrl(final VirtualMachineDownloadableReportFilter filter) {
        // The broker is taken from responseProvider directly, not through getBroker(), so the
        // version lookup and its not-implemented error do not apply.
        final VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try {
            return broker.createVmListDownloadableUrl(filter);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the vmList downloadable url", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPORT_VMLIST_DOWNLOADABLE_URL_FAILED);
        }
    }

    /**
     * create the downloadable url for stats of vm
     *
     * @param pelvemexUuid vm uuid
     * @param filter VirtualMachineStatDownloadableReportFilter
     * @return the downloadable url path associated with the entire report of
     *         vmStats list.
     */
    @POST
    @TgcOnly
    @Path(value = "/{vmId}/statsDownloadable")
    public String createStatsDownloadableUrl(@PathParam("vmId") String pelvemexUuid,
            final VirtualMachineStatDownloadableReportFilter filter) {
        // Same direct broker lookup as createVmListDownloadableUrl.
        final VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try {
            return broker.createStatsDownloadableUrl(pelvemexUuid, filter);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the vmStatsList downloadable url", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPORT_VMSTATS_DOWNLOADABLE_URL_FAILED);
        }
    }
}
