/*
 * Builds an inventory of standalone synthetic VMs from the shared disks that the vCenter, Hyper-V
 * and XenServer managers report, with one SharedDiskVm per disk keyed by its Pelvemex UUID. Each
 * refresh() rebuilds the whole map and compares it with the previous inventory to post change
 * events; on the first pass where all hypervisors are ready, that comparison uses the persisted
 * inventory instead. It then replaces the map's contents under inventoryLock, and lookups and
 * dumpToJson read through that same lock. SharedDiskVm derives its files, disk, UUID and name from
 * the original disk when it is built, and answers snapshot and capability queries from the
 * hypervisor type and the disk's shared mode. Many manager methods here return empty, null or
 * fixed values.
 */
package com.pelvemex.vm.synthetic;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowFactory;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Constants;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineCapability.VirtualMachineCapabilityType;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.hyperv.HyperVVirtualDisk;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Presents disks that hypervisor managers report as shared as standalone synthetic VMs, keyed by
 * Pelvemex UUID. Access to inventory goes through inventoryLock; refresh() is also synchronized on
 * the instance.
 */
public class SharedDiskSyntheticManager extends SyntheticVmManager {
	protected static final Logger logger = Logger.getLogger("vmManager");
	/**
	 * Static, so every instance of this manager serializes inventory access on one shared lock.
	 */
	protected static final Object inventoryLock = new Object();

	/**
	 * Read once when the class loads and defaults to false; it decides whether Hyper-V VMs with an
	 * RSVD shared disk may snapshot and replicate.
	 */
	private static final boolean ALLOW_SNAPSHOT_FOR_RSVD_VMs = Constants.getAsBoolean("pelvemex.hyperv.vm.allow.snapshot.for.rsvd.vms", false);

	/**
	 * Maps a Pelvemex UUID to its SharedDiskVm; refresh() refills it in place.
	 */
	protected Map<String, VirtualMachine> inventory = new HashMap<>();
	/**
	 * Loaded once, on the first refresh, and used as the baseline for the first event comparison
	 * after all hypervisors become ready.
	 */
	protected Map<String, VirtualMachine> previousPersistedInventory;
	/**
	 * Set at the start of each refresh and given to every SharedDiskVm built in that pass and to
	 * event posting, so one pass shares one timestamp.
	 */
	protected long lastUpdatedTimestampInMs = 0;
	protected AtomicBoolean loadedPersistentVmCache = new AtomicBoolean();
	protected AtomicBoolean allHypervisorReadyFirstTime = new AtomicBoolean(); // use for post events
	protected AtomicBoolean hasCheckedDeletedVmWithPersistedData = new AtomicBoolean();
	protected List<SnapshotConsistency> supportedSnapshotConsistencyTypes = new ArrayList<>();
	protected boolean isVmCacheBuilt = false;

	public SharedDiskSyntheticManager() {
		super(VirtualMachineManager.Type.SHAREDDISK);

		// only crash consistent snapshots are supported
		supportedSnapshotConsistencyTypes.add(SnapshotConsistency.CRASH_CONSISTENT);
	}

	@Override
	public boolean ready() {
		// Only the HA primary reports this manager as ready.
		if (HaManager.isPrimary()) {
			return true;
		}
		return false;
	}

	@Override
	public VirtualMachine virtualMachineByUuid(String uuid) {
		synchronized (inventoryLock) {
			return inventory.get(uuid);
		}
	}

	@Override
	public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
		Collection<VirtualMachine> allVMs = new ArrayList<>();
		// The result always holds exactly one element, which is null when the UUID is not in the
		// inventory.
		allVMs.add(virtualMachineByUuid(uuid));
		return allVMs;
	}

	@Override
	public Collection<VirtualMachine> allVirtualMachines() {
		synchronized (inventoryLock) {
			// The view is backed by a copy taken under the lock, so a later refresh does not
			// change it.
			return Collections.unmodifiableCollection(new ArrayList<>(inventory.values()));
		}
	}

	@Override
	public synchronized void refresh() throws VirtualMachineManager.RefreshError {
		logger.trace("SharedDiskSyntheticManager.refresh() is called.");
		lastUpdatedTimestampInMs = System.currentTimeMillis();

        Map<String, VirtualMachine> result = new HashMap<>();
		// Managers are gathered in the order vCenter, Hyper-V, XenServer, and that order decides
		// which VM wins a Pelvemex UUID collision below.
		Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(VirtualMachineManager.Type.VCENTER);
		managers.addAll(HypervisorMultiplexor.getInstance().getRealManagers(VirtualMachineManager.Type.HYPERV));
		managers.addAll(HypervisorMultiplexor.getInstance().getRealManagers(VirtualMachineManager.Type.XENSERVER));
		for (VirtualMachineManager manager : managers) {
			Collection<VirtualDisk> disks = manager.getSharedDisks();
			Map<String, VirtualMachine> vms = createVirtualVMs(manager, disks);

			// A later manager's VM with the same Pelvemex UUID replaces an earlier one.
			result.putAll(vms);
		}

		// load persist vm cache from last run
		Map<String, VirtualMachine> previousInventory = inventory;
		if (!loadedPersistentVmCache.get()) {
			previousPersistedInventory = loadPersistedVm();
			loadedPersistentVmCache.set(true);
		}

		if (HypervisorMultiplexor.getInstance().ready()) {
			// all require Hypervisor ready.
			if (!allHypervisorReadyFirstTime.get()) {
				allHypervisorReadyFirstTime.set(true);
			}

			// compare against the persisted inventory once
			if (allHypervisorReadyFirstTime.get() && !hasCheckedDeletedVmWithPersistedData.get()) {
				// Only on the first ready pass is the baseline swapped for the persisted
				// inventory, so VMs that disappeared while the process was down still produce
				// events.
				previousInventory = previousPersistedInventory;
				hasCheckedDeletedVmWithPersistedData.set(true);
			}
			// Runs only when the multiplexor is ready; earlier passes rebuild the inventory but
			// post no events.
			VirtualMachineManagerUtil.postEventsForVmChanges(previousInventory, result, lastUpdatedTimestampInMs, logger);
		}

		synchronized (inventoryLock) {
			// Refilled in place rather than reassigned.
			inventory.clear();
			inventory.putAll(result);
		}
		
		// Set only after the first full rebuild has been stored in the inventory.
		isVmCacheBuilt = true;
	}

	private Map<String, VirtualMachine> loadPersistedVm() {
		try {
			// If persistence fails, an empty map is returned, so the first comparison treats every
			// current VM as new.
			return VirtualMachineManagerUtil.loadPersistentVm(managerName(), logger);
		} catch (PersistenceException e) {
			return Maps.newHashMap();
		}
	}

	private Map<String, VirtualMachine> createVirtualVMs(VirtualMachineManager manager, Collection<VirtualDisk> disks) {
		Map<String, VirtualMachine> result = new HashMap<>();

        for (VirtualDisk disk : disks) {
            try {
                // A disk whose files yield no Pelvemex UUID throws IncompleteVmException and is
                // left out of the result instead of failing the refresh.
                SharedDiskVm svm = new SharedDiskVm(disk, manager, lastUpdatedTimestampInMs);
                result.put(svm.getPelvemexUuid(), svm);
            } catch (IncompleteVmException e) {
                // The throttle key is built from the disk path, so each failing disk is throttled
                // separately with a daily interval.
                LogThrottler.register(disk.displayPath() + "SharedDiskVm", LogInterval.DAY);
                LogThrottler.logDebug(logger, disk.displayPath() + "SharedDiskVm",
                        "Failed to create SharedDiskVm for uuid: " + disk.displayPath() + " Error is: " + e.toString());
            }
        }

		return result;
	}

	@Override
	public void onVmConfigChanged(Object eventData) {
	}

	@Override
	public VirtualMachine refreshVm(String uuid) {
		// Returns the cached VM as it is; nothing is re-read from the hypervisor until the next
		// refresh().
		return virtualMachineByUuid(uuid);
	}

	@Override
	public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
		return virtualMachineByUuid(uuid);
	}

	@Override
	public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids) throws PersistenceException, PelvemexThriftException, TException, PelvemexException {
		return Collections.emptyList();
	}
	
	@Override
	public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
		String filename = "SharedDiskSyntheticVms.json";
		Gson gson = new Gson();

		try {
			File outFile = new File(outputDirectory, filename);
			try (FileOutputStream out = new FileOutputStream(outFile)) {
			// Reads a copy taken under inventoryLock, so the dump is not affected by a concurrent
			// refresh.
			Collection<VirtualMachine> vms = allVirtualMachines();
			for (VirtualMachine m : vms) {
				SyntheticVmManager.SyntheticVMJsonDumpContainer syntheticJsonDump = new SyntheticVmManager.SyntheticVMJsonDumpContainer();
				SyntheticVmManager.SyntheticVMDump vmDump = new SyntheticVmManager.SyntheticVMDump();
				vmDump._name = m.name();
				vmDump.type = m.syntheticType().name();
				vmDump.uuid = m.uuid();
				// The cast relies on the inventory holding only SharedDiskVm instances, which are
				// SyntheticVm.
				vmDump.files = ((SyntheticVm) m).getFiles();
				syntheticJsonDump.syntheticVM = vmDump;
				// Each VM is written as one JSON object followed by a newline, so the file has one
				// record per line.
				out.write(gson.toJson(syntheticJsonDump).getBytes());
				out.write('\n');
			}
			out.close();
			}
		} catch (Exception e) {
			// Any failure while writing the dump leaves a separate .ERROR file holding the
			// exception text next to the output file.
			FileWriter fw = new FileWriter(new File(outputDirectory, filename + ".ERROR"));
			fw.write("Uncaught exception: " + e.toString() + "\n");
			fw.close();
		}
	}

	@Override
	public List<CloneDest> getCloneDestinations(String managerName) {
		return Collections.emptyList();
	}

	@Override
	public CloneDest getPreferredCloneDestination(String vmUuid) {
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
	public HypervisorType getHypervisorType() {
		// This is the manager's own type; each SharedDiskVm reports the type of the manager that
		// found its disk.
		return HypervisorType.VMWARE;
	}

	@Override
	public Collection<VirtualDisk> getSharedDisks() {
		// Returns an empty list, so this manager contributes no shared disks of its own.
		return new ArrayList<VirtualDisk>();
	}

	public class SharedDiskVm extends SyntheticVm {
		/**
		 * This is the hypervisor disk this VM was built from; files, datastore and disk UUID are
		 * all taken from it.
		 */
		private VirtualDisk originalDisk;
		private String managerName;
		private String managerDisplayName;
		private long lastConfigChangedTimeInMs;
		private HypervisorType hypervisorType;

		@VisibleForTesting
		public SharedDiskVm() throws IncompleteVmException {

		}

		/**
		 * The steps are ordered. hypervisorType must be set before getHypervisorType() is called.
		 * files_ must exist before updateDisk, computePelvemexUuid and populateName read it. The
		 * Pelvemex UUID must exist before it is registered.
		 */
		public SharedDiskVm(VirtualDisk disk, VirtualMachineManager manager, long lastUpdatedTimeInMs) throws IncompleteVmException {
			// These asserts run only when assertions are enabled; otherwise a null manager name or
			// display name is stored as it is.
			assert (disk != null);
			assert (manager != null);
			assert (manager.managerName() != null);
			assert (manager.displayName() != null);

			originalDisk = disk;
			managerName = manager.managerName();
			managerDisplayName = manager.displayName();
			hypervisorType = manager.getHypervisorType();
			lastConfigChangedTimeInMs = lastUpdatedTimeInMs;

			List<SharedDiskMode> tempList = new ArrayList<>();
			// Only Hyper-V disks carry a shared mode, so other hypervisor types get an empty list
			// and the RSVD checks later are always false for them.
			if (getHypervisorType() == HypervisorType.HYPERV) {
				tempList.add(((HyperVVirtualDisk) disk).getSharedDiskMode());
			}

			setSharedModeOfDisks(tempList);

			type_ = SyntheticVm.Type.SHAREDDISK;
			vmType_ = VirtualMachineType.SHARED_LIVE;

			files_ = computeFiles();
			assert (files_ != null);

			// compute the disk for the vm.
			updateDisk();

			// uuid_ is set to the same value as the Pelvemex UUID, so the inventory key and uuid()
			// match.
			pelvemexUuid_ = computePelvemexUuid();
			uuid_ = pelvemexUuid_;

            UuidAssociation.getInstance().setPelvemexUuid(this);

			// VMware VMs take their name from a file path, while Hyper-V and XenServer use the
			// original disk's display path.
			if (hypervisorType == HypervisorType.VMWARE) {
				// set name_ to the one with descriptor file
				populateName();
			} else if (hypervisorType == HypervisorType.HYPERV) {
				name_ = originalDisk.displayPath();
			} else if (hypervisorType == HypervisorType.XENSERVER) {
				name_ = originalDisk.displayPath();
			} else {
				assert (false) : "SharedDiskSyntheticManager: HypervisorType " + hypervisorType.toString() + " not supported";
			}
		}

		private void populateName() {
			VirtualMachineFile targetFile = null;
			// The first file is the fallback name source, and a disk descriptor file overrides it;
			// if there are several descriptors, the last one wins.
			for (VirtualMachineFile file : files_) {
				// The cast holds because computeFiles builds every entry in files_ as a
				// SharedDiskSyntheticVmFile.
				SharedDiskSyntheticVmFile sFile = (SharedDiskSyntheticVmFile) file;
				if (VmFileFlags.Type.diskDescriptor == sFile.type()) {
					targetFile = sFile;
				}
				if (targetFile == null) {
					targetFile = file;
				}
			}
			assert (targetFile != null);
			name_ = targetFile.path();
		}

		@Override
		protected Collection<VirtualMachineFile> computeFiles() throws IncompleteVmException {
			List<VirtualMachineFile> result = new ArrayList<>();

			Collection<VirtualMachineFile> processedFiles = processFiles(originalDisk.files());
			for (VirtualMachineFile file : processedFiles) {
				long fileId = file.fileId();
				// A file ID of -1 means the disk did not supply one, so an ID is derived from the
				// file path instead.
				if (-1 == fileId) {
					fileId = VmPelvemexUuid.getFileId(file.path());
				}

				VmFileFlags.Type fileType = file.flags().getType();
				// Each file is rebuilt as a SharedDiskSyntheticVmFile carrying its type string,
				// which populateName later reads through type().
				result.add(new SharedDiskSyntheticVmFile(fileId, file.path(), fileType.toString()));
			}

			return result;
		}

		@Override
		protected String computePelvemexUuid() throws IncompleteVmException {
			VmPelvemexUuid newPelvemexUuid = new VmPelvemexUuid(this, null);
			if (newPelvemexUuid.getUuid() == null) {
				// This exception makes createVirtualVMs skip the disk and log it.
				throw new IncompleteVmException("Failed to find file to compute the Pelvemex UUID.");
			}
			return newPelvemexUuid.getUuid();
		}

		@Override
		protected void updateDisk() {
			if ((files_ == null) ||
					(files_.isEmpty())) {
				// With no files, the VM has no disk object at all.
				disk_ = null;
			} else {
				List<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>();
				for (VirtualMachineFile f : files_) {
					files.add(f);
				}
				// The disk carries the original disk's UUID and datastore, with its timestamp
				// taken at build time rather than from the refresh.
				disk_ = new SharedSynthethicDisk(this, originalDisk.uuid(), files, System.currentTimeMillis(), originalDisk.getDatastore());
			}
		}

		@Override
		public VirtualMachineManager manager() {
			return SharedDiskSyntheticManager.this;
		}

		@Override
		public String getManagerName() {
			// manager name = manager name + VM type
			if (managerName != null) {
				// For example, a manager named vc1 reports as "vc1 (SHARED_LIVE)".
				return managerName + " (" + VirtualMachineType.SHARED_LIVE.name().intern() + ")";
			} else {
				return VirtualMachineType.SHARED_LIVE.name().intern();
			}
		}

		@Override
		public String getMor() {
			return null;
		}

		@Override
		public void setLastUpated(long timestampInMs) {
		}

		@Override
		public long getLastUpdated() {
			return lastConfigChangedTimeInMs;
		}

		@Override
		public boolean isSame(VirtualMachine anotherVm) {
			// Compares Pelvemex UUIDs only; anotherVm must be non-null.
			return getPelvemexUuid().equals(anotherVm.getPelvemexUuid());
		}

		@Override
		public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled, String userName, SnapshotConsistency consistency, String snapshotName, long retentionMinutes, long replicaRetentionMinutes, String scheduleName) {
			return WorkflowFactory.getSnapshotListWorkflowByHypersiorType(this, scheduled, userName, consistency, snapshotName, retentionMinutes, replicaRetentionMinutes, scheduleName);
		}

		@Override
		public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
			return true;
		}

		@Override
		public Set<Datastore> getDatastores() {
			if (originalDisk.getDatastore() != null) {
				// Returns a one-element set with the original disk's datastore, or an empty set
				// when the disk has none.
				return new HashSet<Datastore>(Collections.singletonList(originalDisk.getDatastore()));
			}
			return Collections.emptySet();
		}

		@Override
		public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
			return null;
		}

		@Override
		public HypervisorType getHypervisorType() {
			return hypervisorType;
		}

		@Override
		public String getPath() {
			return "";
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
		public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
			// Returns the filtered files from computeFiles, which leave out swap and redo files;
			// the allowSnapshotIncompleteVm flag has no effect here.
			return files_;
		}

		@Override
		public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
			// Hyper-V VMs with an RSVD shared disk get no snapshot consistency types unless
			// snapshots for RSVD VMs are allowed.
			if (HypervisorType.HYPERV == hypervisorType && getSharedModeOfDisks().contains(SharedDiskMode.RSVD) && !ALLOW_SNAPSHOT_FOR_RSVD_VMs) {
				return Collections.EMPTY_LIST; // Snapshot not supported on RSVD disks.
			}

			// VMware and Hyper-V share the manager's list, which holds only crash-consistent;
			// XenServer and other types get an empty list.
			if (HypervisorType.HYPERV == hypervisorType || HypervisorType.VMWARE == hypervisorType) {
				return SharedDiskSyntheticManager.this.supportedSnapshotConsistencyTypes;
			}

			return Collections.EMPTY_LIST;
		}


		public Collection<VirtualMachineFile> processFiles(Collection<VirtualMachineFile> files) throws IncompleteVmException {

			Set<String> baseExtentPaths = new HashSet<String>();

			// find all redo filenames
			Set<String> redoSuffixes = new HashSet<String>();
			for (VirtualMachineFile f : files) {
				VmFileFlags flags = f.flags();
				if (flags.getType() == VmFileFlags.Type.diskExtent) {
					Matcher m = redoFilePattern.matcher(f.path());
					if (m.find()) {
						redoSuffixes.add(m.group());
					}
				}
			}

			List<VirtualMachineFile> ret = filteredFiles(files, baseExtentPaths, redoSuffixes);

			logger.debug("processFiles(): " + ret.toString());
			return ret;
		}

		private List<VirtualMachineFile> filteredFiles(Collection<VirtualMachineFile> files, Set<String> baseExtentPaths, Set<String> redoSuffixes) {
			ArrayList<VirtualMachineFile> ret = new ArrayList<VirtualMachineFile>();
			for (VirtualMachineFile f : files) {
				// skip swap, base extent and redo files
				VmFileFlags flags = f.flags();
				// Swap files of either kind are dropped first; the rest are kept unless their path
				// ends with a collected redo suffix.
				if (flags.getType() != VmFileFlags.Type.swap && flags.getType() != VmFileFlags.Type.uwswap) {
					if (!baseExtentPaths.contains(f.path())) {
						boolean skip = false;
						for (String s : redoSuffixes) {
							// For example, with the suffix .REDO_a1b2c3 collected, any path ending
							// in .REDO_a1b2c3 is skipped, including the extent that supplied the
							// suffix.
							if (f.path().endsWith(s)) {
								logger.debug("snapshotFiles skipping redo file " + f.path() + " for VM " + uuid_);
								skip = true;
								break;
							}
						}

						if (!skip) {
							ret.add(f);
						}
					} else {
						logger.debug("snapshotFiles skipping base extent file " + f.path() + " for VM " + uuid_);
					}
				} else {
					logger.debug("snapshotFiles skipping swap file " + f.path() + " for VM " + uuid_);
				}
			}
			return ret;
		}

		@Override
		public String getManagerDisplayName() {
			// manager display name = manager display name + VM type
			if (managerDisplayName != null) {
				// This follows the same pattern as getManagerName, applied to the display name.
				return managerDisplayName + " (" + VirtualMachineType.SHARED_LIVE.name().intern() + ")";
			} else {
				return VirtualMachineType.SHARED_LIVE.name().intern();
			}
		}

		@Override
		public boolean isOwnerOfBaseExtents() {
			return true;
		}

		@Override
		public VirtualMachineCapability getCapability() {
			VirtualMachineCapability capability = new VirtualMachineCapability();
			Set<VirtualMachineCapabilityType> supportedTypes = new HashSet<>();

			// isOwnerOfBaseExtents always returns true here, so the shared disk mode alone decides
			// this branch.
			if (getSharedModeOfDisks().contains(SharedDiskMode.RSVD) && isOwnerOfBaseExtents()) {
				// RSVD shared VMs only support snapshots and replication when explicitly allowed.
				if (!ALLOW_SNAPSHOT_FOR_RSVD_VMs) {
					supportedTypes.add(VirtualMachineCapabilityType.QOS);
				} else {
					supportedTypes.add(VirtualMachineCapabilityType.QOS);
					supportedTypes.add(VirtualMachineCapabilityType.SNAPSHOT);
					supportedTypes.add(VirtualMachineCapabilityType.REPLICATION);
				}
			} else {
				supportedTypes.add(VirtualMachineCapabilityType.QOS);
				supportedTypes.add(VirtualMachineCapabilityType.SNAPSHOT);
				supportedTypes.add(VirtualMachineCapabilityType.REPLICATION);
			}

			// PIN and UNPIN are added in every case. For example, an RSVD VM with the flag off
			// ends up with QOS, PIN and UNPIN only.
			supportedTypes.add(VirtualMachineCapabilityType.PIN);
			supportedTypes.add(VirtualMachineCapabilityType.UNPIN);

			capability.setSupportedTypes(supportedTypes);
			return capability;
		}

		public VirtualDisk getOriginalDisk() {
			return originalDisk;
		}
	}

	@Override
	public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
		// Removing a VM is not supported; entries leave the inventory only when a refresh no
		// longer finds their disk.
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<VirtualDisk> getUnAttachedVolumes() {
		return Collections.emptyList();
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void updateCredentials(String host, String username, String password) throws VirtualMachineManager.RefreshError {
	}

	@Override
	public String getHypervisorUuid(){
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

	/**
	 * Matches ".REDO_" followed by exactly six characters at the end of a path.
	 */
	private static final Pattern redoFilePattern = Pattern.compile("\\.REDO_......$");
}
