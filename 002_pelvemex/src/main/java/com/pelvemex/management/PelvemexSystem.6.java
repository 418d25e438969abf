package com.pelvemex.management;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.db.NetworkInfo;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetNetworkInfo;
import com.pelvemex.db.transactions.SetNetworkInfo;
import com.pelvemex.ha.HaManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.model.Credentials;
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
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PelvemexSystem {
    private Credentials credentialsProvider = null;
    //this is a global lock to make sure multiple callers issuing set<network>IpConfig
    //dont stomp all over each other
    private static final Object ipChangesLock = new Object();
    private static final Logger logger = Logger.getLogger("management");

    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object... args) {
            super(msg, args);
        }
    }

    /**
     * dbValue is used both as the vif id and, in places, as a service-type number. Its values must
     * stay equal to the ServiceType values.
     */
    public static enum NicType {
        ADMIN(1), DATA(2), REPL(3);

        private final int dbValue;

        NicType(int dbValue) {
            this.dbValue = dbValue;
        }

        public int dbValue() {
            return dbValue;
        }

    }

    public static enum ServiceType {
        ADMIN(1), DATA(2), REPL(3);

        private final int intValue;

        ServiceType(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Accepts either the numeric form or the service name in any case. Returns null for
         * anything else; a null argument throws NullPointerException.
         */
        public static ServiceType fromString(String stringValue) {
            if (stringValue.equals("1") || (stringValue.toLowerCase().equals(ApplianceIp.ADMIN_SERVICE))) {
                return ADMIN;
            } else if (stringValue.equals("2") || (stringValue.toLowerCase().equals(ApplianceIp.DATA_SERVICE))) {
                return DATA;
            } else if (stringValue.equals("3") || (stringValue.toLowerCase().equals(ApplianceIp.REPL_SERVICE))) {
                return REPL;
            } else {
                logger.error("Trying to create a ServiceType enum from an invalid string value:" + stringValue);
                return null;
            }
        }

        public int intValue() {
            return this.intValue;
        }

        /**
         * Returns the number, not the name. The service-type matching in setServiceIpConfiguration
         * compares against this string.
         */
        @Override
        public String toString() {
            return String.valueOf(intValue);
        }
    }

    /**
     * Rebuilds the whole DATA configuration before applying it. Every caller-supplied IP is marked
     * as a DATA service. Non-DATA IPs already on the data interface, and the cluster IPs of active
     * sync-replication service groups, are appended after them so they survive the replace. The
     * per-field lists must stay aligned position by position, because each index becomes one
     * NetworkInfo.
     */
    public boolean setDatastoreIpConfiguration(DatastoreIpConfiguration config)
            throws ConfigurationException {
        logger.debug("CONFIGURATION setDatastoreIpConfiguration: START config:" + config);

        // Get IP count from multi-value config field separated by space, comma or ;
        int count = 0;
        // Consecutive delimiters are merged, so "a, b;;c" gives three IPs. An empty or blank field
        // therefore drops out, and every later position shifts left.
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
            Set<NetworkInfo> networkInfoSet = (Set<NetworkInfo>) new GetNetworkInfo(NicType.DATA.dbValue(), true).execute();
            // Each appended field contributes exactly one token, so a null VLAN becomes "untagged"
            // rather than an empty value that the delimiter regex would swallow.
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
        types.add(ServiceGroupCapabilityType.SYNC_REPL);
        // Cluster IPs are tagged "cluster" in ipType. A blank gateway or VLAN is replaced by
        // "none" or "untagged" for the same reason: the token must stay so positions remain
        // aligned.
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

        // An empty host name is passed, and a null LACP flag means the stored LACP setting is
        // kept.
        boolean result = setServiceIpConfiguration(NicType.DATA, config, "", null);
        logger.debug("CONFIGURATION setDatastoreIpConfiguration: END");
        return result;
    }

    /**
     * Applies one interface's IP list, first at the OS level and then in the database, and finally
     * pushes it to the HA peer. Returns false, doing nothing further, when the IPs, jumbo-frame
     * flag and LACP flag all match what is stored. For REPL, a null config deletes the replication
     * configuration.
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

        // The stored LACP value is read first. It is the default when useLACP is null, and only a
        // difference from it gets persisted.
        try {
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
            // Use the exception message when present, falling back to toString().
            String msg = e.toString();
            if (e.getMessage() != null) {
                msg = e.getMessage();
            }
            LogThrottler.logInfo(logger, "setServiceIpConfiguration",
                                 Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION.getFormattedMessage(e.getMessage()));
            throw new ConfigurationException(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_PERSISTENCE_EXCEPTION, msg);
        }

        boolean newUseLACP = currentUseLACP;
        if (useLACP != null) {
            // If an LACP enablement specification was sent, override it.
            newUseLACP = useLACP;
            logger.debug("Final LACP enabled set to " + newUseLACP);
        }

        // In the delete case every array is empty and ipType stays null. This only works because
        // the REPL platform call never receives ipType, and the jumbo-frame check reads config
        // only for DATA.
        if ((nicTypeEnum == NicType.REPL) && (config == null)) {
            // special case for replication to delete the configuration
            logger.debug("CONFIGURATION setServiceIpConfiguration: going to delete replication NIC");
            ipArray = new String[0];
            netmaskArray = new String[0];
            gatewayArray = new String[0];
            vlanIdArray = new String[0];
            serviceTypeArray = new String[0];
        } else {
            if (!config.isValid()) {
                LogThrottler.logInfo(logger, "setServiceIpConfiguration",
                                     Log.Message.OOTB_SET_INVALID_IP_EXCEPTION_WITH_INFO.getFormattedMessage(
                                             config.toString(), nicTypeEnum.name()));
                throw new ConfigurationException(Log.Message.OOTB_SET_INVALID_IP_EXCEPTION);
            }
            // Convert comma-separated fields into arrays
            String delim = "[ \r\n,;]+";
            ipArray = config.ip.split(delim);
            netmaskArray = config.netmask.split(delim);
            gatewayArray = config.gateway.split(delim);
            vlanIdArray = config.vlanId.split(delim);
            serviceTypeArray = config.serviceType.split(delim);
            jumboFrame = config.useJumboFrame;
            // Without ipTypes, every IP defaults to "local".
            ipType = (config.ipType != null && !config.ipType.isEmpty()) ?
                    config.ipType.split(delim) : getDefaultIpTypes(config);

            // Creates a new NetworkInfo object from the IP information for each IP
            for (int i = 0; i < ipArray.length; i++) {
                NetworkInfo networkInfo = new NetworkInfo();
                networkInfo.setIpAddress(ipArray[i]);
                // Netmask and gateway lists may be shorter than the IP list; the last entry is
                // then reused. With IPs "a,b,c" and netmask "m1,m2", c gets m2.
                networkInfo.setNetmask((i < netmaskArray.length) ? netmaskArray[i] : netmaskArray[netmaskArray.length - 1]);
                networkInfo.setGateway((i < gatewayArray.length) ? gatewayArray[i] : gatewayArray[gatewayArray.length - 1]);
                // The VLAN, ipType and serviceType lists must have at least one entry per IP.
                // Otherwise this indexing throws ArrayIndexOutOfBoundsException.
                networkInfo.setVlanId(Util.normalizedVlanId(vlanIdArray[i]));
                networkInfo.setVifId(nicTypeEnum.dbValue());
                networkInfo.setIpType(ipType[i]);

                // An entry matching none of "1", "2" or "3" is stored as REPL. The comparison uses
                // ServiceType.toString(), which is the numeric value.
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
                networkInfoSet.add(networkInfo);
            }
        }

        // We need to protect from multiple callers setting IPs simultaneously.
        synchronized (ipChangesLock) {
            assertDatastoreIpConfigDistinct(networkInfoSet);
            ArrayList<ArrayList<NetworkInfo>> delta = null;
            try {
                // A null delta means the IP set matches what is stored. Otherwise index 0 holds
                // the removed entries and index 1 the added ones.
                delta = datastoreIpDelta(nicTypeEnum, networkInfoSet);
                boolean jumboFrameDifferent = false;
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
                // Returning here skips the platform call, the database write, the data-IP refresh
                // and the HA push.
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
                // The platform lock is always taken inside ipChangesLock, never the other way
                // round, and it is released in finally even when the exec fails.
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
                    // An exec failure throws before SetNetworkInfo runs, so the database keeps the
                    // previous configuration.
                    LogThrottler.logHourly(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_EXEC_EXCEPTION, e.toString());
                    throw new ConfigurationException(Log.Message.OOTB_SET_DATASTORE_IP_INFO_FAILED_EXEC_EXCEPTION,
                                                     ExceptionUtils.getMessage(e));
                } finally {
                    Platform.releaseLock();
                }
            }

            // Update the database with the new ip info
            try {
                // The database is written only after the OS accepted the change, and it is
                // replaced with the full set for this interface.
                new SetNetworkInfo(nicTypeEnum.dbValue(), networkInfoSet).execute();
                if (delta != null) {
                    ArrayList<NetworkInfo> removed = delta.get(0);
                    ArrayList<NetworkInfo> added = delta.get(1);
                    {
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
                    // The jumbo-frame flag is rewritten on every DATA change, even when it did not
                    // differ.
                    this.changeSystemConfig(SystemConfigKey.DATASTORE_USE_JUMBO_FRAME, new SystemConfigValue(config.useJumboFrame));
                }
                // LACP is persisted only when it changed, under the key for this interface.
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

        // This runs outside ipChangesLock, after the new IPs are both applied and stored.
        if (nicTypeEnum == NicType.DATA) {
            logger.debug("CONFIGURATION setServiceIpConfiguration: poking refresh thread to reschedule immediately");
            HaManager.get().onDatastoreIpAddressChange();
        }

        // Poking the HA peer so they are in sync.
        try {
            // A failure to reach the HA peer is logged and swallowed. The local change has already
            // been applied, so the method still returns true.
            HaManager.get().pushConfigurationChange(new SystemConfiguration(config, nicTypeEnum).toJson());
        } catch (Exception e) {
            logger.debug(e.toString());
            Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, com.pelvemex.api.rest.util.Util.getMessage(e));
        }

        logger.debug("CONFIGURATION setServiceIpConfiguration: END");
        return true;
    }

    /**
     * Returns one "local" per IP, split with the same delimiter, so the length always matches
     * ipArray.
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
}
