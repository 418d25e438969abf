/*
 * Exposes license deletion, addition and listing as versioned JSON endpoints that wrap inherited
 * LicenseResource methods in Response objects. Failures thrown as WebApplicationException become
 * error Responses. Adding validates the request first and then adds each license in turn.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.domain.License;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.resource.LicenseResource;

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
import javax.ws.rs.core.UriInfo;

@Path("/v110/flex/license")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexLicenseResource extends LicenseResource {

    /**
     * Ties this license resource to API version IID110.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

    @POST
    @Path("/{key}/action=delete")
    public Response deleteLicenseByPost(@PathParam("key") String licenseId) {
        try {
            // Returns early from the catch, so the empty success Response is built only when
            // deleteLicense completes.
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

        // Request.validate returns a reason string for a malformed container and null for a valid
        // one; a non-null reason short-circuits before any license is added.
        String badRequestReason = Request.validate(licenseContainer);
        if (badRequestReason != null) {
            PelvemexError eb = PelvemexError.getError(ErrorCodes.INVALID_ADD_LICNESE_REQUEST, badRequestReason);
            // The status-only Response replaces the default one so the BAD_REQUEST status and the
            // error bean travel together.
            tbr = new Response(javax.ws.rs.core.Response.Status.BAD_REQUEST);
            tbr.setError(eb);
            return tbr;
        }

        try {
            List<License> addResults = new ArrayList<>();
            // Licenses are added in container order; if one throws, the whole Response becomes an
            // error and results of earlier adds are dropped from it, though those adds are not
            // undone here.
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
            List<License> licenseList = getLicenses(uriInfo);
            tbr.setEntityCollectionRaw(licenseList);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

}
