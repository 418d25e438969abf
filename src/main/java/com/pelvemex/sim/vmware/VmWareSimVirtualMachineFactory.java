/*
 * Builds simulated VMware virtual machines from a JSON template resource. createVMs loads saved
 * identities from a properties file, then builds each VM with createVM. createVM parses a fresh
 * copy of the template, rewrites its file paths for the new name and submount, creates any missing
 * directories and files through the file operations service and records their ids. It then assigns
 * uuids and mor, replaces the datastore per submount, tags file types and attaches the managers.
 * The identities are saved back once every VM is built. Calls to createVMs run one at a time on a
 * static lock. The submount maps belong to one factory, but the datastore counter is static and
 * shared by all factories.
 */
package com.pelvemex.sim.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.sim.SimVmPropertiesHelper;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.vmware.DatastoreCacheObj;
import com.pelvemex.util.vmware.DefaultIpAddressProvider;
import com.pelvemex.util.vmware.SavedCredentialsProvider;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.util.vmware.VCenterPerformanceInstance;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VmWareSimVirtualMachineFactory {

   /**
    * Uses the same logger name as VmwareSimVirtualMachineManager, so both write to one log
    * category.
    */
   public static final Logger logger = Logger.getLogger("vcentercache");

   private static String VM_TEMPLATE_FILE = "VMwareVMTemplate.txt";
   private static String VM_PROPERTIES_FILE = "vmware-properties";
   /**
    * createVMs holds this static lock for its whole run, so calls on different factory instances
    * never overlap, including their updates to the static submountCounter.
    */
   public static final Object lockObject = new Object();

   private VirtualMachineManager vmm;
   private VCenterPerformanceInstance vCenterPerformance;
   private Properties vmProp = new Properties();

   /**
    * Static, so the numbering continues across factory instances and across createVMs calls
    * instead of restarting at zero.
    */
   private static int submountCounter = 0;
   /**
    * These three maps are keyed by submount, so every VM this factory places on one submount gets
    * the same datastore mor, name and IP address.
    */
   private Map<String, String> subMountToDsMorMap = new HashMap<String, String>();
   private Map<String, String> subMountToDsNameMap = new HashMap<String, String>();
   private Map<String, String> subMountToIpMap = new HashMap<String, String>();

   // File Extensions
   private static final String VM_CONFIG_FILE_EXT = ".vmx";
   private static final String VM_EXTENDED_CONFIG_FILE_EXT = ".vmxf";
   private static final String NON_VOLATILE_RAM_FILE_EXT = ".nvram";
   private static final String SNAPSHOT_METADATA_FILE_EXT = ".vmsd";
   private static final String DISK_DESCRIPTOR_FILE_EXT = ".vmdk";
   private static final String DISK_EXTENT_FILE_EXT = "-flat.vmdk";
   private static final String SWAP_FILE_EXT = ".vswp";

   public VmWareSimVirtualMachineFactory() {
      // The vCenter host comes from the "vcenter" system property.
      VcenterConfigSo vCenterSo = new VcenterConfigSo(0, System.getProperty("vcenter"), "administrator", "<password>", "VMWARE");
      VCenterCacheInstance vcc = new VCenterCacheInstance(new SavedCredentialsProvider(vCenterSo), new DefaultIpAddressProvider());
      vCenterPerformance = new VCenterPerformanceInstance(vcc);
   }

   /**
    * Returns the new VMs keyed by uuid. Submounts are handed out round-robin: with submounts {a,
    * b} and count 3, VMs prefix-0, prefix-1 and prefix-2 land on a, b and a. A count of zero gives
    * an empty map, but the properties file is still written.
    */
   public Map<String, VirtualMachine> createVMs(VirtualMachineManager vmm, int count, String vmNamePrefix, String[] submounts)
         throws Exception {

      synchronized (lockObject) {
         // A null or empty submounts array becomes a single null entry. The modulo below then
         // never divides by zero, and every VM gets no path prefix.
         String[] localSubmounts = new String[] { null };
         if (!ArrayUtils.isEmpty(submounts)) {
            localSubmounts = submounts;
         }
         logger.debug("VmWareSimVirtualMachineFactory createVMs, count=" + count + ", prefix=" + vmNamePrefix + ", submounts=" + Arrays.toString(localSubmounts));
         PerformanceTimer timer = new PerformanceTimer("VmWareSimVirtualMachineFactory.createVms");
         timer.start();
         // Kept so that createVM can attach this manager to each VM.
         this.vmm = vmm;
         SimVmPropertiesHelper propertiesHelper = new SimVmPropertiesHelper();
         // Loaded before any VM is built, so updateKeyAttributes can reuse the ids saved by an
         // earlier run.
         vmProp = propertiesHelper.readPropertiesFile(VM_PROPERTIES_FILE);

         // Create VM objects
         Map<String, VirtualMachine> res = new HashMap<String, VirtualMachine>();
         // The template is read once and parsed again for each VM, so no two VMs share objects
         // from the template.
         String vmTemplate = readTemplateObject();
         for (int i = 0; i < count; i++) {
            VirtualMachine vm = createVM(vmTemplate, vmNamePrefix + "-" + i, localSubmounts[i % localSubmounts.length]);
            res.put(vm.uuid(), vm);
            logger.debug("VmWareSimVirtualMachineFactory created: " + vm.name());
         }
         // update vm properties
         propertiesHelper.saveProperties(vmProp, res.values(), VM_PROPERTIES_FILE);

         timer.stop();
         logger.debug(timer);
         logger.debug("VmWareSimVirtualMachineFactory total VMs created: " + res.size());
         return res;
      }
   }

   /**
    * Looks up the template next to this class's package. getFile needs the resource to be a plain
    * file on disk, and the text is read in the platform default charset.
    */
   String readTemplateObject() throws Exception {
      URL fileUrl = this.getClass().getResource(VM_TEMPLATE_FILE);
      String filename = fileUrl.getFile();
      String content = FileUtils.readFileToString(new File(filename));
      logger.debug("content: " + content);
      return content;
   }

   protected VirtualMachine createVM(String content, String newVmName, String submount) throws Exception {
      // The Jettison driver makes XStream read the template as JSON. Only types under com.pelvemex
      // may be created, and VmwareVirtualMachine's annotations shape the mapping.
      XStream xstream = new MyXstream(new JettisonMappedXmlDriver());
      xstream.allowTypesByWildcard(new String[] {"com.pelvemex.**"});
      xstream.processAnnotations(VmwareVirtualMachine.class);
      VirtualMachine vm = (VirtualMachine) xstream.fromXML(content);

      // update files and their path
      String originalVmName = vm.name();
      // Paths must be rewritten first, because updateFilesystem looks up and creates files by the
      // new paths.
      renameVmFiles(vm, originalVmName, newVmName, submount);
      updateFilesystem(vm);

      // Named first, so the saved identity is looked up under the new name.
      ((VmwareVirtualMachine) vm).setName(newVmName);
      updateKeyAttributes(vm);
      updateDatastore(vm, submount);
      // Runs after renaming, which keeps each file's suffix, so the type each file gets depends
      // only on its suffix.
      addFileTypeToAllFiles(vm);
      ((VmwareVirtualMachine) vm).setManager(vmm);
      ((VmwareVirtualMachine) vm).setPerfManager(vCenterPerformance);
      ((VmwareVirtualMachine) vm).resetTagCollectionsLock();
      // Runs last, once uuid, name, files and managers are all set on the VM.
      setPelvemexUuid(vm);
      return vm;
   }

   /**
    * Only allVmFiles is tagged. "-flat.vmdk" is tested before ".vmdk" because such paths also end
    * in ".vmdk": "x-flat.vmdk" becomes diskExtent, while "x.vmdk" becomes diskDescriptor. Any
    * other suffix fails the assertion and stops createVM.
    */
   private void addFileTypeToAllFiles(VirtualMachine vm) {
      for (VirtualMachineFile f : vm.allVmFiles()) {
         if (f.path().endsWith(VM_CONFIG_FILE_EXT)) {
            f.flags().setType(VmFileFlags.Type.config);
         } else if (f.path().endsWith(VM_EXTENDED_CONFIG_FILE_EXT)) {
            f.flags().setType(VmFileFlags.Type.extendedConfig);
         } else if (f.path().endsWith(NON_VOLATILE_RAM_FILE_EXT)) {
            f.flags().setType(VmFileFlags.Type.nvram);
         } else if (f.path().endsWith(SNAPSHOT_METADATA_FILE_EXT)) {
            f.flags().setType(VmFileFlags.Type.snapshotList);
         } else if (f.path().endsWith(DISK_EXTENT_FILE_EXT)) {
            f.flags().setType(VmFileFlags.Type.diskExtent);
         } else if (f.path().endsWith(DISK_DESCRIPTOR_FILE_EXT)) {
            f.flags().setType(VmFileFlags.Type.diskDescriptor);
         } else if (f.path().endsWith(SWAP_FILE_EXT)) {
            f.flags().setType(VmFileFlags.Type.swap);
         } else {
            Assert.assertTrue("Invalid/Unknown file type in Sim VM Template", false);
         }
      }
   }

   /**
    * Each file collection, the swap disk and every disk is rewritten separately, since each holds
    * its own file objects.
    */
   protected void renameVmFiles(VirtualMachine vm, String originalName, String newVmName, String submount) {

      renameFiles(vm.allVmFiles(), originalName, newVmName, submount);
      renameFiles(vm.vmOnlyFiles(), originalName, newVmName, submount);
      renameFiles(vm.mislocatedFiles(), originalName, newVmName, submount);

      renameDiskFiles(vm.swapFile(), originalName, newVmName, submount);
      for (VirtualDisk disk : vm.disks()) {
         renameDiskFiles(disk, originalName, newVmName, submount);
      }
   }

   /**
    * Worked example: with original name "tmpl", new name "sim-0", submount "sm1" and "/" as
    * separator, the path "tmpl/tmpl.vmx" becomes "sm1/sim-0/sim-0.vmx".
    */
   private void renameFiles(Collection<VirtualMachineFile> files, String originalName, String newVmName, String submount) {
      String submountPrefix = "";
      // A null or blank submount adds no prefix, so only the name is replaced.
      if (StringUtils.isNotBlank(submount)) {
         submountPrefix = submount + File.separator;
      }
      for (VirtualMachineFile file : files) {
         String path = file.path();
         path = submountPrefix + file.path().replaceAll(originalName, newVmName);
         ((VmwareVirtualMachine.File) file).setPath(path);
      }
   }

   private void renameDiskFiles(VirtualDisk disk, String originalName, String newVmName, String submount) {
      renameFiles(disk.files(), originalName, newVmName, submount);
      renameFiles(disk.dataFiles(), originalName, newVmName, submount);
      renameFiles(disk.configFiles(), originalName, newVmName, submount);
      renameFiles(disk.baseExtents(), originalName, newVmName, submount);
      String submountPrefix = "";
      if (StringUtils.isNotBlank(submount)) {
         submountPrefix = submount + File.separator;
      }
      // The display path follows the same rename-and-prefix rule as the disk's file paths.
      String displayPath = disk.displayPath();
      displayPath = submountPrefix + displayPath.replaceAll(originalName, newVmName);
      ((VmwareVirtualMachine.Disk) disk).displayPath_ = displayPath;
   }

   /**
    * Each id is read from vmProp under the VM's new name, for example "sim-0.uuid", and missing
    * entries get fallbacks. A VM with no saved entries gets one random uuid, which also serves as
    * its pelvemex uuid and its mor.
    */
   private void updateKeyAttributes(VirtualMachine vm) {
      // uuid
      String vmUuid = vmProp.getProperty(vm.name() + ".uuid");
      if (vmUuid == null) {
         vmUuid = UUID.randomUUID().toString();
      }
      ((VmwareVirtualMachine) vm).setUuid(vmUuid);
      // The swap disk carries its VM's uuid, as VmwareVirtualMachine gives it.
      ((VmwareVirtualMachine.Disk) vm.swapFile()).uuid_ = vmUuid;

      // pelvemex Uuid
      String pelvemexUuid = vmProp.getProperty(vm.name() + ".pelvemexUuid");
      if (pelvemexUuid == null) {
         // At this point vm.uuid() is the vmUuid set just above.
         pelvemexUuid = vm.uuid();
      }
      vm.setPelvemexUuid(pelvemexUuid);

      // mor
      String mor = vmProp.getProperty(vm.name() + ".mor");
      if (mor == null) {
         mor = vmUuid;
      }
      ((VmwareVirtualMachine) vm).setMor(mor);

      // Each disk without a saved uuid gets a fresh random one, so across runs its identity lasts
      // only as long as the properties file keeps it.
      for (VirtualDisk disk : vm.disks()) {
         // Disk keys are "<vm name>.disk.<disk label>.uuid", as SimVmPropertiesHelper saves them.
         String diskUuid = vmProp.getProperty(vm.name() + ".disk." + disk.label() + ".uuid");
         if (diskUuid == null) {
            diskUuid = UUID.randomUUID().toString();
         }
         ((VmwareVirtualMachine.Disk) disk).uuid_ = diskUuid;
      }
   }

   private void updateDatastore(VirtualMachine vm, String submount) {
      if (StringUtils.isNotBlank(submount)) {
         submountCounter++;
         Collection<Datastore> dss = vm.getDatastores();
         if (CollectionUtils.isNotEmpty(dss)) {
            String newDsMor = subMountToDsMorMap.get(submount);
            if (StringUtils.isBlank(newDsMor)) {
               newDsMor = "datastore-" + submountCounter;
               subMountToDsMorMap.put(submount, newDsMor);
            }

            String newDsName = subMountToDsNameMap.get(submount);
            if (StringUtils.isBlank(newDsName)) {
               newDsName = "rs:tt23-" + submount + "_10g";
               subMountToDsNameMap.put(submount, newDsName);
            }

            String ipAddress = subMountToIpMap.get(submount);
            if (StringUtils.isBlank(ipAddress)) {
               ipAddress = "10.200.0." + submountCounter;
               subMountToIpMap.put(submount, ipAddress);
            }

            // Only the first datastore is used as a base: its URL, accessibility, appliance flag
            // and type are kept, and the mount path becomes "/pelvemex/" plus the submount.
            DatastoreCacheObj oldDs = (DatastoreCacheObj) dss.iterator().next();
            DatastoreCacheObj newDs = new DatastoreCacheObj(newDsName, oldDs.getDatastoreUrl(), newDsMor, oldDs.isAccessible(), ipAddress, "/pelvemex/" + submount, null,
                  oldDs.isOnAppliance(), oldDs.getDatastoreType());
            // Every datastore in the collection from getDatastores is dropped, leaving only the
            // new one.
            dss.clear();
            dss.add(newDs);
            ((VmwareVirtualMachine) vm).discoverSubdir(true);
         }
      }
   }

   /**
    * createVM uses this XStream subclass. Its mapper skips any member declared on Object itself
    * and handles every other member the default way.
    */
   @VisibleForTesting
   static class MyXstream extends XStream {
      public MyXstream() {
         super();
      }

      public MyXstream(HierarchicalStreamDriver driver) {
         super(driver);
      }

      @Override
      protected MapperWrapper wrapMapper(MapperWrapper next) {
         return new MapperWrapper(next) {
            @Override
            public boolean shouldSerializeMember(@SuppressWarnings("rawtypes") Class definedIn, String fieldName) {
               return definedIn == Object.class ? false : super.shouldSerializeMember(definedIn, fieldName);
            }
         };
      }
   }

   /**
    * Directories are created before files, since the files go inside them. Every file of the VM
    * gets the id that the file operations gave for its path. Returns every path it tried to create.
    */
   protected Set<String> updateFilesystem(VirtualMachine vm) {
      // Filled first with the ids of files that already exist, then with the ids of files created
      // here.
      Map<String, Long> fileIds = new HashMap<String, Long>();
      Set<String> missingFiles = findMissingFiles(vm, fileIds);
      // Directories come only from the missing files, so an existing file adds no directory.
      Set<String> missingDirs = findMissingDirs(missingFiles);

      if (!CollectionUtils.isEmpty(missingDirs)) {
         createDirs(missingDirs);
      }
      if (!CollectionUtils.isEmpty(missingFiles)) {
         createFiles(missingFiles, fileIds);
      }
      setFileIds(vm, fileIds);
      // Holds directory and file paths together, and is empty when every file already existed.
      Set<String> allFiles = new HashSet<String>();
      allFiles.addAll(missingDirs);
      allFiles.addAll(missingFiles);
      return allFiles;
   }

   /**
    * Only allVmFiles is checked here, and blank paths are skipped.
    */
   private Set<String> findMissingFiles(VirtualMachine vm, Map<String, Long> fileIds) {
      Collection<VirtualMachineFile> files = vm.allVmFiles();
      Set<String> missingFiles = new HashSet<String>();
      if (!CollectionUtils.isEmpty(files)) {
         for (VirtualMachineFile f : files) {
            String path = f.path();
            if (StringUtils.isNotBlank(path)) {
               long fileId = VmPelvemexUuid.getFileId(path);
               // -1 means the file does not exist yet
               if (-1L == fileId) {
                  missingFiles.add(path);
               } else {
                  fileIds.put(path, fileId);
               }
            }
         }
      }
      return missingFiles;
   }

   private Set<String> findMissingDirs(Set<String> paths) {
      Set<String> missingDirs = new HashSet<String>();
      if (CollectionUtils.isNotEmpty(paths)) {
         for (String path : paths) {
            Set<String> res = findMissingDir(path);
            if (CollectionUtils.isNotEmpty(res)) {
               missingDirs.addAll(res);
            }
         }
      }
      return missingDirs;
   }

   /**
    * Only the direct parent is collected: "sm1/sim-0/sim-0.vmx" gives "sm1/sim-0", while a bare
    * name like "a.vmx" has no parent and gives an empty set.
    */
   private Set<String> findMissingDir(String path) {
      Set<String> missingDirs = new HashSet<String>();
      File fileObj = new File(path);
      String parentPath = fileObj.getParent();
      if (parentPath != null) {
         missingDirs.add(parentPath);
      }
      return missingDirs;
   }

   /**
    * A failure is only logged, so VM creation goes on even if a directory could not be made.
    */
   private void createDirs(Set<String> dirs) {
      if (!CollectionUtils.isEmpty(dirs)) {
         for (String dir : dirs) {
            try {
               boolean res = FileUtil.createDirectory(dir);
               if (!res) {
                  logger.debug("Unable to create directory: " + dir);
               }
            } catch (Exception ex) {
               logger.debug(Log.backtrace(ex));
            }
         }
      }
   }

   /**
    * A path gets an id only on NO_ERROR. An error code or an exception leaves it out of fileIds,
    * so setFileIds leaves that file's id as it was.
    */
   private void createFiles(Set<String> files, Map<String, Long> fileIds) {
      if (!CollectionUtils.isEmpty(files)) {
         for (String file : files) {
            try {
               FileOperationsCreateResult result = getFileOperationService().create(file);
               if (result.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                  fileIds.put(file, result.getFileId());
               }
            } catch (Exception ex) {
               logger.debug(Log.backtrace(ex));
            }
         }
      }
   }

   /**
    * Goes over the same file collections as renameVmFiles, which hold separate file objects.
    */
   private void setFileIds(VirtualMachine vm, Map<String, Long> fileIds) {
      // The VM's collections are copied into a new list, so the addAll calls below do not change
      // them.
      Collection<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>(vm.allVmFiles());
      files.addAll(vm.vmOnlyFiles());
      files.addAll(vm.mislocatedFiles());
      Collection<VirtualDisk> disks = new ArrayList<VirtualDisk>(vm.disks());
      // The swap file is a disk too, so its file lists get ids as well.
      disks.add(vm.swapFile());
      for (VirtualDisk disk : disks) {
         files.addAll(disk.files());
         files.addAll(disk.dataFiles());
         files.addAll(disk.configFiles());
         files.addAll(disk.baseExtents());
      }
      // Files are matched by path, so file objects in different collections that share a path all
      // get the same id.
      for (VirtualMachineFile file : files) {
         Long fileId = fileIds.get(file.path());
         if (fileId != null) {
            ((VmwareVirtualMachine.File) file).fileId = fileId;
         }
      }
   }

   private FileOperations.Iface fileOpService = null;

   public FileOperations.Iface getFileOperationService() {
      // The service is fetched on first use and then kept by this factory.
      if (fileOpService == null) {
         fileOpService = VmPelvemexUuid.getFileOperationsService();
      }
      return fileOpService;
   }

   /**
    * Done through the UuidAssociation singleton, which can reject the VM with
    * IncompleteVmException.
    */
   protected void setPelvemexUuid(VirtualMachine vm) throws IncompleteVmException {
      UuidAssociation.getInstance().setPelvemexUuid(vm);
   }
}
