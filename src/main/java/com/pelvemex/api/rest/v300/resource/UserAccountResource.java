/*
 * JAX-RS resource under /v300/userAccount that lists, reads, creates, updates and deletes user
 * accounts, and resets passwords. Each handler gets the UserAccountBroker from the inherited
 * responseProvider and hands the work to it, so this class only checks input and maps outcomes to
 * HTTP errors. Delete and update treat a non-null String returned by the broker as a failure
 * message and raise a 500. Exceptions they catch become a generic 400 with
 * INVALID_REST_API_CREDENTIALS. Every handler except resetPassword carries @VMstoreOnly.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi.Version;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity.EntityTypeCode;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Appliance;
import com.pelvemex.api.rest.v300.broker.UserAccountBroker;
import com.pelvemex.api.rest.v300.dto.UserAccount;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@Path("/v300/userAccount")
@Produces({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON + ";qs=1", MediaType.APPLICATION_XML + ";qs=0.5"})
public class UserAccountResource extends Resource {

    @DELETE
    @Path("/{id}")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.DELETE_USER)
    public void deleteUserAccount(@Context HttpServletRequest request, @PathParam("id") String id) {
        // Stays null on success; only a broker failure message makes it non-null.
        String result = null;
        UserAccountBroker broker = (UserAccountBroker) responseProvider.getBroker(EntityTypeCode.USER_ACCOUNT.value(), this);

        // Any exception from building the Uuid or from the delete is replaced by a generic 400, so
        // the client never sees the original exception text.
        try {
            result = broker.deleteUserAccount(new Uuid(id));
        } catch (Exception ex) {
            // return generic error message
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_REST_API_CREDENTIALS);
        }

        // The broker's returned text is passed as the detail of the 500.
        if (result != null) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR, result);
        }
    }

    @GET
    @VMstoreOnly
    @XmlElementWrapper(name = "accounts")
    @XmlElement(name = "accounts", type = UserAccount.class)
    public Collection<UserAccount> getUserAccounts(@Context HttpServletRequest request) {
        UserAccountBroker broker = (UserAccountBroker) responseProvider.getBroker(EntityTypeCode.USER_ACCOUNT.value(), this);
        return broker.getUserAccounts();
    }

    @GET
    @Path("/{id}")
    @VMstoreOnly
    public UserAccount getUserAccount(@Context HttpServletRequest request, @PathParam("id") String id) {
        UserAccountBroker broker = (UserAccountBroker) responseProvider.getBroker(EntityTypeCode.USER_ACCOUNT.value(), this);
        // Unlike delete and update, this method catches no exception, so failures from the Uuid or
        // the broker propagate out unchanged.
        return broker.getUserAccount(new Uuid(id));
    }

    // Mapping: IllegalArgumentException gives 412, PelvemexException gives 500, and anything else
    // gives the generic 400. The specific catches must stay ahead of the Exception catch.
    @POST
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.ADD_USER)
    public UserAccount createUserAccount(@Context HttpServletRequest request, UserAccount ua) {
        UserAccountBroker broker = (UserAccountBroker) responseProvider.getBroker(EntityTypeCode.USER_ACCOUNT.value(), this);

        try {
            return broker.createUserAccount(ua);
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Response.Status.PRECONDITION_FAILED.getStatusCode(), ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        } catch (PelvemexException ex) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.USER_ACCOUNT_INTERNAL_SERVER_ERROR, ex.toString());
        } catch (Exception ex) {
            // return generic error message
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_REST_API_CREDENTIALS);
        }
    }

    @PUT
    @Path("/{id}")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.UPDATE_USER)
    public void updateUserAccount(@Context HttpServletRequest request, @PathParam("id") String id, Request<UserAccount> uaContainer) {
        // A null body and a container whose isEmpty is true are both rejected before any broker
        // lookup.
        if ((uaContainer == null) || uaContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, Appliance.class.getSimpleName());
        }

        String result = null;
        UserAccountBroker broker = (UserAccountBroker) responseProvider.getBroker(EntityTypeCode.USER_ACCOUNT.value(), this);

        try {
            UserAccount entity = uaContainer.getEntity();
            // The path id overwrites any uuid in the body, so the URL always decides which account
            // is updated.
            entity.setUuid(new Uuid(id));
            // The container's properties set goes to the broker together with the entity.
            result = broker.updateUserAccount(entity, uaContainer.getPropertiesSet());
        } catch (Exception ex) {
            // return generic error message
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_REST_API_CREDENTIALS);
        }

        // A non-null result is the broker's failure text, reported as a 500
        // ERROR_MODIFYING_PROPERTIES.
        if (result != null) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ERROR_MODIFYING_PROPERTIES, result);
        }
    }

    @POST
    @Path("/resetPassword")
    @AuditLog(logMessage = Log.Message.RESET_PASSWORD)
    public void resetPassword(@Context HttpServletRequest request, RestApiCredentials lc) {
        UserAccountBroker broker = (UserAccountBroker) responseProvider.getBroker(EntityTypeCode.USER_ACCOUNT.value(), this);
        // The caller's own account is looked up from the API session user. A null result means the
        // session maps to no account, and the request is rejected before the credentials are even
        // checked.
        UserAccount reqUser = broker.getUserAccount(ApiSessionContext.getApiSessionContext().getApiSessionUser());
        if (reqUser == null) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, "Invalid session");
        }
        if (!RestApiCredentials.isValid(lc)) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_REST_API_CREDENTIALS);
        }

        // user is neither ADMIN nor resetting his own password
        if (!reqUser.getRoleNames().contains("ADMIN") &&
                !lc.getUsername().equals(ApiSessionContext.getApiSessionContext().getApiSessionUser())) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, "Invalid parameter, credential contains invalid user");
        }

        try {
            // Only IllegalArgumentException is mapped, to 412. Any other exception from the broker
            // propagates unchanged.
            broker.resetPassword(lc.getUsername(), lc.getPassword());
        } catch (IllegalArgumentException ex) {
            throw createWebAppException(Response.Status.PRECONDITION_FAILED.getStatusCode(), ErrorCodes.USER_ACCOUNT_ILLEGAL_ARGUMENT, ex.toString());
        }
    }

    @Override
    public Version getVersion() {
        return Version.IID300;
    }
}
