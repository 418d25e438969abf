/*
 * executeImpl picks the mode by precedence: a set singleRecType wins, then a non-null
 * pelvemexUuid, and otherwise the time query runs. Each constructor fills only the fields its mode
 * reads, so the rest stay null or at their defaults. Every mode maps rows to DeletedVmRecord
 * through toDeletedVmRecord and returns a list; outside the time mode it holds at most one record.
 * Queries go to the configuration database unless the three-argument constructor names another.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads vm_deleted rows in one of three modes chosen in executeImpl: a single oldest or latest
 * row, the latest row for one pelvemex uuid, or rows in a time window.
 */
public class GetDeletedVms extends DatabaseOperation<List<DeletedVmRecord>> {
    public enum SINGLE_RECORD_TYPE {
        OLDEST, LATEST
    }

    private static final Logger logger = Logger.getLogger("sql");
    private Date startTime;
    private Date endTime;
    /**
     * Row cap for the time mode only; the other queries use LIMIT 1.
     */
    private int limit = 5000;
    boolean isPastEqual = false;
    private String pelvemexUuid;
    private SINGLE_RECORD_TYPE singleRecType = null;
    /**
     * Only the constructor that takes a DatabaseId changes this; the other constructors keep the
     * configuration database.
     */
    private DatabaseId databasId = DatabaseId.ConfigurationDatabase;


    public GetDeletedVms(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        singleRecType = null;
    }

    public GetDeletedVms(Date startTime, Date endTime, DatabaseId databaseId) {
        assert databaseId != null : "databaseId is null";
        this.startTime = startTime;
        this.endTime = endTime;
        singleRecType = null;
        this.databasId = databaseId;
    }

    /**
     * Delegates to the two-argument constructor, so this form always uses the configuration
     * database.
     */
    public GetDeletedVms(Date startTime, Date endTime, int limit, boolean isPastEqual) {
        this(startTime, endTime);
        this.limit = limit;
        this.isPastEqual = isPastEqual;
        singleRecType = null;
    }

    /**
     * Leaves the times and the uuid null; executeImpl does not read them in this mode.
     */
    public GetDeletedVms(SINGLE_RECORD_TYPE singleRecordType) {
        singleRecType = singleRecordType;
    }

    public GetDeletedVms(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
        singleRecType = null;
    }

    @Override
    public DatabaseId whichDatabase() {
        return databasId;
    }

    @Override
    protected List<DeletedVmRecord> executeImpl() throws SQLException {
        if (singleRecType != null) {
            List<DeletedVmRecord> records = new ArrayList<DeletedVmRecord>();
            DeletedVmRecord rec = null;

            switch (singleRecType) {
            case OLDEST:
                rec = getOldestVm();
                break;
            case LATEST:
            default:
                rec = getLatestVm();
                break;
            }

            // An empty vm_deleted table gives a null record and so an empty list.
            if (rec != null) {
                records.add(rec);
            }
            return records;
        } else if (pelvemexUuid != null) {
            return getVmById();
        } else {
            return getVmsByTime();
        }
    }

    protected List<DeletedVmRecord> getVmById() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM vm_deleted where pelvemex_uuid=?");
        // Newest first with LIMIT 1 keeps only the most recent deletion recorded for this uuid.
        query.append(" ORDER BY sample_ts DESC LIMIT 1");

        logger.trace(query.toString());

        PreparedStatement st = prepareStatement(query.toString());
        st.setString(1, pelvemexUuid);
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
    }

    protected List<DeletedVmRecord> getVmsByTime() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM vm_deleted ");
        // The window applies only when both times are set. If either is null, the query has no
        // WHERE clause and returns the oldest limit rows of the whole table, for example the first
        // 5000.
        if (startTime != null && endTime != null) {
            query.append("where sample_ts ");
            // isPastEqual makes the start bound inclusive; the end bound is always inclusive.
            if (isPastEqual) {
                query.append(" >= ");
            } else {
                query.append(" > ");
            }
            query.append("'");
            // Times are written in as quoted ISO 8601 text rather than bound as parameters.
            query.append(DateFormatISO8601.format(startTime)).append("'");
            query.append(" and sample_ts");
            query.append(" <= '");
            query.append(DateFormatISO8601.format(endTime)).append("'");
        }

        query.append(" ORDER BY sample_ts ASC LIMIT ");
        query.append(limit);

        logger.trace(query.toString());

        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultSet(rs);
    }

    /**
     * Ascending order with LIMIT 1 yields the row with the earliest sample_ts; getLatestVm differs
     * only in using DESC.
     */
    protected DeletedVmRecord getOldestVm() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM vm_deleted ORDER BY sample_ts ASC LIMIT 1");

        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultRecord(rs);
    }

    protected DeletedVmRecord getLatestVm() throws SQLException {
        StringBuffer query = new StringBuffer("SELECT * FROM vm_deleted ORDER BY sample_ts DESC LIMIT 1");

        PreparedStatement st = prepareStatement(query.toString());
        ResultSet rs = st.executeQuery();
        return processResultRecord(rs);
    }

    List<DeletedVmRecord> processResultSet(ResultSet rs) throws SQLException {
        List<DeletedVmRecord> result = new ArrayList<>();
        if (rs == null) {
            return result;
        }

        while (rs.next()) {
            DeletedVmRecord record = toDeletedVmRecord(rs);
            result.add(record);
        }
        return result;
    }

    /**
     * Reads only the first row, and returns null for a null or empty result set.
     */
    DeletedVmRecord processResultRecord(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }

        DeletedVmRecord record = null;
        if (rs.next()) {
            record = toDeletedVmRecord(rs);
        }
        return record;
    }

    DeletedVmRecord toDeletedVmRecord(ResultSet rs) throws SQLException {
        DeletedVmRecord record = new DeletedVmRecord();
        record.setDataPoint(rs);

        logger.trace(record.toString());
        return record;
    }
}
