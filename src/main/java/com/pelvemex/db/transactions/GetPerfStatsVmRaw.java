/*
 * Reads the two newest raw samples of one VM from vm_perf_stats_raw and folds them into a single
 * normalized VM data point. The newest sample becomes the end data and the previous one becomes
 * the start data. latest(vmUUID) stores the UUID and the table name in fields before calling
 * execute(). executeImpl builds the query from those fields.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PerfStatsRawVmDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetPerfStatsVmRaw extends DatabaseOperation<PerfStatsNormalizedVmDataPoint> {

    private String tableName = null;
    private String vmUUID;

    // Get the two last rows from the short-term table by specific vmUUID
    public PerfStatsNormalizedVmDataPoint latest(String vmUUID) throws PersistenceException {
        this.vmUUID = vmUUID;
        tableName = "vm_perf_stats_raw";
        return execute();
    }

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    @Override
    protected PerfStatsNormalizedVmDataPoint executeImpl() throws SQLException, PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsRawVmDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);
        DatabaseTransaction.appendSelect(statement, joinedColumns, tableName);
        // The VM filter is the first condition, so false is passed as the flag. With DESCENDING
        // order and a limit of 2, only the latest pair for that VM is read.
        PerfStatsSQL.whereVmUUID(statement, false, vmUUID);
        DatabaseTransaction.appendOrderByForVM(statement, Ordering.DESCENDING, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, 2);
        String select = statement.toString();

        PreparedStatement ps = prepareStatement(select);
        ResultSet rs = ps.executeQuery();
        PerfStatsNormalizedVmDataPoint dp = new PerfStatsNormalizedVmDataPoint();
        int count = 0;
        // A VM with one raw row gets end data only. With no rows, dp is returned exactly as
        // constructed.
        if (rs.next()) {
            dp.setEndData(rs);
            count++;
        }
        if (rs.next()) {
            dp.setStartData(rs);
            count++;
        }
        return dp;
    }

}
