package com.pelvemex.management;

import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.ha.HaManager;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PelvemexSystem {
    /**
     * Exception to notify caller of the problem and log error at the same time
     */
    public static class ConfigurationException extends LoggedException {

        public ConfigurationException(Log.Message message, Object... arguments) {
            super(message, arguments);
        }
    }

    /**
     * Convenience enum for holding index of each nic type.
     */
    public enum NicType {
        /**
         * These numbers are the values stored in the database for each NIC type.
         */
        ADMIN(1),
        DATA(2),
        REPL(3);

        private final int dbValue;

        NicType(int dbValue) {
            this.dbValue = dbValue;
        }

        /**
         * Returns the database value of this nic type.
         *
         * @return value representing each nic type enum.
         */
        public int dbValue() {
            return dbValue;
        }
    }

    /**
     * Convenience enum for holding mapping between the integral value, and the string value that each Ip service has.
     */
    public enum ServiceType {
        ADMIN(1),
        DATA(2),
        REPL(3);

        private final int intValue;

        ServiceType(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Returns a ServiceType enum for the string argument.
         *
         * @param stringValue string value for creation of service type.
         * @return The service type enum created from the given string value, or null if it is invalid.
         */
        public static ServiceType fromString(String stringValue) {
            // Names are lowercased before comparing, so case in the names does not matter, while
            // numbers must be exactly "1", "2" or "3". stringValue must not be null. An unknown
            // value is logged and returns null.
            if (stringValue.equals("1") || stringValue.toLowerCase().equals(ApplianceIp.ADMIN_SERVICE)) {
                return ServiceType.ADMIN;
            } else if (stringValue.equals("2") || stringValue.toLowerCase().equals(ApplianceIp.DATA_SERVICE)) {
                return ServiceType.DATA;
            } else if (stringValue.equals("3") || stringValue.toLowerCase().equals(ApplianceIp.REPL_SERVICE)) {
                return ServiceType.REPL;
            } else {
                logger.error("Trying to create a ServiceType enum from an invalid string value:" + stringValue);
                return null;
            }
        }

        /**
         * Returns the enum into integral value.
         *
         * @return The integral value of the enum service type.
         */
        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            // Returns the numeric code, not the name. For example, DATA gives "2", which is the
            // form written into the serviceType lists.
            return String.valueOf(intValue);
        }
    }

    /**
     * Static, so the cache is shared by every PelvemexSystem instance until
     * clearCachedWizardConfiguration runs.
     */
    private static WizardConfiguration cachedConfigData = null;
    private static final Logger logger = Logger.getLogger("management");

    public String getIPMINetmask() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_NETMASK).execute().getStringNotNull();
    }

    public String getIPMIGateway() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_GATEWAY).execute().getStringNotNull();
    }

    public String getIPMIVlanId() throws PersistenceException {
        return new GetSystemConfigValue(SystemConfigKey.DATASTORE_IPMI_VLANID).execute().getStringNotNull();
    }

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

        // Failing to push to the HA peer is logged, not thrown. The local change stands and true
        // is still returned.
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
        SystemConfigKey lacpKey;
        if (nicType.equals(NicType.ADMIN)) {
            lacpKey = SystemConfigKey.DATASTORE_LACP_ENABLED_ADMIN;
        } else if (nicType.equals(NicType.DATA)) {
            lacpKey = SystemConfigKey.DATASTORE_LACP_ENABLED_DATA;
        } else {
            lacpKey = SystemConfigKey.DATASTORE_LACP_ENABLED_REPL;
        }

        try {
            // Returns false without touching the NIC, the stored value or the HA peer when the
            // stored value already matches; true means a change was applied.
            if (systemConfigEquals(lacpKey, new SystemConfigValue(isUseLACP.booleanValue()))) {
                return false;
            }
        } catch (PersistenceException ex) {
            throw new ConfigurationException(Log.Message.OOTB_SET_OOB_COMPLETE_FAILED_PERSISTENCE_EXCEPTION, ex.getMessage());
        }

        // Reapply the IP configuration of the nic with the new LACP setting before storing the setting
        try {
            List<ArrayList<ApplianceIp>> allIpsList = getAllIps();
            ArrayList<ApplianceIp> ips = null;

            // get the list of all ips configured on the selected nic
            if (nicType.equals(NicType.ADMIN)) {
                ips = allIpsList.get(0);
            } else if (nicType.equals(NicType.DATA)) {
                ips = allIpsList.get(1);
            } else {
                ips = allIpsList.get(2);
            }

            // When no IPs are configured on the NIC, nothing is reapplied, but the new setting is
            // still stored.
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

                // Jumbo frames are read only for the data NIC and default to false otherwise. A
                // read failure aborts the call before the LACP setting is stored.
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
                // Each field becomes a comma-separated list in which position N describes the same
                // address, so every loop pass must append exactly one entry to every list. For
                // example, two IPs give ip "a,b," and vlanId "10,untagged,", which are trimmed to
                // "a,b" and "10,untagged".
                String delim = ",";
                for (ApplianceIp ip : ips) {
                    config.ip = config.ip + ip.getIp() + delim;
                    config.netmask = config.netmask + ip.getNetmask() + delim;
                    config.gateway = config.gateway + ip.getGateway() + delim;
                    // A null VLAN is written as "untagged" instead of being skipped, so the lists
                    // stay aligned by position.
                    config.vlanId = config.vlanId + (ip.getVlanId() == null ? "untagged" : ip.getVlanId()) + delim;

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

                // Only the data NIC also carries the cluster IPs of active sync-replication
                // service groups. They are appended after the local IPs and marked "cluster" in
                // ipType.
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
                            // A blank gateway becomes "none" and a blank VLAN becomes "untagged",
                            // so no entry in the list is ever empty.
                            config.gateway = config.gateway
                                    + (StringUtils.isBlank(clusterIpConfig.getGateway()) ? "none" : clusterIpConfig.getGateway())
                                    + delim;
                            config.vlanId = config.vlanId
                                    + (StringUtils.isBlank(clusterIpConfig.getVlanId()) ? "untagged" : clusterIpConfig.getVlanId()) + delim;
                            // NicType.DATA.dbValue() is 2, the same as ServiceType.DATA, so
                            // cluster entries use the same code as local data IPs.
                            config.serviceType = config.serviceType + PelvemexSystem.NicType.DATA.dbValue() + delim;
                            config.ipType = config.ipType + "cluster" + delim;
                        }
                    }
                }

                // Trim away the last comma
                config.ip = com.pelvemex.util.Util.trimAway(delim, config.ip);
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

    public boolean setIpmiConfig(ApplianceIpmi ipmi) throws ConfigurationException {
        try {
            // The && chain short-circuits. The call is skipped as a no-op only when all eight
            // stored values match.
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

        // The platform is configured before anything is persisted, so a failed apply leaves the
        // stored IPMI values unchanged. The lock is released in finally even when the apply fails.
        Platform.acquireLock();
        try {
            Platform.get().setIpmiConfiguration(ipmi);
        } catch (ExecFailedException e) {
            throw new ConfigurationException(Log.Message.OOTB_SET_IPMI_FAILED_EXEC_EXCEPTION, e.getMessage());
        } finally {
            Platform.releaseLock();
        }

        // These writes are not grouped. A failure partway leaves the earlier keys updated while
        // the platform already holds the new configuration.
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

    public boolean cacheWizardConfiguration(WizardConfiguration configData) {
        // Unlike other settings, even if it's identical to the currently cached value, cache it.
        cachedConfigData = configData;
        return true;
    }

    /** some cleanups necessary at the end of OOB ops */
    public void clearCachedWizardConfiguration() throws ConfigurationException {
        // The cache is cleared before OOB completion is recorded, so it stays cleared even if
        // setOobCompleted throws.
        cachedConfigData = null;
        setOobCompleted(true);
    }
}
