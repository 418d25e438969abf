/*
 * Exposes license delete, add and list from the inherited LicenseResource as JSON endpoints. Each
 * handler turns a WebApplicationException into an error Response. Add validates the request
 * container before it calls the base method once for each license.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.domain.License;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v300.resource.LicenseResource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

@Path("/v300/flex/license")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class FlexLicenseResource extends LicenseResource {

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }

    @POST
    @Path("/{key}/action=delete")
    public Response deleteLicenseByPost(@PathParam("key") String licenseId) {
        try {
            deleteLicense(licenseId);
        } catch (WebApplicationException wae) {
            return new Response(wae);
        }

        return new Response();
    }

    @POST
    @Path("/action=add")
    public Response addLicenseByPost(Request<License> licenseContainer) {
        Response tbr = new Response();
        // validate returns a reason string when the container is unfit and null when it is fit; a
        // reason yields a 400 Response with an error bean, and no license is added.
        String badRequestReason = Request.validate(licenseContainer);
        if (badRequestReason != null) {
            PelvemexError eb = PelvemexError.getError(ErrorCodes.INVALID_ADD_LICNESE_REQUEST, badRequestReason);
            tbr = new Response(Status.BAD_REQUEST);
            tbr.setError(eb);
            return tbr;
        }
        try {
            List<License> addResults = new ArrayList<>();
            // Licenses are added one at a time in container order. If one fails, the results
            // gathered so far are dropped and only the error is returned, although the licenses
            // before it were already passed to addLicense.
            for (License license : licenseContainer.getObjectsWithNewValues()) {
                addResults.add(addLicense(license));
            }
            tbr.setEntityCollectionRaw(addResults);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/action=fetch")
    public Response getWrappedLicenses(@Context UriInfo uriInfo) {
        Response tbr = new Response();
        try {
            // UriInfo is passed through, so any filtering by query parameters happens in the
            // inherited getLicenses.
            List<License> licenseList = getLicenses(uriInfo);
            tbr.setEntityCollectionRaw(licenseList);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
