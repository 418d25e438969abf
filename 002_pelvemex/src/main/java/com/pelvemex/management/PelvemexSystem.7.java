package com.pelvemex.management;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ha.HaManager;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.TimeZoneCountry;
import com.pelvemex.platform.dataTransfer.TimeZoneCountryList;
import com.pelvemex.platform.dataTransfer.TimeZoneList;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.rbac.model.HypervisorHost;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.tps.UploadClient;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServer;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.hyperv.TestHyperVServer;
import com.pelvemex.vm.openstack.TestOpenStackServer;
import com.pelvemex.vm.rhev.TestRhevServer;
import com.pelvemex.vm.xenserver.TestXenServer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.log4j.Logger;

public class PelvemexSystem {
    public static String SERVICE_NAME_TOMCAT = "tomcat";
    private static final Logger logger = Logger.getLogger("management");

    /**
     * This is raised if there is a problem with the configuration requested.
     */
    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object ... args) {
            super(msg, args);
        }
    }

    /**
     * Holds values of NIC types for services
     */
    public enum NicType {
        /**
         * These numbers line up with ServiceType's, so a NIC and the service of the same kind
         * share a value.
         */
        ADMIN(1),
        DATA(2),
        REPL(3);

        private final int dbValue;

        private NicType(int dbValue) {
            this.dbValue = dbValue;
        }

        /**
         * Value used in the DB to represent this type of NIC
         */
        public int dbValue() {
            return dbValue;
        }
    };

    /**
     * This object represents the type of a service. A service can either use the admin, data or replication
     * network interface card (NIC) as its medium.
     */
    public enum ServiceType {
        ADMIN(1),
        DATA(2),
        REPL(3);

        private final int intValue;

        private ServiceType(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Obtain a {@link ServiceType} object based off the integer value or name that the service type represents.
         *
         * @param stringValue
         *            a string representing either the following:
         *            <ul>
         *            <li><code>"1"</code></li>
         *            <li><code>"2"</code></li>
         *            <li><code>"3"</code></li>
         *            <li><code>"admin"</code></li>
         *            <li><code>"data"</code></li>
         *            <li><code>"repl"</code></li>
         *            </ul>
         */
        public static ServiceType fromString(String stringValue) {
            // Accepts the digit or the service name; the name is compared after lowercasing. A
            // null argument throws NullPointerException. An unrecognised value returns null rather
            // than throwing, so callers must handle null.
            if (stringValue.equals("1") || stringValue.toLowerCase().equals(ApplianceIp.ADMIN_SERVICE)) {
                return ADMIN;
            } else if (stringValue.equals("2") || stringValue.toLowerCase().equals(ApplianceIp.DATA_SERVICE)) {
                return DATA;
            } else if (stringValue.equals("3") || stringValue.toLowerCase().equals(ApplianceIp.REPL_SERVICE)) {
                return REPL;
            }
            logger.error("Trying to create a ServiceType enum from an invalid string value:" + stringValue);
            return null;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            // Returns the same number as intValue(). Building the comma-joined service type
            // strings depends on this.
            return String.valueOf(intValue);
        }
    };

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
            List<ArrayList<ApplianceIp>> allIpsList = getAllIps();
            // The three lists are read by position: index 0 holds the admin NIC entries, 1 the
            // data NIC entries and 2 the repl NIC entries. Any other count stops before anything
            // is changed.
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

            // foundAdmin is only set when the admin NIC carried a REPL-type entry. Otherwise the
            // admin configuration is left untouched further down.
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
                        // Each field is a comma-joined string, and every kept IP appends to all of
                        // them. The Nth value of ip, netmask, gateway, vlanId and serviceType
                        // therefore describes the same address. For example, two kept admin IPs
                        // give ip "a,b" and serviceType "1,1".
                        adminList.ip = adminList.netmask = adminList.gateway = adminList.vlanId = adminList.serviceType = "";
                    }
                    adminList.ip += adminIP.getIp();
                    adminList.netmask += adminIP.getNetmask();
                    adminList.gateway += adminIP.getGateway();
                    adminList.vlanId += adminIP.getVlanId();
                    // ServiceType.toString yields the integer, so this appends "1", "2" or "3"
                    // rather than the enum name.
                    adminList.serviceType += ServiceType.fromString(adminIP.getServiceType());
                    // hostName is either set as the hostName or blank.
                    if (adminIP.getHostname() != null && adminIP.getHostname().length() > 0) {
                        // When several kept admin entries carry a hostname, the last non-blank one
                        // wins. If none has one, the hostname stays "".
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
                        // Unlike the admin list, the data list also carries ipType. That field
                        // must get one value per entry so it stays aligned with the other fields.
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
            if (foundData) {
                // Get the cluster ip config and add it to the dataList.
                Set<ServiceGroupCapabilityType> types = new HashSet<ServiceGroupCapabilityType>();
                types.add(ServiceGroupCapabilityType.SYNC_REPL);
                // Cluster addresses of active SYNC_REPL service groups are appended after the
                // local data IPs and tagged "cluster". A blank gateway is written as "none" and a
                // blank VLAN as "untagged", so no slot in the comma-joined fields is empty.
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
                        // Cluster entries always take the DATA service number, whatever their
                        // source.
                        dataList.serviceType += NicType.DATA.dbValue();
                        dataList.ipType += "cluster";
                    }
                }
            }
            boolean foundRepl = false;
            for (ApplianceIp replIP : replIPs) {
                // Non-REPL entries on the repl NIC are only logged, never kept. A REPL entry leads
                // to the whole repl NIC configuration being cleared below.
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
            // Every failure, including the size check above, is rethrown as one
            // ConfigurationException that carries only the message text.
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
            // A null country code is logged as an empty string.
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
        logger.debug("CONFIGURATION getAllTimeZoneCodes: START");

        ArrayList<String> all = new ArrayList<String>();
        try {
            TimeZoneCountryList countries = getTimeZoneCountries();
            for (TimeZoneCountry country : countries.countries) {
                // One platform call per country. Any failure stops the whole listing and is
                // reported under the countries-failure message.
                TimeZoneList tzl = getTimeZonesForCountry(country.code);
                for (com.pelvemex.platform.dataTransfer.TimeZone tz: tzl.timezones) {
                    all.add(tz.file);
                }
            }
            // Sorted lexicographically. A zone listed under several countries appears once for
            // each of them.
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
        logger.debug("CONFIGURATION pingTpsServer: START");
        String uploadUrl = Constants.get("tps.upload.url");
        // The user name is logged but the password is not.
        logger.debug("CONFIGURATION pingTpsServer: uploadUrl:" + uploadUrl + ", proxyHost:" + proxyHost + ", proxyPort:" + proxyPort + ", userName:" + userName);

        UploadClient c = new UploadClient(Constants.get("tps.upload.url"));
        try {
            // An empty or null proxy host means a direct ping. The port and credentials are then
            // ignored and null/0 are passed instead.
            if (proxyHost != null && !proxyHost.equals("")) {
                logger.debug("CONFIGURATION pingTpsServer: pinging proxy");
                c.ping(proxyHost, proxyPort, userName, password);
            } else {
                logger.debug("CONFIGURATION pingTpsServer: pinging without proxy");
                c.ping(null, 0, null, null);
            }
            Log.log(Log.Message.OOTB_TEST_TPS_SERVER_SUCCESS);
            logger.debug("CONFIGURATION pingTpsServer: END");
            // Callers compare against this exact literal. Every failure path returns a message
            // instead.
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
            // Some IOExceptions have no message. In that case only the class name is returned.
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
        logger.debug("CONFIGURATION restartService: START");
        logger.debug("CONFIGURATION restartService: serviceName:" + serviceName + ", userName:" + userName);
        // The null check must come before equals. Only "tomcat" is accepted.
        if (serviceName == null) {
            Log.log(Log.Message.OOTB_RESTART_SERVICE_FAILED_MISSING_SERVICE_NAME);
            throw new ConfigurationException(Log.Message.OOTB_RESTART_SERVICE_FAILED_MISSING_SERVICE_NAME);
        } else if (!serviceName.equals(SERVICE_NAME_TOMCAT)) {
            Log.log(Log.Message.OOTB_RESTART_SERVICE_FAILED_NOT_TOMCAT, serviceName);
            throw new ConfigurationException(Log.Message.OOTB_RESTART_SERVICE_FAILED_NOT_TOMCAT, serviceName);
        }

        // Restart the HA peer tomcat first; an exception here is expected and only logged.
        try {
            logger.debug("CONFIGURATION restartService: restarting tomcat (it will restart automatically)");
            // The HA peer restart is attempted even when the fake flags below skip the local
            // restart.
            HaManager.get().restartTomcat();
        } catch (Exception e) {
            logger.debug("CONFIGURATION restartService: Expected exception from restart HA peer tomcat: "
                    + e.getMessage());
        }

        if (!FakeStub.FAKE_RESTART_TOMCAT && !FakeStub.FAKE_ALL) {
            Log.log(Log.Message.USER_ACTION_RESTART_TOMCAT, userName);
            // The lock is taken just before the try, so the finally releases it even when the
            // restart fails.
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
        // Only Hyper-V entries take part in the match. Names are lowercased so the AD comparison
        // ignores case.
        for (VcenterConfigSo host : currentHypervisors) {
            if (HypervisorType.HYPERV == HypervisorType.fromString(host.hypervisorType)) {
                currentHypervisorsSet.add(host.host.toLowerCase());
            }
        }

        List<HypervisorHost> adHosts = null;
        try {
            adHosts = getRbacManager().hypervHostsList();
        } catch (PelvemexException ex) {
            // The backtrace is logged here, and the original exception is then rethrown unchanged.
            Log.backtrace(ex);
            throw ex;
        }

        List<VcenterConfigSo> ret = new ArrayList<VcenterConfigSo>();

        // Now, for each domain host, check if the user has attempted to add it. If so, set it as added in flags and delete
        // the conflicting one from the currentHypervisorsSet list. When all that is done, the currentHypervisorsSet holds the
        // ones that are not in AD.
        if (adHosts != null) {
            for (HypervisorHost host : adHosts) {
                int flags = host.getHostFlags();
                if (currentHypervisorsSet.contains(host.getHostFqdn().toLowerCase())) {
                    // 2 marks a host as already added by the user. The name is removed from the
                    // set so it is not reported a second time below. A second AD entry with the
                    // same FQDN is therefore not flagged.
                    flags += 2; // Adds the "added" flag
                    currentHypervisorsSet.remove(host.getHostFqdn().toLowerCase());
                }
                VcenterConfigSo adaptedHost = new VcenterConfigSo(host.getHostFqdn(), flags);
                ret.add(adaptedHost);
            }
        }
        // go through the currentHypervisorsSet and add each to the list as "added".
        for (String host : currentHypervisorsSet) {
            // Hyper-V hosts the user added that AD does not list are returned with only the added
            // flag. Their names are in lowercase form.
            VcenterConfigSo adaptedHost = new VcenterConfigSo(host, 2);
            ret.add(adaptedHost);
        }
        return ret;
    }

    public List<TestVcenterServerResult> pingVcenterServerList(List<VcenterConfigSo> vCenterConfigList)
            throws PelvemexException  {
        List<TestVcenterServerResult> testResults = Lists.newArrayList();
        // A null list gives an empty result, not an exception.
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

        // putAll lets a later group overwrite an earlier group's result for the same key.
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

        // One result per input entry, in input order. Entries of an unrecognised hypervisor type
        // were never pinged, so they fall through to "unknown error".
        for (VcenterConfigSo so : vCenterConfigList) {
            TestVcenterServerResult result = null;
            // For XenServer the hypervisor manager id is used as key when present
            HypervisorType type = HypervisorType.fromString(so.hypervisorType);
            TestVcenterServerResult resultRaw = null;
            // XenServer results are keyed by hypervisor manager id when one is given. All other
            // results are keyed by host.
            if (HypervisorType.XENSERVER == type && StringUtils.isNotBlank(so.hypervisorManagerId)) {
                resultRaw = results.get(so.hypervisorManagerId);
            } else {
                resultRaw = results.get(so.host);
            }
            if (resultRaw != null) {
                // Clone because several input entries can map to the same key. Setting the
                // formatted message on the shared map entry would otherwise be seen, and
                // reformatted, by the next entry.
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
    };

    public boolean messageIsDisabled(Notification notification, int emailNoticeLevel) {
        boolean sendNotice = Constants.getAsBoolean("email.notice.enabled");
        boolean whiteList = false;
        // Level 1 allows only whitelisted messages and level 2 allows all. Any other level allows
        // none beyond the global notice setting.
        if (emailNoticeLevel == 1) {
            whiteList = messageIsInWhiteList(notification);
        } else if (emailNoticeLevel == 2) {
            whiteList = true;
        }
        // Only notice-severity notifications can be disabled. They are disabled when notices are
        // switched off globally and the level does not allow this one.
        return notification.isSeverityNotice() && !sendNotice && !whiteList;
    }

    /** Returns true if the notification is older than the configured email age limit. */
    public boolean messageIsTooOld(Notification notification) {
        int limitOldEmailsDays = Constants.getAsInt("limit.emails.days.old");
        // The 24L forces long arithmetic. For example, 30 days is 2,592,000,000 ms, which is more
        // than int can hold.
        long limitOldEmailsMs = limitOldEmailsDays * 24L * 60 * 60 * 1000;
        long currentTimeMs = System.currentTimeMillis();

        // Strictly older than the limit. A notification exactly at the limit still counts as
        // recent.
        return currentTimeMs - notification.getNotifiedTimestamp(false).getTime() > limitOldEmailsMs;
    }

}
