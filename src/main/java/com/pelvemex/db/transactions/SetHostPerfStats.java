/*
 * Writes one normalized host data point into host_perf_stats in the performance database.
 * hostStats stores the point and the table name, then calls execute(). executeImpl builds an
 * INSERT from the point's columns and lets the point bind its own values. If no row is inserted, a
 * PersistenceException is thrown.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedHostDataPoint;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/*
 * Write a row to the host_perf_stats table.
 */
public class SetHostPerfStats extends DatabaseTransaction {
	public static final Logger logger = Logger.getLogger("transactions");

	private BatchInsertableDataPoint normalizedDataPoint;
	private String tableName = null;

	/**
	 * The data point starts out null, so hostStats must be used instead of calling execute
	 * directly, or executeImpl fails on the first columns() call.
	 */
	public SetHostPerfStats() {
		normalizedDataPoint = null;
	}

	@Override
	protected DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}

	public void hostStats(PerfStatsNormalizedHostDataPoint dataPoint) throws PersistenceException {
		normalizedDataPoint = dataPoint;
		tableName = "host_perf_stats";
		execute();
	}

	@Override
	protected Object executeImpl() throws SQLException, PersistenceException {
		StringBuilder statement = new StringBuilder();
		appendInsert(statement, joinColumns(normalizedDataPoint.columns()),
				generatePSPlaceholders(normalizedDataPoint.columns()), tableName);

		String insert = statement.toString();
		logger.debug("Inserting record into host perf stats table with SQL = " + insert);
		PreparedStatement ps = prepareStatement(insert);
		// The placeholders follow the columns() order, so the point must bind in that order; it
		// also receives the open connection.
		normalizedDataPoint.populatePreparedStatement(ps, conn);
		// An INSERT that affects zero rows is treated as a failure, and the error message carries
		// both the SQL and the data point.
		if (ps.executeUpdate() == 0) {
			throw new PersistenceException("INSERT failed: " + insert + normalizedDataPoint.toString());
		}
		return null;
	}

}
