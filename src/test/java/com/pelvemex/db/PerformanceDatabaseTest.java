/*
 * Tests raw and replication statistics in the performance database. A helper builds raw system
 * samples whose fields scale with a second offset from T0. The SetPerfStatsRaw and
 * SetPerfStatsNormalized transactions write the rows, and the Get transactions or a hand-built SQL
 * count read them back. Raw rows are cleared before each test so that the newest-sample queries
 * see only the rows written here.
 */
package com.pelvemex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.db.transactions.ClearDatabaseTable;
import com.pelvemex.db.transactions.GetPerfStatsRepl;
import com.pelvemex.db.transactions.GetPerfStatsSystemFromRaw;
import com.pelvemex.db.transactions.SetPerfStatsNormalized;
import com.pelvemex.db.transactions.SetPerfStatsRaw;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Raw system statistics in the performance database that bin/setup-db.sh creates.
 */
public class PerformanceDatabaseTest {

    /**
     * Fixed base time in milliseconds. Every sample time is an offset from it, so the expected
     * dates can be computed exactly.
     */
    private static final long T0 = 1709288100000L;

    @BeforeClass
    public static void bindDatabases() throws Exception {
        LocalDatabases.bind();
    }

    @Before
    public void emptyRawStats() throws Exception {
        // Runs before each test, so the newest two rows are always ones this test wrote.
        new ClearDatabaseTable(PerfStatsSQL.SYSTEM_STATS_RAW_TABLE, DatabaseOperation.DatabaseId.PerformanceDatabase)
                .execute();
    }

    /**
     * Worked example for sample(30, 1500): sample_ts is T0 + 30000 ms, sample_us is 30,000,000,
     * and logical_bytes_remaining is 4096 * 30 = 122,880. The compression factor is always 1.5.
     */
    private static PerfStatsRawSystemDataPoint sample(int second, long writeOps) {
        PerfStatsRawSystemDataPoint dp = new PerfStatsRawSystemDataPoint();
        dp.sample_ts = new Date(T0 + second * 1000L);
        dp.sample_us = second * 1000000L;
        dp.rpc_write_operations = writeOps;
        dp.compression_factor = 1.5;
        dp.logical_bytes_remaining = 4096L * second;
        return dp;
    }

    @Test
    public void latestTwoRawSamplesAreReadBackNewestFirst() throws Exception {
        // The rows are inserted at 10 s, 30 s, then 20 s. The latest pair must therefore come from
        // ordering by sample time, not by insertion: the end is at 30 s and the start at 20 s.
        new SetPerfStatsRaw().systemStats(sample(10, 700));
        new SetPerfStatsRaw().systemStats(sample(30, 1500));
        new SetPerfStatsRaw().systemStats(sample(20, 1000));

        PerfStatsNormalizedSystemDataPoint latest = new GetPerfStatsSystemFromRaw().latest();

        PerfStatsRawSystemDataPoint end = (PerfStatsRawSystemDataPoint) latest.endRawData;
        PerfStatsRawSystemDataPoint start = (PerfStatsRawSystemDataPoint) latest.startRawData;
        assertEquals(new Date(T0 + 30000L), latest.sample_ts);
        assertEquals(30000000L, end.sample_us);
        assertEquals(1500L, end.rpc_write_operations);
        assertEquals(1.5, end.compression_factor, 0.0);
        assertEquals(4096L * 30, end.logical_bytes_remaining);
        assertEquals(new Date(T0 + 20000L), start.sample_ts);
        assertEquals(1000L, start.rpc_write_operations);
    }

    /**
     * Replication samples are read with no replication ids and with no times or VM: no dangling
     * WHERE or AND is written.
     */
    @Test
    public void replStatsAreReadWithoutIdsOrVm() throws Exception {
        PerfStatsNormalizedReplDataPoint dp = new PerfStatsNormalizedReplDataPoint();
        dp.sample_ts = new Date(T0 + 10000L);
        dp.vcenter_uuid = "vm-1";
        dp.replId = 7;
        new SetPerfStatsNormalized().replStats(dp);

        // The window from T0 to T0 + 60 s contains the single sample at T0 + 10 s, so the grouped
        // result is not empty.
        assertTrue(new GetPerfStatsRepl().groupReplPerfStats(new Date(T0), new Date(T0 + 60000L),
                DatabaseOperation.Ordering.ASCENDING, 10, null).size() > 0);
        // The times and the VM are null, and replication id 7 selects the one row written above.
        assertEquals(1, new GetPerfStatsRepl().replPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 0, 1,
                null, 7L).size());
    }

    /**
     * Each VM keeps only its own latest sample, even where its older sample shares another VM's
     * latest time.
     */
    @Test
    public void latestTimestampIsTakenPerVm() throws Exception {
        // The replication table is cleared here because the previous test may have left a row in
        // it.
        new ClearDatabaseTable(PerfStatsSQL.REPL_STATS_TABLE, DatabaseOperation.DatabaseId.PerformanceDatabase)
                .execute();
        // The rows are vm-a at 10 s, vm-a at 20 s and vm-b at 10 s. A per-VM latest filter keeps
        // vm-a at 20 s and vm-b at 10 s, so the count is 2. One global latest time would give 1.
        // Matching any VM's latest time would also keep vm-a at 10 s, because it shares vm-b's
        // latest time, and give 3.
        String[] vms = { "vm-a", "vm-a", "vm-b" };
        int[] seconds = { 10, 20, 10 };
        for (int i = 0; i < vms.length; i++) {
            PerfStatsNormalizedReplDataPoint dp = new PerfStatsNormalizedReplDataPoint();
            dp.sample_ts = new Date(T0 + seconds[i] * 1000L);
            dp.vcenter_uuid = vms[i];
            new SetPerfStatsNormalized().replStats(dp);
        }
        StringBuilder sql = new StringBuilder("SELECT count(*) FROM " + PerfStatsSQL.REPL_STATS_TABLE);
        // Appends the latest-timestamp condition to the query in place, grouped on vcenter_uuid.
        PerfStatsSQL.whereLatestTimestamp(sql, false, PerfStatsSQL.REPL_STATS_TABLE, "vcenter_uuid");

        try (Connection c = DatabaseOperation.conn(DatabaseOperation.DatabaseId.PerformanceDatabase);
                ResultSet rs = c.createStatement().executeQuery(sql.toString())) {
            // A count(*) query always returns exactly one row, so a single next() reaches the
            // result.
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }
}
