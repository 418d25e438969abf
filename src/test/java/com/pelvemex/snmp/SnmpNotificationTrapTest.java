/*
 * Runs the SNMP agent end to end against a local SNMPv3 receiver and a PostgreSQL
 * snmp_notifications table. Class setup does these steps in order: it installs a Platform with
 * fixed identity answers, starts an snmp4j receiver that acknowledges each inform and queues its
 * PDU, writes and loads an agent properties file, stores the receiver's user and trap target in
 * the JSON-DB, empties the table and makes the agent primary. The test inserts rows, then waits
 * for the inform and for the row states. Teardown stops the notification reader, then steps the
 * agent down, resets it and closes the receiver, and finally puts back the Platform and system
 * properties.
 */
package com.pelvemex.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SnmpNotificationReader;
import com.pelvemex.platform.SystemExecResult;
import com.pelvemex.snmp.generated.VmstoreMib;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP agent, started as its main() does, turns a queued row of snmp_notifications (the
 * configuration database that bin/setup-db.sh creates) into an SNMPv3 inform to the trap receiver
 * configured in its JSON-DB, and records the outcome on the row.
 */
public class SnmpNotificationTrapTest {
    /**
     * The receiver's USM user and the agent's stored SnmpV3User are built from these same three
     * values, so both sides use the same SHA and AES-128 secrets.
     */
    private static final String USER = "trapuser";
    private static final String PASSWORD = "trapuser-secret";
    private static final String PRIV_PASSWORD = "trapuser-privacy";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the receiver's responder thread and drained by the test with timed polls; static
     * because the responder is registered once for the whole class.
     */
    private static final BlockingQueue<PDU> received = new LinkedBlockingQueue<>();
    private static Properties savedProperties;
    private static Platform savedPlatform;
    private static Snmp receiver;
    private static SnmpNotificationsDAO dao;

    /**
     * Binds an ephemeral UDP port, reads its number and releases the socket; the port is free when
     * returned but not reserved, so a later bind can still fail if something else takes it first.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startAgentAndReceiver() throws Exception {
        // Copies the entries into a new Properties instead of keeping the live object, so later
        // setProperty calls and loadSystemProperties do not change the saved values.
        savedProperties = new Properties();
        savedProperties.putAll(System.getProperties());
        savedPlatform = Platform.get();
        // The appliance's OS scripts that the agent runs on its way up.
        Platform.set(new Platform() {
            @Override
            public SystemExecResult getConfDbVersion() {
                // An empty result object, so the agent's start-up gets an answer without a script
                // being run.
                return new SystemExecResult();
            }

            @Override
            public String getSystemSerialNumber() {
                return "trap-test";
            }

            @Override
            public String getHardwareModel() {
                return "test-model";
            }

            @Override
            public String getPlatformSoftwareVersion() {
                return "1.0";
            }

            @Override
            public String getHostname() {
                // This hostname comes back in the trap's hostname varbind, which the test checks.
                return "trap-test-host";
            }
        });

        // The trap receiver: an SNMPv3 manager that acknowledges the agent's informs.
        int receiverPort = freePort();
        // The engine ID is created locally from a fixed string, and the last argument sets the
        // engine boot count to 0.
        USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(),
                new OctetString(MPv3.createLocalEngineID(new OctetString("trap-receiver"))), 0);
        // SHA authentication and AES-128 privacy, the same protocols the stored SnmpV3User names
        // as "SHA" and "PRIV_AES128".
        usm.addUser(new OctetString(USER), new UsmUser(new OctetString(USER), AuthSHA.ID, new OctetString(PASSWORD),
                PrivAES128.ID, new OctetString(PRIV_PASSWORD)));
        MessageDispatcher dispatcher = new MessageDispatcherImpl();
        // Only the v3 message processing model is added, so this dispatcher handles SNMPv3
        // messages only.
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        // Binds to the loopback address on the free port found above; the TrapTarget written later
        // points at this same host and port.
        receiver = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + receiverPort)));
        receiver.addCommandResponder(new CommandResponder() {
            @Override
            public void processPdu(CommandResponderEvent event) {
                // The clone keeps the inform's request ID and varbinds; only the type and the
                // error fields are changed for the reply.
                PDU response = (PDU) event.getPDU().clone();
                response.setType(PDU.RESPONSE);
                response.setErrorStatus(PDU.noError);
                response.setErrorIndex(0);
                try {
                    // An inform counts as acknowledged only when this RESPONSE is returned;
                    // without it the sender would time out and retry.
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch (Exception e) {
                    // Wrapped as unchecked because processPdu cannot throw checked exceptions; the
                    // PDU is then not queued.
                    throw new IllegalStateException(e);
                }
                // Queued only after the reply has gone out, so every PDU in the queue has already
                // been acknowledged.
                received.add(event.getPDU());
            }
        });
        // Starts the transport's listening thread; it must be running before the agent is made
        // primary and starts sending.
        receiver.listen();

        File jndi = tmp.newFolder("jndi");
        // The jdbc subfolder matches the first part of the JNDI name jdbc/realstore that is set
        // below.
        new File(jndi, "jdbc").mkdir();
        File conf = tmp.newFile("snmp_agent.properties");
        Properties settings = new Properties();
        settings.setProperty("db.ds.driverClassName", "org.postgresql.Driver");
        // Points at a local PostgreSQL server; the TRUNCATE in this setup needs the realstore
        // database with its snmp_notifications table.
        settings.setProperty("db.ds.url", "jdbc:postgresql://localhost:5432/realstore");
        settings.setProperty("db.ds.username", "postgres");
        settings.setProperty("db.ds.password", "PASSWORD_PLACEHOLDER");
        settings.setProperty("db.ds.maxActive", "4");
        settings.setProperty("db.ds.maxIdle", "2");
        settings.setProperty("db.ds.maxWait", "10000");
        settings.setProperty("db.jndi.name", "jdbc/realstore");
        settings.setProperty("java.naming.provider.url", jndi.toURI().toString());
        settings.setProperty("snmp.address", "127.0.0.1");
        // The agent's own listening port, which is a second free port, separate from the
        // receiver's.
        settings.setProperty("snmp.listening.port", Integer.toString(freePort()));
        settings.setProperty("snmp4j.maxpoolsize", "2");
        settings.setProperty("snmp.sendtrap.rate.limit", "10");
        settings.setProperty("snmp.sendtrap.max.queuesize", "10");
        settings.setProperty("notifications.db.read.interval", "1");
        settings.setProperty("log.file.path", tmp.newFile("event.log").getPath());
        settings.setProperty("snmp.log.monitoring.interval", "60");
        settings.setProperty("sm.thriftserver.hostname", "127.0.0.1");
        // A fresh temporary JSON-DB, so the only user and trap target the agent finds are the ones
        // written below.
        settings.setProperty("persist.root", tmp.newFolder("json-db").getPath());
        settings.setProperty("persist.syncdir", tmp.newFolder("sync-dir").getPath());
        try (FileWriter out = new FileWriter(conf)) {
            settings.store(out, null);
        }
        // loadSystemProperties reads the file named by snmp.configuration, so this property has to
        // be set before that call.
        System.setProperty("snmp.configuration", conf.getPath());
        SnmpAgentApplication.loadSystemProperties();

        // The receiver and its user, as the management server's SnmpManager stores them.
        PersistenceService.reset();
        PersistenceService persistence = PersistenceService.getInstance();
        // Both classes are registered with the agent's own compaction and file limits before
        // anything is written to the store.
        persistence.register(SnmpV3User.class, SnmpAgent.SNMPCONFIG_COMPACT_LIMIT, SnmpAgent.SNMPCONFIG_FILES_LIMIT);
        persistence.register(TrapTarget.class, SnmpAgent.SNMPCONFIG_COMPACT_LIMIT, SnmpAgent.SNMPCONFIG_FILES_LIMIT);
        persistence.write(SnmpV3User.class, new SnmpV3User(USER, "SHA", PASSWORD, "PRIV_AES128", PRIV_PASSWORD));
        // Targets the receiver's loopback port and names the user stored just above.
        persistence.write(TrapTarget.class, new TrapTarget(null, USER, "127.0.0.1", receiverPort));

        dao = SnmpNotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
        // RESTART IDENTITY resets the sequence, so the two rows that the test inserts get ids 1
        // and 2, which stateOf relies on.
        new SnmpApplicationConfig().jdbcTemplate().getJdbcOperations()
                .execute("TRUNCATE snmp_notifications RESTART IDENTITY");

        // Drops any agent instance left behind by an earlier test class, so initialize works on
        // the settings loaded above.
        SnmpAgent.resetInstance();
        SnmpAgentApplication.initialize();
        SnmpAgent.getInstance().becomePrimary();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Teardown is setup in reverse order: the reader, the agent's role and instance, the
        // receiver, and last the shared Platform and properties.
        SnmpNotificationReader.getInstance(SnmpApplicationConfig.class).destroy();
        SnmpAgent.getInstance().becomeSecondary();
        SnmpAgent.resetInstance();
        receiver.close();
        PersistenceService.reset();
        Platform.set(savedPlatform);
        System.setProperties(savedProperties);
    }

    /**
     * Passes id - 1 with a limit of 1 to getFromSeqNumber and returns the first row, or null if
     * none comes back; for example, stateOf(2) passes 1.
     */
    private static SnmpNotification stateOf(long id) throws Exception {
        for (SnmpNotification n : dao.getFromSeqNumber(id - 1, 1)) {
            return n;
        }
        return null;
    }

    @Test
    public void queuedNotificationIsSentAsTrapAndExpiredOneDropped() throws Exception {
        long now = System.currentTimeMillis();
        // The first row is stamped 3 * 60 * 60 * 1000 = 10,800,000 ms in the past and the second
        // is current; with the identity restarted they become ids 1 and 2.
        dao.insert(Arrays.asList(
                new SnmpNotification(new Timestamp(now - 3 * 60 * 60 * 1000L), "TEST-TRAP-0001", "too old", null),
                new SnmpNotification(new Timestamp(now), "TEST-TRAP-0002", "disk 2\nis failing", null)));

        // Waits up to 30 seconds for the responder to queue an inform.
        PDU trap = received.poll(30, TimeUnit.SECONDS);
        assertNotNull("no trap reached the receiver", trap);
        assertEquals(PDU.INFORM, trap.getType());
        assertEquals(VmstoreMib.oidSystemError, trap.getVariable(SnmpConstants.snmpTrapOID));
        assertEquals(new OctetString("TEST-TRAP-0002"), trap.getVariable(VmstoreMib.oidTrapVarTrapMessageId));
        // The newline in the stored message arrives as a space in the varbind.
        assertEquals(new OctetString("disk 2 is failing"), trap.getVariable(VmstoreMib.oidTrapVarTrapMessage));
        assertEquals(new Integer32(SnmpNotificationReader.TRAP_SEVERITY_LOW),
                trap.getVariable(VmstoreMib.oidTrapVarTrapSeverity));
        assertEquals(new OctetString("trap-test-host"), trap.getVariable(VmstoreMib.oidTrapVarVmstoreHostname));

        // The inform can arrive before the agent writes TRAP_SENT back to the row, so row 2 is
        // re-read every 200 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (stateOf(2).getState() != SnmpNotification.State.TRAP_SENT && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(SnmpNotification.State.TRAP_SENT, stateOf(2).getState());
        // The three-hour-old row was marked expired rather than sent.
        assertEquals(SnmpNotification.State.TRAP_DROPPED_EXPIRED, stateOf(1).getState());
        List<SnmpNotification> queued = dao.getByState(SnmpNotification.State.QUEUED);
        assertTrue(queued.toString(), queued.isEmpty());
        // Nothing else reached the receiver, so no inform went out for the expired row.
        assertEquals("only the fresh notification is sent", 0, received.size());
    }
}
