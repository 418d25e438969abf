/*
 * Maintains the phasetimers and phasetimer_stats tables in the performance database. Each of the
 * four public methods stores an argument or sets a flag and then calls execute(). executeImpl runs
 * only the first matching operation, in this priority: name delete, timestamp purge, clear,
 * truncate. Stored state is never reset. After deleteInfoRecord, for example, any later call on
 * the same instance repeats the name delete instead of its own operation.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.joda.time.DateTime;

public class PurgePhaseTimerStats extends DatabaseOperation {
    private static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("sql");

    private String nameToDelete = null;
    private String versionToDelete = null;

    private DateTime timestamp = null;

    private boolean doClearTables = false;
    private boolean doTruncateTables = false;

    /**
     * With a null version the "version = ?" condition matches no row in SQL, so nothing is
     * deleted. With a null name, execute falls through to the other branches.
     */
    public void deleteInfoRecord(String nameToDelete, String versionToDelete) throws PersistenceException {
        this.nameToDelete = nameToDelete;
        this.versionToDelete = versionToDelete;
        execute();
    }

    public void purgeDatapoints(DateTime timestamp) throws PersistenceException {
        this.timestamp = timestamp;
        execute();
    }

    public void clearTables() throws PersistenceException {
        doClearTables = true;
        execute();
    }

    public void truncateTables() throws PersistenceException {
        doTruncateTables = true;
        execute();
    }

    @Override
    protected Object executeImpl() throws SQLException, PersistenceException {
        // The else-if chain means one execute performs at most one operation, even when several
        // fields are set.
        if (nameToDelete != null) {
            deleteRecordInternal(nameToDelete, versionToDelete);
        } else if (timestamp != null) {
            purgeDatapointsInternal(timestamp);
        } else if (doClearTables) {
            clearTablesInternal();
        } else if (doTruncateTables) {
            truncateTablesInternal();
        }
        return (null);
    }

    @Override
    public DatabaseId whichDatabase() {
        return (DatabaseId.PerformanceDatabase);
    }

    private void deleteRecordInternal(String phaseTimerName, String version) throws SQLException {
        if (phaseTimerName == null) {
            return;
        }

        String query = "DELETE FROM phasetimers WHERE name = ? AND version = ?";
        logger.debug3(query);
        PreparedStatement statement = prepareStatement(query);

        statement.setString(1, phaseTimerName);
        statement.setString(2, version);

        statement.executeUpdate();
    }

    private void purgeDatapointsInternal(DateTime timestamp) throws SQLException {
        if (timestamp == null) {
            return;
        }

        // Only datapoints strictly older than the timestamp go; a row stamped exactly at that time
        // is kept.
        String query = "DELETE FROM phasetimer_stats WHERE timestamp < ?";
        logger.debug3(query);
        PreparedStatement statement = prepareStatement(query);
        statement.setTimestamp(1, new Timestamp(timestamp.getMillis()));
        statement.executeUpdate();
    }

    private void clearTablesInternal() throws SQLException {
        // Removes phasetimers rows only; phasetimer_stats is not touched by this statement.
        String query = "DELETE FROM phasetimers";
        logger.debug3(query);
        PreparedStatement statement = prepareStatement(query);
        statement.executeUpdate();
    }

    private void truncateTablesInternal() throws SQLException {
        // CASCADE also truncates every table that has a foreign key referencing phasetimers.
        String query = "TRUNCATE phasetimers CASCADE;";
        logger.debug3(query);
        // The timer wraps the truncate in a named phase reported to the sql logger.
        PhaseTimer timer = new PhaseTimer(logger, "PurgePhaseTimerStats");

        timer.nextPhase("truncate phasetimer tables");
        PreparedStatement statement = prepareStatement(query);
        statement.executeUpdate();
        timer.done();
    }
}
