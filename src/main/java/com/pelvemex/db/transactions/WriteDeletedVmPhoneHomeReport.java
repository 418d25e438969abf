/*
 * Exports vm_deleted rows from the configuration database sampled in roughly the last 25 hours
 * into one file holding a single JSON array, oldest sample first. Each row is rebuilt as a
 * DeletedVmRecord from its columns, with json_attributes parsed through
 * VmRecordJsonAttributes.fromJson, and then written with toJson. Records are separated by commas,
 * and the array's brackets are written before the first row and after the last.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VmRecordJsonAttributes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class WriteDeletedVmPhoneHomeReport extends DatabaseTransaction {
	private File directory;
	private String fileName;
	private String tableName;

	public static final String DELETED_VMS_JSON_FILENAME = "vmDeleted.json";

	/**
	 * Asks the JDBC driver to fetch rows in batches of this size instead of loading the whole
	 * result at once.
	 */
	static protected final int FETCH_SIZE = 200;

	public WriteDeletedVmPhoneHomeReport(File directory, String fileName) {
		this.directory = directory;
		this.fileName = fileName;
		this.tableName = "vm_deleted";
	}

	@Override
	protected DatabaseId whichDatabase() {
		return DatabaseId.ConfigurationDatabase;
	}

	public void dumpDeletedVms() throws PersistenceException {
		execute();
	}

	@Override
	protected Object executeImpl() throws SQLException, PersistenceException {
		FileWriter fileWriter = null;

		try {
			// Manually control how to write JSON strings in a file.
			fileWriter = new FileWriter(new File(directory, fileName));

			StringBuilder query = new StringBuilder();
			// The cutoff is appended as a quoted Timestamp.toString() literal in the JVM's local
			// time zone. For example, it is 90,000,000 ms before now.
			query.append("SELECT * FROM ").append(tableName);
			query.append(" WHERE sample_ts > ");
			Calendar now = Calendar.getInstance();
			// Records from the last 25 hours (one day plus one hour, in milliseconds).
			query.append("'").append(
					new Timestamp(
							now.getTime().getTime() - 86400000L
									- 3600000L))
					.append("'");
			query.append(" ORDER BY sample_ts ASC");

			logger.trace(query.toString());
			PreparedStatement st = prepareStatement(query.toString());
			st.setFetchSize(FETCH_SIZE);
			ResultSet rs = st.executeQuery();
			// A comma goes before every record except the first, so the file stays a valid JSON
			// array; with no rows the output is just [].
			boolean first = true;
			fileWriter.write("[");
			while (rs.next()) {
				// This cast requires the driver to return sample_ts as a java.sql.Timestamp.
				Timestamp ts = (Timestamp) rs.getObject("sample_ts");
				DeletedVmRecord rec = new DeletedVmRecord(ts.getTime(),
						(String) rs.getObject("pelvemex_uuid"),
						(String) rs.getObject("vcenter_uuid"),
						(String) rs.getObject("name"),
						(String) rs.getObject("vcenter_name"),
						VmRecordJsonAttributes.fromJson((String) rs
								.getObject("json_attributes")));
				if (first) {
					fileWriter.write(rec.toJson());
					first = false;
				} else {
					fileWriter.write("," + rec.toJson());
				}
			}
		} catch (IOException e) {
			throw new SQLException("FileWriter failed", e);
		} finally {
			// The closing bracket is written here after the rows, just before the file is closed;
			// an IOException at this point is also rethrown as SQLException.
			try {
				if (fileWriter != null) {
					fileWriter.write("]");
					fileWriter.close();
				}
			} catch (IOException e) {
				throw new SQLException("FileWriter failed", e);
			}
		}

		return null;
	}
}
