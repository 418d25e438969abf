/*
 * Holds a copy of a VirtualMachine's state in plain fields so that it can be turned into JSON with
 * Gson and later answer the VirtualMachine interface without reaching the hypervisor. The copy
 * constructor reads every value from a source VM and converts files, disks, datastores, tag
 * collections and capability into shim types through ShimAdapter. The no-argument constructor
 * serves Gson deserialization, after which repopulateRequiredReferences must be called to restore
 * the manager and each disk's link back to this VM. Read methods return the stored values, in some
 * cases through lazily built views typed to the interface. Power, inventory, disk, sync and
 * relocate operations throw instead of acting.
 */
package com.pelvemex.vm.shim;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.pelvemex.job.WorkflowFactory;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Shim VirtualMachine class holding a serializable copy of a VirtualMachine.
 *
 */
public class ShimVirtualMachine implements VirtualMachine {

    // Things we actually persist
    private Collection<ShimVirtualMachineFile> allVmFiles;
    private Collection<ShimVirtualDisk> disks;
    private ShimVirtualMachineFile configurationFile;
    private Set<ShimDatastore> datastores;
    /**
     * Stored as the same reference the source VM returned; the copy constructor does not adapt or
     * copy it.
     */
    private Collection<Long> filedIds;
    private HypervisorType hypervisorType;
    /**
     * Takes part in equals and hashCode, so setLastConfigChangedTimeInMs changes both.
     */
    private long lastConfigChangedTimeInMs;
    private String managerName;
    private String mor;
    private String path;
    private String subDir;
    private List<SnapshotConsistency> supportedSnapshotConsistencyTypes;
    private String pelvemexUuid;
    private boolean hasSnapshots;
    private String hostname;
    /**
     * Transient, so Gson neither writes nor restores it; it is null after deserialization until
     * repopulateRequiredReferences sets it.
     */
    private transient VirtualMachineManager manager;
    private String name;
    private String powerState;
    /**
     * The copy constructor first sets this to an empty list, so after that constructor it is never
     * null even when reading snapshot files failed.
     */
    private Collection<ShimVirtualMachineFile> snapshotFiles;
    private SupportMode supportMode;
    private ShimVirtualDisk swapFile;
    private VirtualMachineType syntheticType;
    private boolean template;
    private String typeDescription;
    private String uuid;
    private UuidType uuidType;
    private Collection<ShimVirtualMachineFile> vmOnlyFiles;
    private long lastUpdated;
    private Collection<ShimVirtualMachineFile> mislocatedFiles;
    /**
     * Computed once at construction; a failed pre-check on the source is stored as false.
     */
    private boolean snapshotPreCheckPasses;
    private List<ShimVirtualMachineTagCollection> tagCollections;
    private String managerNameDisplayName; // Manager name used in UI.
    private boolean ownerOfBaseExtents;
    /**
     * Kept in shim form so that Gson can serialize it; getCapability converts it back on each
     * call.
     */
    private ShimVirtualMachineCapability capability;
    /**
     * Assigned directly from the source VM without adaptation, and not part of equals or hashCode.
     */
    private List<DisplayStorageContainer> displayContainers;
    /**
     * Boxed so that a missing value stays null; equals and hashCode treat null as a distinct
     * value.
     */
    private Integer memoryProvisionedMB;
    private Integer numCpu;

    // TODO Serialization and equals/hashcode functions may have to
    // be changed.
    private String biosUuid;

    /**
     * Transient, so every instance gets its own lock from its constructor instead of sharing the
     * source VM's lock.
     */
    private transient Object tagCollectionsLock;
    /**
     * Transient although it takes part in equals and hashCode, so after a Gson round trip it is
     * null and baseExtentFiles() yields an empty view.
     */
    private transient Collection<ShimVirtualMachineFile> baseExtentFiles;

    // The members below must be transient as they only wrap the existing data
    // above.
    private transient Collection<VirtualMachineFile> allVmFiles_;
    private transient Collection<VirtualDisk> disks_;
    private transient Set<Datastore> datastores_;
    private transient Collection<VirtualMachineFile> snapshotFiles_;
    private transient Collection<VirtualMachineFile> vmOnlyFiles_;
    private transient Collection<VirtualMachineFile> mislocatedFiles_;
    private transient List<TagCollection> tagCollections_;
    private transient Collection<VirtualMachineFile> baseExtentFiles_;

    /**
     * Static, so Gson skips it as well.
     */
    private static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("vmManager");

    /*
     * Because this is deserialized using GSON and tagCollectionsLock is
     * transient, it is initialized here so that it is never null.
     */
    public ShimVirtualMachine() {
        tagCollectionsLock = new Object();
    }

    /**
     * Create a Shim Virtual Machine for the given VirtualMachine.
     *
     * @param vm
     *            Base virtual machine object used to create fields.
     */
    public ShimVirtualMachine(VirtualMachine vm) {
        // These assertions only run with assertions enabled; without them a null vm still ends
        // construction with a NullPointerException, because the catch block below calls vm.uuid().
        assert vm != null : "vm is null";
        assert vm.getTagCollectionsLock() != null : "vm tagCollectionsLock is null";

        // All files in the VM
        try {
            // Any Throwable is caught here, so allVmFiles stays null on failure; allVmFiles()
            // later turns that null into an empty list.
            allVmFiles = ShimAdapter.adaptToShimVirtualMachineFileCollection(vm.allVmFiles());
        } catch (Throwable e) {
            // Uses vm.uuid() because the uuid field is not assigned until further down.
            logger.debug2("Exception caught while getting all files for vm : " + vm.uuid() + " Exception : "
                    + e.toString());
        }

        // Stuff in allVmFiles
        disks = ShimAdapter.adaptToShimVirtualDiskCollection(vm.disks());
        configurationFile = ShimAdapter.adaptToShimVirtualMachineFile(vm.getConfigurationFile());

        datastores = ShimAdapter.adaptToShimDatastoreSet(vm.getDatastores());
        // Same list reference as the source, not an adapted copy.
        displayContainers = vm.getDisplayOnlyStorageContainers();

        // Get the tag collections
        synchronized (vm.getTagCollectionsLock()) {
            // Reads the source's tag collections while holding the source's own lock, so other
            // code that synchronizes on that lock cannot change them during the copy.
            tagCollections = ShimAdapter.adaptToShimVirtualMachineTagCollection(vm.getTagCollections());
        }

        // Stuff from the class itself
        filedIds = vm.getFileIds();
        hypervisorType = vm.getHypervisorType();
        lastConfigChangedTimeInMs = vm.getLastConfigChangedTimeInMs();
        managerName = vm.getManagerName();
        mor = vm.getMor();
        path = vm.getPath();
        subDir = vm.getSubdir();
        supportedSnapshotConsistencyTypes = vm.getSupportedSnapshotConsistencyTypes();
        pelvemexUuid = vm.getPelvemexUuid();
        hasSnapshots = vm.hasSnapshots();
        hostname = vm.hostname();
        name = vm.name();
        powerState = vm.powerState();
        ownerOfBaseExtents = vm.isOwnerOfBaseExtents();
        uuid = vm.uuid();

        // Set other private, transient fields
        tagCollectionsLock = new Object();

        // Calculate the snapshot files if available; on failure the list
        // stays empty
        snapshotFiles = new ArrayList<ShimVirtualMachineFile>();
        try {
            // The incomplete-VM setting is read from the appliance configuration at construction
            // time; the second argument is passed as the loggingLevel parameter of snapshotFiles.
            snapshotFiles = ShimAdapter.adaptToShimVirtualMachineFileCollection(
                    vm.snapshotFiles(ApplianceManagerImpl.getInstance().getAllowSnapshotIncompleteVm(), 5));
        } catch (Throwable e) {
            // By this point the uuid field is set, so it can be logged directly.
            logger.debug2("Exception caught while getting snapshot files for vm : " + uuid + " Exception : "
                    + e.toString());
        }

        supportMode = vm.supportMode();
        swapFile = ShimAdapter.adaptToShimVirtualDisk(vm.swapFile());
        syntheticType = vm.syntheticType();
        template = vm.template();
        typeDescription = vm.typeDescription();
        uuidType = vm.uuidType();
        vmOnlyFiles = ShimAdapter.adaptToShimVirtualMachineFileCollection(vm.vmOnlyFiles());

        lastUpdated = vm.getLastUpdated();
        mislocatedFiles = ShimAdapter.adaptToShimVirtualMachineFileCollection(vm.mislocatedFiles());
        baseExtentFiles = ShimAdapter.adaptToShimVirtualMachineFileCollection(vm.baseExtentFiles());

        // Only VirtualMachineOperationException is handled; any other exception from the pre-check
        // propagates and aborts construction.
        try {
            snapshotPreCheckPasses = vm.snapshotPreCheckPasses();
        } catch (VirtualMachineOperationException ex) {
            // A failed pre-check counts as not passing.
            snapshotPreCheckPasses = false;
        }

        managerNameDisplayName = vm.getManagerDisplayName();

        // Stored in shim form; getCapability converts back on every read.
        capability = ShimAdapter.adaptToShimVirtualMachineCapability(vm.getCapability());

        memoryProvisionedMB = vm.getMemoryProvisionedMB();
        numCpu = vm.getNumCpu();
        biosUuid = vm.getBiosUuid();
    }

    /**
     * A null persisted collection, as left by a failed read in the copy constructor, yields an
     * empty view instead of null; the view is built once and returned on every later call.
     */
    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        if (allVmFiles_ == null) {
            allVmFiles_ = Lists.newArrayList();
            if (allVmFiles != null) {
                allVmFiles_.addAll(allVmFiles);
            }
        }

        return allVmFiles_;
    }

    @Override
    public List<TagCollection> getTagCollections() {
        // Unlike allVmFiles(), a null persisted list gives null here, so callers must check for
        // null before iterating.
        if (tagCollections == null) {
            return null;
        }

        // The view keeps the same ShimVirtualMachineTagCollection instances as the persisted list,
        // typed as TagCollection.
        if (tagCollections_ == null) {
            tagCollections_ = new ArrayList<TagCollection>();
            tagCollections_.addAll(tagCollections);
        }

        return tagCollections_;
    }

    @Override
    public Object getTagCollectionsLock() {
        return tagCollectionsLock;
    }

    /**
     * The copy keeps no performance data, so each call returns a newly built VmStats.
     */
    @Override
    public VmStats currentVmPerformance() {
        return new VmStats();
    }

    @Override
    public Collection<VirtualDisk> disks() {
        // The view holds the same ShimVirtualDisk instances as the persisted collection, so
        // references set by repopulateRequiredReferences are visible through it.
        if (disks_ == null) {
            disks_ = Lists.newArrayList();
            disks_.addAll(disks);
        }

        return disks_;
    }

    @Override
    public VirtualMachineFile getConfigurationFile() {
        return configurationFile;
    }

    @Override
    public Set<Datastore> getDatastores() {
        // Built as a HashSet, so datastores equal to one another collapse into one entry and no
        // order is kept.
        if (datastores_ == null) {
            datastores_ = Sets.newHashSet();
            datastores_.addAll(datastores);
        }

        return datastores_;
    }

    @Override
    public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
        return displayContainers;
    }

    @Override
    public Collection<Long> getFileIds() {
        return filedIds;
    }

    @Override
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    @Override
    public long getLastConfigChangedTimeInMs() {
        return lastConfigChangedTimeInMs;
    }

    @Override
    public String getManagerName() {
        return managerName;
    }

    @Override
    public String getMor() {
        return mor;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getSubdir() {
        return subDir;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return supportedSnapshotConsistencyTypes;
    }

    @Override
    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    @Override
    public boolean hasSnapshots() {
        return hasSnapshots;
    }

    @Override
    public String hostname() {
        return hostname;
    }

    /**
     * Returns false for every argument, without inspecting the file.
     */
    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        return false;
    }

    /**
     * Identity here rests on the Pelvemex UUID alone, whatever the other attributes are.
     */
    @Override
    public boolean isSame(VirtualMachine anotherVm) {
        return pelvemexUuid.equals(anotherVm.getPelvemexUuid());
    }

    /**
     * Returns false for every VM passed in.
     */
    @Override
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        return false;
    }

    /**
     * Null on a deserialized shim until repopulateRequiredReferences has run.
     */
    @Override
    public VirtualMachineManager manager() {
        return manager;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Throws the unchecked UnsupportedOperationException rather than the declared
     * VirtualMachineOperationException, so a caller catching only the declared type does not catch
     * it; powerOn and removeFromInventory behave the same way.
     */
    @Override
    public void powerOff() throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void powerOn() throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String powerState() {
        return powerState;
    }

    @Override
    public void removeFromInventory() throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * This field is part of equals and hashCode, so changing it on a shim held in a hash-based
     * collection changes its hash.
     */
    @Override
    public void setLastConfigChangedTimeInMs(long timestampInMs) {
        lastConfigChangedTimeInMs = timestampInMs;
    }

    /**
     * The Pelvemex UUID drives isSame as well as equals and hashCode.
     */
    @Override
    public void setPelvemexUuid(String tUuid) {
        pelvemexUuid = tUuid;
    }

    /**
     * Delegates with loggingLevel 1; the overload ignores both arguments anyway.
     */
    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        return snapshotFiles(allowSnapshotIncompleteVm, 1);
    }

    /**
     * Both arguments are ignored and IncompleteVmException is never thrown here; the result is the
     * list captured at construction, so passing true or false gives the same elements.
     */
    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel)
            throws IncompleteVmException {
        if (snapshotFiles_ == null) {
            snapshotFiles_ = Lists.newArrayList();
            snapshotFiles_.addAll(snapshotFiles);
        }

        return snapshotFiles_;
    }

    /**
     * Passes this shim as the VM to WorkflowFactory, so the workflow is given the stored values of
     * this copy.
     */
    @Override
    public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled, String userName, SnapshotConsistency consistency,
            String snapshotName, long retentionMinutes, long replicaRetentionMinutes, String scheduleName) {
        return WorkflowFactory.getSnapshotListWorkflowByHypersiorType(this, scheduled, userName, consistency,
                snapshotName, retentionMinutes, replicaRetentionMinutes, scheduleName);
    }

    @Override
    public SupportMode supportMode() {
        return supportMode;
    }

    @Override
    public VirtualDisk swapFile() {
        return swapFile;
    }

    /**
     * Always throws SyncVmException naming the stored manager name; no workflow is ever returned.
     */
    @Override
    public Workflow syncVmWorkflow(String username, boolean isSnapshotCrashConsistent, SyncVmParam param)
            throws SyncVmException {
        throw new SyncVmException("Can not connect to the hypervsior '" + getManagerName() + "'");
    }

    @Override
    public VirtualMachineType syntheticType() {
        return syntheticType;
    }

    @Override
    public boolean template() {
        return template;
    }

    @Override
    public String typeDescription() {
        return typeDescription;
    }

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public UuidType uuidType() {
        return uuidType;
    }

    /**
     * The view is built once from vmOnlyFiles and reused on later calls.
     */
    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        if (vmOnlyFiles_ == null) {
            vmOnlyFiles_ = Lists.newArrayList();
            vmOnlyFiles_.addAll(vmOnlyFiles);
        }

        return vmOnlyFiles_;
    }

    /**
     * Like currentVmPerformance, returns a newly built VmStats with no stored data.
     */
    @Override
    public VmStats vmPerformance() {
        return new VmStats();
    }

    @Override
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * lastUpdated takes part in equals and hashCode, so calling this on a shim held in a HashSet
     * or used as a map key changes its hash.
     */
    @Override
    public void setLastUpated(long timestampInMs) {
        lastUpdated = timestampInMs;
    }

    /**
     * Built once from mislocatedFiles; this field is persisted but is not compared in equals or
     * hashCode.
     */
    @Override
    public Collection<VirtualMachineFile> mislocatedFiles() {
        if (mislocatedFiles_ == null) {
            mislocatedFiles_ = Lists.newArrayList();
            mislocatedFiles_.addAll(mislocatedFiles);
        }

        return mislocatedFiles_;
    }

    /**
     * Gson leaves transient and static fields out, so the output holds only the persisted fields,
     * not the manager, the lock, the lazy views or baseExtentFiles.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Set hypervisor type of the VM.
     */
    public void setHypervisorType(HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    /**
     * Set manager name of the VM.
     */
    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    /**
     * Set UUID of the VM.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Set name of the VM.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Repopulate the fields that were transient when serialized so this can be a VirtualMachine object again.
     *
     * @param manager
     *            Manager to use when populating transient fields
     */
    public void repopulateRequiredReferences(VirtualMachineManager manager) {
        this.manager = manager;
        for (ShimVirtualDisk disk : disks) {
            disk.repopulateRequiredReferences(this);
        }
    }

    /**
     * Covers exactly the fields that equals compares, so equal shims hash alike; booleans add 1231
     * or 1237, and each long is folded by XOR of its high and low 32 bits, so lastUpdated
     * 4294967297 (high 1, low 1) contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((allVmFiles == null) ? 0 : allVmFiles.hashCode());
        result = prime * result + ((configurationFile == null) ? 0 : configurationFile.hashCode());
        result = prime * result + ((datastores == null) ? 0 : datastores.hashCode());
        result = prime * result + ((disks == null) ? 0 : disks.hashCode());
        result = prime * result + ((filedIds == null) ? 0 : filedIds.hashCode());
        result = prime * result + (hasSnapshots ? 1231 : 1237);
        result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
        result = prime * result + ((hypervisorType == null) ? 0 : hypervisorType.hashCode());
        result = prime * result + ((int) (lastConfigChangedTimeInMs ^ (lastConfigChangedTimeInMs >>> 32)));
        result = prime * result + ((int) (lastUpdated ^ (lastUpdated >>> 32)));
        result = prime * result + ((managerName == null) ? 0 : managerName.hashCode());
        result = prime * result + ((mor == null) ? 0 : mor.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((memoryProvisionedMB == null) ? 0 : memoryProvisionedMB.hashCode());
        result = prime * result + ((numCpu == null) ? 0 : numCpu.hashCode());
        result = prime * result + ((powerState == null) ? 0 : powerState.hashCode());
        result = prime * result + ((snapshotFiles == null) ? 0 : snapshotFiles.hashCode());
        result = prime * result + ((subDir == null) ? 0 : subDir.hashCode());
        result = prime * result + ((supportMode == null) ? 0 : supportMode.hashCode());
        result = prime * result + ((supportedSnapshotConsistencyTypes == null) ? 0 : supportedSnapshotConsistencyTypes
                .hashCode());
        result = prime * result + ((swapFile == null) ? 0 : swapFile.hashCode());
        result = prime * result + ((syntheticType == null) ? 0 : syntheticType.hashCode());
        result = prime * result + (template ? 1231 : 1237);
        result = prime * result + ((pelvemexUuid == null) ? 0 : pelvemexUuid.hashCode());
        result = prime * result + ((typeDescription == null) ? 0 : typeDescription.hashCode());
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        result = prime * result + ((uuidType == null) ? 0 : uuidType.hashCode());
        result = prime * result + ((vmOnlyFiles == null) ? 0 : vmOnlyFiles.hashCode());
        result = prime * result + ((tagCollections == null) ? 0 : tagCollections.hashCode());
        result = prime * result + ((baseExtentFiles == null) ? 0 : baseExtentFiles.hashCode());
        result = prime * result + (ownerOfBaseExtents ? 1231 : 1237);
        return result;
    }

    /**
     * Accepts subclasses through instanceof; each reference field is compared null-safely, with
     * two nulls counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ShimVirtualMachine)) {
            return false;
        }
        // biosUuid, capability, displayContainers, managerNameDisplayName, mislocatedFiles and
        // snapshotPreCheckPasses are not compared, nor are the lazy views, so calling an accessor
        // never changes equality.
        ShimVirtualMachine other = (ShimVirtualMachine) obj;
        if (allVmFiles == null) {
            if (other.allVmFiles != null) {
                return false;
            }
        } else if (!allVmFiles.equals(other.allVmFiles)) {
            return false;
        }
        if (configurationFile == null) {
            if (other.configurationFile != null) {
                return false;
            }
        } else if (!configurationFile.equals(other.configurationFile)) {
            return false;
        }
        if (datastores == null) {
            if (other.datastores != null) {
                return false;
            }
        } else if (!datastores.equals(other.datastores)) {
            return false;
        }
        if (disks == null) {
            if (other.disks != null) {
                return false;
            }
        } else if (!disks.equals(other.disks)) {
            return false;
        }
        if (filedIds == null) {
            if (other.filedIds != null) {
                return false;
            }
        } else if (!filedIds.equals(other.filedIds)) {
            return false;
        }
        if (hasSnapshots != other.hasSnapshots) {
            return false;
        }
        if (hostname == null) {
            if (other.hostname != null) {
                return false;
            }
        } else if (!hostname.equals(other.hostname)) {
            return false;
        }
        if (hypervisorType == null) {
            if (other.hypervisorType != null) {
                return false;
            }
        } else if (!hypervisorType.equals(other.hypervisorType)) {
            return false;
        }
        if (lastConfigChangedTimeInMs != other.lastConfigChangedTimeInMs) {
            return false;
        }
        if (lastUpdated != other.lastUpdated) {
            return false;
        }
        if (managerName == null) {
            if (other.managerName != null) {
                return false;
            }
        } else if (!managerName.equals(other.managerName)) {
            return false;
        }
        if (mor == null) {
            if (other.mor != null) {
                return false;
            }
        } else if (!mor.equals(other.mor)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        if (memoryProvisionedMB == null) {
            if (other.memoryProvisionedMB != null) {
                return false;
            }
        } else if (!memoryProvisionedMB.equals(other.memoryProvisionedMB)) {
            return false;
        }
        if (numCpu == null) {
            if (other.numCpu != null) {
                return false;
            }
        } else if (!numCpu.equals(other.numCpu)) {
            return false;
        }
        if (powerState == null) {
            if (other.powerState != null) {
                return false;
            }
        } else if (!powerState.equals(other.powerState)) {
            return false;
        }
        if (snapshotFiles == null) {
            if (other.snapshotFiles != null) {
                return false;
            }
        } else if (!snapshotFiles.equals(other.snapshotFiles)) {
            return false;
        }
        if (subDir == null) {
            if (other.subDir != null) {
                return false;
            }
        } else if (!subDir.equals(other.subDir)) {
            return false;
        }
        if (supportMode == null) {
            if (other.supportMode != null) {
                return false;
            }
        } else if (!supportMode.equals(other.supportMode)) {
            return false;
        }
        if (supportedSnapshotConsistencyTypes == null) {
            if (other.supportedSnapshotConsistencyTypes != null) {
                return false;
            }
        } else if (!supportedSnapshotConsistencyTypes.equals(other.supportedSnapshotConsistencyTypes)) {
            return false;
        }
        if (swapFile == null) {
            if (other.swapFile != null) {
                return false;
            }
        } else if (!swapFile.equals(other.swapFile)) {
            return false;
        }
        if (syntheticType == null) {
            if (other.syntheticType != null) {
                return false;
            }
        } else if (!syntheticType.equals(other.syntheticType)) {
            return false;
        }
        if (template != other.template) {
            return false;
        }
        if (pelvemexUuid == null) {
            if (other.pelvemexUuid != null) {
                return false;
            }
        } else if (!pelvemexUuid.equals(other.pelvemexUuid)) {
            return false;
        }
        if (typeDescription == null) {
            if (other.typeDescription != null) {
                return false;
            }
        } else if (!typeDescription.equals(other.typeDescription)) {
            return false;
        }
        if (uuid == null) {
            if (other.uuid != null) {
                return false;
            }
        } else if (!uuid.equals(other.uuid)) {
            return false;
        }
        if (uuidType == null) {
            if (other.uuidType != null) {
                return false;
            }
        } else if (!uuidType.equals(other.uuidType)) {
            return false;
        }
        if (vmOnlyFiles == null) {
            if (other.vmOnlyFiles != null) {
                return false;
            }
        } else if (!vmOnlyFiles.equals(other.vmOnlyFiles)) {
            return false;
        }
        if (tagCollections == null) {
            if (other.tagCollections != null) {
                return false;
            }
        } else if (!tagCollections.equals(other.tagCollections)) {
            return false;
        }
        if (baseExtentFiles == null) {
            if (other.baseExtentFiles != null) {
                return false;
            }
        } else if (!baseExtentFiles.equals(other.baseExtentFiles)) {
            return false;
        }
        if (ownerOfBaseExtents != other.ownerOfBaseExtents) {
            return false;
        }
        return true;
    }

    /**
     * Always throws, naming the stored manager; deleteDisks, createRelocateVmWorkflow and relocate
     * below do the same, with their own declared exception types.
     */
    @Override
    public CloneResult addDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new VirtualMachineOperationException("Can not connect to the hypervsior '" + getManagerName() + "'");
    }

    @Override
    public void deleteDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new VirtualMachineOperationException("Can not connect to the hypervsior '" + getManagerName() + "'");
    }

    /**
     * Returns the result captured at construction; the declared exception is never thrown here.
     */
    @Override
    public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
        return this.snapshotPreCheckPasses;
    }

    @Override
    public Collection<VirtualMachineFile> baseExtentFiles() {
        // The null check matters because this persisted field is transient and so is null on any
        // deserialized shim, which then yields an empty view.
        if (baseExtentFiles_ == null) {
            baseExtentFiles_ = Lists.newArrayList();
            if (baseExtentFiles != null) {
                baseExtentFiles_.addAll(baseExtentFiles);
            }
        }

        return baseExtentFiles_;
    }

    @Override
    public RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload, int expireInSeconds)
            throws VirtualMachineManager.ConnectionError {
        throw new VirtualMachineManager.ConnectionError("Can not connect to the hypervsior '" + getManagerName() + "'");
    }

    @Override
    public String relocate(String destination) throws VirtualMachineManager.ConnectionError {
        throw new VirtualMachineManager.ConnectionError("Can not connect to the hypervsior '" + getManagerName() + "'");
    }

    @Override
    public String getManagerDisplayName() {
        return managerNameDisplayName;
    }

    @Override
    public boolean isOwnerOfBaseExtents() {
        return ownerOfBaseExtents;
    }

    /**
     * Converts the stored shim capability back through ShimAdapter on each call instead of caching
     * the result.
     */
    @Override
    public VirtualMachineCapability getCapability() {
        return ShimAdapter.adaptToVirtualMachineCapability(capability);
    }

    @Override
    public Integer getMemoryProvisionedMB() {
        return memoryProvisionedMB;
    }

    @Override
    public Integer getNumCpu() {
        return numCpu;
    }

    /**
     * Returns a new one-element list holding NONE on every call, whatever was passed to
     * setSharedModeOfDisks.
     */
    @Override
    public List<SharedDiskMode> getSharedModeOfDisks() {
        List<SharedDiskMode> returnList = new ArrayList<>();
        returnList.add(SharedDiskMode.NONE);
        return returnList;
    }

    /**
     * Discards the given modes; getSharedModeOfDisks is unaffected by this call.
     */
    @Override
    public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
    }

    /**
     * No guest OS information is kept, so this returns null and setGuestOsInfo discards its
     * argument.
     */
    @Override
    public VmGuestOsInfo getGuestOsInfo() {
        return null;
    }

    @Override
    public void setGuestOsInfo(VmGuestOsInfo osInfo) {
    }

    @Override
    public String getBiosUuid() {
        return biosUuid;
    }

    /**
     * Returns null for every shim; no subtype is stored.
     */
    @Override
    public String getHypervisorSubType() {
        return null;
    }
}
