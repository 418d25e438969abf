/*
 * Reads and writes notification policies, each stored as one JSON document in
 * notification_policies alongside its id and last-modified time. Reads that return policy objects
 * go through query, which appends a condition to the shared SELECT and maps each row back with
 * Gson; getJson and getFromLastModifiedTime return the raw JSON text instead. insert and update
 * first run checkBlackList, then stamp the policy's times and serialize it through toParams, so
 * the last_modified_time column and the lastModifiedTimeInMs inside the JSON carry the same value.
 * One instance is kept per configuration class, and its black list is replaced whenever
 * getInstance is called with one.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.google.gson.Gson;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * NotificationPoliciesDAO on the notification_policies table: id, last_modified_time (ms) and the
 * policy as JSON. Policies may not name the alert ids of the black list.
 */
public class NotificationPoliciesDAOImpl extends BaseDAOImpl implements NotificationPoliciesDAO {
    /**
     * One DAO per configuration class; read and written only inside the synchronized getInstance
     * methods.
     */
    private static final Map<Class<?>, NotificationPoliciesDAOImpl> instances = new HashMap<>();
    private static final Gson gson = new Gson();
    /**
     * Ends with a space so a condition can be appended directly; the cast and alias give
     * ROW_MAPPER a text column named data.
     */
    private static final String SELECT = "SELECT data::text AS data FROM notification_policies ";

    private static final RowMapper<NotificationPolicy> ROW_MAPPER = new RowMapper<NotificationPolicy>() {
        @Override
        public NotificationPolicy mapRow(ResultSet rs, int rowNum) throws SQLException {
            return gson.fromJson(rs.getString("data"), NotificationPolicy.class);
        }
    };

    /**
     * Alert ids that no policy may name. Volatile because getInstance swaps in a whole new list
     * while other threads may be checking against it; starts empty, so an instance made without a
     * list rejects nothing.
     */
    private volatile List<String> blackList = Collections.emptyList();

    private NotificationPoliciesDAOImpl(Class<?> applicationConfigClass) {
        super(applicationConfigClass);
    }

    /**
     * Returns an existing instance without touching its black list; only when none exists is one
     * created with an empty list.
     */
    public static synchronized NotificationPoliciesDAO getInstance(Class<?> applicationConfigClass) {
        NotificationPoliciesDAOImpl instance = instances.get(applicationConfigClass);
        return instance != null ? instance : getInstance(applicationConfigClass, new String[0]);
    }

    public static synchronized NotificationPoliciesDAO getInstance(Class<?> applicationConfigClass, String[] blackList) {
        NotificationPoliciesDAOImpl instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new NotificationPoliciesDAOImpl(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        // Replaces the list on every call, including for an existing instance, rather than
        // merging; blackList must not be null, since Arrays.asList would throw on it.
        instance.blackList = Arrays.asList(blackList);
        return instance;
    }

    @Override
    public List<NotificationPolicy> get() throws DAOException {
        // Ordered by the creation time held in the JSON, with id breaking ties between policies
        // created in the same millisecond.
        return query("ORDER BY data->'creationTimeInMs', id", new MapSqlParameterSource());
    }

    @Override
    public NotificationPolicy getById(UUID id) throws DAOException {
        List<NotificationPolicy> policies = query("WHERE id = :id", new MapSqlParameterSource("id", id));
        // Null when no row has the id; a null id matches no row, since SQL equality with NULL is
        // never true.
        return policies.isEmpty() ? null : policies.get(0);
    }

    @Override
    public NotificationPolicy getByAlertPolicyId(String alertId) throws DAOException {
        // The jsonb containment test matches a policy whose alertIds array holds alertId as a
        // string element, e.g. alertIds ["a1","b2"] matches "b2". If several policies name the
        // alert, the earliest created one is returned.
        List<NotificationPolicy> policies = query("WHERE data->'alertIds' @> jsonb_build_array(CAST(:alertId AS text))"
                + " ORDER BY data->'creationTimeInMs', id", new MapSqlParameterSource("alertId", alertId));
        return policies.isEmpty() ? null : policies.get(0);
    }

    @Override
    public List<String> getJson() throws DAOException {
        try {
            return jdbc.queryForList("SELECT data::text FROM notification_policies ORDER BY data->'creationTimeInMs', id",
                    new MapSqlParameterSource(), String.class);
        } catch (DataAccessException e) {
            throw failure("read notification policies", e);
        }
    }

    /**
     * Strictly later than fromTime, so passing the newest time already seen returns only rows
     * changed afterwards; a row modified in that same millisecond is not returned. Oldest change
     * comes first.
     */
    @Override
    public List<String> getFromLastModifiedTime(long fromTime) throws DAOException {
        try {
            return jdbc.queryForList("SELECT data::text FROM notification_policies WHERE last_modified_time > :fromTime"
                    + " ORDER BY last_modified_time, id", new MapSqlParameterSource("fromTime", fromTime), String.class);
        } catch (DataAccessException e) {
            throw failure("read notification policies", e);
        }
    }

    @Override
    public void insert(NotificationPolicy policy) throws DAOException {
        // Checked before any field is set, so a rejected policy leaves the caller's object
        // unchanged.
        checkBlackList(policy);
        // Defaults are written into the caller's object, which therefore carries its new id and
        // times after the call.
        if (policy.getId() == null) {
            policy.setId(UUID.randomUUID());
        }
        long now = System.currentTimeMillis();
        // A creation time already set is kept; zero or negative counts as unset.
        if (policy.getCreationTimeInMs() <= 0) {
            policy.setCreationTimeInMs(now);
        }
        policy.setLastModifiedTimeInMs(now);
        try {
            jdbc.update("INSERT INTO notification_policies (id, last_modified_time, data)"
                    + " VALUES (:id, :time, CAST(:data AS jsonb))", toParams(policy));
        } catch (DataAccessException e) {
            throw failure("insert notification policy", e);
        }
    }

    @Override
    public int update(NotificationPolicy policy) throws DAOException {
        checkBlackList(policy);
        // Read back only to recover the stored creation time; with no stored row nothing is
        // written and 0 is returned.
        NotificationPolicy stored = getById(policy.getId());
        if (stored == null) {
            return 0;
        }
        if (policy.getCreationTimeInMs() <= 0) {
            policy.setCreationTimeInMs(stored.getCreationTimeInMs());
        }
        policy.setLastModifiedTimeInMs(System.currentTimeMillis());
        try {
            // Returns the row count reported by the database, 1 when the row still exists.
            return jdbc.update("UPDATE notification_policies SET last_modified_time = :time, data = CAST(:data AS jsonb)"
                    + " WHERE id = :id", toParams(policy));
        } catch (DataAccessException e) {
            throw failure("update notification policy", e);
        }
    }

    @Override
    public int delete(UUID id) throws DAOException {
        try {
            return jdbc.update("DELETE FROM notification_policies WHERE id = :id", new MapSqlParameterSource("id", id));
        } catch (DataAccessException e) {
            throw failure("delete notification policy", e);
        }
    }

    /**
     * Unlike insert and update, fills in no id or times, so the policy must already carry them; an
     * existing row with the same id has its time and data replaced.
     */
    @Override
    public void upsert(NotificationPolicy policy) {
        jdbc.update("INSERT INTO notification_policies (id, last_modified_time, data) VALUES (:id, :time, CAST(:data AS jsonb))"
                + " ON CONFLICT (id) DO UPDATE SET last_modified_time = EXCLUDED.last_modified_time, data = EXCLUDED.data",
                toParams(policy));
    }

    /**
     * Throws IllegalArgumentException, which is unchecked, at the first alert id found in the
     * black list; a policy with null alertIds passes.
     */
    private void checkBlackList(NotificationPolicy policy) {
        if (policy.getAlertIds() == null) {
            return;
        }
        for (String alertId : policy.getAlertIds()) {
            if (blackList.contains(alertId)) {
                throw new IllegalArgumentException("No notification policy may be set for alert " + alertId);
            }
        }
    }

    /**
     * condition is appended as SQL text, while the values it names are bound from params.
     */
    private List<NotificationPolicy> query(String condition, MapSqlParameterSource params) throws DAOException {
        try {
            return jdbc.query(SELECT + condition, params, ROW_MAPPER);
        } catch (DataAccessException e) {
            throw failure("read notification policies", e);
        }
    }

    /**
     * The whole policy, id and times included, becomes the data JSON; id and time are also bound
     * to their own columns.
     */
    private static MapSqlParameterSource toParams(NotificationPolicy policy) {
        return new MapSqlParameterSource("id", policy.getId())
                .addValue("time", policy.getLastModifiedTimeInMs())
                .addValue("data", gson.toJson(policy));
    }
}
