package com.pelvemex.management;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.pelvemex.broker.impl.v110.FixedUserAccount;
import com.pelvemex.db.NetworkInfo;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.transactions.GetNetworkInfo;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PelvemexSystem {
    private static final Logger logger = Logger.getLogger("management");

    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object... args) {
            super(msg, args);
        }
    }

    /**
     * Fields are nullable Booleans so that null can mean "not supplied"; the no-argument
     * constructor leaves both null.
     */
    public static class ConsoleConfiguration {
        public Boolean isEulaAccepted = null;
        public Boolean isConsoleOobCompleted = null;

        public ConsoleConfiguration() {

        }

        public ConsoleConfiguration(boolean isEulaAccepted, boolean isConsoleOobCompleted) {
            this.isEulaAccepted = new Boolean(isEulaAccepted);
            this.isConsoleOobCompleted = new Boolean(isConsoleOobCompleted);
        }
    }

    /**
     * dbValue is the number used to select network rows and is written into serviceType lists.
     * Changing it changes which rows are read.
     */
    public enum NicType {
        ADMIN (1),
        DATA (2),
        REPL (3);

        private final int dbValue;

        NicType(int dbValue) {
            this.dbValue = dbValue;
        }

        public int dbValue() {
            return dbValue;
        }
    }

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
    }

    /**
     * Applies each non-null section of systemConf; null means leave it unchanged. Returns the set
     * of ConfigType values whose setter reported a change, which is empty when nothing changed.
     * Sections are applied in this order, and a ConfigurationException stops the remaining ones.
     */
    public Collection<ConfigType> setSystemConfiguration(SystemConfiguration systemConf) throws ConfigurationException {
        Set<ConfigType> changedConfigs = new HashSet<>();

        if ((systemConf.isOobCompleted != null) && setOobCompleted(systemConf.isOobCompleted)) {
            changedConfigs.add(ConfigType.OOB);
        }

        // The admin password is synced only when the crypted form is present. The plaintext form
        // is optional and only replaces the stored one when supplied.
        if (systemConf.adminCryptedPassword != null) {
            String id = RbacManagerImpl.getInstance().getUserId(FixedUserAccount.Type.ADMIN.getName());
            UserAccount account = RbacManagerImpl.getInstance().getUserAccountById(id);
            // A missing admin account fails the whole call before any password is touched.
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
                // Compares the values now held on the account, which include any plaintext copied
                // above.
                if (StringUtils.equals(account.getJcePassword(), account.getPassword())) {
                    logger.warn("Syncing credentials to other controller: " +
                                "Admin account's crypted credentials are same as plaintext.");
                }
                logger.debug("Setting system configuration with forcePlatformPush:" +
                                                    systemConf.forcePasswordPushToPlatform);
                // Any failure here is rethrown as HA_SYNC_ADMIN_PASSWORD_FAILED, so PSWD is
                // reported only after resetPassword returns.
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

        if (systemConf.supportConfig != null && setSupportConfiguration(systemConf.supportConfig, false))
            changedConfigs.add(ConfigType.SUPPORT);

        if (systemConf.vcenterConfigList != null && setVCenterConfigList(systemConf.vcenterConfigList)) {
            changedConfigs.add(ConfigType.HYPERVISOR);
        }

        boolean serviceIpChanged = false;
        // Non-short-circuit |= means every present service IP section is applied even after an
        // earlier one reported a change. Using || here would skip the later setters.
        if (systemConf.allAdminIpConfig != null) {
            serviceIpChanged |= setServiceIpConfiguration(NicType.ADMIN, systemConf.allAdminIpConfig, "", null);
        }
        if (systemConf.datastoreIpConfig != null) {
            serviceIpChanged |= setServiceIpConfiguration(NicType.DATA, systemConf.datastoreIpConfig, "", null);
        }
        if (systemConf.replicatonIpConfig != null) {
            // A blank or whitespace-only replication IP is passed on as null, which removes the
            // replication IP configuration rather than setting one. getSystemConfiguration returns
            // empty strings when no replication rows exist, so syncing that result back clears the
            // setting.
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

        // |= applies all three LACP flags even after one has reported a change. Each flag is
        // applied only when it is non-null.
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

        if (systemConf.timeConfig != null && setTimeConfiguration(systemConf.timeConfig))
            changedConfigs.add(ConfigType.TIME);

        if (CollectionUtils.isNotEmpty(changedConfigs)) {
            logger.debug("changedConfigs: " + new Gson().toJson(changedConfigs));
        }
        return changedConfigs;
    }

    /**
     * Builds the full configuration as read back from the store, in the same shape
     * setSystemConfiguration accepts.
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

            // Admin NIC rows are sorted so the joined lists come out in a stable order across
            // calls. Each field receives exactly one entry per row, so the i-th ip, netmask,
            // gateway, vlanId and serviceType all describe the same NIC.
            Set<NetworkInfo> networkInfoSet = new GetNetworkInfo(NicType.ADMIN.dbValue(), true).execute();
            List<NetworkInfo> networkInfoList = sortNetworkInfo(networkInfoSet);
            for (NetworkInfo info: networkInfoList) {
                // allAdminIpConfig is created lazily, so it stays null when there are no admin
                // network rows and the set side then leaves admin service IPs alone.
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
                // A null VLAN is written as "untagged" so that an entry still exists and the
                // positions stay aligned.
                c.allAdminIpConfig.vlanId = new StringBuilder().append(c.allAdminIpConfig.vlanId).append(info.getVlanId() == null ? "untagged" : info.getVlanId()).append(delim).toString();
                c.allAdminIpConfig.serviceType = new StringBuilder().append(c.allAdminIpConfig.serviceType).append(info.getServiceType()).append(delim).toString();
            }
            if (c.allAdminIpConfig != null) {
                // Every entry was followed by the delimiter; trimAway is then applied with that
                // same delimiter.
                c.allAdminIpConfig.ip = Util.trimAway(delim, c.allAdminIpConfig.ip);
                c.allAdminIpConfig.netmask = Util.trimAway(delim, c.allAdminIpConfig.netmask);
                c.allAdminIpConfig.gateway = Util.trimAway(delim, c.allAdminIpConfig.gateway);
                c.allAdminIpConfig.vlanId = Util.trimAway(delim, c.allAdminIpConfig.vlanId);
                c.allAdminIpConfig.serviceType = Util.trimAway(delim, c.allAdminIpConfig.serviceType);
            }
            // An invalid combined admin config is dropped rather than synced, with the log
            // throttled to once a day.
            if (c.allAdminIpConfig != null && !c.allAdminIpConfig.isValid()) {
                LogThrottler.logDaily(Log.Message.OOTB_SYNC_INVALID_IP_EXCEPTION, c.allAdminIpConfig.toString(), NicType.ADMIN.name());
                c.allAdminIpConfig = null;
            }

            networkInfoSet = new GetNetworkInfo(NicType.REPL.dbValue(), true).execute();
            networkInfoList = sortNetworkInfo(networkInfoSet);
            // The replication config is always created, even with no rows, in which case every
            // field is an empty string. Unlike the admin config, it is not validated here.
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
     * Only SYNC_REPL service groups in the ACTIVE_ONLY state contribute cluster IPs.
     */
    protected Collection<IpConfig> getActiveClusterIps() {
        return ServiceGroupHelper.getClusterIpConfigs(ServiceGroupManagerImpl.getInstance().
                getServiceGroups(Sets.newHashSet(ServiceGroupCapabilityType.SYNC_REPL), ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY));
    }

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
     * Reads as false when the key has no value.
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

    public String getIPMIUsername() throws PersistenceException {
        String result = new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_USERNAME).execute().getStringNotNull();
        // An empty stored username falls back to "ipmi-admin".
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
}
