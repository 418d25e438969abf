/*
 * Exposes the v310 VMstore REST endpoints for listing, adding, updating and deleting VMstores, for
 * building a downloadable list URL, and for passing arbitrary GET, POST, PUT and DELETE calls
 * under a VMstore UUID to the broker's performApiPassthrough. Each handler fetches the
 * VmStoreBroker from responseProvider on every call, delegates to it, and turns broker exceptions
 * into WebApplicationExceptions that carry an HTTP status and an ErrorCodes value. The four
 * passthrough endpoints share handlePassThroughRequest, which copies the broker's HTTP response
 * straight onto the servlet response instead of returning an entity.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.client.PelvemexHttpResponse;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.VmStoreBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.VmStore;
import com.pelvemex.api.rest.v310.dto.domain.beans.VMstoreDownloadableReportFilter;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;

@Path("/v310/vmstore")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class VmStoreResource extends Resource {
    
    @GET
    @TgcOnly
    public List<VmStore> getVmStores(@Context UriInfo uriInfoInput) {
        // The broker is looked up by entity type code on each request and cast, so the cast relies
        // on the provider returning a VmStoreBroker for the VMSTORE code.
        VmStoreBroker broker = (VmStoreBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        
        List<VmStore> result = new ArrayList<>();
        try {
            result = broker.getAllVmStoreList();
        } catch (PelvemexException e) {
            // Any broker failure while listing becomes a 500 with VMSTORE_SEARCH_FAILED and the
            // exception's message, so no partial list reaches the caller.
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.VMSTORE_SEARCH_FAILED, e.getMessage());
        }
        
        return result;
    }
    
    @DELETE
    @Path("/{uuid}")
    @TgcOnly
    public void deleteVmStore(@PathParam("uuid") String vmStoreUuid) {
        VmStoreBroker broker = (VmStoreBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);

        try {
            broker.deleteVmStore(vmStoreUuid);
            // The user action is logged only after deleteVmStore returns, so a failed delete
            // leaves no removal entry; the entry records the session user and the UUID.
            Log.log(Log.Message.USER_ACTION_REMOVE_VMSTORE, new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser(), vmStoreUuid});
        } catch (ResourceNotFoundException e) {
            // A missing VMstore is reported with RESOURCE_NOT_FOUND and the resource name and id
            // carried by the exception, apart from the generic 500 delete failure below.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (PelvemexException te) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.VMSTORE_DELETE_FAILED, te.getMessage());
        }
    }
    
    @POST
    @TgcOnly
    public VmStore addVmStore(VmStore vmStore) {
        VmStoreBroker broker = (VmStoreBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        
        VmStore result = null;
        try {
            result = broker.addVmStore(vmStore);
            // A null result from the broker counts as a failed add and becomes a 500 with
            // VMSTORE_ADD_FAILED naming the submitted UUID, and the add is not logged.
            if (result == null) {
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.VMSTORE_ADD_FAILED, "Failed to add VMstore '" + vmStore.getUuid() + "'");
            }
            // The log entry uses the request body's toString rather than the returned result, so
            // it shows what the caller sent.
            Log.log(Log.Message.USER_ACTION_ADD_VMSTORE, new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser(), vmStore.toString()});
        } catch (PelvemexException te) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.VMSTORE_ADD_FAILED, te.getMessage());
        }
        
        return result;
    }
    
    @PUT
    @Path("/{vmStoreUuid}")
    @TgcOnly
    public void updateVmStore(@PathParam("vmStoreUuid") String vmStoreUuid, Request<VmStore> vmStoreContainer) {
        // A null or empty container is rejected with 400 before the broker is looked up, so the
        // broker is reached only with a non-empty container.
        if (vmStoreContainer == null || vmStoreContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, VmStore.class.getSimpleName());
        }
        VmStoreBroker broker = (VmStoreBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);

        try {
            // The UUID comes from the path rather than the body and is passed along with the
            // entity and the container's properties set.
            broker.updateVmStore(vmStoreUuid, vmStoreContainer.getEntity(), vmStoreContainer.getPropertiesSet());
        } catch (ResourceNotFoundException e) {
            // Not-found and validation failures get their own codes, and any other
            // PelvemexException is logged and returned as a 500 with ERROR_MODIFYING_PROPERTIES
            // naming the type and the UUID.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (ValidationException ve) {
            throw createWebAppExceptionFromErrorCode(ve, ErrorCodes.INVALID_DATA);
        } catch (PelvemexException te) {
            restApiLogger.error("Error modifying properties of VmStore", te);
            throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, VmStore.class.getSimpleName(), vmStoreUuid);
        }
    }
    
    @TgcOnly
    @POST
    @Path("/vmstoreListDownloadable")
    @Produces("text/plain")
    public String createVMstoreListDownloadableUrl(VMstoreDownloadableReportFilter filter) {
        VmStoreBroker broker = (VmStoreBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        
        try {
            // The broker's string is returned as the plain-text body, and the filter is passed
            // through as received.
            return broker.createVMstoreListDownloadableUrl(filter);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the vmstoreList downloadable url", e);
            throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_REPORT_VMSTORE_LIST_DOWNLOADABLE_URL_FAILED);
        }
    }
    
    /**
     * The .+ regex lets api span several segments, so /v310/vmstore/{uuid}/a/b/c captures api as
     * a/b/c; the four passthrough methods differ only in HTTP method and audit message.
     */
    @TgcOnly
    @GET
    @Path("/{vmStoreUuid}/{api : .+}")
    @AuditLog(logMessage = Log.Message.API_PASSTHROUGH_GET_REQUEST)
    @Undocumented
    public void getVMstoreApiRequest(final @Context HttpServletRequest request, final @Context HttpServletResponse response,
            @PathParam("vmStoreUuid") String vmStoreUuid, @PathParam("api") String api) {
        handlePassThroughRequest(request, response, vmStoreUuid, api, "GET");
    }
    
    @TgcOnly
    @POST
    @Path("/{vmStoreUuid}/{api : .+}")
    @AuditLog(logMessage = Log.Message.API_PASSTHROUGH_POST_REQUEST)
    @Undocumented
    public void postVMstoreApiRequest(final @Context HttpServletRequest request, final @Context HttpServletResponse response,
            @PathParam("vmStoreUuid") String vmStoreUuid, @PathParam("api") String api) {
        handlePassThroughRequest(request, response, vmStoreUuid, api, "POST");
    }
    
    @TgcOnly
    @PUT
    @Path("/{vmStoreUuid}/{api : .+}")
    @AuditLog(logMessage = Log.Message.API_PASSTHROUGH_PUT_REQUEST)
    @Undocumented
    public void updateVMstoreApiRequest(final @Context HttpServletRequest request, final @Context HttpServletResponse response,
            @PathParam("vmStoreUuid") String vmStoreUuid, @PathParam("api") String api) {
        handlePassThroughRequest(request, response, vmStoreUuid, api, "PUT");
    }
    
    @TgcOnly
    @DELETE
    @Path("/{vmStoreUuid}/{api : .+}")
    @AuditLog(logMessage = Log.Message.API_PASSTHROUGH_DELETE_REQUEST)
    @Undocumented
    public void deleteVMstoreApiRequest(final @Context HttpServletRequest request, final @Context HttpServletResponse response,
            @PathParam("vmStoreUuid") String vmStoreUuid, @PathParam("api") String api) {
        handlePassThroughRequest(request, response, vmStoreUuid, api, "DELETE");
    }
    
    private void handlePassThroughRequest(final HttpServletRequest req, final HttpServletResponse response,
            final String vmStoreUuid, final String api, final String httpMethodType)  {
        VmStoreBroker broker = (VmStoreBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.VMSTORE.value(), this);
        try {
            PelvemexHttpResponse pelvemexHttpResponse = broker.performApiPassthrough(req, vmStoreUuid, api, httpMethodType);
            // A null response is turned into a PelvemexException so that it falls into the general
            // catch below and yields a 500 with VMSTORE_PASSTHROUGH_API_REQUEST_FAILED.
            if (pelvemexHttpResponse == null) {
                throw new PelvemexException("Passthrough failed to return HTTP response.");
            }
            
            final String responseEntity = pelvemexHttpResponse.getEntity();
            // Content-Type is filled in only when none is set yet. The first header named
            // Content-Type in any letter case wins, and application/json is used when there are no
            // headers or none match. Headers are set before the body is written because writing
            // can commit the response.
            if (!response.containsHeader("Content-Type")) {
                Header[] headers = pelvemexHttpResponse.getAllHeaders();
                String responseContentTypeValue = "application/json";
                if (headers != null && headers.length > 0) {
                    for (Header header : headers) {
                        if ("Content-Type".equalsIgnoreCase(header.getName())) {
                            responseContentTypeValue = header.getValue();
                            break;
                        }
                    }
                }
                response.addHeader("Content-Type", responseContentTypeValue);
            }
            
            // A status of zero or below is not copied, so the servlet keeps its current status; a
            // forwarded 404 is kept, while 0 is ignored.
            if (pelvemexHttpResponse.getStatusCode() > 0) {
                response.setStatus(pelvemexHttpResponse.getStatusCode());
            }
                        
            // Blank bodies, including ones made only of whitespace, are not written.
            if (StringUtils.isNotBlank(responseEntity)) {
                response.getWriter().write(responseEntity);
            }
        } catch (UnsupportedOperationException uoe) {
            throw createWebAppExceptionFromThrowableWithContentTypeJson(uoe, 501,
                    ErrorCodes.VMSTORE_PASSTHROUGH_API_REQUEST_NOT_SUPPORTED);
        }
        catch (Exception e) {
            restApiLogger.error("Error completing the vmstore API passthrough request", e);
            throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_PASSTHROUGH_API_REQUEST_FAILED);
        }
    }

    /**
     * Ties this resource to the IID310 API version.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
