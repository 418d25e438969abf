/*
 * Exposes virtual machine operations under /v110/vm. It lists and reads VMs and their statistics,
 * manages replication configurations and snapshot schedules, builds downloadable report URLs and
 * starts clones. Each handler fetches the VIRTUAL_MACHINE broker from responseProvider and
 * delegates to it. Most handlers turn a broker PelvemexException into a web application exception
 * with an HTTP status and an ErrorCodes value, but clone declares it instead. Update requests pass
 * through a public handler that validates the Request wrapper, then a protected Impl method that
 * loads the VM with getVm first, so an unknown uuid fails before the broker update runs.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.UnpublishedApi;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.MultipleSelectionRequest;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;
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
 * Simple class providing APIs to access virtual machine information.
 */
@Path("/v110/vm")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class VirtualMachineResource extends Resource {
	@Override
	public RestApi.Version getVersion() {
		return RestApi.Version.IID110;
	}

	@DELETE
	@Path("/{vmId}/replicationConfig/{id}")
	public void deleteReplConfig(@PathParam("vmId") String pelvemexUuid, @PathParam("id") long replId) {
		VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
		// A replication id of 0 is treated as absent and rejected with 400 ARGUMENT_LIST_EMPTY;
		// any other value, negatives included, goes to the broker.
		if (replId != 0) {
			try {
				broker.deleteReplConfig(replId);
			} catch (PelvemexException e) {
		    	restApiLogger.error("Error deleting an existing replication configuration " + replId);
				// The id is logged before the throw, and the broker exception's toString becomes
				// the error detail.
				throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_REPL_CONFIG_FAILED, e.toString());
			}
		} else {
			throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ARGUMENT_LIST_EMPTY, "replication configuration ID");
		}
	}

	@DELETE
	@Path("/{vmId}/replicationConfig")
	public void deleteReplConfigs(@PathParam("vmId") String pelvemexUuid) {
		VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
		// Uses the String overload of deleteReplConfig, keyed by VM uuid, rather than the long
		// overload keyed by config id. Only null is rejected here; an empty string is passed
		// through.
		if (pelvemexUuid != null) {
			try {
				broker.deleteReplConfig(pelvemexUuid);
			} catch (PelvemexException e) {
		    	restApiLogger.error("Error deleting an existing replication configuration for vm " + pelvemexUuid);
				throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_REPL_CONFIG_FAILED, e.toString());
			}
		} else {
			throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ARGUMENT_LIST_EMPTY, "VM id");
		}
	}

	@GET
	public Page getVms() {
		return ((VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this)).getVms(getPageRequestParams());
	}

    @UnpublishedApi
    @GET
    @Path("/longPoll")
    public Page getVmsUnpublished() {
        return getVms();
    }

	@GET
    @Path("/{vmId}/statsHistoric")
    public Page getTrendData(@PathParam("vmId") String pelvemexUuid) {
		// Historic and realtime stats both pass getPageRequestParamsForPerfSlices and differ only
		// in which broker method they call.
		return ((VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this)).getTrendData(pelvemexUuid,
				getPageRequestParamsForPerfSlices());
	}

	@GET
    @Path("/{vmId}/statsRealtime")
    public Page getLatestTrendData(@PathParam("vmId") String pelvemexUuid) {
		return ((VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this)).getLatestTrendData(pelvemexUuid,
				getPageRequestParamsForPerfSlices());
	}

    @GET
    @Path("/{vmId}")
    public VirtualMachine getVm(@PathParam("vmId") String pelvemexUuid) {
    	// Returns whatever the broker yields, possibly null; the Impl update methods below treat
    	// null as an unknown VM.
    	return ((VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this)).getVm(pelvemexUuid);
    }

	@POST
	@Path("/{vmId}/replicationConfig")
	public VirtualMachineReplicationConfig createReplConfig(@PathParam("vmId") String pelvemexUuid, VirtualMachineReplicationConfig replCfg) {
		VirtualMachineReplicationConfig createdConfig = null;
		VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

		try {
			// On PelvemexException the failure is logged with its stack trace and mapped to 500
			// CREATE_REPL_CONFIG_FAILED, so createdConfig is returned only when the broker call
			// completes.
			createdConfig = broker.createReplConfig(replCfg, pelvemexUuid);
		} catch (PelvemexException e) {
	    	restApiLogger.error("Error creating a replication configuration for VM " + pelvemexUuid, e);
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_REPL_CONFIG_FAILED,
					e.toString());
		}

		return createdConfig;
	}

	@POST
	@Path("/replicationConfig")
	public List<VirtualMachineReplicationConfig> createReplConfig(MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {
		// validate returns a reason string for a malformed request and null when the request
		// passes; any reason is sent back as 400 INVALID_CREATE_REPL_CONFIG_REQUEST.
		String badRequestReason = MultipleSelectionRequest.validate(replConfigReq);

		if (badRequestReason != null) {
			throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST, badRequestReason);
		}

		List<VirtualMachineReplicationConfig> createdRcsWithId = null;
		createdRcsWithId = new ArrayList<VirtualMachineReplicationConfig>();
		VirtualMachineReplicationConfig rcToBeCreated = replConfigReq.getNewValue();
		// The same config object goes to the single-VM create for each id, and results are
		// collected in id order. The batch is not atomic: if the third of five ids fails, the
		// first two configs stay created, the exception stops the loop and no list is returned.
		for (String vmUuid : replConfigReq.getIds()) {
			VirtualMachineReplicationConfig rcWithId = createReplConfig(vmUuid, rcToBeCreated);
			createdRcsWithId.add(rcWithId);
		}
		return createdRcsWithId;
	}

	@PUT
	@Path("/{vmId}/replicationConfig")
	public void updateReplConfig(@PathParam("vmId") String pelvemexUuid, Request<VirtualMachineReplicationConfig> replCfgReq) {
		// As with MultipleSelectionRequest.validate, a non-null reason means the request is
		// rejected with 400 before any VM lookup.
		String badRequestReason = Request.validate(replCfgReq);
		if (badRequestReason != null) {
			throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, badRequestReason);
		}
		// The entity and its set of property names travel together, so the broker receives both
		// the new values and which properties to modify.
		updateReplConfigImpl(pelvemexUuid, replCfgReq.getEntity(), replCfgReq.getPropertiesSet());
	}

	/**
	 * Loads the VM first so that the broker's updateReplConfig receives the VirtualMachine object
	 * rather than a uuid; a missing VM ends in FAILED_LOCATE_VM.
	 */
	protected void updateReplConfigImpl(String pelvemexUuid, VirtualMachineReplicationConfig newConfig, Set<String> propertiesToBeModified) {
		VirtualMachine vm = getVm(pelvemexUuid);
		if (vm != null) {
			VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
			try {
				broker.updateReplConfig(vm, newConfig, propertiesToBeModified);
			} catch (PelvemexException e) {
		    	restApiLogger.error("Error updating replication configuration properties", e);
				throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_REPL_CONFIG_FAILED,
						e.toString());
			}
		} else {
            // For the error detail, the Pelvemex uuid is translated to the instance uuid when an
            // association is known.
            String vmId = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
            // When no association is known, the failed translation is logged and the detail falls
            // back to the raw Pelvemex uuid.
            if (vmId == null) {
    		    restApiLogger.error(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC.getFormattedMessage(pelvemexUuid));
    		    // if that fails just use the tintriuuid
    		    vmId = pelvemexUuid;
            }
		    // Both branches end in 500 FAILED_LOCATE_VM and differ only in the detail: a uuid with
		    // a known association reports its instance uuid.
		    throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_LOCATE_VM, vmId);
		}

	}

	@PUT
	@Path("/updateScheduleToDefault")
	public void updateSnapshotScheduleToDefault(List<String> vmUUIDs) {
		try {
		    // The broker lookup also sits inside the try, and the mapping passes the cause but no
		    // detail arguments.
		    VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
			// The uuid list is passed to the broker as given; any PelvemexException maps to 500.
			broker.updateSnapshotScheduleToDefault(vmUUIDs);
        }
        catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED);
        }
	}

    @PUT
    @Path("/{vmId}/snapshotSchedule")
    public void updateSnapshotShedule(@PathParam("vmId") String pelvemexUuid, Request<VirtualMachineSnapshotSchedule> ssSchedule) {
        // A non-null reason from Request.validate rejects the schedule with 400 before the VM is
        // looked up.
        String badRequestReason = Request.validate(ssSchedule);
        if (badRequestReason != null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, badRequestReason);
        }
        updateSnapshotSheduleImpl(pelvemexUuid, ssSchedule.getEntity(), ssSchedule.getPropertiesSet());
    }

    /**
     * Follows the same lookup-then-update flow as updateReplConfigImpl: getVm runs first, then
     * updateSnapshotSchedule receives the VM object, the new schedule and the property names.
     */
    protected void updateSnapshotSheduleImpl(String pelvemexUuid, VirtualMachineSnapshotSchedule newSchedule, Set<String> propertiesToBeModified) {
        VirtualMachine vm = getVm(pelvemexUuid);
        if (vm != null) {
            VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
            try {
                broker.updateSnapshotSchedule(vm, newSchedule, propertiesToBeModified);
            } catch (PelvemexException e) {
                restApiLogger.error("Error updating replication configuration properties", e);
                // Unlike the replication update, the cause is attached to the web exception, and
                // the detail is the uuid rather than the exception text.
                throw createWebAppExceptionFromThrowableWith(e,
                        Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED, pelvemexUuid);
            }
        } else {
            // Here the detail is the Pelvemex uuid itself, with no translation to an instance uuid.
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_LOCATE_VM, pelvemexUuid);
        }

    }

    @PUT
    @Path("/{vmId}")
    public void updateVm(@PathParam("vmId") String pelvemexUuid, Request<VirtualMachine> vmContainer) {
        throw notImplementedYet();
    }

    @GET
    @Path("/filterScope")
    public FilterScope getFilterScope() {
    	VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
    	// The broker's FilterScope is returned directly, with no exception mapping.
    	return broker.getFilterScope();
    }

    @POST
    @Path("/vmListDownloadable")
    public String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter) {
    	VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
    	try {
    		// The broker builds the URL from the filter, and the URL is returned as the response
    		// string; failures map to 500 CREATE_REPORT_VMLIST_DOWNLOADABLE_URL_FAILED.
    		return broker.createVmListDownloadableUrl(filter);
    	}
    	catch (PelvemexException te) {
    		throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_REPORT_VMLIST_DOWNLOADABLE_URL_FAILED);
    	}
    }

    @POST
    @Path("/{vmId}/statsDownloadable")
    public String createStatsDownloadableUrl(@PathParam("vmId") String pelvemexUuid, VirtualMachineStatDownloadableReportFilter filter) {
    	VirtualMachineBroker broker = (VirtualMachineBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
    	try {
    		// This follows the same pattern for one VM: the uuid and stats filter go to the
    		// broker, and failures map to 500 CREATE_REPORT_VMSTATS_DOWNLOADABLE_URL_FAILED.
    		return broker.createStatsDownloadableUrl(pelvemexUuid, filter);
    	}
    	catch (PelvemexException te) {
    		throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_REPORT_VMSTATS_DOWNLOADABLE_URL_FAILED);
    	}
    }

    @POST
    @Path("/{vmId}")
    public Task clone(@PathParam("vmId") String pelvemexUuid, VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException {
        // The spec is validated against the path uuid before the broker lookup, so a spec that
        // validation rejects never reaches createClone; the broker's Task is returned as the
        // response.
        VirtualMachineCloneSpec.validateCloneFromVmProperties(vmCloneSpec, pelvemexUuid);

        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
        // A PelvemexException from the broker is declared by this method instead of being mapped to
        // an error code here.
        return broker.createClone(pelvemexUuid, vmCloneSpec);
    }
}
