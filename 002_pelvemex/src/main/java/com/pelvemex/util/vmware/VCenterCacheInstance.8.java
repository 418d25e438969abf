package com.pelvemex.util.vmware;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNodeCacheManager;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {

	private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

	VmwareNodeCacheManager nodeCacheManager;

	/**
	 * Returns null when the VM or its snapshot info is null, when no name matches, or when reading
	 * the tree fails.
	 */
	private VirtualMachineSnapshot searchSnapshot(com.vmware.vim25.mo.VirtualMachine vm, String snapshotName) {
		// Validate 'vm'.
		if (vm == null) {
			tLogger.debug("Unable to search for VM's snapshot, the VM is null.");
			return null;
		}

		// Collect VM's information.
		String morVal = vm.getMOR() != null ? vm.getMOR().val : "[NULL MOR]";
		String vmName = vm.getName() != null ? vm.getName() : "[NULL VM Name]";
		String vmDebugInfo = "{'mor': " + morVal + ", 'name': " + vmName + "}";

		VirtualMachineSnapshotInfo info = null;
		if (vm.getSnapshot() == null) {
			tLogger.debug("Snapshot '" + snapshotName + "' is null for VM " + vmDebugInfo);
			return null;
		}

		// If the VM snapshot is valid, search for a snapshot with the specified name.
		info = vm.getSnapshot();
		if (info != null) {
			// We have a non-null VirtualMachine snapshot information.
			Stack<VirtualMachineSnapshotTree> stack = new Stack<VirtualMachineSnapshotTree>();
			try {
				// Iterate over all VM's snapshots, depth-first, and return one if matches.
				VirtualMachineSnapshotTree[] trees = info.getRootSnapshotList();
				if (trees != null) {
					for (VirtualMachineSnapshotTree tree : trees) {
						if (tree != null) {
							stack.push(tree);
						}
					}
				}
			} catch (Exception e) {
				tLogger.debug("Failed to get a root snapshot list from the VM snapshot info, reason: "
						+ Log.backtrace(e));
				return null;
			}

			ManagedObjectReference target = null;
			// Depth-first search that returns the first node whose name matches, so with duplicate
			// names the match depends on stack order. Roots are pushed in list order, so the last
			// root is visited first.
			while (!stack.isEmpty()) {
				VirtualMachineSnapshotTree tree = stack.pop();
				try {
					if (tree.getName().equals(snapshotName)) {
						target = tree.getSnapshot();
						tLogger.debug("found snapshot " + snapshotName);
						return new VirtualMachineSnapshot(vm.getServerConnection(), target);
					}

					// Traverse all subtrees of this snapshot node.
					VirtualMachineSnapshotTree[] subtrees = tree.getChildSnapshotList();
					if (subtrees != null) {
						for (VirtualMachineSnapshotTree t : subtrees) {
							if (t != null) {
								stack.push(t);
							}
						}
					}
				} catch (Exception e) {
					tLogger.debug("Failed to get a child snapshot list from the VM snapshot tree, reason: "
							+ Log.backtrace(e));
					return null;
				}
			}
		}
		tLogger.debug("failed to find snapshot " + snapshotName);
		return null;
	}

	public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {

		// The two arrays are paired by index, so the lengths must match. This check runs before a
		// connection is taken.
		if (vmList.length != snapshotList.length) {
			throw new IllegalArgumentException("vm list size != snapshot list size");
		}

		tLogger.debug("reverting " + vmList.length + " VMs");

		// errors[i] and tasks[i] belong to vmList[i]. A null error in the returned array means
		// that VM was reverted.
		Throwable errors[] = new Throwable[vmList.length];
		Task[] tasks = new Task[vmList.length];

		VcConnection conn = useConnection();
		try {
			for (int i = 0; i < vmList.length; ++i) {
				try {
					ManagedObjectReference mor = new ManagedObjectReference();
					mor.setVal(vmList[i]);
					mor.setType(MorefType.VM.getTypeStr());

					com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(
							conn.getServiceInstance().getServerConnection(), mor);
					String sid = snapshotList[i];

					tLogger.debug("reverting to snapshot " + snapshotList[i] + " for vm:" + vm.getName()
							+ ", searching for snapshot");

					VirtualMachineSnapshot snapshot = searchSnapshot(vm, sid);

					if (snapshot == null) {
						tLogger.info("revertVMs:snapshot " + snapshotList[i] + " not found");
						errors[i] = new Exception("revertVMs:snapshot " + snapshotList[i] + " not found");
					} else {
						HostSystem host = null;
						tLogger.debug("creating revert task for snapshot " + snapshotList[i]);
						// No host is named, and Boolean.FALSE is the suppressPowerOn argument, so
						// power-on is not suppressed.
						Task task = snapshot.revertToSnapshot_Task(host, Boolean.FALSE);
						tLogger.debug("revert task for snapshot " + snapshotList[i] + " created");
						tasks[i] = task;
					}
				} catch (Throwable tx) {
					tLogger.debug("creating revert task task failed:" + Log.backtrace(tx));
					errors[i] = tx;
				}
			}

			tLogger.debug("revertVMs:wating for tasks..." + conn.toString());

			// Slots whose task could not be created hold null here. Results come back in the same
			// order as the tasks, and a Throwable result replaces any error already in that slot.
			Object[] res = waitTasks(tasks, Constants.getVcenterRevertSnapshotTimeoutInMs());
			for (int i = 0; i < vmList.length; i++) {
				if (Throwable.class.isInstance(res[i])) {
					errors[i] = (Throwable) res[i];
				}
			}

			return errors;
		} finally {
			closeConnection(conn);
		}
	}

	public enum MorefType {

		// @formatter:off
		
		DATACENTER("Datacenter"),
		DATASTORE("Datastore"),
		FOLDER("Folder"),
		HOST("HostSystem"),
		VM("VirtualMachine"),
		RSC_POOL("ResourcePool");
		
		// @formatter:on

		private String typeStr;

		private MorefType(String t) {
			this.typeStr = t;
		}

		public String getTypeStr() {
			return typeStr;
		}

		/**
		 * Builds a reference from a type name and a moref value without contacting the server.
		 */
		public static ManagedObjectReference build(MorefType type, String value) {
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(type.getTypeStr());
			mor.set_value(value);
			return mor;
		}
	}

	public static class CloneDestination {
		private String storeName;
		private boolean template;

		private Folder folder;
		private ResourcePool pool;
		private HostSystem host;

		private CloneDestination() {
		}

		private CloneDestination(VcConnection vcc, VmwareNodeCacheManager nodeCacheManager, CloneDestParam param,
				boolean isTemplate) {
			storeName = param.getDatastoreName();
			template = isTemplate;

			if (template) {
				// A template destination only builds a HostSystem from the moref value; the node
				// cache is not consulted.
				if (!StringUtils.isBlank(param.getHostClusterMorefValue())) {
					ManagedObjectReference moref = MorefType.build(MorefType.HOST, param.getHostClusterMorefValue());
					host = new HostSystem(vcc.getServiceInstance().getServerConnection(), moref);
				}
			} else {
				if (!StringUtils.isBlank(param.getHostClusterMorefValue())) {
					VirtualNode targetNode = null;
					// For a non-template clone the target must resolve to a resource pool. A host
					// or cluster maps to its default pool, and any other node type, or an id
					// missing from the cache, leaves pool null.
					VirtualNode node = nodeCacheManager.findNodeById(param.getHostClusterMorefValue());
					if (node != null) {
						if (VirtualNode.Type.ResourcePool.equals(node.getType())) {
							targetNode = node;
						} else if (VirtualNode.Type.Host.equals(node.getType())
								|| VirtualNode.Type.ClusterComputeResource.equals(node.getType())
								|| VirtualNode.Type.ComputeResource.equals(node.getType())) {
							targetNode = ((VmwareNode) node).getDefaultResourcePool();
						}
						if (targetNode != null) {
							String targetMorVal = ((VmwareNode) targetNode).getMOR().getVal();
							ManagedObjectReference moref = MorefType.build(MorefType.RSC_POOL, targetMorVal);
							pool = new ResourcePool(vcc.getServiceInstance().getServerConnection(), moref);
						}
					}
				}
			}

			// The folder is set whatever the template flag is, and only when a moref value is
			// given.
			if (!StringUtils.isBlank(param.getFolderMorefValue())) {
				ManagedObjectReference moref = MorefType.build(MorefType.FOLDER, param.getFolderMorefValue());
				folder = new Folder(vcc.getServiceInstance().getServerConnection(), moref);
			}
		}

		public String getDatastoreName() {
			return storeName;
		}

		/**
		 * The three MOR getters return null when that part of the destination was never set.
		 */
		public String getFolderMORVal() {
			if (folder != null) {
				return folder.getMOR().getVal();
			}

			return null;
		}

		public String getResourcePoolMORVal() {
			if (pool != null) {
				return pool.getMOR().getVal();
			}

			return null;
		}

		public String getHostSystemMORVal() {
			if (host != null) {
				return host.getMOR().getVal();
			}

			return null;
		}

		public boolean getIsTemplate() {
			return template;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("storeName=");
			builder.append(storeName);
			builder.append(", template=");
			builder.append(template);
			builder.append(", folder=");
			if (folder != null) {
				builder.append(folder.toString());
			} else {
				builder.append("null");
			}
			builder.append(", pool=");
			if (pool != null) {
				builder.append(pool.toString());
			} else {
				builder.append("null");
			}
			builder.append(", host=");
			if (host != null) {
				builder.append(host.toString());
			} else {
				builder.append("null");
			}

			return builder.toString();
		}
	}

	private class ImportTask {
		public String baseVmId;
		public String configFileName;
		public String[] cloneNames;
		public boolean isTemplate;
		public boolean retry;
		public String[] vmIds;
		public Throwable[] errors;

		private CloneDestination cloneDest;
		private CloneDestParam cloneDestParam;
		public VcConnection conn;
		public com.vmware.vim25.mo.VirtualMachine[] importedMachines;
		public Task[] tasks;

		/**
		 * Every per-clone array is sized from cloneNames; vmIds is not used for sizing.
		 */
		public int numVirtualMachines() {
			return cloneNames.length;
		}

		/**
		 * errors, tasks and importedMachines are indexed the same way as cloneNames.
		 */
		private ImportTask(VcConnection conn, String baseVmId, String configFileName, String[] cloneNames,
				String[] vmIds, CloneDestParam destParam, boolean isTemplate, boolean retry) {
			this.conn = conn;
			this.baseVmId = baseVmId;
			this.configFileName = configFileName;
			this.cloneNames = cloneNames;
			this.vmIds = vmIds;
			this.cloneDestParam = destParam;
			this.isTemplate = isTemplate;
			this.retry = retry;
			this.errors = new Throwable[this.numVirtualMachines()];
			this.tasks = new Task[this.numVirtualMachines()];
			this.importedMachines = new com.vmware.vim25.mo.VirtualMachine[this.numVirtualMachines()];
		}

		/**
		 * After this returns without throwing, cloneDest, its storeName and its folder are all
		 * non-null; createImportTask and configFilePath depend on that.
		 */
		private void readBaseVmInformation() throws Exception {
			if (cloneDestParam != null) {
				cloneDest = new CloneDestination(this.conn, nodeCacheManager, cloneDestParam, isTemplate);

				// Clear out if there is a mismatch between host and pool field
				// depending on whether it is ESXi or vCenter cloning
				if (cloneDest.template) {
					cloneDest.pool = null; // If we are doing ESXi, a
											// resourcepool should not be set
				} else {
					cloneDest.host = null; // If we are doing vCenter, a host
											// system should not be set
				}
			} else {
				cloneDest = getBaseVmInfo(baseVmId);
			}

			if (cloneDest == null) {
				tLogger.warn(
						"Failed import clone VM to vCenter inventory due to missing clone destination information for "
								+ baseVmId);
				throw new PelvemexException(
						"Failed import clone VM to vCenter inventory due to missing clone destination information");
			}

			if (cloneDest.storeName == null) {
				tLogger.warn("Failed import clone VM to vCenter inventory due to missing storeName for " + baseVmId);
				throw new PelvemexException(" Failed import clone VM to vCenter inventory due to missing storeName");
			}

			// If the folder is missing try to figure it out some other way
			if (cloneDest.folder == null) {
				// look for a folder from parent pool first
				if (cloneDest.pool != null) {
					cloneDest.folder = findGlobalVmFolder(this.conn, cloneDest.pool);
				}

				// if there was no folder found on a pool look to host system
				// next
				if (cloneDest.folder == null && cloneDest.host != null) {
					cloneDest.folder = findGlobalVmFolder(this.conn, cloneDest.host);
				}
				tLogger.debug("Find global folder: "
						+ ((cloneDest.folder != null) ? cloneDest.folder.toString() : "n/a"));

			}

			// A pool built by the CloneDestination constructor here is a plain ResourcePool, so
			// this branch matters when the destination comes from getBaseVmInfo. The vApp's parent
			// folder replaces any folder found so far, and the pool moves to the root pool of the
			// owning compute resource.
			if (cloneDest.pool instanceof VirtualApp) {
				VirtualApp vApp = (VirtualApp) cloneDest.pool;
				tLogger.info("Detected a VirtualApp: " + vApp.toString() + ", for VM: " + baseVmId);
				cloneDest.folder = vApp.getParentFolder();
				tLogger.debug("Find folder for VirtualApp: "
						+ ((cloneDest.folder != null) ? cloneDest.folder.toString() : "n/a"));

				ComputeResource cluster = vApp.getOwner();
				if (cluster != null) {
					cloneDest.pool = cluster.getResourcePool();
				}
			}

			// if there is still no folder found after looking at pool and host
			// throw exception as this will be required parameter for other vm
			// calls
			if (cloneDest.folder == null) {
				tLogger.warn("Failed clone due to failure to determine the target folder for " + baseVmId
						+ ", cloneDest: " + cloneDest.toString());
				throw new PelvemexException("Failed clone due to failure to determine target folder for " + baseVmId);
			}

			tLogger.debug("Folder: " + ((cloneDest.folder != null) ? cloneDest.folder.toString() : "n/a"));
			tLogger.debug("Resource pool: " + ((cloneDest.pool != null) ? cloneDest.pool.toString() : "n/a"));
		}

		// This is tricky, we need to import the virtual machines at
		// the proper datastore, typically <subdirectory>/<configFile>
		private String configFilePath(int index) {
			String dsStoreName = getDatastorePath(cloneDest.storeName);
			String cloneName = cloneNames[index];
			cloneName = FileUtil.normalizeFileForSubmount(cloneName, dsStoreName);

			return "[" + cloneDest.storeName + "] " + cloneName + "/" + configFileName;
		}

		/**
		 * Uses the first appliance datastore whose name matches exactly. It returns an empty
		 * string when none matches or the mount directory is null.
		 */
		protected String getDatastorePath(String dsName) {
			String path = "";
			Collection<DatastoreCacheObj> datastores = getAllDatastores();
			if (datastores != null) {
				for (Iterator<DatastoreCacheObj> iterator = datastores.iterator(); iterator.hasNext();) {
					DatastoreCacheObj datastore = iterator.next();
					if (datastore.isOnAppliance() && datastore.getName().equals(dsName)) {
						path = datastore.getMountDirectory();
						if (path == null) {
							path = "";
						} else {
							// Strip the /pelvemex prefix from the mount directory.
							path = Util.stripPelvemexFromSubdirPath(path);
						}
						break;
					}
				}
			}

			tLogger.debug("getDatastorePath returns path: " + path);

			return path;
		}

		private void createImportTask(int index) {
			try {
				String path = configFilePath(index);

				// Check clone destination parameters.
				String poolName = "n/a";
				String hostName = "n/a";
				String folderName = "n/a";
				if (cloneDest.pool != null) {
					poolName = cloneDest.pool.toString();
				}
				if (cloneDest.host != null) {
					hostName = cloneDest.host.toString();
				}
				if (cloneDest.folder != null) {
					folderName = cloneDest.folder.toString();
				}

				// Log VM information.
				Log.log(Log.Message.VSPHERE_REGISTER_VM_TASK, new Object[] { path, cloneNames[index],
						cloneDest.template, poolName, hostName, folderName });

				// Schedule an import task.
				String vmName = SnapshotUtils.getCloneNameWithoutDirectory(cloneNames[index]);
				if (StringUtils.isBlank(vmName)) {
					Throwable tx = new RuntimeException("VM name is invalid");
					Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, new Object[] { cloneNames[index], tx.toString() });
					errors[index] = tx;
				} else {
					tasks[index] = cloneDest.folder.registerVM_Task(path, vmName, cloneDest.template, cloneDest.pool,
							cloneDest.host);
				}
			} catch (RemoteException tx) {
				Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, new Object[] { cloneNames[index], tx.toString() });
				errors[index] = tx;
			}
		}

		private void importTasks(VcConnection conn) {
			for (int i = 0; i < this.numVirtualMachines(); i++) {
				createImportTask(i);
			}

			// All registrations are started before any is waited on, and one timeout covers the
			// whole batch.
			Object[] res = waitTasks(tasks, Constants.getVcenterImportVmTimeoutInMs());

			for (int i = 0; i < this.numVirtualMachines(); i++) {
				tLogger.debug("Waiting for import tasks..." + conn.toString() + ", this: " + this);

				// no error, or a retry
				if (errors[i] == null || retry) {
					// An AlreadyExists on a retry means an earlier attempt registered this clone,
					// so the VM is found by its datastore path instead of being counted as a
					// failure.
					if (retry && AlreadyExists.class.isInstance(res[i])) {
						// When retrying the register op, if exception AlreadyExists is
						// thrown, we look up the existing VM instead of registering.
						try {
							String path = configFilePath(i);
							importedMachines[i] = conn.getVmByDatastorePath(cloneDest.folder, path);
						} catch (Exception ex) {
							errors[i] = ex;
							Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
									new Object[] { cloneNames[i], errors[i].toString() });
						}
					} else if (Throwable.class.isInstance(res[i])) {
						errors[i] = (Throwable) res[i];
						Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
								new Object[] { cloneNames[i], errors[i].toString() });
					} else {
						ManagedObjectReference mor = (ManagedObjectReference) res[i];
						importedMachines[i] = new com.vmware.vim25.mo.VirtualMachine(
								conn.getServiceInstance().getServerConnection(), mor);
						if (importedMachines[i] != null) {
							VirtualMachineConfigInfo configInfo = importedMachines[i].getConfig();
							if (configInfo != null) {
								Log.log(Log.Message.VSPHERE_REGISTER_VM_SUCCESS,
										new Object[] { cloneNames[i], mor.getVal(), configInfo.getInstanceUuid() });
							} else {
								errors[i] = new RuntimeException(
										"Cannot access configuration for virtual machine  " + mor);
								Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
										new Object[] { cloneNames[i], errors[i].toString() });
							}

						} else {
							errors[i] = new RuntimeException("Cannot access virtual machine " + mor);
							Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL,
									new Object[] { cloneNames[i], errors[i].toString() });
						}
					}
				}
			}
		}

		private void markAsVms() {
			ResourcePool localPool = null;
			String poolName = "n/a";

			// The pool comes from the host's parent compute resource. If there is no host, or its
			// parent is not a ComputeResource, localPool stays null and every imported machine
			// below gets an IllegalArgumentException recorded.
			if (importedMachines.length > 0) {
				if (cloneDest.host != null) {
					ManagedEntity parentEntity = cloneDest.host.getParent();
					if (parentEntity instanceof ComputeResource) {
						localPool = ((ComputeResource) parentEntity).getResourcePool();
					}
				} else {
					tLogger.warn("HostSystem object is null.");
				}

				if (localPool != null) {
					poolName = localPool.getName();
				}

			}

			for (int i = 0; i < importedMachines.length; ++i) {
				// Machines that failed to import are skipped, but an earlier error on a machine
				// that did import can be replaced here.
				if (importedMachines[i] != null) {
					try {
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP,
								new Object[] { cloneDest.template, poolName, cloneNames[i] });

						if (localPool == null) {
							throw new IllegalArgumentException("resource pool is null.");
						}

						importedMachines[i].markAsVirtualMachine(localPool, null);
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_SUCCESS,
								new Object[] { cloneDest.template, poolName, cloneNames[i] });

					} catch (NotSupported ex) {
						// On a retry, NotSupported is read as the VM already having been
						// converted, so no error is recorded for that slot.
						if (retry) {
							// In the case of a retry, NotSupported means
							// the VM is already a virtual machine.
							tLogger.debug(
									"Mark VM as virtual machine op returns NotSupported code. Assume the VM is already a virtuam machine, just continue.");
						} else {
							Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_FAIL,
									new Object[] { importedMachines[i], ex.toString() });
							errors[i] = ex;
						}
					} catch (IllegalArgumentException ex) {
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_FAIL,
								new Object[] { importedMachines[i], ex.toString() });
						errors[i] = ex;
					} catch (RemoteException ex) {
						Log.log(Log.Message.VSPHERE_MARK_AS_VM_OP_FAIL,
								new Object[] { importedMachines[i], ex.toString() });
						errors[i] = ex;
					}
				}

			}
		}

		/**
		 * Returns the live array, so later steps in this task can still change entries the caller
		 * holds.
		 */
		public Throwable[] getErrors() {
			return errors;
		}

		public com.vmware.vim25.mo.VirtualMachine[] getImportedMachines() {
			return importedMachines;
		}
	}
}
