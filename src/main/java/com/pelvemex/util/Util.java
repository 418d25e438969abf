/*
 * Gathers static helpers for the management code: unit and date conversion, random sample values,
 * string formatting and checks, snapshot-schedule lag warnings, VM and snapshot preconditions,
 * address checks, and scrubbing of log text. Filesystem facts come from thrift service calls. The
 * space-accounting mode and filesystem UUID are cached in static fields that only synchronized
 * static methods touch, and the mode is read from the configuration database before the file
 * system is asked, with the file system's answer written back. Thrift failures go through
 * logThriftException, whose throttle keys are registered in the static block. The lag-warning
 * methods chain from a schedule to its biggest gap in hours, then to the replicated
 * default-schedule VMs whose lag threshold is below that gap, then to a logged message naming
 * them.
 */
package com.pelvemex.util;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.sorting.comparator.InvalidParameterValueException;
import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.intg.sm.GuiceEnabler;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FilesystemSpaceAccountingMode;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.v310.PelvemexSystemCredentialsProvider;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.sm.common.util.UtilBase;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.shim.ShimVirtualDisk;
import com.pelvemex.vm.shim.ShimVirtualMachine;
import com.pelvemex.vm.shim.ShimVirtualMachineFile;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Inherits from UtilBase the unit constants (KILO_BYTE, GIGA_BYTE, THROUGHPUT_MEGA,
 * MEGABIT_TO_BYTE_CONVERSION) and the two-argument roundToDecimalPlace that the conversion methods
 * below rely on.
 */
public class Util extends  UtilBase  {
    private static final Logger logger = Logger.getLogger("management");

    public static boolean generateFakeData = true;
    public static boolean generateFakeAlerts = true;

    /**
     * isHardwareStatusOk compares against this ignoring case, so "ok" and "Ok" also count as
     * healthy.
     */
    public static String UPPERCASE_OK_STATUS    = "OK".intern();
    public static String ID_FIELD          = "id";
    public static String NAME_FIELD        = "label";
    public static String HOST_NAME_FIELD   = "hostName";
    public static String POWER_STATE_FIELD = "powerState";

    public static String ALLOC_TYPE_FIELD  = "perfResrcAllocType";
    public static String VALUE_FIELD = "value";

    // Generic performance resource field
    public static String PERF_RES_FIELD    = "perfResrc";
    public static String PERF_RES_CHANGE_FIELD          = "perfResrcChange";
    public static String PERF_RES_CHANGE_PERCENT_FIELD  = "perfResrcPercentChange";

    // Used space field
    public static String USE_SPACE_FIELD  = "usedSpace";
    public static String USE_SPACE_CHANGE_FIELD         = "usedSpaceChange";
    public static String USE_SPACE_CHANGE_PRECENT_FIELD = "usedSpacePercentChange";

    // Performance specific field
    public static String THROUGHPUT_FIELD  = "mbps";
    public static String IOPS_FIELD        = "iops";
    public static String LATENCY_FIELD     = "latency";
    public static String LATENCY_IOPS_PERCENT_FIELD     = "latencyIopsPercent";
    public static String CACHE_HIT_RATIO_FIELD     = "cacheHitRatio";

    // Flash Miss Percent Field
    public static String FLASH_MISS_MBPS_PERCENT_FIELD     = "flashMissMbpsPercent";

    // VM specific performance field
    public static String PROVI_CAPACITY_FIELD       = "provisionedCapacity";
    public static String TEMPLATE_FIELD             = "isTemplate";

    // Virtual disk specific performance field
    public static String VD_ID_FIELD       = "virtualDiskId";
    public static String VD_NAME_FIELD     = "virtualDiskName";

    // Alert specific field
    public static String SOURCE_FIELD      = "source";
    public static String MSG_FIELD         = "message";
    public static String SEVERITY_FIELD    = "severity";
    public static String STATE_FIELD       = "state";
    public static String COMMENT_FIELD     = "comment";
    public static String CREATION_TIME_FIELD     = "createdTimestamp";
    public static String UPDATE_TIME_FIELD       = "updatetimestamp";

    // Job specific field
    public static String LOGICAL_THROUGHPUT_FIELD   = "logicalThroughput";
    public static String PHYSICAL_THROUGHPUT_FIELD   = "physicalThroughput";
    public static String BYTES_REMAINING_FIELD      = "bytesRemaining";


    // Snapshot specific field
    public static String SS_LABEL_FIELD       = "ssLabel";
    public static String SS_SOURCE_VM_NAME_FIELD = "sourceVm";
    public static String SS_CREATION_TIME_FIELD     = "creationTime";
    public static String SS_EXPIRATION_TIME_FIELD   = "expirationTime";
    public static String SS_CLONE_COUNT_FIELD = "numCloneReferences";
    public static String CREATOR_FIELD = "creatorName";
    public static String SIZE_FIELD = "size";

    public static String ASCENDING = "ASC";
    public static String DESCENDING = "DESC";

    public static int DEFAULT_REPLICATION_DESTINATION_PORT = 1304;

    public static int DEFAULT_SYNC_REPL_DESTINATION_PORT = 1338;

    public static String TIMESTAMP = "ts";

    public static String PERFORMANCE_RESOURCE = "perfRes";
    public static String THROUGHPUT = "MBps";
    public static String IOPS = "IOPS";
    public static String LATENCY = "Latency";
    public static String CACHE_HIT_RATIO = "CacheHitRatio";
    public static String USAGE = "Usage";
    public static String HOST_CPU_MEMORY = "HostCpuMemory";
    public static String BYTES_REMAINING = "BytesRemaining";
    public static String REPLICATION_RATE = "ReplicationRate";
    public static String REPLICATION_RATE_INCOMING = "ReplicationRateIncoming";

    // Controller states
    public static String ACTIVE_CONTROLLER_STATE = "Active";
    public static String STANDBY_CONTROLLER_STATE = "Standby";
    public static String POWERED_OFF_CONTROLLER_STATE = "PoweredOff";

    public static String SUPPORT_URL_SUPPORT_SITE = "http://www.vendor.example";
    public static String SUPPORT_URL_SUPPORT_BUNDLE = "/logs/support";
    public static String SUPPORT_URL_PHONE_HOME_REPORT = "/logs/support";

    // Pelvemex machine specific restriction
    public static final double MINIMUM_API_GENERATION_VALUE = 310.11;
    // Gateway and Vlan Literals
    public static final String GATEWAY_UNCONFIGURED = "none";
    public static final String VLANID_UNTAGGED = "untagged";

    /**
     * Override for the snapshot lookups below, set through setSnaphostInventory; while it is null,
     * getSnapshotInventory uses the SnapshotInventoryImpl singleton.
     */
    private static SnapshotInventory snapshotInventory = null;

    /**
     * Used by prettyPrintVmUuIds: lists with PP_MAX_UUID_PER_LINE or more entries are cut after
     * index PP_MAX_UUID_PER_ITER, so with 7 and 4 the first five entries are shown, followed by an
     * "and N others" tail.
     */
    public static int PP_MAX_UUID_PER_LINE = 7;
    public static int PP_MAX_UUID_PER_ITER = 4;

    /**
     * Cache filled by getFileSystemSpaceAccountingMode and cleared by
     * resetFileSystemSpaceAccountingMode; both methods are synchronized static, so they share the
     * class lock.
     */
    private static FilesystemSpaceAccountingMode filesystemSpaceAccountingMode = null;
    /**
     * Set by the first getFileSystemUUID call that returns a UUID and not cleared anywhere in this
     * class; null means it has not been fetched yet.
     */
    private static String filesystemUUID = null;

    // Register log throttling for uncaught thrift exceptions of every connection type
    static {
        // Each key is the connection type, then the message identifier, then ALERT or ERROR_LOG.
        // logThriftException builds the same strings by hand, so the two must match character for
        // character because they share no constant.
        for (ThriftConnectionType type : ThriftConnectionType.values()) {
            LogThrottler.register(type + Log.Message.THRIFT_SERVER_UNCAUGHT_EXCEPTION.getIdentifier() + "ALERT",
                    LogInterval.HOUR);
            LogThrottler.register(type + Log.Message.THRIFT_SERVER_UNCAUGHT_EXCEPTION.getIdentifier() + "ERROR_LOG",
                    LogInterval.FIVE_MIN);
        }
    }


    /**
     * Null gives false; "OK", "ok" and "Ok" all give true.
     */
    public static boolean isHardwareStatusOk(String statusCode) {
        return (statusCode != null && statusCode.equalsIgnoreCase(UPPERCASE_OK_STATUS));
    }

    protected static SnapshotInventory getSnapshotInventory() {
        // With no override set, getInstance() is called again on every call; the singleton is not
        // stored in the field.
        if (snapshotInventory != null) {
            return snapshotInventory;
        }
        return SnapshotInventoryImpl.getInstance();
    }
    public static void setSnaphostInventory(SnapshotInventory ssInventory) {
        // Passing null removes an override, and getSnapshotInventory falls back to the singleton
        // again.
        snapshotInventory = ssInventory;
    }

    public static String validateComponentStatus(String objectType, String locator, String status) {
        // Null or empty labels are replaced only for the log message. An empty status is logged
        // and the caller gets "unknown"; for example (null, "slot-3", "") logs "hardware
        // component", "slot-3", "unknown" and returns "unknown".
        if (objectType == null || objectType.isEmpty()) {
            objectType = "hardware component";
        }
        if (locator == null || locator.isEmpty()) {
            locator = "unknown";
        }
        if (status == null || status.isEmpty()) {
            String defaultStatus = "unknown";
            Log.log(Log.Message.UI_GET_PLATFORM_INFO_STATUS_IS_NULL_OR_EMPTY, objectType, locator, defaultStatus);
            return defaultStatus;
        }
        return status;
    }

    public static String toStringAccountForNull(String value) {
        return value == null ? "null" : value;
    }

    // Performance resource allocation types
    public static final int PERF_ALLOCATION_TYPE_INVALID           = -1;
    public static final int PERF_ALLOCATION_TYPE_UNPINNED          = 0;
    public static final int PERF_ALLOCATION_TYPE_PINNED            = 1;
    public static final int PERF_ALLOCATION_TYPE_PARTIALLY_PINNED  = 2;
    public static final int PERF_ALLOCATION_TYPE_COUNT             = 3;

    public static final String perfAllocationToString(int perfAllocation) {
        // Only the three assignable types have names; PERF_ALLOCATION_TYPE_INVALID,
        // PERF_ALLOCATION_TYPE_COUNT and any other int map to "unknown".
        switch (perfAllocation) {
        case PERF_ALLOCATION_TYPE_UNPINNED:         return "unpinned";
        case PERF_ALLOCATION_TYPE_PINNED:           return "pinned";
        case PERF_ALLOCATION_TYPE_PARTIALLY_PINNED: return "partially";
        default:                                    return "unknown";
        }
    }

    public static final int REALSTORE_STATUS_UP = 0;
    public static final int REALSTORE_STATUS_DOWN = 1;

    // Object type names used in parsing and encoding (!)
    public static String VIRTUAL_DISK = "vd";
    public static String VIRTUAL_MACHINE = "vm";
    public static String VIRTUAL_DATASTORE = "ds";
    public static String VIRTUAL_SNAPSHOT = "ss";
    /**
     * Has no ObjectType counterpart, so toObjectType("job") returns INVALID.
     */
    public static String JOB = "job";

    /**
     * INVALID is the result for any name that toObjectType does not recognise.
     */
    public enum ObjectType {
        INVALID,
        VIRTUAL_DISK,
        VIRTUAL_MACHINE,
        VIRTUAL_DATASTORE,
        VIRTUAL_SNAPSHOT
    }

    /**
     * Maps an object type name to its ObjectType
     * @param s
     * @return the matching ObjectType, or INVALID if the name is unknown
     */
    public static final ObjectType toObjectType(String s) {
        // Matches the short names above exactly and with case, so "VD" or " vd" give INVALID.
        if (s.equals(VIRTUAL_DISK)) {
            return ObjectType.VIRTUAL_DISK;
        } else if (s.equals(VIRTUAL_MACHINE)) {
            return ObjectType.VIRTUAL_MACHINE;
        } else if (s.equals(VIRTUAL_DATASTORE)) {
            return ObjectType.VIRTUAL_DATASTORE;
        } else if (s.equals(VIRTUAL_SNAPSHOT)) {
            return ObjectType.VIRTUAL_SNAPSHOT;
        }
        return ObjectType.INVALID;
    }

    /**
     * Test if RealStore is running by sending a thrift call to realstore
     * This method only interested in test if RealStore is running and thrift
     * connection is up
     *
     * @return true: FS is respnsive
     *         false: FS is not responsive / or connection is broken
     */
    public static boolean isRealstoreAcceptingFiles() {
        // Any cheap thrift call works as a liveness probe, so its return value is ignored.
        // TException and ThriftServerCommunicationException become false after being logged
        // through the throttled FS keys.
        try {
            // We need only to test if thrift connection is alive
            // return value insignificant
            com.pelvemex.ipc.client.ServiceFactory.getSystemConfigurationService().getNumberOfFlashDrives();
            return true;
        } catch (TException e) {
            logThriftException(e, ThriftConnectionType.FS);
            return false;
        } catch (ThriftServerCommunicationException e) {
            logThriftException(e, ThriftConnectionType.FS);
            return false;
        }
    }

    /**
     * test if the file system is running
     *
     * @return true: FS is responsive, false: FS is not responsive
     */

    public static boolean isFileSystemRunning() {
        // Same as isRealstoreAcceptingFiles, so each call costs one thrift round trip.
        return isRealstoreAcceptingFiles();
    }

    /**
     * Each value prefixes its own pair of throttle keys, so FS and TOMCAT failures are
     * rate-limited separately.
     */
    public enum ThriftConnectionType {
        FS, TOMCAT
    }

    public static void logThriftException(Throwable t, ThriftConnectionType type) {
        // The ALERT key, registered with an hourly interval, is tried first and logs the full
        // message with backtrace. Only when it refuses does the five-minute ERROR_LOG key get a
        // turn, writing to the management logger instead. When both refuse, nothing is logged.
        if (LogThrottler.canLog(type + Log.Message.THRIFT_SERVER_UNCAUGHT_EXCEPTION.getIdentifier() + "ALERT")) {
            Log.log(Log.Message.THRIFT_SERVER_UNCAUGHT_EXCEPTION, t.getClass().getName() + ":" + t.getMessage(), Log.backtrace(t));
        } else if (LogThrottler.canLog(type + Log.Message.THRIFT_SERVER_UNCAUGHT_EXCEPTION.getIdentifier() + "ERROR_LOG")) {
            logger.error(Log.Message.THRIFT_SERVER_UNCAUGHT_EXCEPTION.getFormattedMessage(t.getClass().getName() + ":" + t.getMessage(), Log.backtrace(t)));
        }
    }

    public static Boolean getFileSystemVaaiThickSupportDisabled() {
        // A Boolean lets null mean the file system could not be asked. Any exception, not only
        // thrift ones, is logged as FS_NOT_AVAILABLE and yields null. Nothing is cached, so every
        // call goes to the file system.
        try {
            return com.pelvemex.ipc.client.ServiceFactory.getSystemConfigurationService()
                                                       .getFilesystemSpaceConfiguration().vaaiThickSupportDisabled;
        } catch (Exception e) {
            Log.log(Log.Message.FS_NOT_AVAILABLE, "getFileSystemVaaiThickSupportDisabled()");
        }
        return null;
    }

    public synchronized static String getFileSystemUUID() {
        // Only a non-null UUID is cached. If the file system is down or the call fails, null is
        // returned and the next call tries again, paying for the probe and the fetch each time.
        if (filesystemUUID != null) {
            return filesystemUUID;
        }

        // Retrieve the filesystem's UUID
        if (isRealstoreAcceptingFiles()) {
            try {
                filesystemUUID = com.pelvemex.ipc.client.ServiceFactory.getSuperblockService().getFilesystemUUID();
            } catch (Exception e) {
                Log.log(Log.Message.FS_NOT_AVAILABLE, "getFileSystemUUID()");
            }
        }

        return filesystemUUID;
    }

    public synchronized static FilesystemSpaceAccountingMode getFileSystemSpaceAccountingMode() {
        // Lookup order is the cached field, then the configuration database, then the file system,
        // whose answer is saved to the database. When every source gives null, the cache stays
        // empty and the next call runs the whole chain again.
        if (filesystemSpaceAccountingMode != null) {
            return filesystemSpaceAccountingMode;
        }

        try {
            // Try to read the mode from the database
            filesystemSpaceAccountingMode = GlobalVar.getSpaceAccountingMode(DatabaseOperation.DatabaseId.ConfigurationDatabase);
            if (filesystemSpaceAccountingMode != null) {
                return filesystemSpaceAccountingMode;
            }
        } catch (PersistenceException e1) {
            Log.log(Log.Message.ERROR_WHILE_ACCESSING_DATABASE, "getSpaceAccountingMode()", e1.getLocalizedMessage());
        }

        // Only try to read it from real store if it is running
        if (isRealstoreAcceptingFiles()) {
            try {
                int value = com.pelvemex.ipc.client.ServiceFactory.getSystemConfigurationService()
                        .getFilesystemSpaceConfiguration().spaceAccountingMode;
                // Convert int to FilesystemSpaceAccountingMode and save in the database
                filesystemSpaceAccountingMode = FilesystemSpaceAccountingMode.findByValue(value);
                // Thrift's findByValue gives null for an int that matches no constant; that null
                // is returned without being saved to the database.
                if (filesystemSpaceAccountingMode != null) {
                    // keep this so we don't have to go to realstore everytime
                    GlobalVar.setSpaceAccountingMode(filesystemSpaceAccountingMode);
                }
                return filesystemSpaceAccountingMode;
            } catch (PersistenceException e1) {
                Log.log(Log.Message.ERROR_WHILE_ACCESSING_DATABASE, "setSpaceAccountingMode()", e1.getLocalizedMessage());
            } catch (Exception e) {
                Log.log(Log.Message.FS_NOT_AVAILABLE, "getSpaceAccountingMode()");
            }
        }
        return null;
    }

    public static boolean filesystemSupportsInlineCompression() {
        // An unknown mode counts as no support, so this returns false when neither the database
        // nor the file system answers.
        FilesystemSpaceAccountingMode spaceAccountingMode = getFileSystemSpaceAccountingMode();
        if (spaceAccountingMode == null) {
            return false;
        }
        return (spaceAccountingMode == FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_CANE
                || spaceAccountingMode == FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_ALL_FLASH);
    }

    public static Boolean filesystemSupportsBlockLevelDedup() {
        // Unlike the compression check, this returns a Boolean, so an unknown mode shows up as
        // null rather than false. Only SPACE_ACCOUNTING_ALL_FLASH counts as dedup-capable.
        FilesystemSpaceAccountingMode spaceAccountingMode = getFileSystemSpaceAccountingMode();
        if (spaceAccountingMode == null) {
            return null;
        }
        return (spaceAccountingMode == FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_ALL_FLASH);
    }

    public static boolean isAllFlash() {
        return Platform.get().isAllFlash();
    }


    public static File addExtension(File file, String extension) {
        // Only the name is checked. When it already ends with the extension, the same File object
        // comes back, possibly relative. Otherwise the result is built from the absolute path, so
        // data/a.log with ".gz" becomes the absolute data/a.log.gz.
        if (file.getName().endsWith(extension)) {
            return file;
        } else {
            return new File(file.getAbsolutePath() + extension);
        }
    }

    public static File removeExtension(File file, String extension) {
        // Only a trailing suffix of the file name is cut, so /d.gz/f with ".gz" stays as it is.
        int i = file.getName().endsWith(extension) ? file.getAbsolutePath().length() - extension.length() : -1;
        if (i == -1) {
            return file;
        } else {
            return new File(file.getAbsolutePath().substring(0, i));
        }
    }

    /**
     * Calculate MD5 checksum in RFC 1864 form for file
     *
     * @param f
     * @return
     * @throws IOException
     */
    public static String calculateMD5(File f) throws IOException {
        try {
            // NoSuchAlgorithmException is turned into an unchecked IllegalStateException, so
            // callers only have to handle IOException.
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(f);
            try {
                is = new DigestInputStream(is, md);
                // Each read pulls one byte through the DigestInputStream, which feeds it to md;
                // the loop body is empty because the reads themselves do the work. Closing in
                // finally closes the wrapper and, with it, the file stream.
                while (is.read() != -1) {
                }
            } finally {
                is.close();
            }
            // A 16-byte MD5 digest encodes to a 24-character Base64 string ending in "==", not the
            // 32-character hex form.
            return Base64.encodeBase64String(md.digest());
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException();
        }
    }

    public static boolean validateHostname(String hostname) {
        // Accepts a single DNS label only: letters, digits and inner hyphens, with no dots and no
        // length limit. "host-1" and "a" pass; "-host", "host-" and "a.b" fail; null gives false.
        String pattern = "^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])$";
        return (hostname != null && hostname.matches(pattern));
    }

    /**
     * Returns the part of the source string before the last occurrence of delim
     * @param delim
     * @param source
     * @return
     */
    public static String trimAway(String delim, String source) {
        // For example, delim "/" with "a/b/c" gives "a/b". A null delim or source gives an empty
        // string.
        if (delim == null || delim == "" || source == null || source == "") {
            return "";
        }
        // A source without delim is returned whole.
        return source.lastIndexOf(delim) == -1 ? source : source.substring(0, source.lastIndexOf(delim));
    }

    public static String stripSpaces(String input) {
        if (input == null) {
            return input;
        }
        // Removes every run of whitespace, inner ones too, so " a b\tc " becomes "abc"; null is
        // passed back unchanged.
        return input.replaceAll("\\s+", "");
    }

    // Methods to convert between units
    public static double convertBytesToKB(long bytes) {
        // The divisor comes from UtilBase, and the quotient is rounded to two places by
        // roundToDecimalPlace.
        return roundToDecimalPlace(bytes / KILO_BYTE, 2);
    }

    public static double convertBytesToMB(long bytes) {
        return roundToDecimalPlace(bytes / THROUGHPUT_MEGA, 2);
    }

    public static double convertMBToBytes(double MB) {
        return MB * THROUGHPUT_MEGA;
    }

    public static double convertTBtoGB(double TB) {
        return TB * KILO_BYTE;
    }

    public static double convertBytesToGB(long bytes) {
        return convertBytesToGB(bytes, 2);
    }

    public static double convertBytesToGB(long bytes, int decimalPlaces) {
        return roundToDecimalPlace(bytes / GIGA_BYTE, decimalPlaces);
    }

    public static double convertBytesToGiB(long bytes) {
        // Unlike convertBytesToGB, this skips rounding and keeps full double precision.
        return (bytes / GIGA_BYTE);
    }

    public static double convertBytesToGiB(double bytes) {
        return (bytes / GIGA_BYTE);
    }

    public static long convertMicroToMilli(long microSeconds) {
        // Rounds half up with Math.round, so 1499 microseconds give 1 ms and 1500 give 2 ms.
        return Math.round(microSeconds / 1000d);
    }

    public static double convertMicroToMilliDouble(long microSeconds) {
        // Keeps one decimal place, so 1234 microseconds come out as about 1.2 ms.
        return roundToDecimalPlace(microSeconds / 1000d, 1);
    }

    public static double convertTRUS10Kto100(int trus) {
        // Divides by 100 and rounds to two places, so 9950 gives 99.5.
        return roundToDecimalPlace(trus / 100d, 2);
    }

    public static double convertRealToPercent(double real) {
        // Turns a fraction into a percentage with two decimals, so 0.5 gives 50.0.
        return roundToDecimalPlace(real * 100d, 2);
    }

    public static long convertMegabitsToBytes(long mbps) {
        return mbps * MEGABIT_TO_BYTE_CONVERSION;
    }

    public static long convertBytesToMegabits(long bytes) {
        // Integer division truncates, so bytes short of one more megabit's worth are dropped.
        return bytes / MEGABIT_TO_BYTE_CONVERSION;
    }

    public static String convertSecondsToDays(double seconds) {
        String returnValue = "";
        // Each unit is worked out from the full seconds and then reduced modulo the next larger
        // unit. For 90061 seconds: days 1.04 gives 1, hours 25.02 mod 24 gives 1, minutes 1501.02
        // mod 60 gives 1, so the result is "1 day 1 hour 1 minute ". Leftover seconds are dropped.
        double minutes = seconds / 60;
        double hours = seconds / 3600;
        double days = seconds / 86400;

        int intDays = (int)days;
        int intHours = (int)(hours % 24);
        int intMinutes = (int)(minutes % 60);

        // Zero days and zero hours are left out, but minutes are always written, so 30 seconds
        // give "0 minutes ". Every result ends with a space.
        if (intDays == 1) {
            returnValue += intDays + " day ";
        } else if (intDays > 1) {
            returnValue += intDays + " days ";
        }
        if (intHours == 1) {
            returnValue += intHours + " hour ";
        } else if (intHours > 1) {
            returnValue += intHours + " hours ";
        }

        if (intMinutes == 1) {
            returnValue += intMinutes + " minute ";
        } else {
            returnValue += intMinutes + " minutes ";
        }



        return returnValue;
    }

    /**
     * Round off the given double variable value to nearest 2 decimal places value
     * @param d value to be rounedoff
     * @return rounded value
     */
    public static double roundToDecimalPlace(double d) {
        return roundToDecimalPlace(d, 2);
    }


    public static Date getTime7DaysAgo() {
        // Seven calendar days back from now in the default time zone, by way of addDays with a
        // null date.
        return addDays(null, -7);
    }

    public static Date get24HoursAgo(Date date) {
        // Moves by one calendar day, not a fixed 24 hours, so across a daylight-saving change the
        // gap is 23 or 25 hours. A null date means now.
        return addDays(date, -1);
    }

    public static Date get24HoursAfter(Date date) {
        return addDays(date, 1);
    }

    public static Date addDays(Date date, int days) {
        // A null date stands for the current time. The Calendar uses the default time zone, and
        // the Date passed in is left unchanged; the add methods below follow the same pattern.
        if(date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    public static Date addMinutes(Date date, int minutes) {
        if(date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    public static Date addSeconds(Date date, int secs) {
        if(date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, secs);
        return calendar.getTime();
    }

    public static Date addMilliSeconds(Date date, int millisecs) {
        if(date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MILLISECOND, millisecs);
        return calendar.getTime();
    }

    public static Date addHours(Date date, int hours) {
        if(date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    /**
     * Given a gap time will return the current time moved forward to the next multiple of the gap within the hour
     * ex: in a system with a gap of 5 minutes and a current time of 1:07:01
     * the returned date will be 1:10:01
     *
     * @param gap
     * @return
     */
    public static Date getMinutesAfterTheHour(final int gap) {
        int interval = gap;

        Calendar cal = Calendar.getInstance();

        int currentMinute = cal.get(Calendar.MINUTE);

        // Minutes to the next multiple of gap. When the current minute is already a multiple, a
        // full gap is added, so gap 5 at 1:10:30 gives 1:15:30. Seconds and milliseconds are kept,
        // and a gap of 0 throws ArithmeticException.
        int remainingMinutes = interval - (currentMinute % interval);

        // Calendar.add carries into the hour, so gap 15 at 1:50 gives 2:00 and gap 7 at 1:58 adds
        // 5 minutes, giving 2:03.
        cal.add(Calendar.MINUTE, remainingMinutes);
        return new Date(cal.getTimeInMillis());
    }

    public static Date genRandomDate(Random random) {
        // Draws an offset below now, then shifts it by now rounded down to 10,000 ms, so the
        // resulting dates fall between about now and about twice now in epoch milliseconds.
        long now = new Date().getTime();
        long time = genRandomLong(random, true, now);
        if (time >= now) {
            System.out.println("time is too big: " + time);
        } else if (time < 10) {
            System.out.println("time is too small: " + time);
        }

        // Offsets of 0 to 9 ms are replaced by now itself; the messages above only report and do
        // not reject.
        time = ((time >= 10) && (time <= now)) ? time : now;
        // now / 10000 is long division, so Math.ceil already receives a whole number and the shift
        // is now rounded down, e.g. 1234567 gives 1230000.
        return new Date(time + (long)(Math.ceil(now / 10000) * 10000.0));
    }

    /**
     * Generates a random int from 0 up to max
     * @param random
     * @param positiveOnly
     * @param max
     * @return
     */
    public static int genRandomInt(Random random, boolean positiveOnly, long max) {
        // Scales a random float by max and truncates toward zero, so max 100 with a draw of 0.4237
        // gives 42.
        return (int) (max * genRandomFloat(random, positiveOnly));
    }

    public static int genRandomIntEndingWith(Random random, boolean positiveOnly, long max, int endingNumber) {
        int rn = genRandomInt(random, positiveOnly, max);
        int remainder = rn % 10;
        int retNum = rn;

        if (remainder != endingNumber) {
            // Replaces the last decimal digit and stays in the same decade: 42 with ending 7 gives
            // 47, and 98 with ending 3 gives 93. The result can therefore be up to 9 above the
            // value drawn.
            retNum = rn - remainder + endingNumber;
        }

        return retNum;
    }

    public static int genRandomIntStartingWith(Random random, boolean positiveOnly, long max, int startingNumber) {
        // max loses one decimal digit for a one-digit prefix and two for a two-digit prefix, so
        // the prefixed text keeps about the original length. Max 1000 with prefix 7 draws below
        // 100, e.g. 42, and returns 742.
        max = max/((startingNumber > 9) ? 100 : 10);
        int rn = genRandomInt(random, positiveOnly, max);
        // The number is built as text and then parsed. If the text is beyond int range, parsing
        // fails, a message is printed and 0 is returned.
        String strRn = (rn < 0) ? ("-" + Integer.toString(startingNumber) + Integer.toString(0-rn)):(Integer.toString(startingNumber) + Integer.toString(rn));

        int retNum = 0;
        try {
            retNum = Integer.parseInt(strRn);
        } catch (Exception e) {
            System.out.println("Invalid number exception in genRandomIntStartingWith while parsing '" + strRn + "'");
        }

        return retNum;
    }

    /**
     * Generates a random long from 0 up to max
     * @param random
     * @param positiveOnly
     * @param max
     * @return
     */
    public static long genRandomLong(Random random, boolean positiveOnly, long max) {
        // Same scaling as genRandomInt but truncated to long. Because a float carries about 24
        // bits, a max near current epoch milliseconds yields values in steps of roughly 100,000.
        return (long) (max * genRandomFloat(random, positiveOnly));
    }

    public static long genRandomLongEndingWith(Random random, boolean positiveOnly, long max, int endingNumber) {
        long rn = genRandomLong(random, positiveOnly, max);
        long remainder = rn % 10;
        long retNum = rn;

        if (remainder != endingNumber) {
            // Same last-digit replacement as genRandomIntEndingWith, on a long.
            retNum = rn - remainder + endingNumber;
        }

        return retNum;
    }

    public static long genRandomLongStartingWith(Random random, boolean positiveOnly, long max, int startingNumber) {
        max = max/((startingNumber > 9) ? 100 : 10);
        long rn = genRandomLong(random, positiveOnly, max);

        String strRn = (rn < 0) ? ("-" + Integer.toString(startingNumber) + Long.toString(0-rn)):(Integer.toString(startingNumber) + Long.toString(rn));

        long retNum = 0;
        try {
            retNum = Long.parseLong(strRn);
        } catch (Exception e) {
            System.out.println("Invalid number exception in genRandomIntStartingWith while parsing '" + strRn + "'");
        }

        return retNum;
    }

    /**
     * Generates a random float between 0 and 1
     * @param random generator to use; a time-seeded one is created if null
     * @param positiveOnly
     * @return
     */
    public static float genRandomFloat(Random random, boolean positiveOnly) {
        if (random == null) {
            // init random number generator
            random = new Random((new Date()).getTime());
        }

        float num = (float)random.nextDouble();
        if (positiveOnly && num < 0) {
            num = -num;
        }

        return num;
    }

    public static float genRandomFloatStartingWith(Random random, boolean positiveOnly, int startingNumber) {
        float rn = genRandomFloat(random, positiveOnly);
        // The prefix fills the first two decimal places and the random part starts at the third:
        // prefix 7 with a draw of 0.5 gives 0.07 + 0.0005 = 0.0705.
        return (rn < 0) ? (rn * 0.001f - startingNumber / 100f):(startingNumber / 100f + rn * 0.001f);
    }


    public static String prependString(String srcString, String paddingString, int desiredLength) {
        int cLength = srcString.length();
        StringBuffer buff = new StringBuffer("");
        // Appends paddingString once for each missing character, so a multi-character pad makes
        // the result longer than asked: ("42", "ab", 4) gives "abab42". A source already at or
        // past desiredLength comes back unchanged.
        for (; cLength < desiredLength; cLength++) {
            buff.append(paddingString);
        }
        buff.append(srcString);
        return buff.toString();
    }

    public static String toFixedLengthNumber(long num, int desiredLength) {
        // Zero-pads a decimal number, so (42, 5) gives "00042".
        return prependString(Long.toString(num), "0", desiredLength);
    }

    public static int uuidToInt(String uuid) {
        if (uuid == null || uuid.equals("")) {
            return 1;
        }

        // Reads only the last character, takes its value as a hex digit and adds one, so results
        // run from 1 to 16: "...7" gives 8, and "...a" or "...A" gives 11. Null or empty gives 1,
        // and a non-hex last character falls to the default 0 and also gives 1.
        String lastDigit = uuid.substring(uuid.length() - 1);
        int num = 1;
        if (Character.isDigit(lastDigit.charAt(0))) {
            try {
                num = Integer.parseInt(lastDigit);
            } catch (Exception e) {
                System.out.println("Programming error in uuidToDigit: lastDigit=" + lastDigit);
            }
        } else {
            switch(lastDigit.charAt(0)) {
            case 'A':
            case 'a':
                num = 10;
                break;
            case 'B':
            case 'b':
                num = 11;
                break;
            case 'C':
            case 'c':
                num = 12;
                break;
            case 'D':
            case 'd':
                num = 13;
                break;
            case 'E':
            case 'e':
                num = 14;
                break;
            case 'F':
            case 'f':
                num = 15;
                break;

            default:
                num = 0;
                break;
            }
        }

        return num + 1;
    }

    public static void checkNotNull(String description, Object o) {
        if (o == null) {
            throw new IllegalArgumentException("null value:" + description);
        }
    }

    public static void checkNotNullAndNotEmpty(String description, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("null or empty value:" + description);
        }
    }

    public static boolean vmSubdirMatchesGroupSourceSubdir(String vmSubdir, String groupSrcDir) {
        // A blank value on either side never matches, even blank against blank.
        if(StringUtils.isBlank(vmSubdir) || StringUtils.isBlank(groupSrcDir)){
            return false;
        }

        /*
        Remove the leading slash, if there is one. So we don't care if the strings being compared are
        /path/to/vm/dir, or path/to/vm/dir.
         */
        String vmSubdirPath = (vmSubdir.indexOf("/") == 0 && vmSubdir.length() > 1)? vmSubdir.substring(1) : vmSubdir;
        String groupSrcDirPath = (groupSrcDir.indexOf("/") == 0 && groupSrcDir.length() > 1)? groupSrcDir.substring(1) : groupSrcDir;

        /*
        Add a trailing slash, if there isn't one already. Once again don't care if the strings being
        compared are /path/to/vm/dir, or /path/to/vm/dir/.
         */
        vmSubdirPath = (vmSubdirPath.lastIndexOf("/") != (vmSubdirPath.length() - 1))? (vmSubdirPath + "/") : vmSubdirPath;
        groupSrcDirPath = (groupSrcDirPath.lastIndexOf("/") != (groupSrcDirPath.length() - 1))? (groupSrcDirPath + "/") : groupSrcDirPath;

        return groupSrcDirPath.equals(vmSubdirPath);
    }

    public static void checkValidUUID(String description, String uuid) {
        // Any Throwable from UUID.fromString, including the NullPointerException for null, becomes
        // an IllegalArgumentException that names only the description, not the bad value.
        try {
            // Let it throw illegal argument exception to avoid partial check
            UUID.fromString(uuid);
        } catch (Throwable t) {
            throw new IllegalArgumentException("invalid value:" + description);
        }
    }

    /**
     * Checks if a string is a legit UUID, by attempting to parse it with the UUID class. If we can parse
     * it without throwing an exception, return true. Otherwise, return false.
     * @param uuid - the uuid String to check
     * @return - true if the string can be parsed without throwing an exception as a UUID
     */
    public static boolean isValidUUID(String uuid){
        try{
            // The JDK parser decides; null gives false because that exception is caught too.
            UUID.fromString(uuid);
            return true;
        } catch (Throwable t){
            return false;
        }
    }


    public static void checkGreaterThanZero(String description, int number) {
        // Zero counts as invalid, along with negative numbers.
        if (number <= 0) {
            throw new IllegalArgumentException("less or equals to 0:" + description);
        }
    }

    public static String printableString(Object[] objects, int limit) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // Stops after limit elements. A comma follows each printed element except the array's own
        // last one, so ([a,b,c], 2) gives "[a,b,...]" and ([a,b], 2) gives "[a,b]".
        for (int i = 0; i < objects.length && i < limit; i++) {
            sb.append(objects[i]);
            if (i != objects.length - 1) {
                sb.append(',');
            }
        }
        if (objects.length > limit) {
            sb.append("...");
        }
        sb.append(']');
        return sb.toString();
    }

    public static String printableString(List<?> objects, int limit) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (objects != null) {
            // Same layout as the array version, but a null list prints as "[]".
            for (int i = 0; i < objects.size() && i < limit; i++) {
                sb.append(objects.get(i));
                if (i != objects.size() - 1) {
                    sb.append(',');
                }
            }
            if (objects.size() > limit) {
                sb.append("...");
            }
        }

        sb.append(']');
        return sb.toString();
    }

    public static final int DEFAULT_LIMIT_ON_MESSAGE = 1000;

    // Compact the names by utilizing numerical range
    public static String rangeCompactedRepresentation(List<String> names, int limit, String numSeparator, Logger lg) {
        // RangeSplitter does the grouping and applies the size limit; this method only passes the
        // arguments through.
        RangeSplitter split = new RangeSplitter(names, limit, numSeparator, lg);
        return split.toString();
    }

    public static String rangeCompactedRepresentation(List<String> names, String numSeparator, Logger lg) {
        return rangeCompactedRepresentation(names, DEFAULT_LIMIT_ON_MESSAGE, numSeparator, lg);
    }

    public static String rangeCompactedRepForTupleList(List<Tuple<Long, String>> resultList, String numSeparator, Logger lg) {
        List<String> names = null;
        // Uses getT1 of each tuple as the name. A null or empty list passes null names on to
        // RangeSplitter.
        if (resultList != null && !resultList.isEmpty()) {
            names = new ArrayList<String>();
            for (Tuple<Long, String> t : resultList) {
                names.add(t.getT1());
            }
        }

        return rangeCompactedRepresentation(names, DEFAULT_LIMIT_ON_MESSAGE, numSeparator, lg);
    }

    public static String listToString(List<String> list, String defaultMessage) {
        return listToString(list, defaultMessage, 5);
    }

    public static String listToString(List<String> list, String defaultMessage, int maxItems) {
        String result = defaultMessage;
        if (list == null) {
            return defaultMessage;
        }

        if (!list.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            int count = 0;

            // Joins at most maxItems entries with ", " and gives no sign that more were cut:
            // (["a","b","c"], "none", 2) gives "a, b". A null or empty list gives defaultMessage.
            for (String  error : list) {
                if (count > 0) {
                    buf.append(", ");
                }
                buf.append(error);

                if (++count >= maxItems) {
                    break;
                }
            }
            result = buf.toString();
            return result;
        }
        return result;
    }

    public static String encodePath(String s) {
        if (s == null) {
            return null;
        }
        int length = s.length();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            // Letters and digits pass straight through. Only the five XML special characters are
            // escaped; "/", spaces and all else are kept. For example, a<b becomes a&lt;b.
            if (Character.isLetterOrDigit(c)) {
                result.append(c);
            } else {
                switch (c) {
                case '"':
                    result.append("&quot;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                default:
                    result.append(c);
                }
            }
        }
        return result.toString();
    }

    // Adds the default schedule of the given type to the map if the map has none of that type.
    public static void addDefaultScheduleIfNotFoundInMap(Map<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType, VirtualMachineSnapshotSchedule> defaultScheduleMap,
            VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType scheduleType) {

        if (!defaultScheduleMap.containsKey(scheduleType)) {
            VirtualMachineSnapshotSchedule defaultSchedule = com.pelvemex.api.rest.util.Util
                    .buildDefaultScheduleByType(scheduleType);
            defaultScheduleMap.put(scheduleType, defaultSchedule);
        }
    }

    public static void addDefaultScheduleIfNotFoundInMap310(Map<com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType,
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule> defaultScheduleMap,
                    com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType scheduleType) {

        // Same as addDefaultScheduleIfNotFoundInMap, but for the v310 schedule types; an entry
        // that already exists for the type is left alone.
        if (!defaultScheduleMap.containsKey(scheduleType)) {
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule defaultSchedule =
                    com.pelvemex.api.rest.util.Util.buildDefaultScheduleByType(scheduleType);
                    defaultScheduleMap.put(scheduleType, defaultSchedule);
        }
    }

    /**
     * For a given schedule in v310schedule model object, calculates the largest gap in hours and returns a
     * resonable lag warning string to define if the biggest existing gap in the schedule is smaller than the minimum
     * allowed gap in a schedule.
     * @param v310schedule
     * @return - null if there is no lag warning, or a String describing why the schedule is a lag warning.
     */
    public static String getScheduleLagWarnings(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule v310schedule) {

        // Maps the v310 type onto the older enum. Any type other than these four, HOURLY included,
        // stays HOURLY.
        VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type = VirtualMachineSnapshotScheduleType.HOURLY;
        if(v310schedule.getType().equals(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY)){
            type = VirtualMachineSnapshotScheduleType.DAILY;
        } else if(v310schedule.getType().equals(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY)){
            type = VirtualMachineSnapshotScheduleType.MONTHLY;
        } else if(v310schedule.getType().equals(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY)){
            type = VirtualMachineSnapshotScheduleType.WEEKLY;
        } else if(v310schedule.getType().equals(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY)){
            type = VirtualMachineSnapshotScheduleType.QUARTERLY;
        }

        // A retention of -1 is taken as an inactive schedule; any other value, 0 included, counts
        // as active.
        boolean isActiveSchedule = v310schedule.getRetentionSourceMinutes() != -1;

        return getScheduleLagWarnings(type, v310schedule.getCronExpressions(), isActiveSchedule);
    }

    public static String getScheduleLagWarnings(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType type,
            List<String> cronExpressions, boolean isActiveSchedule) {

        // The gap in hours is 1 for an active hourly schedule, taken from the cron days and times
        // for an active daily or weekly one, and 0 otherwise, which covers monthly, quarterly and
        // inactive schedules. A gap of 0 makes getReplicatedVmsOnDefaultSchedule accept any lag
        // threshold, so every replicated VM on the default schedule gets named.
        int biggestLagGap = 0;

        if(isActiveSchedule){
            if(type == VirtualMachineSnapshotScheduleType.HOURLY){
                biggestLagGap = 1;
            }else if(type == VirtualMachineSnapshotScheduleType.DAILY || type == VirtualMachineSnapshotScheduleType.WEEKLY){
                String timesOfDay = com.pelvemex.api.rest.util.Util.getTimesOfDayFromCronList(cronExpressions);
                String daysOfWeek = com.pelvemex.api.rest.util.Util.getDaysOfWeekFromCronList(cronExpressions);
                biggestLagGap = com.pelvemex.api.rest.util.Util.findBiggestGapInScheduleInHours(daysOfWeek, timesOfDay);
            }
        }

        return getLagWarningFromSmallestGapOfBiggestGapOfSchedules(biggestLagGap, isActiveSchedule);

    }

    /**
     * Builds a lag warning naming the replicated VMs on the default schedule whose lag threshold is below the
     * given gap. If there are no such VMs, null is returned.
     * @param biggestLagGap - the biggest gap in the schedule that we're checking
     * @param isActiveSchedule - true if we're checking an active schedule, false if we're checking an None schedule
     * @return - null if there is no lag warning, a String describing the warning otherwise.
     */
    private static String getLagWarningFromSmallestGapOfBiggestGapOfSchedules(int biggestLagGap, boolean isActiveSchedule) {

        // Collects the VMs whose lag threshold is below the gap and turns them into a quoted,
        // comma-separated string; an empty string means there is no warning.
        List<VirtualMachine> vmList = getReplicatedVmsOnDefaultSchedule(biggestLagGap);
        String vmNames = prettyPrintVms(vmList);
        String lagWarning = null;

        // The String that Log.log returns is handed back as the warning. The inactive case uses
        // the no-schedule message, and the active case uses the potential-breach message.
        if (vmNames.length() > 0) {
            if (!isActiveSchedule) {
                lagWarning = Log.log(Log.Message.REPL_LAG_THRESHOLD_NO_SCHEDULE, vmNames);
            } else {
                lagWarning = Log.log(Log.Message.REPL_LAG_THRESHOLD_POTENTIAL_BREACH, vmNames);
            }
        }

        return lagWarning;
    }

    public static int getBiggestv310LagGap(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule v310SnapshotSchedule){
        // Same gap rules as getScheduleLagWarnings, read directly from the v310 types: 1 for
        // active hourly, taken from the crons for active daily or weekly, and 0 for everything
        // else.
        int biggestLagGap = 0;
        if(v310SnapshotSchedule.getRetentionSourceMinutes() != -1){
            if(v310SnapshotSchedule.getType() == com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY){
                biggestLagGap = 1;
            } else if(v310SnapshotSchedule.getType() == com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY
                    || v310SnapshotSchedule.getType() == com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY){
                String timesOfDay = com.pelvemex.api.rest.util.Util.getTimesOfDayFromCronList(v310SnapshotSchedule.getCronExpressions());
                String daysOfWeek = com.pelvemex.api.rest.util.Util.getDaysOfWeekFromCronList(v310SnapshotSchedule.getCronExpressions());
                biggestLagGap = com.pelvemex.api.rest.util.Util.findBiggestGapInScheduleInHours(daysOfWeek, timesOfDay);
            }
        }

        return biggestLagGap;
    }

    public static String getScheduleLagWarningForSystemDefaultSchedule() throws IOException {

        // The assert is checked only when assertions are enabled.
        Map<String, List<SnapshotJob>> snapshotJobMap = SnapshotManager.getInstance().getAllJobsAsMap();
        assert (snapshotJobMap != null && !snapshotJobMap.isEmpty()) : "Fetched an empty/null snapshot job map which the system should have initialized.";

        // Jobs for the system default schedule are stored under the fixed key "system-default".
        List<SnapshotJob> systemDefaultJobs = snapshotJobMap.get("system-default");
        boolean isActiveSchedule = false;
        int smallestGapOfBiggestGapOfSchedules = 0;

        // isActiveSchedule becomes true if any default job keeps snapshots, and the loop keeps the
        // smallest positive biggest-gap. For gaps 24, 0 and 1 the result is 1. Zeros are ignored,
        // and if every gap is 0 the check runs with 0, which names every replicated VM on the
        // default schedule.
        for (SnapshotJob job : systemDefaultJobs) {
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule schedule = Adapter.toSnapshotSchedule(job);
            if(schedule.getRetentionSourceMinutes() != -1){
                isActiveSchedule = true;
            }

            int biggestGapOfSchedule = getBiggestv310LagGap(schedule);
            if(biggestGapOfSchedule > 0){
                if(smallestGapOfBiggestGapOfSchedules == 0 || biggestGapOfSchedule < smallestGapOfBiggestGapOfSchedules){
                    smallestGapOfBiggestGapOfSchedules = biggestGapOfSchedule;
                }
            }
        }

        return getLagWarningFromSmallestGapOfBiggestGapOfSchedules(smallestGapOfBiggestGapOfSchedules, isActiveSchedule);
    }

    /**
     * Returns a list of the VMs with the default system schedule, that have a lag threshold below lagThresholdHours
     * (or any lag threshold if lagThresholdHours is 0) in the outgoing replications.
     * Any VMs without a system default schedule, or without outgoing replication are ignored, because
     * their lag warning cannot be fixed by the user changing the system schedule.
     * @param lagThresholdHours - the maximum amount of hours a replicated VM might lag with outgoing replication.
     * @return - the collected VMs.
     */
    public static List<VirtualMachine> getReplicatedVmsOnDefaultSchedule(int lagThresholdHours){
        // A VM counts as being on the system default schedule when the job map has no entry for
        // its uuid.
        Collection<VirtualMachine> allVms = HypervisorMultiplexor.getInstance().allVirtualMachines();
        ArrayList<VirtualMachine> selectedVms = new ArrayList<VirtualMachine>();
        Map<String, List<SnapshotJob>> snapshotJobs = new HashMap<String, List<SnapshotJob>>();

        // If the job map cannot be loaded, the empty map stays in place, so every VM is treated as
        // being on the default schedule.
        try {
            snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();
        } catch (Exception ex) {
            logger.debug("Failed to getAllJobsAsMap()" + ex.getMessage());
        }

        for (VirtualMachine vm : allVms) {
            List<SnapshotJob> jobList = snapshotJobs.get(vm.uuid());
            boolean isSystemDefault = (jobList == null);

            if (!isSystemDefault) {
                continue;
            }

            // Only outgoing replication configurations are looked at, and among them only those
            // that are themselves on the system default; VMs without one are skipped.
            Collection<ReplVmConfiguration> replConfigs = ReplManager.getInstance().findOutgoingReplVmConfigurations(vm.uuid());

            if (CollectionUtils.isEmpty(replConfigs)) {
                continue;
            }

            for (ReplVmConfiguration replConfig : replConfigs) {
                if (replConfig == null || !replConfig.isSystemDefault()) {
                    continue;
                }
                // With a 24-hour gap, a configuration whose threshold is 12 hours is selected and
                // one at 24 is not; a gap of 0 selects any threshold. The break adds each VM at
                // most once.
                boolean lagTooSmall = lagThresholdHours == 0 || replConfig.getLagThresholdHours() < lagThresholdHours;
                if (lagTooSmall) {
                    selectedVms.add(vm);
                    break;
                }
            }

        }

        return selectedVms;
    }

    /**
     * Returns a String of comma separated minutes of the hour form the cron expressions
     * 0, 15, 30, 45, for example.
     * @param cronList
     * @return
     */
    public static String getMinutesOfHourFromCronList(List<String> cronList) {
        List<String> minutesOfHour = new ArrayList<>();

        for (String cron : cronList) {
            // Takes the second space-separated field, so "0 15 * * * ?" contributes "15", and a
            // list of three such crons might give "0, 15, 30". An expression with fewer than two
            // fields throws ArrayIndexOutOfBoundsException.
            String[] tokens = cron.split(" ");
            String minutes = tokens[1];
            minutesOfHour.add(minutes);
        }

        return StringUtils.join(minutesOfHour, ", ");
    }

    public static int getMinutesOfHourFromCronExpression(String cronExpression) {
        String[] tokens = cronExpression.split(" ");
        String minutes = tokens[1];
        try {
            // Reads the same second field; anything that is not a plain integer, such as "*" or
            // "0/15", gives 0.
            return Integer.parseInt(minutes);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String prettyPrintVms(Collection<CollectorVirtualMachine> vms){
        // Lists.transform returns a lazy view, so each name is read from its VM only when
        // prettyPrintVmString asks for it.
        List<String> prettyPrintedVms = Lists.transform(Lists.newArrayList(vms), new Function<CollectorVirtualMachine, String>(){
            @Override
            public String apply(CollectorVirtualMachine input) {
                return input.vm().name();
            }});

        return prettyPrintVmString(prettyPrintedVms);
    }

    public static String prettyPrintVms(List<VirtualMachine> vms){
        List<String> prettyPrintedVms = Lists.transform(Lists.newArrayList(vms), new Function<VirtualMachine, String>(){
            @Override
            public String apply(VirtualMachine input) {
                return input.name();
            }});

        return prettyPrintVmString(prettyPrintedVms);
    }

    public static String prettyPrintVmString(List<String> vms){
        String prettyPrintedVms = "";
        // Null names are skipped but still use up an index, and the tail logic goes by the list
        // size, not by how many names were printed.
        for(int i = 0; i < vms.size(); i++) {
            String vmName = vms.get(i);
            if(vmName == null || vmName == ""){
                continue;
            }
            prettyPrintedVms += "'" + vmName + "', ";
            // With 7 or more names, the text stops after the fifth entry (index 4) and adds "and N
            // others" with N = size - 5, so eight names give "'a', 'b', 'c', 'd', 'e', and 3
            // others".
            if(vms.size() >= 7 && i == 4) {
                prettyPrintedVms += "and " + (vms.size() - 5) + " others";
                break;
            }
        }

        // For fewer than 7 names the trailing ", " is cut, so ["a","b"] gives "'a', 'b'"; longer
        // lists end with the tail text instead.
        if(vms.size() > 0 && vms.size() < 7 && prettyPrintedVms.length() > 0) {
            prettyPrintedVms = prettyPrintedVms.substring(0, prettyPrintedVms.length() - 2);
        }

        return prettyPrintedVms;
    }

    public static String prettyPrintVmUuIds(List<String> vms) {
        StringBuilder prettyPrintedVms = new StringBuilder();
        for(int i = 0; i < vms.size(); i++) {
            prettyPrintedVms.append("'" + vms.get(i) + "', ");
            // Cuts the same way as prettyPrintVmString but through the PP_ constants, and does not
            // skip null entries, which print as 'null'.
            if(vms.size() >= PP_MAX_UUID_PER_LINE && i == PP_MAX_UUID_PER_ITER) {
                prettyPrintedVms.append("and " + (vms.size() - (PP_MAX_UUID_PER_ITER + 1)) + " others");
                break;
            }
        }

        // An empty list returns ""; for 1 to 6 entries the last ", " is dropped.
        if(vms.size() > 0 && vms.size() < PP_MAX_UUID_PER_LINE) {
            return prettyPrintedVms.substring(0, prettyPrintedVms.length() - 2);
        }

        return prettyPrintedVms.toString();
    }
    /**
     * Return a primitive double by parsing a Double, null safe.
     * @param value
     * @return
     */
    public static double toPrimitive(Double value) {
        return value == null ? 0.0 : value.doubleValue();
    }

    /**
     * Return a primitive int by parsing a Integer, null safe.
     * @param value
     * @return
     */
    public static int toPrimitive(Integer value) {
        return value == null ? 0 : value.intValue();
    }

    /**
     * Return a primitive long by parsing a Long, null safe.
     * @param value
     * @return
     */
    public static long toPrimitive(Long value) {
        return value == null ? 0 : value.longValue();
    }

    /**
     * Compare two strings and determine if they are the same or not
     *
     * @param source the source string
     * @param other the other string to compare
     *
     * @return true if the two are the same or false otherwise
     */
    public static boolean areSourceAndOtherStringSame(String source, String other) {
        boolean sourceIsBlank = org.apache.commons.lang.StringUtils.isBlank(source);
        boolean otherIsBlank = org.apache.commons.lang.StringUtils.isBlank(other);

        // Blank means null, empty or whitespace-only, and all blanks count as equal. Non-blank
        // strings must match exactly, so "a" and " a" differ.
        if (sourceIsBlank && otherIsBlank) {
            return true;
        }
        if(!sourceIsBlank && otherIsBlank){
            return false;
        }
        if(sourceIsBlank && !otherIsBlank){
            return false;
        }
        return source.equals(other);
    }

    // Strips a leading pelvemex/ prefix off a subdir path.
    public static String stripPelvemexFromSubdirPath(String subdir) {
        // Blank input, null included, comes back unchanged.
        if (org.apache.commons.lang.StringUtils.isBlank(subdir)) {
            return subdir;
        }

        // Only one of the two prefix forms is removed, matched with case at the very start; a path
        // where the prefix appears further in is returned as it is.
        if (subdir.startsWith("pelvemex/")) {
            subdir = subdir.substring("pelvemex/".length());
        } else if (subdir.startsWith("/pelvemex/")) {
            subdir = subdir.substring("/pelvemex/".length());
        }
        return subdir;
    }

    public static boolean checkApiGenerationVersion(String apiVersion, String minimumApiVersion) {
        boolean result = false;

        if(StringUtils.isBlank(apiVersion) || StringUtils.isBlank(minimumApiVersion)){
            return result;
        }

        // Every "v" is stripped, and what remains must be exactly major.minor; a third part, as in
        // "3.1.0", returns false.
        String apiVersionNumber = apiVersion.replaceAll("v", "");
        String[] apiVersionNumbers = apiVersionNumber.split("\\.");
        if(apiVersionNumbers == null || apiVersionNumbers.length != 2) {
            return false;
        }

        // A non-numeric part makes Integer.valueOf throw NumberFormatException instead of
        // returning false.
        Integer apiVersionMajor = Integer.valueOf(apiVersionNumbers[0]);
        Integer apiVersionMinor = Integer.valueOf(apiVersionNumbers[1]);

        String minApiVersionNumber = minimumApiVersion.replaceAll("v", "");
        String[] minApiVersionNumbers = minApiVersionNumber.split("\\.");
        if(minApiVersionNumbers == null || minApiVersionNumbers.length != 2){
            return false;
        }

        Integer minApiVersionMajor = Integer.valueOf(minApiVersionNumbers[0]);
        Integer minApiVersionMinor = Integer.valueOf(minApiVersionNumbers[1]);

        // Parts compare as integers, so "v3.10" meets a minimum of "v3.9". For 3.10 against 3.2
        // the majors are equal and 10 >= 2, giving true.
        if(apiVersionMajor > minApiVersionMajor
                || (apiVersionMajor.equals(minApiVersionMajor) && apiVersionMinor >= minApiVersionMinor)) {
            return true;
        }

        return result;
    }

    public static boolean isMatchingFQDN(String address) {

        // Anchored at both ends, so find() in findAllMatches acts as a full match. The lookahead
        // limits the whole string to 254 characters, each label is limited to 63 characters, and
        // the final part must be two or more letters.
        String captureFqdnPattern = "(?=^.{1,254}$)(^(?:(?!\\d+\\.|-)[a-zA-Z0-9_\\-]{1,63}(?<!-)\\.?)+(?:[a-zA-Z]{2,})$)";
        Pattern fqdnPattern = Pattern.compile(captureFqdnPattern);

        // The dot inside the label group is optional, so a single word such as "localhost" also
        // satisfies the pattern; the dot check below is what rejects it. A null address gives a
        // null match and therefore false.
        Matcher match = findAllMatches(fqdnPattern, address);

        if (match == null) {
            return false;
        }

        // e.g. reject strings such as 'localhost'
        if (!address.contains(".")) {
            return false;
        }

        return true;
    }

    public static Matcher findAllMatches(Pattern pattern, String input) {
        if (pattern == null || input == null) {
            return null;
        }
        // Returns the Matcher sitting on the first match, so a caller can read its groups or call
        // find() again for later ones; null input or no match gives null.
        Matcher match = pattern.matcher(input);
        if (match.find()) {
            return match;
        }

        return null;
    }

    public static int getOrderedFormatMatchCount(List<String> expectedStrFormatTypes, String message) {
        int matchCount = 0;
        // i holds the position of the previous match and starts at -1, so the first search starts
        // at 0. Each expected specifier must come after the previous one, with no other %s, %d or
        // %b between them. ["%s","%d"] in "id %s count %d" gives 2; ["%s"] in "%d then %s" gives 0
        // because %d comes before the %s.
        int i = -1;
        for (String formatType : expectedStrFormatTypes) {
            int tmpIdx = i;
            // A missing specifier ends the count, and the matches found so far are returned.
            i = message.indexOf(formatType, i + 1);
            if (i == -1) {
                break;
            }
            // Specifiers other than %s, %d and %b skip these three checks and count as soon as
            // they are found.
            if (formatType.equals("%s") || formatType.equals("%b")) {
                int dPercPos = message.indexOf("%d", tmpIdx + 1);
                if (dPercPos > tmpIdx && dPercPos < i) {
                    return matchCount;
                }
            }
            if (formatType.equals("%s") || formatType.equals("%d")) {
                int bPercPos = message.indexOf("%b", tmpIdx + 1);
                if (bPercPos > tmpIdx && bPercPos < i) {
                    return matchCount;
                }
            }
            if (formatType.equals("%d") || formatType.equals("%b")) {
                int sPercPos = message.indexOf("%s", tmpIdx + 1);
                if (sPercPos > tmpIdx && sPercPos < i) {
                    return matchCount;
                }
            }
            matchCount++;
        }
        return matchCount;
    }

    public static void validateHasVmByPelvemexUuid(String pelvemexUuid, boolean requiresVmDisks, boolean isCreate) throws PelvemexException {

        // The association is looked up before the blank check, so a blank uuid still reaches
        // getInstanceUuid. A blank value on either side ends in ResourceNotFoundException for the
        // given uuid.
        String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);

        if (StringUtils.isBlank(pelvemexUuid) || StringUtils.isBlank(instanceUuid)) {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), pelvemexUuid);
        }

        validateHasVmByInstanceUuid(instanceUuid, requiresVmDisks, isCreate);
    }

    public static void validateHasVmByInstanceUuid(String instanceUuid, boolean requiresVmDisks, boolean isCreate) throws PelvemexException {

        // Check if VM is found.
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(instanceUuid);
        // Checks run in a fixed order: existence, then the snapshot capability for create
        // requests, then disks. The first failure throws.
        if (vm == null) {
            Log.log(Log.Message.RESOURCE_NOT_FOUND, VirtualMachine.class.getSimpleName(), instanceUuid);
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), instanceUuid);
        }

        if (isCreate) {
            // check supportability for operations on vm
            // currently all modify operation depends on snapshot capability
            Util.validateOperationPermittedOnVm(vm, VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
        }

        // check if vdisk is found for virtual machine
        if (requiresVmDisks) {
            // A null or empty disk collection fails with the v310 UnsupportedOperationException
            // naming the VM.
            Collection<VirtualDisk> disks = vm.disks();
            if (CollectionUtils.isEmpty(disks)) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("VM disks are missing for VM '" + vm.name() + "', operation is not supported.");
            }
        }
    }

    public static void validateOperationPermittedOnVm(VirtualMachine vm, VirtualMachineCapability.VirtualMachineCapabilityType type) throws com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        assert vm != null : "vm is null.";
        assert vm.getCapability() != null : "vm.getCapability() is null.";

        if (!vm.getCapability().isSupported(type)) {
            // The hypervisor name carries its own trailing space, or is empty, so a VM with no
            // known type gets "... for VM <uuid>".
            String hypervisorType = (vm.getHypervisorType() != null) ? (vm.getHypervisorType().getName() + " ") : "";
            // There are three messages. A Hyper-V VM with RSVD shared disks that is not
            // SHARED_LIVE "has" shared disks, a SHARED_LIVE one "represents" them, and any other
            // VM gets the plain message. Each is logged before the exception is thrown.
            if (vm.getHypervisorType() == HypervisorType.HYPERV && vm.getSharedModeOfDisks().contains(SharedDiskMode.RSVD)) {
                if (VirtualMachineType.SHARED_LIVE != vm.syntheticType()) {
                    Log.log(Log.Message.OPERATION_NOT_SUPPORTED, type.name() + " for " + hypervisorType + "VM " + vm.getPelvemexUuid() + ". VM has Hyper-V shared disks");
                    throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(type.name() + " not supported for " + hypervisorType + "VM " + vm.getPelvemexUuid()
                + ". VM has Hyper-V shared disks");
                } else {
                    Log.log(Log.Message.OPERATION_NOT_SUPPORTED, type.name() + " for " + hypervisorType + "VM " + vm.getPelvemexUuid() + ". VM represents Hyper-V shared disks");
                     throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(type.name() + " not supported for " + hypervisorType + "VM " + vm.getPelvemexUuid() + ". VM represents Hyper-V shared disks");
                }
            } else {
                Log.log(Log.Message.OPERATION_NOT_SUPPORTED, type.name() + " for " + hypervisorType + "VM " + vm.getPelvemexUuid());
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(type.name() + " not supported for " + hypervisorType + "VM " + vm.getPelvemexUuid());
            }

        }
    }

    /**
     * Verifies that the VM belongs to the snapshot to which the given SnapshotGlobalIdWrapper is mapped.
     * If no VM is found, this method throws an exception.
     *
     * @param snapshotGlobalIdWrapper
     *            The snapshot GlobalIdWrapper wrapper
     * @param requiresVmDisks
     *            True if the vm should contain disks.
     * @throws PelvemexException
     */
    public static void validateHasVmBySnapshotGlobalIdWrapper(SnapshotGlobalIdWrapper snapshotGlobalIdWrapper, boolean requiresVmDisks) throws PelvemexException {
        //Note this fails if the source VM was deleted (in which case we can't find it by UUID).
        SnapshotAttributes attr = null;
        try {
            // A lookup exception and a null result both become ResourceNotFoundException keyed by
            // the wrapper's text, after logging.
            attr = getSnapshotInventory().getSnapshotAttributes(snapshotGlobalIdWrapper);
        } catch (Exception e) {
            Log.log(Log.Message.VCACHE_CLONE_FROM_SNAPHOT_INSTANCE_UUID_NOT_FOUND_BY_SNAPSHOT_ID,
                    snapshotGlobalIdWrapper.toString(), Log.backtrace(e));
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), snapshotGlobalIdWrapper.toString());
        }
        if (attr == null) {
            Log.log(Log.Message.VCACHE_CLONE_FROM_SNAPHOT_INSTANCE_UUID_NOT_FOUND_BY_SNAPSHOT_ID, snapshotGlobalIdWrapper.toString(), "No snapshot found.");
            throw new ResourceNotFoundException(VirtualMachine.class.getSimpleName(), snapshotGlobalIdWrapper.toString());
        }

        // isCreate is false here, so only existence and, if requested, disks are checked, not the
        // snapshot capability.
        validateHasVmByInstanceUuid(attr.getVcenterInstanceUUID(), requiresVmDisks, false);
    }


    /**
     * It takes two version strings and compare each version.
     * Please note that this API only supports following formats
     * 1) <major>.<minor>.<sub minor>.<build>-<anything>: For example 3.1.2.60843-amber2Ver4.1
     * 2) <major>.<minor>.<sub minor>.<build>: For example 3.1.2.60843
     * @param ver1
     * @param ver2
     * @return
     * @throws InvalidParameterValueException
     */
    public static int compareVersionStrings(String ver1, String ver2) throws InvalidParameterValueException{
        if(StringUtils.isBlank(ver1) || StringUtils.isBlank(ver2)) {
            throw new InvalidParameterValueException("Input is empty");
        }

        // 3.1.2.60843-amber2Ver4.1 -> 3.1.2.60843
        ver1 = ver1.split("-")[0];
        ver2 = ver2.split("-")[0];
        // StringUtils.split treats each character of its second argument as a separator, so dots
        // and backslashes both split and empty tokens are dropped; "3..1.2.5" still yields four
        // parts.
        String[] version1 = StringUtils.split(ver1, "\\.");
        String[] version2 = StringUtils.split(ver2, "\\.");

        if(version1.length != 4 || version2.length != 4) {
            throw new InvalidParameterValueException("Unexpected version format");
        }

        //Compare version numbers from left to right
        for(int i = 0; i < 4; i++) {
            int result = Integer.compare(Integer.valueOf(version1[i]), Integer.valueOf(version2[i]));
            if(result != 0) {
                return result;
            }
        }

        return 0;
    }

    /**
     * Currently performs no validation.
     * @param snapshotId - id of the snapshot to validate
     */
    public static void syncReplSnapshotOpValidity(String snapshotId){
    }

    public static void syncReplSnapshotOpValidity(long syncReplId) throws PelvemexException {
        // A snapshot whose sync-repl id is reported as a secondary is refused with the v310
        // UnsupportedOperationException.
        if (ServiceGroupManagerImpl.getInstance().isSyncReplSecondary(syncReplId)) {
            throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                    "Operation is unsupported on the snapshot belonging to Synchronous Replication secondary. "
                    + "Please try on the Synchronous Replication primary.");
        }
    }

    /**
     * Verifies that the snapshot to which the given SnapshotGlobalIdWrapper is mapped, is not
     * part of a sync repl secondary.
     *
     * @param snapshotGlobalIdWrapper
     *            The snapshot GlobalIdWrapper wrapper
     * @throws PelvemexException
     */
    public static void validateSnapshotGlobalIdWrapper(SnapshotGlobalIdWrapper snapshotGlobalIdWrapper) throws PelvemexException {
        SnapshotAttributes attr = null;
        try {
            // Same lookup and not-found handling as validateHasVmBySnapshotGlobalIdWrapper; only
            // the final check differs.
            attr = getSnapshotInventory().getSnapshotAttributes(snapshotGlobalIdWrapper);
        } catch (Exception e) {
            Log.log(Log.Message.VCACHE_CLONE_FROM_SNAPHOT_INSTANCE_UUID_NOT_FOUND_BY_SNAPSHOT_ID,
                    snapshotGlobalIdWrapper.toString(), Log.backtrace(e));
            throw new ResourceNotFoundException(
                    VirtualMachine.class.getSimpleName(), snapshotGlobalIdWrapper.toString());
        }
        if (attr == null) {
            Log.log(Log.Message.VCACHE_CLONE_FROM_SNAPHOT_INSTANCE_UUID_NOT_FOUND_BY_SNAPSHOT_ID,
                    snapshotGlobalIdWrapper.toString(), "No snapshot found.");
            throw new ResourceNotFoundException(
                    VirtualMachine.class.getSimpleName(), snapshotGlobalIdWrapper.toString());
        }

        // The sync-repl id stored on the snapshot decides whether the operation is refused.
        syncReplSnapshotOpValidity(attr.getSyncReplId());
    }


    /**
     * Removes all whitespace from the string and splits it on commas.
     *
     * @param str
     * @return the list of comma separated items
     */
    public static List<String> sanitizeCommaSeparatedList(String str) {
        // " a, b ,c" gives [a, b, c]. Empty items between commas stay as "", trailing empty items
        // are dropped by String.split, and the returned list has a fixed size.
        str = str.replaceAll("\\s+","");
        return Arrays.asList(str.split(","));
    }

    /*
     * This method verifies the provided space accounting values are valid for the system's configured space accounting mode.
     */
    public static void assertForSpaceAccountingStats(long usedSpace, long logical_unique_space_used, long live_bytes,
            long live_physical_bytes, long snapshot_only_written_physical_bytes, long snapshot_only_written_bytes,
            long compressed_space_used_live, long compressed_space_used_snapshot_only,
            Logger logger, String displayString) {
        // Only perform the validation if the space accounting mode is known.
        FilesystemSpaceAccountingMode spaceAccountingMode = getFileSystemSpaceAccountingMode();
        // The mode lookup runs whether or not assertions are enabled, so it can reach the database
        // or file system even when no assert below is evaluated.
        if (spaceAccountingMode != null) {
            // usedSpace               >= logical_unique_space_used
            // logical_unique_space_used >= live_physical_bytes + snapshot_only_written_physical_bytes
            // live_bytes              >= compressed_space_used_live
            // snapshot_only_bytes     >= compressed_space_used_snapshot_only
            // compressed_space_used_* >= live_physical_bytes
            // compressed_space_used_* >= snapshot_only_written_physical_bytes

            assert usedSpace >= logical_unique_space_used : " " + displayString + " usedSpace=" + usedSpace + ", logical_unique_space_used=" + logical_unique_space_used;
            assert logical_unique_space_used >= live_physical_bytes + snapshot_only_written_physical_bytes : " " + displayString + " logical_unique_space_used=" + logical_unique_space_used + ", live_physical_bytes=" + live_physical_bytes + ", snapshot_only_written_physical_bytes=" + snapshot_only_written_physical_bytes;
            assert live_bytes >= compressed_space_used_live : " " + displayString + " live_bytes=" + live_bytes + ", compressed_space_used_live=" + compressed_space_used_live;
            assert snapshot_only_written_bytes >= compressed_space_used_snapshot_only : " " + displayString + " snapshot_only_written_bytes=" + snapshot_only_written_bytes + ", compressed_space_used_snapshot_only=" + compressed_space_used_snapshot_only;
            assert compressed_space_used_live >= live_physical_bytes : " " + displayString + " compressed_space_used_live=" + compressed_space_used_live + ", live_physical_bytes=" + live_physical_bytes;
            assert compressed_space_used_snapshot_only >= snapshot_only_written_physical_bytes : " " + displayString + " compressed_space_used_snapshot_only=" + compressed_space_used_snapshot_only + ", snapshot_only_written_physical_bytes=" + snapshot_only_written_physical_bytes;

            // CANE and EXTENT_STORE tighten the inequalities into equalities: used space must
            // equal logical unique space, and compressed sizes must equal physical sizes.
            if (spaceAccountingMode == FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_CANE ||
                spaceAccountingMode == FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_EXTENT_STORE) {
                assert usedSpace == logical_unique_space_used : " " + displayString + " usedSpace=" + usedSpace + ", logical_unique_space_used=" + logical_unique_space_used;
                assert compressed_space_used_live == live_physical_bytes : " " + displayString + " compressed_space_used_live=" + compressed_space_used_live + ", live_physical_bytes=" + live_physical_bytes;
                assert compressed_space_used_snapshot_only == snapshot_only_written_physical_bytes : " " + displayString + " compressed_space_used_snapshot_only=" + compressed_space_used_snapshot_only + ", snapshot_only_written_physical_bytes=" + snapshot_only_written_physical_bytes;
            }

            // EXTENT_STORE also requires logical and physical byte counts to match for both live
            // data and snapshot-only data.
            if (spaceAccountingMode == FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_EXTENT_STORE) {
                assert live_bytes == live_physical_bytes : " " + displayString + " live_bytes=" + live_bytes + ", live_physical_bytes=" + live_physical_bytes;
                assert snapshot_only_written_bytes == snapshot_only_written_physical_bytes : " " + displayString + " snapshot_only_written_bytes=" + snapshot_only_written_bytes + ", snapshot_only_written_physical_bytes=" + snapshot_only_written_physical_bytes;
            }
        } else {
            // With no known mode nothing is asserted, and the error goes to the logger the caller
            // passed in.
            Log.logError(logger, "Problem checking asserts because the space accounting mode can not be determined.");
        }
    }

    public static String generateHypervisorManagerIdFromHost(String host) {
        if (StringUtils.isNotBlank(host)) {
            // The same host string always gives the same 32-character lowercase hex MD5, so the id
            // is stable between calls; blank input is returned unchanged.
            return DigestUtils.md5Hex(host);
        }

        return host;
    }

    /**
     * Given a directory, reads all the files inside that directory recursively and returns the total space consumed by the directory
     * @param directory
     * @param depth
     * @param logger used for error reporting
     * @return The total space consumed by the directory
     * @throws Exception
     */
    public static long getSpaceConsumedByDirectory(String directory, int depth, Logger logger) throws Exception {
        // depth is the nesting level the caller starts from and grows by one per subdirectory.
        // Past 100 the subtree counts as 0 and an error is logged.
        long sum = 0;
        // prevent infinite recursion
        if (depth > 100) {
            logger.error("getSpaceConsumedByDirectory: recursive depth greater than 100, aborting recursion.");
            return sum;
        }

        // The listing from the file-operation service includes "." and "..", which is why two or
        // fewer entries are treated as an empty directory.
        FileOperationsReaddirResult readDirResult = WorkflowHelper.getFileOperationService().readdir(directory);

        // Just in case the readdir returns null or if the directory is empty, return 0
        if (readDirResult == null || readDirResult.getDirEntries() == null || readDirResult.getDirEntries().size() <= 2) {
            return sum;
        }

        // Entries are summed only after two entries that are ".", ".." or null have been passed. A
        // real entry met before that ends the scan at once and returns 0, since nothing has been
        // added yet. After that, directories recurse with path + "/" and files add their size.
        int skipCount = 0;
        for (FileAttr attr : readDirResult.getDirEntries()) {
            if (attr == null || attr.getName().equals(".") || attr.getName().equals("..")) {
                // Skip the first two directory entries since they are not actual files or directories (. and ..)
                ++skipCount;
                continue;
            } else if (skipCount < 2) {
                return sum;
            }

            // If entry is a directory, recurse into it and increment the total space by the space taken up by the files in that directory
            // If entry is a file, just increment the total space by the size of the file
            if (attr.getFileType() == Constants.DIR_FILE_TYPE_VALUE) {
                // Calculate space consumed by the directory
                sum += getSpaceConsumedByDirectory(attr.getPath() + "/", depth + 1, logger);
            } else {
                sum += attr.getFileSize();
            }
        }

        return sum;
    }

    public synchronized static void resetFileSystemSpaceAccountingMode() {
        // Clears only the in-memory cache; the value saved in the database stays, so the next
        // lookup reads it back from there first.
        filesystemSpaceAccountingMode = null;
    }

    /**
     * Checks storage repository to find out if the datastore name is actually a storage container
     * @param containerId - the name of the datastore
     * @return true if the datastore name is a storage container, false if it isn't
     */
    public static boolean datastoreIsStorageContainer(Logger logger, String containerId){
        boolean result = false;

        try{
            // A non-null answer from isValidContainer means the id is a known container. Any
            // exception is logged through the throttled warning and the method returns false.
            if(GuiceEnabler.INSTANCE.getStorageContainerManager().isValidContainer(containerId) != null) {
                result = true;
            }
        } catch (Exception e) {
            String message = "Unable to fetch the Storage Container records from the storage repository. Reason: " + e.getLocalizedMessage();
            LogThrottler.logWarn(logger, message, message);
        }

        return result;
    }

    public static String getStorageContainerIdFromDatastoreUrl(String url) {
        String containerId = null;
        // The id is the text after the first "vvol:" marker, up to any second one; without the
        // marker, null is returned.
        String[] matches = url.split("vvol:");

        if(matches != null && matches.length > 1) {
            containerId = matches[1];

            // If we have an ending "/", remove it.
            if (containerId.endsWith("/")) {
                containerId = containerId.substring(0, containerId.length() - 1);
            }

            // Changes the ID to the correct format that is stored in the storage_container table
            containerId = containerId.replaceAll("-", "").replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
            // Dashes are removed and put back in 8-4-4-4-12 groups, and UUID normalises to lower
            // case, so "vvol:0123456789ABCDEF0123456789ABCDEF/" gives
            // "01234567-89ab-cdef-0123-456789abcdef". Text that is still not a UUID throws
            // IllegalArgumentException.
            containerId = UUID.fromString(containerId).toString();

        }

        return containerId;
    }

    public static String getStorageContainerMountDirectory(String containerId) {
        return GuiceEnabler.INSTANCE.getStorageContainerManager().getCompleteStorageContainerPath(containerId);
    }



    public static String getMessageIdFromLogMessage(String message){
        String messageIdentifier = "";
        if(StringUtils.isNotBlank(message) ) {

            // A leading "[In Maintenance Mode]" tag is removed first, so the id is read from the
            // message itself.
            if(message.startsWith("[In Maintenance Mode]")){
                message = StringUtils.substring(message, "[In Maintenance Mode]".length(), message.length()).trim();
            }

            // The id is the text before the first colon, so "ABC-12: disk full" gives "ABC-12". No
            // colon, or a colon as the first character, gives "".
            int messageIdEndIndex = message.indexOf(":");
            if(messageIdEndIndex > 0){
                messageIdentifier = StringUtils.substring(message, 0, messageIdEndIndex);
            }
        }

        return messageIdentifier;
    }

    /**
     * This method uses PelvemexSystem.getAllIps310() to return the data IPs on the system.
     * @return the data IP addresses on the system
     */
    public static List<ApplianceIp> getApplianceDataIps() {
        // A new PelvemexSystem with system credentials is built on each call, so the addresses are
        // fetched again every time.
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        List<ApplianceIp> dataIps = Lists.newArrayList();
        try {
            List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps310();

            // A size other than three is only logged at debug level; the data addresses are still
            // taken from the second list.
            if (allIpsList.size() != 3) {
                logger.debug("Programmer error, expected 3 list of IPs but received:" + allIpsList.size());
            }

            dataIps.addAll(allIpsList.get(1));

        } catch (PelvemexException e) {
            logger.debug("Exception retrieving data IPs while adding missing synthetic failover groups. Exception: "
                    + Log.backtrace(e));
        }
        return dataIps;
    }

    //----------------------------------------------------------------------------------------------------------------
    // init complex xtream objects for converting to JSON
    //----------------------------------------------------------------------------------------------------------------

    public static XStream createXStreamForJsonDump() {

        // JSON does not allows to mark a bean as lazy. Use Xstream to limit
        // the fields formatted into JSON format
        final XStream stream = new XStream(new JettisonMappedXmlDriver());
        // The aliases replace the shim class names with short element names in the JSON output.
        stream.alias("shimvm", ShimVirtualMachine.class);
        stream.alias("shimvdisk", ShimVirtualDisk.class);
        stream.alias("shimvfile", ShimVirtualMachineFile.class);
        return stream;
    }

    /**
     * This method uses PelvemexSystem.getAllIps310() to return all the IPs on the system.
     * @return all the IP addresses on the system
     */
    public static List<ApplianceIp> getAllApplianceIps() {
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        List<ApplianceIp> allIps = Lists.newArrayList();
        try{
            List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps310();

            if(allIpsList.size() != 3){
                logger.debug("Programmer error, expected 3 list of IPs but received:" + allIpsList.size());
            }

            // The three lists are joined in order, so an address that appears in more than one
            // list appears more than once.
            allIps.addAll(allIpsList.get(0));
            allIps.addAll(allIpsList.get(1));
            allIps.addAll(allIpsList.get(2));

        } catch (PelvemexException e){
            logger.debug("Exception retrieving data IPs while adding missing synthetic failover groups. Exception: " + Log.backtrace(e));
        }

        return allIps;
    }

    /**
     * Check if the given port number is valid
     * @param portNum
     * Valid port number range
     * @return true  if portNum is in 1024-32767 range
     * @return false otherwise
     */
    public static boolean isValidPortNumber(int portNum) {
        // The bounds are inclusive: 1024 and 32767 pass, while 80 and 32768 fail.
        return (portNum >= 1024 && portNum <= 32767);
    }

    /**
     * Determines if an ip address or host name refers to this appliance.
     * @param ipOrHostname - ip address or host name
     * @return - true if ipOrHostname is one of this appliance's addresses, false otherwise
     */
    public static boolean isCurrentHost(String ipOrHostname) {
        try {
            // A dotted IPv4 literal is compared directly. Anything else is resolved with
            // InetAddress.getByName and one resolved address is compared, so a name with several
            // addresses is checked on only one of them.
            if (isValidIp(ipOrHostname)) {
                return isMyIP(ipOrHostname);
            }


            // A name that cannot be resolved is logged at debug level and gives false.
            InetAddress inetHost = InetAddress.getByName(ipOrHostname);
            return Util.isMyIP(inetHost.getHostAddress());

        } catch (UnknownHostException uhe) {
            logger.debug("Can not resolve this hostname: " + ipOrHostname + ". error = " + uhe.getMessage());
            return false;
        }
    }

    /**
     * Check if the given hostname or ip is for this host
     * @param ip
     * @return
     */
    public static boolean isMyIP(String ip
            ) {
        // Builds the full address list again on every call. A match counts when either the IP or
        // the hostname equals the argument exactly, with case.
        List<ApplianceIp> ips = Util.getAllApplianceIps();
        for (ApplianceIp myIp : ips) {
            if ((myIp.getIp().equals(ip) || (myIp.getHostname() != null && myIp.getHostname().equals(ip)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the given ipAddress is valid
     * @param ip has to be in format x.x.x.x and x is an integer between 0-255
     * @return true  if ipAddress is in x.x.x.x format, and x is an integer between 0-255
     * @return false if ipAddress is null, empty, not in the format x.x.x.x or x is not an integer between 0-255.
     */
    public static boolean isValidIp(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            String[] octets = ip.split("\\.", -1);

            if (octets.length != 4) {
                return false;
            }

            int i;
            for (String section : octets) {
                i = Integer.parseInt(section);
                if (i < 0 || i > 255) {
                    return false;
                }
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static int convertSecondsToMinutes(long seconds) {
        if (seconds <= 0) {
            return 0;

        } else {
            // The cast applies to seconds before the division, and fractions of a minute are
            // dropped, so 125 gives 2.
            return (int)seconds/60;
        }
    }

    public static String convertSecondsToMinutesString(long seconds) {
        int threshold = convertSecondsToMinutes(seconds);
        String thresholdInfo = "";

        // Values below 2 use the singular, so 0 to 119 seconds read "0 minute" or "1 minute" and
        // 120 reads "2 minutes".
        if (threshold < 2) {
            thresholdInfo = threshold + " minute";
        } else {
            thresholdInfo = threshold + " minutes";
        }

        return thresholdInfo;
    }

    public static String normalizedGateway(String gateway) {
        if (gateway == null) {
            return GATEWAY_UNCONFIGURED;
        }

        // normalize literal gateway to be non-null
        if (StringUtils.isBlank(gateway)) {
            return GATEWAY_UNCONFIGURED;
        }

        // special case 0 value to be non-null
        if (gateway.trim().equals("0.0.0.0")) {
            return GATEWAY_UNCONFIGURED;
        }

        return gateway;
    }

    public static Integer normalizedVlanId(String vlanId) {
        if (vlanId == null || vlanId.length() <= 0) {
            return null;
        }

        // The match ignores case, so "UNTAGGED" also gives null, the same result as no VLAN at
        // all.
        if (vlanId.equalsIgnoreCase(VLANID_UNTAGGED)) {
            return null;
        }

        try {
            // parseInt does not trim, so " 100" gives null while "100" gives 100; a negative
            // number parses as it is.
            int id = Integer.parseInt(vlanId);
            return new Integer(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Chooses how cleanseSensitiveInformation cuts a message.
     */
    public enum MessageType { XmlMessage, JsonMessage };

    // Cleans up the sensitive information from xml and json log messages
    public static String cleanseSensitiveInformation(String msg, MessageType msgType) {
        // Property names whose values must not be logged
        String exclusionList = Constants.get("com.pelvemex.util.property.name.exclusion.list",
                "password,passphrase,authkey,accesskey,secretkey");
        // Names are matched as substrings of the lower-cased message, so entries in the list have
        // to be lower case to match.
        String[] exclusionListArr = StringUtils.split(exclusionList, ",");
        String clean = "";
        boolean containsSensitiveData = false;
        if (StringUtils.isNotBlank(msg)) {
            for (int i = 0; i < exclusionListArr.length; ++i) {
                // msg is replaced after each hit, so later names are searched for in the already
                // shortened text, and clean holds the result of the last cut.
                if (msg.toLowerCase().contains(exclusionListArr[i])) {
                    containsSensitiveData = true;
                    int first = msg.toLowerCase().indexOf(exclusionListArr[i]);
                    int last = msg.toLowerCase().lastIndexOf(exclusionListArr[i]);
                    switch (msgType) {
                    case JsonMessage:
                        // JSON is cut at the first occurrence of the name, so
                        // {"user":"a","password":"x"} becomes {"user":"a","... with the opening
                        // quote of the key kept.
                        clean = msg.substring(0, first) + "...";
                        msg = clean;
                        break;
                    case XmlMessage:
                        // For XML with two or more occurrences, the span from the first occurrence
                        // to the end of the last one is cut out. For example,
                        // <a>1</a><password>x</password><b/> becomes <a>1</a><><b/>. With a single
                        // occurrence, everything from the name onward is dropped, as for JSON.
                        if (first != last) {
                            clean = msg.substring(0,first) + msg.substring(last+exclusionListArr[i].length());
                        } else {
                            clean = msg.substring(0, first) + "...";
                        }
                        msg = clean;
                        break;
                    default:
                        break;
                    }

                }
            }
        }
        // Without any hit the message comes back unchanged, and a blank message is returned as
        // given.
        return (containsSensitiveData ? clean : msg);
    }

       /**
     * @param property
     * @return true if property contains any of the configured property names to be skipped
     */
    public static boolean containsSensitiveInfo(String property) {
        if (property != null) {
            // A substring test with case: true if the property contains any of the names from
            // SkipPasswordsSerializationStrategy.getPropertyNamesToSkip(); null gives false.
            return -1 < StringUtils.indexOfAny(property, SkipPasswordsSerializationStrategy.getPropertyNamesToSkip().toArray(ArrayUtils.EMPTY_STRING_ARRAY));
        }
        return false;
    }


    /**
     * Util function to find an entry from list and get the list of byte values that wouldn't contain the entry
     * @param contents
     * @param removeList
     */
    public static List<Byte> findAndRemoveEntries(List<Byte> contents, List<String> removeList) {
        // Null or empty contents give null, not an empty list, and any exception while filtering
        // also gives null.
        if (CollectionUtils.isEmpty(contents)) {
            return null;
        }

        List<Byte> resultContents = new ArrayList<Byte>();

        try {
            List<Byte> originalData = new ArrayList<Byte>();
            byte ch = 0;
            for (int i = 0; i < contents.size(); i++) {
                ch = contents.get(i).byteValue();
                originalData.add(ch);
                // Bytes build up in originalData until a newline. The newline stays with its line,
                // so a removed line leaves no blank line behind.
                if ((char) ch == '\n') {
                    boolean removeLine = false;
                    // Each line is decoded with the platform default charset only for the text
                    // test; the bytes that are kept are copied unchanged.
                    String stringData = new String(SnapshotUtils.toByteArray(originalData));
                    if (stringData.length() > 0) {
                        // The match ignores case and works on substrings, so a removeList of
                        // ["pass"] drops both a "password=x" line and a "Passphrase=y" line.
                        for (String fieldName : removeList) {
                            if(StringUtils.containsIgnoreCase(stringData, fieldName)) {
                                removeLine = true;
                                logger.debug("Removing line containing field: " + fieldName);
                                break;
                            }
                        }
                    }
                    if(!removeLine) {
                        for(Byte aByte : originalData) {
                            resultContents.add(aByte);
                        }
                    }
                    originalData.clear();
                }
            }

            // A last line with no trailing newline is tested the same way.
            if(originalData.size() > 0) {
                boolean removeLine = false;
                String updatedContents = new String(SnapshotUtils.toByteArray(originalData));
                logger.debug("Last line length is " + updatedContents.length());
                if (updatedContents.length() > 0) {
                    for (String fieldName : removeList) {
                        if(StringUtils.containsIgnoreCase(updatedContents, fieldName)) {
                            removeLine = true;
                            break;
                        }
                    }
                }
                if(!removeLine) {
                    for(Byte aByte : originalData) {
                        resultContents.add(aByte);
                    }
                }
            }

        } catch (Exception ex) {
            logger.debug("updateFile failed, " + Log.backtrace(ex));
            return null;
        }

        return resultContents;
    }


    public static boolean safeTrimAndCompareEquality(String str1, String str2) {
        // Strips surrounding whitespace and ignores case; two nulls count as equal, one null as
        // unequal.
        return StringUtils.equalsIgnoreCase(StringUtils.strip(str1), StringUtils.strip(str2));
    }


    public static ReplicationType getReplicationType(ReplVmConfiguration cfg) {
        if (cfg != null) {
            // Cloud and cloud-restore configurations are CLOUD, and every other non-null
            // configuration counts as ASYNC.
            if (cfg.isCloud() || cfg.isCloudRestore()) {
                return ReplicationType.CLOUD;
            } else {
                return ReplicationType.ASYNC;
            }
        } else {
            return null;
        }
    }

	/**
	 *  Return string array as a joined string with separator.
	 * @param array
	 * @param delim
	 * @return joined string with separator
     */
    @Deprecated
    public static String arrayToString(String[] array, String delim) {
        // ["a","b","c"] with "," gives "a,b,c", and an empty array gives "".
        StringBuffer returnValue = new StringBuffer();
        if (array.length > 0) {
            returnValue.append(array[0]);
        }
        for (int i = 1;i < array.length; i++) {
            returnValue.append(delim);
            returnValue.append(array[i]);
        }
        return returnValue.toString();
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early, and the method returns normally.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The throwable and its root cause, each with at most stackLimit frames (at least one); "" for
     * null.
     */
    public static String getTruncatedStackTrace(Throwable t, int stackLimit) {
        // A stackLimit below 1 is raised to 1, so at least the top frame is shown.
        if (stackLimit < 1) {
            stackLimit = 1;
        }
        StringBuilder sb = new StringBuilder();
        if (t != null) {
            sb.append(t.toString()).append("; ").append(getTraceAsString(t.getStackTrace(), stackLimit));
            // ExceptionUtils.getRootCause walks the cause chain. When it finds a root, that
            // exception and its top frames are appended after " Root cause: ", giving text like
            // "java.io.IOException: x; frame1; frame2;  Root cause: ...".
            Throwable cause = ExceptionUtils.getRootCause(t);
            if (cause != null) {
                sb.append(" Root cause: ").append(cause.toString()).append("; ").append(getTraceAsString(cause.getStackTrace(), stackLimit));
            }
        }
        return sb.toString();
    }

    private static String getTraceAsString(StackTraceElement[] trace, int stackLimit) {
        // Limited to the trace length so a short trace is not read past its end; each frame is
        // followed by "; ".
        stackLimit = Math.min(trace.length, stackLimit);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stackLimit; ++i) {
            sb.append(trace[i].toString()).append("; ");
        }
        return sb.toString();
    }

    public static String convertObjectToJson(final Object obj) {
        if (obj == null)
            return "null";
        // A new Gson is built on each call, with DepthAwareGsonTypeAdapterFactory(3) registered
        // and SkipPasswordsSerializationStrategy excluding fields from the output.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(3)).addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy()).create();
        // The prefix comes from Class.toString, so a list prints as "class java.util.ArrayList:
        // [...]".
        return String.format("%s: %s", obj.getClass(), gson.toJson(obj));
    }

}
