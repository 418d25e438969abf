/*
 * Reads snapshot rows from the performance database whose db_last_update_ts lies in a window,
 * oldest first and capped at a row limit. The constructor fixes the window and limit, executeImpl
 * writes those values directly into the SQL text, and processResultSet maps each row with
 * setDataPoint.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.SnapshotAttributesDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetSnapshotAttributesDataPointForSync extends DatabaseOperation<List<SnapshotAttributesDataPoint>> {
	/**
	 * -1 means not given. beginTime must be set, and an unset endTime becomes the current time in
	 * milliseconds when the query runs.
	 */
	private long beginTime = -1;
	private long endTime = -1;
	private int limit = 5000;
	/**
	 * true makes the lower bound inclusive (>=), false makes it exclusive (>).
	 */
	boolean isPastEqual = false;

	public GetSnapshotAttributesDataPointForSync(long beginTime, long endTime, int limit, boolean isPastEqual) {
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.limit = limit;
		this.isPastEqual = isPastEqual;
	}

	@Override
	public DatabaseId whichDatabase() {
		return DatabaseId.PerformanceDatabase;
	}

	@Override
	protected List<SnapshotAttributesDataPoint> executeImpl() throws SQLException {
		StringBuilder statement = new StringBuilder();
		DatabaseTransaction.appendSelect(statement, "*",
				"snapshots");

		if (beginTime == -1) {
			logger.error("GetSnapshotAttributesDataPointForSync: beginTime is not given.");
			throw new IllegalArgumentException("GetSnapshotAttributesDataPointForSync: beginTime is not given.");
		}
		if (endTime == -1) {
			// Stored back into the field, so running this object again keeps the first run's end
			// time.
			endTime = new Date().getTime();
		}
		// Both checks above guarantee this holds. For begin 1000, end 2000 and isPastEqual false
		// the clause is " WHERE db_last_update_ts > 1000 AND db_last_update_ts <= 2000".
		if (beginTime != -1 && endTime != -1) {
			statement.append(" WHERE " + "db_last_update_ts");
			if (isPastEqual) {
				statement.append(" >= ");
			} else {
				statement.append(" > ");
			}
			statement.append(beginTime);
			statement.append(" AND ");
			statement.append("db_last_update_ts");
			statement.append(" <= ");
			statement.append(endTime);
		}
		// Ascending order means the limit keeps the earliest updated rows of the window.
		DatabaseTransaction.appendOrderBy(statement, Ordering.ASCENDING, "db_last_update_ts");
		DatabaseTransaction.appendLimit(statement, limit);

		String query = statement.toString();
		logger.debug("GetSnapshotAttributesDataPointForSync - " + query);

		PreparedStatement st = prepareStatement(query);
		ResultSet rs = st.executeQuery();

		return processResultSet(rs);
	}

	List<SnapshotAttributesDataPoint> processResultSet(ResultSet rs) throws SQLException {
		List<SnapshotAttributesDataPoint> result = new ArrayList<>();
		// A null result set gives an empty list rather than an exception.
		if (rs == null) {
			return result;
		}

		while (rs.next()) {
			SnapshotAttributesDataPoint record = toSnapshotAttributesDataPoint(rs);
			result.add(record);
		}

		return result;
	}

	SnapshotAttributesDataPoint toSnapshotAttributesDataPoint(ResultSet rs) throws SQLException {
		SnapshotAttributesDataPoint record = new SnapshotAttributesDataPoint();
		record.setDataPoint(rs);
		return record;
	}
}
