/*
 * Reads the last_synced_points row for one hostname and maps its columns onto a LastSyncedPoints
 * object. Which mapper runs depends on the database the operation targets: the configuration
 * database uses a mapper that reads the replication, svg and host stats times only when the
 * platform is not dual-db, while any other database always reads them.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.LastSyncedPoints;
import com.pelvemex.platform.Platform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetLastSyncedPoints extends DatabaseOperation<LastSyncedPoints> {
	/**
	 * Bound as the single parameter of the hostname query.
	 */
	String hostname = null;
	
	public GetLastSyncedPoints(String hostname) {
		this.hostname = hostname;
	}
	
	/**
	 * Calls setDatabase so executeImpl runs against, and picks its mapper by, that database; the
	 * one-argument constructor does not call it.
	 */
	public GetLastSyncedPoints(String hostname, DatabaseId databaseId) {
		this.hostname = hostname;
		setDatabase(databaseId);
	}

	@Override
	protected LastSyncedPoints executeImpl() throws SQLException {
		PreparedStatement st = prepareStatement("SELECT * FROM last_synced_points WHERE hostname = ?");
		st.setString(1, hostname);
		ResultSet rs = st.executeQuery();
		
		// The comparison uses the databaseId field of the base operation, so the database chosen
		// at construction also decides the column set read.
		if (DatabaseId.ConfigurationDatabase == databaseId) {
			return toLastSyncedPoints(rs);
		} else {
			return toLastSyncedPointsPerf(rs);
		}
	}

	/**
	 * Returns null when no row matches; if several rows match, each overwrites p and the last one
	 * is returned.
	 */
	private static LastSyncedPoints toLastSyncedPoints(ResultSet rs) throws SQLException {
		LastSyncedPoints p = null;
		while (rs.next()) {
			p = new LastSyncedPoints();
			p.id = rs.getInt("id");
			p.hostname = rs.getString("hostname");
			p.dbGeneration = rs.getLong("db_generation");
			p.alertsSeqnum = rs.getInt("notifications_seqnum");
			p.systemStatsTime = rs.getLong("system_stats_time");
			p.vmStatsTime = rs.getLong("vm_stats_time");
			p.vdStatsTime = rs.getLong("vd_stats_time");
			p.vmChangeRateTime = rs.getLong("vm_change_rate_time");
			p.vmDeletedTime = rs.getLong("vm_deleted_time");
			p.snapshotDeletedTime = rs.getLong("snapshot_deleted_time");
			p.persistentVmSeqNum = rs.getLong("persistent_vm_seqnum");
			p.oldVmPerfStatsTime = rs.getLong("vm_old_perf_stats_time");
			p.oldVdPerfStatsTime = rs.getLong("vd_old_perf_stats_time");
			p.snapshotsTime = rs.getLong("snapshots_time");
			p.storageObjectsTime = rs.getLong("storage_objects_time");
			p.jobProgressTime =  rs.getLong("job_progress_time");
			p.phaseTimersSeqNum = rs.getLong("phasetimers_seqnum");
			p.phaseTimerStatsSeqNum = rs.getLong("phasetimer_stats_seqnum");
			p.globalVarsTime = rs.getLong("global_vars_time");
			// On a dual-db platform these three columns are not read here and keep whatever values
			// a new LastSyncedPoints starts with.
			if (!Platform.get().isDualDb()) {
				p.replStatsTime = rs.getLong("repl_stats_time");
				p.svgStatsTime = rs.getLong("svg_stats_time");
				p.hostStatsTime = rs.getLong("host_stats_time");
			}
		}
		return p;
	}
	
	/**
	 * Same mapping as above, but the replication, svg and host stats times are read
	 * unconditionally.
	 */
	private static LastSyncedPoints toLastSyncedPointsPerf(ResultSet rs) throws SQLException {
		LastSyncedPoints p = null;
		while (rs.next()) {
			p = new LastSyncedPoints();
			p.id = rs.getInt("id");
			p.hostname = rs.getString("hostname");
			p.dbGeneration = rs.getLong("db_generation");
			p.alertsSeqnum = rs.getInt("notifications_seqnum");
			p.systemStatsTime = rs.getLong("system_stats_time");
			p.vmStatsTime = rs.getLong("vm_stats_time");
			p.vdStatsTime = rs.getLong("vd_stats_time");
			p.vmChangeRateTime = rs.getLong("vm_change_rate_time");
			p.vmDeletedTime = rs.getLong("vm_deleted_time");
			p.snapshotDeletedTime = rs.getLong("snapshot_deleted_time");
			p.persistentVmSeqNum = rs.getLong("persistent_vm_seqnum");
			p.oldVmPerfStatsTime = rs.getLong("vm_old_perf_stats_time");
			p.oldVdPerfStatsTime = rs.getLong("vd_old_perf_stats_time");
			p.snapshotsTime = rs.getLong("snapshots_time");
			p.storageObjectsTime = rs.getLong("storage_objects_time");
			p.jobProgressTime =  rs.getLong("job_progress_time");
			p.phaseTimersSeqNum = rs.getLong("phasetimers_seqnum");
			p.phaseTimerStatsSeqNum = rs.getLong("phasetimer_stats_seqnum");
			p.replStatsTime = rs.getLong("repl_stats_time");
			p.svgStatsTime = rs.getLong("svg_stats_time");
			p.hostStatsTime = rs.getLong("host_stats_time");
		}
		return p;
	}
}
