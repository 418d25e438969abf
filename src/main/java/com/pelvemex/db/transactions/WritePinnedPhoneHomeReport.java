/*
 * Writes the pinned setting of every row in vm_pinned or vd_pinned from the configuration
 * database, one JSON-like object per line. vm() and vd() set the table and its key columns, then
 * call execute(). executeImpl selects the keys plus pinned and formats each row by hand,
 * converting pinned with Util.perfAllocationToString. Both methods write to the same file name
 * given at construction, so the second call overwrites the first.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WritePinnedPhoneHomeReport extends DatabaseTransaction {
	private File directory;
	private String fileName;
	private String tableName;
	/**
	 * The key columns are used twice: in the SELECT list and as the quoted keys of each output
	 * line.
	 */
	private String[] keyColumnNames;

	public WritePinnedPhoneHomeReport(File directory, String fileName) {
		this.directory = directory;
		this.fileName = fileName;
		this.tableName = null;
	}

	@Override
	protected DatabaseId whichDatabase() {
		return DatabaseId.ConfigurationDatabase;
	}

	public void vd() throws PersistenceException {
		tableName = "vd_pinned";
		keyColumnNames = new String[] { "vcenter_uuid", "vdisk_uuid" };

		execute();
	}

	public void vm() throws PersistenceException {
		tableName = "vm_pinned";
		keyColumnNames = new String[] { "vcenter_uuid" };

		execute();
	}

	@Override
	protected Object executeImpl() throws SQLException {
		FileWriter fileWriter = null;

		try {
			fileWriter = new FileWriter(new File(directory, fileName));

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");

			// For vd() this builds SELECT vcenter_uuid, vdisk_uuid, pinned FROM vd_pinned.
			for (String c : keyColumnNames) {
				sb.append(c);
				sb.append(", ");
			}

			sb.append("pinned FROM ").append(tableName);

			PreparedStatement st = prepareStatement(sb.toString());
			ResultSet rs = st.executeQuery();

			while (rs.next()) {
				String pinned = Util.perfAllocationToString(rs
						.getInt("pinned"));
				sb = new StringBuilder();
				// Produces lines such as {"vm_pinned" : {"vcenter_uuid" : "<value>", "pinned" :
				// "<text>" } }, nested under the table name.
				sb.append("{\"").append(tableName).append("\" : {");
				for (String c : keyColumnNames) {
					sb.append("\"").append(c).append("\" : \"")
							.append(rs.getString(c)).append("\", ");
				}
				sb.append("\"pinned\" : \"").append(pinned).append("\" } }\n");
				fileWriter.write(sb.toString());
			}

			fileWriter.close();
			// Nulling the writer after a successful close stops the finally block from closing it
			// again.
			fileWriter = null;
		} catch (IOException e) {
			throw new SQLException("FileWriter failed: " + e.getMessage());
		} finally {
			// Failures to close during cleanup are dropped silently.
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
