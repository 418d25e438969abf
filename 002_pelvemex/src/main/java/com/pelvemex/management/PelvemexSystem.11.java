package com.pelvemex.management;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceControllerNetworkBond;
import com.pelvemex.db.NetworkInfo;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetNetworkInfo;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads system, network, alert and time zone settings out of the configuration database and the
 * platform, and repackages them as wizard and REST objects.
 */
public class PelvemexSystem {
    /**
     * A cache of config data to be used to fill in missing values.
     */
    private static WizardConfiguration cachedConfigData = null;

    private static final Logger logger = Logger.getLogger("management");

    /**
     * Raised for configuration read failures. It carries a log message and its arguments, not the
     * underlying exception.
     */
    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object... args) {
            super(msg, args);
        }
    }

    /**
     * Builds the wizard view stage by stage: hostname, admin network, time zones, then the
     * database settings. The first failure stops the build with a ConfigurationException whose
     * message names that stage. Only the cause's message is kept, not the exception itself.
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
            // If no value is stored, NTP defaults to on. Phone-home opt-in below defaults the same
            // way.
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
            // -1 means no proxy port is stored. Readers must treat it as unset, not as a port
            // number.
            c.supportConfig.proxyPort = proxyPort.isNull() ? -1 : proxyPort.getInt();

            // vcenter
            c.vcenterConfigList = new ArrayList<>();
            List<VcenterConfigSo> vCenterConfigList = new GetVcenterConfig().execute();
            // A null or empty result leaves vcenterConfigList as an empty list, so it is never
            // null.
            if (vCenterConfigList != null && vCenterConfigList.size() > 0) {
                c.vcenterConfigList.addAll(vCenterConfigList);
            }

            // datastore network settings, joined as comma separated lists
            c.datastoreIpConfig.adapter = "";
            c.datastoreIpConfig.ip = "";
            c.datastoreIpConfig.netmask = "";
            c.datastoreIpConfig.gateway = "";
            c.datastoreIpConfig.vlanId = "";
            c.datastoreIpConfig.serviceType = "";
            c.datastoreIpConfig.ipType = "";
            c.datastoreIpConfig.useJumboFrame = new GetSystemConfigValue(SystemConfigKey.DATASTORE_USE_JUMBO_FRAME).execute().getBooleanNotNull(false);

            String delim = ",";
            Set<NetworkInfo> networkInfoSet = new GetNetworkInfo(NicType.DATA.dbValue(), true).execute();
            // A Set has no defined iteration order, so the loop walks the sorted list. That keeps
            // the column order independent of how the set happens to iterate.
            List<NetworkInfo> networkInfoList = sortNetworkInfo(networkInfoSet);
            for (NetworkInfo info : networkInfoList) {
                c.datastoreIpConfig.ip += info.getIpAddress() + delim;
                c.datastoreIpConfig.ipType += "local" + delim;
                c.datastoreIpConfig.netmask += info.getNetmask() + delim;
                c.datastoreIpConfig.gateway += info.getGateway() + delim;
                // A null VLAN is shown as "untagged". For example, two interfaces with VLAN null
                // and 100 give "untagged,100," before trimming.
                c.datastoreIpConfig.vlanId += (info.getVlanId() == null ? "untagged" : info.getVlanId()) + delim;
                c.datastoreIpConfig.serviceType += info.getServiceType() + delim;
            }
            // Each loop pass leaves a trailing delimiter, which is why every column goes through
            // Util.trimAway with the same delimiter. With no data interfaces, the columns stay
            // empty.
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

        // The cache is static and shared by all instances. It starts as null, and nothing in this
        // class assigns it.
        if (fillMissingDbValuesWithCacheValues) {
            c.fillMissingValues(cachedConfigData);
        }
        return c;
    }

    /*
     * Enumeration of network info controller types
     */
    public enum NicType {
        /**
         * These numbers match the values stored in the database. getAllIps compares both the
         * service type and the vif id of each row against them.
         */
        ADMIN(1), DATA(2), REPL(3);
        private final int dbValue;

        NicType(int dbValue) {
            this.dbValue = dbValue;
        }

        public int dbValue() {
            return this.dbValue;
        }
    }

    public enum ServiceType {
        ADMIN(1), DATA(2), REPL(3);
        private final int intValue;

        ServiceType(int intValue) {
            this.intValue = intValue;
        }

        public static ServiceType fromString(String stringValue) {
            // Accepts either the numeric form, which toString produces (for example "1" for
            // ADMIN), or the service name. The input is lowercased before the name comparison. An
            // unknown string is logged and yields null, so callers must check for null. A null
            // argument throws here.
            if (stringValue.equals(String.valueOf(ADMIN)) || stringValue.toLowerCase().equals(ApplianceIp.ADMIN_SERVICE)) {
                return ADMIN;
            } else if (stringValue.equals(String.valueOf(DATA)) || stringValue.toLowerCase().equals(ApplianceIp.DATA_SERVICE)) {
                return DATA;
            } else if (stringValue.equals(String.valueOf(REPL)) || stringValue.toLowerCase().equals(ApplianceIp.REPL_SERVICE)) {
                return REPL;
            } else {
                logger.error("Trying to create a ServiceType enum from an invalid string value:" + stringValue);
                return null;
            }
        }

        public int intValue() {
            return this.intValue;
        }

        @Override
        public String toString() {
            // fromString relies on this numeric form when it matches String.valueOf(constant).
            // Changing it would change which strings fromString accepts.
            return String.valueOf(intValue);
        }
    }

    /**
     * Returns exactly three lists in fixed order: admin, data, replication. getAllIps310 locates
     * the data list by its position, so this order must stay.
     */
    public List<ArrayList<ApplianceIp>> getAllIps() throws com.pelvemex.api.rest.v110.dto.PelvemexException {

        List<ArrayList<ApplianceIp>> result = new ArrayList<>();

        // Read admin IP info from the database
        ArrayList<ApplianceIp> ipListAdmin = new ArrayList<>();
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
            // The database exception is only logged. The thrown exception carries a fixed message.
            throw new com.pelvemex.api.rest.v110.dto.PelvemexException("Failed to retrieve admin IP from database");
        }
        // The admin list is added now but can still grow in the loop below. The result holds the
        // same list object, so those later entries appear in it too.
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
                // Rows with the admin service type are skipped because the admin entry is built
                // from the admin settings above. Rows whose service type matches none of the three
                // values are kept, with no service type set.
                if (info.getServiceType() == NicType.ADMIN.dbValue()) {
                    // The admin IP info is retrieved above
                    continue;
                } else if (info.getServiceType() == NicType.DATA.dbValue()) {
                    ipInfo.setServiceType(ApplianceIp.DATA_SERVICE);
                } else if (info.getServiceType() == NicType.REPL.dbValue()) {
                    ipInfo.setServiceType(ApplianceIp.REPL_SERVICE);
                }

                // The list an entry goes into depends on the vif id, not the service type. Rows
                // whose vif id matches none of the three values are dropped. Only data bond
                // entries carry the jumbo frame flag.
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

    public List<ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp>> getAllIps310() throws com.pelvemex.api.rest.v310.dto.PelvemexException {
        return getAllIps310(false);
    }

    /**
     * Converts each v110 entry field by field into the v310 bean. A v110 failure is rethrown as a
     * v310 exception with the same message.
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
                    // Index 1 is the data list. Every data entry got the same jumbo setting from
                    // getAllIps, so keeping the last one is enough. If there are no data IPs, the
                    // flag stays false.
                    if (networkCount == 1) {
                        isDataIpJumboFrameEnabled = a.getIsJumboFrameEnabled();
                    }
                    convertIP.setNetmask(a.getNetmask());
                    convertIP.setNetworkBond(a.getNetworkBond());
                    convertIP.setServiceType(a.getServiceType());
                    convertIP.setVlanId(a.getVlanId());

                    convertList.add(convertIP);
                }
                // Cluster IPs are appended after the controller's own data IPs, and only when
                // requested.
                if (networkCount == 1 && includeClusterIps) {
                    // Add the cluster IPs of all sync replication service groups to the data list
                    Collection<GenericServiceGroup> allSyncReplServiceGroups = ServiceGroupManagerImpl.getInstance().getSyncReplServiceGroups();
                    for (GenericServiceGroup syncReplSG : allSyncReplServiceGroups) {
                        SyncReplConfig syncReplConfig = syncReplSG.getSyncReplConfig();
                        // Sync replication groups are expected to carry a config. The assert
                        // checks this only when assertions are enabled.
                        assert (syncReplConfig != null);
                        IpConfig clusterIpConfig = syncReplConfig.getClusterIpConfig();
                        com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp clusterIp
                                = new com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp();
                        clusterIp.setGateway(clusterIpConfig.getGateway());
                        // Cluster IPs have no hostname.
                        clusterIp.setHostname(null);
                        clusterIp.setIp(clusterIpConfig.getIpAddress());
                        clusterIp.setIsJumboFrameEnabled(isDataIpJumboFrameEnabled);
                        clusterIp.setNetmask(clusterIpConfig.getNetmask());
                        clusterIp.setNetworkBond(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_DATA.toString());
                        clusterIp.setServiceType(ApplianceIp.DATA_SERVICE);
                        // A null VLAN leaves the field unset rather than writing "untagged" as the
                        // interface entries do.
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
     * Valid means the stored alert settings produce a blank error message. A database failure
     * counts as invalid.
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

    public boolean isTimeZoneChanged(String timeZone) throws ConfigurationException {
        boolean timeZoneChanged = false;
        try {
            // A changed zone is any stored value that differs from the given one.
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
        EmailClientConfiguration config = new EmailClientConfiguration();
        config.useAuthentication = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_USE_AUTH).execute().getBooleanNotNull(false);
        config.tls = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_TLS).execute().getBooleanNotNull(false);
        config.ssl = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL).execute().getBooleanNotNull(false);
        SystemConfigValue sslPort = new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL_PORT).execute();
        // -1 marks an unset port here, as with the SMTP port below.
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
        // A notice level that is not stored reads as 0.
        config.emailNoticeLevel = emailNoticeLevel.isNull() ? 0 : emailNoticeLevel.getInt();
        return config;
    }

}
