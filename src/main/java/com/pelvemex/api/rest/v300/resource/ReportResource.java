/*
 * Exports reports on the v300 reportExport paths: trend data for a VM or a datastore, list reports
 * for VMs or VMstores, and a CSV alert list streamed to the client. Every handler follows the same
 * sequence: fetch the ReportBroker for REPORT, parse the query string into a ReportFilterSpec, ask
 * the broker to validate the filter, add a Content-Disposition header if the filter names an
 * attachment, then produce the report. Parse failures give 400, rejected filters 403, broker
 * failures 400, and an unmatched report entity 404.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v300.broker.ReportBroker;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;

/**
 * REST supported operations related to report.
 */
@Path("/v300/reportExport")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ReportResource extends Resource {

    /**
     * Injected by JAX-RS and used only to add the attachment header.
     */
    @Context
    private HttpServletResponse servletResponse;

    void addAttachmentHeader(final String attachmentFileName) {
        // A null, empty or whitespace-only name leaves the response without a Content-Disposition
        // header; a name such as report.csv yields attachment;filename="report.csv".
        if (!StringUtils.isBlank(attachmentFileName)) {
            servletResponse.addHeader("Content-Disposition", "attachment;filename=\"" + attachmentFileName + "\"");
        }
    }

    /**
     * Generates stats report.
     *
     * @return The stats report.
     */
    @GET
    @TgcOnly
    @Path("/{reportEntity}/statsDownloadable")
    public String generateStatsReport(@PathParam("reportEntity") final String reportEntity) {
        final ReportBroker broker = (ReportBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.REPORT.value(), this);

        final ReportFilterSpec filter = new ReportFilterSpec();
        try {
            filter.parseParams(uriInfo);
        }
        catch (final PelvemexException e) {
            // A parse failure here is reported as 400 with FAILED_TO_FIND_DEFAULT_ENITY, while the
            // other two handlers use FAILED_TO_AUTHENTICATE.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY);
        }
        // Validation runs on the parsed filter, and a false result stops the request with 403
        // before any header is added.
        if (!broker.validateRequest(filter)) {
            throw createWebAppException(Response.Status.FORBIDDEN.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE,
                    ReportResource.class.getSimpleName());
        }
        addAttachmentHeader(filter.getAttachment());
        try {
            // For example, reportEntity vm calls the VM trend report with the filter's UUID,
            // datastore calls the datastore report, and any other value such as vmstore leaves the
            // try and reaches the 404 below.
            if (reportEntity.equals("vm")) {
                return broker.getVmTrendDataReport(filter.getPelvemexUuid(), filter);
            }
            else if (reportEntity.equals("datastore")) {
                return broker.getDatastoreTrendDataReport(filter);
            }
        }
        catch (final PelvemexException e) {
            // Broker failures are wrapped directly in a WebApplicationException with status 400,
            // without an ErrorCodes value.
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
        }

        throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                ReportResource.class.getSimpleName());
    }

    /**
     * Generates a list report.
     *
     * @return The list report.
     */
    @GET
    @TgcOnly
    @Path("/{reportEntity}")
    public String generateListReport(@PathParam("reportEntity") final String reportEntity) {
        // A GET for /alerts is routed to generateAlertListReport rather than here, because JAX-RS
        // ranks the literal path above the {reportEntity} template.
        final ReportBroker broker = (ReportBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.REPORT.value(), this);

        final ReportFilterSpec filter = new ReportFilterSpec();
        try {
            filter.parseParams(uriInfo);
        }
        catch (final PelvemexException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);
        }
        if (!broker.validateRequest(filter)) {
            throw createWebAppException(Response.Status.FORBIDDEN.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);
        }
        addAttachmentHeader(filter.getAttachment());
        try {
            // Here vm and vmstore are accepted; datastore, which the stats path accepts, ends at
            // the 404 below.
            if (reportEntity.equals("vm")) {
                return broker.getVmListReport(filter);
            }
            else if (reportEntity.equals("vmstore")) {
                return broker.getVmstoreListReport(filter);
            }
        }
        catch (final PelvemexException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
        }

        throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                ReportResource.class.getSimpleName());
    }

    /**
     * get a report on alerts list.
     *
     * @return The Response
     */
    @GET
    @TgcOnly
    @Produces("text/csv")
    @Path("/alerts")
    public Response generateAlertListReport() {
        final ReportBroker broker = (ReportBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.REPORT.value(), this);

        final ReportFilterSpec filter = new ReportFilterSpec();
        try {
            filter.parseParams(uriInfo);
        }
        catch (final PelvemexException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);
        }
        if (!broker.validateRequest(filter)) {
            throw createWebAppException(Response.Status.FORBIDDEN.getStatusCode(), ErrorCodes.FAILED_TO_AUTHENTICATE);
        }

        addAttachmentHeader(filter.getAttachment());

        // The broker writes the CSV when JAX-RS writes the response body, after this method has
        // returned, so its failures surface during that write rather than as an exception from
        // this method.
        final StreamingOutput stream = new StreamingOutput() {

            @Override
            public void write(final OutputStream output) throws IOException, WebApplicationException {
                // The writer encodes characters with the platform default charset.
                final Writer writer = new BufferedWriter(new OutputStreamWriter(output));
                try {
                    broker.getAlertsListReport(filter, writer);
                }
                catch (final PelvemexException e) {
                    throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
                } catch (final UnsupportedApiException e) {
                    // An UnsupportedApiException from the broker is mapped to the same 400 as a
                    // PelvemexException.
                    throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
                }
            }
        };
        return Response.ok(stream).build();
    }

    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }
}
