/*
 * Runs host-level operations such as reports, network and time settings, passwords, HA control,
 * database upkeep, disk encryption and certificate checks, mostly by building an argument list for
 * an external script or binary and running it through SystemExec. Each command comes from the
 * Command enum, which gives its directory and whether it needs root. makeCmd puts non-interactive
 * sudo in front of root commands, then exec, execWithResult or execMultiLinesResult runs the list,
 * and all three skip the run when FakeStub.SKIP_EXEC_PLATFORM_SCRIPTS is set. Many methods that
 * change the system call validateLock first, so the caller must hold the static fair lock from
 * acquireLock and release it on the same thread. Callers share one instance through get(), which
 * set() can replace. Script output is decoded as XML by a shared XStream limited to com.pelvemex
 * types, as JSON by Gson, or returned as text.
 */
package com.pelvemex.platform;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.cert.CertManagerImpl;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.FakeStub;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.platform.connectivity.model.PingTestRequest;
import com.pelvemex.platform.connectivity.model.PingTestResult;
import com.pelvemex.platform.dataTransfer.NetworkInterface;
import com.pelvemex.platform.dataTransfer.NetworkInterfaceList;
import com.pelvemex.platform.dataTransfer.TimeZone;
import com.pelvemex.platform.dataTransfer.TimeZoneCountry;
import com.pelvemex.platform.dataTransfer.TimeZoneCountryList;
import com.pelvemex.platform.dataTransfer.TimeZoneList;
import com.pelvemex.securevm.model.EncryptionResult;
import com.pelvemex.securevm.model.EncryptionStatus;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexStringUtils;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Singleton class for platform-dependent operations.
 */
public class Platform {

    /**
     * Uses the named category "management" rather than a class-based one, so the log settings for
     * that name control all output here, including the command lines logged before each exec.
     */
    private static final Logger logger = Logger.getLogger("management");

    /**
     * Static cache of the platform service reply. isAllFlash fills it on first use and
     * resetPlatform clears it. Because it is static, it outlives any instance swapped in through
     * set().
     */
    private static PlatformInfo platform = null;

    /**
     * Filled by getHardwareModel on the first call whose exec does not throw, then reused. Under
     * the skip flag the empty string is cached, because it is not null.
     */
    String hardwareModel = null;
    /**
     * Filled once by getTimeZoneCountries and never reset by this class, so a change in the host's
     * country list is not seen until a new instance is created.
     */
    private TimeZoneCountryList timezoneCountryList = null;

    /* Platform lock specific items start */

    /**
     * Concrete typed lock instance used for exclusive locking of platform using other platform methods.
     */
    private static ReentrantLock platformLock = new ReentrantLock(true);

    /**
     * Acquire the Platform's lock for exclusive access.
     * Typical Usage. [
     *  try {
     *    Platform.acquireLock();
     *    <locked region code here>
     *  }
     *  catch {
     *    <catch exceptions>
     *  }
     *  finally {
     *    Platform.releaseLock();
     *  }
     * ]
     *
     * Note: This method can block indefinitely without time out.
     *
     */
    public static void acquireLock() {
        // The lock was built with fairness on, so waiting threads get it roughly in arrival order.
        // Because it is reentrant, a thread that already holds it gets it again at once and must
        // call releaseLock once for each acquire.
        platformLock.lock();
        logger.debug("Platform lock acquired by thread: id - " + Thread.currentThread().getId() + " name - " + Thread.currentThread().getName());
    }

    /**
     * Releases the Platform's lock from exclusive access.
     *
     * Each call to this method to release lock must be preceded by an acquire
     * from the same Thread. Do not share lock objects across threads.
     *
     */
    public static void releaseLock() {
        // The assert runs only when assertions are enabled. Without them, unlock from a thread
        // that does not hold the lock throws IllegalMonitorStateException from ReentrantLock
        // before anything is logged.
        assert  platformLock.isHeldByCurrentThread() : "Error: Unlock the platform lock held by another thread.";
        // Lowers the hold count by one. Other threads can take the lock only once the count
        // reaches zero.
        platformLock.unlock();
        logger.debug("Platform lock released by thread: id - " + Thread.currentThread().getId() + " name - " + Thread.currentThread().getName());
    }

    /**
     * Guard called at the start of state-changing methods. It only checks ownership and never
     * takes the lock, so a method that calls another guarded method passes both checks under one
     * acquire.
     */
    public void validateLock() throws ExecFailedException {
        if (!platformLock.isHeldByCurrentThread()) {
            // With assertions enabled this throws AssertionError right away, so the log entry and
            // the ExecFailedException below are reached only when assertions are off. Either way
            // the command is never run.
            assert false : Log.Message.PLATFORM_SCRIPT_INVOCATION_WITHOUT_PLATFORM_LOCK.getMessage();
            Log.log(Log.Message.PLATFORM_SCRIPT_INVOCATION_WITHOUT_PLATFORM_LOCK);
            throw new ExecFailedException(Log.Message.PLATFORM_SCRIPT_INVOCATION_WITHOUT_PLATFORM_LOCK.getMessage());
        }
    }

    /* Platform lock specific items end */

    @VisibleForTesting
    protected Platform() {
    }

    /**
     * Lazy holder: the JVM creates ourInstance only when get() first touches this class, and class
     * initialisation makes that creation thread-safe. The field is not final so that set() can
     * replace it.
     */
    private static class SingletonHolder {
        private static Platform ourInstance = new Platform();
    }

    public static Platform get() {
        return SingletonHolder.ourInstance;
    }

    /**
     * Replaces the instance every later get() returns, including the call inside passwordMatches.
     * The protected test-visible constructor lets a subclass be installed here.
     */
    public static void set(Platform plat) {
        SingletonHolder.ourInstance = plat;
    }

    /**
     * Runs the root script with the directory as its only argument and discards its output. An
     * ExecFailedException from the run passes straight to the caller.
     */
    public void createPhoneHomeFiles(String directory) throws ExecFailedException {
        exec(makeCmd(Command.CREATE_PHONE_HOME, directory));
    }

    public void createSupportBundleFiles(String directory) throws ExecFailedException {
        exec(makeCmd(Command.CREATE_SUPPORT_BUNDLE, directory));
    }

    public void compressTpsReport(String directoryToCompress, String outputFile) throws ExecFailedException {
        List<String> cmdAndArgs = null;
        cmdAndArgs = makeCmd(Command.COMPRESS_REPORT, directoryToCompress, outputFile);

        // The logged text goes through createLoggableCommandList, so it is lowercased and any
        // flagged token is dropped together with the value after it. exec still receives the
        // original list.
        String loggableCmds = StringUtils.join(createLoggableCommandList(cmdAndArgs), " ");
        logger.debug("compressTpsReport-->" + loggableCmds);
        exec(cmdAndArgs);
    }

    public void scrubAndCompressTpsReport(String directoryToCompress, String outputFile) throws ExecFailedException {
        List<String> cmdAndArgs = null;

        // This script takes named --source and --dest flags, while compressTpsReport passes its
        // two paths by position.
        cmdAndArgs = makeCmd(Command.SCRUB_AND_COMPRESS_REPORT, "--source", directoryToCompress, "--dest", outputFile);

        String loggableCmds = StringUtils.join(createLoggableCommandList(cmdAndArgs), " ");
        logger.debug("scrubAndCompressReport-->" + loggableCmds);
        exec(cmdAndArgs);
    }

    public void combineReports(String primaryReport, String secondaryReport) throws ExecFailedException {
        exec(makeCmd(Command.COMBINE_REPORTS, primaryReport, secondaryReport));
    }

    public void copySecondaryPhoneHomeReport(String remoteLocation, String stagingDir) throws ExecFailedException {
        exec(makeCmd(Command.COPY_SECONDARY_REPORT, remoteLocation, stagingDir));
    }

    public void reportPostcommit(String key) throws ExecFailedException {
        exec(makeCmd(Command.REPORT_POSTCOMMIT, key));
    }

    public void reportCommitFailed(String key) throws ExecFailedException {
        // The four report methods share one script. Flags go before the key, and in the
        // remote-failed case the order is --remote, then --failed, then the key.
        exec(makeCmd(Command.REPORT_POSTCOMMIT, "--failed", key));
    }

    public void reportPostcommitRemote(String key) throws ExecFailedException {
        exec(makeCmd(Command.REPORT_POSTCOMMIT, "--remote", key));
    }

    public void reportCommitFailedRemote(String key) throws ExecFailedException {
        exec(makeCmd(Command.REPORT_POSTCOMMIT, "--remote", "--failed", key));
    }

    public void secureCopy(String hostname, String remotePath, String localPath) throws ExecFailedException {
        // In fake mode the remote file is read from a local directory with a plain file copy, so
        // no host or ssh is involved. An IOException from the copy is wrapped as
        // ExecFailedException.
        if (FakeStub.FAKE_ALL || FakeStub.FAKE_REMOTE_COPY) {
            // Drops one leading slash so the path is taken as relative to
            // FakeStub.FAKE_REMOTE_COPY_SRC. For example, "/var/x" becomes "var/x" under that
            // directory.
            if (remotePath.startsWith("/")) {
                remotePath = remotePath.substring(1);
            }
            File source = new File(FakeStub.FAKE_REMOTE_COPY_SRC, remotePath);
            File destination = new File(localPath);
            try {
                FileUtils.copyFile(source, destination);
            } catch (IOException e) {
                throw new ExecFailedException("Copy failed", e);
            }
        } else {
            // scp -p keeps the source's modification times, access times and modes. The remote
            // part has the form root@host:path, so hostname "peer" and path "/a/b" give
            // "root@peer:/a/b".
            exec(makeCmd(Command.SECURE_COPY, "-p", "root@" + hostname + ":" +remotePath, localPath));
        }
    }

    /**
     * isSource true pushes localDirectory to the peer, and false pulls the peer directory into it.
     * -a is archive mode and -z compresses, while --delete removes destination files missing from
     * the source, so a wrong path here can wipe data on the receiving side. A trailing slash on
     * the source path makes rsync copy the directory's contents rather than the directory itself.
     */
    public void rsync(boolean isSource, String peerHostName, String peerDirectory, String localDirectory, boolean checksum) throws ExecFailedException {
        if (isSource) {
            if (checksum) {
                // Using checksum, slower, but more strict directory match
                exec(makeCmd(Command.RSYNC, "-acrz", "--delete", localDirectory, "-e", "ssh -q -o ConnectTimeout=10 -o ServerAliveCountMax=3 -o ServerAliveInterval=5", "root@" + peerHostName + ":" + peerDirectory));
            } else {
                // Only the push passes ssh options: a 10-second connect timeout and a keepalive
                // every 5 seconds that gives up after 3 missed replies, about 15 seconds. The
                // whole -e value is one argument, which rsync splits into the ssh command line.
                exec(makeCmd(Command.RSYNC, "-arz", "--delete", localDirectory, "-e", "ssh -q -o ConnectTimeout=10 -o ServerAliveCountMax=3 -o ServerAliveInterval=5", "root@" + peerHostName + ":" + peerDirectory));
            }
        } else {
            if (checksum) {
                // Using checksum, slower, but more strict directory match
                exec(makeCmd(Command.RSYNC, "-acrz", "--delete", "-e", "ssh -q", "root@" + peerHostName + ":" + peerDirectory, localDirectory));
            } else {
                // The pull uses a bare "ssh -q" with no timeout options. Here the peer path comes
                // before localDirectory, because rsync takes the source first.
                exec(makeCmd(Command.RSYNC, "-arz", "--delete", "-e", "ssh -q", "root@" + peerHostName + ":" + peerDirectory, localDirectory));
            }
        }
    }

    public void copyFile(String source, String destination) throws ExecFailedException {
        exec(makeCmd(Command.COPY_FILE, source, destination));
    }

    public void moveFile(String source, String destination) throws ExecFailedException {
        exec(makeCmd(Command.MOVE_FILE, source, destination));
    }

    public void moveFile(File source, File destination) throws ExecFailedException {
        // Passes absolute paths, so the moveFile.tcl script does not depend on its working
        // directory.
        exec(makeCmd(Command.MOVE_FILE, source.getAbsolutePath(), destination.getAbsolutePath()));
    }

    public String getHostname() throws ExecFailedException {
        // Returns the script's output as given, with no trimming; any trailing newline the script
        // prints stays in the value.
        return exec(makeCmd(Command.GET_HOSTNAME));
    }

    public String updateCoreFileDirectoryPermissions() throws ExecFailedException {
        return exec(makeCmd(Command.UPDATE_COREILE_PERMISSIONS));
    }

    /**
     * Returns the serial number of this product.
     */
    public String getSystemSerialNumber() throws ExecFailedException {
        return exec(makeCmd(Command.GET_SYSTEM_SERIAL));
    }

    public String getControllerId() throws ExecFailedException {
        // In fake HA mode the configured controller name is returned and get_ctrlid is not run.
        if (FakeStub.FAKE_HA_IS_ENABLED) {
            return FakeStub.FAKE_HA_CONTROLLER;
        }
        return exec(makeCmd(Command.GET_CONTROLLER_ID, "--name"));
    }

    public String getChassisSerialNumber() throws ExecFailedException {
        return exec(makeCmd(Command.GET_CHASSIS_SERIAL));
    }

    public String getPlatformSoftwareVersion() throws ExecFailedException {
        return exec(makeCmd(Command.GET_PLATFORM_SOFTWARE_VERSION));
    }

    public String getSystemUptime() throws ExecFailedException {
        // Read uptime file directly in Java
        String delim = "[ ]+";
        try {
            // /proc/uptime holds two space-separated numbers, seconds since boot and idle seconds.
            // For "12345.67 54321.00", the split gives "12345.67", which is parsed and handed to
            // Util.convertSecondsToDays.
            File uptimeFile = new File("/proc/uptime");
            String uptimeContents = FileUtils.readFileToString(uptimeFile);
            String[] uptimeContentsArray = uptimeContents.split(delim);
            Double uptimeSeconds = Double.parseDouble(uptimeContentsArray[0]);
            return Util.convertSecondsToDays(uptimeSeconds);
        } catch (IOException e) {
            // Only IOException is wrapped. A first field that will not parse as a double raises
            // NumberFormatException as it is.
            throw new ExecFailedException("Couldn't read /proc/uptime: " + e.getMessage(), e);
        }
    }

    /**
     * Returns last N number of bytes from given file
     * @param file
     * @param numBytes - number of bytes from last
     * @throws IOException if file cannot be read completely
     */
    public static String tailFile(File file, int numBytes) throws IOException {
        InputStream is = new FileInputStream(file);
        long fileLength = file.length();
        long offset = 0;
        int limit = 0;
        // Picks the start offset and byte count. A 1000-byte file with numBytes 200 skips 800 and
        // reads 200, while a 150-byte file is read whole from offset 0. numBytes must not be
        // negative, or the array size below is negative.
        if (fileLength > numBytes) {
            offset = fileLength - numBytes;
            limit = numBytes;
        } else {
            offset = 0;
            limit = (int) fileLength;
        }
        byte []bytes = new byte[limit];
        is.skip(offset);

        int numRead = 0;
        int numReadSoFar = 0;
        // read may return fewer bytes than asked for, so the loop continues until limit bytes are
        // in or read returns -1 at end of stream.
        while ((numReadSoFar < limit) && ((numRead = is.read(bytes, numReadSoFar, limit - numReadSoFar)) >= 0)) {
            numReadSoFar += numRead;
        }

        is.close();

        // Fewer bytes than expected, for example because the file shrank after its length was
        // taken, is reported as an IOException rather than a short string.
        if (numReadSoFar < limit) {
            throw new IOException("Could not completely read " + file.getName());
        }

        // Decodes with the platform default charset. A cut that falls inside a multi-byte
        // character produces a replacement character at the start.
        return new String(bytes);
    }

    /**
     * Cache with three states for isDualDb: null means not yet computed. It is public and static,
     * so anything can preset or reset it for all instances.
     */
    public static Boolean supportDualDb = null;

    public static final String PRODUCT_ID_KEY = "com.pelvemex.platform.productid";

    public String getProductId() {
        String productId = System.getProperty(PRODUCT_ID_KEY);
        // A missing or blank property throws. isDualDb catches this and treats it as no
        // dual-database support.
        if (!StringUtils.isBlank(productId)) {
            return productId;
        }

        throw new RuntimeException(PRODUCT_ID_KEY + " is missing");
    }

    public String getHardwareModel() throws ExecFailedException {
        if (hardwareModel == null) {
            hardwareModel =  exec(makeCmd(Command.GET_HARDWARE_MODEL));
            logger.debug(String.format("The hardware model is %s.", hardwareModel));
        }
        return hardwareModel;
    }

    public static final String MODEL_DUAL_DB_KEY = "pelvemex.model.dualdb";

    /**
     * Checks whether the product id appears in the comma-separated list held in the
     * pelvemex.model.dualdb property. For example, with the list "A,B" and product id "B" the
     * result is true.
     */
    public boolean isDualDb() {
        if (supportDualDb != null) {
            return supportDualDb;
        }

        // Set to false before the lookup so that a failure, such as getProductId throwing, is also
        // cached and later calls do not retry.
        supportDualDb = false;
        try {
            String productId = getProductId();
            if (StringUtils.isNotBlank(productId)) {
                if (modelSupportDualDb().contains(productId)) {
                    supportDualDb = true;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return supportDualDb;
    }

    /**
     * Protected so a subclass can supply the model list. A blank or missing property gives an
     * empty set, so no product counts as dual-database.
     */
    protected Collection<String> modelSupportDualDb() {
        Collection<String> result = new HashSet<>();
        String input = System.getProperty(MODEL_DUAL_DB_KEY);
        if (StringUtils.isNotBlank(input)) {
            return PelvemexStringUtils.createTrimmedSet(input, ",");
        }
        return result;
    }

    public boolean isHaEnabled() throws ExecFailedException {
        if (FakeStub.FAKE_HA_IS_ENABLED) {
            return FakeStub.FAKE_HA_IS_ENABLED_RESULT;
        }
        // Trims the output, then parses it. Only "true" in any letter case gives true, so empty
        // output under the skip flag means HA is off.
        return Boolean.parseBoolean(exec(makeCmd(Command.IS_HA_ENABLED)).trim());
    }

    public boolean isReplicationInterfaceInstalled() throws ExecFailedException {
        return Boolean.parseBoolean(exec(makeCmd(Command.IS_REPLICATION_INTERFACE_INSTALLED)).trim());
    }

    public void clearConfigSyncError() throws ExecFailedException {
        validateLock();
        // Sends "-c ConfigSync" to HAMonCmd and discards the returned lines.
        hamonCmd("-c", "ConfigSync");
    }

    public void startSnmp() throws ExecFailedException {
        validateLock();
        // Makes up to three attempts with no pause between them. The first success returns, and
        // only the third failure's exception is rethrown; earlier failures are dropped without
        // logging.
        for (int i = 0; i < 3; i++) {
            try {
                exec(makeCmd(Command.START_SNMP));
                return;
            } catch (ExecFailedException ex) {
                if (i == 2) {
                    throw ex;
                }
            }
        }
    }

    public void stopSnmp() throws ExecFailedException {
        validateLock();
        for (int i = 0; i < 3; i++) {
            try {
                exec(makeCmd(Command.STOP_SNMP));
                return;
            } catch (ExecFailedException ex) {
                if (i == 2) {
                    throw ex;
                }
            }
        }
    }

    public void restartSnmp() throws ExecFailedException {
        validateLock();
        for (int i = 0; i < 3; i++) {
            try {
                exec(makeCmd(Command.RESTART_SNMP));
                return;
            } catch (ExecFailedException ex) {
                if (i == 2) {
                    throw ex;
                }
            }
        }
	}

    /**
     * Ends the SNMP agent's JVM with status 0, as restartTomcat does for Tomcat's.
     */
    public void stopSnmpAgent() {
        // Unlike restartTomcat, this skips validateLock, so it ends the process whether or not the
        // platform lock is held.
        System.exit(0);
    }

    public void reloadRsyslog() throws ExecFailedException {
        exec(makeCmd(Command.RELOAD_RSYSLOG));
    }

    public void restartAuthService() throws ExecFailedException {
        validateLock();
        logger.info("Restarting Authentication service");
        exec(makeCmd(Command.RESTART_AUTHD));
    }

    public void restartWinbindService() throws ExecFailedException {
        validateLock();
        logger.info("Restarting Winbind service");
        exec(makeCmd(Command.RESTART_WINBIND));
    }

    public void restartCimserverService() throws ExecFailedException {
        validateLock();
        logger.info("Restarting Cimserver service");
        exec(makeCmd(Command.RESTART_CIMSERVER));
        // wait for service to start
        try {
            Thread.sleep(3000);
        }
        catch(Throwable ex)   {
            throw new ExecFailedException("Failed to sleep", ex);
        }
        // sets the subscriptions
        logger.info("Setting subscriptions for Cimserver service");
        logger.debug(exec(makeCmd(Command.SET_SUBSCRIPTIONS)));
    }

    /**
     * Forwards args unchanged after the root cimcli.py path. Under the skip flag execWithResult
     * returns null and this returns null. A non-zero exit throws with stderr, the exit code and
     * stdout.
     */
    public String cimcli(String...args) throws ExecFailedException {
        // Just blindly passing in whatever args to cimcli
        List<String> command = Platform.makeCmd(Command.CIMCLI,  args);
        logger.info("Invoking cimcli command: " + command);
        SystemExecResult processResult = Platform.execWithResult(command);

        if (processResult != null) {
            if (processResult.exitValue != 0) {
                throw new ExecFailedException(processResult.stderrMsg,
                        processResult.exitValue, processResult.output);
            }
        } else {
            logger.error(Command.CIMCLI + " result is null.");
            return null;
        }
        return processResult.output;
    }

    public void restartPostgresPerfDb() throws ExecFailedException {
        validateLock();
        logger.info("Restarting postgres performance database");
        exec(makeCmd(Command.RESTART_POSTGRES_PERF_DB));
    }

    public void restartPostgresConfDb() throws ExecFailedException {
        validateLock();
        logger.info("Restarting postgres configuration database");
        exec(makeCmd(Command.RESTART_POSTGRES_CONF_DB));
    }

    public void cleanUpStagingDirectory() throws ExecFailedException {
        logger.info("Cleaning up the staging directory");
        exec(makeCmd(Command.CLEAN_STAGING_DIRECTORY));
    }

    /**
     * Restarts the configuration database first and the performance database only when isDualDb is
     * true. Each failure is logged with the controller id and rethrown, so a
     * configuration-database failure means the performance database is never restarted.
     */
    public void restartPostgresDB() throws ExecFailedException {
        validateLock();
        try {
            restartPostgresConfDb();
        } catch (ExecFailedException e) {
            Log.log(Log.Message.RESTART_CONFIGURATION_DATABASE_FAILED, HaManager.getControllerId(), Log.backtrace(e));
            throw e;
        }

        if (isDualDb()) {
            try {
                restartPostgresPerfDb();
            } catch (ExecFailedException e) {
                Log.log(Log.Message.RESTART_PERFORMANCE_DATABASE_FAILED, HaManager.getControllerId(), Log.backtrace(e));
                throw e;
            }
        }

        try {
            int delay = 10;
            logger.info(String.format("Waiting for %d seconds for database to complete restart...", delay));
            // Fixed 10-second wait for the databases to come up. An interrupt is only logged and
            // the method returns normally without finishing the wait.
            Thread.sleep(delay * 1000);
        } catch (InterruptedException e) {
            logger.warn("Thread interrupted while waiting for database to complete restart");
        }
    }

    public void restartTomcat() throws ExecFailedException {
        validateLock();
        // Exits the JVM with status 0. No finally blocks run after System.exit, so the caller's
        // releaseLock is never reached and the process ends holding the lock.
        System.exit(0);
    }

    public void failover() throws ExecFailedException {
        validateLock();
        // Sends "-O" to HAMonCmd. The returned lines are discarded.
        hamonCmd("-O");
    }

    public ArrayList<String> getHaStatus() throws ExecFailedException {
        return hamonCmd();
    }

    public ArrayList<String> hamonCmd(String...args) throws ExecFailedException {
        // HAMON_CMD is not marked as needing root, so no sudo is added. Each output line becomes
        // one list element, and getHaStatus calls this with no arguments.
        return Platform.execMultiLinesResult(makeCmd(Command.HAMON_CMD, args));
    }

    public void rebootAppliance() throws ExecFailedException {
        validateLock();
        exec(makeCmd(Command.REBOOT_APPLIANCE));
    }

    public void shutdownAppliance() throws ExecFailedException {
        validateLock();
        exec(makeCmd(Command.SHUTDOWN_APPLIANCE));
    }

    public NetworkInterfaceList getNetworkInterfaceStatus() throws ExecFailedException {
        // The XML is mapped by the shared XStream, using the aliases registered in the static
        // block. XStream errors become ExecFailedException, but an XML root of another type fails
        // the cast with ClassCastException.
        String xml = exec(makeCmd(Command.GET_NETWORK_STATUS));

        NetworkInterfaceList list = null;
        try {
            list = (NetworkInterfaceList)deserialize(xml);
        } catch (XStreamException e) {
            throw new ExecFailedException(e.getMessage(), e);
        }

        return list;
    }

    public TimeZoneCountryList getTimeZoneCountries() throws ExecFailedException {
        // The first call that parses without error fills the cache. On failure the field stays
        // null, so the next call runs the script again.
        if (timezoneCountryList == null) {
           String xml = exec(makeCmd(Command.GET_TIMEZONE_COUNTRIES));
           try {
               timezoneCountryList = (TimeZoneCountryList)deserialize(xml);
           } catch (XStreamException e) {
               throw new ExecFailedException(e.getMessage(), e);
           }
        }
        return timezoneCountryList;
    }

    public TimeZoneList getTimeZonesForCountry(String countryCode) throws ExecFailedException {
        // Not cached: each country code runs the script again.
        String xml = exec(makeCmd(Command.GET_TIMEZONES_FOR_COUNTRY, countryCode));

        TimeZoneList list = null;
        try {
            list = (TimeZoneList)deserialize(xml);
        } catch (XStreamException e) {
            throw new ExecFailedException(e.getMessage(), e);
        }

        return list;
    }

    public void setTimeZone(String timeZoneFile) throws ExecFailedException {
        validateLock();
        exec(makeCmd(Command.SET_TIMEZONE, timeZoneFile));
    }

    /**
     * Set the admin password.
     * This version (without plain text password) will create admin configuration file that contains
     * only hashed entries.
     *
     * @param cryptedPassword
     * @throws ExecFailedException
     */
    public void setAdminPassword(String cryptedPassword ) throws ExecFailedException {
        // Passing a null plain-text password makes the two-argument version add "--nopasswd".
        setAdminPassword(cryptedPassword, null);
    }

    /**
     * Set the admin password.
     * This version (with plain text password) will create admin configuration file that contains
     * both plain text and hashed entries.
     *
     * @param cryptedPassword
     * @param plainTextPassword
     * @throws ExecFailedException
     */
    public void setAdminPassword(String cryptedPassword, String plainTextPassword) throws ExecFailedException {
        // Writes the credentials to a file in /dev/shm, passes its name to the root script and
        // deletes the file in the finally block, whether the script succeeded or not.
        validateLock();
        String fileName = StringUtils.EMPTY;
        try {
            try {
                fileName = storePasswordToFile(cryptedPassword, plainTextPassword);

                if (cryptedPassword == null) {
                    logger.debug("Null Crypted admin credential. Config file would have only plaintext. ");
                }

                if (plainTextPassword == null) {
                    logger.debug("Admin configuration file would have only hashed value.");
                    // The "--nopasswd" flag goes after the file name, and only when no plain-text
                    // password was given.
                    exec(makeCmd(Command.SET_ADMIN_PASSWD, fileName, "--nopasswd"));
                } else {

                    if (StringUtils.equals(cryptedPassword, plainTextPassword)) {
                        logger.debug("Crypted admin credentials are same as plaintext. Admin config file contains same entries.");
                    }
                    exec(makeCmd(Command.SET_ADMIN_PASSWD, fileName));
                }
            } catch (IOException e) {
                throw new ExecFailedException("Unable to store password to file", e);
            }
        } finally {
            //
            // Delete this file. We don't want to leave it around.
            //
            try {
                logger.debug("Deleting admin config file");
                // forceDelete throws if the file cannot be removed. The ExecFailedException thrown
                // from this finally block then replaces any exception already leaving the try
                // block.
                FileUtils.forceDelete(new File(fileName));
            } catch (IOException e1) {
                logger.warn("Failed to delete admin configuration file. ");
                throw new ExecFailedException(Log.Message.UI_DELETE_ADMIN_CONFIG_FILE_FAILED.getMessage() , e1);
            }
        }
    }

    public String getAdminPassword( ) throws ExecFailedException {
        return exec(makeCmd(Command.GET_ADMIN_PASSWD));
    }

    public void setPhoneHomeProxy(String host, int port) throws ExecFailedException {
        validateLock();
        // The port is passed in decimal, so 8080 becomes the argument "8080".
        exec(makeCmd(Command.SET_PHONEHOME_PROXY, host, Integer.toString(port)));
    }

    public String getPhoneHomeProxy( ) throws ExecFailedException {
        return exec(makeCmd(Command.GET_PHONEHOME_PROXY));
    }

    public void setPhoneHomeEnabled(boolean enabled) throws ExecFailedException {
        validateLock();
        exec(makeCmd(Command.SET_PHONEHOME_ENABLED, Boolean.toString(enabled)));
    }

    public boolean getPhoneHomeEnabled() throws ExecFailedException {
        // Parsed with Boolean.parseBoolean and no trimming, so only output equal to "true",
        // ignoring case, gives true.
        return Boolean.parseBoolean(exec(makeCmd(Command.GET_PHONEHOME_ENABLED)));
    }

    public void setReplicationNetworkAddress(String ip, String netmask, String gateway, String vlanId, boolean useLACP) throws ExecFailedException {
        validateLock();
        List<String> cmdAndArgs = null;
        // Uses the same script as the data and admin interfaces, chosen here by "--interface
        // repl". Optional flags are appended to the mutable list makeCmd returns, in this order:
        // gateway, LACP, primary.
        cmdAndArgs = makeCmd(Command.SET_DATASTORE_NETWORK_ADDR, "--interface", "repl", "--ipaddr", ip, "--netmask", netmask, "--vlanid", vlanId);

        //null argument will throw exceptions
        if (!gateway.equals("") && !gateway.equals("0.0.0.0")) {
            cmdAndArgs.add("--gateway");
            cmdAndArgs.add(gateway);
        }
        if (useLACP) {
            cmdAndArgs.add("--lacp");
        }
        // --isprimary is added only on the controller HaManager reports as primary, so the same
        // call builds different arguments on each controller.
        if (HaManager.isPrimary()) {
            cmdAndArgs.add("--isprimary");
        }
        String commandLine = "";
        // Joins the arguments with single spaces for the debug log. Unlike compressTpsReport,
        // nothing is filtered out here.
        for (String arg : cmdAndArgs) {
            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("setReplicationNetworkAddress-->" + commandLine);
        exec(cmdAndArgs);
    }

    public void setLocalReplicationPort(int port) throws ExecFailedException {
        validateLock();
        // Same script as setLocalSyncReplPort; only the flag differs, --port here and
        // --syncreplport there.
        List<String> cmdAndArgs = makeCmd(Command.SET_LOCAL_REPLICATION_PORT, "--port", String.valueOf(port));
        logger.debug("setReplicationPort-->" + port);
        exec(cmdAndArgs);
    }

    public void setLocalSyncReplPort(int port) throws ExecFailedException {
        validateLock();

        List<String> cmdAndArgs = makeCmd(Command.SET_LOCAL_REPLICATION_PORT, "--syncreplport", String.valueOf(port));
        logger.debug("setSyncReplPort-->" + port);
        exec(cmdAndArgs);
    }

    public void initKerberosTicket(String realm, String shortName) throws ExecFailedException {
        validateLock();
        // This entry runs useKeyTabTool.py without sudo, unlike SET_SERVICE_PRINCIPAL_NAME_ROOT,
        // which points at the same script through sudo. The arguments are checked after the list
        // is built, and a blank one throws IllegalArgumentException before anything runs.
        List<String> cmdAndArgs = makeCmd(Command.SET_SERVICE_PRINCIPAL_NAME_TOMCAT);

        // Realm is mandatory
        if(StringUtils.isNotBlank(realm)) {
            cmdAndArgs.add("-r");
            cmdAndArgs.add(realm);
        } else {
            throw new IllegalArgumentException("Realm name for initializing Kerberos ticket is blank.");
        }

        // Short name is mandatory
        if(StringUtils.isNotBlank(shortName)) {
            cmdAndArgs.add("-s");
            cmdAndArgs.add(shortName);
        } else {
            throw new IllegalArgumentException("Short name for initializing Kerberos ticket is blank.");
        }

        // The keytab lives under the persist.syncdir property. With the property unset, the path
        // is /var/pgsql/sync-dir/samba/tomcat-user.keytab.
        final String SYNC_DIR = System.getProperty("persist.syncdir", "/var/pgsql/sync-dir");
        cmdAndArgs.add("-i");
        cmdAndArgs.add(SYNC_DIR + "/samba/tomcat-user.keytab");
        logger.debug("initKerberosTicket-->" + cmdAndArgs);
        SystemExecResult processResult = Platform.execWithResult(cmdAndArgs);

        // A non-zero exit is logged at most once a day through LogThrottler, then thrown. A null
        // result under the skip flag returns silently.
        if(processResult != null) {
            if(processResult.exitValue != 0) {
                LogThrottler.logDaily(Log.Message.HYPERV_ACTIVE_DIRECTORY_FAIL_INIT_KERBEROS_TICKET, processResult.stderrMsg);
                throw new ExecFailedException(processResult.stderrMsg,
                        processResult.exitValue, processResult.output);
            }
        }
    }

    /**
     * Runs the keytab tool as root without calling validateLock. The two principal names are
     * optional, while realm and short name are required and checked in that order. -t points at
     * secrets.tdb under the persist.syncdir directory.
     */
    public void updateKeytabTool(String currentPrincipalName, String previousPrincipalName, String realm, String shortName, String newPassword) throws ExecFailedException {
        List<String> cmdAndArgs = makeCmd(Command.SET_SERVICE_PRINCIPAL_NAME_ROOT);  // /opt/pelvemex/platform/useKeyTabTool.py

        // Current principal name is optional
        if(StringUtils.isNotBlank(currentPrincipalName)) {
            cmdAndArgs.add("-p");
            cmdAndArgs.add(currentPrincipalName);
        }

        // Previous principal name is optional
        if(StringUtils.isNotBlank(previousPrincipalName)) {
            cmdAndArgs.add("-l");
            cmdAndArgs.add(previousPrincipalName);
        }

        // New password is optional
        if(newPassword != null) {
            // When newPassword is not null, -f gets a fixed file path under /var/pgsql/sync-dir,
            // whatever persist.syncdir is set to.
            cmdAndArgs.add("-f");
            cmdAndArgs.add("/var/pgsql/sync-dir/samba/password-update.tmp");
        }

        // Realm is mandatory
        if(StringUtils.isNotBlank(realm)) {
            cmdAndArgs.add("-r");
            cmdAndArgs.add(realm);
        } else {
            throw new IllegalArgumentException("Realm name for setting Service Principal Name is blank, please check SMB hostname field");
        }

        // Short name is mandatory
        if(StringUtils.isNotBlank(shortName)) {
            cmdAndArgs.add("-s");
            cmdAndArgs.add(shortName);
        } else {
            throw new IllegalArgumentException("Short name for setting Service Principal Name is blank, please check SMB hostname field");
        }

        final String SYNC_DIR = System.getProperty("persist.syncdir", "/var/pgsql/sync-dir");
        cmdAndArgs.add("-t");
        cmdAndArgs.add(SYNC_DIR + "/samba/private/secrets.tdb");
        logger.debug("updateKeyTabTool-->" + cmdAndArgs);
        SystemExecResult processResult = Platform.execWithResult(cmdAndArgs);

        if(processResult != null) {
            if(processResult.exitValue != 0) {
                throw new ExecFailedException(processResult.stderrMsg,
                        processResult.exitValue, processResult.output);
            }
        }
    }

    public PingTestResult testPing(PingTestRequest pingTestRequest)
            throws ExecFailedException {
        PingTestResult pingTestResult = new PingTestResult();

        // Directly construct the ping command, sending 3 packets (-c 3)
        List<String> cmdAndArgs = new ArrayList<String>();
        cmdAndArgs.add("ping");
        cmdAndArgs.add("-c");
        cmdAndArgs.add("3");
        // Check for the size of the ping packets
        if (pingTestRequest.getPacketSize() != -1) {
            // Set the DF bit of the IP header. -M do means “do not fragment” and
            // -s denotes the size
            cmdAndArgs.add("-M");
            cmdAndArgs.add("do");
            cmdAndArgs.add("-s");
            cmdAndArgs.add(String.valueOf(pingTestRequest.getPacketSize()));
        }

        // Check for source IP address
        if (StringUtils.isNotBlank(pingTestRequest.getSourceIP())) {
            cmdAndArgs.add("-I");
            cmdAndArgs.add(pingTestRequest.getSourceIP());
        }
        // Add the hostname/IP address
        if (StringUtils.isNotBlank(pingTestRequest.getHostName())) {
            // A blank host adds no target, so ping is run with no destination and the result
            // reports the failure.
            cmdAndArgs.add(pingTestRequest.getHostName());
        }
        SystemExecResult processResult = Platform.execWithResult(cmdAndArgs);

        if (processResult != null) {
            if (processResult.exitValue == 0) {
                // Ping requests were successful
                pingTestResult.setSuccessful(true);
                pingTestResult.setDetail(processResult.output);
            } else {
                // Some ping requests were unsuccessful or invalid arguments
                pingTestResult.setSuccessful(false);
                // On failure the detail is stdout followed directly by stderr, with no separator
                // between them.
                pingTestResult.setDetail(processResult.output + processResult.stderrMsg);
            }
        } else {
            // The result object shouldn't be null.
            pingTestResult.setSuccessful(false);
            pingTestResult.setDetail("Please check your network connectivity.");
        }
        return pingTestResult;
    }

    public void setDatastoreNetworkAddress(String ip, String netmask, String gateway, String vlanId, String ipType, boolean jumboFrame, boolean useLACP) throws ExecFailedException {
        validateLock();
        List<String> cmdAndArgs = null;
        //null argument will throw exceptions
        if( ipType != null && !ipType.isEmpty() ) {
            cmdAndArgs = makeCmd(Command.SET_DATASTORE_NETWORK_ADDR, "--interface", "data", "--ipaddr", ip, "--netmask", netmask, "--vlanid", vlanId,
                    "--iptype", ipType);
        } else {
            cmdAndArgs = makeCmd(Command.SET_DATASTORE_NETWORK_ADDR, "--interface", "data", "--ipaddr", ip, "--netmask", netmask, "--vlanid", vlanId);
        }

        //null argument will throw exceptions
        if (!gateway.equals("") && !gateway.equals("0.0.0.0")) {
            cmdAndArgs.add("--gateway");
            cmdAndArgs.add(gateway);
        }
        if (jumboFrame) {
            cmdAndArgs.add("--jumbo");
        }
        if (useLACP) {
            cmdAndArgs.add("--lacp");
        }
        if (HaManager.isPrimary()) {
            cmdAndArgs.add("--isprimary");
        }

        String commandLine = "";
        for (String arg : cmdAndArgs) {
            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("setDatastoreNetworkAddress-->" + commandLine);

        exec(cmdAndArgs);
    }

    public void setDatastoreNetworkAddress(String ip, String netmask, String gateway, String vlanId, boolean jumboFrame, boolean useLACP) throws ExecFailedException {
       setDatastoreNetworkAddress(ip, netmask, gateway, vlanId, null, jumboFrame, useLACP);
    }

    public void setAdminNetworkAddress(String hostname, String ip, String netmask, String gateway, String vlanId, boolean useLACP) throws ExecFailedException {
        validateLock();
        List<String> cmdAndArgs = null;
        //null argument will throw exceptions
        cmdAndArgs = makeCmd(Command.SET_DATASTORE_NETWORK_ADDR, "--interface", "admin", "--hostname",  hostname, "--ipaddr", ip, "--netmask", netmask, "--vlanid", vlanId);
        if (HaManager.isPrimary()) {
            cmdAndArgs.add("--isprimary");
        }

        if (useLACP) {
            cmdAndArgs.add("--lacp");
        }

        //null argument will throw exceptions
        if (!gateway.equals("") && !gateway.equals("0.0.0.0")) {
            cmdAndArgs.add("--gateway");
            cmdAndArgs.add(gateway);
        }

        String commandLine = "";
        for (String arg : cmdAndArgs) {
            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("setAdminNetworkAddress-->" + commandLine);

        exec(cmdAndArgs);
    }

    public void setConsoleOobStates(boolean isEulaAccepted, boolean isConsoleOobCompleted)
            throws ExecFailedException {
        validateLock();
        List<String> cmdAndArgs = makeCmd(Command.SET_CONSOLE_OOB_STATES);
        // Flags are sent only for true values. A false value adds no argument, so this method
        // cannot tell the script to clear either state.
        if (isEulaAccepted) {
            cmdAndArgs.add("--eulaaccepted");
        }

        if (isConsoleOobCompleted) {
            cmdAndArgs.add("--consoleoobcompleted");
        }

        if (HaManager.isPrimary()) {
            cmdAndArgs.add("--isprimary");
        }

        exec(cmdAndArgs);
    }

    public void setDnsServers(String dnsServerIp1) throws ExecFailedException {
        validateLock();
        // The SET_DNS_SERVERS entry has no file extension, so the path is the platform directory
        // plus "setDnsServers". Neither DNS overload adds --isprimary, unlike the NTP setters.
        exec(makeCmd(Command.SET_DNS_SERVERS, dnsServerIp1));
    }

    public void setDnsServers(String dnsServerIp1, String dnsServerIp2) throws ExecFailedException {
        validateLock();
        exec(makeCmd(Command.SET_DNS_SERVERS, dnsServerIp1, dnsServerIp2));
    }

    public String setNtpServers(String ntpServer1) throws ExecFailedException {
        validateLock();
        // Returns the script's output, unlike the DNS setters. --isprimary is appended only on the
        // primary controller.
        List<String> cmdAndArgs = makeCmd(Command.SET_NTP_SERVERS, ntpServer1);
        if (HaManager.isPrimary()) {
            cmdAndArgs.add("--isprimary");
        }
        return exec(cmdAndArgs);
    }

    public String setNtpServers(String ntpServer1, String ntpServer2) throws ExecFailedException {
        validateLock();
        List<String> cmdAndArgs = makeCmd(Command.SET_NTP_SERVERS, ntpServer1, ntpServer2);
        if (HaManager.isPrimary()) {
            cmdAndArgs.add("--isprimary");
        }
        return exec(cmdAndArgs);
    }

    public void setClock(int year, int month, int day, String time) throws ExecFailedException {
        validateLock();
        // The numbers are sent as unpadded decimals, so month 3 becomes "3" and not "03". time is
        // passed as given.
        exec(makeCmd(Command.SET_CLOCK_MANUALLY, Integer.toString(year), Integer.toString(month), Integer.toString(day), time));
    }

    /*
     * START OF PRIVATE SECTION ************************************************************
     */

    static  {
        // Register types that need to be deserialized
        registerDeserializableClass(NetworkInterface.class);
        // Runs once when the class is initialised. The first call creates the shared XStream
        // through getDeserializer, and processAnnotations reads each class's XStream annotations
        // so the element names in the scripts' XML map to these types.
        registerDeserializableClass(NetworkInterfaceList.class);
        registerDeserializableClass(TimeZoneCountryList.class);
        registerDeserializableClass(TimeZoneCountry.class);
        registerDeserializableClass(TimeZoneList.class);
        registerDeserializableClass(TimeZone.class);
    }

    /**
     * Public so other code can register more types with the shared XStream. A type needs this, and
     * must fall under com.pelvemex, before deserialize can produce it.
     */
    public static void registerDeserializableClass(Class type) {
        getDeserializer().processAnnotations(type);
    }
    /**
     * This enum encapsulates the full path and root requirement for each script.
     */
    private enum Command {
        /**
         * Entries with one or two arguments live in PLATFORM_SCRIPT_DIRECTORY. Entries with three
         * arguments give their own directory, such as /usr/bin for scp, rsync and openssl. The
         * boolean decides whether makeCmd adds sudo.
         */
        CREATE_PHONE_HOME("createPhoneHome.py", true),
        CREATE_SUPPORT_BUNDLE("createSupportBundle.py", true),
        GET_NETWORK_STATUS("getNetworkInterfaces.tcl", true),
        SET_CONSOLE_OOB_STATES("setConsoleOobStates.py", true),
        COMPRESS_REPORT("compressReport.tcl", true),
        COMBINE_REPORTS("combineReports.py", true),
        COPY_SECONDARY_REPORT("copySecondaryReport.py", true),
        /**
         * Entries given only a name keep requiresRoot false, so MOVE_FILE, GET_HOSTNAME and the
         * other read-only time zone and phone-home getters run without sudo.
         */
        MOVE_FILE("moveFile.tcl"),
        COPY_FILE("copyFile.tcl", true),
        REMOVE_FILE("removeFile.py", true),

        GET_HOSTNAME("getHostname.tcl"),
        GET_TIMEZONE_COUNTRIES("getTimeZoneCountries.tcl"),
        GET_TIMEZONES_FOR_COUNTRY("getTimeZonesForCountry.tcl"),
        SET_TIMEZONE("setTimezone.tcl", true),
        SET_ADMIN_PASSWD("setAdminPassword.tcl", true),
        GET_ADMIN_PASSWD("getAdminPassword.tcl", true),
        SET_PHONEHOME_PROXY("setPhoneHomeProxy.tcl", true),
        GET_PHONEHOME_PROXY("getPhoneHomeProxy.tcl"),
        SET_PHONEHOME_ENABLED("setPhoneHomeEnabled.tcl", true),
        GET_PHONEHOME_ENABLED("getPhoneHomeEnabled.tcl"),
        SET_DATASTORE_NETWORK_ADDR("setDatastoreNetworkAddress.py", true),
        SET_LOCAL_REPLICATION_PORT("setReplPort.py", true),
        SET_DNS_SERVERS("setDnsServers", true),
        SET_NTP_SERVERS("setNtpServers.py", true),
        SET_CLOCK_MANUALLY("setSystemClockManually.tcl", true),
        GET_CHASSIS_SERIAL("/usr/local/pelvemex/bin", "chassis-serial", true),
        GET_SYSTEM_SERIAL("/usr/local/pelvemex/bin", "product-serial", true),
        GET_PLATFORM_SOFTWARE_VERSION("/usr/local/pelvemex/bin", "sysvers", false), // Do not require root privileges to get version info
        GET_HARDWARE_MODEL("getHardwareModel.py", true),
        IS_HA_ENABLED("isHaEnabled.py", true),
        IS_REPLICATION_INTERFACE_INSTALLED("isReplNicInstalled.py", true),
        RESTART_SNMP("restartSnmp.py", true),
        RELOAD_RSYSLOG("reloadRsyslog.py", true),
        REBOOT_APPLIANCE("rebootAppliance.py", true),
        SHUTDOWN_APPLIANCE("shutdownAppliance.py", true),
        HAMON_CMD("/usr/pelvemex/bin", "HAMonCmd",false),
        GET_CONTROLLER_ID("/usr/local/pelvemex/bin", "get_ctrlid", true),
        REPORT_POSTCOMMIT("reportPostcommit.py", true),
        SECURE_COPY("/usr/bin", "scp", true),
        RSYNC("/usr/bin", "rsync", true),
        DB_UTILS("/opt/pelvemex/platform/dbutil", "dbutil.sh", false),
        SET_IPMI_CONFIGURATION("setIpmiConfiguration.py", true),
        UPGRADE("upgrade.py", true),
        DISKENCRYPTION("/usr/local/pelvemex/bin", "sed_util.sh", true),
        OPENSSL("/usr/bin", "openssl", false), // use openssl command process a file, do not require sudo.
        RESTART_AUTHD("restartAuthd.py", true),
        RESTART_WINBIND("restartWinbind.py", true),
        RESTART_CIMSERVER("restartCimserver.py", true),
        SET_SUBSCRIPTIONS("setSubscriptionListeners.py", true),
        CIMCLI("cimcli.py", true),
        CHANGE_WINDBIND_PASSWORD("changeWinbindPassword.py", true),
        CHECK_WINBIND_STATUS("checkWinbindPassword.py", true),
        TEST_AND_SET_PASSWORD_FILE("testAndSetWinbindPasswordFile.py", true),
        CHANGE_SECRETS_PASSWORD("changeSecretsPassword.py", true),
        UPDATE_COREILE_PERMISSIONS("setupCoreAccess.sh", true),
        /**
         * These two entries name the same script and differ only in root: this one goes through
         * sudo, the next one runs as the current user.
         */
        SET_SERVICE_PRINCIPAL_NAME_ROOT("useKeyTabTool.py", true),
        SET_SERVICE_PRINCIPAL_NAME_TOMCAT("useKeyTabTool.py", false),
        RESTART_POSTGRES_PERF_DB("restartPostgresPerf.py", true),
        RESTART_POSTGRES_CONF_DB("restartPostgresConf.py", true),
        GUNZIP_FILE("/bin", "gunzip", false),
        SRMSIM_SETUP("srmsimSetup.py", true),
        CLEAN_STAGING_DIRECTORY("cleanStagingDirectory.py", true),
        SCRUB_AND_COMPRESS_REPORT("scrubAndCompressReport.py", true),
        START_SNMP("startSnmp.py", true),
        STOP_SNMP("stopSnmp.py", true);
        
        private String name;
        private boolean requiresRoot = false; // default: disable sudo
        /**
         * Field initialisers run before each constructor body, so the three-argument constructor
         * replaces this default. PLATFORM_SCRIPT_DIRECTORY is a compile-time constant, so it is
         * ready when the enum initialises.
         */
        private String path =  PLATFORM_SCRIPT_DIRECTORY; // default: use /opt/pelvemex/platform
        
        Command(String name) {
            this.name = name;
        }

        Command(String name, boolean requiresRoot) {
            // Calls the name-only constructor first, then sets requiresRoot. The three-argument
            // form does the same and also sets the directory.
            this(name);
            this.requiresRoot = requiresRoot;
        }

        Command(String path, String name, boolean requiresRoot) {
            this(name);
            this.path = path;
            this.requiresRoot = requiresRoot;
        }

        @Override
        public String toString() {
            // Returns just the script name, not its path, which is what appears in messages such
            // as cimcli's "cimcli.py result is null".
            return name;
        }

        public String getFullPath() {
            if (path == "") {
                return name;
            }

            // Joins the directory, a slash and the name, so "/usr/bin" and "scp" give
            // "/usr/bin/scp".
            return path + "/" + name;
        }

        public boolean requiresRoot() {
            return requiresRoot;
        }
    }

    public final static String PLATFORM_SCRIPT_DIRECTORY = "/opt/pelvemex/platform/";

    /**
     * Has no initialiser on purpose. The static block that runs earlier in the class already sets
     * this field through getDeserializer, and an explicit "= null" here would run later and wipe
     * that XStream along with its registered aliases.
     */
    private static XStream deserializer;

    private static XStream getDeserializer() {
        if (deserializer == null) {
            deserializer = new XStream();
            // XStream's type permissions allow only classes in com.pelvemex and all its
            // subpackages ("**"), so XML that names a type outside that tree is rejected during
            // fromXML.
            deserializer.allowTypesByWildcard(new String[] {"com.pelvemex.**"});
        }
        return deserializer;
    }

    private static Object deserialize(String xml) throws XStreamException {
        // Returns Object, and each caller casts it to the list type it expects.
        return getDeserializer().fromXML(xml);
    }

    private static String exec(List<String> cmdAndArgs) throws ExecFailedException {
        // Under the skip flag no process runs and every string-returning method sees empty output.
        if (FakeStub.SKIP_EXEC_PLATFORM_SCRIPTS) {
            return "";
        }
        return SystemExec.exec(cmdAndArgs, true);
    }

    private static SystemExecResult execWithResult(List<String> cmdAndArgs) throws ExecFailedException {
        if (FakeStub.SKIP_EXEC_PLATFORM_SCRIPTS) {
            // Returns null under the skip flag. Callers must check for null before reading
            // exitValue, as cimcli, testPing and the upgrade and encryption methods do.
            return null;
        }
        return SystemExec.execWithResult(cmdAndArgs, true);
    }

    private static ArrayList<String> execMultiLinesResult(List<String> cmdAndArgs) throws ExecFailedException {
        ArrayList<String> result = new ArrayList<>();
        if (FakeStub.SKIP_EXEC_PLATFORM_SCRIPTS) {
            return result;
        }        
        String output = SystemExec.exec(cmdAndArgs, true);
        if (output == null || output.length() == 0) {
            return result;
        }
        
        String delim = "\n";
        // String.split drops trailing empty strings, so "a\nb\n" gives ["a", "b"]. Any "\r" stays
        // on the line it ends. Empty or null output gives an empty list.
        String[] outputArray = output.split(delim);
        for (String line : outputArray) {
            result.add(line);
        }
        return result;
    }

    /**
     * Root scripts go through "sudo -n", which fails at once instead of waiting for a password. A
     * missing sudoers rule therefore shows up as an exec failure and never as a hung call.
     * Example: makeCmd(MOVE_FILE, "a", "b") gives ["/opt/pelvemex/platform//moveFile.tcl", "a",
     * "b"], while makeCmd(COPY_FILE, "a", "b") gives ["/usr/bin/sudo", "-n",
     * "/opt/pelvemex/platform//copyFile.tcl", "a", "b"].
     */
    private static List<String> makeCmd(Command c, String...args) {
        // scripts that require root are run through non-interactive sudo
        ArrayList<String> cmd = new ArrayList<>();
        if (c.requiresRoot()) {
            cmd.add("/usr/bin/sudo");
            cmd.add("-n");
        }
        cmd.add(c.getFullPath());
        cmd.addAll(Arrays.asList(args));

        // Returns a mutable ArrayList so callers can append optional flags after the fixed
        // arguments, as the network, Kerberos and encryption methods do.
        return cmd;
    }

    /*
     * END OF PRIVATE SECTION ************************************************************
     */

    /* BEGIN DATABASE UTILITIES SECTION ************************************************************ */

    /**
     * Returns the PostgreSQL version of the configuration database from dbutil.sh using the version command.
     *
     * @see /opt/pelvemex/platform/dbutil/dbutil.sh
     */
    public SystemExecResult getConfDbVersion() throws ExecFailedException  {
        // DB_UTILS runs without sudo. The result is returned unchecked, so the caller must handle
        // a null result under the skip flag and read exitValue itself.
        return execWithResult(makeCmd(Command.DB_UTILS, "version"));
    }

    /**
     * Returns the PostgreSQL version of the performance database from dbutil.sh using the version-perf command.
     *
     * @see /opt/pelvemex/platform/dbutil/dbutil.sh
     */
    public SystemExecResult getPerfDbVersion() throws ExecFailedException {
        return execWithResult(makeCmd(Command.DB_UTILS, "version-perf"));
    }

    /**
     * Backup the PostgreSQL configuration database using the backup command.
     * @see /opt/pelvemex/platform/dbutil/dbutil.sh
     */
    public SystemExecResult backupDb() throws ExecFailedException {
        validateLock();
        // Requires the platform lock. As with upgradeDb, a failed run comes back as a non-zero
        // exitValue in the result rather than as an exception here.
        return execWithResult(makeCmd(Command.DB_UTILS, "backup"));
    }

    /**
     * Upgrade the PostgreSQL configuration database using the update command.
     *
     * @see /opt/pelvemex/platform/dbutil/dbutil.sh
     */
    public SystemExecResult upgradeDb() throws ExecFailedException {
        validateLock();
        return execWithResult(makeCmd(Command.DB_UTILS, "update"));
    }

    /* END DATABASE UTILITIES SECTION ************************************************************ */

    /* BEGIN SETUP WIZARD SECTION ************************************************************ */

    public void setIpmiConfiguration(ApplianceIpmi ipmi)
            throws ExecFailedException {
        validateLock();
        List<String> cmdAndArgs = null;
        // The IPMI password travels as a command argument. Only the debug line is filtered through
        // createLoggableCommandList; the argument list passed to exec is unchanged.
        cmdAndArgs = makeCmd(Command.SET_IPMI_CONFIGURATION, "--username", ipmi.getUsername(), "--password",  ipmi.getPassword(), "--ipa", ipmi.getIpA(), "--ipb", ipmi.getIpB(), "--netmask", ipmi.getNetmask());

        //null argument will throw exceptions
        if (!ipmi.getGateway().equals("") && !ipmi.getGateway().equals("0.0.0.0")) {
            cmdAndArgs.add("--gateway");
            cmdAndArgs.add(ipmi.getGateway());
        }
        // The VLAN flag is omitted only for an empty string; unlike the gateway there is no
        // all-zeros check. A null VLAN id fails on the equals call.
        if (!ipmi.getVlanId().equals("")) {
            cmdAndArgs.add("--vlanid");
            cmdAndArgs.add(ipmi.getVlanId());
        }
        if (HaManager.isPrimary()) {
            cmdAndArgs.add("--isprimary");
        }

        String loggableCmds = StringUtils.join(createLoggableCommandList(cmdAndArgs), " ");
        logger.debug("setIpmiConfiguration-->" + loggableCmds);
        exec(cmdAndArgs);
    }

    public UpgradeInfo getUpgradeInfo() throws Exception {
        List<String> cmdAndArgs = null;
        cmdAndArgs = makeCmd(Command.UPGRADE, "--info");
        String commandLine = "";
        for (String arg : cmdAndArgs) {
            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("getUpgradeInfo-->" + commandLine);

        final SystemExecResult processResult = Platform.execWithResult(cmdAndArgs);

        // A null result, which happens only under the skip flag, becomes ConfigurationException. A
        // non-zero exit is logged with the command text, exit code and stderr, then thrown.
        if (processResult == null) {
            throw new PelvemexSystem.ConfigurationException(Log.Message.OOTB_UPGRADE_EXEC_EXCEPTION, "Result is null");
        }
        else if (processResult.exitValue != 0) {
            Log.log(Log.Message.EXEC_RETURNED_AN_ERROR, processResult.cmdAsString, processResult.exitValue, processResult.stderrMsg);
            throw new ExecFailedException(processResult.stderrMsg,
                        processResult.exitValue, processResult.output);
        }

        Gson gson = new Gson();
        // Gson maps the JSON stdout to UpgradeInfo. Empty output makes fromJson return null
        // instead of throwing.
        return gson.fromJson(processResult.getOutput(), UpgradeInfo.class);
    }

    public void startUpgrade() throws ExecFailedException {
        validateLock();
        List<String> cmdAndArgs = null;
        cmdAndArgs = makeCmd(Command.UPGRADE, "--upgrade");

        String commandLine = "";
        for (String arg : cmdAndArgs) {
            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("startUpgrade BOO-->" + commandLine);

        // Starts the upgrade and discards its output. The exit status is handled only through
        // exec.
        exec(cmdAndArgs);
    }

    public EncryptionStatus getDiskEncryptionInfo() throws Exception {
        List<String> cmdAndArgs = null;
        // "--lock-timeout=60" is one argument, so the value stays attached to its option. stdout
        // is decoded as JSON into EncryptionStatus.
        cmdAndArgs = makeCmd(Command.DISKENCRYPTION, "-S", "--lock-timeout=60");
        String commandLine = "";

        for (String arg : cmdAndArgs) {

            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("getDiskEncryptionInfo-->" + commandLine);

        final SystemExecResult processResult = Platform.execWithResult(cmdAndArgs);

        if (processResult == null) {
            throw new PelvemexSystem.ConfigurationException(Log.Message.OOTB_DISKENCRYPTION_EXEC_EXCEPTION, "Result is null");
        }
        else if (processResult.exitValue != 0) {
            Log.log(Log.Message.EXEC_RETURNED_AN_ERROR, processResult.cmdAsString, processResult.exitValue, processResult.stderrMsg);
            throw new ExecFailedException(processResult.stderrMsg, processResult.exitValue, processResult.output);
        }

        final Gson gson = new Gson();
        return gson.fromJson(processResult.getOutput(), EncryptionStatus.class);
    }

    public EncryptionResult testAndEnableEncryption(Integer port, List<String> hosts, String publicCertPath, String privateKeyPath, String caCertPath, boolean testOnly) throws Exception {
        validateLock();
        List<String> cmdAndArgs = null;

        // testOnly chooses between "--kmip-test" and "-C" as the first argument. Every option
        // after that is added only when its value is set.
        if(testOnly) {
            cmdAndArgs = makeCmd(Command.DISKENCRYPTION, "--kmip-test");
        } else {
            cmdAndArgs = makeCmd(Command.DISKENCRYPTION, "-C");
        }

        if (port != null) {
            cmdAndArgs.add("--kmip-port");
            cmdAndArgs.add(port.toString());
        }
        if (StringUtils.isNotEmpty(publicCertPath)) {
            cmdAndArgs.add("--kmip-client-ssl-cert");
            cmdAndArgs.add(publicCertPath);
        }

        if (StringUtils.isNotEmpty(privateKeyPath)) {
            cmdAndArgs.add("--kmip-client-ssl-key");
            cmdAndArgs.add(privateKeyPath);
        }

        if (StringUtils.isNotEmpty(caCertPath)) {
            cmdAndArgs.add("--kmip-server-ssl-ca-cert");
            cmdAndArgs.add(caCertPath);
        }

        // Blank entries are skipped and the rest are trimmed and joined with colons, then the
        // trailing colon is removed. For example, [" a ", "", "b"] gives "a:b". A list with no
        // usable host sends no --kmip-host-list at all.
        if (CollectionUtils.isNotEmpty(hosts)) {
            StringBuffer hostList = new StringBuffer();
            for (String host : hosts) {
                if (StringUtils.isNotBlank(host)) {
                    hostList.append(StringUtils.trim(host) + ":");
                }
            }

            if (hostList.length() > 0) {
                hostList.deleteCharAt(hostList.length()-1);
                cmdAndArgs.add("--kmip-host-list");
                cmdAndArgs.add(hostList.toString());
            }
        }

        // The logged line includes the certificate and key file paths, since this list does not go
        // through createLoggableCommandList.
        String commandLine = "";
        for (String arg : cmdAndArgs) {
            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("testAndEnableEncryption called-->" + commandLine);

        final SystemExecResult processResult = Platform.execWithResult(cmdAndArgs);

        if (processResult == null) {
            throw new PelvemexSystem.ConfigurationException(Log.Message.OOTB_DISKENCRYPTION_EXEC_EXCEPTION, "Result is null");
        }
        else if (processResult.exitValue != 0) {
            Log.log(Log.Message.EXEC_RETURNED_AN_ERROR, processResult.cmdAsString, processResult.exitValue, processResult.stderrMsg);
            throw new ExecFailedException(processResult.stderrMsg, processResult.exitValue, processResult.output);
        }

        Gson gson = new Gson();
        return gson.fromJson(processResult.getOutput(), EncryptionResult.class);
    }

    public void rotateEncryptionKey() throws Exception {
        validateLock();
        List<String> cmdAndArgs = null;
        // Only success or failure matters here: a null result or non-zero exit throws, and stdout
        // is ignored.
        cmdAndArgs = makeCmd(Command.DISKENCRYPTION, "-R");
        String commandLine = "";
        for (String arg : cmdAndArgs) {
            if (commandLine.length() > 0) {
                commandLine += " ";
            }
            commandLine += arg;
        }
        logger.debug("rotateEncryptionKey called-->" + commandLine);

        final SystemExecResult processResult = Platform.execWithResult(cmdAndArgs);

        if (processResult == null) {
            throw new PelvemexSystem.ConfigurationException(Log.Message.OOTB_DISKENCRYPTION_EXEC_EXCEPTION, "Result is null");
        }
        else if (processResult.exitValue != 0) {
            Log.log(Log.Message.EXEC_RETURNED_AN_ERROR, processResult.cmdAsString, processResult.exitValue, processResult.stderrMsg);
            throw new ExecFailedException(processResult.stderrMsg, processResult.exitValue, processResult.output);
        }

        return;
    }

    /**
     * Get the modules MD5 hash from the content (private key or server certificate).
     * @param content
     * @return MD5 hash for the certificate modules.
     */
    public String getModulesHash(String content, boolean isPrivateKey) {
        // Writes the PEM text to a fresh /tmp file, has openssl print the modulus, and returns the
        // MD5 hex of that exact output. A certificate and an RSA key with the same modulus output
        // therefore get equal hashes. Any failure, including blank output under the skip flag,
        // gives null.
        File file = getUniqueFile();
        if (file == null) {
            logger.error("getCertificateModules: failed to get a file to write the content.");
            return null;
        }

        try {
            ((CertManagerImpl)CertManagerImpl.getInstance()).saveFile(file, content);

            String type = "x509";
            if (isPrivateKey) {
                type = "rsa";
            }

            List<String> cmdAndArgs = makeCmd(Command.OPENSSL, type, "-noout", "-modulus", "-in", file.getAbsolutePath());
            String modulus = exec(cmdAndArgs);
            if (StringUtils.isBlank(modulus)) {
                logger.error("getCertificateModules: failed to get modules.");
                return null;
            }

            String sha1Result = DigestUtils.md5Hex(modulus);
            logger.debug("sha1: " + sha1Result);
            return sha1Result;
        } catch (Exception ex) {
            logger.error("getCertificateModules got an exception, " + ex.toString());
            logger.debug(Log.backtrace(ex));
            return null;
        } finally {
            if (file.exists()) {
                // The temp file is removed on every path, including the early null return, so no
                // key material is left in /tmp.
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Get the hash of the cert.
     * @param content
     * @return The hash string of the cert.
     */
    public String getCertHash(String content) {
        File file = getUniqueFile();
        if (file == null) {
            logger.error("getCertHash: failed to get a file to write the content.");
            return null;
        }

        try {
            ((CertManagerImpl)CertManagerImpl.getInstance()).saveFile(file, content);

            String type = "x509";
            // openssl x509 -hash prints the subject-name hash, and ".0" is added to form the name
            // used for hashed certificate-directory entries. For example, "<hash>" becomes
            // "<hash>.0". Errors and blank output give null.
            List<String> cmdAndArgs = makeCmd(Command.OPENSSL, type, "-noout", "-hash", "-in", file.getAbsolutePath());
            String hash = exec(cmdAndArgs);
            if (StringUtils.isBlank(hash)) {
                logger.error("getCertHash: failed to get hash.");
                return null;
            }

            return hash + ".0";
        } catch (Exception ex) {
            logger.error("getCertHash got an exception, " + ex.toString());
            logger.debug(Log.backtrace(ex));
            return null;
        } finally {
            if (file.exists()) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Tries up to 10 random UUID names under /tmp and returns the first that does not exist yet,
     * without creating it. After 10 collisions it returns null, and the callers then return null.
     */
    private File getUniqueFile() {
        int count = 0;
        while (true) {
            count++;
            String randomUuid = UUID.randomUUID().toString();
            File file = new File("/tmp/" + randomUuid);
            if (!file.exists()) {
                return file;
            }

            if (count >= 10) {
                break;
            }
        }

        return null;
    }

    /**
     * Changes the password on winbind for the domain controller.
     */
    public void changeWinbindPassword(String newPassword) throws ExecFailedException {
        validateLock();

        // Runs the root script after the lock check, with no arguments.
        List<String> cmdAndArgs = makeCmd(Command.CHANGE_WINDBIND_PASSWORD);
        logger.debug("changeWinbindPassword-->" + cmdAndArgs);

        exec(cmdAndArgs);
    }

    public void changeSecretsPassword(String newPassword) throws ExecFailedException {
        validateLock();

        List<String> cmdAndArgs = makeCmd(Command.CHANGE_SECRETS_PASSWORD);
        logger.debug("changeSecretsPassword-->" + cmdAndArgs);

        // Pass the new password to the script through a file in shared memory.
        try {
            // The password goes through a file in /dev/shm, a memory-backed filesystem on Linux,
            // and only the file name reaches the script's arguments.
            String passwordFileName = storePasswordToFile(newPassword, null);
            cmdAndArgs.add(passwordFileName);
        }
        catch (IOException e) {
            throw new ExecFailedException("Unable to store password to file", e);
        }
        exec(cmdAndArgs);
    }

    /**
     * Reads the secrets password from the given file.
     * @param file - the secrets file to read
     */
    public String readSecretsPassword(String file) throws ExecFailedException {
        validateLock();

        // Runs the keytab tool as root with -v and -t followed by the given file, and returns its
        // stdout as the password.
        List<String> cmdAndArgs = makeCmd(Command.SET_SERVICE_PRINCIPAL_NAME_ROOT);
        cmdAndArgs.add("-v");
        cmdAndArgs.add("-t");
        cmdAndArgs.add(file);
        logger.debug("readSecretsPassword-->" + cmdAndArgs);

        return exec(cmdAndArgs);
    }

    public String testAndSetPasswordFile(String newPassword) throws ExecFailedException {
        validateLock();

        List<String> cmdAndArgs = makeCmd(Command.TEST_AND_SET_PASSWORD_FILE);
        logger.debug("testAndSetPasswordFile-->" + cmdAndArgs);

        try {
            // The file path is the only argument. The script's stdout is returned to
            // passwordMatches for comparison.
            String passwordFileName = storePasswordToFile(newPassword, null);
            cmdAndArgs.add(passwordFileName);
        }
        catch (IOException e) {
            throw new ExecFailedException("Unable to store password to file", e);
        }

        return exec(cmdAndArgs);
    }


    public boolean passwordMatches(String password) {
        // Blank input is rejected before any script runs, so it never matches.
        if (StringUtils.isBlank(password)) {
            return false;
        }

        try {
            // Goes through Platform.get(), so a replacement set with set() answers. The caller
            // must hold the platform lock because testAndSetPasswordFile checks it.
            String output = Platform.get().testAndSetPasswordFile(password);
            return password.equals(output);
        } catch (ExecFailedException ex) {
            // A non-zero exit can still count as a match when the stdout carried by the exception
            // equals the password exactly.
            return password.equals(ex.getStandardOutput());
        }
    }

    public void deletePasswordFile() throws ExecFailedException {
        validateLock();

        List<String> cmdAndArgs = makeCmd(Command.REMOVE_FILE);
        // The same list is reused, with its last element swapped for each file: .new, then .old,
        // then password-update.tmp. If one removal throws, the files after it are left in place.
        cmdAndArgs.add("/var/pgsql/sync-dir/samba/private/secrets.tdb.new");
        exec(cmdAndArgs);

        cmdAndArgs.set(cmdAndArgs.size()-1, "/var/pgsql/sync-dir/samba/private/secrets.tdb.old");
        exec(cmdAndArgs);

        cmdAndArgs.set(cmdAndArgs.size()-1, "/var/pgsql/sync-dir/samba/password-update.tmp");
        exec(cmdAndArgs);
    }

    public void checkWinbindPassword() throws ExecFailedException {
        validateLock();

        List<String> cmdAndArgs = makeCmd(Command.CHECK_WINBIND_STATUS);
        logger.debug("checkWinbindStatus-->" + cmdAndArgs);
        exec(cmdAndArgs);
    }

    public boolean isAllFlash() {
        try {
            // The platform service is queried only while the cache is empty. On any exception the
            // error is logged, false is returned and the cache stays null, so the next call asks
            // again.
            if (platform == null) {
                platform = PlatformServiceFactory.getPlatformService().getPlatformInfo();
            }
            return platform.isAllFlash;
        } catch (Exception e) {
            logger.error(Log.backtrace(e));
            // log error, but do not return error to caller
            return false;
        }
    }

    public void gunzipFile(String filePath) throws ExecFailedException {
        // GUNZIP_FILE runs without sudo, so the file and its directory must be writable by this
        // process.
        exec(makeCmd(Command.GUNZIP_FILE, filePath));
    }

    public String getCurrentSecureProtocols() throws IOException {
        // Reads the live Tomcat properties. A missing key gives "", while a missing file throws
        // IOException. getDefaultSecureProtocols reads the same key from the template file.
        try (FileInputStream fis = new FileInputStream(new File("/opt/pelvemex/tomcat/conf/catalina.properties"))) {
            Properties prop = new Properties();
            prop.load(fis);
            return ((prop.getProperty("pelvemex.https.protocols") != null)? prop.getProperty("pelvemex.https.protocols"): "");
        }
    }

    public String getDefaultSecureProtocols() throws IOException {
        try (FileInputStream fis = new FileInputStream(new File("/opt/pelvemex/tomcat/conf/catalina.properties.template"))) {
            Properties prop = new Properties();
            prop.load(fis);
            return ((prop.getProperty("pelvemex.https.protocols") != null)? prop.getProperty("pelvemex.https.protocols"): "");
        }
    }

    public String getUpgradedFromVersion() throws IOException, UnexpectedInternalException {
        try (FileInputStream fis = new FileInputStream(new File("/etc/sysconfig/pelvemex/upgrade_info"))) {
            Properties prop = new Properties();
            prop.load(fis);
            String ver = prop.getProperty("UPGRADE_FROM_VERSION");
            if (StringUtils.isBlank(ver)) {
                throw new UnexpectedInternalException("UPGRADE_FOMR_VERSION key missing from upgrade_info file");
            }
            // Trims whitespace, then strips every leading and trailing single quote, so "  'x.y' "
            // becomes "x.y".
            return CharMatcher.is('\'').trimFrom(StringUtils.trim(ver));
        }
    }

    /**
     * Clears the cached platform info.
     */
    public void resetPlatform() {
        // The next isAllFlash call asks the platform service again.
        platform = null;
    }

    /**
     * Mount NFS share folder for simulator to create VMs and VMDKs.
     */
    public void mountPelvemexFolder() throws ExecFailedException {
        exec(makeCmd(Command.SRMSIM_SETUP, "-m"));
    }

    /**
     * Create VMs and VMDKs for simulator
     * @param dsName
     * @param vmNum
     */
    public void createFakeVms(String dsName, int vmNum) throws ExecFailedException {
        // Each flag and its value are joined into one argument, so dsName "ds1" and vmNum 4 give
        // the two arguments "-s ds1" and "-v 4", not four separate ones.
        String ds = "-s " + dsName;
        String vm = "-v " + vmNum;
        exec(makeCmd(Command.SRMSIM_SETUP, ds, vm));
    }

    /**
     * Clean up all VMs and VMDKs for simulator
     */
    public void cleanFakeVms() throws ExecFailedException {
        exec(makeCmd(Command.SRMSIM_SETUP, "-r"));
    }

    /**
     * Creates a new command list with sensitive information removed.
     *
     * @param cmds the list of commands.
     * @return A list containing the commands with sensitive commands removed.
     */
    private List<String> createLoggableCommandList(List<String> cmds) {
        // When Util.containsSensitiveInfo flags a token, that token and the next one are dropped.
        // For example, if only "--password" is flagged, ["--user", "a", "--password", "x"] becomes
        // ["--user", "a"]. Kept tokens are lowercased and null entries are skipped.
        boolean skip = false;
        List<String> loggableCmds = new ArrayList<>();
        for (String cmd : cmds) {
            if (skip) {
                skip = false;
            } else if (cmd != null) {
                cmd = cmd.toLowerCase();
                if (Util.containsSensitiveInfo(cmd)) {
                    skip = true;
                } else {
                    loggableCmds.add(cmd);
                }
            }
        }

        return loggableCmds;
    }

    /**
     * Writes password to a file in shared memory.
     *
     * @param password
     * @return the fully qualified name of the file containing the password
     * @throws IOException
     */
    private String storePasswordToFile(String password, String plainTextPassword) throws IOException {
        String fileName;
        File tempPasswordFile;

        //
        // Append the plain text password on its own line when given.
        //
        if (plainTextPassword != null) {
            // The file ends up holding the hashed value and then the plain text on its own line,
            // separated by the platform line separator.
            password += System.lineSeparator() + plainTextPassword;
        }

        do {
            // Draws random UUID names under /dev/shm until one is unused. Deleting the file
            // afterwards is up to the caller, as setAdminPassword does in its finally block.
            fileName = "/dev/shm/pw-" + UUID.randomUUID();
            tempPasswordFile = new File(fileName);
        } while (tempPasswordFile.exists());

        // Uses the commons-io overload without a charset, so the file is written in the platform
        // default encoding.
        FileUtils.writeStringToFile(tempPasswordFile, password);

        return fileName;
    }
    /* END SETUP WIZARD SECTION ************************************************************ */

}
