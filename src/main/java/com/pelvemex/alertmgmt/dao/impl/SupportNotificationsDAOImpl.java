/*
 * Points the shared notification SQL at support_notifications, so support notifications are read
 * and written exactly like those in the notifications table; one instance is kept per
 * configuration class.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.dao.SupportNotificationsDAO;

import java.util.HashMap;
import java.util.Map;

/**
 * SupportNotificationsDAO on the support_notifications table.
 */
public class SupportNotificationsDAOImpl extends NotificationTableDAOImpl implements SupportNotificationsDAO {
    /**
     * Accessed only inside the synchronized getInstance, which adds an entry the first time a
     * class is seen.
     */
    private static final Map<Class<?>, SupportNotificationsDAOImpl> instances = new HashMap<>();

    private SupportNotificationsDAOImpl(Class<?> applicationConfigClass) {
        super(applicationConfigClass, "support_notifications");
    }

    public static synchronized SupportNotificationsDAO getInstance(Class<?> applicationConfigClass) {
        SupportNotificationsDAOImpl instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new SupportNotificationsDAOImpl(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }
}
