/*
 * Models a VMware-style inventory that is built from plain directories and kept in memory.
 * updateLocalHostConfigs scans the datastore root and any tracked failover paths into a tree of
 * DatastoreConfigInfo and VirtualMachineConfigInfo entries, each holding VmwareFile entries typed
 * by suffix. It then swaps the tree into caches guarded by vmMapLock and writes it to JSON.
 * refresh turns the cached entries into VirtualMachine objects, assigns them pelvemex uuids and
 * posts change events against the previous list. Failover-group state events add or drop datastore
 * paths and trigger a rescan. Most other VirtualMachineManager operations return fixed values or
 * do nothing.
 */
package com.pelvemex.vm.localhypervisor;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.util.vmware.DatastoreCacheObj;
import com.pelvemex.util.vmware.VirtualMachineCacheObj;
import com.pelvemex.util.vmware.VirtualMachineFileCacheObj;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.node.ComputeResourceNode;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VirtualMachineRelocateStatus;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;
import com.pelvemex.vm.vcenter.VmwareVmFileFlags;
import com.vmware.vim25.ManagedObjectReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Single instance that presents directories under /pelvemex as a VMware hypervisor: each
 * subdirectory of the datastore root is a datastore, each subdirectory of a datastore is a VM, and
 * the files in it are typed by suffix.
 */
public class LocalVmwareHypervisor extends LocalHypervisorBase implements EventSubscriber, VirtualMachineManager, Serializable {
    private static final Logger logger = Logger.getLogger("localhypervisor");
    /**
     * Built on the first call to getLocaVmwareHypervisor and set back to null by releaseResources,
     * so a later call builds and scans a fresh instance.
     */
    private static LocalVmwareHypervisor singleton = null;
    /**
     * Restored from /pelvemex/IdGenerator.json in init, or created empty there. The nested config
     * classes use it to take mor ids in init and hand them back in destroy.
     */
    private IdGenerator idGenerator = null;
    /**
     * Holds a reference to the same datastoreConfigs map, set on every scan, and is what gets
     * written to PersistentLocalVmwareHypervisor.json.
     */
    private PersistentLocalVmwareHypervisor persistentLocalVmwareHypervisor = null;
    private List<SnapshotConsistency> supportedSnapshotConsistencyTypes;
    /**
     * Both config classes are inner classes, so the instance creators build them through `new`
     * inside this instance. Entries parsed from JSON are therefore bound to this hypervisor, and
     * their idGenerator and logger references resolve.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(DatastoreConfigInfo.class, new InstanceCreator<DatastoreConfigInfo>() {
                @Override
                public DatastoreConfigInfo createInstance(java.lang.reflect.Type t) {
                    return new DatastoreConfigInfo();
                }
            })
            .registerTypeAdapter(VirtualMachineConfigInfo.class, new InstanceCreator<VirtualMachineConfigInfo>() {
                @Override
                public VirtualMachineConfigInfo createInstance(java.lang.reflect.Type t) {
                    return new VirtualMachineConfigInfo();
                }
            })
            .create();
    /**
     * Result of the previous refresh, keyed by VM uuid; refresh diffs the new list against it to
     * decide which change events to post.
     */
    private transient Map<String, VirtualMachine> lastVirtualMachines = new HashMap<>();
    private static final String pelvemexMountPoint = "/pelvemex";
    /**
     * Default datastore root, "/pelvemex/localhypervisor".
     */
    private static final String defaultHypervisorDatastorePrefix = pelvemexMountPoint + "/" + LocalVmwareHypervisor.NAME_HYPERVISOR;
    public static final String NAME_HYPERVISOR = "localhypervisor";
    public static final String TYPE_ENTITY = "localhypervisor";
    public static final String TYPE_DATASTORE = "Datastore";
    public static final String TYPE_VM = "VirtualMachine";
    public final static String localHypervisorIp = "127.0.0.1";
    private ManagedObjectReference mor = null;
    /**
     * Keyed by the datastore's full directory path, for example "/pelvemex/localhypervisor/ds1".
     * init replaces it with the restored map, so ids survive a restart for paths that still exist.
     */
    private Map<String, DatastoreConfigInfo> datastoreConfigs = new HashMap<>();
    /**
     * Full paths of every datastore to expose: subdirectories found under path, plus failover
     * destination paths added by the event handler. Paths whose directory no longer exists are
     * pruned on each scan.
     */
    private Set<String> datastorePaths = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()); // support scanning datastore by subdir name
    /**
     * Snapshot of datastoreConfigs values, cleared and refilled under vmMapLock at the end of each
     * scan.
     */
    private List<DatastoreConfigInfo> cachedDatastores = new ArrayList<>();
    /**
     * Every VM across all datastores, keyed by its external instance uuid; refilled under
     * vmMapLock at the end of each scan.
     */
    private Map<String, VirtualMachineConfigInfo> cachedVirtualMachines = new HashMap<>(); // final results
    /**
     * False until the first refresh finishes; while false, handleVmChanges diffs against the
     * persisted VM cache instead of lastVirtualMachines.
     */
    protected boolean ready;
    /**
     * Guards the cached collections, so a scan's swap and the readers that lock see either the old
     * or the new contents, not a mix.
     */
    private final Object vmMapLock = new Object();
    /**
     * Handle returned by EventService.subscribe; releaseResources passes it back to unsubscribe.
     */
    int subscription;
    /**
     * Set and tested under this object's monitor, so a scan that starts while another runs returns
     * at once instead of waiting.
     */
    private boolean updateLocalHostInProcess;

    /**
     * Hands out mor ids of the form "<type>-<n>" with n in 0 to 9999, and remembers the ones in
     * use so they are not handed out twice.
     */
    private class IdGenerator {

        private Set<String> idSet;
        private Random random;

        public IdGenerator() {
            idSet = new HashSet<>();
            random = new Random();
        }

        /**
         * Rerolls on collision: if "VirtualMachine-42" is taken, another random number is drawn
         * until an unused id comes up, and that id is recorded before it is returned.
         */
        public synchronized String generateMorId(String type) {
            String id = type.concat("-") + random.nextInt(10000);
            while (idSet.contains(id)) {
                id = type.concat("-") + random.nextInt(10000);
            }
            idSet.add(id);
            return id;
        }

        /**
         * Frees an id so later calls may hand it out again; an unknown id is ignored.
         */
        public synchronized void deleteMorId(String morId) {
            if (idSet.contains(morId)) {
                idSet.remove(morId);
            }
        }

        /**
         * Uuids are random and are not recorded in idSet, so this method needs no lock.
         */
        public String generateUuid() {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Wrapper whose only field is the datastore map, so the whole datastore and VM tree is written
     * and read as one JSON object.
     */
    private class PersistentLocalVmwareHypervisor {

        private Map<String, DatastoreConfigInfo> persistDatastoreConfigs;


        public void setDatastoreConfigs(Map<String, DatastoreConfigInfo> dsConfigs) {
            persistDatastoreConfigs = dsConfigs;
        }

        public Map<String, DatastoreConfigInfo> getDatastoreConfigs() {
            return persistDatastoreConfigs;
        }
    }

    /**
     * One datastore directory. Its children are VM entries keyed by subdirectory name, and its mor
     * id is also its internalId.
     */
    public class DatastoreConfigInfo extends LocalHypervisorBase {
        private ManagedObjectReference mor;
        /**
         * Transient, so it is not written to JSON; getLocalDatastore builds it lazily and stores
         * it here.
         */
        private transient DatastoreCacheObj dsCacheObj;
        private Map<String, VirtualMachineConfigInfo> vmConfigs;

        public DatastoreConfigInfo() {
            mor = null;
            dsCacheObj = null;
            vmConfigs = null;
        }

        /**
         * Takes a fresh mor id and a random external uuid, derives the name from the path and then
         * scans the directory for VMs. A newly constructed entry has no VM map yet, so one is
         * created before the scan.
         */
        public void init(LocalHypervisorBase parent, String dsFullPath) {
            mor = new ManagedObjectReference();
            mor.setType(TYPE_DATASTORE);
            mor.setVal(idGenerator.generateMorId(TYPE_DATASTORE));
            internalId = mor.getVal();
            type = TYPE_DATASTORE;
            this.parent = parent;
            // The name is the part after the prefix and its slash: "/pelvemex/localhypervisor/ds1"
            // gives "ds1", and "/pelvemex/dst/sub" gives "dst/sub".
            if (dsFullPath.indexOf(defaultHypervisorDatastorePrefix) != -1) {
                name = dsFullPath.substring(defaultHypervisorDatastorePrefix.length() + 1);
            } else if (dsFullPath.indexOf(pelvemexMountPoint) != -1) {
                name = dsFullPath.substring(pelvemexMountPoint.length() + 1);
            } else {
                // A path outside /pelvemex still gets a datastore entry, with an empty name.
                logger.error("Invalid datastore path " + dsFullPath);
                name = "";
            }
            path = dsFullPath;
            externalId = idGenerator.generateUuid();
            if (vmConfigs == null) {
                vmConfigs = new HashMap<>();
            }
            updateDatastoreConfigs();
        }

        /**
         * Diffs the VM subdirectories on disk against the current map keys. For example, known
         * {vm1, vm2} and on disk {vm2, vm3}: vm1 is destroyed and its id freed, vm3 gets a new
         * entry, and vm2 keeps its ids. Every remaining VM then rescans its files.
         */
        public void updateDatastoreConfigs() {
            logger.info("Update datastoreConfigs");
            File dirName = new File(path);
            String[] vmNames = dirName.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });
            // File.list returns null when the path is not a readable directory; that case is
            // treated as a datastore with no VMs, so all known VMs count as deleted.
            int vmNamesLength = vmNames != null ? vmNames.length : 0;
            logger.debug("For datastore: " + name + ", total virtualMachine number is " + vmNamesLength);
            Set<String> newVmSet = new HashSet<>();
            if (vmNames != null) {
                for (int i = 0; i < vmNames.length; i++) {
                    logger.debug("Scanned virtualMachine name: " + vmNames[i]);
                    newVmSet.add(vmNames[i]);
                }
            }
            // This is a live view of the map keys, so after the removals below it holds only the
            // surviving names. The removed names are absent from the new scan anyway, so the added
            // set is the same either way.
            Set<String> oldVmSet = vmConfigs.keySet();
            Set<String> deletedSet = new HashSet<>(oldVmSet);
            // An exception here ends the deletion pass early but is only logged; the added pass
            // below still runs.
            try {
                deletedSet.removeAll(newVmSet);
                logger.debug("deletedSet for virtualMchines is " + deletedSet.size());
                for (String vmName : deletedSet) {
                    VirtualMachineConfigInfo vmConfigInfo = vmConfigs.get(vmName);
                    vmConfigInfo.destroy();
                    vmConfigs.remove(vmName);
                }
            } catch (Exception ex) {
                logger.error("Some errors occur when check deleted vmConfig: " + ex.getMessage());
            }
            Set<String> addedSet = new HashSet<>(newVmSet);
            try {
                addedSet.removeAll(oldVmSet);
                logger.debug("addedSet for virtualMchines is " + addedSet.size());
                for (String vmName : addedSet) {
                    logger.debug("Check added vm " + vmName + " is existing or not");
                    VirtualMachineConfigInfo vmConfigInfo = new VirtualMachineConfigInfo();
                    vmConfigInfo.init(this, vmName);
                    // Runs before the entry is stored, so a VM found in a failover group is keyed
                    // by the replicated instance uuid from the start rather than by a random one.
                    checkVmExists(vmConfigInfo);
                    vmConfigs.put(vmName, vmConfigInfo);
                    logger.debug("Build virtualMachineConfigInfo: " + vmConfigInfo.toString());
                }
            } catch (Exception ex) {
                logger.error("Some errors occur when check added vmConfig: " + ex.getMessage());
            }
            // Also covers the entries just added, which init already scanned once, so their file
            // lists are rebuilt a second time.
            for (VirtualMachineConfigInfo vmConfigInfo : vmConfigs.values()) {
                vmConfigInfo.updateVmConfigs();
            }
        }

        public void saveDatastoreCacheObj(DatastoreCacheObj obj) {
            dsCacheObj = obj;
        }

        public DatastoreCacheObj getDatastoreCacheObj() {
            return dsCacheObj;
        }

        @Override
        public Object getManagedObjectReference() {
            return mor;
        }

        @Override
        public Map<String, VirtualMachineConfigInfo> getChildManagedEntity() {
            return vmConfigs;
        }

        /**
         * Destroys every VM entry first so their mor ids are freed, then frees this datastore's
         * own id; the entry is not usable afterwards.
         */
        public void destroy() {
            for (VirtualMachineConfigInfo vmConfigInfo : vmConfigs.values()) {
                vmConfigInfo.destroy();
            }
            vmConfigs.clear();
            idGenerator.deleteMorId(internalId);
        }

        /**
         * Uses the first synthetic manager of type REPLICATION; without one the VM keeps its
         * random uuid. For each failover group whose "/pelvemex/" plus dest subdir equals this
         * datastore's path, each member's instance uuid is looked up there. The first synthetic VM
         * whose name equals this VM's directory name gives its uuid to the entry.
         */
        private void checkVmExists(VirtualMachineConfigInfo vmConfig) {
            VirtualMachineManager ssvmm = null;
            Collection<VirtualMachineManager> vmm = HypervisorMultiplexor.getInstance().syntheticManagers();
            for (VirtualMachineManager manager : vmm) {
                if (Type.REPLICATION == manager.getType()) {
                    ssvmm = manager;
                    break;
                }
            }
            if (ssvmm == null) {
                logger.debug("Cannot find ReplConfigVirtualMachineManager");
                return;
            }
            Collection<VirtualMachine> vms = ssvmm.allVirtualMachines();
            logger.debug("size of vms in replConfigvmm is: " + vms.size());
            Collection<FailoverGroup> groups = ServiceGroupManagerImpl.getInstance().getFailoverGroups();
            logger.info("failover groups size is " + groups.size());
            for (FailoverGroup fog : groups) {
                // check for destDir
                String srcDir = fog.getSourceSubdir();
                // The comparison with path below is an exact string match; no trailing slash is
                // stripped here.
                String dstDir = pelvemexMountPoint + "/" + fog.getDestSubdir();
                logger.debug("srcDir is " + srcDir + ". dstDir is " + dstDir + ". The path is " + path);
                if (dstDir.equals(path)) {
                    logger.debug("dstDir " + dstDir + " is the same as path " + path);
                    Collection<ServiceGroupMember> members = fog.getAllMembers();
                    for (ServiceGroupMember member : members) {
                        String pelvemexUuid = member.getId();
                        String vcenterUuid = member.getInstanceUuid();
                        logger.debug("in service group, one vm tintriuuid is " + pelvemexUuid + ", and instanceUuid is "
                                + vcenterUuid);
                        VirtualMachine syntheticVm = ssvmm.virtualMachineByUuid(vcenterUuid);
                        if (syntheticVm != null) {
                            String syntheticVmName = syntheticVm.name();
                            logger.debug("replVm name: " + syntheticVmName);
                            if (vmConfig.getName().equals(syntheticVmName)) {
                                logger.debug("find correct vm " + vmConfig.getName() + ",update its vcenteruuid");
                                vmConfig.updateExternalId(vcenterUuid);
                                // Returns at the first match, so later groups and members are not
                                // examined.
                                return;
                            } else {
                                logger.debug("vmConfig name " + vmConfig.getName() + " not match synthetic vm name "
                                        + syntheticVmName);
                            }
                        } else {
                            logger.debug("cannot find snapshot vm with instance uuid " + vcenterUuid);
                        }
                    }
                    logger.debug("Cannot find any matched vm " + vmConfig.getName() + " in synthetic manager");
                } else {
                    logger.debug("dstDir " + dstDir + " is not the same as path " + path);
                }
            }
        }

    }

    /**
     * One VM directory. Its file list is rebuilt on each scan, and the built VirtualMachine is
     * transient, set only by buildNewVmList.
     */
    public class VirtualMachineConfigInfo extends LocalHypervisorBase {

        private ManagedObjectReference mor;
        private List<VmwareFile> vmFiles;
        private transient VirtualMachine vmwVirtualMachine;

        public VirtualMachineConfigInfo() {
            mor = null;
            vmFiles = null;
            vmwVirtualMachine = null;
        }

        /**
         * The VM path is the parent path plus the name, for example
         * "/pelvemex/localhypervisor/ds1" and "vm1" give "/pelvemex/localhypervisor/ds1/vm1".
         * Files are scanned at once.
         */
        public void init(LocalHypervisorBase parent, String vmName) {
            mor = new ManagedObjectReference();
            mor.setType(TYPE_VM);
            mor.setVal(idGenerator.generateMorId(TYPE_VM));
            internalId = mor.getVal();
            externalId = idGenerator.generateUuid();
            type = TYPE_VM;
            this.parent = parent;
            name = vmName;
            path = parent.getPath() + "/" + vmName;
            updateVmConfigs();
        }

        /**
         * Keeps the mor value and internalId equal, as init set them.
         */
        protected void updateInternalId(String iId) {
            mor.setVal(iId);
            internalId = iId;
        }

        /**
         * Changes the key under which the next scan places this VM in cachedVirtualMachines.
         */
        protected void updateExternalId(String eId) {
            externalId = eId;
        }

        /**
         * Synchronized per VM entry, so two scans of the same VM cannot interleave their clear and
         * refill. The list is cleared and rebuilt from the regular files in the directory;
         * subdirectories are ignored.
         */
        public synchronized void updateVmConfigs() {
            logger.info("Update vmConfigs");
            File dirName = new File(path);
            String[] fileNames = dirName.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isFile();
                }
            });
            int fileLength = fileNames != null ? fileNames.length : 0;
            logger.debug("In path " + path + ", virtualMachine " + name + ", there are " + fileLength + " files");
            if (vmFiles != null) {
                vmFiles.clear();
            } else {
                vmFiles = new ArrayList<>();
            }
            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    String fileName = fileNames[i];
                    String fileType = "";
                    logger.debug("file: " + fileName);
                    // The first matching suffix wins, so order matters. A name that matches none
                    // still becomes a file with an empty type; only .log files are left out
                    // entirely.
                    if (fileName.endsWith(".vmx")) {
                        fileType = "config";
                    } else if (fileName.endsWith(".core")) {
                        fileType = "core";
                    } else if (fileName.endsWith("-flat.vmdk") || fileName.endsWith("-delta.vmdk")
                            || fileName.endsWith("-s.vmdk") || fileName.endsWith("-rdm.vmdk") || fileName.endsWith("-rdmp.vmdk")) {
                        // extents are checked before the generic .vmdk suffix so they are not taken as descriptors
                        fileType = "diskExtent";
                    } else if (fileName.endsWith(".vmdk")) {
                        fileType = "diskDescriptor";
                    } else if (fileName.endsWith(".vmxf")) {
                        fileType = "extendedConfig";
                    } else if (fileName.endsWith(".log")) {
                        continue;
                    } else if (fileName.endsWith(".nvram")) {
                        fileType = "nvram";
                    } else if (fileName.endsWith(".vmsn")) {
                        fileType = "snapshotData";
                    } else if (fileName.endsWith(".vmsd")) {
                        fileType = "snapshotList";
                    } else if (fileName.endsWith(".stat")) {
                        fileType = "stat";
                    } else if (fileName.endsWith(".vmss")) {
                        fileType = "suspend";
                    } else if (fileName.endsWith("vswp") || fileName.endsWith("vmem")) {
                        fileType = "swap";
                    } else if (fileName.endsWith("psf")) {
                        fileType = "diskReplicationState";
                    } else if (fileName.endsWith("-aux.xml")) {
                        fileType = "snapshotManifestList";
                    }
                    logger.debug("Creat vmwareFile: type " + fileType + "and name: " + fileName);
                    VmwareFile file = new VmwareFile(fileType, fileName);
                    vmFiles.add(file);
                }
            }
        }

        /**
         * Set by buildNewVmList; virtualMachineByUuid, allVirtualMachines and refreshVm return
         * what is stored here.
         */
        public void saveVirtualMachine(VirtualMachine vm) {
            vmwVirtualMachine = vm;
        }

        public VirtualMachine getVirtualMachine() {
            return vmwVirtualMachine;
        }

        @Override
        public Object getManagedObjectReference() {
            return mor;
        }

        @Override
        public Map<String, LocalHypervisorBase> getChildManagedEntity() {
            return Collections.emptyMap();
        }

        /**
         * The wrapper is a read-only view of the same list, so a caller holding it sees the
         * contents change when the next scan clears and refills vmFiles.
         */
        public List<VmwareFile> getVmFiles() {
            return Collections.unmodifiableList(vmFiles);
        }

        /**
         * Clears the file list, drops the built VM and frees the mor id; the datastore that owns
         * the entry removes it from its map.
         */
        public void destroy() {
            vmFiles.clear();
            vmwVirtualMachine = null;
            idGenerator.deleteMorId(internalId);
        }
    }

    /**
     * A file of a VM directory, with the type string set by updateVmConfigs and the bare file
     * name; two files are equal when both fields match.
     */
    public class VmwareFile {

        private String type;
        private String name;

        public VmwareFile(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            // Agrees with equals: the result is 7 * (7 * 3 + type hash) + name hash. Type is never
            // null for files built by updateVmConfigs, since unknown suffixes get "".
            int hash = 3;
            hash = 7 * hash + this.type.hashCode();
            hash = 7 * hash + this.name.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof VmwareFile)) {
                return false;
            }
            VmwareFile file = (VmwareFile) o;
            return this.type.equals(file.type) && this.name.equals(file.name);

        }
    }

    /**
     * The first call runs the constructor, which mounts the folder, restores the persisted state
     * and scans the disk. Later calls return that same instance until releaseResources clears it.
     */
    public static LocalVmwareHypervisor getLocaVmwareHypervisor() {
        if (singleton == null) {
            logger.info("Load localhypervisor");
            singleton = new LocalVmwareHypervisor();
        }
        return singleton;
    }

    /**
     * Fields are set before init because the scan in init reads path and the ready flag. The
     * subscription is registered first, so failover events are handled from construction onward.
     */
    private LocalVmwareHypervisor() {
        ready = false;
        subscription = 0;
        updateLocalHostInProcess = false;
        parent = null;
        type = TYPE_ENTITY;
        name = NAME_HYPERVISOR;
        path = defaultHypervisorDatastorePrefix;

        supportedSnapshotConsistencyTypes = new ArrayList<>();
        supportedSnapshotConsistencyTypes.add(SnapshotConsistency.CRASH_CONSISTENT);
        supportedSnapshotConsistencyTypes.add(SnapshotConsistency.VM_CONSISTENT);
        // Only failover-group state changes are selected, and accept throws for any other type it
        // is given.
        EventSelector filter = new EventSelector();
        filter.select(EventType.FAILOVER_GROUP_STATE_CHANGE);
        subscription = EventService.getInstance().subscribe(this, filter, null);

        init();
    }

    /**
     * Mounts /pelvemex, restores the id generator and the persisted tree, rebuilds from disk and
     * starts the property collector; any step that fails is logged and a fresh object is used
     * instead.
     */
    private void init() {
        logger.debug("mount localhost:/pelvemex to " + pelvemexMountPoint);
        try {
            // A mount failure is only logged; the later scans then find fewer or no directories.
            Platform.get().mountPelvemexFolder();
        } catch (Exception e) {
            logger.error("Failed to mount locahost:/pelvemex to " + pelvemexMountPoint + ": " + e.getMessage());
        }
        try {
            logger.info("Restore idGenerator from local vmstore");
            // The id generator is restored before the tree, so the ids held by restored entries
            // are already in its set and are not handed out again.
            if (Files.exists(Paths.get("/pelvemex/IdGenerator.json"))) {
                try (BufferedReader br = new BufferedReader(new FileReader("/pelvemex/IdGenerator.json"))) {
                    idGenerator = gson.fromJson(br, IdGenerator.class);
                }
            }
        } catch (Exception ex) {
            // The finally block below makes sure idGenerator is non-null whether the file was
            // missing, unreadable or parsed.
            if (idGenerator == null) {
                logger.warn("Cannot restore idGenerator");
            }
        } finally {
            if (idGenerator == null) {
                logger.debug("Create an empty idGenerator during initialization");
                idGenerator = new IdGenerator();
            }
        }

        try {
            logger.info("Restore persistentLocalVmwareHypervisor from local vmstore");
            if (Files.exists(Paths.get("/pelvemex/PersistentLocalVmwareHypervisor.json"))) {
                try (BufferedReader br = new BufferedReader(new FileReader("/pelvemex/PersistentLocalVmwareHypervisor.json"))) {
                    persistentLocalVmwareHypervisor = gson.fromJson(br, PersistentLocalVmwareHypervisor.class);
                }

                // Parent links are set again after parsing, so each datastore points to this
                // instance and each VM points to its restored datastore.
                Map<String, DatastoreConfigInfo> dsConfigsMap = persistentLocalVmwareHypervisor.getDatastoreConfigs();
                if (dsConfigsMap != null) {
                    Collection<DatastoreConfigInfo> dsConfigs = dsConfigsMap.values();
                    for (DatastoreConfigInfo dsConfig : dsConfigs) {
                        dsConfig.setParent(this);
                        Map<String, VirtualMachineConfigInfo> vmConfigsMap = dsConfig.getChildManagedEntity();
                        if (vmConfigsMap != null) {
                            Collection<VirtualMachineConfigInfo> vmConfigs = vmConfigsMap.values();
                            for (VirtualMachineConfigInfo vmConfig : vmConfigs) {
                                vmConfig.setParent(dsConfig);
                            }
                        }
                    }
                    // The restored map keys are datastore paths, so the first scan below keeps
                    // entries whose directories still exist, with their mor ids and uuids.
                    datastoreConfigs = dsConfigsMap;
                }
            }
        } catch (Exception ex) {
            if (persistentLocalVmwareHypervisor == null) {
                logger.warn("Cannot restore persistentLocalvmwareHypervisor");
            }
        } finally {
            if (persistentLocalVmwareHypervisor == null) {
                persistentLocalVmwareHypervisor = new PersistentLocalVmwareHypervisor();
            }
            if (datastoreConfigs == null) {
                logger.debug("Create an empty datastoreConfigs during initialization");
                datastoreConfigs = new HashMap<>();
            }
        }
        // The caches are filled before the property collector is given this instance and started.
        updateLocalHostConfigs();
        LocalPropertyCollector.getInstance().setHypervisor(this);
        LocalPropertyCollector.getInstance().startCollection();
        logger.info("LocalVmwareHypervisor: " + this.toString());
    }


    @Override
    public void accept(Event event, Object handback) {
        logger.debug("Receive event " + event.toString());
        EventType type = event.getType();
        FailoverGroup fog = (FailoverGroup) event.getUserData();
        switch (type) {
            case FAILOVER_GROUP_STATE_CHANGE:
                handleFailoverGroupStateChange(fog);
                return;
            default:
                throw new IllegalArgumentException(type + " is not expected for LocalHypervisor.");
        }
    }

    /**
     * A former primary expecting reverse loses its source datastore: the path is untracked, its
     * directory is deleted and a rescan drops the entry. A promoted secondary gains its
     * destination datastore through a tracked path and a rescan. Other states are ignored.
     */
    private synchronized void handleFailoverGroupStateChange(FailoverGroup fog) {
        if (fog.getState().equals(DRFailoverState.FailoverFormerPrimaryExpectingReverse)) {
            String srcDir = pelvemexMountPoint + "/" + fog.getSourceSubdir();
            // A trailing slash is dropped so the key matches paths built elsewhere without one;
            // subdir "src/" gives "/pelvemex/src".
            if (srcDir.charAt(srcDir.length() - 1) == '/') {
                srcDir = srcDir.substring(0, srcDir.length() - 1);
            }
            logger.debug("Localhypervisor unmount datastore " + srcDir);
            try {
                // The path is untracked before the directory is deleted. If the deletion fails and
                // the directory lies under path, the next scan finds it and adds it again.
                datastorePaths.remove(srcDir);
                FileUtils.deleteDirectory(new File(srcDir));
                updateLocalHostConfigs();
            } catch (Exception ioEx) {
                logger.error("Localhypervisor cannot unmount datastore " + srcDir);
            }
        } else if (fog.getState().equals(DRFailoverState.FailoverPromotedSecondary)) {
            String dir2 = pelvemexMountPoint + "/" + fog.getDestSubdir();
            if (dir2.charAt(dir2.length() - 1) == '/') {
                dir2 = dir2.substring(0, dir2.length() - 1);
            }
            logger.info("Localhypervisor mounts datastore " + dir2);
            try {
                // The destination may lie outside path, where the directory scan would not find
                // it, so it is tracked explicitly until its directory disappears.
                datastorePaths.add(dir2);
                updateLocalHostConfigs();
            } catch (Exception ioEx) {
                logger.error("Localhypervisor cannot mount datastore " + dir2);
            }
        }

    }

    /**
     * Rebuilds the datastore and VM tree from the directories under path plus the tracked failover
     * paths, swaps the result into the caches and writes the id generator and tree to JSON under
     * /pelvemex.
     */
    public void updateLocalHostConfigs() {
        logger.info("UpdateLocalHostConfigs");
        // Only the check and set of the flag happen under the monitor; the scan itself runs
        // outside it, and the flag is cleared in the finally block.
        synchronized (this) {
            if (updateLocalHostInProcess) {
                logger.info("Update localHostConfigs is in process, return");
                return;
            }
            updateLocalHostInProcess = true;
        }

        try {
            // compute datastorePaths
            File dirFile = new File(path);
            // Each direct subdirectory of path becomes a datastore path, for example "ds1" gives
            // "/pelvemex/localhypervisor/ds1".
            String[] datastoresNames = dirFile.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });
            if (datastoresNames == null) {
                logger.warn(defaultHypervisorDatastorePrefix + " is not created yet, not scan this directory");
            } else {
                for (int i = 0; i < datastoresNames.length; i++) {
                    String newDsName = path + "/" + datastoresNames[i];
                    logger.debug("Scanned datastore name: " + newDsName);
                    datastorePaths.add(newDsName);
                }
            }
            // Drops any tracked path that no longer exists on disk, including failover paths added
            // by the event handler.
            Iterator<String> iter = datastorePaths.iterator();
            while (iter.hasNext()) {
                String datastorePath = iter.next();
                if (Files.notExists(Paths.get(datastorePath))) {
                    iter.remove();
                }
            }

            logger.debug("For localhypervisor: total datastore number is " + datastorePaths.size());
            // Same diff as at VM level, keyed by full path. Known {A, B} and tracked {B, C}: A is
            // destroyed with all its VMs, C is built, and B keeps its ids.
            Set<String> oldDsSet = datastoreConfigs.keySet();
            Set<String> deletedSet = new HashSet<>(oldDsSet);
            try {
                deletedSet.removeAll(datastorePaths);
                logger.info("deletedSet for datastore is " + deletedSet.size());
                for (String dsName : deletedSet) {
                    DatastoreConfigInfo dsConfigInfo = datastoreConfigs.get(dsName);
                    dsConfigInfo.destroy();
                    datastoreConfigs.remove(dsName);
                }
            } catch (Exception ex) {
                logger.error("Some errors occur when check deleted datastore: " + ex.getMessage());
            }

            Set<String> addedSet = new HashSet<>(datastorePaths);
            try {
                addedSet.removeAll(oldDsSet);
                logger.info("addedSet for datastore is " + addedSet.size());
                for (String dsName : addedSet) {
                    DatastoreConfigInfo dsConfigInfo = new DatastoreConfigInfo();
                    // init takes new ids and scans the datastore's VMs.
                    dsConfigInfo.init(this, dsName);
                    datastoreConfigs.put(dsName, dsConfigInfo);
                    logger.debug("Build datastoreConfigInfo: " + datastoreConfigs.toString());
                }
            } catch (Exception ex) {
                logger.error("Some errors occur when check added datastore: " + ex.getMessage());
            }

            // Every datastore rescans its VMs, so new ones are scanned again just after init.
            for (DatastoreConfigInfo dsConfigInfo : datastoreConfigs.values()) {
                dsConfigInfo.updateDatastoreConfigs();
            }
            Collection<DatastoreConfigInfo> datastores = datastoreConfigs.values();
            logger.debug("datastoreConfigs now contains: " + datastoreConfigs.keySet());
            // VMs from all datastores are merged by external uuid; if two share a uuid, the one
            // met last replaces the other.
            Map<String, VirtualMachineConfigInfo> virtualMahcines = new HashMap<>();
            for (DatastoreConfigInfo dsConfigInfo : datastores) {
                Map<String, VirtualMachineConfigInfo> vmConfigInfos = dsConfigInfo.getChildManagedEntity();
                for (VirtualMachineConfigInfo vmConfigInfo : vmConfigInfos.values()) {
                    virtualMahcines.put(vmConfigInfo.getExternalInstanceUuid(), vmConfigInfo);
                }
            }

            // The persistent wrapper gets the datastoreConfigs map itself, not a copy, so it is
            // what gets written below.
            synchronized (vmMapLock) {
                cachedDatastores.clear();
                cachedDatastores.addAll(datastores);
                cachedVirtualMachines.clear();
                cachedVirtualMachines.putAll(virtualMahcines);
                persistentLocalVmwareHypervisor.setDatastoreConfigs(datastoreConfigs);
            }

            logger.info("Persist idGenerator and persistentLocalVmwareHypervisor to local vmstore");
            try {
                // Each file is written on its own, replacing the old content, and a failure
                // writing one is logged without stopping the other.
                String json = gson.toJson(idGenerator);
                FileWriter writer = new FileWriter("/pelvemex/IdGenerator.json", false);
                writer.write(json);
                writer.close();
                logger.debug("Persist IdGenerator succeeds");
            } catch (Exception e) {
                logger.error("Cannot write idGenerator class to local vmstore: " + e.getMessage());
            }

            try {
                String json = gson.toJson(persistentLocalVmwareHypervisor);
                FileWriter writer = new FileWriter("/pelvemex/PersistentLocalVmwareHypervisor.json", false);
                writer.write(json);
                writer.close();
                logger.debug("Persist PersistentLocalVmareHypervisor succeeds");
            } catch (Exception e) {
                logger.error("Cannot write persistentLocalVmwareHypervisor class to local vmstore: " + e.getMessage());
            }
        } catch (Exception ex) {
            logger.error("Exception thrown in updateLocalHostConfigs, will restart localpropertycollector: "
                    + ex.getMessage());
            ex.printStackTrace();
            return;
        } finally {
            updateLocalHostInProcess = false;
            logger.info("UpdateLocalHostConfigs complete.");
        }


    }

    public String getLocalHypervisorType() {
        return type;
    }

    @Override
    public Object getManagedObjectReference() {
        return mor;
    }

    @Override
    public void releaseResources(boolean deleteVMs) {
        logger.info("Unload localhypervisor");

        EventSelector filter = new EventSelector();
        filter.select(EventType.FAILOVER_GROUP_STATE_CHANGE);
        EventService.getInstance().unsubscribe(subscription);

        LocalPropertyCollector.getInstance().stopCollection();

        for (DatastoreConfigInfo dsConfigInfo : cachedDatastores) {
            Map<String, VirtualMachineConfigInfo> vmConfigInfos = dsConfigInfo.getChildManagedEntity();
            for (VirtualMachineConfigInfo vmConfgInfo : vmConfigInfos.values()) {
                vmConfgInfo.vmFiles.clear();
            }
            vmConfigInfos.clear();
        }

        cachedDatastores.clear();
        cachedVirtualMachines.clear();
        singleton = null;
    }

    @Override
    public Map<String, DatastoreConfigInfo> getChildManagedEntity() {
        Map<String, DatastoreConfigInfo> dss = new HashMap<>();
        for (DatastoreConfigInfo dsConfigInfo : cachedDatastores) {
            dss.put(dsConfigInfo.getExternalInstanceUuid(), dsConfigInfo);
        }
        return dss;
    }

    public Map<String, VirtualMachineConfigInfo> getAllVirtualMachineConfigInfos() {
        // Returns the live cache map, not a copy, and without taking vmMapLock.
        return cachedVirtualMachines;
    }

    @Override
    public String managerName() {
        return LocalVmwareHypervisor.NAME_HYPERVISOR;
    }

    @Override
    public String displayName() {
        return managerName();
    }

    @Override
    public boolean ready() {
        return ready;
    }

    @Override
    public VirtualMachine virtualMachineByUuid(String uuid) {
        Map<String, VirtualMachineConfigInfo> vms = getAllVirtualMachineConfigInfos();
        VirtualMachineConfigInfo vmConfigInfo = vms.get(uuid);
        if (vmConfigInfo != null) {
            return vmConfigInfo.getVirtualMachine();
        }
        return null;
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachines() {
        Collection<VirtualMachineConfigInfo> vms = getAllVirtualMachineConfigInfos().values();
        List<VirtualMachine> allVms = new ArrayList<>();
        for (VirtualMachineConfigInfo vmConfigInfo : vms) {
            VirtualMachine virtualMachine = vmConfigInfo.getVirtualMachine();
            if (virtualMachine != null) {
                allVms.add(vmConfigInfo.getVirtualMachine());
            }
        }
        logger.debug("allVms size is: " + allVms.size());
        return allVms;
    }

    @Override
    public void refresh() throws RefreshError {
        logger.info("Refresh localVmwareHypervisor to update cachedVirtualMahcines");
        Map<String, VirtualMachine> newVirtualMachines = new HashMap<>();
        Map<String, VirtualMachine> prevVirtualMachines = new HashMap<>(lastVirtualMachines);
        buildNewVmList(newVirtualMachines);
        for (VirtualMachine virtualMachine : newVirtualMachines.values()) {
            logger.debug("Pelvemex virtual machine: " + virtualMachine.toString());
        }
        handleVmChanges(prevVirtualMachines, newVirtualMachines, Calendar.getInstance().getTime().getTime(), ready);
        lastVirtualMachines = newVirtualMachines;
        ready = true;
    }


    /**
     * Describes the datastore as an NFS mount on 127.0.0.1. Name, path and mor id come from the
     * entry, and the mount directory is the path plus "/", for example
     * "/pelvemex/localhypervisor/ds1/".
     */
    private DatastoreCacheObj createDatastoreCacheObj(DatastoreConfigInfo dsConfigInfo) {
        String name = dsConfigInfo.getName();
        String url = dsConfigInfo.getPath();
        String mor = dsConfigInfo.getInternalId();
        String mountDirectory = dsConfigInfo.getPath() + "/";
        return new DatastoreCacheObj(name, url, mor, true, localHypervisorIp, mountDirectory, null, true,
                Datastore.DatastoreType.NFS);
    }

    /**
     * For each cached VM this builds the cache object, adds disks and swap files, wraps them in a
     * VmwareVirtualMachine, registers file ids and assigns the pelvemex uuid. Kept VMs are put
     * into vmsOut by uuid. An exception skips only that VM.
     */
    private void buildNewVmList(Map<String, VirtualMachine> vmsOut) {
        logger.info("Build new pelvemex virtual machine list");
        Collection<VirtualMachineConfigInfo> vmsIn;
        // Copies the values under the lock, so a scan swapping the cache does not disturb this
        // loop.
        synchronized (vmMapLock) {
            vmsIn = new ArrayList<>(cachedVirtualMachines.values());
        }
        logger.debug("cachedVirtualMachine size is " + vmsIn.size());
        for (VirtualMachineConfigInfo vm : vmsIn) {
            LocalVirtualMachineCacheObj vmCacheObj = null;
            try {
                DatastoreConfigInfo datastoreConfigInfo = (DatastoreConfigInfo) vm.getParent();
                Datastore datastore = getLocalDatastore(datastoreConfigInfo.getName());
                logger.debug("Build datastoreCacheObj: " + datastore.toString());
                vmCacheObj = getVirtualMachineCacheObj(vm);
                logger.debug("Build virtualMachineCacheObj: " + vmCacheObj.toString());

                List<VmwareFile> vmFiles = vm.getVmFiles();
                for (VmwareFile vmwFile : vmFiles) {
                    String vmFile = vmwFile.getName();
                    logger.debug("Check vm file: " + vmFile + " and its type is " + vmwFile.getType());
                    if (vmwFile.getType().equals("diskDescriptor")) {
                        // Only descriptors become disks; extents and other types are skipped here.
                        // For example "disk1.vmdk" gives the label "disk1".
                        String diskLabel = vmFile.substring(0, vmFile.length() - 5); // strip .vmdk
                        String realFilePath = vm.getPath() + "/" + vmFile;
                        // Drops the first eight characters, which are "/pelvemex/" for every path
                        // built here, so the path becomes relative to the mount point;
                        // "/pelvemex/localhypervisor/ds1/vm1/disk1.vmdk" becomes
                        // "localhypervisor/ds1/vm1/disk1.vmdk".
                        realFilePath = realFilePath.substring(8);
                        String diskUuid = "12345678-1234-5678-1234-567812345678";
                        String diskDescription = diskLabel;
                        String diskMode = VirtualMachineCacheObj.SUPPORT_MODE_YES;
                        String supportMode = VirtualMachineCacheObj.SUPPORT_MODE_YES;
                        logger.debug("realFilePath is " + realFilePath);
                        // A file id of -1 marks the disk as missing in the support mode, but the
                        // disk is still added.
                        final long fileId = VmPelvemexUuid.getFileId(realFilePath);
                        if (-1 == fileId) {
                            supportMode = VirtualMachineCacheObj.SUPPORT_MODE_MISSING_DISKS;
                        }
                        // The same descriptor is recorded twice, once on the VM cache object and
                        // once on the disk, each with its own clone of the VM cache object.
                        vmCacheObj.addFile(new VirtualMachineFileCacheObj(vmCacheObj.clone(),
                                diskLabel, realFilePath,
                                VirtualMachineFileCacheObj.VmFileType.diskDescriptor, diskUuid,
                                supportMode, diskDescription, fileId));
                        vmCacheObj.addSupportMode(supportMode);
                        vmCacheObj.addDescription(diskDescription);
                        LocalVirtualMachineCacheObj.LocalDisk diskCacheObj = new LocalVirtualMachineCacheObj.LocalDisk(
                                diskUuid, diskLabel, diskMode, datastore, System.currentTimeMillis());
                        vmCacheObj.addDisk(diskCacheObj);
                        diskCacheObj.addFile(new VirtualMachineFileCacheObj(vmCacheObj.clone(),
                                diskLabel, realFilePath, VirtualMachineFileCacheObj.VmFileType.diskDescriptor,
                                "pelvemex_generated_file_uuid", VirtualMachineCacheObj.SUPPORT_MODE_YES, diskDescription,
                                fileId));
                    } else if (vmwFile.getType().equals("swap")) {
                        // Swap files keep the full path here, unlike the trimmed path used for
                        // disks.
                        final String realFilePath = vm.getPath() + "/" + vmFile;
                        final long fileId = VmPelvemexUuid.getFileId(realFilePath);
                        vmCacheObj.addSwapFile(new VirtualMachineFileCacheObj(
                                vmCacheObj.clone(), "Swap", realFilePath, VirtualMachineFileCacheObj.VmFileType.swap,
                                vmCacheObj.getVCenterUuid(), VirtualMachineCacheObj.SUPPORT_MODE_YES, "", fileId));
                    }
                }

                // Every VM built here is marked as having snapshots, whatever files it holds.
                vmCacheObj.setHasSnapshots(true);
                // VmwareVirtualMachine hierarchy wants a list of datastores. There is a single datastore in this
                // case.
                VmwareVirtualMachine vmwVm = new VmwareVirtualMachine(this, null, vmCacheObj, Collections.singletonList(datastore));
                // The built VM is stored on its config entry before the pelvemex uuid checks below,
                // so the config holds it even when the loop skips ahead.
                vm.saveVirtualMachine(vmwVm);
                logger.debug("Build pelvemex virutal machine: " + vmwVm.toString());

                // Every listed file, of any type including the empty one, is registered with its
                // flags whenever its file id is valid.
                for (VmwareFile vmwFile : vmFiles) {
                    if (vmwFile.getType().equals("log")) {
                        continue;
                    }
                    String realFilePath = vm.getPath() + "/" + vmwFile.getName();
                    realFilePath = realFilePath.substring(8);
                    final long fileId = VmPelvemexUuid.getFileId(realFilePath);
                    if (-1 == fileId) {
                        logger.debug("Mislocated file (invalid file ID): " + realFilePath);
                        continue;
                    }
                    VmwareVmFileFlags flags = new VmwareVmFileFlags(vmwFile.getName(), vmwFile.getType());
                    vmwVm.addFile(realFilePath, flags, fileId);
                }
                // Runs once all files have been added, so it sees the complete set.
                vmwVm.computeVmOnlyFiles();

                // While a SyncVm job holds this VM, the pelvemex uuid recorded earlier is reused
                // instead of associating a new one; a blank result skips the VM for this pass.
                if (isSyncVmOperation(vmwVm)) {
                    logger.debug("VM is part of SyncVm operation: " + vmwVm.name() + ", " + vmwVm.uuid());
                    // During a SyncVm operation the pelvemex uuid recorded earlier for this VM is reused
                    final String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmwVm.uuid());
                    if (StringUtils.isBlank(pelvemexUuid)) {
                        logger.info("Failed to find pelvemexUuid for VM in SyncVm operation");
                        vmsOut.remove(vmwVm.uuid());
                        continue;
                    }
                    vmwVm.setPelvemexUuid(pelvemexUuid);
                } else {
                    // Outside SyncVm the association assigns the pelvemex uuid; a VM the association
                    // reports as incomplete is skipped for this pass.
                    try {
                        UuidAssociation.getInstance().setPelvemexUuid(vmwVm);
                    } catch (IncompleteVmException e) {
                        vmsOut.remove(vmwVm.uuid());
                        continue;
                    }
                }
                logger.debug("newly built pelvemex virtual machine " + vmwVm.name() + ", instanceUuid: "
                        + vmwVm.uuid() + ", pelvemexUuid: "
                        + vmwVm.getPelvemexUuid());
                // A VM that ends up without a pelvemex uuid is skipped and gets no path or subdir.
                if (vmwVm.getPelvemexUuid() == null || vmwVm.getPelvemexUuid().equals("")) {
                    vmsOut.remove(vmwVm.uuid());
                    continue;
                }
                // Path and subdir are set only for VMs that kept a pelvemex uuid, just before they
                // enter the output map.
                vmwVm.setPath(vm.getPath());
                vmwVm.discoverSubdir();
                vmsOut.put(vmwVm.uuid(), vmwVm);
            } catch (Exception ex) {
                String affectedVm = "Unknown";
                if (vmCacheObj != null) {
                    affectedVm = vmCacheObj.getName();
                }
                logger.error("Refresh error: " + ex.getMessage() + ", afftectedVm is " + affectedVm);
            }
        }

    }

    /**
     * Linear search by datastore name. The cache object is created on first use and kept on the
     * entry, so getAllDatastores and getDatastoreByName return null for a datastore that no
     * refresh has reached.
     */
    private Datastore getLocalDatastore(String name) {
        for (DatastoreConfigInfo dsConfigInfo : cachedDatastores) {
            if (dsConfigInfo.getName().equals(name)) {
                DatastoreCacheObj dsCacheObj = dsConfigInfo.getDatastoreCacheObj();
                if (dsCacheObj == null) {
                    dsCacheObj = createDatastoreCacheObj(dsConfigInfo);
                    dsConfigInfo.saveDatastoreCacheObj(dsCacheObj);
                }
                return dsCacheObj;
            }
        }
        logger.debug("Datastore " + name + " does not exist");
        return null;
    }

    /**
     * Both bios and vCenter uuid are the entry's external uuid, power is always "poweredOn", the
     * host name is this hypervisor's name and the parent mor is the datastore's mor.
     */
    private LocalVirtualMachineCacheObj getVirtualMachineCacheObj(VirtualMachineConfigInfo vmConfigInfo) {
        String name = vmConfigInfo.getName();
        String biosUuid = vmConfigInfo.getExternalInstanceUuid();
        String vcenterUuid = vmConfigInfo.getExternalInstanceUuid();
        String mor = vmConfigInfo.getInternalId();
        String power = "poweredOn";
        String hostname = getName();
        ManagedObjectReference parentMoref = (ManagedObjectReference) vmConfigInfo.getParent()
                .getManagedObjectReference();
        return new LocalVirtualMachineCacheObj(name, false, biosUuid, vcenterUuid, mor, power, hostname,
                System.currentTimeMillis(), parentMoref, null);
    }

    /**
     * True while a SYNC_VM workflow is active for this VM's uuid.
     */
    private boolean isSyncVmOperation(VirtualMachine vm) {
        final String key = vm.uuid();
        return JobService.getInstance().isRestrictedWorkflowActive(Collections.singletonList(key),
                Collections.singletonList(JobType.SYNC_VM));
    }

    /**
     * Chooses the baseline for the diff. Before ready it is the persisted VM cache, or an empty
     * map if loading fails, in which case every current VM is posted as new. Once ready it is the
     * previous in-memory list, so a VM missing from newVms is posted as removed.
     */
    private void handleVmChanges(Map<String, VirtualMachine> oldVms, Map<String, VirtualMachine> newVms, long timestamp,
                                 boolean isManagedReady) {
        logger.info("Compare vmlist with persistent copy, if there is different, we will update  it");
        Map<String, VirtualMachine> persistentVmCache;

        try {
            persistentVmCache = VirtualMachineManagerUtil.loadPersistentVm(managerName(), logger);
        } catch (Exception ex) {
            Log.log(Log.Message.STATS_READ_PERSIST_VM_FAILED, new Object[]{Log.backtrace(ex)});
            persistentVmCache = Maps.newHashMap();
        }

        Map<String, VirtualMachine> previousCopyOfVmCache = oldVms;
        if (!isManagedReady) {
            previousCopyOfVmCache = persistentVmCache;
            logger.info("Use the persistent vm cache for calculation.");
        } else { // no need to use persistence cache as we are 'ready' to post the delta with old cache.
            persistentVmCache = null;
        }

        VirtualMachineManagerUtil.postEventsForVmChanges(previousCopyOfVmCache, newVms, timestamp,
                logger);
    }

    /**
     * Removes the VM from the cache and posts a removal event only if a built VM was found;
     * otherwise the posted diff is empty. The entry stays in its datastore's map, so the next scan
     * puts it back while its directory exists.
     */
    public void cleanupVmFromInventory(String instanceUuid, ManagedObjectReference vmMor) {
        synchronized (vmMapLock) {
            Map<String, VirtualMachine> oldVmCache = Maps.newHashMap();
            if (StringUtils.isNotBlank(instanceUuid)) {
                VirtualMachineConfigInfo deletedVmConfig = cachedVirtualMachines.remove(instanceUuid);
                VirtualMachine deletedVm = deletedVmConfig != null ? deletedVmConfig.getVirtualMachine() : null;
                if (deletedVm != null) {
                    //add deleted VM in oldVmCache
                    oldVmCache.put(instanceUuid, deletedVm);
                    logger.debug("Removed VM with instance uuid: " + instanceUuid + " from the vCenter cache");
                } else {
                    logger.debug("VM not found by instance uuid: " + instanceUuid + ", hence skip removing the VM "
                            + "from the vCenter cache");
                }
                VirtualMachineManagerUtil.postEventsForVmChanges(oldVmCache, Maps.<String, VirtualMachine>newHashMap(),
                        Calendar.getInstance().getTime().getTime(),
                        logger);
            }
        }
    }

    @Override
    public VirtualMachine refreshVm(String uuid) {
        return refreshVm(uuid, null);
    }

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
        synchronized (vmMapLock) {
            Map<String, VirtualMachineConfigInfo> cachedVmConfigInfos = getAllVirtualMachineConfigInfos();
            VirtualMachineConfigInfo vmConfigInfoFromUuid = null;
            VirtualMachineConfigInfo vmConfigInfoFromMor = null;

            if (uuid != null) {
                vmConfigInfoFromUuid = cachedVmConfigInfos.get(uuid);
            }

            if (anotherVmUniqueKey != null) {
                Collection<VirtualMachineConfigInfo> vmConfigInfos = cachedVmConfigInfos.values();
                for (VirtualMachineConfigInfo vmConfigInfo : vmConfigInfos) {
                    if (anotherVmUniqueKey.equals(vmConfigInfo.getInternalId())) {
                        vmConfigInfoFromMor = vmConfigInfo;
                        break;
                    }
                }
            }

            // When the uuid and the mor resolve to different entries, the entry found by mor wins.
            if (vmConfigInfoFromMor != null && vmConfigInfoFromUuid != null) {
                if (vmConfigInfoFromMor == vmConfigInfoFromUuid) {
                    return vmConfigInfoFromMor.getVirtualMachine();
                } else {
                    String pathFromMor = vmConfigInfoFromMor.getPath();
                    String pathFromUuid = vmConfigInfoFromUuid.getPath();
                    if (pathFromMor.equals(pathFromUuid)) {
                        // uuid switch
                        logger.debug("Remove vm with uuid from cachedVm list" + uuid
                                + ", because it conflicts with another vm with valid morId");
                        // The conflicting uuid key is dropped and the mor's entry is stored under
                        // its own external uuid. For example, with uuid "A" pointing at a stale
                        // entry and mor "VirtualMachine-7" at one with uuid "B", key "A" is
                        // removed and key "B" maps to the mor's entry.
                        cachedVmConfigInfos.remove(uuid);
                        cachedVmConfigInfos.put(vmConfigInfoFromMor.getExternalInstanceUuid(), vmConfigInfoFromMor);
                        return vmConfigInfoFromMor.getVirtualMachine();
                    }
                    return vmConfigInfoFromMor.getVirtualMachine();
                }
            } else if (vmConfigInfoFromMor != null) {
                return vmConfigInfoFromMor.getVirtualMachine();
            } else {
                return vmConfigInfoFromUuid != null ? vmConfigInfoFromUuid.getVirtualMachine() : null;
            }
        }

    }

    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException {
        List<VirtualMachine> vmsRefreshed = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(instanceUuids)) {
            for (String instanceUuid : instanceUuids) { // refresh vms
                VirtualMachine vm = refreshVm(instanceUuid);
                if (vm != null) {
                    logger.debug("Update vm " + vm.uuid() + " to FS");
                    vmsRefreshed.add(vm);
                }
            }
            FilesystemVmUtils.updateVmsOnFs(instanceUuids);
        }
        return vmsRefreshed;
    }

    @Override
    public SystemStats systemPerformance() {
        return new SystemStats();
    }

    @Override
    public SystemStats currentSystemPerformance() {
        return new SystemStats();
    }

    @Override
    public List<String> getCustomizationSpecNames() {
        return new ArrayList<>();
    }

    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIds) throws Exception {
        return new Throwable[vmIds.length];
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
        return new Throwable[vmList.length];
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames,
                                    String[] vmIds, CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm)
            throws Exception {
        int size = vmIds.length;
        String[] vmMors = new String[size];
        Throwable[] errors = new Throwable[size];
        VirtualMachineConfigInfo vmConfigInfo = cachedVirtualMachines.get(baseVmId);
        DatastoreConfigInfo dsConfigInfo = (DatastoreConfigInfo) vmConfigInfo.getParent();
        String dsPath = dsConfigInfo.getPath();

        for (int i = 0; i < size; i++) {
            String cloneName = cloneNames[i];
            // Move the clone from the mount root into the datastore of the base vm
            Path src = FileSystems.getDefault().getPath("/pelvemex/" + cloneName);
            Path dst = FileSystems.getDefault().getPath(dsPath + "/" + cloneName);
            File dstf = dst.toFile();
            if (!dstf.exists() || !dstf.isDirectory()) {
                try {
                    // A failed move is only logged; the name lookup below then reports the clone
                    // as an error unless a same-named VM already exists.
                    Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    logger.debug("Add clone vm " + cloneName + " to localhypervisor " + dst.toAbsolutePath()
                            + " successsfully");
                } catch (IOException e) {
                    logger.debug("CloneVm " + cloneName + " cannot save to localhypervisor: " + e.getMessage());
                }
            }
        }

        updateLocalHostConfigs();

        for (int i = 0; i < size; i++) {
            boolean found = false;

            String cloneName = cloneNames[i];
            Collection<VirtualMachineConfigInfo> vmsIn;
            synchronized (vmMapLock) {
                vmsIn = cachedVirtualMachines.values();
            }
            // Matches the first cached VM with that directory name in any datastore, not only the
            // base VM's.
            for (VirtualMachineConfigInfo vmConfig : vmsIn) {
                if (!vmConfig.getName().equals(cloneName)) {
                    continue;
                }
                String vmId = vmConfig.getExternalInstanceUuid();
                String morId = vmConfig.getInternalId();
                vmIds[i] = vmId;
                vmMors[i] = morId;
                found = true;
                break;
            }
            if (!found) {
                errors[i] = new Exception("vm " + cloneName + " cannot be cloned or register to localhypervisor");
            } else {
                errors[i] = null;
            }
        }

        return new CloneResult(vmIds, vmMors, errors);
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] resultIds)
            throws Exception {
        return null;
    }

    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature)
            throws Exception {
        return new Throwable[vmIds.length];
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        return new Throwable[vmIds.length];
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        return new Throwable[vmIds.length];
    }

    @Override
    public List<Datastore> getAllDatastores() {
        List<Datastore> dsObjs;
        synchronized (vmMapLock) {
            dsObjs = new ArrayList<>();
            for (DatastoreConfigInfo dsConfigInfo : cachedDatastores) {
                dsObjs.add(dsConfigInfo.getDatastoreCacheObj());
            }
        }
        return dsObjs;
    }

    @Override
    public Datastore getDatastoreByName(String dsName) {
        for (DatastoreConfigInfo ds : cachedDatastores) {
            if (ds.getName().equals(dsName)) {
                return ds.getDatastoreCacheObj();
            }
        }
        return null;
    }

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {

    }

    @Override
    public boolean isCustomizationSpecSupported(String specName) {
        return true;
    }

    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.VMWARE;
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {
        return null;
    }

    /**
     * Returns the file name of the first name ending in .vmx or .vmtx, with a trailing ".pelvemex"
     * removed; "dir/vm1.vmx.pelvemex" gives "vm1.vmx". Null when none match.
     */
    public static String findVmConfig(List<CloneSnapshotFileName> names) {
        // Only the first name in list order that has one of the four suffixes counts; any
        // directory part is dropped.
        for (CloneSnapshotFileName name : names) {
            if (name.getNewName().endsWith(".vmx")) {
                File file = new File(name.getNewName());
                return file.getName();
            } else if (name.getNewName().endsWith(".vmtx")) {
                File file = new File(name.getNewName());
                return file.getName();
            } else if (name.getNewName().endsWith(".vmx.pelvemex")) {
                final String realName = name.getNewName().substring(0, name.getNewName().lastIndexOf('.'));
                File file = new File(realName);
                return file.getName();
            } else if (name.getNewName().endsWith(".vmtx.pelvemex")) {
                final String realName = name.getNewName().substring(0, name.getNewName().lastIndexOf('.'));
                File file = new File(realName);
                return file.getName();
            }
        }
        return null;
    }

    /**
     * Builds a clone destination with a single datastore under the key "default". The
     * standalone-host flag is read only from ComputeResourceNode nodes and is false for any other
     * node.
     */
    public static class CloneDestAdapter {

        public static CloneDest toCloneDest(String vcenterHostName, String datastoreName, String folderId,
                                            VirtualNode node) {
            boolean isStandAloneHost = false;
            if (node instanceof ComputeResourceNode) {
                isStandAloneHost = ((ComputeResourceNode) node).getStandAloneHost();
            }
            Map<String, String> datastores = new HashMap<>();
            datastores.put("default", datastoreName);
            return new CloneDest(vcenterHostName, datastores, folderId, node.getId(),
                    node.getName(), node.getPath(), node.getType(), Type.VCENTER, isStandAloneHost);
        }

    }

    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
        Collection<VirtualMachine> allVMs = new ArrayList<>();
        allVMs.add(virtualMachineByUuid(uuid));
        return allVMs;
    }

    @Override
    public Type getType() {
        return VirtualMachineManager.Type.VCENTER;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return supportedSnapshotConsistencyTypes;
    }

    protected List<CloneDest> getVirtualNodes(String managerName, String datastoreName) {
        return new ArrayList<>();
    }

    @Override
    public void onVmConfigChanged(Object eventData) {

    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {
        return Collections.emptyList();
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        return Collections.emptyList();
    }

    @Override
    public void powerOnVm(String vmMor) throws VirtualMachineOperationException {

    }

    @Override
    public void powerOffVm(String vmMor) throws VirtualMachineOperationException {

    }

    @Override
    public void removeVmFromInventory(String vmMor) throws VirtualMachineOperationException {

    }

    @Override
    public CloneResult addDisks(List<String> instanceUuidOrMors, List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        return null;
    }

    @Override
    public CloneResult deleteDisks(String instanceUuidOrMor, List<String> vmdkFiles)
            throws VirtualMachineOperationException {
        return null;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void updateCredentials(String host, String username, String password) throws RefreshError {

    }

    @Override
    public String relocateVm(VirtualMachine vm, String datastoreMor) throws VirtualMachineOperationException {
        return vm.getMor();
    }

    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid, String instanceUuid, String taskMor)
            throws VirtualMachineOperationException {
        VirtualMachineRelocateStatus status = new VirtualMachineRelocateStatus(pelvemexUuid, instanceUuid);
        status.setState(VirtualMachineRelocateStatus.TaskState.success);
        return status;
    }

    @Override
    public boolean cancelRelocateVm(String taskInfo) throws VirtualMachineOperationException {
        return true;
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName) {
        return new ArrayList<>();
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid) {
        return null;
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName, String datastoreId) {
        return new ArrayList<>();
    }

    @Override
    public String getHypervisorUuid() {
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        return null;
    }

    @Override
    public void setOtherConfigs(String otherConfigs) {

    }

    @Override
    public String getOtherConfigs() {
        return null;
    }
}
