/*
 * Manages user accounts under /v310/userAccount: list, fetch, create, update, delete and password
 * reset. Every handler obtains the broker registered for the USER_ACCOUNT entity type code from
 * responseProvider. Ids from the path are wrapped in a Uuid tagged with that same type code before
 * the broker sees them. Each handler that declares @Errors throws only the codes listed there, and
 * every handler carries an @AuditLog annotation naming a log message. Password reset adds a role
 * check that uses the role and user recorded in ApiSessionContext for the current session.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.UserAccountBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserAccount;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Appliance;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.util.Log;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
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
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;

@Path("/v310/userAccount")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class UserAccountResource extends Resource {
    /**
     * Deletes the account whose id is in the path. A not-found becomes RESOURCE_NOT_FOUND with the
     * resource and id the exception reports, and other PelvemexExceptions become a 500 carrying
     * the exception's text. Any remaining exception from the try block, including one raised while
     * constructing the Uuid, becomes a 400 INVALID_REST_API_CREDENTIALS.
     */
    @DELETE
    @Path("/{id}")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR,
            ErrorCodes.INVALID_REST_API_CREDENTIALS})
    @AuditLog(logMessage = Log.Message.DELETE_USER_ACCT)
    public void deleteUserAccount(@Context HttpServletRequest request, @PathParam("id") String id) {

        UserAccountBroker broker = (UserAccountBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.USER_ACCOUNT.value(), this);
        try {
            broker.deleteUserAccount(new Uuid(id, ManagedEntity.EntityTypeCode.USER_ACCOUNT));
        } catch (ResourceNotFoundException ex) {
            throw createWebAppExceptionFromErrorCode(ex, ErrorCodes.RESOURCE_NOT_FOUND, ex.getResource(),
                    ex.getResourceId());
        } catch (PelvemexException ex) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR, ex.toString());
        } catch (Exception ex) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_REST_API_CREDENTIALS);
        }
    }

    /**
     * Returns the broker's account collection as it is, with no filtering or error mapping in this
     * handler.
     */
    @GET
    @XmlElement(name = "accounts", type = UserAccount.class)
    @AuditLog(logMessage = Log.Message.ANNOTATION_AUDIT_TRAIL)
    public Collection<UserAccount> getUserAccounts(@Context HttpServletRequest request) {
        UserAccountBroker broker = (UserAccountBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.USER_ACCOUNT.value(), this);
        return broker.getUserAccounts();
    }

    @GET
    @Path("/{id}")
    @Errors(codes = ErrorCodes.RESOURCE_NOT_FOUND)
    @AuditLog(logMessage = Log.Message.ANNOTATION_AUDIT_TRAIL)
    public UserAccount getUserAccount(@Context HttpServletRequest request, @PathParam("id") String id) {

        UserAccountBroker broker = (UserAccountBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.USER_ACCOUNT.value(), this);
        UserAccount userAccount = null;
        try {
            // The path id is wrapped in a USER_ACCOUNT Uuid. A not-found from the broker becomes
            // RESOURCE_NOT_FOUND, and no other exception is mapped here.
            userAccount = broker.getUserAccount(new Uuid(id, ManagedEntity.EntityTypeCode.USER_ACCOUNT));
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        }
        return userAccount;
    }

    /**
     * Creates an account from the request body and returns the account the broker returns.
     */
    @POST
    @AuditLog(logMessage = Log.Message.CREATE_USER)
    @Errors(codes = {ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR,
            ErrorCodes.INVALID_REST_API_CREDENTIALS})
    public UserAccount createUserAccount(@Context HttpServletRequest request, UserAccount ua) {

        UserAccountBroker broker = (UserAccountBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.USER_ACCOUNT.value(), this);
        try {
            // IllegalArgumentException maps to 412 USER_ACCOUNT_ILLEGAL_ARGUMENT and
            // PelvemexException to 500 USER_ACCOUNT_INTERNAL_SERVER_ERROR. Exception is caught
            // last, so only failures that match neither earlier clause fall through to the 400
            // INVALID_REST_API_CREDENTIALS.
            return broker.createUserAccount(ua);
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Response.Status.PRECONDITION_FAILED.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (PelvemexException ex) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR, ex.toString());
        } catch (Exception ex) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_REST_API_CREDENTIALS);
        }
    }

    @PUT
    @Path("/{id}")
    @com.pelvemex.api.rest.annotations.AuditLog(logMessage = Log.Message.UPDATE_USER_ACCOUNT)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.ERROR_MODIFYING_PROPERTIES,
            ErrorCodes.TE_CONTAINER_EMPTY})
    public void updateUserAccount(@Context HttpServletRequest request, @PathParam("id") String id,
                                  Request<UserAccount> uaContainer) {
        // A null or empty container is rejected with 400 TE_CONTAINER_EMPTY before the broker is
        // fetched, so getEntity below never runs on a missing body.
        if ((uaContainer == null) || uaContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, Appliance.class.getSimpleName());
        }

        UserAccountBroker broker = (UserAccountBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.USER_ACCOUNT.value(), this);

        try {
            UserAccount entity = uaContainer.getEntity();
            // The path id is set on the entity as its uuid, replacing whatever the body held,
            // before the entity and the container's property set go to the broker.
            entity.setUuid(new Uuid(id, ManagedEntity.EntityTypeCode.USER_ACCOUNT));
            broker.updateUserAccount(entity, uaContainer.getPropertiesSet());
        } catch (ResourceNotFoundException e) {
            // Both failures are logged before they are mapped. A not-found becomes
            // RESOURCE_NOT_FOUND with the exception's resource and id; any other PelvemexException
            // becomes a 500 ERROR_MODIFYING_PROPERTIES with the path id.
            restApiLogger.error("Error modifying properties of UserAccount, invalid User account id", e);
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying properties of UserAccount", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, Appliance.class.getSimpleName(), id);
        }
    }

    /**
     * Resets a password after two checks that run in order. First, the credentials must pass
     * RestApiCredentials validation for the caller's role. Second, a caller with neither
     * privileged role may reset only the account whose username equals the session user.
     */
    @POST
    @Path("/resetPassword")
    @com.pelvemex.api.rest.annotations.AuditLog(logMessage = Log.Message.RESET_PASSWORD)
    @Errors(codes = {ErrorCodes.USER_ACCOUNT_INVALID_PASSWORD, ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
            ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR, ErrorCodes.INVALID_REST_API_CREDENTIALS})
    public void resetPassword(@Context HttpServletRequest request, RestApiCredentials credential) {

        UserAccountBroker broker = (UserAccountBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.USER_ACCOUNT.value(), this);

        // This flag is true when the session role is either ADMIN or PELVEMEX_INTERNAL.
        boolean isAdminAndPelvemexInternalRole = StringUtils.equals(ApiSessionContext.getApiSessionContext()
                        .getApiSessionRole(), UserRole.Type.ADMIN.name())
                || StringUtils.equals(ApiSessionContext.getApiSessionContext().getApiSessionRole(),
                UserRole.Type.PELVEMEX_INTERNAL.name());

        // Example: a non-admin session user user1 who sends well-formed credentials for user2
        // passes the first check, then fails the second with 400 USER_ACCOUNT_ILLEGAL_ARGUMENT. An
        // ADMIN or PELVEMEX_INTERNAL session skips the username comparison entirely.
        if (!RestApiCredentials.isValidCredentialsForResetPassword(credential, isAdminAndPelvemexInternalRole)) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.INVALID_REST_API_CREDENTIALS);
        } else if (!isAdminAndPelvemexInternalRole
                && !credential.getUsername().equals(ApiSessionContext.getApiSessionContext()
                .getApiSessionUser())) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT,
                    "Invalid parameter, credential contains invalid user");
        }

        try {
            // Broker failures map in catch order. ValidationException becomes 412
            // USER_ACCOUNT_INVALID_PASSWORD with its message, and IllegalArgumentException becomes
            // 412 USER_ACCOUNT_ILLEGAL_ARGUMENT. Any other PelvemexException becomes a 500 with
            // the message that Util.getMessage extracts.
            broker.resetPassword(credential);
        } catch (ValidationException ex) {
            throw createWebAppException(Response.Status.PRECONDITION_FAILED.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_INVALID_PASSWORD, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Response.Status.PRECONDITION_FAILED.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (PelvemexException ex) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR, Util.getMessage(ex));
        }
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
