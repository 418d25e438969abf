package com.pelvemex.util.vmware;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.MultiValueLogThrottler;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNodeCacheManager;
import com.pelvemex.vm.SnapshotNotFoundException;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineUtil;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;

/**
 * All vCenter calls for this vCenter instance.
 *
 */
public class VCenterCacheInstance {
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

	// This is the key we use for storing the snapshot timestamp as extra configuration to
	// vm.
    static final String PELVEMEX_SNAPSHOT_KEY = "pelvemex.snapshot".intern();

    private PerformanceTimer snapshotCreateTimer = new PerformanceTimer("snapshot_create");
	private PerformanceTimer snapshotDeleteTimer = new PerformanceTimer("snapshot_delete");

    /**
     * Guards every nodeCacheManager lookup made by this class.
     */
    private final Object cacheSyncLock = new Object();

    VmwareNodeCacheManager nodeCacheManager;

    /**
     * Creates one snapshot per VM in the list, named after the given signature. Also
     * sets a timestamp in the extra configuration data of the vm. Idempotent API --
     * no new snapshot is taken in case the snapshot has already been created for a given VM.
     *
     * @param vmIds
     * @param snapshotIds [Out] This call will set the snapshotIds for the created snapshots.
     *                          The entry is set to {@code null} if the snapshot task failed.
     * @param signature
     * @return return array of {@link Throwable}-s, 1-1 correspondence with vmIds -- a null value
     * indicates success.
     */
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception {
    	tLogger.debug("creating snapshots for vm:" + Util.printableString(vmIds, 16));

    	snapshotCreateTimer.start();
        Throwable[] errors = new Throwable[vmIds.length];
        Task[] tasks = new Task[vmIds.length];
        VcConnection conn = useConnection();
        try {
	        com.vmware.vim25.mo.VirtualMachine [] vmArray = new com.vmware.vim25.mo.VirtualMachine [vmIds.length];
	        for (int i = 0; i < vmIds.length; i++) {
	            try {
	            	com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
	                if (vm == null) {
	                	tLogger.debug("createSnapshots: vm for " + vmIds[i] + " not found");
	                    errors[i] = new Exception("createSnapshots: vm for " + vmIds[i] + " not found");
	                    continue;
	                }
	                if (isTemplate(vm)) {
	                    tLogger.debug("VM is a template, skip taking VM-consistent snapshot " + vm.getName());
	                    continue;
	                }
	                vmArray[i] = vm;
	                CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.util.vmware.VCenterCacheInstance.createSnapshot.delayOrCrash");
	                CrashpointManagerImpl.getInstance().exceptionPoint("com.pelvemex.util.vmware.VCenterCacheInstance.createSnapshot.throwException");

	                Set<String> existingSnapshotNameSet = new HashSet<String>();

                    // Walks every snapshot tree, both roots and children at any depth, with an
                    // explicit stack and skips null entries. Only names are collected, so
                    // duplicate names collapse into one.
                    VirtualMachineSnapshotInfo info = vm.getSnapshot();

	                if(info != null){
                        Stack<VirtualMachineSnapshotTree> stack = new Stack<VirtualMachineSnapshotTree>();
                        VirtualMachineSnapshotTree [] trees = info.getRootSnapshotList();

                        if(trees != null){
                            for(VirtualMachineSnapshotTree tree : trees){
                                if(tree != null){
                                    stack.push(tree);
                                }
                            }
                        }

                        while(!stack.isEmpty()){
                            VirtualMachineSnapshotTree tree = stack.pop();
                            existingSnapshotNameSet.add(tree.getName());
                            VirtualMachineSnapshotTree [] subtrees = tree.getChildSnapshotList();

                            if(subtrees != null){
                                for(VirtualMachineSnapshotTree t : subtrees){
                                    if(t != null){
                                        stack.push(t);
                                    }
                                }
                            }
                        }
                    }

                    Log.log(Log.Message.WF_VMWARE_SNAPSHOT_LIST, new Object[]{vm.getName(), existingSnapshotNameSet.toString()});

	                String newSnapshotName = "pelvemex-snapshot-" + signature;

                    //
                    // For take snapshot operation, we use new snapshot name as a checkpoint. If this name exists in the vCenter,
                    // it's no need to take new snapshot.
                    //
	                snapshotIds[i] = newSnapshotName;
	                // This is the idempotency check: calling again with the same signature finds
	                // "pelvemex-snapshot-<signature>" and starts no new task. For example, signature
	                // "abc" gives "pelvemex-snapshot-abc".
	                if(existingSnapshotNameSet.contains(newSnapshotName)){
	                    tLogger.debug("Skipping snapshot task for vm:" + vm.getName() + " with snapshot name:" + newSnapshotName + ". The snapshot has been taken.");
                        // Leaves no task at this index, so nothing is waited on for it and no
                        // failure can be recorded for it.
                        tasks[i] = null;
                        continue;
                    }

	                tLogger.debug("creating snapshot task for vm:" + vm.getName() + " with snapshot name:" + newSnapshotName);

		            // The name is also used as the description. By the vSphere API parameter
		            // order, this asks for no memory state and a quiesced guest file system.
		            Task task = vm.createSnapshot_Task(newSnapshotName, newSnapshotName,false,true);

	                tLogger.debug("created snapshot task for vm:" + vm.getName() + " with snapshot name:" + newSnapshotName);
	                tasks[i] = task;
	            } catch (Throwable tx) {
	            	tLogger.debug("creating snapshot task failed for VM: " + vmIds[i] + " Error: " + Log.backtrace(tx));
                    CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.util.vmware.VCenterCacheInstance.createSnapshot.inCatchThrowable");
	                errors[i] = tx;
	            }
	        }

	        tLogger.debug("createSnapshots:waiting for tasks...");
	        Object[] res = waitTasks(tasks, Constants.getVcenterCreateSnapshotTimeoutInMs());
	        for (int i = 0; i < vmIds.length; i++) {
	            if (res[i] != null && Throwable.class.isInstance(res[i])) {
	                // Snapshot creation failed.
	                errors[i] = (Throwable) res[i];
	                // Clearing the id marks the failure for the caller, as documented, and keeps
	                // the reconfigure loop from stamping a snapshot that does not exist.
	                snapshotIds[i] = null;
	            }
	        }
	        // One timestamp is taken after all snapshot tasks have finished and is shared by every
	        // VM in this call.
	        Date timestamp = Calendar.getInstance().getTime();

	        List<String> deleteSnapshots = new ArrayList<String>();
            List<String> failedVmMors = new ArrayList<String>();

	        // The tasks array is reused for the reconfigure step. Entries without a snapshot are
	        // reset to null so the snapshot tasks from the first wait are not waited on again.
	        for (int i = 0; i < vmArray.length; i++) {
                try {
                    if (snapshotIds[i] != null) {
                        tLogger.debug("creating reconfigure(annotation) task for vm "  + vmArray[i].getName());

                        VirtualMachineConfigSpec spec = createVmConfigSpec(timestamp);
                        Task task = vmArray[i].reconfigVM_Task(spec);

                        tLogger.debug("reconfigure(annotation) task created for vm "  + vmArray[i].getName());
                        tasks[i] = task;
                    } else {
                        tasks[i] = null;
                    }
		        } catch (Throwable tx) {
                    tLogger.debug("creating reconfig(annotaion) task failed for vm " + vmArray[i].getName() + ":" + Log.backtrace(tx));
                    errors[i] = tx;
                    // A snapshot that cannot be timestamped is queued for removal, so it is not
                    // left without the extra-config entry.
                    deleteSnapshots.add(snapshotIds[i]);
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    if (vm != null) {
                        failedVmMors.add(vm.getMOR().getVal());
                    }
		        }
	        }

		    tLogger.debug("wating for annotation tasks...");
	        res = waitTasks(tasks, Constants.getVcenterReconfigureVmTimeoutInMs());
		    for (int i = 0; i < tasks.length; i++) {
                if (res[i] != null && Throwable.class.isInstance(res[i])) {
		            // Reconfigure failed, the snapshot is removed again.
                    deleteSnapshots.add(snapshotIds[i]);
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    if (vm != null) {
                        failedVmMors.add(vm.getMOR().getVal());
                    }
                    errors[i] = (Throwable) res[i];
                }
            }
            // Rollback passes MOR values as VM ids; deleteSnapshots can rebuild a VM from a raw
            // MOR value when the lookup fails. Rollback errors are only logged, because errors
            // already holds the reconfigure failure for that VM.
            if (!failedVmMors.isEmpty()) {
                try {
                    deleteSnapshots(failedVmMors.toArray(new String[0]), deleteSnapshots.toArray(new String[0]));
                } catch (Throwable tx) {
                    tLogger.debug("failed to delete snapshot for vm " + failedVmMors + ":" + Log.backtrace(tx));
                }
            }
		    return errors;
        } finally {
            closeConnection(conn);
            snapshotCreateTimer.stop();
			tLogger.debug(snapshotCreateTimer.toString());
        }
    }

    /**
     * Builds a reconfigure spec that sets only one extra-config entry, PELVEMEX_SNAPSHOT_KEY, to the
     * formatted timestamp. Other extra-config keys are not part of the spec.
     */
    VirtualMachineConfigSpec createVmConfigSpec(Date timestamp) {
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();

        String valueString = getDateString(timestamp);

        OptionValue option = new OptionValue();
        OptionValue extraConfigs[] = new OptionValue[1];
        extraConfigs[0] = option;
        option.setKey(PELVEMEX_SNAPSHOT_KEY);
        option.setValue(valueString);
        spec.setExtraConfig(extraConfigs);
        return spec;
    }

    /**
     * A null VM or a VM without a config is treated as a regular VM, not a template.
     */
    private boolean isTemplate(com.vmware.vim25.mo.VirtualMachine vm) {
        if (vm == null) {
            return false;
        }
        if (vm.getConfig() == null) {
            return false;
        }
        return vm.getConfig().template;
    }
    /**
     * Delete one snapshot per VM in the list for the given snapshotId.
     *
     * @param vmIds
     * @param snapshotIds
     * @return return array of {@link Throwable}-s, 1-1 correspondence with vmIds -- a null value
     * indicates success.
     */
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
    	tLogger.debug("deleting snapshots for vm:" + Util.printableString(vmIds, 16) +
                ", snapshots:" + Util.printableString(snapshotIds, 16));
    	snapshotDeleteTimer.start();
        Throwable[] errors = new Throwable[vmIds.length];
        Task[] tasks = new Task[vmIds.length];
        VcConnection conn = useConnection();
        try {
			for (int i = 0; i < vmIds.length; i++) {
			    try {
			    	com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    // Ids that the connection cannot resolve are treated as raw MOR values of type
                    // VirtualMachine. This lets the method delete by MOR as well as by the ids
                    // accepted by getVm.
                    if (vm == null) {
                        // The VM is not known by normal means, so construct the MOR and get the VM object that way.
                        ManagedObjectReference mor = new ManagedObjectReference();
                        mor.setVal(vmIds[i]);
                        mor.setType("VirtualMachine");
                        vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);
                    }
                    if (isTemplate(vm)) {
                        tLogger.debug("VM is a template, skip deleting VM-consistent snapshot " + vm.getName());
			        } else {
                        tLogger.debug("deleting snapshot " + snapshotIds[i] + " for vm:" + vm.getName() + ", searching for snapshot");
                        VirtualMachineSnapshot snapshot = searchSnapshot(vm, snapshotIds[i]);

                        // A missing snapshot is reported per VM as SnapshotNotFoundException and
                        // starts no task. The other VMs are still processed.
                        if (snapshot == null) {
                            tLogger.debug("deleteSnapshots:snapshot " + snapshotIds[i] + " not found");
                            errors[i] = new SnapshotNotFoundException("Snapshot " + snapshotIds[i] + " not found in vCenter.");
                            continue;
                        } else {
                            tLogger.debug("creating delete task for snapshot " + snapshotIds[i]);
                        }
                        // The false argument keeps child snapshots; only this snapshot is removed.
                        Task task = snapshot.removeSnapshot_Task(false);
                        tLogger.debug("delete task for snapshot " + snapshotIds[i] + " created");
                        tasks[i] = task;
                    }
			    } catch (Throwable tx) {
                    tLogger.debug("creating delete snapshot task failed:" + Log.backtrace(tx));
                    errors[i] = tx;
			    }
			}

			tLogger.debug("deleteSnapshots:wating for tasks...");
			Object[] res = waitTasks(tasks, Constants.getVcenterDeleteSnapshotTimeoutInMs());
			for (int i = 0; i < vmIds.length; i++) {
			    if (res[i] != null && Throwable.class.isInstance(res[i])) {
			        // Snapshot deletion failed.
			        errors[i] = (Throwable) res[i];
			    }
			}
		} finally {
			closeConnection(conn);
			snapshotDeleteTimer.stop();
			tLogger.debug(snapshotDeleteTimer.toString());
		}
		return errors;
    }

    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        tLogger.debug("deleting unused snapshots for vm:" + Util.printableString(vmIds, 16));
        snapshotDeleteTimer.start();
        Throwable[] errors = new Throwable[vmIds.length];
        // This list holds one task per unused snapshot across all VMs, so it is not indexed by VM
        // the way the other methods' task arrays are.
        List<Task> tasks = new ArrayList<Task>();
        VcConnection conn = useConnection();
        try {
            for (int i = 0; i < vmIds.length; i++) {
                try {
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    if (vm == null) {
                        ManagedObjectReference mor = new ManagedObjectReference();
                        mor.setVal(vmIds[i]);
                        mor.setType("VirtualMachine");
                        vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);
                    }
                    if (isTemplate(vm)) {
                        tLogger.debug("VM is a template, skip deleting unused snapshots " + vm.getName());
                    } else {
                        List<VirtualMachineSnapshot> unusedSnapshots = searchUnusedSnapshots(vm);
                        if (!CollectionUtils.isEmpty(unusedSnapshots)) {
                            for (VirtualMachineSnapshot unusedSnapshot : unusedSnapshots) {
                                ManagedObjectReference unusedSnapshotMOR = unusedSnapshot.getMOR();
                                tLogger.debug("creating delete task for unsed snapshot " + unusedSnapshotMOR + " of vm :" + vm.getName());
                                Task task = unusedSnapshot.removeSnapshot_Task(false);
                                tasks.add(task);
                                tLogger.debug("delete task for unused snapshot " + unusedSnapshotMOR + " of vm :" + vm.getName() + " created");
                            }
                        }
                    }
                } catch (Throwable tx) {
                    tLogger.debug("creating delete unused snapshot task failed:" + Log.backtrace(tx));
                    errors[i] = tx;
                }
            }

            // With nothing to delete, per-VM errors are returned without waiting. The finally
            // block still closes the connection.
            if (tasks.isEmpty()) {
                return errors;
            }

            tLogger.debug("delete unused snapshots:wating for tasks...");

            Object[] res = waitTasks(tasks.toArray(new Task[tasks.size()]), Constants.getVcenterDeleteSnapshotTimeoutInMs());
            for (int i = 0; i < vmIds.length; i++) {
                if (res[i] != null && Throwable.class.isInstance(res[i])) {
                    // Snapshot deletion failed.
                    errors[i] = (Throwable) res[i];
                }
            }
        } finally {
            closeConnection(conn);
            snapshotDeleteTimer.stop();
            tLogger.debug(snapshotDeleteTimer.toString());
        }
        return errors;
    }

    /**
     * Retrieve a list of nodes known by VcCache object
     *
     * @param types A list of node types to retrieve
     * @return A list of nodes
     */
    public List<VirtualNode> getNodes( List<VirtualNode.Type> types) {
        List<VirtualNode> result;
        // Copies the result into a new list under the lock, so changes the caller makes to the
        // returned list do not reach the cache manager.
        synchronized (cacheSyncLock) {
            result = new ArrayList<VirtualNode>();
            List<VirtualNode> nodes = nodeCacheManager.getNodes(types);
            for(VirtualNode node : nodes) {
                result.add( node );
            }
        }
        return result;
    }

    /**
     * Retrieves object by its internal ID (string form of the corresponding MOR).
     * @param mor Managed Object Reference
     * @return A node object (or null).
     */
    public VirtualNode getNodeById( String mor) {
        synchronized (cacheSyncLock) {
            return nodeCacheManager.findNodeById(mor);
        }
    }

    /**
     * Return a node object by its path.
     * @param path A path of the node
     * @return A object (or null)
     */
    public VirtualNode getNodeByPath(String path) {
        synchronized (cacheSyncLock) {
            return nodeCacheManager.findNodeByPath(path, null);
        }
    }

    /**
     * Return a path of an object.
     * @param mor A Managed Object Reference in form of a string
     * @return A path (or null)
     */
    public String getVMNodePath(String mor) {
        VirtualNode node = getNodeById(mor);
        if (node != null) {
            return node.getPath();
        } else {
            return null;
        }
    }

    /**
     * Gets the datastore name, folder and host or resource pool of the given VM,
     * so that a clone of it can be placed correctly.
     *
     * @param vmUuid
     * @return the clone destination, or null if the lookup failed
     * @throws PelvemexException if no vCenter connection could be obtained
     */
    public CloneDestination getBaseVmInfo(String vmUuid) throws PelvemexException {
        CloneDestination cloneDest = new CloneDestination();
        VcConnection conn = null;

        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new PelvemexException("Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(),
                    error);
        }

        // Every failure after the connection is obtained, including the "not found" and "empty
        // datastore" PelvemexExceptions thrown here, is caught below and turned into a null return.
        // Only a connection failure reaches the caller as an exception.
        try {
            com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmUuid);
            if (vm == null) {
                tLogger.info("importClones: vm for uuid:" + vmUuid + " not found");
                throw new PelvemexException("importClones: vm for uuid:" + vmUuid + " not found");
            }
            Datastore[] stores = vm.getDatastores();
            if (stores == null || stores.length < 1) {
                tLogger.info("importClones: datastore list is empty");
                throw new PelvemexException("importClones: datastore list is empty");
            }
            // Only the first datastore of the VM is used as the clone target.
            cloneDest.storeName = stores[0].getName();
            cloneDest.folder = (Folder) vm.getParent();
            cloneDest.template = isTemplate(vm);
            // A template takes the host it is registered on; any other VM takes its resource pool,
            // which may be null and is only logged.
            if (cloneDest.template) {
                cloneDest.host = new HostSystem(vm.getServerConnection(), vm.getRuntime().getHost());
            } else {
                cloneDest.pool = vm.getResourcePool();
            	if (cloneDest.pool == null) {
            		tLogger.warn("vm.getResourcePool() returns null for vm: " + vmUuid + ". CloneDest: " + cloneDest.toString());
            	}
            }
            tLogger.debug("importClones, cloneDest: " + cloneDest.toString());
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            return null;
        } finally {
            closeConnection(conn);
        }
        return cloneDest;
    }

    public Collection<VirtualNode> getAllVirtualNodes() {
        Collection allNodes;

        // Unlike getNodes, this returns the manager's collection as it is, with no copy made here.
        synchronized (cacheSyncLock) {
            allNodes = nodeCacheManager.getAllNodes();
        }

        return allNodes;
    }

    // Cached name of the datastore mounted at /pelvemex on the appliance.
    private String datastoreName_ = null;

    @Deprecated
    public String getLocalDefaultDatastoreName() {
    	// Only a found name is cached. While no datastore matches, every call scans all datastores
    	// again.
    	if (datastoreName_ != null) {
    		tLogger.debug("getLocalDefaultDatastoreName datastoreName: " + datastoreName_);
    		return datastoreName_;
    	}
        Collection<DatastoreCacheObj> datastores = getAllDatastores();
        if (datastores != null) {
        	for (DatastoreCacheObj datastore : datastores) {
        		// The first appliance datastore whose mount directory, after trimming, is
        		// "/pelvemex" or "/pelvemex/" wins.
        		if (datastore.isOnAppliance() && datastore.getMountDirectory() != null
        				&& ("/pelvemex".equals(datastore.getMountDirectory().trim())
        						|| "/pelvemex/".equals(datastore.getMountDirectory().trim()))) {
        			datastoreName_ =  datastore.getName();
        			break;
        		}
        	}
        }
        tLogger.debug("getLocalDefaultDatastoreName returns datastoreName: " + datastoreName_);
        return datastoreName_;
    }

    private Folder findGlobalVmFolder(VcConnection conn, ManagedEntity current) throws InvalidProperty,
    	RuntimeFault, RemoteException {

        VirtualNode node = null;
        synchronized (cacheSyncLock) {
            node = nodeCacheManager.findNodeById(current.getMOR().getVal());
        }

        // Walks up the cached parent chain to the enclosing Datacenter. Null is returned if the
        // entity is not in the cache or has no Datacenter ancestor.
        while (node != null && !VirtualNode.Type.Datacenter.equals(node.getType())) {
            node = node.getParent();
        }
        if (node != null) {

            VmwareNode dcNode = (VmwareNode) node;
            ManagedObjectReference moref = dcNode.getMOR();

            Datacenter dc = new Datacenter(conn.getServiceInstance().getServerConnection(), moref);
            Folder vmFolder = dc.getVmFolder();

            //Prior to returning vmFolder, perform sanity checks to see if we are getting valid vmFolder
            if (vmFolder == null) {
                String currentNodeString = "null";
                VirtualNode currentNode = nodeCacheManager.findNodeById(current.getMOR().getVal());
                if (currentNode != null) {
                    currentNodeString = currentNode.toString();
                }
                tLogger.error("findGlobalVmFolder returns null object." +
                        " currentNode: " + currentNodeString +
                        ", dcNode: "+ dc.toString());
            }

            tLogger.debug("findGlobalVmFolder returns vmFolder: " + ((vmFolder != null) ? vmFolder.getName() : "null"));
            return vmFolder;
        }

        tLogger.debug("findGlobalVmFolder returns null object");
        return null;
    }

    /**
     * Matches vSphere datastore paths of the form "[ds1] vm/vm.vmx": group 1 is "ds1" and group 2
     * is "vm/vm.vmx". Exactly one space must follow the closing bracket.
     */
    private static final Pattern datastorePathPattern = Pattern.compile("^\\[([^\\]]+)\\] (.*)$");

    /**
     * Example, with "/" as the separator: "[ds1] vm/vm.vmx" and mount "/pelvemex" give
     * "/pelvemex/vm/vm.vmx". With a null mount directory, only the path inside the datastore is
     * returned.
     */
    public static String getRealFilePath(String filepath, String relativeMountDirectory) {
        String extractedPath = extractPath(filepath, relativeMountDirectory);

        if (extractedPath != null && relativeMountDirectory != null) {
            relativeMountDirectory = VirtualMachineUtil.removeTrailingSlash(relativeMountDirectory);
            extractedPath = relativeMountDirectory + File.separator + extractedPath;
        }

        return extractedPath;
    }

    public static String getRealFilePathForClone(String filepath, String relativeMountDirectory) {
        String extractedPath = extractPath(filepath, relativeMountDirectory);

        if (extractedPath != null && relativeMountDirectory != null) {
            relativeMountDirectory = VirtualMachineUtil.removeTrailingSlash(relativeMountDirectory);
            // This is a plain string-prefix test. A path that already starts with the mount
            // directory is returned without adding the prefix again.
            if (!extractedPath.startsWith(relativeMountDirectory)) { // sometimes vCenter already includes full path
                extractedPath = relativeMountDirectory + File.separator + extractedPath;
            }
        }

        return extractedPath;
    }

    private static String extractPath(String filepath, String relativeMountDirectory) {
        // The filepath must not be null. A string that does not match the datastore pattern is
        // used as given.
        Matcher matcher = datastorePathPattern.matcher(filepath);
        if (matcher.matches()) {
            filepath = matcher.group(2);
        }

        // vCenter may have inserted a "." directory on datastore path, which we need to remove.
        String extractedPath = filepath.replaceAll("/\\./", "/");

        return extractedPath;
    }

    private MultiValueLogThrottler vmLogThrottler;

    /**
     * @return the vmLogThrottler
     */
    public MultiValueLogThrottler getVmLogThrottler() {
        return vmLogThrottler;
    }
}
