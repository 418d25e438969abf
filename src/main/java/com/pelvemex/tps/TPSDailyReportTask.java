/*
 * Timer task that requests a NIGHTLY TPS report when automatic generation is allowed; TPS.start
 * schedules it every 24 hours from the next 2 a.m., and a ReportCreationException is only logged.
 */
package com.pelvemex.tps;

import java.util.Date;

/**
 * TPS Report generator.
 *
 */
class TPSDailyReportTask extends TpsTimerTask {

	@Override
	public void run() {
		logger.debug("TPS daily task wakeup " + new Date());
		try {
			if (isAutomaticReportGenerationAllowed()) {
				ReportCreator.createTPSReport(ReportReason.NIGHTLY);
				logger.debug("TPS daily task done (success) " + new Date());
			} else {
				logger.debug("Autosupport suppressed because OOB not complete.");
			}
		} catch (ReportCreationException e) {
			logger.debug("TPS daily task done (failure) " + new Date() + " " + e.getMessage());
		}
	}

}
