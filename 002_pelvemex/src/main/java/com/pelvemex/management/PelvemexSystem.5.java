package com.pelvemex.management;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.db.NetworkInfo;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetNetworkInfo;
import com.pelvemex.ha.HaManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PelvemexSystem
{
    private static final Logger logger = Logger.getLogger("management");

    /**
     * The no-argument constructor leaves both fields null.
     */
    public static class ConsoleConfiguration
    {
        public Boolean isEulaAccepted = null;
        public Boolean isConsoleOobCompleted = null;

        public ConsoleConfiguration()
        {
        }

        public ConsoleConfiguration(boolean isEulaAccepted, boolean isConsoleOobCompleted)
        {
            this.isEulaAccepted = new Boolean(isEulaAccepted);
            this.isConsoleOobCompleted = new Boolean(isConsoleOobCompleted);
        }
    }

    public static class ConfigurationException extends LoggedException
    {
        public ConfigurationException(Log.Message msg, Object... args)
        {
            super(msg, args);
        }
    }

    /**
     * dbValue is the NIC type passed to GetNetworkInfo when reading stored rows.
     */
    public enum NicType
    {
        ADMIN(1),
        DATA(2),
        REPL(3);

        private final int dbValue;

        private NicType(int dbValue)
        {
            this.dbValue = dbValue;
        }

        public int dbValue()
        {
            return dbValue;
        }
    }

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
         * Accepts the digit form or the ApplianceIp service name, with the input lowercased before
         * the name comparison. Unknown values are logged and give null. A null argument throws
         * NullPointerException.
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

        /**
         * Gives the numeric form, "1" to "3", which fromString maps back to the same constant.
         */
        @Override
        public String toString()
        {
            return String.valueOf(intValue);
        }
    }

    /**
     * Returns false when the config fails validation or matches all eleven stored keys, and true
     * after storing. Only database failures throw. A failed HA push is only logged.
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
            // Every key must match for the early return. One differing key rewrites all of them
            // below.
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
            // The SSL port is written only when SSL is on, and the credentials only when
            // authentication is on. Otherwise their earlier stored values remain.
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
     * Both fields must be set first, because setConsoleStates takes primitives and a null field
     * throws NullPointerException on unboxing.
     */
    public boolean setConsoleConfiguration(ConsoleConfiguration config)
        throws ConfigurationException
    {
        return setConsoleStates(config.isEulaAccepted, config.isConsoleOobCompleted);
    }

    public boolean setAdminIpConfiguration(AdminIpConfiguration config)
            throws ConfigurationException
    {
        return setAdminIpConfiguration(config.adminHostname, config.adminIp, config.adminNetmask,
                                       config.adminGateway, config.adminVlanId, false);
    }

    /**
     * Reads the current admin settings and changes only the hostname. The result is false if the
     * hostname equals the stored one.
     */
    public boolean setAdminIpConfigrationHostName(String hostName)
            throws ConfigurationException
    {
        AdminIpConfiguration config = getAdminIpConfiguration();
        config.adminHostname = hostName;
        return setAdminIpConfiguration(config);
    }

    /**
     * Returns false when the values fail validation or already match every stored value, and true
     * once they have been applied and stored.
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
            // Thrift callers get EMPTY_MSG with the raw exception text. All other callers get the
            // OOTB message for the failing step.
            if (isThriftToJavaCall) {
                throw new ConfigurationException(Log.Message.EMPTY_MSG, e.getMessage());
            }
            throw new ConfigurationException(Log.Message.OOTB_SET_ADMIN_INFO_FAILED_PERSISTENCE_EXCEPTION,
                    e.getMessage());
        }

        try {
            // With either FakeStub flag set, the platform step is skipped, but the values are
            // still stored and pushed to the HA peer.
            if (!FakeStub.FAKE_SET_ADMIN_IP && !FakeStub.FAKE_ALL) {
                List<ArrayList<ApplianceIp>> allIpsList = getAllIps();
                // getAllIps must return exactly three lists. Only the first, the admin list, is
                // read below.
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
                for (ApplianceIp adminIP : adminIPs) {
                    // Entries matched by this ADMIN_SERVICE check are left out, since the new
                    // address takes their place at the head of the strings.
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
                try {
                    // A failure reading the LACP flag is reported with the datastore-IP message.
                    // e.toString() stands in when the exception has no message.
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
                // The finally block releases the platform lock even when the platform call throws.
                try {
                    Platform.get().setAdminNetworkAddress(hostname, ips, netmasks, gateways, vlanIds, useLACP);
                } finally {
                    Platform.releaseLock();
                }
            }
        } catch (Exception e) {
            // This catch also receives the ConfigurationExceptions thrown inside the block above.
            // They reach the caller rewrapped with their message text.
            if (isThriftToJavaCall) {
                throw new ConfigurationException(Log.Message.EMPTY_MSG, e.getMessage());
            }
            throw new ConfigurationException(Log.Message.OOTB_SET_ADMIN_INFO_FAILED_EXEC_EXCEPTION, e.getMessage());
        }

        // The database is written only after the platform call has succeeded. If the platform step
        // throws, the stored values stay unchanged, and the no-change check will not cut short a
        // retry.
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

        // A failed HA push is only logged. The method still returns true with the local change in
        // place.
        try {
            AdminIpConfiguration config = new AdminIpConfiguration(hostname, ip, netmask, gateway, vlanId);
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
        } catch (Exception e) {
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, new Object[]{e.getMessage()});
        }

        return true;
    }

    /**
     * Same order as the admin path: compare, apply on the platform, store, then push to the HA
     * peer, where a push failure is only logged. Returns false when both states are unchanged.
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

    /**
     * Throws when any two entries are equal by NetworkInfo.equals. Sets of zero or one entry
     * always pass.
     */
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
     * Gives "null" for null, "{}" when empty, and otherwise the items joined by ", ", for example
     * "{a, b}".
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
            // The separator is empty only before the first item, so no leading comma is written.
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
        // These are the stored rows of the given NIC type. For DATA the set is extended below
        // before the comparison.
        Set<NetworkInfo> origNetworkInfoSet =
                (Set<NetworkInfo>) new GetNetworkInfo(niceTypeEnum.dbValue(), true).execute();

        // Include NetworkInfo rows for the active cluster IPs for data NICs.
        if (NicType.DATA == niceTypeEnum) {
            Collection<IpConfig> clusterIpConfigs = getActiveClusterIps();
            if (CollectionUtils.isNotEmpty(clusterIpConfigs)) {
                for (IpConfig clusterIp : clusterIpConfigs) {
                    NetworkInfo netInfo = new NetworkInfo();
                    netInfo.setIpAddress(clusterIp.getIpAddress());
                    // Gateway and VLAN id go through the Util normalizers before these rows are
                    // compared with the request entries.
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

        // removedList starts as a copy of every stored row, including the cluster rows for DATA.
        // Each request entry that matches a stored row is taken out, so what is left are the
        // stored rows the request no longer has. Example: stored {A, B, C} and request {B, D} give
        // removed {A, C} and new {D}.
        ArrayList<NetworkInfo> removedList = new ArrayList<NetworkInfo>(origNetworkInfoSet);
        ArrayList<NetworkInfo> newList = new ArrayList<NetworkInfo>();
        for (int iNew = 0, cNewList = networkInfoSet.size(); iNew < cNewList; iNew++) {
            boolean found = false;
            for (int iOriginal = 0, cOriginal = origNetworkInfoSet.size(); iOriginal < cOriginal; iOriginal++) {
                if (networkInfoArray[iNew].equals(origNetworkInfoArray[iOriginal])) {
                    // When two request entries match the same stored row, this check stops a
                    // second remove of a row already taken out.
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
                    newList.add(networkInfoArray[iNew]);
                }
            }
        }

        // Gives null instead of two empty lists when nothing differs, so callers must check for
        // null. A non-null result always holds exactly two lists, removed first and new second.
        if (removedList.size() > 0 || newList.size() > 0) {
            ArrayList<ArrayList<NetworkInfo>> delta = new ArrayList<ArrayList<NetworkInfo>>(2);
            delta.add(removedList);
            delta.add(newList);
            return delta;
        }

        return null;
    }

}
