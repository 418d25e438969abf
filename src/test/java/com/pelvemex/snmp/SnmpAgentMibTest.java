package com.pelvemex.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvemex.platform.Platform;
import com.pelvemex.snmp.config.AuthProtocol;
import com.pelvemex.snmp.generated.VmstoreMib;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.ThreadPool;

/**
 * The SNMP agent serves its MIB to an SNMPv3 manager on this machine.
 */
public class SnmpAgentMibTest {
    private static final String USER = "monitor";
    private static final String PASSWORD = "monitor-secret";

    /** The agent with its configuration given here instead of read from persistence. */
    static class LocalAgent extends SnmpAgent {
        LocalAgent() {
            // The user has SHA authentication and AES-128 privacy and uses one password for both.
            // The manager's USM user must match these exactly, or the GETs get no response.
            SnmpV3User user = new SnmpV3User(USER, AuthProtocol.SHA.name(), PASSWORD, "PRIV_AES128", PASSWORD);
            users.put(USER, user);
            snmpConfiguration = new SnmpConfiguration(USER);
            // The agent's engine id is built from fixed text, separate from the engine id the
            // manager makes for itself.
            engineId = new OctetString(MPv3.createLocalEngineID(new OctetString("mib-test")));
        }

        /**
         * Builds the command processor with this engine id and a two-thread request pool before
         * init(), updateView(null) and finishInit() run, then starts the agent with run().
         */
        void start() throws Exception {
            agent = new CommandProcessor(engineId);
            agent.setWorkerPool(ThreadPool.create("RequestPool", 2));
            init();
            updateView(null);
            finishInit();
            run();
        }
    }

    private LocalAgent agent;
    private Snmp manager;
    private int port;

    @Before
    public void startAgent() throws Exception {
        // The port is taken from a socket that is bound and closed again, so the agent can bind to
        // it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("snmp.address", "127.0.0.1");
        System.setProperty("snmp.listening.port", Integer.toString(port));
        System.setProperty("snmp.sendtrap.rate.limit", "2");
        System.setProperty("snmp.sendtrap.max.queuesize", "10");
        // no management server answers: the row stays as the test set it
        System.setProperty("sm.thriftserver.hostname", "mgmt-server.invalid");
        Platform.set(new Platform() {
            @Override
            public String getHardwareModel() {
                return "test-model";
            }

            @Override
            public String getPlatformSoftwareVersion() {
                return "1.0";
            }

            @Override
            public String getSystemSerialNumber() {
                return "serial";
            }
        });
        agent = new LocalAgent();
        agent.start();

        SecurityProtocols.getInstance().addDefaultProtocols();
        // The manager's USM has its own local engine id; engine boots start at 0.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        usm.addUser(new OctetString(USER), new UsmUser(new OctetString(USER), AuthSHA.ID, new OctetString(PASSWORD), PrivAES128.ID, new OctetString(PASSWORD)));
        MessageDispatcher dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        manager = new Snmp(dispatcher, new DefaultUdpTransportMapping());
        // The manager must listen on its transport, or responses to its requests are never
        // received.
        manager.listen();
    }

    @After
    public void stopAgent() throws Exception {
        manager.close();
        // The manager is closed before the agent stops.
        agent.stop();
    }

    /**
     * Sends one authenticated, encrypted GET for the OID, waiting 3000 ms with one retry. A null
     * response means no answer came and fails the test; the response must also have noError.
     * Returns the value of the first variable binding.
     */
    private Variable get(OID oid) throws Exception {
        UserTarget target = new UserTarget();
        target.setAddress(GenericAddress.parse("udp:127.0.0.1/" + port));
        target.setVersion(SnmpConstants.version3);
        target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        target.setSecurityName(new OctetString(USER));
        target.setTimeout(3000);
        target.setRetries(1);

        ScopedPDU pdu = new ScopedPDU();
        pdu.setType(PDU.GET);
        pdu.add(new VariableBinding(oid));
        ResponseEvent event = manager.send(pdu, target);
        assertNotNull("no response from the agent", event.getResponse());
        assertEquals(PDU.noError, event.getResponse().getErrorStatus());
        return event.getResponse().get(0).getVariable();
    }

    @Test
    public void getReturnsThePerformanceSummaryTheAgentSet() throws Exception {
        VmstoreMib mib = agent.getVmstoreMib();
        // The array holds one value per column from the timestamp column up to, but not including,
        // the mirror-write latency column. Slot i belongs to column Timestamp + i and holds
        // UnsignedInteger32(i).
        Variable[] values = new Variable[VmstoreMib.colVmStorePerfStatsSummaryMirrorWriteNetworkLatency - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = new UnsignedInteger32(i);
        }
        // The model column's slot, at its offset from the timestamp column, is replaced with the
        // string "test-model".
        values[VmstoreMib.colVmStorePerfStatsSummaryModel - VmstoreMib.colVmStorePerfStatsSummaryTimestamp] =
                new OctetString("test-model");
        // The row index is the integer 1, not implied.
        OID index = new Integer32(1).toSubIndex(false);
        mib.getVmStorePerfStatsSummaryEntry().addRow(mib.getVmStorePerfStatsSummaryEntry().createRow(index, values));

        OID model = new OID(VmstoreMib.oidVmStorePerfStatsSummaryEntry)
                .append(VmstoreMib.colVmStorePerfStatsSummaryModel).append(index);
        assertEquals(new OctetString("test-model"), get(model));
        OID unreadAlerts = new OID(VmstoreMib.oidVmStorePerfStatsSummaryEntry)
                .append(VmstoreMib.colVmStorePerfStatsSummaryNumUnreadAlerts).append(index);
        // Each slot holds its own offset, so reading 6 shows that the unread-alerts column is 6
        // columns after the timestamp column and that the agent returns the stored value.
        assertEquals(new UnsignedInteger32(6), get(unreadAlerts));
    }
}
