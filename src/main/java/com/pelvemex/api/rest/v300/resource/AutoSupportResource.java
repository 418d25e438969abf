package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v300.broker.AutoSupportBroker;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * REST implementation for resources related to AutoSupport.
 */
@Path("/v300/autosupport")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class AutoSupportResource extends Resource {

    /**
     * Generates an auto support report.
     *
     * @return The response as a {@link String}
     * @throws PelvemexException
     *             Thrown if we got an error while invoking broker method.
     */
    @POST
    @Path("/nightly")
    public String generateAutoSupportReport() throws PelvemexException {
        // A PelvemexException from the broker propagates as declared. This resource does not map it
        // to an HTTP status, unlike the alert and license resources.
        final AutoSupportBroker broker = (AutoSupportBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.AUTO_SUPPORT.value(), this);
        return broker.generateAutoSupportReport();
    }

    /**
     * Generates a support bundle.
     *
     * @return The response as a {@link String}
     * @throws PelvemexException
     *             Thrown if we got an error while invoking broker method.
     */
    @POST
    @Path("/support")
    public String generateSupportBundle() throws PelvemexException {
        // Uses the same broker lookup and exception handling as the nightly report. Only the
        // broker method differs.
        final AutoSupportBroker broker = (AutoSupportBroker) responseProvider.getBroker(
                ManagedEntity.EntityTypeCode.AUTO_SUPPORT.value(), this);
        return broker.generateSupportBundle();
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }
}
