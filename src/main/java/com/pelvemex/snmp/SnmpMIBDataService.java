/*
 * Gathers system information and performance figures and writes them as the single row of the
 * vmStore performance summary table in the SNMP MIB. A lazily created singleton reads the hardware
 * model, software version and serial number from the platform once, when the instance is first
 * requested, and reuses them on later calls. getPerfStatsSummaryTable fetches a summary over the
 * system management service, converts its fields to SNMP variables in column order, and adds them
 * as one row; any failure is logged and no row is added.
 */
package com.pelvemex.snmp;

import com.pelvemex.ipc.client.SystemManagementServiceFactory;
import com.pelvemex.ipc.generated.RealstoreSummary;
import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.snmp.generated.VmstoreMib;
import com.pelvemex.util.Log;

import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.snmp4j.agent.mo.snmp.DateAndTime;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpMIBDataService {
    private static final Logger logger = Logger.getLogger("snmpservice");

    private static SnmpMIBDataService theInstance = null;

    /**
     * Placeholders reported until getPlatformInfo succeeds; if it fails they stay "Unknown", since
     * getInstance calls it only once.
     */
    private String model = new String("Unknown");
    private String swVersion = new String("Unknown");
    private String serialNumber = new String("Unknown");

    protected SnmpMIBDataService() {
    }

    /**
     * Synchronized so concurrent first calls create and populate only one instance.
     */
    public static synchronized SnmpMIBDataService getInstance() {
        if (theInstance == null) {
            theInstance = new SnmpMIBDataService();
            theInstance.getPlatformInfo();
        }
        return theInstance;
    }

    void getPlatformInfo() {
        // The three lookups run in order, so if a later one throws, values already read are kept
        // and the rest remain "Unknown"; the failure is logged, not thrown.
        try {
            model = Platform.get().getHardwareModel();
            swVersion = Platform.get().getPlatformSoftwareVersion();
            serialNumber = Platform.get().getSystemSerialNumber();
        } catch (ExecFailedException e) {
            Log.log(Log.Message.SNMP_GET_PLATFORM_INFO_FAILED, Log.backtrace(e));
        }
    }

    /**
     * Protected so a subclass can supply a different SystemManagement client.
     */
    protected SystemManagement.Iface getSystemManagementService() {
        return SystemManagementServiceFactory.getSystemManagementService();
    }

    public void getPerfStatsSummaryTable(VmstoreSnmpMib mib) {
        logger.debug("===== getPerfStatsSummaryTable =====");

        try {
            RealstoreSummary summary = getSystemManagementService().getRealstoreSummaryData();

            // Each slot is one column of the row, filled in MIB column order by the running index
            // i; moving or inserting a line shifts every later column.
            Variable[] values = new Variable[45];
            // There is only one entry
            OID index = (new Integer32(1)).toSubIndex(false);

            int i = 0;
            GregorianCalendar gc = new GregorianCalendar();
            // The first column is the current local time encoded as an SNMP DateAndTime octet
            // string.
            values[i++] = new OctetString(DateAndTime.makeDateAndTime(gc));
            values[i++] = new OctetString(summary.uptime);
            values[i++] = new OctetString(model);
            values[i++] = new OctetString(swVersion);
            values[i++] = new OctetString(serialNumber);
            // One is added to the summary's status, so a status of 0 is reported as 1 and 2 as 3.
            values[i++] = new Integer32(summary
                    .getRealstoreStatus()
                    + 1);
            values[i++] = new UnsignedInteger32(summary.numUnreadAlerts);

            // UnsignedInteger32 accepts only 0 to 4294967295; a value outside that range makes
            // SNMP4J throw, which the catch below turns into a logged failure with no row added.
            values[i++] = new UnsignedInteger32((long) summary.mrp);
            values[i++] = new UnsignedInteger32((long) summary.arp);
            values[i++] = new UnsignedInteger32((long) summary.orphanedSpace);
            values[i++] = new UnsignedInteger32((long) summary.pelvemexSnapshotSpace);
            values[i++] = new UnsignedInteger32((long) summary.vmwareSnapshot);
            values[i++] = new UnsignedInteger32((long) summary.liveDataSpace);
            values[i++] = new UnsignedInteger32((long) summary.remainingSpace);
            values[i++] = new UnsignedInteger32(summary.provisionedPercent);
            values[i++] = new UnsignedInteger32(summary.daysTillFull);

            values[i++] = new UnsignedInteger32((long) summary.throughput);
            values[i++] = new UnsignedInteger32((long) summary.lowThroughput);
            values[i++] = new UnsignedInteger32((long) summary.highThroughput);

            values[i++] = new UnsignedInteger32((long) summary.iops);
            values[i++] = new UnsignedInteger32((long) summary.lowIops);
            values[i++] = new UnsignedInteger32((long) summary.highIops);

            values[i++] = new UnsignedInteger32((long) summary.latency);
            values[i++] = new UnsignedInteger32((long) summary.hostLatency);
            values[i++] = new UnsignedInteger32((long) summary.networkLatency);
            values[i++] = new UnsignedInteger32((long) summary.fsLatency);
            values[i++] = new UnsignedInteger32((long) summary.diskLatency);

            values[i++] = new UnsignedInteger32((long) summary.cacheHitRatio);

            values[i++] = new UnsignedInteger32(summary.replLinkCount);
            values[i++] = new UnsignedInteger32(summary.replOutgoingCount);
            values[i++] = new UnsignedInteger32(summary.replIncomingCount);

            values[i++] = new UnsignedInteger32((long) summary.replBytesRemaining);

            values[i++] = new UnsignedInteger32((long) summary.replSrcLogicalThroughput);
            values[i++] = new UnsignedInteger32((long) summary.replSrcPhysicalThroughput);
            values[i++] = new UnsignedInteger32((long) summary.replDstLogicalThroughput);
            values[i++] = new UnsignedInteger32((long) summary.replDstPhysicalThroughput);

            values[i++] = new UnsignedInteger32((long) summary.replSrcLogicalReplicatedPerDay);
            values[i++] = new UnsignedInteger32((long) summary.replDstLogicalReplicatedPerDay);
            values[i++] = new UnsignedInteger32((long) summary.replSrcPhysicalReplicatedPerDay);
            values[i++] = new UnsignedInteger32((long) summary.replDstPhysicalReplicatedPerDay);

            values[i++] = new UnsignedInteger32((long) summary.mirrorLatency);
            values[i++] = new UnsignedInteger32((long) summary.mirrorReadLatency);
            values[i++] = new UnsignedInteger32((long) summary.mirrorWriteLatency);
            values[i++] = new UnsignedInteger32((long) summary.mirrorWriteNetworkLatency);

            // The row is created and added only after every column converts, so a failure anywhere
            // leaves the table untouched by this call.
            VmstoreMib.VmStorePerfStatsSummaryEntryRow row = mib.getVmStorePerfStatsSummaryEntry().createRow(index, values);
            mib.getVmStorePerfStatsSummaryEntry().addRow(row);
        } catch (Exception e) {
            // Failures of the service call or of a conversion are logged with only the exception's
            // text, not a backtrace.
            Log.log(Log.Message.REQUESTING_PERFSTATS_SUMMARY_FAILED, e.toString());
        }
    }
}
