/*
 * Assembles a phone-home report in a fixed order driven by createReport: beginReport clears old
 * staging data and creates the directories, the HA peer is asked for its half first, subclass
 * hooks fill this controller's subdirectory, a coversheet is written, the peer's half is copied
 * in, and finishReport packs and commits. Subclasses supply the report type, the coversheet data
 * and the file-gathering hooks, and can use prepareCommonServerFiles and
 * primaryControllerServerFiles from prepareServerFiles. Only directory creation and compression
 * throw ReportCreationException. Once setup succeeds, the staging directory is deleted whether or
 * not the rest succeeds.
 */
package com.pelvemex.tps;

import com.google.gson.Gson;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.client.UiServiceFactory;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.SecondaryReportParams;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * A phone home report: the files of the file system, the platform and this server, staged in
 * tps.staging.dir/NAME/CONTROLLER (the server's own files in its "ui" subdirectory), joined on the
 * HA primary by the secondary's half, and packed into tps.staging.dir/NAME.zip. The name carries
 * the serial number, the type, the reason and the creation time, which the uploader reads back.
 * Failures of single steps are written as STEP.ERROR files into the report and do not stop it.
 */
abstract class Report {
    protected static final Logger logger = Logger.getLogger("tps");

    protected final ReportReason reason;
    private final String reportName;
    private final File reportDirectory;
    protected final File controllerSubdir;
    protected final File uiDirectory;
    private final File reportFile;
    /**
     * Set only when the peer accepted the request; copySecondaryReport uses it to commit or roll
     * back the peer's transaction.
     */
    private String remoteTransactionKey;

    /**
     * getReportName is abstract and runs here, before the subclass constructor body, so it must
     * return without relying on subclass fields.
     */
    Report(ReportReason reason, Calendar reportCreationTime) {
        this.reason = reason;
        // A null creation time falls back to the current time.
        Calendar created = reportCreationTime != null ? reportCreationTime : Calendar.getInstance();
        String serial;
        try {
            // Surrounding whitespace from the platform's output is trimmed before it enters the
            // name; if the command fails, TPSConstants.ERROR_SERIAL takes its place.
            serial = Platform.get().getSystemSerialNumber().trim();
        } catch (ExecFailedException e) {
            serial = TPSConstants.ERROR_SERIAL;
        }
        // The name is SERIAL-TYPE-REASON-yyyyMMdd-HHmmss, formatted in the JVM's default time
        // zone; it also serves as the local transaction key, the staging directory name and the
        // zip's base name.
        reportName = serial + "-" + getReportName() + "-" + reason + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(created.getTime());
        File stagingDirectory = new File(Constants.get(Constants.CONTEXT_TPS_STAGING_DIR));
        reportDirectory = new File(stagingDirectory, reportName);
        // Each controller stages into its own subdirectory named by its controller id, so this
        // controller's files and the copied secondary half stay apart.
        controllerSubdir = new File(reportDirectory, HaManager.getControllerId());
        uiDirectory = new File(controllerSubdir, TPSConstants.UI_DIRECTORY_NAME);
        // The secondary's half is its controller subdirectory, which the primary copies.
        reportFile = reason == ReportReason.SECONDARY ? controllerSubdir : new File(stagingDirectory, reportName + ".zip");
    }

    abstract ReportType getReportName();

    abstract void requestReportFromRealstore(String reportStagingDirectory);

    abstract SecondaryReportParams requestReportFromSecondary()
            throws ThriftServerCommunicationException, PelvemexThriftException, TException;

    abstract Map getCoversheetData();

    abstract void preparePlatformFiles();

    abstract void supportBundleFromSystemManagement();

    public abstract void prepareServerFiles();

    /**
     * Builds the report and returns its file.
     */
    File createReport() throws ReportCreationException {
        logger.info("Creating " + getReportName() + " " + reportName);
        beginReport();
        try {
            progress("startSecondaryReport");
            // Requested before the local steps; the peer's result is only waited for in
            // copySecondaryReport, so the peer can build while this controller gathers its own
            // files.
            String secondaryReport = startSecondaryReport();
            progress("requestReportFromRealstore");
            requestReportFromRealstore(controllerSubdir.getAbsolutePath());
            progress("preparePlatformFiles");
            preparePlatformFiles();
            progress("prepareServerFiles");
            prepareServerFiles();
            progress("supportBundleFromSystemManagement");
            supportBundleFromSystemManagement();
            // There is no progress marker for the coversheet; the progress file keeps showing
            // supportBundleFromSystemManagement until copySecondaryReport starts.
            writeCoversheet();
            progress("copySecondaryReport");
            copySecondaryReport(secondaryReport);
            progress("finishReport");
            File result = finishReport(secondaryReport);
            progress("done");
            logger.info("Created " + getReportName() + " " + result.getAbsolutePath());
            return result;
        } finally {
            // Runs on success and failure alike and deletes the staging directory; the zip of a
            // non-secondary report lies beside it in the staging root.
            tearDown();
        }
    }

    String reportFilePath() {
        return reportFile.getAbsolutePath();
    }

    /**
     * Names the report's platform transaction, which the platform commits or rolls back once the
     * report is packed or has failed.
     */
    String getTransactionKey() {
        // The report name doubles as the local transaction key; the peer's key comes from its
        // SecondaryReportParams instead.
        return reportName;
    }

    public File stagingLocation() {
        return reportDirectory;
    }

    protected void beginReport() throws ReportCreationException {
        try {
            // Leftovers of earlier reports, some owned by the platform's scripts.
            Platform.get().cleanUpStagingDirectory();
        } catch (ExecFailedException e) {
            // A failed clean-up is only logged; the directories are still created and the report
            // goes on.
            logger.warn("Could not clean up the staging directory: " + e.getMessage());
        }
        setupStagingDirectories();
    }

    protected void setupStagingDirectories() throws ReportCreationException {
        // mkdirs also creates the report and controller directories above; the isDirectory test
        // comes first because mkdirs returns false for a directory that already exists.
        if (!uiDirectory.isDirectory() && !uiDirectory.mkdirs()) {
            throw new ReportCreationException("Could not create the staging directory " + uiDirectory.getAbsolutePath());
        }
    }

    /**
     * Asks the HA peer to build its half of the report; returns where the peer stages it, or null
     * without a peer or when the request failed.
     */
    protected String startSecondaryReport() {
        if (!HaManager.isHaEnabled()) {
            // Without HA there is no peer; null makes copySecondaryReport skip its work.
            return null;
        }
        try {
            SecondaryReportParams params = requestReportFromSecondary();
            remoteTransactionKey = params.getRemoteTransactionKey();
            return params.getSecondaryReportZipPath();
        } catch (Throwable e) {
            reportCreationError(controllerSubdir, "startSecondaryReport", e);
            return null;
        }
    }

    /**
     * Waits for the peer's half, copies it beside this controller's files and commits the peer's
     * transaction, or rolls it back when that fails.
     */
    protected void copySecondaryReport(String remoteLocation) {
        if (remoteLocation == null) {
            return;
        }
        try {
            // waitForReport must return before the copy, and the peer's transaction is committed
            // only after the copy succeeded.
            UiServiceFactory.getUiPhoneHomeService().waitForReport(remoteLocation);
            Platform.get().copySecondaryPhoneHomeReport(remoteLocation, stagingLocation().getAbsolutePath());
            Platform.get().reportPostcommitRemote(remoteTransactionKey);
        } catch (Throwable e) {
            reportCreationError(controllerSubdir, "copySecondaryReport", e);
            try {
                // Any failure of waiting, copying or committing rolls back the peer's transaction;
                // a failed rollback is only logged.
                Platform.get().reportCommitFailedRemote(remoteTransactionKey);
            } catch (ExecFailedException x) {
                logger.warn("Could not roll back the secondary report " + remoteTransactionKey + ": " + x.getMessage());
            }
        }
    }

    /**
     * Packs the staged files into the report file, scrubbed when pelvemex.tps.report.security.scrub
     * is set, and commits the report's transaction.
     */
    protected File finishReport(String secondaryReport) throws ReportCreationException {
        try {
            // The scrub setting defaults to false, so unscrubbed compression is used when it is
            // absent.
            if (Constants.getAsBoolean(Constants.TPS_REPORT_SECURITY_SCRUB, false)) {
                Platform.get().scrubAndCompressTpsReport(stagingLocation().getAbsolutePath(), reportFilePath());
            } else {
                Platform.get().compressTpsReport(stagingLocation().getAbsolutePath(), reportFilePath());
            }
        } catch (ExecFailedException e) {
            // A compression failure rolls back the local transaction and then throws
            // ReportCreationException, ending the report.
            try {
                Platform.get().reportCommitFailed(getTransactionKey());
            } catch (ExecFailedException x) {
                logger.warn("Could not roll back report " + reportName + ": " + x.getMessage());
            }
            throw new ReportCreationException("Could not compress the report: " + e.getMessage(), e);
        }
        try {
            // A failed commit is only logged; the caller still receives the packed file.
            Platform.get().reportPostcommit(getTransactionKey());
        } catch (ExecFailedException e) {
            logger.warn("Could not commit report " + reportName + ": " + e.getMessage());
        }
        return reportFile;
    }

    protected void tearDown() {
        // deleteQuietly swallows errors, so a failed clean-up never masks the report's result or
        // exception.
        FileUtils.deleteQuietly(stagingLocation());
    }

    /**
     * This server's own files, which each controller adds: its logs and its log throttler state.
     */
    void prepareCommonServerFiles() {
        try {
            // The directory is copied under its own name, so the default log directory becomes a
            // ui folder inside uiDirectory.
            File logDirectory = new File(Constants.get(Constants.CONTEXT_UI_LOG_DIRECTORY_PATH, "/var/log/pelvemex/ui"));
            if (logDirectory.isDirectory()) {
                FileUtils.copyDirectory(logDirectory, new File(uiDirectory, logDirectory.getName()));
            }
            File eventLog = new File(Constants.get(Constants.CONTEXT_LOG_FILE_PATH, "/var/log/pelvemex/event/event.log"));
            // Missing sources are skipped without an ERROR file; only exceptions from the copies
            // are recorded.
            if (eventLog.isFile()) {
                FileUtils.copyFileToDirectory(eventLog, uiDirectory);
            }
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "copyServerLogs", e);
        }
        // This is a separate try, so the throttler report is still written when copying logs
        // failed.
        try {
            new LogThrottleReportGenerator(uiDirectory).generateReport(getReportName());
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "logThrottleReport", e);
        }
    }

    /**
     * The system's configuration and inventory, which only the primary, holding the database, adds.
     */
    void primaryControllerServerFiles() {
        // On a non-primary controller nothing is added. Each generator below has its own try, so
        // one failure writes its STEP.ERROR and the rest still run.
        if (!HaManager.isPrimary()) {
            return;
        }
        try {
            new AllVirtualMachineReportGenerator(uiDirectory).generate();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "allVirtualMachinesReport", e);
        }
        try {
            new AllServiceGroupReportGenerator(uiDirectory).generate();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "allServiceGroupsReport", e);
        }
        try {
            new AllSnapshotsReportGenerator(uiDirectory).generateForTPS();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "allSnapshotsBasicReport", e);
        }
        try {
            new StorageObjectReportGenerator(uiDirectory).generateStorageObjectBasicInfoForTPS();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "storageObjectsBasicReport", e);
        }
        try {
            // All five alert reports share one try: a failure in one skips those after it under a
            // single alertDataReport.ERROR.
            AlertDataReportGenerator alertData = new AlertDataReportGenerator(uiDirectory);
            alertData.generateReportForUserMessages();
            alertData.generateReportForSupportMessages();
            alertData.generateReportForSupportNotifications();
            alertData.generateReportForAlerts();
            alertData.generateReportForNotificationPolicies();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "alertDataReport", e);
        }
        try {
            new CertificateReportGenerator(uiDirectory).generateReport();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "certificateReport", e);
        }
        try {
            ActiveDirectoryReportGenerator ad = new ActiveDirectoryReportGenerator(uiDirectory);
            // A ClassCastException here, should getInstance return another implementation, is
            // caught below and recorded like any other failure.
            RbacManagerImpl rbac = (RbacManagerImpl) RbacManagerImpl.getInstance();
            ad.generateSmbTestReport(rbac);
            ad.generateDomainJoinTestReport(rbac);
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "activeDirectoryReport", e);
        }
        try {
            new SraVersionReportGenerator(uiDirectory).generate();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "sraVersionReport", e);
        }
        try {
            new SyncReplReportGenerator(uiDirectory).generateSyncReplLogReport();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "syncReplReport", e);
        }
        try {
            new ProfilingReportGenerator(uiDirectory).generate();
        } catch (Throwable e) {
            reportCreationError(uiDirectory, "profilingReport", e);
        }
    }

    void reportCreationError(File directory, String step, Throwable e) {
        // The full backtrace goes only to the debug log; the ERROR file gets e.toString(), the
        // exception's class and message.
        logger.debug(Log.backtrace(e));
        reportCreationError(directory, step, e.toString());
    }

    /**
     * Records a failed step as STEP.ERROR in the given directory of the report.
     */
    void reportCreationError(File directory, String step, String message) {
        logger.error("Report " + reportName + ", " + step + " failed: " + message);
        try {
            // Overwrites an earlier file for the same step, so only the last failure of that step
            // is kept.
            FileUtils.writeStringToFile(new File(directory, step + ".ERROR"), "ERROR: " + message + "\n",
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is logged and swallowed, so error recording never fails a report.
            logger.error("Could not record the error of " + step + " in " + directory + ": " + e.getMessage());
        }
    }

    private void writeCoversheet() {
        try {
            // The coversheet sits at the top of the report directory, beside the controller
            // subdirectories, as JSON from the subclass's map.
            FileUtils.writeStringToFile(new File(stagingLocation(), "coversheet.json"),
                    new Gson().toJson(getCoversheetData()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            reportCreationError(stagingLocation(), "coversheet", e);
        }
    }

    /**
     * Tells the UI (through tps.report.progress.path) which step the report is at.
     */
    private void progress(String step) {
        try {
            // The file is rewritten each time and holds only the latest line, in the form TYPE
            // NAME: step.
            FileUtils.writeStringToFile(new File(ReportCreator.GENERATE_REPORT_PROGESS_FILE),
                    getReportName() + " " + reportName + ": " + step, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // Progress is informational; a failed write is logged at debug level only.
            logger.debug("Could not write the report progress: " + e.getMessage());
        }
    }
}
