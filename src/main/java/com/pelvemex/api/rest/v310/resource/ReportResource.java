/*
 * Streams CSV reports for a report entity named in the path, through two GET endpoints: one for
 * trend statistics and one for list reports. Each endpoint parses the query parameters into a
 * ReportFilterSpec, sets the UTF-8 encoding and an optional attachment header, and returns a
 * StreamingOutput. The broker is looked up and asked to write the CSV only when that output is
 * written. A parse failure becomes a 400 before any body exists, while broker failures are mapped
 * to 400 or 404 from inside the stream.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.ReportBroker;
import com.pelvemex.api.rest.v310.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;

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
 * Both endpoints override these class-level media types with text/csv.
 */
@Path("/v310/reportExport")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
@Undocumented
public class ReportResource extends Resource {

    /**
     * Used to set the character encoding and the Content-Disposition header ahead of the streamed
     * body.
     */
    @Context
    private HttpServletResponse servletResponse;

    /**
     * Resolves the broker through the factory for this resource's version (IID310 from getVersion)
     * and the REPORT entity type code. A null broker is logged and turned into the exception from
     * notImplementedYet. It is called inside each stream's write, so a lookup failure surfaces
     * during output rather than in the resource method.
     */
    protected ReportBroker getBroker() {
        BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
        ReportBroker broker = (ReportBroker)
                brokerFactory.getBroker(ManagedEntity.EntityTypeCode.REPORT.value(), this);
        if (broker == null) {
            restApiLogger.error("ReportBroker is null.");
            throw notImplementedYet();
        }
        return broker;
    }

    /**
     * Helper that sets the Content-Disposition header with the attachment file name.
     *
     * @param attachmentFileName - the name of the file for the attachment
     */
    void addAttachmentHeader(final String attachmentFileName) {
        // A null, empty or whitespace-only name adds no header, so the client gets no suggested
        // file name.
        if (!StringUtils.isBlank(attachmentFileName)) {
            // strip characters that would break out of the quoted header value
            String safeFileName = attachmentFileName.replaceAll("[\\r\\n\"]", "");
            servletResponse.addHeader("Content-Disposition",
                    "attachment;filename=\"" + safeFileName + "\"");
        }
    }

    @GET
    @TgcOnly
    @Produces("text/csv")
    @Path("/{reportEntity}/statsDownloadable")
    @Undocumented
    public Response generateStatsReport(@PathParam("reportEntity") final String reportEntity) {
        // Set before the response is built, so that the declared charset matches the UTF-8 bytes
        // the stream's writer produces.
        servletResponse.setCharacterEncoding("UTF-8");
        final ReportFilterSpec filter = new ReportFilterSpec();
        try {
            // A parse failure maps to 400 with FAILED_TO_FIND_DEFAULT_ENITY before any body is
            // streamed.
            filter.parseParams(uriInfo);
        } catch (PelvemexException e) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY);
        }

        // set the response header for the attachment, if any is provided.
        addAttachmentHeader(filter.getAttachment());

        // The anonymous output captures reportEntity and filter, which is why they are final. It
        // runs only when the framework writes the response body, after this method has returned.
        final StreamingOutput stream = new StreamingOutput() {
            public void write(OutputStream output) throws IOException, WebApplicationException {
                // Write the output explicitly in UTF-8.
                final Writer writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                try {
                    // Both the broker lookup and report generation happen here. PelvemexException
                    // and IllegalArgumentException map to 400, and UnsupportedApiException maps to
                    // 404 naming this class.
                    getBroker().getTrendDataReport(reportEntity, filter, writer);
                } catch (PelvemexException e) {
                    throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
                } catch (UnsupportedApiException e) {
                    throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(),
                            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ReportResource.class.getSimpleName());
                } catch (IllegalArgumentException e) {
                    throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
                }
            }
        };
        return Response.ok(stream).build();
    }

    @GET
    @TgcOnly
    @Produces("text/csv")
    @Path("/{reportEntity}")
    @Undocumented
    public Response generateListReport(@PathParam("reportEntity") final String reportEntity) {
        servletResponse.setCharacterEncoding("UTF-8");
        final ReportFilterSpec filter = new ReportFilterSpec();
        try {
            filter.parseParams(uriInfo);
        } catch (PelvemexException e) {
            // Unlike the stats endpoint, a parse failure here is 400 INVALID_FILTER, and the raw
            // query parameters are attached to the error.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.INVALID_FILTER,
                    uriInfo.getQueryParameters());
        }

        // set the response header for the attachment, if any is provided.
        addAttachmentHeader(filter.getAttachment());

        final StreamingOutput stream = new StreamingOutput() {
            public void write(OutputStream output) throws IOException, WebApplicationException {
                // Write the output explicitly in UTF-8.
                final Writer writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                try {
                    // The exception mapping matches the stats stream, but the call delegates to
                    // getListReport.
                    getBroker().getListReport(reportEntity, filter, writer);
                } catch (PelvemexException e) {
                    throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
                } catch (UnsupportedApiException e) {
                    throw createWebAppException(Response.Status.NOT_FOUND.getStatusCode(),
                            ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ReportResource.class.getSimpleName());
                } catch (IllegalArgumentException e) {
                    throw new WebApplicationException(e, Response.Status.BAD_REQUEST.getStatusCode());
                }
            }
        };
        return Response.ok(stream).build();
    }

    /**
     * getBroker passes this version to the broker factory, so changing it changes which report
     * broker is found.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
