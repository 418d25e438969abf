/*
 * Exposes listing, lookup, cancellation and acknowledgement of jobs for the v300 API through the
 * JOB broker. Each handler fetches the broker on every call. Broker failures become
 * WebApplicationExceptions with job-specific error codes. getJob reuses the paged job query with a
 * filter on a single job id rather than a separate lookup.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v300.broker.TaskBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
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

/**
 * REST resource class for job related operations.
 */
@Path("/v300/task")
@Produces({"application/json;qs=1", "application/xml;qs=0.5"})
@Consumes({"application/json;qs=1", "application/xml;qs=0.5"})
public class TaskResource extends Resource {

    @Override
    public RestApi.Version getVersion() {
    	return RestApi.Version.IID300;
	}

    // Resolves the JOB broker from the factory for getVersion(), and a null broker is logged and
    // answered with the notImplementedYet() exception. In getJob that exception is thrown inside
    // the try, so it is caught and rewrapped as a search failure.
    protected TaskBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory( getVersion());
        TaskBroker broker = (TaskBroker)brokerFactory.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        if(broker == null) {
            restApiLogger.error("TaskBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    /**
     * Get jobs.
     *
     * @return jobs
     */
    @GET
    @VMstoreOnly
    public Page getTasks() {
        TaskBroker jobBroker = getBroker();
        // Paging and filtering for the listing come from getPageRequestParams().
        return jobBroker.getJobs(getPageRequestParams());
    }

    /**
     * Cancel job returns 204 when successful.
     *
     * @param jobId the id of the job
     */
    @DELETE
    @VMstoreOnly
    @Path("/{id}")
    @Undocumented
    public void cancelJob(@PathParam("id") String jobId) {
        TaskBroker jobBroker = getBroker();
        // Cancelability is checked first, so a job that cannot be cancelled gets a 400
        // JOB_NOT_CANCELABLE naming the job id. This is kept apart from the 500 returned when
        // cancellation itself fails.
        boolean isJobCancelable = jobBroker.isJobCancelable(jobId);

        if (!isJobCancelable) {
            // create error with jobId
            WebApplicationException appException = createWebAppException
            	(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.JOB_NOT_CANCELABLE, jobId);
            throw appException;
        }
        try {
            // On success the void return makes JAX-RS answer 204 No Content.
            jobBroker.cancelJob(jobId);
        } catch (PelvemexException e) {
            WebApplicationException appException = createWebAppExceptionFromThrowableWith
            	(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.JOB_CANCEL_FAILED, e.getMessage());
            throw appException;
        }
    }

    /**
     * Acknowledges job.
     *
     * @param jobId the id of the job
     */
    @PUT
    @VMstoreOnly
    @Path("/{id}/acknowledge")
    public void acknowledgeJob(@PathParam("id") String jobId) {
        try {
            // Only PelvemexException is mapped to 500 JOB_ACKNOWLEDGE_FAILED; other exceptions
            // propagate unchanged.
            TaskBroker jobBroker = getBroker();
            jobBroker.acknowledgeJob(jobId);
        } catch (PelvemexException e) {
            WebApplicationException appException = createWebAppExceptionFromThrowableWith
            	(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.JOB_ACKNOWLEDGE_FAILED, e.getMessage());
            throw appException;
        }
    }

    /**
     * Get a job for the given id.
     *
     * @param jobId id of the job
     * @return job corresponding to the jobId provided
     */
    @GET
    @VMstoreOnly
    @Path("/{id}")
    public Task getJob(@PathParam("id") String jobId) {
        // StringUtils.isEmpty covers both a null and an empty id, and this case is reported as
        // 500, not 400.
        if(StringUtils.isEmpty(jobId)) {
            WebApplicationException appException = createWebAppException
            	(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.INVALID_SEARCH_PARAMS_REQUEST, EntityTargetType.JOB,"");
            throw appException;
        }
        // Builds a one-off filter holding only the job id, so the paged job query returns just
        // that job.
        PageFilterSpec params =  new PageFilterSpec();
        TaskFilterSpec jobParamsFilter = new TaskFilterSpec();
        jobParamsFilter.setJobId(jobId);
        params.setTaskFilter(jobParamsFilter);
        try {
            TaskBroker jobBroker = getBroker();
            Page page = jobBroker.getJobs(params);
            // Exactly one match is required. Zero or several items, or a null page, are logged
            // with the job id and answered with null, which JAX-RS sends as 204 No Content.
            if (page != null && page.getItems().size() == 1) {
                return (Task) page.getItems().get(0);
            } else {
                Log.log(Log.Message.WF_JOB_NULL_OR_EMPTY_FOR_JOBID, new Object[]{jobId});
                return null;
            }
        } catch (Exception e) {
            // Any failure, including a broker lookup failure or a failed Task cast, becomes 500
            // RESOURCE_TARGET_SEARCH_FAILED with the cause kept.
            WebApplicationException appException = createWebAppExceptionFromThrowableWith
            	(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RESOURCE_TARGET_SEARCH_FAILED, EntityTargetType.JOB,"");
            throw appException;
        }
    }
}
