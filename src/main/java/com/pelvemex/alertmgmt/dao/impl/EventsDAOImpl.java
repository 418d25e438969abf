/*
 * Holds the SQL shared by an event table whose name the subclass passes in: reads by id or by
 * timestamp, inserts, and a purge that keeps the newest rows. insert stores a batch and then hands
 * the same events to the alert service of the same configuration class, which stores their
 * notifications and logs its own failures instead of throwing them. insertWithId stores peer rows
 * under their own ids and then moves the id sequence past them.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.alert.AlertServiceInitializer;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Events kept in one table (user_messages or support_messages).
 */
abstract class EventsDAOImpl extends BaseDAOImpl {
    /**
     * COLUMNS and VALUES name the same six fields in the same order; toParams must bind every name
     * used in VALUES.
     */
    private static final String COLUMNS = "message_id, type, timestamp, message, subsystem, controller";
    private static final String VALUES = ":messageId, :type, :timestamp, :message, :subsystem, :controller";

    private static final RowMapper<Event> ROW_MAPPER = new RowMapper<Event>() {
        @Override
        public Event mapRow(ResultSet rs, int rowNum) throws SQLException {
            String type = rs.getString("type");
            // A null type column gives a null EventType; any other value must be an EventType
            // constant name, or valueOf throws IllegalArgumentException.
            Event event = new Event(rs.getString("message_id"), type == null ? null : EventType.valueOf(type),
                    rs.getTimestamp("timestamp"), rs.getString("message"), rs.getString("subsystem"));
            event.setId(rs.getLong("id"));
            event.setController(rs.getString("controller"));
            return event;
        }
    };

    private final String table;

    protected EventsDAOImpl(Class<?> applicationConfigClass, String table) {
        super(applicationConfigClass);
        this.table = table;
    }

    public List<Event> getFromSeqNumber(long minSeqnum, Integer limit) throws DAOException {
        // limit is bound even when null, because in that case the LIMIT clause is left out of the
        // SQL.
        MapSqlParameterSource params = new MapSqlParameterSource("minSeqnum", minSeqnum).addValue("limit", limit);
        try {
            return jdbc.query("SELECT * FROM " + table + " WHERE id > :minSeqnum ORDER BY id"
                    + (limit == null ? "" : " LIMIT :limit"), params, ROW_MAPPER);
        } catch (DataAccessException e) {
            throw failure("read " + table, e);
        }
    }

    public List<Event> getFromTimestamp(Timestamp timestamp, int limit) throws DAOException {
        MapSqlParameterSource params = new MapSqlParameterSource("timestamp", timestamp).addValue("limit", limit);
        try {
            return jdbc.query("SELECT * FROM " + table + " WHERE timestamp >= :timestamp ORDER BY timestamp, id LIMIT :limit",
                    params, ROW_MAPPER);
        } catch (DataAccessException e) {
            throw failure("read " + table, e);
        }
    }

    public void insert(List<Event> events) throws DAOException {
        try {
            jdbc.batchUpdate("INSERT INTO " + table + " (" + COLUMNS + ") VALUES (" + VALUES + ")", toParams(events));
        } catch (DataAccessException e) {
            throw failure("insert into " + table, e);
        }
        // This runs only after the batch succeeded, so a failed insert throws before any
        // notification is made.
        AlertServiceInitializer.getInstance(applicationConfigClass).raise(events);
    }

    public int insertWithId(List<Event> events) throws DAOException {
        try {
            int[] counts = jdbc.batchUpdate("INSERT INTO " + table + " (id, " + COLUMNS + ") VALUES (:id, " + VALUES
                    + ") ON CONFLICT (id) DO NOTHING", toParams(events));
            // The sequence is moved so that later inserts, which draw their ids from it, do not
            // collide with the peer ids just stored.
            syncIdSequence(table);
            int rows = 0;
            for (int count : counts) {
                // A driver may report a batch entry as a negative status instead of a row count;
                // clamping to 0 keeps it out of the sum, so counts {1, 0, -2} give 1.
                rows += Math.max(count, 0);
            }
            return rows;
        } catch (DataAccessException e) {
            throw failure("insert into " + table, e);
        }
    }

    public int purge() throws DAOException {
        return purgeTable(table);
    }

    private static SqlParameterSource[] toParams(List<Event> events) {
        SqlParameterSource[] params = new SqlParameterSource[events.size()];
        for (int i = 0; i < params.length; i++) {
            Event event = events.get(i);
            // id is bound for every row, but only insertWithId's SQL uses :id.
            params[i] = new MapSqlParameterSource("id", event.getId())
                    .addValue("messageId", event.getMessageId())
                    .addValue("type", event.getType() == null ? null : event.getType().name())
                    .addValue("timestamp", event.getTimestamp())
                    .addValue("message", event.getMessage())
                    .addValue("subsystem", event.getSubsystem())
                    .addValue("controller", event.getController());
        }
        return params;
    }
}
