package com.pelvemex.management;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.NetworkInterfaceList;
import com.pelvemex.platform.dataTransfer.TimeZoneList;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Constants;
import com.pelvemex.util.FileDescriptorReserve;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import com.pelvemex.util.crypt.JceEncryption;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * <p>
 * PelvemexSystem class represents APIs for system management.
 *
 */
public class PelvemexSystem {

    private static final String PELVEMEX_VMSTORE = "Pelvemex VMstore";
    private static final String PLAIN_SOCKET = "Plain socket";
    private static final String SSL = "SSL";
    private static final String TLS = "TLS";
    private static final String TRUE = "true";
    private static final String MAIL_SMTP_SSL_TRUST = "mail.smtp.ssl.trust";
    private static final int SMTP_TIMEOUT = 60000;
    /**
     * This splits on runs of spaces, CR, LF, commas and semicolons, so "a, b;\nc" gives a, b, c.
     */
    private static final String DELIMITER = "[ \r\n,;]+";
    private static final String IP_TYPE_LOCAL = "local";
    private static final String IP_TYPE_CLUSTER = "cluster";
    public static final String APPLIANCE_UP_TIME_AFTER_OOB = "APPLIANCE_UP_TIME_AFTER_OOB";
    /**
     * This is static, so the cached value is shared by every PelvemexSystem instance.
     */
    private static WizardConfiguration cachedConfigData = null;
    private static FileDescriptorReserve emailSocketReserve = new FileDescriptorReserve();
    private Credentials credentialsProvider = null;
    private static final Object ipChangesLock = new Object();
    private static final Object hypervisorMgrConfigLock = new Object();

    public RbacManager getRbacManager() {
        return RbacManagerImpl.getInstance();
    }

    /**
     * This is an unchecked cast of the transaction result; the elements are assumed to be
     * VcenterConfigSo.
     */
    public List<VcenterConfigSo> getVcenterConfigSo() throws PersistenceException {
        return (List) new GetVcenterConfig().execute();
    }

    public PelvemexSystem() {
        this(new DefaultPelvemexSystemCredentialsProvider());
    }

    /**
     * The throttler keys are registered on every construction. The names must match the keys used
     * when those setters log.
     */
    public PelvemexSystem(Credentials provider) {
        credentialsProvider = provider;
        registerThrottler();
    }

    private void registerThrottler() {
        // window size is 10 mins
        LogThrottler.register("setSupportConfiguration", LogInterval.TEN_MIN);
        LogThrottler.register("setDnsConfiguration", LogInterval.TEN_MIN);
        LogThrottler.register("setTimeConfiguration", LogInterval.TEN_MIN);
        LogThrottler.register("setAlertsConfiguration", LogInterval.TEN_MIN);
        LogThrottler.register("setServiceIpConfiguration", LogInterval.TEN_MIN);
    }


    /**
     * dbValue is the number stored for each type, so existing values must not be renumbered.
     */
    public enum NicType {
        ADMIN(1),
        DATA(2),
        REPL(3);

        private final int dbValue;

        public int dbValue() {
            return dbValue;
        }

        NicType(int value) {
            this.dbValue = value;
        }
    }

    private static final Logger logger = Logger.getLogger("management");

    public static final int EMAIL_NOTICE_LEVEL_NONE = 0;
    public static final int EMAIL_NOTICE_LEVEL_SOME = 1;
    public static final int EMAIL_NOTICE_LEVEL_ALL = 2;
    /**
     * Values are split on commas with any surrounding whitespace, so "a, b ,c" gives [a, b, c]. An
     * empty property yields a one-element list holding the empty string, not an empty list.
     */
    private static final String mitigationNoticeIdsStr = Constants.get("pelvemex.mitigation.notice.whitelist.ids", "");
    private static final List<String> mitigationNoticeIds = Arrays.asList(mitigationNoticeIdsStr.split("\\s*,\\s*"));

    public enum ConfigType {
        OOB,
        PSWD,
        ADMIN_IP,
        CONSOLE,
        REPL,
        DNS,
        SYNC_REPL,
        SUPPORT,
        HYPERVISOR,
        SERVICE_IP,
        ALERT,
        LACP,
        IPMI,
        TIME
    };

    public static String SERVICE_NAME_TOMCAT = "tomcat";

    /**
     * Constructing any LoggedException subclass logs the fault at once, so create one only when it
     * will be thrown, or the same fault is logged twice.
     */
    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object... args) {
            super(msg, args);
        }
    }

    public static class LoggedException extends PelvemexException {
        /**
         * Only the last argument is read as the cause. A Throwable anywhere else is formatted as
         * an ordinary argument, and null or empty args give no cause.
         */
        public static Throwable getThrowable(Object... args) {
            Throwable cause = null;
            if (args != null && args.length > 0) {
                int iThrowable = args.length - 1;
                if (args[iThrowable] instanceof Throwable) {
                    cause = (Throwable) args[iThrowable];
                }
            }
            return cause;
        }

        /**
         * A non-empty message is returned as it is and the args are ignored. Otherwise the cause's
         * message replaces the last argument, so fault messages must expect that text in their
         * final slot.
         */
        public static String getFormattedMessage(String message, Log.Message faultMsg, Object... args) {
            if (message != null && !message.isEmpty()) {
                return message;
            }
            if (faultMsg == null) {
                faultMsg = Log.Message.UTIL_MISSING_LOG_MESSAGE;
            }
            Throwable cause = getThrowable(args);
            String exceptionMsg = ((cause == null) ? "" : cause.getMessage());
            // This is reached only when a cause exists but its message is null. Its class and
            // backtrace are logged so that the empty text can be traced.
            if (exceptionMsg == null) {
                exceptionMsg = "";
                Log.log(Log.Message.UTIL_FOUND_EXCEPTION_WITH_NULL_MESSAGE,
                            cause.getClass().getName(), Log.backtrace(cause));
            }
            if (args == null || args.length < 1) {
                return faultMsg.getFormattedMessage(exceptionMsg);
            } else {
                String msg = "";
                if (cause == null) {
                    msg = faultMsg.getFormattedMessage(args);
                } else {
                    // The array is cloned so the caller's args, and the Throwable in them, are
                    // left unchanged.
                    Object[] args2 = args.clone();
                    args2[args2.length - 1] = exceptionMsg;
                    msg = faultMsg.getFormattedMessage(args2);
                }
                return msg;
            }
        }

        /**
         * The thrown message uses the cause's message in the last slot, but the log entry puts the
         * full backtrace there instead.
         */
        public LoggedException(String message, Log.Message faultMsg, Object... args) {
            super(getFormattedMessage(message, faultMsg, args), getThrowable(args));

            Throwable cause = getThrowable(args);
            String backtrace = ((cause == null) ? "" : Log.backtrace(cause));
            if (faultMsg == null) {
                faultMsg = Log.Message.UTIL_MISSING_LOG_MESSAGE;
            }
            if (args == null || args.length < 1) {
                Log.log(faultMsg, backtrace);
            } else {
                if (cause == null) {
                    Log.log(faultMsg, args);
                } else {
                    Object[] args2 = args.clone();
                    args2[args2.length - 1] = backtrace;
                    Log.log(faultMsg, args2);
                }
            }
        }

        public LoggedException(Log.Message faultMsg, Object... args) {
            this((String) null, faultMsg, args);
        }
    }

    public static class LoginFailedException extends LoggedException {
        public LoginFailedException(Log.Message reason, Object... args) {
            super(reason, args);
        }
    }

    public static class OperationFailedException extends LoggedException {
        public String opCode;
        public String faultCode;
        public String faultMsg;

        /**
         * If the last argument is already an OperationFailedException, it is returned rather than
         * wrapped. A failure passed up through several layers keeps its first opCode and is not
         * logged a second time.
         */
        public static OperationFailedException createInstance(String opCode,
                Log.Message faultMsg, Object... args) {
            try {
                Throwable cause = getThrowable(args);
                if (cause instanceof OperationFailedException) {
                    return (OperationFailedException) cause;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return new OperationFailedException(opCode, faultMsg, args);
        }

        /**
         * This builds "opCode: msgId: text". With a null opCode and a null faultMsg it gives
         * "Operation failed: UnknownMsgID: " followed by the missing-message text.
         */
        public static String getFormattedMessage(String opCode, Log.Message faultMsg, Object... args) {
            StringBuffer msg = new StringBuffer(((opCode != null) && (!opCode.isEmpty())) ? opCode : "Operation failed");
            msg.append(": ");
            String msgId = (faultMsg == null) ? "UnknownMsgID" : faultMsg.getIdentifier();
            if ((msgId == null) || msgId.isEmpty()) {
                msgId = "UnknownMsgID";
            }
            msg.append(msgId);
            msg.append(": ");
            msg.append(LoggedException.getFormattedMessage(null, faultMsg, args));
            return msg.toString();
        }

        private OperationFailedException(String opCode,
                                        Log.Message faultMsg,
                                        Object... args) {
            // The prefixed message is passed as the explicit message, so the superclass uses it
            // verbatim. faultCode and faultMsg stay null when faultMsg is null.
            super(getFormattedMessage(opCode, faultMsg, args), faultMsg, args);
            this.opCode = opCode;
            if (faultMsg != null) {
                this.faultCode = faultMsg.getIdentifier();
                this.faultMsg = LoggedException.getFormattedMessage(null, faultMsg, args);
            }
        }
    }

    /**
     * Each constructor fills one section and leaves the others null, so callers can tell which
     * part of the configuration a request carries.
     */
    public static class SystemConfiguration {
        public String adminCryptedPassword = null;
        public String adminPlainTextPassword = null;
        public Boolean isOobCompleted = null;
        public AdminIpConfiguration adminIpConfig = null;
        public ConsoleConfiguration consoleConfig = null;
        public DnsConfiguration dnsConfig = null;
        public TimeConfiguration timeConfig = null;
        public SupportConfiguration supportConfig = null;
        public List<VcenterConfigSo> vcenterConfigList = null;
        public DatastoreIpConfiguration datastoreIpConfig = null;
        public DatastoreIpConfiguration replicatonIpConfig = null;
        public DatastoreIpConfiguration allAdminIpConfig = null;
        public EmailClientConfiguration alertsConfig = null;
        public Boolean useLACPAdmin = null;
        public Boolean useLACPData = null;
        public Boolean useLACPRepl = null;
        public ApplianceIpmi ipmi = null;
        public ReplicationConfiguration replConfig = null;
        public SyncReplConfiguration syncReplConfig = null;
        public boolean forcePasswordPushToPlatform = false;

        public SystemConfiguration(){}

        public SystemConfiguration(ApplianceIpmi config){
            ipmi = config;
        }
        public SystemConfiguration(Boolean isOobCompleted) {
            this.isOobCompleted = isOobCompleted;
        }

        public SystemConfiguration(String adminUserCryptedPassword) {
            this.adminCryptedPassword = adminUserCryptedPassword;
        }

        public SystemConfiguration(String adminUserCryptedPassword, String plainTextPassword, boolean forcePasswordPushToPlatform) {
            this.adminCryptedPassword = adminUserCryptedPassword;
            this.adminPlainTextPassword = plainTextPassword;
            this.forcePasswordPushToPlatform = forcePasswordPushToPlatform;
        }

        public SystemConfiguration(AdminIpConfiguration config) {
            adminIpConfig = config;
        }

        public SystemConfiguration(ConsoleConfiguration config) {
            consoleConfig = config;
        }

        public SystemConfiguration(DnsConfiguration config) {
            dnsConfig = config;
        }

        public SystemConfiguration(ReplicationConfiguration config) {
            replConfig = config;
        }

        public SystemConfiguration(SyncReplConfiguration config) {
            syncReplConfig = config;
        }

        public SystemConfiguration(TimeConfiguration config) {
            timeConfig = config;
        }

        public SystemConfiguration(SupportConfiguration config) {
            supportConfig = config;
        }

        public SystemConfiguration(List<VcenterConfigSo> vcenterConfigureList) {
            vcenterConfigList = vcenterConfigureList;
        }

        /**
         * Any nicType other than ADMIN or DATA is stored as replication config. A null nicType
         * throws NullPointerException.
         */
        public SystemConfiguration(DatastoreIpConfiguration config, NicType nicType) {
            if (nicType.equals(NicType.ADMIN)) {
                allAdminIpConfig = config;
            } else if (nicType.equals(NicType.DATA)) {
                datastoreIpConfig = config;
            } else {
                replicatonIpConfig = config;
            }
        }

        public SystemConfiguration(EmailClientConfiguration alertsConfig) {
            this.alertsConfig = alertsConfig;
        }

        /**
         * Only the wizard's DNS, time, support, vCenter, datastore IP and alerts sections are
         * carried over. The hostname and admin IP are not.
         */
        public SystemConfiguration(WizardConfiguration wizardConfig) {
            dnsConfig = wizardConfig.dnsConfig;
            timeConfig = wizardConfig.timeConfig;
            supportConfig = wizardConfig.supportConfig;
            vcenterConfigList = wizardConfig.vcenterConfigList;
            datastoreIpConfig = wizardConfig.datastoreIpConfig;
            alertsConfig = wizardConfig.alertsConfig;
         }

        /**
         * This follows the same rule as the NIC constructor: anything not ADMIN or DATA sets
         * useLACPRepl.
         */
        public SystemConfiguration(Boolean useLACP, NicType nicType){
            if (nicType.equals(NicType.ADMIN)) {
                useLACPAdmin = useLACP;
            } else if(nicType.equals(NicType.DATA)) {
                useLACPData = useLACP;
            } else {
                useLACPRepl = useLACP;
            }
        }

        /**
         * This method ignores the current instance and returns a new object. The password field is
         * decrypted after parsing, so it must be in the encrypted form that toJson writes.
         */
        public SystemConfiguration fromJson(String sc) throws IOException {
            SystemConfiguration sysConfig = new Gson().fromJson(sc, SystemConfiguration.class);
            try {
                sysConfig.adminPlainTextPassword = JceEncryption.decrypt(sysConfig.adminPlainTextPassword);
            } catch (GeneralSecurityException e) {
                throw new IOException("Unable to decrypt admin user plainText password.", e);
            }
            return sysConfig;
        }
        /**
         * This overwrites adminPlainTextPassword on this object with its encrypted form before
         * serializing, and the plain value is not restored afterwards.
         */
        public String toJson() throws IOException {
            try {
                adminPlainTextPassword = JceEncryption.encrypt(adminPlainTextPassword);
            } catch (GeneralSecurityException e) {
                throw new IOException("Unable to encrypt admin user plainText password.", e);
            }
            return new Gson().toJson(this);
        }
    }

    public static class ReplicationConfiguration {
        public int localReplicationPort;
        public ReplicationConfiguration(){}

        public ReplicationConfiguration(int localReplicationPort) {
            this.localReplicationPort = localReplicationPort;
        }

        /**
         * This either returns true or throws; it never returns false.
         */
        public boolean isValid() throws ConfigurationException {
            if (Util.isValidPortNumber(localReplicationPort)) {
                return true;
            }
            throw new ConfigurationException(Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED, "Invalid port number - " +
                                                localReplicationPort + ", the valid range should be 1024 through 32767.");
        }

        @Override
        public String toString() {
            return "ReplicaitonConfiguration [localReplicationPort=" + localReplicationPort + "]";
        }
    }

    public static class SyncReplConfiguration {
        public int localSyncReplPort;

        public SyncReplConfiguration() {}

        public SyncReplConfiguration(int localSyncReplPort) {
            this.localSyncReplPort = localSyncReplPort;
        }

        /**
         * As with replication, this returns true or throws and never returns false.
         */
        public boolean isValid() throws ConfigurationException {
            if (Util.isValidPortNumber(localSyncReplPort)) {
                return true;
            }

            throw new ConfigurationException(Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED, "Invalid synchronous " +
                    "replication port number - " + localSyncReplPort + ", the valid range should be 1024 through 32767.");
        }

        @Override
        public String toString() {
            return "SyncReplConfiguration{" +
                    "localSyncReplPort=" + localSyncReplPort +
                    '}';
        }
    }

    public static class DnsConfiguration {
        public String primaryDns;
        public String secondaryDns;

        public DnsConfiguration() { }

        public DnsConfiguration(DnsConfiguration source) {
            this();
            if (source == null) {
                return;
            }
            primaryDns = source.primaryDns;
            secondaryDns = source.secondaryDns;
        }

        /**
         * Only fields that are null or empty are taken from source. Values already set always win.
         */
        public void fillMissingValues(DnsConfiguration source) {
            if (source == null) {
                return;
            }
            if (primaryDns == null || primaryDns.isEmpty()) {
                primaryDns = source.primaryDns;
            }
            if (secondaryDns == null || secondaryDns.isEmpty()) {
                secondaryDns = source.secondaryDns;
            }
        }

        /**
         * Only the primary server is required. The secondary may be absent.
         */
        public boolean isValid() {
            return (primaryDns != null && !primaryDns.isEmpty());
        }

        @Override
        public String toString() {
            return "DnsConfiguration [primaryDns:" + primaryDns +
                    ", secondaryDns:" + secondaryDns + "]";
        }
    }

    public static class TimeConfiguration {
        public String timeZone;
        public boolean useNtp;
        public String ntpServer1;
        public String ntpServer2;
        public String time;
        public int month;
        public int day;
        public int year;

        public TimeConfiguration() { }

        public TimeConfiguration(TimeConfiguration source) {
            this();
            if (source == null) {
                return;
            }
            timeZone = source.timeZone;
            useNtp = source.useNtp;
            ntpServer1 = source.ntpServer1;
            ntpServer2 = source.ntpServer2;
            time = source.time;
            month = source.month;
            day = source.day;
            year = source.year;
        }

        /**
         * The primitives useNtp, month, day and year are never filled from source, because a zero
         * or false value here cannot be told apart from an unset one.
         */
        public void fillMissingValues(TimeConfiguration source) {
            if (source == null) {
                return;
            }
            if (timeZone == null || timeZone.isEmpty()) {
                timeZone = source.timeZone;
            }
            if (ntpServer1 == null || ntpServer1.isEmpty()) {
                ntpServer1 = source.ntpServer1;
            }
            if (ntpServer2 == null || ntpServer2.isEmpty()) {
                ntpServer2 = source.ntpServer2;
            }
            if (time == null || time.isEmpty()) {
                time = source.time;
            }
        }

        /**
         * A time zone is always required, and ntpServer1 is needed only when NTP is on.
         */
        public boolean isValid() {
            return (timeZone != null && !timeZone.isEmpty() &&
                    (!useNtp || (ntpServer1 != null && !ntpServer1.isEmpty())));
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append("TimeConfiguration [");
            result.append("timeZone:");
            result.append(timeZone);
            result.append(", useNtp:");
            result.append(useNtp);
            if (useNtp) {
                result.append(", ntpServer1:");
                result.append(ntpServer1);
                result.append(", ntpServer2:");
                result.append(ntpServer2);
            } else {
                result.append(", time:");
                result.append(time);
                result.append(", month");
                result.append(month);
                result.append(", day");
                result.append(day);
                result.append(", year");
                result.append(year);
            }
            result.append("]");
            return result.toString();
        }

        /**
         * This is not the inverse of isValid. In NTP mode only ntpServer1 is checked; in manual
         * mode the time zone, time and positive day, month and year are all needed.
         */
        public boolean isIncomplete() {
            if (useNtp) {
                return Strings.isNullOrEmpty(ntpServer1);
            } else {
                return Strings.isNullOrEmpty(timeZone)
                        || Strings.isNullOrEmpty(time)
                        || day <= 0
                        || year <= 0
                        || month <= 0;
            }
        }
    }

    public static class ConsoleConfiguration {
        /**
         * Null means the value was not supplied, so these fields are Boolean rather than boolean.
         */
        public Boolean isEulaAccepted = null;
        public Boolean isConsoleOobCompleted = null;

        public ConsoleConfiguration(){}

        public ConsoleConfiguration(boolean isEulaAccepted, boolean isOobCompleted) {
            this.isEulaAccepted = new Boolean(isEulaAccepted);
            this.isConsoleOobCompleted = new Boolean(isOobCompleted);
        }
    }

    public static class WizardConfiguration {
        public String hostname;
        public AdminIpConfiguration adminIpConfig = null;
        public NetworkInterfaceList networkInterfaces;
        public TimeZoneList basicUsTimeZones;
        public DnsConfiguration dnsConfig = new DnsConfiguration();
        public TimeConfiguration timeConfig = new TimeConfiguration();
        public SupportConfiguration supportConfig = new SupportConfiguration();
        public List<VcenterConfigSo> vcenterConfigList = new ArrayList<VcenterConfigSo>();
        public DatastoreIpConfiguration datastoreIpConfig = new DatastoreIpConfiguration();
        public EmailClientConfiguration alertsConfig = new EmailClientConfiguration();

        public WizardConfiguration() {}

        /**
         * adminIpConfig is not copied and stays null. Each sub-configuration is rebuilt as a new
         * object so that edits to the copy do not reach the source.
         */
        public WizardConfiguration (WizardConfiguration source) {
            this();
            if (source == null) {
                return;
            }
            hostname = source.hostname;
            networkInterfaces = new NetworkInterfaceList(source.networkInterfaces);
            basicUsTimeZones = new TimeZoneList(source.basicUsTimeZones);
            dnsConfig = new DnsConfiguration(source.dnsConfig);
            timeConfig = new TimeConfiguration(source.timeConfig);
            supportConfig = new SupportConfiguration(source.supportConfig);
            // When the source list is null, the empty list from the field initializer is kept.
            if (source.vcenterConfigList != null) {
                vcenterConfigList = new ArrayList<VcenterConfigSo>(source.vcenterConfigList.size());
                for (VcenterConfigSo vcenterConfig : source.vcenterConfigList) {
                    vcenterConfigList.add(new VcenterConfigSo(vcenterConfig));
                }
            }
            datastoreIpConfig = new DatastoreIpConfiguration(source.datastoreIpConfig);
            alertsConfig = new EmailClientConfiguration(source.alertsConfig);
        }

        /**
         * This depends on dnsConfig, timeConfig, supportConfig, datastoreIpConfig and alertsConfig
         * being non-null on this object. networkInterfaces, basicUsTimeZones and adminIpConfig are
         * not merged.
         */
        public void fillMissingValues(WizardConfiguration source) {
            if (source == null) {
                return;
            }
            if (hostname == null || hostname.isEmpty()) {
                hostname = source.hostname;
            }
            dnsConfig.fillMissingValues(source.dnsConfig);
            timeConfig.fillMissingValues(source.timeConfig);
            supportConfig.fillMissingValues(source.supportConfig);
            // vCenter entries are matched by position. Entries present on both sides are merged,
            // null entries here are left null, and source entries past the end of this list are
            // appended as copies.
            if (source.vcenterConfigList != null) {
                int cVcenter = source.vcenterConfigList.size();
                for (int iVcenter = 0; iVcenter < cVcenter; iVcenter++) {
                    if (iVcenter < vcenterConfigList.size()) {
                        VcenterConfigSo vcenterConfig = vcenterConfigList.get(iVcenter);
                        if (vcenterConfig != null) {
                            vcenterConfig.fillMissingValues(source.vcenterConfigList.get(iVcenter));
                        }
                    } else {
                        vcenterConfigList.add(new VcenterConfigSo(source.vcenterConfigList.get(iVcenter)));
                    }
                }
            }
            datastoreIpConfig.fillMissingValues(source.datastoreIpConfig);
            alertsConfig.fillMissingValues(source.alertsConfig);
        }

    }
}
