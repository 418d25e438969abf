package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Returns a single data point for an SVG, built from the first and last rows of svg_perf_stats
 * within the given time range. Ordering defaults to descending.
 */
public class GetPerfStatsSvg24Hours extends DatabaseOperation<PerfStatsNormalizedSvgDataPoint>
{
    private String tableName = "svg_perf_stats";
    private Ordering order;
    private Date start;
    private Date end;
    private String svgUuid;

    @Override
    protected DatabaseId whichDatabase()
    {
        return DatabaseId.PerformanceDatabase;
    }

    public PerfStatsNormalizedSvgDataPoint svgPerfStats(final String svgUuid, final Date start, final Date end,
            final Ordering order)
                    throws PersistenceException
    {
        this.svgUuid = svgUuid;
        this.start = start;
        this.end = end;
        this.order = order;
        // Null and NONE become DESCENDING, so executeImpl only handles two orderings and always
        // appends a real sort direction.
        if (this.order == null || this.order == Ordering.NONE) {
            this.order = Ordering.DESCENDING;
        }
        return execute();
    }

    @Override
    protected PerfStatsNormalizedSvgDataPoint executeImpl() throws SQLException, PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedSvgDataPoint().columns()), tableName);
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        and |= PerfStatsSQL.whereSvgUUID(statement, and, svgUuid);
        // No LIMIT is added. Every row in the range is read, though only the first and the last
        // are kept.
        DatabaseTransaction.appendOrderBy(statement, order, PerfStatsSQL.metricToCommonColumn(Util.Metric.TIMESTAMP));
        String select = statement.toString();

        PerfStatsSQL.logger.trace("GetPerfStatsSvg24Hours.executeImpl: " + select);
        PreparedStatement ps = prepareStatement(select);
        ResultSet rs = ps.executeQuery();
        PerfStatsNormalizedSvgDataPoint dp = new PerfStatsNormalizedSvgDataPoint();
        // The first row fills one end of the range; the remaining rows overwrite the other end,
        // so it ends up holding the last row.
        if (order == Ordering.DESCENDING) {
            // With a single row only one side is filled. With no rows, an empty data point is
            // returned, never null.
            if (rs.next()) {
                // set for end first
                dp.setEndData(rs);
            }
            while (rs.next()) {
                dp.setStartData(rs);
            }
        } else {
            if (rs.next()) {
                // set for start first
                dp.setStartData(rs);
            }
            while (rs.next()) {
                dp.setEndData(rs);
            }
        }
        return dp;
    }
}
