package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.MultipleSelectionRequest;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v310.dto.domain.beans.HighFrequencySnapshotConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.ReplicationVmReplIdObject;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBulkReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncSpec;
import com.pelvemex.api.rest.v310.resource.VirtualMachineResource;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarning;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Supports Flex REST APIs for Virtual Machines from v3.10
 *
 */
@Path("/v310/flex/vm")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexVirtualMachineResource extends VirtualMachineResource {
    /**
     * Clones a virtual machine Or creates a roll back volume.
     * <li><strong>Input:</strong> {@link VirtualMachineCloneSpec}</li>
     * <li><strong>Output:</strong> {@link Response} with any encountered errors</li>
     *
     * @param vmCloneSpec The VM clone/rollback spec.
     * @return the {@link Response} with any encountered errors
     */
    @POST
    @Path("/action=create")
    public Response clonePostAction(@Context final HttpServletRequest request, final VirtualMachineCloneSpec vmCloneSpec) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            // Success returns an empty Response. Errors are only set when the clone throws.
            clone(request, vmCloneSpec);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Failures that are not WebApplicationExceptions become a 500 CLONE_REQUEST_FAILED
            // error. The error identifies the VM ID, or the snapshot ID when no VM ID is given, as
            // in a rollback from a snapshot.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CLONE_REQUEST_FAILED,
                            vmCloneSpec.getVmId() != null ? vmCloneSpec.getVmId() : vmCloneSpec.getSnapshotId());
            errors.add(getErrorBeanFromException310(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Performs data sync for virtual machines. Returns the task info which can be used to poll for the status of the
     * operation.
     * <li><strong>Input:</strong> {@link VirtualMachineSyncSpec}</li>
     * <li><strong>Output:</strong> wrapped task object</li>
     *
     * @param spec The data sync spec.
     * @return the task of the data sync operation, or the errors if it failed.
     */
    @POST
    @Path("/action=sync")
    public Response dataSyncAction(final VirtualMachineSyncSpec spec) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            // The single task is wrapped in a one-element list so it travels in the same Response
            // shape as the other actions. Only WebApplicationException is caught here; any other
            // exception propagates out of the handler.
            PelvemexObject task = sync(spec);
            tbr.setPelvemexObjects(Arrays.asList(task));
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Fetches information for virtual machine filters. Returns the filter information.
     * <li><strong>Output:</strong> {@link VmFilterScope}</li>
     *
     * @return the virtual machine filter information.
     */
    @GET
    @Path("/filter/action=fetch")
    public VmFilterScope getFlexFilterScope() {
        return getVmFilterScope();
    }

    /**
     * Fetches information for virtual machines. Returns the virtual machine information.
     * <li><strong>Output:</strong> {@link Page} of virtual machines.</li>
     *
     * @return the virtual machine list.
     */
    @GET
    @Path("/action=fetch")
    public Page getFlexVms() {
        return getVms();
    }

    /**
     * Fetches historic trend data for a virtual machine. Returns the trend data.
     * <li><strong>Input Filters:</strong></li>
     * <li> <strong>vmId:</strong> The UUID of the virtual machine.</li>
     * <li><strong>Output:</strong> {@link Page} of trend data.</li>
     *
     * @param vmId The UUID of the virtual machine.
     * @return the virtual machine trend data.
     */
    @GET
    @Path("/{vmId}/statsHistoric/action=fetch")
    public Page getFlexTrendData(@PathParam("vmId") final String vmId) {
        return getTrendData(vmId);
    }

    /**
     * Fetches latest (real time) trend data for a virtual machine. Returns the trend data.
     * <li><strong>Input Filters:</strong></li>
     * <li> <strong>vmId:</strong> The UUID of the virtual machine.</li>
     * <li><strong>Output:</strong> {@link Page} of trend data.</li>
     *
     * @param vmId The UUID of the virtual machine.
     * @return the virtual machine's most recent trend data.
     */
    @GET
    @Path("/{vmId}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("vmId") final String vmId) {
        return getLatestTrendData(vmId);
    }

    /**
     * Create the replication config of everything contained in the {@link MultipleSelectionRequest} with the contained
     * {@link VirtualMachineReplicationConfig}.
     * <li><strong>Input:</strong> {@link MultipleSelectionRequest} of {@link VirtualMachineReplicationConfig}s</li>
     * <li><strong>Output:</strong> {@link Response} {@link VirtualMachineReplicationConfig} list</li>
     *
     * @param replConfigReq - the {@link MultipleSelectionRequest}
     * @return the {@link Response} with the list of created replication configs, or the errors if any occurred.
     */
    @POST
    @Path("/replicationConfig/action=create")
    public Response createReplConfigByPostAction(@Context final HttpServletRequest request,
            final MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {
        Response tbr = null;
        // Validation happens before any ID is processed, so a malformed request creates nothing.
        String badRequestReason = MultipleSelectionRequest.validate(replConfigReq);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST, badRequestReason);
        }
        List<String> ids = replConfigReq.getIds();
        VirtualMachineReplicationConfig rc = replConfigReq.getNewValue();
        List<PelvemexError> errors = new ArrayList<>();
        List<VirtualMachineReplicationConfig> newlyCreatedRcs = new ArrayList<>();
        // Each ID is handled on its own. A failure is recorded against that ID and the loop
        // continues, so one bad ID does not block the rest.
        for (String anId : ids) {
            try {
                VirtualMachineReplicationConfig newRcWithId = createReplConfig(request, anId, rc);
                newlyCreatedRcs.add(newRcWithId);
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException310(wae, anId));
                continue;
            }
        }
        tbr = new Response();
        // Partial success is reported as failure: when any ID fails, only the errors are returned.
        // Configs already created for the other IDs are not listed in the response.
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        } else {
            tbr.setEntityCollectionRaw(newlyCreatedRcs);
        }
        return tbr;
    }

    /**
     * DELETE POST handler version of {@link #deleteReplConfig(HttpServletRequest, String, String)}.
     * 
     * @param request - the {@link HttpServletRequest}
     * @param replicationVmReplIdObjects - the {@link ReplicationVmReplIdObject}s to delete
     * @return - the {@link Response} with any encountered errors
     */
    @POST
    @Path("/replicationConfig/action=delete")
    public Response deleteReplConfigsByPost(@Context final HttpServletRequest request,
            final List<ReplicationVmReplIdObject> replicationVmReplIdObjects) {
        Response result = null;

        // A null or empty list deletes nothing and returns the ARGUMENT_LIST_EMPTY error for the
        // replication payload.
        if (replicationVmReplIdObjects == null || replicationVmReplIdObjects.isEmpty()) {
            PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Replication Payload");
            result = new Response(eb);
        } else {
            List<PelvemexError> errors = new ArrayList<>();
            // Each entry is deleted independently. A failure is recorded and the remaining entries
            // are still attempted.
            for (ReplicationVmReplIdObject replEntry : replicationVmReplIdObjects) {
                try {
                    deleteReplConfig(request, replEntry.getVmUuid(), replEntry.getReplId());
                } catch (WebApplicationException wae) {
                    // Concatenating with an empty string turns the replication ID into text for
                    // the error, including when it is null.
                    errors.add(getErrorBeanFromException310(wae, replEntry.getReplId() + ""));
                    continue;
                }
            }
            result = new Response();
            // Success returns an empty Response. Only the errors are ever set as the entity
            // collection.
            if (!errors.isEmpty()) {
                result.setEntityCollectionRaw(errors);
            }
        }

        return result;
    }

    /**
     * Fetch the VMs that were found from the input UUIDs.
     * <li><strong>Input:</strong> a list of input VM UUIDs</li>
     * <li><strong>Output:</strong> {@link Response} with the list of found VMs.</li>
     * 
     * @param vmUuidStrList - the list of VM UUIDs
     * @return the {@link Response} with a list of {@link VirtualMachine}s
     */
    @POST
    @Path("/replicationConfig/action=fetch")
    public Response getWrappedVmsByPost(final List<String> vmUuidStrList) {
        Response result = null;
        try {
            // A null or empty list returns the ARGUMENT_LIST_EMPTY error instead of an empty
            // result.
            if (vmUuidStrList == null || vmUuidStrList.isEmpty()) {
                PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Virtual machine UUID");
                result = new Response(eb);
            } else {
                List<VirtualMachine> fetchedVms = new ArrayList<>();
                // Fetched VMs keep the input order. The first UUID that throws aborts the whole
                // fetch, and the response is built from that exception, so VMs fetched before it
                // are not returned.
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

    /**
     * Fetch the VMs that haven't been protected with replication.
     * <li><strong>Input:</strong> a list of input VM UUIDs - these are the child VMs whose parent list the caller wants
     * <li><strong>Output:</strong> {@link Response} with the list of found VMs.</li>
     * 
     * @param vmUuidStrList - the list of child VM UUIDs
     * @return the {@link Response} with a list of {@link VirtualMachine}s
     */
    @POST
    @Path("/replicationConfig/action=fetchParentVmsNotReplicated")
    public Response getWrappedParentVmsNotReplicatedByPost(final List<String> vmUuidStrList) {
        Response result = null;
        try {
            // A null or empty list returns the ARGUMENT_LIST_EMPTY error instead of an empty
            // result.
            if (vmUuidStrList == null || vmUuidStrList.isEmpty()) {
                PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Virtual machine UUID");
                result = new Response(eb);
            } else {
                List<VirtualMachine> parentVms = new ArrayList<>();
                for (String vmId : vmUuidStrList) {
                    // Parents from every child are concatenated without removing duplicates. A
                    // parent returned for several children appears once per child. The first child
                    // that throws discards everything collected so far.
                    parentVms.addAll(getBroker().getParentVmsNotReplicated(vmId));
                }
                result = new Response();
                result.setEntityCollectionRaw(parentVms);
            }
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }

        return result;
    }

    /**
     * Updates replication configurations for many virtual machines.
     * <li><strong>Input:</strong> {@link VirtualMachineBulkReplicationConfig}</li>
     *
     * @param replCfgReq Multiple virtual machines replication configurations
     * @return the {@link Response} of the bulk update
     */
    @POST
    @Path("/replicationConfigs/action=modify")
    public Response replaceReplConfigsByPost(final VirtualMachineBulkReplicationConfig replCfgReq) {
        // The bulk update builds its own Response, which is returned unchanged.
        Response tbr = updateBulkReplConfig(replCfgReq);
        return tbr;
    }

    /**
     * Updates a single or virtual machine list replication configuration to its defaults.
     *
     * @param vmUUIDs list of virtual machines to perform the update against.
     */
    @POST
    @Path("/updateReplicationConfigToDefault/action=modify")
    public Response updateReplicationConfigToDefaultByPost(@Context final HttpServletRequest request, final List<String> vmUUIDs) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            // The whole list goes through a single call, so any error is reported once with no ID
            // attached.
            updateReplicationConfigToDefault(request, vmUUIDs);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Unexpected exceptions become a 500 FAILED_REPL_CONFIG_REQUEST error carrying the
            // UUID list as formatted by Util.printableString.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_REPL_CONFIG_REQUEST,
                            Util.printableString(vmUUIDs, 10));
            errors.add(getErrorBeanFromException310(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Delete incoming replication config for VMs in the list of virtual machine UUIDs.
     * <li><strong>Input:</strong> list of VM UUIDs</li>
     *
     * @param vmUUIDs virtual machines to perform the update against
     */
    @POST
    @Path("/replicationConfig/incoming/action=delete")
    public Response deleteIncomingReplicationConfigByPost(@Context final HttpServletRequest request, final List<String> vmUUIDs) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            // The loop stops at the first VM that throws. VMs earlier in the list have already
            // been processed, and later ones are not attempted. A single error is returned with no
            // ID attached.
            for (String vmId : vmUUIDs) {
                deleteIncomingReplicationConfig(request, vmId);
            }
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Unexpected exceptions become a 500 error with the MAKE_VM_THIN_FAILED code, carrying
            // the UUID list as formatted by Util.printableString.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.MAKE_VM_THIN_FAILED,
                            Util.printableString(vmUUIDs, 10));
            errors.add(getErrorBeanFromException310(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Update the replication config list of everything contained in the {@link MultipleSelectionRequest} with the
     * contained {@link VirtualMachineReplicationConfig}.
     * <li><strong>Input:</strong> {@link MultipleSelectionRequest} of {@link VirtualMachineReplicationConfig}s</li>
     * <li><strong>Output:</strong> {@link Response} with any encountered errors</li>
     *
     * @param replConfigReq - the {@link MultipleSelectionRequest}
     * @return the {@link Response} with any errors that occurred during modifying replication configs
     */
    @POST
    @Path("/replicationConfig/action=modify")
    public Response updateReplConfigsByPost(final MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {
        Response tbr = null;
        // Validation happens before any ID is processed, so a malformed request updates nothing.
        String badRequestReason = MultipleSelectionRequest.validate(replConfigReq, true);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, badRequestReason);
        }
        List<String> ids = replConfigReq.getIds();
        VirtualMachineReplicationConfig newConfig = replConfigReq.getNewValue();
        List<PelvemexError> errors = new ArrayList<>();
        // Each ID is updated independently. Failures are collected per ID, and the remaining IDs
        // are still attempted.
        for (String anId : ids) {
            try {
                updateReplConfigImpl(anId, newConfig, replConfigReq.getPropertyNames());
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException310(wae, anId));
                continue;
            }
        }
        tbr = new Response();
        // Success returns an empty Response. Only the errors are ever set as the entity
        // collection.
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Updates a snapshot schedule for a virtual machine list to the default schedule.
     * <li><strong>Input:</strong> List of virtual machine UUIDs</li>
     *
     * @param vmUUIDs list of virtual machine UUIDs
     */
    @POST
    @Path("/updateScheduleToDefault/action=modify")
    public Response updateSnapshotScheduleToDefaultByPost(@Context final HttpServletRequest request, final List<String> vmUUIDs) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            // The whole list goes through a single call, so any error is reported once with no ID
            // attached.
            updateSnapshotScheduleToDefault(request, vmUUIDs);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Unexpected exceptions become a 500 UPDATE_SSSCHED_FAILED error carrying the UUID
            // list as formatted by Util.printableString.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED,
                            Util.printableString(vmUUIDs, 10));
            errors.add(getErrorBeanFromException310(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Update the snapshot schedule of everything contained in the {@link MultipleSelectionRequest} with the contained
     * {@link VirtualMachineSnapshotSchedule}.
     * <li><strong>Input:</strong> {@link MultipleSelectionRequest} of {@link VirtualMachineSnapshotSchedule}s</li>
     * <li><strong>Output:</strong> {@link Response} with any encountered errors, or else any warnings</li>
     *
     * @param ssSchedule - input that contains the list of VM UUIDs and the new snapshot schedule to apply the VMs
     * @return the {@link Response} with the errors, or else the warnings, encountered during updating the snapshot
     *         schedule
     */
    @POST
    @Path("/snapshotSchedule/action=modify")
    public Response updateSnapshotSheduleByPost(final MultipleSelectionRequest<VirtualMachineSnapshotSchedule> ssSchedule) {
        Response tbr = null;
        // Validation happens before any ID is processed, so a malformed request changes no
        // schedule.
        String badRequestReason = MultipleSelectionRequest.validate(ssSchedule, true);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_UPDATE_SSSCHED_REQUEST, badRequestReason);
        }
        List<String> ids = ssSchedule.getIds();
        VirtualMachineSnapshotSchedule newConfig = ssSchedule.getNewValue();
        List<PelvemexError> errors = new ArrayList<>();
        List<PelvemexWarning> warnings = new ArrayList<>();

        for (String anId : ids) {
            try {
                updateSnapshotScheduleImpl(anId, newConfig, ssSchedule.getPropertyNames());
            } catch (WebApplicationException wae) {
                // The exception's entity type decides the bucket: a PelvemexError counts as a
                // failure, a PelvemexWarning only as a warning, and any other entity is reported as
                // the generic unknown error. The loop then moves on to the next ID.
                if (wae.getResponse().getEntity() instanceof PelvemexError) {
                    errors.add(getErrorBeanFromException310(wae, anId));
                } else if (wae.getResponse().getEntity() instanceof PelvemexWarning) {
                    warnings.add(getWarningBeanFromException(wae, anId));
                } else {
                    errors.add(ErrorCodes.getUnknownError());
                }
                continue;
            } catch (Exception e) {
                WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                        javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED, anId);
                errors.add(getErrorBeanFromException310(webAppErr, anId));
            }
        }

        tbr = new Response();
        // Errors take precedence over warnings. If any ID failed, only the errors are returned and
        // the warnings gathered for other IDs are left out. Warnings are returned only when every
        // ID succeeded.
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        } else if (!warnings.isEmpty()) {
            tbr.setEntityCollectionRaw(warnings);
        }
        return tbr;
    }

    /**
     * Update the high frequency snapshot schedule of everything contained in the {@link MultipleSelectionRequest} with
     * the contained {@link HighFrequencySnapshotConfig}.
     * <li><strong>Input:</strong> {@link MultipleSelectionRequest} of {@link HighFrequencySnapshotConfig}s</li>
     * <li><strong>Output:</strong> {@link Response} with any encountered errors</li>
     *
     * @param request request context
     * @param highFreqConfigReq - the {@link MultipleSelectionRequest}
     * @return the {@link Response} with the errors encountered during updating
     */
    @POST
    @Path("/hfSnapshotConfig/action=modify")
    public Response updateHighFreqSnapshotsByPost(@Context final HttpServletRequest request,
            final MultipleSelectionRequest<HighFrequencySnapshotConfig> highFreqConfigReq) {
        Response tbr = null;
        // Validation happens before the Request is built, so a malformed request updates nothing.
        String badRequestReason = MultipleSelectionRequest.validate(highFreqConfigReq, true);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_UPDATE_HIGH_FREQUENCY_SNAPSHOT_CONFIG_REQUEST, badRequestReason);
        }
        List<String> pelvemexUuids = highFreqConfigReq.getIds();
        HighFrequencySnapshotConfig newConfig = highFreqConfigReq.getNewValue();
        // One Request is built once and reused for every UUID, so all VMs get the same new value
        // and the same updated properties.
        Request<HighFrequencySnapshotConfig> req = new Request<>();
        req.setObjectsWithNewValues(Arrays.asList(newConfig));
        // The property names are copied into a new list, so the Request's list does not share the
        // instance held by the incoming selection request.
        List<String> propNames = new ArrayList<>(highFreqConfigReq.getPropertyNames());
        req.setPropertiesToBeUpdated(propNames);
        List<PelvemexError> errors = new ArrayList<>();
        // Each UUID is updated independently, and its failure is recorded against that UUID.
        for (String pelvemexUuid : pelvemexUuids) {
            try {
                updateHighFreqSnapshotConfig(request, pelvemexUuid, req);
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException310(wae, pelvemexUuid));
                continue;
            }
        }
        tbr = new Response();
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Update the Qos configuration of everything contained in the {@link MultipleSelectionRequest} with the contained
     * {@link VirtualMachineQoSConfig}.
     * <li><strong>Input:</strong> {@link MultipleSelectionRequest} of {@link VirtualMachineQoSConfig}s</li>
     * <li><strong>Output:</strong> {@link Response} with any encountered errors</li>
     *
     * @param request request context
     * @param qosConfigReq - the {@link MultipleSelectionRequest}
     * @return the {@link Response} with the errors encountered during updating
     */
    @POST
    @Path("/qosConfig/action=modify")
    public Response updateQoSConfigByPost(@Context final HttpServletRequest request,
            final MultipleSelectionRequest<VirtualMachineQoSConfig> qosConfigReq) {
        Response tbr = null;
        // Validation happens before the Request is built, so a malformed request updates nothing.
        String badRequestReason = MultipleSelectionRequest.validate(qosConfigReq, true);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_UPDATE_QOS_CONFIG_REQUEST, badRequestReason);
        }
        List<String> pelvemexUuids = qosConfigReq.getIds();
        VirtualMachineQoSConfig qosConfig = qosConfigReq.getNewValue();
        // One Request is built once and reused for every UUID, so all VMs receive the same QoS
        // values and the same set of updated properties.
        Request<VirtualMachineQoSConfig> req = new Request<>();
        req.setObjectsWithNewValues(Arrays.asList(qosConfig));
        // The property names are copied so the Request owns its own list rather than the one from
        // the incoming selection request.
        List<String> propNames = new ArrayList<>(qosConfigReq.getPropertyNames());
        req.setPropertiesToBeUpdated(propNames);
        List<PelvemexError> errors = new ArrayList<>();
        // Each UUID is updated independently, and its failure is recorded against that UUID.
        for (String pelvemexUuid : pelvemexUuids) {
            try {
                updateQoSConfig(request, pelvemexUuid, req);
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException310(wae, pelvemexUuid));
                continue;
            }
        }
        tbr = new Response();
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Pin in flash POST handler version of {@link #pinInFlash(String)}
     * 
     * @param pelvemexUuid - the Pelvemex UUID of the VM to pin in flash
     * @return the {@link Response} with any encountered errors
     */
    @POST
    @Path("/{vmId}/action=pin")
    public Response pinInFlashVM(@PathParam("vmId") final String pelvemexUuid) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            pinInFlash(pelvemexUuid);
        } catch (WebApplicationException wae) {
            // The error is passed along with the UUID from the path. Success returns an empty
            // Response.
            errors.add(getErrorBeanFromException310(wae, pelvemexUuid));
        }
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Unpin from flash POST handler version of {@link #unpinInFlash(String)}
     * 
     * @param pelvemexUuid - the Pelvemex UUID of the VM to unpin from flash
     * @return the {@link Response} with any encountered errors
     */
    @POST
    @Path("/{vmId}/action=unpin")
    public Response unpinInFlashVM(@PathParam("vmId") final String pelvemexUuid) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            unpinInFlash(pelvemexUuid);
        } catch (WebApplicationException wae) {
            // The error is passed along with the UUID from the path. Success returns an empty
            // Response.
            errors.add(getErrorBeanFromException310(wae, pelvemexUuid));
        }
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Make specified thick VMs thin
     * <li><strong>Input:</strong> list of VM UUIDs</li>
     * <li><strong>Output:</strong> none</li>
     * 
     * @param request
     * @param vmUuids - the VM UUIDs
     * @return the {@link Response} with any encountered errors
     */
    @POST
    @Path("/thinProvision/action=modify")
    public Response makeVmsThinByPost(@Context final HttpServletRequest request, final List<String> vmUuids) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            // The whole list goes through a single call, so any error is reported once with no ID
            // attached.
            makeVmsThin(request, vmUuids);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Unexpected exceptions become a 500 MAKE_VM_THIN_FAILED error carrying the UUID list
            // as formatted by Util.printableString.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.MAKE_VM_THIN_FAILED,
                            Util.printableString(vmUuids, 10));
            errors.add(getErrorBeanFromException310(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Delete elastic sync disks associated with a sync VM
     * <li><strong>Input:</strong> HTTP Servlet Request</li>
     * <li><strong>Input:</strong> List of VM uuids.</li>
     * 
     * @param request
     * @param vmPelvemexUuids - the sync VM UUIDs
     * @return the {@link Response} with any encountered errors
     */
    @POST
    @Path("/action=deleteSyncDisks")
    public Response deleteSyncDisksPost(@Context final HttpServletRequest request, final List<String> vmPelvemexUuids) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            deleteSyncDisks(request, vmPelvemexUuids);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Unexpected exceptions become a 500 SYNC_VM_DELETE_DISKS_FAILED error. It carries the
            // raw UUID list, not a formatted string.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.SYNC_VM_DELETE_DISKS_FAILED, vmPelvemexUuids);
            errors.add(getErrorBeanFromException310(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Delete elastic sync disks association of a sync VM
     * <li><strong>Input:</strong> HTTP Servlet Request</li>
     * <li><strong>Input:</strong> List of VM uuids.</li>
     * 
     * @param request
     * @param vmPelvemexUuids - the sync VM UUIDs
     * @return the {@link Response} with any encountered errors
     */
    @POST
    @Path("/action=clearSyncDiskConfig")
    public Response clearSyncDiskConfigPost(@Context final HttpServletRequest request, final List<String> vmPelvemexUuids) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            clearSyncDiskConfig(request, vmPelvemexUuids);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException310(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Unexpected exceptions become a 500 SYNC_VM_CLEAR_DISKS_CONFIG_FAILED error. It
            // carries the raw UUID list, not a formatted string.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.SYNC_VM_CLEAR_DISKS_CONFIG_FAILED, vmPelvemexUuids);
            errors.add(getErrorBeanFromException310(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }
}
