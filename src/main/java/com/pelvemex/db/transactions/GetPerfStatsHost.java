/*
 * Reads normalized host performance samples from the host_perf_stats table in the performance
 * database. Each public hostPerfStats overload builds the full SELECT text into the select field
 * and then returns the result of execute. executeImpl prepares that stored text and turns each row
 * into a PerfStatsNormalizedHostDataPoint. The select field is the only state shared between
 * building and running the query, so executeImpl relies on an overload having set it first.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedHostDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class GetPerfStatsHost extends DatabaseOperation<List<PerfStatsNormalizedHostDataPoint>> {
    /**
     * Holds the SQL of the latest hostPerfStats call; each call overwrites it before running.
     */
    private String select;


    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    /**
     * Query host samples in a time range.
     */
    public List<PerfStatsNormalizedHostDataPoint> hostPerfStats(Date beginTime, Date endTime,
            final Ordering ordering, final int limit) throws PersistenceException {

        // Build the SELECT.
        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedHostDataPoint().columns()),
                "host_perf_stats");
        PerfStatsSQL.whereTimestamp(statement, false, beginTime, endTime);
        // Rows are sorted by the common timestamp column in the caller's order, and appendLimit
        // caps the row count at limit.
        DatabaseTransaction.appendOrderBy(statement, ordering,
                PerfStatsSQL.metricToCommonColumn(Util.Metric.TIMESTAMP));
        DatabaseTransaction.appendLimit(statement, limit);
        select = statement.toString();
        return execute();
    }

    /**
     * Query host samples in a time range given in milliseconds.
     */
    public List<PerfStatsNormalizedHostDataPoint> hostPerfStats(long beginTime, long endTime,
            final Ordering ordering, final int limit) throws PersistenceException {
        // Treats both bounds as epoch milliseconds and delegates to the Date overload.
        return hostPerfStats(new Date(beginTime), new Date(endTime), ordering, limit);
    }

    /**
     * Query host for a list of host ids.
     */
    public List<PerfStatsNormalizedHostDataPoint> hostPerfStats(Date beginTime, Date endTime,
            List<String> hostIds, final Ordering ordering) throws PersistenceException {

        // Build the SELECT.
        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedHostDataPoint().columns()),
                "host_perf_stats");
        // The flag returned by whereTimestamp is passed to whereHostIdIn so that the host
        // condition continues the same where clause.
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, beginTime, endTime);

        // A null or empty host list adds no host condition, so samples for every host in the time
        // range come back; this overload also writes no limit.
        if (CollectionUtils.isNotEmpty(hostIds)) {
            and |= PerfStatsSQL.whereHostIdIn(statement, and, hostIds);
        }
        DatabaseTransaction.appendOrderBy(statement, ordering,
                PerfStatsSQL.metricToCommonColumn(Util.Metric.TIMESTAMP));
        select = statement.toString();

        return execute();
    }

    @Override
    protected List<PerfStatsNormalizedHostDataPoint> executeImpl() throws SQLException, PersistenceException {

        // Execute the select.
        PreparedStatement st = this.prepareStatement(select);
        ResultSet rs = st.executeQuery();

        List<PerfStatsNormalizedHostDataPoint> list = new ArrayList<PerfStatsNormalizedHostDataPoint>();
        // Reads six columns by label, so each must be among the columns that columns() puts in the
        // SELECT. getLong and getDouble return 0 for SQL NULL values.
        while (rs.next()) {
            PerfStatsNormalizedHostDataPoint dp = new PerfStatsNormalizedHostDataPoint();
            dp.sample_ts = rs.getTimestamp("sample_ts");
            dp.host_id = rs.getString("host_id");
            dp.cpu_usage_mhz = rs.getLong("cpu_usage_mhz");
            dp.cpu_usage_1000 = rs.getLong("cpu_usage_1000");
            dp.mem_usage_mb = rs.getDouble("mem_usage_mb");
            dp.mem_usage_1000 = rs.getLong("mem_usage_1000");
            list.add(dp);
        }

        return list;
    }
}
