/*
 * Exercises the alert inbox and the notification-policy store end to end against the bound
 * configuration database. Before the class runs, the databases are bound, the system properties
 * are copied and then pointed at temporary folders, and the persistence service is reset; after
 * the class, both are put back. Before each test a SetNotification with a null notification is
 * executed and notification_policies is truncated, so the counts the tests assert start from empty
 * tables. The alert test raises notifications, reads them through the broker by state, changes
 * them through PelvemexSystemNotifications and the broker, and checks the status servlet's output
 * after each step. The policy test creates, updates, rejects and deletes policies keyed by alert
 * id.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.StatusServlet;
import com.pelvemex.api.rest.v310.dto.AlertFilterSpec;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Alert;
import com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.db.Notification;
import com.pelvemex.db.transactions.SetNotification;
import com.pelvemex.management.PelvemexSystemNotifications;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.util.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The alerts inbox and notification policies through the v310 REST broker, and the status page, on
 * the configuration database that bin/setup-db.sh creates.
 */
public class AlertBrokerImplTest {

    /**
     * Key of the policy black-list setting, restored with every other property by restore.
     */
    private static final String BLACK_LIST = "pelvemex.notification.policy.black.list";
    /**
     * Fixed time passed as the first and the last argument of every raised notification, so the
     * three alerts differ only in message and severity.
     */
    private static final String RAISED = "2024-03-01T10:15:30.123456+0000";

    /**
     * As a class rule the folder exists before bindDatabases runs and is deleted after restore, so
     * the JSON-DB and sync dir live only for this class.
     */
    @ClassRule
    public static TemporaryFolder jsonDb = new TemporaryFolder();
    /**
     * Copy of the JVM's properties taken before any change; restore puts it back whole, undoing
     * persist.root, persist.syncdir and the black-list key.
     */
    private static Properties saved;

    /**
     * JUnit makes a new test instance per test method, so each test gets its own broker.
     */
    private final AlertBrokerImpl broker = new AlertBrokerImpl();

    @BeforeClass
    public static void bindDatabases() throws Exception {
        LocalDatabases.bind();
        // The copy must come before the setProperty calls below, or restore would keep the test
        // values.
        saved = (Properties) System.getProperties().clone();
        // the JSON-DB that the credentials provider's RBAC manager reads
        System.setProperty("persist.root", jsonDb.newFolder("json-db").getPath());
        System.setProperty("persist.syncdir", jsonDb.newFolder("sync-dir").getPath());
        // Reset only after persist.root and persist.syncdir point at the temporary folders, so the
        // persistence service's next use starts from these paths.
        PersistenceService.reset();
        // web.xml's context parameter, which the start sets as a system property
        System.setProperty(BLACK_LIST, "");
    }

    @AfterClass
    public static void restore() {
        // Reset before the properties are restored, so no later class keeps the temporary JSON-DB,
        // which the class rule deletes.
        PersistenceService.reset();
        System.setProperties(saved);
    }

    @Before
    public void emptyTables() throws Exception {
        // Runs before every test; the inbox count of 3 and the policy count of 1 asserted below
        // rely on both tables starting empty.
        new SetNotification((Notification) null).execute();
        new ApplicationConfig().jdbcTemplate().getJdbcOperations().execute("TRUNCATE notification_policies");
    }

    private static void raise(String message, String severity) throws Exception {
        // Every alert comes from the datastore source with the same time; only message and
        // severity vary.
        new SetNotification(RAISED, "datastore", message, severity, 0, RAISED).execute();
    }

    @SuppressWarnings("unchecked")
    private List<Alert> alerts(Alert.AlertState state) throws Exception {
        AlertFilterSpec spec = new AlertFilterSpec();
        // A null state sets no state filter and lists the inbox: it returns the three NEW alerts,
        // yet nothing once all are archived, so archived alerts are left out of it.
        spec.setAlertState(state);
        spec.setLimit(100); // what parseParams makes of a request's limit
        // The page's items are cast to List<Alert>, which is why the unchecked warning is
        // suppressed.
        return (List<Alert>) broker.getAlerts(spec).getItems();
    }

    /** The first line and the count line of what the status servlet answers to a GET. */
    private static String[] status() throws Exception {
        final StringWriter body = new StringWriter();
        final PrintWriter writer = new PrintWriter(body);
        // A dynamic proxy implements HttpServletResponse: getWriter returns the local writer, and
        // every other call returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                AlertBrokerImplTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getWriter") ? writer : null;
                    }
                });
        // An anonymous subclass is needed to call doGet, which HttpServlet declares protected; the
        // request passed is null.
        new StatusServlet() {
            void get(HttpServletResponse r) throws Exception {
                doGet(null, r);
            }
        }.get(response);
        // Flush so everything written through the PrintWriter is in body before it is read.
        writer.flush();
        String text = body.toString().trim();
        // Element 0 is the text up to the first line break of any kind (\R); element 1 is the
        // whole trimmed text, which holds the count line.
        return new String[] { text.split("\\R")[0], text };
    }

    @Test
    public void inboxAlertsAreReadCommentedAndArchivedAndTheStatusPageFollows() throws Exception {
        raise("LOG-TEST-0001: disk slow", Notification.SEVERITY_ALERT);
        raise("LOG-TEST-0002: disk fast", Notification.SEVERITY_ALERT);
        raise("LOG-TEST-0003: all well", Notification.SEVERITY_NOTICE);
        // Two ALERT-severity alerts and one NOTICE give NG and an unread count of 2, so the NOTICE
        // is not counted as unread.
        String[] status = status();
        // The whole status text is the failure message; the expected value is NG and the actual
        // value is the first line.
        assertEquals(status[1], "NG", status[0]);
        assertTrue(status[1], status[1].contains("Number of unread alerts: 2"));

        List<Alert> inbox = alerts(null);
        assertEquals(3, inbox.size());
        // The slow alert is found by its message prefix, since the inbox order is not asserted.
        Alert slow = null;
        for (Alert a : inbox) {
            assertEquals(Alert.AlertState.NEW, a.getState());
            if (a.getMessage().startsWith("LOG-TEST-0001")) {
                slow = a;
            }
        }

        // Comment on one alert and mark it read, as the SOAP operations do (the REST PUT /alert takes
        // the same calls through reflection). Each change rewrites the row under a new id.
        PelvemexSystemNotifications notifications = new PelvemexSystemNotifications();
        notifications.setNotificationComment(new String[] { slow.getUuid().getUuid() }, "replacing the disk");
        // After the comment, slow's uuid no longer names the row, so the alert is found again by
        // message and its new uuid is used for the state change.
        Alert commented = null;
        for (Alert a : alerts(Alert.AlertState.NEW)) {
            if (a.getMessage().equals(slow.getMessage())) {
                commented = a;
            }
        }
        assertEquals("replacing the disk", commented.getComment());
        notifications.setNotificationState(new String[] { commented.getUuid().getUuid() }, Notification.STATE_ACKNOWLEDGED);
        List<Alert> read = alerts(Alert.AlertState.ACKNOWLEDGED);
        assertEquals(1, read.size());
        assertEquals(slow.getMessage(), read.get(0).getMessage());
        assertEquals("replacing the disk", read.get(0).getComment());
        // Two stay NEW: the other ALERT and the NOTICE.
        assertEquals(2, alerts(Alert.AlertState.NEW).size());
        // The unread count drops from 2 to 1, the remaining ALERT.
        assertTrue(status()[1].contains("Number of unread alerts: 1"));

        broker.markAllRead();
        assertTrue(alerts(Alert.AlertState.NEW).isEmpty());
        // With no NEW alert left, the first line turns from NG to Util.UPPERCASE_OK_STATUS.
        assertEquals(Util.UPPERCASE_OK_STATUS, status()[0]);

        broker.markAllArchived();
        // Archiving empties the unfiltered list, and all three alerts, the acknowledged one
        // included, are then ARCHIVED.
        assertTrue(alerts(null).isEmpty());
        assertEquals(3, alerts(Alert.AlertState.ARCHIVED).size());
    }

    @Test
    public void notificationPoliciesAreKeptPerAlertId() throws Exception {
        NotificationPolicy policy = new NotificationPolicy();
        policy.setName("disks");
        policy.setAlertIds(Arrays.asList("LOG-TEST-0001", "LOG-TEST-0002"));
        policy.setNotificationEnabled(true);
        policy.setSnmpTrapEnabled(false);
        // createPolicy returns the stored policy with its uuid; the update below goes through
        // created, not through the bean passed in.
        NotificationPolicy created = broker.createPolicy(policy);
        assertEquals("disks", broker.getPolicyForAlertId("LOG-TEST-0002").getName());
        // An alert id that no policy holds gives null, not an exception.
        assertNull(broker.getPolicyForAlertId("LOG-TEST-0003"));

        created.setAlertIds(Arrays.asList("LOG-TEST-0003"));
        created.setSnmpTrapEnabled(true);
        // The update replaces the alert id list: LOG-TEST-0001 maps to no policy afterwards,
        // LOG-TEST-0003 does, and the uuid stays the same.
        broker.updatePolicy(created);
        assertNull(broker.getPolicyForAlertId("LOG-TEST-0001"));
        NotificationPolicy updated = broker.getPolicyForAlertId("LOG-TEST-0003");
        assertEquals(created.getUuid().getUuid(), updated.getUuid().getUuid());
        assertEquals(Boolean.TRUE, updated.getSnmpTrapEnabled());
        // Still one policy, so the update did not add a row.
        assertEquals(1, broker.getPolicies().size());

        // The first bean is reused with an empty alert id list; createPolicy throws
        // ValidationException, and the empty list after the delete shows nothing was stored.
        policy.setAlertIds(Collections.<String>emptyList());
        try {
            broker.createPolicy(policy);
            fail("a policy without alert ids was stored");
        } catch (ValidationException expected) {
        }

        // deletePolicy takes a java.util.UUID parsed from the string uuid and returns 1 for the
        // one policy removed.
        assertEquals(1, broker.deletePolicy(UUID.fromString(created.getUuid().getUuid())));
        assertTrue(broker.getPolicies().isEmpty());
    }
}
