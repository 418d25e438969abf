package com.pelvemex.util.vmware;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VasaUtil;
import com.pelvemex.vm.SyncReplSecondaryUuidUpdatesService;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.LocalDatastoreInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    private final Object cachedDatastoreLock = new Object();
    private DatastoreIpAddressProvider ipAddressProvider;

    private static final Pattern vCenterDatastoreUrlPattern = Pattern.compile("^(netfs||sanfs)://([^/]+)/(.*)$");

    Map<String, DatastoreCacheObj> morToDatastoreCacheObjMap = new HashMap<>();
    Collection<DatastoreCacheObj> cachedDatastoreList = new ArrayList<>();

    protected long lastUnsupportedVmAlertTimeMillis = 0L;
    protected long lastMissingDisksAlertTimeMillis = 0L;

    /**
     * Returns true only when the alert is logged. The timestamp is updated only then, and it is
     * separate from the unsupported-VM timestamp.
     */
    protected boolean handleVmsMissingDisks(List<VirtualMachine> vmsMissingDisks) {
        final String vmNames = toListOfNames(vmsMissingDisks);
        // A null name list means nothing is reported and the timestamp is unchanged.
        if (vmNames == null) {
            return false;
        }

        if (!okToLogUnsupportedVms(lastMissingDisksAlertTimeMillis)) {
            return false;
        }

        // The singular message is used for exactly one VM and the plural message otherwise.
        Log.log(vmsMissingDisks.size() == 1 ? //
                Log.Message.VM_MISSING_DISKS//
                : Log.Message.VMS_MISSING_DISKS, //
                new Object[] { vmNames });
        lastMissingDisksAlertTimeMillis = System.currentTimeMillis();

        return true;
    }

    /**
     * Works the same as handleVmsMissingDisks but uses its own alert timestamp.
     */
    protected boolean handleUnsupportedVms(List<VirtualMachine> unsupportedVms) {
        final String vmNames = toListOfNames(unsupportedVms);
        if (vmNames == null) {
            return false;
        }

        if (!okToLogUnsupportedVms(lastUnsupportedVmAlertTimeMillis)) {
            return false;
        }

        Log.log(unsupportedVms.size() == 1 ? //
                Log.Message.VM_NOT_SUPPORTED//
                : Log.Message.VMS_NOT_SUPPORTED, //
                new Object[] { vmNames });
        lastUnsupportedVmAlertTimeMillis = System.currentTimeMillis();

        return true;
    }

    Set<String> getLocalIps() {
        return this.ipAddressProvider.getIpAddresses();
    }

    public void addOffApplianceDatastoreObjIfRequired(DatastoreInfo info, String dsMor)
            throws NotReadyException {
        synchronized (this.cachedDatastoreLock) {
            // Does nothing if the MOR is already cached, if info is null or if the MOR is blank.
            // Accessibility is unknown here, so null is passed.
            if (!this.morToDatastoreCacheObjMap.containsKey(dsMor) && info != null
                    && StringUtils.isNotBlank(dsMor)) {
                Set<String> localIps = getLocalIps();
                DatastoreCacheObj obj = createDatastoreCacheObj(info.getName(), info.getUrl(), null,
                        info, dsMor, localIps);
                tLogger.debug("datastore " + obj.getName() + ": not on appliance, ip: " + obj.getIpAddress()
                        + ", mountDir: " + obj.getMountDirectory());
                this.morToDatastoreCacheObjMap.put(dsMor, obj);
                // HashMap.values() is a live view, so the list follows later changes to this map.
                this.cachedDatastoreList = this.morToDatastoreCacheObjMap.values();
            }
        }
    }

    /**
     * Builds a new MOR-to-cache-object map without touching the current cache. VMs of on-appliance
     * datastores are appended to residentVmsOut, which is not cleared first.
     */
    private Map<String, DatastoreCacheObj> buildDatastoreCache(NavigatorResult queryDatastores,
            List<ManagedObjectReference> residentVmsOut) throws NotReadyException {
        Map<String, DatastoreCacheObj> newDatastores = new HashMap<>();
        Set<String> localIps = getLocalIps();
        // A VM on several datastores is added to residentVmsOut only once.
        Set<ManagedObjectReference> uniqueVms = new HashSet<>();

        for (int i = 0; i < queryDatastores.size(); i++) {
            DatastoreCacheObj obj = createDatastoreCacheObj(queryDatastores, i, localIps);
            // Keyed by MOR value, so a repeated MOR keeps only the last object.
            newDatastores.put(queryDatastores.getMOR(i).get_value(), obj);
            if (obj.isOnAppliance()) {
                Object vms = queryDatastores.getPropertyValue(i, "vm");
                if (vms != null) {
                    ManagedObjectReference[] vmRefs = ((ArrayOfManagedObjectReference) vms)
                            .getManagedObjectReference();
                    if (vmRefs != null) {
                        tLogger.debug("datastore " + obj.getName() + ": " + vmRefs.length + " VMs");
                        List<ManagedObjectReference> vmRefsList = Arrays.asList(vmRefs);
                        uniqueVms.addAll(vmRefsList);

                        // Clears existing entries first. addAll copies the lazy transformed view
                        // at this point.
                        obj.getVirtualMachineMors().clear();
                        obj.getVirtualMachineMors().addAll(
                                Lists.transform(vmRefsList, new Function<ManagedObjectReference, String>() {
                                    @Override
                                    public String apply(ManagedObjectReference mor) {
                                        return mor.getVal();
                                    }
                                }));
                    } else {
                        tLogger.debug("datastore " + obj.getName() + ": null vmRefs");
                    }
                } else {
                    tLogger.debug("datastore " + obj.getName() + ": null vm property");
                }
                Object hosts = queryDatastores.getPropertyValue(i, "host");
                if (hosts != null) {
                    DatastoreHostMount[] hostRefs = ((ArrayOfDatastoreHostMount) hosts)
                            .getDatastoreHostMount();
                    if (hostRefs != null) {
                        tLogger.debug("datastore " + obj.getName() + ": " + hostRefs.length + " Host");
                        List<DatastoreHostMount> hostRefsList = Arrays.asList(hostRefs);
                        obj.getMountedHostMors().clear();
                        obj.getMountedHostMors().addAll(
                                Lists.transform(hostRefsList, new Function<DatastoreHostMount, String>() {
                                    @Override
                                    public String apply(DatastoreHostMount hostMount) {
                                        ManagedObjectReference hostKey = hostMount.getKey();
                                        // A mount without a host key adds a null entry.
                                        return (hostKey != null) ? hostKey.getVal() : null;
                                    }
                                }));
                    } else {
                        tLogger.debug("datastore " + obj.getName() + ": null hostRefs");
                    }
                } else {
                    tLogger.debug("datastore " + obj.getName() + ": null host property");
                }
            } else {
                tLogger.debug("datastore " + obj.getName() + ": not on appliance, ip: " + obj.getIpAddress()
                        + ", mountDir: " + obj.getMountDirectory());
            }
        }
        residentVmsOut.addAll(uniqueVms);
        return newDatastores;
    }

    DatastoreCacheObj createDatastoreCacheObj(NavigatorResult queryDatastores, int datastoreIndex,
            Set<String> localIps) throws NotReadyException {
        String name = queryDatastores.getPropertyValueAsString(datastoreIndex, "name");
        String url = queryDatastores.getPropertyValueAsString(datastoreIndex, "summary.url");
        Boolean isAccessible = queryDatastores.getPropertyValueAsBoolean(datastoreIndex,
                "summary.accessible");
        DatastoreInfo datastoreInfo = (DatastoreInfo) queryDatastores.getPropertyValue(datastoreIndex,
                "info");
        String mor = queryDatastores.getMOR(datastoreIndex).get_value();
        return createDatastoreCacheObj(name, url, isAccessible, datastoreInfo, mor, localIps);
    }

    private DatastoreCacheObj createDatastoreCacheObj(String name, String url, Boolean isAccessible,
            DatastoreInfo datastoreInfo, String mor, Set<String> localIps) throws NotReadyException {
        String ipAddress = null;
        String mountDirectory = null;
        boolean onAppliance = false;
        boolean isStorageContainer = false;
        // The type is NFS unless the datastore is found to be a storage container.
        com.pelvemex.vm.Datastore.DatastoreType dsType = com.pelvemex.vm.Datastore.DatastoreType.NFS;
        Matcher matcher = vCenterDatastoreUrlPattern.matcher(url);
        // Group 2 becomes the IP and group 3 the mount path. The path is made to start and end
        // with "/", so "vol/ds1" becomes "/vol/ds1/". The NAS branch below keeps the remote path
        // unchanged.
        if (matcher.matches()) {
            ipAddress = matcher.group(2);
            mountDirectory = matcher.group(3);
            if (!mountDirectory.startsWith("/")) {
                mountDirectory = "/" + mountDirectory;
            }
            if (!mountDirectory.endsWith("/")) {
                mountDirectory = mountDirectory + "/";
            }
        } else {
            // Stays empty for VMFS, local and storage-container datastores, so no name lookup is
            // done for them and their IP stays null.
            String hostnameOrIp = "";
            if (datastoreInfo instanceof NasDatastoreInfo) {
                HostNasVolume nasVolume = ((NasDatastoreInfo) datastoreInfo).getNas();
                hostnameOrIp = nasVolume.getRemoteHost();
                mountDirectory = nasVolume.getRemotePath();
            } else if (datastoreInfo instanceof VmfsDatastoreInfo
                    || datastoreInfo instanceof LocalDatastoreInfo) {
                // skip
            } else {
                // Check if it is a storage container.
                String containerId = VasaUtil.getStorageContainerIdFromDatastoreUrl(datastoreInfo.getUrl());
                // The container check runs only when an id could be taken from the URL.
                if (StringUtils.isNotBlank(containerId)
                        && VasaUtil.datastoreIsStorageContainer(tLogger, containerId)) {
                    tLogger.debug("Found storage container datastore: " + datastoreInfo.name);
                    isStorageContainer = true;
                    mountDirectory = VasaUtil.getStorageContainerMountDirectory(containerId);
                    dsType = com.pelvemex.vm.Datastore.DatastoreType.VVOL;
                }
            }
            // If resolution fails, the failure is only logged and the IP stays null, so the
            // datastore cannot count as on the appliance through its IP.
            if (StringUtils.isNotBlank(hostnameOrIp)) {
                try {
                    InetAddress addr = InetAddress.getByName(hostnameOrIp);
                    ipAddress = addr.getHostAddress();
                } catch (UnknownHostException e) {
                    Log.log(Log.Message.DISCOVERY_RESOLVE_DATASTORE_IP_FAILURE, new Object[] { hostnameOrIp });
                }
            }
        }
        // A datastore counts as on the appliance when its resolved IP is one of the local IPs, or
        // when it is a storage container, whatever its IP.
        onAppliance = (ipAddress != null && localIps.contains(ipAddress)) || isStorageContainer;
        return new DatastoreCacheObj(name, url, mor, isAccessible, ipAddress, mountDirectory, null,
                onAppliance, dsType);
    }

    boolean hostedByAppliance(ManagedObjectReference datastoreMOR) {
        DatastoreCacheObj datastore = getDatastoreToCacheObjMapValue(datastoreMOR.get_value());
        // A MOR that is not cached counts as not on the appliance.
        return datastore == null ? false : datastore.isOnAppliance();
    }

    public UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    /**
     * Returns false and parks the VM at the first sync-repl secondary datastore when no live
     * Pelvemex UUID exists or the live one equals instanceUuid. A null or empty list always returns
     * true.
     */
    protected boolean proceedVmDiscovery(final String instanceUuid, List<com.pelvemex.vm.Datastore> datastores) {
        if (CollectionUtils.isEmpty(datastores)) {
            return true;
        }
        for (com.pelvemex.vm.Datastore ds : datastores) {
            if (isSyncReplSecondary(ds.getRelativeMountDirectory())) {
                // Park the VM unless a different live Pelvemex UUID is associated with it.
                String tUuid = getUuidAssociation().getLivePelvemexUuid(instanceUuid);
                if ((tUuid == null) || instanceUuid.equals(tUuid)) {
                    SyncReplSecondaryUuidUpdatesService.park(instanceUuid);
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean isSyncReplSecondary(final String submount) {
        return ServiceGroupHelper.isSyncReplSecondary(submount);
    }
}
