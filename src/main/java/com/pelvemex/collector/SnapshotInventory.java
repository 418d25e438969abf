package com.pelvemex.collector;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.fs.vm.FilesystemVirtualMachines;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.PerVmSnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLastSnapshotReplicatedInfo;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.snapshot.SnapshotAdoptionException;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartition;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.Snapshot;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * The snapshot inventory. See implementation for what it does internally.
 */
public abstract class SnapshotInventory {
    private Logger logger = Logger.getLogger("collector");

    /*
     * The time when the snapshot mapping was last rebuilt
     */
    protected long lastSnapshotRebuildTime = 0;

    /**
     * This flag is read on the refresh timer thread, hence atomic. It starts false, and while it
     * stays false every refresh and update is a no-op.
     */
    AtomicBoolean isFullSynced = new AtomicBoolean (false); 
    
    DatabaseOperation.DatabaseId database = DatabaseOperation.DatabaseId.PerformanceDatabase;
    /**
     * This is null until a delay start is recorded.
     */
    Date dbSwitchDelayStart = null;


    /**
     * StoredVmInformation is a non-static inner class, so each instance needs an enclosing
     * SnapshotInventory. The list setters keep the caller's list references as given.
     */
    public class StoredVmInformation {
        private String vmName;
        private List<Long> fileIds; 
        private List<String> filePaths;
        /**
         * A VM counts as not a template unless setTemplate(true) is called.
         */
        private boolean isTemplate = false;
        private String pelvemexUuid; 
        private HypervisorType hypervisorType;
        private String hypervisorSubType;
        public String getVmName() {
            return vmName;
        }
        public List<Long> getFileIds() {
            return fileIds;
        }
        public void setFileIds(List<Long> fileIds) {
            this.fileIds = fileIds;
        }
        public List<String> getFilePaths() {
            return filePaths;
        }
        public void setFilePaths(List<String> filePaths) {
            this.filePaths = filePaths;
        }
        public boolean isTemplate() {
            return isTemplate;
        }
        public void setTemplate(boolean isTemplate) {
            this.isTemplate = isTemplate;
        }
        public String getPelvemexUuid() {
            return pelvemexUuid;
        }
        public void setPelvemexUuid(String pelvemexUuid) {
            this.pelvemexUuid = pelvemexUuid;
        }
        public void setVmName(String vmName) {
            this.vmName = vmName;
        }
        public HypervisorType getHypervisorType() {
            return hypervisorType;
        }
        public void setHypervisorType(HypervisorType hypervisorType) {
            this.hypervisorType = hypervisorType;
        }
        public String getHypervisorSubType() {
            return hypervisorSubType;
        }
        public void setHypervisorSubType(String hypervisorSubType) {
            this.hypervisorSubType = hypervisorSubType;
        }
    }

    /**
     * @return returns number of snap files (incremental or otherwise)
     */
    public abstract long getNumOfLiveSnapshots() throws SnapshotInventoryNotReadyException, PersistenceException;

    /**
     * @param filenames - the file paths of each snapshot to create
     * @param inputAttributeList - If provided this should have the same number
     *            of entries as filenames.
     * @param reuseSnapshots - passed on to the snapshot service
     * @param refreshDB - if true, refresh the database from the file system afterwards
     */
    public abstract List<SnapshotCreationInfo> createSnapshots(
            List<List<String>> filenames, 
            List<SnapshotAttributes> inputAttributeList, 
            boolean reuseSnapshots, 
            boolean refreshDB) throws PelvemexThriftException, TException, SnapshotInventoryNotReadyException;


    /**
     * Remove the snapshot information from local DB and snap related files from
     * storage. There are two kinds of snapshot here from the view of vCenter client,
     * One is vCentersnapshot, which appears on vCenter client, and the other one
     * is a local snapshot, which may or may not appear on vCenter client as their
     * may be no vCenter equivalent for them.
     *
     * During delete of a local snapshot, make sure only the snap related information
     * are deleted from the database and then return the finalized list for all the
     * qualified snapshots which can be deleted in the storage tier.
     *
     * @param snapshotGlobalIds
     * @param refreshDB Whether or not to refresh the database from the file system after each batch.
     */
    public abstract List<SnapshotErrorCode> deleteSnapshots(
            List<SnapshotGlobalId> snapshotGlobalIds, boolean refreshDB)
    throws PelvemexThriftException, TException, SnapshotInventoryNotReadyException;

    public abstract List<CloudReplErrorCode> deleteRemoteSnapshots(List<SnapshotGlobalIdWrapper> snapshotGlobalIds,
                                                                    String vmId, boolean refreshDB)
            throws PelvemexThriftException, TException, SnapshotInventoryNotReadyException;

    /**
     * Get the attributes of the corresponding list of snapshots. Returned list
     * will be the same order as those of snapshotGlobalIds list.
     */
    public abstract List<SnapshotAttributes> getSnapshotAttributes(List<SnapshotGlobalIdWrapper> snapshotIds)
    	throws PersistenceException, SnapshotInventoryNotReadyException;

    /**
     * Get the attributes of the passed in snapshot filter.
     *
     * @param filter The filter.
     * @return The list of snapshot attributes based on the filter.
     */
    public abstract List<SnapshotAttributes> getSnapshotAttributesPreservePelvemexUuid(GetSnapshotFilter filter)
    	throws PersistenceException, SnapshotInventoryNotReadyException;

    public abstract List<SnapshotGlobalIdWrapper> getSnapshotIdsForVmInstanceUuid(
            String vmInstance)
    	throws PersistenceException, SnapshotInventoryNotReadyException;
    
    /**
     * Similar to getSnapshotIdsForVmInstanceUuid() except that some of the
     * exception scenarios will return an empty list instead of throwing an exception.
     *
     * @param vmInstance
     * @return A list of snapshot ids for the given vm instance uuid.
     */
    public abstract List<SnapshotGlobalIdWrapper> getSnapshotIdsForVmInstanceUuidFromCache(String vmInstance);

    public abstract List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdsForPelvemexUuid(
            String pelvemexUuid)
    	throws PersistenceException, SnapshotInventoryNotReadyException;

    /**
     * Get all snapshot global ids in database. Database is the source of truth. It will be very expensive call.
     */
    public abstract List<SnapshotGlobalIdWrapper> getAllSnapshotIds() 
    	throws PersistenceException, SnapshotInventoryNotReadyException;
    
    /**
     * Get all of the local snapshot ids as seen in file system.
     */
    public abstract List<SnapshotGlobalIdWrapper> getAllLocalSnapshotIds() 
        throws PersistenceException, SnapshotInventoryNotReadyException;

    /**
     * get all of the expired cloud snapshot global ids in the given partition.
     *
     * @param uploaderFsId uploader filesystem id.
     * @param repositoryId repository id.
     * @return the expired cloud snapshot list.
     */
    public abstract List<SnapshotGlobalIdWrapper> getExpiredCloudSnapshotIds(String uploaderFsId, String repositoryId)
            throws PersistenceException, SnapshotInventoryNotReadyException;

    /**
     * Gets all the snapshot references that have one of the given snapshot kinds.
     */
    public abstract List<SnapshotGlobalIdWrapper> getSnapshotIdsBySnapshotKinds(
            List<SnapshotKind> snapshotKinds)
        throws PersistenceException, SnapshotInventoryNotReadyException;
        
    public abstract SnapshotAttributes getLatestCreatedReplSnapshot(String vmUuid);
    public abstract void deleteLatestCreatedHighFrequencyReplSnapshot(String instanceUuid);
    public abstract void updateLatestCreatedHighFrequencyReplSnapshot(String instanceUuid, SnapshotAttributes latestCreatedSnapshot);
    public abstract SnapshotAttributes getLatestCreatedHighFrequencyReplSnapshot(String instanceUuid);
    public abstract SnapshotAttributes getLatestCreatedHighFrequencyOrNormallyScheduledReplSnapshot(String instanceUuid);
    
    public abstract Snapshot getLatestSnapshot(String vmUuid);

    public abstract SnapshotAttributes getLatestLocalSnapshot(String vmUuid);

    @Deprecated
    public abstract Snapshot getSnapshotForCloneVm(String vmUuid);

    public abstract List<Snapshot> getSnapshotsForCloneVm(String vmUuid);

    public abstract Snapshot getLatestReplicatedSnapshot(String vmUuid);
    public abstract ReplLastSnapshotReplicatedInfo getLatestReplicatedSnapshotInfo(String vmUuid);
    public abstract Date getLatestReplicatedSnapshotCreationTime(String vmUuid);

    public abstract Snapshot getLatestReplicatedSnapshot(String vmUuid, long remoteId);
    public abstract Date getLatestReplicatedSnapshotCreationTime(String vmUuid, long remoteId);

    public abstract Snapshot getLatestMigratedSnapshot(String vmUuid);    
    public abstract Date getLatestMigratedSnapshotCreationTime(String vmUuid);

    public abstract void updateAllVirtualMachines(List<String> vmInstanceUuids, 
    		ReplicationInventory replicationInventory, boolean checkForTransition);
    
    /**
     * Update parent snapshot global id mapping for all snapshots with VM's that are known to snapshot inventory.
     * This is an expensive call and should be used carefully.
     * 
     * @throws PersistenceException
     */
    public abstract void updateParentSnapshots(Collection <CollectorVirtualMachine> vms) 
    	throws PersistenceException, SnapshotInventoryNotReadyException;
    
    public abstract void simpleUpdateAllVirtualMachines(List<String> vmInstanceUuids, 
    		ReplicationInventory replicationInventory);
    
    public abstract List<String> allVmInstanceUuids();

    public abstract StoredVmInformation storedVmInformation(String vmUuid);

    /**
     * Returns a list of snapshots for VM
     */
    public List<SnapshotAttributes> getSnapshotAttributes(String vmUuid)
    		throws PersistenceException, SnapshotInventoryNotReadyException
    {
        // This uses the throwing lookup, not the cache variant, so lookup failures reach the
        // caller as exceptions instead of an empty list.
        List<SnapshotGlobalIdWrapper> globalIds = getSnapshotIdsForVmInstanceUuid(vmUuid);
        return getSnapshotAttributes(globalIds);
    }
    
    /**
     * Returns a list of snapshot attribute list from supplied
     * pelvemex uuid
     */
    public List<SnapshotAttributes> getSnapshotAttributesForPelvemexUuid(String pelvemexUuid)
    		throws PersistenceException, SnapshotInventoryNotReadyException
    {
        // Exceptions from either lookup pass straight through. No partial list is returned.
        List<SnapshotGlobalIdWrapper> globalIds = getSnapshotGlobalIdsForPelvemexUuid(pelvemexUuid);
        return getSnapshotAttributes(globalIds);
    }
    
    /**
     * Returns the attributes of the given snapshot, or null if none are found
     */
    public SnapshotAttributes getSnapshotAttributes(SnapshotGlobalIdWrapper snapshotId)
    		throws PersistenceException, SnapshotInventoryNotReadyException
    {
        // The batch lookup keeps input order, so with a one-element list, index 0 belongs to
        // snapshotId.
        List<SnapshotGlobalIdWrapper> globalIds = new ArrayList <> ();
        globalIds.add(snapshotId);
        List<SnapshotAttributes> attributes = getSnapshotAttributes(globalIds);
        // An empty result gives null. If more than one entry came back, only the first is
        // returned.
        if (attributes.size() > 0) {
        	return attributes.get(0);
        }
        else {
        	// A caller cannot tell a missing snapshot from one whose lookup returned nothing.
        	return null;
        }
    }

    private void updateAllVMs() {
        logger.debug ("updateAllVMs...");
        // This repeats the check in refreshAllVMs, because the flag can change between the two
        // reads.
        if (isFullSynced.get() == false) {
            /*
             * The local snapshot list is not available yet, so simply return.
             */
            logger.debug("SnapshotInventory.updateAllVM is not invoked. Reason: snapshot inventory is not ready.");
        } else {
            try {
                Collection<VirtualMachine> vms = HypervisorMultiplexor.getInstance().allVirtualMachines();
                // This wraps every VM the hypervisor layer reports; the uuid filter comes after.
                Collection<CollectorVirtualMachine> virtualMachines = CollectorVirtualMachine.createCollectorObjects(vms);

                List<String> instanceUuids = new ArrayList <> ();
                for (CollectorVirtualMachine vm : virtualMachines) {
                    String vmUuid = vm.vm().uuid();
                    // A VM with no uuid is left out of the cache update but not of the two later
                    // steps.
                    if (vmUuid == null || vmUuid.isEmpty()) {
                        logger.error ("updateAllVMs(): vmUuid is null or empty.  VM info: " + vm.toString());
                        continue;
                    }
                    instanceUuids.add(vmUuid);
                }

                // update the internal cache
                updateAllVirtualMachines (instanceUuids, ReplManager.getInstance(), false);

                // This gets the full virtualMachines collection, including VMs left out of
                // instanceUuids for lacking a uuid.
                FilesystemVirtualMachines.getInstance().getVmProperties(virtualMachines);

                // This runs last, after the cache update; its doc limits it to VMs known to the
                // inventory. It gets the same full collection as the line above.
                updateParentSnapshots(virtualMachines);
            } catch (Exception e) {
                // Every failure in the three steps above lands here. It is logged under "all" and
                // not rethrown, so the steps after the failing one are skipped for every VM.
                Log.log (Log.Message.COLLECTOR_SNAPSHOT_MAP_FAILED, "all", 
                        Log.backtrace (e));
            }
        }
        logger.debug ("updateAllVMs completed.");
    }

    public void refreshAllVMs() {
        // Each call creates its own Timer and thread. Concurrent calls are kept apart only by
        // updatingAllVms.
        Timer timer = new Timer("refresh-all-vms-thread");
        // The task runs once, 100 ms later, on the timer's own thread, and refreshAllVMs returns
        // at once. If the inventory is not synced yet, the task just logs and nothing reschedules
        // it.
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                // This check comes before the guard, so an unsynced inventory never takes
                // updatingAllVms.
                if (isFullSynced.get() == false) {
                    /*
                     * The local snapshot list is not available yet, so simply return.
                     */
                    logger.info("SnapshotInventory.refreshAllVMs is not invoked. Reason: snapshot inventory is not fully synced.");
                    timer.cancel();

                } else {
                    // compareAndSet lets only one refresh run updateAllVMs at a time. A refresh
                    // that loses the race is not rescheduled, so its update is dropped rather than
                    // queued.
                    if (updatingAllVms.compareAndSet(false, true)) {
                        try {
                            updateAllVMs();
                            // Only one thread at a time gets here because of the guard above, so
                            // this get-then-set publishes the ready event at most once. It also
                            // runs after a failed update, since updateAllVMs catches its own
                            // exceptions.
                            if (onStartupInventoryBuildUp.get() == false) {
                                /*
                                 * Once complete, set the flag and publish snapshot inventory ready event
                                 */
                                onStartupInventoryBuildUp.set(true);
                                // The event carries no payload, only type and priority.
                                EventService.getInstance().publish(new Event(EventType.SNAPSHOT_INVENTORY_READY, null, EventPriority.HIGH));
                            }
                        }
                        finally {
                            // This clears the guard even if updateAllVMs or the event publish
                            // throws, so later refreshes are not locked out.
                            updatingAllVms.set(false);
                            // new Timer(name) starts a non-daemon thread. Cancelling here ends
                            // that thread once the one-shot task has done its work.
                            timer.cancel();
                        }
                    } else {
                        // Skip an update if the previous update has not completed
                        logger.debug("updateAllVMs *not* invoked. The previous invocation is still running");
                        timer.cancel();
                    }
                }
            }
        }, 100);
    }

    /**
     * Return whether the startup inventory build up has completed
     */
    public boolean isInventoryBuiltUpOnStart() {
        // This becomes true after the first refresh that got past the sync check, whether or not
        // its update succeeded, or after skipStartupCheck.
        return (this.onStartupInventoryBuildUp.get());
    }

    /**
     * Skip the startup inventory refresh checks
     */
    public void skipStartupCheck() {
        // This sets the flag without publishing SNAPSHOT_INVENTORY_READY. Because the flag is then
        // already true, no later refresh publishes it either.
        this.onStartupInventoryBuildUp.set(true);
    }

    /**
     * Return the time when we last rebuilt our mapping.
     */
    public long getLastSnapshotRebuildTime() {
        // This is 0 until a rebuild time is stored, so 0 means no rebuild recorded.
        return (this.lastSnapshotRebuildTime);
    }

    public abstract String getVmUuid (SnapshotGlobalIdWrapper snapIdWrapper); 

    /**
     * Get the attributes of the specified local snapshot.
     */
    public abstract SnapshotAttributes getSingleLocalSnapshotAttributesFromFileSystemBySnapshotGlobalIdWrapper(
                    SnapshotGlobalIdWrapper snapshotId)
        throws PelvemexThriftException, TException;

    /**
     * Get the Snapshot IDs given Pelvemex UUID and snapshot TimeStamps as stored in FileSystem
     * This is a list of times and not time range (start and end) because not all times in a given range
     * exist in filesystem.
     * @param pelvemexUuids
     * @return List of SnapshotGlobalIdWrapper ... there can be multiple responses for one pelvemexUuid -- one at each
     *         collector and one at each cloud system (snapshot replicated cloud).
     */
    public abstract List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdToSnapshotId(
            List<SnapshotPelvemexUuid> pelvemexUuids);
    /**
     * Get the snapshotGlobalId using pelvemex Uuid .. this call is used
     * during the instance where there is a pelvemex uuid to snapshotGlobalId
     * mapping.
     *
     * @param snapshotPelvemexUuid
     * @return snapshotGlobalIdWrapper
     */
    public abstract SnapshotGlobalIdWrapper getSnapshotGlobalIdToSnapshotId(
                               SnapshotPelvemexUuid snapshotPelvemexUuid);

    /**
     * Get All Snapshot Attributes given Instance UUId.
     * This API is used to get lightweight Snapshot Attributes from Collector Cache
     */
    public abstract List<PerVmSnapshotAttributes> snapshotAttributesForVmInstanceUuids(
                                                           List<String> vmInstanceUuids)
                throws PersistenceException, SnapshotInventoryNotReadyException;

    /**
     * A flag member variable that will be set once the startup inventory build up is complete
     */
    private AtomicBoolean onStartupInventoryBuildUp = new AtomicBoolean (false);

    /**
     * A guard to prevent two updates of all virtual machines from running
     * at the same time
     */
    private AtomicBoolean updatingAllVms = new AtomicBoolean (false);

    /**
     * Retrieve all the disks in a given snapshot id. The default returns none.
     */
    public Collection <VirtualDisk> getSnapshotDisks(SnapshotGlobalIdWrapper snapId) throws PelvemexException {
        // This returns a new mutable empty list on every call, so callers may add to it without
        // touching shared state.
        return new ArrayList <VirtualDisk> ();
    }

    /**
     * Sync up the in-memory snapshots(from FileSystem) with the Database.
     */
    public abstract SnapshotInventoryImpl.SnapshotIncSyncStatus runIncrementalSyncSnapshotsFromFileSystemOnceSync();

    /**
     * Make an attempt to get the saved configuration of the Snapshot in text format
     * This could be a vmx or a saved template or any config specified by the supplied vendor
     *
     *
     * @param snapId
     * @param vmSetting Receives the saved Vm settings from the snapshot
     * @throws PelvemexException
     */
    public void getSnapshotConfigData(SnapshotGlobalIdWrapper snapId, SyncVmSavedVmSetting vmSetting) throws PelvemexException {}

    /**
     * Checks if the given snapshot is a partial snapshot
     *
     * @param externalSnapshotUuid The snapshot uuid passed.
     * @return True if partial snapshot
     */
    public abstract boolean isPartialSnapshot (String externalSnapshotUuid) throws PelvemexException;

    /**
     * Get the ids of the VM's snapshots that have clones
     *
     * @param instanceUuid The vm instance uuid.
     * @return The snapshot ids with clones
     */
    public Collection <SnapshotGlobalIdWrapper> getSnapshotIdsWithCloneForVm(String instanceUuid) {
        // Collections.emptyList is immutable, so callers must copy this before adding to it.
        return Collections.emptyList();
    }

    /**
     * Get all available snapshot repository partitions from all the data stores.
     * @return The available partitions.
     * @throws SnapshotAdoptionException Can throw exception due to connection or aggregation failure.
     */
    public abstract List<SnapshotRepositoryPartition> getSnapshotRepositoryPartitions() throws SnapshotAdoptionException;

    /**
     * Get all the partitions that have been adopted to the current collector.
     * @return The adopted partitions.
     * @throws SnapshotAdoptionException
     */
    public abstract List<SnapshotRepositoryPartition> getAdoptedSnapshotPartitions() throws SnapshotAdoptionException;

    /**
     * Delete the snapshot partition from the give collector
     * @param uploaderFsId The uploader filesystem id of the partition
     * @param repositoryId The repository id of the partition to delete
     * @throws SnapshotAdoptionException
     */
    public abstract void deleteAdoptedSnapshotPartition(String uploaderFsId, String repositoryId) throws SnapshotAdoptionException;

    /**
     * Adopt the given partition to the current collector
     * @param uploaderFsId The uploader filesystem id of the partition
     * @param repositoryId The repository id of the partition to be adopted
     * @return The adoption workflow.
     */
    public abstract Workflow adoptSnapshotPartition(String uploaderFsId, String repositoryId) throws SnapshotAdoptionException;

    /**
     * Check to see if the cloud stored snapshot limit is reached.
     * @return true or false depending on it is reached or not.
     * @throws PersistenceException
     */
    public abstract boolean isCloudSnapshotLimitReached() throws PersistenceException;

    /**
     * Delete the orphan cloud snapshots from database.
     * @throws PersistenceException
     */
    public abstract void deleteOrphanCloudSnapshotsFromDb(Set <String> vmInstanceIds) throws PersistenceException;

    /**
     * Retrieve the list of orphan cloud snapshots found during sync.
     * @throws PersistenceException
     */
    public abstract List<SnapshotAttributes> getOrphanCloudSnapshots() throws PersistenceException;

    /**
     * get adopted snapshot partition by repository id.
     *
     * @param repoId
     * @return Collection of SnapshotRepositoryPartition
     */
    public abstract Collection<SnapshotRepositoryPartition> getAdoptedSnapshotPartitionByRepoId(String repoId);
}
