/*
 * Tests the statistics collector and two pieces of work around it, against a locally started
 * storage engine and bound databases. The first test writes a file through the engine, runs the
 * collector once, and compares the engine's live system sample with the newest raw sample read
 * back from the performance database. The second test stores a cloud snapshot partition marked for
 * deletion through one sync manager and reads it back through a fresh one. The third test writes
 * two future-dated VM samples an hour apart and expects the scanner to return the earlier one.
 */
package com.pelvemex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.db.LocalDatabases;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PerfStatsRawSystemDataPoint;
import com.pelvemex.db.transactions.GetPerfStatsSystemFromRaw;
import com.pelvemex.db.transactions.PurgePerfStats;
import com.pelvemex.db.transactions.SetPerfStatsNormalized;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.SystemPerfStats;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartition;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartitionSyncState;
import com.pelvemex.util.WebAppSettings;
import com.pelvemex.vm.VirtualMachine;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One run of the statistics collector: the system sample that the storage engine's Performance
 * service reports is stored in the performance database and read back as the latest sample.
 */
public class CollectorTest {

    /**
     * Each test that uses this folder gets an empty directory of its own, which JUnit deletes
     * afterwards.
     */
    @Rule
    public TemporaryFolder persistRoot = new TemporaryFolder();

    /**
     * Runs once for the class, before any test. The engine is started first, then the settings are
     * loaded, then the databases are bound, because the collector and the transactions below need
     * all three.
     */
    @BeforeClass
    public static void startEngineAndDatabases() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
    }

    @Test
    public void aRunStoresTheEnginesSystemSample() throws Exception {
        // The byte cast wraps past 127, so the values cycle through the byte range. Only the count
        // of 1234 bytes matters to the assertions.
        List<Byte> data = new ArrayList<Byte>();
        for (int i = 0; i < 1234; i++) {
            data.add((byte) i);
        }
        ServiceFactory.getFileOperationsService().create("job19.dat");
        ServiceFactory.getFileOperationsService().write("job19.dat", data);

        // A single synchronous collection pass, so the sample is in the database before it is
        // queried below.
        Collector.getCollector().runOnce();

        SystemPerfStats now = ServiceFactory.getPerformanceService().getSystemPerfStats();
        PerfStatsNormalizedSystemDataPoint latest = new GetPerfStatsSystemFromRaw().latest();
        PerfStatsRawSystemDataPoint stored = (PerfStatsRawSystemDataPoint) latest.endRawData;
        // The 1234 bytes just written count towards the engine's live logical space, so the total
        // can be no smaller.
        assertTrue(now.totalLiveLogicalSpaceUsed >= 1234);
        // Equality with the stored row holds only if nothing writes between the collector's run
        // and this read of the engine's counters.
        assertEquals(now.totalLiveLogicalSpaceUsed, stored.written_size_bytes);
        assertEquals(now.counter_base_timestamp, stored.base_us);
    }

    @Test
    public void aCloudPartitionPendingDeletionIsStillPendingAfterARestart() throws Exception {
        // Persistence is pointed at the per-test temporary folder, and the service is reset so
        // that it picks up the new locations.
        System.setProperty("persist.root", persistRoot.getRoot().getAbsolutePath());
        System.setProperty("persist.syncdir", persistRoot.getRoot().getAbsolutePath() + "/sync");
        PersistenceService.reset();
        try {
            SnapshotRepositoryPartition partition = new SnapshotRepositoryPartition("fs-1", "repo-1", true);
            partition.setSyncState(SnapshotRepositoryPartitionSyncState.DELETE_INITIATED);
            // Both constructor arguments are null; only the partition persistence path is
            // exercised.
            new CloudSnapshotSyncManager(null, null).persistSnapshotPartition(partition);

            // the restarted service loads the stored partitions
            SnapshotRepositoryPartition loaded = new CloudSnapshotSyncManager(null, null).getRepoPartitionMap()
                    .get(new SnapshotCloudBackupInfo("fs-1", "repo-1"));
            // The partition comes from a second, newly built manager, so its state must have been
            // read back from storage rather than from memory.
            assertEquals(SnapshotRepositoryPartitionSyncState.DELETE_INITIATED, loaded.getSyncState());
        } finally {
            // Resetting again and clearing the properties in finally returns later tests to the
            // default persistence locations, even when an assertion fails.
            PersistenceService.reset();
            System.clearProperty("persist.root");
            System.clearProperty("persist.syncdir");
        }
    }

    @Test
    public void aVmWithSamplesAtBothEndsOfTheWeekGetsItsOldestSample() throws Exception {
        // the newest samples of all, a month ahead, so that no other sample falls in their week
        Date newest = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // 3600 * 1000 = 3,600,000 ms fits in an int. The month offset above needs the long
        // literal: 30 * 24 * 3600 * 1000 = 2,592,000,000 would overflow int.
        Date oldest = new Date(newest.getTime() - 3600 * 1000);
        try {
            // Oldest is written first, then newest, so both ends of the hour are present for the
            // same VM id.
            for (Date sampleTime : Arrays.asList(oldest, newest)) {
                PerfStatsNormalizedVmDataPoint dp = new PerfStatsNormalizedVmDataPoint();
                dp.vcenter_uuid = "vm-with-old-stats";
                dp.sample_ts = sampleTime;
                new SetPerfStatsNormalized().vmStats(dp);
            }
            // Every method called on this proxy returns the same string. Any getter the scanner
            // uses for an id therefore yields the id the samples were written under. A method
            // whose return type cannot hold a String would fail with ClassCastException.
            VirtualMachine vm = (VirtualMachine) Proxy.newProxyInstance(VirtualMachine.class.getClassLoader(),
                    new Class<?>[] { VirtualMachine.class }, (proxy, method, args) -> "vm-with-old-stats");

            // The scanner's result is keyed by that id, and the test expects the sample an hour
            // before the newest, not the newest itself.
            PerfStatsNormalizedVmDataPoint old = OldVmVdPerfStatsScanner.getInstance()
                    .checkVms(Collections.singletonList(vm)).get("vm-with-old-stats");
            assertEquals(oldest, old.sample_ts);
        } finally {
            // Runs in finally, so the purge happens even when an assertion fails.
            new PurgePerfStats().purgeFutureStats();
        }
    }
}
