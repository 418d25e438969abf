/*
 * Combines the records that describe one VM uuid, a live VM and a synthetic one, into a single
 * VirtualMachine. A wrapper starts from one VM through wrap. Each later VM with the same uuid goes
 * through aggregate, which first merges its file ids and hypervisor type, then uses the wrapper's
 * current type and the incoming syntheticType to swap references and move the type. Most interface
 * methods delegate to the live VM when one is held, otherwise to the synthetic one, while disks,
 * file ids and base-extent ownership combine both. The map-based aggregate keys wrappers by uuid,
 * so repeated calls accumulate VMs from several sources.
 */
package com.pelvemex.vm;

import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.synthetic.SyntheticVm;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Pelvemex Virtual machine is a top level VM container class.
 */
public final class PelvemexVirtualMachine implements VirtualMachine {
    private static final Logger logger = Logger.getLogger("vmManager");

    /**
     * Aggregate state of this wrapper. It starts as the first VM's syntheticType, is moved by the
     * aggregateFrom methods, and picks which of them handles the next incoming VM.
     */
    private VirtualMachineType type;

    // Reference to the live (non-synthetic) VM, if any
    private VirtualMachine liveVmRef;

    // Reference to the synthetic VM, if any
    private SyntheticVm synVmRef;

    // File ids collected from the aggregated synthetic VMs
    private Set<Long> fileIds = new HashSet<Long>();

    // The hypervisor type of the virtual machine
    private HypervisorType hypervisorType = null;

    /**
     * This lock belongs to the wrapper, not to the wrapped VM. getTagCollections() returns the
     * inner VM's list, so getTagCollectionsLock() returns the inner VM's lock, not this object.
     */
    private transient Object tagCollectionsLock = new Object();

    /**
     * Sorts the first VM into one of the two references. Only a synthetic VM contributes file ids
     * and a hypervisor type here, because a live VM answers those itself (see getFileIds and
     * getHypervisorType).
     */
    private PelvemexVirtualMachine(VirtualMachine vm) {
        if (SyntheticVm.isSyntheticVm(vm)) {
            addFileIds(vm.getFileIds(), vm.name(), vm.uuid());
            addHypervisorType(vm.getHypervisorType());
            synVmRef = (SyntheticVm) vm;
        } else {
            liveVmRef = vm;
        }
        type = vm.syntheticType();
    }

    /**
     * Like most accessors below, this goes through getVmImpl, so a held live VM's value wins over
     * the synthetic record's; in LIVE_PLUS_REPLICA the name is the live VM's.
     */
    @Override
    public String name() {
        return getVmImpl().name();
    }

    @Override
    public String uuid() {
        return getVmImpl().uuid();
    }

    @Override
    public String getMor() {
        return getVmImpl().getMor();
    }

    @Override
    public VirtualMachineFile getConfigurationFile() {
        return getVmImpl().getConfigurationFile();
    }

    @Override
    public List<TagCollection> getTagCollections() {
        return getVmImpl().getTagCollections();
    }

    /*
     * Lock object guarding access to the tag collections of this VM.
     */
    @Override
    public Object getTagCollectionsLock() {
        return getVmImpl().getTagCollectionsLock();
    }

    @Override
    public String getPelvemexUuid() {
        return getVmImpl().getPelvemexUuid();
    }

    @Override
    public void setPelvemexUuid(String tUuid) {
        getVmImpl().setPelvemexUuid(tUuid);
    }

    @Override
    public String hostname() {
        return getVmImpl().hostname();
    }

    /**
     * Returns the wrapper's own state, which can differ from the wrapped VM's: a LIVE VM wrapped
     * and then aggregated with a REPLICA reports LIVE_PLUS_REPLICA here.
     */
    @Override
    public VirtualMachineType syntheticType() {
        return type;
    }

    @Override
    public boolean template() {
        return getVmImpl().template();
    }

    @Override
    public boolean hasSnapshots() {
        return getVmImpl().hasSnapshots();
    }

    @Override
    public String powerState() {
        return getVmImpl().powerState();
    }

    @Override
    public SupportMode supportMode() {
        return getVmImpl().supportMode();
    }

    @Override
    public String typeDescription() {
        return getVmImpl().typeDescription();
    }

    @Override
    public VirtualMachineManager manager() {
        return getVmImpl().manager();
    }

    @Override
    public String getManagerName() {
        return getVmImpl().getManagerName();
    }

    /*
     * Only a live VM has a swap file.
     */
    @Override
    public VirtualDisk swapFile() {
        if (liveVmRef != null) {
            return liveVmRef.swapFile();
        }

        return null;
    }

    /**
     * Joins the disks of both references into a new list, live disks first. A null list from the
     * live VM is skipped, and with neither reference set the result is an empty list rather than
     * null.
     */
    @Override
    public Collection<VirtualDisk> disks() {
        Collection<VirtualDisk> disks = new ArrayList<VirtualDisk>();
        if (liveVmRef != null) {
            Collection<VirtualDisk> cvd = liveVmRef.disks();
            if (cvd != null) {
                disks.addAll(cvd);
            }
        }
        if (synVmRef != null) {
            disks.addAll(synVmRef.disks());
        }
        return disks;
    }

    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        // Without a live VM the result is an empty list, not null.
        if (liveVmRef != null) {
            return liveVmRef.vmOnlyFiles();
        }

        return new ArrayList<VirtualMachineFile>();
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        // Delegates with a logging level of 1.
        return snapshotFiles(allowSnapshotIncompleteVm, 1);
    }

    /**
     * Interface method provides the SP Paths for a VirtualMachine.
     * Only the live VM provides them; otherwise an empty collection is returned.
     */
    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel)
            throws IncompleteVmException {
        if (liveVmRef != null) {
            return liveVmRef.snapshotFiles(allowSnapshotIncompleteVm, loggingLevel);
        }

        return new ArrayList<VirtualMachineFile>();
    }

    @Override
    public VmStats vmPerformance() {
        return getVmImpl().vmPerformance();
    }

    @Override
    public VmStats currentVmPerformance() {
        return getVmImpl().currentVmPerformance();
    }

    @Override
    public Collection<Long> getFileIds() {
        // Builds a fresh set from both references on each call, so an id present in both appears
        // once. The fileIds field gathered during aggregation is not read here; only toString
        // prints it.
        Set<Long> fileIdSet = new HashSet<>();
        if (liveVmRef != null) {
            fileIdSet.addAll(liveVmRef.getFileIds());
        }
        if (synVmRef != null) {
            fileIdSet.addAll(synVmRef.getFileIds());
        }
        return fileIdSet;
    }

    public PelvemexVirtualMachine aggregate(VirtualMachine vm) throws CannotAggregateException {
        // Rejects null itself, because the static aggregate treats a null vm as nothing to add and
        // would just return this instance unchanged.
        if (vm == null) {
            throw new CannotAggregateException("Argument VM is null.");
        }
        return aggregate(this, vm);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TYPE --> " + type + "\n");
        sb.append("Uuid --> " + uuid() + "\n");
        // Prints the accumulated fileIds field, which holds ids from a synthetic first VM and from
        // every VM aggregated later, so it can differ from getFileIds().
        sb.append("File Ids --> " + fileIds + "\n");
        sb.append("Live VM --> " + liveVmRef + "\n");
        sb.append("Synthetic VM --> " + synVmRef + "\n");

        return sb.toString();
    }

    public VirtualMachine getLiveVmRef() {
        return liveVmRef;
    }

    public SyntheticVm getSyntheticVmRef() {
        return synVmRef;
    }

    private VirtualMachine getVmImpl() {
        // Live reference first, else the synthetic one; the result is null only when neither
        // reference is set, which getDatastores, getPath and similar methods check for.
        if (liveVmRef != null) {
            return liveVmRef;
        }

        return synVmRef;
    }

    private boolean isSameVm(VirtualMachine vm) {
        // Identity is only equality of uuid() strings. A null vm, or a null uuid on either side,
        // counts as different, so the static aggregate refuses the merge.
        boolean result = false;
        if (vm != null) {
            String u = uuid();
            String iu = vm.uuid();
            if (u != null && iu != null) {
                result = u.equals(iu);
            } else {
                logger.trace("Trying to identity equality of VMs, one or both UUIDs are null; " + u + " " + iu);
            }
        }
        return result;
    }

    /*
     * Can throw an exception only when trying to aggregate incorrect VMs (edge
     * cases)
     */
    private PelvemexVirtualMachine aggregateFromMyLiveState(VirtualMachine vm) throws CannotAggregateException {
        // Also serves LIVE_PLUS_REPLICA. A second live VM is refused, a replica moves the state to
        // LIVE_PLUS_REPLICA, and other incoming types leave the state as it is.
        switch (vm.syntheticType()) {
        case LIVE:
        case LIVE_PLUS_REPLICA:
            throw new CannotAggregateException("Both are live VMs (uuid: " + uuid() + "  and " + vm.uuid());
        case REPLICA_INCOMING:
        case REPLICA:
            // The replica is stashed away into the synthetic VM
            type = VirtualMachineType.LIVE_PLUS_REPLICA;
            break;
        case NONE:
            throw new CannotAggregateException("Unsupported state NONE");
        default:
            break; // no changes
        }
        // Every case that reaches here stores vm as the synthetic reference, replacing any earlier
        // one, so the cast needs vm to be a SyntheticVm. For example, LIVE plus DELETED keeps type
        // LIVE but now holds the deleted record.
        synVmRef = (SyntheticVm) vm;
        return this;
    }

    /*
     * Can throw an exception only when trying to aggregate incorrect VMs (edge
     * cases)
     */
    private PelvemexVirtualMachine aggregateFromMyDeletedState(VirtualMachine vm) throws CannotAggregateException {
        PelvemexVirtualMachine result = this;
        // When a live VM arrives, the deleted record stays in synVmRef, so the wrapper becomes
        // LIVE_PLUS_REPLICA with both references set. DELETED and SHARED_LIVE replace the
        // synthetic reference.
        switch (vm.syntheticType()) {
        case LIVE:

            // A deleted VM resurfaced as live VM
        case LIVE_PLUS_REPLICA:
            type = VirtualMachineType.LIVE_PLUS_REPLICA;
            liveVmRef = vm;
            break;
        case DELETED:
            synVmRef = (SyntheticVm) vm;
            break;
        case SHARED_LIVE:
            // A deleted Uuid came up as sharedLive, update with the sharedLive
            // information
            type = VirtualMachineType.SHARED_LIVE;
            synVmRef = (SyntheticVm) vm;
            break;
        case REPLICA_INCOMING:
        case REPLICA:
            // Unlike the DELETED and SHARED_LIVE cases, synVmRef is not replaced, so it keeps the
            // deleted record while the type says REPLICA.
            type = VirtualMachineType.REPLICA;
            break;
        case NONE:
            throw new CannotAggregateException("Unsupported state NONE");
        default:
            // unsupported cases
            break;
        }
        return result;
    }

    /*
     * Can throw an exception only when trying to aggregate incorrect VMs (edge
     * cases)
     */
    private PelvemexVirtualMachine aggregateFromMyReplicaIncomingState(VirtualMachine vm)
            throws CannotAggregateException {
        PelvemexVirtualMachine result = this;
        switch (vm.syntheticType()) {
        case LIVE:
        case LIVE_PLUS_REPLICA:
            type = VirtualMachineType.LIVE_PLUS_REPLICA;
            // The incoming replica record stays in synVmRef, so disks() and getFileIds() now
            // combine it with the live VM.
            liveVmRef = vm;
            // Note that synVmRef keeps holding the incoming replica VM.
            break;
        case DELETED:
        case REPLICA:
            // A DELETED record also settles the state to REPLICA and becomes the synthetic
            // reference.
            type = VirtualMachineType.REPLICA;
            synVmRef = (SyntheticVm) vm;
            break;
        case SHARED_LIVE:
            // A deleted Uuid came up as sharedLive, update with the sharedLive
            // information
            type = VirtualMachineType.SHARED_LIVE;
            synVmRef = (SyntheticVm) vm;
            break;
        case REPLICA_INCOMING:
            // Same state again: the newer incoming record replaces the older one and the type
            // stays REPLICA_INCOMING.
            synVmRef = (SyntheticVm) vm;
            break;
        case NONE:
            throw new CannotAggregateException("Unsupported state NONE");
        default:
            break;
        }
        return result;
    }

    /*
     * Can throw an exception only when trying to aggregate incorrect VMs (edge
     * cases)
     */
    private PelvemexVirtualMachine aggregateFromMyReplicaState(VirtualMachine vm) throws CannotAggregateException {
        PelvemexVirtualMachine result = this;
        switch (vm.syntheticType()) {
        case LIVE:

            // A replica observed as live VM
        case LIVE_PLUS_REPLICA:
            type = VirtualMachineType.LIVE_PLUS_REPLICA;
            liveVmRef = vm;
            break;
        case DELETED:

            // The replica got deleted
        case REPLICA_INCOMING:
        case REPLICA:
            // Deleted, incoming and replica records all replace the synthetic reference while the
            // type stays REPLICA, so a deleted replica is still reported as REPLICA.
            synVmRef = (SyntheticVm) vm;
            break;
        case SHARED_LIVE:
            // A deleted Uuid came up as sharedLive, update with the sharedLive
            // information
            type = VirtualMachineType.SHARED_LIVE;
            synVmRef = (SyntheticVm) vm;
            break;
        case NONE:
            throw new CannotAggregateException("Unsupported state NONE");
        default:
            // unsupported cases
            break;
        }
        return result;
    }

    private PelvemexVirtualMachine aggregateFromOpenStackVM(VirtualMachine vm) throws CannotAggregateException {
        PelvemexVirtualMachine result = this;
        // Ignores the incoming VM's own type: any VM merged into an OPENSTACK_VOLUME wrapper
        // becomes its synthetic reference, which the cast requires to be a SyntheticVm, and the
        // state stays OPENSTACK_VOLUME.
        type = VirtualMachineType.OPENSTACK_VOLUME;
        synVmRef = (SyntheticVm) vm;
        return result;
    }

    /*
     * Can throw an exception only when trying to aggregate incorrect VMs (edge
     * cases)
     */
    private PelvemexVirtualMachine aggregateFromMyLivePlusReplicaState(VirtualMachine vm)
            throws CannotAggregateException {
        // Same handling as aggregateFromMyLiveState
        return aggregateFromMyLiveState(vm);
    }

    /*
     * Can throw an exception only when trying to aggregate incorrect VMs (edge
     * cases)
     */
    private PelvemexVirtualMachine aggregateFromMySharedLiveState(VirtualMachine vm) throws CannotAggregateException {
        PelvemexVirtualMachine result = this;
        switch (vm.syntheticType()) {
        case LIVE:

            // A shared live VM is observed as live VM
        case LIVE_PLUS_REPLICA:
            type = VirtualMachineType.LIVE_PLUS_REPLICA;
            liveVmRef = vm;
            // The live VM takes over completely. Dropping the shared-live record means disks() and
            // getFileIds() reflect only the live VM from now on.
            synVmRef = null;
            break;
        case SHARED_LIVE:
            throw new CannotAggregateException("Unexpected state SHARED_LIVE");
        case NONE:
            throw new CannotAggregateException("Unsupported state NONE");

        // These records are not stored, though aggregateAttributes has already merged their file
        // ids and hypervisor type.
        case REPLICA_INCOMING:
        case REPLICA:
        case DELETED:
            // unsupported cases
            break;

        default:
            break;
        }
        return result;
    }

    /**
     * Runs before the state switch in the static aggregate. The incoming VM's file ids and
     * hypervisor type are therefore merged even when the switch then throws or does not store that
     * VM.
     */
    private void aggregateAttributes(VirtualMachine vm) {
        addFileIds(vm.getFileIds(), vm.name(), vm.uuid());
        addHypervisorType(vm.getHypervisorType());

    }

    private void addFileIds(Collection<Long> incomingFileIds, String vmName, String uuid) {
        // addIgnoreNull returns false both for a null id and for an id already in the set. Only
        // the null case is logged; duplicates are dropped silently.
        if (!CollectionUtils.isEmpty(incomingFileIds)) {
            for (Long aFileId : incomingFileIds) {
                if (!CollectionUtils.addIgnoreNull(fileIds, aFileId)) {
                    if (aFileId == null) {
                        logger.warn("Encountered null file id in argument vm with name: " + vmName + " and uuid: " + uuid);
                    }
                }
            }
        }
    }

    private void addHypervisorType(HypervisorType hypervisorType) {
        // The last non-null type seen wins; a null never clears an earlier value.
        if (hypervisorType != null) {
            this.hypervisorType = hypervisorType;
        }
    }

    /**
     * Attempt to aggregate an existing instance of PelvemexVirtualMachine with another instance of VirtualMachine.
     *
     * If an incoming instance can be seen through the existing instance's Uuid then aggregate can go ahead. Otherwise
     * CannotAggregateException is thrown.
     */
    public static PelvemexVirtualMachine aggregate(PelvemexVirtualMachine thisInstance, VirtualMachine vm)
            throws CannotAggregateException {
        PelvemexVirtualMachine result = null;

        // If both arguments are null, this throws. If one is null, the result is a wrapper of the
        // other, and a wrapper passed in comes back as is. Otherwise the uuids must match, and the
        // merge mutates and returns thisInstance itself, so every other holder of it sees the
        // change.
        if (thisInstance == null) {
            if (vm == null) {
                throw new CannotAggregateException("Both arguments are null.");
            }
            result = wrap(vm);
        } else if (vm == null) {
            result = wrap(thisInstance);
        } else {
            if (!thisInstance.isSameVm(vm)) {
                throw new CannotAggregateException("Attempt to update PelvemexVirtualMachine (" + thisInstance.uuid()
                        + ") by another VM (" + vm.uuid() + ") which is not same.");
            } else {
                thisInstance.aggregateAttributes(vm);
                // For example, a LIVE wrapper fed a REPLICA with the same uuid goes through
                // aggregateFromMyLiveState and comes back as the same object, with type
                // LIVE_PLUS_REPLICA and both references set.
                switch (thisInstance.type) {
                case LIVE:
                    result = thisInstance.aggregateFromMyLiveState(vm);
                    break;
                case LIVE_PLUS_REPLICA:
                    result = thisInstance.aggregateFromMyLivePlusReplicaState(vm);
                    break;
                case DELETED:
                    result = thisInstance.aggregateFromMyDeletedState(vm);
                    break;
                case SHARED_LIVE:
                    result = thisInstance.aggregateFromMySharedLiveState(vm);
                    break;
                case REPLICA_INCOMING:
                    result = thisInstance.aggregateFromMyReplicaIncomingState(vm);
                    break;
                case REPLICA:
                    result = thisInstance.aggregateFromMyReplicaState(vm);
                    break;
                case NONE:
                    throw new CannotAggregateException("Unsupported state NONE");
                case OPENSTACK_VOLUME:
                    result = thisInstance.aggregateFromOpenStackVM(vm);
                    break;
                default:
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Wrap a VirtualMachine instance into PelvemexVirtualMachine object if its not already. If the argument is already an
     * instance of PelvemexVirtualMachine this method simply returns the same and don't wrap it recursively.
     */
    public static PelvemexVirtualMachine wrap(VirtualMachine vm) {
        PelvemexVirtualMachine result = null;
        // Null in gives null out. An instance that is already a PelvemexVirtualMachine is returned
        // as is, never nested.
        if (vm != null) {
            if (!(vm instanceof PelvemexVirtualMachine)) {
                result = new PelvemexVirtualMachine(vm);
            } else {
                result = (PelvemexVirtualMachine) vm;
            }
        }

        return result;
    }

    public static Collection<VirtualMachine> wrap(Collection<VirtualMachine> vms) {
        // Null in gives null out. Otherwise it returns a new list in the same order, with each
        // element wrapped or passed through; null elements stay null.
        Collection<VirtualMachine> result = null;
        if (vms != null) {
            result = new ArrayList<VirtualMachine>();
            for (VirtualMachine vm : vms) {
                result.add(wrap(vm));
            }
        }
        return result;
    }

    /**
     * A static method which aggregate VirtualMachine collection to PelvemexVirtualMachine's container. Each of the input
     * VirtualMachines hold for a single UUID. If found appropriate in the container, the input VirtualMachine is
     * aggregated into the already existing PelvemexVirtualMachine instance. Otherwise a new instance of PelvemexVirtualMachine
     * gets created-wrapped around the input instance.
     *
     * @param container
     *            An instance of cached container, accumulates aggregated objects of PelvemexVirtualMachine
     * @param incomingCollection
     *            Incoming VirtualMachine's instances
     */
    public static void aggregate(Map<String, PelvemexVirtualMachine> container,
            Collection<VirtualMachine> incomingCollection) {
        if (incomingCollection != null && !incomingCollection.isEmpty()) {
            if (container == null) {
                container = new HashMap<String, PelvemexVirtualMachine>();
            }
            // Entries are keyed by each VM's uuid(). The first VM for a uuid is wrapped and
            // stored, and each later one is merged into that entry, so feeding LIVE and then
            // REPLICA for one uuid leaves a single LIVE_PLUS_REPLICA entry.
            for (VirtualMachine vm : incomingCollection) {
                String uuid = vm.uuid();
                PelvemexVirtualMachine existingTvm = container.get(uuid);
                if (existingTvm == null) {
                    // Not found in the existing map, just put as new entry
                    container.put(uuid, PelvemexVirtualMachine.wrap(vm));
                } else {
                    try {
                        PelvemexVirtualMachine aggregatedVm = PelvemexVirtualMachine.aggregate(existingTvm, vm);
                        container.put(uuid, aggregatedVm);
                    } catch (CannotAggregateException e) {
                        logger.warn("Attempt to aggreggate vms for uuid: " + uuid + " does not succeed. Error - "
                                + e.toString());
                    }
                }
            }
        }
    }

    @Override
    public boolean isSame(VirtualMachine anotherVm) {
        boolean result = false;
        // Only a VmwareVirtualMachine can match, and it matches when the configuration files do,
        // by VirtualMachineFile.isSame; null or any other implementation gives false.
        if (anotherVm != null && anotherVm instanceof VmwareVirtualMachine) {
            VmwareVirtualMachine vmwareAnotherVm = (VmwareVirtualMachine) anotherVm;
            if (getConfigurationFile().isSame(vmwareAnotherVm.getConfigurationFile())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Set last update timestamp (epoch in ms)
     */
    @Override
    public void setLastUpated(long timestampInMs) {
        // The timestamp goes to whichever reference getVmImpl picks, so with both set only the
        // live VM is updated and the synthetic record keeps its own value.
        getVmImpl().setLastUpated(timestampInMs);
    }

    /**
     * Get last update timestamp (epoch in ms).
     */
    @Override
    public long getLastUpdated() {
        return getVmImpl().getLastUpdated();
    }

    @Override
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        // Reports a match for any argument, null included.
        return true;
    }

    @Override
    public UuidType uuidType() {
        return getVmImpl().uuidType();
    }

    @Override
    public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled,
            String userName, SnapshotConsistency consistency,
            String snapshotName, long retentionMinutes,
            long replicaRetentionMinutes, String scheduleName) {
        return getVmImpl().snapshotWorkflow(scheduled, userName, consistency, snapshotName,
                retentionMinutes, replicaRetentionMinutes, scheduleName);
    }

    @Override
    public Set<Datastore> getDatastores() {
        // With no reference set this returns an empty set, whereas
        // getDisplayOnlyStorageContainers, getPath and getSubdir return null.
        if (getVmImpl() != null) {
            return getVmImpl().getDatastores();
        }
        return new HashSet<Datastore>();
    }

    @Override
    public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
        if (getVmImpl() != null) {
            return getVmImpl().getDisplayOnlyStorageContainers();
        }

        return null;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
       return getVmImpl().getSupportedSnapshotConsistencyTypes();
    }

    @Override
    public HypervisorType getHypervisorType() {
        // A live VM answers for itself. Otherwise the value is the last non-null type gathered
        // from a synthetic first VM and from aggregated VMs.
        if (liveVmRef != null) {
            return liveVmRef.getHypervisorType();
        } else {
            return hypervisorType;
        }
    }

    @Override
    public String getPath() {
        if (getVmImpl() != null) {
            return getVmImpl().getPath();
        }

        return null;
    }

    @Override
    public String getSubdir() {
        if (getVmImpl() != null) {
            return getVmImpl().getSubdir();
        }

        return null;
    }

    @Override
    public long getLastConfigChangedTimeInMs() {
        return getVmImpl().getLastConfigChangedTimeInMs();
    }

    @Override
    public void setLastConfigChangedTimeInMs(long timestampInMs) {
        getVmImpl().setLastConfigChangedTimeInMs(timestampInMs);
    }

    @Override
    public Workflow syncVmWorkflow(String username, boolean isSnapshotCrashConsistent,
            SyncVmParam param) throws SyncVmException {
        return getVmImpl().syncVmWorkflow(username, isSnapshotCrashConsistent, param);
    }

    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        return getVmImpl().isConfigurationFile(file);
    }

    @Override
    public void powerOn() throws VirtualMachineOperationException {
        // Power and inventory operations act on the live VM when one is held; otherwise they go to
        // the synthetic record.
        getVmImpl().powerOn();
    }

    @Override
    public void powerOff() throws VirtualMachineOperationException {
        getVmImpl().powerOff();
    }

    @Override
    public void removeFromInventory() throws VirtualMachineOperationException {
        getVmImpl().removeFromInventory();
    }

    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        // Every call throws UnsupportedOperationException; vmOnlyFiles, snapshotFiles and disks
        // give the listings that the wrapper does serve.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<VirtualMachineFile> mislocatedFiles() {
        return getVmImpl().mislocatedFiles();
    }

    @Override
    public CloneResult addDisks(List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        return getVmImpl().addDisks(vmdkFiles);
    }

    @Override
    public void deleteDisks(List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        getVmImpl().deleteDisks(vmdkFiles);
    }

    @Override
    public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
        return getVmImpl().snapshotPreCheckPasses();
    }

    @Override
    public Collection<VirtualMachineFile> baseExtentFiles() {
        return getVmImpl().baseExtentFiles();
    }

    @Override
    public RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload,
            int expireInSeconds)
            throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {
        return getVmImpl().createRelocateVmWorkflow(destination, offload, expireInSeconds);
    }

    @Override
    public String relocate(String destination)
            throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {
        return getVmImpl().relocate(destination);
    }

    @Override
    public String getManagerDisplayName() {
        return getVmImpl().getManagerDisplayName();
    }

    @Override
    public boolean isOwnerOfBaseExtents() {
        // Checks the merged disks of both references and stops at the first disk that owns its
        // base extents; with no disks the answer is false.
        boolean result = false;
        Collection<VirtualDisk> disks = disks();
        if (CollectionUtils.isNotEmpty(disks)) {
            for (VirtualDisk disk : disks) {
                if (disk.isOwnerOfBaseExtents()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public VirtualMachineCapability getCapability() {
        return getVmImpl().getCapability();
    }

    @Override
    public Integer getMemoryProvisionedMB() {
        return getVmImpl().getMemoryProvisionedMB();
    }

    @Override
    public Integer getNumCpu() {
        return getVmImpl().getNumCpu();
    }

    @Override
    public List<SharedDiskMode> getSharedModeOfDisks() {
        // Reads the wrapped VM's modes, which setSharedModeOfDisks below does not change.
        return getVmImpl().getSharedModeOfDisks();
    }

    @Override
    public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
        // Nothing needs to be done.
    }

    @Override
    public VmGuestOsInfo getGuestOsInfo() {
        return getVmImpl().getGuestOsInfo();
    }

    @Override
    public void setGuestOsInfo(VmGuestOsInfo osInfo) {
        // Stored on the reference getVmImpl picks, which is also where getGuestOsInfo reads it
        // back.
        getVmImpl().setGuestOsInfo(osInfo);
    }

    @Override
    public String getBiosUuid() {
        return getVmImpl().getBiosUuid();
    }

    @Override
    public String getHypervisorSubType() {
        return getVmImpl().getHypervisorSubType();
    }
}
