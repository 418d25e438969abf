/*
 * Wraps the inherited license operations in flex endpoints that answer with a Response. Additions
 * and deletions use POST and listings use GET. A WebApplicationException from the inherited call
 * becomes the response's error. Adding validates the whole request first and answers BAD_REQUEST
 * with an error code before any license is added.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.resource.LicenseResource;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/v310/flex/license")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FlexLicenseResource extends LicenseResource {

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
        // A null reason means the request passed validation; any other value becomes the detail of
        // the error sent back.
        String badRequestReason = Request.validate(licenseContainer);
        if(badRequestReason != null) {
            PelvemexError eb = PelvemexError.getError(ErrorCodes.INVALID_ADD_LICNESE_REQUEST, badRequestReason);
            // A fresh Response replaces the default one so the reply carries the BAD_REQUEST
            // status along with the error.
            tbr = new Response(javax.ws.rs.core.Response.Status.BAD_REQUEST);
            tbr.setError(eb);
            return tbr;
        }
        try {
            List<License> addResults = new ArrayList<License>();
            // Licenses are added one by one in request order. If one add throws, the loop stops,
            // the licenses added before it are not undone here, and the reply holds only the
            // error.
            for (License license : licenseContainer.getObjectsWithNewValues())
                addResults.add(addLicense(license) );
            tbr.setEntityCollectionRaw(addResults);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Activates evaluation license features
     */
    @POST
    @Path("/eval/feature/action=modify")
    public Response activatesEvalLicense(@Context HttpServletRequest request, @PathParam("feature") String feature) {
        Response tbr = null;
        try {
            // The value returned by activateEvalLicense is wrapped directly as the response
            // entity.
            tbr = new Response(activateEvalLicense(request, feature));
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/action=fetch")
    public Response getWrappedLicenses() {
        Response tbr = new Response();
        try {
            // On success the full license list becomes the response's entity collection.
            List<License> licenseList = getLicenses();
            tbr.setEntityCollectionRaw(licenseList);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/eval/action=fetch")
    public Response getWrappedEvalLicenses() {
        Response tbr = new Response();
        try {
            // Same as the full listing, but it reads from getEvalLicenses.
            List<License> licenseList = getEvalLicenses();
            tbr.setEntityCollectionRaw(licenseList);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }
}
