/*
 * Holds all SQL for notification rows so that two tables with identical columns can share it: each
 * subclass passes its table name, which is concatenated into every statement. Reads go through
 * query and ROW_MAPPER; writes bind one Notification through toParams, or a list through its array
 * form for batches. insert lets the database assign ids, while insertWithId keeps the given ids,
 * skips those already present and then calls syncIdSequence for the table.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Notifications kept in one table (notifications or support_notifications).
 */
abstract class NotificationTableDAOImpl extends BaseDAOImpl {
    /**
     * COLUMNS and VALUES must list the same fields in the same order, since they are paired by
     * position in both the INSERT and the row-value UPDATE. id is in neither, so updates never
     * change it.
     */
    private static final String COLUMNS =
            "message, source, severity, state, comment, notifiedtimestamp, updatetimestamp, email_state, processed";
    private static final String VALUES =
            ":message, :source, :severity, :state, :comment, :notifiedtimestamp, :updatetimestamp, :emailState, :processed";

    /**
     * JDBC getInt and getBoolean return 0 and false for SQL NULL, so a null email_state or
     * processed reads as 0 or false.
     */
    private static final RowMapper<Notification> ROW_MAPPER = new RowMapper<Notification>() {
        @Override
        public Notification mapRow(ResultSet rs, int rowNum) throws SQLException {
            Notification n = new Notification();
            n.setId(rs.getLong("id"));
            n.setMessage(rs.getString("message"));
            n.setSource(rs.getString("source"));
            n.setSeverity(rs.getString("severity"));
            n.setState(rs.getString("state"));
            n.setComment(rs.getString("comment"));
            n.setNotifiedtimestamp(rs.getTimestamp("notifiedtimestamp"));
            n.setUpdatetimestamp(rs.getTimestamp("updatetimestamp"));
            n.setEmailState(rs.getInt("email_state"));
            n.setProcessed(rs.getBoolean("processed"));
            return n;
        }
    };

    /**
     * Table name placed straight into SQL text; set only by subclass constructors.
     */
    private final String table;

    protected NotificationTableDAOImpl(Class<?> applicationConfigClass, String table) {
        super(applicationConfigClass);
        this.table = table;
    }

    /**
     * Pages by id: with minSeqnum 10 and limit 5 it returns up to five rows with ids 11 and above
     * in ascending order; a null limit returns every later row. limit is bound even when null, as
     * an unused named parameter is ignored.
     */
    public List<Notification> getFromSeqNumber(long minSeqnum, Integer limit) throws DAOException {
        MapSqlParameterSource params = new MapSqlParameterSource("minSeqnum", minSeqnum).addValue("limit", limit);
        return query("WHERE id > :minSeqnum ORDER BY id" + (limit == null ? "" : " LIMIT :limit"), params);
    }

    /**
     * Inclusive of timestamp, unlike the strict id bound of getFromSeqNumber.
     */
    public List<Notification> getFromTimestamp(Timestamp timestamp) throws DAOException {
        return query("WHERE notifiedtimestamp >= :timestamp ORDER BY notifiedtimestamp, id",
                new MapSqlParameterSource("timestamp", timestamp));
    }

    public List<Notification> getByProcessedState(boolean processed) throws DAOException {
        return query("WHERE processed = :processed ORDER BY id", new MapSqlParameterSource("processed", processed));
    }

    /**
     * count(*) yields exactly one row even with no match, so queryForObject returns 0 rather than
     * failing; message must match exactly.
     */
    public int countFromTimestamp(String message, Timestamp timestamp) throws DAOException {
        try {
            return jdbc.queryForObject("SELECT count(*) FROM " + table + " WHERE message = :message"
                    + " AND notifiedtimestamp >= :timestamp", new MapSqlParameterSource("message", message)
                    .addValue("timestamp", timestamp), Integer.class);
        } catch (DataAccessException e) {
            throw failure("read " + table, e);
        }
    }

    public void insert(List<Notification> notifications) throws DAOException {
        try {
            // Each element becomes one batch entry; the id is not inserted, so the database
            // assigns it and any id set on the objects is ignored.
            jdbc.batchUpdate("INSERT INTO " + table + " (" + COLUMNS + ") VALUES (" + VALUES + ")", toParams(notifications));
        } catch (DataAccessException e) {
            throw failure("insert into " + table, e);
        }
    }

    /**
     * For rows that already carry ids; an id already in the table is skipped rather than failing
     * the batch. Returns the number of rows actually inserted.
     */
    public int insertWithId(List<Notification> notifications) throws DAOException {
        try {
            int[] counts = jdbc.batchUpdate("INSERT INTO " + table + " (id, " + COLUMNS + ") VALUES (:id, " + VALUES
                    + ") ON CONFLICT (id) DO NOTHING", toParams(notifications));
            // Run only after the batch, once all explicit ids are written.
            syncIdSequence(table);
            int rows = 0;
            // Each entry reports 1 when inserted and 0 when skipped by the conflict clause; a
            // driver may report a negative value such as Statement.SUCCESS_NO_INFO, counted as 0,
            // so counts {1, 0, -2} give 1.
            for (int count : counts) {
                rows += Math.max(count, 0);
            }
            return rows;
        } catch (DataAccessException e) {
            throw failure("insert into " + table, e);
        }
    }

    public int update(Notification notification) throws DAOException {
        try {
            // Overwrites every column in COLUMNS from the object, so fields left null become NULL;
            // returns 0 when no row has the id.
            return jdbc.update("UPDATE " + table + " SET (" + COLUMNS + ") = (" + VALUES + ") WHERE id = :id",
                    toParams(notification));
        } catch (DataAccessException e) {
            throw failure("update " + table, e);
        }
    }

    public int purge() throws DAOException {
        return purgeTable(table);
    }

    private List<Notification> query(String condition, MapSqlParameterSource params) throws DAOException {
        try {
            return jdbc.query("SELECT * FROM " + table + " " + condition, params, ROW_MAPPER);
        } catch (DataAccessException e) {
            throw failure("read " + table, e);
        }
    }

    /**
     * A null processed is written as false. id is bound even for insert, where the SQL does not
     * use it.
     */
    private static SqlParameterSource toParams(Notification n) {
        return new MapSqlParameterSource("id", n.getId())
                .addValue("message", n.getMessage())
                .addValue("source", n.getSource())
                .addValue("severity", n.getSeverity())
                .addValue("state", n.getState())
                .addValue("comment", n.getComment())
                .addValue("notifiedtimestamp", n.getNotifiedtimestamp())
                .addValue("updatetimestamp", n.getUpdatetimestamp())
                .addValue("emailState", n.getEmailState())
                .addValue("processed", n.getProcessed() != null && n.getProcessed());
    }

    private static SqlParameterSource[] toParams(List<Notification> notifications) {
        SqlParameterSource[] params = new SqlParameterSource[notifications.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = toParams(notifications.get(i));
        }
        return params;
    }
}
