/*
 * Reads SVG performance samples from svg_perf_stats, returning one normalized data point per row.
 * Each public method writes SQL text into the shared select field, then calls execute(), whose
 * executeImpl() prepares and runs that text. Queries select by time range and one SVG UUID, by a
 * list of UUIDs, or pick each SVG's newest sample through a self-join on the maximum timestamp.
 * Because select is overwritten on every call, a query must be built before execute() runs.
 */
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class GetPerfStatsSvg extends DatabaseOperation<ArrayList<PerfStatsNormalizedSvgDataPoint>>
{
    /**
     * Query text passed from the builder methods to executeImpl; null before any of them runs.
     */
    private String select = null;

    @Override
    protected DatabaseId whichDatabase()
    {
        return DatabaseId.PerformanceDatabase;
    }

    /**
     * select * from svg_perf_stats where ( sample_ts >= ? and sample_ts <= ? and svg_uuid = ? ) order by
     * sample_ts limit ? ;
     * 
     */
    public ArrayList<PerfStatsNormalizedSvgDataPoint> svgPerfStats(final Date start, final Date end,
            final Ordering ordering, final int limit, final String svgUuid)
                    throws PersistenceException
    {
        // Delegates with offset 0 and forSync false.
        return svgPerfStats(start, end, ordering, 0, limit, svgUuid, false);
    }

    public ArrayList<PerfStatsNormalizedSvgDataPoint> svgPerfStats(final Date start, final Date end,
            final Ordering ordering, final int offset, final int limit, final String svgUuid, final boolean forSync)
                    throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedSvgDataPoint().columns()), "svg_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        // The and flag tells each later clause whether to open with WHERE or AND, and stays true
        // once any clause is written.
        and |= PerfStatsSQL.whereSvgUUID(statement, and, svgUuid);
        DatabaseTransaction.appendOrderBy(statement, ordering, PerfStatsSQL.metricToCommonColumn(Util.Metric.TIMESTAMP));
        DatabaseTransaction.appendOffset(statement, offset);
        DatabaseTransaction.appendLimit(statement, limit);
        select = statement.toString();

        return execute();
    }

    public ArrayList<PerfStatsNormalizedSvgDataPoint> groupSvgPerfStats(final Date start, final Date end,
            final Ordering ordering, final int offset, final int limit, final List<String> svgUuids)
                    throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedSvgDataPoint().columns()), "svg_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        // Same shape as the single-UUID query, but matches any UUID in the list.
        and |= PerfStatsSQL.whereSvgUuidIn(statement, and, svgUuids);
        DatabaseTransaction.appendOrderBy(statement, ordering, PerfStatsSQL.metricToCommonColumn(Util.Metric.TIMESTAMP));
        DatabaseTransaction.appendOffset(statement, offset);
        DatabaseTransaction.appendLimit(statement, limit);
        select = statement.toString();

        return execute();
    }

    /**
     * select * from svg_perf_stats inner join (select svg_uuid, max(sample_ts) ts from svg_perf_stats group
     * by svg_uuid ) t on t.svg_uuid = svg_perf_stats.svg_uuid and t.ts = svg_perf_stats.sample_ts;
     */
    public ArrayList<PerfStatsNormalizedSvgDataPoint> svgLatestPerfStats(final List<String> svgUuids)
            throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumnsWithAlias(new PerfStatsNormalizedSvgDataPoint().columns(), "s"),
                "svg_perf_stats");
        // The subquery finds each svg_uuid's newest sample_ts, and the join on UUID and timestamp
        // keeps only that row per SVG, tied rows included.
        statement.append(" s ")
                .append(
                        "INNER JOIN (SELECT svg_uuid,  MAX(sample_ts) ts FROM svg_perf_stats GROUP BY svg_uuid) t ")
                .append("ON t.svg_uuid = s.svg_uuid AND t.ts = s.sample_ts");
        if (CollectionUtils.isNotEmpty(svgUuids)) {
            // True is passed because the ON condition already precedes, so the UUID filter is
            // added with AND.
            PerfStatsSQL.whereSvgUuidIn(statement, true, svgUuids);
            // Both s and the subquery t expose svg_uuid, so the filter column is prefixed with
            // "s."; the search matches the filter rather than the subquery, whose text holds
            // "svg_uuid" but never "svg_uuid IN (".
            statement.insert(statement.indexOf("svg_uuid IN ("), "s.");
        }
        select = statement.toString();

        return execute();
    }

    @Override
    protected ArrayList<PerfStatsNormalizedSvgDataPoint> executeImpl() throws SQLException
    {
        PreparedStatement st = prepareStatement(select);
        ResultSet rs = st.executeQuery();
        ArrayList<PerfStatsNormalizedSvgDataPoint> dataPoints = new ArrayList<>();

        // Each row becomes one data point, kept in the order the query returned.
        while (rs.next()) {
            PerfStatsNormalizedSvgDataPoint dp = new PerfStatsNormalizedSvgDataPoint();
            dp.setDataPoint(rs);
            dataPoints.add(dp);
        }
        return dataPoints;
    }
}
