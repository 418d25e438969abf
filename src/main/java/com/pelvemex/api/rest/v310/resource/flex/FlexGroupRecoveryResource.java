/*
 * Exposes the inherited group recovery operations as POST endpoints under the flex path, keyed by
 * the service group id in the path. Each endpoint catches WebApplicationException and returns it
 * as the Response body, so that exception never leaves the method. Failover, test failover start
 * and snapshot sync take the task id returned by the inherited operation and pass it to a private
 * job lookup. That lookup queries the task broker, so the caller gets the matching jobs back. The
 * other operations return an empty Response when they succeed.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.broker.TaskBroker;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v310.resource.GroupRecoveryResource;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.collections.CollectionUtils;

/**
 * The qs weights rank JSON above XML when a client's Accept header allows both.
 */
@Path("/v310/flex/groupRecovery")
@Produces({MediaType.APPLICATION_JSON+";qs=1", MediaType.APPLICATION_XML+";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON+";qs=1", MediaType.APPLICATION_XML+";qs=0.5"})
public class FlexGroupRecoveryResource extends GroupRecoveryResource {

    // Asks the broker for the JOB entity code for jobs that target service groups, have the given
    // type and have the given id, and always returns a list. The list is empty when the broker
    // gives no page or a page with no items; otherwise it is the page's items.
    private List<Task> getJobById(String jobId, Task.TaskType jobType) {
        // The broker is looked up on every call from the inherited responseProvider and cast to
        // TaskBroker, so the provider must return a TaskBroker for the JOB code.
        TaskBroker taskBroker = (TaskBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.JOB.value(), this);
        TaskFilterSpec taskParams = new TaskFilterSpec();
        // All three filter fields are set together, so a job only matches if its target, type and
        // id all agree.
        taskParams.setJobTarget(EntityTargetType.SERVICE_GROUP);
        taskParams.setJobType(jobType);
        taskParams.setJobId(jobId);
        Page pageOfJobs = taskBroker.getJobs(taskParams);
        List<Task> jobs = new ArrayList<Task>();
        // Guards against both a null page and a null or empty item list before the cast.
        if (pageOfJobs != null && CollectionUtils.isNotEmpty(pageOfJobs.getItems())) {
            // The unchecked cast reuses the page's own item list as the result.
            jobs = (List<Task>) pageOfJobs.getItems();
        }
        return jobs;
    }

    // Starts failover for the group and returns the FAILOVER jobs whose id equals the returned
    // task id; other exception types propagate.
    @POST
    @Path("/{id}/failOver/action=create")
    public Response runFailoverOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            String taskId = runFailoverOperation(request, svgId);
            // The lookup is inside the try, so a lookup failure also yields an error response even
            // though the failover call has already returned.
            List<Task> jobs = getJobById(taskId, Task.TaskType.FAILOVER);
            tbr = new Response();
            tbr.setEntityCollectionRaw(jobs);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // Same flow as failover, but the lookup uses FAILOVER_TEST. A type that differs from the
    // created job's type would give an empty list, not an error.
    @POST
    @Path("/{id}/testFailoverStart/action=create")
    public Response runTestFailoverStartOperationWrapper(@Context HttpServletRequest request,
                                                         @PathParam("id") String svgId){
        Response tbr;
        try{
            String taskId = runTestFailoverStartOperation(request, svgId);
            List<Task> jobs = getJobById(taskId, Task.TaskType.FAILOVER_TEST);
            tbr = new Response();
            tbr.setEntityCollectionRaw(jobs);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // The stop operation's result is not used, so success gives an empty Response with no job
    // lookup.
    @POST
    @Path("/{id}/testFailoverStop/action=create")
    public Response runTestFailoverStopOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            runTestFailoverStopOperation(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // Returns an empty Response on success; no job is looked up for this operation.
    @POST
    @Path("/{id}/prepareReverseReplication/action=create")
    public Response runPrepareReverseReplicationOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            runPrepareReverseReplicationOperation(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // Runs reverse replication for the group and answers with an empty Response or the caught
    // error.
    @POST
    @Path("/{id}/reverseReplication/action=create")
    public Response runReverseReplicationOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            runReverseReplicationOperation(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // Runs restore replication for the group and answers with an empty Response or the caught
    // error.
    @POST
    @Path("/{id}/restoreReplication/action=create")
    public Response runRestoreReplicationOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            runRestoreReplicationOperation(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // Runs the prepare step for restore replication and answers with an empty Response or the
    // caught error.
    @POST
    @Path("/{id}/prepareRestoreReplication/action=create")
    public Response runPrepareRestoreReplicationOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            runPrepareRestoreReplicationOperation(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // Runs snapshot sync and returns the VM_SNAPSHOT_SYNC jobs matching the returned task id; an
    // unmatched id gives an empty collection.
    @POST
    @Path("/{id}/snapshotReplSync/action=create")
    public Response runSnapshotReplSyncOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            String taskId = runSnapshotReplSyncOperation(request, svgId);
            List<Task> jobs = getJobById(taskId, Task.TaskType.VM_SNAPSHOT_SYNC);
            tbr = new Response();
            tbr.setEntityCollectionRaw(jobs);
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }

    // Runs the prepare step for failover and returns an empty Response on success.
    @POST
    @Path("/{id}/prepareFailover/action=create")
    public Response runPrepareFailoverOperationWrapper(@Context HttpServletRequest request, @PathParam("id") String svgId){
        Response tbr;
        try{
            runPrepareFailoverOperation(request, svgId);
            tbr = new Response();
        }catch(WebApplicationException wae){
            tbr = new Response(wae);
        }
        return tbr;
    }
}
