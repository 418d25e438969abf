package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Base of the alert DAOs. The application configuration class (a Spring @Configuration, such as
 * SnmpApplicationConfig) supplies the NamedParameterJdbcTemplate of the configuration database;
 * one context is built per configuration class.
 */
abstract class BaseDAOImpl {
    private static final Map<Class<?>, NamedParameterJdbcTemplate> templates = new HashMap<>();

    protected final Class<?> applicationConfigClass;
    protected final NamedParameterJdbcTemplate jdbc;

    protected BaseDAOImpl(Class<?> applicationConfigClass) {
        this.applicationConfigClass = applicationConfigClass;
        jdbc = getTemplate(applicationConfigClass);
    }

    private static synchronized NamedParameterJdbcTemplate getTemplate(Class<?> applicationConfigClass) {
        NamedParameterJdbcTemplate template = templates.get(applicationConfigClass);
        if (template == null) {
            template = new AnnotationConfigApplicationContext(applicationConfigClass)
                    .getBean(NamedParameterJdbcTemplate.class);
            templates.put(applicationConfigClass, template);
        }
        return template;
    }

    protected static DAOException failure(String what, DataAccessException e) {
        return new DAOException("Failed to " + what + ": " + e.getMessage(), e);
    }

    /**
     * Keeps the newest rows of the table, as many as database.notification.retention.size.
     */
    protected int purgeTable(String table) throws DAOException {
        long keep = Constants.getAsLong("database.notification.retention.size", 10000);
        try {
            return jdbc.update("DELETE FROM " + table + " WHERE id <= (SELECT id FROM " + table
                    + " ORDER BY id DESC OFFSET :keep LIMIT 1)", new MapSqlParameterSource("keep", keep));
        } catch (DataAccessException e) {
            throw failure("purge " + table, e);
        }
    }

    /**
     * After rows were stored with the peer's ids, moves the id sequence past them.
     */
    protected void syncIdSequence(String table) {
        jdbc.queryForList("SELECT setval(pg_get_serial_sequence(:table, 'id'), max(id)) FROM " + table
                + " HAVING max(id) IS NOT NULL", new MapSqlParameterSource("table", table));
    }
}
