/*
 * Exposes cloning and snapshot listing from the inherited SnapshotResource as JSON endpoints.
 * Clone starts one task and returns it in a collection; the listing returns the inherited Page
 * unwrapped.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.resource.SnapshotResource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

@Path("/v300/flex/snapshot")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class FlexSnapshotResource extends SnapshotResource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    @POST
    @Path("/clone/action=create")
    public Response clonePostAction(VirtualMachineCloneSpec remoteCopyConfigReq) {
        Response tbr = new Response();
        List<Task> jobs = new ArrayList<>();
        try {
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
        return getSnapshots();
    }
}
