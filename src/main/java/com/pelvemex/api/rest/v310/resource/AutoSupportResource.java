package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.AutoSupportBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexString;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceUpgradeInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * REST resource to generate AutoSupport report on demand.
 */
@Path("/v310/autosupport")
@Produces({"application/json;qs=1, application/xml;qs=0.5"})
@Consumes({"application/json;qs=1, application/xml;qs=0.5"})
public class AutoSupportResource extends Resource {

    /**
     * Generates the AutoSupport report.
     *
     * @return AutoSupport report.
     */
    @POST
    @Path("/nightly")
    @Errors(codes = {ErrorCodes.AUTOSUPPORT_GENERATION_FAILED})
    public String generateAutoSupportReport()
        throws PelvemexException
    {
        // The broker lookup sits inside the try, and the report text is passed through
        // Util.returnValidJsonString before being returned.
        try {
            AutoSupportBroker b = (AutoSupportBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.AUTO_SUPPORT.value(), this);
            return Util.returnValidJsonString(b.generateAutoSupportReport());
        } catch (PelvemexException e) {
            // When the PelvemexException wraps a cause, the error response is built from that cause
            // rather than from the wrapper. Without a cause the exception itself is used.
            if (e.getCause() != null) {
                throw createWebAppExceptionFromErrorCode(e.getCause(), ErrorCodes.AUTOSUPPORT_GENERATION_FAILED);
            } else {
                throw createWebAppExceptionFromErrorCode(e, ErrorCodes.AUTOSUPPORT_GENERATION_FAILED);
            }
        }
    }

    /**
     * Gets the information about the available AutoSupport/support bundle reports.
     *
     * @return AutoSupport/support bundle report information.
     */
    @GET
    @Path("/reportInfo")
    @Errors(codes = { ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY })
    public PelvemexString getReportInfo() {
        // ResourceNotFoundException is caught ahead of PelvemexException so that it maps to
        // RESOURCE_NOT_FOUND with its resource and ID. Any other failure becomes a 500
        // FAILED_TO_FIND_DEFAULT_ENITY naming ApplianceUpgradeInfo.
        try {
            AutoSupportBroker broker = (AutoSupportBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.AUTO_SUPPORT.value(), this);
            return broker.getReportInfo();
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,
                    e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceUpgradeInfo.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Generates the support bundle.
     *
     * @return support bundle.
     */
    @POST
    @Path("/support")
    @Errors(codes = {ErrorCodes.AUTOSUPPORT_GENERATION_FAILED})
    public String generateSupportBundle() throws PelvemexException {
      // Same error rule as the nightly report: a wrapped cause, when present, drives the error
      // response.
      try {
        AutoSupportBroker b = (AutoSupportBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.AUTO_SUPPORT.value(), this);
        return Util.returnValidJsonString(b.generateSupportBundle());
      } catch (PelvemexException e) {
          if (e.getCause() != null) {
              throw createWebAppExceptionFromErrorCode(e.getCause(), ErrorCodes.AUTOSUPPORT_GENERATION_FAILED);
          } else {
              throw createWebAppExceptionFromErrorCode(e, ErrorCodes.AUTOSUPPORT_GENERATION_FAILED);
          }
      }
    }

    @Override
    public RestApi.Version getVersion()
    {
        return RestApi.Version.IID310;
    }
}
