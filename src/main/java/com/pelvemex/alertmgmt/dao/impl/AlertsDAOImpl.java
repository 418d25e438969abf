/*
 * Stores alerts in the alerts table as JSON through the template shared per application
 * configuration class, with one instance per class. Reads map the data column back with Gson.
 * upsert writes the id, the modification time and the JSON in one statement, so the column that
 * getFromLastModifiedTime filters on holds the same time that is serialised in the JSON.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.google.gson.Gson;
import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * AlertsDAO on the alerts table: id, last_modified_time (ms) and the alert as JSON.
 */
public class AlertsDAOImpl extends BaseDAOImpl implements AlertsDAO {
    private static final Map<Class<?>, AlertsDAOImpl> instances = new HashMap<>();
    private static final Gson gson = new Gson();

    private static final RowMapper<Alert> ROW_MAPPER = new RowMapper<Alert>() {
        @Override
        public Alert mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The row's id and time columns are not read here; the alert's fields come only from
            // its JSON.
            return gson.fromJson(rs.getString("data"), Alert.class);
        }
    };

    private AlertsDAOImpl(Class<?> applicationConfigClass) {
        super(applicationConfigClass);
    }

    public static synchronized AlertsDAO getInstance(Class<?> applicationConfigClass) {
        AlertsDAOImpl instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new AlertsDAOImpl(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }

    @Override
    public List<Alert> get() throws DAOException {
        try {
            return jdbc.query("SELECT data::text AS data FROM alerts ORDER BY id", ROW_MAPPER);
        } catch (DataAccessException e) {
            throw failure("read alerts", e);
        }
    }

    @Override
    public Alert getById(long id) {
        // This method does not wrap DataAccessException into DAOException, matching the interface,
        // which declares none.
        List<Alert> alerts = jdbc.query("SELECT data::text AS data FROM alerts WHERE id = :id",
                new MapSqlParameterSource("id", id), ROW_MAPPER);
        return alerts.isEmpty() ? null : alerts.get(0);
    }

    @Override
    public List<String> getJson() throws DAOException {
        try {
            return jdbc.queryForList("SELECT data::text FROM alerts ORDER BY id", new MapSqlParameterSource(),
                    String.class);
        } catch (DataAccessException e) {
            throw failure("read alerts", e);
        }
    }

    @Override
    public List<String> getFromLastModifiedTime(long fromTime) throws DAOException {
        try {
            // The comparison is strict: with fromTime 1000, an alert modified at 1000 is skipped
            // and one at 1001 is returned. Ordering by id within equal times keeps the order
            // fixed.
            return jdbc.queryForList("SELECT data::text FROM alerts WHERE last_modified_time > :fromTime"
                    + " ORDER BY last_modified_time, id", new MapSqlParameterSource("fromTime", fromTime), String.class);
        } catch (DataAccessException e) {
            throw failure("read alerts", e);
        }
    }

    @Override
    public void upsert(Alert alert, boolean updateModifiedTime) {
        // The time is stamped before toJson, so the JSON and the column agree; without the flag
        // both take the alert's own time.
        if (updateModifiedTime) {
            alert.setLastModifiedTimeInMs(System.currentTimeMillis());
        }
        // On an existing id, both the time and the data are overwritten with the incoming values,
        // even when the incoming time is older.
        jdbc.update("INSERT INTO alerts (id, last_modified_time, data) VALUES (:id, :time, CAST(:data AS jsonb))"
                + " ON CONFLICT (id) DO UPDATE SET last_modified_time = EXCLUDED.last_modified_time, data = EXCLUDED.data",
                new MapSqlParameterSource("id", alert.getId())
                        .addValue("time", alert.getLastModifiedTimeInMs())
                        .addValue("data", gson.toJson(alert)));
    }
}
