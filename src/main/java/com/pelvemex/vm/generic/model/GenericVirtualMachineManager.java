/*
 * Keeps an in-memory map of virtual machines for a generic endpoint, keyed by VM uuid, and mirrors
 * it in a file-based key-value store whose namespace is the manager name. Loading reads the stored
 * VmInfo records, adapts them to GenericVirtualMachine objects, indexes them by uuid and swaps the
 * whole map in. Updates, replacements and removals write to the store first and change the map
 * only after that succeeds, then post change events outside the lock. All reads and writes of the
 * map synchronize on the manager instance. Snapshot, clone, power and relocation calls throw
 * UnsupportedOperationException, while inventory and stats queries return empty results.
 */
package com.pelvemex.vm.generic.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.stream.JsonWriter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.oms.exception.FileOperationException;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VirtualMachineRelocateStatus;
import com.pelvemex.vm.generic.info.FileBasedKeyValueStore;
import com.pelvemex.vm.generic.info.Utils;
import com.pelvemex.vm.generic.info.VmInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Implementation of the VirtualMachineManager interface for generic
 * endpoints
 */
public class GenericVirtualMachineManager implements VirtualMachineManager {

     /**
      * One static logger named "generic" is shared by every instance and by the static helpers
      * below.
      */
     private static final Logger logger = Logger.getLogger("generic");

    /**
     * Taken from the config host; it serves as manager name, hypervisor uuid and the store
     * namespace key.
     */
    private String name;
    /**
     * Only a default; the constructor always overwrites it with a slice of the host name.
     */
    private String namespace = "GENERIC";
    private String hypervisorSubtype;
    /**
     * Starts with CRASH_CONSISTENT only; the getter hands out this same list, so a caller that
     * changes it changes the manager's answer.
     */
    protected List<SnapshotConsistency> supportedSnapshotConsistencyTypes;

     /*
     * vmCache members are protected by this
     */
    private Map<String, VirtualMachine> vmCache;
    /**
     * Free-form config text from the endpoint model; only stored and returned here.
     */
    private String otherConfigs = null;
    /**
     * Becomes true once the store namespace exists, so loadCache creates it again only when the
     * constructor failed to.
     */
    private boolean isInitialized = false;
    /**
     * File names written into the report directory by dumpToJson; the ERROR names receive
     * exception text instead.
     */
    public static final String USER_SPACE_VMS_FILE = "vms_from_user_space.json" ;
    public static final String USER_SPACE_VMS_ERROR_FILE = USER_SPACE_VMS_FILE + ".ERROR" ;
    public static final String USER_SPACE_VMS_FILE_LISTING = "user_space_vm_file_names.txt" ;
    public static final String USER_SPACE_VMS_FILE_LISTING_ERROR_FILE = USER_SPACE_VMS_FILE_LISTING + ".ERROR" ;

    /**
     * Assertions run only when enabled, so a null config otherwise fails with a
     * NullPointerException on the next line.
     */
    public GenericVirtualMachineManager(VcenterConfigSo so) {
        assert so != null : "VcenterConfigSo is null";
        assert so.getGenericEndpointConfig() != null : "GenericEndpointConfigModel is null";
        this.name = so.host;
        // The namespace is the characters at indices 1 to 5 of the host name, e.g. "ABCDEFGH"
        // gives "BCDEF". A shorter host gives what it has from index 1, e.g. "abc" gives "bc".
        setNamespace(StringUtils.substring(name, 1, 6));
        this.hypervisorSubtype = so.getGenericEndpointConfig().getManagerType();
        this.supportedSnapshotConsistencyTypes = new ArrayList<>();
        this.supportedSnapshotConsistencyTypes.add(SnapshotConsistency.CRASH_CONSISTENT);
        this.vmCache = new HashMap<>();
        // Reads the model field directly, whereas the assertion above checks it through the
        // getter.
        this.otherConfigs = so.genericEndpointConfigModel.getConfigInfo();

        // Any failure here is only logged: the constructor still returns, the cache stays the
        // empty map from above, and isInitialized stays false if the namespace could not be
        // created.
        try {

            createNamespaceDirIfNotPresent(managerName());
            isInitialized = true;

            // Passing false skips fixing file ids at construction; refresh does that later.
            loadCache(false);
        }
        catch (FileOperationError e) {
            logger.error("Failed to load VM cache", e);
        }

        catch (FileOperationException e) {
            logger.error("Failed to create persistent file", e);
        }

        catch (Exception e) {
            logger.error("Unexpected error: ", e);
        }
    }

    /**
     * This function loads the vmcache from the persistent file store by calling getVms
     * @throws FileOperationError
     */
    @VisibleForTesting
    protected void loadCache(boolean updateFileId) throws FileOperationError {
        // Builds a new map and assigns it under the lock in one step, so readers see either the
        // whole old map or the whole new one. An empty store gives an empty cache. A
        // FileOperationException becomes a FileOperationError naming this manager.
        PhaseTimer timer = new PhaseTimer(logger, "loadCache");

        try {

            if (!isInitialized) {
                createNamespaceDirIfNotPresent(managerName());
                isInitialized = true;
            }

            Map<String, VirtualMachine> newVmCache = new HashMap<>();
            timer.nextPhase("getVms");
            List<VmInfo> vminfos = getVms();

            if (CollectionUtils.isNotEmpty(vminfos)) {
                timer.nextPhase("adaptVMs");
                newVmCache = getVirtualMachineMap(adaptVmInfoToGenericVirtualMachine(vminfos, this));

                timer.nextPhase("fixFileIds");
                if (updateFileId) {
                    // Only refresh passes true, so file ids are fixed on each reloaded VM then.
                    fixFileIds(newVmCache.values());
                }
            }

            synchronized (this) {
                this.vmCache = newVmCache;
            }
        }
        catch (FileOperationException e) {
            throw new FileOperationError(this, "Failed to load VMs from filesystem", e);
        }
        catch (Exception e) {
            // Other errors are only logged; the cache stays unchanged
            logException(e);
            return;
        }
        finally {
            // Runs after every load, whether it succeeded or threw.
            FileBasedKeyValueStore.cleanNamespace(managerName()) ;
            timer.done();
        }
    }

    /**
     * Casts each VM to GenericVirtualMachine, so any other implementation in the collection would
     * raise ClassCastException; a null collection is ignored.
     */
    void fixFileIds(Collection<VirtualMachine> vms) {
        if (vms != null) {
            for (VirtualMachine vm : vms) {
                GenericVirtualMachine gvm = (GenericVirtualMachine) vm;
                gvm.fixFileIds();
            }
        }
    }

    /**
     * Persists newVms with replaceAll set, so the store ends up holding just these VMs. If putVms
     * reports failure the exception is thrown before the cache is touched. Events are built by
     * comparing the previous map with the new one.
     */
    private void replaceVmsInModel(HashMap<String, VirtualMachine> newVms)
        throws FileOperationException {

        PhaseTimer timer = new PhaseTimer(logger, "replaceVmsInModel");
        try {
            Map<String, VirtualMachine> oldVms = vmCache;
            synchronized (this) {
                timer.nextPhase("persist to fs");
                if (!putVms(newVms.values(), true)) {
                    throw new FileOperationException("replaceVmsInModel: Persisting VMs failed");
                }
                timer.nextPhase("update cache");
                // A fresh map is built instead of clearing the old one, so oldVms still holds the
                // previous contents for the event comparison.
                this.vmCache = new HashMap<>();
                this.vmCache.putAll(newVms);
                logger.debug("GenericVirtualMachineManager: " + System.identityHashCode(this) + " Cache now has " + vmCache.size() + " object");
            }

            timer.nextPhase("post VM change event");
            VirtualMachineManagerUtil.postEventsForVmChanges(oldVms, vmCache,
                    Calendar.getInstance().getTime().getTime(), logger);
        }
        catch(FileOperationException e) {
            logException(e);
            throw e;
        }
        finally {
            timer.done();
        }
    }

    /**
     * Merges rather than replaces: ids already cached are overwritten and all others kept. For
     * example, a cache holding a and b updated with b and c ends up holding a, the new b, and c.
     */
    private void updateVmsInModel(HashMap<String, VirtualMachine> vms)
        throws FileOperationException {

        PhaseTimer timer = new PhaseTimer(logger, "updateVmsInModel");

        try {
            synchronized (this) {
                timer.nextPhase("persist in fs");
                if (!putVms(vms.values(), false)) {
                    throw new FileOperationException("updateVmsInModel: Persisting VMs failed");
                }
                timer.nextPhase("update cache");
                for (String id: vms.keySet()) {
                    vmCache.put(id, vms.get(id));
                }
            }

            timer.nextPhase("post VM change event");
            // Unlike a replacement, no per-VM diff is passed on; only the update timestamp is.
            VirtualMachineManagerUtil.actionsAfterVMsUpdateOrCreate(Calendar.getInstance().getTime().getTime(), logger);
        }
        catch (FileOperationException e) {
            logException(e);
            throw e;
        }
        finally {
            timer.done();
        }
    }

    /**
     * Deletes and then re-creates the store namespace, leaving it existing but empty, and empties
     * the cache. The previous map is passed to the delete actions. Errors are only logged, never
     * thrown to the caller.
     */
    private void clearAllVmsFromModel() {

        PhaseTimer timer = new PhaseTimer(logger, "clearAllVmsFromModel");

        try {
            timer.nextPhase("update persistence in fs");
            Map<String, VirtualMachine> delVms = vmCache;
            synchronized (this) {
                FileBasedKeyValueStore.deleteNamespace(managerName());
                FileBasedKeyValueStore.createNamespace(managerName());
                vmCache = new HashMap<>();
            }
            timer.nextPhase("post VM change event");
            VirtualMachineManagerUtil.actionsAfterVMsDelete(delVms, Calendar.getInstance().getTime().getTime(), logger);
        }
        catch(Exception e) {
            logException(e);
        }
        finally {
            timer.done();
        }
    }

    /**
     * Ids not present in the cache are skipped, so they are neither deleted from the store nor
     * reported. For example, ids a and x against a cache of a and b delete only a. The cache
     * entries are removed only after deleteKeys returns, so if it throws the cache keeps them.
     */
    private void clearVmsFromModel(Set<String> ids)
        throws FileOperationException {

        PhaseTimer timer = new PhaseTimer(logger, "clearVmsFromModel");

        try {
            timer.nextPhase("update persistence in fs");
            Map<String, VirtualMachine> delVms = new HashMap<>();
            synchronized (this) {
                for (String id: ids) {
                    if (!vmCache.containsKey(id)) continue;
                    delVms.put(id, vmCache.get(id));
                }
                FileBasedKeyValueStore.deleteKeys(managerName(), delVms.keySet(), true);
                for (String id : delVms.keySet())
                    vmCache.remove(id);
            }
            timer.nextPhase("post VM change event");
            VirtualMachineManagerUtil.actionsAfterVMsDelete(delVms, Calendar.getInstance().getTime().getTime(), logger);
        }
        catch (FileOperationException e) {
            logException(e);
            throw e;
        }
        finally {
            timer.done();
        }
    }

    /**
     * Duplicate uuids make getVirtualMachineMap throw before anything is persisted. Incomplete
     * VmInfos are dropped during adaptation, so the returned id set can be smaller than the input.
     */
    public Set<String> updateVms(List<VmInfo> vminfos)
            throws Utils.ObjValidationExceptionList, IncompleteVmException, FileOperationException {
        HashMap<String, VirtualMachine> m = getVirtualMachineMap(adaptVmInfoToGenericVirtualMachine(vminfos,this));
        updateVmsInModel(m);
        return new HashSet<String>(m.keySet());
    }

    /**
     * Same path as updateVms, but both the store and the cache end up holding only the given VMs.
     */
    public Set<String> replaceVms(List<VmInfo> vminfos)
            throws Utils.ObjValidationExceptionList, IncompleteVmException, FileOperationException {
        HashMap<String, VirtualMachine> m = getVirtualMachineMap(adaptVmInfoToGenericVirtualMachine(vminfos, this));
        replaceVmsInModel(m);
        return new HashSet<String>(m.keySet());
    }

    /**
     * Exceptions from clearing are caught and logged inside clearAllVmsFromModel, so none of the
     * declared exceptions come from here.
     */
    public void clearAllVms()
            throws Utils.ObjValidationExceptionList, FileOperationException {
        clearAllVmsFromModel();
    }

    public void removeVms(Set<String> ids)
            throws FileOperationException {
        clearVmsFromModel(ids);
    }

    /**
     * Logs at info level, with the backtrace appended to the message.
     */
    public static void logException(Throwable e) {
        logger.info(String.format("GenericVirtualMachineManager exception: %s %s", e.toString(), Log.backtrace(e)));
    }

    /**
     * Consulted by refresh; being protected, a subclass can return a different inventory.
     */
    protected SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    @Override
    public synchronized VirtualMachine virtualMachineByUuid(String uuid) {

        return vmCache.get(uuid);
    }

    /**
     * Returns a new list holding zero or one VM, since the cache holds at most one entry per uuid.
     */
    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
        VirtualMachine vm = null;
        synchronized (this){
            vm = vmCache.get(uuid);
        }
        Collection<VirtualMachine> vms = new ArrayList<>();
        if (vm != null) {
            vms.add(vm);
        }
        return vms;
    }

    @Override
    public synchronized Collection<VirtualMachine> allVirtualMachines() {
        // The list is a copy, so later cache changes do not show in it, though the VM objects
        // themselves are shared.
        Collection<VirtualMachine> vms = new ArrayList<VirtualMachine>(vmCache.values());
        logger.debug("GVMM:" + getHypervisorUuid() + ", size: " + vms.size());
        return vms;
    }

    @Override
    public void refresh() throws RefreshError {

        // Until the snapshot inventory has been built on start, refresh only logs and returns
        // without touching the cache.
        if (!getSnapshotInventory().isInventoryBuiltUpOnStart()) {
            String msg = Log.log(Log.Message.VCACHE_REFRESH_FAILED_SNAPSHOT_INV_NOT_BUILT,
                    new Object[] {"All VMs from : " + managerName()});
            logger.info(msg);
            return;
        }

        logger.info("Proceeding refresh, SnapshotInventory is built");
        loadCache(true);
    }

    @Override
    public synchronized VirtualMachine refreshVm(String uuid) {
        // Does not reload from the store; it only fixes file ids on the cached object, and returns
        // null for an unknown uuid.
        VirtualMachine vm = vmCache.get(uuid);

         // Fix the file ids of the cached VM
         GenericVirtualMachine gvm = (GenericVirtualMachine)vm;
        if (gvm != null) {
            gvm.fixFileIds();
        }

        return vm;
    }

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
        // The second key is ignored; lookup uses the uuid alone.
        return refreshVm(uuid);
    }

    @Override
    public Type getType() {
        return Type.GENERIC;
    }

    @Override
    public HypervisorType getHypervisorType() {
        return HypervisorType.GENERIC;
    }

    @Override
    public String managerName() {
        return name;
    }

    @Override
    public String displayName() {
        return Utils.adaptGenericManagerNameToDisplayName(name);
    }

    @Override
    public boolean isConnected() {
        // No connection is kept, so this and ready always report true.
        return true;
    }

    @Override
    public boolean ready() {
        return true;
    }

    /**
     *  Refreshes each given VM with {@link #refreshVm(String)}
     *  and then updates the VMs on the filesystem
     */
    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException {

        // Uuids with no cached VM are left out of the returned list, but the full input list is
        // still passed to updateVmsOnFs. A null or empty list does nothing and returns an empty
        // list.
        PhaseTimer timer = new PhaseTimer(logger, "refreshVMsandUpdateFs");

        timer.nextPhase("refresh each VM");

        List<VirtualMachine> vmsRefreshed = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(instanceUuids)) {
            for (String instanceUuid : instanceUuids) {
                VirtualMachine vm = refreshVm(instanceUuid);
                if (vm != null) {
                    vmsRefreshed.add(vm);
                }
            }

            timer.nextPhase("updateVmsOnFs");

            FilesystemVmUtils.updateVmsOnFs(instanceUuids);
        }

        timer.done();
        return vmsRefreshed;
    }

    @Override
    public SystemStats systemPerformance() {
        // Blank stat objects do nothing
        return new SystemStats();
    }

    @Override
    public SystemStats currentSystemPerformance() {
        // Blank stat objects do nothing
        return new SystemStats();
    }

    public VirtualMachine.VmStats vmPerformance(String uuid) {
        return new VirtualMachine.VmStats();
    }

    public VirtualMachine.VmStats currentVmPerformance(String uuid) {
        return new VirtualMachine.VmStats();
    }

    public VirtualDisk.DiskStats diskPerformance(String vmuuid, String vduuid) {
        return new VirtualDisk.DiskStats();
    }

    public VirtualDisk.DiskStats currentDiskPerformance(String vmuuid, String vduuid) {
        return new VirtualDisk.DiskStats();
    }

    @Override
    public void onVmConfigChanged(Object eventData) {

        // Expects a map from VM instance uuid to change timestamp; any other event type is
        // ignored. The cast is unchecked, so keys that are not strings or values that are not
        // Longs would fail with ClassCastException only when read.
        if (eventData instanceof Map) {

            Map<String, Long> vmInstanceUuidToTimestampMap = (Map<String, Long>) eventData;
            Set<String> vmInstanceUuids = vmInstanceUuidToTimestampMap.keySet();

            for (String vmInstanceUuid : vmInstanceUuids) {

                Collection<VirtualMachine> virtualMachines = allVirtualMachinesByUuid(vmInstanceUuid);

                Long configChangeTimestamp = vmInstanceUuidToTimestampMap.get(vmInstanceUuid);

                // A null timestamp leaves that VM unchanged; an unknown uuid yields an empty
                // collection, so nothing is set.
                if (configChangeTimestamp != null) {

                    for (VirtualMachine vm : virtualMachines) {
                        if (vm != null) {
                            vm.setLastConfigChangedTimeInMs(configChangeTimestamp);
                        }
                    }
                }
            }
        }
    }

    /**
     * This and the other snapshot, clone, revert and disk operations below all throw
     * UnsupportedOperationException.
     */
    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds,
                                       String signature) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIDs)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes up to three report files: vms.json from the in-memory cache, a listing of the stored
     * file names, and a JSON array of those files with their contents. IO failures are logged;
     * some failures also write the exception text to an ERROR file in the same directory.
     */
    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {

        XStream stream = new XStream(new JettisonMappedXmlDriver());

        // These aliases set the JSON root names, so a VM is written under "instance", its files as
        // "vmfile" and its disks as "volume".
        stream.alias("vmfile", GenericVirtualMachineFile.class);
        stream.alias("volume", GenericVirtualDisk.class);
        stream.alias("instance", GenericVirtualMachine.class);
        // the name field is written as "_name"
        stream.aliasField("_name", GenericVirtualMachine.class, "name");
        FileOutputStream out = null;

        // First get the vms from the in-memory cache
        try
        {
            try
            {
                File vmFile = new File(outputDirectory, "vms.json");
                out = new FileOutputStream(vmFile);

                Collection<VirtualMachine> vms = allVirtualMachines();
                for (VirtualMachine v : vms) {
                    GenericVirtualMachine m = (GenericVirtualMachine)v;
                    // Each VM is a separate JSON document followed by a newline, so the file is
                    // newline-delimited rather than one array.
                    stream.toXML(m, out);
                    out.write('\n');
                }
            }
            catch (IOException ex) {
                logger.error(ex.toString());
            }
            finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException ex) {
                    logger.debug(ex.toString());
                    FileWriter fw = new FileWriter(new File(outputDirectory, "vms.json" + ".ERROR"));
                    fw.write("Uncaught exception: " + ex.toString() + "\n");
                    fw.close();
                }
            }
        }
        catch (Exception e) {
            FileWriter fw = new FileWriter(new File(outputDirectory, "vms.json" + ".ERROR"));
            fw.write("Uncaught exception: " + e.toString() + "\n");
            fw.close();
        }

        // next, get the same VM info from the user directories
        try
        {
            // Stays null if listing the namespace throws an IOException; the array step below is
            // then skipped and the contents file is left empty.
            List<String> fileNames = null ;
            try {
                File fileListingFile = new File(outputDirectory, USER_SPACE_VMS_FILE_LISTING);
                out = new FileOutputStream(fileListingFile);
                fileNames = FileBasedKeyValueStore.getFilenamesFromNamespace(managerName());
                for (String fileName : fileNames) {
                    out.write(fileName.getBytes());
                    out.write('\n');
                }
            }
            catch (IOException ex) {
                logger.error(ex.toString());
            }
            finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException ex) {
                    logger.debug(ex.toString());
                    FileWriter fw = new FileWriter(new File(outputDirectory, USER_SPACE_VMS_FILE_LISTING_ERROR_FILE));
                    fw.write("Uncaught exception: " + ex.toString() + "\n");
                    fw.close();
                }
            }

            JsonWriter jsonWriter = null ;
            try {
                File vmFile = new File(outputDirectory, USER_SPACE_VMS_FILE);
                jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(vmFile)));

                // An empty listing also leaves the contents file empty instead of writing an empty
                // array.
                if (CollectionUtils.isNotEmpty(fileNames))
                {
                    jsonWriter.beginArray();
                    for (String fileName : fileNames) {

                        // skip all temp files
                        if (fileName.endsWith(".tmp1") ||
                             fileName.endsWith(".tmp2"))
                            continue;

                        jsonWriter.beginObject();

                        jsonWriter.name("fileName").value(fileName);
                        jsonWriter.name("fileContents").value(FileBasedKeyValueStore.readFile(fileName));

                        jsonWriter.endObject();
                        // Flushing after each object puts completed entries into the file even if
                        // reading a later file throws.
                        jsonWriter.flush();
                    }

                    jsonWriter.endArray();
                }
            }
        catch (IOException ex) {
            logger.error(ex.toString());
        }
        finally {
            try {
                if (jsonWriter != null) {
                    jsonWriter.close();
                }
            }
            catch (IOException ex) {
                logger.debug(ex.toString());
                FileWriter fw = new FileWriter(new File(outputDirectory, USER_SPACE_VMS_FILE + ".ERROR"));
                fw.write("Uncaught exception: " + ex.toString() + "\n");
                fw.close();
            }
        }
        }
        catch (Exception e)
        {
            FileWriter fw = new FileWriter(new File(outputDirectory, USER_SPACE_VMS_FILE_LISTING + ".ERROR"));
            fw.write("Uncaught exception: " + e.toString() + "\n");
            fw.close();
        }

    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName) {
        // No clone destinations, datastores, customization specs, shared disks or compute
        // resources exist for this endpoint, so these queries return empty lists or null.
        return Collections.emptyList();
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName,
            String storageDomainId) {
        return Collections.emptyList();
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid) {
        return null;
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid,
                                                  String storageDomainId) {
        return null;
    }

    @Override
    public List<Datastore> getAllDatastores() {
        return Collections.emptyList();
    }

    @Override
    public Datastore getDatastoreByName(String dsName) {
        return null;
    }

    @Override
    public List<String> getCustomizationSpecNames() {
        return Collections.emptyList();
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {
        return Collections.emptyList();
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        // Returns the field itself, not a copy.
        return supportedSnapshotConsistencyTypes;
    }

    @Override
    public boolean isCustomizationSpecSupported(String specName) {
        return false;
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        return Collections.emptyList();
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName,
                                    String[] cloneNames, String[] vmIds,
                                    CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    // Nothing to do for generic endpoints
    public void updateCredentials(String host, String username, String password) throws RefreshError {

    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        // The hypervisor uuid cannot be set; it is always the manager name.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getHypervisorUuid() {
        return name;
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        return Collections.emptyList();
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        return Collections.emptyList();
    }

    @Override
    public boolean cancelRelocateVm(String taskInfo) throws VirtualMachineOperationException,
    RefreshError {
        throw new UnsupportedOperationException();
    }

    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid,
            String instanceUuid, String taskMor)
                    throws VirtualMachineOperationException, RefreshError {
        throw new UnsupportedOperationException();
    }

    @Override
    public String relocateVm(VirtualMachine vm, String datastoreMor)
            throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void powerOnVm(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void powerOffVm(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult addDisks(List<String> instanceUuidOrMors, List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult deleteDisks(String instanceUuidOrMor, List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseResources(boolean deleteVMs) {
        // With deleteVMs the clear re-creates an empty namespace, and the following delete removes
        // it, so nothing is left in the store; false does nothing.
        if (deleteVMs) {
            clearAllVmsFromModel();
            synchronized (this) {
                FileBasedKeyValueStore.deleteNamespace(managerName());
            }
        }
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Only stores and logs the value; nothing shown here reads it except the getter.
     */
    public void setNamespace(String ns) {
        logger.debug("setNamespace is " + ns);
        namespace = ns;
    }

    /**
     * Example: a manager named "abc" gives ".pelvemex/generic-interface/abc".
     */
    public String getManagerBackend() {
        return ".pelvemex/generic-interface" + "/" + managerName();
    }

    /**
     * Makes sure the namespace exists, then builds parallel lists of ids and VmInfos in the same
     * order, keyed by VmInfo.getId() rather than the cache's uuid(). The store's success flag is
     * returned to the callers, which throw when it is false.
     */
    private boolean putVms(Collection<VirtualMachine> vms, boolean replaceAll) throws FileOperationException {
        FileBasedKeyValueStore.createNamespace(managerName());
        List<String> ids = new ArrayList<>();
        List<VmInfo> vminfos = new ArrayList<>();
        for (VirtualMachine vm: vms) {
            GenericVirtualMachine gvm = (GenericVirtualMachine) vm;
            VmInfo vminfo = gvm.getInfo();
            ids.add(vminfo.getId());
            vminfos.add(vminfo);
        }

        return FileBasedKeyValueStore.putValues(managerName(), ids, vminfos, replaceAll);
    }

    private List<VmInfo> getVms() throws FileOperationException {
        // Returns every stored VmInfo in the manager's namespace.
        return FileBasedKeyValueStore.getValues(managerName());
    }

    public static HashMap<String, VirtualMachine> getVirtualMachineMap(List<GenericVirtualMachine> vms)
            throws Utils.ObjValidationExceptionList {
        // The first VM for a uuid is kept and each later duplicate adds one error to the list. If
        // any duplicate was seen, all errors are thrown together and no map is returned. For
        // example, VMs a, b, a give one error for a and a throw.
        HashMap<String, VirtualMachine> ret = new HashMap<>();
        boolean seenException = false;
        Utils.ObjValidationExceptionList eL = new Utils.ObjValidationExceptionList("At getVirtualMachineMap");
        for (GenericVirtualMachine vm: vms) {
            String vmId = vm.uuid();
            if (ret.containsKey(vmId)) {
                PelvemexError err = new PelvemexError(Utils.ObjValidationErrorCode.OBJ_ID_ALREADY_FOUND.toString(), "VM Id: " + vmId + " already found") ;
                err.setTargetId(vmId);
                eL.addError(err);
                seenException = true;
                continue;
            }

            ret.put(vm.uuid(), vm);
        }

        if (seenException) {
            logException(eL);
            throw eL;
        }

        return ret;
    }

    public static List<GenericVirtualMachine> adaptVmInfoToGenericVirtualMachine(
            List<VmInfo> vminfos, GenericVirtualMachineManager manager) {

        // Input order is kept. A VmInfo that raises IncompleteVmException is logged and skipped,
        // not fatal; for example, five inputs with one incomplete return four, and the count
        // message is logged with 4 and 5.
        List<GenericVirtualMachine> ret = new ArrayList<>();
        for (VmInfo vminfo : vminfos) {
            GenericVirtualMachine vm = null;
            try {
                vm = new GenericVirtualMachine(vminfo, manager);
                ret.add(vm);
            }
            catch (IncompleteVmException e) {
                logger.debug(Log.log(Log.Message.UI_VM_SKIPPED_INCOMPLETE,
                        vminfo.getName(), vminfo.getId(), HypervisorType.GENERIC, manager.displayName(),
                        Util.getMessage(e)));
                logException(e);
            }
        }
        if (ret.size() != vminfos.size()) {
            logger.debug(Log.log(Log.Message.UI_VM_LOG_SKIPPED_COUNT,
                    ret.size(), vminfos.size(), manager.displayName()));
        }

        return ret;
    }

    public String getHypervisorSubType() {
        return this.hypervisorSubtype;
    }

    @Override
    public String toString() {
        // Delegates to a shared utility rather than listing the fields here.
        return Util.toString(this);
    }

    @Override
    public void setOtherConfigs(String otherConfigs) {
        this.otherConfigs = otherConfigs;
    }

    @Override
    public String getOtherConfigs() {
        return this.otherConfigs;
    }

    private void createNamespaceDirIfNotPresent(String namespace) throws FileOperationException {
        // Creates the store namespace named by managerName().
        FileBasedKeyValueStore.createNamespace(managerName());
    }

}
