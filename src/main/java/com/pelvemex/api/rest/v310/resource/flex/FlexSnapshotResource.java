/*
 * Flex endpoints that list snapshots, create snapshots from specs, delete local, remote or several
 * snapshots, and list a snapshot's disks. Each endpoint hands its work to the inherited
 * SnapshotResource method. Most of them convert a WebApplicationException into an error Response.
 * The list endpoint reports an error as a Page, and the bulk delete passes exceptions through
 * unchanged.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.api.rest.v310.resource.SnapshotResource;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * Retrieve, create and delete snapshots.
 *
 */
@Path("/v310/flex/snapshot")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexSnapshotResource extends SnapshotResource {

	/**
     * Retrieves a page of snapshots; on failure the page holds the error response.
     */
    @GET
    @Path("/action=fetch")
    public Page getFlexSnapshots() {
        try {
            return getSnapshots();
        } catch (WebApplicationException wae) {
            // A caller tells failure from success only by finding a single Response item in the
            // page instead of snapshot items.
            Page page = new Page();
            Response response = new Response(wae);
            ArrayList<Response> list = new ArrayList<>();
            list.add(response);
            page.setItems(list);

            return page;
        }
    }

    /**
     * Create snapshots from the given specifications.
     *
     * @param snapshotSpecs Specification of a Snapshot.
     */
    @POST
    @Path("/action=create")
    public Response createSnapshotsWrapper(@Context HttpServletRequest req, List<SnapshotSpec> snapshotSpecs) {
         Response tbr = new Response();
         try {
             // The strings returned by createSnapshots become the entity collection; one failure
             // replaces the whole reply with the error.
             List<String> snapshotList = createSnapshots(req, snapshotSpecs);
             tbr.setEntityCollectionRaw(snapshotList);
         } catch (WebApplicationException wae) {
             tbr = new Response(wae);
         }
         return tbr;
     }

    @POST
    @Path("/{snapshotId}/action=delete")
    public Response deleteSnaphotWrapped(@Context HttpServletRequest req , @PathParam("snapshotId") String snapshotUuid) {
        Response result = null;
        try {
            // Deletes the snapshot named in the path; success gives an empty Response.
            deleteSnapshot(req, snapshotUuid);
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }

        return result;
    }

    @POST
    @Path("/remote/{snapshotId}/{instanceId}/action=delete")
    public Response deleteRemoteSnaphotWrapped(@Context HttpServletRequest req , @PathParam("snapshotId") String snapshotUuid, @PathParam("instanceId") String instanceId) {
        Response result = null;
        try {
            // The remote delete also needs the instance id from the path, passed after the
            // snapshot id.
            deleteRemoteSnapshot(req, snapshotUuid, instanceId);
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }

        return result;
    }

    @POST
    @Path("/action=delete")
    public String deleteSnapshotsWrapped(@Context HttpServletRequest req, @Context UriInfo uriInfo) {
    	// The inherited method's string result is returned as is and exceptions are not caught
    	// here. UriInfo gives that method access to the request URI.
    	return deleteSnapshots(req, uriInfo);
    }
    
    @GET
    @Path("/{snapshotId}/disks/action=fetch")
    public Response getFlexSnapshotDisks(@PathParam("snapshotId") String snapshotUuid) {
        Response tbr = new Response();
        try {
            // The snapshot's disks become the response's entity collection.
            List<VirtualDisk> snapshotList = getSnapshotDisks(snapshotUuid);
            tbr.setEntityCollectionRaw(snapshotList);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }

        return tbr;
    }
}
