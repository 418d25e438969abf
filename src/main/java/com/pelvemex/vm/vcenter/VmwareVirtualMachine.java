/*
 * Represents a VMware virtual machine, built from a cached inventory record, as the VirtualMachine
 * the rest of the system works with. The main constructor copies identity and state fields, wraps
 * each cached disk in a Disk, and builds a swap Disk. Files found later are appended through
 * addFile and fileNotOnDatastore. computeVmOnlyFiles uses the disk file paths gathered at
 * construction to pick out VM-only files. snapshotFiles filters the found files against base
 * extents, redo files and configured ignore lists, and refuses an incomplete VM unless told to
 * allow it. Power, inventory, disk and relocation operations go to the VirtualMachineManager by
 * managed object reference.
 */
package com.pelvemex.vm.vcenter;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.job.WorkflowFactory;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.SyncVmFileLevelRestoreFileNotFound;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.job.syncvm.vmware.SyncVmWorkflow;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationConfigException;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.util.vmware.VCenterPerformanceInstance;
import com.pelvemex.util.vmware.VirtualMachineCacheObj;
import com.pelvemex.util.vmware.VirtualMachineFileCacheObj;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.SyncVmPreChecker;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.config.VmConfigException;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Instance fields are declared at the end of the class. The no-argument constructor leaves all of
 * them at their Java defaults except type and tagCollectionsLock, which have initializers, so the
 * setters must fill in whatever a caller later reads.
 */
public class VmwareVirtualMachine implements VirtualMachine {
    private static final Logger logger = Logger.getLogger("vmManager");
    /**
     * 256 * 1024 = 262144 bytes. This is the size limit that includeCtkFilesIfConfigured passes to
     * readFile for each disk descriptor.
     */
    private static final long MAX_FILE_SIZE_READ = 256 * 1024;
    /**
     * SWAP_LABEL and NONPERSISTENT_LABEL give the swap Disk its label and mode, and EMPTY_STRING
     * replaces a null swap display path. snapshotFiles compares disk modes to NONPERSISTENT_LABEL
     * with equals, so interning does not affect that test.
     */
    private static final String SWAP_LABEL = "Swap".intern();
    private static final String EMPTY_STRING = "".intern();
    private static final String NONPERSISTENT_LABEL = "nonpersistent".intern();
    /**
     * Marked transient, so it is not carried along when the object is serialized.
     * resetTagCollectionsLock recreates it when it is null, and getTagCollectionsLock hands it to
     * callers.
     */
    protected transient Object tagCollectionsLock = new Object();
    /**
     * Starts as VMWARE. The main constructor may switch it to VMWARE_VVOL through
     * setHypervisorType, and the test setter can replace it.
     */
    private HypervisorType type = HypervisorType.VMWARE;

    /**
     * A file path paired with VMware type flags and an optional numeric id. equals and hashCode
     * look at the path only, but isSame also requires the same flag type. So list and set lookups
     * treat two Files with the same path and different types as one entry.
     */
    public static class File implements VirtualMachineFile {
        /**
         * -1 means no id is known. In that case fileId() falls back to a hash of the path.
         */
        public long fileId = -1;
        String path_;
        VmwareVmFileFlags flags_;

        public File(String path, VmwareVmFileFlags flags) {
            path_ = path;
            // Builds its own VmwareVmFileFlags from the given one rather than keeping the caller's
            // reference, so each File owns its flags.
            flags_ = new VmwareVmFileFlags(flags);
        }

        public File(String path, VmwareVmFileFlags flags, long fileId) {
            path_ = path;
            flags_ = new VmwareVmFileFlags(flags);
            this.fileId = fileId;
        }

        /**
         * The flags are rebuilt from the cached path and the name of the cached type. The cached
         * id is kept as it is, including -1.
         */
        public File(VirtualMachineFileCacheObj cacheObj) {
            path_ = cacheObj.getPath();
            flags_ = new VmwareVmFileFlags(cacheObj.getPath(), cacheObj.getType().toString());
            fileId = cacheObj.getFileId();
        }

        /**
         * Reads the id through fileId(), not the field. A source with id -1 and a non-blank path
         * therefore gives the copy a fixed id equal to the path hash.
         */
        public File(File source) {
            path_ = source.path();
            flags_ = new VmwareVmFileFlags(source.flags_);
            fileId = source.fileId();
        }

        @Override
        public String path() {
            return path_;
        }

        @Override
        public void setPath(String path) {
            path_ = path;
        }

        @Override
        public VmFileFlags flags() {
            return flags_;
        }

        @Override
        public long fileId() {
            // Falls back to String.hashCode widened to long, so the result can be negative and two
            // paths can collide. For example, the path "a" has hash 97, so fileId() returns 97. A
            // blank or null path keeps -1.
            if (fileId == -1 && StringUtils.isNotBlank(path())) {
                return path().hashCode();
            }
            return fileId;
        }

        @Override
        public String toString() {
            return "[VmwareVirtualMachine.File " + path_ + " " + flags_.toString() + " " + fileId() + "]";
        }

        @Override
        public boolean isSame(VirtualMachineFile anotherFile) {
            boolean result = false;
            // Returns true only when the other file carries VmwareVmFileFlags, both flag types are
            // equal, and the paths match exactly. The match is case-sensitive, consistent with
            // getIsCaseInsensitive.
            if (anotherFile != null && anotherFile.flags() instanceof VmwareVmFileFlags) {
                VmFileFlags otherVmwareFileFlags = anotherFile.flags();
                if (flags_.getType().equals(otherVmwareFileFlags.getType()) && path_.equals(anotherFile.path())) {
                    result = true;
                }
            }

            return result;
        }

        /**
         * Returns null instead of failing when no flags are set. The constructors shown always set
         * flags.
         */
        public VmFileFlags.Type type() {
            if (flags_ != null) {
                return flags_.getType();
            }
            return null;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((path_ == null) ? 0 : path_.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            File other = (File) obj;
            if (path_ == null) {
                if (other.path_ != null)
                    return false;
            } else if (!path_.equals(other.path_))
                return false;
            return true;
        }

        @Override
        public boolean getIsCaseInsensitive() {
            // Path comparisons for this file type are case-sensitive.
            return false;
        }

        @Override
        public DataProtocol getDataProtocol() {
            // Every VMware file here reports NFS as its data protocol.
            return DataProtocol.NFS;
        }
    }

    /**
     * An inner (non-static) class, so each Disk is bound to its VmwareVirtualMachine. getKey,
     * virtualMachine and the performance lookups use the enclosing VM, and the swap constructor
     * copies the VM's uuid.
     */
    public class Disk implements VirtualDisk {
        public String uuid_;
        public String label_;
        public String displayPath_;
        public SupportMode supportMode_;
        public String typeDescription_;
        public ArrayList<VirtualMachineFile> files_;
        public ArrayList<VirtualMachineFile> dataFiles_;
        public ArrayList<VirtualMachineFile> configFiles_;
        public ArrayList<VirtualMachineFile> baseExtents_;
        public String diskMode_;
        public VirtualDisk baseDisk_;
        /**
         * Package-private and written by the cache constructor, the swap constructor and
         * setLastUpated.
         */
        long lastUpdatedInMs;
        public boolean isDiskDrive_;
        public SyncVmConfig syncVmConfig;
        /**
         * False unless setOwnerOfBaseExtents sets it. The VM-level isOwnerOfBaseExtents checks
         * this flag on each disk.
         */
        public boolean ownerOfBaseExtents_;
        public Datastore datastore;

        /**
         * Returns the last non-empty path in iteration order, or an empty string if no path is
         * non-empty. For example, files "a.vmdk", "" and "a-flat.vmdk" give "a-flat.vmdk".
         */
        private String displayPathFromCacheObj(VirtualMachineCacheObj.Disk d) {
            String result = "";
            for (VirtualMachineFileCacheObj f : d.getFiles()) {
                if (StringUtils.isNotEmpty(f.getPath())) {
                    result = f.getPath();
                }
            }
            return result;
        }

        /**
         * Folds each file's support mode into one with combine. A disk without files keeps
         * SUPPORT_MODE_NULL.
         */
        private SupportMode supportModeFromCacheObj(VirtualMachineCacheObj.Disk d) {
            SupportMode result = SupportMode.SUPPORT_MODE_NULL;
            for (VirtualMachineFileCacheObj f : d.getFiles()) {
                SupportMode s = SupportMode.fromString(f.getSupportMode());
                result = result.combine(s);
            }
            return result;
        }

        /**
         * Joins distinct non-empty descriptions with ", ". A description is skipped when it
         * already appears as a substring of the text built so far. For example, "A", "B", "A"
         * gives "A, B", and "Disk" after "Disk Extent" is skipped.
         */
        private String descriptionFromCacheObj(VirtualMachineCacheObj.Disk d) {
            String result = "";
            for (VirtualMachineFileCacheObj f : d.getFiles()) {
                String d2 = f.getTypeDescription();
                if (!StringUtils.isEmpty(d2) && !result.contains(d2)) {
                    if ("".equals(result)) {
                        result = d2;
                    } else {
                        result = result + ", " + d2;
                    }
                }
            }
            return result;
        }

        /**
         * Leaves every list and string null, so callers must set the public fields before using
         * the accessors.
         */
        @SuppressWarnings("unused")
        public Disk() {}

        /**
         * Builds a disk from its cached record. Every file goes into files_. Only diskExtent files
         * also go into dataFiles_, and only diskDescriptor files into configFiles_. Files of any
         * other type appear in files_ alone. baseExtents_ starts empty and baseDisk_ null.
         */
        public Disk(VirtualMachineCacheObj.Disk d) {
            uuid_ = d.getUuid();
            label_ = d.getLabel();
            displayPath_ = displayPathFromCacheObj(d);
            supportMode_ = supportModeFromCacheObj(d);
            typeDescription_ = descriptionFromCacheObj(d);
            lastUpdatedInMs = d.getLastUpdated();
            files_ = new ArrayList<VirtualMachineFile>();
            dataFiles_ = new ArrayList<VirtualMachineFile>();
            configFiles_ = new ArrayList<VirtualMachineFile>();
            baseExtents_ = new ArrayList<VirtualMachineFile>();
            baseDisk_ = null;
            Collection<VirtualMachineFileCacheObj> originals = d.getFiles();
            for (VirtualMachineFileCacheObj original : originals) {
                File f = new File(original);
                files_.add(f);
                // These are two exclusive type tests, so a file is never put in both dataFiles_
                // and configFiles_.
                if (f.flags().getType() == VmFileFlags.Type.diskExtent) {
                    dataFiles_.add(f);
                } else if (f.flags().getType() == VmFileFlags.Type.diskDescriptor) {
                    configFiles_.add(f);
                }
            }
            diskMode_ = d.getDiskMode();
            // Cached disks are real disk drives. The swap Disk sets this to false.
            isDiskDrive_ = true;
            datastore = d.getDatastore();
        }

        @Override
        public String getKey() {
            // The key is derived from both the enclosing VM and this disk, so the same disk object
            // under another VM gets a different key.
            return VirtualMachineUtil.virtualDiskKey(VmwareVirtualMachine.this, this);
        }

        /**
         * Builds the swap pseudo-disk. It copies the VM's uuid, which is why the main constructor
         * sets uuid_ before calling this. With an empty or null collection only uuid_ is set and
         * every other field stays null. The main constructor calls this only with a non-empty
         * collection.
         */
        public Disk(Collection<VirtualMachineFileCacheObj> files) {
            uuid_ = VmwareVirtualMachine.this.uuid();
            if (CollectionUtils.isNotEmpty(files)) {
                label_ = SWAP_LABEL;
                // The display path and description come from the first file in the collection's
                // iteration order. A null path becomes the shared empty string.
                displayPath_ = files.iterator().next().getPath();
                if (displayPath_ == null) {
                    displayPath_ = EMPTY_STRING;
                }
                supportMode_ = SupportMode.SUPPORT_MODE_YES;
                typeDescription_ = files.iterator().next().getTypeDescription();
                dataFiles_ = new ArrayList<VirtualMachineFile>();
                // Every swap file becomes a data file, whatever its type, and files_ is a separate
                // list holding the same File objects.
                for (VirtualMachineFileCacheObj file : files) {
                    dataFiles_.add(new File(file));
                }
                files_ = new ArrayList<VirtualMachineFile>();
                files_.addAll(dataFiles_);
                configFiles_ = new ArrayList<VirtualMachineFile>();
                baseExtents_ = new ArrayList<VirtualMachineFile>();
                // Marked nonpersistent and not a disk drive, with the timestamp taken at
                // construction. snapshotFiles only scans disks(), which does not include this swap
                // Disk.
                diskMode_ = NONPERSISTENT_LABEL;
                lastUpdatedInMs = System.currentTimeMillis();
                isDiskDrive_ = false;
            }
        }

        @Override
        public String uuid() {
            return uuid_;
        }

        @Override
        public VirtualMachine virtualMachine() {
            return VmwareVirtualMachine.this;
        }

        @Override
        public String label() {
            return label_;
        }

        @Override
        public String displayPath() {
            return displayPath_;
        }

        @Override
        public SupportMode supportMode() {
            return supportMode_;
        }

        @Override
        public String typeDescription() {
            return typeDescription_;
        }

        @Override
        public Collection<VirtualMachineFile> files() {
            return files_;
        }

        @Override
        public Collection<VirtualMachineFile> dataFiles() {
            return dataFiles_;
        }

        @Override
        public Collection<VirtualMachineFile> configFiles() {
            return configFiles_;
        }

        @Override
        public Collection<VirtualMachineFile> baseExtents() {
            return baseExtents_;
        }

        @Override
        public VirtualDisk baseDisk() {
            return baseDisk_;
        }

        @Override
        public Datastore getDatastore() {
            return datastore;
        }

        @Override
        public DiskStats diskPerformance() {
            // The lookup uses the VM uuid and this disk's uuid. For the swap Disk the two are the
            // same value. performanceInstance must have been set by the main constructor or
            // setPerfManager.
            return performanceInstance.getStatsForDisk(VmwareVirtualMachine.this.uuid(), this.uuid());
        }

        @Override
        public DiskStats currentDiskPerformance() {
            return performanceInstance.getStatsForDiskCurrent(VmwareVirtualMachine.this.uuid(), this.uuid());
        }

        public String diskMode() {
            return diskMode_;
        }

        @Override
        public boolean synthetic() {
            return false;
        }

        @Override
        public String toString() {
            // Lists only data, config and base extent paths. Files of other types that are in
            // files_ alone do not appear.
            String result =
                    "[VmwareVirtualMachine.Disk uuid=" + uuid_ + " label=" + label_ + " displayPath=" + displayPath_ + " supportMode="
                            + supportMode_ + " description=" + typeDescription_ + " diskMode=" + diskMode_ + " ";
            result += "[dataFiles";
            for (VirtualMachineFile f : dataFiles_) {
                result += " " + f.path();
            }
            result += "] ";
            result += "[configFiles";
            for (VirtualMachineFile f : configFiles_) {
                result += " " + f.path();
            }
            result += "] [baseExtents";

            for (VirtualMachineFile f : baseExtents_) {
                result += " " + f.path();
            }
            result += "]]";
            return result;
        }

        @Override
        public void setLastUpated(long timestampInMs) {
            this.lastUpdatedInMs = timestampInMs;
        }

        @Override
        public long getLastUpdated() {
            return lastUpdatedInMs;
        }

        @Override
        public boolean isDiskDrive() {
            return isDiskDrive_;
        }

        @Override
        public SyncVmConfig getSyncVmConfig() {
            return this.syncVmConfig;
        }

        @Override
        public void setSyncVmConfig(SyncVmConfig config) {
            this.syncVmConfig = config;
        }

        @Override
        public String displayName() {
            return this.label();
        }

        @Override
        public boolean isOwnerOfBaseExtents() {
            return this.ownerOfBaseExtents_;
        }

        @Override
        public void setOwnerOfBaseExtents(boolean ownerOrBaseExtents) {
            this.ownerOfBaseExtents_ = ownerOrBaseExtents;
        }

        @Override
        public SharedDiskMode getSharedDiskMode() {
            // VMware disks always report NONE, and the setter below ignores any other mode.
            return SharedDiskMode.NONE;
        }

        @Override
        public void setSharedDiskMode(SharedDiskMode mode) {
            // Do nothing
        }
    }

    public VmwareVirtualMachine() {
    }

    /**
     * Builds the VM from a cache record in this order. Identity and state fields are copied first.
     * copyVirtualDiskInfo then fills disks_ and returns every disk file path, and the swap Disk
     * and its paths follow. files_ and mislocatedFiles_ start empty and are filled later through
     * addFile and fileNotOnDatastore.
     */
    public VmwareVirtualMachine(VirtualMachineManager vmm, VCenterPerformanceInstance perf,
            VirtualMachineCacheObj vm, List<Datastore> datastores) {
        this.vmManager = vmm;
        this.performanceInstance = perf;
        name_ = vm.getName();
        uuid_ = vm.getVCenterUuid();
        mor_ = vm.getMor();
        hostname_ = vm.getHostname();
        hasSnapshots_ = vm.hasSnapshots();
        template_ = vm.isTemplate();
        powerState_ = vm.getPowerState();
        supportMode_ = SupportMode.fromString(vm.getSupportMode());
        lastUpdatedInMs = vm.getLastUpdated();
        typeDescription_ = vm.getTypeDescription();
        memoryProvisionedMB = vm.getMemoryProvisionedMB();
        numCpu = vm.getNumCpu();

        // The returned set holds every cached disk file path. computeVmOnlyFiles reads it and then
        // clears the field to null.
        temporaryDiskFiles_ = copyVirtualDiskInfo(vm);

        vNodePath_ = vm.getPath();

        Collection<VirtualMachineFileCacheObj> swapFiles = vm.getSwapFiles();
        if (CollectionUtils.isNotEmpty(swapFiles)) {
            // The swap Disk is built after uuid_ is assigned above, because its constructor copies
            // the VM uuid.
            swapFile_ = new Disk(swapFiles);
            for (VirtualMachineFileCacheObj swapFile : swapFiles) {
                temporaryDiskFiles_.add(swapFile.getPath());
            }
        } else {
            swapFile_ = null;
        }
        files_ = new ArrayList<VirtualMachineFile>();
        mislocatedFiles_ = new ArrayList<VirtualMachineFile>();
        // The datastores are copied into a new HashSet, so later changes to the caller's list do
        // not reach this VM. A null or empty list leaves the set empty.
        this.datastores = new HashSet<Datastore>();
        if (datastores != null && !datastores.isEmpty()) {
            this.datastores.addAll(datastores);
        }
        // Set hypervisor type.
        setHypervisorType(datastores);
        this.tagCollections = vm.getTagCollections();
        this.guestOsInfo = vm.getGuestOsInfo();
        this.biosUuid = vm.getBiosUuid();
    }

    /**
     * If any datastore is VVOL, the type becomes VMWARE_VVOL. For example, a non-VVOL datastore
     * plus a VVOL datastore gives VMWARE_VVOL. A non-empty list with no VVOL datastore leaves type
     * as it was, and a null or empty list sets VMWARE.
     */
    private void setHypervisorType(List<Datastore> datastores) {
        if (CollectionUtils.isNotEmpty(datastores)) {
            // VM can have multiple datastores. Going with any vvol datastore for the VM is vvol VM.
            for (Datastore ds : datastores) {
                if (Datastore.DatastoreType.VVOL == ds.getDatastoreType()) {
                    this.type = HypervisorType.VMWARE_VVOL;
                }
            }
        } else {
            this.type = HypervisorType.VMWARE;
        }
    }

    /**
     * Replaces disks_ with a fresh list of wrapped disks as a side effect. The returned set drops
     * duplicate paths shared between disks.
     */
    private Set<String> copyVirtualDiskInfo(VirtualMachineCacheObj vm) {
        Set<String> diskFiles = new HashSet<String>();
        disks_ = new ArrayList<VirtualDisk>();
        Collection<VirtualMachineCacheObj.Disk> originals = vm.getDisks();
        for (VirtualMachineCacheObj.Disk original : originals) {
            disks_.add(new Disk(original));
            Collection<VirtualMachineFileCacheObj> files = original.getFiles();
            for (VirtualMachineFileCacheObj f : files) {
                diskFiles.add(f.getPath());
            }
        }
        return diskFiles;
    }

    /**
     * The pattern has an escaped dot, "REDO_", then six of any character, anchored at the end of
     * the path. For example, "disk.vmdk.REDO_a1b2c3" yields the suffix ".REDO_a1b2c3".
     */
    private static final String REDO_SUFFIX_PATTERN = ".REDO_......";
    private static final Pattern redoFilePattern = Pattern.compile("\\" + REDO_SUFFIX_PATTERN + "$");

    /**
     * Records a file that lives outside the datastore, with id -1. The duplicate check uses
     * File.equals, so a second call with the same path but different flags is ignored.
     */
    public void fileNotOnDatastore(String pathWithDatastore, VmwareVmFileFlags flags) {
        VirtualMachineFile file = new File(pathWithDatastore, flags, -1);
        if (!mislocatedFiles_.contains(file)) {
            mislocatedFiles_.add(file);
        }
    }

    /**
     * Can only set SUPPORT_MODE_MISSING_DISKS and never clears it. It goes through
     * mislocatedFiles(), so files removed by the type or extension ignore lists do not count.
     */
    public void computeSupportMode() {
        if (CollectionUtils.isNotEmpty(mislocatedFiles())) {
            supportMode_ = SupportMode.SUPPORT_MODE_MISSING_DISKS;
        }
    }

    /**
     * Uses id -1, so fileId() later reports the path hash. No overload checks for an existing
     * entry, so repeated calls add duplicates.
     */
    public void addFile(String pathWithoutDatastore, VmwareVmFileFlags flags) {
        addFile(pathWithoutDatastore, flags, -1);
    }

    public void addFile(String pathWithoutDatastore, VmwareVmFileFlags flags, long fileId) {
        files_.add(new File(pathWithoutDatastore, flags, fileId));
    }

    public void addFile(File file) {
        files_.add(file);
    }

    /**
     * Expects a non-null path. For example, "/Datacenters/DC1/vm/Folder/myvm" becomes
     * "DC1/vm/Folder/myvm", then "DC1 > Folder/myvm", and cutting at the last "/" gives "DC1 >
     * Folder".
     */
    public void setPath(String vNodePath) {
        // 1. eliminate "Datacenters" out of path
        vNodePath = vNodePath.replace("/Datacenters/", "");
        // 2. replace /vm/ with > as to make path presentable in UI and
        // distinguishable on backend
        vNodePath = vNodePath.replace("/vm/", " > ");

        // Only an index above zero counts. For example, "/Datacenters/DC1/vm/myvm" becomes "DC1 >
        // myvm", which has no "/" left, so the cut happens at " > " at index 3 and gives "DC1".
        int vmNameIndex = vNodePath.lastIndexOf("/");
        if (vmNameIndex > 0) {
            // set path as per top level folder
            vNodePath = vNodePath.substring(0, vmNameIndex);
        } else {
            // No folder separator left; strip the VM name after the last " > ".
            vmNameIndex = vNodePath.lastIndexOf(" > ");
            if (vmNameIndex > 0) {
                vNodePath = vNodePath.substring(0, vmNameIndex);
            }
        }
        vNodePath_ = vNodePath;
    }

    @Override
    public String name() {
        return name_;
    }

    public void setName(String name) {
        this.name_ = name;
    }

    @Override
    public String uuid() {
        return uuid_;
    }

    public void setUuid(String uuid) {
        this.uuid_ = uuid;
    }

    @Override
    public String getMor() {
        return mor_;
    }

    @Override
    public List<TagCollection> getTagCollections() {
        return tagCollections;
    }

    @Override
    public Object getTagCollectionsLock() {
        return tagCollectionsLock;
    }

    @Override
    public VirtualMachineType syntheticType() {
        // A VM built from live inventory always reports LIVE.
        return VirtualMachineType.LIVE;
    }

    @Override
    public String hostname() {
        return hostname_;
    }

    @Override
    public boolean template() {
        return template_;
    }

    @Override
    public boolean hasSnapshots() {
        return hasSnapshots_;
    }

    @Override
    public String powerState() {
        return powerState_;
    }

    @Override
    public SupportMode supportMode() {
        return supportMode_;
    }

    @Override
    public String typeDescription() {
        return typeDescription_;
    }

    @Override
    public VirtualMachineManager manager() {
        return vmManager;
    }

    public void setManager(VirtualMachineManager manager) {
        this.vmManager = manager;
    }

    public void setPerfManager(VCenterPerformanceInstance performanceInstance) {
        this.performanceInstance = performanceInstance;
    }

    public void resetTagCollectionsLock() {
        // Only creates a new lock when the field is null, for example after deserialization
        // skipped the transient field. An existing lock is kept.
        if (this.tagCollectionsLock == null) {
            this.tagCollectionsLock = new Object();
        }
    }

    @Override
    public String getManagerName() {
        // Returns null rather than failing when no manager is set.
        return (manager() != null) ? manager().managerName() : null;
    }

    @Override
    public VirtualDisk swapFile() {
        return swapFile_;
    }

    @Override
    public Collection<VirtualDisk> disks() {
        return disks_;
    }

    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        // Stays null until computeVmOnlyFiles has run.
        return vmOnlyFiles_;
    }

    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        // Returns the internal list itself, not a copy, so changes made by the caller change this
        // VM.
        return files_;
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        // Uses logging level 1, which is below the threshold of 4, so the result is always logged
        // at debug level.
        return snapshotFiles(allowSnapshotIncompleteVm, 1);
    }

    /**
     * Every disk in disks() must be a Disk with a non-null mode, because each is cast and its mode
     * compared. The method first collects base extent paths and redo suffixes from the disks. It
     * then filters files_, and when incomplete VMs are not allowed it throws if any relevant
     * mislocated file remains.
     */
    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel) throws IncompleteVmException {
        // Figure out base extents.
        Set<String> baseExtentPaths = new HashSet<String>();
        // Figure out REDO suffixes (used for nonpersistent disks.)
        Set<String> redoSuffixes = new HashSet<String>();
        for (VirtualDisk d : disks()) {
            for (VirtualMachineFile f : d.baseExtents()) {
                baseExtentPaths.add(f.path());
            }
            Disk vmwareDisk = (Disk) d;
            // Only nonpersistent disks, whether plain or independent, contribute redo suffixes.
            if (vmwareDisk.diskMode().equals(NONPERSISTENT_LABEL) || vmwareDisk.diskMode().equals("independent_nonpersistent")) {
                for (VirtualMachineFile f : d.dataFiles()) {
                    if (f.flags().getType() == VmFileFlags.Type.diskExtent) {
                        Matcher m = redoFilePattern.matcher(f.path());
                        // find honors the end anchor, so only a suffix at the very end is taken.
                        // Any file in the VM whose path ends with that suffix is then dropped,
                        // whichever disk it belongs to.
                        if (m.find()) {
                            redoSuffixes.add(m.group());
                        }
                    }
                }
            }
        }
        List<VirtualMachineFile> ret = new ArrayList<VirtualMachineFile>();
        // Mislocated files are ignored here. The assertion, checked only when assertions are
        // enabled, confirms that no path is in both lists.
        if (allowSnapshotIncompleteVm) {
            ret = filteredFiles(files_, baseExtentPaths, redoSuffixes);
            assert !CollectionUtils.containsAny(files_, mislocatedFiles_) : "Found mislocated file in files_: " + files_
                    + ", mislocatedFiles: " + mislocatedFiles_;
        } else {
            // Mislocated files pass through the type, extension and redo filters, but not the base
            // extent filter. Any survivor aborts the call. For example, survivors a and b produce
            // the message text "a , b".
            List<VirtualMachineFile> filteredMislocatedFiles = filteredFiles(mislocatedFiles_,
                    new HashSet<String>(), redoSuffixes);
            if (!filteredMislocatedFiles.isEmpty()) {
                logger.debug("mislocated files: " + filteredMislocatedFiles.toString());
                StringBuilder mislocatedFilenames = new StringBuilder();
                int fileNum = 0;
                for (VirtualMachineFile misLocatedFile : filteredMislocatedFiles) {
                    if (fileNum != 0) {
                        mislocatedFilenames.append(" , ");
                    }
                    fileNum += 1;
                    mislocatedFilenames.append(misLocatedFile.path());
                }
                throw new IncompleteVmException("One or more files: '" + mislocatedFilenames + "' associated with the VM do not reside on this "
                        + "datastore.");
            }
            ret = filteredFiles(files_, baseExtentPaths, redoSuffixes);
        }

        // Builds a copy used only for logging, leaving out swap and uwswap files.
        ArrayList<VirtualMachineFile> tmpMislocatedFiles_ = new ArrayList<VirtualMachineFile>();
        if (CollectionUtils.isNotEmpty(mislocatedFiles_)) {
            for (VirtualMachineFile file : mislocatedFiles_) {
                VmFileFlags.Type fileType = file.flags().getType();
                // Swap files are left out of the logged mislocated files.
                if (VmFileFlags.Type.swap != fileType && VmFileFlags.Type.uwswap != fileType) {
                    tmpMislocatedFiles_.add(file);
                }
            }
        }
        // Callers pass 4 or more to suppress this debug line.
        if (loggingLevel < 4) {
            logger.debug("snapshotFiles(): " + ret.toString() + ", mislocatedFiles: " + tmpMislocatedFiles_);
        }
        return ret;

    }

    /**
     * Checks run in a fixed order: the type ignore list, then an exact base extent path, then a
     * redo suffix, then an extension ignore suffix. Input order is preserved in the output. Both
     * ignore lists are fetched again on every call.
     */
    private List<VirtualMachineFile> filteredFiles(List<VirtualMachineFile> files,
            Set<String> baseExtentPaths, Set<String> redoSuffixes) {
        ArrayList<VirtualMachineFile> ret = new ArrayList<VirtualMachineFile>();
        List<VmFileFlags.Type> snapshotFileTypeIgnoreList = VmwareVCenterAdv
                .getSnapshotFileTypeIgnoreList();
        List<String> snapshotFileExtensionIgnoreList = VmwareVCenterAdv
                .getSnapshotFileExtensionIgnoreList();
        for (VirtualMachineFile f : files) {
            VmFileFlags.Type fileType = f.flags().getType();
            if (snapshotFileTypeIgnoreList.contains(fileType)) {
                // Swap files are skipped without logging.
                if (VmFileFlags.Type.swap != fileType && VmFileFlags.Type.uwswap != fileType) {
                    logger.debug("snapshotFiles skipping file " + f.path() + " of type "
                            + f.flags().getType() + " for VM " + uuid_);
                }
                continue;
            }
            if (baseExtentPaths.contains(f.path())) {
                logger.debug("snapshotFiles skipping base extent file " + f.path()
                        + " for VM " + uuid_);
                continue;
            }
            boolean skip = false;
            for (String s : redoSuffixes) {
                if (f.path().endsWith(s)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                // With an empty extension list this step is skipped and every file that reached it
                // is kept.
                if (snapshotFileExtensionIgnoreList.size() > 0) {
                    for (String s : snapshotFileExtensionIgnoreList) {
                        if (f.path().endsWith(s)) {
                            logger.debug("snapshotFiles skipping file " + f.path()
                                    + " because of its extension, for VM " + uuid_);
                            skip = true;
                            break;
                        }
                    }
                }
            }
            if (!skip) {
                ret.add(f);
            }
        }
        return ret;
    }

    /**
     * Copies each file of files_ whose path is not a known disk or swap file. Every entry must be
     * a File, which holds because every addFile overload adds a File. Because this clears
     * temporaryDiskFiles_, it must run once, after the constructor and after files are added.
     */
    public void computeVmOnlyFiles() {
        vmOnlyFiles_ = new ArrayList<VirtualMachineFile>();
        for (VirtualMachineFile f : files_) {
            if (!temporaryDiskFiles_.contains(f.path())) {
                // The copy constructor fixes each id. A file added with -1 keeps its path hash as
                // its id from here on.
                vmOnlyFiles_.add(new File((File) f));
            }
        }
        temporaryDiskFiles_ = null;
    }

    @Override
    public VmStats vmPerformance() {
        // Needs performanceInstance to have been set by the main constructor or setPerfManager.
        return performanceInstance.getStatsForVM(uuid());
    }

    @Override
    public VmStats currentVmPerformance() {
        return performanceInstance.getStatsForVMCurrent(uuid());
    }

    @Override
    public String toString() {
        // Mislocated paths are prefixed with "*" so they stand apart from the found files.
        String result =
                "[VmwareVirtualMachine uuid=" + uuid_ + " name=" + name_ + " hostname=" + hostname_ + " template="
                        + template_ + " hasSnapshots=" + hasSnapshots_ + " powerState=" + powerState_
                        + " supportMode=" + supportMode_ + " typeDescription=" + typeDescription_;
        if (files_ != null) {
            for (VirtualMachineFile f : files_) {
                result += " " + f.path();
            }
        } else {
            result += " files_=null ";
        }

        if (mislocatedFiles_ != null) {
            for (VirtualMachineFile f : mislocatedFiles_) {
                result += " *" + f.path();
            }
        } else {
            result += " mislocatedFiles_=null ";
        }

        if (tagCollections != null) {
            result += " tags=";
            for (TagCollection tagCollection : tagCollections) {
                result += tagCollection.getTagCollectionAsString();
            }
        }
        if (guestOsInfo != null) {
            result += guestOsInfo.toString();
        }

        result += "]";
        return result;
    }

    @Override
    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    @Override
    public void setPelvemexUuid(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
    }

    /**
     * Scans files_ in list order. The first file with the MASTERCONFIG flag wins at once.
     * Otherwise the diskExtent with the smallest fileId() is returned, and on a tie the earlier
     * file is kept. For example, extents with ids 42, 17 and 30 give 17. The result is null when
     * there is no candidate.
     */
    @Override
    public VirtualMachineFile getConfigurationFile() {
        VirtualMachineFile ret = null;
        VirtualMachineFile dataFile = null;
        // Return file with MASTERCONFIG flag or the smallest fileId extent file found.
        if (this.files_ != null && !this.files_.isEmpty()) {
            for (VirtualMachineFile f : this.files_) {
                if (f.flags().flag(VirtualMachineFileFlags.FLAG_MASTERCONFIG)) {
                    ret = f;
                    break;
                }
                if (f.flags().getType().equals(VmFileFlags.Type.diskExtent)) {
                    if (dataFile != null) {
                        if (dataFile.fileId() > f.fileId()) {
                            dataFile = f;
                        }
                    } else {
                        dataFile = f;
                    }
                }
            }
        }
        if (ret == null) {
            return dataFile;
        }
        return ret;
    }

    @Override
    public Collection<Long> getFileIds() {
        // Always empty, so the file-id check in isSameAttributes only passes when the other VM
        // also reports an equal, empty list.
        return Collections.emptyList();
    }

    /**
     * Two VMware VMs that both lack a configuration file count as the same. Any other type of VM
     * never matches. Otherwise the result is File.isSame on the two configuration files, which
     * needs equal paths and equal flag types.
     */
    @Override
    public boolean isSame(VirtualMachine anotherVm) {
        boolean result = false;
        if (anotherVm != null && anotherVm instanceof VmwareVirtualMachine) {
            VmwareVirtualMachine vmwareAnotherVm = (VmwareVirtualMachine) anotherVm;

            if (this.getConfigurationFile() == null) {
                if (vmwareAnotherVm.getConfigurationFile() == null) {
                    return true;
                }
                return false;
            }
            if (this.getConfigurationFile().isSame(vmwareAnotherVm.getConfigurationFile())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs without forcing, so a subdir that is already non-blank is kept.
     */
    public void discoverSubdir() {
        discoverSubdir(false);
    }

    public void discoverSubdir(boolean forcedDiscovery) {
        if (!forcedDiscovery && StringUtils.isNotBlank(subdir_)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        VirtualMachineFile vmConfigFile = getConfigurationFile();

        String relativeMountDir = null;
        // A relative mount directory is used only when the VM has exactly one datastore. With
        // several datastores the configuration path is parsed instead.
        if (CollectionUtils.isNotEmpty(datastores) && datastores.size() == 1) {
            Datastore ds = datastores.iterator().next();
            relativeMountDir = ds.getRelativeMountDirectory();
        }

        if (relativeMountDir != null) {
            sb.append(relativeMountDir);
        } else if (vmConfigFile != null && (vmConfigFile.path() != null) && !vmConfigFile.path().startsWith("/pelvemex/")) {
            // Example: config path "vols/myvm/myvm.vmx" with name "myvm" finds the name at index
            // 5, giving "vols". The first occurrence of the name is used. If the name is at index
            // 0, nothing is appended and subdir stays empty. Paths under "/pelvemex/" are not
            // parsed.
            int vmNamePos = vmConfigFile.path().indexOf(name_);
            if (vmNamePos > 0) {
                // Stops one character before the name to drop the separator. In the example
                // "vols/myvm/myvm.vmx", substring(0, 4) gives "vols".
                relativeMountDir = vmConfigFile.path().substring(0, vmNamePos - 1);
                sb.append(relativeMountDir);
            }
        }

        // The result may be an empty string, which isNotBlank treats as not yet discovered. A
        // later call without forcing therefore computes it again.
        subdir_ = sb.toString();
    }

    @Override
    public void setLastUpated(long timestampInMs) {
        this.lastUpdatedInMs = timestampInMs;
    }

    @Override
    public long getLastUpdated() {
        return lastUpdatedInMs;
    }

    /**
     * anotherVm must be non-null, and supportMode() must be non-null. Cheap string checks run
     * first, then isSame compares configuration files, then the flags, power state, support mode
     * and file ids. The first difference found returns false.
     */
    @Override
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        if (!StringUtils.equals(getPelvemexUuid(), anotherVm.getPelvemexUuid())) {
            return false;
        }
        if (!StringUtils.equals(uuid(), anotherVm.uuid())) {
            return false;
        }
        if (!StringUtils.equals(getMor(), anotherVm.getMor())) {
            return false;
        }
        if (!StringUtils.equals(name(), anotherVm.name())) {
            return false;
        }
        if (!StringUtils.equals(hostname(), anotherVm.hostname())) {
            return false;
        }
        if (!isSame(anotherVm)) {
            return false;
        }
        if (template() != anotherVm.template()) {
            return false;
        }
        if (hasSnapshots() != anotherVm.hasSnapshots()) {
            return false;
        }
        if (!StringUtils.equals(powerState(), anotherVm.powerState())) {
            return false;
        }
        if (!supportMode().equals(anotherVm.supportMode())) {
            return false;
        }
        if (!getFileIds().equals(anotherVm.getFileIds())) {
            return false;
        }
        return true;
    }

    @Override
    public UuidType uuidType() {
        // The VM identity is keyed on the configuration file, which matches getConfigurationFile
        // and isSame.
        return UuidType.ConfigFileUuid;
    }

    @Override
    public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled, String userName,
            SnapshotConsistency sc, String snapshotName, long retentionMinutes,
            long replicaRetentionMinutes, String scheduleName) {
        // Snapshot workflow creation is delegated to the factory, which picks the workflow by this
        // VM's hypervisor type.
        return WorkflowFactory.getSnapshotListWorkflowByHypersiorType(this, scheduled,
                userName, sc, snapshotName, retentionMinutes, replicaRetentionMinutes, scheduleName);
    }

    @Override
    public Set<Datastore> getDatastores() {
        return datastores;
    }

    @Override
    public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        // With no manager the result is an empty list, not null.
        if (vmManager != null) {
            return vmManager.getSupportedSnapshotConsistencyTypes();
        } else {
            return new ArrayList<SnapshotConsistency>();
        }
    }

    @Override
    public HypervisorType getHypervisorType() {
        return type;
    }

    @Override
    public String getPath() {
        return vNodePath_;
    }

    @Override
    public String getSubdir() {
        return subdir_;
    }

    /**
     * Has the same effect as setName.
     */
    public void setVMName(String newName) {
        this.name_ = newName;
    }

    public void setVMPowerState(String powerState) {
        this.powerState_ = powerState;
    }

    /**
     * isTemplate must not be null, since unboxing null throws NullPointerException.
     */
    public void setVMisTemplate(Boolean isTemplate) {
        this.template_ = isTemplate;
    }

    public void setHasSnapshots(boolean hasSnapshots) {
        this.hasSnapshots_ = hasSnapshots;
    }

    public void setHostname(String hostname) {
        this.hostname_ = hostname;
    }

    public void setMor(String mor) {
        this.mor_ = mor;
    }

    @Override
    public long getLastConfigChangedTimeInMs() {
        return lastConfigChangedTimeInMs;
    }

    @Override
    public void setLastConfigChangedTimeInMs(long timestampInMs) {
        this.lastConfigChangedTimeInMs = timestampInMs;
    }

    @Override
    public Workflow syncVmWorkflow(final String username, final boolean isSnapshotCrashConsistent, final SyncVmParam param)
            throws SyncVmException {

        // validate can throw SyncVmException, in which case no workflow is built.
        SyncVmPreChecker preChecker = new VmwareSyncVmPreChecker(param, isSnapshotCrashConsistent);
        preChecker.validate();
        return new SyncVmWorkflow(username, isSnapshotCrashConsistent, param);
    }

    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        // The suffix test is case-sensitive. "vm.vmx" and "vm.vmtx" match, but "vm.VMX" does not.
        if ((file != null) &&
                (file.path() != null)) {
            // .vmx file has the configuration
            if (file.path().endsWith(".vmx") || file.path().endsWith(".vmtx")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only files ending in ".vmx", ".vmtx" or "-flat.vmdk", in input order. A null or empty
     * input returns a new empty list. Each file's path must be non-null.
     */
    public List<FileAttr> getPelvemexUuidKeyFiles(List<FileAttr> files) {
        List<FileAttr> result = new ArrayList<FileAttr>();
        if (CollectionUtils.isEmpty(files)) {
            return result;
        }
        for (FileAttr file : files) {
            if (file.path.endsWith(".vmx") || file.path.endsWith(".vmtx") || file.path.endsWith("-flat.vmdk")) {
                result.add(file);
            }
        }
        logger.debug("filtered files: " + result);
        return result;
    }

    @Override
    public void powerOn() throws VirtualMachineOperationException {
        // Power and inventory operations are identified by the managed object reference. Without a
        // manager they fail with VirtualMachineOperationException instead of doing nothing.
        if (manager() != null) {
            manager().powerOnVm(getMor());
        } else {
            throw new VirtualMachineOperationException("Failed to find virtual machine manager");
        }
    }

    @Override
    public void powerOff() throws VirtualMachineOperationException {
        if (manager() != null) {
            manager().powerOffVm(getMor());
        } else {
            throw new VirtualMachineOperationException("Failed to find virtual machine manager");
        }
    }

    @Override
    public void removeFromInventory() throws VirtualMachineOperationException {
        if (manager() != null) {
            manager().removeVmFromInventory(getMor());
        } else {
            throw new VirtualMachineOperationException("Failed to find virtual machine manager");
        }
    }

    @Override
    public Collection<VirtualMachineFile> mislocatedFiles() {
        // Applies only the type and extension ignore lists, since the base extent and redo sets
        // are empty. The view wraps a new list, so callers cannot change mislocatedFiles_ through
        // it.
        Collection<VirtualMachineFile> filteredMislocatedFiles = filteredFiles(mislocatedFiles_,
                new HashSet<String>(), new HashSet<String>());
        return Collections.unmodifiableCollection(filteredMislocatedFiles);
    }

    @Override
    public CloneResult addDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        if (manager() != null) {
            // Passes this VM's reference as a one-element list. The manager's result is returned
            // without being checked.
            return manager().addDisks(Collections.singletonList(getMor()), vmdkFiles);
        } else {
            throw new VirtualMachineOperationException("Failed to find virtual machine manager");
        }
    }

    /**
     * Calls the manager once per vmdk, so one failure does not hide the others. Errors are
     * gathered across all calls. A file-not-found error is tolerated. Any other error raises one
     * combined exception, and the sync config is cleared only when nothing failed.
     */
    @Override
    public void deleteDisks(List<String> vmdkFiles) throws VirtualMachineOperationException {
        if (manager() != null) {
            List<CloneResult> allResults = new ArrayList<CloneResult>();
            for (String vmdkFile : vmdkFiles) {
                final CloneResult result = manager().deleteDisks(getMor(), Collections.singletonList(vmdkFile));
                allResults.add(result);
            }

            List<String> failedVmIds = new ArrayList<String>();
            List<String> errorMessages = new ArrayList<String>();
            for (CloneResult result : allResults) {
                final String[] vmIds = result.getVmIds();
                final String[] vmMors = result.getVmMors();
                final Throwable[] errors = result.getErrors();
                assert errors != null;

                // A null entry in errors fails the instanceof test and is skipped, so only
                // non-null errors count as failures.
                for (int i = 0; i < errors.length; i++) {
                    Throwable error = errors[i];
                    if (error instanceof SyncVmFileLevelRestoreFileNotFound) {
                        // If the vmdk file is not found while deleting a vmdk from
                        // the VM, we go ahead with the deletion since we anyway wanted to
                        // remove the disk from the VM.
                    } else if (error instanceof Throwable) {
                        // Collect the mor IDs (or pelvemex UUIDs) of the failed deletions.
                        String vmId = vmMors[i];
                        // The vmMors and vmIds arrays must be at least as long as errors. An empty
                        // or null reference falls back to the id at the same index.
                        if (StringUtils.isEmpty(vmId)) {
                            vmId = vmIds[i];
                        }
                        failedVmIds.add(vmId);
                        errorMessages.add(errors[i].toString());
                    }
                }
            }
            if (!failedVmIds.isEmpty()) {
                // Both lists are passed together, so the message pairs each failed VM with its
                // error text.
                String message = Log.log(Log.Message.WF_SYNC_VM_DELETE_FLR_DISK_FAILED,
                        new Object[]{failedVmIds, errorMessages});
                throw new VirtualMachineOperationException(message);
            }

            // Clear the file-level restore disks from the VM's sync config.
            try {
                // Passes an empty disk list with true to clear the file-level restore disks from
                // the stored sync config. A config failure is logged with its backtrace and
                // rethrown as an operation exception.
                VmConfigManagerImpl.getInstance().updateSyncVmFlrConfig(uuid(), new ArrayList<VirtualDisk>(), true);
            } catch (VmConfigException e) {
                logger.debug(Log.backtrace(e));
                throw new VirtualMachineOperationException(e.getMessage());
            }
        } else {
            throw new VirtualMachineOperationException("Failed to find virtual machine manager");
        }
    }

    @Override
    public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
        // VMware VMs have no extra precondition, so this always passes.
        return true;
    }

    @Override
    public Collection<VirtualMachineFile> baseExtentFiles() {
        // Concatenates every disk's base extents in disk order. Duplicates are kept, and an empty
        // or null disk list gives an empty collection.
        Collection<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>();
        if (CollectionUtils.isNotEmpty(disks())) {
            for (VirtualDisk d : disks()) {
                files.addAll(d.baseExtents());
            }
        }
        return files;
    }

    @Override
    public RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload, int expireInSeconds)
            throws VirtualMachineOperationException {
        return WorkflowFactory.createRelocateVmWorkflow(this, destination, offload, expireInSeconds);
    }

    @Override
    public String relocate(String destination) throws VirtualMachineOperationException,
            VirtualMachineOperationConfigException, VirtualMachineManager.RefreshError {
        if (manager() != null) {
            // Passes this VM object itself, not only its reference, to the manager. Without a
            // manager it throws.
            return manager().relocateVm(this, destination);
        }
        throw new VirtualMachineOperationException("Failed to find virtual machine manager");
    }

    @Override
    public String getManagerDisplayName() {
        // A manager must be set, because this calls manager() without checking for null.
        return manager().displayName();
    }

    @Override
    public boolean isOwnerOfBaseExtents() {
        // True as soon as any disk owns its base extents. It is false when there are no disks.
        boolean result = false;
        if (CollectionUtils.isNotEmpty(disks_)) {
            for (VirtualDisk disk : disks_) {
                if (disk.isOwnerOfBaseExtents()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @VisibleForTesting
    public void setHypervisorType(HypervisorType type) {
        this.type = type;
    }

    @Override
    public VirtualMachineCapability getCapability() {

        // Capabilities depend on the service group and the datastore type.
        VirtualMachineCapability capability = new VirtualMachineCapability();
        Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<>();
        Set<Datastore> dss = getDatastores();

        // The outcome depends on the sync-replication service group found for this VM. For
        // example, with no group and a non-VVOL, non-placeholder VM, snapshot and replication are
        // added. An upgraded group with one non-VVOL datastore adds snapshot only. Any other case
        // gets only the five base actions below.
        ServiceGroup svg = ServiceGroupHelper.getSyncReplServiceGroup(ServiceGroupManagerImpl.getInstance().getServiceGroups(), this);
        if (svg == null) {
            // VVol VMs and recovery placeholder VMs get no regular snapshot or replication capability.
            if (getHypervisorType() != HypervisorType.VMWARE_VVOL && supportMode() != SupportMode.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM) {
                supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
                supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
            }
        } else if (dss != null && dss.size() == 1 && ServiceGroupHelper.isUpgradedSyncReplServiceGroup(svg)
                && getHypervisorType() != HypervisorType.VMWARE_VVOL) {
            // Add snapshot capability only if VM has single datastore.
            supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
        }

        // Live VMs always support QoS, Pin, Unpin, Thin and high frequency snapshot actions.
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
        // These base actions are added in every branch, so even a VVOL VM gets them.
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.THIN);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.HIGH_FREQUENCY_SNAPSHOT);

        capability.setSupportedTypes(supportedTypes);
        return capability;
    }

    @Override
    public Integer getMemoryProvisionedMB() {
        return memoryProvisionedMB;
    }

    @Override
    public Integer getNumCpu() {
        return numCpu;
    }

    @Override
    public List<SharedDiskMode> getSharedModeOfDisks() {
        // A new single-element list with NONE is returned on each call, so callers may change it.
        List<SharedDiskMode> returnList = new ArrayList<SharedDiskMode>();
        returnList.add(SharedDiskMode.NONE);
        return returnList;
    }

    @Override
    public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
        // Do nothing for VMware.
    }

    /**
     * Does nothing unless pelvemex.vmware.vm.include.ctk.files is true. addFile does not check for
     * an existing entry, so each call appends the ctk files again.
     */
    public void includeCtkFilesIfConfigured() {
        // Feature switch for identifying ctk files of the disks.
        boolean includeCtk = Constants
                .getAsBoolean("pelvemex.vmware.vm.include.ctk.files", false);

        if (!includeCtk) {
            return;
        }

        // Only descriptor files ending in ".vmdk" are read. A read that returns null or an error
        // code is skipped, so one unreadable disk does not stop the others.
        for (VirtualDisk vd : disks()) {
            for (VirtualMachineFile configFile : vd.configFiles()) {
                String path = configFile.path();
                if (path.endsWith(".vmdk")) {
                    FileOperationsResult result = readFile(path, MAX_FILE_SIZE_READ);
                    if (result == null) {
                        continue;
                    }
                    if (result.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                        logger.error("Failed to read VMX file: " + path + " with error code "
                                + result.getErrorCode());
                        continue;
                    }

                    // We have the file contents in result object for the file. Parse the
                    // contents to find the ctk file path associated.
                    String ctkName = getCtkName(result);

                    if (ctkName != null) {
                        String ctkPath = getFullCtkPath(path, ctkName);
                        // The ctk file is typed as diskExtent. It is therefore a candidate in
                        // getConfigurationFile's smallest-id extent choice and is kept by
                        // snapshotFiles unless an ignore list drops it.
                        VmwareVmFileFlags flags = new VmwareVmFileFlags(ctkPath,
                                VmFileFlags.Type.diskExtent.toString());
                        long fileId = VmPelvemexUuid.getFileId(ctkPath);
                        // An id of -1 is rejected and logged, so only files with a real id are
                        // added.
                        if (fileId != -1) {
                            logger.debug("Added ctk file " + ctkPath + " with fileID " + fileId);
                            addFile(ctkPath, flags, fileId);
                        } else {
                            logger.warn("Found illegal ctk file id -1 for path " + ctkPath);
                        }
                    } else {
                        logger.debug("This vmdk doesn't have ctk associted: " + path);
                    }
                }
            }
        }
    }

    /**
     * Splits on the platform's file separator. For example, with "/", "vols/myvm/myvm.vmdk" and
     * "myvm-ctk.vmdk" give "vols/myvm/myvm-ctk.vmdk". If there is no separator, lastIndexOf
     * returns -1 and the result is the ctk name alone.
     */
    private String getFullCtkPath(String path, String ctkName) {
        int lastSeparatorIndex = path.lastIndexOf(java.io.File.separator);
        return path.substring(0, lastSeparatorIndex + 1) + ctkName;
    }

    /**
     * Collects bytes until each newline and decodes the line with the platform default charset.
     * The first line containing "changeTrackPath" is parsed. Text after the last newline is never
     * examined. Returns null when there is no result, no contents or no matching line.
     */
    private String getCtkName(FileOperationsResult readResult) {
        if (readResult == null) {
            return null;
        }

        String pattern = "changeTrackPath";
        List<Byte> contents = readResult.getContents();

        if (contents == null) {
            return null;
        }
        List<Byte> originalData = new ArrayList<Byte>();

        for (int i = 0; i < contents.size(); i++) {
            byte ch = contents.get(i);
            originalData.add(ch);
            // Casts each byte to char, so the newline test works on single bytes.
            if ((char) ch == '\n') {
                // We found the entire line. Lets check if the line contains relevant substring
                // or not.
                String updatedContents = new String(SnapshotUtils.toByteArray(originalData));
                if (updatedContents != null && updatedContents.contains(pattern)) {
                    // We have the substring we are looking for.
                    // Example: changeTrackPath="disk-ctk.vmdk"
                    String[] sections = updatedContents.split("=");
                    if (sections.length < 2) {
                        logger.warn("Failed to parse changeTrackPath string: " + updatedContents);
                        return null;
                    }
                    // For the line changeTrackPath="disk-ctk.vmdk" followed by a newline,
                    // sections[1] is the quoted name plus the newline. The closing quote sits at
                    // index 14 both before and after trim, so substring(1, 14) yields
                    // disk-ctk.vmdk.
                    return sections[1].trim().substring(1, sections[1].lastIndexOf('"'));
                } else {
                    // Let us clear the original data. So that we can start looking for new line.
                    originalData.clear();
                }
            }
        }

        return null;
    }

    @VisibleForTesting
    protected FileOperationsResult readFile(String filename, long maxReadSize) {
        // Both Thrift exception types are logged and turn into a null return, which
        // includeCtkFilesIfConfigured treats as a skipped file. It is protected so tests can
        // override it.
        try {
            return WorkflowHelper.getFileOperationService().read(
                    filename, maxReadSize);
        } catch (PelvemexThriftException e) {
            logger.debug(ExceptionUtils.getStackTrace(e));
            logger.error("Failed to read file: " + filename + ". Reason: " + e.getMessage());
        } catch (TException e) {
            logger.debug(ExceptionUtils.getStackTrace(e));
            logger.error("Failed to read file: " + filename + ". Reason: " + e.getMessage());
        }
        return null;
    }

    @Override
    public VmGuestOsInfo getGuestOsInfo() {
        return guestOsInfo;
    }

    @Override
    public void setGuestOsInfo(VmGuestOsInfo osInfo) {
        this.guestOsInfo = osInfo;
    }

    @Override
    public String getBiosUuid() {
        return biosUuid;
    }

    // Contructor instance fields
    protected VirtualMachineManager vmManager;
    /**
     * Holds the vCenter uuid from the cache record. The swap Disk copies it at construction.
     */
    protected String uuid_;
    protected String mor_;
    protected String name_;
    String hostname_;
    boolean template_;
    boolean hasSnapshots_;
    String powerState_;
    protected SupportMode supportMode_;
    protected String typeDescription_;
    protected VirtualDisk swapFile_;
    protected ArrayList<VirtualDisk> disks_;
    protected Collection<VirtualMachineFile> vmOnlyFiles_;
    protected Set<String> temporaryDiskFiles_; // Used temporarily to compute vmOnlyFiles_
    /**
     * Holds only entries added through fileNotOnDatastore, which are kept unique by path.
     */
    protected ArrayList<VirtualMachineFile> mislocatedFiles_;

    // Live instance fields
    protected ArrayList<VirtualMachineFile> files_; // Files we can find listed
                                                    // in the VM.
    protected String pelvemexUuid;
    /**
     * Set from the cache record and later through setLastUpated.
     */
    protected long lastUpdatedInMs;
    /**
     * Written only through its setter, so it stays 0 until then.
     */
    protected long lastConfigChangedTimeInMs;
    protected Set<Datastore> datastores;
    VCenterPerformanceInstance performanceInstance;

    /**
     * The constructor takes the raw cached path. Only setPath reformats it.
     */
    private String vNodePath_; // vCenter inventory path of the VM

    /**
     * Null until discoverSubdir runs. After that it may be an empty string.
     */
    private String subdir_;
    protected List<TagCollection> tagCollections;

    // Memory and CPU provisioned to this VM
    private Integer memoryProvisionedMB;
    /**
     * This and memoryProvisionedMB are boxed, so they can be null when the cache record has no
     * value.
     */
    private Integer numCpu;
    private VmGuestOsInfo guestOsInfo;
    private String biosUuid;

    @Override
    public String getHypervisorSubType() {
        // VMware VMs report no hypervisor subtype, so callers get null.
        return null;
    }
}
