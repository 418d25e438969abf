/*
 * Gives two POST endpoints that each fetch the auto-support broker for the request and return the
 * string it produces: one for the nightly report and one for the support bundle.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.broker.AutoSupportBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.PelvemexException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Both endpoints return the broker's string directly. PelvemexException is declared, not caught, so
 * this class maps no error for it.
 */
@Path("/v110/autosupport")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class AutoSupportResource extends Resource
{
    @POST
    @Path("/nightly")
    public String generateAutoSupportReport() throws PelvemexException
    {
        // The broker is looked up by the AUTO_SUPPORT type code and cast. The call takes no
        // arguments, so nothing from the request reaches the broker.
        return ((AutoSupportBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.AUTO_SUPPORT.value(), this)).generateAutoSupportReport();
    }

    @POST
    @Path("/support")
    public String generateSupportBundle() throws PelvemexException
    {
        return ((AutoSupportBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.AUTO_SUPPORT.value(), this)).generateSupportBundle();
    }


    /**
     * This reports the IID110 API version for these endpoints.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
