/*
 * Binds the shared notification SQL to the notifications table and keeps one instance per
 * configuration class, created on first request inside a synchronized lookup.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.dao.NotificationsDAO;

import java.util.HashMap;
import java.util.Map;

/**
 * NotificationsDAO on the notifications table.
 */
public class NotificationsDAOImpl extends NotificationTableDAOImpl implements NotificationsDAO {
    /**
     * Guarded by the synchronized getInstance; one entry per configuration class.
     */
    private static final Map<Class<?>, NotificationsDAOImpl> instances = new HashMap<>();

    private NotificationsDAOImpl(Class<?> applicationConfigClass) {
        super(applicationConfigClass, "notifications");
    }

    public static synchronized NotificationsDAO getInstance(Class<?> applicationConfigClass) {
        NotificationsDAOImpl instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new NotificationsDAOImpl(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }
}
