/*
 * Serves the v110 flex virtual machine routes by delegating to the operations inherited from
 * VirtualMachineResource. The GET fetches pass straight through, and the POST actions wrap the
 * inherited calls in a Response. The create, delete and modify actions run the same step once per
 * id, catching each WebApplicationException so that one bad id does not stop the rest. The fetch
 * actions are different: the first failure replaces the whole result with an error Response.
 * getVersion reports IID110 for this resource.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.MultipleSelectionRequest;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v110.resource.VirtualMachineResource;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

/**
 * Exposes the inherited virtual machine operations under flex paths. The POST actions take a list
 * of ids, act on each one, and report failures as PelvemexError entries in the Response instead of
 * failing the whole request.
 */
@Path("/v110/flex/vm")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexVirtualMachineResource extends VirtualMachineResource {

    /**
     * Flex alias for getVms, returning its Page unchanged.
     */
    @GET
    @Path("/action=fetch")
    public Page getFlexVms() {
        return getVms();
    }

    /**
     * Flex alias for getTrendData on the given vmId.
     */
    @GET
    @Path("/{vmId}/statsHistoric/action=fetch")
    public Page getFlexTrendData(@PathParam("vmId") String vmId) {
        return getTrendData(vmId);
    }

    /**
     * Flex alias for getLatestTrendData on the given vmId.
     */
    @GET
    @Path("/{vmId}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("vmId") String vmId) {
        return getLatestTrendData(vmId);
    }

    /**
     * Applies one replication config to every selected VM id. If any id fails, the Response
     * carries only the errors, and configs already created for other ids are not returned.
     */
    @POST
    @Path("/replicationConfig/action=create")
    public Response createReplConfigByPostAction(MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {

        Response tbr = null;

        // A non-null reason means the request is malformed, so no id is touched and the reason
        // goes back with the create-specific error code.
        String badRequestReason = MultipleSelectionRequest.validate(replConfigReq);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST, badRequestReason);
        }
        List<String> ids = replConfigReq.getIds();
        VirtualMachineReplicationConfig rc = replConfigReq.getNewValue();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        List<VirtualMachineReplicationConfig> newlyCreatedRcs = new ArrayList<VirtualMachineReplicationConfig>();

        // Each id gets the same shared config object. A WebApplicationException is turned into an
        // error bean tagged with that id, and the loop continues.
        for (String anId : ids) {
            try {
                VirtualMachineReplicationConfig newRcWithId = createReplConfig(anId, rc);
                newlyCreatedRcs.add(newRcWithId);
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException(wae, anId));
            }
        }

        tbr = new Response();

        // The entity collection holds either errors or created configs, never both. For example,
        // with three ids where one fails, it holds one error and no configs.
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        } else {
            tbr.setEntityCollectionRaw(newlyCreatedRcs);
        }

        return tbr;
    }

    @POST
    @Path("/replicationConfig/action=delete")
    public Response deleteReplConfigsByPost(List<Long> replIdList) {
        Response result = null;

        // A null or empty list yields an ARGUMENT_LIST_EMPTY error Response rather than an empty
        // success.
        if (replIdList == null || replIdList.isEmpty()) {
            PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Replication ID");
            result = new Response(eb);
        } else {
            List<PelvemexError> errors = new ArrayList<PelvemexError>();

            for (long replId : replIdList) {
                try {
                    // The first argument is passed as null because only the replication id is
                    // known here.
                    deleteReplConfig(null, replId);
                } catch (WebApplicationException wae) {
                    // The long id is turned into a String so that the error bean can be tagged
                    // with it.
                    errors.add(getErrorBeanFromException(wae, replId + ""));
                }
            }

            result = new Response();

            if (!errors.isEmpty()) {
                result.setEntityCollectionRaw(errors);
            }
        }

        return result;
    }

    @POST
    @Path("/replicationConfig/action=fetch")
    public Response getWrappedVmsByPost(List<String> vmUuidStrList) {
        Response result = null;

        // The try wraps the whole loop, so the first failing lookup discards the VMs already
        // fetched and returns only that exception's Response.
        try {
            if (vmUuidStrList == null || vmUuidStrList.isEmpty()) {
                PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Virtual machine UUID");
                result = new Response(eb);
            } else {
                List<VirtualMachine> fetchedVms = new ArrayList<VirtualMachine>();

                for (String vu : vmUuidStrList) {
                    fetchedVms.add(getVm(vu));
                }
                result = new Response();
                result.setEntityCollectionRaw(fetchedVms);
            }
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }

        return result;
    }

    @POST
    @Path("/replicationConfig/action=fetchParentVmsNotReplicated")
    public Response getWrappedParentVmsNotReplicatedByPost(List<String> vmUuidStrList) {
        // The broker is taken from responseProvider under the virtual machine entity type code and
        // cast, because getParentVmsNotReplicated is not inherited from the base resource.
        VirtualMachineBroker broker =
                (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        // TODO consolidate this, as it is similar to getWrappedVmsByPost()
        Response result = null;

        try {
            if (vmUuidStrList == null || vmUuidStrList.isEmpty()) {
                PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Virtual machine UUID");
                result = new Response(eb);
            } else {
                List<VirtualMachine> parentVms = new ArrayList<VirtualMachine>();

                for (String vmId : vmUuidStrList) {
                    // Results for all input ids are merged into one flat list. A parent shared by
                    // two inputs is not removed as a duplicate.
                    parentVms.addAll(broker.getParentVmsNotReplicated(vmId));
                }

                result = new Response();
                result.setEntityCollectionRaw(parentVms);
            }
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }

        return result;
    }

    @POST
    @Path("/replicationConfig/action=modify")
    public Response updateReplConfigsByPost(MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {

        Response tbr = null;

        // Uses the two-argument validate form, unlike create, because modify also carries property
        // names.
        String badRequestReason = MultipleSelectionRequest.validate(replConfigReq, true);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, badRequestReason);
        }
        List<String> ids = replConfigReq.getIds();
        VirtualMachineReplicationConfig newConfig = replConfigReq.getNewValue();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();

        for (String anId : ids) {
            try {
                // Only the properties named in the request are passed along with the new config,
                // for each id.
                updateReplConfigImpl(anId, newConfig, replConfigReq.getPropertyNames());
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException(wae, anId));
            }
        }

        tbr = new Response();

        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }

        return tbr;
    }

    @POST
    @Path("/updateScheduleToDefault/action=modify")
    public Response updateSnapshotScheduleToDefaultByPost(List<String> vmUUIDs) {

        // The Response is created up front, so success returns it with no entity collection set.
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        try {

            // A single call handles the whole list, so a failure cannot be tied to one UUID and
            // the error bean gets a null id.
            updateSnapshotScheduleToDefault(vmUUIDs);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            WebApplicationException webAppErr =
                    createWebAppExceptionFromThrowableWith(
                            e,
                            javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                            ErrorCodes.UPDATE_SSSCHED_FAILED, Util.printableString(vmUUIDs, 10));
            errors.add(getErrorBeanFromException(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    @POST
    @Path("/snapshotSchedule/action=modify")
    public Response updateSnapshotSheduleByPost(MultipleSelectionRequest<VirtualMachineSnapshotSchedule> ssSchedule) {
        Response tbr = null;

        String badRequestReason = MultipleSelectionRequest.validate(ssSchedule, true);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_UPDATE_SSSCHED_REQUEST, badRequestReason);
        }
        List<String> ids = ssSchedule.getIds();
        VirtualMachineSnapshotSchedule newConfig = ssSchedule.getNewValue();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();

        // Same per-id pattern as the replication modify, but a non-web exception is also caught
        // per id and reported as a 500 for that id, so the loop keeps going.
        for (String anId : ids) {
            try {
                updateSnapshotSheduleImpl(anId, newConfig, ssSchedule.getPropertyNames());
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException(wae, anId));
            } catch (Exception e) {
                WebApplicationException webAppErr =
                        createWebAppExceptionFromThrowableWith(
                                e,
                                javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                                ErrorCodes.UPDATE_SSSCHED_FAILED, anId);
                errors.add(getErrorBeanFromException(webAppErr, anId));
            }
        }

        tbr = new Response();

        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }

        return tbr;
    }

    /**
     * Marks this resource as belonging to API version IID110.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

}
