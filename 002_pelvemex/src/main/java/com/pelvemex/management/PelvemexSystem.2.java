package com.pelvemex.management;
import com.google.common.collect.Lists;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.AddHypervisorManagerConfig;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.db.transactions.UpdateHypervisorManagerConfig;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jclouds.rest.ResourceNotFoundException;

public class PelvemexSystem {
    private Credentials credentialsProvider = null;
    private static final Object hypervisorMgrConfigLock = new Object();
    private static final Logger logger = Logger.getLogger("management");

    public static class ConfigurationException extends LoggedException {
        public ConfigurationException(Log.Message msg, Object... args) {
            super(msg, args);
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

        /**
         * A null source leaves every field at its default, false, null or 0.
         */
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
         * Only null or empty strings are filled from source; optIn and proxyPort are primitives
         * and are never taken from source.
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
         * Returns null when the configuration is valid. Proxy username and password must be given
         * together; whitespace only counts as blank.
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
                // Two errors cannot both be added, since the checks are exclusive, so the joined
                // message always holds exactly one.
                validationErrors = "Please fix the following autosupport configuration form errors: "
                        + StringUtils.join(errors.toArray(), ", ");
            }
            return validationErrors;
        }
    }

    /**
     * Rejects a list in which any two entries are equal by VcenterConfigSo.equals, comparing every
     * pair; three entries take three comparisons.
     */
    private void assertVcenterConfigDistinct(List<VcenterConfigSo> vCenterConfigList) throws ConfigurationException {
        // Check for distinct vCenter/jclouds list
        int N = vCenterConfigList.size();
        // A list with fewer than two entries cannot hold a duplicate.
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
        // Arrays are taken so both lists can be scanned by index in the nested loop below.
        VcenterConfigSo[] origVcenterConfigArray =
                origVcenterConfigList.toArray(new VcenterConfigSo[0]);
        VcenterConfigSo[] vCenterConfigArray =
                vCenterConfigList.toArray(new VcenterConfigSo[0]);

        // No changed(modifiedList), new hypervisor(newList),or removed(removedList)
        ArrayList<VcenterConfigSo> removedList =
                new ArrayList<VcenterConfigSo>(origVcenterConfigList);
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
            for (int iOriginal = 0; iOriginal < cOriginal; ++iOriginal) {
                originalVcenter = origVcenterConfigArray[iOriginal];
                HypervisorType type = HypervisorType.fromString(newVcenter.hypervisorType);
                // Only the first stored entry that equals the new one is matched, because of the
                // break at the end of this body; the type comes from the new entry, not the stored
                // one.
                if (!newVcenter.equals(originalVcenter)) {
                    continue;
                }
                // Every stored entry starts in removedList, so any stored entry that no new entry
                // matches is reported as removed.
                if (removedList.contains(originalVcenter)) {
                    removedList.remove(originalVcenter);
                }
                found = true;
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
                        // With assertions off, a null xenConfig falls through to the
                        // IllegalArgumentException instead.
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

                    // HyperV credentials are cleared before storing, so a matched HyperV entry is
                    // always counted as unmodified.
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

                    // With assertions off, an UNKNOWN entry is still counted as found, so it is
                    // neither new nor removed.
                    case UNKNOWN:
                        assert false : "'UNKNOWN' hypervisor type, something goes wrong.";
                        break;

                    default:
                        break;
                }
                break;
            }
            if (!found) {
                // Old list doesn't have new vCenter (host), so it's a
                // new vCenter (host), so append it to the new list
                if (!newVcenter.host.isEmpty() && !newList.contains(newVcenter)) {
                    newList.add(newVcenter);
                }
            }
        }

        // An unchanged set returns null even when unmodifiedList is non-empty, so callers treat
        // null as nothing to do rather than as an empty request.
        if (removedList.size() <= 0 && newList.size() <= 0 &&
                modifiedList.size() <= 0) {
            return null;
        }

        // Creating the delta result
        ArrayList<ArrayList<VcenterConfigSo>> delta = new ArrayList<>(3);
        delta.add(modifiedList);
        delta.add(newList);
        delta.add(removedList);
        delta.add(unmodifiedList);
        return delta;
    }

    /**
     * Formats as "{a, b}", with "{}" for an empty list and "null" for null.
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
            // The separator is set only after the first item is appended, so no comma comes before
            // it.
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
        // Null or empty input means no delta, which callers report as no changes.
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
        // Any invalid entry throws above and the list is known to be non-empty, so the delta is
        // built only when every entry is valid.
        if (cValid == 0) {
            return null;
        }

        // Check for distinct vCenter list and generate delta lists
        assertVcenterConfigDistinct(vCenterConfigList);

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

                    // The id is derived from the host, so an entry whose host changes later, as
                    // XenServer entries do below, gets it derived again.
                    config.hypervisorManagerId = Util.generateHypervisorManagerIdFromHost(config.host);
                }
            }

            //check if host configuration is valid and test XenServer configuration.
            if (CollectionUtils.isNotEmpty(xenserverConfigs)) {
                Map<String, TestVcenterServerResult> results = pingXenServers(xenserverConfigs);
                for (VcenterConfigSo xenserverConfig : xenserverConfigs) {
                    // This lookup uses the host as entered, so it has to run before the host is
                    // replaced by the uuid below.
                    TestVcenterServerResult result = results.get(xenserverConfig.host);
                    assert result != null : "result is null";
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
            // Only new entries are stored here; modified and removed entries in the delta are
            // ignored by this method.
            addedList = delta.get(1);

            // False means nothing was added, either because the delta was empty or because every
            // change was a modification or removal.
            if (CollectionUtils.isEmpty(addedList)) {
                logger.debug("CONFIGURATION addHypervisorManagerConfigList: END no changes (addedList)");
                return false;
            }

            logger.debug("CONFIGURATION addHypervisorManagerConfigList: store to db");
            try {
                // Ids are assigned one to one by position, so availableIds must be exactly as long
                // as addedList.
                List<Integer> availableIds = getAvailableHypervisorConfigIds(addedList.size());
                assert (availableIds.size() == addedList.size()) : "Size is not matching. Avalable ids size is " + availableIds.size() + " addedList size is "  + addedList.size();
                for (int i = 0; i < addedList.size(); i++) {
                    addedList.get(i).id = availableIds.get(i).intValue();
                }
                AddHypervisorManagerConfig cmd = new AddHypervisorManagerConfig(addedList);
                cmd.execute();
                Log.log(Log.Message.CONFIG_CHANGED_VCENTER_CONFIG, new Object[]{credentialsProvider.getUsername(), "none",
                        (addedList.size() == 0) ? "none" : listToString(addedList), "none"});
            } catch (PersistenceException e) {
                Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }

            // Entries are registered with the multiplexor only after they are persisted, so a
            // persistence failure leaves nothing registered.
            HypervisorMultiplexor hm = HypervisorMultiplexor.getInstance();
            for (VcenterConfigSo c : addedList) {
                addNewVCenter(hm, c, true);
            }

            //send vCenterlist to the ha secondaries
            try {
                logger.debug("CONFIGURATION addHypervisorManagerConfigList: pushing to secondary");
                pushVCenterList();
            } catch (PersistenceException e) {
                Log.log(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, new Object[]{e});
                throw new ConfigurationException(Log.Message.OOTB_SET_VCENTER_INFO_FAILED_PERSISTENCE_EXCEPTION, e);
            }

            logger.debug("CONFIGURATION addHypervisorManagerConfigList: END");
            return true;
        }
    }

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

            // A null list or blank id returns quietly, but an id with no matching entry throws
            // ResourceNotFoundException further down.
            if (list == null || StringUtils.isBlank(managerConfigId)) {
                logger.debug("CONFIGURATION updateGenericManagerConfig: Generic manager Id is empty/null");
                return;
            }

            VcenterConfigSo toBeUpdated = null;

            for (VcenterConfigSo so : list) {
                // A null conf never matches, so it ends in ResourceNotFoundException rather than a
                // null dereference.
                if (so != null && conf != null) {
                    // Generic managers are matched by the raw stored host, while
                    // updateHypervisorManagerConfigList matches the id derived from the host.
                    if (managerConfigId.equals(so.host)) {
                        toBeUpdated = so;
                        break;
                    }
                }
            }

            if (toBeUpdated != null) {
                // A null endpoint model keeps the stored one, so the entry is still written and
                // pushed unchanged.
                if (conf.genericEndpointConfigModel != null) {
                    toBeUpdated.genericEndpointConfigModel = conf.genericEndpointConfigModel;
                }
                //update the entry in the db...
                UpdateHypervisorManagerConfig cmd = new UpdateHypervisorManagerConfig(toBeUpdated);
                try {
                    logger.debug("CONFIGURATION updateGenericManagerConfig: store to db");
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
                    // A generic manager update is not expected to raise this, so it fails an
                    // assertion when assertions are on and is rethrown otherwise.
                    assert false : "Unsupported Exception should not be thrown for a generic manager update";
                    throw e;
                }
            } else {
                throw new ResourceNotFoundException("Could not find a Generic Manager with the id = " + managerConfigId);
            }

            logger.debug("CONFIGURATION updateGenericManagerConfig: END");
        }
    }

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
                    // The entry fetched from the database is changed in place and written back; an
                    // id with no match changes nothing and throws nothing.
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

}
