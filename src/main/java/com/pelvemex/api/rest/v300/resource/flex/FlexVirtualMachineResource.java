/*
 * Exposes virtual machine operations under /v300/flex/vm as action-style endpoints over the
 * inherited VirtualMachineResource. The fetch and stats reads pass straight through to the
 * inherited methods. Most write endpoints take a batch (a MultipleSelectionRequest or a plain
 * list) and run the inherited operation once per id. Per-id failures are collected as
 * PelvemexError beans in the Response instead of stopping the batch. getBroker resolves the
 * version-specific VirtualMachineBroker from the BrokerFactory, and the non-replicated parent VM
 * query calls that broker directly.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.MultipleSelectionRequest;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v300.ErrorCodes;
import com.pelvemex.api.rest.v300.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v300.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v300.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v300.resource.VirtualMachineResource;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

@Path("/v300/flex/vm")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexVirtualMachineResource extends VirtualMachineResource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    @Override
    protected VirtualMachineBroker getBroker() {
        // The factory is chosen by this resource's version (IID300), and the broker by the virtual
        // machine entity type code. Passing this hands the resource to the factory.
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        VirtualMachineBroker broker = (VirtualMachineBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE
                .value(), this);
        // With no broker registered, the error is logged and the exception returned by
        // notImplementedYet is thrown, so callers never receive null.
        if (broker == null) {
            restApiLogger.error("VirtualMachineBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    @POST
    @Path("/{vmId}/action=create")
    public Response clonePostAction(@PathParam("vmId") String pelvemexUuid, VirtualMachineCloneSpec vmCloneSpec) {
        // Success and failure both return a Response. The entity collection holds either the
        // single clone Task or one error bean, so the client tells them apart by the entity type.
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        try {
            Task task = clone(pelvemexUuid, vmCloneSpec);
            tbr.setEntityCollectionRaw(Arrays.asList(task));
        } catch (WebApplicationException wae) {
            // The id is null because the request concerns a single VM given in the path.
            errors.add(getErrorBeanFromException(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // Any non-JAX-RS exception is turned into an INTERNAL_SERVER_ERROR
            // WebApplicationException with CLONE_REQUEST_FAILED and the source UUID. It then
            // follows the same error-bean path as the catch above.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR
                    .getStatusCode(), ErrorCodes.CLONE_REQUEST_FAILED, pelvemexUuid);
            errors.add(getErrorBeanFromException(webAppErr, null));
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    @GET
    @Path("/filter/action=fetch")
    public VmFilterScope getFlexFilterScope() {
        return getFilterScope();
    }

    @GET
    @Path("/action=fetch")
    public Page getFlexVms() {
        return getVms();
    }

    @GET
    @Path("/{vmId}/statsHistoric/action=fetch")
    public Page getFlexTrendData(@PathParam("vmId") String vmId) {
        return getTrendData(vmId);
    }

    @GET
    @Path("/{vmId}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("vmId") String vmId) {
        return getLatestTrendData(vmId);
    }

    @POST
    @Path("/replicationConfig/action=create")
    public Response createReplConfigByPostAction(MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {
        Response tbr = null;
        String badRequestReason = MultipleSelectionRequest.validate(replConfigReq);
        // A non-null validation reason ends the request through throwBadRequest before any id is
        // processed.
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST, badRequestReason);
        }
        List<String> ids = replConfigReq.getIds();
        VirtualMachineReplicationConfig rc = replConfigReq.getNewValue();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        List<VirtualMachineReplicationConfig> newlyCreatedRcs = new ArrayList<VirtualMachineReplicationConfig>();
        // Every id gets the same config value, and a failure for one id does not stop the rest.
        // Example: for ids a, b and c where b fails, a and c are created but the response carries
        // only b's error bean, because errors take precedence below.
        for (String anId : ids) {
            try {
                VirtualMachineReplicationConfig newRcWithId = createReplConfig(anId, rc);
                newlyCreatedRcs.add(newRcWithId);
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException(wae, anId));
            }
        }
        tbr = new Response();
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
        // A null or empty list produces a single ARGUMENT_LIST_EMPTY error and no deletes are
        // attempted.
        if (replIdList == null || replIdList.isEmpty()) {
            PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Replication ID");
            result = new Response(eb);
        } else {
            List<PelvemexError> errors = new ArrayList<PelvemexError>();
            for (long replId : replIdList) {
                try {
                    // The first argument is null, so only the replication id identifies what to
                    // delete.
                    deleteReplConfig(null, replId);
                } catch (WebApplicationException wae) {
                    // Concatenating with an empty string turns the numeric id into the string the
                    // error bean expects.
                    errors.add(getErrorBeanFromException(wae, replId + ""));
                }
            }
            // An empty Response means every delete succeeded. Otherwise it lists only the
            // failures.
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
        try {
            if (vmUuidStrList == null || vmUuidStrList.isEmpty()) {
                PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Virtual machine UUID");
                result = new Response(eb);
            } else {
                List<VirtualMachine> fetchedVms = new ArrayList<VirtualMachine>();
                // Unlike the batch writes, this loop stops at the first failure. For UUIDs a and b
                // where b fails, the catch below returns only b's error and a's VM is discarded.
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
        Response result = null;
        try {
            if (vmUuidStrList == null || vmUuidStrList.isEmpty()) {
                PelvemexError eb = PelvemexError.getError(ErrorCodes.ARGUMENT_LIST_EMPTY, "Virtual machine UUID");
                result = new Response(eb);
            } else {
                List<VirtualMachine> parentVms = new ArrayList<VirtualMachine>();
                for (String vmId : vmUuidStrList) {
                    // Each UUID's parents are appended in order. The ArrayList keeps duplicates
                    // when two UUIDs share a parent.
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

    @POST
    @Path("/replicationConfig/action=modify")
    public Response updateReplConfigsByPost(MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq) {
        Response tbr = null;
        // This uses the two-argument validate form, while create uses the one-argument form.
        String badRequestReason = MultipleSelectionRequest.validate(replConfigReq, true);
        if (badRequestReason != null) {
            return throwBadRequest(ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, badRequestReason);
        }
        List<String> ids = replConfigReq.getIds();
        VirtualMachineReplicationConfig newConfig = replConfigReq.getNewValue();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        for (String anId : ids) {
            try {
                // The request's property names are passed along with each id, so the inherited
                // update receives the same property list for every VM.
                updateReplConfigImpl(anId, newConfig, replConfigReq.getPropertyNames());
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException(wae, anId));
            }
        }

        // Unlike create, a fully successful update returns an empty Response without the updated
        // configs.
        tbr = new Response();
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }

        return tbr;
    }

    @POST
    @Path("/updateScheduleToDefault/action=modify")
    public Response updateSnapshotScheduleToDefaultByPost(List<String> vmUUIDs) {
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        try {
            // All UUIDs go to one inherited call, so any failure yields a single error bean with a
            // null id rather than one bean per VM.
            updateSnapshotScheduleToDefault(vmUUIDs);
        } catch (WebApplicationException wae) {
            errors.add(getErrorBeanFromException(wae, null));
            tbr.setEntityCollectionRaw(errors);
        } catch (Exception e) {
            // The unexpected-exception error message carries the result of Util.printableString on
            // the UUID list.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR
                    .getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED, Util.printableString(vmUUIDs, 10));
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
        // This loop matches the replication update loop but also catches any other Exception. Such
        // an exception becomes an INTERNAL_SERVER_ERROR with UPDATE_SSSCHED_FAILED for that id, so
        // unexpected failures are reported per id and the batch continues.
        for (String anId : ids) {
            try {
                updateSnapshotSheduleImpl(anId, newConfig, ssSchedule.getPropertyNames());
            } catch (WebApplicationException wae) {
                errors.add(getErrorBeanFromException(wae, anId));
            } catch (Exception e) {
                WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR
                        .getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED, anId);
                errors.add(getErrorBeanFromException(webAppErr, anId));
            }
        }

        // As with the replication update, success returns an empty Response and failures return
        // only the error beans.
        tbr = new Response();
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }

        return tbr;
    }
}
