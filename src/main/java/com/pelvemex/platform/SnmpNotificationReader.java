/*
 * Periodically pulls queued SNMP notifications from the DAO and drops those older than two hours.
 * Each of the rest gets a trap name and severity and is handed to the trap service. A lazily
 * created singleton holds the read interval and the DAO; start() loads the message-id-to-trap map
 * from persistence before scheduling a single-threaded fixed-rate task, and destroy() shuts that
 * executor down. The task reads the map through setSnmpTrapInfo, so the map must be loaded before
 * the first run; if loading throws, start() schedules nothing. Expired notifications are written
 * back with a dropped state, and the others are published.
 */
package com.pelvemex.platform;

import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.snmp.SnmpTrapService;
import com.pelvemex.snmp.config.UserAlertToSnmpTrap;
import com.pelvemex.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class SnmpNotificationReader {
    private static final Logger logger = Logger.getLogger("monitor");

    private ScheduledExecutorService scheduledNotificationReader = null;
    /**
     * Read and written only inside the synchronized start() and destroy(), so repeated or
     * interleaved calls see one consistent value.
     */
    private boolean scheduled = false;

    private static SnmpNotificationReader instance = null;

    /**
     * Keys are a bare message id, or a message id, a hyphen and AlertState.CLEARED.toString() for
     * cleared-state mappings; null until loaded or after a failed load.
     */
    protected Map<String, UserAlertToSnmpTrap> userAlertTrapMap = null;

    /**
     * In seconds, used both as the initial delay and as the period of the reader task.
     */
    private int notificationReadInterval;

    private SnmpNotificationsDAO snmpNotificationsDAO;

    // Default trap name and trap severities
    public static final String DEFAULT_TRAP = "SystemError";
    /**
     * A lower number means a higher severity; LOW (3) is what setSnmpTrapInfo uses when no mapping
     * matches.
     */
    public static final int TRAP_SEVERITY_HIGH = 1;
    public static final int TRAP_SEVERITY_MED = 2;
    public static final int TRAP_SEVERITY_LOW = 3;

    private SnmpNotificationReader() {}

    /**
     * The argument matters only on the first call, which creates the DAO; later calls ignore it
     * and return the existing instance.
     */
    public static synchronized SnmpNotificationReader getInstance(final Class applicationConfigClass) {

        if (instance == null) {
            instance = new SnmpNotificationReader();
            instance.notificationReadInterval = Constants.getAsInt("notifications.db.read.interval");
            instance.snmpNotificationsDAO = SnmpNotificationsDAOImpl.getInstance(applicationConfigClass);
        }
        return instance;
    }
    
    public synchronized void start() throws IOException {
        // A failed earlier load leaves the map null, so a later start() retries it; if loading
        // throws here, the method exits before scheduling and scheduled stays false.
        if (userAlertTrapMap == null) {
            loadUserAlertTrapMap();
        }

        if (scheduled) {
            logger.debug("SnmpNotificationReader: start(): already scheduled");
            return;
        }

        // A new executor is built on each start because the one shut down by destroy() cannot be
        // scheduled again.
        scheduledNotificationReader = Executors.newScheduledThreadPool(1);
        // The first run comes one full interval after start, not immediately; with an interval of
        // 30 the task runs at 30 s, 60 s, 90 s and so on.
        scheduledNotificationReader.scheduleAtFixedRate(new SnmpNotificationReaderTask(), notificationReadInterval,
                notificationReadInterval, TimeUnit.SECONDS);
        scheduled = true;
        logger.debug("SnmpNotificationReader: start(): scheduled successfully");
    }

    public synchronized void destroy() {
        if (!scheduled) {
            logger.debug("SnmpNotificationReader: destroy(): already unscheduled");
            return;
        }

        // shutdown() stops further runs without waiting for a run already in progress.
        scheduledNotificationReader.shutdown();
        scheduled = false;
        logger.debug("SnmpNotificationReader: destroy(): Cancelled notification reader");
    }


    protected Map<String, UserAlertToSnmpTrap> loadUserAlertTrapMap() throws IOException {
        // A fresh map is built on each load; if two rows share a message id, the later one read
        // wins.
        userAlertTrapMap = new HashMap<String, UserAlertToSnmpTrap>();
        try {
            List<Updatable> list = getPersistenceService().read(UserAlertToSnmpTrap.class);
            for (Updatable alert : list) {
                UserAlertToSnmpTrap userAlert = (UserAlertToSnmpTrap) alert;
                userAlertTrapMap.put(userAlert.getMessageId(), userAlert);
            }

        } catch (IOException e) {
            // Partial entries are discarded, so callers see the map as not loaded rather than half
            // loaded.
            userAlertTrapMap = null;
            Log.log(Log.Message.LOAD_SNMP_TRAPTABLE_FAILED, new Object[] { Log.backtrace(e) });
            throw e;
        }

        return userAlertTrapMap;
    }

    protected PersistenceService getPersistenceService() {
        return PersistenceService.getInstance();
    }

    protected SnmpTrapService getSnmpTrapService() {
        return SnmpTrapService.getInstance();
    }

    public Map<String, UserAlertToSnmpTrap> getUserAlertTrapMap() {
        return userAlertTrapMap;
    }

    /**
     * Cleared alerts are looked up only under the message id plus "-" plus the CLEARED name, with
     * no fallback to the bare id; any other state, including null, uses the bare id. With no
     * match, the trap is DEFAULT_TRAP and the severity stays LOW (3).
     */
    protected void setSnmpTrapInfo(SnmpNotification notification) {
        String trap = null;
        int trapSeverity = SnmpNotificationReader.TRAP_SEVERITY_LOW;
        Map<String, UserAlertToSnmpTrap> userAlertTrapMap = getUserAlertTrapMap();
        UserAlertToSnmpTrap userAlert = null;
        AlertState alertState = notification.getAlertState();
        if (alertState != null && alertState == AlertState.CLEARED) {
            StringBuffer key = new StringBuffer(notification.getMessageId()).append("-").append(
                    AlertState.CLEARED.toString());
            userAlert = userAlertTrapMap.get(key.toString());
        } else {
            userAlert = userAlertTrapMap.get(notification.getMessageId());
        }

        if (userAlert != null) {
            trap = userAlert.getTrapName();
            trapSeverity = userAlert.getSeverity();
        } else {
            trap = SnmpNotificationReader.DEFAULT_TRAP;
        }

        notification.setTrap(trap);
        notification.setSeverity(trapSeverity);
    }

    private class SnmpNotificationReaderTask implements Runnable {
        @Override
        public void run() {
            readSnmpNotifications();
        }

        /**
         * Every exception is caught here because a run of scheduleAtFixedRate that throws
         * suppresses all later runs.
         */
        private void readSnmpNotifications() {
            try {
                List<SnmpNotification> snmpNotifications = snmpNotificationsDAO
                        .getByState(SnmpNotification.State.QUEUED);

                if (CollectionUtils.isNotEmpty(snmpNotifications)) {
                    List<SnmpNotification> expiredList = new ArrayList<SnmpNotification>();
                    long now = System.currentTimeMillis();
                    // 1000 * 60 * 60 * 2 = 7,200,000 ms.
                    long expiredTimeRange = 1000 * 60 * 60 * 2; // 2 Hours.
                    // Process SNMP Notifications.
                    for (SnmpNotification notification : snmpNotifications) {
                        // The test is strictly greater, so a notification exactly two hours old is
                        // still published.
                        if (now - notification.getTimestamp().getTime() > expiredTimeRange) {
                            expiredList.add(notification);
                            logger.info(String
                                    .format(
                                            "Alert %s is dropped because it is more than 2 hours old.",
                                            notification.getMessageId()));
                            // Set only in memory here; updateState below persists it for the
                            // expired list.
                            notification.setState(SnmpNotification.State.TRAP_DROPPED_EXPIRED);
                            continue;
                        }

                        // Only "\n" is replaced, so each trap text sits on one line; a "\r" is
                        // left in place.
                        String notificationMessage = notification.getMessage().replaceAll("\n",
                                " ");
                        notification.setMessage(notificationMessage);
                        setSnmpTrapInfo(notification);
                    }

                    // Expired entries are taken out so publish only sees fresh ones. If publish
                    // throws, updateState is skipped and the expired entries stay QUEUED until a
                    // later run.
                    snmpNotifications.removeAll(expiredList);
                    getSnmpTrapService().publish(snmpNotifications);
                    snmpNotificationsDAO.updateState(expiredList);

                    // The count is taken after removal, so it covers only published notifications.
                    logger.debug("Successfully processed " + snmpNotifications.size()
                            + " SNMP notifications ");
                }
            } catch (Exception e) {
                logger.error("Error reading or publishing queued snmp notifications, Cause: "
                        + e.toString());
            }
        }
    }
}
