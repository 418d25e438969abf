/*
 * Records a deleted VM in vm_deleted in the configuration database, inserting only when the
 * record's own existence query finds no row. The record decides what counts as a duplicate by
 * supplying both that query and its parameters. The insert itself binds six columns directly from
 * the record.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Persist a deleted VM to the database
 */
public class SetDeletedVm extends DatabaseTransaction {

	
	DeletedVmRecord record;
	
	public SetDeletedVm(DeletedVmRecord record) {
		this.record = record;
	}

	@Override
	public DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.ConfigurationDatabase;
	}
	
	private boolean hasRow() throws SQLException {
		// Both the query text and its bindings come from the record, so the two must agree on the
		// parameter count and order.
		PreparedStatement statement = prepareStatement(record.hasRowQuery());
		record.populateHasRowStatement(statement);
		ResultSet rs = statement.executeQuery();
		return rs.next();
	}

	@Override
	protected Object executeImpl() throws SQLException, PersistenceException {
		
		if (!hasRow()) {
			PreparedStatement statement = prepareStatement(
					"INSERT INTO vm_deleted (sample_ts, pelvemex_uuid, vcenter_uuid, name, vcenter_name, json_attributes) VALUES (? , ? , ? , ?, ?, ?)");
			statement.setTimestamp(1, new Timestamp(record.getTimestampInMs()));
			statement.setString(2, record.getPelvemexUuid());
			statement.setString(3, record.getVcenterUuid());
			statement.setString(4, record.getName());
			statement.setString(5, record.getVcenterName());
			// Attributes are stored as JSON text. When there are none, setString with null writes
			// SQL NULL into json_attributes.
			if (record.getJsonAttributes() != null) {
				statement.setString(6, record.getJsonAttributes().toJson());
			} else {
				statement.setString(6, null);
			}
			statement.executeUpdate();
		}
	
		return null;
	}

}
