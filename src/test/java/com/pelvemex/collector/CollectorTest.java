/*
 * Writes 1234 bytes to a file through the engine's file service, runs the collector once, and
 * compares the engine's current system statistics with the newest raw row in the performance
 * database. The static setup starts the engine, loads the settings and binds the databases first,
 * so the collector has both its source and its destination.
 */
package com.pelvemex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.db.LocalDatabases;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsRawSystemDataPoint;
import com.pelvemex.db.transactions.GetPerfStatsSystemFromRaw;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.SystemPerfStats;
import com.pelvemex.util.WebAppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One run of the statistics collector: the system sample that the storage engine's Performance
 * service reports is stored in the performance database and read back as the latest sample.
 */
public class CollectorTest {

    @BeforeClass
    public static void startEngineAndDatabases() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
    }

    @Test
    public void aRunStoresTheEnginesSystemSample() throws Exception {
        List<Byte> data = new ArrayList<Byte>();
        // Appends 1234 bytes, wrapping through the byte range, so the engine's live logical space
        // used is at least 1234.
        for (int i = 0; i < 1234; i++) {
            data.add((byte) i);
        }
        ServiceFactory.getFileOperationsService().create("job19.dat");
        ServiceFactory.getFileOperationsService().write("job19.dat", data);

        Collector.getCollector().runOnce();

        // Asking the engine again after the run only matches the stored row if nothing changed in
        // between. Written size and base timestamp are compared field by field.
        SystemPerfStats now = ServiceFactory.getPerformanceService().getSystemPerfStats();
        PerfStatsNormalizedSystemDataPoint latest = new GetPerfStatsSystemFromRaw().latest();
        // endRawData is the newest raw row behind the normalized point, cast to the system row
        // type.
        PerfStatsRawSystemDataPoint stored = (PerfStatsRawSystemDataPoint) latest.endRawData;
        assertTrue(now.totalLiveLogicalSpaceUsed >= 1234);
        assertEquals(now.totalLiveLogicalSpaceUsed, stored.written_size_bytes);
        assertEquals(now.counter_base_timestamp, stored.base_us);
    }
}
