/*
 * Inserts one VM performance sample into vm_perf_stats in the performance database, unless a row
 * with the same sample time and vcenter uuid already exists. executeImpl first runs that lookup
 * and returns null on a hit. Otherwise it builds a placeholder INSERT from the data point's
 * columns, binds the values through the data point, and returns it after a confirmed write.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VmPerformanceDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * @see DatabaseTransaction
 * 
 */
public class SetVmPerformanceDataPoint extends DatabaseTransaction<VmPerformanceDataPoint> {
    VmPerformanceDataPoint dataPoint;
    Timestamp endTime;

    public SetVmPerformanceDataPoint(VmPerformanceDataPoint dataPoint) {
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
    protected VmPerformanceDataPoint executeImpl() throws SQLException, PersistenceException {
        // The duplicate key is sample time plus vcenter uuid only. A second sample with the same
        // pair is skipped, whatever its other columns hold.
        PreparedStatement st = prepareStatement("SELECT * FROM vm_perf_stats where sample_ts = ? and vcenter_uuid = ? ");
        int counter = 1;
        // Epoch milliseconds are converted to a Timestamp for placeholder 1, and the vcenter uuid
        // is bound to placeholder 2.
        st.setTimestamp(counter++, new Timestamp(dataPoint.sample_ts));
        st.setString(counter++, dataPoint.vcenter_uuid);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            // Null means the sample was already present and nothing was written.
            return null;
        }

        StringBuilder statement = new StringBuilder();
        // Column names and placeholders are both generated from dataPoint.columns(), and
        // populatePreparedStatement binds the values.
        appendInsert(statement, joinColumns(dataPoint.columns()), generatePSPlaceholders(dataPoint.columns()),
                "vm_perf_stats");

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
