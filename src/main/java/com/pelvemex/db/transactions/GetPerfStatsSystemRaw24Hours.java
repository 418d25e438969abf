/*
 * Builds one normalized system data point from the raw system table over a time window, using the
 * first and last rows of that window in the given order. systemPerfStats stores the window and the
 * ordering in fields and then calls execute(). executeImpl reads those fields to build the query,
 * log it at trace level and run it. Every row in the window is read, because no LIMIT is appended.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsRawSystemDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Converts from raw to normalized data from the system level. This only gets
 * the latest and oldest data point from the given time interval.
 */
public class GetPerfStatsSystemRaw24Hours extends DatabaseOperation<PerfStatsNormalizedSystemDataPoint> {

    /**
     * This source table is fixed. Unlike the fields below it, systemPerfStats does not reassign
     * it.
     */
    private String tableName = "system_perf_stats_raw";
    private Ordering order;
    private Date start;
    private Date end;

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    public PerfStatsNormalizedSystemDataPoint systemPerfStats(Date start, Date end, Ordering order)
            throws PersistenceException {
        this.start = start;
        this.end = end;
        this.order = order;
        return execute();
    }

    @Override
    protected PerfStatsNormalizedSystemDataPoint executeImpl() throws SQLException, PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsRawSystemDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);
        DatabaseTransaction.appendSelect(statement, joinedColumns, tableName);
        PerfStatsSQL.whereTimestamp(statement, false, start, end);
        DatabaseTransaction.appendOrderByForSystem(statement, order, Util.Metric.TIMESTAMP);

        String select = statement.toString();
        PerfStatsSQL.logger.trace("GetPerfStatsSystemFromRaw.executeImpl: " + select);
        PreparedStatement ps = prepareStatement(select);
        ResultSet rs = ps.executeQuery();
        PerfStatsNormalizedSystemDataPoint dp = new PerfStatsNormalizedSystemDataPoint();
        // The first row in the chosen order becomes the end data. With DESCENDING order, that row
        // is the newest sample in the window.
        if (rs.next()) {
            dp.setEndData(rs);
        }
        // Each later row overwrites the start data, so after the loop it holds the last row read,
        // which is the opposite end of the window. For example, rows at 10:00, 10:05 and 10:10
        // read in descending order give end 10:10 and start 10:00. A single-row window never calls
        // setStartData.
        while (rs.next()) {
            dp.setStartData(rs);
        }
        return dp;

    }

}
