/*
 * Drives the alert service from the storage side. Events are inserted through the user and support
 * message DAOs, and the tests read back the rows that appear in the notifications, support
 * notifications and SNMP notifications tables. Each test starts from truncated tables with their
 * identities restarted, so row numbers begin at 1 and a test can name a row by its number. The
 * maintenance window is a static setting on AlertCacheManager, so the test that sets it relies on
 * the after-hook to clear it for later tests.
 */
package com.pelvemex.alertmgmt.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.alertmgmt.notification.NotificationEmailConfig;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.db.transactions.SetNotification;
import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The alert service as the event-log parser reaches it: messages stored through the user and
 * support message DAOs become their notifications and SNMP notifications.
 */
public class AlertServiceTest {

    @Before
    public void emptyTables() throws Exception {
        LocalDatabases.bind();
        // RESTART IDENTITY makes the first row each test writes number 1, which the acknowledging
        // test relies on when it calls SetNotification on rows 1 and 2.
        new ApplicationConfig().jdbcTemplate().getJdbcOperations().execute("TRUNCATE notifications,"
                + " support_notifications, snmp_notifications, user_messages, support_messages, notification_policies"
                + " RESTART IDENTITY");
    }

    @After
    public void endMaintenance() {
        // The maintenance config is static, so clearing it here keeps a window set in one test
        // from marking the messages of the next.
        AlertCacheManager.setMaintenanceConfig(null);
    }

    /**
     * Each event is stamped with the current time and has the text "text of " plus its id, which
     * is why the expected messages read "LOG-T-0001: text of LOG-T-0001".
     */
    private static Event event(String messageId, EventType type) {
        return new Event(messageId, type, new Timestamp(System.currentTimeMillis()), "text of " + messageId, "fs");
    }

    @Test
    public void storedMessagesBecomeNotificationsTrapsAndMailAsTheirPolicyAsks() throws Exception {
        NotificationEmailConfig email = new NotificationEmailConfig();
        email.setEnabled(true);
        NotificationPolicy policy = new NotificationPolicy();
        policy.setName("disk");
        policy.setAlertIds(Arrays.asList("LOG-T-0001"));
        policy.setSnmpTrapEnabled(true);
        policy.setEmailNotificationConfig(email);
        // The policy names only LOG-T-0001 and enables both SNMP traps and email, so that alert is
        // the only message expected to queue a trap and to stay unprocessed.
        NotificationPoliciesDAOImpl.getInstance(ApplicationConfig.class).insert(policy);

        // There is one user message of each type: an alert, a notice and an audit. The support
        // alert goes in separately through the support DAO.
        UserMessagesDAOImpl.getInstance(ApplicationConfig.class).insert(Arrays.asList(event("LOG-T-0001",
                EventType.USER_ALERT), event("LOG-T-0002", EventType.USER_NOTICE), event("LOG-T-0003", EventType.USER_AUDIT)));
        SupportMessagesDAOImpl.getInstance(ApplicationConfig.class).insert(Arrays.asList(
                event("LOG-T-0004", EventType.SUPPORT_ALERT)));

        // the audit gets no notification; only the alert that the policy names waits for its mail
        List<Notification> inbox = NotificationsDAOImpl.getInstance(ApplicationConfig.class).getFromSeqNumber(0, null);
        // Reading from sequence number 0 returns every row, and the assertions take index 0 as the
        // alert and index 1 as the notice.
        assertEquals(2, inbox.size());
        assertEquals("LOG-T-0001: text of LOG-T-0001", inbox.get(0).getMessage());
        assertEquals("a", inbox.get(0).getSeverity());
        assertEquals("n", inbox.get(0).getState());
        assertFalse(inbox.get(0).getProcessed());
        assertEquals("n", inbox.get(1).getSeverity());
        // The notice, which no policy names, comes back already processed, while the alert does
        // not.
        assertTrue(inbox.get(1).getProcessed());
        // the same alert again within the hour gets no second notification
        UserMessagesDAOImpl.getInstance(ApplicationConfig.class).insert(Arrays.asList(event("LOG-T-0002",
                EventType.USER_NOTICE)));
        assertEquals(2, NotificationsDAOImpl.getInstance(ApplicationConfig.class).getFromSeqNumber(0, null).size());
        // The support alert lands in its own table as a single row that is already marked
        // processed.
        List<Notification> support = SupportNotificationsDAOImpl.getInstance(ApplicationConfig.class).getFromSeqNumber(0, null);
        assertEquals(1, support.size());
        assertTrue(support.get(0).getProcessed());

        List<SnmpNotification> traps = SnmpNotificationsDAOImpl.getInstance(ApplicationConfig.class).getByState(
                SnmpNotification.State.QUEUED);
        // Only LOG-T-0001 queues a trap, in state TRIGGERED, because no other inserted message is
        // named by a policy with traps enabled.
        assertEquals(1, traps.size());
        assertEquals("LOG-T-0001", traps.get(0).getMessageId());
        assertEquals(AlertState.TRIGGERED, traps.get(0).getAlertState());
    }

    @Test
    public void acknowledgingOrCommentingKeepsWhatTheServiceRecorded() throws Exception {
        UserMessagesDAOImpl.getInstance(ApplicationConfig.class).insert(Arrays.asList(event("LOG-T-0001",
                EventType.USER_ALERT)));
        // The state is set first and the comment second. Each call addresses the row that the
        // previous step left behind.
        new SetNotification(1, com.pelvemex.db.Notification.STATE_ACKNOWLEDGED, null).execute();
        // acknowledged, the row is written again as row 2
        new SetNotification(2, null, "seen").execute();

        // the rewritten row is not new to the mailing
        List<Notification> inbox = NotificationsDAOImpl.getInstance(ApplicationConfig.class).getFromSeqNumber(0, null);
        // The row at index 0 now carries the comment and is still processed, so the mailing does
        // not pick it up again.
        assertEquals("seen", inbox.get(0).getComment());
        assertTrue(inbox.get(0).getProcessed());
    }

    @Test
    public void messagesInTheMaintenanceWindowAreMarked() throws Exception {
        // The window runs from one minute before now to one minute after, so an event stamped by
        // event() just afterwards falls inside it.
        long now = System.currentTimeMillis();
        AlertCacheManager.setMaintenanceConfig(new ApplianceMaintenanceConfig(true, new Date(now - 60000),
                new Date(now + 60000)));
        UserMessagesDAOImpl.getInstance(ApplicationConfig.class).insert(Arrays.asList(event("LOG-T-0001",
                EventType.USER_ALERT)));

        // The message gains the "[In Maintenance Mode] " prefix in front of its usual "id: text"
        // form.
        assertEquals("[In Maintenance Mode] LOG-T-0001: text of LOG-T-0001",
                NotificationsDAOImpl.getInstance(ApplicationConfig.class).getFromSeqNumber(0, null).get(0).getMessage());
    }
}
