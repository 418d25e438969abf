/*
 * Creates TPS reports and support bundles, archives them, and can queue them for upload; it also
 * reads the phone home opt-in and proxy settings from the config store, with the platform as
 * fallback. The synchronous creators hold creationLock while a report is generated and archived.
 * The generation step alone is marked by isGenerating, which is guarded by flagLock.
 * archiveAndUpload moves each file to the archive directory, or to the complete directory if the
 * archive is down, under an .archiving name. It then renames the file to .never-uploaded. The
 * local half path starts a worker thread and returns once the worker has begun. waitForReport
 * later blocks on flagLock until that same Report object is marked completed.
 */
package com.pelvemex.tps;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.SystemConfigValue.SystemConfigValueParseException;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.SecondaryReportParams;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.Krb5Manager;
import com.pelvemex.tps.workers.QueueServicer;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.Util;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Code for creating a report
 */
public final class ReportCreator {
    private final static Logger logger = Logger.getLogger("tps");

    public final static String GENERATE_REPORT_PROGESS_FILE = Constants
            .get("tps.report.progress.path");

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ReportCreator() {
    }

    /**
     * Returns whether a report is currently being generated
     * 
     * @return whether a report is being generated
     */
    static public boolean isGenerating() {
        // isGenerating is not volatile, so reading it under the same lock the writers use is what
        // makes another thread's update visible here.
        synchronized (flagLock) {
            return isGenerating;
        }
    }

    /**
     * Returns whether phone home is enabled, by asking config store, falling
     * back to the platform setting.
     */
    static public boolean isPhoneHomeEnabled() {
        // foundSettingInDb becomes false in each case where the store gives no usable boolean, and
        // that hands the decision to the platform below.
        boolean foundSettingInDb = true;
        boolean phoneHome = true;
        try {
            // Default to enabled.
            SystemConfigValue c = new GetSystemConfigValue(
                    SystemConfigKey.PHONE_HOME_OPT_IN).execute();
            // A null value means the key has no stored setting. This is distinct from a stored
            // value that cannot be parsed, though both fall back the same way.
            if (c.isNull()) {
                Log.log(Message.TPS_COULD_NOT_FIND_OPTIN_PREF,
                        "No setting in database");
                foundSettingInDb = false;
            } else {
                try {
                    // A stored value that getBoolean cannot parse is treated as if absent, so the
                    // platform setting decides.
                    phoneHome = c.getBoolean();
                } catch (SystemConfigValueParseException e) {
                    Log.log(Message.TPS_COULD_NOT_FIND_OPTIN_PREF,
                            "Setting in database is not a boolean: "
                                    + c.getString());
                    foundSettingInDb = false;
                }
            }
        } catch (PersistenceException e) {
            // A persistence failure is logged and treated like a missing setting rather than
            // propagated.
            Log.log(Message.TPS_COULD_NOT_FIND_OPTIN_PREF, e.getMessage());
            foundSettingInDb = false;
        }

        if (!foundSettingInDb) {
            try {
                phoneHome = Platform.get().getPhoneHomeEnabled();
            } catch (ExecFailedException e) {
                Log.log(Message.TPS_COULD_NOT_FIND_OPTIN_PREF, e.getMessage());
                // When both the store and the platform fail, phone home defaults to enabled.
                phoneHome = true;
            }
        }
        return phoneHome;
    }

    /**
     * Contains information about the user's uploading proxy
     */
    public static class PhoneHomeProxy {
        // Proxy details.
        public String host;
        public int port;

        // Optional authentication information.
        public String username;
        public String password;
        // The Kerberos realm of the proxy host, if one is given.
        public String hostRealm;

        /**
         * Leaves every field at its Java default (null or 0); getPhoneHomeProxy fills the fields
         * in afterwards.
         */
        public PhoneHomeProxy() {
            super();
        }

        public PhoneHomeProxy(String host, int port) {
            // Username and password become empty strings rather than null.
            this(host, port, "", "");
        }

        public PhoneHomeProxy(String host, int port, String username, String password) {
            super();
            // The given host string is split by Krb5Manager into the principal name kept in host
            // and the realm kept in hostRealm.
            this.host = Krb5Manager.getPrincipalName(host);
            this.port = port;
            this.hostRealm = Krb5Manager.getPrincipalRealm(host);
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Returns the proxy to use for phone home, taken from the database or, if
     * there is no setting there, from the platform in "host:port" form.
     * 
     * @return the proxy, or null if no proxy should be used or none could be
     *         determined
     */
    static public PhoneHomeProxy getPhoneHomeProxy() {
        // A single instance is filled by whichever source supplies the proxy. Fields set from the
        // store before a PersistenceException stay set when the platform branch later overwrites
        // host and port.
        PhoneHomeProxy proxy = new PhoneHomeProxy();

        try {
            SystemConfigValue c = new GetSystemConfigValue(
                    SystemConfigKey.PHONE_HOME_PROXY_HOST).execute();
            // No stored host means the platform's setting is parsed instead.
            if (c.isNull()) {
                Log.log(Message.TPS_COULD_NOT_FIND_PROXY_PREF,
                        "No setting in database");
            } else {
                // An empty stored host is an explicit bypass: null is returned and the platform is
                // never asked.
                if (c.getString().equals("")) {
                    // The proxy was explicitly set to empty, meaning we
                    // bypass the proxy.
                    return null;
                }
                proxy.host = Krb5Manager.getPrincipalName(c.getString());
                proxy.hostRealm = Krb5Manager.getPrincipalRealm(c.getString());
                SystemConfigValue pc = new GetSystemConfigValue(
                        SystemConfigKey.PHONE_HOME_PROXY_PORT).execute();
                // A host without a port yields no proxy at all, and there is no fallback to the
                // platform.
                if (pc.isNull()) {
                    return null;
                }

                try {
                    // A non-integer stored port likewise returns null instead of falling back.
                    proxy.port = pc.getInt();
                } catch (SystemConfigValueParseException e) {
                    Log.log(Message.TPS_COULD_NOT_FIND_PROXY_PREF,
                            "Setting in database is not a int: " + pc.getString());
                    return null;
                }

                SystemConfigValue username = new GetSystemConfigValue(
                        SystemConfigKey.PHONE_HOME_PROXY_USERNAME).execute();
                // Blank or missing credentials leave username and password null, as set by the
                // no-arg constructor.
                if (!username.isNull() && StringUtils.isNotBlank(username.getString())) {
                    proxy.username = username.getString();
                }

                SystemConfigValue password = new GetSystemConfigValue(
                        SystemConfigKey.PHONE_HOME_PROXY_PASSWORD).execute();
                if (!password.isNull() && StringUtils.isNotBlank(password.getString())) {
                    proxy.password = password.getString();
                }

                // Everything after the try is reached only when the store had no host row or a
                // lookup threw PersistenceException.
                return proxy;
            }
        } catch (PersistenceException e) {
            Log.log(Message.TPS_COULD_NOT_FIND_PROXY_PREF, e.getMessage());
        }

        // Else try Platform
        String proxyString;
        try {
            // Surrounding whitespace is trimmed before the string is split on the colon.
            proxyString = Platform.get().getPhoneHomeProxy().trim();
        } catch (ExecFailedException e) {
            Log.log(Message.TPS_COULD_NOT_FIND_PROXY_PREF,
                    "Platform.getPhoneHomeProxy(): " + e.getMessage());
            return null;
        }
        // The split is at the first colon, so everything after it must parse as the port. For
        // example, "a:b:80" gives "b:80", which is rejected.
        int i = proxyString.indexOf(":");
        // Rejects a string with no colon (i is -1), a colon at the start (no host) and a trailing
        // colon (no port). For example, "cache:3128" gives i = 5, host "cache" and port 3128, but
        // "cache:" has i = 5 equal to length - 1 and is rejected.
        if (i <= 0 || i == proxyString.length() - 1) {
            Log.log(Message.TPS_COULD_NOT_FIND_PROXY_PREF,
                    "Unexpected proxy format: " + proxyString);
            return null;
        }
        proxy.host = proxyString.substring(0, i);
        try {
            proxy.port = Integer.parseInt(proxyString.substring(i + 1));
        } catch (NumberFormatException e) {
            Log.log(Message.TPS_COULD_NOT_FIND_PROXY_PREF, "Port not an integer: "
                    + proxyString.substring(i + 1));
            return null;
        }
        return proxy;
    }

    /**
     * Takes a report and prepares it for being uploaded, and, if required,
     * uploads it.
     * 
     * @param reportFile
     *            the location of the report
     * @param enableUpload
     *            true if the report should be uploaded
     * @return the "name" of the report file
     * @throws ReportCreationException
     *             if the report could not be archived
     */
    private static File archiveAndUpload(File reportFile, boolean enableUpload)
            throws ReportCreationException {
        // The name "in progress" while it's being archived.
        String nameBase = Util.addExtension(reportFile, ".archiving").getName();

        // It should be moved to the usual archive, but if the data partition is
        // down it goes to the temporary archive instead.
        File targetReportFile = null;
        // Decides up front whether the regular archive directory can take the file; if not, the
        // first move is skipped entirely.
        boolean haveArchive = Util.isRealstoreAcceptingFiles();
        try {
            if (haveArchive) {
                targetReportFile = new File(Constants.get("tps.archive.dir"), nameBase);
                // targetReportFile is assigned before the move so the catch below can log its
                // path.
                Platform.get().moveFile(reportFile, targetReportFile);
                logger.debug("Report - " + reportFile.getName() + " is moved from "
                        + reportFile.getAbsolutePath() + " to "
                        + targetReportFile.getAbsolutePath());
            } else {
                logger.debug("Report - " + reportFile.getName() + " cannot be moved to "
                        + Constants.get("tps.archive.dir") + " Reason: file system is down.");
            }
        } catch (ExecFailedException e) {
            Log.log(Message.TPS_REALSTORE_ARCHIVE_FAILED, reportFile.getAbsolutePath(),
                    targetReportFile.getAbsolutePath(), e.getMessage());
            // Clearing haveArchive after a failed move routes the file to the complete directory
            // in the next block.
            haveArchive = false;
        }

        try {
            if (!haveArchive) {
                // Fallback destination, used when the archive is down or the move into it failed.
                targetReportFile = new File(Constants.get("tps.complete.dir"), nameBase);
                Platform.get().moveFile(reportFile, targetReportFile);
                logger.debug("Report - " + reportFile.getName() + " is moved from "
                        + reportFile.getAbsolutePath() + " to "
                        + targetReportFile.getAbsolutePath());
            }
        } catch (ExecFailedException e) {
            Log.log(Message.TPS_LOCAL_ARCHIVE_FAILED, reportFile.getAbsolutePath(),
                    targetReportFile.getAbsolutePath(), e.getMessage());
            // With both destinations failed, the source report is deleted before throwing. A
            // failed delete is only logged, and the exception is still thrown.
            if (!reportFile.delete()) {
                Log.handleUnexpected(
                        "After archiving to both archives failed, failed to delete the report.",
                        logger, e);
            }
            throw new ReportCreationException("Couldn't archive the report in either archive:"
                    + e.getMessage(), e);
        }

        // Signal that we have archived the report fully, so we can upload it
        // when we have connectivity.
        File finalDestination = Util.removeExtension(targetReportFile, ".archiving");
        // The .archiving suffix is swapped for .never-uploaded. That final rename is the marker
        // that archiving finished and the file is waiting for upload.
        finalDestination = Util.addExtension(finalDestination, ".never-uploaded");
        try {
            // If this rename fails, the archived copy is deleted and the caller gets a
            // ReportCreationException, so no half-flagged file is returned.
            Platform.get().moveFile(targetReportFile, finalDestination);
            logger.debug("Report - " + targetReportFile.getName() + " is moved from "
                    + targetReportFile.getAbsolutePath() + " to "
                    + finalDestination.getAbsolutePath());
        } catch (ExecFailedException e) {
            Log.log(Message.TPS_ARCHIVE_FINISHED_FLAGGING_FAILED,
                    targetReportFile.getAbsolutePath(), finalDestination.getAbsolutePath(),
                    e.getMessage());
            if (!targetReportFile.delete()) {
                Log.handleUnexpected(
                        "After failure attempting to flag the file to indicate archiving finished, "
                                + "failed to delete the report.", logger, e);
            }
            throw new ReportCreationException(
                    "Couldn't flag the file to indicate archiving finished: " + e.getMessage(), e);
        }

        if (enableUpload) {
            // When the uploader returns a file, that path replaces the result. A null return
            // leaves the .never-uploaded path as the result.
            File uploadFile = QueueServicer.getUploader().requestFileUpload(finalDestination);
            if (uploadFile != null) {
                logger.debug("Initiated the Uploader thread, to uploade the report file "
                        + uploadFile.getAbsolutePath());
                finalDestination = uploadFile;
            }
        }

        return finalDestination;
    }

    /**
     * Guards isGenerating and the three async report fields. It is also the monitor that the async
     * starter and waitForReport wait on.
     */
    private static final Object flagLock = new Object();
    /**
     * Serializes report creation, so at most one report or bundle is generated (and, for the
     * synchronous paths, archived) at a time.
     */
    private static final Object creationLock = new Object();
    private static boolean isGenerating = false;

    /**
     * Create a new TPS report. One should rarely need to override the default
     * phone home behavior.
     * 
     * @throws ReportCreationException
     */
    public static String createTPSReport(ReportReason reason) throws ReportCreationException {
        // The upload choice comes from isPhoneHomeEnabled, which queries the store on every call.
        return createTPSReport(reason, isPhoneHomeEnabled());
    }

    /**
     * Create a new TPS report
     * 
     * @return the absolute path to the report
     * @throws ReportCreationException
     */
    public static String createTPSReport(ReportReason reason, boolean upload)
            throws ReportCreationException {

        // The outer try exists only to log the failure with its reason and upload flag before
        // rethrowing.
        try {
            File reportFile;
            synchronized (creationLock) {
                try {
                    // flagLock is held only while the flag is set, so isGenerating() callers never
                    // wait for the whole generation.
                    synchronized (flagLock) {
                        isGenerating = true;
                    }
                    TPSReport report = new TPSReport(reason, null);
                    reportFile = report.createReport();
                } finally {
                    // Running in finally clears the flag even when createReport throws.
                    synchronized (flagLock) {
                        isGenerating = false;
                    }
                }
                // Archiving runs after the flag is cleared, so isGenerating() reports false during
                // archive and upload while creationLock is still held.
                reportFile = ReportCreator.archiveAndUpload(reportFile, upload);
            }
            Log.log(Message.TPS_REPORT_CREATED_SUCCESSFULLY, new Date(), reason, upload);
            return reportFile.getAbsolutePath();
        } catch (ReportCreationException e) {
            Log.log(Message.TPS_REPORT_CREATION_FAILED, new Date(), reason, upload);
            throw e;
        }
    }

    /**
     * Set by the worker when it begins; only a later start replaces it, and nothing shown resets
     * it to null.
     */
    private static Report asyncReportInProgress = null;
    /**
     * Set when a worker ends, whether it succeeded or failed; waitForReport compares it by
     * identity with the report it waits for.
     */
    private static Report asyncReportCompleted = null;
    /**
     * Holds the exception from a failed local half; it is cleared when the next one starts.
     */
    private static ReportCreationException asyncReportError = null;

    /**
     * 2 * 60 * 1000 = 120000 ms, the time createLocalHalfAsync waits for the worker to begin.
     */
    static final long ASYNC_REPORT_STARTUP_TIMEOUT_MS = 2 * 60 * 1000; // 2 minutes
    /**
     * 20 * 60 * 1000 = 1200000 ms, the time waitForReport waits for the report to finish.
     */
    static final long ASYNC_REPORT_COMPLETION_TIMEOUT_MS = 20 * 60 * 1000; // 20 minutes

    // Will run on a separate thread.
    public static void createLocalHalfWorker(Report report) {
        try {
            File location;
            // The worker blocks here until the starter in createLocalHalfAsync leaves its own
            // creationLock block, and also while any synchronous creation is running.
            synchronized (creationLock) {
                synchronized (flagLock) {
                    isGenerating = true;
                    // Publishing the report as in progress, with the previous result cleared, is
                    // what the starter's wait loop checks for.
                    asyncReportInProgress = report;
                    asyncReportError = null;
                    asyncReportCompleted = null;
                    // notifyAll wakes every thread waiting on flagLock, including the starter
                    // in createLocalHalfAsync, which waits for asyncReportInProgress to become
                    // this report.
                    flagLock.notifyAll();
                }
                // Generation runs outside flagLock so waiters and isGenerating() callers are not
                // blocked during it. The local half is not archived or uploaded here.
                location = report.createReport();
                synchronized (flagLock) {
                    isGenerating = false;
                    // Marking completion and notifying wakes waitForReport, which compares this
                    // field by identity.
                    asyncReportCompleted = report;
                    flagLock.notifyAll();
                }
            }
            Log.log(Message.TPS_REPORT_LOCAL_HALF_SUCCESSFUL, location.getAbsolutePath());
        } catch (ReportCreationException e) {
            Log.log(Message.TPS_REPORT_LOCAL_HALF_FAILED, e.getMessage());
            synchronized (flagLock) {
                isGenerating = false;
                // A failed report is also marked completed, so waitForReport stops waiting instead
                // of running into its timeout.
                asyncReportCompleted = report;
                asyncReportError = e;
                flagLock.notifyAll();
            }
        }
    }

    public static SecondaryReportParams createLocalHalfAsync(ReportType t)
            throws ReportCreationException {
        SecondaryReportParams secondaryReportParams = new SecondaryReportParams();
        Log.log(Message.TPS_REPORT_LOCAL_HALF, t);
        // Running on a non-secondary node is only logged; generation still proceeds.
        if (!HaManager.isSecondary()) {
            Log.log(Message.TPS_REPORT_LOCAL_HALF_NOT_SECONDARY);
        }
        Report report;
        synchronized (creationLock) {
            // Any type other than TPS_REPORT produces a support bundle local half.
            if (t == ReportType.TPS_REPORT) {
                report = new TpsReportLocalHalf();
            } else {
                report = new SupportBundleLocalHalf();
            }
            // The returned params carry the report's zip path and transaction key; the zip path is
            // the string waitForReport later expects.
            secondaryReportParams.setSecondaryReportZipPath(report.reportFilePath());
            secondaryReportParams.setRemoteTransactionKey(report.getTransactionKey());
            final Report myReport = report;
            Runnable r = new Runnable() {
                public void run() {
                    ReportCreator.createLocalHalfWorker(myReport);
                }
            };
            // The thread starts while creationLock is held, so its own acquire of creationLock
            // waits until this block exits.
            Thread worker = new Thread(r, "Async ReportCreator thread");
            worker.start();
        }

        long endTime = (new Date()).getTime() + ASYNC_REPORT_STARTUP_TIMEOUT_MS;
        synchronized (flagLock) {
            // The condition is rechecked after every wake, because notifyAll also fires when a
            // report completes, and the deadline bounds the loop.
            while ((new Date().getTime() < endTime) && (asyncReportInProgress != report)) {
                try {
                    flagLock.wait(ASYNC_REPORT_STARTUP_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // Unimportant. Either the other thread will notify us or
                    // we will encounter the timeout.
                }
            }
            // The check is by identity. On timeout the worker thread is not stopped and may still
            // start generation later.
            if (asyncReportInProgress != report) {
                throw new ReportCreationException(
                        "Timed out waiting for report generation thread to start.");
            }
        }
        // This returns once generation has started, not finished; waitForReport is the call that
        // waits for completion.
        return secondaryReportParams;
    }

    /**
     * Convenience entry points for the two local half types; both go through createLocalHalfAsync.
     */
    public static SecondaryReportParams createTpsLocalHalf() throws ReportCreationException {
        return createLocalHalfAsync(ReportType.TPS_REPORT);
    }

    public static SecondaryReportParams createSupportBundleLocalHalf()
            throws ReportCreationException {
        return createLocalHalfAsync(ReportType.SUPPORT_BUNDLE);
    }

    public static void waitForReport(String secondaryReport) throws ReportCreationException {
        long endTime = (new Date()).getTime() + ASYNC_REPORT_COMPLETION_TIMEOUT_MS;
        logger.debug("Starting wait for asynchronous report at " + secondaryReport);
        synchronized (flagLock) {
            // Null means no local half has been started since the class was loaded.
            if (asyncReportInProgress == null) {
                String message = "No asynchronous report generation in progress.";
                logger.debug(message);
                throw new ReportCreationException(message);
            }

            // Only the most recently started local half can be awaited. A path from an earlier
            // start is rejected once a newer one has begun.
            if (!asyncReportInProgress.reportFilePath().equals(secondaryReport)) {
                String message = "Asynchronous report " + asyncReportInProgress.reportFilePath()
                        + " doesn't match location " + secondaryReport;
                logger.debug(message);
                throw new ReportCreationException(message);
            }

            // Capturing the report means a later start does not change what this call waits for.
            Report myReport = asyncReportInProgress;
            // Completion is also recorded when the worker caught a ReportCreationException, so
            // this loop ends for failed reports as well.
            while ((new Date().getTime() < endTime) && (asyncReportCompleted != myReport)) {
                try {
                    flagLock.wait(ASYNC_REPORT_COMPLETION_TIMEOUT_MS);
                } catch (InterruptedException e) {
                }
            }

            // Another local half may have started during the wait and replaced
            // asyncReportInProgress, so the path is checked again.
            if (!asyncReportInProgress.reportFilePath().equals(secondaryReport)) {
                String message = "Asynchronous report " + asyncReportInProgress.reportFilePath()
                        + " doesn't match location " + secondaryReport + ", after timeout";
                logger.debug(message);
                throw new ReportCreationException(message);
            }

            // Reached when the deadline passed before this report was marked completed.
            if (asyncReportCompleted != myReport) {
                String message = "Timed out waiting for async report " + secondaryReport
                        + " to finish.";
                logger.debug(message);
                throw new ReportCreationException(message);
            }
        }
        logger.debug("Completed wait for asynchronous report at " + secondaryReport);
    }

    /**
     * Create a new support bundle Report. We don't generate TPS report in this
     * call.
     * 
     * @return the absolute path to the bundle
     * @throws ReportCreationException
     */
    public static String createSupportBundle(ReportReason reason)
            throws ReportCreationException {
        // As with TPS reports, the upload choice comes from the current phone home setting.
        return createSupportBundle(reason, isPhoneHomeEnabled());
    }

    /**
     * Create a new support bundle Report. We don't generate TPS report in this
     * call.
     * 
     * @return the absolute path to the bundle
     * @throws ReportCreationException
     */
    public static String createSupportBundle(ReportReason reason, boolean upload)
            throws ReportCreationException {

        try {
            File reportFile;
            synchronized (creationLock) {
                // Unlike createTPSReport, the flag is set before the try, but the finally still
                // clears it whenever createReport fails.
                synchronized (flagLock) {
                    isGenerating = true;
                }

                try {
                    SupportBundle report = new SupportBundle(reason, null);
                    reportFile = report.createReport();
                } finally {
                    synchronized (flagLock) {
                        isGenerating = false;
                    }
                }
                // Bundles are archived and optionally uploaded exactly like TPS reports, still
                // under creationLock.
                reportFile = ReportCreator.archiveAndUpload(reportFile, upload);
            }

            Log.log(Message.TPS_SUPPORT_BUNDLE_CREATED_SUCCESSFULLY, new Date(), reason,
                    upload);
            return reportFile.getAbsolutePath();
        } catch (ReportCreationException e) {
            Log.log(Message.TPS_SUPPORT_BUNDLE_CREATION_FAILED, new Date(), reason, upload);
            throw e;
        }
    }
}
