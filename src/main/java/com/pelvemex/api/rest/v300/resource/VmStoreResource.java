/*
 * Serves the v300 VMstore endpoints: listing, adding, deleting and updating VMstores, and building
 * a downloadable report URL for the VMstore list. Every endpoint except getVersion looks up a
 * VmStoreBroker through the inherited responseProvider by the VMSTORE entity code, hands the work
 * to it, and turns a PelvemexException into a 500 web application exception. No broker or other
 * state is kept between calls. Add and delete write a user-action audit entry naming the session
 * user, and only after the broker call returns. Update checks its request container before it
 * touches the broker.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v300.broker.VmStoreBroker;
import com.pelvemex.api.rest.v300.dto.domain.VmStore;
import com.pelvemex.api.rest.v300.dto.domain.beans.VMstoreDownloadableReportFilter;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * VMstore resource.
 * <ul>
 * <li>The default MediaType is JSON</li>
 * <li>Adding the HTTP Header
 * <ul>
 * <li><code>Accept: application/json</code> defaults to JSON</li>
 * <li><code>Accept: application/xml</code> defaults to XML</li>
 * </ul>
 * </li>
 * </ul>
 */
@Path(value = "/v300/vmstore")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class VmStoreResource extends Resource {

    /**
     * Get the vmstoreList.
     *
     * @param uriInfo
     *            the uri info
     * @return the vmstoreList
     */
    @GET
    @TgcOnly
    public List<VmStore> getVmStores(@Context UriInfo uriInfo) {
        // The broker is fetched fresh on each request and cast to VmStoreBroker; the other methods
        // repeat this same lookup.
        final VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        List<VmStore> result = new ArrayList<VmStore>();

        try {
            // The broker's list replaces the empty default. A PelvemexException becomes a 500
            // carrying only the exception message.
            result = broker.getAllVmStoreList();
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_SEARCH_FAILED, e.getMessage());
        }
        return result;
    }

    /**
     * Delete VMstore against pelvemex.
     *
     * @param vmStoreUuid
     *            the uuid of particular vmstore to be deleted.
     */
    @DELETE
    @TgcOnly
    @Path(value = "/{uuid}")
    public void deleteVmStore(@PathParam("uuid") final String vmStoreUuid) {
        final VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VMSTORE.value(), this);

        try {
            // The broker call comes first, so the audit entry below is written only when the
            // delete succeeds.
            broker.deleteVmStore(vmStoreUuid);
            Log.log(Log.Message.USER_ACTION_REMOVE_VMSTORE,
                    new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser(), vmStoreUuid});
        } catch(PelvemexException e) {
            // Only the exception message goes into the error; the exception object itself is not
            // passed along, unlike the handlers that use createWebAppExceptionFromThrowableWith.
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_DELETE_FAILED, e.getMessage());
        }
    }

    /**
     * Add VMstore to pelvemex.
     *
     * @param vmStore
     *            the VMstore to add
     * @return the added VMstore
     */
    @POST
    @TgcOnly
    public VmStore addVmStore(VmStore vmStore) {
        final VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        VmStore result = null;

        try {
            // The submitted store goes to the broker, and whatever the broker returns is what the
            // caller gets back.
            result = broker.addVmStore(vmStore);
            // A null result counts as a failed add. The 500 names the UUID of the submitted store
            // and skips the audit entry.
            if (result == null) {
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.VMSTORE_ADD_FAILED,
                        "Failed to add VmStore '" + vmStore.getUuid() + "'");
            }
            // The audit entry records the submitted vmStore's toString, not the object the broker
            // returned.
            Log.log(Log.Message.USER_ACTION_ADD_VMSTORE,
                    new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser(), vmStore.toString()});
        } catch(PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_ADD_FAILED, e.getMessage());
        }
        return result;
    }

    /**
     * Update an existing VMstore
     *
     * @param vmStoreUuid
     *            -VMstore uuid
     * @param vmStoreContainer
     *            -VMstore container.
     */
    @PUT
    @Path("/{vmStoreUuid}")
    @Undocumented
    public void updateVmStore(@PathParam("vmStoreUuid") final String vmStoreUuid, final Request<VmStore> vmStoreContainer) {
        // A missing or empty container is rejected with a 400 before any broker lookup; the error
        // names the VmStore type.
        if (vmStoreContainer == null || vmStoreContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY,
                    VmStore.class.getSimpleName());
        }

        final VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VMSTORE.value(), this);

        try {
            // The broker gets the entity and the property names taken from the request container.
            // The path vmStoreUuid is not passed to it and is used only in the error below.
            broker.updateVmStore(vmStoreContainer.getEntity(), vmStoreContainer.getPropertiesSet());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying properties of VmStore", e);
            // The error carries the exception, the type name and the path UUID, so the client can
            // see which store failed.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, VmStore.class.getSimpleName(), vmStoreUuid);
        }
    }

    /**
     * create the downloadable url for vmstore
     * @param filter VMstoreDownloadableReportFilter
     * @return the downloadable url path associated with the entire report of vmstore list.
     */
    @POST
    @TgcOnly
    @Path(value = "/vmstoreListDownloadable")
    public String createVMstoreListDownloadableUrl(final VMstoreDownloadableReportFilter filter) {
        final VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VMSTORE.value(), this);

        try {
            // The report filter is passed through unchanged, and the broker builds the URL string
            // that is returned.
            return broker.createVMstoreListDownloadableUrl(filter);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the vmstoreList downloadable url", e);
            // This error code is written with its full package name because the imported
            // ErrorCodes is the v110 class.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    com.pelvemex.api.rest.v300.ErrorCodes.CREATE_REPORT_VMSTORE_LIST_DOWNLOADABLE_URL_FAILED);
        }
    }

    /**
     * Reports the v300 version, which matches the /v300 path prefix of this resource.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }
}
