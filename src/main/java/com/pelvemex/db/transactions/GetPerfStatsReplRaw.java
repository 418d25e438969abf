/*
 * Reads one replication data point from a raw stats table, holding its two most recent samples.
 * latest and latestRealtime differ only in the table they point at: each stores the VM UUID,
 * replication ID and table name in fields, then calls execute(). The inherited execute() reaches
 * executeImpl(), which builds the query from those fields, so the fields must be set first.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsRawReplDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetPerfStatsReplRaw extends DatabaseOperation<PerfStatsNormalizedReplDataPoint>
{
    private String tableName = null;

    private String vmInstanceUuid;
    /**
     * A value of 0 means no replication filter is applied.
     */
    private long replId;
    @Override
    protected DatabaseId whichDatabase()
    {
        return DatabaseId.PerformanceDatabase;
    }

    public PerfStatsNormalizedReplDataPoint latest(final String vmUUID, final long replId)
            throws PersistenceException
    {
        this.vmInstanceUuid = vmUUID;
        this.replId = replId;
        tableName = "repl_perf_stats_raw";
        return execute();
    }

    public PerfStatsNormalizedReplDataPoint latestRealtime(final String vmInstanceUuid, final long replId)
            throws PersistenceException
    {
        this.vmInstanceUuid = vmInstanceUuid;
        this.replId = replId;
        tableName = "repl_perf_stats_raw_realtime";
        return execute();
    }

    @Override
    protected PerfStatsNormalizedReplDataPoint executeImpl()
            throws SQLException, PersistenceException
    {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement,
                DatabaseTransaction.joinColumns(new PerfStatsRawReplDataPoint().columns()), tableName);
        PerfStatsSQL.whereVmUUID(statement, false, vmInstanceUuid);
        if (replId != 0) {
            // The flag is true on the assumption that the VM UUID clause was already written, so
            // this filter is joined with AND.
            DatabaseTransaction.appendWhereOrAnd(statement, true);
            statement.append(" repl_id = " + replId + " ");
        }
        DatabaseTransaction.appendOrderByForVM(statement, Ordering.DESCENDING, Util.Metric.TIMESTAMP);
        // Descending order with limit 2 fetches only the newest two samples; samples at t1<t2<t3
        // give end=t3 and start=t2.
        DatabaseTransaction.appendLimit(statement, 2);
        String select = statement.toString();

        PreparedStatement ps = prepareStatement(select);
        ResultSet rs = ps.executeQuery();
        PerfStatsNormalizedReplDataPoint dp = new PerfStatsNormalizedReplDataPoint();
        int count = 0;
        // With no rows the point is returned empty; with one row only its end side is filled.
        if (rs.next()) {
            dp.setEndData(rs);
            ++count;
        }
        if (rs.next()) {
            dp.setStartData(rs);
            ++count;
        }
        return dp;
    }
}
