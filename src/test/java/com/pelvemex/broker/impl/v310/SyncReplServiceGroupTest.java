package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.dto.MissingLicenseException;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupRules;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplAlertThreshold;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplVmstoreInfo;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.ha.SyncDataWithKVStore;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Synchronous replication as the service group resource handles it: behind the SRPL trial, a
 * group on a submount is tested against its partner VMstore and its quorum server, created as
 * primary on this VMstore (its admin address), paused and resumed in the storage engine.
 */
public class SyncReplServiceGroupTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void startEngineAndStoreSync() throws Exception {
        // The property is set before the engine starts, so it is already in place during the
        // start.
        System.setProperty("pelvemex.password.encryption.key", "sync-repl-test-secret");
        LocalEngine.start();
        // what the start does when this controller becomes primary: storage objects are readable
        // once they are synced from the engine's key-value store
        SyncDataWithKVStore.getInstance().start();
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds at most. If the sync is still
        // incomplete after that, the test carries on and the later broker calls are what fail.
        for (int i = 0; i < 100 && !SyncDataWithKVStore.getInstance().isSyncComplete(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Builds one endpoint entry. The port is stored as its decimal string, and every entry gets
     * the same 32-character auth key.
     */
    private static SyncReplVmstoreInfo vmstore(String ip, int port, boolean primary) {
        SyncReplVmstoreInfo v = new SyncReplVmstoreInfo();
        v.setIpAddress(ip);
        v.setPortNumber(String.valueOf(port));
        v.setAuthKey("0123456789abcdef0123456789abcdef");
        v.setCreateAsPrimary(primary);
        return v;
    }

    private static ServiceGroup group(int partnerPort) {
        SyncReplConfig config = new SyncReplConfig();
        config.setSyncReplVmstores(Arrays.asList(vmstore("127.0.0.1", 1338, true), vmstore("127.0.0.2", partnerPort, false)));
        IpConfig clusterIp = new IpConfig();
        clusterIp.setIpAddress("127.0.0.3");
        clusterIp.setNetmask("255.0.0.0");
        config.setClusterIpConfig(clusterIp);
        SyncReplPolicy policy = new SyncReplPolicy();
        policy.setSyncReplConfig(config);
        SyncReplAlertThreshold threshold = new SyncReplAlertThreshold();
        threshold.setErrorAlertInitialDelayInMinutes(5);
        threshold.setErrorAlertIntervalInMinutes(60);
        threshold.setOutOfSyncAlertInitialDelayInMinutes(5);
        threshold.setOutOfSyncAlertIntervalInMinutes(60);
        policy.setAlertThreshold(threshold);
        ServiceGroup dto = new ServiceGroup();
        dto.setName("metro");
        ServiceGroupRules rules = new ServiceGroupRules();
        rules.setSubmount("metro");
        dto.setRules(rules);
        dto.setSyncReplPolicy(policy);
        return dto;
    }

    /** A listening partner VMstore in the port range that the program accepts. */
    private static ServerSocket partner() throws IOException {
        // Counts up from 21338 with no upper bound. Only BindException moves on to the next port;
        // any other IOException propagates out of partner().
        for (int port = 21338;; port++) {
            try {
                return new ServerSocket(port, 5, InetAddress.getByName("127.0.0.2"));
            } catch (BindException e) {
                // taken: try the next one
            }
        }
    }

    /**
     * Uses only the first error entry and returns it as "code", or "code: text" when text is
     * present. For example, SyncReplErrNoError with null text yields exactly SyncReplErrNoError,
     * and any text makes a failed assertion show the reason.
     */
    private static String tested(SyncReplTestResult result) {
        SyncReplError e = result.getSyncReplErrors().get(0);
        return e.getErrorCode() + (e.getErrorText() == null ? "" : ": " + e.getErrorText());
    }

    /**
     * Reads the live status for a group id from the manager's file-system state map.
     */
    private static SyncReplConfigStatus status(String id) throws Exception {
        return ServiceGroupManagerImpl.getInstance().getSyncReplGetStateInfoFromFs().get(id).getStatus();
    }

    @Test
    public void groupIsTestedCreatedPausedAndResumedBehindTheTrial() throws Exception {
        ServiceGroupBrokerImpl broker = new ServiceGroupBrokerImpl();
        // Refreshing the licence map first makes the check below see the state before the trial
        // starts.
        LicenseManager.getInstance().updateLicenseMap();
        try {
            broker.testSyncReplConfig(group(1338));
            fail("synchronous replication was tested without a licence");
        } catch (MissingLicenseException e) {
            // the trial is not started yet
        }
        new LicenseBrokerImpl().activateEvalLicense("SRPL");
        new PelvemexSystem(new PelvemexSystemCredentialsProvider())
                .setAdminIpConfiguration("vmstore1", "127.0.0.1", "255.0.0.0", "", "untagged", false);

        int gone;
        try (ServerSocket closed = partner()) {
            gone = closed.getLocalPort();
        }
        assertEquals("SyncReplErrConnectionRefused", tested(broker.testSyncReplConfig(group(gone))));

        // This listener stays open for the rest of the test. No accept() is ever called, so
        // connections only wait in its backlog of 5; reaching the port is all the quorum and
        // partner tests are shown to need.
        try (ServerSocket partner = partner()) {
            int port = partner.getLocalPort();
            QuorumServerInfo quorum = new QuorumServerInfo();
            quorum.setName("quorum");
            quorum.setIpAddress("127.0.0.2");
            quorum.setPortNumber(String.valueOf(port));
            quorum.setAuthKey("0123456789abcdef0123456789abcdef");
            assertEquals("SyncReplErrNoError", tested(broker.testQuorumServer(quorum)));
            assertEquals("SyncReplErrNoError", tested(broker.testSyncReplConfig(group(port))));

            // The returned id drives the status lookups. The group must be In_Sync right after
            // creation, Paused after the pause, and In_Sync again after the resume.
            String id = broker.createServiceGroup(group(port));
            assertEquals(SyncReplConfigStatus.In_Sync, status(id));
            broker.pauseSyncReplConfig(id);
            assertEquals(SyncReplConfigStatus.Paused, status(id));
            broker.resumeSyncReplConfig(id);
            assertEquals(SyncReplConfigStatus.In_Sync, status(id));
        }
    }
}
