/*
 * Gathers JVM memory diagnostics as text: heap totals from Runtime, per-pool usage from the memory
 * pool MXBeans, and a heap dump written to a given directory. runGarbageCollection brackets
 * System.gc() with two heap snapshots and then appends the pool listing, so before and after
 * figures can be compared in one logged string.
 */
package com.pelvemex.util;

import com.pelvemex.sm.common.diag.HeapDumper;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

import org.apache.log4j.Logger;

/**
 * This class defines common methods used by any PelvemexServer based systems.
 */
public class PelvemexSystemDebugBase
{
    protected static final Logger logger = Logger.getLogger("testLogger");

    /**
     * This method triggers garbage collection.
     */
    public String runGarbageCollection()
        throws Exception
    {
        StringBuilder buf = new StringBuilder();
        buf.append("\nBefore ");
        buf.append(getHeapSpaceInfo());

        // This is only a request; the JVM may skip or defer collection, so the After figures can
        // equal the Before ones.
        System.gc();

        buf.append("\nAfter ");
        buf.append(getHeapSpaceInfo());

        buf.append("\n");
        buf.append(getPermGenSpaceInfo());

        logger.debug(buf);

        return buf.toString();
    }

    /**
     * Get heap space information
     */
    public static String getHeapSpaceInfo()
    {
        StringBuilder buf = new StringBuilder();

        Runtime rt = Runtime.getRuntime();
        buf.append("Heap max(MB): " + UtilBase.convertBytesToRealMB(rt.maxMemory()));
        buf.append(", total(MB): " + UtilBase.convertBytesToRealMB(rt.totalMemory()));
        buf.append(", free(MB): " + UtilBase.convertBytesToRealMB(rt.freeMemory()));

        return buf.toString();
    }

    /**
     * Get usage stats of all memory pools
     */
    public static String getPermGenSpaceInfo()
    {
        StringBuilder buf = new StringBuilder();

        // Covers every memory pool the JVM reports, not just one; a pool with no defined maximum
        // reports -1 from getMax.
        for (MemoryPoolMXBean mx : ManagementFactory.getMemoryPoolMXBeans())
        {
            buf.append("\n");
            buf.append(mx.getName());

            buf.append(" max(MB): " + UtilBase.convertBytesToRealMB(mx.getUsage().getMax()));
            buf.append(", used(MB): " + UtilBase.convertBytesToRealMB(mx.getUsage().getUsed()));
        }

        return buf.toString();
    }

    /**
     * This method dumps the JVM heap into a file in the specified directory, then returns file name.
     */
    public String dumpHeap(String logDirectory)
    {
        if (logDirectory == null) {
            throw new IllegalArgumentException("logDirectory is null");
        }

        // Purge old spurious files
        FileUtil.purgeFiles(logDirectory, "heapdump", 5);

        try {
            // The millisecond timestamp gives repeated dumps different file names unless two are
            // taken within the same millisecond.
            String filename = "heapdump-" + System.currentTimeMillis() + ".hprof";
            File dumpfile = new File(logDirectory, filename);
            String dumpFilename = dumpfile.getAbsolutePath();
            HeapDumper.dumpHeap(dumpFilename, true);

            return dumpFilename;
        } catch (Exception e) {
            // Any failure of the dump is rethrown unchecked, with the original exception kept as
            // its cause.
            throw new RuntimeException("dumpHeap", e);
        }
    }
}
