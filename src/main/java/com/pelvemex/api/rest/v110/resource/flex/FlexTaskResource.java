/*
 * Lists, cancels, acknowledges and fetches tasks as versioned JSON endpoints over the inherited
 * TaskResource methods. Batch operations process the given ids one at a time and stop at the first
 * failure, which becomes an error Response.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.resource.TaskResource;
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

@Path("/v110/flex/task")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SuppressWarnings("javadoc")
public class FlexTaskResource extends TaskResource {

    /**
     * Ties this task resource to API version IID110.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

    @GET
    @Path("/action=fetch")
	public Page getFlexTasks() {
		// Returned as a Page without a catch, so exceptions from getTasks propagate to the
		// runtime.
		return getTasks();
	}
    
    @POST
    @Path("/action=cancel")
    public Response cancelJobByPostAction(List<String> jobIds) {
        Response tbr = new Response();
        try {
            // The loop stops at the first WebApplicationException: ids before it are already
            // cancelled, later ones are never tried, and the error Response does not say which id
            // failed.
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
            // Same stop-at-first-failure behavior as cancellation; an empty id list gives an empty
            // success Response.
            for (String jobId : jobIds) {
                acknowledgeJob(jobId);
            }
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * A null job gives a plain Response with no objects rather than an error. The raw List cast
     * lets the wildcard-typed singleton list be passed to setPelvemexObjects.
     */
    @GET
    @Path("/{id}/action=fetch")
    public Response getWrappedJob(@PathParam("id") String jobId) {
        Response tbr = new Response();
        try {
            Task job = getJob(jobId);
            if (job != null) {
                List<? extends PelvemexObject> jobsOfOne = Collections.singletonList(job);
                tbr.setPelvemexObjects((List) jobsOfOne);
            }
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
