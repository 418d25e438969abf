/*
 * Trims vm_persistent in the performance database in a single DELETE. It removes every row outside
 * the newest generation of its hypervisor, plus any row whose sample_ts is older than the
 * retention window. It returns the number of rows removed.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.Constants;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Purge the vm_persistent table.
 * 
 */
public class PurgePersistentVmRecords extends DatabaseTransaction<Integer> {

	private static final Logger logger = Logger.getLogger("transactions");

	private long ORPHAN_VM_RECORD_RETENTION_TIME; // The unit is millisecond.

	public PurgePersistentVmRecords() {
		// Converts the configured days into milliseconds; the default of 7 days gives 604,800,000
		// ms.
		ORPHAN_VM_RECORD_RETENTION_TIME = Constants.getAsLong(
				"database.orphan.vm.records.retention.time.in.days", 7L) * 24 * 60 * 60 * 1000;
	}

	@Override
	public DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}

	/**
	 * The innermost query finds the largest generation_ts for each hypervisor. Rows matching that
	 * (generation_ts, hypervisor) pair are kept, and when several rows tie on the maximum, all of
	 * them are kept. Every other row is deleted, as is any row matching the sample_ts condition.
	 */
	private static final String SQL_TEMPLATE = ("DELETE FROM vm_persistent WHERE ( id NOT IN ( "
			+ "SELECT id FROM vm_persistent WHERE ( generation_ts, hypervisor ) IN ( "
			+ "SELECT MAX ( generation_ts ), hypervisor FROM vm_persistent GROUP BY hypervisor"
			+ " ) ) ) OR ( sample_ts < ? )").intern();

	@Override
	protected Integer executeImpl() throws SQLException, PersistenceException {
		final PreparedStatement st = prepareStatement(SQL_TEMPLATE);
		// sample_ts is compared with a raw epoch-millisecond value bound through setLong, not with
		// a Timestamp.
		st.setLong(1, System.currentTimeMillis() - ORPHAN_VM_RECORD_RETENTION_TIME);
		int deleted = st.executeUpdate();
		logger.debug("PurgePersistentVmRecords: " + deleted + " VM records have been deleted.");
		return Integer.valueOf(deleted);
	}

	/**
	 * Takes milliseconds and replaces the value computed in the constructor. It must be called
	 * before execute to have any effect.
	 */
	public void setRetentionTime(long retention) {
		ORPHAN_VM_RECORD_RETENTION_TIME = retention;
	}
}
