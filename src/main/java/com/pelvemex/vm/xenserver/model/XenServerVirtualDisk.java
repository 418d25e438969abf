/*
 * Wraps one XenServer VDI as a VirtualDisk tied to its owning XenServerVirtualMachine and storage
 * repository. The constructor copies identity, labels and file lists from the VDI info once. After
 * that, state changes only through the setters for base extents, base disk, ownership and update
 * time. Performance figures are not stored here but fetched on each call from the VM's manager,
 * keyed by VM uuid and disk uuid.
 */
package com.pelvemex.vm.xenserver.model;

import com.google.common.collect.Lists;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.config.model.SyncVmConfig;
import com.pelvemex.vm.xenserver.XenServerConstants;
import com.pelvemex.vm.xenserver.XenServerVirtualMachineManager;
import com.pelvemex.vm.xenserver.info.XenServerVdiInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class XenServerVirtualDisk implements VirtualDisk {

   private static final Logger logger = XenServerConstants.getLogger();

   private String uuid;
   private String label;
   private String displayName;
   private String displayPath;
   private String typeDescription;
   private SupportMode supportMode;
   private long lastUpdated;
   private Collection<VirtualMachineFile> dataFiles;
   private Collection<VirtualMachineFile> baseExtents;
   private VirtualDisk baseDisk;
   private boolean ownerOfBaseExtents;
   private Datastore datastore;

   /**
    * Transient, so it is not part of serialized state; getKey and both performance calls go
    * through it.
    */
   private transient XenServerVirtualMachine vm;

   /**
    * sr is stored as given and may be null when the VM has no repository whose id matches the
    * VDI's repository uuid.
    */
   public XenServerVirtualDisk(XenServerVdiInfo info, XenServerVirtualMachine vm,
         XenServerStorageRepository sr) {
      assert info != null : "XenVdiInfo is null";
      assert vm != null : "vm is null";

      this.uuid = info.getUuid();
      // Base copies get a fixed label and name; otherwise the label is the device, or "unknown"
      // when blank, and the name joins both, e.g. VDI name data with device xvdb gives data(xvdb).
      if (info.isBaseCopy()) {
         this.label = XenServerConstants.BASE_COPY;
         this.displayName = XenServerConstants.BASE_COPY;
      } else {
         this.label = StringUtils.isNotBlank(info.getDevice()) ? info.getDevice() : "unknown";
         this.displayName = String.format("%s(%s)", info.getName(), this.label);
      }

      this.displayPath = info.getPath();
      this.typeDescription = info.getTypeDescription();

      // files(), dataFiles() and baseExtents() wrap or copy these collections, so they need them
      // to be non-null.
      this.dataFiles = info.getDataFiles();
      this.baseExtents = info.getBaseExtents();
      this.datastore = sr;
      this.vm = vm;
      this.supportMode = SupportMode.SUPPORT_MODE_YES;
   }

   @Override
   public void setLastUpated(long timestampInMs) {
      lastUpdated = timestampInMs;
   }

   @Override
   public long getLastUpdated() {
      return lastUpdated;
   }

   @Override
   public String uuid() {
      return uuid;
   }

   @Override
   public String getKey() {
      return VirtualMachineUtil.virtualDiskKey(vm, this);
   }

   @Override
   public VirtualMachine virtualMachine() {
      return vm;
   }

   @Override
   public String label() {
      return label;
   }

   @Override
   public String displayPath() {
      return displayPath;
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
   public Collection<VirtualMachineFile> files() {
      // Copies the data files into a fresh list before wrapping it, so the result does not change
      // if dataFiles changes later, unlike dataFiles().
      Collection<VirtualMachineFile> files = Lists.newArrayList();
      files.addAll(dataFiles);
      return Collections.unmodifiableCollection(files);
   }

   @Override
   public Collection<VirtualMachineFile> dataFiles() {
      // Read-only view over the stored collection itself, so it reflects any later changes to it.
      return Collections.unmodifiableCollection(dataFiles);
   }

   @Override
   public Collection<VirtualMachineFile> configFiles() {
      // A new empty list on each call, because XenServer disks report no config files.
      return new ArrayList<>();
   }

   @Override
   public Collection<VirtualMachineFile> baseExtents() {
      return Collections.unmodifiableCollection(baseExtents);
   }

   @Override
   public VirtualDisk baseDisk() {
      return baseDisk;
   }

   @Override
   public Datastore getDatastore() {
      return datastore;
   }

   @Override
   public boolean synthetic() {
      return false;
   }

   @Override
   public boolean isDiskDrive() {
      return true;
   }

   @Override
   public DiskStats diskPerformance() {
      // Asks the manager each call, keyed by the VM's uuid and this disk's uuid; nothing is cached
      // on the disk.
      return ((XenServerVirtualMachineManager) vm.manager()).diskPerformance(vm.uuid(), uuid);
   }

   @Override
   public DiskStats currentDiskPerformance() {
      return ((XenServerVirtualMachineManager) vm.manager()).currentDiskPerformance(vm.uuid(), uuid);
   }

   @Override
   public SyncVmConfig getSyncVmConfig() {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   @Override
   public void setSyncVmConfig(SyncVmConfig config) {
      throw new UnsupportedOperationException("This is not supported for XenServer.");
   }

   public Collection<VirtualMachineFile> getBaseExtents() {
      // Returns the stored, modifiable collection, unlike baseExtents(), which wraps it read-only.
      return this.baseExtents;
   }

   public void setBaseExtents(Collection<VirtualMachineFile> baseExtents) {
      // Replaces the collection set by the constructor; baseExtents() and the VM's baseExtentFiles
      // then read the new one.
      this.baseExtents = baseExtents;
   }

   public VirtualDisk getBaseDisk() {
      return this.baseDisk;
   }

   public void setBaseDisk(
         VirtualDisk baseDisk) {
      this.baseDisk = baseDisk;
   }

   @Override
   public String displayName() {
      return this.displayName;
   }

   @Override
   public boolean isOwnerOfBaseExtents() {
      return ownerOfBaseExtents;
   }

   @Override
   public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
      this.ownerOfBaseExtents = ownerOfBaseExtents;
   }

   @Override
   public SharedDiskMode getSharedDiskMode() {
      // Shared mode is fixed at NONE, and setSharedDiskMode ignores its argument, so setting a
      // mode has no effect.
      return SharedDiskMode.NONE;
   }

   @Override
   public void setSharedDiskMode(SharedDiskMode mode) {
      // Do nothing for now
      return;
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this).append("displayPath", displayPath).append("displayName", displayName).toString();
   }
}
