/*
 * Reads vm_change_rate rows whose snapshot_creation_time falls in a window, from the performance
 * database, up to a row cap. executeImpl binds the constructor's bounds and cap into QUERY_STRING
 * and hands the result set to the static mapper, which leaves reading each row's columns to
 * ChangeRateHistory.setDataPoint.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class GetVmChangeRateDataPoints extends DatabaseOperation<List<ChangeRateHistory>> {

    /**
     * Exclusive lower bound on snapshot_creation_time, built from epoch milliseconds; endTime is
     * the inclusive upper bound.
     */
    Timestamp beginTime;
    Timestamp endTime;
    int limit;

    public GetVmChangeRateDataPoints(long beginTime, long endTime, int limit) {
        this.beginTime = new Timestamp(beginTime);
        this.endTime = new Timestamp(endTime);
        this.limit = limit;
    }

    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    /**
     * Oldest snapshots first, then capped, so limit 5 keeps the five earliest rows in the window;
     * one constant serves every instance.
     */
    static final String QUERY_STRING = ("SELECT * FROM vm_change_rate "
            + "where snapshot_creation_time > ? and snapshot_creation_time <= ? order by snapshot_creation_time asc limit ?").intern();

    @Override
    protected List<ChangeRateHistory> executeImpl() throws SQLException, PersistenceException {

        PreparedStatement st = prepareStatement(QUERY_STRING);
        int counter = 1;
        st.setTimestamp(counter++, beginTime);
        st.setTimestamp(counter++, endTime);
        st.setInt(counter++, limit);

        ResultSet rs = st.executeQuery();

        return toVmChangeRateDataPointList(rs);
    }

    public static List<ChangeRateHistory> toVmChangeRateDataPointList(ResultSet rs)
            throws SQLException {

        List<ChangeRateHistory> list = new ArrayList<>();
        while (rs.next()) {
            ChangeRateHistory dp = new ChangeRateHistory();
            // setDataPoint reads the row the cursor is on and must not move rs, or the loop would
            // skip rows.
            dp.setDataPoint(rs);
            list.add(dp);
        }

        return list;
    }
}
