/*
 * Builds a daily storage-usage trend from system_perf_stats: for each day, the largest
 * live_physical_bytes + snapshot_physical_bytes sum among that day's samples, so samples of 10+5
 * and 12+2 on one day give usage 15.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.SystemTrendDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetUsageTrend extends DatabaseOperation<ArrayList<SystemTrendDataPoint>> {
    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected ArrayList<SystemTrendDataPoint> executeImpl() throws SQLException {

        // With no ORDER BY, the list follows whatever row order the database returns.
        PreparedStatement st = prepareStatement(""
                + "SELECT date_trunc('day',sample_ts) AS day, "
                + "MAX( live_physical_bytes + snapshot_physical_bytes ) AS usage "
                + "FROM system_perf_stats "
                + "GROUP BY DAY");

        ResultSet rs = st.executeQuery();
        ArrayList<SystemTrendDataPoint> result = new ArrayList<SystemTrendDataPoint>();

        while (rs.next()) {
            SystemTrendDataPoint p = new SystemTrendDataPoint(
                    rs.getTimestamp("day"),
                    rs.getLong("usage"));
            result.add(p);
        }
        return result;
    }
}
