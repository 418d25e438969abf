/*
 * Serves task (job) operations under /v310/task: listing a filtered page, fetching one job by id,
 * cancelling and acknowledging. Each handler asks the inherited responseProvider for the broker
 * registered under the JOB entity type code, passing itself, and casts the result to TaskBroker.
 * Broker failures are turned into WebApplicationExceptions carrying an HTTP status and an
 * ErrorCodes value. The list takes its filters from the request URI through TaskFilterSpec, while
 * the single-job lookup builds its own spec holding only the job id and requires exactly one
 * match.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.TaskBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.util.Log;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/v310/task")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class TaskResource extends Resource {
    /**
     * Builds the listing filter from the current request's query parameters held in the inherited
     * uriInfo. A pagination parse error is logged and sent to the client as a 400 carrying the
     * error object attached to the exception, so callers never receive a half-parsed spec.
     */
    protected TaskFilterSpec getTaskPageRequestParams() {
        TaskFilterSpec params = new TaskFilterSpec();
        try {
            params.parseParams(uriInfo);
        } catch (Page.PaginationException e) {
            restApiLogger.error("Task Pagination request error: ", e);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), e.pelvemexError);
        }
        return params;
    }

    /**
     * Returns one page of jobs chosen by the request's query filters. The broker is fetched first,
     * but a bad pagination parameter still ends the request with a 400 before getJobs runs.
     */
    @GET
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.TaskFilterSpec")
    public Page getTasks() {
        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        return taskBroker.getJobs(getTaskPageRequestParams());
    }

    @DELETE
    @Path("/{id}")
    public void cancelJob(@PathParam("id") String jobId) {
        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        // The check runs before the cancel, so a job the broker reports as not cancelable is
        // rejected with 400 JOB_NOT_CANCELABLE and cancelJob is never called.
        if (!taskBroker.isJobCancelable(jobId)) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.JOB_NOT_CANCELABLE, jobId);
        }
        try {
            taskBroker.cancelJob(jobId);
        } catch (ResourceNotFoundException e) {
            // A missing job becomes RESOURCE_NOT_FOUND, naming the resource type the exception
            // reports and the requested id. Any other PelvemexException from the cancel becomes a
            // 500 JOB_CANCEL_FAILED with the exception message.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), jobId);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.JOB_CANCEL_FAILED, e.getMessage());
        }
    }

    @PUT
    @Path("/{id}/acknowledge")
    @VMstoreOnly
    public void acknowledgeJob(@PathParam("id") String jobId) {
        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        try {
            taskBroker.acknowledgeJob(jobId);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.JOB_ACKNOWLEDGE_FAILED, e.getMessage());
        }
    }

    @GET
    @Path("/{id}")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.TaskFilterSpec")
    public Task getJob(@PathParam("id") String jobId) {
        // StringUtils.isEmpty is true for both null and "", so either is rejected with a 400
        // before any broker lookup.
        if (StringUtils.isEmpty(jobId)) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_SEARCH_PARAMS_REQUEST, EntityTargetType.JOB, StringUtils.EMPTY);
        }

        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        TaskFilterSpec params = new TaskFilterSpec();
        params.setJobId(jobId);
        Page page;
        try {
            page = taskBroker.getJobs(params);
            // Exactly one item is required. For example, a result of zero or two items is logged
            // with the id and answered with 404 RESOURCE_NOT_FOUND rather than returning the first
            // match.
            if ((page == null) || (page.getItems().size() != 1)) {
                Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_FOR_JOBID, new Object[]{jobId});
                throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(),
                        ErrorCodes.RESOURCE_NOT_FOUND, EntityTargetType.JOB,
                        jobId);
            }
            return (Task) page.getItems().get(0);
        } catch (WebApplicationException e) {
            // The 404 thrown just above is a WebApplicationException, so it is rethrown unchanged
            // here. Without this clause, the generic handler below would turn it into a 500.
            throw e;
        } catch (Exception e) {
            // Any other failure, whether a broker exception or a runtime error while reading the
            // page, becomes a 500 RESOURCE_TARGET_SEARCH_FAILED for the JOB target.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.RESOURCE_TARGET_SEARCH_FAILED, EntityTargetType.JOB, StringUtils.EMPTY);
        }
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
