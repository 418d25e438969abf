/*
 * Exposes task (job) operations under /v110/task: listing jobs as a page, cancelling,
 * acknowledging and fetching one job by id. Each handler gets the broker registered for the JOB
 * entity type code from responseProvider, casts it to TaskBroker and delegates to it, so the
 * resource keeps no state of its own. Broker failures become web application exceptions that carry
 * an HTTP status and an ErrorCodes value. Cancelling first asks the broker whether the job can be
 * cancelled, and rejects the request before any cancel is tried.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.TaskBroker;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.util.Log;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Simple class providing APIs to access task information.
 */
@Path("/v110/task")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class TaskResource extends Resource {
	@Override
	public RestApi.Version getVersion() {
		return RestApi.Version.IID110;
	}

	@GET
	public Page getTasks() {
        // Paging, sorting and filter parameters come from getPageRequestParams, inherited from
        // Resource, and are passed unchanged to the broker's getJobs.
        return ((TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this)).getJobs(getPageRequestParams());
	}

    @DELETE
    @Path("/{id}")
    public void cancelJob(@PathParam("id") final String jobId) {
        final TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        boolean isCancelable = taskBroker.isJobCancelable(jobId);

        // The cancelable check runs before cancelJob. A job the broker reports as not cancelable
        // yields 400 JOB_NOT_CANCELABLE with its id, and cancelJob is never called for it.
        if (!isCancelable) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.JOB_NOT_CANCELABLE, jobId);
        }

        try {
            taskBroker.cancelJob(jobId);
        }
        catch (PelvemexException te) {
            // Only PelvemexException is mapped here, to 500 JOB_CANCEL_FAILED with the broker's
            // message; runtime exceptions pass through unchanged.
            throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.JOB_CANCEL_FAILED, te.getMessage());
        }
    }

    @PUT
    @Path("/{id}/acknowledge")
    public void acknowledgeJob(@PathParam("id") final String jobId) {
        final TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        try {
            // There is no precheck here, unlike cancelJob; the broker decides, and its
            // PelvemexException becomes 500 JOB_ACKNOWLEDGE_FAILED.
            taskBroker.acknowledgeJob(jobId);
        }
        catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.JOB_ACKNOWLEDGE_FAILED, te.getMessage());
        }
    }

    @GET
    @Path("/{id}")
    public Task getJob(@PathParam("id") final String jobId) {
        // StringUtils.isEmpty is true for both null and an empty string, so either one is rejected
        // with 500 INVALID_SEARCH_PARAMS_REQUEST before the broker is looked up.
        if (StringUtils.isEmpty(jobId)) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.INVALID_SEARCH_PARAMS_REQUEST, EntityTargetType.JOB, "");
        }

        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        // A single-job lookup reuses the listing path: a task filter holding only the job id is
        // wrapped in a PageFilterSpec and sent to getJobs.
        final PageFilterSpec params = new PageFilterSpec();
        final TaskFilterSpec jobParamsFilter = new TaskFilterSpec();
        jobParamsFilter.setJobId(jobId);
        params.setTaskFilter(jobParamsFilter);

        try {
            Page page = taskBroker.getJobs(params);
            // Only exactly one item counts as a hit. A null page, zero items or, for example, two
            // matches for the id logs the id and returns null instead of throwing.
            if (page == null || page.getItems().size() != 1) {
                Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_FOR_JOBID, new Object[]{jobId});
                return null;
            }

            // The single item is cast to Task; an item of any other type raises
            // ClassCastException, which the catch below turns into a 500.
            return (Task)page.getItems().get(0);
        }
        catch (Exception e) {
            // The catch takes any Exception, so every failure in the lookup, runtime ones
            // included, surfaces as 500 RESOURCE_TARGET_SEARCH_FAILED for the JOB target.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RESOURCE_TARGET_SEARCH_FAILED, EntityTargetType.JOB, "");
        }
    }
}
