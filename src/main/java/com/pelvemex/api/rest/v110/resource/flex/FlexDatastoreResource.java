/*
 * Exposes datastore operations as versioned JSON endpoints, each handler delegating to an
 * inherited DatastoreResource method and wrapping the outcome in a Response. A
 * WebApplicationException from the delegate is caught and turned into an error Response, so the
 * client still gets a JSON body; other exceptions are not caught, except in the snapshot-schedule
 * handler. Single results go through the Response constructor, and lists go through
 * setEntityCollectionRaw. The two stats handlers return the inherited Page directly with no
 * wrapping or catch.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.domain.Datastore;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.resource.DatastoreResource;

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
 * REST API for managing datastores.
 */
@Path("/v110/flex/datastore")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexDatastoreResource extends DatastoreResource {

    /**
     * Ties every inherited operation of this resource to API version IID110.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

    @GET
    @Path("/{dsUuid}/action=fetch")
    public Response getWrappedDatastore(@PathParam("dsUuid") String dsUuid) {
        Response result = null;
        try {
            // getDatastore reports a missing or inaccessible datastore by throwing
            // WebApplicationException, which the catch converts rather than letting it reach the
            // JAX-RS runtime.
            Datastore ds = getDatastore(dsUuid);
            result = new Response(ds);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @POST
    @Path("/{dsUuid}/action=create")
    public Response createDatastoreByPost(Request<Datastore> dsContainer) {
        Response tbr;
        try {
            // The whole Request container is passed on, so unpacking and validating the new
            // datastore happens in the inherited createDatastore.
            Datastore ds = createDatastore(dsContainer);
            tbr = new Response(ds);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/action=modify")
    public Response updateDatastoreByPostAction(@Context HttpServletRequest request,
            @PathParam("dsUuid") String dsUuid, Request<Datastore> dsContainer) {
        Response tbr;
        try {
            // On success the client gets an empty Response, and the updated datastore is not
            // echoed back.
            updateDatastore(request, dsUuid, dsContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/action=delete")
    public Response deleteDatastoreByPost(@PathParam("dsUuid") String dsUuid) {
        Response tbr;
        try {
            // Deletion success is signalled only by the absence of an exception, giving an empty
            // Response.
            deleteDatastore(dsUuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/{dsUuid}/replicationPath/action=fetch")
    public Response getWrappedReplLinks(@PathParam("dsUuid") String dsUuid) {
        Response tbr;
        try {
            // The paths are returned as a raw entity collection on an otherwise empty Response,
            // not as a single entity.
            List<DatastoreReplicationPath> rls = getReplLinks(dsUuid);
            tbr = new Response();
            tbr.setEntityCollectionRaw(rls);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/action=create")
    public Response createReplLinkByPostAction(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid,
            DatastoreReplicationPath rl) {
        Response tbr;
        try {
            // The path handed back is the one returned by createReplLink, not the request body rl.
            DatastoreReplicationPath rlCreated = createReplLink(request, dsUuid, rl);
            tbr = new Response(rlCreated);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/action=modify")
    public Response updateReplLinkByPostAction(@Context HttpServletRequest request,
            @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationPath> containerReplLink) {
        Response tbr;
        try {
            updateReplLink(request, dsUuid, containerReplLink);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/test")
    public Response testReplLinkByPostAction(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid,
            Request<DatastoreReplicationPath> containerReplLink) {
        Response tbr;
        try {
            // Test outcome is conveyed only through exceptions: a passing test yields an empty
            // Response, a failing one an error Response built from the WebApplicationException.
            testReplLink(request, dsUuid, containerReplLink);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/{id}/action=delete")
    public Response deleteReplLinkByPostAction(@Context HttpServletRequest request,
            @PathParam("dsUuid") String dsUuid, @PathParam("id") String smReplLinkId) {
        Response tbr;
        try {
            // The path segment {id} arrives as smReplLinkId and is passed with dsUuid so the link
            // is looked up under that datastore.
            deleteReplLink(request, dsUuid, smReplLinkId);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationInfo/action=modify")
    public Response updateReplPropertiesByPostAction(@Context HttpServletRequest request,
            @PathParam("dsUuid") String dsUuid, Request<DatastoreReplicationInfo> dsContainer) {
        Response tbr;
        try {
            // Like the other modify handlers, this passes the full Request container and returns
            // an empty Response when no exception is thrown.
            updateReplProperties(request, dsUuid, dsContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/{dsUuid}/nfsaccess/action=fetch")
    public Response getWrappedNFSAccessControl(@PathParam("dsUuid") String dsUuid) {
        Response result = null;
        try {
            // The access settings go straight into the Response constructor as a single entity.
            result = new Response(getNFSAccessControl(dsUuid));
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @POST
    @Path("/{dsUuid}/nfsaccess/action=modify")
    public Response setWrappedNFSAccessControl(@Context HttpServletRequest request,
            @PathParam("dsUuid") String dsUuid, Request<DatastoreNfsAccesses> containerNFSAccessControl) {
        Response result = null;
        try {
            // Only the container's entity is forwarded, unlike the other modify handlers that pass
            // the whole Request.
            setNFSAccessControl(request, dsUuid, containerNFSAccessControl.getEntity());
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{dsUuid}/replicationInfo/action=fetch")
    public Response getWrappedReplProperties(@PathParam("dsUuid") String dsUuid) {
        Response result = null;
        try {
            // Replication properties come back as one entity, while replication paths are fetched
            // as a collection by getWrappedReplLinks.
            DatastoreReplicationInfo replProps = getReplProperties(dsUuid);
            result = new Response(replProps);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{dsUuid}/customizationSpec/{vcenterName}/action=fetch")
    public Response getWrappedCustomizationSpecs(@PathParam("dsUuid") String dsUuid,
            @PathParam("vcenterName") String vcenterName) {
        // The Response is built before the call so the success path only fills in the collection,
        // and the catch replaces it wholesale on failure.
        Response result = new Response();
        try {
            List<VirtualMachineCustomizationSpec> specs = getCustomizationSpecs(dsUuid, vcenterName);
            result.setEntityCollectionRaw(specs);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{dsUuid}/hostResources/action=fetch")
    public Response getWrappedCloneDestinations(@PathParam("dsUuid") String dsUuid, @Context UriInfo uriInfo) {
        Response result = new Response();
        try {
            // uriInfo is passed through so any query parameters of the request reach the
            // host-resource lookup.
            List<VirtualMachineHostResource> virtualNodes = getCloneDestinations(dsUuid, uriInfo);
            result.setEntityCollectionRaw(virtualNodes);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{dsUuid}/statsSummary/action=fetch")
    public Response getWrappedLatestDsPerfSlice(@PathParam("dsUuid") String dsUuid) {
        Response result = null;
        try {
            // Only the latest stats slice is returned as a single entity, in contrast to the Page
            // results of the historic and realtime handlers below.
            DatastoreStat theSlice = getLatestDsPerfSlice(dsUuid);
            result = new Response(theSlice);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{dsUuid}/statsHistoric/action=fetch")
    public Page getFlexTrendDataList(@PathParam("dsUuid") String dsUuid) {
        // The Page is returned unwrapped, so a WebApplicationException from getTrendDataList
        // propagates to the runtime instead of becoming an error Response.
        return getTrendDataList(dsUuid);
    }

    @GET
    @Path("/{dsUuid}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("dsUuid") String dsUuid) {
        // Same as the historic handler: no Response wrapping and no catch.
        return getLatestTrendData(dsUuid);
    }

    @GET
    @Path("/{dsUuid}/schedulesDistinct/action=fetch")
    public Response getFlexDistinctSchedules(@PathParam("dsUuid") String dsUuid) {
        Response result = new Response();
        try {
            // The distinct schedules become the Response's entity collection; on failure the
            // prebuilt Response is discarded.
            List<VirtualMachineSnapshotSchedule> distinctSchedules = getDistinctSchedules(dsUuid);
            result.setEntityCollectionRaw(distinctSchedules);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * This endpoint always returns a normal Response, even on failure. Failures are reported as a
     * collection of PelvemexError beans instead of an error status, and an empty collection means
     * success.
     */
    @POST
    @Path("/{dsUuid}/schedulesDefault/action=modify")
    public Response updateSystemSnapshotSheduleByPost(@Context HttpServletRequest request,
            @PathParam("dsUuid") String dsUuid, VirtualMachineSnapshotSchedule schedule) {
        Response tbr = null;
        // Holds at most one error bean, because each catch branch adds exactly one and the call is
        // made once.
        List<PelvemexError> errors = new ArrayList<>();
        try {
            updateSystemSnapshotSchedule(request, dsUuid, schedule);
        } catch (WebApplicationException wae) {
            // A WebApplicationException already carries its own status and code, so it is
            // converted directly with a null second argument.
            errors.add(getErrorBeanFromException(wae, null));
        } catch (Exception e) {
            // Any other exception is wrapped as a 500 with error code UPDATE_SSSCHED_FAILED and
            // dsUuid as context, so the client always gets a structured error bean.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SSSCHED_FAILED, dsUuid);
            errors.add(getErrorBeanFromException(webAppErr, dsUuid));
        }
        // The Response is built after both paths so success and failure share one return; the
        // entity collection is set only when errors were collected.
        tbr = new Response();
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }

}
