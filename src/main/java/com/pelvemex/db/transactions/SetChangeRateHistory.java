/*
 * Inserts a change rate history row into vm_change_rate unless a row with the same vm_uuid and
 * snapshot_id already exists. The check and the insert run inside one transaction. The history
 * object is returned whether or not a row was written. A SQLException is wrapped in a
 * PersistenceException that carries the last statement built.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Insert a change rate history record.
 */
@Deprecated
public class SetChangeRateHistory extends DatabaseTransaction<ChangeRateHistory> {
	ChangeRateHistory history;
	/**
	 * Holds the most recently built SQL text, so the error message can show which of the two
	 * statements failed.
	 */
	String sqlStmt;

	public SetChangeRateHistory(ChangeRateHistory history) {
		this.history = history;
	}

	@Override
	protected DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}

	/**
	 * Selects the history's columns, but only whether the cursor yields a first row matters.
	 */
	public boolean hasRow() throws SQLException {
		StringBuilder statement = new StringBuilder();
		appendSelect(statement, joinColumns(history.columns()), "vm_change_rate");
		statement.append(" WHERE vm_uuid = ? AND snapshot_id = ?");
		sqlStmt = statement.toString();
		PreparedStatement ps = prepareStatement(sqlStmt);
		// Pre-increment binds vm_uuid to parameter 1 and snapshot_id to parameter 2.
		int pos = 0;
		ps.setString(++pos, history.vmUuid);
		ps.setLong(++pos, history.snapshotId);
		ResultSet rs = ps.executeQuery();
		return rs.next();
	}

	public void insert() throws SQLException {
		StringBuilder statement = new StringBuilder();
		appendInsert(statement, joinColumns(history.columns()), generatePSPlaceholders(history.columns()),
				"vm_change_rate");
		sqlStmt = statement.toString();
		PreparedStatement ps = prepareStatement(sqlStmt);
		// The placeholders are generated from the same columns() list, so the history must bind
		// values in that column order.
		history.populateInsertPreparedStatement(ps);
		ps.executeUpdate();
	}

	@Override
	protected ChangeRateHistory executeImpl() throws PersistenceException {
		try {
			if (!hasRow()) {
				insert();
			}
			return history;
		} catch (SQLException e) {
			throw new PersistenceException("SetChangeRateHistory failed: Statement: " + sqlStmt + " History: "
					+ history.toString() + " Exception: " + e.toString());
		}
	}
}
