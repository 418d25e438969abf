/*
 * Copies every row of last_synced_points from the database chosen at construction into a file, one
 * JSON-like object per line holding id, a quoted hostname and five numeric sync fields. syncPoints
 * sets the field list and calls execute(). Unlike the other exports, executeImpl builds all the
 * text in memory and only opens the file after the query has been read, so a query failure leaves
 * any existing file untouched.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WriteSyncPhoneHomeReport extends DatabaseTransaction {
	private File directory;
	private String fileName;
	private String[] sequenceNumberFields;

	public WriteSyncPhoneHomeReport(File directory, String fileName,
			DatabaseId databaseId) {
		this.directory = directory;
		this.fileName = fileName;

		// The target database is set here through setDatabase rather than by overriding
		// whichDatabase.
		setDatabase(databaseId);
	}

	public void syncPoints() throws PersistenceException {
		this.sequenceNumberFields = new String[] {
				"db_generation",
				"notifications_seqnum",
				"system_stats_time",
				"vm_stats_time",
				"vd_stats_time" };

		execute();
	}

	@Override
	protected Object executeImpl() throws SQLException {
		FileWriter fileWriter = null;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT id, hostname");

			for (String field : sequenceNumberFields) {
				sb.append(", ").append(field);
			}

			// Produces SELECT id, hostname, db_generation, ... FROM last_synced_points; with the
			// fields in array order.
			sb.append(" FROM last_synced_points;");

			PreparedStatement st = prepareStatement(sb.toString());
			ResultSet rs = st.executeQuery();

			sb = new StringBuilder();
			while (rs.next()) {
				sb.append("{ \"last_synced_points\" : { ");
				// getInt and getLong return 0 for SQL NULL, so missing values appear as 0, not
				// null.
				sb.append("\"id\" : ").append(rs.getInt("id"));
				sb.append(", \"hostname\" : \"")
						.append(rs.getString("hostname"))
						.append("\"");

				for (String field : sequenceNumberFields) {
					// Sync values are written unquoted as JSON numbers, while hostname is quoted.
					sb.append(", \"").append(field).append("\" : ")
							.append(rs.getLong(field));
				}

				sb.append("} }\n");
			}

			// With no rows, sb is empty and the file is still created, left with zero length.
			fileWriter = new FileWriter(new File(directory, fileName));
			fileWriter.write(sb.toString());
			fileWriter.close();
			fileWriter = null;
		} catch (IOException e) {
			throw new SQLException("FileWriter failed: " + e.getMessage());
		} finally {
			// A close failure during cleanup is swallowed, and the SQLException from the catch
			// block, if any, is what propagates.
			try {
				if (fileWriter != null) {
					fileWriter.close();
				}

				fileWriter = null;
			} catch (IOException e) {
			}
		}

		return null;
	}
}
