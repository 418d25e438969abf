/*
 * Support-bundle flavour of Report. It reports the SUPPORT_BUNDLE type, asks the Realstore
 * phone-home service for TPS and support-bundle files, and adds platform files except for JUnit
 * test reports. On the HA primary only, it also dumps warehouse, snapshot and storage-object data
 * into uiDirectory. Each collection step catches its own failures and either passes them to
 * reportCreationError or writes them to a ".ERROR" file beside the expected output, so one failed
 * dump does not stop the next.
 */
package com.pelvemex.tps;

import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.client.UiServiceFactory;
import com.pelvemex.ipc.generated.SecondaryReportParams;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PelvemexTaskWithTimeout;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * The generator for support bundles
 */
class SupportBundle extends Report
{
    SupportBundle(ReportReason reason, Calendar reportCreationDate)
    {
        super(reason, reportCreationDate);
    }

    @Override
    ReportType getReportName()
    {
        return ReportType.SUPPORT_BUNDLE;
    }

    @Override
    void requestReportFromRealstore(String reportStagingDirectory)
    {
        try {
            // TPS files are requested before support-bundle files; if the first call throws, the
            // second is skipped.
            ServiceFactory.getRealstorePhoneHomeService().writeTpsFiles(reportStagingDirectory);
            ServiceFactory.getRealstorePhoneHomeService().writeSupportBundleFiles(reportStagingDirectory);
        } catch (PelvemexThriftException e) {
            reportCreationError(controllerSubdir, "requestReportFromRealstore", e.toString());
        } catch (TException e) {
            reportCreationError(controllerSubdir, "requestReportFromRealstore", e.toString());
        }
    }

    @Override
    SecondaryReportParams requestReportFromSecondary() throws ThriftServerCommunicationException,
            PelvemexThriftException, TException
    {
        return UiServiceFactory.getUiPhoneHomeService().generateControllerRawSupportBundle();
    }

    @Override
    Map getCoversheetData()
    {
        // Returns an empty map; this report adds no coversheet data.
        return new HashMap<String,String>();
    }

    @Override
    void preparePlatformFiles()
    {
        if (ReportReason.TEST != reason) {
            try {
                Platform.get().createPhoneHomeFiles(controllerSubdir.getAbsolutePath());
                Platform.get().createSupportBundleFiles(controllerSubdir.getAbsolutePath());
            } catch (Throwable e) {
                // Throwable is caught so that even an Error from the platform layer is reported
                // rather than ending the report.
                reportCreationError(controllerSubdir, "createPlatformFiles", e.toString());
            }
        } else {
            // Platform files are skipped for unit test reports.
            logger.debug("Report for unit test, skip the platform files.");
        }
    }


    @Override
    public void prepareServerFiles() {
        // Collects the common server files first, then the primary-controller ones;
        // SupportBundleLocalHalf overrides this to collect only the common set.
        prepareCommonServerFiles();
        primaryControllerServerFiles();
    }

    @Override
    void supportBundleFromSystemManagement() {
        // Raw dump server-side collection
        try {
            // Only the HA primary collects these database dumps; on any other node the method does
            // nothing.
            if (HaManager.isPrimary()) {
                WarehouseReportGenerator whReportGenerator = new WarehouseReportGenerator(uiDirectory);
                try {
                    // The VM and disk reports each have their own catch, so a failed VM report
                    // still lets the disk report run; an error while writing the .ERROR file
                    // reaches the outer catch.
                    whReportGenerator.generateVmReport();
                } catch (Throwable e) {
                    FileWriter fw = new FileWriter(new File(uiDirectory, "warehouseAllVirtualMachines.json.ERROR"));
                    fw.write("ERROR: " + e.toString() + "\n");
                    fw.close();
                }
                try {
                    whReportGenerator.generateVdReport();
                } catch (Throwable e) {
                    FileWriter fw = new FileWriter(new File(uiDirectory, "warehouseAllVirtualDisks.json.ERROR"));
                    fw.write("ERROR: " + e.toString() + "\n");
                    fw.close();
                }
                // Dump the snapshots table, bounded by a timeout.
                PelvemexTaskWithTimeout syncTask =
                    new PelvemexTaskWithTimeout() {
                        @Override
                        public void run() {
                            try {
                                // The inner catch records a generator failure in
                                // allSnapshots.json.ERROR; the outer catch wraps any failure
                                // writing that file in a RuntimeException.
                                try {
                                    AllSnapshotsReportGenerator snapshotReportGenerator = new AllSnapshotsReportGenerator(uiDirectory);
                                    snapshotReportGenerator.generateForSUB();
                                } catch (Throwable e) {
                                    FileWriter fw = new FileWriter(new File(uiDirectory, "allSnapshots.json.ERROR"));
                                    fw.write("ERROR: " + e.toString() + "\n");
                                    fw.close();
                                }
                            } catch (Throwable e) {
                                throw new RuntimeException(e);
                            }
                        }
                    };
                // The timeout is in milliseconds: the configured seconds times 1000, e.g. the
                // default 5400 s gives 5,400,000 ms.
                syncTask.startWithTimeOut("dumpSnapshotsTable", 1000L *
                        Constants.getAsInt("pelvemex.etph.dump.snapshot.timeout.in.sec", 5400));

                // Dump live, expired and deleted storage objects, bounded by a timeout.
                PelvemexTaskWithTimeout storageObjectReportTask =
                    new PelvemexTaskWithTimeout() {
                        @Override
                        public void run() {
                            try {
                                try {
                                    StorageObjectReportGenerator tsoReportGenerator = new StorageObjectReportGenerator(uiDirectory);
                                    // The live, expired and deleted dumps run in that order; the
                                    // first failure stops the rest, and its error goes into the
                                    // live file's .ERROR name whichever step failed.
                                    tsoReportGenerator.generateReportForLiveObjects();
                                    tsoReportGenerator.generateReportForExpiredObjects();
                                    tsoReportGenerator.generateReportForDeletedObjects();
                                } catch (Throwable e) {
                                    FileWriter fw = new FileWriter(new File(uiDirectory,
                                            StorageObjectReportGenerator.ALL_LIVE_STORAGE_OBJECTS_JSON_FILENAME + ".ERROR"));
                                    fw.write("ERROR: " + e.toString() + "\n");
                                    fw.close();
                                }
                            } catch (Throwable e) {
                                throw new RuntimeException(e);
                            }
                        }
                    };
                // Reads the same setting key as the snapshot task but defaults to 1800 s, i.e.
                // 1,800,000 ms; once the key is set, both tasks get the same timeout.
                storageObjectReportTask.startWithTimeOut("dumpStorageObjectTable",
                        1000L *Constants.getAsInt("pelvemex.etph.dump.snapshot.timeout.in.sec", 1800));
            }// end HA Manager Primary check
        } catch (Throwable e) {
            // Catches whatever the block above lets escape, such as a failed .ERROR write for the
            // warehouse reports, and reports it against uiDirectory.
            reportCreationError(uiDirectory, "supportBundleFromSystemManagement", e);
        }
    }
}
