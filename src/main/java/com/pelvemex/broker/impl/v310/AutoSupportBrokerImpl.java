/*
 * Starts support reports and support bundles for the current API session user and reads the report
 * progress file. Each call logs its request, and any failure is logged and rethrown as
 * PelvemexException carrying the logged message.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.broker.AutoSupportBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexString;
import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Starts support reports and bundles and reads report progress. Every failure is logged and
 * rethrown as PelvemexException.
 */
public class AutoSupportBrokerImpl implements AutoSupportBroker{
	protected static Logger logger = Logger.getLogger("restapi");

	@Override
	public String generateAutoSupportReport() throws PelvemexException {
		// The request log sits inside the try, so a failure in logging is also reported as a
		// report creation failure.
		try {
			Log.log(Log.Message.TPS_INTERACTIVE_REPORT_CREATION_REQUESTED,
					ApiSessionContext.getApiSessionContext().getApiSessionUser());
			return ReportCreator.createTPSReport(ReportReason.INTERACTIVE);
		} catch (Exception e) {
			String message = Log.log(Log.Message.TPS_INTERACTIVE_REPORT_CREATION_FAILED,
					e);
			throw new PelvemexException(message, e);
		}
	}

	@Override
	public String generateSupportBundle() throws PelvemexException {
		// Unlike report creation, the request is logged before the try, so a failure here is not
		// wrapped.
		Log.log(Log.Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_REQUESTED,
				ApiSessionContext.getApiSessionContext().getApiSessionUser());
		try {
			return ReportCreator.createSupportBundle(ReportReason.INTERACTIVE);
		} catch (Exception e) {
			String message = Log.log(
					Log.Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_FAILED,
					e);
			throw new PelvemexException(message, e);
		}
	}

	@Override
	public PelvemexString getReportInfo() throws PelvemexException {
		PelvemexString reportInfo = new PelvemexString();
		try {
			// The progress file is read whole on each call. A missing or unreadable file raises
			// PelvemexException.
			reportInfo.setString(FileUtils.readFileToString(new File(ReportCreator.GENERATE_REPORT_PROGESS_FILE)));
			return reportInfo;
		} catch (Exception e) {
			// The full backtrace goes to the restapi logger while the caller only gets the
			// message.
			logger.error("Read report creation progess failed:" + Log.backtrace(e));
			throw new PelvemexException(Log.log(Log.Message.READ_REPORT_CREATION_PROGRESS_FAILED, e.getMessage()));
		}
	}
}
