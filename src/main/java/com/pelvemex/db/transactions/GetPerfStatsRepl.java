/*
 * Builds and runs SELECT queries on the repl_perf_stats table, returning one normalized
 * replication data point per row. Each public method assembles the SQL text in a StringBuilder
 * from time, vCenter UUID, replication ID or destination ID filters, plus ordering and paging, and
 * stores it in the shared select field before calling execute(). The inherited execute() reaches
 * executeImpl(), which prepares and runs that stored text against the performance database. A
 * public method must therefore set select before execute() runs, and each call overwrites the
 * query left by the previous one.
 */
package com.pelvemex.db.transactions;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class GetPerfStatsRepl extends DatabaseOperation<ArrayList<PerfStatsNormalizedReplDataPoint>>
{
    /**
     * Caps the number of replication IDs accepted by groupReplPerfStats, not the number of rows
     * returned; 5001 IDs throws before any SQL is built or run.
     */
    private static final int MAX_REPL_RECORDS = 5000;

    /**
     * Query text handed from the public builder methods to executeImpl; null until one of them has
     * run.
     */
    private String select = null;

    @Override
    protected DatabaseId whichDatabase()
    {
        return DatabaseId.PerformanceDatabase;
    }

    /**
     * select * from repl_perf_stats where sample_ts >= ? and sample_ts <= ? and vcenter_uuid = ? and
     * repl_id = ? order by sample_ts
     */
    public ArrayList<PerfStatsNormalizedReplDataPoint> replPerfStats(final Date start, final Date end,
            final Ordering ordering, final int limit, final String vmInstanceUuid, final long replId)
            throws PersistenceException
    {
        // The long replId is boxed to a non-null Long, so this overload always adds the repl_id
        // filter, with offset fixed at 0.
        return replPerfStats(start, end, ordering, 0, limit, vmInstanceUuid, replId);
    }

    public ArrayList<PerfStatsNormalizedReplDataPoint> replPerfStats(final Date start, final Date end,
            final Ordering ordering, final int offset, final int limit, final String vmInstanceUuid, final Long replId)
            throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedReplDataPoint().columns()), "repl_perf_stats");
        // The flag records whether a clause has already been written, so later filters are joined
        // with AND instead of opening a WHERE; |= keeps it true once set.
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        and |= PerfStatsSQL.whereVCenterUUID(statement, and, vmInstanceUuid);
        // A null replId drops the repl_id filter, so rows for every replication of the matching
        // vCenter UUID and time range are returned.
        if (replId != null) {
            DatabaseTransaction.appendWhereOrAnd(statement, and);
            statement.append(" repl_id = " + replId + " ");
        }
        DatabaseTransaction.appendOrderByForVM(statement, ordering, Util.Metric.TIMESTAMP);
        // Offset is appended before limit, after ordering, so paging applies to the
        // timestamp-sorted rows.
        DatabaseTransaction.appendOffset(statement, offset);
        DatabaseTransaction.appendLimit(statement, limit);
        select = statement.toString();

        return execute();
    }

    public ArrayList<PerfStatsNormalizedReplDataPoint> replPerfStatsByDestinationIds(final Date start,
            final Date end, final Ordering ordering, final int offset, final int limit, final String vmInstanceUuid,
            List<Long> replDestIds)
            throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedReplDataPoint().columns()), "repl_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        and |= PerfStatsSQL.whereVCenterUUID(statement, and, vmInstanceUuid);
        // With a null or empty ID list no repl_dest_id clause is written, and only the time and
        // UUID filters apply.
        if (CollectionUtils.isNotEmpty(replDestIds)) {
            DatabaseTransaction.appendWhereOrAnd(statement, and ? true : false);
            statement.append(" " + "repl_dest_id" + " IN (");
            boolean first = true;
            // IDs are written comma-separated, so [3, 7] becomes "repl_dest_id IN (3,7)".
            for (Long replDestId : replDestIds) {
                if (!first) {
                    statement.append(",");
                }
                statement.append(replDestId);
                first = false;
            }
            statement.append(")");
        }
        DatabaseTransaction.appendOrderByForVM(statement, ordering, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendOffset(statement, offset);
        DatabaseTransaction.appendLimit(statement, limit);
        select = statement.toString();

        return execute();
    }

    /**
     * select * from repl_perf_stats where sample_ts >= ? and sample_ts <= ? and repl_id in (?)
     * order by sample_ts
     */
    public ArrayList<PerfStatsNormalizedReplDataPoint> groupReplPerfStats(final Date start, final Date end,
            final Ordering ordering, final int maxCount, final List<Long> replIds)
                    throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedReplDataPoint().columns()), "repl_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        if (CollectionUtils.isNotEmpty(replIds)) {
            DatabaseTransaction.appendWhereOrAnd(statement, and);
            // The size check runs after the WHERE/AND keyword is appended but before any ID is
            // written, so an oversized list never reaches the database.
            if (replIds.size() > MAX_REPL_RECORDS) {
                throw new RuntimeException(
                        "Exceeded the maximum return limit ( " + MAX_REPL_RECORDS +
                                " ) for Replication perf stats, in a group query");
            }
            statement.append(" repl_id IN (");
            boolean first = true;
            for (Long replId : replIds) {
                if (!first) {
                    statement.append(",");
                }
                statement.append(replId);
                first = false;
            }
            statement.append(")");
        }
        DatabaseTransaction.appendOrderByForVM(statement, ordering, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, maxCount);
        select = statement.toString();

        return execute();
    }

    /**
     * select * from repl_perf_stats where sample_ts >= ? and sample_ts <= ? and vcenter_uuid in (?)
     * order by sample_ts
     */
    public ArrayList<PerfStatsNormalizedReplDataPoint> groupReplPerfStatsByVm(final Date start, final Date end,
            final Ordering ordering, final int maxCount, final List<String> vcenterUuids)
                    throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();
        int actualLimit = maxCount;
        // A maxCount of 0 becomes a limit of 50000 rows rather than being passed through as zero.
        if (maxCount == 0) {
            actualLimit = 50000;
        }

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsNormalizedReplDataPoint().columns()), "repl_perf_stats");
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        // Its return value is not kept, because no further filters follow this one.
        PerfStatsSQL.whereVCenterUuidIn(statement, and, vcenterUuids);
        DatabaseTransaction.appendOrderByForVM(statement, ordering, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, actualLimit);
        select = statement.toString();

        return execute();
    }

    public ArrayList<PerfStatsNormalizedReplDataPoint> latestAllReplStats(final List<String> vmInstanceUuids,
            final int maxCount)
                    throws PersistenceException
    {
        StringBuilder statement = new StringBuilder();
        final String LATEST = "LATEST";
        final String INSIDE = "INSIDE";

        DatabaseTransaction.appendSelectWithAlias(statement,
                DatabaseTransaction.joinColumnsWithAlias(new PerfStatsNormalizedReplDataPoint().columns(), LATEST),
                "repl_perf_stats", LATEST);
        statement.append(" JOIN ( ");
        List<String> innerJoinColumns = Lists.newArrayList();
        // The inner query selects each (repl_dest_id, vcenter_uuid) pair's newest sample_ts,
        // aliased back to sample_ts so the join below can match it by name.
        innerJoinColumns.add(DatabaseTransaction.appendMinMaxColumn("sample_ts", MinMax.MAX, "sample_ts"));
        innerJoinColumns.add("repl_dest_id");
        innerJoinColumns.add("vcenter_uuid");
        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(innerJoinColumns.toArray(new String[innerJoinColumns.size()])),
                "repl_perf_stats");
        statement.append(" GROUP BY ");
        statement.append("repl_dest_id, vcenter_uuid ");
        statement.append(" ) " + INSIDE);
        // Joining on timestamp, destination ID and UUID keeps only each group's newest row; rows
        // tied at the same newest timestamp all survive the join.
        DatabaseTransaction.joinOnColumns(statement, LATEST, INSIDE,
                Lists.newArrayList("sample_ts", "repl_dest_id", "vcenter_uuid"));

        // The statement already ends with the join condition, so the flag is true and the UUID
        // filter is attached with AND.
        boolean where = true;
        if (CollectionUtils.isNotEmpty(vmInstanceUuids)) {
            DatabaseTransaction.appendWhereOrAnd(statement, where);
            where = false;
            statement.append(" " + LATEST + ".vcenter_uuid IN (");
            boolean first = true;
            for (String vcenter_uuid : vmInstanceUuids) {
                if (!first) {
                    statement.append(",");
                }
                // escape quotes so the value stays a single SQL string literal
                statement.append("'" + String.valueOf(vcenter_uuid).replace("'", "''") + "'");
                first = false;
            }
            statement.append(")");
        }
        // No ORDER BY is added, so row order is whatever the database returns for the join.
        DatabaseTransaction.appendLimit(statement, maxCount);
        select = statement.toString();

        return execute();
    }

    @Override
    protected ArrayList<PerfStatsNormalizedReplDataPoint> executeImpl() throws SQLException
    {
        // Runs the stored text as-is with no bound parameters, then maps each row, in result
        // order, to a new data point.
        PreparedStatement st = prepareStatement(select);
        ResultSet rs = st.executeQuery();
        ArrayList<PerfStatsNormalizedReplDataPoint> dataPoints = new ArrayList<>();

        while (rs.next()) {
            PerfStatsNormalizedReplDataPoint dp = new PerfStatsNormalizedReplDataPoint();
            dp.setDataPoint(rs);
            dataPoints.add(dp);
        }
        return dataPoints;
    }
}
