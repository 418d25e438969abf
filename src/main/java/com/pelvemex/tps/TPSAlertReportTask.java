package com.pelvemex.tps;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetAlertNotification;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

/**
 * Sometimes the customer takes actions but their system fails to report daily.
 * This code forces a report after a certain amount of elapsed time elapses if
 * service or alert events occur.
 */
class TPSAlertReportTask extends TpsTimerTask {

	/**
	 * True only if the latest alert notification is strictly after reportTime. A null result or a
	 * query failure counts as no alert.
	 */
	private boolean checkForAlertAfter(Date reportTime) {
		try {
			Date d = new GetAlertNotification(reportTime).execute();
			if (d == null) {
				return false;
			} else {
				return d.after(reportTime);
			}
		} catch (PersistenceException e) {
			Log.log(Log.Message.TPS_ALERT_QUERY_FAILED, e.getMessage());
			return false;
		}
	}

	/**
	 * Newest modification time of non-nightly report files directly in path. Epoch 0 if the path
	 * cannot be listed or holds no such file.
	 */
	private Date maxModTimeIn(File path) {
		File[] files = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File path) {
				return !path.isDirectory();
			}
		});
		if (files == null) {
			return new Date(0);
		}

		long maxModTime = 0L;
		for (File f : files) {
			// Nightly reports cannot move the alert clock.
			// The only important case is customer-requested reports,
			// and we can use 'not nightly' as our test.
			if (ReportReason.NIGHTLY != ReportReason.guessReasonFromFilename(f.getName())) {
				long modTime = f.lastModified();
				if (maxModTime < modTime) {
					maxModTime = modTime;
				}
			}
		}
		return new Date(maxModTime);
	}

	private Date mostRecentReport() {
		File holdingDir = new File(Constants.get("tps.complete.dir"));
		Date holdingTime = maxModTimeIn(holdingDir);

		File archiveDir = new File(Constants.get("tps.archive.dir"));
		Date archiveTime = maxModTimeIn(archiveDir);

		if (holdingTime.after(archiveTime)) {
			return holdingTime;
		}
		return archiveTime;
	}

	@Override
	public void run() {
		logger.debug("TPS alert task wakeup " + new Date());

		// Has a report been done "recently" as defined here? If so, just rest.
		Date d = mostRecentReport();

		int millisecondsInHour = 1000 * 60 * 60;
		// A report newer than tps.minimum.interval hours blocks a new one. Example: with 24 at
		// noon, any non-nightly report since noon yesterday suppresses this run.
		long okToGenerateReport = System.currentTimeMillis() - Constants.getAsLong("tps.minimum.interval") * millisecondsInHour;
		if (d.getTime() > okToGenerateReport) {
			logger.debug("TPS alert task: Too soon after last TPS report");
			return; // doze
		}

		// Have any alerts after the last TPS occurred? If not, just rest.
		if (!checkForAlertAfter(d)) {
			logger.debug("TPS alert task: No alerts found");
			return; // doze
		}

		if (!isAutomaticReportGenerationAllowed()) {
			logger.debug("Alert report suppressed because OOB not complete.");
			return; // doze
		}

		// Generating a report now is both legal and has a reason.
		try {
			// Failure is only logged. The next wake-up, every ten minutes per TPS, repeats all
			// checks.
			ReportCreator.createTPSReport(ReportReason.ALERT);
			logger.debug("TPS alert task done (success) " + new Date());
		} catch (ReportCreationException e) {
			logger.debug("TPS alert task done (failure) " + new Date() + " " + e.getMessage());
		}
	}
}
