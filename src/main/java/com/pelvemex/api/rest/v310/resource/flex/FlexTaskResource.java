/*
 * Flex endpoints for tasks: list them, cancel or acknowledge several jobs by id, and fetch one job
 * wrapped in a Response. Batch operations process the ids in order inside one try block. The first
 * WebApplicationException ends the batch and becomes the reply. The list endpoint returns the
 * inherited page directly, without converting errors.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.resource.TaskResource;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

@Path("/v310/flex/task")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexTaskResource extends TaskResource {

    @GET
    @Path("/action=fetch")
    public Page getFlexTasks() {
        // Errors from getTasks are not caught here and propagate to the framework.
        return getTasks();
    }

    @POST
    @Path("/action=cancel")
    public Response cancelJobByPostAction(List<String> jobIds) {
        Response tbr = new Response();
        try {
            // Ids are cancelled in list order; a failure stops the loop, and the ids before it
            // have already been passed to cancelJob.
            for (String jobId : jobIds) {
                cancelJob(jobId);
            }
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/acknowledge/action=modify")
    public Response acknowledgeJob(List<String> jobIds) {
        Response tbr = new Response();
        try {
            // This calls the inherited single-id acknowledgeJob, not this endpoint, because the
            // argument is a String, not a List; a failure stops the remaining ids.
            for (String jobId : jobIds) {
                acknowledgeJob(jobId);
            }
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/{id}/action=fetch")
    public Response getWrappedJob(@PathParam("id") String jobId) {
        Response tbr = new Response();
        try {
            Task job = getJob(jobId);
            // A null job leaves the default empty Response, so a missing job does not produce an
            // error here.
            if (job != null) {
                List<? extends PelvemexObject> jobsOfOne = Collections.singletonList(job);
               // The raw cast lets the wildcard-typed singleton list be passed to
               // setPelvemexObjects.
               tbr.setPelvemexObjects((List)jobsOfOne);
            }
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;

    }
}
