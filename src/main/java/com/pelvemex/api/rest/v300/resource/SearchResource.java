/*
 * Serves one GET endpoint that reads the search target from the query string, picks the broker for
 * that entity type, and returns that broker's page of results. The query string is parsed into a
 * PageFilterSpec first, and a pagination error ends the request with 400. Any failure while
 * choosing or calling a broker is reported as 500, with the raw target value in the error. Brokers
 * are fetched from responseProvider on each request, keyed by entity type code.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.AlertBroker;
import com.pelvemex.api.rest.v110.broker.SnapshotBroker;
import com.pelvemex.api.rest.v110.broker.TaskBroker;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v300.broker.VirtualDiskBroker;
import com.pelvemex.api.rest.v300.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.util.Log;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * When a client accepts both media types, the qs values make JAX-RS prefer JSON (1) over XML
 * (0.5).
 */
@Path("/v300/search")
@Produces({"application/json;qs=1", "application/xml;qs=0.5"})
@Consumes({"application/json;qs=1", "application/xml;qs=0.5"})
public class SearchResource extends Resource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    /**
     * Searches the entity type named by the target query parameter
     * (VM, VDISK, SNAPSHOT, JOB or ALERTS).
     */
    @SuppressWarnings("unchecked")
    @GET
    public Page search(@Context UriInfo uriInfo) {
        // Parsing sits outside the second try so that a PaginationException maps to 400 with the
        // error the exception carries. The second try turns every failure into 500.
        PageFilterSpec params =  new PageFilterSpec();
        String targetToLog;
        try {
            params.parseParams(uriInfo);
        } catch (Page.PaginationException e) {
            restApiLogger.error("Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
        try {
            //Search target defines the main entity to search on.
            if(params.getTarget().equals(EntityTargetType.VM)) {
                VirtualMachineBroker vmBroker = (VirtualMachineBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), this);
                return vmBroker.getVms(getPageRequestParams());

            } else if(params.getTarget().equals(EntityTargetType.VDISK)) {
                VirtualDiskBroker vdiskBroker = (VirtualDiskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_DISK.value(), this);
                return vdiskBroker.getVDisks(getPageRequestParams());

            } else if(params.getTarget().equals(EntityTargetType.SNAPSHOT)) {
                SnapshotBroker snapBroker = (SnapshotBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.SNAPSHOT.value(), this);
                return snapBroker.getSnapshots(getPageRequestParams());

            } else if(params.getTarget().equals(EntityTargetType.JOB)) {
                TaskBroker jobBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
                return jobBroker.getJobs(getPageRequestParams());

            } else if(params.getTarget().equals(EntityTargetType.ALERTS)) {
                AlertBroker alertBroker = (AlertBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.ALERTS.value(), this);
                return alertBroker.getAlerts(getPageRequestParams());

            } else {
                // The target is reread from the raw query so the error names what the client sent;
                // getFirst gives null when the parameter is absent. This exception is thrown
                // inside the try, so the catch below receives it and wraps it again.
                MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
                targetToLog = qParams.getFirst("target");
                WebApplicationException appException = createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.RESOURCE_TARGET_SEARCH_FAILED, targetToLog, "Unable to determine search target.");
                throw appException;
            }
        } catch (Exception e) {
            // Every failure in the try, including the unknown-target exception above, becomes a
            // 500 RESOURCE_TARGET_SEARCH_FAILED that keeps the cause. The backtrace is logged only
            // at debug level.
            restApiLogger.debug("search failed:" + Log.backtrace(e));
            MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
            targetToLog = qParams.getFirst("target");
            WebApplicationException appException = createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
                    ErrorCodes.RESOURCE_TARGET_SEARCH_FAILED, targetToLog, "");
            throw appException;
        }
    }
}
