/*
 * Serves the v300 license endpoints for listing, adding and deleting licenses. Each handler gets a
 * LicenseBroker through getBroker, which resolves the broker factory for this resource's version
 * and throws a not-implemented error when no broker comes back for LICENSE. A broker
 * PelvemexException becomes an HTTP 500 error carrying a license-specific error code and the
 * exception message, and a successful add is recorded in the user-action log.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.License;
import com.pelvemex.api.rest.v300.broker.LicenseBroker;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST implementation for resources related to the licensing.
 */
@Path("/v300/license")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class LicenseResource extends Resource {

    @Override
    public RestApi.Version getVersion()
    {
        return RestApi.Version.IID300;
    }

    /**
     * Resolves the broker through the factory for getVersion, so the lookup is tied to IID300. A
     * null result is logged and thrown as a not-implemented exception, so no handler receives null
     * from here.
     */
    protected LicenseBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        LicenseBroker broker = (LicenseBroker)brokerFactory.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value() , this);
        if ( broker == null ) {
            restApiLogger.error("LicenseBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    /**
     * Remove a license.
     *
     * @param licenseId
     *            The licenseId
     */
    @DELETE
    @Path("/{key}")
    public void deleteLicense(@PathParam("key") String licenseId) {
        try {
            // licenseId is the {key} path segment, passed on unchanged.
            getBroker().deleteLicense(licenseId);
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_DELETE_FAILED,
                   e.getMessage());
        }
    }

    /**
     * Add a license.
     *
     * @param license
     *            The license object
     * @return The license object
     */
    @POST
    public License addLicense(License license) {
        License result = null;
        try {
            result =  getBroker().saveLicense(license);
            // A null result from saveLicense counts as failure and becomes a 500
            // LICENSE_ADD_FAILED that names the license key.
            if ( result == null ) {
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_ADD_FAILED,
                    "Failed to add license '" + license.getKey() + "'");
            }
            // The add is logged only after a non-null result, with the session user and the
            // license key as message arguments.
            Log.log(Log.Message.USER_ACTION_ADD_LICENSE, new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser(),license.getKey()});
            return result;
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_ADD_FAILED,
                   e.getMessage());
        }
    }

    /**
     * Get list of all the licenses.
     *
     * @return List of licenses.
     */
    @GET
    public List<License> getLicenses(@Context UriInfo uriInfo) {
        List<License> result = new ArrayList<License>();
        try {
            // On failure the method throws a 500 LICENSE_SEARCH_FAILED carrying the broker's
            // message instead of returning a list.
            result = getBroker().getLicenseList();
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_SEARCH_FAILED,
                   e.getMessage());
        }
        return result;
    }

}
