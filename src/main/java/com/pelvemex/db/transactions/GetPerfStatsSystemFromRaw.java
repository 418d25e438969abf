/*
 * Reads the two newest rows of the raw system table and folds them into one normalized system data
 * point. The newest row becomes the end data and the row before it becomes the start data.
 * latest() sets the table name and then calls execute(). executeImpl builds and runs the query
 * itself, so it depends on tableName being set first.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsRawSystemDataPoint;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetPerfStatsSystemFromRaw extends DatabaseOperation<PerfStatsNormalizedSystemDataPoint> {

    /**
     * Null until latest() sets it. executeImpl puts it directly into the query text.
     */
    private String tableName = null;

    // Get the two last rows from the short-term system table
    public PerfStatsNormalizedSystemDataPoint latest() throws PersistenceException {
        tableName = "system_perf_stats_raw";
        return execute();
    }

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    @Override
    protected PerfStatsNormalizedSystemDataPoint executeImpl() throws SQLException, PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsRawSystemDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);
        DatabaseTransaction.appendSelect(statement, joinedColumns, tableName);
        DatabaseTransaction.appendOrderByForSystem(statement, Ordering.DESCENDING, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, 2); // get the last two samples
        String select = statement.toString();

        PreparedStatement ps = prepareStatement(select);
        ResultSet rs = ps.executeQuery();
        PerfStatsNormalizedSystemDataPoint dp = new PerfStatsNormalizedSystemDataPoint();
        int count = 0;
        // With DESCENDING order the first row is the newest sample (end) and the second is the
        // older one (start). If fewer than two rows exist, the missing setter is never called and
        // dp keeps its freshly constructed state for that side.
        if (rs.next()) {
            dp.setEndData(rs);
            count++;
        }
        if (rs.next()) {
            dp.setStartData(rs);
            count++;
        }
        return dp;
    }

}
