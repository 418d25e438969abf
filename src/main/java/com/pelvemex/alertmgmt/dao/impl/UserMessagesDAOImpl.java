/*
 * Binds the inherited event SQL to user_messages, keeping one instance per configuration class
 * that is created on the first getInstance call.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.dao.UserMessagesDAO;

import java.util.HashMap;
import java.util.Map;

/**
 * UserMessagesDAO on the user_messages table.
 */
public class UserMessagesDAOImpl extends EventsDAOImpl implements UserMessagesDAO {
    /**
     * Guarded by the synchronized getInstance; entries are only ever added, so an instance lasts
     * as long as the class.
     */
    private static final Map<Class<?>, UserMessagesDAOImpl> instances = new HashMap<>();

    private UserMessagesDAOImpl(Class<?> applicationConfigClass) {
        super(applicationConfigClass, "user_messages");
    }

    public static synchronized UserMessagesDAO getInstance(Class<?> applicationConfigClass) {
        UserMessagesDAOImpl instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new UserMessagesDAOImpl(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }
}
