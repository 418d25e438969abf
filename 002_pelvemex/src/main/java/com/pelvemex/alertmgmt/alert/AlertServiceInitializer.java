package com.pelvemex.alertmgmt.alert;

import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts the alert service of one application context: fills the alert cache from the alerts table.
 */
public class AlertServiceInitializer {
    private static final Logger logger = Logger.getLogger("snmpagent");
    private static final Map<Class<?>, AlertServiceInitializer> instances = new HashMap<>();

    private final AlertsDAO alertsDAO;

    private AlertServiceInitializer(Class<?> applicationConfigClass) {
        alertsDAO = AlertsDAOImpl.getInstance(applicationConfigClass);
    }

    public static synchronized AlertServiceInitializer getInstance(Class<?> applicationConfigClass) {
        AlertServiceInitializer instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new AlertServiceInitializer(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }

    public void onServerStart() throws DAOException {
        AlertCacheManager.load(alertsDAO.get());
        logger.debug("Alert cache loaded");
    }
}
