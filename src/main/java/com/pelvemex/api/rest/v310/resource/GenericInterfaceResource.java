/*
 * Serves internal REST endpoints under /v310/internal/generic that manage generic manager
 * configurations and the instance objects kept for each endpoint. Each handler checks its path and
 * body input, gets a GenericInterfaceBroker from the inherited responseProvider, passes the work
 * to it, and turns broker exceptions into WebApplicationExceptions that carry an HTTP status and
 * an error code. The update and replace object handlers first run duplicateObjsPresent over the
 * body, so a list that names one id twice is refused with 400 before any broker call. The class
 * keeps no state between requests, and every handler looks up its broker again.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.GenericInterfaceBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.GenericManagerConfig;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.InstanceObject;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.util.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Generic Interface resource services for VMStore only.
 */
@Path("/v310/internal/generic")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
@Undocumented // This API class is internal so shouldn't be exposed to external users
public class GenericInterfaceResource extends Resource {

    /**
     * Reports whether any two objects share an id, and writes the first repeated id into dupId for
     * the caller's error message. For ids a, b, a, the third object finds a already in seenIds, so
     * "a" is appended and the method returns true. Only that first repeat is recorded, and the
     * scan stops there.
     */
    private boolean duplicateObjsPresent(Collection<InstanceObject> objs, StringBuilder dupId) {
        // Holds the ids seen so far. A HashSet also accepts null, so two objects with null ids
        // count as a duplicate, and StringBuilder.append then writes the text "null".
        HashSet<String> seenIds = new HashSet<>();

        for (InstanceObject obj: objs) {
            String id = obj.getId();
            if (seenIds.contains(id)) {
               restApiLogger.error("GenericInterfaceResource: Instance id " + id +
                                    " present twice.");
               dupId.append(id);
               // Returns at once, so dupId never holds more than one id.
               return true;
            }
            seenIds.add(id);
        }
        return false;
    }

    ///////////////////////////////////////////
    /////////// GENERIC MANAGER CONFIG APIS //////////
    ///////////////////////////////////////////

    @POST
    @Path("/genericManagerConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.ADD_GENERIC_MANAGER_CONFIG_LIST)
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @Errors(codes =
    {ErrorCodes.ADD_GENERIC_MANAGER_CONFIG_FAILED, ErrorCodes.RESOURCE_NOT_FOUND})
    public void addGenericManagerConfig(@Context HttpServletRequest request,
                                       List<GenericManagerConfig> configList) {

        // Looks up the broker by the GENERIC_INTERFACE entity code and casts it to
        // GenericInterfaceBroker. The config and object handlers below all use this lookup.
        GenericInterfaceBroker broker = (GenericInterfaceBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.GENERIC_INTERFACE.value(), this);

        // Java checks catch clauses from top to bottom. The broad PelvemexException clause
        // therefore only gets exceptions that none of the earlier clauses took.
        try {
           broker.addGenericManagerConfig(configList);

        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND);
        } catch (ValidationException e) {
            // Validation failures are the client's fault, so they map to 400 with the add-specific
            // error code rather than 500.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.ADD_GENERIC_MANAGER_CONFIG_FAILED);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is not a PelvemexException. Its message is wrapped in one
            // so the same error-building helper can report it as a 400.
            throw createWebAppExceptionFromThrowableWith(new PelvemexException(e.getMessage()),
                    Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ADD_GENERIC_MANAGER_CONFIG_FAILED);
        } catch (PelvemexException e) {
            // Any other broker failure is reported as a server error, 500.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ADD_GENERIC_MANAGER_CONFIG_FAILED);
        }
    }

    /**
     * Returns every stored generic manager config as the response body.
     */
    @GET
    @Path("/genericManagerConfig")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.GET_GENERIC_MANAGER_CONFIG_LIST)
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @Errors(codes =
    {ErrorCodes.GET_GENERIC_MANAGER_CONFIG_FAILED, ErrorCodes.RESOURCE_NOT_FOUND})
    public List<GenericManagerConfig> getGenericManagerConfig(@Context HttpServletRequest request) {

        GenericInterfaceBroker broker = (GenericInterfaceBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.GENERIC_INTERFACE.value(), this);


        // Starts as null because the assignment happens inside try. Every catch clause throws, so
        // the return below is reached only after the broker call succeeds.
        List<GenericManagerConfig> list = null;
        try {
            list = broker.getGenericManagerConfig();

        } catch (ResourceNotFoundException e) {
            // A missing resource keeps its own RESOURCE_NOT_FOUND code instead of the generic
            // get-failed code.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.GET_GENERIC_MANAGER_CONFIG_FAILED);
        }
        return list;
    }

    /**
     * Replaces the config whose id is in the path with the body, through the broker.
     */
    @PUT
    @Path("/genericManagerConfig/{id}")
    @VMstoreOnly
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @AuditLog(logMessage = Log.Message.UPDATE_GENERIC_MANAGER_CONFIG_LIST)
    @Errors(codes = ErrorCodes.UPDATE_GENERIC_MANAGER_CONFIG_FAILED)
    public void updateGenericManagerConfig(@Context HttpServletRequest request,
                                          @PathParam("id") String managerConfigId,
                                          GenericManagerConfig config) {
        GenericInterfaceBroker broker =
                (GenericInterfaceBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.GENERIC_INTERFACE.value(),
                        this);

        try {
            broker.updateGenericManagerConfig(managerConfigId, config);

        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND);

        } catch (ValidationException e) {
            // Unlike the add handler, a ValidationException here is reported as
            // UNSUPPORTED_OPERATION and forwards the exception's message as detail.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.UNSUPPORTED_OPERATION,
                    e.getMessage());

        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_GENERIC_MANAGER_CONFIG_FAILED);
        }
    }


    /**
     * Removes the config whose id is in the path.
     */
    @DELETE
    @Path("/genericManagerConfig/{id}")
    @VMstoreOnly
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @AuditLog(logMessage = Log.Message.DELETE_HYPERVISOR_CONFIG_LIST)
    @Errors(codes = ErrorCodes.DELETE_HYPERVISOR_CONFIG_FAILED)
    public void deleteGenericManagerConfig(@Context HttpServletRequest request,
                                          @PathParam("id") String managerConfigId) {

        GenericInterfaceBroker broker = (GenericInterfaceBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.GENERIC_INTERFACE.value(), this);

        try {
            broker.deleteGenericManagerConfig(managerConfigId);

        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND);
        } catch (IllegalArgumentException e) {
            // Same wrapping as in the add handler: a bad-argument failure from the broker becomes
            // a 400 carrying its original message.
            throw createWebAppExceptionFromThrowableWith(new PelvemexException(e.getMessage()),
                    Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.DELETE_HYPERVISOR_CONFIG_FAILED);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_HYPERVISOR_CONFIG_FAILED);
        }
    }


    /**
     * Sends a list of instance objects for one endpoint to the broker's update operation. Every
     * check here runs before the broker is fetched, so bad input never reaches it.
     */
    @PUT
    @Path("/endpoint/{id}/objects")
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.GENERIC_INTERFACE_UPDATE_OBJS)
    @Errors(codes = {ErrorCodes.REST_API_INTERNAL_SERVER_ERROR, ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.INVALID_DATA, ErrorCodes.MULTIPLE_ERRORS,
            ErrorCodes.GENERIC_INT_DUPLICATE_IDS_IN_INPUT_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_NAMESPACE_NOT_VALID_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_PROPERTY_NULL_OR_EMPTY_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_ADAPTATION_FAILED_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_PROPERTY_EXCEEDS_MAX_LEN_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_PATH_VALIDATION_FAILED_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_DATAPROTOCOL_INVALID_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_DATAPROTOCOL_NOT_SAME_CLIENT_ERR})
    public void updateGenericObjects(
            @PathParam("id") String endpointId,
            List<InstanceObject> vmObjList) {

        // StringUtils.isEmpty is true for null and "" only. An id of only spaces passes this check
        // and goes on to the broker.
        if (StringUtils.isEmpty(endpointId)) {
            // The error is filled with the endpoint id itself as its detail argument.
            PelvemexError err = PelvemexError.getError(ErrorCodes.INVALID_DATA,
                    endpointId);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), err);
        }

        // An empty body is refused with the same INVALID_DATA code. The detail is still the
        // endpoint id, not anything from the list.
        if (vmObjList.isEmpty()) {
            PelvemexError err = PelvemexError.getError(ErrorCodes.INVALID_DATA,
                    endpointId);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), err);
        }

        // Reject input that contains the same object id more than once.
        StringBuilder dupId = new StringBuilder();
        // On a repeat, dupId holds the first id seen twice, and that id becomes the error's
        // detail.
        if (duplicateObjsPresent(vmObjList, dupId)) {
            PelvemexError err = PelvemexError.getError(ErrorCodes.GENERIC_INT_DUPLICATE_IDS_IN_INPUT_CLIENT_ERR,
                    dupId);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), err);
        }


        GenericInterfaceBroker genericIntBroker =
                (GenericInterfaceBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.GENERIC_INTERFACE.value(), this);

        // The catch clauses here are ordered so that each failure kind gets its own status.
        try {
            genericIntBroker.updateGenericObjects(endpointId, vmObjList);
        } catch (ResourceNotFoundException e) {
            // Builds the error directly, rather than through createWebAppExceptionFromErrorCode,
            // so the id and name of the missing resource can be attached as the error's target.
            PelvemexError err = PelvemexError.getError(ErrorCodes.RESOURCE_NOT_FOUND, e.getMessage());
            err.setTargetId(e.getResourceId());
            err.setTargetName(e.getResource());
            // Missing resources are answered with 404 on this path.
            throw createWebAppExceptionFromPelvemexError(Response.Status.NOT_FOUND.getStatusCode(), err);
        } catch (WebApplicationException e) {
            // Rethrows a WebApplicationException unchanged. Without this clause the catch
            // (Exception) below would take it and turn its status into a 500.
            throw e;
        } catch (MultiErrorPelvemexException e) {
            // Both the several-error and the one-error cases are given BAD_REQUEST, so broker
            // validation results count as client errors whatever their number.
            final int multiErrorStatusCode = Response.Status.BAD_REQUEST.getStatusCode();
            final int singleErrorStatusCode = Response.Status.BAD_REQUEST.getStatusCode();
            createWebAppExceptionFromMultiPelvemexError(e, multiErrorStatusCode,
                    singleErrorStatusCode);
        } catch (Exception e) {
            // Anything not handled above becomes a 500 tagged with the GENERIC_INTERFACE target
            // type and the exception's message.
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.REST_API_INTERNAL_SERVER_ERROR,
                    EntityTargetType.GENERIC_INTERFACE,
                    e.getMessage());
        }
    }


    /**
     * Hands the endpoint's object list to the broker's replace operation, with the same checks and
     * error mapping as updateGenericObjects.
     */
    @PUT
    @Path("/endpoint/{id}/objects/replace")
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.GENERIC_INTERFACE_REPLACE_OBJS)
    @Errors(codes = {ErrorCodes.REST_API_INTERNAL_SERVER_ERROR, ErrorCodes.RESOURCE_NOT_FOUND,
            ErrorCodes.INVALID_DATA, ErrorCodes.MULTIPLE_ERRORS,
            ErrorCodes.GENERIC_INT_DUPLICATE_IDS_IN_INPUT_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_NAMESPACE_NOT_VALID_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_PROPERTY_NULL_OR_EMPTY_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_ADAPTATION_FAILED_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_PROPERTY_EXCEEDS_MAX_LEN_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_PATH_VALIDATION_FAILED_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_DATAPROTOCOL_INVALID_CLIENT_ERR,
            ErrorCodes.GENERIC_INT_OBJ_DATAPROTOCOL_NOT_SAME_CLIENT_ERR})
    public void replaceGenericObjects(
            @PathParam("id") String endpointId,
            List<InstanceObject> vmObjList) {

        // Only the endpoint id is checked here. Unlike the update handler, an empty object list is
        // not refused and goes on to the broker.
        if (StringUtils.isEmpty(endpointId)) {
            PelvemexError err = PelvemexError.getError(ErrorCodes.INVALID_DATA,
                    endpointId);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), err);
        }

        // Reject input that contains the same object id more than once.
        StringBuilder dupId = new StringBuilder();
        // The duplicate check has the same rule as in the update handler: the first repeated id is
        // reported and the request is refused with 400.
        if (duplicateObjsPresent(vmObjList, dupId)) {
            PelvemexError err = PelvemexError.getError(ErrorCodes.GENERIC_INT_DUPLICATE_IDS_IN_INPUT_CLIENT_ERR,
                    dupId);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), err);
        }


        GenericInterfaceBroker genericIntBroker =
                (GenericInterfaceBroker) responseProvider.getBroker(
                        ManagedEntity.EntityTypeCode.GENERIC_INTERFACE.value(), this);

        try {
            genericIntBroker.replaceGenericObjects(endpointId, vmObjList);
        } catch (ResourceNotFoundException e) {
            PelvemexError err = PelvemexError.getError(ErrorCodes.RESOURCE_NOT_FOUND, e.getMessage());
            err.setTargetId(e.getResourceId());
            err.setTargetName(e.getResource());
            // As in the update handler, the missing resource's id and name are attached and the
            // status is 404.
            throw createWebAppExceptionFromPelvemexError(Response.Status.NOT_FOUND.getStatusCode(), err);
        } catch (WebApplicationException e) {
            // Kept ahead of catch (Exception) so that statuses already chosen pass through
            // unchanged.
            throw e;
        } catch (MultiErrorPelvemexException e) {
            final int multiErrorStatusCode = Response.Status.BAD_REQUEST.getStatusCode();
            final int singleErrorStatusCode = Response.Status.BAD_REQUEST.getStatusCode();
            createWebAppExceptionFromMultiPelvemexError(e, multiErrorStatusCode,
                    singleErrorStatusCode);
        } catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.REST_API_INTERNAL_SERVER_ERROR,
                    EntityTargetType.GENERIC_INTERFACE,
                    e.getMessage());
        }
    }

    /**
     * Asks the broker to remove the listed object ids from one endpoint. Here the body is plain
     * ids, not InstanceObjects.
     */
    @VMstoreOnly
    @PUT
    @Path("/endpoint/{id}/objects/delete")
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @AuditLog(logMessage = Log.Message.GENERIC_INTERFACE_DELETE_OBJS)
    @Errors(codes = {ErrorCodes.REST_API_INTERNAL_SERVER_ERROR, ErrorCodes.RESOURCE_NOT_FOUND})
    public void deleteGenericObjects(@PathParam("id") String endpointId,
                                     List<String> objIdsList) {

        if (StringUtils.isEmpty(endpointId)) {
            PelvemexError err = PelvemexError.getError(ErrorCodes.INVALID_DATA,
                    endpointId);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), err);
        }

        // Null is tested before isEmpty, so a missing body is refused with 400 rather than failing
        // on the call.
        if ((objIdsList == null) || objIdsList.isEmpty()) {
            PelvemexError err = PelvemexError.getError(ErrorCodes.INVALID_DATA,
                    endpointId);
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), err);
        }

        // The broker lookup sits inside the try, so a failure while fetching it is also reported
        // through the catch clauses below.
        try {

            // Collecting the ids into a set drops repeats without error. For example,
            // ["a","a","b"] reaches the broker as {"a","b"}, whereas the update and replace
            // handlers refuse repeated ids.
            HashSet<String> objIds = new HashSet<>();
            objIds.addAll(objIdsList);
            GenericInterfaceBroker genericIntBroker =
                    (GenericInterfaceBroker) responseProvider.getBroker(
                            ManagedEntity.EntityTypeCode.GENERIC_INTERFACE.value(), this);

            genericIntBroker.deleteGenericObjects(endpointId, objIds);
        } catch (ResourceNotFoundException e) {
            // Only a missing resource gets its own code. Any other failure becomes a 500 with the
            // GENERIC_INTERFACE target type.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND);
        } catch (Exception e) {
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.REST_API_INTERNAL_SERVER_ERROR,
                    EntityTargetType.GENERIC_INTERFACE,
                    e.getMessage());
        }

    }

    /**
     * Reports the API version this resource belongs to, matching the v310 segment of its path.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
