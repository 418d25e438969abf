package com.pelvemex.vm;

import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tracks which VirtualDisk owns each VM file path and reports linked clone relations through the
 * callback. When the callback is null, every public method does nothing or returns an empty
 * result.
 */
public class BaseDiskFinder {

   /**
    * Paths with one chosen owner. After registerFile, a path sits in at most one of the two maps.
    */
   private Map<String, PreferDiskOwner> fileOwners = new HashMap<String, PreferDiskOwner>();
   /**
    * Paths claimed by several disks, none preferred over the others. The stored disk is the most
    * recent registrant.
    */
   private Map<String, PreferDiskOwner> fileMultipleOwners = new HashMap<String, PreferDiskOwner>();
   private static final Logger logger = Logger.getLogger("vcentercache");

   /**
    * Receives the linked clone relations found while registering VM files.
    */
   public abstract static class LinkedCloneCallback {
      public abstract void markAsBaseExtent(VirtualDisk disk, VirtualMachineFile file);

      public abstract void removeAsBaseExtent(VirtualDisk disk, VirtualMachineFile file);

      public abstract void baseDisk(VirtualDisk disk, VirtualDisk baseDisk);

      public abstract void markAsOwnerOfBaseExtents(VirtualDisk disk);
   }

   /**
    * OWNER is never displaced by a later registrant. ONE_OWNER modes hand the path to the
    * newcomer. MULTIPLE_OWNERS modes move it to fileMultipleOwners.
    */
   public enum PreferMode {
      OWNER,
      SAME_DIRECTORY_ONE_OWNER,
      SAME_DIRECTORY_MULTIPLE_OWNERS,
      DIFF_DIRECTORY_ONE_OWNER,
      DIFF_DIRECTORY_MULTIPLE_OWNERS,
      NOT_OWNER
   }

   public static class PreferDiskOwner {

      VirtualDisk d;               // The VirtualDisk corresponding to VM File
      PreferMode pMode = PreferMode.NOT_OWNER;
      /**
       * Holds manager hash codes rather than managers. getSharedDisks matches on the same hash
       * codes.
       */
      Set<Integer> ownersVMMs = new HashSet<Integer>();

      // This constructor must be used for first time the disk's owner is added to PreferDiskOwner object.
      public PreferDiskOwner(VirtualDisk owner, PreferMode prefer) {
         this(owner, prefer, null);
      }
      
      // If VMFile is added to multiple VirtualDisks, we retain the set of owners and corresponding VMMs.
      public PreferDiskOwner(VirtualDisk owner, PreferMode prefer, PreferDiskOwner prevOwner) {
         assert owner != null;
         assert owner.virtualMachine() != null;
         this.d = owner;
         this.pMode = prefer;
         if (prevOwner != null) {
            // Carries the earlier owners' managers forward, so a shared entry collects all of
            // them. For example, {h1} plus a disk under manager h2 gives {h1, h2}.
            this.ownersVMMs = new HashSet<Integer>(prevOwner.ownersVMMs);
         }
         // VM may belong to a cluster that is not managed by any VMM.
         if (owner.virtualMachine().manager() != null) {
            ownersVMMs.add(owner.virtualMachine().manager().hashCode());   
         }
      }
      
      public Set<Integer> getOwnersVMMs() {
         return this.ownersVMMs;
      }
      
      @Override
      public String toString() {
         StringBuilder buf = new StringBuilder();
         buf.append("[PreferDiskOwner: ");
         buf.append("diskOwner=");
         if (d != null) {
            String vmName = "n/a";
            if (d.virtualMachine() != null) {
               vmName = d.virtualMachine().name();
            }
            buf.append(vmName + " " + d.label());
         } else {
            buf.append("null");
         }
         buf.append(", mode=");
         buf.append(pMode.toString());
         if (!ownersVMMs.isEmpty()) {
            buf.append(", owners=");
            buf.append(ownersVMMs);
         }
         buf.append(", hashCode=");
         buf.append(hashCode());
         buf.append("]");
         return buf.toString();
      }
   }
   
   private LinkedCloneCallback callback;
   
   public  BaseDiskFinder(LinkedCloneCallback callback) {
      this.callback = callback;
   }

   /**
    * Returns the internal map itself, so a caller's changes alter this finder's state.
    */
   public Map<String, PreferDiskOwner> getFileOwners() {
      return fileOwners;
   }
   
   public Map<String, PreferDiskOwner> getFileMultipleOwners() {
      return fileMultipleOwners;
   }
   
   /**
    * The single-owner pass reports the first foreign owner and marks it as owner of base extents.
    * The multiple-owner pass can then report a second baseDisk for the same disk. Comparison is by
    * identity, so a disk never counts as its own base.
    */
   void computeBaseDisk(VirtualDisk d) {
      if (callback == null) {
         return;
      }
      for (VirtualMachineFile f : d.baseExtents()) {
         PreferDiskOwner owner = fileOwners.get(f.path());
         if (owner != null && owner.d != d) {
            callback.baseDisk(d, owner.d);
            callback.markAsOwnerOfBaseExtents(owner.d);
            break;
         }
      }
      for (VirtualMachineFile f : d.baseExtents()) {
         PreferDiskOwner owner = fileMultipleOwners.get(f.path());
         if (owner != null && owner.d != d) {
            callback.baseDisk(d, owner.d);
            break;
         }
      }
   }

   /**
    * There are multiple VirtualDisks that can return VMFile as part of their file list, albeit only one of them is the owner.
    * This function maintains fileOwners map by adding a VMFile and associated owner to the map at appropriate time to ensure,
    * that only the real owners are marked while building linked clone tree saved in callback.
    */
   public synchronized void registerFile(VirtualDisk owner, VirtualMachineFile f) {
      if (callback == null) {
         return;
      }

      assert fileOwners != null : "fileOwners is null";

      // Look up the previous owner of the file, first among single owners, then among multiple owners.
      PreferDiskOwner prevOwner = fileOwners.get(f.path());
      if (prevOwner == null) {
         prevOwner = fileMultipleOwners.get(f.path());
      }

      // Ignore a repeated registration of the file by the same VirtualDisk.
      if (prevOwner != null) {
         // Disks are compared by key, not identity, so a re-created VirtualDisk object with the
         // same key is also ignored.
         if (prevOwner.d.getKey().equals(owner.getKey())) {
            return;
         }
         // If prevOwner exists and preferred PMode is owner, we will not replace the correct owner.
         if (PreferMode.OWNER == prevOwner.pMode) {
            // An OWNER entry is final: every later disk only gets the file as a base extent.
            callback.markAsBaseExtent(owner, f);
            return;
         }
      }

      PreferMode pMode = preferredOwner(prevOwner, owner, f);
      switch (pMode) {
         case OWNER:
         case SAME_DIRECTORY_ONE_OWNER:
         case DIFF_DIRECTORY_ONE_OWNER:
            if (prevOwner != null) {
               callback.markAsBaseExtent(prevOwner.d, f);
               if (pMode == PreferMode.OWNER) {
                  callback.markAsOwnerOfBaseExtents(owner);
               }
            }
            // The new entry starts a fresh manager set; managers gathered for a shared entry are
            // dropped here.
            fileOwners.put(f.path(), new PreferDiskOwner(owner, pMode));
            fileMultipleOwners.remove(f.path());

            // The new owner's file must not stay marked as a base extent of that same disk.
            callback.removeAsBaseExtent(owner, f);
            break;

         case SAME_DIRECTORY_MULTIPLE_OWNERS:
         case DIFF_DIRECTORY_MULTIPLE_OWNERS:
            // Both the previous and the new disk see the file as a base extent; neither owns it.
            fileOwners.remove(f.path());
            if (prevOwner != null) {
               callback.markAsBaseExtent(prevOwner.d, f);
            }
            fileMultipleOwners.put(f.path(), new PreferDiskOwner(owner, pMode, prevOwner));
            callback.markAsBaseExtent(owner, f);
            break;
         case NOT_OWNER:
            // Previous owner can not be null.
            assert prevOwner != null : "Previous owner must not be null.";
            assert prevOwner.pMode == PreferMode.OWNER : "The previous owner's pMode must be OWNER.";
            fileMultipleOwners.remove(f.path());
            callback.markAsBaseExtent(owner, f); // The file is only a base extent for the disk registering it.
            callback.markAsOwnerOfBaseExtents(prevOwner.d); // The previous owner owns the base extents.
            break;
         default:
            assert false : "Unsupported file owner prefer mode";
      }
   }

   /**
    * Find the preferred owner of a VM file depending on what disk requested earlier.
    */
   private PreferMode preferredOwner(PreferDiskOwner prevOwner, VirtualDisk owner,
         VirtualMachineFile file) {
      if (prevOwner != null && PreferMode.OWNER == prevOwner.pMode) {
         return PreferMode.NOT_OWNER;
      }

      // If the VM's configuration file is flagged as master config, the disk owns the file
      // only when the file lies in the same directory as that configuration file.
      VirtualMachine ownerVm = owner.virtualMachine();
      if (ownerVm != null) {
         VirtualMachineFile vmConfigFile = ownerVm.getConfigurationFile();
         // A master-config flag overrides the data-file check. Only the configuration file's
         // directory decides.
         if (vmConfigFile != null && vmConfigFile.flags().flag(VirtualMachineFileFlags.FLAG_MASTERCONFIG)) {
            boolean sameDirectory = calculateSingleFileOwnership(ownerVm.getConfigurationFile(), file);
            if (sameDirectory) {
               return PreferMode.OWNER;
            } else {
               return aggregatePreferMode(prevOwner, false);
            }
         }
      }

      // Check whether the file lies in the same directory as all data files of the disk.
      File f = new File(file.path());
      String parentDir = f.getParent();
      if (parentDir == null) {
         logger.warn(String.format("VM file %s  path does not have a parent.", file.path()));
         return aggregatePreferMode(prevOwner, false);
      }

      int numberOfSameDirPaths = 0;
      // With no data files the count stays 0 and equals the size 0, so the file counts as
      // same-directory.
      for (VirtualMachineFile vmFile : owner.dataFiles()) {
         f = new File(vmFile.path());
         String absPath = f.getParent();
         // An empty parent is treated like a missing one.
         if (StringUtils.isEmpty(absPath)) {
            logger.warn(String.format("VM file %s  path does not have a parent.", vmFile.path()));
            return aggregatePreferMode(prevOwner, false);
         }
         // Parents are compared as exact strings, with no normalization or case folding. For
         // example, a.vmdk in /ds/vm1 with data files in /ds/vm1 and /ds/base matches 1 of 2, so
         // it is DIFF.
         if (parentDir.equals(absPath)) {
            numberOfSameDirPaths++;
         }
      }
      // All the files from data files sections are in same directory.
      if (numberOfSameDirPaths == owner.dataFiles().size()) {
         return aggregatePreferMode(prevOwner, true);
      }
      return aggregatePreferMode(prevOwner, false);
   }

   /**
    * Check whether the two files have the same parent directory.
    */
   private boolean calculateSingleFileOwnership(VirtualMachineFile vmFileOne, VirtualMachineFile vmFileTwo) {
      if (vmFileOne != null && vmFileTwo != null) {
         File f = new File(vmFileOne.path());
         String parentDir = f.getParent();
         if (parentDir == null) {
            logger.warn(String.format("config file %s  path does not have a parent.", vmFileOne.path()));
            return false;
         }

         f = new File(vmFileTwo.path());
         String absPath = f.getParent();
         if (absPath == null) {
            logger.warn(String.format("data file %s  path does not have a parent.", vmFileTwo.path()));
            return false;
         }
         if (parentDir.equals(absPath)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Determine the prefer mode based on present state.
    */
   private PreferMode aggregatePreferMode(PreferDiskOwner prevOwner, boolean isSameDirectory) {
      // prevOwner with OWNER never reaches here. No previous owner, or a NOT_OWNER one, keeps a
      // single owner. Any other previous mode makes the file shared.
      if (isSameDirectory) {
         if (prevOwner == null) {
            return PreferMode.SAME_DIRECTORY_ONE_OWNER;
         }
         if (PreferMode.NOT_OWNER == prevOwner.pMode) {
            return PreferMode.SAME_DIRECTORY_ONE_OWNER;
         } 
         return PreferMode.SAME_DIRECTORY_MULTIPLE_OWNERS;
      } else {
         if (prevOwner == null) {
            return PreferMode.DIFF_DIRECTORY_ONE_OWNER;
         }
         if (PreferMode.NOT_OWNER == prevOwner.pMode) {
            return PreferMode.DIFF_DIRECTORY_ONE_OWNER;
         } 
         return PreferMode.DIFF_DIRECTORY_MULTIPLE_OWNERS;
      }
   }

   public synchronized void visitDisks(Collection<VirtualMachine> vms) {
      if (callback == null) {
         return;
      }

      Collection<VirtualMachine> badVms = new ArrayList<VirtualMachine>();

      // A failure in one VM only drops that VM. Files it registered before the failure stay in the
      // maps.
      for (VirtualMachine m : vms) {
         try {
            // Unregister VMFile Objects part of current VM.
            unregisterFiles(m);
            
            for (VirtualDisk d : m.disks()) {
                for (VirtualMachineFile f : d.dataFiles()) {
                   registerFile(d, f);
                }
                for (VirtualMachineFile f : d.configFiles()) {
                   registerFile(d, f);
                }
            }
        } catch (Throwable t) {
           badVms.add(m);
           Log.log(Log.Message.VCACHE_REFRESH_VDISK_UNEXPECTED_EXCEPTION,
                 m.toString(),
                 Log.backtrace(t));
        }
      }

      // Removes the failed VMs from the caller's collection, so it must support removal.
      vms.removeAll(badVms);

      // Base disks are computed only after every VM has registered, since ownership depends on all
      // claimants.
      for (VirtualMachine m : vms) {
         for (VirtualDisk d : m.disks()) {
             computeBaseDisk(d);
         }
      }

   }

   /**
    * Unregister files belonging to VM. This is important since multiple VMs can have VMFiles
    * that are common to them albeit only one can be the real owner.
    */
   public synchronized void unregisterFiles(VirtualMachine vm) {
      if (vm == null) {
         return;
      }
      // Only fileOwners is cleaned. Entries in fileMultipleOwners survive unregistration.
      Collection<VirtualMachineFile> vmFiles = vm.allVmFiles();
      assert vmFiles != null;
      for (VirtualMachineFile vmFile : vmFiles) {
         PreferDiskOwner diskOwner = fileOwners.get(vmFile.path());
         if (diskOwner != null) {
            VirtualDisk disk = diskOwner.d;
            // VMs are matched by MOR ignoring case; two null MORs also count as equal.
            if (disk != null && disk.virtualMachine() != null
                  && StringUtils.equalsIgnoreCase(disk.virtualMachine().getMor(), vm.getMor())) {
               // Remove the VMFile Entry that belongs to VMDisk of same VM.
               fileOwners.remove(vmFile.path());
            }
         }
      }
   }
   
   public void dumpFileOwnership() {
      if (callback == null) {
         return;
      }

      logger.debug("File with one owner.");
      if (fileOwners != null) {
         for (String key : fileOwners.keySet()) {
            PreferDiskOwner owner = fileOwners.get(key);
            String fileOwner = "n/a";
            if (owner != null) {
               fileOwner = owner.toString();
            }
            logger.debug("file: " + key + ", " + fileOwner);
         }
      }

      logger.debug("File with multiple owners.");
      if (fileMultipleOwners != null) {
         for (String key : fileMultipleOwners.keySet()) {
            PreferDiskOwner owner = fileMultipleOwners.get(key);
            String fileOwner = "n/a";
            if (owner != null) {
               fileOwner = owner.toString();
            }
            logger.debug("file: " + key + ", " + fileOwner);
         }
      }

   }
   
   /**
    * Returns set of VirtualDisks that are shared by multiple VMs.
    */
   public synchronized Collection<VirtualDisk> getSharedDisks(VirtualMachineManager vmm) {
      Map<String, VirtualDisk> sharedDisks = new HashMap<String, VirtualDisk>();

      if (callback == null) {
         return sharedDisks.values();
      }

      for (PreferDiskOwner owner : fileMultipleOwners.values()) {
         // Several shared files of one disk yield that disk once, keyed by uuid.
         if (owner.d != null && sharedDisks.get(owner.d.uuid()) == null) {
            // A null manager returns shared disks from all managers.
            if (vmm == null || owner.ownersVMMs.contains(vmm.hashCode())) {
               sharedDisks.put(owner.d.uuid(), owner.d);
            }
         }
      }

      return sharedDisks.values();
   }
   
   /**
    * Returns map of single owner and multiple owner files.
    */
   protected Map<String, PreferDiskOwner> getAllFiles() {
      Map<String, PreferDiskOwner> result = new HashMap<String, PreferDiskOwner>();

      if (callback == null) {
         return result;
      }

      result.putAll(fileOwners);
      // Where a path is in both maps, the multiple-owner entry wins.
      result.putAll(fileMultipleOwners);

      return result;
   }

}
