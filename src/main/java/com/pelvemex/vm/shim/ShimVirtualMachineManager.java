/*
 * Wraps a real VirtualMachineManager and forwards almost every call to it, but keeps a concurrent
 * cache of VMs loaded from persisted records so inventory lookups still answer while the real
 * manager is not ready. Each lookup first asks the real manager's ready(): if true, most of them
 * empty the cache and delegate; if false, they answer from the cache alone. The cache is filled by
 * loadVmPersistentRecordIfRealManagerNotReady, which only acts on the HA primary before the real
 * manager is ready. In the other direction, shimVmsToPersist turns the real manager's current VMs,
 * plus one anchor VM, into records for batch persistence.
 */
package com.pelvemex.vm.shim;

import com.google.common.collect.Maps;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VmPersistentRecord;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VirtualMachineRelocateStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Except for the cache fallbacks, getUnAttachedVolumes and the ready-gated compute lookups, each
 * method passes its arguments and result straight through to the wrapped manager.
 */
public class ShimVirtualMachineManager implements VirtualMachineManager {

    /**
     * Logger named "vmManager", so its output goes with other loggers of that name; it is also
     * passed to the persistent-record loader.
     */
    private static final Logger logger = Logger.getLogger("vmManager");

    /**
     * Set once in the constructor; its ready() result chooses between delegation and the cache in
     * every fallback method.
     */
    private VirtualMachineManager realVmManager;

    /**
     * Guava's concurrent map does not accept null keys, which is why each lookup checks uuid for
     * null before calling get.
     */
    private Map<String, VirtualMachine> shimVmCache = Maps.newConcurrentMap();

    /**
     * Returns the live map rather than a copy, so a caller's puts or clears change what the
     * fallback lookups return.
     */
    public Map<String, VirtualMachine> getShimVmCache() {
        return shimVmCache;
    }

    /**
     * The assertion is only checked when assertions are enabled; otherwise a null manager is
     * accepted and the first forwarded call fails with a NullPointerException.
     */
    public ShimVirtualMachineManager(VirtualMachineManager realVmManager) {
        assert (realVmManager != null) : "realVmManger is null";
        this.realVmManager = realVmManager;
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachines() {
        if (this.realVmManager.ready()) {
            // Once the real manager is ready, persisted entries are dropped so later fallbacks
            // cannot serve them alongside live data.
            this.shimVmCache.clear();
            return realVmManager.allVirtualMachines();
        }
        // The unmodifiable view is backed by the cache, so it reflects later loads or clears
        // instead of a snapshot.
        return Collections.unmodifiableCollection(this.shimVmCache.values());
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
        if (this.realVmManager.ready()) {
            this.shimVmCache.clear();
            return realVmManager.allVirtualMachinesByUuid(uuid);
        }
        // Fallback yields at most one VM, found by exact key; a null uuid or a miss gives an empty
        // list, never null.
        Collection<VirtualMachine> allVMs = new ArrayList<>();
        if (uuid != null) {
            VirtualMachine vm = this.shimVmCache.get(uuid);
            if (vm != null) {
                allVMs.add(vm);
            }
        }
        return allVMs;
    }

    /**
     * Snapshot, clone, disk and power operations have no cache fallback and reach the real manager
     * whether or not it is ready.
     */
    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception {
        return this.realVmManager.createSnapshots(vmIds, snapshotIds, signature);
    }

    @Override
    public SystemStats currentSystemPerformance() {
        return this.realVmManager.currentSystemPerformance();
    }

    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIDs) throws Exception {
        return this.realVmManager.cutomizeClones(specName, vmIDs);
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        return this.realVmManager.deleteSnapshots(vmIds, snapshotIds);
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        return this.realVmManager.deleteUnusedSnapshots(vmIds);
    }

    @Override
    public String displayName() {
        return this.realVmManager.displayName();
    }

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
        this.realVmManager.dumpToJson(outputDirectory, reason);
    }

    @Override
    public List<Datastore> getAllDatastores() {
        return this.realVmManager.getAllDatastores();
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName) {
        return this.realVmManager.getCloneDestinations(managerName);
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName, String datastoreId) {
        return this.realVmManager.getCloneDestinations(managerName, datastoreId);
    }

    @Override
    public List<String> getCustomizationSpecNames() {
        return this.realVmManager.getCustomizationSpecNames();
    }

    @Override
    public Datastore getDatastoreByName(String dsName) {
        return this.realVmManager.getDatastoreByName(dsName);
    }

    @Override
    public HypervisorType getHypervisorType() {
        return this.realVmManager.getHypervisorType();
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid) {
        return this.realVmManager.getPreferredCloneDestination(vmUuid);
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {
        return this.realVmManager.getPreferredCloneDestination(vmUuid, datastoreId);
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {
        return this.realVmManager.getSharedDisks();
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return this.realVmManager.getSupportedSnapshotConsistencyTypes();
    }

    @Override
    public Type getType() {
        return this.realVmManager.getType();
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames, String[] vmIds, CloneDestParam destParam,
            boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception {
        return this.realVmManager.importClones(baseVmId, configFileName, cloneNames, vmIds, destParam, isTemplate, retry, forSyncVm);
    }

    @Override
    public boolean isCustomizationSpecSupported(String specName) {
        return this.realVmManager.isCustomizationSpecSupported(specName);
    }

    @Override
    public String managerName() {
        return this.realVmManager.managerName();
    }

    @Override
    public void onVmConfigChanged(Object eventData) {
        this.realVmManager.onVmConfigChanged(eventData);
    }

    @Override
    public void powerOffVm(String instanceUuid) throws VirtualMachineOperationException {
        this.realVmManager.powerOffVm(instanceUuid);
    }

    @Override
    public void powerOnVm(String instanceUuid) throws VirtualMachineOperationException {
        this.realVmManager.powerOnVm(instanceUuid);
    }

    /**
     * This is the same check that every fallback branch in this class makes before choosing
     * delegation or the cache.
     */
    @Override
    public boolean ready() {
        return this.realVmManager.ready();
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
        return this.realVmManager.reconfigureClones(cloneNames, vmIds);
    }

    @Override
    public void refresh() throws RefreshError {
        this.realVmManager.refresh();
    }

    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException {
        if (this.realVmManager.ready()) {
            this.shimVmCache.clear();
            return this.realVmManager.refreshVMsandUpdateFs(instanceUuids);
        }
        List<VirtualMachine> vmsRefreshed = new ArrayList<>();
        // A null or empty list skips both the lookups and the filesystem update and returns an
        // empty list.
        if (CollectionUtils.isNotEmpty(instanceUuids)) {
            for (String instanceUuid : instanceUuids) {
                // Goes through refreshVm, which checks ready() again, so if the real manager
                // becomes ready mid-loop the remaining uuids are served live and the cache is
                // cleared.
                VirtualMachine vm = refreshVm(instanceUuid);
                if (vm != null) {
                    vmsRefreshed.add(vm);
                }
            }
            // The full input list is passed, including uuids that had no cached VM; for ["a","b"]
            // with only "a" cached, the result is [vmA] but both uuids are sent.
            FilesystemVmUtils.updateVmsOnFs(instanceUuids);
        }
        return vmsRefreshed;
    }

    @Override
    public VirtualMachine refreshVm(String uuid) {
        if (this.realVmManager.ready()) {
            this.shimVmCache.clear();
            return this.realVmManager.refreshVm(uuid);
        }
        if (uuid != null) {
            return shimVmCache.get(uuid);
        }
        return null;
    }

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
        // Unlike the one-argument variant, this delegates without clearing the cache, and the
        // fallback ignores anotherVmUniqueKey, matching on uuid only.
        if (this.realVmManager.ready()) {
            return this.realVmManager.refreshVm(uuid, anotherVmUniqueKey);
        }
        if (uuid != null) {
            return shimVmCache.get(uuid);
        }
        return null;
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        this.realVmManager.removeVmFromInventory(instanceUuid);
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
        return this.realVmManager.revertVMs(vmList, snapshotList);
    }

    @Override
    public SystemStats systemPerformance() {
        return this.realVmManager.systemPerformance();
    }

    @Override
    public VirtualMachine virtualMachineByUuid(String uuid) {
        if (this.realVmManager.ready()) {
            this.shimVmCache.clear();
            return realVmManager.virtualMachineByUuid(uuid);
        }
        if (uuid != null) {
            return shimVmCache.get(uuid);
        }
        return null;
    }

    /**
     * Returns null rather than an empty list while the real manager is not ready, so callers must
     * check for null before persisting.
     */
    public List<BatchInsertableDataPoint> shimVmsToPersist(long generation) {
        if (this.realVmManager.ready()) {
            Collection<ShimVirtualMachine> shimVms =
                    ShimAdapter.adaptToShimVirtualMachineCollection(this.realVmManager.allVirtualMachines());
            // The anchor record always accompanies the real VMs: three real VMs produce four
            // records for the given generation.
            shimVms.add(getAnchorShimVm());
            return VmPersistentRecord.adaptToVmPersistentRecords(generation, managerName(), shimVms);
        }
        return null;
    }

    /**
     * Exposes the delegate so callers can bypass the cache fallbacks entirely.
     */
    public VirtualMachineManager getRealManager() {
        return this.realVmManager;
    }

    // Fills the shim cache from persisted VM records while the real manager
    // is not ready and this node is the HA primary.
    public void loadVmPersistentRecordIfRealManagerNotReady(Map<String, VirtualMachine> persistentVMs)
            throws PersistenceException {
        // On a non-primary node, or once the real manager is ready, the call does nothing and
        // publishes no event.
        if (!this.realVmManager.ready() && HaManager.isPrimary()) {
            // A null or empty map means the records are read from persistence under the real
            // manager's name instead.
            if (persistentVMs == null || persistentVMs.size() == 0) {
                // putAll merges into what is already cached: entries with the same key are
                // replaced and older entries stay.
                this.shimVmCache.putAll(
                        VirtualMachineManagerUtil.loadPersistentVm(this.realVmManager.managerName(),
                                logger));
            } else {
                this.shimVmCache.putAll(persistentVMs);
            }
            // Walks the whole cache, including entries from earlier loads, so every cached VM is
            // re-linked to the real manager.
            for (VirtualMachine vm : this.shimVmCache.values()) {
                // The cast relies on every cached value being a ShimVirtualMachine; with
                // assertions disabled a different type fails here with ClassCastException instead.
                assert (vm instanceof ShimVirtualMachine) : " vm is not ShimVirtualMachine ";
                ShimVirtualMachine shimVm = (ShimVirtualMachine) vm;
                shimVm.repopulateRequiredReferences(this.realVmManager);
            }
            logger.info(this.shimVmCache.size() + " VM persistent records loaded for mananger "
                    + this.realVmManager.managerName());
            // Published after each load, even when zero records were loaded, so listeners re-read
            // the cache.
            Event event = new Event(EventType.VM_CACHE_REFRESHED_GOT_CHANGE, null);
            EventService.getInstance().publish(event);
        }
    }

    /**
     * Builds a new instance on each call with fixed identifiers and an UNKNOWN hypervisor type, so
     * repeated calls yield equal-looking records.
     */
    public static ShimVirtualMachine getAnchorShimVm() {
        ShimVirtualMachine anchorVm = new ShimVirtualMachine();
        anchorVm.setHypervisorType(HypervisorType.UNKNOWN);
        anchorVm.setPelvemexUuid("ANCHOR_VM_PELVEMEX_UUID");
        anchorVm.setUuid("anchor_vm_instance_uuid");
        return anchorVm;
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        // Returns null without consulting the real manager, ready or not.
        return null;
    }

    @Override
    public void releaseResources(boolean deleteVMs) {
        // Only the real manager's resources are released; the shim cache is left as it is.
        realVmManager.releaseResources(deleteVMs);
    }

    @Override
    public CloneResult addDisks(List<String> instanceUuidOrMors,
                                List<String> vmdkFiles) throws
                                        VirtualMachineOperationException {
        return this.realVmManager.addDisks(instanceUuidOrMors, vmdkFiles);
    }

    @Override
    public CloneResult deleteDisks(String instanceUuidOrMor,
                                   List<String> vmdkFiles) throws
                                           VirtualMachineOperationException {
        return this.realVmManager.deleteDisks(instanceUuidOrMor, vmdkFiles);
    }

    @Override
    public boolean isConnected() {
        return this.realVmManager.isConnected();
    }

    @Override
    public void updateCredentials(String host, String username, String password) throws RefreshError {
        // Credentials are not stored here; the shim only forwards them.
        this.realVmManager.updateCredentials(host, username, password);
    }

    @Override
    public String relocateVm(VirtualMachine vm, String destination) throws VirtualMachineOperationException, RefreshError {
        return this.realVmManager.relocateVm(vm, destination);
    }

    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid, String instanceUuid, String taskInfo)
            throws VirtualMachineOperationException,
            RefreshError {
        return this.realVmManager.getRelocateVmStatus(pelvemexUuid, instanceUuid, taskInfo);
    }

    @Override
    public boolean cancelRelocateVm(String taskInfo) throws VirtualMachineOperationException, RefreshError {
        return this.realVmManager.cancelRelocateVm(taskInfo);
    }

    @Override
    public String getHypervisorUuid() {
        return this.realVmManager.getHypervisorUuid();
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        this.realVmManager.setHypervisorUuid(hypervisorUuid);
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        // Null, not an empty collection, while the real manager is not ready; there is no cached
        // fallback for compute resources.
        if (this.realVmManager.ready()) {
            return this.realVmManager.getComputeHosts();
        }
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        // Same readiness gate as getComputeHosts, so callers must handle null here as well.
        if (this.realVmManager.ready()) {
            return this.realVmManager.getComputeClusters();
        }
        return null;
    }

    @Override
    public void setOtherConfigs(String otherConfigs) {
        this.realVmManager.setOtherConfigs(otherConfigs);
    }

    @Override
    public String getOtherConfigs() {
        return this.realVmManager.getOtherConfigs();
    }

}
