/*
 * Holds string constants for the XenServer integration: path and suffix fragments, config keys,
 * and the names of per-VM and per-disk metrics, grouped into two lists. The disk metric names are
 * format templates with one %s slot, and the shared "xenserver" logger is handed out through a
 * static getter.
 */
package com.pelvemex.vm.xenserver;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

public class XenServerConstants {
    /**
     * One log4j logger named "xenserver"; other classes, such as the virtual machine manager,
     * obtain it through getLogger so they all write to the same category.
     */
    private final static Logger logger = Logger.getLogger("xenserver");

    public static Logger getLogger() {
        return logger;
    }

    public static final String XEN_ORIGINATOR_HEADER = "PELVEMEX_VMSTORE-".intern();
    public static final String XEN_SERVER = "XenServer".intern();
    public static final String VHD = ".vhd".intern();
    public static final String PELVEMEX_DIR = "/pelvemex".intern();
    public static final String VHD_PARENT = "vhd-parent".intern();
    public static final String ISO = "iso".intern();
    public static final String NFS = "nfs".intern();
    public static final String XS = "XS:";
    public static final String SOFTWARE_VERSION = "product_version".intern();
    public static final String BASE_COPY = "base copy".intern();

    public static final String SERVER_KEY = "server";
    public static final String SERVER_PATH_KEY = "serverpath";
    public static final String FOLDER = "folder";

    // ==========================================================================================
    // XenServer VM Metrics
    // ==========================================================================================

    public static final String METRIC_CPU = "cpu%s".intern(); // Ex: cpu0, cpu1, etc
    public static final String METRIC_RUNSTATE_FULLRUN = "runstate_fullrun".intern();
    public static final String METRIC_RUNSTATE_FULL_CONTENTION = "runstate_full_contention".intern();
    public static final String METRIC_RUNSTATE_CONCURRENCY_HAZARD = "runstate_concurrency_hazard".intern();
    public static final String METRIC_RUNSTATE_BLOCKED = "runstate_blocked".intern();
    public static final String METRIC_RUNSTATE_PARTIAL_RUN = "runstate_partial_run".intern();
    public static final String METRIC_RUNSTATE_PARTIAL_CONTENTION = "runstate_partial_contention".intern();

    /**
     * Holds only the six runstate names, not the METRIC_CPU template; Lists.newArrayList returns a
     * mutable ArrayList, so a change made through this static field is seen by every user of it.
     */
    public static final List<String> VM_METRIC_LIST = Lists.newArrayList(
            METRIC_RUNSTATE_FULLRUN,
            METRIC_RUNSTATE_FULL_CONTENTION,
            METRIC_RUNSTATE_CONCURRENCY_HAZARD,
            METRIC_RUNSTATE_BLOCKED,
            METRIC_RUNSTATE_PARTIAL_RUN,
            METRIC_RUNSTATE_PARTIAL_CONTENTION
    );

    // ==========================================================================================
    // XenServer VDI Metrics
    // ==========================================================================================

    public static final String METRIC_VBD_WRITE = "vbd_%s_write".intern();
    /**
     * Each VBD template needs String.format with one argument, the disk's device name:
     * String.format(METRIC_VBD_READ, "xvda") gives "vbd_xvda_read".
     */
    public static final String METRIC_VBD_READ = "vbd_%s_read".intern();
    public static final String METRIC_VBD_WRITE_LATENCY = "vbd_%s_write_latency".intern();
    public static final String METRIC_VBD_READ_LATENCY = "vbd_%s_read_latency".intern();

    public static final String METRIC_VBD_IOPS_READ = "vbd_%s_iops_read".intern();
    public static final String METRIC_VBD_IOPS_WRITE = "vbd_%s_iops_write".intern();
    public static final String METRIC_VBD_IOPS_TOTAL = "vbd_%s_iops_total".intern();

    /**
     * The seven VBD templates in declaration order; each entry must be formatted before it is used
     * as a metric name, and like VM_METRIC_LIST this list is mutable and shared.
     */
    public static final List<String> VDI_METRIC_LIST = Lists.newArrayList(
            METRIC_VBD_WRITE,
            METRIC_VBD_READ,
            METRIC_VBD_WRITE_LATENCY,
            METRIC_VBD_READ_LATENCY,

            METRIC_VBD_IOPS_READ,
            METRIC_VBD_IOPS_WRITE,
            METRIC_VBD_IOPS_TOTAL
    );
}
