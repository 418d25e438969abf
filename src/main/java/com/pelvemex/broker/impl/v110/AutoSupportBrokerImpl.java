/*
 * Exposes two on-demand support actions, a TPS report and a support bundle. Each is handed to
 * ReportCreator with ReportReason.INTERACTIVE, and the string the creator returns is passed back
 * unchanged. The request is logged under the fixed name "admin" rather than the caller's
 * credentials.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.AutoSupportBroker;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Both generate methods log the request and wrap any failure in a PelvemexException. That exception
 * carries the logged failure text and the cause. Entity lookup and search always throw a web
 * exception with status 500.
 */
public class AutoSupportBrokerImpl extends BaseManagedEntityBroker<ManagedEntity> implements AutoSupportBroker {

	/**
	 * Generate a TPS report
	 */
	@Override
	public String generateAutoSupportReport() throws PelvemexException {
		try {
			// The request log sits inside the try, so if logging itself throws, that error is also
			// wrapped in a PelvemexException.
			Log.log(Log.Message.TPS_INTERACTIVE_REPORT_CREATION_REQUESTED, "admin");
			return ReportCreator.createTPSReport(ReportReason.INTERACTIVE);
		} catch (Exception e) {
			// Log.log returns the formatted failure text, which is reused as the exception message
			// so the log and the API error read the same.
			String message = Log.log(Log.Message.TPS_INTERACTIVE_REPORT_CREATION_FAILED, e);
			throw new PelvemexException(message, e);
		}
	}

	/**
	 * Generate a support bundle
	 */
	@Override
	public String generateSupportBundle() throws PelvemexException {
		// Unlike the report method, this request log runs outside the try, so an exception from it
		// propagates unwrapped.
		Log.log(Log.Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_REQUESTED, "admin");
		try {
			return ReportCreator.createSupportBundle(ReportReason.INTERACTIVE);
		} catch (Exception e) {
			String message = Log.log(Log.Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_FAILED, e);
			throw new PelvemexException(message, e);
		}
	}

	@Override
	public ManagedEntity getManagedEntity(Uuid meUuid) throws PelvemexException {
		// Both lookup entry points reject the call with the REQ_NOT_SUPPORTED_BY_API_SERVER code.
		throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
			ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<ManagedEntity> searchManagedEntities(MultivaluedMap queryParameters) {
		throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
			ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
	}
}
