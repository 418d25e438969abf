package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexString;

/**
 * Admin-only support operations. Each one returns either a location string or a PelvemexString
 * report info.
 */
public interface AutoSupportBroker {

	/**
	 * Admin only: Generate AutoSupport report.
	 * 
	 * @return URL for the report
	 * 
	 * @throws PelvemexException
	 */
	String generateAutoSupportReport() throws PelvemexException;

	/**
	 * Create a support bundle and store persistently to disk.
	 * 
	 * @return URL from which the bundle can be downloaded.
	 */
	String generateSupportBundle() throws PelvemexException;

	/**
	 * Get ReportInfo
	 * 
	 * @return Report Info
	 */
	PelvemexString getReportInfo() throws PelvemexException;

}
