package com.pelvemex.tps;

import com.pelvemex.tps.workers.QueueServicer;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.File;
import java.security.Security;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Singleton that owns the TPS timers: daily report, alert check, uploader and sweeper. All are
 * daemon timers, so they do not keep the JVM alive.
 */
public class TPS {
	private static final Logger logger = Logger.getLogger("tps");

	private Timer tpsTimer = null;
	private final long tpsIntervalMs = 24 * 60 * 60 * 1000;

	private Timer alertCheckTimer = null;
	private final long alertCheckIntervalMs = 10 * 60 * 1000;

	private Timer sweeperTimer = null;

	private Timer uploaderTimer = null;
	private final long uploaderIntervalMs = 120 * 60 * 1000;

	private boolean tpsScheduled = false;

	/**
	 * The instance, and with it the sweeper schedule, is created on the first getInstance call;
	 * class initialization makes this thread-safe.
	 */
	private static class SingletonHolder {
		private static TPS ourInstance = new TPS();
	}

	public static TPS getInstance() {
		return SingletonHolder.ourInstance;
	}

	private TPS() {
		// The sweeper is scheduled here, independent of start(), so it runs even when start() is
		// never called.
		prepare();
	}

	private void prepare() {
		createDirectories();
		createSweeperTask();
	}

	/**
	 * Schedules the sweeper, replacing any earlier sweeper timer.
	 */
	private void createSweeperTask() {
		// Cancel the old timer.
		if (sweeperTimer != null) {
			// A cancelled Timer cannot be reused, hence the new one below.
			sweeperTimer.cancel();
			sweeperTimer = null;
		}

		// Create a new timer and sweeper.
		sweeperTimer = new Timer("tps-sweeper", true);
		// Example: with the setting 15 at 10:20, the first run is 11:15:00.000. The interval
		// setting is in milliseconds; the log shows minutes.
		Date nextRun = getTimeForMinutesAfterTheHour(Constants.getAsInt("pelvemex.tps.sweeper.timeout.nextrun"));
		sweeperTimer.schedule(new TPSSweeperTask(), nextRun, Constants.getAsInt("pelvemex.tps.sweeper.interval"));
		Log.log(Log.Message.TPS_SWEEPER_SCHEDULED, (Constants.getAsInt("pelvemex.tps.sweeper.interval") / 60000),
				nextRun.toString());
	}

	public synchronized void start() {
		// If we have already been started, just return.
		if (tpsScheduled) {
			return;
		}
		if (sweeperTimer == null) {
			createSweeperTask();
		}
		// Safeguard. Don't schedule report generation if directories are bad.
		boolean shouldSchedule = createDirectories();
		if (!shouldSchedule) {
			Log.log(Log.Message.TPS_REPORTS_NOT_SCHEDULED);
			return;
		}

		// Create a timer to schedule a TPS every 24 hours during idle time.
		tpsTimer = new Timer("tps-creator", true);
		// Next 02:00 local time: today if it is before 02:00, otherwise tomorrow.
		Date nextRun = getHourOfDay(2);
		tpsTimer.schedule(new TPSDailyReportTask(), nextRun, tpsIntervalMs);
		Log.log(Log.Message.TPS_REPORTS_SCHEDULED, nextRun.toString());

		// Create a separate timer to meet the minimum TPS interval if customer takes
		// no actions.
		alertCheckTimer = new Timer("tps-alert", true);
		// Next multiple of 5 minutes, e.g. 10:07 gives 10:10 and 10:55 gives 11:00.
		nextRun = getNextMinuteInterval(5);
		alertCheckTimer.schedule(new TPSAlertReportTask(), nextRun, alertCheckIntervalMs);
		Log.log(Log.Message.TPS_ALERTS_SCHEDULED, nextRun.toString());

		// Create a timer to upload the TPS every two hours, starting at a random
		// minute from 10 minutes after the hour.
		uploaderTimer = new Timer("tps-timer", true);
		int randomWindow = Constants.getAsInt("pelvemex.tps.upload.time.random.window.in.minutes", 40);
		// With the default window of 40, the first minute falls between 10 and 49 after the hour.
		nextRun = getTimeForMinutesAfterTheHour(10 + (int) (randomWindow * Math.random()));
		uploaderTimer.schedule(new TPSUploaderTask(), nextRun, uploaderIntervalMs);
		Log.log(Log.Message.TPS_UPLOADER_SCHEDULED, uploaderIntervalMs / 60000, nextRun.toString());

		// Make sure our DNS cache is at most TTL seconds out of date.
		Security.setProperty("networkaddress.cache.ttl", "10");

		tpsScheduled = true;
	}

	// At startup, cleanup dirs.
	public synchronized void cleanupInterruptedFiles() {
		logger.debug("Cleaning up phonehome directories.");
		ReportInventory inv = new ReportInventory();
		inv.cleanupInterruptedFiles();
	}

	/**
	 * Cancel all timers running in this class
	 */
	public synchronized void destroy() {
		// Also taken when start() returned early. The sweeper timer, scheduled at construction, is
		// then cancelled here.
		if (!tpsScheduled) {
			if (sweeperTimer != null) {
				sweeperTimer.cancel();
				sweeperTimer = null;
			}
			logger.debug("destroy(): tps already destroyed");
			return;
		}

		// Cancel timers.
		tpsTimer.cancel();
		alertCheckTimer.cancel();
		sweeperTimer.cancel();
		sweeperTimer = null;
		uploaderTimer.cancel();
		logger.debug("destroy(): cancelled all four timers successfully");

		// Shutdown workers.
		QueueServicer.getSweeper().shutdown(false);
		QueueServicer.getUploader().shutdown(false);
		tpsScheduled = false;
		logger.debug("destroy(): completed successfully");
	}

	/**
	 * Makes sure the staging, archive and complete directories exist, creating missing parents.
	 * All three are tried even after a failure so each is logged. Returns false if any could not
	 * be created.
	 */
	private boolean createDirectories() {
		boolean shouldSchedule = true;
		File tpsStagingDir = new File(Constants.get("tps.staging.dir"));
		if (!tpsStagingDir.exists() && !tpsStagingDir.mkdirs()) {
			shouldSchedule = false;
			Log.log(Log.Message.TPS_STAGING_DIR_ERROR, tpsStagingDir.getAbsolutePath());
		} else {
			Log.log(Log.Message.TPS_STAGING_DIR_READY, tpsStagingDir.getAbsolutePath());
		}

		File tpsArchiveDir = new File(Constants.get("tps.archive.dir"));
		if (!tpsArchiveDir.exists() && !tpsArchiveDir.mkdirs()) {
			shouldSchedule = false;
			Log.log(Log.Message.TPS_ARCHIVE_DIR_ERROR, tpsArchiveDir.getAbsolutePath());
		} else {
			Log.log(Log.Message.TPS_ARCHIVE_DIR_READY, tpsArchiveDir.getAbsolutePath());
		}

		File tpsCompleteDir = new File(Constants.get("tps.complete.dir"));
		if (!tpsCompleteDir.exists() && !tpsCompleteDir.mkdirs()) {
			shouldSchedule = false;
			Log.log(Log.Message.TPS_COMPLETE_DIR_ERROR, tpsCompleteDir.getAbsolutePath());
		} else {
			Log.log(Log.Message.TPS_COMPLETE_DIR_READY, tpsCompleteDir.getAbsolutePath());
		}
		return shouldSchedule;
	}

	/**
	 * If the current minute already equals or passes the target, the next hour is used. Example:
	 * 10 at 10:10:30 gives 11:10:00.
	 */
	private Date getTimeForMinutesAfterTheHour(int minutes) {
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.MINUTE) < minutes) {
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		} else {
			cal.add(Calendar.HOUR_OF_DAY, 1);
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Always moves forward to the next multiple, wrapping into the next hour. Example: 5 at 10:58
	 * gives 11:00.
	 */
	private Date getNextMinuteInterval(int minutes) {
		Calendar cal = Calendar.getInstance();
		int m = cal.get(Calendar.MINUTE);
		m = ((m - (m % minutes)) + minutes);
		if (m >= 60) {
			cal.add(Calendar.HOUR_OF_DAY, 1);
			cal.set(Calendar.MINUTE, m % 60);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		} else {
			cal.set(Calendar.MINUTE, m);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * At or after the target hour, tomorrow is used, e.g. 2 at 02:30 gives 02:00 the next day.
	 */
	private Date getHourOfDay(int hourOfDay) {
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.HOUR_OF_DAY) < hourOfDay) {
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		} else {
			cal.add(Calendar.DAY_OF_YEAR, 1);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return new Date(cal.getTimeInMillis());
	}
}
