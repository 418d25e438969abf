/*
 * Builds text reports of JVM memory use from Runtime and the memory pool MXBeans, and offers an
 * explicit garbage collection and a heap dump into a directory. getHeapSpaceInfo and
 * getPermGenSpaceInfo are static so DeadLockDetector can log them each cycle without an instance.
 * Byte counts go through UtilBase.convertBytesToRealMB before they are printed.
 */
package com.pelvemex.sm.common.diag;

import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.sm.common.util.UtilBase;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

import org.apache.log4j.Logger;

public class PelvemexSystemDebugBase {
    protected static final Logger logger = Logger.getLogger("testLogger");

    public String runGarbageCollection() throws Exception {
        StringBuilder buf = new StringBuilder();
        buf.append("\nBefore ");
        buf.append(getHeapSpaceInfo());

        // System.gc only requests a collection, so the before and after figures may show no
        // change.
        System.gc();

        buf.append("\nAfter ");
        buf.append(getHeapSpaceInfo());

        buf.append("\n");
        buf.append(getPermGenSpaceInfo());

        logger.debug(buf);
        return buf.toString();
    }

    /**
     * Used heap is not printed; it is total minus free, and total can grow up to max.
     */
    public static String getHeapSpaceInfo() {
        StringBuilder buf = new StringBuilder();

        Runtime rt = Runtime.getRuntime();

        buf.append("Heap max(MB): " + UtilBase.convertBytesToRealMB(rt.maxMemory()));
        buf.append(", total(MB): " + UtilBase.convertBytesToRealMB(rt.totalMemory()));
        buf.append(", free(MB): " + UtilBase.convertBytesToRealMB(rt.freeMemory()));
        return buf.toString();
    }

    /**
     * Despite the name, this reports every memory pool the JVM exposes, one per line, each line
     * starting with a newline.
     */
    public static String getPermGenSpaceInfo() {
        StringBuilder buf = new StringBuilder();

        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean mx : pools) {
            buf.append("\n");
            buf.append(mx.getName());
            // A pool with no defined maximum reports -1 here, which is converted like any other
            // value.
            buf.append(" max(MB): " + UtilBase.convertBytesToRealMB(mx.getUsage().getMax()));
            buf.append(", used(MB): " + UtilBase.convertBytesToRealMB(mx.getUsage().getUsed()));
        }
        return buf.toString();
    }

    public String dumpHeap(String logDirectory) {
        if (logDirectory == null) {
            throw new IllegalArgumentException("logDirectory is null");
        }
        // dump
        FileUtil.purgeFiles(logDirectory, "heapdump", 5);
        try {
            // The millisecond timestamp keeps names distinct between calls, unless two calls fall
            // in the same millisecond.
            String filename = "heapdump-" + System.currentTimeMillis() + ".hprof";
            File dumpfile = new File(logDirectory, filename); // Does not create file
            String dumpFilename = dumpfile.getAbsolutePath();

            HeapDumper.dumpHeap(dumpFilename, true);

            return dumpFilename;
        } catch (Exception e) {
            // Failures from the dump come back unchecked, wrapped with the message "dumpHeap".
            throw new RuntimeException("dumpHeap", e);
        }
    }
}
