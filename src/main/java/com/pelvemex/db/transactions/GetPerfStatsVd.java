/*
 * Reads normalized virtual-disk performance samples from vd_perf_stats, filtered by time window,
 * virtual disk and vCenter, in timestamp order and capped at maxCount. vdPerfStats builds the
 * query into the select field and then calls execute(). executeImpl prepares that text and maps
 * every row to a data point.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsSQL;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class GetPerfStatsVd extends DatabaseOperation<ArrayList<PerfStatsNormalizedVdDataPoint>> {

    /**
     * Set by vdPerfStats just before execute(). executeImpl runs whatever it holds.
     */
    private String select = null;

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    public ArrayList<PerfStatsNormalizedVdDataPoint> vdPerfStats(
            Date start, Date end, Ordering ordering, int maxCount, String vcenterUuid, String vdiskUuid)
                    throws PersistenceException {

        StringBuilder statement = new StringBuilder();

        String[] columns = new PerfStatsNormalizedVdDataPoint().columns();
        String joinedColumns = DatabaseTransaction.joinColumns(columns);
        DatabaseTransaction.appendSelect(statement, joinedColumns, "vd_perf_stats");
        // The flag threads through the where helpers. Each helper receives whether an earlier
        // condition was written, and OR-ing in its result keeps the flag true once any helper has
        // written one.
        boolean and = PerfStatsSQL.whereTimestamp(statement, false, start, end);
        and |= PerfStatsSQL.whereVDiskUUID(statement, and, vdiskUuid);
        and |= PerfStatsSQL.whereVCenterUUID(statement, and, vcenterUuid);

        DatabaseTransaction.appendOrderByForVDisk(statement, ordering, Util.Metric.TIMESTAMP);
        DatabaseTransaction.appendLimit(statement, maxCount);
        select = statement.toString();
        return execute();

    }

    @Override
    protected ArrayList<PerfStatsNormalizedVdDataPoint> executeImpl() throws SQLException {

        PreparedStatement st = prepareStatement(select);

        ResultSet rs = st.executeQuery();
        ArrayList<PerfStatsNormalizedVdDataPoint> dataPoints = new ArrayList<PerfStatsNormalizedVdDataPoint>();

        // Unlike the system query, rows are not checked for a null timestamp, so every row becomes
        // a data point.
        while (rs.next()) {
            PerfStatsNormalizedVdDataPoint dp = new PerfStatsNormalizedVdDataPoint();

            dp.setDataPoint(rs);
            dataPoints.add(dp);
        }

        return dataPoints;
    }
}
