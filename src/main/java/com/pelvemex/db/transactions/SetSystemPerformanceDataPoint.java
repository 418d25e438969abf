/*
 * Inserts one system performance sample into system_perf_stats in the performance database, unless
 * a row with the same sample_ts already exists. executeImpl first runs a lookup on sample_ts and
 * returns null on a hit. Otherwise it builds a placeholder INSERT from the data point's columns,
 * lets the data point bind its values, and returns the data point after a confirmed write.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemPerformanceDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * @see DatabaseTransaction
 */
public class SetSystemPerformanceDataPoint extends DatabaseTransaction<SystemPerformanceDataPoint> {
    SystemPerformanceDataPoint dataPoint;
    Timestamp endTime;

    public SetSystemPerformanceDataPoint(SystemPerformanceDataPoint dataPoint) {
        this.dataPoint = dataPoint;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvemex.db.DatabaseOperation#whichDatabase()
     */
    @Override
    public DatabaseOperation.DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvemex.db.DatabaseOperation#executeImpl()
     */
    @Override
    protected SystemPerformanceDataPoint executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = prepareStatement("SELECT * FROM system_perf_stats where sample_ts = ? ");
        int counter = 1;
        // sample_ts holds epoch milliseconds and is converted to a Timestamp for the comparison;
        // the sample time alone is the key.
        st.setTimestamp(counter++, new Timestamp(dataPoint.sample_ts));

        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            // Returning null tells the caller the sample was already stored and nothing was
            // written.
            return null;
        }

        StringBuilder statement = new StringBuilder();
        // The INSERT lists the data point's columns with a matching placeholder list, and
        // populatePreparedStatement fills those placeholders below.
        appendInsert(statement, joinColumns(dataPoint.columns()), generatePSPlaceholders(dataPoint.columns()),
                "system_perf_stats");

        String insert = statement.toString();
        PreparedStatement ps = prepareStatement(insert);
        dataPoint.populatePreparedStatement(ps);
        // A write affecting zero rows throws PersistenceException carrying the SQL text and the
        // data point.
        if (ps.executeUpdate() == 0) {
            throw new PersistenceException("INSERT failed: " + insert + dataPoint.toString());
        }
        return dataPoint;
    }
}
