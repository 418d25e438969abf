package com.pelvemex.ha;

import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAO;
import com.pelvemex.alertmgmt.dao.NotificationsDAO;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.SupportMessagesDAO;
import com.pelvemex.alertmgmt.dao.SupportNotificationsDAO;
import com.pelvemex.alertmgmt.dao.UserMessagesDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.snmp.SnmpApplicationConfig;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Reads and writes the alert tables when syncing with the peer controller. The getters return
 * everything past a sequence number or time. The insert and upsert methods store the peer's rows
 * and return where the next fetch should resume.
 */
public class AlertDataManager {
    private static final Logger logger = Logger.getLogger("ha");

    private static AlertDataManager theInstance;

    /**
     * Synchronized so only one instance is created, even when called from several threads.
     */
    public static synchronized AlertDataManager getInstance() {
        if (theInstance == null) {
            theInstance = new AlertDataManager();
        }
        return theInstance;
    }

    protected AlertDataManager() {
    }

    /**
     * Retrieve the user messages in the Database starting at the given sequence number. If the database generation number
     * passed in as argument does not match the local database generation number, all the user messages are retrieved.
     *
     * @param minSeqnum     sequence number of the first message to retrieve
     * @param dbGeneration  database generation number known to the caller (see {@link com.pelvemex.db.GlobalVar#getDatabaseGeneration})
     * @return              JSON list of the user messages, or null if they could not be read
     * @throws PersistenceException on a database error
     */
    public String getUserMessages(long minSeqnum, long dbGeneration) throws PersistenceException {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        // The caller's sequence number belongs to another database generation, so it restarts from
        // ALL_SEQNUM and receives every row.
        if (dbGeneration != currentDatabaseGeneration) {
            minSeqnum = GetNotifications.ALL_SEQNUM;
        }

        try {
            List<com.pelvemex.alertmgmt.event.Event> eventList = getUserMessagesDAOInstance().getFromSeqNumber(minSeqnum, null);
            // The local generation number is sent back so the caller can pair it with the last
            // sequence number for its next request.
            return new EventList(eventList, currentDatabaseGeneration).toJson();
        } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
            // DAO failures give null instead of an exception; only PersistenceException reaches
            // the caller.
            return null;
        }
    }

    /**
     * Retrieve the support messages in the Database starting at the given sequence number. If the database generation number
     * passed in as argument does not match the local database generation number, all the support messages are retrieved.
     *
     * @param minSeqnum     sequence number of the first message to retrieve
     * @param dbGeneration  database generation number known to the caller (see {@link com.pelvemex.db.GlobalVar#getDatabaseGeneration})
     * @return              JSON list of the support messages, or null if they could not be read
     * @throws PersistenceException on a database error
     */
    public String getSupportMessages(long minSeqnum, long dbGeneration) throws PersistenceException {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        // Same generation rule as getUserMessages.
        if (dbGeneration != currentDatabaseGeneration) {
            minSeqnum = GetNotifications.ALL_SEQNUM;
        }

        try {
            List<com.pelvemex.alertmgmt.event.Event> eventList = getSupportMessagesDAOInstance().getFromSeqNumber(minSeqnum, null);
            return new EventList(eventList, currentDatabaseGeneration).toJson();
        } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
            return null;
        }
    }

    /**
     * Retrieve the notifications in the Database starting at the given sequence number. If the database generation number
     * passed in as argument does not match the local database generation number, all the notifications are retrieved.
     *
     * @param minSeqnum     sequence number of the first notification to retrieve
     * @param dbGeneration  database generation number known to the caller (see {@link com.pelvemex.db.GlobalVar#getDatabaseGeneration})
     * @return              JSON list of the notifications, or null if they could not be read
     * @throws PersistenceException on a database error
     */
    public String getNotifications(long minSeqnum, long dbGeneration) throws PersistenceException {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        // Same generation rule as getUserMessages.
        if (dbGeneration != currentDatabaseGeneration) {
            minSeqnum = GetNotifications.ALL_SEQNUM;
        }

        try {
            List<Notification> notificationList = getNotificationsDAO().getFromSeqNumber(minSeqnum, null);
            return new NotificationList(notificationList, currentDatabaseGeneration).toJson();
        } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
            return null;
        }
    }

    /**
     * Retrieve the support notifications in the Database starting at the given sequence number. If the database generation number
     * passed in as argument does not match the local database generation number, all the support notifications are retrieved.
     *
     * @param minSeqnum     sequence number of the first notification to retrieve
     * @param dbGeneration  database generation number known to the caller (see {@link com.pelvemex.db.GlobalVar#getDatabaseGeneration})
     * @return              JSON list of the support notifications, or null if they could not be read
     * @throws PersistenceException on a database error
     */
    public String getSupportNotifications(long minSeqnum, long dbGeneration) throws PersistenceException {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        // Same generation rule as getUserMessages.
        if (dbGeneration != currentDatabaseGeneration) {
            minSeqnum = GetNotifications.ALL_SEQNUM;
        }

        try {
            List<Notification> notificationList = getSupportNotificationsDAO().getFromSeqNumber(minSeqnum, null);
            return new NotificationList(notificationList, currentDatabaseGeneration).toJson();
        } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
            return null;
        }
    }

    /**
     * Retrieve the SNMP notifications in the Database starting at the given sequence number. If the database generation number
     * passed in as argument does not match the local database generation number, all the SNMP notifications are retrieved.
     *
     * @param minSeqnum     sequence number of the first notification to retrieve
     * @param dbGeneration  database generation number known to the caller (see {@link com.pelvemex.db.GlobalVar#getDatabaseGeneration})
     * @return              JSON list of the SNMP notifications, or null if they could not be read
     * @throws PersistenceException on a database error
     */
    public String getSnmpNotifications(long minSeqnum, long dbGeneration) throws PersistenceException {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        // Same generation rule as getUserMessages.
        if (dbGeneration != currentDatabaseGeneration) {
            minSeqnum = GetNotifications.ALL_SEQNUM;
        }

        try {
            List<SnmpNotification> notificationList = getSnmpNotificationsDAO().getFromSeqNumber(minSeqnum, null);
            return new SnmpNotificationList(notificationList, currentDatabaseGeneration).toJson();
        } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
            return null;
        }
    }

    /**
     * Retrieve the alerts in the Database modified since the timestamp passed in. If the database generation number
     * passed in as argument does not match the local database generation number, all the alerts are retrieved.
     *
     * @param fromTime     last modified timestamp of the first alerts to retrieve
     * @param dbGeneration database generation number known to the caller (see {@link com.pelvemex.db.GlobalVar#getDatabaseGeneration})
     * @return list of the alerts, or null if they could not be read
     * @throws PersistenceException on a database error
     */
    public String getAlerts(long fromTime, long dbGeneration) throws PersistenceException {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        if (dbGeneration != currentDatabaseGeneration) {
            // A generation mismatch resets the time to 0, so every alert modified since time 0 is
            // returned.
            fromTime = 0;
        }

        try {
            List<String> alerts = getAlertsDAOInstance().getFromLastModifiedTime(fromTime);
            // List.toString gives the form "[a, b]", and unlike the message getters no generation
            // number is included.
            return alerts.toString();
        } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
            return null;
        }
    }

    /**
     * Retrieve the notification policies in the Database modified since the timestamp passed in. If the database generation number
     * passed in as argument does not match the local database generation number, all the notification policies are retrieved.
     *
     * @param fromTime     last modified timestamp of the first notification policy to retrieve
     * @param dbGeneration database generation number known to the caller (see {@link com.pelvemex.db.GlobalVar#getDatabaseGeneration})
     * @return list of the notification policies, or null if they could not be read
     * @throws PersistenceException on a database error
     */
    public String getNotificationPolicies(long fromTime, long dbGeneration) throws PersistenceException {
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
        if (dbGeneration != currentDatabaseGeneration) {
            fromTime = 0;
        }

        try {
            List<String> policies = getNotificationPoliciesDAOInstance().getFromLastModifiedTime(fromTime);
            // Same "[a, b]" form as getAlerts, with no generation number.
            return policies.toString();
        } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
            return null;
        }
    }

    /**
     * Inserts a list of user messages in the DB
     *
     * @param eventList the list of user messages
     * @return the last user message sequence number sent as part of the argument
     */
    public long insertUserMessages(EventList eventList) {
        // -1 is returned for null or empty input, so the caller can tell that nothing arrived.
        long currentSeqnum = -1L;
        int size = 0;
        if (eventList != null && CollectionUtils.isNotEmpty(eventList.list)) {
            List<com.pelvemex.alertmgmt.event.Event> events = eventList.list;
            size = events.size();
            try {
                if (CollectionUtils.isNotEmpty(events)) {
                    // The resume point is the last element's id, so the list must arrive in
                    // ascending id order. It is set before the insert and is reset to -1 if the
                    // insert throws.
                    currentSeqnum = events.get(size - 1).getId();
                }
                int rowsInserted = getUserMessagesDAOInstance().insertWithId(events);
                logger.debug("Completed insertion of " + rowsInserted + " user messages fetched from the peer controller");
            } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
                logger.error("Failed to insert user messages fetched from the peer controller into the DB.", e);
                currentSeqnum = -1L;
            }
        }

        return currentSeqnum;
    }

    /**
     * Inserts a list of support messages in the DB
     *
     * @param eventList the list of support messages
     * @return the last support message sequence number sent as part of the argument
     */
    public long insertSupportMessages(EventList eventList) {
        long currentSeqnum = -1L;
        int size = 0;
        if (eventList != null && CollectionUtils.isNotEmpty(eventList.list)) {
            List<com.pelvemex.alertmgmt.event.Event> events = eventList.list;
            size = events.size();
            try {
                if (CollectionUtils.isNotEmpty(events)) {
                    // Same ordering rule as insertUserMessages: the last id is the resume point,
                    // and it is set before the insert.
                    currentSeqnum = events.get(size - 1).getId();
                }
                int rowsInserted = getSupportMessagesDAOInstance().insertWithId(events);
                logger.debug("Completed insertion of " + rowsInserted + " support messages fetched from the peer controller");
            } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
                logger.error("Failed to insert support messages fetched from the peer controller into the DB.", e);
                currentSeqnum = -1L;
            }
        }

        return currentSeqnum;
    }

    /**
     * Inserts a list of notifications in the DB
     *
     * @param notificationList the list of notifications
     * @return the last notification sequence number sent as part of the argument
     */
    public long insertNotifications(NotificationList notificationList) {
        long currentSeqnum = -1L;
        if (notificationList != null && CollectionUtils.isNotEmpty(notificationList.list)) {
            List<Notification> notifications = notificationList.list;
            try {
                if (CollectionUtils.isNotEmpty(notifications)) {
                    int size = notifications.size();
                    // Same ordering rule as insertUserMessages. Unlike the other inserts, this
                    // uses insert rather than insertWithId, and the logged count is the list size,
                    // not a row count.
                    currentSeqnum = notifications.get(size - 1).getId();
                    getNotificationsDAO().insert(notifications);
                    logger.debug("Completed insertion of " + size + " notifications fetched from the peer controller");
                }
            } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
                logger.error("Failed to insert notifications fetched from the peer controller into the DB.", e);
                currentSeqnum = -1L;
            }
        }

        return currentSeqnum;
    }

    /**
     * Inserts a list of support notifications in the DB
     *
     * @param notificationList the list of support notifications
     * @return the last support notification sequence number sent as part of the argument
     */
    public long insertSupportNotifications(NotificationList notificationList) {
        long currentSeqnum = -1L;
        int size = 0;
        if (notificationList != null && CollectionUtils.isNotEmpty(notificationList.list)) {
            List<Notification> notifications = notificationList.list;
            size = notifications.size();
            try {
                if (CollectionUtils.isNotEmpty(notifications)) {
                    // The resume id is the last element's id and is set before the insert, as in
                    // insertUserMessages.
                    currentSeqnum = notifications.get(size - 1).getId();
                }

                int rowsInserted = getSupportNotificationsDAO().insertWithId(notifications);
                // Logged only when at least one row went in.
                if (rowsInserted > 0) {
                    logger.debug("Completed insertion of " + rowsInserted + " support notifications fetched from the peer controller");
                }
            } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
                logger.error("Failed to insert support notifications fetched from the peer controller into the DB.", e);
                currentSeqnum = -1L;
            }
        }

        return currentSeqnum;
    }

    /**
     * Inserts a list of SNMP notifications in the DB
     *
     * @param notificationList the list of SNMP notifications
     * @return the last SNMP notification sequence number sent as part of the argument
     */
    public long insertSnmpNotifications(SnmpNotificationList notificationList) {
        long currentSeqnum = -1L;
        if (notificationList != null && CollectionUtils.isNotEmpty(notificationList.list)) {
            List<SnmpNotification> notifications = notificationList.list;
            try {
                if (CollectionUtils.isNotEmpty(notifications)) {
                    int size = notifications.size();
                    // Same ordering rule as insertUserMessages. The logged count is the list size.
                    currentSeqnum = notifications.get(size - 1).getId();
                    getSnmpNotificationsDAO().insert(notifications);
                    logger.debug("Completed insertion of " + size + " SNMP notifications fetched from the peer controller");
                }
            } catch (com.pelvemex.alertmgmt.exception.DAOException e) {
                logger.error("Failed to insert SNMP notifications fetched from the peer controller into the DB.", e);
                currentSeqnum = -1L;
            }
        }

        return currentSeqnum;
    }

    /**
     * Inserts or updates a list of alerts in the DB
     *
     * @param alerts the list of alerts
     * @return the last modified time of the last alert sent as part of the argument
     */
    public long upsertAlerts(Alert[] alerts) {
        // 0 is returned for null or empty input.
        long lastModifiedTime = 0L;
        if (alerts != null && alerts.length > 0) {
            logger.debug("Insert/update " + alerts.length + " alert instance in the DB");

            for (Alert alert : alerts) {
                Alert existingAlert;
                // A stored copy with a strictly newer modification time is kept. Equal times are
                // overwritten. Ids of 0 or below, and ids not stored yet, are always upserted.
                if (alert.getId() > 0 && (existingAlert = getAlertsDAOInstance().getById(alert.getId())) != null && existingAlert.getLastModifiedTimeInMs() > alert.getLastModifiedTimeInMs()) {
                    // ignore alert since the peer controller fetched alert is earlier than the local alert
                } else {
                    getAlertsDAOInstance().upsert(alert, false);
                }
            }
            if (alerts.length > 0) {
                // The resume time is the last element's time, so alerts must arrive ordered by
                // modification time. It is returned even when that alert was skipped.
                lastModifiedTime = alerts[alerts.length - 1].getLastModifiedTimeInMs();
            }
        }

        return lastModifiedTime;
    }

    /**
     * Inserts or updates a list of notification policies in the DB
     *
     * @param policies the list of policies
     * @return the last modified time of the last policy sent as part of the argument
     */
    public long upsertNotificationPolicies(NotificationPolicy[] policies) {
        long lastModifiedTime = 0L;
        if (policies != null && policies.length > 0) {
            logger.debug("Insert/update " + policies.length + " notification policies in the DB");

            for (NotificationPolicy policy : policies) {
                // There is no newer-local check here, so every received policy overwrites the
                // stored one.
                getNotificationPoliciesDAOInstance().upsert(policy);
            }

            if (policies.length > 0) {
                // Like upsertAlerts, the resume time comes from the last element, so policies must
                // arrive in time order.
                lastModifiedTime = policies[policies.length - 1].getLastModifiedTimeInMs();
            }
        }

        return lastModifiedTime;
    }

    /**
     * The DAO is fetched on every call, keyed by SnmpApplicationConfig.
     */
    private UserMessagesDAO getUserMessagesDAOInstance() {
        return UserMessagesDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private SupportMessagesDAO getSupportMessagesDAOInstance() {
        return SupportMessagesDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private AlertsDAO getAlertsDAOInstance() {
        return AlertsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private NotificationPoliciesDAO getNotificationPoliciesDAOInstance() {
        return NotificationPoliciesDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private SupportNotificationsDAO getSupportNotificationsDAO() {
        return SupportNotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private NotificationsDAO getNotificationsDAO() {
        return NotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private SnmpNotificationsDAO getSnmpNotificationsDAO() {
        return SnmpNotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

}
