/*
 * Exposes the v310 virtual machine REST endpoints under /v310/vm and turns each HTTP call into one
 * call on a VirtualMachineBroker. Every endpoint gets a broker, hands it the path, query or body
 * data, and turns each caught broker exception into a WebApplicationException with an HTTP status
 * and an ErrorCodes value. Most endpoints get the broker through getBroker(), which picks the
 * factory from getVersion(). Endpoints from createVmListDownloadableUrl onward ask
 * responseProvider for the broker directly. Several change endpoints call getVm first, so an
 * unknown VM is reported as RESOURCE_NOT_FOUND before any change is attempted. Bulk endpoints
 * either loop over a single-VM path and stop at the first failure, or hand the whole list to the
 * broker and return its collected errors in a Response.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.FieldFilter;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.ConnectionException;
import com.pelvemex.api.rest.v310.dto.FilterScope;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.MultipleSelectionRequest;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v310.dto.domain.beans.HighFrequencySnapshotConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.VirtualMachineHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBulkReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.VirtualMachineBulkSnapshotScheduleConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.TestRelocateVmsInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineAffinityRule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineRelocateSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncSpec;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarning;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;
import com.pelvemex.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Path("/v310/vm")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class VirtualMachineResource extends Resource
{
    /**
     * Resolves the broker for the virtual machine entity type from the factory registered for this
     * resource's API version. Every endpoint that calls it gets a VirtualMachineBroker or an error
     * response, never null. The lookup runs again on each call, and no broker is cached in the
     * resource.
     */
    protected VirtualMachineBroker getBroker()
    {
        // getVersion() returns IID310 here, so the factory is the one for the v310 API; an
        // override of getVersion in a subclass would change which factory is asked.
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        // The cast relies on the factory returning a VirtualMachineBroker for the VIRTUAL_MACHINE
        // type code. A broker of another type registered under that code would fail here with a
        // ClassCastException rather than the notImplementedYet error below.
        VirtualMachineBroker broker = (VirtualMachineBroker)brokerFactory.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        // A null broker means no broker is registered for this entity in the chosen factory; it is
        // logged and turned into the notImplementedYet error so callers never dereference null.
        if (broker == null)
        {
            restApiLogger.error("VirtualMachineBroker is null.");
            throw notImplementedYet();
        }

        return broker;
    }

    /**
     * Returns the VM filter scope for the paged query parameters that getVmPageRequestParams310
     * parses from the request; only a PaginationException is mapped here, and any other exception
     * leaves the method unmapped.
     */
    @GET
    @Path("/filter")
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec")
    public VmFilterScope getVmFilterScope()
    {
        try
        {
            // A PaginationException carries its own PelvemexError, which is returned as is with
            // status 400. No other failure is caught here.
            return getBroker().getFilterScope(getVmPageRequestParams310());
        }
        catch (Page.PaginationException e)
        {
            // The status is fixed at 400, but the body is the PelvemexError already built inside
            // the PaginationException, so the client sees the pagination problem exactly as the
            // paging code described it.
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
    }

    /**
     * Lists VM flash histograms as a Page. Unlike getVms, it parses parameters with
     * getPageRequestParams310 rather than the VM-specific variant. The field filter defaults to
     * the VirtualMachineHistogram field set and always keeps typeId and uuid.
     */
    @GET
    @Path("/flashHistogram")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.GET_VM_HISTOGRAMS_FAILED })
    @FieldFilter(filters = { "withFields", "withoutFields", "includeFields", "excludeFields" }, objectClass = VirtualMachine.class, requiredFields = { "typeId", "uuid" }, defaultFields = "VirtualMachineHistogram")
    @Undocumented
    public Page getHistograms()
    {
        try
        {
            return getBroker().getHistograms(getPageRequestParams310());
        }
        catch (Page.PaginationException e)
        {
            // Pagination problems give 400 with the paging error. Every other PelvemexException
            // gives 500 with GET_VM_HISTOGRAMS_FAILED and the exception text.
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
        catch (PelvemexException e)
        {
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_VM_HISTOGRAMS_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Returns the flash histogram of one VM, identified by the vmId path segment, which is passed
     * to the broker unchanged.
     */
    @GET
    @Path("/{vmId}/flashHistogram")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.GET_VM_HISTOGRAMS_FAILED })
    @Undocumented
    public VirtualMachineHistogram getHistogram(@PathParam("vmId") String pelvemexUuid)
    {
        try
        {
            return getBroker().getHistogram(pelvemexUuid);
        }
        catch (Exception e)
        {
            // The catch takes any Exception, checked or runtime, so every failure, not-found
            // included, is reported as 500 with GET_VM_HISTOGRAMS_FAILED and the exception text.
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_VM_HISTOGRAMS_FAILED, Util.getMessage(e));
        }
    }

    /**
     * The no-argument broker overload serves the TGC-only filter scope. It catches nothing, so any
     * runtime exception from the broker leaves the method as is.
     */
    @GET
    @TgcOnly
    @Path("/filterScope")
    public FilterScope getFilterScope() {
      return getBroker().getFilterScope();
    }

    /**
     * The value returned here decides which BrokerFactory getBroker() uses and so which broker
     * implementation serves every endpoint of this class.
     */
    @Override
    public RestApi.Version getVersion()
    {
      return RestApi.Version.IID310;
    }

    /**
     * Lists VMs as a Page. The defaultFields list here is identical to the one on getVm, so the
     * list and single-VM endpoints return the same default field set; keep the two lists in step
     * when changing either one.
     */
    @GET
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec")
    @Errors(codes = { ErrorCodes.GET_VMS_FAILED })
    @FieldFilter(filters = { "withFields", "withoutFields", "includeFields", "excludeFields" }, objectClass = VirtualMachine.class, requiredFields = { "typeId", "uuid" }, defaultFields =
    {
        "vmware",
        "replication",
        "snapshot",
        "stat",
        "qosConfig",

        "isLive",
        "typeId",
        "lastUpdatedTime",

        "uuid",

        "supportMode",
        "diskFormatDescription",
        "pinnedType",

        "isDeleted",
        "timeDeleted",
        "pelvemexUuidAliasList",

        "serviceGroup",
        "lastConfigChangedTime",
        "vmstoreName",
        "vmstorePelvemexUuid",
        "provisionedType",

        "tagCollections",
        "policyErrors",
        "hasSyncVmFileLevelRestoreDisk"
    })
    public Page getVms()
    {
        try
        {
            // Pagination problems become 400 with the paging error, and any other
            // PelvemexException becomes 500 with GET_VMS_FAILED.
            return getBroker().getVms(getVmPageRequestParams310());
        }
        catch (Page.PaginationException e)
        {
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
        catch (PelvemexException e)
        {
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_VMS_FAILED, Util.getMessage(e));
        }
    }

    /**
     * TGC-only page of policy error statistics, parsed with its own parameter helper; only
     * pagination failures are mapped.
     */
    @GET
    @Path("/policyErrorStat")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PolicyErrorStatFilterSpec")
    @TgcOnly
    public Page getPolicyErrorStat()
    {
        try
        {
            // The filter spec named in @ApiDoc (PolicyErrorStatFilterSpec) documents the query
            // parameters that getPolicyErrorStatPageRequestParams310 reads before the broker call.
            return getBroker().getPolicyErrorStat(getPolicyErrorStatPageRequestParams310());
        }
        catch (Page.PaginationException e)
        {
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
    }

    /**
     * Returns one VM by its uuid. Besides serving GET, it is called by updateReplConfigImpl,
     * createSnapshotSchedule, deleteSnapshotSchedule and updateSnapshotScheduleImpl to check that
     * the VM exists before they change it.
     */
    @GET
    @Path("/{vmId}")
    @FieldFilter(filters = { "withFields", "withoutFields", "includeFields", "excludeFields" }, objectClass = VirtualMachine.class, requiredFields = { "typeId", "uuid" }, defaultFields =
    {
        "vmware",
        "replication",
        "snapshot",
        "stat",
        "qosConfig",

        "isLive",
        "typeId",
        "lastUpdatedTime",

        "uuid",

        "supportMode",
        "diskFormatDescription",
        "pinnedType",

        "isDeleted",
        "timeDeleted",
        "pelvemexUuidAliasList",

        "serviceGroup",
        "lastConfigChangedTime",
        "vmstoreName",
        "vmstorePelvemexUuid",
        "provisionedType",

        "tagCollections",
        "policyErrors",
        "hasSyncVmFileLevelRestoreDisk"
    })
    public VirtualMachine getVm(@PathParam("vmId") String pelvemexUuid)
    {
        try
        {
            return getBroker().getVm(pelvemexUuid);
        }
        catch (ResourceNotFoundException e)
        {
            // A missing VM becomes RESOURCE_NOT_FOUND with the resource name and id from the
            // exception. Because the mapped exception is thrown from here, callers that go through
            // getVm stop at this point without reaching their own broker calls.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
    }

    /**
     * Removes the incoming replication configuration of one VM. It calls the same broker method as
     * deleteReplConfigs, differing only in the flag: true here, false there.
     */
    @DELETE
    @Path("/{vmId}/replicationConfig/incoming")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.DELETE_REPL_CONFIG)
    @Errors(codes = { ErrorCodes.DELETE_REPL_CONFIG_FAILED, ErrorCodes.ARGUMENT_LIST_EMPTY, ErrorCodes.FAILED_REPL_CONFIG_REQUEST })
    public void deleteIncomingReplicationConfig(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid)
    {
        // The broker is fetched before the try, so a missing broker produces the notImplementedYet
        // error rather than one of the replication error codes below.
        VirtualMachineBroker broker = getBroker();
        try
        {
            broker.deleteReplConfig(pelvemexUuid, true);
        }
        catch (ValidationException e)
        {
            restApiLogger.error("Invalid input request, while deleting an existing incoming replication configuration for pelvemexUuid: " + pelvemexUuid);
            // Validation failures give status 400 with FAILED_REPL_CONFIG_REQUEST, tagged with the
            // operation name. Other Pelvemex failures give status 500 with
            // DELETE_REPL_CONFIG_FAILED.
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_REPL_CONFIG_REQUEST, "deleteIncomingReplicationConfig",
                    Util.getMessage(e));
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error deleting an existing incoming replication configuration for pelvemexUuid: " + pelvemexUuid);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_REPL_CONFIG_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Deprecated single-config delete, which chooses between three cases from the pair (replId,
     * vmId).
     */
    @DELETE
    @Deprecated
    @Path("/{vmId}/replicationConfig/{id}")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.DELETE_REPL_CONFIG)
    @Errors(codes = { ErrorCodes.DELETE_REPL_CONFIG_FAILED, ErrorCodes.ARGUMENT_LIST_EMPTY, ErrorCodes.FAILED_REPL_CONFIG_REQUEST })
    public void deleteReplConfig(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid, @PathParam("id") long replId)
    {
        // Case selection, traced: replId 7 deletes outgoing config 7 of the VM. replId 0 or -1
        // with vmId "abc" deletes every config of "abc" through deleteReplConfigs. replId 0 with a
        // blank vmId gives 400 ARGUMENT_LIST_EMPTY.
        VirtualMachineBroker broker = getBroker();
        // If replId is not 0 and not -1 then user must want to delete a
        // single outgoing replication config
        if (replId != 0 && replId != -1)
        {
            try
            {
                broker.deleteReplConfig(pelvemexUuid, replId);
            }
            catch (ValidationException e)
            {
                restApiLogger.error("Invalid input request, while deleting an existing replication configuration " + replId);
                throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_REPL_CONFIG_REQUEST, "deleteReplConfig",
                        Util.getMessage(e));
            }
            catch (PelvemexException e)
            {
                restApiLogger.error("Error deleting an existing replication configuration " + replId);
                throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_REPL_CONFIG_FAILED, Util.getMessage(e));
            }
            // If replId and pelvemexUuid both are provided then first one is used
        }
        else if (!StringUtils.isBlank(pelvemexUuid))
        {
            // Delegates with the same request so that deleteReplConfigs applies its own null check
            // and error mapping; the blank check here has already ruled out null, empty and
            // whitespace-only ids.
            deleteReplConfigs(request, pelvemexUuid);
        }
        else
        {
            // The argument text names both inputs because neither a usable config id nor a VM id
            // was supplied.
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ARGUMENT_LIST_EMPTY, "replication configuration ID and VM id");
        }
    }

    /**
     * Deprecated endpoint that removes the replication configurations of a VM by calling the
     * broker with the incoming flag set to false.
     */
    @DELETE
    @Deprecated
    @Path("/{vmId}/replicationConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.DELETE_REPL_CONFIG, deprecated = true, deprecatedSince = "v310.21")
    @Errors(codes = { ErrorCodes.DELETE_REPL_CONFIG_FAILED, ErrorCodes.ARGUMENT_LIST_EMPTY })
    public void deleteReplConfigs(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid)
    {
        VirtualMachineBroker broker = getBroker();

        // If a null pelvemexUuid is passed then throw that error back
        if (pelvemexUuid != null)
        {
            try
            {
                // A not-found VM maps to RESOURCE_NOT_FOUND. Any other PelvemexException is logged
                // with the VM id and becomes 500 DELETE_REPL_CONFIG_FAILED.
                broker.deleteReplConfig(pelvemexUuid, false);
            }
            catch (ResourceNotFoundException e)
            {
                throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
            }
            catch (PelvemexException e)
            {
                restApiLogger.error("Error deleting an existing replication configuration for vm " + pelvemexUuid);
                throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_REPL_CONFIG_FAILED, Util.getMessage(e));
            }
        }
        else
        {
            // The check is only for null, so an empty string reaches the broker; the blank check
            // in deleteReplConfig guards only that caller's path.
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ARGUMENT_LIST_EMPTY, "VM id");
        }
    }

    /**
     * Historic statistics for one VM, paged with the VM filter parameters. An unknown VM maps to
     * RESOURCE_NOT_FOUND and bad paging maps to 400.
     */
    @GET
    @Path("/{vmId}/statsHistoric")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec")
    public Page getTrendData(@PathParam("vmId") String pelvemexUuid)
    {
        try
        {
            // The VM uuid and the parsed page parameters go together to the broker, which builds
            // the Page of trend samples.
            return getBroker().getTrendData(pelvemexUuid, getVmPageRequestParams310());
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (Page.PaginationException e)
        {
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
    }

    @GET
    @Path("/{vmId}/statsRealtime")
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec")
    public Page getLatestTrendData(@PathParam("vmId") String pelvemexUuid)
    {
        try
        {
            return getBroker().getLatestTrendData(pelvemexUuid, getVmPageRequestParams310());
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (Page.PaginationException e)
        {
            throw createWebAppExceptionFromPelvemexError(Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
    }

    /**
     * Deprecated creation of one outgoing replication config for a VM, returning the config the
     * broker created. It is also the per-VM step of the multi-VM overload below.
     */
    @POST
    @Deprecated
    @Path("/{vmId}/replicationConfig")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.CREATE_REPL_CONFIG_FAILED })
    @AuditLog(logMessage = Log.Message.CREATE_REPL_CONFIG, deprecated = true, deprecatedSince = "v310.21")
    public VirtualMachineReplicationConfig createReplConfig(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid,
            VirtualMachineReplicationConfig replCfg)
    {

        VirtualMachineReplicationConfig createdConfig = null;
        VirtualMachineBroker broker = getBroker();
        try
        {
            // createdConfig stays null only if the broker returns null, since every caught
            // exception is rethrown as a WebApplicationException.
            createdConfig = broker.createReplConfig(replCfg, pelvemexUuid);
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            // The Pelvemex unsupported-operation exception is reported with status 400, not 500.
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        }
        catch (ResourceNotFoundException e)
        {
            // Not-found maps to RESOURCE_NOT_FOUND. Any other PelvemexException is logged with its
            // stack trace and becomes 500 CREATE_REPL_CONFIG_FAILED.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error creating a replication configuration for VM " + pelvemexUuid, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_REPL_CONFIG_FAILED, Util.getMessage(e));
        }

        return createdConfig;
    }

    /**
     * Deprecated multi-VM form: one config body applied to each VM id in a
     * MultipleSelectionRequest, returning the created configs in id order.
     */
    @POST
    @Deprecated
    @Path("/replicationConfig")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST })
    @AuditLog(logMessage = Log.Message.CREATE_REPL_CONFIG, deprecated = true, deprecatedSince = "v310.21")
    public List<VirtualMachineReplicationConfig> createReplConfig(@Context HttpServletRequest request,
            MultipleSelectionRequest<VirtualMachineReplicationConfig> replConfigReq)
    {

        // validate returns null for a usable request and otherwise a human-readable reason, which
        // becomes the 400 message.
        String badRequestReason = MultipleSelectionRequest.validate(replConfigReq);

        if (badRequestReason != null)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_CREATE_REPL_CONFIG_REQUEST, badRequestReason);
        }

        List<VirtualMachineReplicationConfig> createdRcsWithId = null;
        // Create the same outgoing repl config for each selected VM
        createdRcsWithId = new ArrayList<>();
        VirtualMachineReplicationConfig rcToBeCreated = replConfigReq.getNewValue();
        // Each id goes through the single-VM createReplConfig, so the first failing VM throws out
        // of the loop. Configs already created for earlier ids stay in place, and the client gets
        // only the error.
        for (String vmUuid : replConfigReq.getIds())
        {
            // The same rcToBeCreated object is passed for every VM id.
            VirtualMachineReplicationConfig rcWithId = createReplConfig(request, vmUuid, rcToBeCreated);
            createdRcsWithId.add(rcWithId);
        }

        return createdRcsWithId;
    }

    /**
     * Partial update of the high-frequency snapshot config. Only the properties named in the
     * request's property set are meant to change.
     */
    @PUT
    @Path("/{vmId}/hfSnapshotConfig")
    @AuditLog(logMessage = Log.Message.UPDATE_HIGH_FREQUENCY_SNAPSHOT_CONFIG)
    @Errors(codes = { ErrorCodes.INVALID_UPDATE_HIGH_FREQUENCY_SNAPSHOT_CONFIG_REQUEST,
        ErrorCodes.INVALID_UPDATE_HIGH_FREQ_SNAP_NON_LIVE_VM_NOT_SUPPORTED, ErrorCodes.INVALID_UPDATE_HIGH_FREQ_SNAP_LIMIT_REACHED,
        ErrorCodes.INVALID_UPDATE_HIGH_FREQ_SNAP_REPL_CONFIG_NOT_CONFIGURED, ErrorCodes.UNSUPPORTED_OPERATION})
    public void updateHighFreqSnapshotConfig(@Context HttpServletRequest request, @PathParam("vmId") String vmId,
                                      Request<HighFrequencySnapshotConfig> highFreqSnapshotConfigReq)
    {

        String badRequestReason = Request.validate(highFreqSnapshotConfigReq);

        if (badRequestReason != null)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_HIGH_FREQUENCY_SNAPSHOT_CONFIG_REQUEST,
                    badRequestReason);
        }

        try
        {
            // The entity and its property set come from the validated Request, so Request.validate
            // must pass before this call is reached.
            getBroker().updateHighFrequencySnapshotConfig(vmId, highFreqSnapshotConfigReq.getEntity(), highFreqSnapshotConfigReq.getPropertiesSet());
        }
        catch (ValidationException e)
        {
            // Mapping, traced: type LIMIT_REACHED with an error code on the exception gives 400
            // with that code. Type LIMIT_REACHED with no code gives 400
            // INVALID_UPDATE_HIGH_FREQ_SNAP_LIMIT_REACHED with vmId. A null type, or a type with
            // no case, falls through to INVALID_UPDATE_HIGH_FREQUENCY_SNAPSHOT_CONFIG_REQUEST.
            if (e.getType() != null)
            {
                ValidationException.ValidationExceptionType exceptionType = e.getType();
                // An error code carried by the exception takes precedence over the type-based
                // switch, but only when the type is also non-null.
                if (e.getErrorCode() != null) {
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), e.getErrorCode(), Util.getMessage(e));
                }
                else switch (exceptionType) {
                    case LIMIT_REACHED:
                        throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                                ErrorCodes.INVALID_UPDATE_HIGH_FREQ_SNAP_LIMIT_REACHED, vmId);
                    case DEPENDENCY_CONFIG_REQUIRED:
                        throw createWebAppException(Status.BAD_REQUEST.getStatusCode(),
                                ErrorCodes.INVALID_UPDATE_HIGH_FREQ_SNAP_REPL_CONFIG_NOT_CONFIGURED, vmId);
                    default:
                        break;
                }
            }
            // Reached for a null type or for the switch default; the generic invalid-request code
            // is built from the exception itself.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVALID_UPDATE_HIGH_FREQUENCY_SNAPSHOT_CONFIG_REQUEST, e);
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            // The Pelvemex unsupported-operation class, not java.lang's, maps to
            // UNSUPPORTED_OPERATION; not-found and other Pelvemex failures follow in separate
            // catches.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UNSUPPORTED_OPERATION, e);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(ErrorCodes.RESOURCE_NOT_FOUND, e);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error updating snapshot info properties", e);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_SNAPSHOT_INFO_FAILED, e);
        }
    }

    /**
     * Single-VM QoS update. It validates the Request wrapper and then shares
     * updateQosConfigHandler with the multi-VM endpoint.
     */
    @PUT
    @Path("/{vmId}/qosConfig")
    @AuditLog(logMessage = Log.Message.SET_VM_QOS_CONFIG)
    @Errors(codes = { ErrorCodes.INVALID_UPDATE_QOS_CONFIG_REQUEST, ErrorCodes.INVALID_UPDATE_QOS_NON_LIVE_VM_NOT_SUPPORTED,
            ErrorCodes.INVALID_UPDATE_QOS_SETTINGS_PROPERTIES, ErrorCodes.INVALID_UPDATE_QOS_SETTINGS_DATA, ErrorCodes.RESOURCE_NOT_FOUND })
    public void updateQoSConfig(@Context HttpServletRequest request, @PathParam("vmId") String vmId,
            Request<VirtualMachineQoSConfig> qosConfigReq)
    {
        String badRequestReason = Request.validate(qosConfigReq);

        if (badRequestReason != null)
        {
            // The invalid-request error is built from the error code and reason alone, without the
            // explicit 400 status that updateQoSConfigs passes.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVALID_UPDATE_QOS_CONFIG_REQUEST, badRequestReason);
        }

        updateQosConfigHandler(vmId, qosConfigReq.getEntity(), qosConfigReq.getPropertiesSet());
    }

    /**
     * Multi-VM QoS update, VMstore only: one QoSConfig value and one property-name set applied to
     * each selected uuid.
     */
    @PUT
    @Path("/qosConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.SET_MULTI_VM_QOS_CONFIG)
    @Errors(codes = { ErrorCodes.INVALID_UPDATE_QOS_CONFIG_REQUEST, ErrorCodes.INVALID_UPDATE_QOS_NON_LIVE_VM_NOT_SUPPORTED,
            ErrorCodes.INVALID_UPDATE_QOS_SETTINGS_PROPERTIES, ErrorCodes.INVALID_UPDATE_QOS_SETTINGS_DATA, ErrorCodes.RESOURCE_NOT_FOUND })
    public void updateQoSConfigs(@Context HttpServletRequest request, MultipleSelectionRequest<VirtualMachineQoSConfig> qosConfigReqs)
    {
        // The extra true argument changes what MultipleSelectionRequest.validate checks; as with
        // the single form, a null result means the request may proceed.
        String badRequestReason = MultipleSelectionRequest.validate(qosConfigReqs, true);

        if (badRequestReason != null)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_QOS_CONFIG_REQUEST, badRequestReason);
        }

        // VMs are updated one at a time in id order. The first failure throws out of the loop, and
        // VMs earlier in the list keep their new settings.
        for (String pelvemexUuid : qosConfigReqs.getIds())
        {
            updateQosConfigHandler(pelvemexUuid, qosConfigReqs.getNewValue(), qosConfigReqs.getPropertyNames());
        }
    }

    /**
     * Applies a QoS change to one VM and maps broker failures to client errors that carry the VM
     * uuid. Both QoS endpoints call it, so changes here affect both.
     */
    private void updateQosConfigHandler(String pelvemexUuid, VirtualMachineQoSConfig qosConfig, Set<String> propertiesToSet)
    {
        try
        {
            getBroker().updateQoSConfig(pelvemexUuid, qosConfig, propertiesToSet);
        }
        catch (ValidationException e)
        {
            if (e.getType() != null)
            {
                ValidationException.ValidationExceptionType exceptionType = e.getType();
                // INVALID_DATA, INVALID_PROPERTIES and NON_LIVE_VM_UPDATE each give 400 with their
                // own code plus the uuid and message. Any other type, or a null type, falls to the
                // generic INVALID_UPDATE_QOS_CONFIG_REQUEST below.
                switch (exceptionType)
                {
                case INVALID_DATA:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_QOS_SETTINGS_DATA, pelvemexUuid,
                            Util.getMessage(e));
                case INVALID_PROPERTIES:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_QOS_SETTINGS_PROPERTIES, pelvemexUuid,
                            Util.getMessage(e));
                case NON_LIVE_VM_UPDATE:
                    throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_QOS_NON_LIVE_VM_NOT_SUPPORTED,
                            pelvemexUuid, Util.getMessage(e));
                default:
                    break;
                }
            }
            // Built from the exception, so its message reaches the client under the generic QoS
            // request code.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVALID_UPDATE_QOS_CONFIG_REQUEST, e);
        }
        catch (ResourceNotFoundException e)
        {
            // Not-found keeps the resource name and id from the exception.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error updating VM QoS config properties", e);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVALID_UPDATE_QOS_CONFIG_REQUEST, e);
        }
    }

    /**
     * Deprecated partial update of a VM's replication config; the validated entity and property
     * set go to updateReplConfigImpl.
     */
    @Deprecated
    @PUT
    @Path("/{vmId}/replicationConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.UPDATE_REPL_CONFIG)
    public void updateReplConfig(@Context HttpServletRequest request, @PathParam("vmId") String vmId,
            Request<VirtualMachineReplicationConfig> replCfgReq)
    {

        String badRequestReason = Request.validate(replCfgReq);

        if (badRequestReason != null)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, badRequestReason);
        }

        // Validation has already passed, so getEntity and getPropertiesSet come from a request
        // that Request.validate accepted.
        updateReplConfigImpl(vmId, replCfgReq.getEntity(), replCfgReq.getPropertiesSet());
    }

    /**
     * Loads the VM first and hands the whole VirtualMachine object, not just the uuid, to the
     * broker together with the properties to modify.
     */
    protected void updateReplConfigImpl(String pelvemexUuid, VirtualMachineReplicationConfig newConfig, Set<String> propertiesToBeModified)
    {
        // getVm throws the mapped RESOURCE_NOT_FOUND error itself, so an unknown uuid never
        // reaches the broker update.
        VirtualMachine vm = getVm(pelvemexUuid);
        // If getVm returns null without throwing, the method returns and nothing is updated or
        // reported.
        if (vm == null)
        {
            return;
        }

        VirtualMachineBroker broker = getBroker();
        try
        {
            broker.updateReplConfig(vm, newConfig, propertiesToBeModified);
        }
        catch (IllegalArgumentException e)
        {
            // For an IllegalArgumentException the cause, not the exception itself, is attached to
            // the 400 response, while the message text comes from the outer exception.
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, Util.getMessage(e));
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error updating replication configuration properties", e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_REPL_CONFIG_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Replaces the full set of replication configs of one VM with the given list. A failure is
     * mapped according to the first matching catch in the order listed.
     */
    @PUT
    @Path("/{vmId}/replicationConfigs")
    @AuditLog(logMessage = Log.Message.REPLACE_REPL_CONFIGS)
    @Errors(codes = { ErrorCodes.FAILED_REPL_CONFIG_REQUEST})
    public void updateReplicationConfigs(@Context HttpServletRequest request, @PathParam("vmId") String vmId,
            List<VirtualMachineReplicationConfig> newReplConfigs)
    {
        try
        {
            // The list is passed to the broker as received; this method checks neither null nor
            // empty.
            getBroker().replaceReplicationConfigs(vmId, newReplConfigs);
        }
        catch (IllegalArgumentException e)
        {
            throw createWebAppExceptionFromThrowableWithMsgFilled(e.getCause(), Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_UPDATE_REPL_CONFIG_REQUEST, Util.getMessage(e));
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (MultiErrorPelvemexException e)
        {
            createWebAppExceptionFromMultiPelvemexError(e, Status.BAD_REQUEST.getStatusCode(), Status.BAD_REQUEST.getStatusCode());
        }
        catch (com.pelvemex.api.rest.v310.dto.ValidationException e)
        {
            // Specialized error code for the new system error conditions for the request validation failures
            throw createWebAppExceptionFromValidationException(e);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error replacing replication configurations for the VM. ", e);
            // Besides the stack trace on restApiLogger, the failure is also written to the product
            // log with the operation name and message.
            Log.log(Log.Message.FAILED_REPL_CONFIG_REQUEST, "updateReplicationConfigs", Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FAILED_REPL_CONFIG_REQUEST, e);
        }
    }

    /**
     * Bulk replacement of replication configs across many VMs. Broker-reported per-VM problems
     * come back in the response body rather than as an HTTP error.
     */
    @PUT
    @Path("/bulkReplicationConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.REPLACE_REPL_CONFIGS)
    @Errors(codes = { ErrorCodes.FAILED_REPL_CONFIG_REQUEST })
    @Undocumented
    public Response updateBulkReplConfig(VirtualMachineBulkReplicationConfig bulkReplCfgReq)
    {
        Response tbr = null;
        List<PelvemexError> errors = new ArrayList<>();

        String badRequestReason = null;
        // Checks run in order and the first failure wins: a request with VMs but an empty config
        // list gives "There is no replication configuration specified in this request".
        // CollectionUtils.isEmpty treats null and empty lists alike.
        if (bulkReplCfgReq == null)
        {
            badRequestReason = "Replication configuration is null";
        }
        else if (CollectionUtils.isEmpty(bulkReplCfgReq.getVmPelvemexUuids()))
        {
            badRequestReason = "There is no VM specified for this replication configuration request";
        }
        else if (CollectionUtils.isEmpty(bulkReplCfgReq.getReplicationConfigs()))
        {
            badRequestReason = "There is no replication configuration specified in this request";
        }

        if (badRequestReason != null)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_REPL_CONFIG_REQUEST, "bulkReplicationConfig",
                    badRequestReason);
        }
        VirtualMachineBroker broker = getBroker();
        // The broker returns the per-VM errors as a list instead of throwing, so one failing VM
        // does not hide results for the others.
        errors = broker.bulkReplaceReplicationConfigs(bulkReplCfgReq.getVmPelvemexUuids(), bulkReplCfgReq.getReplicationConfigs());
        tbr = new Response();
        // With no errors the Response is returned without an entity collection; otherwise the raw
        // error list becomes its body.
        if (CollectionUtils.isNotEmpty(errors))
        {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

    /**
     * Resets the replication config of the listed VMs to the system default, mapping errors like
     * updateReplicationConfigs and logging the failure under the same product log message.
     */
    @PUT
    @Path("/updateReplicationConfigToDefault")
    @AuditLog(logMessage = Log.Message.RESET_REPL_CONFIG_TO_DEFAULT)
    @Errors(codes = { ErrorCodes.FAILED_REPL_CONFIG_REQUEST })
    public void updateReplicationConfigToDefault(@Context HttpServletRequest request, List<String> vmUuids)
    {
        try
        {
            // The uuid list goes to the broker unchecked; any list checks are left to the broker.
            getBroker().resetReplicationConfigToDefault(vmUuids);
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error resetting replication configuration to system default. ", e);
            Log.log(Log.Message.FAILED_REPL_CONFIG_REQUEST, "updateReplicationConfigToDefault", Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FAILED_REPL_CONFIG_REQUEST, e);
        }
    }

    /**
     * Creates a snapshot schedule on an existing VM. Validation failures give 400 and other
     * Pelvemex failures give 500, both with CREATE_SSSCHED_FAILED plus the VM uuid and message.
     */
    @POST
    @Path("/{vmId}/snapshotSchedule")
    @AuditLog(logMessage = Log.Message.CREATE_SNAPSHOT_SCHEDULE)
    public VirtualMachineSnapshotSchedule createSnapshotSchedule(@Context HttpServletRequest request, @PathParam("vmId") String vmUuid,
            VirtualMachineSnapshotSchedule ssSchedule)
    {
        // getVm throws RESOURCE_NOT_FOUND for an unknown uuid; the vm != null test only covers a
        // null return.
        VirtualMachine vm = getVm(vmUuid);
        if (vm != null)
        {
            try
            {
                return getBroker().createSnapshotSchedule(vm, ssSchedule);
            }
            catch (ValidationException e)
            {
                restApiLogger.error("Error creating a new CUSTOM type VM snapshot schedule", e);
                throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.CREATE_SSSCHED_FAILED, vmUuid,
                        Util.getMessage(e));
            }
            catch (PelvemexException e)
            {
                restApiLogger.error("Error creating a new CUSTOM type VM snapshot schedule", e);
                throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_SSSCHED_FAILED,
                        vmUuid, Util.getMessage(e));
            }
        }
        // Reached only when getVm returned null, because the branch above either returns or
        // throws. The not-found exception is built here so the client gets the same resource name
        // and id form as from getVm.
        ResourceNotFoundException e = new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmUuid);
        throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    }

    /**
     * Deletes a named snapshot schedule from an existing VM, mapping errors like
     * createSnapshotSchedule but with DELETE_SSSCHED_FAILED.
     */
    @DELETE
    @Path("/{vmId}/snapshotSchedule/{scheduleName}")
    @AuditLog(logMessage = Log.Message.DELETE_SNAPSHOT_SCHEDULE)
    public void deleteSnapshotSchedule(@Context HttpServletRequest request, @PathParam("vmId") String vmUuid,
            @PathParam("scheduleName") String scheduleName)
    {
        VirtualMachine vm = getVm(vmUuid);
        if (vm != null)
        {
            try
            {
                getBroker().deleteSnapshotSchedule(vm, scheduleName);
            }
            catch (ValidationException e)
            {
                restApiLogger.error("Error deleting a CUSTOM type VM snapshot schedule", e);
                throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.DELETE_SSSCHED_FAILED, vmUuid,
                        Util.getMessage(e));
            }
            catch (PelvemexException e)
            {
                restApiLogger.error("Error deleting a CUSTOM type VM snapshot schedule", e);
                throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_SSSCHED_FAILED,
                        vmUuid, Util.getMessage(e));
            }
            // Without this return, a successful delete would fall through to the not-found error
            // below.
            return;
        }

        // Same null-VM handling as createSnapshotSchedule, reporting the VM under the simple class
        // name VirtualMachine.
        ResourceNotFoundException e = new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), vmUuid);
        throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    }

    /**
     * Resets the snapshot schedules of the listed VMs to the system default. Unsupported
     * operations give 400 with the raw exception message.
     */
    @PUT
    @Path("/updateScheduleToDefault")
    @AuditLog(logMessage = Log.Message.UPDATE_SNAPSHOT_SCHEDULE_TO_DEFAULT)
    public void updateSnapshotScheduleToDefault(@Context HttpServletRequest request, List<String> vmUuids)
    {
        try
        {
            getBroker().updateSnapshotScheduleToDefault(vmUuids);
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    e.getMessage());
        }
        catch (PelvemexException | IOException e)
        {
            // An IOException from the broker is reported the same way as a PelvemexException, with
            // UPDATE_SYSTEM_SSSCHED_FAILED.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_SYSTEM_SSSCHED_FAILED, e);
        }
    }

    /**
     * Partial update of one VM's snapshot schedule. It validates the Request wrapper and delegates
     * to updateSnapshotScheduleImpl, which declares the not-found case.
     */
    @PUT
    @Path("/{vmId}/snapshotSchedule")
    @AuditLog(logMessage = Log.Message.UPDATE_SNAPSHOT_SCHEDULE)
    public void updateSnapshotShedule(@Context HttpServletRequest request, @PathParam("vmId") String vmId,
            Request<VirtualMachineSnapshotSchedule> ssSchedule)
    {

        // A null result from validate means the request is usable; otherwise the reason becomes
        // the 400 INVALID_UPDATE_SSSCHED_REQUEST message.
        String badRequestReason = Request.validate(ssSchedule);

        if (badRequestReason != null)
        {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_SSSCHED_REQUEST, badRequestReason);
        }
        try
        {
            updateSnapshotScheduleImpl(vmId, ssSchedule.getEntity(), ssSchedule.getPropertiesSet());
        }
        catch (ResourceNotFoundException e)
        {
            // Every ResourceNotFoundException from the update arrives here and is reported as
            // RESOURCE_NOT_FOUND with the resource name and id. That includes the one raised for a null VM.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
    }

    /**
     * Bulk update of the snapshot schedules of VMs.
     *
     * @param bulkSnapshotSchedule the VMs and the snapshot schedules to apply to them.
     * @return Response holding the errors and warnings reported by the update, if any.
     */
    @PUT
    @Path("/bulkSnapshotSchedule")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.UPDATE_SNAPSHOT_SCHEDULE)
    @Errors(codes = { ErrorCodes.INVALID_UPDATE_SSSCHED_REQUEST })
    @Undocumented
    public Response bulkUpdateSnapshotSchedule(VirtualMachineBulkSnapshotScheduleConfig bulkSnapshotSchedule) {
        Response tbr = null;

        String badRequestReason = null;

        // Checks run in order and the first failure wins. Example: VMs listed but no schedules
        // gives "There is no snapshot schedule specified in this request".
        if (bulkSnapshotSchedule == null) {
            badRequestReason = "Snapshot schedule is null";
        }
        else if (CollectionUtils.isEmpty(bulkSnapshotSchedule.getVmPelvemexUuids())) {
            badRequestReason = "There is no VM specified for this snapshot schedule request";
        }
        else if (CollectionUtils.isEmpty(bulkSnapshotSchedule.getSnapshotSchedules())) {
            badRequestReason = "There is no snapshot schedule specified in this request";
        }

        if (badRequestReason != null) {
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_UPDATE_SSSCHED_REQUEST, badRequestReason);
        }

        VirtualMachineBroker broker = getBroker();
        // The broker returns its results keyed by "error" and "warning"; the values are read back
        // under those exact keys.
        Map<String, List<?>> results =
            broker.bulkUpdateSnapshotSchedule(bulkSnapshotSchedule.getVmPelvemexUuids(), bulkSnapshotSchedule.getSnapshotSchedules());

        // The casts are unchecked and rely on the broker storing PelvemexError under "error" and
        // PelvemexWarning under "warning". A missing key yields null, which isNotEmpty treats as
        // empty.
        List<PelvemexError> errors = (List<PelvemexError>) results.get("error");
        List<PelvemexWarning> warnings = (List<PelvemexWarning>) results.get("warning");

        tbr = new Response();

        // With both present, errors come first and warnings after in one list. Example: 2 errors
        // and 1 warning give a 3-item body, with the two errors ahead of the warning.
        if (CollectionUtils.isNotEmpty(errors) && CollectionUtils.isNotEmpty(warnings)) {
            List<PelvemexObject> errorAndwarnings = new ArrayList<>();
            errorAndwarnings.addAll(errors);
            errorAndwarnings.addAll(warnings);

            tbr.setEntityCollectionRaw(errorAndwarnings);
        }
        else if (CollectionUtils.isNotEmpty(errors)) {
            tbr.setEntityCollectionRaw(errors);
        }
        else if (CollectionUtils.isNotEmpty(warnings)) {
            tbr.setEntityCollectionRaw(warnings);
        }

        // When neither list has entries, the Response carries no entity collection.
        return tbr;
    }

    /**
     * Applies a snapshot schedule change to one VM. A null VM becomes a ResourceNotFoundException
     * for the caller to map; no HTTP error is built here. Validation failures give status 400 and
     * other Pelvemex failures give 500, both with UPDATE_SSSCHED_FAILED. A PelvemexWarningException is
     * not a failure. It is thrown as an HTTP response with status OK built from the warning
     * message, so the client sees the warning instead of an empty success.
     */
    protected void updateSnapshotScheduleImpl(String pelvemexUuid, VirtualMachineSnapshotSchedule newSchedule, Set<String> propertiesToBeModified)
            throws ResourceNotFoundException
    {

        // getVm already maps an unknown VM to RESOURCE_NOT_FOUND; the else branch below runs only
        // if getVm returns null.
        VirtualMachine vm = getVm(pelvemexUuid);
        if (vm != null)
        {
            try
            {
                getBroker().updateSnapshotSchedule(vm, newSchedule, propertiesToBeModified);
            }
            catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
            {
                // The Pelvemex unsupported-operation exception maps to UNSUPPORTED_OPERATION with
                // its message before the broader catches are considered.
                throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
            }
            catch (ValidationException e)
            {
                restApiLogger.error("Error updating snapshot schedule for the VM", e);
                throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED, pelvemexUuid,
                        Util.getMessage(e));
            }
            catch (PelvemexException e)
            {
                restApiLogger.error("Error updating snapshot schedule for the VM", e);
                // Unlike the validation branch, this 500 response passes only the uuid as an
                // argument, not the exception message.
                throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED,
                        pelvemexUuid);
            }
            catch (PelvemexWarningException e)
            {
                /* Success as there is no real failure but only a warning... */

                throw createWebAppExceptionFromWarningMessage(Util.getMessage(e), Status.OK.getStatusCode());
            }
        }
        else
        {
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }
    }

    /**
     * Always answers with the notImplementedYet error; the path and body are accepted but not
     * used.
     */
    @PUT
    @Path("/{vmId}")
    public void updateVm(@PathParam("vmId") String vmId, Request<VirtualMachine> vmContainer)
    {
        throw notImplementedYet();
    }

    /**
     * Starts a clone workflow and returns its Task. Each kind of failure maps to its own error
     * code, and the catches are tried top to bottom.
     */
    @POST
    @Errors(codes = { ErrorCodes.CREATE_REMOTE_COPY_CONFIG_FAILED, ErrorCodes.INVALID_CLONE_REQUEST, ErrorCodes.CLONE_REQUEST_FAILED,
            ErrorCodes.CLONE_WORKFLOW_TASK_FAILED, ErrorCodes.CLONE_WORKFLOW_RESOURCE_NOT_FOUND_ERROR })
    @AuditLog(logMessage = Log.Message.CREATE_CLONE)
    public Task clone(@Context HttpServletRequest request, VirtualMachineCloneSpec spec)
    {
        try
        {
            // The spec goes to the broker unchanged, and a Task is returned only when the broker
            // succeeds.
            return getBroker().createClone(spec);
        }
        catch (com.pelvemex.api.rest.v310.dto.ValidationException e)
        {
            restApiLogger.error("Error creating clone", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_CLONE_REQUEST);
        }
        catch (UnsupportedOperationException e)
        {
            // This is java.lang.UnsupportedOperationException. The next catch handles the Pelvemex
            // class with the same simple name, and both map to UNSUPPORTED_OPERATION with status
            // 400.
            restApiLogger.error("Error creating clone", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION);
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Error creating clone", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION);
        }
        catch (TaskException e)
        {
            restApiLogger.error("Error performing clone workflow, encountered a workflow task exception: ", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CLONE_WORKFLOW_TASK_FAILED);
        }
        catch (ResourceNotFoundException e)
        {
            // resourceDesc falls back to "Unknown" when the exception names no resource. Example:
            // resource null and id "x" formats the error with "Unknown" and "x".
            String resourceNotFound = e.getResource();
            String resourceDesc = e.getResource();
            if (resourceNotFound == null)
            {
                resourceDesc = "Unknown";
            }

            // The formatted message is used only for the log line; the response is built
            // separately from the same code and arguments.
            String msg = ErrorCodes.CLONE_WORKFLOW_RESOURCE_NOT_FOUND_ERROR.getFormattedMessage(resourceDesc, e.getResourceId());
            restApiLogger.error("Error creating clone: " + msg);

            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.CLONE_WORKFLOW_RESOURCE_NOT_FOUND_ERROR, resourceDesc, e.getResourceId());
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error creating clone", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CLONE_REQUEST_FAILED);
        }
        catch (WebApplicationException e)
        {
            // An error already shaped as a WebApplicationException is rethrown unchanged, so the
            // Throwable catch below does not wrap it again as CLONE_REQUEST_FAILED.
            throw e;
        }
        catch (Throwable e)
        {
            // This will catch runtime exceptions that we do not expect.
            restApiLogger.error("Error creating clone", e);
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CLONE_REQUEST_FAILED);
        }

    }

    /**
     * Syncs VMs to a snapshot and returns the broker's Task; every failure, including a null task,
     * becomes 500 SYNC_VM_FAILED.
     */
    @POST
    @VMstoreOnly
    @Path("/sync")
    @Errors(codes = { ErrorCodes.SYNC_VM_FAILED })
    @AuditLog(logMessage = Log.Message.SYNC_VM)
    public Task sync(VirtualMachineSyncSpec spec)
    {
        try
        {
            Task task = getBroker().syncVm(spec);
            if (task == null)
            {
                String message = "Missing result from server.";
                restApiLogger.error(message);
                // This PelvemexException is thrown inside the try, so the Throwable catch below
                // handles it. A null task is therefore reported exactly like any broker failure:
                // SYNC_VM_FAILED with status 500.
                throw new PelvemexException(message);
            }
            return task;
        }
        catch (Throwable e)
        {
            restApiLogger.error("Error syncing a vm to its snapshot", e);
            // The error argument names the target VM uuids when the spec has them, and otherwise
            // the snapshot uuid.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.SYNC_VM_FAILED,
                    spec.getTargetVmPelvemexUuids() != null ? spec.getTargetVmPelvemexUuids() : spec.getSnapshotPelvemexUuid());
        }
    }

    /*
     * Create a downloadable URL for a vmList report, as requested by the given filter.
     */
    @TgcOnly
    @POST
    @Path("/vmListDownloadable")
    @Produces("text/plain")
    public String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter)
    {
        // The broker is taken straight from responseProvider for the virtual machine type code
        // instead of through getBroker(), so neither the version-specific factory lookup nor its
        // notImplementedYet path is used.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
        try
        {
            return broker.createVmListDownloadableUrl(filter);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error create the vmList downloadable url", e);
            throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPORT_VMLIST_DOWNLOADABLE_URL_FAILED);
        }
    }

    /**
     * Create a downloadable URL for a vmStatsList report of a virtual machine.
     *
     * @param vmId Virtual machine
     * @param filter Defines the report to create.
     * @return The String downloadable url of the created report
     */
    @TgcOnly
    @POST
    @Path("/{vmId}/statsDownloadable")
    @Produces("text/plain")
    public String createStatsDownloadableUrl(@PathParam("vmId") String vmId, VirtualMachineStatDownloadableReportFilter filter)
    {
        // Same direct broker lookup as createVmListDownloadableUrl. On failure the error carries
        // the vmId and is sent with a JSON content type, although the endpoint produces
        // text/plain.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
        try
        {
            return broker.createStatsDownloadableUrl(vmId, filter);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error create the vmStatsList downloadable url", e);
            throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPORT_VMSTATS_DOWNLOADABLE_URL_FAILED, vmId);
        }
    }

    /*
     * Gets the customization spec post clone VM support files.
     */
    @GET
    @Path("/{vmId}/customizationScripts")
    @VMstoreOnly
    public List<String> getCustomizationSpec(@PathParam("vmId") String vmId)
    {
        // Returns the customization script file names the broker lists for the VM; the broker is
        // fetched directly from responseProvider.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            return broker.getSysPrepFiles(vmId);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e)
        {
            // The exception's cause is passed as the message argument of
            // GET_CUSTOMIZATION_SCRIPTS_FAILED.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_CUSTOMIZATION_SCRIPTS_FAILED,
                    e.getCause());
        }
    }

    /**
     * Computes an RPO value from the given snapshot schedules, returning the broker's Integer
     * unchanged.
     */
    @TgcOnly
    @POST
    @Path("/computeRPO")
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.COMPUTE_RPO_VALUE_FAILED })
    @Undocumented
    public Integer computeRPOValue(List<VirtualMachineSnapshotSchedule> snapshotSchedules)
    {
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            // A not-found resource maps to RESOURCE_NOT_FOUND. Other Pelvemex failures give 500
            // COMPUTE_RPO_VALUE_FAILED with the exception's cause as the argument.
            return broker.computeRPOValue(snapshotSchedules);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.COMPUTE_RPO_VALUE_FAILED,
                    e.getCause());
        }
    }

    /**
     * Pins a virtual machine on flash.
     *
     * @param vmId the value is the attribute 'uuid' returned in the response of {@link #getVm(String)}
     */
    @PUT
    @VMstoreOnly
    @Path("/{vmId}/pin")
    @Errors(codes = { ErrorCodes.PIN_VM_FAILED, ErrorCodes.RESOURCE_NOT_FOUND })
    public void pinInFlash(@PathParam("vmId") String vmId)
    {
        // Direct broker lookup as in the other endpoints below; the vmId path value goes to
        // pinVMInFlash as given.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.pinVMInFlash(vmId);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
          // The Pelvemex unsupported-operation exception becomes UNSUPPORTED_OPERATION. Other Pelvemex
          // failures fall through to PIN_VM_FAILED below.
          throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.PIN_VM_FAILED, vmId);
        }
    }

    /**
     * Unpins a virtual machine from flash.
     *
     * @param vmId the value is the 'uuid' of the {@link VirtualMachine}.
     */
    @PUT
    @VMstoreOnly
    @Path("/{vmId}/unpin")
    @Errors(codes = { ErrorCodes.UNPIN_VM_FAILED, ErrorCodes.RESOURCE_NOT_FOUND })
    public void unpinInFlash(@PathParam("vmId") String vmId)
    {
        // Mirrors pinInFlash, calling unpinVMInFlash and reporting failures under UNPIN_VM_FAILED.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.unpinVMInFlash(vmId);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
          // The Pelvemex unsupported-operation exception becomes UNSUPPORTED_OPERATION. Other Pelvemex
          // failures fall through to UNPIN_VM_FAILED below.
          throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UNPIN_VM_FAILED, vmId);
        }
    }

    /**
     * Makes virtual machines thin.
     *
     * @param vmUuids list of values of attribute 'uuid' found in the response of {@link #getVms()}
     */
    @PUT
    @VMstoreOnly
    @Path("/thinProvision")
    @AuditLog(logMessage = Log.Message.USER_ACTION_MAKE_VMS_THIN)
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.MAKE_VM_THIN_FAILED, ErrorCodes.UNSUPPORTED_OPERATION })
    public void makeVmsThin(@Context HttpServletRequest request, List<String> vmUuids)
    {
        // The whole uuid list goes to the broker in one call; the not-found and unsupported cases
        // are mapped before the general one.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.makeVmsThin(vmUuids);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        }
        catch (PelvemexException e)
        {
            // The list's toString is the error argument, so a standard List of two ids is reported
            // as "[vm1, vm2]".
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.MAKE_VM_THIN_FAILED,
                    vmUuids.toString());
        }
    }

    /**
     * Deletes SyncVm disk snapshots from VMs in provided list of VM pelvemex uuids.
     *
     * @param vmUuids list of VM pelvemex uuids
     * @throws PelvemexException
     */
    @PUT
    @VMstoreOnly
    @Path("/deleteSyncDisks")
    @AuditLog(logMessage = Log.Message.USER_ACTION_DELETE_SYNCVM_FLR_DISKS)
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.SYNCVM_DELETE_FLR_DISKS_FAILED })
    public void deleteSyncDisks(@Context HttpServletRequest request, List<String> vmUuids) throws PelvemexException
    {
        // Same shape as makeVmsThin, except that the unsupported-operation message comes from
        // getLocalizedMessage.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.deleteSyncDisks(vmUuids);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            // getLocalizedMessage is used here instead of Util.getMessage, so the client text is
            // whatever the exception's localized message returns.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, e.getLocalizedMessage());
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.SYNCVM_DELETE_FLR_DISKS_FAILED,
                    vmUuids.toString());
        }
    }

    /**
     * Clears the sync disk configuration of the VMs in the provided list of VM pelvemex uuids.
     *
     * @param pelvemexUuids list of VM pelvemex uuids
     * @throws PelvemexException
     */
    @PUT
    @VMstoreOnly
    @Path("/clearSyncDiskConfig")
    @AuditLog(logMessage = Log.Message.USER_ACTION_CLEAR_SYNCVM_FLR_DISKS_VM_CONFIG)
    @Errors(codes = { ErrorCodes.SYNCVM_CLEAR_FLR_DISKS_VM_CONFIG_FAILED })
    @Undocumented
    public void clearSyncDiskConfig(@Context HttpServletRequest request, List<String> pelvemexUuids) throws PelvemexException
    {
        // Clears the sync disk config of the listed VMs. There is no not-found branch, so that
        // case lands in the general Pelvemex catch.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.clearSyncDiskConfig(pelvemexUuids);
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION, e.getLocalizedMessage());
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SYNCVM_CLEAR_FLR_DISKS_VM_CONFIG_FAILED, pelvemexUuids.toString());
        }
    }

    /**
     * Test to see if the VMs can be relocated.
     *
     * @param specs a list of relocate specifications.
     * @return a list of the TestRelocateVmsInfo.
     */
    @PUT
    @Path("/testRelocateVms")
    @AuditLog(logMessage = Log.Message.USER_ACTION_TEST_RELOCATE_VMS)
    @TgcOnly
    @Errors(codes = { ErrorCodes.TEST_RELOCATE_VMS_FAILED, ErrorCodes.INVALID_TEST_RELOCATE_VMS_REQUEST })
    @Undocumented
    public List<TestRelocateVmsInfo> testRelocateVms(@Context HttpServletRequest request, List<VirtualMachineRelocateSpec> specs)
    {
        // Checks whether the given relocate specs can be applied, returning one info entry per the
        // broker's result list.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            return broker.testRelocateVms(specs);
        }
        catch (ValidationException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_TEST_RELOCATE_VMS_REQUEST, Util.getMessage(e));
        }
        catch (Throwable e)
        {
            // Throwable catches everything not caught as a ValidationException, runtime errors
            // included, and maps it to TEST_RELOCATE_VMS_FAILED.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.TEST_RELOCATE_VMS_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Relocates VMs.
     *
     * @param specs a list of relocate specifications.
     * @return a list of the tasks for relocating VM.
     */
    @PUT
    @Path("/relocate")
    @AuditLog(logMessage = Log.Message.USER_ACTION_RELOCATE_VMS)
    @TgcOnly
    @Errors(codes = { ErrorCodes.RELOCATE_VMS_FAILED, ErrorCodes.INVALID_RELOCATE_VMS_REQUEST })
    @Undocumented
    public List<Task> relocate(@Context HttpServletRequest request, List<VirtualMachineRelocateSpec> specs)
    {
        // Relocates several VMs, returning the broker's tasks. Validation failures map to
        // INVALID_RELOCATE_VMS_REQUEST and everything else to RELOCATE_VMS_FAILED.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            return broker.relocate(specs);
        }
        catch (ValidationException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_RELOCATE_VMS_REQUEST, Util.getMessage(e));
        }
        catch (Throwable e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RELOCATE_VMS_FAILED, Util.getMessage(e));
        }
    }

    /**
     * Relocates a single VM.
     *
     * @param spec a VM spec.
     * @param pelvemexUuid the VM external ID.
     * @return the task to relocate a VM.
     */
    @PUT
    @Path("/{vmId}/relocate")
    @AuditLog(logMessage = Log.Message.USER_ACTION_RELOCATED_VM)
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL}, serverTypes = RequiresRole.ServerType.VMSTORE)
    @Errors(codes = { ErrorCodes.RELOCATE_VM_FAILED, ErrorCodes.INVALID_RELOCATE_VM_REQUEST, ErrorCodes.CONNECTION_ERROR })
    public Task relocate(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid, VirtualMachineRelocateSpec spec)
    {
        // Single-VM relocate, restricted by @RequiresRole to the internal role on VMstore servers.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            // The overload of broker.relocate with a uuid and one spec returns a single Task,
            // unlike the list form used by the bulk endpoint.
            return broker.relocate(pelvemexUuid, spec);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (IllegalArgumentException e)
        {
            // Illegal arguments, the Pelvemex unsupported-operation exception and validation
            // failures are all reported as INVALID_RELOCATE_VM_REQUEST.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_RELOCATE_VM_REQUEST, Util.getMessage(e));
        }
        catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_RELOCATE_VM_REQUEST, Util.getMessage(e));
        }
        catch (ValidationException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_RELOCATE_VM_REQUEST, Util.getMessage(e));
        }
        catch (ConnectionException e)
        {
            // Connection failures get their own CONNECTION_ERROR code, separate from the generic
            // failure below.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.CONNECTION_ERROR, Util.getMessage(e));
        }
        catch (Throwable e)
        {
            // Anything not caught above becomes RELOCATE_VM_FAILED with the uuid and message.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RELOCATE_VM_FAILED, pelvemexUuid, Util.getMessage(e));
        }
    }

    /**
     * Create snapshot migration configuration for migrating the latest snapshot of the source vm to the destination vmstore.
     *
     * @param pelvemexUuid is pelvemex uuid of the source vm.
     * @param migrationCfg a {@link VirtualMachineMigrationConfig} object which defines all the required migration configuration parameters.
     */
    @POST
    @Path("/{vmId}/migrationConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_CREATE_VM_MIGRATION_CONFIG)
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.CONFIG_SNAPSHOT_MIGRATION_FAILED, ErrorCodes.INVALID_SNAPSHOT_MIGRATION_REQUEST,
            ErrorCodes.SNAPSHOT_MIGRATION_HAS_BEEN_CONFIGURED })
    @Undocumented
    public void createMigrationConfig(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid,
            VirtualMachineMigrationConfig migrationCfg)
    {
        // Creates a snapshot migration config for a VM. A duplicate config is told apart from
        // other validation failures by the exception type.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.createMigrationConfig(pelvemexUuid, migrationCfg);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (ValidationException e)
        {
            // Only DUPLICATED_CONFIGURATION gives 500 SNAPSHOT_MIGRATION_HAS_BEEN_CONFIGURED;
            // every other validation type, including null, gives 400
            // INVALID_SNAPSHOT_MIGRATION_REQUEST.
            if (ValidationException.ValidationExceptionType.DUPLICATED_CONFIGURATION == e.getType())
            {
                throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.SNAPSHOT_MIGRATION_HAS_BEEN_CONFIGURED, pelvemexUuid);
            }

            throw createWebAppExceptionFromThrowableWith(e, Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_SNAPSHOT_MIGRATION_REQUEST,
                    pelvemexUuid);
        }
        catch (ConnectionException e)
        {
            // A ConnectionException maps to CONFIG_SNAPSHOT_MIGRATION_FS_BUSY_FAILED with status
            // 500, not to the generic migration failure code.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CONFIG_SNAPSHOT_MIGRATION_FS_BUSY_FAILED, pelvemexUuid);
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CONFIG_SNAPSHOT_MIGRATION_FAILED,
                    pelvemexUuid);
        }
    }

    /**
     * Deletes snapshot migration configuration of the source vm with the given pelvemex uuid.
     *
     * @param pelvemexUuid is pelvemex uuid of the source vm.
     */
    @DELETE
    @Path("/{vmId}/migrationConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_DELETE_VM_MIGRATION_CONFIG)
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.DELETE_SNAPSHOT_MIGRATION_FAILED })
    @Undocumented
    public void deleteMigrationConfig(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid)
    {
        // Deletes the VM's snapshot migration config. Not-found and other Pelvemex failures are
        // mapped, each carrying the VM uuid.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.deleteMigrationConfig(pelvemexUuid);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_SNAPSHOT_MIGRATION_FAILED,
                    pelvemexUuid);
        }
    }

    /**
     * Delete {@link VirtualMachineMigrationConfig}.
     *
     * @param vmPelvemexUuid VM pelvemex uuid
     * @param migrationConfigId id of {@link VirtualMachineMigrationConfig}
     */
    @DELETE
    @Path("/{vmId}/migrationConfig/incoming/{migrationConfigId}")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_DELETE_VM_MIGRATION_CONFIG)
    @RequiresRole(roles = { RestApiRoleTypes.PELVEMEX_INTERNAL })
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.DELETE_SNAPSHOT_MIGRATION_FAILED })
    @Undocumented
    public void deleteMigrationConfigIncoming(
        @Context final HttpServletRequest request,
        @PathParam("vmId") final String vmPelvemexUuid,
        @PathParam("migrationConfigId") final long migrationConfigId)
    {
        // Deletes one incoming migration config of a VM, selected by its numeric id together with
        // the VM uuid.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
        try
        {
            broker.deleteMigrationConfigIncoming(vmPelvemexUuid, migrationConfigId);
        }
        catch (ValidationException e)
        {
            restApiLogger.error("Invalid input request, while deleting an existing incoming migration configuration for pelvemexUuid: " + vmPelvemexUuid);
            // Validation failures give 400 with DELETE_SNAPSHOT_MIGRATION_FAILED and an operation
            // label, the same code as server failures below but with a different status.
            throw createWebAppException(Status.BAD_REQUEST.getStatusCode(), ErrorCodes.DELETE_SNAPSHOT_MIGRATION_FAILED,
                    "deleteIncomingMigrationConfig", Util.getMessage(e));
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (PelvemexException e)
        {
            // For 500 errors the argument is the migration config id, not the VM uuid.
            throw createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.DELETE_SNAPSHOT_MIGRATION_FAILED,
                    migrationConfigId);
        }
    }

    /**
     * Updates the affinity rule for a VM.
     *
     * @param pelvemexUuid The Pelvemex UUID of the VM to which an affinity rule is about change.
     * @param rule The affinity rule object.
     */
    @PUT
    @Path("/{vmId}/affinity")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_VM_AFFINITY_UPDATED)
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.UPDATE_VM_AFFINITY_FAILED, ErrorCodes.INVALID_VMSTORE_IN_AFFINITY_RULE })
    public void updateVirtualMachineAffinity(@Context HttpServletRequest request, @PathParam("vmId") String pelvemexUuid, VirtualMachineAffinityRule rule)
    {
        // Updates a VM's affinity rule, TGC only; the rule object is passed to the broker
        // unchanged.
        VirtualMachineBroker broker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);

        try
        {
            broker.updateAffinityRule(pelvemexUuid, rule);
        }
        catch (ResourceNotFoundException e)
        {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch (ValidationException e)
        {
            // VMStore ID list validation exception also contains VM ID (e.g., source VM).
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.INVALID_VMSTORE_IN_AFFINITY_RULE, Util.getMessage(e), pelvemexUuid);
        }
        catch (PelvemexException e)
        {
            // Other Pelvemex failures give status 500 with the VM id and the message.
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_VM_AFFINITY_FAILED, pelvemexUuid,
                    Util.getMessage(e));
        }
    }

    /** Count number of Replication Configurations on the VmStore for the given VM
     * @param vmPelvemexUuid VM pelvemex uuid
     */
    @GET
    @Path("/{vmId}/numberOfReplConfigs")
    @TgcOnly
    @Undocumented
    public Integer getNumberOfReplicationConfigurations(@PathParam("vmId") String vmPelvemexUuid)
    {
        // Returns the broker's count of replication configurations for the VM uuid, boxed as
        // Integer.
        try
        {
            return getBroker().getNumberOfReplicationConfigurations(vmPelvemexUuid);
        }
        catch (PelvemexException e)
        {
            // Any Pelvemex failure while counting becomes
            // GET_NO_OF_REPLICATION_CONFIGURATIONS_FAILED with status 500.
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_NO_OF_REPLICATION_CONFIGURATIONS_FAILED, Util.getMessage(e));
        }
    }
}
