/*
 * Models one XenServer VM as a VirtualMachine built once from a XenServerVmInfo. The constructor
 * first turns the info's storage repositories into XenServerStorageRepository datastores, then
 * builds each disk and matches it to one of them by repository uuid, so the datastore set must
 * exist before any disk is created. Performance, manager name and display name are fetched live
 * through the stored XenServerVirtualMachineManager, while disks, files and tags come from state
 * captured at construction. Operations XenServer does not support either throw
 * UnsupportedOperationException or SyncVmException, or return empty, null or fixed values.
 */
package com.pelvemex.vm.xenserver.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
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
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;
import com.pelvemex.vm.xenserver.XenServerConstants;
import com.pelvemex.vm.xenserver.XenServerVirtualMachineManager;
import com.pelvemex.vm.xenserver.info.XenServerSrInfo;
import com.pelvemex.vm.xenserver.info.XenServerVdiInfo;
import com.pelvemex.vm.xenserver.info.XenServerVmInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class XenServerVirtualMachine implements VirtualMachine {

   private static final Logger logger = XenServerConstants.getLogger();

   private String name;
   private String uuid;
   private String pelvemexUuid;
   private String hostName;
   private VirtualMachineType syntheticType;
   /**
    * Built from the info's repositories; getSrByVdi searches it for each disk, and getDatastores
    * returns this set itself.
    */
   private Set<Datastore> datastores;
   private String powerState; // Either "poweredOn" or "poweredOff"
   private String typeDescription;
   private boolean hasSnapshots;
   private SupportMode supportMode;
   private boolean template;
   private long lastUpdated;
   private long lastConfigChangedTimeInMs;
   /**
    * Filled by the constructor; allVmFiles, baseExtentFiles, isOwnerOfBaseExtents and disks() all
    * read it.
    */
   private Collection<VirtualDisk> disks;
   private String mor;
   private List<TagCollection> tags;
   private String path;

   /**
    * Returned by getTagCollectionsLock as a single per-instance object that tag collection access
    * can synchronize on.
    */
   protected transient Object tagCollectionsLock = new Object();

   private transient XenServerVirtualMachineManager manager;

   public XenServerVirtualMachine(XenServerVmInfo info,
         XenServerVirtualMachineManager manager) throws IncompleteVmException {

      assert info != null : "XenVmInfo is null";
      assert manager != null : "manager is null";

      this.name = info.getName();
      this.uuid = info.getUuid();
      // A VM without host info gets an empty host name rather than null.
      if (info.getHostInfo() != null) {
         this.hostName = info.getHostInfo().getHostName();
      } else {
         this.hostName = "";
      }

      this.syntheticType = VirtualMachineType.LIVE;

      // Datastores are built before disks because getSrByVdi looks each disk's repository up in
      // this set.
      datastores = Sets.newHashSet();
      if (CollectionUtils.isNotEmpty(info.getDatastores())) {
         for (XenServerSrInfo xenSR : info.getDatastores()) {
            datastores.add(new XenServerStorageRepository(xenSR));
         }
      }

      // Only OFF and ON are mapped; any other state leaves powerState null.
      assert info.getPowerState() != null : "powerState is null";
      switch (info.getPowerState()) {
         case OFF:
            this.powerState = "poweredOff";
            break;
         case ON:
            this.powerState = "poweredOn";
            break;
         default:
            break;
      }

      this.typeDescription = info.getTypeDescription();
      this.hasSnapshots = info.isHasSnapshots();
      this.supportMode = info.getSupportMode();
      this.template = info.isTemplate();
      this.disks = Lists.newArrayList();
      if (CollectionUtils.isNotEmpty(info.getDisks())) {
         for (XenServerVdiInfo xenVDI : info.getDisks()) {
            // matchingSr is null when the VDI has no repository or none here shares its uuid; the
            // disk is created either way.
            XenServerStorageRepository matchingSr = getSrByVdi(xenVDI, this.datastores);
            this.disks.add(new XenServerVirtualDisk(xenVDI, this, matchingSr));
         }
      }

      this.mor = info.getMor();
      this.tags = info.getTags();
      this.path = info.getPath();

      this.manager = manager;

      // Runs last so the association sees a fully built VM. pelvemexUuid stays null until
      // setPelvemexUuid is called.
      UuidAssociation.getInstance().setPelvemexUuid(this);
   }

   /**
    * Linear search by id, e.g. a VDI whose repository uuid equals the second datastore's id
    * returns that datastore. Null entries are skipped, and a VDI with no repository or no match
    * yields null. The cast holds for the set the constructor builds, since it adds only
    * XenServerStorageRepository entries.
    */
   private XenServerStorageRepository getSrByVdi(XenServerVdiInfo xenVDI,
         Set<Datastore> xenDataStores) {
      if (xenVDI.getSr() == null) {
         return null;
      }

      XenServerSrInfo sr = xenVDI.getSr();
      String currentSrUuid = sr.getUuid();
      for (Datastore datastore : xenDataStores) {
         if (datastore == null) {
            continue;
         }
         if (datastore.getId().equals(currentSrUuid)) {
            return (XenServerStorageRepository) datastore;
         }
      }
      return null;
   }

   /**
    * Leaves all fields at their defaults except tagCollectionsLock, which its initializer sets.
    */
   @VisibleForTesting
   public XenServerVirtualMachine() {

   }

   @Override
   public void setLastUpated(long timestampInMs) {
      this.lastUpdated = timestampInMs;
   }

   @Override
   public long getLastUpdated() {
      return lastUpdated;
   }

   @Override
   public String name() {
      return name;
   }

   @Override
   public String uuid() {
      return uuid;
   }

   @Override
   public String getMor() {
      return mor;
   }

   @Override
   public VirtualMachineFile getConfigurationFile() {
      return null;
   }

   @Override
   public String getPelvemexUuid() {
      return this.pelvemexUuid;
   }

   @Override
   public void setPelvemexUuid(String tUuid) {
      this.pelvemexUuid = tUuid;
   }

   @Override
   public String hostname() {
      return this.hostName;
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
   public boolean hasSnapshots() {
      return hasSnapshots;
   }

   @Override
   public String powerState() {
      return powerState;
   }

   @Override
   public SupportMode supportMode() {
      return supportMode;
   }

   @Override
   public String typeDescription() {
      return typeDescription;
   }

   @Override
   public VirtualMachineManager manager() {
      return this.manager;
   }

   @Override
   public Collection<VirtualMachineFile> vmOnlyFiles() {
      return new ArrayList<>();
   }

   @Override
   public Collection<VirtualMachineFile> allVmFiles() {
      // A set drops files reported by more than one disk; XenServerVirtualMachineFile equality is
      // by path, so two disks listing one path give a single entry.
      Set<VirtualMachineFile> allFiles = new HashSet<>();
      for (VirtualDisk disk : this.disks) {
         allFiles.addAll(disk.files());
      }
      return Collections.unmodifiableCollection(allFiles);
   }

   @Override
   public VirtualDisk swapFile() {
      return null;
   }

   @Override
   public Collection<VirtualDisk> disks() {
      return Collections.unmodifiableCollection(disks);
   }

   @Override
   public Collection<VirtualMachineFile> snapshotFiles(
         boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
      // Delegates with logging level 1; the two-argument form throws for XenServer, so both
      // overloads throw UnsupportedOperationException.
      return snapshotFiles(allowSnapshotIncompleteVm, 1);
   }

   @Override
   public Collection<VirtualMachineFile> snapshotFiles(
         boolean allowSnapshotIncompleteVm, int loggingLevel)
               throws IncompleteVmException {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   @Override
   public Collection<VirtualMachineFile> mislocatedFiles() {
      return new ArrayList<>();
   }

   @Override
   public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled,
         String userName, SnapshotConsistency consistency,
         String snapshotName, long retentionMinutes,
         long replicaRetentionMinutes, String scheduleName) {
      return null;
   }

   @Override
   public Workflow syncVmWorkflow(String username,
         boolean isSnapshotCrashConsistent, SyncVmParam param)
               throws SyncVmException {

      // Sync is refused with the checked SyncVmException declared by this method, rather than an
      // unchecked exception as elsewhere here.
      throw new SyncVmException(
            "SyncVM failed: Operation is currently not supported for XenServer VMs.");
   }

   @Override
   public Collection<Long> getFileIds() {
      return new ArrayList<>();
   }

   @Override
   public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
      return Collections.emptyList();
   }

   @Override
   public HypervisorType getHypervisorType() {
      return HypervisorType.XENSERVER;
   }

   @Override
   public VmStats vmPerformance() {
      // Fetched from the manager on each call by the hypervisor uuid, not the Pelvemex uuid.
      return manager.vmPerformance(this.uuid);
   }

   @Override
   public VmStats currentVmPerformance() {
      return manager.currentVmPerformance(this.uuid);
   }

   @Override
   public String getManagerName() {
      return manager.managerName();
   }

   @Override
   public List<TagCollection> getTagCollections() {
      // Returns the stored list itself, as taken from the info at construction.
      return this.tags;
   }

   @Override
   public boolean isSame(VirtualMachine anotherVm) {
      // Compares Pelvemex uuids, not hypervisor uuids, so pelvemexUuid must already be set.
      return this.pelvemexUuid.equals(anotherVm.getPelvemexUuid());
   }

   @Override
   public boolean isSameAttributes(VirtualMachine anotherVm) {
      // Returns false for any VM, including this one.
      return false;
   }

   @Override
   public UuidType uuidType() {
      return UuidType.JavaUuid;
   }

   @Override
   public Set<Datastore> getDatastores() {
      return this.datastores;
   }

   @Override
   public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
      return null;
   }

   @Override
   public String getPath() {
      return this.path;
   }

   @Override
   public String getSubdir() {
      return "";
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
   public boolean isConfigurationFile(VirtualMachineFile file) {
      return false;
   }

   @Override
   public void powerOn() throws VirtualMachineOperationException {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   @Override
   public void powerOff() throws VirtualMachineOperationException {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   @Override
   public void removeFromInventory() throws VirtualMachineOperationException {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   @Override
   public CloneResult addDisks(List<String> vmdkFiles)
         throws VirtualMachineOperationException {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   @Override
   public void deleteDisks(List<String> vmdkFiles)
         throws VirtualMachineOperationException {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   @Override
   public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
      // There is no XenServer pre-check, so this returns true for every VM.
      return true;
   }

   @Override
   public Object getTagCollectionsLock() {
      return tagCollectionsLock;
   }

   @Override
   public Collection<VirtualMachineFile> baseExtentFiles() {
      // Appends each disk's base extents, in disk order, to a new modifiable list; unlike
      // allVmFiles, duplicates across disks are kept.
      Collection<VirtualMachineFile> files = new ArrayList<>();
      if(CollectionUtils.isNotEmpty(this.disks())){
         for(VirtualDisk d : this.disks()){
            files.addAll(d.baseExtents());
         }
      }
      return files;
   }

   @Override
   public Integer getMemoryProvisionedMB() {

      return null;
   }

   @Override
   public Integer getNumCpu() {
      return null;
   }

   @Override
   public List<SharedDiskMode> getSharedModeOfDisks() {
      // One NONE entry whatever the disk count, e.g. three disks still give [NONE].
      List<SharedDiskMode> returnList = new ArrayList<>();
      returnList.add(SharedDiskMode.NONE);
      return returnList;
   }

   @Override
   public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
     // Ignores the given modes, so getSharedModeOfDisks is unaffected.
     return;
   }

   @Override
   public RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload, int expireInSecondss)
         throws VirtualMachineOperationException {
      throw new UnsupportedOperationException();
   }

   @Override
   public String relocate(String destination) throws VirtualMachineOperationException {
      throw new UnsupportedOperationException();
   }

   @Override
   public String getManagerDisplayName() {
      return this.manager.displayName();
   }

   @Override
   public boolean isOwnerOfBaseExtents() {
      // True as soon as one disk owns its base extents; no disks, or no owning disk, gives false.
      boolean result = false;
      if (CollectionUtils.isNotEmpty(this.disks)) {
         for (VirtualDisk disk : this.disks) {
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
      // Builds a fresh capability on each call, listing QOS, PIN and UNPIN as supported.
      VirtualMachineCapability capability = new VirtualMachineCapability();
      Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<>();
      supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
      supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
      supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
      capability.setSupportedTypes(supportedTypes);
      return capability;
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this).append("name", name).append("uuid", uuid).append("hostName", hostName).toString();
   }

   @Override
   public VmGuestOsInfo getGuestOsInfo() {
      return null;
   }

   @Override
   public void setGuestOsInfo(VmGuestOsInfo osInfo) {
   }

   @Override
   public String getBiosUuid() {
      return null;
   }

   @Override
   public String getHypervisorSubType() {
      return null;
   }

}
