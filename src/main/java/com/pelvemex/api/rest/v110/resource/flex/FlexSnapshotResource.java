/*
 * Provides a clone action and a snapshot listing as versioned JSON endpoints over the inherited
 * SnapshotResource methods. A clone yields one Task, returned inside a one-element collection,
 * while the listing returns a Page directly.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.resource.SnapshotResource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

@Path("/v110/flex/snapshot")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SuppressWarnings("javadoc")
public class FlexSnapshotResource extends SnapshotResource {

    /**
     * Ties this snapshot resource to API version IID110.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

    @POST
    @Path("/clone/action=create")
    public Response clonePostAction(VirtualMachineCloneSpec remoteCopyConfigReq) {
        Response tbr = new Response();
        List<Task> jobs = new ArrayList<>();
        try {
            // clone returns a single Task, which is put into a list so the Response carries it as
            // an entity collection.
            Task job = clone(remoteCopyConfigReq);
            jobs.add(job);
            tbr.setEntityCollectionRaw(jobs);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/action=fetch")
    public Page getFlexSnapshots() {
        // Returned as a Page without a catch, so exceptions from getSnapshots propagate to the
        // runtime.
        return getSnapshots();
    }

}
