/*
 * Reads and replaces the user agreement under /v310/userAgreement, and both handlers are marked
 * @VMstoreOnly. Each call fetches the broker registered for USER_AGREEMENT through the private
 * getBroker helper. Any PelvemexException from the broker becomes a 500 carrying an
 * operation-specific ErrorCodes value and the exception message.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.UserAgreementBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserAgreement;
import com.pelvemex.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/v310/userAgreement")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class UserAgreementResource extends Resource {

    @GET
    @VMstoreOnly
    public UserAgreement getUserAgreement() {
        UserAgreementBroker userAgreementBroker = getBroker();
        try {
            return userAgreementBroker.getUserAgreement();
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.GET_USER_AGREEMENT_FAILED, e.getMessage());
        }
    }

    @PUT
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.UPDATE_USER_AGREEMENT)
    public void updateUserAgreement(@Context HttpServletRequest request, UserAgreement userAgreement) {
        // The request body is passed to the broker as the new agreement. Only this write carries
        // an @AuditLog message; the read above does not.
        UserAgreementBroker userAgreementBroker = getBroker();
        try {
            userAgreementBroker.updateUserAgreement(userAgreement);
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_USER_AGREEMENT_FAILED, e.getMessage());
        }
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    /**
     * A shared lookup, so both handlers resolve the broker by the same entity type code. The cast
     * requires that responseProvider returns a UserAgreementBroker for that code.
     */
    private UserAgreementBroker getBroker() {
        return (UserAgreementBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.USER_AGREEMENT.value(), this);
    }
}
