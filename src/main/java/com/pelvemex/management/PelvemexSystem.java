/*
 * Applies appliance settings (DNS, time, support and proxy, alert email, admin, data and
 * replication IPs, LACP, IPMI, console and OOB flags, replication ports and hypervisor manager
 * lists) and reads them back. Most setters compare each requested value with the stored system
 * config key and return false when nothing differs. Otherwise they call the Platform layer under
 * Platform.acquireLock, write the changed keys through changeSystemConfig, and push a one-group
 * SystemConfiguration JSON to the HA peer. setSystemConfiguration fans a combined
 * SystemConfiguration out to these setters and reports which ConfigType groups changed. Hypervisor
 * manager edits run under a static lock, diff the request against the stored list, and update
 * HypervisorMultiplexor to match. The rest builds alert emails from stored notifications, lists
 * IPs per NIC and keeps a static shutdown flag.
 */
package com.pelvemex.management;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceControllerNetworkBond;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.broker.impl.v110.FixedUserAccount;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DateFormatSystemLog;
import com.pelvemex.db.NetworkInfo;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.AddHypervisorManagerConfig;
import com.pelvemex.db.transactions.DeleteHypervisorManagerConfig;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.db.transactions.GetNetworkInfo;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.db.transactions.SetGlobalVar;
import com.pelvemex.db.transactions.SetNetworkInfo;
import com.pelvemex.db.transactions.SetSystemConfigValue;
import com.pelvemex.db.transactions.SetVcenterConfig;
import com.pelvemex.db.transactions.UpdateHypervisorManagerConfig;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.NetworkInterfaceList;
import com.pelvemex.platform.dataTransfer.TimeZoneCountry;
import com.pelvemex.platform.dataTransfer.TimeZoneCountryList;
import com.pelvemex.platform.dataTransfer.TimeZoneList;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.HypervisorHost;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.tps.ReportCreationException;
import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.tps.UploadClient;
import com.pelvemex.util.Constants;
import com.pelvemex.util.FileDescriptorReserve;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import com.pelvemex.util.crypt.JceEncryption;
import com.pelvemex.util.vmware.DefaultIpAddressProvider;
import com.pelvemex.util.vmware.SavedCredentialsProvider;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServer;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.generic.model.GenericVirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.TestHyperVServer;
import com.pelvemex.vm.localhypervisor.LocalVmwareHypervisor;
import com.pelvemex.vm.openstack.OpenStackVirtualMachineManager;
import com.pelvemex.vm.openstack.TestOpenStackServer;
import com.pelvemex.vm.rhev.RhevVirtualMachineManager;
import com.pelvemex.vm.rhev.TestRhevServer;
import com.pelvemex.vm.shim.ShimVirtualMachineManager;
import com.pelvemex.vm.vcenter.VmwareVCenter;
import com.pelvemex.vm.vcenter.VmwareVCenterAdv;
import com.pelvemex.vm.xenserver.TestXenServer;
import com.pelvemex.vm.xenserver.XenServerVirtualMachineManager;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import javax.mail.Session;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.jclouds.rest.ResourceNotFoundException;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_EMAIL;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_LOCATION;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_NAME;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_CONTACT_PHONE;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_OPT_IN;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_HOST;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_PASSWORD;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_PORT;
import static com.pelvemex.db.SystemConfigKey.PHONE_HOME_PROXY_USERNAME;
import static com.pelvemex.db.SystemConfigKey.PRIMARY_DNS;
import static com.pelvemex.db.SystemConfigKey.SECONDARY_DNS;
import static com.pelvemex.db.SystemConfigKey.TIME_NTP_SERVER_1;
import static com.pelvemex.db.SystemConfigKey.TIME_NTP_SERVER_2;
import static com.pelvemex.db.SystemConfigKey.TIME_TIMEZONE;
import static com.pelvemex.db.SystemConfigKey.TIME_USE_NTP;
import static com.pelvemex.util.Log.Message.OOTB_INVALID_TIME_CONFIGURATION;
import static com.pelvemex.util.Log.Message.OOTB_SET_TIME_EXEC_WARNING;
import static com.pelvemex.util.Log.Message.OOTB_SET_TIME_FAILED_EXEC_EXCEPTION;
import static com.pelvemex.util.Log.Message.OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION;
import static com.pelvemex.util.Log.Message.OOTB_START_SNMP_SERVICE_FAILED;
import static com.pelvemex.util.Log.Message.OOTB_STOP_SNMP_SERVICE_FAILED;
import static com.pelvemex.util.Log.Message.USER_ACTION_UPDATE_DNS_CONFIG;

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
    /**
     * Placed in both mail.smtp.timeout and mail.smtp.connectiontimeout by createAndSendEmail.
     * JavaMail reads those properties as milliseconds, so an SMTP connect or read waits at most 60
     * seconds.
     */
    private static final int SMTP_TIMEOUT = 60000;
    private static final String DELIMITER = "[ \r\n,;]+";
    /**
     * The two values that fill the ipType lists of DatastoreIpConfiguration. The IP methods write
     * the same words as string literals.
     */
    private static final String IP_TYPE_LOCAL = "local";
    private static final String IP_TYPE_CLUSTER = "cluster";
    /**
     * Name of the global variable that persistPelvemexApplianceUpTimeInGlobalVars reads and
     * writes. That method spells out the same literal.
     */
    public static final String APPLIANCE_UP_TIME_AFTER_OOB = "APPLIANCE_UP_TIME_AFTER_OOB";
    /**
     * This is static, so the cached value is shared by every PelvemexSystem instance.
     */
    private static WizardConfiguration cachedConfigData = null;
    /**
     * Held across all instances. createAndSendEmail releases the reserve just before email.send
     * and refills it in its finally block, so a descriptor is free for the SMTP socket while the
     * send runs.
     */
    private static FileDescriptorReserve emailSocketReserve = new FileDescriptorReserve();
    /**
     * Supplies the user name that the audit log entries in the setters record. The no-argument
     * constructor installs DefaultPelvemexSystemCredentialsProvider.
     */
    private Credentials credentialsProvider = null;
    //this is a global lock to make sure multiple callers issuing set<network>IpConfig
    //dont stomp all over each other
    private static final Object ipChangesLock = new Object();
    // Must be static to ensure that only one instance is present
    private static final Object hypervisorMgrConfigLock = new Object();

    /**
     * Returns the process-wide RbacManagerImpl singleton. hypervisorManagersFromAD uses it to
     * fetch the Hyper-V hosts known to the directory.
     */
    public RbacManager getRbacManager() {
        return RbacManagerImpl.getInstance();
    }

    /**
     * Raw cast of the stored hypervisor manager rows to the VcenterConfigSo list type that callers
     * iterate.
     */
    public List<VcenterConfigSo> getVcenterConfigSo() throws PersistenceException {
        return (List) new GetVcenterConfig().execute();
    }

    public PelvemexSystem() {
        this(new DefaultPelvemexSystemCredentialsProvider());
    }

    public PelvemexSystem(Credentials provider) {
        credentialsProvider = provider;
        // Runs on every construction. Each key matches the first argument that the corresponding
        // setter later passes to LogThrottler.logInfo, so repeated failures of one setter are
        // grouped under a ten-minute window.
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
     * Identifies a NIC. dbValue is the integer stored as vif id and service type in network info
     * rows and passed to GetNetworkInfo. getAllIps returns its lists in the same order: ADMIN at
     * index 0, DATA at 1, REPL at 2.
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

    /**
     * Values of emailNoticeLevel. messageIsDisabled treats SOME as "only whitelisted notices" and
     * ALL as "every notice". Any other value, NONE included, adds no exception.
     */
    public static final int EMAIL_NOTICE_LEVEL_NONE = 0;
    public static final int EMAIL_NOTICE_LEVEL_SOME = 1;
    public static final int EMAIL_NOTICE_LEVEL_ALL = 2;
    /**
     * Comma-separated notice ids read from the pelvemex.mitigation.notice.whitelist.ids constant.
     * The list below splits it on commas with optional surrounding whitespace.
     */
    private static final String mitigationNoticeIdsStr = Constants.get("pelvemex.mitigation.notice.whitelist.ids", "");

    /*
     * Ids of notices that are still emailed to support when they are disabled for the customer
     */
    private static final List<String> mitigationNoticeIds = Arrays.asList(mitigationNoticeIdsStr.split("\\s*,\\s*"));

    /**
     * Groups that setSystemConfiguration reports as changed. Each constant corresponds to one
     * setter or one set of setters that it calls.
     */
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

    /**
     * restartService accepts only a service name equal to this value.
     */
    public static String SERVICE_NAME_TOMCAT = "tomcat";

    /**
     * messageIsInWhiteList matches each id as a substring of the notification text. With
     * emailNoticeLevel SOME, notices containing one of these ids are emailed even when
     * email.notice.enabled is false.
     */
    private static String[] sWhiteListEmailNotices = new String[] { "LOG-HAMON-0059", "LOG-HAMON-0061", "LOG-PLATMON-0101",
            "LOG-PLATMON-2003", "LOG-PLATMON-2004", "LOG-PROCMON-0050", "LOG-UPGRADE-0007", "LOG-UPGRADE-0011",
            "LOG-UPGRADEHA-0002", "LOG-UPGRADEPLATCHECK-0001", "LOG-UPGRADESNAP-0001", "LOG-UPGRADESNAP-0002",
            "LOG-UPGRADE-0001", "LOG-UPGRADE-0002", "LOG-UPGRADE-0004", "LOG-NDU-0009", "LOG-UPGRADEHA-0004",
            "LOG-UPGRADEHA-0005", "LOG-VCACHE-0028", "LOG-VCACHE-0033", "LOG-VCACHE-0009", "LOG-VCACHE-0021",
            "LOG-VCACHE-0022", "LOG-WF-0027", "LOG-WF-0028", "LOG-WF-0009", "LOG-WF-0010", "LOG-WF-0011", "LOG-WF-0013",
            "LOG-WF-0014", "LOG-WF-0034", "LOG-WF-0035", "LOG-WF-0021", "LOG-NETMON-1009", "LOG-OOB-0041" };

	/**
	 * Volatile, so a thread polling isVmStoreShuttingDown sees the value set by reboot or shutdown
	 * on another thread without further locking.
	 */
	private static volatile boolean vmstoreIsShuttingDown = false;

    /**
     * A LoggedException raised for invalid or unappliable settings. Creating one already writes
     * the log entry.
     */
    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object... args) {
            super(msg, args);
        }
    }

    /**
     * Base exception that builds its message from a Log.Message and writes that message to the log
     * as soon as it is constructed. A trailing Throwable in args is treated as the cause.
     */
    public static class LoggedException extends PelvemexException {
        /**
         * Picks the cause from the last argument only. For example args ("h1", ioEx) give ioEx,
         * while args ("h1") or an empty array give null.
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
         * An explicit non-empty message is returned unchanged. Otherwise faultMsg is formatted,
         * with a trailing Throwable replaced by its message text. For example args ("h1",
         * IOException("refused")) are formatted as ("h1", "refused").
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
            // exceptionMsg is "" when there is no cause, so this branch runs only for a cause
            // whose getMessage() returned null. The class name and backtrace are logged so that
            // the empty text can be traced.
            if (exceptionMsg == null) {
                exceptionMsg = "";
                Log.log(Log.Message.UTIL_FOUND_EXCEPTION_WITH_NULL_MESSAGE,
                            cause.getClass().getName(), Log.backtrace(cause));
            }
            // No arguments means no cause either, so exceptionMsg is "" here.
            if (args == null || args.length < 1) {
                return faultMsg.getFormattedMessage(exceptionMsg);
            } else {
                String msg = "";
                if (cause == null) {
                    msg = faultMsg.getFormattedMessage(args);
                } else {
                    // Cloned so that the caller's argument array keeps the Throwable. The copy
                    // carries the text instead.
                    Object[] args2 = args.clone();
                    args2[args2.length - 1] = exceptionMsg;
                    msg = faultMsg.getFormattedMessage(args2);
                }
                return msg;
            }
        }

        public LoggedException(String message, Log.Message faultMsg, Object... args) {
            super(getFormattedMessage(message, faultMsg, args), getThrowable(args));

            // Logging happens here in the constructor. A catch block that only rethrows does not
            // need to log the same failure again.
            Throwable cause = getThrowable(args);
            String backtrace = ((cause == null) ? "" : Log.backtrace(cause));
            if (faultMsg == null) {
                faultMsg = Log.Message.UTIL_MISSING_LOG_MESSAGE;
            }
            // The log entry gets the full backtrace in place of the Throwable, whereas the
            // exception message above gets only its getMessage text.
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

    /**
     * Adds the operation name and fault id as public fields so API layers can read them without
     * parsing the message text.
     */
    public static class OperationFailedException extends LoggedException {
        public String opCode;
        public String faultCode;
        public String faultMsg;

        /**
         * When the last argument is already an OperationFailedException, that instance is returned
         * rather than wrapped again. Any other input builds a new instance, which logs through the
         * LoggedException constructor.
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
         * Produces "opCode: msgId: text". For example a null opCode with a fault whose id is X
         * yields "Operation failed: X: " followed by the formatted fault text. A missing or empty
         * id becomes "UnknownMsgID".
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

        /**
         * Passes the composed text as the explicit message, so LoggedException uses it as is. The
         * fields below keep the fault id and bare text separately; they are left null when
         * faultMsg is null.
         */
        private OperationFailedException(String opCode,
                                        Log.Message faultMsg,
                                        Object... args) {
            super(getFormattedMessage(opCode, faultMsg, args), faultMsg, args);
            this.opCode = opCode;
            if (faultMsg != null) {
                this.faultCode = faultMsg.getIdentifier();
                this.faultMsg = LoggedException.getFormattedMessage(null, faultMsg, args);
            }
        }
    }

    /**
     * Carrier used for HA peer pushes and for setSystemConfiguration. Each constructor fills one
     * group and leaves the others null, and setSystemConfiguration applies only the groups that
     * are non-null.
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
        /**
         * Handed to RbacManagerImpl.resetPassword by setSystemConfiguration when the admin
         * password is synced.
         */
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
         * Chooses the target field by NIC: ADMIN goes to allAdminIpConfig, DATA to
         * datastoreIpConfig, and REPL (or any other value) to replicatonIpConfig.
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
         * Copies only the DNS, time, support, vCenter, data IP and alert groups. The wizard's
         * hostname, admin IP, interface list and time zone list are not carried over.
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
         * Same NIC dispatch as the IP constructor, so a peer applying the object sets LACP for
         * exactly one NIC.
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
         * Ignores the instance it is called on and returns a newly parsed object. The admin
         * plain-text password arrives encrypted and is decrypted here; a GeneralSecurityException
         * becomes an IOException.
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
         * The encrypted password is stored back into adminPlainTextPassword before Gson serializes
         * the object, so this instance holds the encrypted form afterwards.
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
         * Either returns true or throws ConfigurationException. A bad port therefore reaches
         * callers as an exception, not as false.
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
         * Same contract as ReplicationConfiguration.isValid: true or a ConfigurationException
         * naming the port.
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
         * useNtp, month, day and year are primitives and are never filled from the source, because
         * an unset primitive cannot be told apart from a set one.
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
         * Requires a time zone, plus ntpServer1 when NTP is used. For example ("UTC", useNtp true,
         * ntpServer1 "") is invalid, while ("UTC", useNtp false) is valid even without a clock
         * time.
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
         * Stricter than isValid for manual time: it needs zone, time and positive day, month and
         * year. For example useNtp false, timeZone "UTC", time "10:00", month 0 counts as
         * incomplete. setTimeConfiguration uses it only to decide whether to log.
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
        public Boolean isEulaAccepted = null;
        public Boolean isConsoleOobCompleted = null;

        public ConsoleConfiguration(){}

        /**
         * Boxes the primitives so that a config built here never carries null flags.
         */
        public ConsoleConfiguration(boolean isEulaAccepted, boolean isOobCompleted) {
            this.isEulaAccepted = new Boolean(isEulaAccepted);
            this.isConsoleOobCompleted = new Boolean(isOobCompleted);
        }
    }

    /**
     * Snapshot shown by the setup wizard. getWizardConfiguration fills it from the platform and
     * database, and cacheWizardConfiguration keeps one statically for filling gaps.
     */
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
         * Deep-copies each group through its copy constructor, so edits to the copy leave the
         * source unchanged. adminIpConfig is not copied and stays null.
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
         * vCenter entries are merged by position. Stored entry i is filled from source entry i,
         * and source entries beyond this list's length are appended as copies. For example 1 local
         * and 3 cached entries give the first merged plus two copied.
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

    public static class SupportConfiguration {
        public boolean optIn;
        public String name;
        public String email;
        public String phone;
        public String location;
        public String proxyHost;
        public int proxyPort;
        public String proxyUsername;
        public String proxyPassword;

        public SupportConfiguration() {

        }

        public SupportConfiguration(SupportConfiguration source) {
            this();
            if (source == null) {
                return;
            }
            optIn = source.optIn;
            name = source.name;
            email = source.email;
            phone = source.phone;
            location = source.location;
            proxyHost = source.proxyHost;
            proxyPort = source.proxyPort;
            proxyUsername = source.proxyUsername;
            proxyPassword = source.proxyPassword;
        }

        /**
         * optIn and proxyPort are primitives and are left as they are, since an unset value cannot
         * be detected.
         */
        public void fillMissingValues(SupportConfiguration source) {
            if (source == null) {
                return;
            }
            if (name == null || name.isEmpty()) {
                name = source.name;
            }
            if (phone == null || phone.isEmpty()) {
                phone = source.phone;
            }
            if (email == null || email.isEmpty()) {
                email = source.email;
            }
            if (location == null || location.isEmpty()) {
                location = source.location;
            }
            if (proxyHost == null || proxyHost.isEmpty()) {
                proxyHost = source.proxyHost;
            }
            if (proxyUsername == null || proxyUsername.isEmpty()) {
                proxyUsername = source.proxyUsername;
            }
            if (proxyPassword == null || proxyPassword.isEmpty()) {
                proxyPassword = source.proxyPassword;
            }
        }

        /**
         * Returns null when the form is consistent. A proxy username without password, or the
         * reverse, yields one sentence naming the missing part. Both blank is accepted.
         */
        public String getValidationErrors() {
            List<String> errors = new ArrayList<>();
            if (!StringUtils.isBlank(proxyUsername) && StringUtils.isBlank(proxyPassword)) {
                errors.add("missing password");
            } else if (StringUtils.isBlank(proxyUsername) && !StringUtils.isBlank(proxyPassword)) {
                errors.add("missing username");
            }
            String validationErrors = null;
            if (errors.size() > 0) {
                validationErrors = "Please fix the following autosupport configuration form errors: "
                        + StringUtils.join(errors.toArray(), ", ");
            }
            return validationErrors;
        }
    }

    /**
     * Compares every pair with VcenterConfigSo.equals, which is O(N²). The first equal pair aborts
     * with ConfigurationException. Lists of zero or one entry pass at once, and a null list is not
     * accepted.
     */
    private void assertVcenterConfigDistinct(List<VcenterConfigSo> vCenterConfigList) throws ConfigurationException {
        // Check for distinct vCenter/jclouds list
        int N = vCenterConfigList.size();
        if (N < 2) {
            return;
        }
        for (int i = 0; i < N - 1; ++i) {
            for (int j = i + 1; j < N; ++j) {
                if (vCenterConfigList.get(i).equals(vCenterConfigList.get(j))) {
                    throw new ConfigurationException(Log.Message.OOTB_ASSERT_DISTINCT_VCENTER_HOST_FAILED);
                }
            }
        }
    }


    /**
     * vCenterConfigSetDelta: compares the new list to the old list.
     *
     * @param vCenterConfigList new hypervisor list
     * @return null if no changes made.
     * modified hypervisorconfig in arrayList.get(0);
     * new hypervisorconfig in arrayList.get(1);
     * removed hypervisorconfig in arrayList.get(2);
     * unmodified hypervisorconfig in arrayList.get(3).
     */
    private ArrayList<ArrayList<VcenterConfigSo>> vCenterConfigSetDelta(
            List<VcenterConfigSo> vCenterConfigList) throws PersistenceException {
        // Get current vCenter configuration
        List<VcenterConfigSo> origVcenterConfigList =
                new GetVcenterConfig().execute();
        // Arrays give indexed access inside the nested loop below.
        VcenterConfigSo[] origVcenterConfigArray =
                origVcenterConfigList.toArray(new VcenterConfigSo[0]);
        VcenterConfigSo[] vCenterConfigArray =
                vCenterConfigList.toArray(new VcenterConfigSo[0]);

        // No changed(modifiedList), new hypervisor(newList),or removed(removedList)
        ArrayList<VcenterConfigSo> removedList =
                new ArrayList<VcenterConfigSo>(origVcenterConfigList);
        // removedList starts as a copy of all stored rows, and each stored row matched by a new
        // entry is taken out. What is left are rows absent from the request.
        ArrayList<VcenterConfigSo> newList = new ArrayList<>();
        ArrayList<VcenterConfigSo> modifiedList =
                new ArrayList<VcenterConfigSo>();
        ArrayList<VcenterConfigSo> unmodifiedList =
                new ArrayList<VcenterConfigSo>();


        VcenterConfigSo originalVcenter = null;
        VcenterConfigSo newVcenter = null;
        int cOriginal = origVcenterConfigList.size();
        int cNewList = vCenterConfigList.size();
        // Match each new hypervisor configuration against the current ones
        for (int iNew = 0; iNew < cNewList; ++iNew) {
            newVcenter = vCenterConfigArray[iNew];
            boolean found = false;
            // Matching uses VcenterConfigSo.equals. Credentials and type-specific settings are
            // then compared separately by the switch below to choose between modified and
            // unmodified.
            for (int iOriginal = 0; iOriginal < cOriginal; ++iOriginal) {
                originalVcenter = origVcenterConfigArray[iOriginal];
                HypervisorType type = HypervisorType.fromString(newVcenter.hypervisorType);
                if (!newVcenter.equals(originalVcenter)) {
                    continue;
                }
                if (removedList.contains(originalVcenter)) {
                    removedList.remove(originalVcenter);
                }
                found = true;
                // VMWARE, RHEV, SCVMM and OPENSTACK are modified when username or password differ.
                // XENSERVER compares xenConfig and GENERIC compares its endpoint model. A matched
                // entry of another type counts as found but lands in no list.
                switch (type) {
                    case VMWARE:
                    case RHEV:
                    case SCVMM:
                    case OPENSTACK:
                        if (newVcenter.username.equals(
                                originalVcenter.username)
                                && newVcenter.password.equals(
                                originalVcenter.password)) {
                            //also add unmodified list.
                            unmodifiedList.add(originalVcenter);

                        } else {
                            modifiedList.add(newVcenter);
                        }
                        break;
                    case XENSERVER:
                        assert newVcenter.xenConfig != null : "newVcenter.xenConfig is null";
                        if (newVcenter.xenConfig != null) {
                            if (newVcenter.xenConfig.equals(originalVcenter.xenConfig)) {
                                unmodifiedList.add(originalVcenter);
                            } else {
                                modifiedList.add(newVcenter);
                            }
                        } else {
                            throw new IllegalArgumentException("xenConfig attribute for XenServer hypervisor configuration can not " +
                                    "be null.");
                        }
                        break;

                    // Hyper-V entries have their credentials cleared in
                    // addHypervisorManagerConfigList, so a matched Hyper-V entry is reported
                    // unmodified.
                    case HYPERV:
                        unmodifiedList.add(originalVcenter);
                        break;

                    case GENERIC:
                        assert newVcenter.genericEndpointConfigModel != null : "newVcenter.genericEnpointConfig is null";
                        if (newVcenter.genericEndpointConfigModel != null) {
                            if (newVcenter.genericEndpointConfigModel.equals(originalVcenter.genericEndpointConfigModel)) {
                                unmodifiedList.add(originalVcenter);
                            } else {
                                modifiedList.add(newVcenter);
                            }
                        } else {
                            throw new IllegalArgumentException("genericEnpointConfig attribute for Generic Manager configuration can not " +
                                    "be null.");
                        }
                        break;

                    case UNKNOWN:
                        assert false : "'UNKNOWN' hypervisor type, something goes wrong.";
                        break;

                    default:
                        break;
                }
                // Stops at the first stored match, so each new entry pairs with at most one stored
                // entry.
                break;
            }
            if (!found) {
                // Old list doesn't have new vCenter (host), so it's a
                // new vCenter (host), so append it to the new list
                if (!newVcenter.host.isEmpty() && !newList.contains(newVcenter)) {
                    // Entries with an empty host are never reported as new, and a repeat of the
                    // same entry within the request is added once.
                    newList.add(newVcenter);
                }
            }
        }

        // Unmodified entries alone do not count as a change. A request equal to the stored list
        // therefore returns null.
        if (removedList.size() <= 0 && newList.size() <= 0 &&
                modifiedList.size() <= 0) {
            return null;
        }

        // Creating the delta result
        ArrayList<ArrayList<VcenterConfigSo>> delta = new ArrayList<>(3);
        // Callers index the result by position: 0 modified, 1 new, 2 removed, 3 unmodified.
        delta.add(modifiedList);
        delta.add(newList);
        delta.add(removedList);
        delta.add(unmodifiedList);
        return delta;
    }

    /**
     * Renders entries with their toString as "{a, b}". An empty list gives "{}" and null gives
     * "null". These strings go into audit log arguments.
     */
    private String listToString(ArrayList vCenterList) {
        if (vCenterList == null) {
            return "null";
        }
        if (vCenterList.size() == 0) {
            return "{}";
        }
        StringBuffer str = new StringBuffer("{");
        String separator = "";
        int cItem = vCenterList.size();
        for (int iItem = 0; iItem < cItem; ++iItem) {
            str.append(separator);
            if (separator.isEmpty()) {
                separator = ", ";
            }
            str.append(vCenterList.get(iItem).toString());
        }
        str.append("}");
        return str.toString();
    }


    //result is arrayList which contains modfiedList/addedList/removedList/unmodifiedList.
    private ArrayList<ArrayList<VcenterConfigSo>> getHypervisorManagerDelta(List<VcenterConfigSo> vCenterConfigList)
            throws IllegalArgumentException, ConfigurationException {
        // Null or empty input returns null. Any invalid entry throws IllegalArgumentException
        // before the distinctness check or database read, so a valid non-empty list is the only
        // way to reach the delta.
        if (CollectionUtils.isEmpty(vCenterConfigList)) {
            return null;
        }
        int cValid = 0;
        for (VcenterConfigSo so : vCenterConfigList) {
            if (so.isValid()) {
                cValid += 1;
            } else {
                throw new IllegalArgumentException("Invalid HypervisorManagerConfig: " + so);
            }
        }
        if (cValid == 0) {
            return null;
        }

        // Check for distinct vCenter list and generate delta lists
        assertVcenterConfigDistinct(vCenterConfigList);

        // A PersistenceException from reading the stored list is wrapped into
        // ConfigurationException. A null delta still means "nothing changed".
        ArrayList<ArrayList<VcenterConfigSo>> delta = null;
        try {
            delta = vCenterConfigSetDelta(vCenterConfigList);
            if (delta != null) {
                return delta;
            } else {
                return null;
            }
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
        }
    }

    /**
     * Only adds managers. It returns true only when the computed delta contains new entries;
     * modified or removed entries in the same delta are ignored. Steps in order: normalize each
     * entry, verify XenServer hosts, diff, assign free ids, insert rows, register with
     * HypervisorMultiplexor, push the stored list to the HA peer.
     */
    public boolean addHypervisorManagerConfigList(List<VcenterConfigSo> vCenterConfigList) throws IllegalArgumentException, ConfigurationException {
        ArrayList<VcenterConfigSo> addedList = null;
        // The lock is static, so every configuration change on any PelvemexSystem instance runs one
        // at a time.
        synchronized (hypervisorMgrConfigLock) {
            logger.debug("LOGIN");
            logger.debug("CONFIGURATION addHypervisorManagerConfigList: START");
            if (vCenterConfigList != null) {
                for (VcenterConfigSo v : vCenterConfigList) {
                    logger.debug("CONFIGURATION addHypervisorManagerConfigList:     add:" + v.host);
                }
            } else {
                logger.debug("CONFIGURATION addHypervisorManagerConfigList: vCenterConfigList:null");
            }

            // query xen config for xenserver hosts.
            List<VcenterConfigSo> xenserverConfigs = Lists.newArrayList();
            // Mutates the caller's entries. Each gets a manager id derived from its host, Hyper-V
            // entries lose username and password, and XenServer entries are collected for a live
            // check.
            if (vCenterConfigList != null) {
                for (VcenterConfigSo config : vCenterConfigList) {
                    HypervisorType type = HypervisorType.fromString(config.getHypervisorType());
                    if (HypervisorType.XENSERVER == type) {
                        xenserverConfigs.add(config);
                    }

                    //clear credentials for hyperv
                    if(HypervisorType.HYPERV == type){
                        config.username = null;
                        config.password = null;
                    }

                    config.hypervisorManagerId = Util.generateHypervisorManagerIdFromHost(config.host);
                }
            }

            //check if host configuration is valid and test XenServer configuration.
            if (CollectionUtils.isNotEmpty(xenserverConfigs)) {
                // Results are keyed by the host as given, so each lookup below happens before that
                // entry's host is replaced.
                Map<String, TestVcenterServerResult> results = pingXenServers(xenserverConfigs);
                for (VcenterConfigSo xenserverConfig : xenserverConfigs) {
                    TestVcenterServerResult result = results.get(xenserverConfig.host);
                    assert result != null : "result is null";
                    // Any XenServer that fails the live test aborts the whole add with
                    // ConfigurationException, before anything is written.
                    if (StringUtils.isNotBlank(result.getTestErrorMessage())) {
                        Log.log(Log.Message.OOTB_TEST_HYPERVISOR_CONFIGURATION_BEFORE_SAVE_FAILED, new Object[]{result.getHostname(),
                                result.getTestErrorMessage()});
                        throw new ConfigurationException(Log.Message.OOTB_TEST_HYPERVISOR_CONFIGURATION_BEFORE_SAVE_FAILED, result.getHostname(),
                                result.getTestErrorMessage());
                    } else {
                        assert result.getXenConfig() != null : "result.xenConfigs is null";
                        xenserverConfig.xenConfig = result.getXenConfig();
                        if (result.getXenConfig() != null) {
                            // the XenServer uuid is stored as host
                            xenserverConfig.host = result.getXenConfig().getUuid();
                            xenserverConfig.hypervisorManagerId = Util.generateHypervisorManagerIdFromHost(xenserverConfig.host);
                        } else {
                            throw new IllegalArgumentException("xenConfigs attribute for XenServer hypervisor configuration can not " +
                                    "be null.");
                        }
                    }
                }
            }
            ArrayList<ArrayList<VcenterConfigSo>> delta = getHypervisorManagerDelta(vCenterConfigList);
            if (delta == null) {
                logger.debug("CONFIGURATION addHypervisorManagerConfigList: END no changes (delta)");
                return false;
            }
            // Index 1 of the delta holds the entries absent from the stored list.
            addedList = delta.get(1);

            if (CollectionUtils.isEmpty(addedList)) {
                logger.debug("CONFIGURATION addHypervisorManagerConfigList: END no changes (addedList)");
                return false;
            }

            logger.debug("CONFIGURATION addHypervisorManagerConfigList: store to db");
            try {
                // Picks the lowest free ids. For example stored ids {0, 1, 3} and two new entries
                // give ids 2 and 4.
                List<Integer> availableIds = getAvailableHypervisorConfigIds(addedList.size());
                assert (availableIds.size() == addedList.size()) : "Size is not matching. Avalable ids size is " + availableIds.size() + " addedList size is "  + addedList.size();
                for (int i = 0; i < addedList.size(); i++) {
                    addedList.get(i).id = availableIds.get(i).intValue();
                }
                AddHypervisorManagerConfig cmd = new AddHypervisorManagerConfig(addedList);
                cmd.execute();
                // Arguments follow the CONFIG_CHANGED_VCENTER_CONFIG order: user, modified, added,
                // removed. Only the added slot is filled here.
                Log.log(Log.Message.CONFIG_CHANGED_VCENTER_CONFIG, new Object[]{credentialsProvider.getUsername(), "none",
                        (addedList.size() == 0) ? "none" : listToString(addedList), "none"});
            } catch (PersistenceException e) {
                Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }

            // Each new manager is registered with an immediate refresh. A manager whose
            // construction fails is only logged by addNewVCenter, while its database row stays.
            HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();
            for (VcenterConfigSo c : addedList) {
                addNewVCenter(hm, c, true);
            }

            //send vCenterlist to the ha secondaries
            try {
                logger.debug("CONFIGURATION addHypervisorManagerConfigList: pushing to secondary");
                // Runs after the insert, so the peer receives the list just written, new rows
                // included.
                pushVCenterList();
            } catch (PersistenceException e) {
                Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }

            logger.debug("CONFIGURATION addHypervisorManagerConfigList: END");
            return true;
        }
    }

    /**
     * Finds the stored generic manager whose host equals managerConfigId; generic managers use the
     * host itself as id. Only the generic endpoint model is copied over. A null conf never
     * matches, so it ends in ResourceNotFoundException.
     */
    public void updateGenericManagerConfig(VcenterConfigSo conf, String managerConfigId) throws
        ConfigurationException {

        List<VcenterConfigSo> list = null;
        synchronized (hypervisorMgrConfigLock) {
            logger.debug("CONFIGURATION updateGenericManagerConfig: managerConfigId:"
                    + managerConfigId + ", config:" + conf);

            try {
                list = new GetVcenterConfig().execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }

            // A null stored list or a blank id returns without error, and nothing is changed.
            if (list == null || StringUtils.isBlank(managerConfigId)) {
                logger.debug("CONFIGURATION updateGenericManagerConfig: Generic manager Id is empty/null");
                return;
            }

            VcenterConfigSo toBeUpdated = null;

            for (VcenterConfigSo so : list) {
                if (so != null && conf != null) {
                    if (managerConfigId.equals(so.host)) {
                        toBeUpdated = so;
                        break;
                    }
                }
            }

            if (toBeUpdated != null) {
                if (conf.genericEndpointConfigModel != null) {
                    toBeUpdated.genericEndpointConfigModel = conf.genericEndpointConfigModel;
                }
                //update the entry in the db...
                UpdateHypervisorManagerConfig cmd = new UpdateHypervisorManagerConfig(toBeUpdated);
                try {
                    logger.debug("CONFIGURATION updateGenericManagerConfig: store to db");
                    // Persisting happens before the live manager is updated. A database failure
                    // throws ConfigurationException and leaves the running manager as it was.
                    cmd.execute();
                    Log.log(Log.Message.CONFIG_CHANGED_VCENTER_CONFIG, new Object[]{credentialsProvider.getUsername(), 1, "none",
                            "none"});

                    HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();
                    // Applies the new settings to the running manager, then sends the updated
                    // stored list to the HA peer.
                    modifyVCenter(hm, toBeUpdated);

                    //send list to HA secondaries.
                    pushVCenterList();
                } catch (PersistenceException e) {
                    Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                    throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
                } catch (UnsupportedOperationException e) {
                    assert false : "Unsupported Exception should not be thrown for a generic manager update";
                    throw e;
                }
            } else {
                throw new ResourceNotFoundException("Could not find a Generic Manager with the id = " + managerConfigId);
            }

            logger.debug("CONFIGURATION updateGenericManagerConfig: END");
        }
    }

    /**
     * Matches by the manager id generated from each stored host. Only non-blank request fields, or
     * a non-null xenConfig, overwrite the stored entry. Unlike the generic update, an id that
     * matches nothing returns silently.
     */
    public void updateHypervisorManagerConfigList(VcenterConfigSo conf, String managerConfigId) throws ConfigurationException {
        List<VcenterConfigSo> list = null;
        synchronized (hypervisorMgrConfigLock) {
            logger.debug("CONFIGURATION updateHypervisorManagerConfigList: START");
            logger.debug("CONFIGURATION updateHypervisorManagerConfigList: managerConfigId:" +
                    managerConfigId + ", config:" + conf);
            try {
                list = new GetVcenterConfig().execute();
            } catch (PersistenceException e) {
                Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }
            if (list == null || StringUtils.isBlank(managerConfigId)) {
                logger.debug("CONFIGURATION updateHypervisorManagerConfigList: Hypervisor manager Id is empty/null");
                return;
            }

            VcenterConfigSo toBeUpdated = null;

            for (VcenterConfigSo so : list) {
                if (so != null && conf != null) {
                    if (managerConfigId.equals(com.pelvemex.util.Util.generateHypervisorManagerIdFromHost(so.host))) {
                        toBeUpdated = so;
                        //generic hyperV config cannot be modified
                        if(StringUtils.isNotBlank(conf.password)) {
                            toBeUpdated.password = conf.password;
                        }
                        if(StringUtils.isNotBlank(conf.username)) {
                            toBeUpdated.username = conf.username;
                        }
                        if (StringUtils.isNotBlank(conf.hypervisorType)) {
                            toBeUpdated.hypervisorType = conf.hypervisorType;
                        }
                        if (StringUtils.isNotBlank(conf.mointPoint)) {
                            toBeUpdated.mointPoint = conf.mointPoint;
                        }
                        if (StringUtils.isNotBlank(conf.region)) {
                            toBeUpdated.region = conf.region;
                        }
                        if (conf.xenConfig != null) {
                            toBeUpdated.xenConfig = conf.xenConfig;
                        }
                        //update the entry in the db...
                        UpdateHypervisorManagerConfig cmd = new UpdateHypervisorManagerConfig(toBeUpdated);
                        try {
                            logger.debug("CONFIGURATION updateHypervisorManagerConfigList: store to db");
                            cmd.execute();
                            Log.log(Log.Message.CONFIG_CHANGED_VCENTER_CONFIG, new Object[]{credentialsProvider.getUsername(), 1, "none",
                                    "none"});

                            HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();
                            modifyVCenter(hm, toBeUpdated);

                            //send list to HA secondaries.
                            pushVCenterList();
                        } catch (PersistenceException e) {
                            Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                            throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
                        } catch (UnsupportedOperationException e) {
                            // modifyVCenter rethrows UnsupportedOperationException from managers
                            // that refuse updates; the caller receives it unchanged.
                            logger.debug("Unsupported Operation : Generic config details cannot be modified for HyperV host");
                            throw e;
                        }
                        break;
                    }
                }
            }
            logger.debug("CONFIGURATION updateHypervisorManagerConfigList: END");
        }
    }

    /**
     * Returns false only for a missing stored list or a blank id. Otherwise it deletes one
     * matching entry and returns true, or throws IllegalArgumentException when no entry matches.
     */
    public boolean deleteHypervisorManagerConfigList(String managerConfigId)
            throws ConfigurationException, IllegalArgumentException {
        List<VcenterConfigSo> list = null;
        synchronized (hypervisorMgrConfigLock) {

            logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: START");

            logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: managerConfigId:" + managerConfigId);

            // Remove the whole entry
            try {
                list = new GetVcenterConfig().execute();
            } catch (PersistenceException e) {
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }
            if (list == null || StringUtils.isBlank(managerConfigId)) {
                logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: Hypervisor manager Id is empty/null");
                return false;
            }

            VcenterConfigSo toBedeleted = null;

            /*
             * The hypervisor manager ID is generated from the host, except for generic hypervisors,
             * whose ID is the host itself.
             */
            for (VcenterConfigSo so : list) {

                // Null rows are skipped so one bad row cannot stop the search.
                if (so == null) {
                    continue;
                }
                // Validate the hypervisor based on the details from DB and corresponding generated ID from manager
                else if ((managerConfigId.equals(Util.generateHypervisorManagerIdFromHost(so.host)) &&
                    HypervisorType.fromString(so.getHypervisorType()) != HypervisorType.GENERIC) ||
                    (managerConfigId.equals(so.host) &&
                                HypervisorType.fromString(so.getHypervisorType()) == HypervisorType.GENERIC)) {
                    // The manager is removed from the multiplexor before the database delete runs.
                    // If the delete then fails, the running system already lacks the manager while
                    // its row remains.
                    logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: going to delete hypervisor:" + so);
                    HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();
                    removeVCenter(hm, so);
                    toBedeleted = so;
                    break; // Leave the loop after matching a record
                }
            }

            if (toBedeleted != null) {

                DeleteHypervisorManagerConfig cmd = new DeleteHypervisorManagerConfig(toBedeleted);

                try {

                    logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: executing delete");

                    cmd.execute();

                    Log.log(Log.Message.CONFIG_CHANGED_VCENTER_CONFIG, new Object[]{credentialsProvider.getUsername(),
                            "none", "none", Integer.valueOf(1)});

                } catch (PersistenceException e) {
                    throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
                }

                // put a copy of the list with previous record removed and save it
                try {

                    logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: adjusting database column ID");

                    // Removes by equals, then saveVCenterConfligList renumbers and rewrites the
                    // remaining rows so their ids run 0, 1, 2 and so on without gaps.
                    list.remove(toBedeleted);

                    // Persist updated hypervisor manager config into database.
                    saveVCenterConfligList(list);

                    // The peer receives the list as stored after renumbering.
                    logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: pushing to secondary");

                    pushVCenterList();

                } catch (PersistenceException e) {
                    throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
                }

            } else {
                logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: Nothing to delete for hypervisor manager config");
                // If no matching manager config found, return the failure case
                throw new IllegalArgumentException("Failed to locate hypervisor manager config with ID: " + managerConfigId);
            }

            logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: END");
        }
        return true;
    }

    /**
     * Re-reads the stored list, so the peer gets exactly what the database holds. HA failures are
     * logged only, but a read failure propagates as PersistenceException.
     */
    private void pushVCenterList() throws PersistenceException {
        List<VcenterConfigSo> effectiveList = new GetVcenterConfig().execute();

        // Publish the new vCenter list to the HA peer
        try {
            HaManager.get().pushConfigurationChange(new SystemConfiguration(effectiveList).toJson());
        } catch (Exception e) {
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, e.getMessage());
        }
    }

    /**
     * Entries with an empty host are dropped and the rest get consecutive ids. For example hosts
     * ["a", "", "b"] give a→0 and b→1.
     */
    private void saveVCenterConfligList(List<VcenterConfigSo> vCenterConfigList)
            throws ConfigurationException, PersistenceException {
        ArrayList<VcenterConfigSo> effectiveList = new ArrayList<VcenterConfigSo>();
        int newId = 0;

        // Renumber the ids of all entries with a host
        for (VcenterConfigSo so : vCenterConfigList) {
            if (!so.host.isEmpty()) {
                so.id = newId;
                effectiveList.add(so);
                newId++;
            }
        }
        // Persist updated database.
        SetVcenterConfig cmd = new SetVcenterConfig(effectiveList);
        cmd.execute();
    }

    /**
     * Treats the request as the complete list: missing entries are removed, new ones added and
     * changed ones modified. Returns false for a null list, a non-empty list with no valid entry,
     * or no delta. Validation runs before the lock is taken.
     */
    public boolean setVCenterConfigList(List<VcenterConfigSo> vCenterConfigList) throws ConfigurationException {
        if (vCenterConfigList == null)
            return false;

        // Reject a non-empty list in which no hypervisor config is valid
        int cValid = 0;
        for (VcenterConfigSo so : vCenterConfigList) {
            if (so.isValid()) {
                cValid++;
            } else {
                logger.error("Invalid hypervisor config specified: " + so.toString());
            }
        }
        // For example one invalid entry gives false. An empty list continues, and every stored
        // entry is then reported removed.
        if (!vCenterConfigList.isEmpty() && cValid == 0) {
            // Only invalid hypervisor configs found
            return false;
        }

        // Runs before the lock. A duplicate throws ConfigurationException before the database is
        // read.
        assertVcenterConfigDistinct(vCenterConfigList);

        synchronized (hypervisorMgrConfigLock) {

            ArrayList<ArrayList<VcenterConfigSo>> delta = null;

            try {
                delta = vCenterConfigSetDelta(vCenterConfigList);
                if (delta == null)
                    return false;
            } catch (PersistenceException e) {
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }
            // Positions follow vCenterConfigSetDelta: 0 modified, 1 new, 2 removed.
            ArrayList<VcenterConfigSo> modifiedList = delta.get(0);
            ArrayList<VcenterConfigSo> addedList = delta.get(1);
            ArrayList<VcenterConfigSo> removedList = delta.get(2);

            // Drop entries without a host
            ArrayList<VcenterConfigSo> effectiveList = new ArrayList<VcenterConfigSo>();
            // Invalid entries were only logged above, so they are stored too as long as their host
            // is non-empty.
            int newId = 0;

            // Renumber the ids of the remaining entries
            for (VcenterConfigSo so : vCenterConfigList) {
                if (!so.host.isEmpty()) {
                    so.id = newId;
                    effectiveList.add(so);
                    newId++;
                }
            }

            // Persist the comprehensive list;
            SetVcenterConfig cmd = new SetVcenterConfig(effectiveList);
            // The whole list is written before the multiplexor changes. A write failure throws
            // with the running managers untouched.
            try {
                cmd.execute();
                Log.log(Log.Message.CONFIG_CHANGED_VCENTER_CONFIG,
                        new Object[]{
                            credentialsProvider.getUsername(),
                            modifiedList.size() == 0 ? "none" : listToString(modifiedList),
                            addedList.size () == 0 ? "none" : listToString(addedList),
                            removedList.size () == 0 ? "none" : listToString(removedList)
            });
            } catch (PersistenceException e) {
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }

            HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();

            // Adds, removals and modifications are applied in that order. Each step catches its
            // own manager failures, so one bad host does not stop the rest.
            for (VcenterConfigSo c : addedList) {
                addNewVCenter(hm, c, true);
            }

            for (VcenterConfigSo c : removedList) {
                removeVCenter(hm, c);
            }

            for (VcenterConfigSo c : modifiedList) {
                modifyVCenter(hm, c);
            }

            // Publish the new vCenter list to the HA peer
            try {
                // Pushes the list built here rather than re-reading the database, unlike
                // pushVCenterList.
                HaManager.get().pushConfigurationChange(new SystemConfiguration(effectiveList).toJson());
            } catch (Exception e) {
                Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, e.getMessage());
            }

            return true;
        }
    }

    /**
     * Builds the manager type that matches the entry's hypervisor type and wraps it in
     * ShimVirtualMachineManager before registering it. Any Throwable during construction is logged
     * and leaves m null, so nothing is registered.
     */
    public static void addNewVCenter(HypervisorMultiplexor hm, VcenterConfigSo toAdd,
            boolean scheduleRefreshImmediately) {
        VirtualMachineManager m = null;
        try {
            if (HypervisorType.fromString(toAdd.getHypervisorType()) == HypervisorType.XENSERVER) {
                m = new XenServerVirtualMachineManager(toAdd.xenConfig, new DefaultIpAddressProvider());
            } else if (HypervisorType.fromString(toAdd.getHypervisorType()) == HypervisorType.OPENSTACK) {
                m = new OpenStackVirtualMachineManager(toAdd.host, toAdd.username, toAdd.password,
                        new DefaultIpAddressProvider(), toAdd.mointPoint, toAdd.region);
            } else if (HypervisorType.fromString(toAdd.getHypervisorType()) == HypervisorType.RHEV) {
                m = new RhevVirtualMachineManager(toAdd.host, toAdd.username, toAdd.password,
                        new DefaultIpAddressProvider());
            } else if (HypervisorType.fromString(toAdd.getHypervisorType()) == HypervisorType.HYPERV) {
                m = new HyperVVirtualMachineManager(toAdd.host);
            } else if (HypervisorType.fromString(toAdd.getHypervisorType()) == HypervisorType.GENERIC) {
                m = new GenericVirtualMachineManager(toAdd);
            } else if (HypervisorType.fromString(toAdd.getHypervisorType()) == HypervisorType.VMWARE) {
                // With pelvemex.vm.localhypervisor.enable set, the host name "localhypervisor"
                // maps to the in-process mock instead of a vCenter connection.
                boolean mockHypervisorEnabled = Constants
                        .getAsBoolean("pelvemex.vm.localhypervisor.enable", Boolean.FALSE);
                if (mockHypervisorEnabled && toAdd.host.equals("localhypervisor")) {
                    m = LocalVmwareHypervisor.getLocaVmwareHypervisor();
                } else {
                    VCenterCacheInstance vcc = new VCenterCacheInstance(new SavedCredentialsProvider(toAdd),
                            new DefaultIpAddressProvider());

                    // Defaults to true, so VmwareVCenterAdv is used unless the constant disables
                    // incremental updates.
                    boolean isIncrementalUpdate = Constants.getAsBoolean("pelvemex.enable.incremental.vCenter.update",
                            true);
                    if (isIncrementalUpdate) {
                        m = new VmwareVCenterAdv(vcc);
                    } else {
                        m = new VmwareVCenter(vcc);
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("addNewVCenter failed, host="
                    + (toAdd == null ? "Unknown host" : toAdd.host)
                    + "Reason:" + Log.backtrace(e));
        }

        if (m != null) {
          ShimVirtualMachineManager shimVmManager = new ShimVirtualMachineManager(m);
          hm.addHypervisor(shimVmManager, scheduleRefreshImmediately);
        } else {
            // Reached both for types with no branch above and for failed construction.
            logger.info("Unsupport hypervisor type " + toAdd.hypervisorType);
        }
    }

    /**
     * Looks up the running hypervisor by host. It stops the refresh scheduler, applies credentials
     * and other settings, and restarts the scheduler only on the HA primary. A host missing from
     * the map ends in the Throwable handler, which logs and returns.
     */
    void modifyVCenter(HypervisorMultiplexor hm, VcenterConfigSo toAdd) {
        try {
            VirtualMachineManager m = null;
            HypervisorMultiplexor.Hypervisor h = hm.getHypervisors().get(toAdd.host);
            // stop the scheduler thread
            h.scheduler.stop();
            VirtualMachineManager vmm = h.manager;
            vmm.updateCredentials(toAdd.host, toAdd.username, toAdd.password);
            vmm.setOtherConfigs(toAdd.toJsonOtherConfigs(false));
            Log.log(Log.Message.HYPERVSIOR_MANAGER_UPDATED, new Object[]{toAdd.toString()});
            if (isPrimary()) {
                h.scheduler.start(true);
            }
        } catch (VirtualMachineManager.RefreshError e1) {
            logger.error("ModifyNewVCenter failed, host=" +
                    (toAdd == null ? "Unknown host" : toAdd.host) +
                    "Reason: RefreshError" + Log.backtrace(e1));
        } catch (UnsupportedOperationException e) {
            // Only this exception escapes. RefreshError and all other failures are logged and
            // swallowed.
            logger.error("Unsupported Operation : Hypervisor config details cannot be modified for HyperV host");
            throw new UnsupportedOperationException(e.getMessage());
        } catch (Throwable e) {
            logger.error("addNewVCenter failed, host="
                    + (toAdd == null ? "Unknown host" : toAdd.host)
                    + "Reason:" + Log.backtrace(e));
        }
    }

    /**
     * Removal is keyed by host, the same key used when the manager was added.
     */
    public void removeVCenter(HypervisorMultiplexor hm, VcenterConfigSo toRemove) {
        hm.removeHypervisor(toRemove.host);
    }

    public static class DatastoreIpConfiguration {
		public DatastoreIpConfiguration() {
		}

		public DatastoreIpConfiguration(DatastoreIpConfiguration source) {
			this();
			if (source == null) {
				return;
			}

			this.ip = source.ip;
			this.netmask = source.netmask;
			this.gateway = source.gateway;
			this.adapter = source.adapter;
			this.vlanId = source.vlanId;
			this.serviceType = source.serviceType;
			this.useJumboFrame = source.useJumboFrame;
			this.ipType = source.ipType;
		}

        /**
         * useJumboFrame is a primitive and is never filled. All other fields take the source value
         * only when null or empty.
         */
        public void fillMissingValues(DatastoreIpConfiguration source) {
            if (source == null) {
                return;
            }

            if (this.ip == null || this.ip.isEmpty()) {
                this.ip = source.ip;
            }
            if (this.netmask == null || this.netmask.isEmpty()) {
                this.netmask = source.netmask;
            }
            if (this.gateway == null || this.gateway.isEmpty()) {
                this.gateway = source.gateway;
            }
            if (this.adapter == null || this.adapter.isEmpty()) {
                this.adapter = source.adapter;
            }
            if (this.vlanId == null || this.vlanId.isEmpty()) {
                this.vlanId = source.vlanId;
            }
            if (this.serviceType == null || this.serviceType.isEmpty()) {
                this.serviceType = source.serviceType;
            }
            if (this.ipType == null || this.ipType.isEmpty()) {
                this.ipType = source.ipType;
            }
        }

        /**
         * adapter and ipType are optional. setServiceIpConfiguration substitutes "local" for each
         * IP when ipType is empty.
         */
        public boolean isValid() {
            return (ip != null && !ip.isEmpty() &&
                    netmask != null && !netmask.isEmpty() &&
                    gateway != null && !gateway.isEmpty() &&
                    vlanId != null && !vlanId.isEmpty() &&
                    serviceType != null && !serviceType.isEmpty());
        }

        /**
         * Writes "null" and "empty" differently so log readers can tell a missing field from a
         * blank one.
         */
        private void formatValue(StringBuffer sb, String name, String value) {
        	sb.append(name + ":");
        	if (value == null) {
        		sb.append("null");
        	} else if (value.isEmpty()) {
        		sb.append("empty");
        	} else {
        		sb.append(value);
        	}
        }

        @Override
        public String toString() {
        	StringBuffer sb = new StringBuffer();
        	formatValue(sb, "ip", ip);
        	sb.append(",");
        	formatValue(sb, "netmask", netmask);
        	sb.append(",");
        	formatValue(sb, "gateway", gateway);
        	sb.append(",");
        	formatValue(sb, "vlanId", vlanId);
        	sb.append(",");
        	formatValue(sb, "serviceType", serviceType);
        	sb.append(",");
        	formatValue(sb, "useJumboFrame", Boolean.toString(useJumboFrame));
        	sb.append(",");
        	formatValue(sb, "ipType", ipType);
        	return sb.toString();
        }

        public String ip;
        public String netmask;
        public String gateway;
        public String adapter;
        public String vlanId;
        public String serviceType;
        public boolean useJumboFrame;
        public String ipType;
    }

	public static class EmailClientConfiguration {
		public EmailClientConfiguration() {
		}

		public EmailClientConfiguration(EmailClientConfiguration source) {
			this();
			if (source == null) {
				return;
			}

			this.toAddresses = source.toAddresses;
			this.fromAddress = source.fromAddress;
			this.smtpHost = source.smtpHost;
			this.username = source.username;
			this.password = source.password;
			this.ssl = source.ssl;
			this.tls = source.tls;
			this.smtpPort = source.smtpPort;
			this.smtpSslPort = source.smtpSslPort;
			this.useAuthentication = source.useAuthentication;
			this.emailNoticeLevel = source.emailNoticeLevel;
	    }

        /**
         * Only recipients, sender, host and username are filled. Ports, flags, password and notice
         * level keep their own values.
         */
        public void fillMissingValues(EmailClientConfiguration source) {
            if (source == null) {
                return;
            }

            if (this.toAddresses == null || this.toAddresses.isEmpty()) {
                this.toAddresses = source.toAddresses;
            }
            if (this.fromAddress == null || this.fromAddress.isEmpty()) {
                this.fromAddress = source.fromAddress;
            }
            if (this.smtpHost == null || this.smtpHost.isEmpty()) {
                this.smtpHost = source.smtpHost;
            }
            if (this.username == null || this.username.isEmpty()) {
                this.username = source.username;
            }
        }

        /**
         * Returns null when recipients, sender and SMTP host are all present. Otherwise one
         * sentence lists the gaps. setAlertsConfiguration and isEmailConfigurationValid rely on
         * the null result meaning valid.
         */
        public String getErrorMessage() {
        	List<String> errors = new ArrayList<String>();

        	if (StringUtils.isBlank(toAddresses)) {
        		errors.add("missing 'Email To'");
        	}

        	if (StringUtils.isBlank(fromAddress)) {
        		errors.add("missing from address");
        	}

        	if (StringUtils.isBlank(smtpHost)) {
        		errors.add("missing 'Outgoing SMTP Host'");
        	}

        	String validationErrors = null;
        	if (errors.size() > 0) {
        		validationErrors = "Please fix the following alert configuration form errors: " + StringUtils.join(errors.toArray(), ", ");
        	}

        	return validationErrors;
        }

		@Override
		public String toString() {
			return com.pelvemex.api.rest.util.Util.toString(this);
		}

        public String toAddresses;
        public String fromAddress;
        public String smtpHost;
        public boolean ssl;
        public boolean tls;
        public int smtpPort;
        public int smtpSslPort;
        public boolean useAuthentication;
        public String username;
        public String password;
        /**
         * One of the EMAIL_NOTICE_LEVEL constants. getEmailClientConfiguration reads NONE when the
         * key is unset.
         */
        public int emailNoticeLevel;
    }

    /**
     * Logs the failing key with the current user, then rethrows so each caller can choose its own
     * fault message.
     */
    private SystemConfigValue getSystemConfigValue(SystemConfigKey name) throws PersistenceException {
    	try {
    		return new GetSystemConfigValue(name).execute();
        } catch (PersistenceException e) {
            Log.log(Log.Message.CONFIG_GET_SETTING_FAILED,
                    new Object[]{credentialsProvider.getUsername(), name.toString(), e.getMessage()});
            throw e;
        }
    }

    /**
     * Compares string forms. A stored null never equals anything, so an unset key always counts as
     * a change even when the new value is also null.
     */
    public boolean systemConfigEquals(SystemConfigKey name, SystemConfigValue value) throws PersistenceException {
    	SystemConfigValue fromConfigValue = getSystemConfigValue(name);
    	String fromString = fromConfigValue.getString();
        if (fromString != null && fromString.equals(value.getString())) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without writing when the value is already stored. The old value is read again
     * so the audit entry can show before and after.
     */
    private boolean changeSystemConfig(SystemConfigKey name, SystemConfigValue value) throws PersistenceException {
        if (systemConfigEquals(name, value)) {
            return false;
        }
        SystemConfigValue fromConfigValue = getSystemConfigValue(name);
        try {
            new SetSystemConfigValue(name, value).execute();
        } catch (PersistenceException e) {
            Log.log(Log.Message.CONFIG_CHANGED_SETTING_FAILED, new Object[]{
                    credentialsProvider.getUsername(),
            		name.toString(),
            		value.toDisplayValue(name),
                    e.getMessage()});
            throw e;
        }

        // For keys that Util.containsSensitiveInfo flags, the audit entry names only the key, with
        // no old or new value.
        if (Util.containsSensitiveInfo(name.toString())) {
            Log.log(Log.Message.SENSITIVE_CONFIG_CHANGED_SETTING,
                    new Object[]{credentialsProvider.getUsername(), name.toString()});
        } else {
            Log.log(Log.Message.CONFIG_CHANGED_SETTING, new Object[]{
                    credentialsProvider.getUsername(),
                    name.toString(),
                    fromConfigValue.toDisplayValue(name),
                    value.toDisplayValue(name),
            });

        }
        return true;
    }

    public SnmpAgent.Iface getSnmpAgentService() {
        return SnmpAgentServiceFactory.getSnmpAgentService();
    }

    /**
     * Set DNS configuration.
     *
     * @param config
     *            Dns configuration object
     * @return false if the configuration is invalid or already set with these values
     * @throws ConfigurationException
     */
    public boolean setDnsConfiguration(DnsConfiguration config)
            throws ConfigurationException {

        // A DNS entry given as 0.0.0.0 is cleared
        if ("0.0.0.0".equals(config.primaryDns)) {
            config.primaryDns = "";
        }
        if ("0.0.0.0".equals(config.secondaryDns)) {
            config.secondaryDns = "";
        }

        if (!config.isValid()) {
            logger.error("CONFIGURATION setDnsConfiguration: END config is not valid");
            return false;
        }

        // Skips all work only when both servers match the stored values; a change to either one
        // applies both.
        try {
            // Nothing to do if the configuration is already set with the same values
            if (systemConfigEquals(PRIMARY_DNS, new SystemConfigValue(config.primaryDns))
                    && systemConfigEquals(SECONDARY_DNS, new SystemConfigValue(config.secondaryDns))) {
                return false;
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setDnsConfiguration", Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION
                    .getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        logger.debug("CONFIGURATION setDnsConfiguration: START config:" + config);

        // The platform lock covers the OS change, the database write and the SNMP restart, and is
        // released in finally even when any step throws.
        Platform.acquireLock();
        try {
            try {
                logger.debug("CONFIGURATION setDnsConfiguration: calling platform");
                // With fake flags the OS call and its audit entry are skipped, but the database is
                // still written below.
                if (!FakeStub.FAKE_SET_DNS && !FakeStub.FAKE_ALL) {
                    // Pass the secondary DNS only when one is given
                    if (config.secondaryDns != null && !config.secondaryDns.equals("")) {
                        Platform.get().setDnsServers(config.primaryDns, config.secondaryDns);
                    } else {
                        Platform.get().setDnsServers(config.primaryDns);
                    }

                    // Blank values are logged as "" so the audit entry never shows "null".
                    String primaryDnsString = StringUtils.isBlank(config.primaryDns) ? "" : config.primaryDns;
                    String secondaryDnsString = StringUtils.isBlank(config.secondaryDns) ? "" : config.secondaryDns;
                    Log.log(USER_ACTION_UPDATE_DNS_CONFIG,
                            new Object[]{credentialsProvider.getUsername(),
                            primaryDnsString,
                            secondaryDnsString});
                }// fake
            } catch (ExecFailedException e) {
                LogThrottler.logInfo(logger, "setDnsConfiguration",
                        Message.OOTB_SET_DNS_FAILED_EXEC_EXCEPTION.getFormattedMessage(e));
                throw new ConfigurationException(Message.OOTB_SET_DNS_FAILED_EXEC_EXCEPTION, e.getMessage());
            }

            try {
                logger.debug("CONFIGURATION setDnsConfiguration: store to db");
                // Written only after the platform call succeeded. A platform failure leaves the
                // old stored values, so a retry still sees a difference.
                changeSystemConfig(PRIMARY_DNS, new SystemConfigValue(config.primaryDns));
                changeSystemConfig(SECONDARY_DNS, new SystemConfigValue(config.secondaryDns));
            } catch (PersistenceException e) {
                LogThrottler.logInfo(logger, "setDnsConfiguration",
                        Log.log(Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e}));
                throw new ConfigurationException(Message.OOTB_SET_DNS_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
            }

            try {
                logger.info("CONFIGURATION setDnsConfiguration: restarting SNMP");
                // A failed SNMP restart is logged only; the DNS change stands.
                Platform.get().restartSnmp();
            } catch (Exception e) {
                LogThrottler.logInfo(logger, "setDnsConfiguration",
                        Message.OOTB_RESTART_SNMP_SERVICE_FAILED.getFormattedMessage(e));
            }

        } finally {
            Platform.releaseLock();
        }

        try {
            // Runs after the platform lock is released; a peer failure is logged and the method
            // still returns true.
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            // Don't throw, just log
            LogThrottler.logInfo(logger, "setDnsConfiguration",
                    Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
        }

        logger.debug("CONFIGURATION setDnsConfiguration: END");
        return true;
    }

    /**
     * Returns false for an invalid request or one that changes nothing. Otherwise it updates the
     * OS (time zone, NTP or clock) under the platform lock, stores the zone, NTP flag and servers,
     * pushes to the peer, and after a zone change restarts the database and SNMP.
     */
    public boolean setTimeConfiguration(TimeConfiguration config)
            throws ConfigurationException {

        if (!config.isValid()) {
            // Only the HA primary logs incomplete settings, throttled to every ten minutes; both
            // nodes return false.
            if (HaManager.isPrimary() && config.isIncomplete()) {
                LogThrottler.logEveryTenMins(OOTB_INVALID_TIME_CONFIGURATION, config);
            }
            return false;
        }

        // If any parameters changed, then need to apply these settings to the platform.
        boolean timeZoneChanged = false;
        // A time zone change skips the finer checks and forces a full apply.
        try {
            // If the time zone has changed need to stop SNMP and restart afterwards.
            timeZoneChanged = !systemConfigEquals(TIME_TIMEZONE, new SystemConfigValue(config.timeZone));
            if (!timeZoneChanged) {
                if (!systemConfigEquals(TIME_USE_NTP, new SystemConfigValue(config.useNtp))) {
                    // useNtp changed, whether it is to true or false, we need to do something.
                } else if (config.useNtp) {
                    // No change, and use NTP, check any change to ntpServers
                    if (systemConfigEquals(TIME_NTP_SERVER_1, new SystemConfigValue(config.ntpServer1))
                            && systemConfigEquals(TIME_NTP_SERVER_2, new SystemConfigValue(config.ntpServer2))) {
                        // Nothing else changed. Return false
                        return false;
                    }
                } else if (config.time == null) {
                    // No change, and not using NTP, and time passed in null.
                    // Nothing else changed. Return false
                    return false;
                }
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setTimeConfiguration", 
                    OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        logger.debug("CONFIGURATION setTimeConfiguration: START config:" + config);

        Platform.acquireLock();
        try {
            if (FakeStub.FAKE_SET_TIME || FakeStub.FAKE_ALL) {
                // Faked, don't actually change OS settings.
            } else {
                try {
                    logger.debug("CONFIGURATION setTimeConfiguration: calling platform");
                    if (timeZoneChanged) {
                        try {
                            // Stop SNMP before changing the time zone
                            logger.info("CONFIGURATION setTimeConfiguration: stopping SNMP");
                            // SNMP is stopped before the zone changes and started again near the
                            // end. A stop failure is logged and rethrown into the outer catch,
                            // which turns it into ConfigurationException.
                            Platform.get().stopSnmp();
                        } catch (ExecFailedException e) {
                            LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                    OOTB_STOP_SNMP_SERVICE_FAILED.getFormattedMessage(e));
                            throw e;
                        }

                        Platform.get().setTimeZone(config.timeZone);
                    }  // timeZoneChanged

                    // Logged on every apply, even when the zone itself did not change.
                    logger.info("setTimeConfiguration.setTimeZone: " + config.timeZone);
                    if (config.useNtp) {
                        String infoList = null;
                        // The second NTP server is passed only when non-empty; otherwise the
                        // single-server overload is used.
                        if (config.ntpServer2 != null && !config.ntpServer2.equals("")) {
                            infoList = Platform.get().setNtpServers(config.ntpServer1, config.ntpServer2);
                            logger.info("setTimeConfiguration.setNtpServers: " + config.ntpServer1
                                    + " and " + config.ntpServer2);
                        } else {
                            infoList = Platform.get().setNtpServers(config.ntpServer1);
                            logger.info("setTimeConfiguration.setNtpServer: " + config.ntpServer1);
                        }
                        // Any returned text is logged as a warning and fails the call.
                        if (infoList != null && infoList.length() > 0) {
                            Log.log(OOTB_SET_TIME_EXEC_WARNING, new Object[]{infoList});
                            logger.info("setTimeConfiguration.setNtpServer: " + infoList);
                            throw new ConfigurationException(OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION, infoList);
                        }
                    } else {
                        // Only set time if specified.
                        if (config.time != null) {
                            // The clock is set only in manual mode and only when a time string is
                            // given. year, month and day come from the same request.
                            Platform.get().setClock(config.year, config.month, config.day, config.time);
                            Log.log(Log.Message.USER_ACTION_UPDATE_SYSTEM_TIME,
                                    new Object[]{credentialsProvider.getUsername(), config.time});
                        }
                    }
                } catch (ExecFailedException e) {
                    LogThrottler.logInfo(logger, "setTimeConfiguration", 
                            OOTB_SET_TIME_FAILED_EXEC_EXCEPTION.getFormattedMessage(e));
                    throw new ConfigurationException(OOTB_SET_TIME_FAILED_EXEC_EXCEPTION, e.getMessage());
                }
            }

            // The clock time itself is only logged, not stored
            try {
                logger.info("setTimeConfiguration.db: timeZone=" + config.timeZone + " useNtp=" + config.useNtp);
                // Each changeSystemConfig writes only when the value differs. The NTP servers are
                // stored only when NTP is on, so switching to manual keeps the last server names.
                changeSystemConfig(TIME_TIMEZONE, new SystemConfigValue(config.timeZone));
                changeSystemConfig(TIME_USE_NTP, new SystemConfigValue(config.useNtp));
                if (config.useNtp) {
                    logger.info("setTimeConfiguration.db: ntpServer1=" + config.ntpServer1 + " ntpServer2=" + config.ntpServer2);
                    changeSystemConfig(TIME_NTP_SERVER_1, new SystemConfigValue(config.ntpServer1));
                    changeSystemConfig(TIME_NTP_SERVER_2, new SystemConfigValue(config.ntpServer2));
                } else {
                    logger.info("setTimeConfiguration.db: y" + config.year + " m" + config.month + " d" + config.day + " t" + config.time);
                }
            } catch (PersistenceException e) {
                LogThrottler.logInfo(logger, "setTimeConfiguration", 
                        OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
                throw new ConfigurationException(OOTB_SET_TIME_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
            }

            try {
                // Unlike the DNS setter, the peer push here runs while the platform lock is still
                // held.
                HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
            } catch (Exception e) {
                // Don't throw, just log
                LogThrottler.logInfo(logger, "setTimeConfiguration", 
                        Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
            }

            // After a zone change, postgres is restarted first, then SNMP, then the JVM default
            // zone is set. A postgres failure throws before the later two run.
            if (timeZoneChanged) {
                if (!FakeStub.FAKE_SET_TIME && !FakeStub.FAKE_ALL) {
                    logger.info("CONFIGURATION setTimeConfiguration: restarting postgres database");
                    try {
                        Platform.get().restartPostgresDB();
                    } catch (ExecFailedException e) {
                        LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                OOTB_SET_TIME_FAILED_EXEC_EXCEPTION.getFormattedMessage(e.getMessage()));
                        throw new ConfigurationException(OOTB_SET_TIME_FAILED_EXEC_EXCEPTION, e.getMessage());
                    }
                    try {
                        logger.info("CONFIGURATION setTimeConfiguration: starting SNMP");
                        Platform.get().startSnmp();
                    } catch (Exception e) {
                        LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                OOTB_START_SNMP_SERVICE_FAILED.getFormattedMessage(e));
                    }
                    // Also update JVM's time zone whenever we change the system time zone
                    try {
                        logger.info("CONFIGURATION setTimeConfiguration: setting JVM time zone: " + config.timeZone);
                        // TimeZone.getTimeZone returns GMT for an ID it does not know, so an
                        // unknown zone name sets GMT rather than throwing.
                        TimeZone.setDefault(TimeZone.getTimeZone(config.timeZone));
                    } catch (Exception e) {
                        LogThrottler.logInfo(logger, "setTimeConfiguration", 
                                "Unable to set JVM time zone to " + config.timeZone + ": " + e.toString());
                    }
                }
            }
        } finally {
            Platform.releaseLock();
        }
        logger.debug("CONFIGURATION setTimeConfiguration: END");
        return true;
    }

    /**
     * validateInput lets setSystemConfiguration (the HA sync path) skip the proxy credential
     * check. The rest follows the usual compare, platform, store, push order.
     */
    public boolean setSupportConfiguration(SupportConfiguration config, boolean validateInput) throws ConfigurationException {
        if (validateInput) {
            String inputErrors = config.getValidationErrors();
            if (!StringUtils.isBlank(inputErrors)) {
                LogThrottler.logInfo(logger, "setSupportConfiguration", 
                        Message.OOTB_SET_SUPPORT_CONFIG_INVALID_INPUT_ALERT.getFormattedMessage(inputErrors));
                throw new ConfigurationException(Message.OOTB_SET_SUPPORT_CONFIG_INVALID_INPUT_ALERT, inputErrors);
            }
        }

        // All nine values must match for the early false; any single difference applies and stores
        // the whole set.
        try {
            // Nothing to do if the configuration is already set with the same values
            if (systemConfigEquals(PHONE_HOME_OPT_IN, new SystemConfigValue(config.optIn))
                    && systemConfigEquals(PHONE_HOME_CONTACT_NAME, new SystemConfigValue(config.name))
                    && systemConfigEquals(PHONE_HOME_CONTACT_EMAIL, new SystemConfigValue(config.email))
                    && systemConfigEquals(PHONE_HOME_CONTACT_PHONE, new SystemConfigValue(config.phone))
                    && systemConfigEquals(PHONE_HOME_CONTACT_LOCATION, new SystemConfigValue(config.location))
                    && systemConfigEquals(PHONE_HOME_PROXY_HOST, new SystemConfigValue(config.proxyHost))
                    && systemConfigEquals(PHONE_HOME_PROXY_PORT, new SystemConfigValue(config.proxyPort))
                    && systemConfigEquals(PHONE_HOME_PROXY_USERNAME, new SystemConfigValue(config.proxyUsername))
                    && systemConfigEquals(PHONE_HOME_PROXY_PASSWORD, new SystemConfigValue(config.proxyPassword))) {
                return false;
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        logger.debug("CONFIGURATION setSupportConfiguration: START config:" + config.toString());

        try {
            logger.debug("CONFIGURATION setSupportConfiguration: calling platform");
            if (FakeStub.FAKE_SET_SUPPORT || FakeStub.FAKE_ALL) {
                // Faked, don't actually change OS settings.
            } else {
                // With fake flags the lock is not taken at all, since no platform call is made.
                Platform.acquireLock();
                try {
                    Platform.get().setPhoneHomeEnabled(config.optIn);
                    // Trimmed in place on the caller's object, so the trimmed host is what gets
                    // stored below.
                    config.proxyHost = config.proxyHost.trim();
                    if (!config.proxyHost.equals("")) {
                        Platform.get().setPhoneHomeProxy(config.proxyHost, config.proxyPort);
                    } else {
                        // An empty host is sent to the platform as "<NONE>" with port 0.
                        Platform.get().setPhoneHomeProxy("<NONE>", 0);
                    }
                } finally {
                    Platform.releaseLock();
                }
            }
        } catch (ExecFailedException e) {
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_SET_SUPPORT_FAILED_EXEC_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_SUPPORT_FAILED_EXEC_EXCEPTION, e.getMessage());
        }

        try {
            logger.debug("CONFIGURATION setSupportConfiguration: store to db");
            changeSystemConfig(PHONE_HOME_OPT_IN, new SystemConfigValue(config.optIn));
            changeSystemConfig(PHONE_HOME_CONTACT_NAME, new SystemConfigValue(config.name));
            changeSystemConfig(PHONE_HOME_CONTACT_EMAIL, new SystemConfigValue(config.email));
            changeSystemConfig(PHONE_HOME_CONTACT_PHONE, new SystemConfigValue(config.phone));
            changeSystemConfig(PHONE_HOME_CONTACT_LOCATION, new SystemConfigValue(config.location));
            changeSystemConfig(PHONE_HOME_PROXY_HOST, new SystemConfigValue(config.proxyHost));
            changeSystemConfig(PHONE_HOME_PROXY_USERNAME, new SystemConfigValue(config.proxyUsername));
            changeSystemConfig(PHONE_HOME_PROXY_PASSWORD, new SystemConfigValue(config.proxyPassword));
            // The port is stored only when positive, so 0 or -1 from a form leaves the stored port
            // unchanged.
            if (config.proxyPort > 0) {
                changeSystemConfig(PHONE_HOME_PROXY_PORT, new SystemConfigValue(config.proxyPort));
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Message.OOTB_SET_SUPPORT_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        try {
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            // Don't throw, just log
            LogThrottler.logInfo(logger, "setSupportConfiguration", 
                    Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e.getMessage()));
        }

        logger.debug("CONFIGURATION setSupportConfiguration: END");
        return true;
    }

    /**
     * Service type of an IP. toString yields the integer as text ("1", "2", "3"), which is the
     * form stored in the serviceType lists.
     */
    public enum ServiceType
    {
        ADMIN(1),
        DATA(2),
        REPL(3);

        private final int intValue;

        private ServiceType(int intValue)
        {
            this.intValue = intValue;
        }

        /**
         * Accepts either the digit or the ApplianceIp service name, the name matched
         * case-insensitively. For example "2" and the data service name both give DATA. Anything
         * else is logged and returns null.
         */
        public static ServiceType fromString(String stringValue)
        {
            if (stringValue.equals("1") || stringValue.toLowerCase().equals(ApplianceIp.ADMIN_SERVICE)) {
                return ADMIN;
            } else if (stringValue.equals("2") || stringValue.toLowerCase().equals(ApplianceIp.DATA_SERVICE)) {
                return DATA;
            } else if (stringValue.equals("3") || stringValue.toLowerCase().equals(ApplianceIp.REPL_SERVICE)) {
                return REPL;
            } else {
                logger.error("Trying to create a ServiceType enum from an invalid string value:" + stringValue);

                return null;
            }
        }

        public int intValue()
        {
            return intValue;
        }

        @Override
        public String toString()
        {
            return String.valueOf(intValue);
        }
    }

    /**
     * Returns false rather than throwing when recipients, sender or host are missing. Only
     * database keys change here; there is no platform call and no lock.
     */
    public boolean setAlertsConfiguration(EmailClientConfiguration config)
        throws ConfigurationException
    {
        String validationError = config.getErrorMessage();
        if (StringUtils.isNotBlank(validationError)) {
            logger.debug("CONFIGURATION setAlertsConfiguration: END config is not valid");
            return false;
        }

        // Optimization: don't do anything if no changes.
        try {
            // All eleven stored values must match for the early false. A difference in any one
            // stores all of them.
            if (systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_FROM,
                                   new SystemConfigValue(config.fromAddress)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_TO,
                                   new SystemConfigValue(config.toAddresses)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST,
                                   new SystemConfigValue(config.smtpHost)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_PORT,
                                   new SystemConfigValue(config.smtpPort)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_TLS,
                                   new SystemConfigValue(config.tls)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL,
                                   new SystemConfigValue(config.ssl)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL_PORT,
                                   new SystemConfigValue(config.smtpSslPort)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_USE_AUTH,
                                   new SystemConfigValue(config.useAuthentication)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_USERNAME,
                                   new SystemConfigValue(config.username)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_SMTP_PASSWORD,
                                   new SystemConfigValue(config.password)) &&
                systemConfigEquals(SystemConfigKey.ALERTS_EMAIL_NOTICE_LEVEL,
                                   new SystemConfigValue(config.emailNoticeLevel))) {
                return false;
            }
        } catch (PersistenceException e) {
            LogThrottler.logInfo(
                logger,
                "setAlertsConfiguration",
                Log.Message.OOTB_SET_ALERT_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Log.Message.OOTB_SET_ALERT_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        logger.debug("CONFIGURATION setAlertsConfiguration: START config:" + config);

        try {
            logger.debug("CONFIGURATION setAlertsConfiguration: store to db");
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_FROM, new SystemConfigValue(config.fromAddress));
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_TO, new SystemConfigValue(config.toAddresses));
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST, new SystemConfigValue(config.smtpHost));
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_PORT, new SystemConfigValue(config.smtpPort));
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_TLS, new SystemConfigValue(config.tls));
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL, new SystemConfigValue(config.ssl));
            // The SSL port is stored only when SSL is on, and username and password only when
            // authentication is on. The other values remain stored from earlier settings.
            if (config.ssl) {
                changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL_PORT,
                        new SystemConfigValue(config.smtpSslPort));
            }
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_USE_AUTH,
                    new SystemConfigValue(config.useAuthentication));
            if (config.useAuthentication) {
                changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_USERNAME, new SystemConfigValue(config.username));
                changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_SMTP_PASSWORD, new SystemConfigValue(config.password));
            }
            changeSystemConfig(SystemConfigKey.ALERTS_EMAIL_NOTICE_LEVEL,
                    new SystemConfigValue(config.emailNoticeLevel));
        } catch (PersistenceException e) {
            LogThrottler.logInfo(logger, "setAlertsConfiguration",
                    Log.Message.OOTB_SET_ALERT_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e));
            throw new ConfigurationException(Log.Message.OOTB_SET_ALERT_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        try {
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            LogThrottler.logInfo(logger, "setAlertsConfiguration",
                    Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e.getMessage()));
        }

        logger.debug("CONFIGURATION setAlertsConfiguration: END");
        return true;
    }

    /**
     * Both Boolean fields are unboxed, so each must be non-null.
     */
    public boolean setConsoleConfiguration(ConsoleConfiguration config)
        throws ConfigurationException
    {
        return setConsoleStates(config.isEulaAccepted, config.isConsoleOobCompleted);
    }

    /**
     * Passes false for isThriftToJavaCall, so failures carry the specific OOTB fault messages.
     */
    public boolean setAdminIpConfiguration(AdminIpConfiguration config)
            throws ConfigurationException
    {
        return setAdminIpConfiguration(config.adminHostname, config.adminIp, config.adminNetmask,
                                       config.adminGateway, config.adminVlanId, false);
    }

    /**
     * Reads the current admin settings and re-applies them with only the hostname replaced.
     */
    public boolean setAdminIpConfigrationHostName(String hostName)
            throws ConfigurationException
    {
        AdminIpConfiguration config = getAdminIpConfiguration();
        config.adminHostname = hostName;
        return setAdminIpConfiguration(config);
    }

    /**
     * isThriftToJavaCall swaps every fault message for EMPTY_MSG so the caller receives only the
     * raw error text. Validation uses AdminIpConfiguration.isValid, and unchanged settings return
     * false.
     */
    public boolean setAdminIpConfiguration(String hostname,
                                           String ip,
                                           String netmask,
                                           String gateway,
                                           String vlanId,
                                           boolean isThriftToJavaCall)
            throws ConfigurationException
    {
        if (!new AdminIpConfiguration(hostname, ip, netmask, gateway, vlanId).isValid()) {
            return false;
        }

        // Optimization: don't do anything if no changes.
        try {
            // All five stored values must match to skip the update.
            if (systemConfigEquals(SystemConfigKey.DATASTORE_ADMIN_HOSTNAME,
                                   new SystemConfigValue(hostname)) &&
                systemConfigEquals(SystemConfigKey.DATASTORE_ADMIN_IP,
                                   new SystemConfigValue(ip)) &&
                systemConfigEquals(SystemConfigKey.DATASTORE_ADMIN_NETMASK,
                                   new SystemConfigValue(netmask)) &&
                systemConfigEquals(SystemConfigKey.DATASTORE_ADMIN_GATEWAY,
                                   new SystemConfigValue(gateway)) &&
                systemConfigEquals(SystemConfigKey.DATASTORE_ADMIN_VLANID,
                                   new SystemConfigValue(vlanId))) {
                return false;
            }
        } catch (PersistenceException e) {
            if (isThriftToJavaCall) {
                throw new ConfigurationException(Log.Message.EMPTY_MSG, e.getMessage());
            }
            throw new ConfigurationException(Log.Message.OOTB_SET_ADMIN_INFO_FAILED_PERSISTENCE_EXCEPTION,
                    e.getMessage());
        }

        try {
            if (!FakeStub.FAKE_SET_ADMIN_IP && !FakeStub.FAKE_ALL) {
                List<ArrayList<ApplianceIp>> allIpsList = getAllIps();
                // The admin list is taken from index 0, so exactly three lists are required before
                // indexing.
                if (allIpsList.size() != 3) {
                    final String msg = "Programmer error: expected 3 list of IPs but received:" + allIpsList.size();
                    if (isThriftToJavaCall) {
                        throw new ConfigurationException(Log.Message.EMPTY_MSG, msg);
                    }
                    throw new ConfigurationException(Log.Message.OOTB_SET_ADMIN_INFO_FAILED_PERSISTENCE_EXCEPTION, msg);
                }

                // Append the other admin-list IPs to the new admin settings.
                String ips = ip;
                String netmasks = netmask;
                String gateways = gateway;
                String vlanIds = vlanId;
                String delim = ":";

                ArrayList<ApplianceIp> adminIPs = allIpsList.get(0);
                // The entry whose service type is the admin service stands for the stored admin IP
                // and is skipped, so only the new values represent it.
                for (ApplianceIp adminIP : adminIPs) {
                    if (adminIP.getServiceType() == ApplianceIp.ADMIN_SERVICE) {
                        continue;
                    }

                    ips += delim + adminIP.getIp();
                    netmasks += delim + adminIP.getNetmask();
                    gateways += delim + adminIP.getGateway();
                    vlanIds += delim + adminIP.getVlanId();
                }

                // Query the LACP flag and pass it into the platform layer
                boolean useLACP = false;
                // The stored LACP flag is passed along so the platform re-creates the admin bond
                // with the same setting.
                try {
                    useLACP = getIsLACPEnabledAdmin();
                } catch (PersistenceException e) {
                    String msg = e.toString();
                    if (e.getMessage() != null) {
                        msg = e.getMessage();
                    }
                    if (isThriftToJavaCall) {
                        throw new ConfigurationException(Log.Message.EMPTY_MSG, msg);
                    }
                    throw new ConfigurationException(
                            Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION, msg);
                }
                // Apply the settings on the platform while holding its lock
                Platform.acquireLock();
                try {
                    Platform.get().setAdminNetworkAddress(hostname, ips, netmasks, gateways, vlanIds, useLACP);
                } finally {
                    Platform.releaseLock();
                }
            }
        } catch (Exception e) {
            if (isThriftToJavaCall) {
                throw new ConfigurationException(Log.Message.EMPTY_MSG, e.getMessage());
            }
            throw new ConfigurationException(Log.Message.OOTB_SET_ADMIN_INFO_FAILED_EXEC_EXCEPTION, e.getMessage());
        }

        try {
            // Persist the new settings after the platform was updated
            changeSystemConfig(SystemConfigKey.DATASTORE_ADMIN_HOSTNAME, new SystemConfigValue(hostname));
            changeSystemConfig(SystemConfigKey.DATASTORE_ADMIN_IP, new SystemConfigValue(ip));
            changeSystemConfig(SystemConfigKey.DATASTORE_ADMIN_NETMASK, new SystemConfigValue(netmask));
            changeSystemConfig(SystemConfigKey.DATASTORE_ADMIN_GATEWAY, new SystemConfigValue(gateway));
            changeSystemConfig(SystemConfigKey.DATASTORE_ADMIN_VLANID, new SystemConfigValue(vlanId));
        } catch (PersistenceException e) {
            if (isThriftToJavaCall) {
                throw new ConfigurationException(Log.Message.EMPTY_MSG, e.getMessage());
            }
            throw new ConfigurationException(Log.Message.OOTB_SET_ADMIN_INFO_FAILED_PERSISTENCE_EXCEPTION,
                    e.getMessage());
        }

        try {
            AdminIpConfiguration config = new AdminIpConfiguration(hostname, ip, netmask, gateway, vlanId);
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, new Object[]{e.getMessage()});
        }

        return true;
    }

    /**
     * Same sequence as the other setters: skip when both flags already match, apply on the
     * platform under its lock, store, then push to the peer.
     */
    public boolean setConsoleStates(boolean isEulaAccepted, boolean isConsoleOobCompleted)
        throws ConfigurationException
    {
        // Optimization: don't do anything if no change.
        try {
            if (systemConfigEquals(SystemConfigKey.DATASTORE_CONSOLE_EULA_ACCEPTED,
                                   new SystemConfigValue(isEulaAccepted)) &&
                systemConfigEquals(SystemConfigKey.DATASTORE_CONSOLE_OOB_COMPLETED,
                                   new SystemConfigValue(isConsoleOobCompleted))) {
                return false;
            }
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_CONSOLE_STATE_INFO_FAILED_PERSISTENCE_EXCEPTION,
                                             e.getMessage());
        }

        try {
            if (!FakeStub.FAKE_SET_CONSOLE_OOB_STATES && !FakeStub.FAKE_ALL) {
                // Apply the states on the platform while holding its lock
                Platform.acquireLock();
                // Skipped with fake flags, but the database is still written below.
                try {
                    Platform.get().setConsoleOobStates(isEulaAccepted, isConsoleOobCompleted);
                } finally {
                    Platform.releaseLock();
                }
            }
        } catch (ExecFailedException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_CONSOLE_STATE_INFO_FAILED_EXEC_EXCEPTION,
                                             e.getMessage());
        }

        try {
            // Persist the new states after the platform was updated
            changeSystemConfig(SystemConfigKey.DATASTORE_CONSOLE_EULA_ACCEPTED,
                               new SystemConfigValue(isEulaAccepted));
            changeSystemConfig(SystemConfigKey.DATASTORE_CONSOLE_OOB_COMPLETED,
                               new SystemConfigValue(isConsoleOobCompleted));
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_CONSOLE_STATE_INFO_FAILED_PERSISTENCE_EXCEPTION,
                                             e.getMessage());
        }

        try {
            ConsoleConfiguration config = new ConsoleConfiguration(isEulaAccepted, isConsoleOobCompleted);
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, new Object[]{e.getMessage()});
        }

        return true;
    }

    private void assertDatastoreIpConfigDistinct(Set<NetworkInfo> networkInfoSet)
            throws ConfigurationException
    {
        int N = networkInfoSet.size();
        if (N < 2) {
            return;
        }
        // Tests all NetworkInfo objects in networkInfoSet pairwise for distinctness, O(N*N).
        NetworkInfo[] networkInfoArray = networkInfoSet.toArray(new NetworkInfo[0]);
        for (int i = 0; i < N - 1; i++) {
            for (int j = i + 1; j < N; j++) {
                if (networkInfoArray[i].equals(networkInfoArray[j])) {
                    throw new ConfigurationException(Log.Message.OOTB_ASSERT_DISTINCT_DATASTORE_IP_FAILED);
                }
            }
        }
    }

    /**
     * Same "{a, b}" format as listToString, used for the IP change audit entries.
     */
    private String networkInfoListToString(ArrayList list)
    {
        if (null == list) {
            return "null";
        }

        if (0 == list.size()) {
            return "{}";
        }

        StringBuffer str = new StringBuffer("{");
        String separator = "";
        for (int iItem = 0, cItem = list.size(); iItem < cItem; iItem++) {
            str.append(separator);
            if (separator.isEmpty()) {
                separator = ", ";
            }
            str.append(list.get(iItem).toString());
        }

        str.append("}");

        return str.toString();
    }

    // Returns a list of exactly 2 lists:
    //     the list of stored NetworkInfo elements that are no longer present,
    //     the list of NetworkInfo elements that are new.
    // If both lists are empty then null is returned instead.
    ArrayList<ArrayList<NetworkInfo>> datastoreIpDelta(NicType niceTypeEnum, Set<NetworkInfo> networkInfoSet)
            throws PersistenceException
    {
        // Stored rows for one NIC. For DATA, the active sync-replication cluster IPs are added
        // below as rows, so cluster IPs that setDatastoreIpConfiguration appends to a request are
        // compared with them instead of being reported as new.
        Set<NetworkInfo> origNetworkInfoSet =
                new GetNetworkInfo(niceTypeEnum.dbValue(), true).execute();

        // Include NetworkInfo rows for the active cluster IPs for data NICs.
        if (NicType.DATA == niceTypeEnum) {
            // Gateway and VLAN are normalized through Util, and service type and vif id are both
            // set to DATA.
            Collection<IpConfig> clusterIpConfigs = getActiveClusterIps();
            if (CollectionUtils.isNotEmpty(clusterIpConfigs)) {
                for (IpConfig clusterIp : clusterIpConfigs) {
                    NetworkInfo netInfo = new NetworkInfo();
                    netInfo.setIpAddress(clusterIp.getIpAddress());
                    netInfo.setGateway(Util.normalizedGateway(clusterIp.getGateway()));
                    netInfo.setIpType("cluster");
                    netInfo.setNetmask(clusterIp.getNetmask());
                    netInfo.setVlanId(Util.normalizedVlanId(clusterIp.getVlanId()));
                    netInfo.setServiceType(ServiceType.DATA.intValue());
                    netInfo.setVifId(ServiceType.DATA.intValue());
                    netInfo.setVifName("");
                    origNetworkInfoSet.add(netInfo);
                }
            }
        }

        NetworkInfo[] origNetworkInfoArray = origNetworkInfoSet.toArray(new NetworkInfo[0]);
        NetworkInfo[] networkInfoArray = networkInfoSet.toArray(new NetworkInfo[0]);

        // Starts with every stored row; matched rows are removed below, leaving the rows to
        // delete.
        ArrayList<NetworkInfo> removedList = new ArrayList<NetworkInfo>(origNetworkInfoSet);
        ArrayList<NetworkInfo> newList = new ArrayList<NetworkInfo>();
        for (int iNew = 0, cNewList = networkInfoSet.size(); iNew < cNewList; iNew++) {
            boolean found = false;
            // At most one stored row is consumed per requested row because of the break below.
            for (int iOriginal = 0, cOriginal = origNetworkInfoSet.size(); iOriginal < cOriginal; iOriginal++) {
                if (networkInfoArray[iNew].equals(origNetworkInfoArray[iOriginal])) {
                    if (removedList.contains(origNetworkInfoArray[iOriginal])) {
                        // Remove from removedList so that what's left will have the NetworkInfo objects to be removed.
                        removedList.remove(origNetworkInfoArray[iOriginal]);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Skip duplicate new entries.
                if (!newList.contains(networkInfoArray[iNew])) {
                    // Requested rows with no stored match are listed once each.
                    newList.add(networkInfoArray[iNew]);
                }
            }
        }

        if (removedList.size() > 0 || newList.size() > 0) {
            ArrayList<ArrayList<NetworkInfo>> delta = new ArrayList<ArrayList<NetworkInfo>>(2);
            delta.add(removedList);
            delta.add(newList);
            return delta;
        }

        return null;
    }

    /**
     * Turns a data-only request into the full DATA NIC content and applies it. Every requested IP
     * gets service type DATA, then the NIC's non-data rows and the active cluster IPs are
     * appended. The caller's config object is changed in place.
     */
    public boolean setDatastoreIpConfiguration(DatastoreIpConfiguration config)
            throws ConfigurationException {
        logger.debug("CONFIGURATION setDatastoreIpConfiguration: START config:" + config);

        // Get IP count from multi-value config field separated by space, comma or ;
        int count = 0;
        String delim = "[ \r\n,;]+";
        if (config.ip != null) {
            String[] ipArray = config.ip.split(delim);
            count = ipArray.length;
        }

        // Set the service types for each IP to DATA
        config.serviceType = "";
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                config.serviceType += "," + NicType.DATA.dbValue();
            } else {
                config.serviceType += NicType.DATA.dbValue();
            }
        }

        // Get all non-data IPs from existing data service
        try {
            // Get all configured data service IPs
            Set<NetworkInfo> networkInfoSet = new GetNetworkInfo(NicType.DATA.dbValue(), true).execute();
            // Rows on the data NIC with another service type, such as replication IPs, are carried
            // over so the rewrite does not drop them. Each is marked local; a null VLAN becomes
            // "untagged".
            for (NetworkInfo ni : networkInfoSet) {
                if (ni.getServiceType() != NicType.DATA.dbValue()) {
                    config.ip += "," + ni.getIpAddress();
                    config.netmask += "," + ni.getNetmask();
                    config.gateway += "," + ni.getGateway();
                    config.vlanId += "," + ((ni.getVlanId() == null) ? "untagged" : ni.getVlanId());
                    config.serviceType += "," + ni.getServiceType();
                    config.ipType += ",local";
                }
            }
        } catch (PersistenceException e) {
            Log.log(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_PERSISTENCE_EXCEPTION, e);
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        // Get the existing sync replication cluster ips and add them to datastore and keep track of cluster ip ips
        Set<ServiceGroupCapabilityType> types = new HashSet<>();
        // Cluster IPs of active sync-replication groups are appended as cluster entries. A blank
        // gateway becomes "none" and a blank VLAN "untagged".
        types.add(ServiceGroupCapabilityType.SYNC_REPL);
        Collection<IpConfig> clusterIpConfigs = ServiceGroupHelper.getClusterIpConfigs(
                ServiceGroupManagerImpl.getInstance().getServiceGroups(types, ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY));
        if (CollectionUtils.isNotEmpty(clusterIpConfigs)) {
            for (IpConfig clusterIpConfig : clusterIpConfigs) {
                config.ip += "," + clusterIpConfig.getIpAddress();
                config.netmask += "," + clusterIpConfig.getNetmask();
                config.gateway += "," + (StringUtils.isBlank(clusterIpConfig.getGateway()) ? "none" : clusterIpConfig.getGateway());
                config.vlanId += "," + (StringUtils.isBlank(clusterIpConfig.getVlanId()) ? "untagged" : clusterIpConfig.getVlanId());
                config.serviceType += "," + NicType.DATA.dbValue();
                config.ipType += ",cluster";
            }
        }

        // An empty hostname and null LACP keep the stored LACP setting for the data NIC.
        boolean result = setServiceIpConfiguration(NicType.DATA, config, "", null);
        logger.debug("CONFIGURATION setDatastoreIpConfiguration: END");
        return result;
    }

    /**
     * Replaces the whole IP set of one NIC. It parses parallel lists into NetworkInfo rows, diffs
     * them against the stored rows, applies the result to the platform, writes rows, jumbo and
     * LACP keys, then notifies HA. Returns false when IPs, jumbo frames and LACP are all
     * unchanged.
     */
    public boolean setServiceIpConfiguration(NicType nicTypeEnum,
            DatastoreIpConfiguration config,
            String hostName,
            Boolean useLACP)
            throws ConfigurationException {
        // At the end of this method, we push the updated IPs to the HA peer:
        // all the items in DatastoreIpConfiguration plus the useJumboFrame flag.
        // The config could be null if the service is REPL.
        Set<NetworkInfo> networkInfoSet = new HashSet<>();
        String[] ipArray = null;
        String[] netmaskArray = null;
        String[] gatewayArray = null;
        String[] vlanIdArray = null;
        String[] serviceTypeArray = null;
        String[] ipType = null;
        boolean jumboFrame = false;
        boolean currentUseLACP = false;

        try {
            // Reads the stored LACP flag of this NIC so it can be compared with the requested one
            // below.
            if (nicTypeEnum == NicType.ADMIN) {
                currentUseLACP = this.getIsLACPEnabledAdmin();
                logger.debug("Retrieved ADMIN LACP enabled=" + currentUseLACP + " from DB.");
            } else if (nicTypeEnum == NicType.DATA) {
                currentUseLACP = this.getIsLACPEnabledData();
                logger.debug("Retrieved DATA LACP enabled=" + currentUseLACP + " from DB.");
            } else if (nicTypeEnum == NicType.REPL) {
                currentUseLACP = this.getIsLACPEnabledRepl();
                logger.debug("Retrieved REPL enabled=" + currentUseLACP + " from DB.");
            } else {
                logger.error("Unknown NicType: " + nicTypeEnum);
            }
        } catch (PersistenceException e) {
            String msg = e.toString();
            if (e.getMessage() != null) {
                msg = e.getMessage();
            }
            LogThrottler.logInfo(logger, "setServiceIpConfiguration",
                                 Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e.getMessage()));
            throw new ConfigurationException(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION, msg);
        }

        // A null useLACP keeps the stored flag; a non-null value replaces it.
        boolean newUseLACP = currentUseLACP;
        if (useLACP != null) {
            // If an LACP enablement specification was sent, override it.
            newUseLACP = useLACP;
            logger.debug("Final LACP enabled set to " + newUseLACP);
        }

        // A null config is accepted only for REPL. The empty arrays clear all replication IPs.
        // ipType stays null, which the REPL platform call never reads.
        if ((nicTypeEnum == NicType.REPL) && (config == null)) {
            // special case for replication to delete the configuration
            logger.debug("CONFIGURATION setServiceIpConfiguration: going to delete replication NIC");
            ipArray = new String[0];
            netmaskArray = new String[0];
            gatewayArray = new String[0];
            vlanIdArray = new String[0];
            serviceTypeArray = new String[0];
        } else {
            // Validity is checked before any splitting, so the ip, netmask, gateway, vlanId and
            // serviceType strings are non-empty from here on.
            if (!config.isValid()) {
                LogThrottler.logInfo(logger, "setServiceIpConfiguration",
                                     Log.Message.OOTB_SET_INVALID_IP_EXCEPTION_WITH_INFO.getFormattedMessage(
                                             config.toString(), nicTypeEnum.name()));
                throw new ConfigurationException(Log.Message.OOTB_SET_INVALID_IP_EXCEPTION);
            }
            // Convert comma-separated fields into arrays
            String delim = "[ \r\n,;]+";
            // Each field becomes an array aligned by index with ipArray.
            ipArray = config.ip.split(delim);
            netmaskArray = config.netmask.split(delim);
            gatewayArray = config.gateway.split(delim);
            vlanIdArray = config.vlanId.split(delim);
            serviceTypeArray = config.serviceType.split(delim);
            jumboFrame = config.useJumboFrame;
            ipType = (config.ipType != null && !config.ipType.isEmpty()) ?
                    config.ipType.split(delim) : getDefaultIpTypes(config);

            // Creates a new NetworkInfo object from the IP information for each IP
            for (int i = 0; i < ipArray.length; i++) {
                // Netmask and gateway lists shorter than the IP list reuse their last value. For
                // example ip "a,b,c" with a single netmask gives all three that netmask. vlanId,
                // serviceType and ipType are indexed directly and need one entry per IP.
                NetworkInfo networkInfo = new NetworkInfo();
                networkInfo.setIpAddress(ipArray[i]);
                networkInfo.setNetmask((i < netmaskArray.length) ? netmaskArray[i] : netmaskArray[netmaskArray.length - 1]);
                networkInfo.setGateway((i < gatewayArray.length) ? gatewayArray[i] : gatewayArray[gatewayArray.length - 1]);
                networkInfo.setVlanId(Util.normalizedVlanId(vlanIdArray[i]));
                networkInfo.setVifId(nicTypeEnum.dbValue());
                networkInfo.setIpType(ipType[i]);

                // Values other than "1" and "2" fall back to REPL. For example "2" gives DATA and
                // "x" gives REPL.
                int serviceType = ServiceType.REPL.intValue();
                if ((serviceTypeArray[i] != null) && (serviceTypeArray[i].equals(ServiceType.ADMIN.toString()))) {
                    serviceType = ServiceType.ADMIN.intValue();
                } else if ((serviceTypeArray[i] != null) && (serviceTypeArray[i].equals(ServiceType.DATA.toString()))) {
                    serviceType = ServiceType.DATA.intValue();
                } else if ((serviceTypeArray[i] != null) && (serviceTypeArray[i].equals(ServiceType.REPL.toString()))) {
                    serviceType = ServiceType.REPL.intValue();
                }

                networkInfo.setServiceType(serviceType);
                logger.debug("CONFIGURATION setServiceIpConfiguration: networkInfo:" + networkInfo);
                // Added to a set, so identical rows collapse into one.
                networkInfoSet.add(networkInfo);
            }
        }

        // We need to protect from multiple callers setting IPs simultaneously.
        synchronized (ipChangesLock) {
            // Runs inside a static lock, so IP changes from any instance run one at a time from
            // the diff through the database write.
            assertDatastoreIpConfigDistinct(networkInfoSet);
            ArrayList<ArrayList<NetworkInfo>> delta = null;
            try {
                delta = datastoreIpDelta(nicTypeEnum, networkInfoSet);
                boolean jumboFrameDifferent = false;
                // Only the data NIC compares jumbo frames, so the null REPL config above is never
                // read here.
                if ((nicTypeEnum == NicType.DATA) && !this.systemConfigEquals(
                        SystemConfigKey.DATASTORE_USE_JUMBO_FRAME, new SystemConfigValue(config.useJumboFrame))) {
                    jumboFrameDifferent = true;
                }
                if (delta != null) {
                    int count = 0;
                    for (ArrayList<NetworkInfo> a : delta) {
                        logger.debug("CONFIGURATION setServiceIpConfiguration:        " + count + ", netinfo:" + a);
                        count++;
                    }
                }
                // Nothing differs: the platform and database are left untouched.
                if ((delta == null) && !jumboFrameDifferent && (newUseLACP == currentUseLACP)) {
                    logger.debug("CONFIGURATION setServiceIpConfiguration: END no changes");
                    return false;
                }
            } catch (PersistenceException e) {
                String msg = e.toString();
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                LogThrottler.logInfo(logger, "setServiceIpConfiguration",
                                     Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e.getMessage()));
                throw new ConfigurationException(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION, msg);
            }

            logger.debug("CONFIGURATION setServiceIpConfiguration: config:" + config + " hostName:" + hostName +
                         ", useLACP:" + newUseLACP);

            logger.debug("CONFIGURATION setServiceIpConfiguration: calling platform");
            // Set datastore ip info at the os level
            if (!FakeStub.FAKE_SET_DATASTORE_IP && !FakeStub.FAKE_ALL) {
                Platform.acquireLock();
                try {
                    final String platformDelim = ":"; // platform takes colon-delimited values
                    if (nicTypeEnum == NicType.DATA) {
                        Platform.get().setDatastoreNetworkAddress(Util.arrayToString(ipArray, platformDelim),
                                                                  Util.arrayToString(netmaskArray, platformDelim),
                                                                  Util.arrayToString(gatewayArray, platformDelim),
                                                                  Util.arrayToString(vlanIdArray, platformDelim),
                                                                  Util.arrayToString(ipType, platformDelim),
                                                                  jumboFrame, newUseLACP);
                    } else if (nicTypeEnum == NicType.REPL) {
                        Platform.get().setReplicationNetworkAddress(Util.arrayToString(ipArray, platformDelim),
                                                                    Util.arrayToString(netmaskArray, platformDelim),
                                                                    Util.arrayToString(gatewayArray, platformDelim),
                                                                    Util.arrayToString(vlanIdArray, platformDelim), newUseLACP);
                    } else if (nicTypeEnum == NicType.ADMIN) {
                        Platform.get().setAdminNetworkAddress(hostName,
                                                              Util.arrayToString(ipArray, platformDelim),
                                                              Util.arrayToString(netmaskArray, platformDelim),
                                                              Util.arrayToString(gatewayArray, platformDelim),
                                                              Util.arrayToString(vlanIdArray, platformDelim), newUseLACP);
                    }
                } catch (ExecFailedException e) {
                    LogThrottler.logHourly(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_EXEC_EXCEPTION, e.toString());
                    throw new ConfigurationException(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_EXEC_EXCEPTION,
                                                     ExceptionUtils.getMessage(e));
                } finally {
                    Platform.releaseLock();
                }
            }

            // Update the database with the new ip info
            try {
                // The full set for this NIC is written, not just the delta.
                new SetNetworkInfo(nicTypeEnum.dbValue(), networkInfoSet).execute();
                if (delta != null) {
                    ArrayList<NetworkInfo> removed = delta.get(0);
                    ArrayList<NetworkInfo> added = delta.get(1);
                    {
                        // Chooses the audit message by NIC; ADMIN is the default.
                        Log.Message logMessage = Log.Message.CONFIG_CHANGED_ADMIN_IPS;
                        if (nicTypeEnum == NicType.DATA) {
                            logMessage = Log.Message.CONFIG_CHANGED_DATASTORE_IPS;
                        } else if (nicTypeEnum == NicType.REPL) {
                            logMessage = Log.Message.CONFIG_CHANGED_REPLICATION_IPS;
                        }
                        Log.log(logMessage, credentialsProvider.getUsername(),
                                added.size() == 0 ? "none" : networkInfoListToString(added),
                                removed.size() == 0 ? "none" : networkInfoListToString(removed));
                    }
                }
                if (nicTypeEnum == NicType.DATA) {
                    // changeSystemConfig writes only when the value differs, so an unchanged jumbo
                    // setting produces no audit entry.
                    this.changeSystemConfig(SystemConfigKey.DATASTORE_USE_JUMBO_FRAME, new SystemConfigValue(config.useJumboFrame));
                }
                // The LACP key of this NIC is written only when the effective flag changed.
                if (newUseLACP != currentUseLACP) {
                    if (nicTypeEnum == NicType.ADMIN) {
                        this.changeSystemConfig(SystemConfigKey.DATASTORE_LACP_ENABLED_ADMIN, new SystemConfigValue(newUseLACP));
                    } else if (nicTypeEnum == NicType.DATA) {
                        this.changeSystemConfig(SystemConfigKey.DATASTORE_LACP_ENABLED_DATA, new SystemConfigValue(newUseLACP));
                    } else if (nicTypeEnum == NicType.REPL) {
                        this.changeSystemConfig(SystemConfigKey.DATASTORE_LACP_ENABLED_REPL, new SystemConfigValue(newUseLACP));
                    } else {
                        logger.error("Unknown NicType: " + nicTypeEnum);
                    }
                }
            } catch (PersistenceException e) {
                String msg = e.toString();
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                LogThrottler.logInfo(logger, "setServiceIpConfiguration",
                                     Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e.getMessage()));
                throw new ConfigurationException(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION, msg);
            }
        }

        // Only data IP changes tell HaManager, so its refresh picks up the new addresses.
        if (nicTypeEnum == NicType.DATA) {
            logger.debug("CONFIGURATION setServiceIpConfiguration: poking refresh thread to reschedule immediately");
            HaManager.get().onDatastoreIpAddressChange();
        }

        // Poking the HA peer so they are in sync.
        try {
            // Pushes the request group for this NIC. A peer failure is logged and the method still
            // returns true.
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config, nicTypeEnum).toJson());
        } catch (Exception e) {
            logger.debug(e.toString());
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, com.pelvemex.api.rest.util.Util.getMessage(e));
        }

        logger.debug("CONFIGURATION setServiceIpConfiguration: END");
        return true;
    }

    /**
     * One "local" entry per IP. For example three IPs give ["local", "local", "local"].
     */
    private String[] getDefaultIpTypes(DatastoreIpConfiguration config) {
        final String delim = "[ \r\n,;]+";
        String[] ipArray = config.ip.split(delim);
        String[] ipTypeArray = new String[ipArray.length];

        for (int i = 0; i < ipArray.length; i++) {
            ipTypeArray[i] = "local";
        }
        return ipTypeArray;
    }
;

    /**
     * This method deletes all Replication Service IPs from Database, and from host
     * The method assumes that getAllIps() returns exactly 3 lists. If not, throws exception
     * The methods retrieves all the data and IPs from the database (all these are ArrayLists<ApplianceIp>)
     * It then goes through each list, filtering out the REPL service IPs, until all the service lists
     * have no REPL IPs. (This methods allows us to delete all REPL IPs, even if the DATA or ADMIN lists
     * have more than one ip)
     *
     * Then, It updates the DB and system with the values of the lists, minus the REPL service.
     *
     * A ConfigurationException will be thrown if any step fails or if getAllIps() does not return
     * 3 lists as specified above.
     */

    public void deleteAllReplicationServiceIPs() throws ConfigurationException {
        try {
            // Indexes 0, 1 and 2 below are admin, data and replication lists in getAllIps order.
            List<ArrayList<ApplianceIp>> allIpsList = getAllIps();
            if (allIpsList.size() != 3) { // Code relies on this size to work properly. Error out if assumption is not met
                throw new ConfigurationException(Log.Message.UTIL_PROBLEM_DELETING_ALL_REPLICATION_SERVICE_IPS,
                        "Programmer error: expected 3 list of IPs but received:" + allIpsList.size());
            }
            DatastoreIpConfiguration adminList = new DatastoreIpConfiguration();
            DatastoreIpConfiguration dataList = new DatastoreIpConfiguration();
            String hostName = "";

            ArrayList<ApplianceIp> adminIPs = allIpsList.get(0);
            ArrayList<ApplianceIp> dataIPs = allIpsList.get(1);
            ArrayList<ApplianceIp> replIPs = allIpsList.get(2);
            boolean foundAdmin = false;

            // IPs of replication service on the admin NIC are left out of the rebuilt list and
            // flag the admin NIC for rewriting.
            for (ApplianceIp adminIP : adminIPs) {
                if (adminIP.getServiceType() == ApplianceIp.REPL_SERVICE) {
                    foundAdmin = true; // Signal to logic to delete the ADMIN IPs later
                } else { // Not a REPL service
                    // add each part of the Ip config.
                    if (adminList.ip != null && adminList.ip.length() > 0) {
                        adminList.ip += ",";
                        adminList.netmask += ",";
                        adminList.gateway += ",";
                        adminList.vlanId += ",";
                        adminList.serviceType += ",";
                    } else {
                        adminList.ip = adminList.netmask = adminList.gateway = adminList.vlanId = adminList.serviceType = "";
                    }
                    adminList.ip += adminIP.getIp();
                    adminList.netmask += adminIP.getNetmask();
                    adminList.gateway += adminIP.getGateway();
                    adminList.vlanId += adminIP.getVlanId();
                    // fromString turns the service name into its digit text, such as "1".
                    adminList.serviceType += ServiceType.fromString(adminIP.getServiceType());
                    // hostName is either set as the hostName or blank.
                    if (adminIP.getHostname() != null && adminIP.getHostname().length() > 0) {
                        hostName = adminIP.getHostname();
                    }
                }
            }

            boolean foundData = false;
            for (ApplianceIp dataIP : dataIPs) {
                if (dataIP.getServiceType() == ApplianceIp.REPL_SERVICE) {
                    foundData = true;
                } else {
                    if (dataList.ip != null && dataList.ip.length() > 0) {
                        dataList.ip += ",";
                        dataList.netmask += ",";
                        dataList.gateway += ",";
                        dataList.vlanId += ",";
                        dataList.serviceType += ",";
                        dataList.ipType += ",";
                    } else {
                        dataList.ip = dataList.netmask = dataList.gateway = dataList.vlanId = dataList.serviceType = dataList.ipType = "";
                    }
                    dataList.ip += dataIP.getIp();
                    dataList.netmask += dataIP.getNetmask();
                    dataList.gateway += dataIP.getGateway();
                    dataList.vlanId += dataIP.getVlanId();
                    dataList.serviceType += ServiceType.fromString(dataIP.getServiceType());
                    dataList.ipType += "local";
                }
            }
            // Cluster IPs are added only when the data NIC is rewritten, so the data rewrite keeps
            // them.
            if (foundData) {
                // Get the cluster ip config and add it to the dataList.
                Set<ServiceGroupCapabilityType> types = new HashSet<ServiceGroupCapabilityType>();
                types.add(ServiceGroupCapabilityType.SYNC_REPL);
                Collection<IpConfig> clusterIpConfigs = ServiceGroupHelper.getClusterIpConfigs(
                        ServiceGroupManagerImpl.getInstance().getServiceGroups(types,
                                ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY));
                if (CollectionUtils.isNotEmpty(clusterIpConfigs)) {
                    for (IpConfig clusterIpConfig : clusterIpConfigs) {
                        if (dataList.ip != null && dataList.ip.length() > 0) {
                            dataList.ip += ",";
                            dataList.netmask += ",";
                            dataList.gateway += ",";
                            dataList.vlanId += ",";
                            dataList.serviceType += ",";
                            dataList.ipType += ",";
                        } else {
                            dataList.ip = dataList.netmask = dataList.gateway = dataList.vlanId = dataList.serviceType = dataList.ipType = "";
                        }
                        dataList.ip += clusterIpConfig.getIpAddress();
                        dataList.netmask += clusterIpConfig.getNetmask();
                        dataList.gateway += StringUtils.isBlank(clusterIpConfig.getGateway()) ? "none"
                                : clusterIpConfig.getGateway();
                        dataList.vlanId += StringUtils.isBlank(clusterIpConfig.getVlanId()) ? "untagged"
                                : clusterIpConfig.getVlanId();
                        dataList.serviceType += NicType.DATA.dbValue();
                        dataList.ipType += "cluster";
                    }
                }
            }
            boolean foundRepl = false;
            // Replication-NIC entries of another service type are only logged. Any
            // replication-service entry marks that NIC for clearing.
            for (ApplianceIp replIP : replIPs) {
                if (replIP.getServiceType() != ApplianceIp.REPL_SERVICE) {
                    Log.log(Log.Message.UTIL_PROBLEM_DELETING_ALL_REPLICATION_SERVICE_IPS,
                            "Found some IPs on REPL NIC that are not of repl service type, IP:" + replIP.getIp()
                                    + ", " + "SERVICETYPE:" + replIP.getServiceType());
                } else {
                    foundRepl = true;
                }
            }
            // Now, since each of the list consists of only non-REPL services, we call the usual update code
            // with the new lists we have. These next three if statements don't call
            // update if there is nothing to update on the system.
            if (foundAdmin) {
                // Only NICs that held replication IPs are rewritten; the others are left as they
                // are.
                setServiceIpConfiguration(NicType.ADMIN, adminList, hostName, null);
            }
            if (foundData) {
                setServiceIpConfiguration(NicType.DATA, dataList, "", null);
            }
            if (foundRepl) {
                // A null configuration removes the repl service IPs.
                setServiceIpConfiguration(NicType.REPL, null, "", null);
            }

        } catch (Exception e) {
            // Every failure, including the size check above, is reported as one
            // ConfigurationException carrying the original message.
            throw new ConfigurationException(Log.Message.UTIL_PROBLEM_DELETING_ALL_REPLICATION_SERVICE_IPS,
                    e.getMessage());
        }
    }

    /**
     * Get a list of time zones for the specified country from the system.
     *
     * @throws ConfigurationException
     *             if the platform fails to list the time zones.
     */
    public TimeZoneList getTimeZonesForCountry(String countryCode) throws ConfigurationException {

        try {
            return Platform.get().getTimeZonesForCountry(countryCode);
        } catch (ExecFailedException e) {
            // A null country code is shown as "" in the fault message.
            throw new ConfigurationException(Log.Message.OOTB_GET_TIMEZONES_FOR_COUNTRY_FAILED,
                                             countryCode == null ? "" : countryCode,
                                             e.getMessage());
        }
    }

    /**
     * Returns a list of time zone countries from the system
     *
     * @throws ConfigurationException
     *             if the platform fails to list the countries.
     */
    public TimeZoneCountryList getTimeZoneCountries() throws ConfigurationException {
        try {
            return Platform.get().getTimeZoneCountries();
        } catch (ExecFailedException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_TZ_COUNTRIES_FAILED_EXEC_EXCEPTION,
                                             e.getMessage());
        }
    }

    /**
     * Returns a sorted list of all time zone codes known to the appliance.
     */
    public ArrayList<String> getAllTimeZoneCodes() throws ConfigurationException {
        // Asks the platform for every country, then for each country's zones, and collects each
        // zone's file name. The list is sorted but not deduplicated. Any failure, nested
        // ConfigurationExceptions included, becomes one ConfigurationException.
        logger.debug("CONFIGURATION getAllTimeZoneCodes: START");

        ArrayList<String> all = new ArrayList<String>();
        try {
            TimeZoneCountryList countries = getTimeZoneCountries();
            for (TimeZoneCountry country : countries.countries) {
                TimeZoneList tzl = getTimeZonesForCountry(country.code);
                for (com.pelvemex.platform.dataTransfer.TimeZone tz: tzl.timezones) {
                    all.add(tz.file);
                }
            }
            Collections.sort(all);
        } catch (Exception e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_TZ_COUNTRIES_FAILED_EXEC_EXCEPTION,
                                             e.getMessage());
        }

        logger.debug("CONFIGURATION getAllTimeZoneCodes: END");
        return all;
    }

    /**
     * Pings the TPS server and returns "success" if successful otherwise it returns the exception message.
     * Pass in null or "" for the proxy host to ping without a proxy.
     */
    public String pingTpsServer(String proxyHost, int proxyPort, String userName, String password) {
        // Returns "success" or a short description of the failure; it does not throw for network
        // errors.
        logger.debug("CONFIGURATION pingTpsServer: START");
        String uploadUrl = Constants.get("tps.upload.url");
        logger.debug("CONFIGURATION pingTpsServer: uploadUrl:" + uploadUrl + ", proxyHost:" + proxyHost + ", proxyPort:" + proxyPort + ", userName:" + userName);

        UploadClient c = new UploadClient(Constants.get("tps.upload.url"));
        try {
            // With no proxy host, the user name and password are ignored and the ping goes out
            // directly.
            if (proxyHost != null && !proxyHost.equals("")) {
                logger.debug("CONFIGURATION pingTpsServer: pinging proxy");
                c.ping(proxyHost, proxyPort, userName, password);
            } else {
                logger.debug("CONFIGURATION pingTpsServer: pinging without proxy");
                c.ping(null, 0, null, null);
            }
            Log.log(Log.Message.OOTB_TEST_TPS_SERVER_SUCCESS);
            logger.debug("CONFIGURATION pingTpsServer: END");
            return "success";
        } catch (UnknownHostException e) {
            String msg = "UnknownHostException: Could not resolve hostname " + e.getMessage();
            Log.log(Log.Message.OOTB_TEST_TPS_SERVER_FAILURE, msg);
            return msg;
        } catch (ConnectTimeoutException e) {
            // The hostname is taken from the upload URL.
            String hostname = uploadUrl.substring(0, uploadUrl.indexOf("/"));
            String msg = "ConnectTimeoutException: Connection to " + hostname + " on port 443 timed out";
            Log.log(Log.Message.OOTB_TEST_TPS_SERVER_FAILURE, msg);
            return msg;
        } catch (IOException e) {
            String s = e.getClass().getSimpleName();
            String message = e.getMessage();
            String msg = message != null ? (s + ": " + message) : s;
            Log.log(Log.Message.OOTB_TEST_TPS_SERVER_FAILURE, msg);
            return msg;
        }
    }

    /**
     * Restarts the appliance service identified by <code>serviceName</code> i.e., "tomcat" to restart tomcat.
     * Does not perform the restart if <code>FakeStub.FAKE_ALL</code> or <code>FakeStub.FAKE_RESTART_TOMCAT</code>
     * are true.
     *
     * @param serviceName
     *            the name of the service to restart (currently the only allowed service name is "tomcat")
     * @param userName
     *            user name to put in the log message
     */
    public void restartService(String serviceName, String userName) throws ConfigurationException {
        // Accepts only "tomcat". The HA peer's tomcat is restarted first, then the local one under
        // the platform lock unless faked.
        logger.debug("CONFIGURATION restartService: START");
        logger.debug("CONFIGURATION restartService: serviceName:" + serviceName + ", userName:" + userName);
        if (serviceName == null) {
            Log.log(Log.Message.OOTB_RESTART_SERVICE_FAILED_MISSING_SERVICE_NAME);
            throw new ConfigurationException(Log.Message.OOTB_RESTART_SERVICE_FAILED_MISSING_SERVICE_NAME);
        } else if (!serviceName.equals(SERVICE_NAME_TOMCAT)) {
            Log.log(Log.Message.OOTB_RESTART_SERVICE_FAILED_NOT_TOMCAT, serviceName);
            throw new ConfigurationException(Log.Message.OOTB_RESTART_SERVICE_FAILED_NOT_TOMCAT, serviceName);
        }

        // Restart the HA peer tomcat first; an exception here is expected and only logged.
        try {
            // The peer restart is expected to raise an exception, which is only logged at debug
            // level.
            logger.debug("CONFIGURATION restartService: restarting tomcat (it will restart automatically)");
            HaManager.get().restartTomcat();
        } catch (Exception e) {
            logger.debug("CONFIGURATION restartService: Expected exception from restart HA peer tomcat: "
                    + e.getMessage());
        }

        if (!FakeStub.FAKE_RESTART_TOMCAT && !FakeStub.FAKE_ALL) {
            Log.log(Log.Message.USER_ACTION_RESTART_TOMCAT, userName);
            Platform.acquireLock();
            try {
                Platform.get().restartTomcat();
            } catch (ExecFailedException e) {
                Log.log(Log.Message.OOTB_RESTART_TOMCAT_FAILED_EXEC_EXCEPTION, e.toString());
                throw new ConfigurationException(Log.Message.OOTB_RESTART_TOMCAT_FAILED_EXEC_EXCEPTION, e.getMessage());
            } finally {
                Platform.releaseLock();
            }
        }
        logger.debug("CONFIGURATION restartService: END");
    }

    /**
     * Each ping helper returns results keyed by server. pingVcenterServerList merges these maps
     * and looks up each entry by host, or by manager id for XenServer.
     */
    public Map<String, TestVcenterServerResult> pingVcenterServers(List<VcenterConfigSo> servers) {
        return new TestVcenterServer(servers).getResults();
    }

    public Map<String, TestVcenterServerResult> pingRhevServers(List<VcenterConfigSo> servers) {
        return new TestRhevServer(servers).runPingTest();
    }

    public Map<String, TestVcenterServerResult> pingHyperVServers(List<VcenterConfigSo> servers) {
        return new TestHyperVServer(servers).runPingTest();
    }

    public Map<String, TestVcenterServerResult> pingOpenStackServers(List<VcenterConfigSo> servers) {
        return new TestOpenStackServer(servers).runPingTest();
    }

    public Map<String, TestVcenterServerResult> pingXenServers(List<VcenterConfigSo> servers) {
        return new TestXenServer(servers).runPingTest();
    }

    public List<VcenterConfigSo> hypervisorManagersFromAD() throws ConfigurationException, PelvemexException {
        /*
         * Compile list for a Domain. We need to get the list of current Hypervisors. And the Domain hypervisors
         * Do logic to merge the 2:
         * each hypervisor from domain must be returned as a VcenterConfigSo
         */
        List<VcenterConfigSo> currentHypervisors = null;

        try {
            currentHypervisors = getVcenterConfigSo();
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_PERSISTENCE_EXCEPTION, e);
        }

        Set<String> currentHypervisorsSet = new HashSet<String>();
        // Stored Hyper-V hosts are lowercased so matching with directory host names ignores case.
        for (VcenterConfigSo host : currentHypervisors) {
            if (HypervisorType.HYPERV == HypervisorType.fromString(host.hypervisorType)) {
                currentHypervisorsSet.add(host.host.toLowerCase());
            }
        }

        List<HypervisorHost> adHosts = null;
        try {
            adHosts = getRbacManager().hypervHostsList();
        } catch (PelvemexException ex) {
            Log.backtrace(ex);
            throw ex;
        }

        List<VcenterConfigSo> ret = new ArrayList<VcenterConfigSo>();

        // Now, for each domain host, check if the user has attempted to add it. If so, set it as added in flags and delete
        // the conflicting one from the currentHypervisorsSet list. When all that is done, the currentHypervisorsSet holds the
        // ones that are not in AD.
        if (adHosts != null) {
            // Each directory host is returned with its own flags, plus 2 when it is already
            // stored. The matched name is removed from the set. For example stored "HV1.corp" and
            // directory "hv1.corp" with flags 1 give flags 3.
            for (HypervisorHost host : adHosts) {
                int flags = host.getHostFlags();
                if (currentHypervisorsSet.contains(host.getHostFqdn().toLowerCase())) {
                    flags += 2; // Adds the "added" flag
                    currentHypervisorsSet.remove(host.getHostFqdn().toLowerCase());
                }
                VcenterConfigSo adaptedHost = new VcenterConfigSo(host.getHostFqdn(), flags);
                ret.add(adaptedHost);
            }
        }
        // go through the currentHypervisorsSet and add each to the list as "added".
        for (String host : currentHypervisorsSet) {
            // Stored hosts not found in the directory are returned lowercased with flags 2.
            VcenterConfigSo adaptedHost = new VcenterConfigSo(host, 2);
            ret.add(adaptedHost);
        }
        return ret;
    }

    /**
     * Groups entries by type and pings each group, then returns one result per input entry in
     * input order. Types without a ping helper, and missing results, yield "unknown error".
     * Failures become a formatted message and passes become "success".
     */
    public List<TestVcenterServerResult> pingVcenterServerList(List<VcenterConfigSo> vCenterConfigList)
            throws PelvemexException  {
        List<TestVcenterServerResult> testResults = Lists.newArrayList();
        if (vCenterConfigList == null) {
            return testResults;
        }
        List<VcenterConfigSo> vCenterList = new ArrayList<VcenterConfigSo>();
        List<VcenterConfigSo> rhevList = new ArrayList<VcenterConfigSo>();
        List<VcenterConfigSo> hypervList = new ArrayList<VcenterConfigSo>();
        List<VcenterConfigSo> openStackList = new ArrayList<VcenterConfigSo>();
        List<VcenterConfigSo> xenServerList = new ArrayList<VcenterConfigSo>();

        for (VcenterConfigSo hypervisorMgr : vCenterConfigList) {
            if (HypervisorType.fromString(hypervisorMgr.hypervisorType) == HypervisorType.VMWARE) {
                vCenterList.add(hypervisorMgr);
            } else if (HypervisorType.fromString(hypervisorMgr.hypervisorType) == HypervisorType.RHEV) {
                rhevList.add(hypervisorMgr);
            } else if (HypervisorType.fromString(hypervisorMgr.hypervisorType) == HypervisorType.HYPERV) {
                hypervList.add(hypervisorMgr);
            } else if (HypervisorType.fromString(hypervisorMgr.hypervisorType) == HypervisorType.OPENSTACK) {
                openStackList.add(hypervisorMgr);
            } else if (HypervisorType.fromString(hypervisorMgr.hypervisorType) == HypervisorType.XENSERVER) {
                xenServerList.add(hypervisorMgr);
            }
        }

        Map<String, TestVcenterServerResult> results = new HashMap<String, TestVcenterServerResult>();
        if (!vCenterList.isEmpty()) {
            results.putAll(pingVcenterServers(vCenterList));
        }
        if (!rhevList.isEmpty()) {
            results.putAll(pingRhevServers(rhevList));
        }
        if (!hypervList.isEmpty()) {
            results.putAll(pingHyperVServers(hypervList));
        }
        if (!openStackList.isEmpty()) {
            results.putAll(pingOpenStackServers(openStackList));
        }
        if (!xenServerList.isEmpty()) {
            results.putAll(pingXenServers(xenServerList));
        }

        for (VcenterConfigSo so : vCenterConfigList) {
            TestVcenterServerResult result = null;
            // For XenServer the hypervisor manager id is used as key when present
            HypervisorType type = HypervisorType.fromString(so.hypervisorType);
            // Results are cloned before their message is rewritten, so the shared map entries stay
            // unchanged when two inputs map to the same key.
            TestVcenterServerResult resultRaw = null;
            if (HypervisorType.XENSERVER == type && StringUtils.isNotBlank(so.hypervisorManagerId)) {
                resultRaw = results.get(so.hypervisorManagerId);
            } else {
                resultRaw = results.get(so.host);
            }
            if (resultRaw != null) {
                result = resultRaw.clone();
                if (result.getTestErrorMessage() != null) {
                    Log.Message message = Log.Message.OOTB_TEST_VCENTER_FAILED;
                    String formattedMsg = message.getFormattedMessage(so.host, result.getTestErrorMessage());
                    Log.log(message, so.host, result.getTestErrorMessage());
                    result.setTestErrorMessage(formattedMsg);
                } else {
                    result.setTestErrorMessage("success");
                }
            } else {
                result = new TestVcenterServerResult();
                result.setTestErrorMessage("unknown error");
            }
            testResults.add(result);
        }

        return testResults;
    }

    public enum MessageSeverity {
        USER_ALERT,
        USER_NOTICE,
    }
;

    /**
     * Only notices can be disabled here; alerts pass. A notice is disabled when
     * email.notice.enabled is false and the level does not let it through. For example level SOME
     * passes a notice only when messageIsInWhiteList is true, and level ALL passes every notice.
     */
    public boolean messageIsDisabled(Notification notification, int emailNoticeLevel) {
        boolean sendNotice = Constants.getAsBoolean("email.notice.enabled");
        boolean whiteList = false;
        if (emailNoticeLevel == EMAIL_NOTICE_LEVEL_SOME) {
            whiteList = messageIsInWhiteList(notification);
        } else if (emailNoticeLevel == EMAIL_NOTICE_LEVEL_ALL) {
            whiteList = true;
        }
        return notification.isSeverityNotice() && !sendNotice && !whiteList;
    }

    /** Returns true if the notification is older than the configured email age limit. */
    public boolean messageIsTooOld(Notification notification) {
        int limitOldEmailsDays = Constants.getAsInt("limit.emails.days.old");
        long limitOldEmailsMs = limitOldEmailsDays * 24L * 60 * 60 * 1000;
        long currentTimeMs = System.currentTimeMillis();

        return currentTimeMs - notification.getNotifiedTimestamp(false).getTime() > limitOldEmailsMs;
    }

    /**
     * True for messages between 3 minutes and 24 hours old. For example 10 minutes gives true and
     * 1 minute gives false. 24*3600*1000 = 86,400,000 fits in an int.
     */
    public boolean messageFromEarlierToday(Notification notification)
    {
        long limitOldEmailsMs = 3 * 60 * 1000; // 3 Mins.

        long dayMs = 24 * 3600 * 1000; // one day
        long currentTimeMs = System.currentTimeMillis();
        long elapsed = currentTimeMs - notification.getNotifiedTimestamp(false).getTime();
        return limitOldEmailsMs < elapsed && elapsed <= dayMs;
    }

    /**
     * Older than 24 hours; such messages go under the "Previously unsent" heading.
     */
    public boolean messageFromThePast(Notification notification)
    {
        long dayMs = 24 * 3600 * 1000; // one day
        long currentTimeMs = System.currentTimeMillis();
        long elapsed = currentTimeMs - notification.getNotifiedTimestamp(false).getTime();
        return elapsed > dayMs;
    }

    /**
     * A substring match anywhere in the message text. The text must be non-null.
     */
    public boolean messageIsInWhiteList(Notification notification)
    {
        String text = notification.getMessage();
        for (String s : sWhiteListEmailNotices)
        {
            if (text.contains(s))
                return true;
        }
        return false;
    }

    /**
     * Returns false for a null notification or empty text. Otherwise it extracts the message id
     * with Util and checks it against the configured mitigation ids.
     */
    private boolean messageIndicatingMitigation(Notification notification)
    {
        if (notification == null)
        {
            return false;
        }
        String message = notification.getMessage();
        if (StringUtils.isEmpty(message))
        {
            return false;
        }
        String messageIdentifier = Util.getMessageIdFromLogMessage(message);
        if (mitigationNoticeIds.contains(messageIdentifier))
        {
            return true;
        }
        return false;
    }

    /*
     * Send emails for a set of notifications. This routine should
     * only be called from a routine that handles exceptions.
     */
    public int sendMissedEmails(List<Notification> notifications, boolean inMaintenanceMode)
            throws PersistenceException, EmailException, ConfigurationException
    {
        int numMessagesSent = 0;
        List<Notification> mitigationNotificationsForSupport = Lists.newArrayList();

        // An empty list returns 0 before the email settings are checked.
        if (notifications.size() == 0)
            return numMessagesSent;

        // Incomplete stored email settings throw rather than silently dropping the batch.
        if (!isEmailConfigurationValid())
        {
            throw new ConfigurationException(Log.Message.OOTB_SEND_ALERT_EMAIL_FAILED_NO_EMAIL_ADDRESS);
        }

        EmailClientConfiguration emailConfig = getEmailClientConfiguration();

        StringBuffer body = new StringBuffer("\n");
        boolean hasAlerts = false;
        boolean labelledEarlierMessages = false;
        boolean labelledOldMessages = false;
        boolean labelledLatestMessages = false;
        // Sorts the caller's list in place, oldest first. Comparing the sign of the long
        // difference avoids the overflow that casting the difference to int would risk.
        Collections.sort(notifications, new Comparator<Notification>()
        {
            @Override
            public int compare(Notification o1, Notification o2)
            {
                Notification n1 = o1;
                Notification n2 = o2;

                long diff = n1.getNotifiedTimestamp(false).getTime() - n2.getNotifiedTimestamp(false).getTime();
                if (diff > 0)
                {
                    return 1;
                }
                else if (diff < 0)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        });

        for (Notification notification : notifications)
        {
            // Messages older than limit.emails.days.old are skipped and not counted.
            if (messageIsTooOld(notification))
            {
                continue;
            }

            boolean isNotificationDisabled = messageIsDisabled(notification, emailConfig.emailNoticeLevel);
            boolean isNotificationIndicatingMitigation = false;
            try
            {
                isNotificationIndicatingMitigation = messageIndicatingMitigation(notification);
            }
            catch (Exception e)
            {
                logger.debug("Error while checking if message indicates condition mitigation", e);
            }

            // Disabled notices are dropped unless their id is a mitigation id. Those go to the
            // separate support-only email and are still counted as sent.
            if (isNotificationDisabled && !isNotificationIndicatingMitigation)
            {
                continue;
            }

            if (isNotificationDisabled && isNotificationIndicatingMitigation)
            {
                mitigationNotificationsForSupport.add(notification);
                numMessagesSent++;
                continue;
            }

            // Because the list is sorted oldest first, headings appear in the order old, earlier
            // today, latest. "Latest alerts" is printed only when an earlier heading was printed.
            if (messageFromThePast(notification))
            {
                if (!labelledOldMessages)
                    body.append("\n\nPreviously unsent alerts:\n\n");
                labelledOldMessages = true;
            }
            else if (messageFromEarlierToday(notification))
            {
                if (!labelledEarlierMessages)
                    body.append("\n\nAlerts from earlier today:\n\n");
                labelledEarlierMessages = true;
            }
            else
            {
                if (!labelledLatestMessages)
                {
                    if (labelledEarlierMessages || labelledOldMessages)
                        body.append("\n\nLatest alerts:\n\n");
                }
                labelledLatestMessages = true;
            }
            body.append("[");
            body.append(DateFormatSystemLog.format(notification.getNotifiedTimestamp(false)));
            body.append("] ");
            body.append(notification.getSource() + " ");
            body.append(notification.isSeverityAlert() ? "ALERT: " : "NOTICE: ");
            body.append(notification.getMessage());
            body.append("\n");
            numMessagesSent++;
            if (notification.isSeverityAlert())
            {
                hasAlerts = true;
            }
        }

        // 0 means every message was too old or disabled, and nothing is sent.
        if (numMessagesSent == 0)
        {
            /*
             * Nothing to send: all messages were too old or disabled.
             */
            return numMessagesSent;
        }

        // The body starts as "\n", so a length of 1 means only mitigation notices were counted. In
        // that case the main email is skipped but the support email still goes out.
        if (body.length() > 1)
        {
            body.append("\n\n");
            body.append(getEmailFooter());

            // For example one alert gives "Alert from your Pelvemex VMstore h1", and three notices
            // give "Notices from your Pelvemex VMstore h1". A hostname failure leaves the subject
            // without the name.
            String subject = hasAlerts ? "Alert" : "Notice";
            subject += ((numMessagesSent != 1) ? "s" : "");
            subject += " from your Pelvemex VMstore";

            try
            {
                String hostname = Platform.get().getHostname();
                subject += " ";
                subject += hostname;
            }
            catch (ExecFailedException e)
            {
                logger.debug("Failed to get hostname: " + e.toString());
            }

            // The fake flag returns before the support email as well.
            if (FakeStub.FAKE_SEND_EMAIL)
            {
                return numMessagesSent;
            }

            // In maintenance mode only recipients that are also support addresses receive the
            // email.
            List<String> toAddresses = getToAddress(emailConfig.toAddresses, inMaintenanceMode);
            createAndSendEmail(subject, body.toString(), toAddresses, emailConfig.fromAddress, inMaintenanceMode,
                    emailConfig.smtpPort, emailConfig.smtpHost, emailConfig.ssl, emailConfig.smtpSslPort, emailConfig.tls,
                    emailConfig.useAuthentication, emailConfig.username, emailConfig.password);
        }

        if (CollectionUtils.isNotEmpty(mitigationNotificationsForSupport))
        {
            sendNoticeEmailsToSupport(emailConfig, mitigationNotificationsForSupport, inMaintenanceMode);
        }
        return numMessagesSent;
    }

    /*
     * Send a notice email about conditions for support only
     */
    private void sendNoticeEmailsToSupport(EmailClientConfiguration emailConfig,
            List<Notification> mitigationNotificationsForSupport, boolean inMaintenanceMode) throws EmailException
    {
        // Formats the mitigation notices like the main email, under a single "earlier today"
        // heading, with the same footer.
        if (CollectionUtils.isEmpty(mitigationNotificationsForSupport))
        {
            return;
        }

        StringBuffer body = new StringBuffer("\n");
        body.append("\n\nNotice messages from earlier today:\n\n");

        for (Notification notification : mitigationNotificationsForSupport)
        {
            body.append("[");
            body.append(DateFormatSystemLog.format(notification.getNotifiedTimestamp(false)));
            body.append("] ");
            body.append(notification.getSource() + " ");
            body.append("NOTICE: ");
            body.append(notification.getMessage());
            body.append("\n");
        }
        body.append("\n\n");
        body.append(getEmailFooter());

        String subject = "Notice message";
        subject += (mitigationNotificationsForSupport.size() != 1) ? "s" : "";
        subject += " enabled for support only from Pelvemex VMstore ";

        try
        {
            String hostname = Platform.get().getHostname();
            subject += hostname;
        }
        catch (ExecFailedException e)
        {
            logger.debug("Failed to get hostname: " + e.toString());
        }

        // Filters recipients as in maintenance mode regardless of the flag. For example recipients
        // "ops@a, help@b" with support list ["help@b"] leave only help@b.
        List<String> toAddresses = getToAddress(emailConfig.toAddresses, true);
        createAndSendEmail(subject, body.toString(), toAddresses, emailConfig.fromAddress, inMaintenanceMode,
                emailConfig.smtpPort, emailConfig.smtpHost, emailConfig.ssl, emailConfig.smtpSslPort, emailConfig.tls,
                emailConfig.useAuthentication, emailConfig.username, emailConfig.password);
    }

    /**
     * Builds a JavaMail session from the settings and sends one plain-text message to every
     * recipient. SSL uses smtpSslPort, otherwise smtpPort is used with optional STARTTLS. Every
     * failure is rethrown as EmailException.
     */
    private void createAndSendEmail(String subject, String body, List<String> toAddresses, String fromAddress,
            boolean inMaintenanceMode, int smtpPort, String smtpHost, boolean ssl, int smtpSslPort, boolean tls,
            boolean useAuthentication, String username, String password) throws EmailException
    {
        if (FakeStub.FAKE_SEND_EMAIL)
        {
            return;
        }

        // The platform hostname is the sender display name; the fixed name is used only when that
        // lookup fails.
        String fromName = "Pelvemex VMstore";
        try
        {
            fromName = Platform.get().getHostname();
        }
        catch (ExecFailedException e)
        {
        }

        String usingProtocol = "Plain socket";
        int usingPort = smtpPort;
        try
        {
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpHost);
            // SSL takes precedence over TLS, and only SSL switches to the SSL port.
            if (ssl)
            {
                props.put("mail.smtp.ssl.enable", "true");
                usingProtocol = "SSL";
                usingPort = smtpSslPort;
            }
            else if (tls)
            {
                usingProtocol = "TLS";
                props.put("mail.smtp.starttls.enable", "true");
            }
            // The socket factory port and SMTP port are both set to the chosen port.
            props.put("mail.smtp.socketFactory.port", Integer.toString(usingPort));
            props.put("mail.smtp.port", Integer.toString(usingPort));

            if (useAuthentication)
            {
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.user", username);
                props.put("mail.smtp.password", password);
            }
            props.put("mail.smtp.timeout", SMTP_TIMEOUT);
            props.put("mail.smtp.connectiontimeout", SMTP_TIMEOUT);

            Session session = Session.getInstance(props);
            SimpleEmail email = new SimpleEmail();
            email.setMailSession(session);

            email.setSubject(subject);

            // With no recipients nothing is sent and no exception is raised; only an info line
            // records the maintenance flag.
            if (!toAddresses.isEmpty())
            {
                for (String toAddr : toAddresses)
                {
                    email.addTo(toAddr);
                }
                email.setFrom(fromAddress, fromName);
                email.setMsg(body);

                // free a reserved descriptor so that the socket can be opened
                emailSocketReserve.releaseReserve();
                // A failure here still refills the reserve through the finally block.
                email.send();

                logger.info(String.format("Email sent successfully to SMTP server %s:%d over %s", smtpHost, usingPort,
                        usingProtocol));
            }
            else
            {
                logger.info("No email sent, toAddress is empty. Maintenance mode is " + inMaintenanceMode);
            }
        }
        catch (Throwable ex)
        {
            // Any Throwable, runtime errors included, reaches the caller as EmailException.
            logger.debug(String.format("Failed to send email to SMTP server %s:%d over %s", smtpHost, usingPort,
                    usingProtocol));

            if (ex instanceof EmailException)
            {
                throw (EmailException) ex;
            }
            else
            {
                throw new EmailException(ex.getMessage());
            }
        }
        finally
        {
            // refill the socket reserve
            emailSocketReserve.fillReserve();
        }
    }

    /**
     * Splits the configured recipients. In maintenance mode an address is kept only when its
     * lowercase form is in the support list, while the original spelling is what gets sent.
     */
    public List<String> getToAddress(String toAddresses, boolean inMaintenanceMode)
    {
        List<String> result = new ArrayList<>();

        List<String> addresses = parseEmailAddresses(toAddresses);

        if (inMaintenanceMode)
        {
            List<String> supportAddresses = getMaintenanceModeSupportAddresses();
            for (String addr : addresses)
            {
                if (supportAddresses.contains(addr.toLowerCase()))
                {
                    result.add(addr);
                }
            }
        }
        else
        {
            result.addAll(addresses);
        }
        return result;
    }

    /*
     * Split a list of addresses separated by spaces, commas or semicolons.
     */
    List<String> parseEmailAddresses(String addresses)
    {
        // Tokens are split on spaces, commas and semicolons, not on newlines. For example "a@x,
        // b@y;c@z" gives three addresses, and blank input gives an empty list.
        List<String> result = new ArrayList<>();

        if (StringUtils.isBlank(addresses))
        {
            return result;
        }

        StringTokenizer tok = new StringTokenizer(addresses, " ,;", false);
        while (tok.hasMoreElements())
        {
            String token = tok.nextToken();
            result.add(token);
        }

        return result;
    }

    List<String> getMaintenanceModeSupportAddresses()
    {
        List<String> result = new ArrayList<>();

        // Reads the third-party support addresses and lowercases and trims them so getToAddress
        // can compare them case-insensitively.
        String thirdPartySupportEmailAddr = Constants.get3rdpartySupportEmailAddress();
        List<String> emailAddresses = parseEmailAddresses(thirdPartySupportEmailAddr);
        for (String emailAddr : emailAddresses)
        {
            if (!StringUtils.isBlank(emailAddr))
            {
                result.add(emailAddr.trim().toLowerCase());
            }
            else
            {
                logger.debug("Found invalid email configuration in web.xml for pelvemex.alert.email.thirdparty.emailaddress");
            }
        }
        return result;
    }

    /**
     * Uses the unfiltered recipient list, since test emails are never in maintenance mode.
     */
    public String sendTestEmail(EmailClientConfiguration emailConfig)
    {
        List<String> toAddresses = getToAddress(emailConfig.toAddresses, false);
        return sendTestEmail(toAddresses, emailConfig.fromAddress, emailConfig.smtpPort, emailConfig.smtpHost,
                emailConfig.ssl, emailConfig.smtpSslPort, emailConfig.tls, emailConfig.useAuthentication,
                emailConfig.username, emailConfig.password);
    }

    /**
     * Returns "success" or the failure text and does not throw. createAndSendEmail converts every
     * failure to EmailException, which is caught here.
     */
    public String sendTestEmail(List<String> toAddresses, String fromAddress, int smtpPort, String smtpHost, boolean ssl,
            int smtpSslPort, boolean tls, boolean useAuthentication, String username, String password)
    {
        logger.debug("CONFIGURATION sendTestEmail: START");

        // The JSON is only for the debug line and omits the password.
        JSONObject obj = new JSONObject();
        String emailConfig = "";
        try
        {
            obj.append("toAddresses", toAddresses != null ? StringUtils.join(toAddresses, ",") : "");
            obj.append("fromAddress", fromAddress != null ? fromAddress : "");
            obj.append("smtpHost", smtpHost != null ? smtpHost : "");
            obj.append("smtpPort", smtpPort);
            obj.append("ssl", ssl);
            obj.append("smtpSslPort", smtpSslPort);
            obj.append("tsl", tls);
            obj.append("useAuthentication", useAuthentication);
            obj.append("username", username != null ? username : "");

            emailConfig = obj.toString();
        }
        catch (Exception e)
        {
            // Ignore this exception!
        }

        if (obj != null)
        {
            logger.debug("CONFIGURATION sendTestEmail: config: " + emailConfig);
        }

        try
        {
            String body = "This is a test message sent during the configuration of your Pelvemex VMstore.\n\n";
            body += getEmailFooter();
            boolean inMaintenanceMode = false;

            createAndSendEmail("Test message from your Pelvemex VMstore", body.toString(), toAddresses, fromAddress,
                    inMaintenanceMode, smtpPort, smtpHost, ssl, smtpSslPort, tls, useAuthentication, username, password);

            Log.log(Log.Message.OOTB_TEST_EMAIL_SUCCESS, smtpHost);
            logger.debug("CONFIGURATION sendTestEmail: END");
            return "success";
        }
        catch (EmailException e)
        {
            String s = e.getClass().getSimpleName();
            String message = e.getMessage();
            String msg = (message != null) ? message : s;
            Log.log(Log.Message.OOTB_TEST_EMAIL_FAILURE, smtpHost, msg);
            return msg;
        }
    }

    /**
     * Each block stops at its first failure and keeps what it already added. For example if the
     * serial number lookup fails, hostname and version remain but model and chassis are missing.
     */
    private String getEmailFooter()
    {
        String body = "";
        try
        {
            body += "\nHostname: " + Platform.get().getHostname();
            body += "\nSoftware version: "
                    + (FakeStub.FAKE_PLAFORM_INFO ? "fakeversion" : Platform.get().getPlatformSoftwareVersion());
            body += "\nSerial number: "
                    + (FakeStub.FAKE_PLAFORM_INFO ? "fakeserial" : Platform.get().getSystemSerialNumber());
            body += "\nModel: " + (FakeStub.FAKE_PLAFORM_INFO ? "fakemodel" : Platform.get().getHardwareModel());
            body += "\nChassis: "
                    + (FakeStub.FAKE_PLAFORM_INFO ? "fakechassis" : Platform.get().getChassisSerialNumber());
        }
        catch (ExecFailedException e)
        {
        }
        try
        {
            body += "\n\nContact person: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_NAME).execute().getStringNotNull();
            body += "\nEmail: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_EMAIL).execute().getStringNotNull();
            body += "\nPhone: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_PHONE).execute().getStringNotNull();
            body += "\nLocation: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_LOCATION).execute().getStringNotNull();
        }
        catch (PersistenceException e)
        {
        }
        return body;
    }

    /**
     * Copies the set into a list sorted by NetworkInfo's natural order, so joined IP lists come
     * out in a repeatable order.
     */
    protected List<NetworkInfo> sortNetworkInfo(Set<NetworkInfo> networkInfoSet)
    {
        ArrayList<NetworkInfo> networkInfoList = new ArrayList<NetworkInfo>(networkInfoSet);
        Collections.sort(networkInfoList);
        return networkInfoList;
    }

    /**
     * Parses the peer's JSON, which decrypts the admin plain-text password, then applies it like a
     * local request.
     */
    public Collection<ConfigType> setSystemConfiguration(String jsonConfig) throws ConfigurationException, IOException
    {
        SystemConfiguration config = new SystemConfiguration().fromJson(jsonConfig);
        return setSystemConfiguration(config);
    }

    /*
     * Persists Appliance uptime right after OOB click initial configure onto global vars.
     */
    public void persistPelvemexApplianceUpTimeInGlobalVars() throws PersistenceException
    {
        try
        {
            // Now INSERT VALUE into GLOBAL VARS only if it is not already captured (nulls should be taken care of as
            // well).
            String timeAfterOOBCompletion = new GetGlobalVar("APPLIANCE_UP_TIME_AFTER_OOB",
                    DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();

            // The uptime is recorded only the first time; a blank stored value counts as missing.
            if (StringUtils.isBlank(timeAfterOOBCompletion))
            {
                new SetGlobalVar("APPLIANCE_UP_TIME_AFTER_OOB", Long.toString(System.currentTimeMillis())).execute();
            }
        }
        catch (Exception ex)
        {
            Log.log(Log.Message.ERROR_WHILE_ACCESSING_DATABASE, "persistPelvemexApplianceUpTimeInGlobalVars()",
                    ex.getLocalizedMessage());
            // Any failure, including non-database ones, is logged and reported as
            // PersistenceException.
            throw new PersistenceException(ex.getLocalizedMessage());
        }
    }

    /**
     * Applies each non-null group through its setter in a fixed order: OOB, password, admin IP,
     * console, replication, DNS, sync replication, support, hypervisors, service IPs, alerts,
     * LACP, IPMI, time. A setter that throws stops the later groups. Returns the groups whose
     * setter reported a change.
     */
    public Collection<ConfigType> setSystemConfiguration(SystemConfiguration systemConf) throws ConfigurationException {
        Set<ConfigType> changedConfigs = new HashSet<>();

        if ((systemConf.isOobCompleted != null) && setOobCompleted(systemConf.isOobCompleted)) {
            changedConfigs.add(ConfigType.OOB);
        }

        // The admin account is found by its fixed name. Its crypted password, and the plain-text
        // one when present, are reset. PSWD is reported whenever a password was sent, even when it
        // matched.
        if (systemConf.adminCryptedPassword != null) {
            String id = RbacManagerImpl.getInstance().getUserId(FixedUserAccount.Type.ADMIN.getName());
            UserAccount account = RbacManagerImpl.getInstance().getUserAccountById(id);
            if (account == null) {
                throw new ConfigurationException(Log.Message.HA_SYNC_ADMIN_PASSWORD_FAILED, "Failed to find admin user");
            }
            account.setPassword(systemConf.adminCryptedPassword);
            if (systemConf.adminPlainTextPassword != null) {
                account.setJcePassword(systemConf.adminPlainTextPassword);
            } else {
                logger.debug("No Admin plaintext credentials to sync.");
            }
            try {
                if (StringUtils.equals(account.getJcePassword(), account.getPassword())) {
                    logger.warn("Syncing credentials to other controller: " +
                                "Admin account's crypted credentials are same as plaintext.");
                }
                logger.debug("Setting system configuration with forcePlatformPush:" +
                                                    systemConf.forcePasswordPushToPlatform);
                RbacManagerImpl.getInstance().resetPassword(account, true,
                                systemConf.forcePasswordPushToPlatform);
            } catch (Exception ex) {
                throw new ConfigurationException(Log.Message.HA_SYNC_ADMIN_PASSWORD_FAILED, ex.getMessage());
            }
            changedConfigs.add(ConfigType.PSWD);
        }

        if (systemConf.adminIpConfig != null && setAdminIpConfiguration(systemConf.adminIpConfig))
            changedConfigs.add(ConfigType.ADMIN_IP);

        if (systemConf.consoleConfig != null && setConsoleConfiguration(systemConf.consoleConfig))
            changedConfigs.add(ConfigType.CONSOLE);

        if (systemConf.replConfig != null && setReplicationConfiguration(systemConf.replConfig))
            changedConfigs.add(ConfigType.REPL);

        if (systemConf.dnsConfig != null && setDnsConfiguration(systemConf.dnsConfig))
            changedConfigs.add(ConfigType.DNS);

        if (systemConf.syncReplConfig != null && setSyncReplConfiguration(systemConf.syncReplConfig))
            changedConfigs.add(ConfigType.SYNC_REPL);

        // Support settings from the peer skip the proxy credential check.
        if (systemConf.supportConfig != null && setSupportConfiguration(systemConf.supportConfig, false))
            changedConfigs.add(ConfigType.SUPPORT);

        if (systemConf.vcenterConfigList != null && setVCenterConfigList(systemConf.vcenterConfigList)) {
            changedConfigs.add(ConfigType.HYPERVISOR);
        }

        boolean serviceIpChanged = false;
        if (systemConf.allAdminIpConfig != null) {
            serviceIpChanged |= setServiceIpConfiguration(NicType.ADMIN, systemConf.allAdminIpConfig, "", null);
        }
        if (systemConf.datastoreIpConfig != null) {
            serviceIpChanged |= setServiceIpConfiguration(NicType.DATA, systemConf.datastoreIpConfig, "", null);
        }
        if (systemConf.replicatonIpConfig != null) {
            // A blank replication IP string clears the replication NIC, using the null-config path
            // of setServiceIpConfiguration.
            if(systemConf.replicatonIpConfig.ip.trim().length() ==0) {
                serviceIpChanged |= setServiceIpConfiguration(NicType.REPL, null, "", null); // blank IP removes the replication IP configuration
            } else {
                serviceIpChanged |= setServiceIpConfiguration(NicType.REPL, systemConf.replicatonIpConfig, "", null);
            }
        }
        if (serviceIpChanged) {
            changedConfigs.add(ConfigType.SERVICE_IP);
        }

        if (systemConf.alertsConfig != null && setAlertsConfiguration(systemConf.alertsConfig))
            changedConfigs.add(ConfigType.ALERT);

        boolean lacpChanged = false;
        if (systemConf.useLACPAdmin != null) {
            lacpChanged |= setIsUseLACP(systemConf.useLACPAdmin, NicType.ADMIN);
        }
        if (systemConf.useLACPData != null) {
            lacpChanged |= setIsUseLACP(systemConf.useLACPData, NicType.DATA);
        }
        if (systemConf.useLACPRepl != null) {
            lacpChanged |= setIsUseLACP(systemConf.useLACPRepl, NicType.REPL);
        }
        if (lacpChanged) {
            changedConfigs.add(ConfigType.LACP);
        }

        if (systemConf.ipmi != null && setIpmiConfig(systemConf.ipmi))
            changedConfigs.add(ConfigType.IPMI);

        // Time is applied last, since a zone change restarts postgres and SNMP.
        if (systemConf.timeConfig != null && setTimeConfiguration(systemConf.timeConfig))
            changedConfigs.add(ConfigType.TIME);

        if (CollectionUtils.isNotEmpty(changedConfigs)) {
            logger.debug("changedConfigs: " + new Gson().toJson(changedConfigs));
        }
        return changedConfigs;
    }

    /**
     * Starts from the wizard view without cache filling, appends active cluster IPs to the data
     * IPs, and adds admin passwords, OOB and LACP flags, admin and console settings, and the admin
     * and replication NIC IPs. Invalid IP groups are logged daily and set to null so they are not
     * pushed.
     */
    public SystemConfiguration getSystemConfiguration() throws ConfigurationException {
        SystemConfiguration c = new SystemConfiguration(getWizardConfiguration(false));

        if (c.datastoreIpConfig != null) {
            if (!c.datastoreIpConfig.isValid()) {
                LogThrottler.logDaily(Log.Message.OOTB_SYNC_INVALID_IP_EXCEPTION, c.datastoreIpConfig.toString(), NicType.DATA.name());
                c.datastoreIpConfig = null;
            } else {
                Set<ServiceGroupCapabilityType> types = new HashSet<>();
                types.add(ServiceGroupCapabilityType.SYNC_REPL);
                Collection<IpConfig> clusterIpConfigs = getActiveClusterIps();
                if (CollectionUtils.isNotEmpty(clusterIpConfigs)) {
                    // Each cluster IP is appended to every parallel list. For example data ip "a"
                    // and cluster "c" give "a,c", with a gateway of "none" when blank.
                    for (IpConfig clusterIpConfig: clusterIpConfigs) {
                        c.datastoreIpConfig.ip = new StringBuilder().append(c.datastoreIpConfig.ip).append(",").append(clusterIpConfig.getIpAddress()).toString();
                        c.datastoreIpConfig.netmask = new StringBuilder().append(c.datastoreIpConfig.netmask).append(",").append(clusterIpConfig.getNetmask()).toString();
                        c.datastoreIpConfig.gateway = new StringBuilder().append(c.datastoreIpConfig.gateway).append(",").append(StringUtils.isBlank(clusterIpConfig.getGateway()) ? "none" : clusterIpConfig.getGateway()).toString();
                        c.datastoreIpConfig.vlanId = new StringBuilder().append(c.datastoreIpConfig.vlanId).append(",").
                                append(StringUtils.isBlank(clusterIpConfig.getVlanId()) ? "untagged" : clusterIpConfig.getVlanId()).toString();
                        c.datastoreIpConfig.serviceType = new StringBuilder().append(c.datastoreIpConfig.serviceType).append(",").append(NicType.DATA.dbValue()).toString();
                        c.datastoreIpConfig.ipType = new StringBuilder().append(c.datastoreIpConfig.ipType).append(",cluster").toString();
                    }
                }
            }
        }

        try {
            // The account's stored password and plain-text password are read so a peer can reset
            // its admin account to the same values.
            UserAccount account = RbacManagerImpl.getInstance().getUserAccountByName(FixedUserAccount.Type.ADMIN.getName());
            c.adminCryptedPassword = account.getPassword();
            c.adminPlainTextPassword = account.getJcePassword();
            c.isOobCompleted = getOobCompleted();

            c.useLACPAdmin = getIsLACPEnabledAdmin();
            c.useLACPData = getIsLACPEnabledData();
            c.useLACPRepl = getIsLACPEnabledRepl();

            c.adminIpConfig = new AdminIpConfiguration();
            c.adminIpConfig.adminHostname = getAdminHostname();
            c.adminIpConfig.adminIp = getAdminIp();
            c.adminIpConfig.adminNetmask = getAdminNetmask();
            c.adminIpConfig.adminGateway = getAdminGateway();
            c.adminIpConfig.adminVlanId = getAdminVlanId();

            c.consoleConfig = new ConsoleConfiguration();
            c.consoleConfig.isEulaAccepted = isEulaAccepted();
            c.consoleConfig.isConsoleOobCompleted = isConsoleOobCompleted();

            String delim = ",";

            Set<NetworkInfo> networkInfoSet = new GetNetworkInfo(NicType.ADMIN.dbValue(), true).execute();
            List<NetworkInfo> networkInfoList = sortNetworkInfo(networkInfoSet);
            // Each admin-NIC row appends its values plus a trailing comma, which trimAway removes
            // below. For example two rows give ip "a,b".
            for (NetworkInfo info: networkInfoList) {
                if (c.allAdminIpConfig == null) {
                    c.allAdminIpConfig = new DatastoreIpConfiguration();

                    c.allAdminIpConfig.adapter = "";
                    c.allAdminIpConfig.ip = "";
                    c.allAdminIpConfig.netmask = "";
                    c.allAdminIpConfig.gateway = "";
                    c.allAdminIpConfig.vlanId = "";
                    c.allAdminIpConfig.serviceType = "";
                    c.allAdminIpConfig.useJumboFrame = false;
                }

                c.allAdminIpConfig.ip = new StringBuilder().append(c.allAdminIpConfig.ip).append(info.getIpAddress()).append(delim).toString();
                c.allAdminIpConfig.netmask = new StringBuilder().append(c.allAdminIpConfig.netmask).append(info.getNetmask()).append(delim).toString();
                c.allAdminIpConfig.gateway = new StringBuilder().append(c.allAdminIpConfig.gateway).append(info.getGateway()).append(delim).toString();
                c.allAdminIpConfig.vlanId = new StringBuilder().append(c.allAdminIpConfig.vlanId).append(info.getVlanId() == null ? "untagged" : info.getVlanId()).append(delim).toString();
                c.allAdminIpConfig.serviceType = new StringBuilder().append(c.allAdminIpConfig.serviceType).append(info.getServiceType()).append(delim).toString();
            }
            if (c.allAdminIpConfig != null) {
                c.allAdminIpConfig.ip = Util.trimAway(delim, c.allAdminIpConfig.ip);
                c.allAdminIpConfig.netmask = Util.trimAway(delim, c.allAdminIpConfig.netmask);
                c.allAdminIpConfig.gateway = Util.trimAway(delim, c.allAdminIpConfig.gateway);
                c.allAdminIpConfig.vlanId = Util.trimAway(delim, c.allAdminIpConfig.vlanId);
                c.allAdminIpConfig.serviceType = Util.trimAway(delim, c.allAdminIpConfig.serviceType);
            }
            // An invalid admin group is dropped and logged, so setSystemConfiguration on the peer
            // skips it.
            if (c.allAdminIpConfig != null && !c.allAdminIpConfig.isValid()) {
                LogThrottler.logDaily(Log.Message.OOTB_SYNC_INVALID_IP_EXCEPTION, c.allAdminIpConfig.toString(), NicType.ADMIN.name());
                c.allAdminIpConfig = null;
            }

            networkInfoSet = new GetNetworkInfo(NicType.REPL.dbValue(), true).execute();
            networkInfoList = sortNetworkInfo(networkInfoSet);
            // Unlike the admin group, the replication group is always present. With no rows its
            // fields are "", which the receiving setSystemConfiguration treats as a request to
            // clear replication IPs.
            c.replicatonIpConfig = new DatastoreIpConfiguration();

            c.replicatonIpConfig.adapter = "";
            c.replicatonIpConfig.ip = "";
            c.replicatonIpConfig.netmask = "";
            c.replicatonIpConfig.gateway = "";
            c.replicatonIpConfig.vlanId = "";
            c.replicatonIpConfig.serviceType = "";
            c.replicatonIpConfig.useJumboFrame = false;
            for (NetworkInfo info: networkInfoList) {
                c.replicatonIpConfig.ip = new StringBuilder().append(c.replicatonIpConfig.ip).append(info.getIpAddress()).append(delim).toString();
                c.replicatonIpConfig.netmask = new StringBuilder().append(c.replicatonIpConfig.netmask).append(info.getNetmask()).append(delim).toString();
                c.replicatonIpConfig.gateway = new StringBuilder().append(c.replicatonIpConfig.gateway).append(info.getGateway()).append(delim).toString();
                c.replicatonIpConfig.vlanId = new StringBuilder().append(c.replicatonIpConfig.vlanId).append(info.getVlanId() == null ? "untagged" : info.getVlanId()).append(delim).toString();
                c.replicatonIpConfig.serviceType = new StringBuilder().append(c.replicatonIpConfig.serviceType).append(info.getServiceType()).append(delim).toString();
            }
            if (c.replicatonIpConfig != null) {
                c.replicatonIpConfig.ip = Util.trimAway(delim, c.replicatonIpConfig.ip);
                c.replicatonIpConfig.netmask = Util.trimAway(delim, c.replicatonIpConfig.netmask);
                c.replicatonIpConfig.gateway = Util.trimAway(delim, c.replicatonIpConfig.gateway);
                c.replicatonIpConfig.vlanId = Util.trimAway(delim, c.replicatonIpConfig.vlanId);
                c.replicatonIpConfig.serviceType = Util.trimAway(delim, c.replicatonIpConfig.serviceType);
            }

            return c;
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED, e.getMessage());
        }
    }

    /**
     * Cluster IP settings of the active sync-replication service groups.
     */
    protected Collection<IpConfig> getActiveClusterIps() {
        return ServiceGroupHelper.getClusterIpConfigs(ServiceGroupManagerImpl.getInstance().
                getServiceGroups(Sets.newHashSet(ServiceGroupCapabilityType.SYNC_REPL), ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY));
    }

    /**
     * Any database failure becomes a ConfigurationException, so callers never see a partly filled
     * result.
     */
    public AdminIpConfiguration getAdminIpConfiguration() throws ConfigurationException {
        AdminIpConfiguration adminIpConfig = new AdminIpConfiguration();
        try {
            adminIpConfig = new AdminIpConfiguration();
            adminIpConfig.adminHostname = getAdminHostname();
            adminIpConfig.adminIp = getAdminIp();
            adminIpConfig.adminNetmask = getAdminNetmask();
            adminIpConfig.adminGateway = getAdminGateway();
            adminIpConfig.adminVlanId = getAdminVlanId();
            return adminIpConfig;
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED, e.getMessage());
        }
    }

    /**
     * Each getter below reads one system config key. Booleans default to false when unset, strings
     * come back non-null, and database failures propagate as PersistenceException.
     */
    public Boolean getOobCompleted() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.OOB_COMPLETED).execute().getBooleanNotNull(false);
    }

    public String getAdminHostname() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_HOSTNAME).execute().getStringNotNull();
    }

    public String getAdminIp() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_IP).execute().getStringNotNull();
    }

    public String getAdminNetmask() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_NETMASK).execute().getStringNotNull();
    }

    public String getAdminGateway() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_GATEWAY).execute().getStringNotNull();
    }

    public String getAdminVlanId() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_VLANID).execute().getStringNotNull();
    }

    public boolean isEulaAccepted() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_CONSOLE_EULA_ACCEPTED).execute().getBooleanNotNull(false);
    }

    public boolean isConsoleOobCompleted() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_CONSOLE_OOB_COMPLETED).execute().getBooleanNotNull(false);
    }

    public boolean getIsLACPEnabledAdmin() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_LACP_ENABLED_ADMIN).execute().getBooleanNotNull(false);
    }

    public boolean getIsLACPEnabledData() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_LACP_ENABLED_DATA).execute().getBooleanNotNull(false);
    }

    public boolean getIsLACPEnabledRepl() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_LACP_ENABLED_REPL).execute().getBooleanNotNull(false);
    }

    public boolean getIsIPMIEnabled() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_ENABLED).execute().getBooleanNotNull(false);
    }

    /**
     * An unset or empty username reads as "ipmi-admin".
     */
    public String getIPMIUsername() throws PersistenceException {
        String result = new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_USERNAME).execute().getStringNotNull();
        if (result.isEmpty()) {
            result = "ipmi-admin";
        }
        return result;
    }

    public String getIPMIPassword() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_PASSWORD).execute().getStringNotNull();
    }

    public String getIPMIIpA() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_IPA).execute().getStringNotNull();
    }

    public String getIPMIIpB() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_IPB).execute().getStringNotNull();
    }

    public String getIPMINetmask() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_NETMASK).execute().getStringNotNull();
    }

    public String getIPMIGateway() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_GATEWAY).execute().getStringNotNull();
    }

    public String getIPMIVlanId() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_VLANID).execute().getStringNotNull();
    }

    /**
     * The Boolean is unboxed and must be non-null. Returns false when the flag is already stored;
     * otherwise it stores the flag and pushes it to the HA peer, where a push failure is only
     * logged.
     */
    public boolean setOobCompleted(Boolean isOobCompleted) throws ConfigurationException {
        try {
            if (systemConfigEquals(
                    SystemConfigKey.OOB_COMPLETED, new SystemConfigValue(isOobCompleted.booleanValue()))) {
                return false;
            }
        } catch (PersistenceException ex) {
            throw new ConfigurationException(Log.Message.OOTB_SET_OOB_COMPLETE_FAILED_PERSISTENCE_EXCEPTION, ex.getMessage());
        }

        try {
            changeSystemConfig(SystemConfigKey.OOB_COMPLETED, new SystemConfigValue(isOobCompleted.booleanValue()));
        } catch (PersistenceException ex) {
            throw new ConfigurationException(Log.Message.OOTB_SET_OOB_COMPLETE_FAILED_PERSISTENCE_EXCEPTION, ex.getMessage());
        }

        try {
            HaManager.get().pushConfigurationChange(new SystemConfiguration(isOobCompleted).toJson());
        } catch (Exception e) {
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, new Object[]{e.getMessage()});
        }

        return true;
    }

    /*
     * Setter method for using link aggregation configuration
     * Has to take in a nic type argument because it only applies on that particular nic type.
     */
    public boolean setIsUseLACP(Boolean isUseLACP, NicType nicType) throws ConfigurationException {
        // Any NIC type other than ADMIN or DATA maps to the replication LACP key.
        SystemConfigKey lacpKey;
        if (nicType.equals(NicType.ADMIN)) {
            lacpKey = SystemConfigKey.DATASTORE_LACP_ENABLED_ADMIN;
        } else if (nicType.equals(NicType.DATA)) {
            lacpKey = SystemConfigKey.DATASTORE_LACP_ENABLED_DATA;
        } else {
            lacpKey = SystemConfigKey.DATASTORE_LACP_ENABLED_REPL;
        }

        try {
            // An unchanged flag returns false before the IPs are touched.
            if (systemConfigEquals(lacpKey, new SystemConfigValue(isUseLACP.booleanValue()))) {
                return false;
            }
        } catch (PersistenceException ex) {
            throw new ConfigurationException(Log.Message.OOTB_SET_OOB_COMPLETE_FAILED_PERSISTENCE_EXCEPTION, ex.getMessage());
        }

        // Reapply the IP configuration of the nic with the new LACP setting before storing the setting
        try {
            // Rebuilds the NIC's current IP list and applies it with the new LACP flag, so the
            // bond is re-created with the new mode before the key is stored.
            List<ArrayList<ApplianceIp>> allIpsList = getAllIps();
            ArrayList<ApplianceIp> ips = null;

            // get the list of all ips configured on the selected nic
            if (nicType.equals(NicType.ADMIN)) {
                // List positions follow getAllIps: admin, data, replication.
                ips = allIpsList.get(0);
            } else if (nicType.equals(NicType.DATA)) {
                ips = allIpsList.get(1);
            } else {
                ips = allIpsList.get(2);
            }

            if (ips.size() > 0) {
                PelvemexSystem.DatastoreIpConfiguration config = new PelvemexSystem.DatastoreIpConfiguration();
                config.adapter = "";
                config.ip = "";
                config.netmask = "";
                config.gateway = "";
                config.vlanId = "";
                config.serviceType = "";
                config.ipType = "";
                config.useJumboFrame = false;

                // The data NIC carries its stored jumbo setting so re-applying IPs does not change
                // it.
                if (nicType.equals(NicType.DATA)) {
                    try {
                        config.useJumboFrame =
                            new GetSystemConfigValue(
                                    SystemConfigKey.DATASTORE_USE_JUMBO_FRAME).execute().getBooleanNotNull(false);
                    } catch (Exception e) {
                        logger.error("Problem getting jumboFrame value:" + e.toString());
                        throw new ConfigurationException(Log.Message.OOTB_SET_OOB_COMPLETE_FAILED_PERSISTENCE_EXCEPTION, com.pelvemex.api.rest.util.Util.getMessage(e));
                    }
                }

                // iterate through the ips, and concatenate their values
                // FIXME: need to aggregate the hostname, but for now the last host name takes precedence.
                String hostName = "";
                // Each value is followed by a comma that trimAway strips after the loop. For
                // example IPs a and b give "a,b".
                String delim = ",";
                for (ApplianceIp ip : ips) {
                    config.ip = config.ip + ip.getIp() + delim;
                    config.netmask = config.netmask + ip.getNetmask() + delim;
                    config.gateway = config.gateway + ip.getGateway() + delim;
                    config.vlanId = config.vlanId + (ip.getVlanId() == null ? "untagged" : ip.getVlanId()) + delim;

                    // Service names are mapped to digit text; anything other than admin or data
                    // becomes the replication digit.
                    if (ip.getServiceType().equals(ApplianceIp.ADMIN_SERVICE)) {
                        config.serviceType = config.serviceType + PelvemexSystem.ServiceType.ADMIN.toString() + delim;
                    } else if (ip.getServiceType().equals(ApplianceIp.DATA_SERVICE)) {
                        config.serviceType = config.serviceType + PelvemexSystem.ServiceType.DATA.toString() + delim;
                    } else {
                        config.serviceType = config.serviceType + PelvemexSystem.ServiceType.REPL.toString() + delim;
                    }

                    // Take one of the host names, usually they are all the same
                    if (ip.getHostname() != null && ip.getHostname().length() > 0) {
                        hostName = ip.getHostname();
                    }

                    config.ipType = config.ipType + "local" + delim;

                }

                // Cluster IPs are appended to the data NIC, as in setDatastoreIpConfiguration, so
                // they are kept.
                if (nicType.equals(NicType.DATA)) {
                    Set<ServiceGroupCapabilityType> types = new HashSet<>();
                    types.add(ServiceGroupCapabilityType.SYNC_REPL);
                    Collection<IpConfig> clusterIpConfigs =
                            ServiceGroupHelper.getClusterIpConfigs(
                                    ServiceGroupManagerImpl.getInstance().getServiceGroups(types,
                                            ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY));
                    if (CollectionUtils.isNotEmpty(clusterIpConfigs)) {
                        for (IpConfig clusterIpConfig : clusterIpConfigs) {
                            config.ip = config.ip + clusterIpConfig.getIpAddress() + delim;
                            config.netmask = config.netmask + clusterIpConfig.getNetmask() + delim;
                            config.gateway = config.gateway
                                    + (StringUtils.isBlank(clusterIpConfig.getGateway()) ? "none" : clusterIpConfig.getGateway())
                                    + delim;
                            config.vlanId = config.vlanId
                                    + (StringUtils.isBlank(clusterIpConfig.getVlanId()) ? "untagged" : clusterIpConfig.getVlanId()) + delim;
                            config.serviceType = config.serviceType + PelvemexSystem.NicType.DATA.dbValue() + delim;
                            config.ipType = config.ipType + "cluster" + delim;
                        }
                    }
                }

                // Trim away the last comma
                config.ip = com.pelvemex.util.Util.trimAway(delim, config.ip);
                // Passing isUseLACP makes setServiceIpConfiguration store the new LACP key as
                // well; the changeSystemConfig call below then finds it already stored.
                config.netmask = com.pelvemex.util.Util.trimAway(delim, config.netmask);
                config.gateway = com.pelvemex.util.Util.trimAway(delim, config.gateway);
                config.vlanId = com.pelvemex.util.Util.trimAway(delim, config.vlanId);
                config.serviceType = com.pelvemex.util.Util.trimAway(delim, config.serviceType);

                setServiceIpConfiguration(nicType, config, hostName, isUseLACP);
            } else {
                logger.debug("No IPs are configured on the " + nicType + " NIC.");
            }
        } catch (com.pelvemex.api.rest.v110.dto.PelvemexException ex) {
            logger.error("Problem getting all ips:" + ex.toString());
        }

        try {
            changeSystemConfig(lacpKey, new SystemConfigValue(isUseLACP.booleanValue()));
        } catch (PersistenceException ex) {
            throw new ConfigurationException(Log.Message.OOTB_SET_OOB_COMPLETE_FAILED_PERSISTENCE_EXCEPTION, ex.getMessage());
        }

        try {
            HaManager.get().pushConfigurationChange(new SystemConfiguration(isUseLACP, nicType).toJson());
        } catch (Exception e) {
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, new Object[]{e.getMessage()});
        }

        return true;
    }

    /**
     * Skips work when all eight stored IPMI values match. Otherwise it applies the whole IPMI
     * config on the platform under its lock, stores each value, and pushes to the peer. A platform
     * failure stops before anything is stored.
     */
    public boolean setIpmiConfig(ApplianceIpmi ipmi) throws ConfigurationException {
        try {
            if (systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_ENABLED, new SystemConfigValue(ipmi.getIsEnabled()))
                    && systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_USERNAME, new SystemConfigValue(
                    ipmi.getUsername()))
                    && systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_PASSWORD, new SystemConfigValue(
                    ipmi.getPassword()))
                    && systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_IPA,
                    new SystemConfigValue(ipmi.getIpA()))
                    && systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_IPB,
                    new SystemConfigValue(ipmi.getIpB()))
                    && systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_NETMASK,
                    new SystemConfigValue(ipmi.getNetmask()))
                    && systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_GATEWAY,
                    new SystemConfigValue(ipmi.getGateway()))
                    && systemConfigEquals(SystemConfigKey.DATASTORE_IPMI_VLANID,
                    new SystemConfigValue(ipmi.getVlanId()))) {
                return false;
            }
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_IPMI_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        Platform.acquireLock();
        try {
            Platform.get().setIpmiConfiguration(ipmi);
        } catch (ExecFailedException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_IPMI_FAILED_EXEC_EXCEPTION, e.getMessage());
        } finally {
            Platform.releaseLock();
        }

        try {
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_ENABLED, new SystemConfigValue(ipmi.getIsEnabled()));
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_USERNAME, new SystemConfigValue(ipmi.getUsername()));
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_PASSWORD, new SystemConfigValue(ipmi.getPassword()));
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_IPA, new SystemConfigValue(ipmi.getIpA()));
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_IPB, new SystemConfigValue(ipmi.getIpB()));
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_NETMASK, new SystemConfigValue(ipmi.getNetmask()));
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_GATEWAY, new SystemConfigValue(ipmi.getGateway()));
            changeSystemConfig(SystemConfigKey.DATASTORE_IPMI_VLANID, new SystemConfigValue(ipmi.getVlanId()));
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_IPMI_FAILED_EXEC_EXCEPTION, e.getMessage());
        }

        try {
            HaManager.get().pushConfigurationChange(new SystemConfiguration(ipmi).toJson());
        } catch (Exception e) {
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, new Object[]{e.getMessage()});
        }

        return true;
    }

    /**
     * Stores the reference in the static field shared by all instances;
     * getWizardConfiguration(true) fills its gaps from it. Returns true even when identical.
     */
    public boolean cacheWizardConfiguration(WizardConfiguration configData) {
        // Unlike other settings, even if it's identical to the currently cached value, cache it.
        cachedConfigData = configData;
        return true;
    }

    /** some cleanups necessary at the end of OOB ops */
    public void clearCachedWizardConfiguration() throws ConfigurationException {
        // Clears the cache first, then marks OOB complete, which also pushes that flag to the HA
        // peer.
        cachedConfigData = null;
        setOobCompleted(true);
    }

    /**
     * Assembles the wizard view from the platform hostname, the admin keys, the basic US time
     * zones, stored DNS, time, support, vCenter, data IP and alert settings. With the flag set,
     * empty fields are filled from the cached wizard data.
     */
    public WizardConfiguration getWizardConfiguration(boolean fillMissingDbValuesWithCacheValues)
            throws ConfigurationException {
        WizardConfiguration c = new WizardConfiguration();
        try {
            c.hostname = Platform.get().getHostname();
        } catch (ExecFailedException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_GET_HOSTNAME_FAILED, e.getMessage());
        }

        // Admin network settings
        try {
            c.adminIpConfig = new AdminIpConfiguration();
            c.adminIpConfig.adminHostname = getAdminHostname();
            c.adminIpConfig.adminIp = getAdminIp();
            c.adminIpConfig.adminNetmask = getAdminNetmask();
            c.adminIpConfig.adminGateway = getAdminGateway();
            c.adminIpConfig.adminVlanId = getAdminVlanId();
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED, e.getMessage());
        }

        try {
            c.basicUsTimeZones = Platform.get().getTimeZonesForCountry("US_basic");
        } catch (ExecFailedException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_GET_TIMEZONES_FAILED, "US_basic",
                    e.getMessage());
        }

        try {
            // dns
            c.dnsConfig.primaryDns = new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute().getStringNotNull();
            c.dnsConfig.secondaryDns = new GetSystemConfigValue(SystemConfigKey.SECONDARY_DNS).execute().getStringNotNull();

            // time
            c.timeConfig.timeZone = new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute().getStringNotNull();
            // Unset NTP and support opt-in flags read as true here, while most other getters
            // default booleans to false.
            c.timeConfig.useNtp = new GetSystemConfigValue(SystemConfigKey.TIME_USE_NTP).execute().getBooleanNotNull(true);
            c.timeConfig.ntpServer1 = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute().getStringNotNull();
            c.timeConfig.ntpServer2 = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_2).execute().getStringNotNull();

            // support
            c.supportConfig.optIn = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_OPT_IN).execute().getBooleanNotNull(true);
            c.supportConfig.name = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_NAME).execute().getStringNotNull();
            c.supportConfig.email = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_EMAIL).execute().getStringNotNull();
            c.supportConfig.phone = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_PHONE).execute().getStringNotNull();
            c.supportConfig.location = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_LOCATION).execute().getStringNotNull();
            c.supportConfig.proxyHost = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_HOST).execute().getStringNotNull();
            c.supportConfig.proxyUsername = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_USERNAME).execute().getStringNotNull();
            c.supportConfig.proxyPassword = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_PASSWORD).execute().getStringNotNull();
            SystemConfigValue proxyPort = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_PORT).execute();
            // An unset proxy port reads as -1.
            c.supportConfig.proxyPort = proxyPort.isNull() ? -1 : proxyPort.getInt();

            // vcenter
            c.vcenterConfigList = new ArrayList<>();
            List<VcenterConfigSo> vCenterConfigList = new GetVcenterConfig().execute();
            if (vCenterConfigList != null && vCenterConfigList.size() > 0) {
                c.vcenterConfigList.addAll(vCenterConfigList);
            }

            // datastore network settings, joined as comma separated lists
            c.datastoreIpConfig.adapter = "";
            // Data IPs are joined as comma lists like the admin ones. Every entry is typed
            // "local", since cluster IPs are not added in this view.
            c.datastoreIpConfig.ip = "";
            c.datastoreIpConfig.netmask = "";
            c.datastoreIpConfig.gateway = "";
            c.datastoreIpConfig.vlanId = "";
            c.datastoreIpConfig.serviceType = "";
            c.datastoreIpConfig.ipType = "";
            c.datastoreIpConfig.useJumboFrame = new GetSystemConfigValue(SystemConfigKey.DATASTORE_USE_JUMBO_FRAME).execute().getBooleanNotNull(false);

            String delim = ",";
            Set<NetworkInfo> networkInfoSet = new GetNetworkInfo(NicType.DATA.dbValue(), true).execute();
            List<NetworkInfo> networkInfoList = sortNetworkInfo(networkInfoSet);
            for (NetworkInfo info : networkInfoList) {
                c.datastoreIpConfig.ip += info.getIpAddress() + delim;
                c.datastoreIpConfig.ipType += "local" + delim;
                c.datastoreIpConfig.netmask += info.getNetmask() + delim;
                c.datastoreIpConfig.gateway += info.getGateway() + delim;
                c.datastoreIpConfig.vlanId += (info.getVlanId() == null ? "untagged" : info.getVlanId()) + delim;
                c.datastoreIpConfig.serviceType += info.getServiceType() + delim;
            }
            c.datastoreIpConfig.ip = Util.trimAway(delim, c.datastoreIpConfig.ip);
            c.datastoreIpConfig.netmask = Util.trimAway(delim, c.datastoreIpConfig.netmask);
            c.datastoreIpConfig.gateway = Util.trimAway(delim, c.datastoreIpConfig.gateway);
            c.datastoreIpConfig.vlanId = Util.trimAway(delim, c.datastoreIpConfig.vlanId);
            c.datastoreIpConfig.serviceType = Util.trimAway(delim, c.datastoreIpConfig.serviceType);
            c.datastoreIpConfig.ipType = Util.trimAway(delim, c.datastoreIpConfig.ipType);

            // alerts
            c.alertsConfig = getEmailClientConfiguration();
        } catch (PersistenceException e) {
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_PERSISTENCE_EXCEPTION, e.getMessage());
        }

        if (fillMissingDbValuesWithCacheValues) {
            c.fillMissingValues(cachedConfigData);
        }
        return c;
    }

    /**
     * Returns three lists: admin, data, replication. The admin list starts with the stored admin
     * IP, and each row is then placed by vif id. Rows with the admin service type are skipped
     * because the admin IP comes from config keys. Any database failure throws the v110
     * PelvemexException.
     */
    public List<ArrayList<ApplianceIp>> getAllIps() throws com.pelvemex.api.rest.v110.dto.PelvemexException {

        List<ArrayList<ApplianceIp>> result = new ArrayList<>();

        // Read admin IP info from the database
        ArrayList<ApplianceIp> ipListAdmin = new ArrayList<>();
        // Reused for each list entry; a new ApplianceIp is assigned for each row.
        ApplianceIp ipInfo = null;
        try {
            ipInfo = new ApplianceIp();
            ipInfo.setNetworkBond(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_ADMIN.toString());
            ipInfo.setServiceType(ApplianceIp.ADMIN_SERVICE);
            ipInfo.setHostname(getAdminHostname());
            ipInfo.setIp(getAdminIp());
            ipInfo.setNetmask(getAdminNetmask());
            ipInfo.setGateway(getAdminGateway());
            ipInfo.setVlanId(getAdminVlanId());
            ipListAdmin.add(ipInfo);
        } catch (PersistenceException e) {
            Log.log(Log.Message.OOTB_SET_REPLICATION_IP_INFO_FAILED_PERSISTENCE_EXCEPTION,
                    "Failed to retrieve admin IP from database - " + e.toString());
            throw new com.pelvemex.api.rest.v110.dto.PelvemexException("Failed to retrieve admin IP from database");
        }
        result.add(ipListAdmin);

        // Get jumbo frame setting
        boolean useJumboFrame = false;
        try {
            useJumboFrame = new GetSystemConfigValue(SystemConfigKey.DATASTORE_USE_JUMBO_FRAME).execute().getBooleanNotNull(false);
        } catch (PersistenceException e) {
            Log.log(Log.Message.OOTB_SET_REPLICATION_IP_INFO_FAILED_PERSISTENCE_EXCEPTION,
                    "Failed to retrieve jumbo frame setting from database - " + e.toString());
            throw new com.pelvemex.api.rest.v110.dto.PelvemexException("Failed to retrieve jumbo frame setting from database");
        }

        // Get data/repl IPs information from the database
        ArrayList<ApplianceIp> ipListData = new ArrayList<>();
        // Rows are read with -1 in place of a NicType value, sorted, then split by vif id. Rows
        // with an unknown vif id are dropped.
        ArrayList<ApplianceIp> ipListRepl = new ArrayList<>();
        try {
            Set<NetworkInfo> networkInfoSet = new GetNetworkInfo(-1, true).execute();
            List<NetworkInfo> networkInfoList = sortNetworkInfo(networkInfoSet);
            for (NetworkInfo info : networkInfoList) {
                ipInfo = new ApplianceIp();
                ipInfo.setIp(info.getIpAddress());
                ipInfo.setNetmask(info.getNetmask());
                ipInfo.setGateway(info.getGateway());
                ipInfo.setVlanId(info.getVlanId() == null ? "untagged" : info.getVlanId().toString());
                if (info.getServiceType() == NicType.ADMIN.dbValue()) {
                    // The admin IP info is retrieved above
                    continue;
                } else if (info.getServiceType() == NicType.DATA.dbValue()) {
                    ipInfo.setServiceType(ApplianceIp.DATA_SERVICE);
                } else if (info.getServiceType() == NicType.REPL.dbValue()) {
                    ipInfo.setServiceType(ApplianceIp.REPL_SERVICE);
                }

                if (info.getVifId() == NicType.ADMIN.dbValue()) {
                    ipInfo.setNetworkBond(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_ADMIN.toString());
                    ipListAdmin.add(ipInfo);
                } else if (info.getVifId() == NicType.DATA.dbValue()) {
                    ipInfo.setIsJumboFrameEnabled(useJumboFrame);
                    ipInfo.setNetworkBond(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_DATA.toString());
                    ipListData.add(ipInfo);
                } else if (info.getVifId() == NicType.REPL.dbValue()) {
                    ipInfo.setNetworkBond(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_REPL.toString());
                    ipListRepl.add(ipInfo);
                }
            }
        } catch (PersistenceException e) {
            Log.log(Log.Message.OOTB_SET_REPLICATION_IP_INFO_FAILED_PERSISTENCE_EXCEPTION,
                    "Failed to retrieve IPs from database - " + e.toString());
            throw new com.pelvemex.api.rest.v110.dto.PelvemexException("Failed to retrieve IPs from database");
        }

        result.add(ipListData);
        result.add(ipListRepl);
        return result;
    }

    /**
     * Cluster IPs are not included in this form.
     */
    public List<ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp>> getAllIps310() throws com.pelvemex.api.rest.v310.dto.PelvemexException {
        return getAllIps310(false);
    }

    /**
     * Converts each v110 list to v310 beans in the same order. networkCount 1 is the data list,
     * whose entries provide the jumbo flag given to cluster IPs. Cluster IPs of all
     * sync-replication groups are appended to the data list when requested.
     */
    public List<ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp>> getAllIps310(boolean includeClusterIps)
            throws com.pelvemex.api.rest.v310.dto.PelvemexException {
        try {
            List<ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp>> result = new ArrayList<>();
            boolean isDataIpJumboFrameEnabled = false;

            int networkCount = 0;
            List<ArrayList<ApplianceIp>> result110 = getAllIps();
            for (ArrayList<ApplianceIp> l : result110) {
                ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp> convertList = new ArrayList<>();
                result.add(convertList);
                for (ApplianceIp a : l) {
                    com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp convertIP = new com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp();

                    convertIP.setGateway(a.getGateway());
                    convertIP.setHostname(a.getHostname());
                    convertIP.setIp(a.getIp());
                    convertIP.setIsJumboFrameEnabled(a.getIsJumboFrameEnabled());
                    if (networkCount == 1) {
                        isDataIpJumboFrameEnabled = a.getIsJumboFrameEnabled();
                    }
                    convertIP.setNetmask(a.getNetmask());
                    convertIP.setNetworkBond(a.getNetworkBond());
                    convertIP.setServiceType(a.getServiceType());
                    convertIP.setVlanId(a.getVlanId());

                    convertList.add(convertIP);
                }
                if (networkCount == 1 && includeClusterIps) {
                    // Add the cluster IPs of all sync replication service groups to the data list
                    Collection<GenericServiceGroup> allSyncReplServiceGroups = ServiceGroupManagerImpl.getInstance().getSyncReplServiceGroups();
                    // Each group's cluster IP is shown as a data-service IP with no hostname. A
                    // VLAN is set only when present.
                    for (GenericServiceGroup syncReplSG : allSyncReplServiceGroups) {
                        SyncReplConfig syncReplConfig = syncReplSG.getSyncReplConfig();
                        assert (syncReplConfig != null);
                        IpConfig clusterIpConfig = syncReplConfig.getClusterIpConfig();
                        com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp clusterIp
                                = new com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp();
                        clusterIp.setGateway(clusterIpConfig.getGateway());
                        clusterIp.setHostname(null);
                        clusterIp.setIp(clusterIpConfig.getIpAddress());
                        clusterIp.setIsJumboFrameEnabled(isDataIpJumboFrameEnabled);
                        clusterIp.setNetmask(clusterIpConfig.getNetmask());
                        clusterIp.setNetworkBond(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_DATA.toString());
                        clusterIp.setServiceType(ApplianceIp.DATA_SERVICE);
                        if (clusterIpConfig.getVlanId() != null) {
                            clusterIp.setVlanId(clusterIpConfig.getVlanId());
                        }
                        clusterIp.setSyncReplSubmount(syncReplSG.getSyncReplSubmount());

                        convertList.add(clusterIp);
                    }
                }
                networkCount++;
            }
            return result;
        }  catch (com.pelvemex.api.rest.v110.dto.PelvemexException te) {
            throw new com.pelvemex.api.rest.v310.dto.PelvemexException(te.getMessage());
        }
    }

    /**
     * Any database failure counts as an invalid configuration.
     */
    public boolean isEmailConfigurationValid() {
        boolean isValid = false;
        try {
            EmailClientConfiguration config = getEmailClientConfiguration();
            isValid = StringUtils.isBlank(config.getErrorMessage());
        } catch (PersistenceException ex) {
            // treated as an invalid configuration
        }
        return isValid;
    }

    /**
     * True when the stored zone differs from the given one or is unset; database failures become
     * ConfigurationException.
     */
    public boolean isTimeZoneChanged(String timeZone) throws ConfigurationException {
        boolean timeZoneChanged = false;
        try {
            timeZoneChanged = !systemConfigEquals(SystemConfigKey.TIME_TIMEZONE, new SystemConfigValue(timeZone));
        } catch (PersistenceException ex) {
            LogThrottler.logInfo(logger, "isTimeZoneChanged",
                    Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(ex));
            throw new ConfigurationException(Log.Message.OOTB_GET_SYSTEM_CONFIG_FAILED_PERSISTENCE_EXCEPTION, ex.getMessage());
        }

        return timeZoneChanged;
    }

    // Mail related

    public static EmailClientConfiguration getEmailClientConfiguration() throws PersistenceException {
        // Unset ports read as -1 and an unset notice level as EMAIL_NOTICE_LEVEL_NONE; text fields
        // are non-null.
        EmailClientConfiguration config = new EmailClientConfiguration();
        config.useAuthentication = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_USE_AUTH).execute().getBooleanNotNull(false);
        config.tls = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_TLS).execute().getBooleanNotNull(false);
        config.ssl = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL).execute().getBooleanNotNull(false);
        SystemConfigValue sslPort = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL_PORT).execute();
        config.smtpSslPort = sslPort.isNull() ? -1 : sslPort.getInt();
        SystemConfigValue smtpPort = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_PORT).execute();
        config.smtpPort = smtpPort.isNull() ? -1 : smtpPort.getInt();
        config.smtpHost = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST).execute().getStringNotNull();
        config.toAddresses = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_TO).execute().getStringNotNull();
        config.fromAddress = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_FROM).execute().getStringNotNull();
        config.smtpHost = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST).execute().getStringNotNull();
        config.username = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_USERNAME).execute().getStringNotNull();
        config.password = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_PASSWORD).execute().getStringNotNull();
        SystemConfigValue emailNoticeLevel = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_NOTICE_LEVEL).execute();
        config.emailNoticeLevel = emailNoticeLevel.isNull() ? EMAIL_NOTICE_LEVEL_NONE : emailNoticeLevel.getInt();
        return config;
    }

	/**
	 * Returns true when the wizard must run: the OOB flag is unset, or an essential setting is
	 * missing. The skip.initial.setup constant bypasses the check. When all essentials are present
	 * but the flag is unset, the flag is set here and the uptime recorded.
	 */
	public boolean requireFirstTimeConfiguration() throws ConfigurationException {
		final boolean skipInitialSetup = Constants.getAsBoolean("skip.initial.setup");
		if (skipInitialSetup) {
			return false;
		}
		boolean oobCompleted;
		boolean missingSomeEssentialOobSettings;
		try {
			oobCompleted = (new GetSystemConfigValue(SystemConfigKey.OOB_COMPLETED).execute()).getBooleanNotNull(false);
			//Always check the essential settings
			missingSomeEssentialOobSettings =
					(new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute()).isBlankValue() ||
							(new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_OPT_IN).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_TO).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_NETMASK).execute()).isNull();
			// NTP server 1 is essential only when NTP is stored as enabled.
			SystemConfigValue useNtp = (new GetSystemConfigValue(SystemConfigKey.TIME_USE_NTP).execute());
			if (!useNtp.isNull() && useNtp.getBoolean()) {
				missingSomeEssentialOobSettings |= (new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute()).isNull();
			}
			if (!oobCompleted && !missingSomeEssentialOobSettings) {
				logger.debug("Something un-expected may have happened while saving OOB: oobCompleted=" + oobCompleted +
						", missingSomeEssentialOobSettings=" + missingSomeEssentialOobSettings);
				/*OOB may not have been marked done properly although all essential settings are present, so mark it done now*/
				setOobCompleted(true);
				// oobCompleted is updated so this call already returns false when nothing is
				// missing.
				persistPelvemexApplianceUpTimeInGlobalVars();
				oobCompleted = true;
			}
		} catch (PersistenceException e) {
			throw new ConfigurationException(Log.Message.OOTB_CHECK_SYSTEM_CONFIGURATION_FAILED, e.getMessage());
		}
		return missingSomeEssentialOobSettings || !oobCompleted;
	}

	/*
	 * Marks the OOB complete once all mandatory settings are present
	 */
	public void setOOBOnCompletionOfEssentialSettings() throws ConfigurationException {
		// Does nothing once OOB is marked complete. Unlike requireFirstTimeConfiguration, it
		// checks primary DNS with isNull rather than blank, treats an unset NTP flag as missing,
		// and logs each missing item.
		try {
			if (!getOobCompleted()) {
				SystemConfigValue useNtp = (new GetSystemConfigValue(SystemConfigKey.TIME_USE_NTP).execute());
				boolean isAnyMandatoryValueNullForOOB = false;

				if ((new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute()).isNull()) { //Primary DNS
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Primary DNS"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute()).isNull()) { //Timezone
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Timezone"));
				}
				if (useNtp.isNull()) { //Use NTP
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Use NTP"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_TO).execute()).isNull()) { //Alerts - Email To
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Alerts - Email To"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST).execute()).isNull()) { //Alerts - Email SMTP Host
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Alerts - Email SMTP Host"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_NETMASK).execute()).isNull()) { //Datastore Admin Netmask
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Datastore Admin Netmask"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_OPT_IN).execute()).isNull()) { //Phone home opt-in
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Phone home opt-in"));
				}
				if (!useNtp.isNull() && useNtp.getBoolean()) {
					if ((new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute()).isNull()) { //NTP Server 1
						isAnyMandatoryValueNullForOOB = true;
						logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "NTP Server 1"));
					}
				}

				// OOB is marked complete and the uptime recorded only when no mandatory value is
				// missing.
				if (!isAnyMandatoryValueNullForOOB) {
					setOobCompleted(true);
					persistPelvemexApplianceUpTimeInGlobalVars();
				}
			}
		} catch (PersistenceException e) {
			throw new ConfigurationException(Log.Message.OOTB_CHECK_SYSTEM_CONFIGURATION_FAILED, e.getMessage());
		}
	}

	/*
	 * Checks whether at least one data IP is configured
	 */
	public boolean isDataIpConfigured() throws ConfigurationException {
		// Uses the list without cluster IPs, so only locally stored data IPs count. Any entry with
		// a non-blank IP makes this true.
		boolean isDataIpConfigured = false;
		try {
			List<ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp>> allIpsList = this.getAllIps310();
			if (CollectionUtils.isNotEmpty(allIpsList) && allIpsList.size() >= 2 && allIpsList.get(1) != null) {
				ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp> dataIPs = allIpsList.get(1); // list of data IPs
				if ((dataIPs != null) && (dataIPs.size() > 0)) {
					for (com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp dataIp : dataIPs) {
						if (StringUtils.isNotBlank(dataIp.getIp())) {
							isDataIpConfigured = true;
							break;
						}
					}
				}
			}
		} catch (com.pelvemex.api.rest.v310.dto.PelvemexException te) {
			throw new ConfigurationException(Log.Message.OOTB_CHECK_SYSTEM_CONFIGURATION_FAILED, te.getMessage());
		}
		return isDataIpConfigured;
	}

	/**
	 * Logs completion, then creates a report with the NIGHTLY reason; a report failure is logged
	 * only.
	 */
	public void finishedConfigurationWizard() {
		Log.log(Log.Message.OOTB_FINISHED);
		try {
			ReportCreator.createTPSReport(ReportReason.NIGHTLY);
		} catch (ReportCreationException e) {
			Log.log(Log.Message.OOTB_SEND_PHONE_HOME_FAILED, e.getMessage());
		}
	}

	/**
	 * Sets the shutdown flag first so other threads see it while the reboot runs. The fake path
	 * sleeps 5 seconds and clears it. On failure the flag is cleared and an
	 * OperationFailedException is thrown; on success it stays set.
	 */
	public void rebootAppliance() throws OperationFailedException {
		setVmStoreIsShuttingDown(true);
		if (FakeStub.FAKE_REBOOT_APPLIANCE || FakeStub.FAKE_ALL) {
			try {
				Thread.currentThread().sleep(5000);
			} catch (Exception e) {
				//do nothing
			}
			setVmStoreIsShuttingDown(false);
			return;
		} else {
			Platform.acquireLock();
			try {
				Log.log(Log.Message.USER_ACTION_REBOOT_DATASTORE, credentialsProvider.getUsername());
				Platform.get().rebootAppliance();
			} catch (Exception e) {
				setVmStoreIsShuttingDown(false);
				throw OperationFailedException.createInstance("rebootAppliance", Log.Message.UI_REBOOT_FAILED, e.getMessage());
			} finally {
				Platform.releaseLock();
			}
		}
	}

	/**
	 * Same flag handling as rebootAppliance. The audit entry is written before the platform lock
	 * is taken.
	 */
	public void shutdownAppliance() throws OperationFailedException {
		setVmStoreIsShuttingDown(true);
		if (FakeStub.FAKE_SHUTDOWN_APPLIANCE || FakeStub.FAKE_ALL) {
			try {
				Thread.currentThread().sleep(5000);
			} catch (Exception e) {
				//do nothing
			}
			setVmStoreIsShuttingDown(false);
			return;
		} else {
			try {
				Log.log(Log.Message.USER_ACTION_SHUTDOWN_DATASTORE, credentialsProvider.getUsername());
				Platform.acquireLock();
				try {
					Platform.get().shutdownAppliance();
				} finally {
					Platform.releaseLock();
				}
				return;
			} catch (Exception e) {
				setVmStoreIsShuttingDown(false);
				throw OperationFailedException.createInstance("shutdownAppliance", Log.Message.UI_SHUTDOWN_FAILED, e.getMessage());
			}
		}
	}

	/**
	 * A bad port makes config.isValid throw ConfigurationException. Otherwise it skips an
	 * unchanged port, then opens it on the platform under the lock, updates ReplManager only on
	 * the HA primary, stores the port and pushes to the peer.
	 */
	public boolean setReplicationConfiguration(ReplicationConfiguration config) throws ConfigurationException {
		if (!config.isValid()) {
			logger.error("CONFIGURATION setReplicationConfiguration: END config is not valid");
			LogThrottler.logEveryTenMins(Log.Message.INVALID_REPLICATION_CONFIGURATION, config);
			assert false : "Encountered invalid replication configuration - " + config;
			return false;
		}
		try {
			if (systemConfigEquals(SystemConfigKey.REPLICATION_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localReplicationPort))) {
				return false;
			}
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED, e.getMessage());
		}
		logger.debug("CONFIGURATION setReplicationConfiguration: START config:" + config);
		Platform.acquireLock();
		try {
			logger.debug("CONFIGURATION setReplicationConfiguration: update fire wall");
			Platform.get().setLocalReplicationPort(config.localReplicationPort);
		} catch (ExecFailedException e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_REPLICATION_PORT_EXEC_EXCEPTION, e.toString());
		} finally {
			Platform.releaseLock();
		}
		// Only the primary tells ReplManager; a standby only records the port.
		if (HaManager.isPrimary()) {
			logger.debug("CONFIGURATION setReplicationConfiguration: update file system");
			try {
				ReplManager.getInstance().setServerPortNumber(config.localReplicationPort);
			}
			catch (Exception e) {
				LogThrottler.logInfo(logger, "setReplicationConfiguration",
						Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
				throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_REPLICATION_PORT_EXEC_EXCEPTION, e.toString());
			}
		}

		try {
			logger.debug("CONFIGURATION setReplicationConfiguration: store to db");
			changeSystemConfig(SystemConfigKey.REPLICATION_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localReplicationPort));
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_REPLICATION_PORT_EXEC_EXCEPTION, e.toString());
		}
		try {
			HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
		}
		catch (Exception e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
		}
		logger.debug("CONFIGURATION setReplicationConfiguration: END");
		return true;
	}

	/**
	 * Same order as setReplicationConfiguration: skip when unchanged, platform under lock, the
	 * sync-replication service only on the primary, store, push. config.isValid throws for a bad
	 * port.
	 */
	public boolean setSyncReplConfiguration(SyncReplConfiguration config) throws ConfigurationException {
		if (!config.isValid()) {
			logger.error("CONFIGURATION setSyncReplConfiguration: END config is not valid");
			LogThrottler.logEveryTenMins(Log.Message.INVALID_SYNCREPL_CONFIGURATION, config);
			assert false : "Encountered invalid synchronous replication configuration - " + config;
			return false;
		}
		try {
			if (systemConfigEquals(SystemConfigKey.SYNC_REPL_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localSyncReplPort))) {
				return false;
			}
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED, e.getMessage());
		}
		logger.debug("CONFIGURATION setSyncReplConfiguration: START config:" + config);
		Platform.acquireLock();
		try {
			logger.debug("CONFIGURATION setSyncReplConfiguration: update fire wall");
			Platform.get().setLocalSyncReplPort(config.localSyncReplPort);
		} catch (ExecFailedException e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_SYNC_REPL_PORT_EXEC_EXCEPTION, e.toString());
		} finally {
			Platform.releaseLock();
		}
		if (HaManager.isPrimary()) {
			logger.debug("CONFIGURATION setSyncReplConfiguration: update file system");
			try {
				ServiceFactory.getSyncReplService().setSyncReplServerPortNumber(config.localSyncReplPort);
			}
			catch (Exception e) {
				LogThrottler.logInfo(logger, "setSyncReplConfiguration",
						Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
				throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_SYNC_REPL_PORT_EXEC_EXCEPTION, e.toString());
			}
		}
		try {
			logger.debug("CONFIGURATION setSyncReplConfiguration: store to db");
			changeSystemConfig(SystemConfigKey.SYNC_REPL_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localSyncReplPort));
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_SYNC_REPL_PORT_EXEC_EXCEPTION, e.toString());
		}
		try {
			HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
		}
		catch (Exception e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
		}
		logger.debug("CONFIGURATION setSyncReplConfiguration: END");
		return true;
	}

	/**
	 * Read without locking; the volatile field keeps the value current across threads.
	 */
	public static boolean isVmStoreShuttingDown() {
		return vmstoreIsShuttingDown;
	}

	public static void setVmStoreIsShuttingDown(boolean isShuttingDown) {
		vmstoreIsShuttingDown = isShuttingDown;
	}

	protected boolean isDualDb() {
		return Platform.get().isDualDb();
	}

	/**
	 * Scans ids 0 to 999 and returns the first num not used by stored rows. For example used {0,
	 * 2} and num 2 give [1, 3]. Fewer than num ids come back when the range runs out.
	 */
	protected List<Integer> getAvailableHypervisorConfigIds(int num) throws PersistenceException {
		assert(num > 0) : "num should be bigger than zero";
		assert(num < 1000) : "num should be smaller than 1000";

		List<Integer> availableIds = new ArrayList<>(num);

		Set<Integer> occupiedIds = Sets.newHashSet();
		List<VcenterConfigSo> existingConfigs = new GetVcenterConfig().execute();
		for(VcenterConfigSo config : existingConfigs) {
			occupiedIds.add(config.id);
		}

		int id = 0;
		while (availableIds.size() != num && id < 1000) {
			if (!occupiedIds.contains(id)) {
				availableIds.add(id);
			}
			id++;
		}
		return availableIds;
	}

	/**
	 * Wraps a list in an object with one field so Gson writes it as an object rather than a bare
	 * array.
	 */
	static public class ComplexObjectForJson<T> {
		public List<T> listOfObjects;
		public ComplexObjectForJson(List<T> myObjectList) {
			listOfObjects = myObjectList;
		}
	}

	/**
	 * Package-private and marked for test visibility. modifyVCenter checks primary status through
	 * it instead of calling HaManager.isPrimary directly.
	 */
	@VisibleForTesting
	boolean isPrimary() {
		return HaManager.isPrimary();
	}
}
