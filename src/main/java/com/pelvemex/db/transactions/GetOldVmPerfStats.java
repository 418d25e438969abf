/*
 * Loads one stored snapshot of old performance records of type 0 from the vmvd_old_perf_stats
 * table in the performance database. The no-argument constructor matches every type-0 row, while
 * the Date constructor restricts the query to rows sampled after that time. processResultSet reads
 * only the first returned row, turns its JSON objects column into OldVmPerfStat records with Gson,
 * and pairs them with that row's sample time. An empty result gives an empty container.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.OldVmPerfStat;
import com.pelvemex.db.OldVmPerfStatContainer;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

public class GetOldVmPerfStats extends DatabaseOperation<OldVmPerfStatContainer> {

    private static final Logger logger = Logger.getLogger("sql");

    /**
     * Set to the construction time by default but used only when queryByTime is true, which only
     * the Date constructor turns on.
     */
    Date timestamp = Calendar.getInstance().getTime();
    boolean queryByTime = false;

    public GetOldVmPerfStats() {
    }

    public GetOldVmPerfStats(Date timestamp) {
        this.timestamp = timestamp;
        queryByTime = true;
    }

    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected OldVmPerfStatContainer executeImpl() throws SQLException {
        if (queryByTime) {
            return queryByTime();
        } else {
            return query();
        }
    }

    /**
     * The type value 0 is quoted directly into the SQL text, so nothing is bound before the query
     * runs.
     */
    protected OldVmPerfStatContainer query() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM ");
        query.append("vmvd_old_perf_stats");
        query.append(" where type=");
        query.append("'");
        query.append(0);
        query.append("'");
        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
    }

    /**
     * The given time is formatted with DateFormatISO8601 and embedded as a quoted literal. Because
     * the test is strictly greater, a sample stamped exactly at that time is not returned.
     */
    protected OldVmPerfStatContainer queryByTime() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM ");
        query.append("vmvd_old_perf_stats");
        query.append(" where type=");
        query.append("'");
        query.append(0);
        query.append("'");
        query.append(" and sample_ts > ");
        query.append("'");
        query.append(DateFormatISO8601.format(timestamp)).append("'");
        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
    }

    /**
     * The anonymous TypeToken subclass keeps the element type, so Gson builds OldVmPerfStat
     * instances rather than maps. The records are then copied into a fresh list that the container
     * receives.
     */
    private OldVmPerfStatContainer processResultSet(ResultSet rs) throws SQLException {
        Collection<OldVmPerfStat> result = new ArrayList<OldVmPerfStat>();
        if (rs.next()) {
            long timestamp = rs.getTimestamp("sample_ts").getTime();
            String json = rs.getString("objects");
            Type collectionType = new TypeToken<Collection<OldVmPerfStat>>() {
            }.getType();
            Collection<OldVmPerfStat> records = new Gson().fromJson(json, collectionType);

            for (OldVmPerfStat rec : records) {
                result.add(rec);
            }
            OldVmPerfStatContainer container = new OldVmPerfStatContainer(timestamp, result);
            logger.debug("# of records: " + container.getRecords().size());
            return container;
        } else {
            logger.debug("# of records: 0");
            return new OldVmPerfStatContainer();
        }
    }
}
