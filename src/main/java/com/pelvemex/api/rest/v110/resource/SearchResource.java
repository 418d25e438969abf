/*
 * Serves one search endpoint at /v110/search that sends each request to a broker chosen by the
 * target query parameter. The query is first parsed into a PageFilterSpec; a pagination error is
 * logged and returned as 400 with its own Pelvemex error. The parsed target picks the VM, virtual
 * disk, snapshot, job or alert broker, which receives the page request parameters from
 * getPageRequestParams and returns a Page. Any failure while the broker is chosen or runs is
 * logged at debug level and returned as 500 with RESOURCE_TARGET_SEARCH_FAILED and the raw target
 * value.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.AlertBroker;
import com.pelvemex.api.rest.v110.broker.SnapshotBroker;
import com.pelvemex.api.rest.v110.broker.TaskBroker;
import com.pelvemex.api.rest.v110.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v110.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.util.Log;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/v110/search")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class SearchResource
 extends Resource
{
    /**
     * returns JSON Page object
     */
    @GET
    public Page search(@Context final UriInfo uriInfo) {
        PageFilterSpec params = new PageFilterSpec();
        try {
            // Parsing happens before any broker lookup, so a malformed page request fails early
            // with 400 instead of the generic 500 below.
            params.parseParams(uriInfo);

        } catch (Page.PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
        try {
            // equals is called on getTarget's result, so a null target would throw here, and the
            // catch below would turn that into the 500 response.
            if (params.getTarget().equals(EntityTargetType.VM)) {
                VirtualMachineBroker vmBroker = (VirtualMachineBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
                // Each broker reads its paging input from getPageRequestParams, not from params;
                // params only decides which broker runs.
                return vmBroker.getVms(getPageRequestParams());
            } else if (params.getTarget().equals(EntityTargetType.VDISK)) {
                VirtualDiskBroker vdisksBroker = (VirtualDiskBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.VIRTUAL_DISK.value(), this);
                return vdisksBroker.getVDisks(getPageRequestParams());
            } else if (params.getTarget().equals(EntityTargetType.SNAPSHOT)) {
                SnapshotBroker snapshotBroker = (SnapshotBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this);
                return snapshotBroker.getSnapshots(getPageRequestParams());
            } else if (params.getTarget().equals(EntityTargetType.JOB)) {
                TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.JOB.value(), this);
                return taskBroker.getJobs(getPageRequestParams());
            } else if (params.getTarget().equals(EntityTargetType.ALERTS)) {
                AlertBroker alertBroker = (AlertBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.ALERTS.value(), this);
                return alertBroker.getAlerts(getPageRequestParams());
            } else {
                // No EntityTargetType matched, so the raw target string is read from the query to
                // name it in the error message.
                MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
                String targetToLog = qParams.getFirst("target");
                // This exception is thrown inside the try, so the catch below intercepts it and
                // builds the 500 response again from it.
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.RESOURCE_TARGET_SEARCH_FAILED, targetToLog, "Unable to determine search target.");
            }
        } catch (Exception e) {
            // The backtrace goes to the debug log only; the client receives the 500 built from e,
            // with the target value for context.
            restApiLogger.debug("search failed:" + Log.backtrace(e));
            MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
            String targetToLog = qParams.getFirst("target");
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.RESOURCE_TARGET_SEARCH_FAILED, targetToLog, "");
        }
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
