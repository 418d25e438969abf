package com.pelvemex.platform.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.SyslogForwardingService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Syslog forwarding as set through the management server: ApplianceManagerImpl stores the remote
 * syslog server in the JSON-DB, and the SNMP agent, told to reload it, forwards alert log lines
 * there over UDP.
 */
public class SyslogForwardingTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Properties savedProperties;
    private static Platform savedPlatform;

    @BeforeClass
    public static void useOwnJsonDb() throws Exception {
        savedProperties = (Properties) System.getProperties().clone();
        savedPlatform = Platform.get();
        System.setProperty("persist.root", tmp.newFolder("json-db").getPath());
        System.setProperty("persist.syncdir", tmp.newFolder("sync-dir").getPath());
        PersistenceService.reset();
        // No host name script here; the agent then caches none.
        Platform.set(new Platform() {
            @Override
            public String getHostname() throws ExecFailedException {
                throw new ExecFailedException("no hostname script in this test");
            }
        });
        // The reload call goes to a host that does not resolve, not to an agent on this machine; the
        // test then reloads as the agent does on that call (SnmpAgentHandler.reloadConfiguration).
        SnmpAgentServiceFactory.getInstance().setHost("snmp-agent.invalid");
    }

    @AfterClass
    public static void restore() {
        PersistenceService.reset();
        Platform.set(savedPlatform);
        System.setProperties(savedProperties);
    }

    @Test
    public void alertLinesGoToTheConfiguredServer() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(30000);
            String target = "127.0.0.1:" + server.getLocalPort();
            SyslogForwardingConfiguration config = new SyslogForwardingConfiguration();
            config.setRemoteHost(target);
            try {
                ApplianceManagerImpl.getInstance().updateSyslogForwardingConfig(config);
            } catch (ApplianceConfigException agentNotReached) {
                // reported to the user after the setting is stored
            }
            assertEquals(target, ApplianceManagerImpl.getInstance().getSyslogForwardingConfig().getRemoteHost());

            SyslogForwardingService forwarding = SyslogForwardingService.getInstance();
            forwarding.loadSyslogForwardingConfiguration();
            forwarding.sendLog("1484910341 appliance-0001#c101#node13 alertmgmt[3333] USER:NOTICE:LOG-TEST-0001:2469 disk replaced.");

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            server.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(line, line.endsWith("1484910341 appliance-0001 alertmgmt: USER:NOTICE:LOG-TEST-0001:2469 disk replaced."));

            // The alert log's own form: the process and its thread number in brackets.
            forwarding.sendLog("1484910341 appliance-0001#c101#node13 [alertmgmt-3333] USER:NOTICE:INFO_MESSAGE:2469 DBaservice is running.");
            packet = new DatagramPacket(new byte[2048], 2048);
            server.receive(packet);
            line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(line, line.endsWith("1484910341 appliance-0001 alertmgmt: USER:NOTICE:INFO_MESSAGE:2469 DBaservice is running."));
        }
    }
}
