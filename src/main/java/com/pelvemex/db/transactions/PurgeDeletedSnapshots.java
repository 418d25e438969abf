/*
 * Deletes snapshots rows flagged is_deleted whose db_last_update_ts is older than now minus a
 * retention period, in the performance database. The retention is read from configuration in days,
 * with a default of 7, and converted to milliseconds when the object is created. The setter can
 * replace it before execution. SQL failures are logged rather than thrown, and the result is
 * always null.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Formatter;

import org.apache.log4j.Logger;

/**
 * Purge snapshot records that are marked deleted and older than the retention time.
 */
public class PurgeDeletedSnapshots extends DatabaseTransaction<Object> {
	private static final Logger logger = Logger.getLogger("transactions");

	// retention time in milliseconds, configured in days
	private long DELETED_SNAPSHOT_RETENTION_TIME = Constants.getAsLong(
			"database.deleted.snapshots.retention.time.in.days", 7) * 24 * 3600 * 1000;

	/**
	 * The %s placeholder takes the cutoff as a literal number written into the SQL text, rather
	 * than as a bound parameter.
	 */
	private static final String deleteTemplate = "DELETE FROM snapshots "
			+ "WHERE is_deleted = true  AND db_last_update_ts < %s ";

	@Override
	protected DatabaseId whichDatabase() {
		return DatabaseId.PerformanceDatabase;
	}

	@Override
	protected Object executeImpl() throws SQLException {
		Formatter formatter = null;
		try {
			// With the default 7 days, the retention is 7*24*3600*1000 = 604,800,000 ms, and the
			// cutoff is the current time minus that.
			long retentionTimeLine = System.currentTimeMillis()
					- DELETED_SNAPSHOT_RETENTION_TIME;
			StringBuilder statement = new StringBuilder();
			formatter = new Formatter(statement);
			formatter.format(deleteTemplate, retentionTimeLine);
			String delete = statement.toString();
			logger.debug("PurgeDeletedSnapshots query - " + delete);
			PreparedStatement ps = prepareStatement(delete);
			int count = ps.executeUpdate();
			if (count > 0) {
				logger.debug("PurgeDeletedSnapshots: deleted "
						+ count + " rows from snapshots table.");
			}
		} catch (SQLException e) {
			// Failures in prepare or execute are logged and swallowed, so callers see a normal
			// null return.
			Log.log(Log.Message.STATS_PURGING_DELETED_SNAPSHOTS_FAILED,
					Log.backtrace(e));
		} finally {
			if (formatter != null)
				formatter.close();
		}
		return null;
	}

	/**
	 * Takes milliseconds, not days, and replaces the configured retention for later executions.
	 */
	public void setDeletedSnasphotRetentionTime(long retention) {
		DELETED_SNAPSHOT_RETENTION_TIME = retention;
	}
}
