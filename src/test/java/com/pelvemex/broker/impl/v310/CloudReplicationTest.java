package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CleversafeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.ipc.client.LocalEngine;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Cloud replication as the datastore resource handles it: a cloud path's test reaches the object
 * store's endpoint through ReplManager and the storage engine's CloudRepl service, and pausing
 * cloud replication stops the cloud traffic that the datastore reports.
 */
public class CloudReplicationTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void startEngine() throws Exception {
        LocalEngine.start();
    }

    /**
     * Builds a cloud test path whose data, admin and repository URLs are all the one endpoint;
     * keys and repository id are fixed, and the source is 127.0.0.1.
     */
    private static TestReplicationPath cloudPath(String endpoint) {
        CleversafeInfo store = new CleversafeInfo();
        store.setDataEndPoint(endpoint);
        store.setAdminEndPoint(endpoint);
        store.setAccessKey("access");
        store.setSecretKey("secret");
        CloudReplDestination destination = new CloudReplDestination();
        destination.setRepositoryId("repo1");
        destination.setRepositoryUrl(endpoint);
        destination.setCleversafeInfo(store);
        TestReplicationPath path = new TestReplicationPath();
        path.setSourceIp("127.0.0.1");
        path.setCloudReplDestination(destination);
        return path;
    }

    @Test
    public void cloudPathTestReachesTheStoreAndPauseStopsCloudTraffic() throws Exception {
        String dsUuid = Uuid.buildDefaultDatastoreUuid().getUuid();
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();
        try (ServerSocket store = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
            broker.testReplLink(dsUuid, cloudPath("http://127.0.0.2:" + store.getLocalPort()), false);
            // Closing frees the port, but getLocalPort still returns its number, so the second
            // path points at the same address with nobody listening.
            store.close();
            try {
                broker.testReplLink(dsUuid, cloudPath("http://127.0.0.2:" + store.getLocalPort()), false);
                fail("an object store that nobody serves tested as reachable");
            } catch (PelvemexException e) {
                // not reachable
            }
        }

        // Outgoing cloud traffic starts allowed; after pauseCloudReplication both the outgoing and
        // the incoming cloud flags read false.
        assertTrue(broker.getDefaultDatastore(dsUuid).getReplication().getAllowOutgoingTrafficCloud());
        broker.pauseCloudReplication();
        assertFalse(broker.getDefaultDatastore(dsUuid).getReplication().getAllowOutgoingTrafficCloud());
        assertFalse(broker.getDefaultDatastore(dsUuid).getReplication().getAcceptIncomingTrafficCloud());
    }
}
