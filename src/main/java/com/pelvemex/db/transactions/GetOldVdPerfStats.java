/*
 * Loads one stored snapshot of old performance records of type 1 from the vmvd_old_perf_stats
 * table in the performance database. The constructor decides the query: without arguments every
 * type-1 row qualifies, and with a Date only rows sampled after that time do. processResultSet
 * reads only the first row returned, decodes its objects column from JSON with Gson into
 * OldVdPerfStat records, and wraps them with the row's sample time. With no row it returns an
 * empty container.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.OldVdPerfStat;
import com.pelvemex.db.OldVdPerfStatContainer;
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

public class GetOldVdPerfStats extends DatabaseOperation<OldVdPerfStatContainer> {

    private static final Logger logger = Logger.getLogger("sql");

    /**
     * Defaults to the construction time but is read only when queryByTime is true, which only the
     * Date constructor sets.
     */
    Date timestamp = Calendar.getInstance().getTime();
    boolean queryByTime = false;

    public GetOldVdPerfStats() {
    }

    public GetOldVdPerfStats(Date timestamp) {
        this.timestamp = timestamp;
        queryByTime = true;
    }

    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    @Override
    protected OldVdPerfStatContainer executeImpl() throws SQLException {
        if (queryByTime) {
            return queryByTime();
        } else {
            return query();
        }
    }

    /**
     * The type filter 1 is written into the SQL as a quoted literal, so the statement has no
     * placeholders to bind.
     */
    protected OldVdPerfStatContainer query() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM ");
        query.append("vmvd_old_perf_stats");
        query.append(" where type=");
        query.append("'");
        query.append(1);
        query.append("'");
        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
    }

    /**
     * The cut-off is formatted with DateFormatISO8601 and quoted into the SQL text. The comparison
     * is strict, so a row sampled exactly at the given time is excluded.
     */
    protected OldVdPerfStatContainer queryByTime() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM ");
        query.append("vmvd_old_perf_stats");
        query.append(" where type=");
        query.append("'");
        query.append(1);
        query.append("'");
        query.append(" and sample_ts > ");
        query.append("'");
        query.append(DateFormatISO8601.format(timestamp)).append("'");
        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
    }

    /**
     * The TypeToken subclass keeps the generic element type, so Gson builds OldVdPerfStat objects
     * rather than maps. The decoded records are copied into a new list before the container is
     * built.
     */
    private OldVdPerfStatContainer processResultSet(ResultSet rs) throws SQLException {
        Collection<OldVdPerfStat> result = new ArrayList<OldVdPerfStat>();
        if (rs.next()) {
            long timestamp = rs.getTimestamp("sample_ts").getTime();
            String json = rs.getString("objects");
            Type collectionType = new TypeToken<Collection<OldVdPerfStat>>() {
            }.getType();
            Collection<OldVdPerfStat> records = new Gson().fromJson(json, collectionType);

            for (OldVdPerfStat rec : records) {
                result.add(rec);
            }
            OldVdPerfStatContainer container = new OldVdPerfStatContainer(timestamp, result);
            logger.debug("# of records found: " + container.getRecords().size());
            return container;
        } else {
            logger.debug("# of records found: 0");
            return new OldVdPerfStatContainer();
        }
    }
}
