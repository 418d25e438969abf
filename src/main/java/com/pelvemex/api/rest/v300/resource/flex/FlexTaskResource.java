/*
 * Exposes task listing, cancel, acknowledge and single fetch from the inherited TaskResource as
 * JSON endpoints. Cancel and acknowledge take a list of task ids in the body and process them in
 * order. Single fetch returns a found task in the object slot of the Response. Listing returns the
 * inherited Page unwrapped.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.resource.TaskResource;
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

@Path("/v300/flex/task")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class FlexTaskResource extends TaskResource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    @GET
    @Path("/action=fetch")
    public Page getFlexTasks() {
        return getTasks();
    }

    @POST
    @Path("/action=cancel")
    public Response cancelJobByPostAction(List<String> jobIds) {
        Response tbr = new Response();
        try {
            // Ids are cancelled in list order; the first WebApplicationException ends the loop, so
            // the ids after it are not attempted.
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
            // A null task leaves the Response empty with no error, so an unknown id looks like an
            // empty success.
            if (job != null) {
                List<? extends PelvemexObject> jobsOfOne = Collections.singletonList(job);
                // The raw List cast lets the wildcard-typed singleton list pass to
                // setPelvemexObjects.
                tbr.setPelvemexObjects((List) jobsOfOne);
            }
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
