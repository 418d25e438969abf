/*
 * Exposes datastore operations over JSON as REST endpoints, each wrapping one inherited
 * DatastoreResource method in a uniform Response envelope. Most handlers call the superclass with
 * the path UUID and, where needed, the servlet request, UriInfo or request body. They then place
 * the outcome in a Response: a single entity, a raw entity collection, or an empty body for
 * actions. A WebApplicationException from the superclass is caught and rebuilt as a Response, so
 * those failures return inside the envelope, while other exception types propagate; the snapshot
 * schedule update is the exception, gathering errors and warnings itself. The two stats endpoints
 * return a Page directly, and the class holds no fields, so handlers share no state.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.HypervisorManagerConfig;
import com.pelvemex.api.rest.v310.dto.NameIdPair;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.SmbConfig;
import com.pelvemex.api.rest.v310.dto.domain.Datastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreQoSInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.FileShare;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.Acl;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.DatastoreSmbSettings;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineHostResource;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.resource.DatastoreResource;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarning;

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
 * Most paths below end in an action=fetch, action=create, action=modify or action=delete segment,
 * so the operation is named by the path as well as by the HTTP method. JSON is produced and
 * consumed at class level, so no handler repeats the media types.
 */
@Path("/v310/flex/datastore")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexDatastoreResource extends DatastoreResource {

    /**
     * The UriInfo is passed through so the superclass sees the full request URI. The returned list
     * goes to the Response constructor rather than to setEntityCollectionRaw, which the
     * replication path and schedule lists further down use instead.
     */
    @GET
    @Path("/{dsUuid}/hypervisorDatastore/action=fetch")
    public Response getWrappedHypervisorDatastores(@Context final UriInfo uriInfo,
            @PathParam("dsUuid") final String dsUuid) {

        // The null start is never returned: the try or the catch always assigns result, and any
        // other exception type leaves the method without returning.
        Response result = null;
        try {
            List<HypervisorDatastore> ds = getHypervisorDatastores(uriInfo, dsUuid);
            result = new Response(ds);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * A lookup failure that getDatastore reports as a WebApplicationException comes back as an
     * ordinary return value holding the error, not as a thrown exception.
     */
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

    /**
     * The datastore to create comes from the request body container, and the Datastore that
     * createDatastore returns becomes the response entity.
     */
    @POST
    @Path("/{dsUuid}/action=create")
    public Response createDatastoreByPost(final Request<Datastore> dsContainer) {

        Response tbr;
        try {
            Datastore ds = createDatastore(dsContainer);
            tbr = new Response(ds);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The whole Request container goes to updateDatastore, not just its entity, along with the
     * servlet request and UUID. Success yields an empty Response, so the caller learns the outcome
     * only from whether an error was set.
     */
    @POST
    @Path("/{dsUuid}/action=modify")
    public Response updateDatastoreByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid, final Request<Datastore> dsContainer) {

        Response tbr;
        try {
            updateDatastore(request, dsUuid, dsContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Same envelope as modify: an empty Response on success, or the Response built from the
     * exception on failure. The call takes only the UUID, with no servlet request.
     */
    @POST
    @Path("/{dsUuid}/action=delete")
    public Response deleteDatastoreByPost(final @PathParam("dsUuid") String dsUuid) {

        Response tbr;
        try {
            deleteDatastore(dsUuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The list is attached with setEntityCollectionRaw on a fresh empty Response instead of being
     * passed to the constructor. An empty list still yields a success Response with an empty
     * collection.
     */
    @GET
    @Path("/{dsUuid}/replicationPath/action=fetch")
    public Response getWrappedReplLinks(@PathParam("dsUuid") String dsUuid) {

        Response tbr;
        try {
            List<DatastoreReplicationPath> rls = getReplLinks(dsUuid);
            tbr = new Response();
            tbr.setEntityCollectionRaw(rls);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The body is a bare DatastoreReplicationPath rather than a Request container. The path that
     * createReplLink returns, not the one sent, is echoed back as the entity.
     */
    @POST
    @Path("/{dsUuid}/replicationPath/action=create")
    public Response createReplLinkByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid, final DatastoreReplicationPath rl) {

        Response tbr;
        try {
            DatastoreReplicationPath rlCreated = createReplLink(request, dsUuid, rl);
            tbr = new Response(rlCreated);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Takes the whole Request container, like the datastore modify, so the superclass sees the
     * wrapper and not only the DatastoreReplicationPath inside it.
     */
    @POST
    @Path("/{dsUuid}/replicationPath/action=modify")
    public Response updateReplLinkByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final Request<DatastoreReplicationPath> containerReplLink) {

        Response tbr;
        try {
            updateReplLink(request, dsUuid, containerReplLink);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The Response starts as an empty success because a passing test returns no entity. Only the
     * string from testReplLink decides whether an error is attached to it.
     */
    @POST
    @Path("/{dsUuid}/replicationPath/test")
    public Response testReplLinkByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final Request<TestReplicationPath> containerReplLink) {

        Response tbr = new Response();
        try {
            String result = testReplLink(request, dsUuid, containerReplLink);
            // A null or empty string means the test passed. Any other text is the failure message:
            // a returned "unreachable" becomes an error with code ERR-API-5005 and that text, on
            // the Response built before the try.
            if (result != null && result.length() > 0) {
                tbr.setError(new PelvemexError("ERR-API-5005", result));
            }
        } catch (WebApplicationException wae) {
            // The catch replaces the whole Response, so nothing attached before the exception
            // survives in what is returned.
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The id path segment is handed to deleteReplLink as the link to remove, together with the
     * datastore UUID that scopes it.
     */
    @POST
    @Path("/{dsUuid}/replicationPath/{id}/action=delete")
    public Response deleteReplLinkByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            @PathParam("id") final String smReplLinkId) {

        Response tbr;
        try {
            deleteReplLink(request, dsUuid, smReplLinkId);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Takes no body: the datastore UUID alone selects what deleteAllReplication clears. Cloud
     * replication has its own endpoint just below, which calls deleteAllCloudReplication instead.
     */
    @POST
    @Path("/{dsUuid}/deleteAllReplication/action=delete")
    public Response deleteAysncSyncReplLinksByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid) {

        Response tbr;
        try {
            deleteAllReplication(request, dsUuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Mirrors the endpoint above but calls deleteAllCloudReplication, returning an empty Response
     * on success.
     */
    @POST
    @Path("/{dsUuid}/deleteAllCloudReplication/action=delete")
    public Response deleteCloudReplLinksByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid) {

        Response tbr;
        try {
            deleteAllCloudReplication(request, dsUuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Passes the full Request container to updateReplProperties, matching the other
     * container-based modify handlers.
     */
    @POST
    @Path("/{dsUuid}/replicationInfo/action=modify")
    public Response updateReplPropertiesByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final Request<DatastoreReplicationInfo> dsContainer) {

        Response tbr;
        try {
            updateReplProperties(request, dsUuid, dsContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The result of getNFSAccessControl goes straight into the Response constructor, with no local
     * variable.
     */
    @GET
    @Path("/{dsUuid}/nfsaccess/action=fetch")
    public Response getWrappedNFSAccessControl(@PathParam("dsUuid") final String dsUuid) {

        Response result = null;
        try {
            result = new Response(getNFSAccessControl(dsUuid));
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Only the entity is unwrapped before the call. If the container itself is null, getEntity
     * throws a NullPointerException, which the WebApplicationException catch does not handle.
     */
    @POST
    @Path("/{dsUuid}/nfsaccess/action=modify")
    public Response setWrappedNFSAccessControl(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final Request<DatastoreNfsAccesses> containerNFSAccessControl) {

        Response result = null;
        try {
            setNFSAccessControl(request, dsUuid, containerNFSAccessControl.getEntity());
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Reads through getSystemReplicationInfo and returns the DatastoreReplicationInfo as a single
     * entity.
     */
    @GET
    @Path("/{dsUuid}/replicationInfo/action=fetch")
    public Response getWrappedReplProperties(@PathParam("dsUuid") final String dsUuid) {

        Response result = null;
        try {
            DatastoreReplicationInfo replProps = getSystemReplicationInfo(dsUuid);
            result = new Response(replProps);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Returns the datastore QoS information as a single entity, or the exception's Response on
     * failure.
     */
    @GET
    @Path("/{dsUuid}/qosInfo/action=fetch")
    public Response getWrappedQosInfo(@PathParam("dsUuid") final String dsUuid) {

        Response result = null;
        try {
            DatastoreQoSInfo qosInfo = getQoSInfo(dsUuid);
            result = new Response(qosInfo);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The entity is whatever getDefaultReplConfig returns for this datastore, wrapped as one
     * VirtualMachineReplicationConfig.
     */
    @GET
    @Path("/{dsUuid}/replicationConfig/action=fetch")
    public Response getWrappedReplConfigProperties(@PathParam("dsUuid") final String dsUuid) {

        Response result = null;
        try {
            VirtualMachineReplicationConfig replConfig = getDefaultReplConfig(dsUuid);
            result = new Response(replConfig);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Like the NFS modify, this unwraps config.getEntity() before calling updateReplConfig, so a
     * null container fails outside the catch.
     */
    @POST
    @Path("/{dsUuid}/replicationConfig/action=modify")
    public Response setWrappedReplConfig(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final Request<VirtualMachineReplicationConfig> config) {

        Response result = null;
        try {
            updateReplConfig(request, dsUuid, config.getEntity());
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * vcenterName from the path is passed with the datastore UUID to getCustomizationSpecs. The
     * Response is created before the try so the list can be set on it, and the catch swaps in an
     * error Response.
     */
    @GET
    @Path("/{dsUuid}/customizationSpec/{vcenterName}/action=fetch")
    public Response getWrappedCustomizationSpecs(@PathParam("dsUuid") final String dsUuid,
            @PathParam("vcenterName") final String vcenterName) {

        Response result = new Response();
        try {
            List<VirtualMachineCustomizationSpec> specs = getCustomizationSpecs(dsUuid,
                    vcenterName);
            result.setEntityCollectionRaw(specs);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The UriInfo is forwarded along with the UUID, and the host resources come back as a raw
     * collection on the pre-built Response.
     */
    @GET
    @Path("/{dsUuid}/hostResources/action=fetch")
    public Response getWrappedCloneDestinations(@PathParam("dsUuid") final String dsUuid, @Context UriInfo uriInfo) {

        Response result = new Response();
        try {
            List<VirtualMachineHostResource> virtualNodes = getCloneDestinations(dsUuid, uriInfo);
            result.setEntityCollectionRaw(virtualNodes);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Returns the single DatastoreStat from getLatestDsPerfSlice as the entity.
     */
    @GET
    @Path("/{dsUuid}/statsSummary/action=fetch")
    public Response getWrappedLatestDsPerfSlice(@PathParam("dsUuid") final String dsUuid) {

        Response result = null;
        try {
            DatastoreStat theSlice = getLatestDsPerfSlice(dsUuid);
            result = new Response(theSlice);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Returns the superclass Page unchanged. With no try/catch here, a WebApplicationException
     * from getTrendDataList propagates to the JAX-RS runtime instead of becoming an error
     * Response.
     */
    @GET
    @Path("/{dsUuid}/statsHistoric/action=fetch")
    public Page getFlexTrendDataList(@PathParam("dsUuid") final String dsUuid) {

        return getTrendDataList(dsUuid);
    }

    /**
     * Same direct pass-through as the historic stats endpoint, with no envelope and no exception
     * handling.
     */
    @GET
    @Path("/{dsUuid}/statsRealtime/action=fetch")
    public Page getFlexLatestTrendData(@PathParam("dsUuid") final String dsUuid) {

        return getLatestTrendData(dsUuid);
    }

    /**
     * The schedules are attached as a raw collection to a Response created up front, and the catch
     * replaces it with an error Response.
     */
    @GET
    @Path("/{dsUuid}/schedulesDistinct/action=fetch")
    public Response getFlexDistinctSchedules(@PathParam("dsUuid") final String dsUuid) {

        Response result = new Response();
        try {
            List<VirtualMachineSnapshotSchedule> distinctSchedules = getDistinctSchedules(dsUuid);
            result.setEntityCollectionRaw(distinctSchedules);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Builds its body from two lists and never uses new Response(wae). On failure the body is a
     * raw collection of error or warning beans. Only one catch can run and each adds a single
     * bean, so at most one list holds exactly one entry; on success both stay empty.
     */
    @POST
    @Path("/{dsUuid}/schedulesDefault/action=modify")
    public Response updateSystemSnapshotSheduleByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final VirtualMachineSnapshotSchedule schedule) {

        Response tbr = new Response();
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        List<PelvemexWarning> warnings = new ArrayList<PelvemexWarning>();
        try {
            // The body is a bare VirtualMachineSnapshotSchedule rather than a Request container.
            updateSystemSnapshotSchedule(request, dsUuid, schedule);
        } catch (WebApplicationException wae) {

            // The entity type picks the list. A PelvemexError goes to errors and a PelvemexWarning
            // goes to warnings. Anything else becomes the generic unknown error, so the caller
            // still sees a failure rather than an empty success body.
            if (wae.getResponse().getEntity() instanceof PelvemexError) {
                // Passes null for the UUID, whereas the generic-exception path below passes dsUuid
                // when building its bean.
                errors.add(getErrorBeanFromException310(wae, null));
            } else if (wae.getResponse().getEntity() instanceof PelvemexWarning) {
                warnings.add(getWarningBeanFromException(wae, null));
            } else {
                errors.add(ErrorCodes.getUnknownError());
            }
        } catch (Exception e) {

            // Any non-JAX-RS exception is first turned into a 500-status WebApplicationException
            // carrying UPDATE_SSSCHED_FAILED and the datastore UUID. It is then converted with the
            // same helper as the PelvemexError branch, so both failure paths produce the same kind
            // of error bean.
            WebApplicationException webAppErr = createWebAppExceptionFromThrowableWith(e,
                    javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SSSCHED_FAILED, dsUuid);

            errors.add(getErrorBeanFromException310(webAppErr, dsUuid));
        }

        // Errors take precedence. With one error the body is the error list; with only a warning
        // it is the warning list; with neither, tbr stays the empty success Response created at
        // the top.
        if (!errors.isEmpty()) {
            tbr.setEntityCollectionRaw(errors);
        } else if (!warnings.isEmpty()) {
            tbr.setEntityCollectionRaw(warnings);
        }

        return tbr;
    }

    /**
     * Returns the datastore's SMB settings as a single entity.
     */
    @GET
    @Path("/{dsUuid}/smbSettings/action=fetch")
    public Response getWrappedSMBSettings(@PathParam("dsUuid") final String dsUuid) {

        Response result = null;
        try {
            DatastoreSmbSettings smbSettings = getSMBSettings(dsUuid);
            result = new Response(smbSettings);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Unwraps the DatastoreSmbSettings from the container before calling setSMBSettings, so only
     * the entity reaches the superclass.
     */
    @POST
    @Path("/{dsUuid}/smbSettings/action=modify")
    public Response updateSMBSettingsByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid, final Request<DatastoreSmbSettings> dsContainer) {

        Response tbr;
        try {
            setSMBSettings(request, dsUuid, dsContainer.getEntity());
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The file share list goes into the Response constructor, like the hypervisor datastore list,
     * not into setEntityCollectionRaw.
     */
    @GET
    @Path("/{dsUuid}/fileShare/action=fetch")
    public Response getWrappedFileshares(@PathParam("dsUuid") final String dsUuid) {

        Response result = null;
        try {
            List<FileShare> fileShares = getFileShares(dsUuid);
            result = new Response(fileShares);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * fsName from the path names the share to change, and the whole FileShare container goes to
     * updateFileShare.
     */
    @POST
    @Path("/{dsUuid}/fileShare/{fsName}/action=modify")
    public Response updateFileshareByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            @PathParam("fsName") final String fsName,
            final Request<FileShare> fsContainer) {

        Response tbr;
        try {
            updateFileShare(request, dsUuid, fsName, fsContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Deletes the share named by fsName on this datastore. It takes no body and returns an empty
     * Response on success.
     */
    @POST
    @Path("/{dsUuid}/fileShare/{fsName}/action=delete")
    public Response deleteFileshareByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            @PathParam("fsName") final String fsName) {

        Response tbr;
        try {
            deleteFileShare(request, dsUuid, fsName);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The body is a bare JSON boolean bound to preserveExistingAces and handed unchanged to
     * resetFileShare along with the share name.
     */
    @POST
    @Path("/{dsUuid}/fileShare/{fsName}/resetFileAcls/action=modify")
    public Response resetFileShareByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            @PathParam("fsName") final String fsName,
            final boolean preserveExistingAces) {

        Response tbr;
        try {
            resetFileShare(request, dsUuid, fsName, preserveExistingAces);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Returns the share's Acl as a single entity, looked up by datastore UUID and share name.
     */
    @GET
    @Path("/{dsUuid}/fileShare/{fsName}/acl/action=fetch")
    public Response getWrappedFileShareAcls(@PathParam("dsUuid") final String dsUuid,
            @PathParam("fsName") final String fsName) {

        Response result = null;
        try {
            Acl acl = getFileShareAcl(dsUuid, fsName);
            result = new Response(acl);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * aceId from the path picks the entry to remove from the named share's ACL.
     */
    @POST
    @Path("/{dsUuid}/fileShare/{fsName}/acl/{aceId}/action=delete")
    public Response deleteFileShareAceByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            @PathParam("fsName") final String fsName,
            @PathParam("aceId") final String aceId) {

        Response tbr;
        try {
            deleteFileShareAce(request, dsUuid, fsName, aceId);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The body is a bare SmbConfig, and the list of SmbTestResult values from testSmbConfig
     * becomes the entity even when the test reports failures.
     */
    @POST
    @Path("/{dsUuid}/testSmbConfig/action=modify")
    public Response testWrappedSmbConfig(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final SmbConfig testConfig) {

        Response result = null;
        try {
            List<SmbTestResult> testResult = testSmbConfig(request, dsUuid, testConfig);
            result = new Response(testResult);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Accepts a bare list of HypervisorManagerConfig entries in one request and returns an empty
     * Response once addHypervisorManagerConfig completes.
     */
    @POST
    @Path("/{dsUuid}/hypervisorManagerConfig/action=create")
    public Response addHypervisorConfigByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final List<HypervisorManagerConfig> configList) {

        Response tbr;
        try {
            addHypervisorManagerConfig(request, dsUuid, configList);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Whatever getHypervisorManagerConfig returns for this datastore is wrapped directly as the
     * entity.
     */
    @GET
    @Path("/{dsUuid}/hypervisorManagerConfig/action=fetch")
    public Response getHypervisorConfig(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid) {

        Response tbr;
        try {
            tbr = new Response(getHypervisorManagerConfig(request, dsUuid));
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * managerConfigId from the path selects the configuration for deleteHypervisorManagerConfig to
     * remove.
     */
    @POST
    @Path("/{dsUuid}/hypervisorManagerConfig/{managerConfigId}/action=delete")
    public Response deleteHypervisorConfigByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            @PathParam("managerConfigId") final String managerConfigId) {

        Response tbr;
        try {
            deleteHypervisorManagerConfig(request, dsUuid, managerConfigId);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Takes both the managerConfigId path segment and a Request container, passing the container
     * whole to updateHypervisorManagerConfig.
     */
    @POST
    @Path("/{dsUuid}/hypervisorManagerConfig/{managerConfigId}/action=modify")
    public Response updateHypervisorConfigByPost(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            @PathParam("managerConfigId") final String managerConfigId,
            final Request<HypervisorManagerConfig> config) {

        Response tbr;
        try {
            updateHypervisorManagerConfig(request, dsUuid, managerConfigId, config);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Mapped to POST because the list of configurations to check travels in the body. The result
     * of testHypervisorManager becomes the entity.
     */
    @POST
    @Path("/{dsUuid}/hypervisorManagerStatus/action=fetch")
    public Response testHypervisorManagerByGet(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid,
            final List<HypervisorManagerConfig> configList) {

        Response tbr;
        try {
            tbr = new Response(testHypervisorManager(request, dsUuid, configList));
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Takes no body. The result of hypervisorManagersFromAD for this datastore is wrapped as the
     * entity.
     */
    @GET
    @Path("/{dsUuid}/hypervisorManagersFromAD/action=fetch")
    public Response hypervisorManagersFromADWrapped(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid) {

        Response tbr;
        try {
            tbr = new Response(hypervisorManagersFromAD(request, dsUuid));
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The uuid path segment and the list of names from the body go to getAuthEntityIdsByNames. The
     * resulting name and id pairs become the entity.
     */
    @POST
    @Path("/{uuid}/authEntityIdsByNames/action=fetch")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND })
    public Response getAuthEntityIdsByNamesWrapped(@Context HttpServletRequest request,
            @PathParam("uuid") final String uuid,
            @PathParam("dsUuid") final String dsUuid,
            final List<String> names) {

        Response tbr;
        try {
            List<NameIdPair> nameIdPairs = getAuthEntityIdsByNames(request, uuid, names);
            tbr = new Response(nameIdPairs);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * The reverse of the lookup above: ids from the body are resolved through
     * getAuthEntityNamesByIds into name and id pairs.
     */
    @POST
    @Path("/{uuid}/authEntityNamesByIds/action=fetch")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND })
    public Response getAuthEntitiesNamesByIdsWrapped(@Context HttpServletRequest request,
            @PathParam("uuid") final String uuid, final List<String> ids) {

        Response tbr;
        try {
            List<NameIdPair> nameIdPair = getAuthEntityNamesByIds(request, uuid, ids);
            tbr = new Response(nameIdPair);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Takes no body. It returns an empty Response once pauseAsyncSyncReplication completes for the
     * datastore.
     */
    @POST
    @Path("/{dsUuid}/pauseAsyncSyncReplication/action=modify")
    public Response pauseAsyncSyncReplicationByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid) {

        Response tbr;
        try {
            pauseAsyncSyncReplication(request, dsUuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Counterpart to the pause above for cloud replication, calling pauseCloudReplication with the
     * same request and UUID.
     */
    @POST
    @Path("/{dsUuid}/pauseCloudReplication/action=modify")
    public Response pauseCloudReplicationByPostAction(@Context final HttpServletRequest request,
            @PathParam("dsUuid") final String dsUuid) {

        Response tbr;
        try {
            pauseCloudReplication(request, dsUuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
