/*
 * Records a deleted snapshot in snapshot_deleted in the performance database. The insert is
 * skipped when a row with the same sample_ts and snapshot_id already exists, so repeating the same
 * record adds no row.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.DeletedSnapshotRecord;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Persist a deleted snapshot to the database
 */
public class SetDeletedSnapshot extends DatabaseTransaction<Object> {

	
	DeletedSnapshotRecord record;
	
	public SetDeletedSnapshot(DeletedSnapshotRecord record) {
		this.record = record;
	}

	@Override
	public DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}
	
	private boolean hasRow() throws SQLException {
		StringBuilder query = new StringBuilder();
		// The duplicate key is the pair of timestamp and snapshot id. The same snapshot with a
		// different timestamp is inserted as a new row.
		query.append("SELECT sample_ts from snapshot_deleted WHERE sample_ts = ? AND snapshot_id = ?");
		PreparedStatement statement = prepareStatement(query.toString());
		// The record's millisecond timestamp becomes a SQL Timestamp, and the insert below
		// converts it the same way so that the two match.
		statement.setTimestamp(1, new Timestamp(record.getTimestampInMs()));
		statement.setLong(2, record.getSnapshotId());
		ResultSet rs = statement.executeQuery();
		return rs.next();
	}

	@Override
	protected Object executeImpl() throws SQLException, PersistenceException {
		
		if (!hasRow()) {
			PreparedStatement statement = prepareStatement(
					"INSERT INTO snapshot_deleted (sample_ts, snapshot_id) VALUES (?, ?)");
			statement.setTimestamp(1, new Timestamp(record.getTimestampInMs()));
			statement.setLong(2, record.getSnapshotId());
			statement.executeUpdate();
		}
	
		return null;
	}

}
