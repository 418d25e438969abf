/*
 * Stores phase-timer profiling results in the performance database across three tables.
 * phasetimers holds one row per timer name and version, phasetimer_stats holds one row per run,
 * and phasetimer_phase_stats holds one row per phase of a run. The public methods put a record or
 * a stats pack into the fields and call execute(), and executeImpl dispatches on which field is
 * set. A pack is written in a fixed order because each row needs the generated id of the row
 * before it: find or create the phasetimers row, insert the run with that id, then batch the
 * phases with the run's id.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.phasetimer.PhaseTimerDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerPhaseDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerRecord;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;
import com.pelvemex.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.apache.log4j.Logger;

public class SetPhaseTimerStats extends DatabaseOperation {
	/**
	 * Every SQL text built here is traced to the "sql" log category.
	 */
	private static final Logger logger = Logger.getLogger("sql");
	
	private PhaseTimerRecord record = null;
	private PhaseTimerStatsPack datapoints = null;

	/**
	 * Leaves datapoints unchanged. executeImpl tests record first, so the info record is what gets
	 * written.
	 */
	public void insertInfoRecord(PhaseTimerRecord record)
			throws PersistenceException {
		this.record = record;
		execute();
	}
	
	public void insertDatapoints(PhaseTimerStatsPack datapoints)
			throws PersistenceException {
		// Cleared so that executeImpl does not pick up a record left over from an earlier
		// insertInfoRecord call.
		this.record = null;
		this.datapoints = datapoints;
		execute();
	}
	
	@Override
	protected Object executeImpl() throws SQLException, PersistenceException {
		if (record != null) {
			insertRecordInternal(record);
		} else if (datapoints != null) {
			insertDatapointsInternal(datapoints);
		}
		return null;
	}

	@Override
	public DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}

	/**
	 * Returns 0 when no row matches, and callers treat 0 as not found.
	 */
	private int getPhaseTimersId(String name, String version) throws SQLException {
		String query = "SELECT id from phasetimers WHERE name = ? AND version = ?";
		logger.trace(query);
		
		PreparedStatement statement = prepareStatement(query);
		statement.setString(1, name);
		statement.setString(2, version);
		
		ResultSet rs = statement.executeQuery();
		if (rs.next()) {
			return rs.getInt("id");
		} else {
			return 0;
		}
	}
	
	/**
	 * Finds or creates the phasetimers row for this name and version and returns its id, so
	 * repeated calls with the same pair reuse one row. Returns 0 for a null record or name, or
	 * when the insert yields no generated key.
	 */
	private int insertRecordInternal(PhaseTimerRecord record) throws SQLException {
		if (record == null || record.getName() == null) {
			return 0;
		}
		
		int phaseTimersId = getPhaseTimersId(record.getName(), record.getVersion());
		if (phaseTimersId == 0) {
			StringBuilder builder = new StringBuilder();
			
			String[] columns = {PhaseTimerRecord.ID, PhaseTimerRecord.NAME, PhaseTimerRecord.VERSION, PhaseTimerRecord.METADATA};
			// ID is given DEFAULT so the database assigns it, and the assigned value is then read
			// back through the generated keys.
			appendInsert(builder, joinColumns(columns), "DEFAULT, ?, ?, ?", "phasetimers");
			
			logger.trace(builder.toString());
			PreparedStatement statement = prepareStatement(builder.toString(), Statement.RETURN_GENERATED_KEYS);
			statement.setString(1, record.getName());
			statement.setString(2, record.getVersion());
			statement.setString(3, record.getMetadata().toString());
			statement.executeUpdate();
			
			ResultSet rs = statement.getGeneratedKeys();
			if (rs.next()) {
				phaseTimersId = rs.getInt("id");
			}
		}
		
		return phaseTimersId;
	}
	
	/**
	 * Inserts one run row linked to the phasetimers id and returns the run's generated id, or 0
	 * when no key comes back. The timestamp is taken as milliseconds since the epoch, as
	 * java.sql.Timestamp expects.
	 */
	private long insertTimerDatapoint(int phaseTimersId, PhaseTimerDataPoint timerDatapoint) throws SQLException {
		StringBuilder builder = new StringBuilder();
		
		String[] columns = {PhaseTimerDataPoint.ID, PhaseTimerDataPoint.RECORD_ID, PhaseTimerDataPoint.TIMESTAMP, PhaseTimerDataPoint.TOTAL_ELAPSED, PhaseTimerDataPoint.METADATA};
		appendInsert(builder, joinColumns(columns), "DEFAULT, ?, ?, ?, ?", "phasetimer_stats");

		logger.trace(builder.toString());
		PreparedStatement statement = prepareStatement(builder.toString(), Statement.RETURN_GENERATED_KEYS);
		statement.setLong(1, phaseTimersId);
		statement.setTimestamp(2, new Timestamp(timerDatapoint.getTimestamp()));
		statement.setInt(3, timerDatapoint.getTotalElapsed());
		statement.setString(4, timerDatapoint.getMetadata().toString());
		statement.executeUpdate();
				
		ResultSet rs = statement.getGeneratedKeys();
		if (rs.next()) {
			return rs.getLong("id");
		} else {
			return 0;
		}
	}
	
	/**
	 * All phases go into one batch and are sent with a single executeBatch.
	 */
	private void insertPhaseDatapoints(long phaseTimerStatsId, List<PhaseTimerPhaseDataPoint> phaseDatapoints) throws PersistenceException, SQLException {
		StringBuilder builder = new StringBuilder();
		
		String[] columns = {PhaseTimerPhaseDataPoint.PHASE_ID, PhaseTimerPhaseDataPoint.STATS_ID, PhaseTimerPhaseDataPoint.NAME, PhaseTimerPhaseDataPoint.TIMESTAMP, PhaseTimerPhaseDataPoint.ELAPSED};
		appendInsert(builder, joinColumns(columns), "?, ?, ?, ?, ?", "phasetimer_phase_stats");
		logger.trace(builder.toString());
		
		PreparedStatement statement = prepareStatement(builder.toString());
		// Phase ids follow list order. For example, phases A, B and C get ids 1, 2 and 3, and each
		// row carries the same phaseTimerStatsId.
		for (int i = 0; i < phaseDatapoints.size(); i++) {
			PhaseTimerPhaseDataPoint dp = phaseDatapoints.get(i);
			statement.setInt(1, i + 1); // Phase ids are 1-based, not 0-based.
			statement.setLong(2, phaseTimerStatsId);
			statement.setString(3, dp.getName());
			statement.setTimestamp(4, new Timestamp(dp.getTimestamp()));
			statement.setInt(5, dp.getElapsed());
			statement.addBatch();
		}
		statement.executeBatch();
	}
	
	/**
	 * Each failed step is logged and ends the method before any later insert, so a missing id
	 * never produces child rows pointing at 0. Rows written by earlier steps are not removed here.
	 */
	private void insertDatapointsInternal(PhaseTimerStatsPack pack) throws PersistenceException, SQLException {
		if (pack == null) {
			Log.log(Log.Message.FAILED_TO_INSERT_PHASETIMER_DATAPOINTS, "Null stats pack");
			return;
		}

		PhaseTimerDataPoint timerDatapoint = pack.getTimerDatapoint();
		List<PhaseTimerPhaseDataPoint> phaseDatapoints = pack.getPhaseDps();
		if (timerDatapoint == null || phaseDatapoints == null) {
			Log.log(Log.Message.FAILED_TO_INSERT_PHASETIMER_DATAPOINTS, "Null datapoints");
			return;
		}

		// The record is built from the timer point itself, so a stats pack needs no earlier
		// insertInfoRecord call.
		int phaseTimersId = insertRecordInternal(new PhaseTimerRecord(timerDatapoint.getName(), timerDatapoint.getVersion(), timerDatapoint.getInfoMetadata()));
		if (phaseTimersId == 0) {
			Log.log(Log.Message.FAILED_TO_INSERT_PHASETIMER_DATAPOINTS, "Fail to get profiler info id.");
			return;
		}

		long phaseTimerStatsId = insertTimerDatapoint(phaseTimersId, timerDatapoint);
		if (phaseTimerStatsId == 0) {
			Log.log(Log.Message.FAILED_TO_INSERT_PHASETIMER_DATAPOINTS, "Fail to insert PhaseTimer datapoint.");
			return;
		}

		insertPhaseDatapoints(phaseTimerStatsId, phaseDatapoints);
	}

}
