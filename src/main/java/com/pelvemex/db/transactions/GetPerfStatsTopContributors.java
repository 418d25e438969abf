/*
 * Finds the VM samples that rank highest for a metric at one moment, either a moment the caller
 * gives or the system-level peak within a window. Both public methods store their arguments in
 * fields and call execute(). executeImpl first resolves the peak timestamp from system_perf_stats
 * when none is set. It then queries vm_perf_stats for samples within five minutes either side of
 * that moment, ordered by the metric and capped by limit. When no peak row is found, the result is
 * an empty list.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Get the VMs causing peak throughput or latency at the system level.
 */
public class GetPerfStatsTopContributors extends DatabaseOperation<ArrayList<PerfStatsNormalizedVmDataPoint>> {

    /**
     * Cleared by topContributorsAtPeak. executeImpl looks up the peak only while this is null, and a successful
     * lookup stores the peak here.
     */
    private Date timestamp;
    /**
     * Used both to pick the peak system row and to rank the VM rows. It stays NONE until a public
     * method sets it.
     */
    private Util.Metric metric;
    private Ordering order;
    private int limit;
    private Date start;
    private Date end;

    public GetPerfStatsTopContributors() {
        timestamp = null;
        start = null;
        end = null;
        metric = Util.Metric.NONE;
        limit = 0;
        order = Ordering.NONE;
    }

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    public ArrayList<PerfStatsNormalizedVmDataPoint> topContributorsAtPeak(Date start, Date end, Util.Metric metric,
            Ordering order, int limit)
            throws PersistenceException {
        this.timestamp = null;
        this.start = start;
        this.end = end;
        this.metric = metric;
        this.order = order;
        this.limit = limit;
        return execute();
    }

    /**
     * A non-null timestamp makes executeImpl skip the peak lookup, so start and end are not read
     * on this path.
     */
    public ArrayList<PerfStatsNormalizedVmDataPoint> topContributorsAtTime(Date timestamp, Util.Metric metric,
            Ordering order, int limit) throws PersistenceException {
        this.timestamp = timestamp;
        this.metric = metric;
        this.order = order;
        this.limit = limit;
        return execute();
    }

    /**
     * Selects one system_perf_stats row between start and end, sorted on metric by order, and
     * stores that row's timestamp in the field. For CACHE_HIT_RATIO a nonzero-ratio condition is
     * appended, and the flag tells it whether a condition already precedes it. When no row
     * matches, the method logs a message and leaves timestamp null.
     */
    private void getPeakTimestamp() throws SQLException {
        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedSystemDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);

        DatabaseTransaction.appendSelect(statement, joinedColumns, "system_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        if (metric == Util.Metric.CACHE_HIT_RATIO) {
            and |= PerfStatsSQL.whereCacheHitRatioNonzero(statement, and);
        }
        DatabaseTransaction.appendOrderByForSystem(statement, order, metric);
        DatabaseTransaction.appendLimit(statement, 1);

        String select = statement.toString();
        PreparedStatement st = prepareStatement(select);

        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            // Copies the JDBC Timestamp into a plain Date holding the same milliseconds.
            timestamp = new Date(rs.getTimestamp(PerfStatsSQL.metricToColumnForSystem(Util.Metric.TIMESTAMP)).getTime());
        } else {
            Log.log(Log.Message.STATS_FINDING_PEAK_TIME_FAILED);
        }
    }

    /**
     * Shifts a date by mins minutes through Calendar, so -5 applied to 12:03 gives 11:58. A null
     * date passes through as null.
     */
    private static Date addMinutes(Date date, int mins) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, mins);
        return calendar.getTime();
    }

    @Override
    protected ArrayList<PerfStatsNormalizedVmDataPoint> executeImpl() throws SQLException {
        if (timestamp == null) {
            getPeakTimestamp();
        }
        ArrayList<PerfStatsNormalizedVmDataPoint> dataPoints = new ArrayList<PerfStatsNormalizedVmDataPoint>();
        // Still null only when the peak lookup found no row, in which case the empty list is
        // returned.
        if (timestamp != null) {
            // Look at VM samples within five minutes around the peak time
            Date startFixed = addMinutes(timestamp, -5);
            // For example, a peak at 12:00 gives a VM window from 11:55 to 12:05.
            Date endFixed = addMinutes(timestamp, 5);

            StringBuilder statement = new StringBuilder();
            String[] columns = new PerfStatsNormalizedVmDataPoint().columns();
            String joinedColumns = DatabaseTransaction.joinColumns(columns);

            DatabaseTransaction.appendSelect(statement, joinedColumns, "vm_perf_stats");
            boolean and = PerfStatsSQL.whereTimestamp(statement, false, startFixed, endFixed);
            if (metric == Util.Metric.CACHE_HIT_RATIO) {
                and |= PerfStatsSQL.whereCacheHitRatioNonzero(statement, and);
            }
            DatabaseTransaction.appendOrderByForVM(statement, order, metric);
            // VM rows are ordered by the same metric and order used for the peak, and limit caps
            // how many are returned.
            DatabaseTransaction.appendLimit(statement, limit);
            String select = statement.toString();

            PreparedStatement st = prepareStatement(select);

            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                PerfStatsNormalizedVmDataPoint dp = new PerfStatsNormalizedVmDataPoint();

                dp.setDataPoint(rs);
                dataPoints.add(dp);
            }
        }
        return dataPoints;
    }
}
