/*
 * Binds the event SQL inherited from EventsDAOImpl to the support_messages table and keeps one
 * instance per configuration class, created on first request under a synchronized lookup.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.dao.SupportMessagesDAO;

import java.util.HashMap;
import java.util.Map;

/**
 * SupportMessagesDAO on the support_messages table.
 */
public class SupportMessagesDAOImpl extends EventsDAOImpl implements SupportMessagesDAO {
    /**
     * Read and written only within the synchronized getInstance.
     */
    private static final Map<Class<?>, SupportMessagesDAOImpl> instances = new HashMap<>();

    private SupportMessagesDAOImpl(Class<?> applicationConfigClass) {
        super(applicationConfigClass, "support_messages");
    }

    public static synchronized SupportMessagesDAO getInstance(Class<?> applicationConfigClass) {
        SupportMessagesDAOImpl instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new SupportMessagesDAOImpl(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }
}
