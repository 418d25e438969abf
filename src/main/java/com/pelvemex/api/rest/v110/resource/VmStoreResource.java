/*
 * Exposes VmStore records over REST at /v110/vmstore: GET lists them, POST adds one, PUT updates
 * one and DELETE removes one by uuid. Each handler looks up a VmStoreBroker from the inherited
 * responseProvider by the VMSTORE entity type code and hands the work to it. A PelvemexException
 * from the broker is turned into a 500 web application exception with an error code for that
 * operation. Add and delete write a user-action log entry only after the broker call returns
 * without error.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.VmStoreBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.VmStore;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.rbac.model.Credentials;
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
 * Resource to list, add, update and remove VmStores
 */
@Path("/v110/vmstore")
@Produces({"application/json;qs=1", "application/xml;qs=0.5"})
@Consumes({"application/json;qs=1", "application/xml;qs=0.5"})
public class VmStoreResource extends Resource {

    // Lists every VmStore. A broker PelvemexException becomes a 500 with VMSTORE_SEARCH_FAILED and
    // the broker's message.
    @GET
    public List<VmStore> getVmStores(@Context UriInfo uriInfo) {
        // The broker is looked up on every call by the VMSTORE type code and cast to
        // VmStoreBroker; the same lookup opens each handler in this class.
        VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        // The empty list is replaced by whatever the broker returns, so a null from the broker is
        // returned as is; on failure the method throws instead of returning it.
        List<VmStore> result = new ArrayList<>();
        try {
            result = broker.getAllVmStoreList();
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_SEARCH_FAILED, e.getMessage());
        }
        return result;
    }

    // Deletes the VmStore named by the path uuid, then logs the removal; if the broker throws,
    // nothing is logged and the caller gets a 500 with VMSTORE_DELETE_FAILED.
    @DELETE
    @Path("/{uuid}")
    public void deleteVmStore(@PathParam("uuid") String vmStoreUuid) {
        VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        try {
            broker.deleteVmStore(vmStoreUuid);
            // The username written to the log comes from a new
            // DefaultPelvemexSystemCredentialsProvider, not from anything in this request.
            Credentials provider = new DefaultPelvemexSystemCredentialsProvider();
            Log.log(Log.Message.USER_ACTION_REMOVE_VMSTORE, new Object[]{provider.getUsername(), vmStoreUuid});
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_DELETE_FAILED, e.getMessage());
        }

    }

    // Adds the posted VmStore and returns the broker's result; a null result counts as failure and
    // yields a 500 with VMSTORE_ADD_FAILED naming the posted uuid, before any log entry is
    // written.
    @POST
    public com.pelvemex.api.rest.v110.dto.domain.VmStore addVmStore(com.pelvemex.api.rest.v110.dto.domain.VmStore vmStore) {
        VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        com.pelvemex.api.rest.v110.dto.domain.VmStore result = null;
        try {
            result = broker.addVmStore(vmStore);
            if(result == null) {
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.VMSTORE_ADD_FAILED,
                        "Failed to add VmStore '" + vmStore.getUuid() + "'");
            }
            Credentials provider = new DefaultPelvemexSystemCredentialsProvider();
            // The log records the posted object's toString, not the returned result.
            Log.log(Log.Message.USER_ACTION_ADD_VMSTORE, new Object[]{provider.getUsername(), vmStore.toString()});
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_ADD_FAILED, e.getMessage());
        }
        return result;
    }

    @PUT
    @Path("/{vmStoreUuid}")
    public void updateVmStore(@PathParam("vmStoreUuid") String vmStoreUuid, com.pelvemex.api.rest.v110.dto.Request<com.pelvemex.api.rest.v110.dto.domain.VmStore> vmStoreContainer) {
        // A missing or empty container is rejected with a 400 before any broker lookup, naming the
        // VmStore type in the error.
        if (vmStoreContainer == null || vmStoreContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, VmStore.class.getSimpleName());
        }
        VmStoreBroker broker = (VmStoreBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        try {
            // The entity and its property set both come from the request body; the path uuid
            // reaches only the error built below.
            broker.updateVmStore(vmStoreContainer.getEntity(), vmStoreContainer.getPropertiesSet());
        } catch (PelvemexException e) {
            // The full exception is logged here, and createWebAppExceptionFromThrowableWith also
            // receives it, so the resulting 500 is built from the exception together with the type
            // name and path uuid.
            restApiLogger.error("Error modifying properties of VmStore", e);
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, VmStore.class.getSimpleName(), vmStoreUuid);
        }
    }

    // Marks this resource as belonging to the IID110 API version.
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

}
