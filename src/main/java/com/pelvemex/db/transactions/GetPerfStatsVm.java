/*
 * Reads normalized VM performance samples from vm_perf_stats in three forms. These are a
 * time-windowed page for one vCenter, a time-windowed set for a list of vCenters, and the newest
 * sample of each vCenter. Each public method assembles its SELECT into the select field and then
 * calls execute(). executeImpl prepares that text and maps every result row to a data point.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetPerfStatsVm extends DatabaseOperation<ArrayList<PerfStatsNormalizedVmDataPoint>> {

    private String select = null;

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    /**
     * Runs the same query as the six-argument form with an offset of 0.
     */
    public ArrayList<PerfStatsNormalizedVmDataPoint> vmPerfStats(Date start, Date end, Ordering ordering, int limit,
            String vcenterUuid)
            throws PersistenceException {
        return (vmPerfStats(start, end, ordering, 0, limit, vcenterUuid));
    }

    /**
     * appendOffset is called before appendLimit, so the offset text precedes the limit in the
     * statement. The where flag is threaded the same way as in the other filters.
     */
    public ArrayList<PerfStatsNormalizedVmDataPoint> vmPerfStats(Date start, Date end, Ordering ordering, int offset,
            int limit, String vcenterUuid)
            throws PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedVmDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);

        DatabaseTransaction.appendSelect(statement, joinedColumns, "vm_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        and |= PerfStatsSQL.whereVCenterUUID(statement, and, vcenterUuid);
        DatabaseTransaction.appendOrderByForVM(statement, ordering, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendOffset(statement, offset);
        DatabaseTransaction.appendLimit(statement, limit);
        select = statement.toString();
        return execute();
    }

    /**
     * Like vmPerfStats, but it matches any vCenter UUID in the list and appends no offset.
     */
    public ArrayList<PerfStatsNormalizedVmDataPoint> groupVmPerfStats(Date start, Date end, Ordering ordering,
            int maxCount, List<String> vcenterUuids)
            throws PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedVmDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);

        DatabaseTransaction.appendSelect(statement, joinedColumns, "vm_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        and |= PerfStatsSQL.whereVCenterUuidIn(statement, and, vcenterUuids);
        DatabaseTransaction.appendOrderByForVM(statement, ordering, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, maxCount);
        select = statement.toString();
        return execute();
    }

    /**
     * Returns, for each vCenter, the rows whose sample_ts equals that vCenter's largest sample_ts
     * in vm_perf_stats. Several VMs sampled at that same moment all appear. No time window,
     * ordering or limit applies.
     */
    public ArrayList<PerfStatsNormalizedVmDataPoint> vmLatestPerfStats()
            throws PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedVmDataPoint().columns();
        // The s alias given here matches the alias appended after the table name. It keeps the
        // selected columns apart from the joined subquery t, which also has a vcenter_uuid column.
        String joinedColumns = DatabaseTransaction.joinColumnsWithAlias(columns, "s");

        DatabaseTransaction.appendSelect(statement, joinedColumns, "vm_perf_stats");
        statement.append(" s ");
        // The subquery finds the newest sample_ts per vCenter, and the join on both vcenter_uuid
        // and timestamp keeps only rows from that sample. For example, a vCenter with samples at
        // 10:00 and 10:05 keeps only its 10:05 rows.
        statement.append("INNER JOIN (SELECT vcenter_uuid,  MAX(sample_ts) ts FROM vm_perf_stats GROUP BY vcenter_uuid) t ");
        statement.append("ON t.vcenter_uuid = s.vcenter_uuid AND t.ts = s.sample_ts");
        select = statement.toString();
        return execute();
    }

    @Override
    protected ArrayList<PerfStatsNormalizedVmDataPoint> executeImpl() throws SQLException {

        PreparedStatement st = prepareStatement(select);

        ResultSet rs = st.executeQuery();
        ArrayList<PerfStatsNormalizedVmDataPoint> dataPoints = new ArrayList<PerfStatsNormalizedVmDataPoint>();

        while (rs.next()) {
            PerfStatsNormalizedVmDataPoint dp = new PerfStatsNormalizedVmDataPoint();

            dp.setDataPoint(rs);
            dataPoints.add(dp);
        }

        return dataPoints;
    }
}
