/*
 * Writes LogThrottleReport.json into the given directory, holding either a compact or a verbose
 * view of the log throttler state. generateReport sets the mode, configures a shared XStream JSON
 * writer, opens the shared output stream and calls generate, which dispatches on the type.
 * TPS_REPORT writes only compactReport. SUPPORT_BUNDLE runs verboseReport, which writes the
 * compact report first and then appends the two last-published maps and each vCenter's
 * message-throttler map, capped per map by a system property. The public report and print methods
 * write through LogThrottleStream and logThrottleOut, which stay null until generateReport has set
 * them up.
 */
package com.pelvemex.tps;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.ThrottlerData;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.VmwareVCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class generates a report of log throttler settings and store entries in 2 steps:
 *
 * 1. Compact report with vCenter hostname and count of number of log throttler entries for each vCenter. 2. Verbose
 * report with full list of log throttler entries.
 *
 */
public class LogThrottleReportGenerator {

    private static final Logger logger = Logger.getLogger("tps");

    private final File uiDirectory;

    public static final String LOG_THROTTLE_JSON_FILENAME = "LogThrottleReport.json";

    FileOutputStream logThrottleOut = null;

    File logThrottleFile = null;

    @XStreamOmitField
    public XStream LogThrottleStream = null;

    private ReportType type = null;

    public LogThrottleReportGenerator(File uiDirectory) {
        this.uiDirectory = uiDirectory;
        // generateReport always overwrites this default, so it only shows through getType before
        // the first report.
        this.setType(ReportType.TPS_REPORT);
    }

    // Support bundle is a superset of TPS report
    // so there is no point in generating two separate
    // reports. Hence, depending on where the file
    // is being generated we have different modes
    // we call compactReport() to create a list of
    // VmLogThrottler objects(Hypervisors) with each
    // hypervisor name and map size of log throttler
    // for each hypervisor.
    // verboseReport() to create a names of each of
    // the hypervisor and map contents of the log
    // message throttler. It appends 'verbosity'/content
    // of the throttlers after calling compact report.

    public void generateReport(ReportType type) throws IOException {
        try {

            this.setType(type);
            logThrottleFile = new File(uiDirectory, LOG_THROTTLE_JSON_FILENAME);
            LogThrottleStream = new XStream(new JettisonMappedXmlDriver());
            // These classes are non-static inner classes, so each instance carries a hidden
            // reference to this generator. Omitting it under both its field name and XStream's
            // outer-class name keeps the generator and its open stream out of every entry.
            LogThrottleStream.omitField(LastPublishedIntv.class, "this$0");
            LogThrottleStream.omitField(LastPublishedTimestamp.class, "this$0");
            LogThrottleStream.omitField(VmLogThrottler.class, "this$0");
            LogThrottleStream.omitField(VmLogThrottler.class, "outer-class");
            LogThrottleStream.omitField(LastPublishedIntv.class, "outer-class");
            LogThrottleStream.omitField(LastPublishedTimestamp.class, "outer-class");
            LogThrottleStream.omitField(VmLogThrottlerMap.class, "this$0");
            LogThrottleStream.omitField(VmLogThrottlerMap.class, "outer-class");
            // The logger inside ThrottlerData is left out so that only throttling data is written.
            LogThrottleStream.omitField(ThrottlerData.class, "logger");
            // A null alias drops the "class" attribute that XStream adds when a field's runtime
            // type differs from its declared type.
            LogThrottleStream.aliasSystemAttribute(null, "class");
            LogThrottleStream.aliasSystemAttribute(null, "entry");
            LogThrottleStream.aliasSystemAttribute(null, "e");
            LogThrottleStream.alias("LastPublishedIntv", LastPublishedIntv.class);
            LogThrottleStream.alias("LastPublishedTimestamp", LastPublishedTimestamp.class);
            LogThrottleStream.alias("VmLogThrottler", VmLogThrottler.class);
            LogThrottleStream.alias("ThrottlerData", ThrottlerData.class);
            LogThrottleStream.alias("Log.Message", Log.Message.class);
            LogThrottleStream.alias("LogThrottleReport", LogThrottleReport.class);
            LogThrottleStream.alias("VmLogThrottlerMap", VmLogThrottlerMap.class);
            LogThrottleStream.alias("Key", Object.class);

            // This truncates any earlier report, and generate must run only after this line
            // because every writer method uses this stream.
            logThrottleOut = new FileOutputStream(logThrottleFile);
            generate();
        } finally {
            // Close errors are ignored so that they cannot hide an exception from generate.
            if (logThrottleOut != null) {
                try {
                    logThrottleOut.close();
                } catch (Exception e) {
                }
            }
        }

    }

    private void generate() throws IOException {

        // A null type makes this enum switch throw NullPointerException. A type with no case
        // writes only the trailing newline.
        switch (type) {
        case TPS_REPORT:
            compactReport(ReportType.TPS_REPORT);
            break;

        case SUPPORT_BUNDLE:
            verboseReport();
            break;

        default:
            break;
        }

        logThrottleOut.write('\n');
        logger.info("LogThrottle report generation complete");
    }

    public void verboseReport() {

        // for support bundle

        // first get a list of hyper-visors managers
        // with each manager, get the vCenter name
        // for MultiValueLogThrottler against that
        // vCenter, print the contents of the map

        // first use the compactReport() to get a list
        // of hyper-visor name, map size

        compactReport(ReportType.SUPPORT_BUNDLE);
        // If the property is missing or not an integer, parseInt throws NumberFormatException
        // after the compact part has already been written.
        int max = Integer.parseInt(System.getProperty("tps.logthrottle.map.maxsize"));

        // The unmodifiable wrapper is a read-only view, not a snapshot, so iteration still follows
        // the live LogThrottler map.
        printLastPublishedIntvMap(Collections.unmodifiableMap(LogThrottler.getLastPublishedInterval()), max);
        printLastPublishedTimestampMap(Collections.unmodifiableMap(LogThrottler.getLastPublishedTimestamp()), max);

        // throttler map start
        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(
                VirtualMachineManager.Type.VCENTER);

        if (managers != null) {

            // A single header is written before all vCenters. Entries are told apart by the
            // vCenterName that each VmLogThrottlerMap carries.
            LogThrottleStream.toXML("VCenterCacheInstance: MultiValueLogThrottler vmLogThrottler per vCenter",
                    logThrottleOut);

            try {
                logThrottleOut.write('\n');
            } catch (IOException e1) {
                logger.error(e1);
            }

            for (VirtualMachineManager manager : managers) {

                // Each manager is cast to VmwareVCenter, so a manager of any other class here
                // would throw ClassCastException.
                printLogMsgThrottlerMap(((VmwareVCenter) manager).getVcc().getVCenterHostname(), Collections
                        .unmodifiableMap(((VmwareVCenter) manager).getVcc().getVmLogThrottler().getLogMesgThrottler()),
                        max);
            }
        }

        // throttler map end
        logger.info("verbose LogThrottle report created");
    }

    /**
     * Serializes exactly one LogThrottleReport without a trailing newline. The caller, or the next
     * section's leading newline, separates it from what follows.
     */
    public void compactReport(ReportType type) {

        // for TPS report
        LogThrottleReport report = new LogThrottleReport();
        report.setType(type);

        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(
                VirtualMachineManager.Type.VCENTER);

        List<VmLogThrottler> vmtList = new ArrayList<VmLogThrottler>();
        for (VirtualMachineManager manager : managers) {
            VmLogThrottler vmt = new VmLogThrottler(((VmwareVCenter) manager).getVcc().getVCenterHostname(),
                    ((VmwareVCenter) manager).getVcc().getVmLogThrottler().getLogMesgThrottler().size());
            vmtList.add(vmt);
        }

        // These counts come from LogThrottler itself and can exceed the number of entries the
        // verbose sections print, since those are capped by max.
        report.setLastPublishedIntervalMapSize(LogThrottler.getSizeLastPubInterval());
        report.setLastPublishedTimestampMapSize(LogThrottler.getSizeLastPubTs());
        report.setVmThrottler(vmtList);

        LogThrottleStream.toXML(report, logThrottleOut);
        logger.info("compact LogThrottle report created");
    }

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    /**
     * Pairs a last-published interval key with its LogInterval so that XStream writes both as one
     * object.
     */
    public class LastPublishedIntv {

        Object key;

        LogInterval intv;

        public LastPublishedIntv(Object obj, LogInterval intv) {
            key = obj;
            this.intv = intv;
        }
    }

    public class LastPublishedTimestamp {

        Object key;

        Long longTs;

        public LastPublishedTimestamp(Object obj, Long longValue) {
            key = obj;
            longTs = longValue;
        }
    }

    public class VmLogThrottler {

        String vCenterName;

        int vCenterMapSize;

        public VmLogThrottler(String vCenterName, int vCenterMapSize) {
            this.vCenterName = vCenterName;
            this.vCenterMapSize = vCenterMapSize;
        }

    }

    public class VmLogThrottlerMap {

        String vCenterName;

        /**
         * This holds the live map entry, so XStream writes its current key and ThrottlerData value
         * at serialization time.
         */
        Map.Entry<String, ThrottlerData> entry;

        public VmLogThrottlerMap(String vCenterName, Map.Entry<String, ThrottlerData> entry) {
            this.vCenterName = vCenterName;
            this.entry = entry;
        }

    }

    /**
     * Writes a header and then up to max entries of the map, each as its own JSON document on its
     * own line.
     */
    public void printLastPublishedIntvMap(Map<String, LogInterval> map, int max) {

        // An empty map still gets its header but no entries.
        if (map == null || map.entrySet() == null) {

            return;
        }

        try {
            // The leading newline separates this section from the compact report, which
            // verboseReport writes just before it without a newline at the end.
            logThrottleOut.write('\n');
            LogThrottleStream.toXML("Log Throttler Last Published Inverval", logThrottleOut);
            logThrottleOut.write('\n');
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        Set<Map.Entry<String, LogInterval>> set = map.entrySet();

        // The cap is the smaller of max and the map size, for example max 100 with 250 entries
        // writes 100.
        int size = max < set.size() ? max : set.size();

        int counter = 0;
        for (Map.Entry<String, LogInterval> obj : set) {

            LastPublishedIntv intvEntry = new LastPublishedIntv(obj.getKey(), obj.getValue());

            LogThrottleStream.toXML(intvEntry, logThrottleOut);
            try {
                logThrottleOut.write('\n');
            } catch (IOException e) {
                logger.error(e);
            }
            // limit the number of entries put in the report
            counter++;
            // The check comes after the write, so with max at 0 or below a non-empty map still
            // yields one entry.
            if (counter >= size) {
                return;

            }
        }
    }

    public void printLastPublishedTimestampMap(Map<String, Long> map, int max) {

        if (map == null || map.entrySet() == null) {

            return;
        }

        // Unlike the interval section, there is no leading newline here, because the previous
        // section already ended each entry with one.
        LogThrottleStream.toXML("Log Throttler Last Published Timestamp", logThrottleOut);

        try {
            logThrottleOut.write('\n');
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        Set<Map.Entry<String, Long>> set = map.entrySet();

        int size = max < set.size() ? max : set.size();

        int counter = 0;
        for (Map.Entry<String, Long> obj : set) {

            LastPublishedTimestamp timestampEntry = new LastPublishedTimestamp(obj.getKey(), obj.getValue());

            LogThrottleStream.toXML(timestampEntry, logThrottleOut);
            try {
                logThrottleOut.write('\n');
            } catch (IOException e) {
                logger.error(e);
            }
            // limit the number of entries put in the report
            counter++;
            if (counter >= size) {
                return;

            }
        }
    }

    /**
     * The cap applies per vCenter, so with max 50 and three vCenters up to 150 entries are
     * written. No header is written here.
     */
    public void printLogMsgThrottlerMap(String vCenterName, Map<String, ThrottlerData> map, int max) {

        if (map == null || map.entrySet() == null) {

            return;
        }

        Set<Map.Entry<String, ThrottlerData>> set = map.entrySet();

        int size = max < set.size() ? max : set.size();

        int counter = 0;
        for (java.util.Map.Entry<String, ThrottlerData> entry : set) {
            VmLogThrottlerMap throttlerDataMap = new VmLogThrottlerMap(vCenterName, entry);
            LogThrottleStream.toXML(throttlerDataMap, logThrottleOut);
            try {
                logThrottleOut.write('\n');
            } catch (IOException e) {
                logger.error(e);
            }
            // limit the number of entries put in the report
            counter++;
            if (counter >= size) {
                return;

            }
        }

    }

}
