/*
 * Holds one VM's cached vCenter data on top of the base record: its files, swap files, virtual
 * disks, provisioned memory, CPU count and guest OS info. Files and disks are filled through the
 * protected add methods and read back as unmodifiable live views. A swap file goes into both the
 * swap list and the general file list. clone copies every list into new lists that share the same
 * element objects.
 */
package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.management.UpdatableTimestamp;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;
import com.vmware.vim25.ManagedObjectReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Cache of a VM.
 */
public class VirtualMachineCacheObj extends VirtualMachineCacheObjWithNoFiles implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Internal data structure for representing a Disk.
     */
    public static class Disk implements UpdatableTimestamp, Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Files backing this disk; the first one added supplies the label returned by getLabel.
         */
        private List<VirtualMachineFileCacheObj> files = new ArrayList<>();
        private String uuid;
        private String defaultLabel;
        private String diskMode;
        /**
         * Set only by the constructor or setLastUpated; adding files does not change it.
         */
        private long lastUpdatedInMs;
        private Datastore datastore;

        /**
         * Leaves every field null or zero, so getLabel returns null until a file with a label is
         * added.
         */
        @VisibleForTesting
        public Disk() {
        }

        @VisibleForTesting
        public Disk(String uuid, String defaultLabel, String diskMode, Datastore datastore, long lastUpdatedInMs) {
            this.uuid = uuid;
            this.defaultLabel = defaultLabel;
            this.diskMode = diskMode;
            this.lastUpdatedInMs = lastUpdatedInMs;
            this.datastore = datastore;
        }

        protected void addFile(VirtualMachineFileCacheObj file) {
            files.add(file);
        }

        public String getUuid() {
            return uuid;
        }

        /**
         * Prefers the label of the first added file and falls back to defaultLabel only when the
         * disk has no files, e.g. a disk built with defaultLabel "Hard disk 1" and no files
         * returns "Hard disk 1".
         */
        public String getLabel() {
            String label = defaultLabel;
            if (files.iterator().hasNext()) {
                VirtualMachineFileCacheObj file = files.iterator().next();
                label = file.getLabel();
            }
            return label;
        }

        public String getDiskMode() {
            return diskMode;
        }

        /**
         * Read-only view backed by the live list, so files added later show up in it.
         */
        public Collection<VirtualMachineFileCacheObj> getFiles() {
            return Collections.unmodifiableCollection(files);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("VIRTUALDISK[");
            sb.append("uuid='").append(uuid).append('\'');
            sb.append("defaultLabel='").append(defaultLabel).append('\'');
            sb.append(",num_files='").append(files.size()).append('\'');
            sb.append(']');
            return sb.toString();
        }

        @Override
        public void setLastUpated(long timestampInMs) {
            lastUpdatedInMs = timestampInMs;
        }

        @Override
        public long getLastUpdated() {
            return lastUpdatedInMs;
        }

        public Datastore getDatastore() {
            return datastore;
        }
    }

    /**
     * Every entry here was also put into files by addSwapFile, so this list is a subset of files.
     */
    private List<VirtualMachineFileCacheObj> swapFiles = new ArrayList<>();
    /**
     * Each of these mirrors the base class constant of the same name and holds the same string.
     */
    public static String SUPPORT_MODE_NULL = VirtualMachineCacheObjWithNoFiles.SUPPORT_MODE_NULL;
    public static String SUPPORT_MODE_YES = VirtualMachineCacheObjWithNoFiles.SUPPORT_MODE_YES;
    public static String SUPPORT_MODE_PARTIAL_DISK_FORMAT = VirtualMachineCacheObjWithNoFiles.SUPPORT_MODE_PARTIAL_DISK_FORMAT;
    public static String SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT = VirtualMachineCacheObjWithNoFiles.SUPPORT_MODE_UNRECOGNIZED_DISK_FORMAT;
    public static String SUPPORT_MODE_MISSING_DISKS = VirtualMachineCacheObjWithNoFiles.SUPPORT_MODE_MISSING_DISKS;
    public static String SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM = VirtualMachineCacheObjWithNoFiles.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM;

    private Integer memoryProvisionedMB;
    private Integer numCpu;
    private VmGuestOsInfo guestOsInfo;

    /**
     * Holds swap files as well as all other files; see addSwapFile.
     */
    private List<VirtualMachineFileCacheObj> files = new ArrayList<>();
    private List<Disk> disks = new ArrayList<>();

    protected VirtualMachineCacheObj() {
    }

    protected VirtualMachineCacheObj(String name, Boolean template, String biosUuid, String vcenterUuid, String mor, String powerState, String hostname, long lastUpdatedInMs,
            ManagedObjectReference parentMor, List<TagCollection> tagList) {
        // Delegates with SUPPORT_MODE_NULL as the support mode and an empty type description.
        this(name, template, biosUuid, vcenterUuid, mor, powerState, hostname, SUPPORT_MODE_NULL, lastUpdatedInMs, parentMor, "", tagList);
    }

    protected VirtualMachineCacheObj(String name, Boolean template, String biosUuid, String vcenterUuid, String mor, String powerState, String hostname, String supportMode,
            long lastUpdatedInMs, ManagedObjectReference parentMor, String typeDescription, List<TagCollection> tagList) {
        this.name = name;
        // A null template flag is stored as false.
        this.template = template == null ? false : template;
        this.biosUuid = biosUuid;
        this.vcenterUuid = vcenterUuid;
        this.mor = mor;
        this.powerState = powerState;
        this.hostname = hostname;
        this.supportMode = supportMode;
        this.typeDescription = typeDescription;
        this.lastUpdatedInMs = lastUpdatedInMs;
        this.parentMor = parentMor;
        // Kept by reference and may be null; toString prints "null" for it.
        this.tagCollections = tagList;
    }

    /**
     * Adds the file to both lists, so getFiles also returns swap files.
     */
    protected void addSwapFile(VirtualMachineFileCacheObj file) {
        swapFiles.add(file);
        addFile(file);
    }

    protected void addFile(VirtualMachineFileCacheObj file) {
        files.add(file);
    }

    protected void addFiles(Collection<VirtualMachineFileCacheObj> allfiles) {
        files.addAll(allfiles);
    }

    /**
     * Clears only the general file list; swapFiles keeps its entries, so afterwards a swap file
     * can appear in getSwapFiles but not in getFiles.
     */
    protected void removeAllFiles() {
        files.clear();
    }

    protected void addDisk(Disk d) {
        disks.add(d);
    }

    protected void addDisks(Collection<Disk> allDisks) {
        disks.addAll(allDisks);
    }

    public Collection<VirtualMachineFileCacheObj> getSwapFiles() {
        return Collections.unmodifiableCollection(swapFiles);
    }

    /**
     * Read-only view backed by the live list, so callers see files added later but cannot add or
     * remove any themselves.
     */
    public Collection<VirtualMachineFileCacheObj> getFiles() {
        return Collections.unmodifiableCollection(files);
    }

    public Collection<Disk> getDisks() {
        return Collections.unmodifiableCollection(disks);
    }

    public Integer getMemoryProvisionedMB() {
        return memoryProvisionedMB;
    }

    public void setMemoryProvisionedMB(Integer memoryProvisionedMB) {
        this.memoryProvisionedMB = memoryProvisionedMB;
    }

    public Integer getNumCpu() {
        return numCpu;
    }

    public void setNumCpu(Integer numCpu) {
        this.numCpu = numCpu;
    }

    @Override
    public VirtualMachineCacheObj clone() {
        // Scalar fields and the tag list reference pass through the constructor, and
        // getLastUpdated carries the timestamp over; the remaining fields are set by the calls
        // that follow.
        VirtualMachineCacheObj newVm = new VirtualMachineCacheObj(name, template, biosUuid, vcenterUuid, mor, powerState, hostname, supportMode, getLastUpdated(), parentMor,
                typeDescription, tagCollections);
        newVm.setHasSnapshots(hasSnapshots);
        // The files list already holds the swap files, so copying it brings them over once;
        // calling addSwapFile for each would add them to files a second time.
        newVm.addFiles(files);
        // The swap file list is copied into a new list holding the same element objects.
        newVm.swapFiles.addAll(swapFiles);
        // The list is new, but the Disk objects are shared, so updating a disk's timestamp through
        // one copy is seen by the other.
        newVm.addDisks(disks);
        newVm.setPath(path);
        newVm.setMemoryProvisionedMB(memoryProvisionedMB);
        newVm.setNumCpu(numCpu);
        newVm.setGuestOsInfo(getGuestOsInfo());
        return newVm;
    }

    @Override
    public String toString() {
        String tagStr = "";
        // Prints the tag collection count, or "null" when no list is set, e.g. three collections
        // give tags='3'.
        if (tagCollections == null) {
            tagStr = "null";
        } else {
            tagStr += tagCollections.size();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("VIRTUALMACHINE[");
        sb.append("name='").append(name).append('\'');
        sb.append(",template=").append(template);
        sb.append(",vcenterUuid='").append(vcenterUuid).append('\'');
        sb.append(",powerState='").append(powerState).append('\'');
        sb.append(",num_files='").append(files.size()).append('\'');
        sb.append(",num_disks='").append(disks.size()).append('\'');
        sb.append(",hasSnapshots='").append(hasSnapshots).append('\'');
        sb.append(",typeDescription='").append(typeDescription).append('\'');
        sb.append(",supportMode='").append(supportMode).append('\'');
        sb.append(",path='").append(path).append('\'');
        sb.append(",memoryProvisionedMB='").append(memoryProvisionedMB).append('\'');
        sb.append(",numCpu='").append(numCpu).append('\'');
        sb.append(",tags='").append(tagStr).append('\'');
        sb.append(",guestOsInfo='").append(guestOsInfo).append('\'');
        sb.append(",biosUuid='").append(biosUuid).append('\'');
        sb.append(']');
        return sb.toString();
    }

    public VmGuestOsInfo getGuestOsInfo() {
        return guestOsInfo;
    }

    public void setGuestOsInfo(VmGuestOsInfo guestOsInfo) {
        this.guestOsInfo = guestOsInfo;
    }

    public String getBiosUuid() {
        return biosUuid;
    }
}
