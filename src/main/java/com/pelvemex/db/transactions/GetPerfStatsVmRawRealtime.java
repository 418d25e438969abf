/*
 * Builds one normalized realtime performance data point for a VM from its two most recent rows in
 * the raw realtime table. latest stores the VM UUID and table name, then execute runs executeImpl,
 * which selects the raw data point columns for that VM, newest first, at most two rows. The first
 * row fills the end of the data point and the second fills the start.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedVmRTDataPoint;
import com.pelvemex.db.PerfStatsRawVmDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Get normalized performance stats for a VM from the two latest raw realtime samples.
 */
public class GetPerfStatsVmRawRealtime extends DatabaseOperation<PerfStatsNormalizedVmRTDataPoint> {
    private String tableName = null;
    private String vmUUID;
    
    /**
     * Sets the fields executeImpl reads, so it must run before execute on this instance; the table
     * is always the raw realtime table.
     */
    public PerfStatsNormalizedVmRTDataPoint latest( final String vmUUID) throws PersistenceException {
        this.vmUUID = vmUUID;
        this.tableName = "vm_perf_stats_raw_realtime";
        return this.execute();
    }

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }
    
    
    @Override
    protected PerfStatsNormalizedVmRTDataPoint executeImpl() throws SQLException, PersistenceException {
        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsRawVmDataPoint().columns()), this.tableName);
        PerfStatsSQL.whereVmUUID(statement, false, this.vmUUID);
        DatabaseTransaction.appendOrderByForVM(statement, Ordering.DESCENDING, Util.Metric.TIMESTAMP);
        // Two rows are enough: with descending timestamps they are the latest sample and the one
        // just before it.
        DatabaseTransaction.appendLimit(statement, 2);
        
        String select = statement.toString();
        PreparedStatement ps = prepareStatement(select);
        ResultSet rs = ps.executeQuery();
        PerfStatsNormalizedVmRTDataPoint dp = new PerfStatsNormalizedVmRTDataPoint();
        int count = 0;
        // Newest sample is the end, the one before it the start.
        if (rs.next()) {
            dp.setEndData(rs);
            count++;
        }
        if (rs.next()) {
            dp.setStartData(rs);
            count++;
        }
        // A data point is returned even with fewer rows: with one row only the end is set, and
        // with none neither is set.
        return dp;
    }

}
