/*
 * Tests the alert inbox and the SNMP sync points in the configuration database. Each test starts
 * from an emptied inbox, writes rows through the SetNotification or SetSnmpLastSyncedPoints
 * transactions, and reads them back through the matching Get transactions. The tests check stored
 * fields, timestamp precision across zone designators, acknowledgement by id, paging with an
 * unknown total, and exact round-trip of sync point values.
 */
package com.pelvemex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.db.transactions.GetSnmpLastSyncedPoints;
import com.pelvemex.db.transactions.SetNotification;
import com.pelvemex.db.transactions.SetSnmpLastSyncedPoints;
import com.pelvemex.platform.dataTransfer.IdValueSo;
import com.pelvemex.util.Util;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alert inbox in the configuration database that bin/setup-db.sh creates.
 */
public class ConfigurationDatabaseTest {

    /**
     * The timestamp carries six fractional digits and a numeric +0000 offset. Later assertions
     * depend on both the microseconds and the offset parsing back unchanged.
     */
    private static final String RAISED = "2024-03-01T10:15:30.123456+0000";

    @BeforeClass
    public static void bindDatabases() throws Exception {
        LocalDatabases.bind();
    }

    @Before
    public void emptyInbox() throws Exception {
        // Every test asserts exact row counts, so the inbox must be emptied before each one. This
        // call with a null notification is what the tests rely on to do that.
        new SetNotification((Notification) null).execute();
    }

    private static Notification raiseAlert() throws Exception {
        // The same timestamp string is passed in two argument positions. The returned Notification
        // is what the write produced, and callers compare it with the row read back.
        return new SetNotification(RAISED, "datastore", "LOG-TEST-0001: disk slow", Notification.SEVERITY_ALERT, 0,
                RAISED).execute();
    }

    @Test
    public void storedAlertIsReadBackAsNew() throws Exception {
        Notification written = raiseAlert();

        // The first argument is false and the filter is the NEW state. The same instance is kept
        // so that its count fields can be checked after execute.
        GetNotifications get = new GetNotifications(false, Notification.STATE_NEW);
        List<Notification> read = get.execute();

        assertEquals(1, read.size());
        Notification n = read.get(0);
        assertTrue(n.getSeqnum() > 0);
        assertEquals("LOG-TEST-0001: disk slow", n.getMessage());
        assertEquals("datastore", n.getSource());
        assertEquals(Notification.SEVERITY_ALERT, n.getSeverity());
        // A freshly raised alert is read back with an empty comment, not null.
        assertEquals("", n.getComment());
        // microseconds survive, so the row can be found again by its timestamp and message
        assertEquals(written.getNotifiedTimestamp(false), n.getNotifiedTimestamp(false));
        // The counts are filled in by the same execute call: one alert and no notices, because
        // only one row of alert severity exists.
        assertEquals(1, get.totalAlertsCount);
        assertEquals(0, get.totalNoticesCount);
    }

    @Test
    public void alertRaisedWithTheUtcDesignatorIsStored() throws Exception {
        String raisedUtc = "2024-03-01T10:15:30.123456Z";
        // Z and +0000 name the same instant, so this row must parse back equal to RAISED.
        new SetNotification(raisedUtc, "datastore", "LOG-TEST-0001: disk slow", Notification.SEVERITY_ALERT, 0,
                raisedUtc).execute();

        List<Notification> read = new GetNotifications(false, Notification.STATE_NEW).execute();

        assertEquals(1, read.size());
        assertEquals(DateFormatSystemLog.parse(RAISED), read.get(0).getNotifiedTimestamp(false));
    }

    @Test
    public void acknowledgingByIdRewritesTheAlertOutOfNew() throws Exception {
        raiseAlert();
        // The seqnum assigned by the database is read back, because the acknowledge call below
        // addresses the row by it.
        int id = new GetNotifications(false, Notification.STATE_NEW).execute().get(0).getSeqnum();

        // Acknowledging by id moves the row to the ACKNOWLEDGED state with the comment "seen",
        // while its message stays as it was.
        new SetNotification(id, Notification.STATE_ACKNOWLEDGED, "seen").execute();

        assertTrue(new GetNotifications(false, Notification.STATE_NEW).execute().isEmpty());
        List<Notification> acknowledged = new GetNotifications(false, Notification.STATE_ACKNOWLEDGED).execute();
        assertEquals(1, acknowledged.size());
        assertEquals("seen", acknowledged.get(0).getComment());
        assertEquals("LOG-TEST-0001: disk slow", acknowledged.get(0).getMessage());
    }

    @Test
    public void laterPageIsReadWhileTheTotalIsStillUnknown() throws Exception {
        // Three alerts are created with messages 0001, 0002 and 0003, inserted in that order.
        for (int i = 1; i <= 3; i++) {
            new SetNotification(RAISED, "datastore", "LOG-TEST-000" + i + ": disk slow", Notification.SEVERITY_ALERT, 0,
                    RAISED).execute();
        }
        IdValueSo byId = new IdValueSo();
        // Sorting is by the id field, so the page follows insertion order.
        byId.id = Util.ID_FIELD;

        // With 1L, 1 and -1L as the paging arguments and the id sort, the test expects a one-row
        // page holding the second inserted alert. It also expects a total of 3, computed even
        // though -1 was passed in.
        GetNotifications get = new GetNotifications(false, Notification.STATE_NEW, 1L, 1, -1L,
                Collections.singletonList(byId));
        List<Notification> page = get.execute();

        assertEquals(1, page.size());
        assertEquals("LOG-TEST-0002: disk slow", page.get(0).getMessage());
        assertEquals(3, get.totalItem);
    }

    @Test
    public void snmpSyncPointKeepsTheNotificationPoliciesTime() throws Exception {
        // Exact equality is asserted, so every digit of this long must survive the round trip,
        // with nothing truncated.
        long modified = 1709288130123L;
        new SetSnmpLastSyncedPoints("peer-test", SetSnmpLastSyncedPoints.SyncedObjectType.NOTIFICATION_POLICIES_TIME,
                modified, 7L).execute();

        // The sync point is read back by the same peer name it was stored under, along with the
        // generation value 7.
        SnmpLastSyncedPoints p = new GetSnmpLastSyncedPoints("peer-test").execute();
        assertEquals(modified, p.notificationPoliciesTime);
        assertEquals(7L, p.dbGeneration);
    }
}
