/*
 * Covers three things: replication paths through the v310 datastore broker, throttle windows
 * through ReplThrottleManager, and the datastore resource's check of a create request. The first
 * test creates a path to a loopback address and port where nothing listens. It reads the path back
 * both from the datastore view and from the engine's replication service, expects a connection
 * test to fail, then deletes the path and checks that both views are empty. The encryption key
 * property is set before the engine starts, because the stored passphrase is encrypted with it.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.ResponseProviderImpl;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.Datastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.v310.resource.DatastoreResource;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplThrottle;
import com.pelvemex.repl.ReplThrottleManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Asynchronous replication paths as the datastore resource handles them: DatastoreBrokerImpl and
 * ReplManager keep the link in the storage engine's Replication service (the stand-in).
 */
public class ReplicationPathTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void startEngine() throws Exception {
        // The passphrase is stored encrypted; the start gives the secret as this setting.
        System.setProperty("pelvemex.password.encryption.key", "replication-path-test-secret");
        // The engine starts only after the key property is set, so the start reads that key.
        LocalEngine.start();
    }

    @Test
    public void pathIsCreatedListedTestedAndDeleted() throws Exception {
        // Binding to port 0 takes a free port, and closing the socket right away leaves that port
        // with no listener.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // A loopback address other than the one the program refuses as itself; nobody listens.
        String destination = "127.0.0.2";
        String dsUuid = Uuid.buildDefaultDatastoreUuid().getUuid();
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();
        // createReplLink and deleteReplLink take the datastore object, not its UUID, so it is
        // fetched first.
        Datastore ds = broker.getDefaultDatastore(dsUuid);

        DatastoreReplicationPath path = new DatastoreReplicationPath();
        path.setDisplayName("to-dr");
        path.setSourceIp("127.0.0.1");
        path.setDestinationIp(destination);
        path.setDestinationPort(closedPort);
        path.setDestinationPassphrase("secret-key");
        path.setThrottle(new DatastoreReplicationPathThrottle());
        DatastoreReplicationPath created = broker.createReplLink(ds, path);

        // Reading the datastore again checks what was stored, not the object that createReplLink
        // returned.
        List<DatastoreReplicationPath> listed = broker.getDefaultDatastore(dsUuid).getReplication().getPathsOutgoing();
        assertEquals(1, listed.size());
        assertEquals(created.getId(), listed.get(0).getId());
        assertEquals("to-dr", listed.get(0).getDisplayName());
        assertEquals(destination, listed.get(0).getDestinationIp());
        assertEquals(closedPort, listed.get(0).getDestinationPort());
        // The engine's replication service lists exactly one destination, and its id is the listed
        // path's internal id, not its public id.
        assertEquals(Collections.singletonList(listed.get(0).getInternalId()),
                ServiceFactory.getReplicationService().listReplDestinations().getReplDestinationIds());

        TestReplicationPath test = new TestReplicationPath();
        test.setSourceIp("127.0.0.1");
        test.setDestinationIp(destination);
        test.setDestinationPort(closedPort);
        test.setDestinationPassphrase("secret-key");
        try {
            // With no listener on the port, the connection test must raise PelvemexException.
            broker.testReplLink(dsUuid, test, false);
            fail("a destination nobody listens on tested as connected");
        } catch (PelvemexException e) {
            // not connected
        }

        broker.deleteReplLink(ds, created.getId());
        // No paths are listed as null, not as an empty list.
        assertNull(broker.getDefaultDatastore(dsUuid).getReplication().getPathsOutgoing());
        // The engine's destination list must also be empty, which shows the delete reached the
        // replication service.
        assertTrue(ServiceFactory.getReplicationService().listReplDestinations().getReplDestinationIds().isEmpty());
    }

    @Test
    public void anOvernightThrottleWindowIsPeakLateInTheEveningAndEarlyInTheMorning() {
        ReplThrottleManager throttles = ReplThrottleManager.getInstance();
        // The window starts at 22:00 and ends at 06:00 every day, given as cron expressions.
        // Because the end hour is earlier than the start hour, the window crosses midnight.
        ReplThrottle overnight = new ReplThrottle(true, "0 0 22 ? * *", "0 0 6 ? * *", 100L, 500L);
        assertTrue(throttles.validateStartEndTime(overnight));
        ReplLink link = new ReplLink("to-dr", "127.0.0.1", "127.0.0.2", 30000, "secret-key", overnight);

        // 23:30 is after the 22:00 start and 03:00 is before the 06:00 end, so both use peak
        // bandwidth; 12:00 is outside the window.
        assertTrue(throttles.checkUsePeakBandwidth(link, today(23, 30)));
        assertTrue(throttles.checkUsePeakBandwidth(link, today(3, 0)));
        assertFalse(throttles.checkUsePeakBandwidth(link, today(12, 0)));
    }

    /**
     * Returns today's date with the hour and minute replaced; the seconds and milliseconds keep
     * the current time's values.
     */
    private static Calendar today(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time;
    }

    @Test
    public void createWithoutAPathIsABadRequest() throws Exception {
        DatastoreResource resource = new DatastoreResource();
        // The responseProvider field is private in ResourceContext, so reflection sets a
        // ResponseProviderImpl on the resource before the call.
        Field provider = ResourceContext.class.getDeclaredField("responseProvider");
        provider.setAccessible(true);
        provider.set(resource, new ResponseProviderImpl());
        try {
            // A null path must be refused with HTTP status 400, thrown as a
            // WebApplicationException.
            resource.createReplLink(null, Uuid.buildDefaultDatastoreUuid().getUuid(), null);
            fail("a create without a path succeeded");
        } catch (WebApplicationException e) {
            assertEquals(400, e.getResponse().getStatus());
        }
    }
}
