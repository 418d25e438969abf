package com.pelvemex.util.vmware;
import com.google.common.collect.Lists;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNodeCacheManager;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Caches the datastores of one vCenter and keeps a deque of connections whose head is the newest.
 * Each filter row given to the navigator lists a managed object type followed by the property
 * paths to fetch.
 */
public class VCenterCacheInstance {
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");
    /**
     * cacheSyncLock guards the ready flag and every buildCachedVirtualMachines call.
     * cachedDatastoreLock guards the swap of the datastore map and list.
     */
    private final Object cacheSyncLock = new Object();
    private final Object cachedDatastoreLock = new Object();

    public static String TYPE_DATASTORE = "Datastore".intern();
    public static String TYPE_VM = "VirtualMachine".intern();
    public static String TYPE_HOST = "HostSystem".intern();
    public static String TYPE_COMPUTE_RESOURCE ="ComputeResource".intern();
    public static String ATTR_NAME = "name".intern();
    public static String ATTR_HOST = "host".intern();
    public static String ATTR_RESOURCE_POOL = "resourcePool".intern();
    public static String ATTR_CONFIG_MOUNTINFO = "config.fileSystemVolume.mountInfo".intern();
    public static String ATTR_SUMMARY_URL = "summary.url".intern();
    public static String ATTR_SUMMARY_TYPE = "summary.type".intern();
    public static String ATTR_SUMMARY_ACCESSIBLE = "summary.accessible".intern();
    public static String ATTR_INFO = "info".intern();
    public static String ATTR_VM = "vm".intern();
    /**
     * cachedDatastoreList is a view of this map's values, so the two must always be replaced
     * together.
     */
    Map<String, DatastoreCacheObj> morToDatastoreCacheObjMap = new HashMap<>();
    Collection<DatastoreCacheObj> cachedDatastoreList = new ArrayList<>();

    private final Object connectionListLock = new Object();
    private Deque<VcConnection> connectionList = new LinkedList<>();
    private boolean ready = false;
    VmwareNodeCacheManager nodeCacheManager;
    private String datastoreName_ = null;
    private DuplicateUuidDetector dupUuidDetector;

    /**
     * @param uuid The uuid of the VM to query.
     * @param mor The MOR of the VM; if null, the VM is looked up by uuid.
     * @param existingVm The information the VMManager has about the VM before it calls queryOneVm().
     * @return The information retrieved about the VM by querying VMware.
     */
    public VirtualMachine queryOneVm(String uuid, ManagedObjectReference mor, VirtualMachine existingVm)
    {
        VcConnection conn;
        synchronized(cacheSyncLock) {
            // The ready check returns null before any connection is taken.
            if (!this.ready) {
                return null;
            }
            conn = null;
        }

        // This call sits outside the try/finally, so a failed useConnection returns without
        // closeConnection on a connection that was never obtained.
        try {
            conn = useConnection();
        }
        catch(VirtualMachineManager.RefreshError error) {
            tLogger.info("Error refreshing VM '" + uuid + "': " + error.getLocalizedMessage());
            return null;
        }

        try {
            com.vmware.vim25.mo.VirtualMachine vmManagedObject;
            if (mor != null) {
                vmManagedObject = new  com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);
            } else {
                vmManagedObject = conn.getVm(uuid);
            }

            if (vmManagedObject == null) {
                tLogger.debugByMDC("Query requested for uuid: " + uuid + ", could not find MOR.");
                return null;
            }

            tLogger.debugByMDC("Query requested for uuid: " + uuid + ", MOR: " + vmManagedObject.getMOR().getVal() + " running PropertyCollector.");
            List<ManagedObjectReference> vmList = Collections.singletonList(vmManagedObject.getMOR());
            Folder rootFolder = conn.getServiceInstance().getRootFolder();

            NavigatorResult newCachedVms = queryVms(rootFolder, vmList, false);

            Map<String, VirtualMachine> vmsOut = new HashMap<>();

            boolean partialVmCase = false;
            // If the instanceUuid is blank, both duplicate checks are skipped and the VM is built
            // as usual. Both VM filter specs must keep "config.instanceUuid" for this lookup.
            String instanceUuid = newCachedVms.getPropertyValueAsString(vmManagedObject.getMOR(), "config.instanceUuid");
            tLogger.debugByMDC("queryOneVm: uuid = " + uuid + "  newInstanceUuid = " + instanceUuid + "  MOR = " + vmManagedObject.getMOR().getVal() + " ExistingVM = " + existingVm);
            if (StringUtils.isNotBlank(instanceUuid)) {
                if (existingVm != null && existingVm.uuid().equals(instanceUuid)) {
                    if (!existingVm.getMor().equals(vmManagedObject.getMOR().getVal())) {
                        // The VM is already known, but with a different MOR. Keep the
                        // existing entry in the output so that both the old and the new
                        // VM are handled.
                        tLogger.debugByMDC("A VM exists in the cache with the same instanceUuid ( " + instanceUuid + " ), but a different MOR ( " + existingVm.getMor() + ", check for partial VM case");
                        // The known VM is seeded into vmsOut under its instanceUuid, so the build
                        // step sees both the old and the new MOR for the same VM.
                        vmsOut.put(instanceUuid, existingVm);
                        partialVmCase = true;
                    }
                } else {
                    // Check the connection's MOR cache for another VM with the same instanceUuid.
                    synchronized(conn.morMap) {
                        if (conn.morMap.containsKey(instanceUuid)) {
                            ManagedObjectReference existingVmMor = conn.getVmCachedObjectReference(instanceUuid);
                            // If the MOR is different, we definitely have duplicate VMs.
                            if (existingVmMor != null && !existingVmMor.equals(vmManagedObject.getMOR())) {
                                tLogger.error("Cannot add VM with MOR = " + vmManagedObject.getMOR().getVal() + " since there is already a VM with instanceUuid = "+ instanceUuid + " and MOR = " + existingVmMor.getVal() + " in the cache");
                                // Report the duplicate uuid.
                                DuplicateUuidDetector.DuplicateUuidSearchResult result = new DuplicateUuidDetector.DuplicateUuidSearchResult(
                                        DuplicateUuidDetector.DuplicateUuidSearchResultType.DUP_UUID_UNKNOWN_VC,
                                        instanceUuid, vmManagedObject.getMOR().getVal(), null, existingVmMor.getVal(), null);
                                dupUuidDetector.logDuplicateUuidMessage(result, null);
                                // A duplicate instanceUuid at a different MOR stops the query.
                                // Nothing is built or cached, and the finally block still closes
                                // the connection.
                                return null;
                            }
                        }
                    }
                }
            }

            tLogger.debug4("vmsOut = " + vmsOut.size());

            synchronized(cacheSyncLock) {
                // Manually remove the cached node, we don't want the node cache manager
                // to recognize an existing VM if it's the same MOR, we want to build the
                // VM as new in this case.
                this.nodeCacheManager.remove(vmManagedObject.getMOR().getVal());
                buildCachedVirtualMachines(conn, newCachedVms, vmsOut, this.nodeCacheManager);
            }

            // buildCachedVirtualMachines may replace the entry that was put in under instanceUuid.
            // If that entry is still the very existingVm object, nothing new was built for that
            // key. It is dropped so the old VM is not handed back as the query result.
            if (partialVmCase && vmsOut.containsKey(instanceUuid) && vmsOut.get(instanceUuid).equals(existingVm)) {
                vmsOut.remove(instanceUuid);
            }

            // Get the VM by UUID.
            if (uuid == null && vmsOut.size() == 1) {
                VirtualMachine vm = (VirtualMachine)vmsOut.values().toArray()[0];
                uuid = vm.uuid();
            }
            VirtualMachine m = vmsOut.get(uuid);
            if (m == null) {
                // Exactly one VM came back, but under a uuid other than the one asked for. For
                // example, asking for uuid A at a MOR whose VM now reports B logs the mismatch,
                // removes A from the connection's MOR cache, and caches B at the insert below.
                if (vmsOut.size() != 1) {
                    tLogger.debugByMDC("buildCacheVirtualMachines returned map of size: " + vmsOut.size());
                    return null;
                }

                VirtualMachine vm = (VirtualMachine)vmsOut.values().toArray()[0];
                Log.log(Log.Message.VCACHE_REFRESH_WRONG_UUID,
                        new Object[]{getVCenterHostname(), uuid, vmManagedObject.getMOR().getVal(), vm.uuid(), vm.name()});
                m = vm;

                // Remove the entry keyed by the uuid passed into this method from the VcConnection.
                // It is re-populated below.
                if (StringUtils.isNotBlank(uuid)) {
                    tLogger.debugByMDC("Removing the old VM entry for " + instanceUuid + " from the VcConnection map (connection id = " + conn.id + ")");
                    conn.removeFromMorCache(uuid);
                }
            }

            // put the vm instance uuid in connection morMap object.
            ManagedObjectReference newMor = new ManagedObjectReference();
            newMor.setVal(m.getMor());
            newMor.setType(TYPE_VM);
            conn.insertIntoMorCache(m.uuid(), newMor);
            return m;
        }
        catch(RuntimeFault e) {
            tLogger.info("Error searching for UUID: " + e.toString());
            return null;
        }
        catch(RemoteException e) {
            tLogger.info("Error searching for UUID: " + e.toString());
            return null;
        }
        catch(VirtualMachineManager.RefreshError e) {
            tLogger.info("Error refreshing VM '" + uuid + "': " + e.toString());
            return null;
        }
        finally {
            // Runs on every path once useConnection has succeeded, including the early null
            // returns and the caught errors.
            closeConnection(conn);
        }
    }

    /**
     * queryDatastores queries the VCenter for datastores and updates the datastore cache.
     *
     * @param rootFolder
     * @return A list of the mors (ManagedObjectReferences) of the VMs resident on the datastores.
     * @throws VirtualMachineManager.RefreshError
     */
    public List<ManagedObjectReference> queryDatastores(Folder rootFolder)  throws VirtualMachineManager.RefreshError {
        try {
            // The datastore name is cleared at the start of every datastore query.
            datastoreName_ = null;
            AdvancedInventoryNavigator datastoreNavi = new AdvancedInventoryNavigator(rootFolder);
            String[][] datastoreFilters = new String[][] {
                    new String[] {
                            TYPE_DATASTORE,
                            ATTR_NAME,
                            ATTR_SUMMARY_URL,
                            ATTR_SUMMARY_TYPE,
                            ATTR_SUMMARY_ACCESSIBLE,
                            ATTR_INFO,
                            ATTR_VM,
                            ATTR_HOST
                    } };
            Date timingStart = new Date();
            NavigatorResult allDatastores = datastoreNavi.searchManagedEntities(datastoreFilters, true);
            Date timingEnd = new Date();
            tLogger.debug("Datastore query took " + (timingEnd.getTime() - timingStart.getTime()) + " ms.");

            List<ManagedObjectReference> residentVms = new ArrayList<>();
            // residentVms is passed in empty and returned as the MORs of the VMs on the cached
            // datastores.
            Map<String, DatastoreCacheObj> newCachedDatastores = buildDatastoreCache(allDatastores, residentVms);
            Log.log(Log.Message.VCENTER_SHOW_SIZE, new Object[]{newCachedDatastores.size(), residentVms.size()});

            synchronized (cachedDatastoreLock) {
                // The whole map is swapped rather than edited in place, and the list is reassigned
                // as a live view of the new map's values. Both change together under
                // cachedDatastoreLock.
                morToDatastoreCacheObjMap = newCachedDatastores;
                cachedDatastoreList = morToDatastoreCacheObjMap.values();

                // Only direct children of the root folder are visited, so datacenters inside
                // nested folders are not walked here. This runs while the lock is held, so code
                // taking the lock sees the new map only after the datacenter MORs are set.
                ManagedEntity[] childOfRoot = rootFolder.getChildEntity();
                // Map root datacenter to datastores located in that datacenter
                for (ManagedEntity me : childOfRoot) {
                    ManagedObjectReference datacenterMOR = me.getMOR();
                    if ("Datacenter".equals(datacenterMOR.getType())) {
                        Datacenter dc = new Datacenter(rootFolder.getServerConnection(), datacenterMOR);
                        Datastore[] datastores = dc.getDatastores();
                        if (ArrayUtils.isEmpty(datastores)) {
                            continue;
                        }
                        for (Datastore ds : datastores) {
                            // Datastores the datacenter reports but the new cache lacks are
                            // skipped.
                            if (morToDatastoreCacheObjMap.get(ds.getMOR().get_value()) != null) {
                                morToDatastoreCacheObjMap.get(ds.getMOR().get_value()).setDatacenterMor(dc.getMOR().getVal());
                            }
                        }
                    }
                }
            }

            return residentVms;
        }
        catch(InvalidProperty e) {
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for data store list.", e);
        }
        catch (RemoteException e) {
            throw new VirtualMachineManager.ConnectionError("Error retrieving data store list", e);
        }
        catch(NotReadyException e) {
            throw new VirtualMachineManager.RefreshError("Runtime error processing data store list.", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing data store list.", e);
        }
    }

    /**
     * queryHosts queries the VCenter for hosts but does not update the caches.
     * @param rootFolder the root folder.
     * @throws VirtualMachineManager.RefreshError
     */
    public NavigatorResult queryHosts(Folder rootFolder) throws VirtualMachineManager.RefreshError
    {
        try {
            AdvancedInventoryNavigator hostNavi = new AdvancedInventoryNavigator(rootFolder);
            String[][] hostFilters = new String[][] {
                    new String[] {
                            TYPE_HOST,
                            ATTR_NAME,
                            ATTR_CONFIG_MOUNTINFO,
                            // also query the parent (the cluster)
                            "parent"
                    } };
            boolean recurseInVCenter = true;
            NavigatorResult newCachedHosts = hostNavi.searchManagedEntities(hostFilters, recurseInVCenter);
            return newCachedHosts;
        }
        catch(InvalidProperty e) {
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for host list.", e);
        }
        catch (RemoteException e) {
            throw new VirtualMachineManager.ConnectionError("Error retrieving host list", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing host list.", e);
        }
    }

    /**
     * Queries the VCenter for compute resources with their resource pools and hosts.
     */
    public NavigatorResult queryComputeResource(Folder rootFolder) throws VirtualMachineManager.RefreshError
    {
        try {
            AdvancedInventoryNavigator poolNavi = new AdvancedInventoryNavigator(rootFolder);
            String[][] filters = new String[][] {
                    new String[] {
                            TYPE_COMPUTE_RESOURCE,
                            ATTR_NAME,
                            ATTR_RESOURCE_POOL,
                            ATTR_HOST,
                            "parent"
                    } };
            boolean recurseInVCenter = true;
            NavigatorResult newCache = poolNavi.searchManagedEntities(filters, recurseInVCenter);
            return newCache;
        }
        catch(InvalidProperty e) {
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for resource pool list.", e);
        }
        catch (RemoteException e) {
            throw new VirtualMachineManager.ConnectionError("Error retrieving resource pool list", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing resource pool list.", e);
        }
    }

    /**
     * query the customization specs of vcenter
     */
    public List<String> queryCustomizationSpecs(ServiceInstance newServiceInstance)
    {
        // This method never throws. A null manager returns an empty list, and a failure partway
        // through returns the names gathered so far, with the logs throttled to once a day.
        List<String> specList = new ArrayList<>();
        try {
            tLogger.debug4("getting customization spec for vcenter:" + getVCenterHostname());
            CustomizationSpecManager cm = newServiceInstance.getCustomizationSpecManager();
            if (cm == null) {
                LogThrottler.logDaily(Log.Message.VCACHE_GET_CUSTOMIZATION_SPEC_ESX_ERROR, getVCenterHostname());
                return specList;
            }

            CustomizationSpecInfo[] infos = cm.getInfo();
            if (infos != null && infos.length > 0) {
                for (CustomizationSpecInfo info : infos) {
                    specList.add(info.getName());
                }
            } else {
                tLogger.info("no customization spec available for vcenter:" + getVCenterHostname());
            }
            tLogger.debug("customization specs:" + specList);
        } catch (Throwable e) {
            // throttle log 1 per day
            LogThrottler.logDaily(Log.Message.VCACHE_GET_CUSTOMIZATION_SPEC_ERROR_USER, getVCenterHostname());
            LogThrottler.logDaily(Log.Message.VCACHE_GET_CUSTOMIZATION_SPEC_ERROR_SUPPORT, getVCenterHostname(),
                    Log.backtrace(e));
        }
        return specList;
    }

    /**
     *
     * @param residentVmsMors list of VM MORs to be refreshed
     * @param batchSize  number of VM in a batch
     * @param timer phase timer
     * @return map of vm uuid to VM
     * @see #queryVms(Folder, List, boolean)
     */
    public Map<String, VirtualMachine> queryVmsInBatches(List<ManagedObjectReference> residentVmsMors, int batchSize, PhaseTimer timer) throws VirtualMachineManager.RefreshError {
        // The connection is taken outside the try, so closeConnection runs only for a connection
        // actually obtained.
        VcConnection conn = useConnection();
        try {
            Folder rootFolder = conn.getServiceInstance().getRootFolder();
            BatchedCollection<ManagedObjectReference> batchedVmMors = new BatchedCollection<>(residentVmsMors, batchSize);
            Map<String, VirtualMachine> vmsOut = new HashMap<>();
            List<ManagedObjectReference> batch;
            // count is 1-based and only labels the timer phases.
            int count = 1;
            List<NavigatorResult> queryResults = Lists.newArrayList();
            while ((batch = batchedVmMors.nextBatch()) != null) {
                timer.nextPhase("refresh VMs in batch " + count + ". VMs in batch: " + batch.size());
                NavigatorResult cachedVms = queryVms(rootFolder, batch, true);
                // A null batch result is skipped, and the remaining batches still run.
                if (cachedVms != null) {
                    queryResults.add(cachedVms);
                    tLogger.debug("VMs in Query Batch : " + batch.size() + " total VMs in result: " + cachedVms.size());
                }
                count++;
            }

            timer.nextPhase("buildCachedVirtualMachines");
            // All batches are merged and built in one pass under cacheSyncLock, the same lock
            // queryOneVm uses around its build.
            synchronized(cacheSyncLock) {
                NavigatorResult cachedVmsList = NavigatorResult.consolidateResults(queryResults);
                buildCachedVirtualMachines(conn, cachedVmsList, vmsOut, this.nodeCacheManager);
            }
            tLogger.debug("Total resident VMs to refresh: " + residentVmsMors.size() + "  and total VMs refreshed: " + vmsOut.size());

            // Put all VM MORs in the connection
            for (VirtualMachine m : vmsOut.values()) {
                ManagedObjectReference newMor = new ManagedObjectReference();
                newMor.setVal(m.getMor());
                newMor.setType(TYPE_VM);
                conn.insertIntoMorCache(m.uuid(), newMor);
            }
            return vmsOut;
        } finally {
            closeConnection(conn);
        }
    }

    private String[][] getQueryVmsFilterSpec() {
        return new String[][] {
                {
                        TYPE_VM,
                        ATTR_NAME,
                        "datastore",
                        "config.template",
                        "config.uuid",
                        "config.instanceUuid",
                        "config.files.vmPathName",
                        "config.files.logDirectory",
                        "config.files.snapshotDirectory",
                        "config.hardware.device",
                        "config.hardware.numCPU",
                        "config.hardware.memoryMB",
                        "guest.guestId",
                        "guest.guestFamily",
                        "guest.guestFullName",
                        "guest.ipAddress",
                        "guest.screen.width",
                        "guest.screen.height",
                        "config.guestId",
                        "config.guestFullName",
                        "availableField",
                        "customValue",
                        "layoutEx",
                        "runtime.powerState",
                        "runtime.host",
                        "parent"
                } };
    }

    // See getQueryVmsFilterSpec for the default VMs query.
    private String[][] getQueryVmsFilterSpecWithoutTagCollection() {
        return new String[][] {
                {
                        TYPE_VM,
                        ATTR_NAME,
                        "datastore",
                        "config.template",
                        "config.uuid",
                        "config.instanceUuid",
                        "config.files.vmPathName",
                        "config.files.logDirectory",
                        "config.files.snapshotDirectory",
                        "config.hardware.device",
                        "config.hardware.numCPU",
                        "config.hardware.memoryMB",
                        "config.guestId",
                        "config.guestFullName",
                        "layoutEx",
                        "runtime.powerState",
                        "runtime.host",
                        "parent",
                        //guest paths
                        "guest.guestId",
                        "guest.guestFamily",
                        "guest.guestFullName",
                        "guest.ipAddress"
                } };
    }

    public NavigatorResult queryVms(Folder rootFolder, List<ManagedObjectReference> residentVms, boolean bulkVmQuery) throws VirtualMachineManager.RefreshError
    {
        try {
            AdvancedInventoryNavigator vmNavi = new AdvancedInventoryNavigator(rootFolder);
            String[][] vmFilters;
            // The variant used when tag collection is disabled leaves out availableField,
            // customValue and guest.screen.width/height. That gives 21 properties instead of 25,
            // after the type entry.
            if (Constants.getTagCollectionDisable()) {
                vmFilters = getQueryVmsFilterSpecWithoutTagCollection();
            } else {
                vmFilters = getQueryVmsFilterSpec();
            }
            Date timingStart = new Date();

            NavigatorResult newCachedVms = null;
            if (bulkVmQuery) {
                // Handle VM not found and retry the query separately since VM MOR may not be available.
                try {
                    newCachedVms = vmNavi.getManagedEntitiesWithBulkVmQuery(vmFilters, residentVms);
                    tLogger.debug4("Bulk Query for VMs. Number of VMs in result: " + newCachedVms.size());
                } catch (ManagedObjectNotFound ex) {
                    newCachedVms = vmNavi.getManagedEntities(vmFilters, residentVms);
                    tLogger.debug4("Some VMs not found. Retrying by refreshing single VM at a time query. Number of VMs in result: " + newCachedVms.size());
                }
            } else {
                newCachedVms = vmNavi.getManagedEntities(vmFilters, residentVms);
                tLogger.debug4("Single VM at a time Query. Number of VMs in result: " + newCachedVms.size());
            }

            Date timingEnd = new Date();
            // Timing is measured across both the bulk attempt and any per-entity retry.
            tLogger.debug3("VM queries (" + residentVms.size() + ") took " + (timingEnd.getTime() - timingStart.getTime()) + " ms. Retruning " + newCachedVms.size() + " VMs.");

            return newCachedVms;
        }
        catch(InvalidProperty e) {
            throw new VirtualMachineManager.ProcessingError("Invalid property specified for VM.", e);
        }
        catch(RemoteException e) {
            // RemoteException is the base exception for all connection errors from the SDK.
            throw new VirtualMachineManager.ConnectionError("Error retrieving VM properties", e);
        }
        catch(Throwable e) {
            throw new VirtualMachineManager.ProcessingError("Runtime error processing VM properties.", e);
        }
    }

    /**
     * Create VcConnection object for newServiceInstance and store it
     * for managed use: the new connection is placed first in the list and
     * the previous head connection is marked as retired.
     */
    public VcConnection storeConnectionForReuse(ServiceInstance newServiceInstance) {
        // The connection object is built outside the lock. Only its insertion at the head and the
        // retiring of the old head are serialized.
        VcConnection c = new VcConnection(newServiceInstance);
        tLogger.debug("VcConnection: create and store " + c.toString());
    	synchronized (connectionListLock) {
            if (!connectionList.isEmpty()) {
                tLogger.debug("VcConnection: adding connection to managed list, current connections:" + this.connectionList.size());
                // retire the current head connection
                VcConnection head = connectionList.getFirst();
                head.retire.set(true);
                tLogger.debug4("VcConnection: retiring " + head.toString());
            } else {
                tLogger.debug("VcConnection: this is the first connection established " + c.toString());
            }
            this.connectionList.addFirst(c);
        }

        return c;
    }
}
