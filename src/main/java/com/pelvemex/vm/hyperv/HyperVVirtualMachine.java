/*
 * Represents one Hyper-V virtual machine, built once from a HyperVmSource.VmInfo record and the
 * manager that found it. The constructor copies the record's fields, wraps each disk record in a
 * HyperVVirtualDisk and collects its mislocated files. The file, datastore and capability queries
 * then read that stored state. Snapshot support is shaped by the RSVD shared-disk mode and the
 * ALLOW_SNAPSHOT_FOR_RSVD_VMs setting. Power and disk changes go through the manager's WMI API by
 * the VM's uuid, and disk cleanup goes through the file-operations service.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.job.WorkflowFactory;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmWorkflow;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.SyncVmPreChecker;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.config.VmConfigException;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIFailureException;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Instances keep their own copies of the VM's facts from construction time and update none of them
 * on their own, apart from the timestamp setters and setSharedModeOfDisks.
 */
public class HyperVVirtualMachine implements VirtualMachine {

	/**
	 * Per-instance monitor handed out by getTagCollectionsLock; transient, so Java serialization
	 * skips it.
	 */
	private transient Object tagCollectionsLock = new Object(); 

    /** Maximum number of times to try to power on a VM before actually going into error. **/
    private static final int MAX_POWERON_ATTEMPTS = Constants.getAsInt("pelvemex.hyperv.vm.max.poweron.attempts", 2);
    
    /**
     * Read once at class load, default false; when true, RSVD VMs that own base extents keep
     * snapshot, replication and consistency support.
     */
    private static final boolean ALLOW_SNAPSHOT_FOR_RSVD_VMs = Constants.getAsBoolean("pelvemex.hyperv.vm.allow.snapshot.for.rsvd.vms", false);

    /** Our logger, of course. **/
    private static final Logger logger = Logger.getLogger("hyperv");

    private String name;
    /**
     * Used both as the VM's identity (isSame, getMor) and as the key for every WMI call and
     * manager lookup.
     */
    protected String uuid;
    private String pelvemexUuid;
    /**
     * Host Hyper-V reports for the VM, exposed through hostname().
     */
    private String hostName;
    private String powerState;
    private String typeDescription;
    /**
     * Path as reported by the source; getConfigurationFile derives the file id from it.
     */
    private String configFile;
    /**
     * Host-side path of the config file; getDatastores turns it into the first datastore entry.
     */
    private String configFileHostPath;
    private Integer memoryProvisionedMB;
    private Integer numCpu;

    /**
     * Raw state-file paths from the source; getStateFiles filters them and wraps the survivors.
     */
    protected Set<String> stateFiles;
    /**
     * May contain nulls or paths unknown to HyperVmSource; getSnapshotConfigFiles drops both.
     */
    private List<String> snapshotConfigFiles;
    private boolean hasHyperVSnapshots;

    protected SupportMode supportMode;

    /** Returns the name for this VM. **/
    @Override
    public String name() {
        return name;
    }

    /** Returns the UUID for the VM. **/
    @Override
    public String uuid() {
        return uuid;
    }

    /**
     * For HyperV, UUID and MOR are same
     */
    @Override
    public String getMor() {
        return uuid;
    }

    /** Returns the configuration file, null if none is found. **/
    @Override
    public VirtualMachineFile getConfigurationFile() {
    	// A new file object is built on each call, with its id looked up through HyperVmSource;
    	// with no config path the result is null, and snapshotFiles treats that as an incomplete
    	// VM.
    	if (configFile != null) {
    		return new HyperVVirtualMachineFile(configFile, HyperVVirtualMachineFile.ConfigFile, HyperVmSource.getFileId(configFile));
    	}
    	return null;
    }

    /**
     * Keeps the paths that HyperVVirtualMachineFile classifies as disk or snapshot-disk files, in
     * input order; an empty input yields a new empty list, and a null input throws
     * NullPointerException.
     */
    public static List<String> getDisks(List<String> files) {
        List<String> disks = new ArrayList<>();
        if (files.isEmpty()) {
            return disks;
        }
        for (String file : files) {
            if (HyperVVirtualMachineFile.isDiskFile(file) || HyperVVirtualMachineFile.isSnapshotDiskFile(file)) {
                disks.add(file);
            }
        }
        return disks;
    }

    /**
     * Turns the state paths into snapshot-disk file objects; with no state paths the result is an
     * empty set.
     */
    protected Set<VirtualMachineFile> getStateFiles() {
        Set<VirtualMachineFile> files = new HashSet<>();
        if (stateFiles != null) {
            for (String stateFile : stateFiles) {
                // With assertions off, blank entries are dropped silently by the check below; with
                // them on, a blank entry fails here first.
                assert StringUtils.isNotBlank(stateFile) : "Empty VM-state file found";
                if (StringUtils.isNotBlank(stateFile)) {
                    // A path is kept unless it is both a bin/vsv file and contains the VM uuid,
                    // compared case-insensitively; with uuid "ab12", a bin/vsv path holding "AB12"
                    // is left out and any other state path is kept.
                    if (!HyperVVirtualMachineFile.isBinVsvFile(stateFile)
                            || !stateFile.toUpperCase().contains(uuid.toUpperCase())) {
                        files.add(new HyperVVirtualMachineFile(stateFile, HyperVVirtualMachineFile.SnapshotDiskFile, HyperVmSource.getFileId(stateFile)));
                    }
                }
            }
        }
        return files;
    }

    /**
     * Returns a fresh list in source order, dropping nulls, paths whose id lookup gives -1, and
     * entries equal to one already added.
     */
    public List<VirtualMachineFile> getSnapshotConfigFiles() {
    	List<VirtualMachineFile> returnSnapshotConfigFiles = new ArrayList<VirtualMachineFile>();
        if (CollectionUtils.isEmpty(snapshotConfigFiles)) {
            return returnSnapshotConfigFiles;
        }
        
        for (String tempSnapshotConfigFile : snapshotConfigFiles) {
        	if (tempSnapshotConfigFile != null) {
        		VirtualMachineFile tempFile = new HyperVVirtualMachineFile(tempSnapshotConfigFile, HyperVVirtualMachineFile.ConfigFile, HyperVmSource.getFileId(tempSnapshotConfigFile));
        		if ((tempFile.fileId() != -1) && (!returnSnapshotConfigFiles.contains(tempFile))) {
        			returnSnapshotConfigFiles.add(tempFile);
        		}
        	}        	
        }
        return returnSnapshotConfigFiles;
    }

    
    @Override
    public String getPelvemexUuid() {
    	return pelvemexUuid;
    }
    
    @Override
    public void setPelvemexUuid(String tUuid) {
    	pelvemexUuid = tUuid;
    }

    @Override
    public String hostname() {
        return hostName;
    }

    @Override
    public VirtualMachineType syntheticType() {
        return com.pelvemex.vm.VirtualMachineType.LIVE;
    }

    /** Is this a template VM. **/
    @Override
    public boolean template() {
        return isTemplate;
    }

    /** Does this VM have any snapshots? **/
    @Override
    public boolean hasSnapshots() {
        return hasHyperVSnapshots;
    }

    /** string-ified power state. **/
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

    /**
     * The manager associated with the VM
     */
    @Override
    public VirtualMachineManager manager() {
        return manager;
    }

    /**
     * Get the VM-only files: config, state and snapshot config files.
     */
    @Override
    public Collection<VirtualMachineFile> vmOnlyFiles() {
        // Order is config file, state files, then snapshot config files, with duplicates of
        // earlier entries skipped; unlike snapshotFiles, it neither checks completeness nor adds
        // disk files.
        List<VirtualMachineFile> ret = new ArrayList<>();
        VirtualMachineFile file = getConfigurationFile();
        if (file != null) {
            ret.add(file);
        }
        ret.addAll(getStateFiles());
        List<VirtualMachineFile> listOfSnapshotConfigFiles = getSnapshotConfigFiles();
        if (CollectionUtils.isNotEmpty(listOfSnapshotConfigFiles)) {
        	for (VirtualMachineFile tempSnapshotConfigFile: listOfSnapshotConfigFiles) {
        		if ((tempSnapshotConfigFile != null) && (!ret.contains(tempSnapshotConfigFile))) {
            		ret.add(tempSnapshotConfigFile);
        		}
        	}
        }

        return ret;
    }

    /**
     * Hyper-V VMs have no swap file.
     */
    @Override
    public VirtualDisk swapFile() {
        return null;
    }

    @Override
    public Collection<VirtualDisk> disks() {
        // The copy is wrapped as read-only, so callers cannot change the VM's own disk list and do
        // not see disks added later.
        Collection<VirtualDisk> ret = new ArrayList<>(disks);
        return Collections.unmodifiableCollection(ret);
    }

    /**
     * Throws only when mislocated files exist and the caller did not allow incomplete VMs; the
     * message joins their paths with " , ", e.g. "VM vm1 is missing disks: a.vhdx , b.vhdx".
     */
    protected void isIncompleteVm(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        if (!allowSnapshotIncompleteVm && !mislocatedFiles.isEmpty()) {
            StringBuilder mislocatedFilenames = new StringBuilder();
            int fileNum = 0;
            for (VirtualMachineFile misLocatedFile : mislocatedFiles) {
                if (fileNum != 0) {
                    mislocatedFilenames.append(" , ");
                }
                fileNum++;
                mislocatedFilenames.append(misLocatedFile.path());
            }
            logger.debug("snapshotFiles(), mislocatedFiles: " + mislocatedFilenames);
            throw new IncompleteVmException("VM " + name + " is missing disks: " + mislocatedFilenames);
        }
    }
    
    /**
     * For HyperV: 1) config file, 2) state files, 3) snapshot config files,
     * 4) disk files. Bin/vsv state files that carry the VM's uuid are
     * excluded, as are shared disks.
     */
    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm) throws IncompleteVmException {
        // Delegates with a logging level of 1.
        return snapshotFiles(allowSnapshotIncompleteVm, 1);
    }

    @Override
    public Collection<VirtualMachineFile> snapshotFiles(boolean allowSnapshotIncompleteVm, int loggingLevel) throws IncompleteVmException {
    	// Runs first, so a VM with mislocated files fails before any file list is built.
    	isIncompleteVm(allowSnapshotIncompleteVm);
        List<VirtualMachineFile> ret = new ArrayList<>();
        VirtualMachineFile configFile = getConfigurationFile();
        if (configFile != null) {
            ret.add(configFile);
            ret.addAll(getStateFiles());
            List<VirtualMachineFile> listOfSnapshotConfigFiles = getSnapshotConfigFiles();
            if (CollectionUtils.isNotEmpty(listOfSnapshotConfigFiles)) {
            	for (VirtualMachineFile tempSnapshotConfigFile: listOfSnapshotConfigFiles) {
            		if ((tempSnapshotConfigFile != null) && (!ret.contains(tempSnapshotConfigFile))) {
            			ret.add(tempSnapshotConfigFile);
            		}
            	}
            }
            // Disk files are added last, after config, state and snapshot config files.
            if (disks != null) {
            	for (VirtualDisk disk : disks) {
                    if (disk instanceof HyperVVirtualDisk) {
                        // Determine if the disk is shared. If it is shared, exclude it from snapshot
						VirtualMachineManager sharedDiskManager = null;
						boolean sharedDisk = false;
                        // The last SHAREDDISK manager in the multiplexor's list wins; the scan
                        // repeats for every Hyper-V disk.
                        for (VirtualMachineManager vmm : HypervisorMultiplexor.getInstance().syntheticManagers()) {
                            if (vmm == null) {
                                logger.debug(disk.uuid() + " has no synthetic managers");
                                continue;
                            }

                            VirtualMachineManager.Type type = vmm.getType();
                            if (VirtualMachineManager.Type.SHAREDDISK == type) {
                            	sharedDiskManager = vmm;
                            }
                        }
                        // With no shared-disk manager, or one that returns null, no disk is
                        // treated as shared.
                        Collection<VirtualMachine> vms = null;
                        if (sharedDiskManager != null) {
                        	vms = sharedDiskManager.allVirtualMachines();	
                        }
                        if (vms != null) {
                        	for (VirtualMachine vm : vms) {
                        		if ((vm == null) || (!(StringUtils.isNotBlank(vm.name())))) {
                        			continue;
                        		}
                        		// A disk counts as shared when the short domain name of any
                        		// shared-disk VM's name equals that of the disk's display path.
                        		if (HyperVShare.getShortDomainName(vm.name()).equals(HyperVShare.getShortDomainName(disk.displayPath()))) {
                                    logger.debug(disk.uuid() + " is shared sik, skip the disk "+vm.name()+ " to the snapshot");
                                    sharedDisk = true;
                                    break;
                                }
                        	}
                        	if (sharedDisk) {
                        		sharedDisk = false;
                        		// This continue skips to the next disk, so a shared disk
                        		// contributes no files and no id check.
                        		continue;
                        	}
                        }
                    }

                	for (VirtualMachineFile file : disk.files()) {
                		// Every file of an included disk must resolve to a file id; one that does
                		// not fails the whole call, even when incomplete VMs are allowed.
                		if (HyperVmSource.getFileId(file.path()) == -1) {
                			throw new IncompleteVmException("VM " + name + " is missing disk file " + file.path());
                		}
                		// Only files flagged for snapshot are added, each at most once.
                		if (file.flags().flag(VirtualMachineFileFlags.FLAG_SNAPSHOT)) {
                			if (!ret.contains(file)) {
                				ret.add(file);
                			}
                		}
                	}
                }
            }

            logger.debug("snapshotFiles(): " + ret.toString()); 
            return ret;

        } else {
            throw new IncompleteVmException("VM " + name + " is missing config file.");
        }
    }

    @Override
    public Collection<Long> getFileIds() {
    	// Always a new empty list; file ids for this VM come from the file objects instead.
    	return new ArrayList<Long>();
    }

    @Override
    public VmStats vmPerformance() {
        // Both statistics calls are answered by the manager for this uuid; the VM keeps no figures
        // of its own.
        return manager.vmPerformance(uuid);
    }

    /**
     * Returns the current VM statistics.
     */
    @Override
    public VmStats currentVmPerformance() {
        return manager.currentVmPerformance(uuid);
    }

    @Override
    public String getManagerName() {
        return manager.managerName();
    }

    @Override
    public List<TagCollection> getTagCollections() {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public Object getTagCollectionsLock() {
        return tagCollectionsLock;
    }

    @Override
    public boolean isSame(VirtualMachine anotherVm) {
        // Identity is the exact, case-sensitive uuid string; names and other fields are ignored.
        return uuid.equals(anotherVm.uuid());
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
    public boolean isSameAttributes(VirtualMachine anotherVm) {
        // Always false, so callers comparing attributes always see this VM as changed.
        return false;
    }

    @Override
    public UuidType uuidType() {
        return UuidType.JavaUuid;
    }

	public String getACLsAsOvf() {
		return null;
	}
	
	/**
	 * True as soon as any disk has a base (parent) disk.
	 */
	protected boolean hasParentVHDs() {
		if (disks() != null) {
			for (VirtualDisk disk : disks()) {
				if (disk != null && disk.baseDisk() != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares only the final name segment as java.io.File parses each display path,
	 * case-sensitively; "/a/disk.vhdx" and "/b/disk.vhdx" count as a match, "Disk.vhdx" and
	 * "disk.vhdx" do not.
	 */
	protected boolean hasDisksWithSameNames() {
		if (disks() == null)
			return false;

		Set<String> fileNames = new HashSet<>();
		for (VirtualDisk disk : disks()) {
			if (disk == null) {
				continue;
			}
			String displayPath = disk.displayPath();
			if (displayPath == null) {
				continue;
			}
			File f = new File(displayPath);
			String name = f.getName();
			if (name == null) {
				continue;
			}
			if (fileNames.contains(name)) {
				return true;
			} else {
				fileNames.add(name);
			}
		}
		return false;
	}
	
	/**
	 * Adds nothing unless the parsed share has both a mount directory and an IP field; paths that
	 * fail to parse are dropped silently.
	 */
	private void addPathToDatastores(Set<Datastore> ret, String path) {
		HyperVShare share = new HyperVShare(path);
		if (StringUtils.isNotBlank(share.getMountDirectory())
				&& StringUtils.isNotBlank(share.getIpAddress())) {
			// Not an IP address: use the SMB host name instead
			if (!share.getIpAddress().contains(".")) {
				// When the IP field has no dot, the entry is rebuilt from the configured SMB host
				// name and the share name; with host "smb1" and share "vms" it becomes \\smb1\vms.
				ret.add(new HyperVShare("\\\\"+manager.getRbacManager().getSmbConfig().getSmbHostName()+"\\"+share.getShareName()));
			} else {
				ret.add(share);
			}
		}
	}

    @Override
    public Set<Datastore> getDatastores() {
        // Config path first, then each disk's display path; the set drops entries HyperVShare
        // treats as equal.
        Set<Datastore> ret = new HashSet<>();
        addPathToDatastores(ret, configFileHostPath); // Add config file's datastore path.
        if (disks() != null) {
            for (VirtualDisk disk : disks()) {
                addPathToDatastores(ret, disk.displayPath());
            }
        }
        return ret;
    }

    @Override
    public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() {
    	return null;
    }
    
    @Override
    public String getPath() {
        return null;
    }
    
	@Override	
	public HypervisorType getHypervisorType() {
		return HypervisorType.HYPERV;
	}

	@Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        // With no manager the VM supports no consistency types.
        if (manager != null) {
        	// RSVD VMs that own base extents support no snapshots, unless snapshots for RSVD VMs are allowed
        	if (getSharedModeOfDisks().contains(SharedDiskMode.RSVD) && isOwnerOfBaseExtents() && !ALLOW_SNAPSHOT_FOR_RSVD_VMs) {
        		return Collections.emptyList();
        	}
        	
        	// Other RSVD VMs support crash consistent snapshots only
        	if (getSharedModeOfDisks().contains(SharedDiskMode.RSVD)) {
        		List<SnapshotConsistency> rsvdSnapshots = new ArrayList<>();
        		rsvdSnapshots.add(SnapshotConsistency.CRASH_CONSISTENT);
        		return rsvdSnapshots;
        	}
        	
            // A non-RSVD VM gets whatever the manager supports.
            return manager.getSupportedSnapshotConsistencyTypes();
        }
        return Collections.emptyList();
    }

	@Override
	public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled, String userName, SnapshotConsistency consistency,
			String snapshotName, long retentionMinutes, long replicaRetentionMinutes, String scheduleName) {
		// Snapshot workflow choice is left to the factory, which receives this VM and all the
		// caller's arguments.
		return WorkflowFactory.getSnapshotListWorkflowByHypersiorType(this, scheduled, userName, consistency, snapshotName,
				retentionMinutes, replicaRetentionMinutes, scheduleName);
	}

	@Override
	public String getSubdir() {
		return null;
	}

	@Override
    public long getLastConfigChangedTimeInMs() {
    	return lastConfigChangedTimeInMs;
    }
    
	@Override
    public void setLastConfigChangedTimeInMs(long timestampInMs) {
    	lastConfigChangedTimeInMs = timestampInMs;
    }
	
	public HyperVVirtualMachine() {
	}

    /**
     * Disk records that are null are skipped; the mislocated files of the others are collected
     * here and later read by isIncompleteVm.
     */
    public HyperVVirtualMachine(HyperVmSource.VmInfo info, HyperVVirtualMachineManager manager) throws IncompleteVmException {
        name = info.name;
        uuid = info.uuid;
        biosUuid = info.getBiosUuid();
        hostName = info.hostName;
        powerState = info.powerState;
        typeDescription = info.typeDescription;
        hasHyperVSnapshots = info.hasHyperVSnapshots;
        this.manager = manager;
        configFile = info.configFile;
        configFileHostPath = info.configFileHostPath;
        stateFiles = info.localStatePaths;
        snapshotConfigFiles = info.localSnapshotConfigPaths;
        numCpu = info.numCpu;
        memoryProvisionedMB = info.memoryProvisionedMB;
        diskModes = info.getDiskModes();
        isTemplate = info.isTemplate;
        supportMode = info.supportMode;
        // Construction time becomes the last-updated timestamp.
        lastUpdated = System.currentTimeMillis();
        if (info.disks != null) {
	        for (HyperVmSource.DiskInfo diskInfo : info.disks) {
	            if (diskInfo != null) {
		            HyperVVirtualDisk disk = new HyperVVirtualDisk(diskInfo, this);
		            disks.add(disk);
		            mislocatedFiles.addAll(diskInfo.mislocatedFiles);
	            }
	        }
	        // Differencing disks are worked out only after every disk is in the list.
	        for (HyperVVirtualDisk d : disks) {
	        	d.calculateDifferencingDisks();
	        }
        }
        // Runs last, once the uuid and other fields are set, to attach the associated pelvemex
        // uuid to this VM.
        UuidAssociation.getInstance().setPelvemexUuid(this);
    }

    // Mutables: pre-initialize to empty. Subclass can fill them in as needed.
    protected Collection<VirtualMachineFile> mislocatedFiles = new ArrayList<>();

    /**
     * These fields are declared below the constructor, but their initializers still run before its
     * body, so disks and diskModes are non-null when it uses them.
     */
    private boolean isTemplate;
    private long lastUpdated;
    private long lastConfigChangedTimeInMs;
    private List<SharedDiskMode> diskModes = new ArrayList<>();
    private Collection<HyperVVirtualDisk> disks = new ArrayList<>();
    private String biosUuid;
    /**
     * Transient, so Java serialization skips it; every power and disk operation goes through it.
     */
    private transient HyperVVirtualMachineManager manager;

    @Override
    public Workflow syncVmWorkflow(String username, boolean isSnapshotCrashConsistent, SyncVmParam param) throws SyncVmException {
        // Validation runs first, so the workflow is built only if validate returns normally.
        SyncVmPreChecker preChecker = new HyperVSyncVmPreChecker(param, isSnapshotCrashConsistent);
        preChecker.validate();
        return new HyperVSyncVmWorkflow(username, isSnapshotCrashConsistent, param);
    }

    @Override
    public boolean isConfigurationFile(VirtualMachineFile file) {
        return false;
    }

    @Override
    public void powerOn() throws VirtualMachineOperationException {
    	// count rises only in the catch block; a start call that returns a true result leaves the
    	// loop at once.
    	int count = 0;
    	int maxtries = MAX_POWERON_ATTEMPTS;
    	// Each PelvemexException uses up one attempt; after MAX_POWERON_ATTEMPTS failures (2 by
    	// default) the last one is wrapped and thrown. A successful start leaves the loop at once.
    	// With a limit of 0 or less no start is attempted and the method returns normally.
    	while (count < maxtries) {
    		try {
    			Tuple tuple = manager.getHyperVmSource().api.invokeStartVm(uuid);
				if (!tuple.result) {
	    			throw new WMIFailureException("Failed to power on VM with uuid" + uuid);
				}
				if (tuple.result) {
					break;
				}
			} catch (PelvemexException t) {
				if (++count == maxtries) {
					throw new VirtualMachineOperationException(t);
				}
			}
    	}
    }
    
    public void powerOnRestoreNetwork(String backupXmlFile) throws VirtualMachineOperationException {
    	try {
    		// Single attempt, unlike powerOn; a failed result or PelvemexException is wrapped and
    		// thrown.
    		Tuple tuple = manager.getHyperVmSource().api.invokeStartVmRestoreNetworkSettings(uuid, backupXmlFile);
			if (!tuple.result) {
    			throw new WMIFailureException("Failed to restore network settings and power on VM with uuid" + uuid);
			}
		} catch (PelvemexException t) {
			throw new VirtualMachineOperationException(t);
		}	
    }

    @Override
    public void powerOff() throws VirtualMachineOperationException {
    	try {
    		// Single attempt; a false result or a PelvemexException ends up as
    		// VirtualMachineOperationException.
    		Tuple tuple = manager.getHyperVmSource().api.invokeStopVm(uuid);
			if (!tuple.result) {
    			throw new WMIFailureException("Failed to power off VM with uuid" + uuid);
			}
		} catch (PelvemexException t) {
			throw new VirtualMachineOperationException(t);
		}	
    }

    @Override
    public void removeFromInventory() throws VirtualMachineOperationException {
        // Removing a Hyper-V VM from inventory is not supported here; every call throws.
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public Collection<VirtualMachineFile> allVmFiles() {
        try {
            // Passing true skips the mislocated-file check, but a missing config file or
            // unresolved disk file still throws; any exception is logged and turns into an empty
            // list.
            return snapshotFiles(true);
        } catch (Exception ex) {
            logger.warn("allVmFiles(): failed to collect files for VM " + name, ex);
            return new ArrayList<>();
        }
    }

    @Override
    public Collection<VirtualMachineFile> mislocatedFiles() {
        return mislocatedFiles;
    }
    
    @Override
    public CloneResult addDisks(List<String> vdiskFiles) throws VirtualMachineOperationException {
    	// The trailing flags select add (true) versus remove, and all-controller versus SCSI-only;
    	// this call adds on any controller.
    	return manager.getHyperVmSource().api.invokeAddRemoveDisks(uuid, HyperVUtil.concatenateVdiskPaths(vdiskFiles), true, false);
    }
    
    public CloneResult addDisksScsiOnly(List<String> vdiskFiles) throws VirtualMachineOperationException {
    	return manager.getHyperVmSource().api.invokeAddRemoveDisks(uuid, HyperVUtil.concatenateVdiskPaths(vdiskFiles), true, true);
    }
    
    public void removeDisks(List<String> vdiskFiles) throws VirtualMachineOperationException {
    	// Removes from any controller; a non-null error array is expected to hold exactly one
    	// error, whose message and cause are rethrown.
    	CloneResult res = manager.getHyperVmSource().api.invokeAddRemoveDisks(uuid, HyperVUtil.concatenateVdiskPaths(vdiskFiles), false, false);
    	Throwable[] errors = res.getErrors();
    	if (errors != null) {
	    	assert(errors.length == 1);
	    	assert(errors[0] != null);
	        throw new VirtualMachineOperationException(errors[0].getMessage(), errors[0]);
    	}
    }
    
    public void removeDisksScsiOnly(List<String> vdiskFiles) throws VirtualMachineOperationException {
    	// Same as removeDisks but SCSI-only, and the rethrown exception carries only the message,
    	// not the cause.
    	CloneResult res = manager.getHyperVmSource().api.invokeAddRemoveDisks(uuid, HyperVUtil.concatenateVdiskPaths(vdiskFiles), false, true);
    	Throwable[] errors = res.getErrors();
    	if (errors != null) {
	    	assert(errors.length == 1);
	    	assert(errors[0] != null);
	        throw new VirtualMachineOperationException(errors[0].getMessage());
    	}    	
    }
    
    @Override
    public void deleteDisks(List<String> vdiskFiles) throws VirtualMachineOperationException {
    	// Disks are detached from the VM before their files are unlinked, and the sync-VM FLR
    	// config is updated only after every file is deleted.
    	removeDisksScsiOnly(vdiskFiles);
		try {
	    	deleteDisksFromStorage(vdiskFiles);
	    	// Records an empty disk list for this VM with the flag set to true.
	    	VmConfigManagerImpl.getInstance().updateSyncVmFlrConfig(uuid(), new ArrayList<VirtualDisk>(), true);
    	} catch (VmConfigException configEx) {
    		logger.debug(Log.backtrace(configEx));
    		throw new VirtualMachineOperationException(configEx.getMessage());
	    } catch (PelvemexThriftException thriftException) {
	    	logger.error(thriftException.getMessage());
	    	throw new VirtualMachineOperationException(thriftException.getMessage());
	    } catch (TException e) {
	    	logger.error(e.getMessage());
	    	throw new VirtualMachineOperationException(e.getMessage());
	    }
    }
    
    public String getConfigFileHostPath() {
    	return configFileHostPath;
    }
    
	@Override
    public boolean snapshotPreCheckPasses() throws VirtualMachineOperationException {
		// Fails first on duplicate disk file names, then on shared RSVD disks; it never returns
		// false, only true or an exception.
		boolean hasDisksWithSameNames = hasDisksWithSameNames();
    	if (hasDisksWithSameNames) {
	    	String cause = null;
	    	StringBuilder errorString = new StringBuilder();
	    	if (hasDisksWithSameNames) {
	    		cause = "Has disks with the same names. Please rename the disk(s) first. ";
	    		errorString.append(cause);
	    	}
	    	throw new VirtualMachineOperationException(errorString.toString());
    	}
    	// A VM with shared RSVD disks fails the check unless snapshots for such VMs are allowed
    	if (ALLOW_SNAPSHOT_FOR_RSVD_VMs || allowSnapshotForRsvdVm()) {
    		// do nothing
    	} else {
    		// The VM has RSVD disks
    		throw new VirtualMachineOperationException("VM has RSVD disks that are shared ");
    	}
    	return true;
    }

    /**
     * False only when the disk modes include RSVD and some Hyper-V disk is both in RSVD mode and
     * shared; RSVD disks that are not shared allow the snapshot.
     */
    private Boolean allowSnapshotForRsvdVm() {
    	if (diskModes.contains(SharedDiskMode.RSVD)) {
    		// Only RSVD disks that are shared prevent a snapshot
    		for (VirtualDisk disk : disks()) {
				if (disk instanceof HyperVVirtualDisk) {
					if (((HyperVVirtualDisk)disk).getSharedDiskMode() == SharedDiskMode.RSVD && ((HyperVVirtualDisk)disk).isShared()) {
		    			return false;
					}
				}
    		}
		}
    	return true;
	}

	@Override
	public Collection<VirtualMachineFile> baseExtentFiles() {
		// Gathers the base extents of every disk, in disk order and without removing duplicates.
		Collection<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>();
		if (CollectionUtils.isNotEmpty(disks())) {
			for (VirtualDisk d: disks()) {
				files.addAll(d.baseExtents());
			}
		}
		
		return files;
	}

	@Override
	public RelocateVmWorkflow createRelocateVmWorkflow(String destination, boolean offload, int expireInSeconds) throws VirtualMachineOperationException {
		return WorkflowFactory.createRelocateVmWorkflow(this, destination, offload, expireInSeconds);
	}

	@Override
	public String relocate(String destination) throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {
		// Relocation is done by the manager; with no manager it fails.
		if (manager() != null) {
			return manager().relocateVm(this, destination);
		} else {
			throw new VirtualMachineOperationException("Failed to find virtual machine manager");
		}
	}

	@Override
	public String getManagerDisplayName() {
		return manager.displayName();
	}

	@Override
	public boolean isOwnerOfBaseExtents() {
		boolean result = false;
		// True as soon as one disk owns base extents.
		if (CollectionUtils.isNotEmpty(disks)) {
			for (VirtualDisk disk: disks) {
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
		VirtualMachineCapability capability = new VirtualMachineCapability();
        Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<>();     
		// Only an RSVD VM that owns base extents, with the setting false, loses SNAPSHOT and
		// REPLICATION; QOS is kept in every branch.
		if (diskModes.contains(SharedDiskMode.RSVD) && isOwnerOfBaseExtents()) {
			if (!ALLOW_SNAPSHOT_FOR_RSVD_VMs) {
				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
			} else {
				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
		        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
		        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
			}
        } else {
		    supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
	        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
	        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
        }
        // PIN, UNPIN and HIGH_FREQUENCY_SNAPSHOT are added for every VM, whatever its disk modes.
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
        // Support HFS just like a non-RSVD VM
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.HIGH_FREQUENCY_SNAPSHOT);
        capability.setSupportedTypes(supportedTypes);
		return capability;
	}

	@Override
	public Integer getMemoryProvisionedMB() {
		return memoryProvisionedMB;
	}
	
	/**
	 * Static, so it works on plain paths without a VM instance; a null or empty list is logged and
	 * returns without error.
	 */
	public static void deleteDisksFromStorage(List<String> vdiskFiles) throws PelvemexThriftException, TException {
		if ((vdiskFiles == null) || (vdiskFiles.isEmpty())) {
			logger.error("No FLR disks to delete.");
			return;
		}
		
		List<String> errorFiles = new ArrayList<String>();
		for (String disk : vdiskFiles) {
			if (StringUtils.isBlank(disk)) {
				logger.error("One of the disks is null or empty.");
				continue;
			}
			// Each path is turned into its local form before unlinking; a failed unlink is logged
			// and recorded, and the loop goes on.
			String localDiskPath = WMIWrapper.getLocalPath(disk);
			FileOperationsResult deleteResult = WorkflowHelper.getFileOperationService().unlink(localDiskPath);
			if (deleteResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
				logger.error("deleteDisksFromStorage : Error deleting the file : " + disk + " . Error code = " + deleteResult.errorCode);
				errorFiles.add("File:" + disk);
			}
		}
		
		// All failures are reported together at the end; two failed paths a and b give "Error
		// cleaning up following files : [File:a, File:b]".
		if (CollectionUtils.isNotEmpty(errorFiles)) {
			throw new PelvemexThriftException("Error cleaning up following files : " + errorFiles);
		}
	}

	@Override
	public Integer getNumCpu() {
		return numCpu;
	}
	
	@Override
    public List<SharedDiskMode> getSharedModeOfDisks() {
        return diskModes;
    }

    @Override
    public void setSharedModeOfDisks(List<SharedDiskMode> diskModes) {
        // Keeps the caller's list itself, not a copy, so later changes to that list change this
        // VM's RSVD and capability decisions.
        this.diskModes = diskModes;
    }
    
    @Override
	public VmGuestOsInfo getGuestOsInfo() {
		return null;
	}
    
    /**
     * Ignores the argument; getGuestOsInfo returns null.
     */
    @Override
	public void setGuestOsInfo(VmGuestOsInfo osInfo) {
	}
	
	@Override
	public String toString() {
		// Formatting is left entirely to Util.toString.
		return Util.toString(this);
	}

	@Override
	public String getBiosUuid() {
		return biosUuid;
	}
	
	@Override
	public String getHypervisorSubType() {
		return null;
	}
	
}
