/*
 * Deletes rows from the performance stats tables and related tables by comparing a timestamp
 * column against cutoffs, and every cutoff is computed once at construction from the given or
 * current time. Each public purge method sets its own flag, chooses the performance or
 * configuration database and calls execute(), which ends up in executeImpl. executeImpl checks
 * every flag in turn. A flag set by an earlier call on the same instance stays set, so that work
 * runs again on later calls. A failure on one table is logged and skipped, so the remaining tables
 * are still purged.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

import org.apache.log4j.Logger;

/*
 * Purge expired and future-dated rows from the performance stats and related tables.
 */
public class PurgePerfStats extends DatabaseTransaction<Object> {
	private static final Logger logger = Logger.getLogger("transactions");
	/**
	 * These statics are overwritten by every init call, so they hold whatever values the most
	 * recently built instance read; both default to 7 days.
	 */
	private static int PERF_STATS_RETENTION_TIME_IN_DAYS = 7;
	private static int DELETED_OBJECTS_RETENTION_TIME_IN_DAYS = 7;

	private Date currentTime;

	private boolean purgeFuture = false;
	private boolean purgePast = false;

	private Date daysAgoPerfRetention;
	private Date daysAgoDeletedObjectsRetention;
	private Date hoursAgo25;
	private Date minutesAgo15;

	private boolean purgePinningState = false;
	private Date pinningPurgeBefore;
	private Date pinningPurgeAfter;

	private boolean purgeVMChangeRate = false;

	private boolean purgeDeletedObjects = false;

	public PurgePerfStats() {
		init(new Date());
	}

	public PurgePerfStats(Date currentTime) {
		init(currentTime);
	}

	/**
	 * Derives all cutoffs from one reference time, so a single run uses consistent boundaries. For
	 * example, with a 7-day retention and a reference time of noon, the perf cutoff is noon seven
	 * calendar days earlier.
	 */
	private void init(Date currentTime) {
		PERF_STATS_RETENTION_TIME_IN_DAYS = Constants.getAsInt("pelvemex.performance.stats.retention.time.in.days", 7);
		DELETED_OBJECTS_RETENTION_TIME_IN_DAYS = Constants.getAsInt(
				"pelvemex.deleted.objects.retention.time.in.days", 7);

		this.currentTime = currentTime;
		// get date and time representing the retention period ago
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		cal.add(Calendar.DATE, -PERF_STATS_RETENTION_TIME_IN_DAYS);
		daysAgoPerfRetention = cal.getTime();

		cal.setTime(currentTime);
		cal.add(Calendar.DATE, -DELETED_OBJECTS_RETENTION_TIME_IN_DAYS);
		daysAgoDeletedObjectsRetention = cal.getTime();

		cal.setTime(currentTime);
		// The 25-hour cutoff applies to the raw and current tables and to vm_change_rate, so each
		// keeps just over one day of rows.
		cal.add(Calendar.HOUR, -25);
		hoursAgo25 = cal.getTime();
		cal.setTime(currentTime);
		cal.add(Calendar.MINUTE, -15);
		minutesAgo15 = cal.getTime();
	}

	public void purgeFutureStats() throws PersistenceException {
		purgeFuture = true;
		setDatabase(DatabaseOperation.DatabaseId.PerformanceDatabase);
		execute();
	}

	public void purgePastStats() throws PersistenceException {
		purgePast = true;
		setDatabase(DatabaseOperation.DatabaseId.PerformanceDatabase);
		execute();
	}

	/**
	 * Removes pinning rows stamped before 'before' and rows stamped after 'after'. Both dates must
	 * be non-null because doDelete calls getTime() on them and catches only SQLException.
	 */
	public void purgePinningState(Date before, Date after) throws PersistenceException {
		purgePinningState = true;
		pinningPurgeBefore = before;
		pinningPurgeAfter = after;
		setDatabase(DatabaseOperation.DatabaseId.ConfigurationDatabase);
		execute();
	}

	public void purgeVMChangeRateState() throws PersistenceException {
		purgeVMChangeRate = true;
		setDatabase(DatabaseOperation.DatabaseId.PerformanceDatabase);
		execute();
	}

	public void purgeDeletedObjects() throws PersistenceException {
		purgeDeletedObjects = true;
		setDatabase(DatabaseOperation.DatabaseId.ConfigurationDatabase);
		execute();
	}

	/**
	 * The first %s is the table name and the second is the comparison operator; only the timestamp
	 * is bound through '?'. Table names come only from the fixed arrays in executeImpl.
	 */
	private static String deleteTemplate = "DELETE FROM %s WHERE sample_ts %s ?";

	private static String vmChangeRateTemplate = "DELETE FROM %s WHERE snapshot_creation_time %s ?";

	private int doDelete(boolean isPast, Date date, String[] tableNames) throws SQLException {
		return doDelete(isPast, date, tableNames, deleteTemplate);
	}

	/**
	 * Builds one DELETE per table and binds the cutoff as a SQL Timestamp, then sums the affected
	 * row counts. With isPast true and the table vm_perf_stats, the statement reads "DELETE FROM
	 * vm_perf_stats WHERE sample_ts  <  ?". A table whose statement throws SQLException adds
	 * nothing to the total, and the loop goes on to the next table.
	 */
	private int doDelete(boolean isPast, Date date, String[] tableNames, String sqlDeleteTemplate) {
		int deleted = 0;
		String compareDate = isPast ? " < " : " > ";
		for (String tableName : tableNames) {
			StringBuilder statement = new StringBuilder();
			Formatter formatter = new Formatter(statement);
			formatter.format(sqlDeleteTemplate, tableName, compareDate);
			PreparedStatement ps;
			try {
				ps = prepareStatement(statement.toString());
				ps.setTimestamp(1, new Timestamp(date.getTime()));
				int count = ps.executeUpdate();
				if (count > 0)
					logger.debug("PurgePerfStats.doDelete: deleted " + new Long(count).toString() + " rows from "
							+ tableName);
				deleted += count;
			} catch (SQLException e) {
				Log.log(Log.Message.STATS_PURGING_PERF_STATS_ROWS_FAILED, tableName, e.getMessage());
			} finally {
				formatter.close();
			}
		}
		return deleted;
	}

	@Override
	protected Object executeImpl() throws SQLException, PersistenceException {
		// The tables are grouped by retention: the configured days for aggregated stats, 25 hours
		// for raw and current stats, and 15 minutes for realtime raw stats.
		String daysAgo7TableNames[] = { "system_perf_stats", "svg_perf_stats", "vm_perf_stats", "vd_perf_stats",
				"repl_perf_stats", "host_perf_stats" };
		String hoursAgo25TableNames[] = { "system_perf_stats_raw", "vm_perf_stats_raw", "repl_perf_stats_raw",
				"system_perf_stats_current", "svg_perf_stats_current", "vm_perf_stats_current",
				"vd_perf_stats_current" };
		String minutesAgo15TableNames[] = { "vm_perf_stats_raw_realtime", "repl_perf_stats_raw_realtime" };
		String pinningStateTableNames[] = { "vm_pinned", "vd_pinned" };
		String vmChangeRateNames[] = { "vm_change_rate" };
		String deletedVmTablename[] = { DeletedVmRecord.TABLE_NAME };
		String deletedSnapshotTablename[] = { "snapshot_deleted" };
		
		String allTableNames[] = { "system_perf_stats_raw", "system_perf_stats", "svg_perf_stats", "vm_perf_stats",
				"vm_perf_stats_raw", "repl_perf_stats_raw", "repl_perf_stats", "vm_perf_stats_raw_realtime",
				"repl_perf_stats_raw_realtime", "vd_perf_stats", "system_perf_stats_current", "svg_perf_stats_current",
				"vm_perf_stats_current", "vd_perf_stats_current" };
		boolean thePast = true;
		if (purgePast) {
			int deletedPast = 0;
			// Sequential scans are switched off only for the retention-day deletes, then switched
			// back on before the shorter-window groups run.
			enableSequentialScan(false);
			deletedPast += doDelete(thePast, daysAgoPerfRetention, daysAgo7TableNames);
			enableSequentialScan(true);
			deletedPast += doDelete(thePast, hoursAgo25, hoursAgo25TableNames);
			deletedPast += doDelete(thePast, minutesAgo15, minutesAgo15TableNames);
			if (deletedPast > 0)
				logger.debug("PurgePerfStats.executeImpl: purged " + new Long(deletedPast).toString()
						+ " historic rows from the db");
		}

		if (purgeFuture) {
			// Rows stamped later than the reference time are deleted. A nonzero count is reported
			// through Log.log together with that reference time.
			int deletedFuture = doDelete(!thePast, currentTime, allTableNames);
			if (deletedFuture > 0)
				Log.log(Log.Message.STATS_PURGING_FUTURE_PERF_STATS_ROWS_FAILED, new Long(deletedFuture).toString(),
						currentTime.toString());
		}

		if (purgePinningState) {
			int deleted = 0;
			deleted += doDelete(thePast, pinningPurgeBefore, pinningStateTableNames);
			// Two passes over the same pinning tables: rows older than 'before' go first, then
			// rows newer than 'after'.
			deleted += doDelete(!thePast, pinningPurgeAfter, pinningStateTableNames);
			if (deleted > 0)
				logger.debug("PurgePerfStats.executeImpl: deleted " + new Long(deleted).toString()
						+ " entries from pinning state");
		}

		if (purgeVMChangeRate) {
			int deleted = 0;
			// vm_change_rate is filtered on snapshot_creation_time instead of sample_ts, so it
			// uses the second template.
			deleted += doDelete(thePast, hoursAgo25, vmChangeRateNames, vmChangeRateTemplate);
			if (deleted > 0)
				logger.debug("PurgePerfStatsToCap.executeImpl: purged " + new Long(deleted).toString()
						+ " historic vm change rate rows from the db");
		}

		if (purgeDeletedObjects) {
			int deleted = 0;
			// Both deleted-object tables share one cutoff taken from the deleted-objects retention
			// setting.
			deleted += doDelete(thePast, daysAgoDeletedObjectsRetention, deletedVmTablename, deleteTemplate);
			deleted += doDelete(thePast, daysAgoDeletedObjectsRetention, deletedSnapshotTablename, deleteTemplate);
			if (deleted > 0)
				logger.debug("PurgePerfStats.executeImpl: purged " + new Long(deleted).toString()
						+ " rows from the deleted objects tables.");
		}

		return null;
	}

	/**
	 * Issues a planner setting on the current connection. A failure is logged at debug level and
	 * ignored, so the purge goes on either way.
	 */
	private void enableSequentialScan(boolean enable) {
		String statement = "set enable_seqscan to " + (enable ? "on" : "off");
		try {
			PreparedStatement ps = prepareStatement(statement);
			ps.execute();
		} catch (SQLException e) {
			logger.debug("enable_seqscan", e);
		}
	}

}
