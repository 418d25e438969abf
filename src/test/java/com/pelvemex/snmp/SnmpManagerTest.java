package com.pelvemex.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management server's SNMP settings: SnmpManager keeps the agent's user, the v3 users and the
 * trap targets in its JSON-DB, where a restarted server (and the agent) find them, and restarts the
 * agent when the trap targets change.
 */
public class SnmpManagerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final Semaphore agentRestarts = new Semaphore(0);
    private static Properties savedProperties;
    private static Platform savedPlatform;
    private static boolean savedEncrypted;

    @BeforeClass
    public static void useOwnJsonDb() throws Exception {
        savedProperties = (Properties) System.getProperties().clone();
        savedPlatform = Platform.get();
        System.setProperty("persist.root", tmp.newFolder("json-db").getPath());
        System.setProperty("persist.syncdir", tmp.newFolder("sync-dir").getPath());
        PersistenceService.reset();
        // As the server starts on a configuration database that records encrypted SNMP passwords
        // (DbPasswordUtil), with the secret that bin/start-server.sh hands it.
        System.setProperty("pelvemex.password.encryption.key", "snmp-manager-test-secret");
        savedEncrypted = PersistenceService.getInstance().isSnmpV3UserEncrypted();
        PersistenceService.getInstance().setSnmpV3UserEncrypted(true);
        // The appliance's start and restart scripts of the agent.
        Platform.set(new Platform() {
            @Override
            public void startSnmp() {
            }

            @Override
            public void restartSnmp() {
                agentRestarts.release();
            }
        });
        // The agent's reload call goes to a host that does not resolve, not to an agent on this machine.
        SnmpAgentServiceFactory.getInstance().setHost("snmp-agent.invalid");
    }

    @AfterClass
    public static void restore() {
        SnmpManager.getInstance().resetInstance();
        PersistenceService.getInstance().setSnmpV3UserEncrypted(savedEncrypted);
        PersistenceService.reset();
        Platform.set(savedPlatform);
        System.setProperties(savedProperties);
    }

    /** The manager as a restarted server has it once it becomes primary. */
    private static SnmpManager restarted() {
        SnmpManager.getInstance().resetInstance();
        PersistenceService.reset();
        SnmpManager manager = SnmpManager.getInstance();
        manager.onServerStart();
        return manager;
    }

    @Test
    public void usersAndTrapTargetsAreKeptInTheJsonDb() throws Exception {
        SnmpManager manager = restarted();
        assertNotNull("a default agent configuration is stored", manager.getSnmpConfiguration());
        manager.updateSnmpConfiguration(new SnmpConfiguration("monitor"));
        manager.updateSnmpUser(new SnmpV3User("monitor", "SHA", "monitor-secret", "PRIV_AES128", "monitor-privacy"));
        manager.updateSnmpUser(new SnmpV3User("old", "MD5", "old-secret", null, null));
        manager.updateTrapTarget(new TrapTarget(null, "monitor", "127.0.0.1", 16162));
        assertTrue("the agent was not restarted for the new trap target", agentRestarts.tryAcquire(30, TimeUnit.SECONDS));
        manager.deleteSnmpUser("old");

        manager = restarted();
        assertEquals("monitor", manager.getSnmpConfiguration().getUsername());
        assertEquals(1, manager.getSnmpUsers().size());
        SnmpV3User user = manager.getSnmpUser("monitor");
        assertEquals("monitor-privacy", user.getPrivPassword());
        for (File stored : new File(tmp.getRoot(), "json-db/SnmpV3User").listFiles()) {
            assertFalse("password stored in clear", new String(Files.readAllBytes(stored.toPath())).contains("monitor-secret"));
        }
        assertNull(manager.getSnmpUser("old"));
        assertEquals(1, manager.getTrapTargets().size());
        TrapTarget target = manager.getTrapTargets().iterator().next();
        assertEquals("127.0.0.1", target.getHost());
        assertEquals(16162, target.getPort());
        assertEquals(target, manager.getTrapTarget(target.getId()));

        manager.deleteSnmpTrapTarget(target.getId());
        assertTrue(agentRestarts.tryAcquire(30, TimeUnit.SECONDS));
        assertTrue(restarted().getTrapTargets().isEmpty());
    }
}
