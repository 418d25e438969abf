/*
 * Serves license management over REST: listing all licenses and evaluation licenses, adding one
 * license or a bulk payload, deleting by key, activating an evaluation license for a feature, a
 * summary, and a downloadable license-list URL. Every endpoint fetches a LicenseBroker from
 * responseProvider by the LICENSE entity code, delegates one call, and converts broker exceptions
 * into web application exceptions carrying an endpoint-specific error code. No state is kept
 * between requests. The summary, bulk add and downloadable URL endpoints are marked TgcOnly.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.LicenseBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.PelvemexRuntimeException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.LicenseDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.LicenseSummary;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/v310/license")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class LicenseResource extends Resource {

	/**
	 * Deletes the license whose key comes from the path. A PelvemexRuntimeException from the
	 * broker is reported as RESOURCE_NOT_FOUND, naming the License type and the key. Any
	 * PelvemexException becomes 500 LICENSE_DELETE_FAILED with the exception's message.
	 */
	@DELETE
	@Path("/{key}")
	@Errors(codes = {
			ErrorCodes.LICENSE_DELETE_FAILED,
			ErrorCodes.RESOURCE_NOT_FOUND
	})
	public void deleteLicense(@PathParam("key") String licenseId) {
		LicenseBroker broker = (LicenseBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
        try {
			broker.deleteLicense(licenseId);
		} catch (PelvemexRuntimeException tre) {
			throw createWebAppExceptionFromErrorCode(null,
					ErrorCodes.RESOURCE_NOT_FOUND,
					License.class.getSimpleName(), licenseId);
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), ErrorCodes.LICENSE_DELETE_FAILED,
					e.getMessage());
		}
	}

	/**
	 * Saves the posted license and returns what the broker gives back. A null from saveLicense
	 * counts as a failure and is reported as 500 LICENSE_ADD_FAILED, quoting the license key. The
	 * same code is used when the broker throws.
	 */
	@POST
	@Errors(codes = { ErrorCodes.LICENSE_ADD_FAILED })
	public License addLicense(License license) {
		LicenseBroker broker = (LicenseBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
		License result = null;
		try {
			result = broker.saveLicense(license);
			if (result == null) {
				throw createWebAppException(
						Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
						ErrorCodes.LICENSE_ADD_FAILED,
						"Failed to add license '" + license.getKey() + "'");
			}
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), ErrorCodes.LICENSE_ADD_FAILED,
					e.getMessage());
		}
		return result;
	}
	
	/**
	 * Activates an evaluation license for the feature named in the path. Input the broker rejects
	 * with ValidationException becomes 400 EVAL_LICENSE_ACTIVATION_INVALID_INPUT. Other
	 * PelvemexException failures, and a null result, become 500 EVAL_LICENSE_ACTIVATION_FAILED.
	 */
	@POST
	@Path("/eval/{feature}")
	@Errors(codes = {
			ErrorCodes.EVAL_LICENSE_ACTIVATION_FAILED,
			ErrorCodes.EVAL_LICENSE_ACTIVATION_INVALID_INPUT
	})
	@AuditLog(logMessage = Log.Message.LICENSE_EVAL_ACTIVATION)
	public License activateEvalLicense(@Context HttpServletRequest request, 
			@PathParam("feature") String feature) {
		LicenseBroker broker = (LicenseBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
		License result = null;
		try {
			result = broker.activateEvalLicense(feature);
			if (result == null) {
				throw createWebAppException(
						Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
						ErrorCodes.EVAL_LICENSE_ACTIVATION_FAILED,
						"Failed to activate evaluation license for '" + feature + "'");
			}
		} catch (ValidationException e) {
			throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
					ErrorCodes.EVAL_LICENSE_ACTIVATION_INVALID_INPUT,
					Util.getMessage(e));
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), ErrorCodes.EVAL_LICENSE_ACTIVATION_FAILED,
					Util.getMessage(e));
		}
		return result;
	}

	/**
	 * Takes the request body as a raw string and leaves parsing of the licenses to saveLicenses.
	 * The broker's list is returned as it comes.
	 */
	@TgcOnly
	@POST
	@Path("/bulk")
	@Errors(codes = { ErrorCodes.LICENSE_ADD_FAILED })
	public List<License> addLicenses(String licenses) {
		LicenseBroker broker = (LicenseBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
		List<License> result = new ArrayList<License>();
		try {
			result = broker.saveLicenses(licenses);
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), ErrorCodes.LICENSES_ADD_FAILED,
					e.getMessage());
		}
		return result;
	}

	/**
	 * Lists all licenses. A broker failure becomes 500 LICENSE_SEARCH_FAILED with the exception's
	 * own message.
	 */
	@GET
	@Errors(codes = { ErrorCodes.LICENSE_SEARCH_FAILED })
	public List<License> getLicenses() {
		LicenseBroker broker = (LicenseBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
		List<License> result = new ArrayList<License>();
		try {
			result = broker.getLicenseList();
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), ErrorCodes.LICENSE_SEARCH_FAILED,
					e.getMessage());
		}
		return result;
	}
	
	/**
	 * Lists evaluation licenses only. A broker failure becomes 500
	 * EVALUATION_LICENSE_LOOKUP_FAILED with the text from Util.getMessage.
	 */
	@GET
	@Path("/eval")
	@Errors(codes = { ErrorCodes.EVALUATION_LICENSE_LOOKUP_FAILED })
	public List<License> getEvalLicenses() {
		LicenseBroker broker = (LicenseBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);
		List<License> result = new ArrayList<License>();
		try {
			result = broker.getEvalLicenseList();
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), 
					ErrorCodes.EVALUATION_LICENSE_LOOKUP_FAILED,
					Util.getMessage(e));
		}
		return result;
	}
	
	/**
	 * Returns the broker's license summary. A failure reuses LICENSE_SEARCH_FAILED, so the error
	 * code alone does not tell it apart from a failed listing.
	 */
	@TgcOnly
	@GET
	@Path("/summary")
	@Errors(codes = { ErrorCodes.LICENSE_SEARCH_FAILED })
	public LicenseSummary getLicenseSummary() {
		LicenseBroker broker = (LicenseBroker) responseProvider.getBroker(
				ManagedEntity.EntityTypeCode.LICENSE.value(), this);
		LicenseSummary summary = null;
		try {
			summary = broker.getLicenseSummary();
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.LICENSE_SEARCH_FAILED, e.getMessage());
		}
		return summary;
	}
	
	/**
	 * Produces text/plain, overriding the class-level media types, and returns the URL string the
	 * broker builds from the filter. On failure, the full exception is logged with its stack
	 * trace. The exception is then passed whole to
	 * createWebAppExceptionFromThrowableWithContentTypeJson with
	 * CREATE_REPORT_TGC_LICENSES_DOWNLOADABLE_URL_FAILED.
	 */
	@TgcOnly
	@POST
	@Produces("text/plain")
	@Path("/licenseListDownloadable")
	public String createLicenseListDownloadableUrl(LicenseDownloadableReportFilter filter) {
		LicenseBroker broker = (LicenseBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.LICENSE.value(), this);

		try {
			return broker.createLicenseListDownloadableUrl(filter);
		} catch (PelvemexException e) {
			restApiLogger.error("Error creating the license list downloadable url", e);
			throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.CREATE_REPORT_TGC_LICENSES_DOWNLOADABLE_URL_FAILED);
		}
	}

	@Override
	public RestApi.Version getVersion() {
		return RestApi.Version.IID310;
	}
}
