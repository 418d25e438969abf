/*
 * Exposes the datastore operations of the inherited DatastoreResource as JSON endpoints under flex
 * paths. The operation is named in a path segment such as action=fetch or action=create; reads use
 * GET and every write uses POST. Most handlers call one inherited method, put its result into a
 * Response and turn a WebApplicationException into an error Response, so the failure travels in
 * the body wrapper and is not thrown to the JAX-RS runtime. The two stats endpoints return a Page
 * unwrapped, so their exceptions still propagate. The snapshot-schedule update also catches other
 * exceptions and reports them as a list of error beans.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v300.dto.domain.Datastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v300.resource.DatastoreResource;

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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

/**
 * Every method path below is relative to /v300/flex/datastore, and both request and response
 * bodies are JSON only.
 */
@Path("/v300/flex/datastore")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class FlexDatastoreResource extends DatastoreResource {

    // Reports IID300 as the API version of this resource.
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    @GET
    @Path("/{dsUuid}/hypervisorDatastore/action=fetch")
    public Response getWrappedHypervisorDatastores(@Context UriInfo info) {
        Response result = null;
        try {
            List<HypervisorDatastore> ds = getHypervisorDatastores(info);
            result = new Response(ds);
        } catch (WebApplicationException wae) {
            // The exception is kept inside the returned Response, so the caller gets an error
            // wrapper rather than an exception from this method.
            result = new Response(wae);
        }

        return result;
    }

    @GET
    @Path("/{dsUuid}/action=fetch")
    public Response getWrappedDatastore(@PathParam("dsUuid") String dsUuid) {
        Response result = null;
        try {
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
            Datastore ds = createDatastore(dsContainer);
            tbr = new Response(ds);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/action=modify")
    public Response updateDatastoreByPostAction(@Context HttpServletRequest req, @PathParam("dsUuid") String dsUuid,
            Request<Datastore> dsContainer) {
        Response tbr;
        try {
            updateDatastore(req, dsUuid, dsContainer);
            // On success the Response carries no entity; the caller learns of success only from
            // the absence of an error.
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
            List<DatastoreReplicationPath> rls = getReplLinks(dsUuid);
            // The list goes into the collection slot through setEntityCollectionRaw, not the
            // single-entity constructor, so an empty list still gives a successful Response.
            tbr = new Response();
            tbr.setEntityCollectionRaw(rls);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/action=create")
    public Response createReplLinkByPostAction(@Context HttpServletRequest req, @PathParam("dsUuid") String dsUuid,
            DatastoreReplicationPath rl) {
        Response tbr;
        try {
            // The created path returned by the base call, not the submitted one, is what goes back
            // to the client.
            DatastoreReplicationPath rlCreated = createReplLink(req, dsUuid, rl);
            tbr = new Response(rlCreated);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/action=modify")
    public Response updateReplLinkByPostAction(@Context HttpServletRequest req, @PathParam("dsUuid") String dsUuid,
            Request<DatastoreReplicationPath> containerReplLink) {
        Response tbr;
        try {
            updateReplLink(req, dsUuid, containerReplLink);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/test")
    public Response testReplLinkByPostAction(@Context HttpServletRequest req, @PathParam("dsUuid") String dsUuid,
            Request<DatastoreReplicationPath> containerReplLink) {
        Response tbr;
        try {
            testReplLink(req, dsUuid, containerReplLink);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationPath/{id}/action=delete")
    public Response deleteReplLinkByPostAction(@Context HttpServletRequest req, @PathParam("dsUuid") String dsUuid,
            @PathParam("id") String smReplLinkId) {
        Response tbr;
        try {
            deleteReplLink(req, dsUuid, smReplLinkId);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{dsUuid}/replicationInfo/action=modify")
    public Response updateReplPropertiesByPostAction(@Context HttpServletRequest req, @PathParam("dsUuid") String dsUuid,
            Request<DatastoreReplicationInfo> dsContainer) {
        Response tbr;
        try {
            updateReplProperties(req, dsUuid, dsContainer);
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
            // The access list is fetched and wrapped in one expression, so nothing is assigned to
            // result if the fetch throws before the catch runs.
            result = new Response(getNFSAccessControl(dsUuid));
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @POST
    @Path("/{dsUuid}/nfsaccess/action=modify")
    public Response setWrappedNFSAccessControl(@Context HttpServletRequest req, @PathParam("dsUuid") String dsUuid,
            Request<DatastoreNfsAccesses> containerNFSAccessControl) {
        Response result = null;
        try {
            // Only the container's entity is forwarded, not the container itself.
            setNFSAccessControl(req, dsUuid, containerNFSAccessControl.getEntity());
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
            DatastoreReplicationInfo replProps = getReplProperties(dsUuid);
            result = new Response(replProps);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{dsUuid}/replicationConfig/action=fetch")
    public Response getWrappedReplConfigProperties(@PathParam("dsUuid") String dsUuid) {
        Response result = null;
        try {
            // The fetch returns the datastore's default replication config, which modify below
            // replaces through the same entity type.
            VirtualMachineReplicationConfig replConfig = getDefaultReplConfig(dsUuid);
            result = new Response(replConfig);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @POST
    @Path("/{dsUuid}/replicationConfig/action=modify")
    public Response setWrappedReplConfig(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid, Request<VirtualMachineReplicationConfig> config) {
        Response result = null;
        try {
            // As with NFS access, the container is unwrapped and only its entity reaches
            // updateReplConfig.
            updateReplConfig(request, dsUuid, config.getEntity());
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{dsUuid}/customizationSpec/{vcenterName}/action=fetch")
    public Response getWrappedCustomizationSpecs(@PathParam("dsUuid") String dsUuid, @PathParam("vcenterName") String vcenterName) {
        // The Response is built before the call, so a successful lookup with an empty list still
        // returns it with an empty collection.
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
    public Response getWrappedCloneDestinations(@PathParam("dsUuid") String dsUuid, @Context UriInfo info) {
        Response result = new Response();
        try {
            // UriInfo is passed along with dsUuid, so query parameters can also reach the
            // inherited lookup.
            List<VirtualMachineHostResource> virtualNodes = getCloneDestinations(dsUuid, info);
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
            // Only the latest performance slice is returned; historic and realtime series use the
            // Page endpoints below.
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
        return getTrendDataList(dsUuid);
    }

    @GET
    @Path("/{dsUuid}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("dsUuid") String dsUuid) {
        return getLatestTrendData(dsUuid);
    }

    @GET
    @Path("/{dsUuid}/schedulesDistinct/action=fetch")
    public Response getFlexDistinctSchedules(@PathParam("dsUuid") String dsUuid) {
        Response result = new Response();
        try {
            // The list of distinct schedules is placed in the collection slot, so an empty result
            // still returns the pre-built Response.
            List<VirtualMachineSnapshotSchedule> distinctSchedules = getDistinctSchedules(dsUuid);
            result.setEntityCollectionRaw(distinctSchedules);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }

        return result;
    }

    // This is the only endpoint in the class that also catches exceptions other than
    // WebApplicationException. Errors are reported as a collection of PelvemexError beans in the
    // response entity, and success returns an empty Response.
    @POST
    @Path("/{dsUuid}/schedulesDefault/action=modify")
    public Response updateSystemSnapshotSheduleByPost(@Context HttpServletRequest request, @PathParam("dsUuid") String dsUuid,
            VirtualMachineSnapshotSchedule schedule) {
        // The Response starts empty and stays that way when the update succeeds.
        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<>();
        try {
            updateSystemSnapshotSchedule(request, dsUuid, schedule);
        } catch (WebApplicationException wae) {
            // A WebApplicationException becomes an error bean with null as the second argument,
            // while the generic branch below passes dsUuid.
            errors.add(getErrorBeanFromException(wae, null));
        } catch (Exception e) {
            // Any other exception is wrapped as a 500 WebApplicationException with the
            // UPDATE_SSSCHED_FAILED code and dsUuid, then turned into a bean like the first
            // branch.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SSSCHED_FAILED, dsUuid);
            errors.add(getErrorBeanFromException(webAppErr, dsUuid));
            tbr.setEntityCollectionRaw(errors);
        }
        // The list is non-empty only when one of the catch branches ran, so a successful call adds
        // no collection.
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        }
        return tbr;
    }
}
