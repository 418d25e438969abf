/*
 * Checks the alert DAOs against the configuration database. It reads SNMP notifications back by
 * state and by sequence number, syncs user messages from a peer with their own ids, and reads
 * alerts and notification policies by last-modified time. Databases are bound and one JDBC
 * template is built once for the class, and the four tables are truncated with their sequences
 * reset before each test.
 */
package com.pelvemex.alertmgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.alertmgmt.notification.SnmpNotification.State;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.db.LocalDatabases;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The alert DAOs, as the management server configures them, against the configuration database that
 * bin/setup-db.sh creates.
 */
public class AlertDAOTest {

    /**
     * Built once in bindDatabases and used only to truncate tables.
     */
    private static NamedParameterJdbcTemplate jdbc;

    @BeforeClass
    public static void bindDatabases() throws Exception {
        LocalDatabases.bind();
        jdbc = new ApplicationConfig().jdbcTemplate();
    }

    @Before
    public void emptyTables() {
        // RESTART IDENTITY resets the id sequences, so a local id above 41 in the peer test cannot
        // come from rows of earlier tests.
        jdbc.getJdbcOperations().execute(
                "TRUNCATE snmp_notifications, user_messages, alerts, notification_policies RESTART IDENTITY");
    }

    private static SnmpNotification queued(String messageId) {
        // The last constructor argument is passed as null. New rows read back as QUEUED, as the
        // first test shows for all three.
        return new SnmpNotification(new Timestamp(System.currentTimeMillis()), messageId, "text of " + messageId, null);
    }

    @Test
    public void snmpNotificationsAreReadBackByStateAndSequenceNumber() throws Exception {
        SnmpNotificationsDAO dao = SnmpNotificationsDAOImpl.getInstance(ApplicationConfig.class);
        dao.insert(Arrays.asList(queued("LOG-A-0001"), queued("LOG-A-0002"), queued("LOG-A-0003")));

        List<SnmpNotification> stored = dao.getByState(State.QUEUED);
        assertEquals(3, stored.size());
        assertEquals("LOG-A-0001", stored.get(0).getMessageId());

        stored.get(0).setState(State.TRAP_SENT);
        stored.get(1).setState(State.TRAP_DROPPED_NO_TARGET);
        // setState changes only the objects in memory; updateState writes the new states of the
        // first two rows and leaves the third QUEUED.
        dao.updateState(stored.subList(0, 2));

        List<SnmpNotification> queued = dao.getByState(State.QUEUED);
        assertEquals(1, queued.size());
        assertEquals("LOG-A-0003", queued.get(0).getMessageId());
        assertEquals(State.TRAP_SENT, dao.getByState(State.TRAP_SENT).get(0).getState());

        // a peer resuming after the first notification gets the other two, in order
        List<SnmpNotification> after = dao.getFromSeqNumber(stored.get(0).getId(), null);
        assertEquals(2, after.size());
        assertEquals(State.TRAP_DROPPED_NO_TARGET, after.get(0).getState());
        assertEquals("LOG-A-0003", after.get(1).getMessageId());
        // A second argument of 1 caps the result at one row, while null sets no cap.
        assertEquals(1, dao.getFromSeqNumber(stored.get(0).getId(), 1).size());
    }

    @Test
    public void messagesFromThePeerKeepTheirIdsAndLocalOnesFollow() throws Exception {
        UserMessagesDAO dao = UserMessagesDAOImpl.getInstance(ApplicationConfig.class);
        Event fromPeer = new Event("LOG-B-0001", EventType.USER_ALERT, new Timestamp(1700000000123L), "peer", "fs");
        fromPeer.setId(41);

        // insertWithId returns the number of rows stored and keeps the event's own id, 41, instead
        // of drawing one from the sequence.
        assertEquals(1, dao.insertWithId(Arrays.asList(fromPeer)));
        // syncing the same message again stores nothing
        assertEquals(0, dao.insertWithId(Arrays.asList(fromPeer)));
        dao.insert(Arrays.asList(new Event("LOG-B-0002", EventType.USER_NOTICE,
                new Timestamp(System.currentTimeMillis()), "local", "fs")));

        // A start of -1 returns every row, ordered by id, so the peer's row comes first.
        List<Event> all = dao.getFromSeqNumber(-1, null);
        assertEquals(2, all.size());
        assertEquals(41, all.get(0).getId());
        assertEquals(1700000000123L, all.get(0).getTimestamp().getTime());
        // The local row gets an id above the peer's 41, so local messages follow synced ones in
        // sequence order.
        assertTrue(all.get(1).getId() > 41);
        assertEquals(EventType.USER_NOTICE, all.get(1).getType());
    }

    @Test
    public void alertsAndPoliciesAreSyncedByModificationTime() throws Exception {
        AlertsDAO alerts = AlertsDAOImpl.getInstance(ApplicationConfig.class);
        Alert newer = new Alert();
        newer.setId(2);
        newer.setLastModifiedTimeInMs(2000);
        Alert older = new Alert();
        older.setId(1);
        older.setLastModifiedTimeInMs(1000);
        // The newer alert is stored first, so the reads below depend on modification times, not on
        // insertion order.
        alerts.upsert(newer, false);
        alerts.upsert(older, false);

        assertEquals(2, alerts.getFromLastModifiedTime(0).size());
        // The filter is strictly later: from 1000, the alert modified at exactly 1000 is left out
        // and only the one at 2000 comes back, as JSON text.
        List<String> changed = alerts.getFromLastModifiedTime(1000);
        assertEquals(1, changed.size());
        // The match needs a space after the colon in the JSON, as in "id": 2.
        assertTrue(changed.get(0).contains("\"id\": 2"));
        assertEquals(2000, alerts.getById(2).getLastModifiedTimeInMs());
        assertNull(alerts.getById(3));

        // The array lists alert ids that no policy may name; update rejects such a policy below
        // with IllegalArgumentException.
        NotificationPoliciesDAO policies = NotificationPoliciesDAOImpl.getInstance(ApplicationConfig.class,
                new String[] { "LOG-BLOCKED-0001" });
        NotificationPolicy policy = new NotificationPolicy();
        policy.setName("disk");
        policy.setAlertIds(Arrays.asList("LOG-C-0001", "LOG-C-0002"));
        policies.insert(policy);
        // A policy is found by any one of its alert ids; an id that no policy names gives null.
        assertEquals("disk", policies.getByAlertPolicyId("LOG-C-0002").getName());
        assertNull(policies.getByAlertPolicyId("LOG-C-0003"));
        // Starting one millisecond before the policy's own modification time keeps the policy
        // inside the strictly-later window.
        assertEquals(1, policies.getFromLastModifiedTime(policy.getLastModifiedTimeInMs() - 1).size());

        policy.setAlertIds(Arrays.asList("LOG-BLOCKED-0001"));
        try {
            policies.update(policy);
            fail("a policy for a black-listed alert was stored");
        } catch (IllegalArgumentException expected) {
        }
        policy.setAlertIds(Arrays.asList("LOG-C-0001"));
        // delete returns the number of rows removed, here one for the stored policy.
        assertEquals(1, policies.delete(policy.getId()));
        // an update of a policy no longer stored changes nothing
        assertEquals(0, policies.update(policy));
    }
}
