package com.pelvemex.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A data point that can be inserted into a database in batches.
 */
public interface BatchInsertableDataPoint {

	/**
	 * The column order must match the bind order in populatePreparedStatement and the value order
	 * in insertValues.
	 */
	String[] columns();

	void setDataPoint(ResultSet rs) throws SQLException;

	void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException;

	String toString();

	String hasRowQuery();

	void populateHasRowStatement(PreparedStatement ps) throws SQLException;

	StringBuilder insertValues();

	DatabaseOperation.DatabaseId whichDatabase();
}
