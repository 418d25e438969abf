/*
 * Reads one batch of SVG performance samples in a time window, in ascending time order, using a
 * fully parameterized query. The constructor fixes the window and batch size. executeImpl binds
 * them in placeholder order: begin, end, then limit.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class GetPerfStatsSvgForSync extends DatabaseOperation<List<PerfStatsNormalizedSvgDataPoint>>
{
    Timestamp beginTime;
    Timestamp endTime;
    int limit;

    /**
     * Both bounds are epoch milliseconds, turned into SQL timestamps.
     */
    public GetPerfStatsSvgForSync(long beginTime, long endTime, int limit)
    {
        this.beginTime = new Timestamp(beginTime);
        this.endTime = new Timestamp(endTime);
        this.limit = limit;
    }

    @Override
    public DatabaseId whichDatabase()
    {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected List<PerfStatsNormalizedSvgDataPoint> executeImpl() throws SQLException, PersistenceException
    {

        // The lower bound is exclusive and the upper inclusive, so adjacent windows such as (a,b]
        // and (b,c] never return the same row; ascending order with limit returns the earliest
        // rows of the window first.
        PreparedStatement st = prepareStatement("SELECT * FROM svg_perf_stats where sample_ts > ?"
                + " and sample_ts <= ? order by sample_ts asc limit ?");
        int counter = 1;
        st.setTimestamp(counter++, beginTime);
        st.setTimestamp(counter++, endTime);
        st.setInt(counter++, limit);
        ResultSet rs = st.executeQuery();

        ArrayList<PerfStatsNormalizedSvgDataPoint> dataPoints = new ArrayList<PerfStatsNormalizedSvgDataPoint>();

        while (rs.next()) {
            PerfStatsNormalizedSvgDataPoint dp = new PerfStatsNormalizedSvgDataPoint();
            dp.setDataPoint(rs);
            dataPoints.add(dp);
        }
        return dataPoints;
    }

}
