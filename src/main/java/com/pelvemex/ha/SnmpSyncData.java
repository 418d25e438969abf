package com.pelvemex.ha;

import com.google.gson.Gson;
import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.dao.NotificationsDAO;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.SupportNotificationsDAO;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.db.SnmpLastSyncedPoints;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetSnmpLastSyncedPoints;
import com.pelvemex.db.transactions.SetSnmpLastSyncedPoints;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.client.PeerSnmpAgentServiceFactory;
import com.pelvemex.ipc.server.SnmpAgentHandler;
import com.pelvemex.snmp.SnmpApplicationConfig;
import com.pelvemex.util.Log;
import com.pelvemex.util.LogThrottler;
import com.pelvemex.util.Util;
import com.pelvemex.util.Utils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/*
 * Periodically syncs messages, alerts, notification policies and notifications from the peer
 * controller's SNMP agent into this SNMP agent. The management server's peer sync is SyncData.
 */
public class SnmpSyncData implements EventSubscriber {
    private static final Logger logger = Logger.getLogger("ha");

    /**
     * Runs are 11 seconds apart. The first run starts 3 seconds after start() is called.
     */
    private static final long INTERVAL = 11000L;

    private Timer syncDataTimer = null;
    /**
     * This flag makes start() and destroy() idempotent. Both methods are synchronized, so the
     * checks and updates to the flag cannot interleave.
     */
    private boolean scheduled = false;
    protected Object notificationsLock = new Object();

    public static final String LAST_ALERT_SEQNUM = "lastSyncedAlertSeqnum";
    public static final String NEW_ALERT_SEQNUM = "newSyncedAlertSeqnum";
    public static final String LAST_USR_MSG_SEQ_NUM = "lastSyncedUserMsgSeqNum";
    public static final String LAST_SYNC_ALERT_TIME = "lastSyncedAlertsTime";
    public static final String LAST_SYNC_NOTIFICATION_POLICY_TIME = "lastSyncedNotificationPoliciesTime";

    public static final String CHECK_TIMEZONE = "checkTimezone";

    /**
     * The instance is created eagerly, so the throttle keys are registered once, when the class is
     * loaded.
     */
    private static SnmpSyncData ourInstance = new SnmpSyncData();

    public static SnmpSyncData getInstance() {
        return ourInstance;
    }

    // Singleton; use getInstance()
    private SnmpSyncData() {
        // Keys for sequence numbers use the SHORT interval. Time and time-zone keys use LONG.
        LogThrottler.register(LAST_ALERT_SEQNUM, LogThrottler.LogInterval.SHORT);
        LogThrottler.register(NEW_ALERT_SEQNUM, LogThrottler.LogInterval.SHORT);
        LogThrottler.register(LAST_USR_MSG_SEQ_NUM, LogThrottler.LogInterval.LONG);
        LogThrottler.register(LAST_SYNC_ALERT_TIME, LogThrottler.LogInterval.LONG);
        LogThrottler.register(LAST_SYNC_NOTIFICATION_POLICY_TIME, LogThrottler.LogInterval.LONG);
        LogThrottler.register(CHECK_TIMEZONE, LogThrottler.LogInterval.LONG);
    }

    public synchronized void start() {
        if (scheduled) {
            return;
        }
        // The timer runs on a daemon thread, so it does not keep the JVM alive on shutdown.
        syncDataTimer = new Timer("sync-data", true);
        // Timer.schedule with a period uses fixed delay, so a slow run pushes later runs back
        // rather than causing a burst. Each start() creates a new task, so the in-memory sync
        // points reset and are read again from the database.
        syncDataTimer.schedule(new SyncDataTask(), 3000L, INTERVAL);
        scheduled = true;
    }

    public synchronized void destroy() {
        if (!scheduled) {
            return;
        }
        // cancel() stops future runs, but a run already in progress finishes.
        syncDataTimer.cancel();
        scheduled = false;
    }

    @Override
    public void accept(Event event, Object handback) {
        event.getType();
    }

    /**
     * All sync state lives in this task instance. It is lost when the task is replaced and rebuilt
     * from the database.
     */
    public static class SyncDataTask extends TimerTask {
        final int MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
        private static final Logger logger = Logger.getLogger("ha");

        /**
         * A value of -1 means no sync point is known yet. It is sent to the peer unchanged as the
         * starting point.
         */
        private long lastSyncedUserMsgSeqNum = -1;
        private long lastSyncedSupportMsgSeqNum = -1;
        private long lastSyncedAlertsTime = -1;
        private long lastSyncedNotificationPoliciesTime = -1;
        private long lastSyncedNotficationSeqnum = -1;
        private long lastSyncedSnmpNotficationSeqnum = -1;
        private long lastSyncedSupportNotficationSeqnum = -1;
        /**
         * This generation is sent with every fetch. It is replaced by the generation carried in a
         * message or notification list whenever that list advances its cursor.
         */
        private long lastKnownDatabaseGeneration = 0;
        private boolean gotLastSyncedPointsFromDatabase = false;

        // To reduce frequency of repetitive log messages
        private long lastLoggedUserMsgSeqNum = -1;
        private long lastLoggedAlertsTime = -1;
        private long lastLoggedNotificationPoliciesTime = -1;

        /**
         * The points are read once per task instance. The flag is set even when no row exists, in
         * which case the -1 and 0 defaults are kept. If execute() throws, the flag stays false and
         * the read is retried on the next run.
         */
        private void readLastSyncedPointsFromDatabase() throws PersistenceException {
            if (gotLastSyncedPointsFromDatabase) {
                return;
            }

            // Sync points are stored per peer hostname.
            SnmpLastSyncedPoints p = new GetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname()).execute();
            if (p != null) {
                lastKnownDatabaseGeneration = p.dbGeneration;
                lastSyncedNotficationSeqnum = p.notificationsSeqnum;
                lastSyncedSnmpNotficationSeqnum = p.snmpNotificationsSeqnum;
                lastSyncedSupportNotficationSeqnum = p.supportNotificationsSeqnum;
                lastSyncedUserMsgSeqNum = p.userMessagesSeqNum;
                lastSyncedSupportMsgSeqNum = p.supportMessagesSeqNum;
                lastSyncedAlertsTime = p.alertsTime;
                lastSyncedNotificationPoliciesTime = p.notificationPoliciesTime;
            }
            gotLastSyncedPointsFromDatabase = true;
        }

        /**
         * The in-memory cursor and generation advance before the write. If persisting fails, it is
         * only logged, so this run continues from the new point, but after a restart the sync
         * resumes from the older stored point.
         */
        private void updateNotificationSyncPoint(long notificationSeqnum, long dbGeneration) {
            lastSyncedNotficationSeqnum = notificationSeqnum;
            lastKnownDatabaseGeneration = dbGeneration;
            try {
                new SetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname(),
                        SetSnmpLastSyncedPoints.SyncedObjectType.NOTIFICATIONS, lastSyncedNotficationSeqnum,
                        lastKnownDatabaseGeneration).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_DATAPOINTS_FAILED, e.toString());
            }
        }

        private void updateSnmpNotificationSyncPoint(long snmpSeqnum, long dbGeneration) {
            lastSyncedSnmpNotficationSeqnum = snmpSeqnum;
            lastKnownDatabaseGeneration = dbGeneration;
            try {
                new SetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname(),
                        SetSnmpLastSyncedPoints.SyncedObjectType.SNMP_NOTIFICATIONS, lastSyncedSnmpNotficationSeqnum,
                        lastKnownDatabaseGeneration).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_DATAPOINTS_FAILED, e.toString());
            }
        }

        private void updateSupportNotificationSyncPoint(long supportSeqnum, long dbGeneration) {
            lastSyncedSupportNotficationSeqnum = supportSeqnum;
            lastKnownDatabaseGeneration = dbGeneration;
            try {
                new SetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname(),
                        SetSnmpLastSyncedPoints.SyncedObjectType.SUPPORT_NOTIFICATION, lastSyncedSupportNotficationSeqnum,
                        lastKnownDatabaseGeneration).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_DATAPOINTS_FAILED, e.toString());
            }
        }

        private void updateUserMsgsSyncPoint(long userMsgsSeqnum, long dbGeneration) {
            lastSyncedUserMsgSeqNum = userMsgsSeqnum;
            lastKnownDatabaseGeneration = dbGeneration;
            try {
                new SetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname(), SetSnmpLastSyncedPoints.SyncedObjectType.USER_MESSAGES,
                        lastSyncedUserMsgSeqNum, lastKnownDatabaseGeneration).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_DATAPOINTS_FAILED, e.toString());
            }
        }

        private void updateSupportMsgsSyncPoint(long supportMsgsSeqnum, long dbGeneration) {
            lastSyncedSupportMsgSeqNum = supportMsgsSeqnum;
            lastKnownDatabaseGeneration = dbGeneration;
            try {
                new SetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname(),
                        SetSnmpLastSyncedPoints.SyncedObjectType.SUPPORT_MESSAGES, lastSyncedSupportMsgSeqNum,
                        lastKnownDatabaseGeneration).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_DATAPOINTS_FAILED, e.toString());
            }
        }

        /**
         * Time-based points have no generation in the peer response, so they are stored with
         * whatever generation the last sequence update recorded.
         */
        private void updateLastSyncedAlertsTime(long alertsTime) {
            lastSyncedAlertsTime = alertsTime;
            try {
                new SetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname(), SetSnmpLastSyncedPoints.SyncedObjectType.ALERTS_TIME,
                        lastSyncedAlertsTime, lastKnownDatabaseGeneration).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_DATAPOINTS_FAILED, e.toString());
            }
        }

        private void updateLastSyncedNotificationPoliciesTime(long time) {
            lastSyncedNotificationPoliciesTime = time;
            try {
                new SetSnmpLastSyncedPoints(SnmpHaManager.getPeerHostname(),
                        SetSnmpLastSyncedPoints.SyncedObjectType.NOTIFICATION_POLICIES_TIME,
                        lastSyncedNotificationPoliciesTime, lastKnownDatabaseGeneration).execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.HA_PERSIST_LAST_SYNCED_DATAPOINTS_FAILED, e.toString());
            }
        }

        /**
         * The order matters: the time-zone check comes first, then the stored points are loaded,
         * then seven independent fetches run. Each fetch has its own try block, so one failure
         * skips only that kind. A failed fetch leaves its cursor unchanged, and the same range is
         * requested again on the next run.
         */
        public synchronized void syncData() {
            logger.trace("Start data sync ...");

            try {
                // skip if time zone is not the same as peer controller
                if (shouldSkipIfTimeZoneMismatch()) {
                    logger.debug("Skipping sync data due to time zone mismatch");
                    LogThrottler.logDaily(Log.Message.HA_SYNC_SKIPPED, "time zone mismatch");
                    return;
                }

            } catch (Throwable t) {
                logger.debug("Skipping sync data: " + t.getMessage());
                LogThrottler.logDaily(Log.Message.HA_SYNC_SKIPPED, Log.backtrace(t));
                return;
            }

            // If the read fails, sync still proceeds with the current in-memory points, which are
            // -1 on a first run.
            try {
                readLastSyncedPointsFromDatabase();
            } catch (Exception e) {
                Log.log(Log.Message.HA_READ_LAST_SYNCED_POINTS_FAILED, e);
            }

            // Fetch User messages from peer
            try {
                if (lastSyncedUserMsgSeqNum != lastLoggedUserMsgSeqNum) {
                    logger.debug("Fetching user messages from peer controller with " + LAST_USR_MSG_SEQ_NUM + " = "
                            + lastSyncedUserMsgSeqNum);
                    lastLoggedUserMsgSeqNum = lastSyncedUserMsgSeqNum;
                } else {
                    LogThrottler.logDebug(logger, LAST_USR_MSG_SEQ_NUM, "Fetching user messages from peer controller with " + LAST_USR_MSG_SEQ_NUM + " = "
                            + lastSyncedUserMsgSeqNum);
                }

                String userMessagesJson = PeerSnmpAgentServiceFactory.getSnmpAgentService().getUserMessages(lastSyncedUserMsgSeqNum,
                        lastKnownDatabaseGeneration);
                // An empty result still parses, and the insert then returns -1.
                EventList userMessages = EventList.fromJson(userMessagesJson);
                long latestSeqnum = AlertDataManager.getInstance().insertUserMessages(userMessages);
                // A result of -1 from the insert means nothing was stored, so the cursor stays
                // where it is.
                if (latestSeqnum != -1) {
                    logger.debug("User messages successfully synced till sequence number = " + latestSeqnum);
                    updateUserMsgsSyncPoint(latestSeqnum, userMessages.getDatabaseGenerationNumber());
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_ALERTS_FROM_PEER_FAILED, Util.getTruncatedStackTrace(e, 10));
            }

            // Fetch Support messages from peer
            try {
                String supportMessagesJson = PeerSnmpAgentServiceFactory.getSnmpAgentService().getSupportMessages(
                        lastSyncedSupportMsgSeqNum, lastKnownDatabaseGeneration);
                EventList supportMessages = EventList.fromJson(supportMessagesJson);
                long latestSeqnum = AlertDataManager.getInstance().insertSupportMessages(supportMessages);
                if (latestSeqnum != -1) {
                    logger.debug("Support messages successfully synced till sequence number = " + latestSeqnum);
                    updateSupportMsgsSyncPoint(latestSeqnum, supportMessages.getDatabaseGenerationNumber());
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_ALERTS_FROM_PEER_FAILED, Util.getTruncatedStackTrace(e, 10));
            }

            // Fetch alert instances from peer
            try {
                if (this.lastSyncedAlertsTime != lastLoggedAlertsTime) {
                    logger.debug("Fetching alert instances from peer controller with " + LAST_SYNC_ALERT_TIME + " = "
                            + this.lastSyncedAlertsTime);
                    lastLoggedAlertsTime = this.lastSyncedAlertsTime;
                } else {
                    LogThrottler.logDebug(logger, LAST_SYNC_ALERT_TIME, "Fetching alert instances from peer controller with " + LAST_SYNC_ALERT_TIME + " = "
                            + this.lastSyncedAlertsTime);
                }

                String alertsJson = PeerSnmpAgentServiceFactory.getSnmpAgentService().getAlerts(this.lastSyncedAlertsTime,
                        lastKnownDatabaseGeneration);

                Alert[] alertsArray = Utils.getGson().fromJson(alertsJson, Alert[].class);
                long lastSyncedAlertsTime = AlertDataManager.getInstance().upsertAlerts(alertsArray);
                // This checks for a positive time rather than comparing against -1, so a result of
                // 0 or below leaves the alerts time unchanged.
                if (lastSyncedAlertsTime > 0) {
                    logger.debug("Alerts successfully synced till last modified time = " + lastSyncedAlertsTime);
                    updateLastSyncedAlertsTime(lastSyncedAlertsTime);
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_ALERTS_FROM_PEER_FAILED, Util.getTruncatedStackTrace(e, 10));
            }

            // Fetch notification policies from peer
            try {
                if (lastSyncedNotificationPoliciesTime != lastLoggedNotificationPoliciesTime) {
                    logger.debug("Fetching notification policies from peer controller with last synced time = "
                            + lastSyncedNotificationPoliciesTime);
                    lastLoggedNotificationPoliciesTime = lastSyncedNotificationPoliciesTime;
                } else {
                    LogThrottler.logDebug(logger, LAST_SYNC_NOTIFICATION_POLICY_TIME, "Fetching notification policies from peer controller with last synced time = "
                            + lastSyncedNotificationPoliciesTime);
                }

                String notificationPoliciesJson = PeerSnmpAgentServiceFactory.getSnmpAgentService().getNotificationPolicies(
                        lastSyncedNotificationPoliciesTime,
                        lastKnownDatabaseGeneration);

                // The policy array is parsed the same way as the alerts array.
                NotificationPolicy[] policyArray = new Gson().fromJson(
                        notificationPoliciesJson, NotificationPolicy[].class);
                long lastSyncedTime = AlertDataManager.getInstance().upsertNotificationPolicies(policyArray);
                if (lastSyncedTime > 0) {
                    logger.debug("Notification policies successfully synced till last modified time = " + lastSyncedTime);
                    updateLastSyncedNotificationPoliciesTime(lastSyncedTime);
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_ALERTS_FROM_PEER_FAILED, Util.getTruncatedStackTrace(e, 10));
            }

            // Fetch notifications from peer
            try {
                // All three notification fetches log under the same throttle key, so they share
                // one throttle window.
                LogThrottler.logDebug(logger, SnmpSyncData.LAST_ALERT_SEQNUM, "Fetch notifications from peers with lastSyncedNotficationSeqnum="
                        + lastSyncedNotficationSeqnum);
                String jsonNotifications = PeerSnmpAgentServiceFactory.getSnmpAgentService().notifications(
                        lastSyncedNotficationSeqnum,
                        lastKnownDatabaseGeneration);
                NotificationList notificationList = NotificationList.fromJson(jsonNotifications);
                long latestSeqnum = AlertDataManager.getInstance().insertNotifications(notificationList);
                LogThrottler.logDebug(logger, NEW_ALERT_SEQNUM, "Latest notifications seqNum = " + latestSeqnum);
                if (latestSeqnum != -1) {
                    updateNotificationSyncPoint(latestSeqnum, notificationList.getDatabaseGenerationNumber());
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_ALERTS_FROM_PEER_FAILED, Util.getTruncatedStackTrace(e, 10));
            }

            try {
                LogThrottler.logDebug(logger, SnmpSyncData.LAST_ALERT_SEQNUM,
                        "Fetch SNMP notifications from peers with lastSyncedSnmpNotficationSeqnum="
                                + lastSyncedSnmpNotficationSeqnum);
                String jsonNotifications = PeerSnmpAgentServiceFactory.getSnmpAgentService().snmpNotifications(
                        lastSyncedSnmpNotficationSeqnum,
                        lastKnownDatabaseGeneration);
                SnmpNotificationList notificationList = SnmpNotificationList.fromJson(jsonNotifications);
                long latestSeqnum = AlertDataManager.getInstance().insertSnmpNotifications(notificationList);
                LogThrottler.logDebug(logger, NEW_ALERT_SEQNUM, "Latest SNMP notifications seqNum = " + latestSeqnum);
                if (latestSeqnum != -1) {
                    updateSnmpNotificationSyncPoint(latestSeqnum, notificationList.getDatabaseGenerationNumber());
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_ALERTS_FROM_PEER_FAILED, Util.getTruncatedStackTrace(e, 10));
            }

            try {
                LogThrottler.logDebug(logger, LAST_ALERT_SEQNUM,
                        "Fetch support notifications from peers with lastSyncedSupportNotficationSeqnum="
                                + lastSyncedSupportNotficationSeqnum);
                String jsonNotifications = PeerSnmpAgentServiceFactory.getSnmpAgentService().supportNotifications(
                        lastSyncedSupportNotficationSeqnum, lastKnownDatabaseGeneration);
                NotificationList notificationList = NotificationList.fromJson(jsonNotifications);
                long latestSeqnum = AlertDataManager.getInstance().insertSupportNotifications(notificationList);
                LogThrottler.logDebug(logger, NEW_ALERT_SEQNUM, "Latest support notifications seqNum = " + latestSeqnum);
                if (latestSeqnum != -1) {
                    updateSupportNotificationSyncPoint(latestSeqnum, notificationList.getDatabaseGenerationNumber());
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_ALERTS_FROM_PEER_FAILED, Util.getTruncatedStackTrace(e, 10));
            }
        }

        /**
         * The list must not be empty, because the first element seeds the minimum. The result is
         * one below the smallest id, so a fetch that starts after it still includes the oldest
         * entry. For example, ids 7, 5 and 9 give 4.
         */
        private long getMinSeqNumber(List<Notification> notifications) {
            long minSeqNumber = notifications.get(0).getId();
            for (Notification notification : notifications) {
                if (notification.getId() < minSeqNumber) {
                    minSeqNumber = notification.getId();
                }
            }
            return minSeqNumber - 1L;
        }

        /**
         * This copies completion state from the peer onto local entries that are still pending.
         * Entries are matched by timestamp plus message or message id, not by id. A state is only
         * ever moved forward, never reset to pending. A single try block covers all three kinds,
         * so a failure skips any kinds that have not run yet in this pass.
         */
        private void syncUnprocessedNotifications() {
            try {
                List<Notification> notifications = getNotificationsDAO().getByProcessedState(false);
                if (CollectionUtils.isNotEmpty(notifications)) {
                    long minSeqNumber = getMinSeqNumber(notifications);
                    String jsonNotifications = PeerSnmpAgentServiceFactory.getSnmpAgentService().notifications(
                            minSeqNumber, lastKnownDatabaseGeneration);
                    NotificationList notificationList = NotificationList.fromJson(jsonNotifications);
                    List<Notification> notificationsFromPrimary = notificationList.list;
                    if (CollectionUtils.isNotEmpty(notificationsFromPrimary)) {
                        // If the peer returns two entries with the same timestamp, the later one
                        // replaces the earlier one in the map, and only that one is compared.
                        Map<Timestamp, Notification> mappedNotifications = new HashMap<>();
                        for (Notification notificationFromPrimary : notificationsFromPrimary) {
                            mappedNotifications.put(notificationFromPrimary.getNotifiedtimestamp(),
                                    notificationFromPrimary);
                        }

                        for (Notification notification : notifications) {
                            Notification fromMap = mappedNotifications.get(notification.getNotifiedtimestamp());
                            // The message comparison ignores case.
                            if (fromMap != null && notification.getMessage().equalsIgnoreCase(fromMap.getMessage())) {
                                // Only a processed flag reported by the peer is copied. A local
                                // entry that is already processed is never fetched here, because
                                // only unprocessed entries are loaded above.
                                if (fromMap.getProcessed()) {
                                    notification.setProcessed(new Boolean(true));
                                    getNotificationsDAO().update(notification);
                                }
                            }
                        }
                    }
                }

                List<Notification> supportNotifications = getSupportNotificationsDAO().getByProcessedState(false);
                if (CollectionUtils.isNotEmpty(supportNotifications)) {
                    long minSeqNumber = getMinSeqNumber(supportNotifications);
                    String jsonNotifications = PeerSnmpAgentServiceFactory.getSnmpAgentService().supportNotifications(
                            minSeqNumber,
                            lastKnownDatabaseGeneration);
                    NotificationList notificationList = NotificationList.fromJson(jsonNotifications);
                    List<Notification> supportNotificationsFromPrimary = notificationList.list;
                    if (CollectionUtils.isNotEmpty(supportNotificationsFromPrimary)) {
                        Map<Timestamp, Notification> mappedNotifications = new HashMap<>();
                        for (Notification sNotificationFromPrimary : supportNotificationsFromPrimary) {
                            mappedNotifications.put(sNotificationFromPrimary.getNotifiedtimestamp(),
                                    sNotificationFromPrimary);
                        }

                        for (Notification supportNotification : supportNotifications) {
                            Notification fromMap = mappedNotifications.get(supportNotification.getNotifiedtimestamp());
                            if (fromMap != null
                                    && supportNotification.getMessage().equalsIgnoreCase(fromMap.getMessage())) {
                                if (fromMap.getProcessed()) {
                                    supportNotification.setProcessed(new Boolean(true));
                                    getSupportNotificationsDAO().update(supportNotification);
                                }
                            }
                        }
                    }
                }

                // SNMP entries track a state rather than a processed flag. The pending state is
                // QUEUED.
                List<SnmpNotification> snmpNotifications = getSnmpNotificationsDAO().getByState(
                        SnmpNotification.State.QUEUED);
                if (CollectionUtils.isNotEmpty(snmpNotifications)) {
                    // This is the same minimum as in getMinSeqNumber, computed inline. For
                    // example, ids 12 and 10 lead to a request starting after 9.
                    long minSeqNumber = snmpNotifications.get(0).getId();
                    for (SnmpNotification snmpNotification : snmpNotifications) {
                        if (snmpNotification.getId() < minSeqNumber) {
                            minSeqNumber = snmpNotification.getId();
                        }
                    }
                    String jsonNotifications = PeerSnmpAgentServiceFactory.getSnmpAgentService().snmpNotifications(
                            minSeqNumber - 1,
                            lastKnownDatabaseGeneration);
                    SnmpNotificationList notificationList = SnmpNotificationList.fromJson(jsonNotifications);
                    List<SnmpNotification> snmpNotificationsFromPrimary = notificationList.list;
                    if (CollectionUtils.isNotEmpty(snmpNotificationsFromPrimary)) {
                        Map<Timestamp, SnmpNotification> mappedNotifications = new HashMap<>();
                        for (SnmpNotification sNotificationFromPrimary : snmpNotificationsFromPrimary) {
                            mappedNotifications.put(sNotificationFromPrimary.getTimestamp(), sNotificationFromPrimary);
                        }

                        for (SnmpNotification snmpNotification : snmpNotifications) {
                            SnmpNotification fromMap = mappedNotifications.get(snmpNotification.getTimestamp());
                            if (fromMap != null
                                    && snmpNotification.getMessageId().equalsIgnoreCase(fromMap.getMessageId())) {
                                // Any non-QUEUED state from the peer is copied as it is.
                                if (fromMap.getState() != SnmpNotification.State.QUEUED) {
                                    snmpNotification.setState(fromMap.getState());
                                    getSnmpNotificationsDAO().update(snmpNotification);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogThrottler.logDaily(Log.Message.HA_SYNC_UNPROCESSED_NOTIFICATIONS_FROM_PEER_FAILED,
                        Log.backtrace(e));
            }
        }

        /**
         * When the peer lookup fails, timeZoneFetched is cleared and the error is rethrown, so the
         * caller skips the whole run. A null peer zone never equals the local id, so it counts as
         * a mismatch.
         */
        private boolean shouldSkipIfTimeZoneMismatch() throws Exception {
            LogThrottler.logDebug(logger, CHECK_TIMEZONE, "Check time zone before sync data");

            String peerTimeZone = null;
            try {
                peerTimeZone = PeerSnmpAgentServiceFactory.getSnmpAgentService().getJvmTimeZoneId();
            } catch (Throwable t) {
                SnmpAgentHandler.timeZoneFetched.set(false);
                throw t;
            }

            String localTimeZone = TimeZone.getDefault().getID();

            if (!localTimeZone.equals(peerTimeZone)) {
                logger.debug("Peer time zone "  + peerTimeZone + " is not the same as local time zone " + localTimeZone);
                return true;
            }
            return false;
        }

        /**
         * Every Throwable is caught here because an exception escaping a TimerTask cancels the
         * whole Timer, and no sync would run again until start() is called after destroy().
         */
        @Override
        public void run() {
            try {
                syncData();
                // The primary role is checked on every run. Reconciling unprocessed notifications
                // happens only while this controller is not primary.
                if (!SnmpHaManager.isPrimary()) {
                    syncUnprocessedNotifications();
                }
            } catch (Throwable e) {
                Log.log(Log.Message.HA_SYNC_DATA_THREAD_DIED, Log.backtrace(e));
            }
        }
    }
    /**
     * DAOs are looked up on every call rather than cached here.
     */
    private static SupportNotificationsDAO getSupportNotificationsDAO() {
        return SupportNotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private static NotificationsDAO getNotificationsDAO() {
        return NotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }

    private static SnmpNotificationsDAO getSnmpNotificationsDAO() {
        return SnmpNotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }
}
