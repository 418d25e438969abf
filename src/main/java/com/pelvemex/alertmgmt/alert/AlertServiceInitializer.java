package com.pelvemex.alertmgmt.alert;

import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAO;
import com.pelvemex.alertmgmt.dao.NotificationsDAO;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.SupportNotificationsDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.alertmgmt.notification.NotificationEmailConfig;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;

import java.util.ArrayList;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;

/**
 * The alert service of one application context. Each user alert or notice stored from the event
 * log becomes a row of notifications, each support alert one of support_notifications, as the old
 * log monitor stored them (state new, severity a or n, e-mail not sent). Where the notification
 * policy that names the alert asks for SNMP traps, an SNMP notification is queued for
 * SnmpNotificationReader; where it asks for e-mail, the notification stays unprocessed until the
 * appliance's mail code has sent it. onServerStart fills the alert cache and starts that mailing.
 */
public class AlertServiceInitializer {
    private static final Logger logger = Logger.getLogger("snmpagent");
    private static final Map<Class<?>, AlertServiceInitializer> instances = new HashMap<>();
    private static final String MAINTENANCE_MODE_PREFIX = "[In Maintenance Mode] ";

    private final AlertsDAO alertsDAO;
    private final NotificationsDAO notificationsDAO;
    private final SupportNotificationsDAO supportNotificationsDAO;
    private final SnmpNotificationsDAO snmpNotificationsDAO;
    private final NotificationPoliciesDAO notificationPoliciesDAO;
    private ScheduledExecutorService emailSender;

    private AlertServiceInitializer(Class<?> applicationConfigClass) {
        alertsDAO = AlertsDAOImpl.getInstance(applicationConfigClass);
        notificationsDAO = NotificationsDAOImpl.getInstance(applicationConfigClass);
        supportNotificationsDAO = SupportNotificationsDAOImpl.getInstance(applicationConfigClass);
        snmpNotificationsDAO = SnmpNotificationsDAOImpl.getInstance(applicationConfigClass);
        notificationPoliciesDAO = NotificationPoliciesDAOImpl.getInstance(applicationConfigClass);
    }

    public static synchronized AlertServiceInitializer getInstance(Class<?> applicationConfigClass) {
        AlertServiceInitializer instance = instances.get(applicationConfigClass);
        if (instance == null) {
            instance = new AlertServiceInitializer(applicationConfigClass);
            instances.put(applicationConfigClass, instance);
        }
        return instance;
    }

    /**
     * Fills the alert cache and mails the unprocessed notifications every
     * notifications.db.read.interval seconds; a second call only reloads the cache.
     */
    public void onServerStart() throws DAOException {
        AlertCacheManager.load(alertsDAO.get());
        logger.debug("Alert cache loaded");
        synchronized (this) {
            if (emailSender == null) {
                int interval = Constants.getAsInt("notifications.db.read.interval");
                emailSender = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("alert-email"));
                emailSender.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        sendEmails();
                    }
                }, interval, interval, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Stops the mailing, so that only the primary controller sends mail.
     */
    public synchronized void onServerStop() {
        if (emailSender != null) {
            emailSender.shutdown();
            emailSender = null;
        }
    }

    /**
     * Stores the notifications of events just stored from the event log. User audits and the
     * alert ids of pelvemex.disabled.alert.ids get none, and a user message gets none while its
     * text has pelvemex.max.frequency.per.alert.msg.number notifications in the last
     * pelvemex.max.frequency.per.alert.msg.time.ms, unless its id is one of
     * pelvemex.max.frequency.exempt.alert.ids. A failure is logged, not thrown, as the events
     * themselves are stored.
     */
    public void raise(List<Event> events) {
        List<String> disabledAlertIds = getAlertIds("pelvemex.disabled.alert.ids");
        List<String> exemptAlertIds = getAlertIds("pelvemex.max.frequency.exempt.alert.ids");
        long maxNotifications = com.pelvemex.util.Constants.getAsLong("pelvemex.max.frequency.per.alert.msg.number", 1);
        Timestamp since = new Timestamp(System.currentTimeMillis()
                - com.pelvemex.util.Constants.getAsLong("pelvemex.max.frequency.per.alert.msg.time.ms", 60 * 60 * 1000));
        List<Notification> supportNotifications = new ArrayList<>();
        List<SnmpNotification> snmpNotifications = new ArrayList<>();
        try {
            for (Event event : events) {
                if (event.getType() == EventType.USER_AUDIT || disabledAlertIds.contains(event.getMessageId())) {
                    continue;
                }
                Notification notification = toNotification(event);
                if (event.getType() != EventType.SUPPORT_ALERT && !exemptAlertIds.contains(event.getMessageId())
                        && notificationsDAO.countFromTimestamp(notification.getMessage(), since) >= maxNotifications) {
                    continue;
                }
                NotificationPolicy policy = notificationPoliciesDAO.getByAlertPolicyId(event.getMessageId());
                boolean notify = policy != null && !Boolean.FALSE.equals(policy.getNotificationEnabled());
                if (notify && Boolean.TRUE.equals(policy.getSnmpTrapEnabled())) {
                    snmpNotifications.add(new SnmpNotification(event.getTimestamp(), event.getMessageId(),
                            event.getMessage(), AlertState.TRIGGERED));
                }
                NotificationEmailConfig email = notify ? policy.getEmailNotificationConfig() : null;
                notification.setProcessed(email == null || !Boolean.TRUE.equals(email.getEnabled()));
                if (event.getType() == EventType.SUPPORT_ALERT) {
                    supportNotifications.add(notification);
                } else {
                    // one by one, so that the next message of the batch counts this one
                    notificationsDAO.insert(Collections.singletonList(notification));
                }
            }
            supportNotificationsDAO.insert(supportNotifications);
            snmpNotificationsDAO.insert(snmpNotifications);
        } catch (DAOException e) {
            Log.log(Log.Message.UI_MONITOR_STORE_NOTIFICATION_SOURCE_FAILED, AlertServiceInitializer.class.getSimpleName(),
                    Log.backtrace(e));
        }
    }

    private static List<String> getAlertIds(String setting) {
        return Arrays.asList(com.pelvemex.util.Constants.get(setting, "").split("\\s*,\\s*"));
    }

    /**
     * The notification of an event: "messageId: message", marked as in maintenance mode when the
     * event falls in the maintenance window, unless it is the message that starts it.
     */
    private static Notification toNotification(Event event) {
        String message = event.getMessageId() + ": " + event.getMessage();
        if (AlertCacheManager.isInMaintenanceMode(event.getTimestamp()) && !message.toLowerCase()
                .contains(Log.Message.UI_MAINTENANCE_MODE_ENABLED.getIdentifier().toLowerCase())) {
            message = MAINTENANCE_MODE_PREFIX + message;
        }
        Notification notification = new Notification();
        notification.setMessage(message);
        notification.setSource(event.getSubsystem());
        notification.setSeverity(event.getType() == EventType.USER_NOTICE ? com.pelvemex.db.Notification.SEVERITY_NOTICE
                : com.pelvemex.db.Notification.SEVERITY_ALERT);
        notification.setState(com.pelvemex.db.Notification.STATE_NEW);
        notification.setComment("");
        notification.setNotifiedtimestamp(event.getTimestamp());
        notification.setUpdatetimestamp(event.getTimestamp());
        return notification;
    }

    /**
     * Mails the unprocessed notifications in one message, as the old missed e-mail task did: to
     * the appliance's addresses, or in maintenance mode only to the support addresses, and marks
     * them sent (e-mail state 2, or 1 in maintenance mode) and processed. On a failure they stay
     * unprocessed for the next run.
     */
    private void sendEmails() {
        try {
            boolean inMaintenanceMode = AlertCacheManager.isInMaintenanceMode(new Date());
            List<Notification> user = notificationsDAO.getByProcessedState(false);
            List<Notification> support = supportNotificationsDAO.getByProcessedState(false);
            List<com.pelvemex.db.Notification> toMail = new ArrayList<>();
            for (Notification notification : user) {
                toMail.add(toDbNotification(notification));
            }
            for (Notification notification : support) {
                toMail.add(toDbNotification(notification));
            }
            new PelvemexSystem().sendMissedEmails(toMail, inMaintenanceMode);
            for (Notification notification : user) {
                markSent(notification, inMaintenanceMode);
                notificationsDAO.update(notification);
            }
            for (Notification notification : support) {
                markSent(notification, inMaintenanceMode);
                supportNotificationsDAO.update(notification);
            }
        } catch (PersistenceException e) {
            LogThrottler.logMessage(Log.Message.UI_MONITOR_DO_NOT_KNOW_WHERE_TO_EMAIL, LogInterval.TEN_MIN,
                    Log.backtrace(e));
        } catch (EmailException e) {
            LogThrottler.logMessage(Log.Message.UI_MONITOR_EMAILING_NOTIFICATION_FAILED, LogInterval.TEN_MIN,
                    Log.backtrace(e));
        } catch (PelvemexSystem.ConfigurationException e) {
            LogThrottler.logMessage(Log.Message.UI_MONITOR_EMAIL_CONFIGURATION_ERROR, LogInterval.TEN_MIN,
                    Log.backtrace(e));
        } catch (Exception e) {
            LogThrottler.logMessage(Log.Message.UI_MONITOR_SENDING_MISSED_EMAILS_FAILED, LogInterval.TEN_MIN,
                    Log.backtrace(e));
        }
    }

    private static void markSent(Notification notification, boolean inMaintenanceMode) {
        notification.setEmailState(inMaintenanceMode ? 1 : 2);
        notification.setProcessed(true);
    }

    private static com.pelvemex.db.Notification toDbNotification(Notification notification) {
        com.pelvemex.db.Notification n = new com.pelvemex.db.Notification();
        n.setSeqnum((int) notification.getId());
        n.setMessage(notification.getMessage());
        n.setSource(notification.getSource());
        n.setSeverity(notification.getSeverity());
        n.setState(notification.getState());
        n.setNotifiedTimestamp(notification.getNotifiedtimestamp());
        n.setUpdateTimestamp(notification.getUpdatetimestamp());
        return n;
    }
}
