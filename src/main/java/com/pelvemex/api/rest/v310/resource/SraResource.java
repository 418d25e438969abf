/*
 * Accepts SRA command requests as XML Document bodies on /v310/sra and passes them to an
 * SraBroker. The broker comes from the broker factory chosen for this resource's API version, and
 * the handler's SraResponse is returned as XML.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.SraBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraResponse;
import com.pelvemex.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.w3c.dom.Document;

@Path("/v310/sra")
@Produces({ MediaType.APPLICATION_XML })
@Consumes({ MediaType.APPLICATION_XML })
public class SraResource extends Resource {

    // Looks up the SRA broker from the factory for getVersion(), which is IID310.
    // setApiSessionContext runs right after the lookup, before the null check, so it runs even
    // when no broker exists. A missing broker is reported through notImplementedYet().
    protected SraBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        SraBroker broker = (SraBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.SRA.value(), this);
        setApiSessionContext();
        if (broker == null) {
            restApiLogger.error("SraBroker is null.");
            throw (notImplementedYet());
        }

        return broker;
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    @POST
    @AuditLog(logMessage = Log.Message.SRA_REQUEST)
    @Undocumented
    public SraResponse sraRequestAPI(@Context HttpServletRequest request, Document xmlDoc) {
        // Any PelvemexException from the handler becomes a 500 SRA_COMMAND_FAILED that carries the
        // exception's toString().
        try {
            return getBroker().sraRequestHandler(xmlDoc);
        } catch (PelvemexException e) {
            throw(createWebAppExceptionFromThrowableWith(e, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SRA_COMMAND_FAILED, e.toString()));
        }
    }

}
