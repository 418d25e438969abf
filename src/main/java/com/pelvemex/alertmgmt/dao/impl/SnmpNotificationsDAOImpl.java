/*
 * Stores SNMP notifications in snmp_notifications, writing the state enum as an integer code and
 * reading it back with State.fromCode, and writing the alert state as its enum name. Reads go
 * through query and ROW_MAPPER; writes bind parameters through toParams, whose single-object form
 * serves insert, update and the state-only batch update alike. One instance is kept per
 * configuration class.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.SnmpNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * SnmpNotificationsDAO on the snmp_notifications table; the state column holds the state's code.
 */
public class SnmpNotificationsDAOImpl extends BaseDAOImpl implements SnmpNotificationsDAO {
    private static final String TABLE = "snmp_notifications";
    private static final Map<Class<?>, SnmpNotificationsDAOImpl> instances = new HashMap<>();

    /**
     * alert_state holds an AlertState constant's name; NULL maps to null, while an unknown name
     * makes valueOf throw IllegalArgumentException.
     */
    private static final RowMapper<SnmpNotification> ROW_MAPPER = new RowMapper<SnmpNotification>() {
        @Override
        public SnmpNotification mapRow(ResultSet rs, int rowNum) throws SQLException {
            String alertState = rs.getString("alert_state");
            SnmpNotification n = new SnmpNotification(rs.getTimestamp("notifiedtimestamp"), rs.getString("messageid"),
                    rs.getString("message"), alertState == null ? null : AlertState.valueOf(alertState));
            n.setId(rs.getLong("id"));
            // A NULL state column reads as code 0 through getInt before fromCode converts it.
            n.setState(SnmpNotification.State.fromCode(rs.getInt("state")));
            return n;
        }
    };

    private SnmpNotificationsDAOImpl(Class<?> applicationConfigClass) {
        super(applicationConfigClass);
    }

    public static synchronized SnmpNotificationsDAO getInstance(Class<?> applicationConfigClass) {
        SnmpNotificationsDAOImpl instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new SnmpNotificationsDAOImpl(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }

    /**
     * With minSeqnum 10 and limit 5, returns up to five rows with ids 11 and above in id order; a
     * null limit drops the LIMIT clause.
     */
    @Override
    public List<SnmpNotification> getFromSeqNumber(long minSeqnum, Integer limit) throws DAOException {
        MapSqlParameterSource params = new MapSqlParameterSource("minSeqnum", minSeqnum).addValue("limit", limit);
        return query("WHERE id > :minSeqnum ORDER BY id" + (limit == null ? "" : " LIMIT :limit"), params);
    }

    /**
     * state must not be null, since its code is read to bind the parameter.
     */
    @Override
    public List<SnmpNotification> getByState(SnmpNotification.State state) throws DAOException {
        return query("WHERE state = :state ORDER BY id", new MapSqlParameterSource("state", state.getCode()));
    }

    /**
     * id is not inserted, so the database assigns it.
     */
    @Override
    public void insert(List<SnmpNotification> notifications) throws DAOException {
        try {
            jdbc.batchUpdate("INSERT INTO " + TABLE + " (notifiedtimestamp, messageid, message, state, alert_state)"
                    + " VALUES (:timestamp, :messageId, :message, :state, :alertState)", toParams(notifications));
        } catch (DataAccessException e) {
            throw failure("insert into " + TABLE, e);
        }
    }

    /**
     * Writes only the state column for each id; the other bound values go unused here, so changed
     * messages or timestamps are not saved by this call.
     */
    @Override
    public void updateState(List<SnmpNotification> notifications) throws DAOException {
        try {
            jdbc.batchUpdate("UPDATE " + TABLE + " SET state = :state WHERE id = :id", toParams(notifications));
        } catch (DataAccessException e) {
            throw failure("update " + TABLE, e);
        }
    }

    /**
     * Rewrites every column but id and returns the number of rows changed, 0 when the id is
     * absent.
     */
    @Override
    public int update(SnmpNotification notification) throws DAOException {
        try {
            return jdbc.update("UPDATE " + TABLE + " SET notifiedtimestamp = :timestamp, messageid = :messageId,"
                    + " message = :message, state = :state, alert_state = :alertState WHERE id = :id",
                    toParams(notification));
        } catch (DataAccessException e) {
            throw failure("update " + TABLE, e);
        }
    }

    @Override
    public int purge() throws DAOException {
        return purgeTable(TABLE);
    }

    private List<SnmpNotification> query(String condition, MapSqlParameterSource params) throws DAOException {
        try {
            return jdbc.query("SELECT * FROM " + TABLE + " " + condition, params, ROW_MAPPER);
        } catch (DataAccessException e) {
            throw failure("read " + TABLE, e);
        }
    }

    /**
     * getState must not be null since its code is read; a null alert state is bound as NULL,
     * otherwise its enum name is written, matching what ROW_MAPPER reads back.
     */
    private static SqlParameterSource toParams(SnmpNotification n) {
        return new MapSqlParameterSource("id", n.getId())
                .addValue("timestamp", n.getTimestamp())
                .addValue("messageId", n.getMessageId())
                .addValue("message", n.getMessage())
                .addValue("state", n.getState().getCode())
                .addValue("alertState", n.getAlertState() == null ? null : n.getAlertState().name());
    }

    private static SqlParameterSource[] toParams(List<SnmpNotification> notifications) {
        SqlParameterSource[] params = new SqlParameterSource[notifications.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = toParams(notifications.get(i));
        }
        return params;
    }
}
