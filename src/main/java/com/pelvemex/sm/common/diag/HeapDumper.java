package com.pelvemex.sm.common.diag;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Heap dumps of this JVM in hprof form, through the HotSpot diagnostic bean.
 */
public class HeapDumper {
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    /**
     * Writes the heap to fileName, which must not exist yet. With live set, only reachable
     * objects are dumped.
     */
    public static void dumpHeap(String fileName, boolean live) throws IOException {
        HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(
                ManagementFactory.getPlatformMBeanServer(), HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
        bean.dumpHeap(fileName, live);
    }
}
