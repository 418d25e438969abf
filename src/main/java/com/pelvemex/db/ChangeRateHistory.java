/*
 * Represents one vm_change_rate row for the performance database and supports the batch-insert
 * contract. columns() gives the column order, and insertValues and populateInsertPreparedStatement
 * write values in that order. setDataPoint reads a row back by column name. hasRowQuery and
 * populateHasRowStatement look up a row by VM uuid and snapshot id. Times are held as epoch
 * milliseconds and become SQL timestamps only at the database boundary.
 */
package com.pelvemex.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.joda.time.DateTime;

/**
 * A row from the vm_change_rate table, holding the change rate estimate
 * of a vm snapshot.
 */
public class ChangeRateHistory implements BatchInsertableDataPoint, Serializable {
	public String vmUuid;
	public long snapshotId;
	public long snapshotSize;
	public long snapshotPhysicalSize;
	/**
	 * These are epoch milliseconds; they are converted with new Timestamp on insert and read back
	 * with getTime.
	 */
	public long snapshotCreationTime;
	public long snapshotParentTime;
	public long changeRateEstimate;

	@Override
	public DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}

	/**
	 * Integer division truncates. A creation time of 95,500 ms and a parent time of 30,000 ms give
	 * 65 seconds, and a parent time later than the creation time gives a negative result.
	 */
	public long changeIntervalSeconds() {
		return (this.snapshotCreationTime - this.snapshotParentTime) / 1000;
	}

	public long changeSizePhysicalBytes() {
		return this.snapshotPhysicalSize;
	}

	protected final static String[] COLUMNS = { "vm_uuid", "snapshot_id", "snapshot_size",
			"snapshot_physical_size", "snapshot_creation_time", "snapshot_parent_time", "change_rate_estimate" };

	@Override
	public String[] columns() {
		return COLUMNS;
	}

	/**
	 * pos is incremented before each bind, so values land at indexes 1 through 7 in COLUMNS order.
	 */
	public void populateInsertPreparedStatement(PreparedStatement ps) throws SQLException {
		int pos = 0;
		pos++;
		ps.setString(pos, this.vmUuid);
		pos++;
		ps.setLong(pos, this.snapshotId);
		pos++;
		ps.setLong(pos, this.snapshotSize);
		pos++;
		ps.setLong(pos, this.snapshotPhysicalSize);
		pos++;
		ps.setTimestamp(pos, new Timestamp(this.snapshotCreationTime));
		pos++;
		ps.setTimestamp(pos, new Timestamp(snapshotParentTime));
		pos++;
		ps.setLong(pos, this.changeRateEstimate);
	}

	/**
	 * Holds the last text built by insertValues; each call replaces it with a new builder.
	 */
	protected StringBuilder builder = null;

	@Override
	public StringBuilder insertValues() {
		// Joda's DateTime.toString gives ISO-8601 text in the default time zone, and that text is
		// written as a quoted literal.
		DateTime snapshotCreationTimeTs = new DateTime(snapshotCreationTime);
		DateTime snapshotParentTimeTs = new DateTime(snapshotParentTime);

		// Escape quotes so the uuid cannot break out of the SQL literal
		String escapedVmUuid = (this.vmUuid == null) ? null : this.vmUuid.replace("'", "''");

		this.builder = new StringBuilder();

		// Builds one comma-separated value list in COLUMNS order with no surrounding parentheses.
		// For example, uuid a'b and snapshot id 7 begin the list as 'a''b',7,
		this.builder.append("'" + escapedVmUuid + "',")
				.append(this.snapshotId + ",")
				.append(this.snapshotSize + ",")
				.append(this.snapshotPhysicalSize + ",")
				.append("'" + snapshotCreationTimeTs.toString() + "',")
				.append("'" + snapshotParentTimeTs.toString() + "',")
				.append(this.changeRateEstimate);

		return this.builder;
	}

	/**
	 * Compares every field one by one; vmUuid must be non-null on this object.
	 */
	public boolean equals(ChangeRateHistory db) {
		return this.vmUuid.equals(db.vmUuid) &&
				this.snapshotId == db.snapshotId &&
				this.snapshotSize == db.snapshotSize &&
				this.snapshotPhysicalSize == db.snapshotPhysicalSize &&
				this.snapshotCreationTime == db.snapshotCreationTime &&
				this.snapshotParentTime == db.snapshotParentTime &&
				this.changeRateEstimate == db.changeRateEstimate;
	}

	@Override
	public String toString() {
		return vmUuid + ", " + snapshotId + ", " + snapshotSize + ", " + snapshotPhysicalSize + ", " +
				snapshotCreationTime + ", " + snapshotParentTime + ", " + changeRateEstimate;
	}

	@Override
	public void setDataPoint(ResultSet rs) throws SQLException {
		this.vmUuid = rs.getString("vm_uuid");
		this.snapshotId = rs.getLong("snapshot_id");
		this.snapshotSize = rs.getLong("snapshot_size");
		this.snapshotPhysicalSize = rs.getLong("snapshot_physical_size");
		this.snapshotCreationTime = rs.getTimestamp("snapshot_creation_time").getTime();
		this.snapshotParentTime = rs.getTimestamp("snapshot_parent_time").getTime();
		this.changeRateEstimate = rs.getLong("change_rate_estimate");
	}

	@Override
	public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException {
		populateInsertPreparedStatement(ps);
	}

	@Override
	public String hasRowQuery() {
		StringBuilder statement = new StringBuilder();
		// Selects all COLUMNS from vm_change_rate. populateHasRowStatement fills the two
		// placeholders in order: uuid first, then snapshot id.
		DatabaseTransaction.appendSelect(statement, DatabaseTransaction.joinColumns(columns()), "vm_change_rate");
		statement.append(" WHERE vm_uuid = ? AND snapshot_id = ?");
		return statement.toString();
	}

	@Override
	public void populateHasRowStatement(PreparedStatement ps) throws SQLException {
		int pos = 0;
		pos++;
		ps.setString(pos, this.vmUuid);
		pos++;
		ps.setLong(pos, this.snapshotId);
	}
}
