package com.pelvemex.management;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.DeleteHypervisorManagerConfig;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.db.transactions.SetSystemConfigValue;
import com.pelvemex.db.transactions.SetVcenterConfig;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.DefaultIpAddressProvider;
import com.pelvemex.util.vmware.SavedCredentialsProvider;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.generic.model.GenericVirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.localhypervisor.LocalVmwareHypervisor;
import com.pelvemex.vm.openstack.OpenStackVirtualMachineManager;
import com.pelvemex.vm.rhev.RhevVirtualMachineManager;
import com.pelvemex.vm.shim.ShimVirtualMachineManager;
import com.pelvemex.vm.vcenter.VmwareVCenter;
import com.pelvemex.vm.vcenter.VmwareVCenterAdv;
import com.pelvemex.vm.xenserver.XenServerVirtualMachineManager;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Owns hypervisor manager configuration (database, in-memory multiplexor, HA peer) plus generic
 * system config changes, with audit logging under the caller's username.
 */
public class PelvemexSystem {
    private Credentials credentialsProvider = null;
    // Must be static to ensure that only one instance is present
    private static final Object hypervisorMgrConfigLock = new Object();
    private static final Logger logger = Logger.getLogger("management");

    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object... args) {
            super(msg, args);
        }
    }

    /**
     * Returns false when the stored list is null or the ID is blank, and throws
     * IllegalArgumentException when no entry matches. On success the entry is gone from the
     * multiplexor and the database, the rest are renumbered, and the result is sent to the HA
     * peer.
     */
    public boolean deleteHypervisorManagerConfigList(String managerConfigId)
            throws ConfigurationException, IllegalArgumentException {
        List<VcenterConfigSo> list = null;
        synchronized (hypervisorMgrConfigLock) {

            logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: START");

            logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: managerConfigId:" + managerConfigId);

            // Remove the whole entry
            try {
                // The list is read inside the lock, so the match and the rewrite below see the
                // same snapshot.
                list = new GetVcenterConfig().execute();
            } catch (PersistenceException e) {
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }
            // The stored list is read before the blank ID check, so a persistence failure is
            // reported even when the ID is blank.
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

                if (so == null) {
                    continue;
                }
                // Validate the hypervisor based on the details from DB and corresponding generated ID from manager
                else if ((managerConfigId.equals(Util.generateHypervisorManagerIdFromHost(so.host)) &&
                    HypervisorType.fromString(so.getHypervisorType()) != HypervisorType.GENERIC) ||
                    (managerConfigId.equals(so.host) &&
                                HypervisorType.fromString(so.getHypervisorType()) == HypervisorType.GENERIC)) {
                    logger.debug("CONFIGURATION deleteHypervisorManagerConfigList: going to delete hypervisor:" + so);
                    HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();
                    // The hypervisor leaves the multiplexor before the database delete runs, so a
                    // persistence failure below does not put it back.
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

                    // toBedeleted was taken from this list, so this drops that same element before
                    // the survivors are renumbered and written back.
                    list.remove(toBedeleted);

                    // Persist updated hypervisor manager config into database.
                    saveVCenterConfligList(list);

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
     * Re-reads the stored list so the peer receives exactly what was persisted. Peer failures are
     * only logged, so a local change is never rolled back because of the peer.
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
     * Entries with an empty host are dropped and the rest get consecutive ids from 0. Example:
     * hosts "a", "", "b" are stored as a with id 0 and b with id 1. Every host must be non-null.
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
     * Returns false for a null list, for a non-empty list with no valid entry, or when the delta
     * is null. An empty list is accepted and replaces the stored list with nothing. Invalid
     * entries next to valid ones are only logged. The caller's objects get their id fields
     * overwritten.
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
        if (!vCenterConfigList.isEmpty() && cValid == 0) {
            // Only invalid hypervisor configs found
            return false;
        }

        assertVcenterConfigDistinct(vCenterConfigList);

        synchronized (hypervisorMgrConfigLock) {

            ArrayList<ArrayList<VcenterConfigSo>> delta = null;

            try {
                // Index 0 holds modified entries, 1 added, 2 removed; the indexes below depend on
                // this order.
                delta = vCenterConfigSetDelta(vCenterConfigList);
                if (delta == null)
                    return false;
            } catch (PersistenceException e) {
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }
            ArrayList<VcenterConfigSo> modifiedList = delta.get(0);
            ArrayList<VcenterConfigSo> addedList = delta.get(1);
            ArrayList<VcenterConfigSo> removedList = delta.get(2);

            // Drop entries without a host
            ArrayList<VcenterConfigSo> effectiveList = new ArrayList<VcenterConfigSo>();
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
            try {
                // The database is written before any multiplexor change, so a persistence failure
                // leaves the running hypervisors untouched.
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

            // Additions run first, then removals, then modifications.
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
                // Unlike pushVCenterList, this sends the list just built rather than re-reading
                // it; peer failures are only logged.
                HaManager.get().pushConfigurationChange(new SystemConfiguration(effectiveList).toJson());
            } catch (Exception e) {
                Log.log(Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED, e.getMessage());
            }

            return true;
        }
    }

    /**
     * Builds a manager for the entry's hypervisor type and registers it wrapped in a
     * ShimVirtualMachineManager. Construction failures are logged, not thrown, and the entry is
     * then skipped. A type not listed below is skipped too.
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
                boolean mockHypervisorEnabled = Constants
                        .getAsBoolean("pelvemex.vm.localhypervisor.enable", Boolean.FALSE);
                // The local mock is used only when the property is enabled and the host is exactly
                // "localhypervisor".
                if (mockHypervisorEnabled && toAdd.host.equals("localhypervisor")) {
                    m = LocalVmwareHypervisor.getLocaVmwareHypervisor();
                } else {
                    VCenterCacheInstance vcc = new VCenterCacheInstance(new SavedCredentialsProvider(toAdd),
                            new DefaultIpAddressProvider());

                    // The incremental implementation is the default when the property is unset.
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
            logger.info("Unsupport hypervisor type " + toAdd.hypervisorType);
        }
    }

    /**
     * Updates an already-registered hypervisor in place, looked up by host. Its scheduler is
     * stopped first so no refresh runs between the credential and config updates. It restarts only
     * when isPrimary() is true, and stays stopped if any step fails.
     */
    void modifyVCenter(HypervisorMultiplexor hm, VcenterConfigSo toAdd) {
        try {
            VirtualMachineManager m = null;
            HypervisorMultiplexor.Hypervisor h = (HypervisorMultiplexor.Hypervisor) hm.getHypervisors().get(toAdd.host);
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
            logger.error("Unsupported Operation : Hypervisor config details cannot be modified for HyperV host");
            // Only this failure reaches the caller, rethrown with the message alone. Refresh
            // errors and all other throwables are logged and swallowed.
            throw new UnsupportedOperationException(e.getMessage());
        } catch (Throwable e) {
            logger.error("addNewVCenter failed, host="
                    + (toAdd == null ? "Unknown host" : toAdd.host)
                    + "Reason:" + Log.backtrace(e));
        }
    }

    /**
     * Hypervisors are keyed by host, so the host must match the one used when it was added.
     */
    public void removeVCenter(HypervisorMultiplexor hm, VcenterConfigSo toRemove) {
        hm.removeHypervisor(toRemove.host);
    }

    public static class DatastoreIpConfiguration {
		public DatastoreIpConfiguration() {
		}

		/**
		 * A null source leaves every field at its default. All fields are copied, including
		 * adapter and ipType.
		 */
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
         * Only null or empty string fields take the source's value; useJumboFrame is never
         * changed.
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
         * adapter and ipType are optional; the other five string fields must be non-empty.
         */
        public boolean isValid() {
            return (ip != null && !ip.isEmpty() &&
                    netmask != null && !netmask.isEmpty() &&
                    gateway != null && !gateway.isEmpty() &&
                    vlanId != null && !vlanId.isEmpty() &&
                    serviceType != null && !serviceType.isEmpty());
        }

        /**
         * Writes "null" and "empty" distinctly so the two cases can be told apart in logs.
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
         * Only the four address and identity strings are filled; password, ports, flags and notice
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
         * Returns null when nothing is missing. Whitespace-only values count as missing here,
         * though fillMissingValues treats them as present. Example: with only toAddresses set, the
         * result is the prefix followed by "missing from address, missing 'Outgoing SMTP Host'".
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
        public int emailNoticeLevel;
    }

    /**
     * Read failures are logged with the user and key, then rethrown unchanged.
     */
    private SystemConfigValue getSystemConfigValue(SystemConfigKey name) throws PersistenceException {
    	try {
    		SystemConfigValue value = new GetSystemConfigValue(name).execute();
            return value;
        } catch (PersistenceException e) {
            Log.log(Log.Message.CONFIG_GET_SETTING_FAILED,
                    new Object[]{credentialsProvider.getUsername(), name.toString(), e.getMessage()});
            throw e;
        }
    }

    /**
     * Compares string forms only; a stored null string never counts as equal, even when the new
     * value's string is also null.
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
     * Returns false without writing when the value is unchanged, true after a successful write.
     * The stored value is read again so the log can show old and new values.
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

        // Keys that hold sensitive data are logged without their old or new values.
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
}
