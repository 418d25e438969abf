/*
 * Reads normalized system-level performance samples from the performance database in four forms: a
 * time-windowed series, a minimum row and a maximum row over a window, and the newest row of a
 * separate current-stats table. Each public method builds a SELECT text with the
 * DatabaseTransaction and PerfStatsSQL helpers, stores it in the select field and then calls
 * execute(). executeImpl prepares whatever select holds and turns each row with a non-null
 * timestamp into a data point. Every query takes its column list from a fresh
 * PerfStatsNormalizedSystemDataPoint, the same type that maps the rows back.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class GetPerfStatsSystem extends DatabaseOperation<ArrayList<PerfStatsNormalizedSystemDataPoint>> {

    /**
     * Carries the query text from the public method to executeImpl. Each public method overwrites
     * it just before execute(), so it holds the text of the most recent request.
     */
    private String select = null;

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    /**
     * Returns up to maxCount rows from system_perf_stats between start and end, sorted by
     * timestamp in the requested ordering.
     */
    public ArrayList<PerfStatsNormalizedSystemDataPoint> systemPerfStats(
            Date start, Date end, Ordering ordering, int maxCount) throws PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedSystemDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);
        DatabaseTransaction.appendSelect(statement, joinedColumns, "system_perf_stats");

        // The false flag marks that no WHERE condition has been written yet, because this is the
        // first filter after the SELECT.
        PerfStatsSQL.whereTimestamp(statement, false, start, end);
        DatabaseTransaction.appendOrderByForSystem(statement, ordering, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, maxCount);
        select = statement.toString();
        return execute();
    }

    public PerfStatsNormalizedSystemDataPoint systemPerfStatsMin(Date start, Date end) throws PersistenceException {
        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedSystemDataPoint().columns();
        // Uses the MinMax.MIN variant of joinColumns. No ORDER BY or LIMIT is appended, and only
        // the first returned row is used.
        String joinedColumns = DatabaseTransaction.joinColumns(columns, MinMax.MIN);
        DatabaseTransaction.appendSelect(statement, joinedColumns, "system_perf_stats");

        PerfStatsSQL.whereTimestamp(statement, false, start, end);

        select = statement.toString();
        ArrayList<PerfStatsNormalizedSystemDataPoint> dataPoints = execute();
        // An empty result gives null rather than an exception, so callers must check for it.
        // executeImpl already drops rows with a null timestamp, so a result made only of such rows
        // also ends up as null.
        return (dataPoints.size() > 0) ? dataPoints.get(0) : null;
    }

    public PerfStatsNormalizedSystemDataPoint systemPerfStatsMax(Date start, Date end) throws PersistenceException {
        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedSystemDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns, MinMax.MAX);
        DatabaseTransaction.appendSelect(statement, joinedColumns, "system_perf_stats");

        PerfStatsSQL.whereTimestamp(statement, false, start, end);

        select = statement.toString();
        ArrayList<PerfStatsNormalizedSystemDataPoint> dataPoints = execute();
        // Follows the same null-on-empty rule as the minimum query.
        return (dataPoints.size() > 0) ? dataPoints.get(0) : null;
    }

    /**
     * Reads the single newest row of system_perf_stats_current by sorting descending on timestamp
     * and limiting to 1. No time window applies.
     */
    public PerfStatsNormalizedSystemDataPoint systemPerfStatsCurrent() throws PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedSystemDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);
        DatabaseTransaction.appendSelect(statement, joinedColumns, "system_perf_stats_current");

        DatabaseTransaction.appendOrderByForSystem(statement, Ordering.DESCENDING, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, 1);
        select = statement.toString();
        ArrayList<PerfStatsNormalizedSystemDataPoint> dataPoints = execute();
        return (dataPoints.size() > 0) ? dataPoints.get(0) : null;
    }

    @Override
    protected ArrayList<PerfStatsNormalizedSystemDataPoint> executeImpl() throws SQLException {
        PreparedStatement st = prepareStatement(select);

        ResultSet rs = st.executeQuery();
        ArrayList<PerfStatsNormalizedSystemDataPoint> dataPoints = new ArrayList<PerfStatsNormalizedSystemDataPoint>();
        while (rs.next()) {
            // Rows without a timestamp are skipped rather than mapped, so the list can be shorter
            // than the number of rows returned.
            if (rs.getTimestamp(PerfStatsSQL.metricToColumnForSystem(Util.Metric.TIMESTAMP)) == null) {
                continue;
            }
            PerfStatsNormalizedSystemDataPoint dp = new PerfStatsNormalizedSystemDataPoint();
            dp.setDataPoint(rs);
            dataPoints.add(dp);
        }
        return dataPoints;
    }
}
