/*
 * Serves report exports under /v110/reportExport: a stats report for vm or datastore at
 * /{reportEntity}/statsDownloadable and a list report for vm at /{reportEntity}. Both handlers
 * follow the same steps: get the report broker, parse query parameters into a ReportFilterSpec,
 * have the broker validate the filter, add an optional attachment header, then choose a broker
 * method by the path segment that returns the report as a String. A parse failure gives 400, a
 * rejected validation 403, a broker error 400 and an unrecognised entity 404.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.ReportBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/v110/reportExport")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ReportResource
 extends Resource
{
    /**
     * Injected into the resource and used only to add the Content-Disposition header.
     */
    @Context
    private HttpServletResponse servletResponse;

    /**
     * Adds nothing for a null, empty or whitespace-only name; otherwise the name is written in
     * quotes, so report.csv becomes attachment;filename="report.csv".
     */
    void addAttachmentHeader(String attachmentFileName) {
        if (!StringUtils.isBlank(attachmentFileName)) {
            // Quotes and line breaks would let the file name break out of the header value
            String safeFileName = attachmentFileName.replaceAll("[\"\\r\\n]", "");
            servletResponse.addHeader("Content-Disposition", "attachment;filename=\"" + safeFileName + "\"");
        }
    }

    @GET
    @Path("/{reportEntity}/statsDownloadable")
    public String generateStatsReport(@PathParam("reportEntity") String reportEntity) {
        ReportBroker broker = (ReportBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.REPORT.value(), this);
        ReportFilterSpec filter = new ReportFilterSpec();
        try {
            // A parse failure is reported as 400 before the broker sees the request.
            filter.parseParams(uriInfo);
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY);
        }
        if (!broker.validateRequest(filter)) {
            throw createWebAppException(Response.Status.FORBIDDEN.getStatusCode(),
                    ErrorCodes.FAILED_TO_AUTHENTICATE, ReportResource.class.getSimpleName());
        }
        // The header is added only after validation passes, so a request rejected with 403 never
        // carries an attachment header.
        addAttachmentHeader(filter.getAttachment());
        try {
            // Matching is exact and case-sensitive: "vm" passes the Pelvemex UUID from the filter
            // along with the filter, "datastore" passes only the filter, and any other value falls
            // through to the 404 below.
            if (reportEntity.equals("vm")) {
                return broker.getVmTrendDataReport(filter.getPelvemexUuid(), filter);
            } else if (reportEntity.equals("datastore")) {
                return broker.getDatastoreTrendDataReport(filter);
            }
        } catch (PelvemexException e) {
            // Broker failures here become 400 with the PelvemexException as cause, not the
            // error-code form used for the other failures.
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
        }
        throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(),
                ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ReportResource.class.getSimpleName());
    }

    @GET
    @Path("/{reportEntity}")
    public String generateListReport(@PathParam("reportEntity") String reportEntity) {
        ReportBroker broker = (ReportBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.REPORT.value(), this);
        ReportFilterSpec filter = new ReportFilterSpec();
        try {
            filter.parseParams(uriInfo);
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);
        }
        if (!broker.validateRequest(filter)) {
            throw createWebAppException(Response.Status.FORBIDDEN.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);
        }
        addAttachmentHeader(filter.getAttachment());
        try {
            // Only "vm" is supported for list reports, so a request to
            // /v110/reportExport/datastore ends in the 404 below.
            if (reportEntity.equals("vm")) {
                return broker.getVmListReport(filter);
            }
        } catch (PelvemexException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
        }
        throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(),
                ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ReportResource.class.getSimpleName());
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
