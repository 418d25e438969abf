/*
 * Exposes license management under /v110/license: DELETE by key, POST to add and GET to list. Each
 * handler looks up the license broker from responseProvider by the LICENSE entity type code and
 * hands the work to it. A PelvemexException from the broker becomes a web application exception
 * with status 500, an error code specific to the operation and the broker's message. getVersion
 * ties the resource to API version IID110.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.LicenseBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.License;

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

@Path("/v110/license")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class LicenseResource
 extends Resource
{

    @DELETE
    @Path("/{key}")
    public void deleteLicense(@PathParam("key") String licenseId) {
        // The broker is looked up on every request, passing this resource, and the cast relies on
        // the LICENSE code resolving to a LicenseBroker.
        LicenseBroker broker = (LicenseBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
        try {
            // The method returns void, so a successful delete ends with an empty response body,
            // which JAX-RS sends as 204.
            broker.deleteLicense(licenseId);
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_DELETE_FAILED, e.getMessage());
        }
    }

    @POST
    public License addLicense(License license) {
        LicenseBroker broker = (LicenseBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
        License result = null;
        try {
            result = broker.saveLicense(license);
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_ADD_FAILED, e.getMessage());
        }
        // A broker that returns null without throwing is still treated as a failure: the response
        // is 500 with LICENSE_ADD_FAILED and names the key of the submitted license.
        if (result == null) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_ADD_FAILED,
                    "Failed to add license '" + license.getKey() + "'");
        }
        return result;
    }

    @GET
    public List<License> getLicenses(@Context UriInfo uriInfo) {
        LicenseBroker broker = (LicenseBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
        List<License> result = new ArrayList<>();
        try {
            result = broker.getLicenseList();
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.LICENSE_SEARCH_FAILED, e.getMessage());
        }
        // The client receives the broker's list as it is; a broker failure never reaches this line
        // because it has already been turned into a 500.
        return result;
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
