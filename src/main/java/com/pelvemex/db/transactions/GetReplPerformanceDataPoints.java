/*
 * Fetches replication performance samples from repl_perf_stats for a time window, oldest first and
 * capped at a row count. The constructor fixes the window and the limit, execute runs executeImpl
 * on the performance database, and the public static mapper turns each row into a
 * ReplPerformanceDataPoint.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.ReplPerformanceDataPoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Get replication performance data points from the repl_perf_stats database table.
 */
public class GetReplPerformanceDataPoints extends DatabaseOperation<List<ReplPerformanceDataPoint>>{
    Timestamp beginTime;
    Timestamp endTime;
    int limit;

    /**
     * Both times are epoch milliseconds, as the long constructor of java.sql.Timestamp expects.
     */
    public GetReplPerformanceDataPoints(long beginTime, long endTime, int limit) {
        this.beginTime = new Timestamp(beginTime);
        this.endTime = new Timestamp(endTime);
        this.limit = limit;
    }
    
    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected List<ReplPerformanceDataPoint> executeImpl() throws SQLException, PersistenceException {
        // The window is open at the start and closed at the end: with begin 1000 and end 2000, a
        // sample at 1000 is left out and one at 2000 is kept, so one window's end can be the next
        // window's begin without repeating samples.
        final String sql = "SELECT * FROM repl_perf_stats where sample_ts > ? and sample_ts <= ? order by sample_ts asc limit ?";
        PreparedStatement st = prepareStatement(sql);
        // counter gives the placeholder indexes 1, 2 and 3 in the order the question marks appear.
        int counter = 1;
        st.setTimestamp(counter++, beginTime);
        st.setTimestamp(counter++, endTime);
        st.setInt(counter++, limit);
        ResultSet rs = st.executeQuery();
        return toReplPerformanceDataPointList (rs);
    }
    
    public static List<ReplPerformanceDataPoint> toReplPerformanceDataPointList(ResultSet rs) throws SQLException {
        List <ReplPerformanceDataPoint> list = new ArrayList<>();
        while (rs.next()) {
            ReplPerformanceDataPoint dp = new ReplPerformanceDataPoint();
            // sample_ts becomes epoch milliseconds; a NULL value would make getTime throw.
            dp.sample_ts = rs.getTimestamp("sample_ts").getTime();
            dp.vcenter_uuid = rs.getString("vcenter_uuid");
            dp.replDestinationId = rs.getLong ("repl_dest_id");
            dp.replId = rs.getLong ("repl_id");
            dp.vcenter_uuid = rs.getString ("vcenter_uuid");
            dp.pelvemex_uuid = rs.getString ("pelvemex_uuid");
            dp.replTotalBytesRemaining = rs.getLong ("repl_total_bytes_remaining");
            dp.replLogicalThroughput = rs.getLong ("repl_logical_throughput");
            dp.replPhysicalThroughput = rs.getLong ("repl_physical_throughput");
            list.add(dp);
        }
        return list;
    }
}
