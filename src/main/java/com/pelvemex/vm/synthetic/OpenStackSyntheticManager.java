/*
 * Presents unattached OpenStack volumes as synthetic virtual machines. refresh asks each real
 * OpenStack manager from HypervisorMultiplexor for its unattached volumes and wraps each one in an
 * OpenStackVolumeVm bound to this manager. It keys them by Pelvemex UUID, posts change events
 * against the previous inventory, then replaces the inventory's contents under inventoryLock.
 * Readers such as allVirtualMachines and virtualMachineByUuid take the same lock, and ready stays
 * false until a refresh completes. dumpToJson writes inventory entries as JSON through XStream,
 * while most datastore, clone and compute queries return null or empty values.
 */
package com.pelvemex.vm.synthetic;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.openstack.OpenStackVirtualDisk;
import com.pelvemex.vm.openstack.OpenStackVirtualMachine;
import com.pelvemex.vm.openstack.OpenStackVirtualMachineFile;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class OpenStackSyntheticManager extends SyntheticVmManager
{
    protected final static Logger logger = Logger.getLogger("openstack");
    /**
     * Static, so one lock is shared by every instance of this class; it guards all reads and
     * writes of inventory.
     */
    protected final static Object inventoryLock = new Object();
    /**
     * Keyed by Pelvemex UUID as built in createSyntheticOpenStackVolumeVms; its contents are
     * replaced only by refresh.
     */
    protected Map<String, VirtualMachine> inventory = new HashMap<String, VirtualMachine>();
    /**
     * Set at the start of each refresh and handed to every volume VM built in that pass as its
     * config-changed time, and to the change events.
     */
    protected long lastUpdatedTimestampInMs = 0;
    /**
     * Becomes true after the first refresh that runs to the end and is never reset.
     */
    private boolean isReady = false;
    private boolean isConnected = false;
    /**
     * Output and error file names written inside the directory given to dumpToJson.
     */
    public static final String VMS_FILESNAME = "synthetic_vms.json";
    public static final String VMS_ERROR_FILESNAME = "synthetic_vms.json.ERROR";
    public static final String DUMPJSON_ERROR_FILENAME = "dump.json.ERROR";

    public OpenStackSyntheticManager()
    {
        super(VirtualMachineManager.Type.OPENSTACK);
    }

    @Override
    public boolean ready()
    {
        // False until refresh finishes, since the inventory is empty before that.
        return isReady;
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachines()
    {
        synchronized(inventoryLock) {
            // The values are copied while the lock is held, so callers iterate a fixed snapshot
            // that a later refresh cannot change, and the wrapper blocks edits.
            return Collections.unmodifiableCollection(new ArrayList<VirtualMachine>(inventory.values()));
        }
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(
            String uuid) {
        // The uuid is looked up as a Pelvemex UUID key; the list always holds one entry, which is
        // null when the key is absent.
        final Collection<VirtualMachine> allVMs = new ArrayList<VirtualMachine>();
        allVMs.add(virtualMachineByUuid(uuid));
        return allVMs;
    }

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason)
                    throws IOException {
            // JettisonMappedXmlDriver makes XStream emit JSON instead of XML, and the aliases
            // below set the type names and rename the name field to _name in that output.
            XStream stream = new XStream(new JettisonMappedXmlDriver());
            stream.alias("vmfile", OpenStackVirtualMachineFile.class);
            stream.alias("volume", OpenStackVirtualDisk.class);
            stream.alias("instance", OpenStackVirtualMachine.class);
            stream.aliasField("_name", OpenStackVirtualMachine.class, "name");
            try {
                    FileOutputStream out = null;
                    try {
                            File vmFile = new File(outputDirectory, VMS_FILESNAME);
                            out = new FileOutputStream(vmFile);
                            // Each matching VM is written as one JSON object followed by a
                            // newline, so the file holds one object per line.
                            Collection<VirtualMachine> vms = allVirtualMachines();
                            for (VirtualMachine v : vms) {
                                    // Entries that are not OpenStackVirtualMachine instances are
                                    // skipped and never written.
                                    if (!(v instanceof OpenStackVirtualMachine)) {
                                            continue;
                                    }
                                    OpenStackVirtualMachine m = (OpenStackVirtualMachine) v;
                                    stream.toXML(m, out);
                                    out.write('\n');
                            }
                    } catch (IOException ex) {
                            // A write failure leaves a partial output file, and its message goes
                            // to the error file; FileWriter truncates that file, so only the
                            // latest error is kept.
                            logger.debug(ex.toString());
                            FileWriter fw = new FileWriter(new File(
                                            outputDirectory, VMS_ERROR_FILESNAME));
                            fw.write("Uncaught exception: " + ex.toString() + "\n");
                            fw.close();
                    } finally {
                            try {
                                    if (out != null) {
                                            out.close();
                                    }
                            } catch (IOException ex) {
                                    // A failure while closing the stream also writes the error
                                    // file, replacing any message written by the catch block
                                    // above.
                                    logger.debug(ex.toString());
                                    // Writing the error as last resort.
                                    FileWriter fw = new FileWriter(new File(
                                                    outputDirectory, VMS_ERROR_FILESNAME));
                                    fw.write("Uncaught exception: " + ex.toString() + "\n");
                                    fw.close();
                            }
                    }
            } catch (Exception e) {
                    // Any other exception, such as a runtime failure from XStream, is recorded in
                    // a separate file; an IOException thrown by these FileWriters propagates to
                    // the caller.
                    FileWriter fw = new FileWriter(new File(outputDirectory,
                                    DUMPJSON_ERROR_FILENAME));
                    fw.write("Uncaught exception: " + e.toString() + "\n");
                    fw.close();
            }
    }

    @Override
    public List<Datastore> getAllDatastores()
    {
        // Callers get null here and from the other datastore, clone and shared-disk queries below,
        // so they must check for it.
        return null;
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName)
    {
        return null;
    }

    @Override
    public Datastore getDatastoreByName(String dsName)
    {
        return null;
    }

    @Override
    public HypervisorType getHypervisorType()
    {
        return HypervisorType.OPENSTACK;
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid)
    {
        return null;
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks()
    {
        return null;
    }

    /**
     * Configuration-change events are ignored; the inventory changes only through refresh.
     */
    @Override
    public void onVmConfigChanged(Object eventData)
    {
    }

    @Override
    public void refresh() throws RefreshError {
        logger.trace("OpenStack synthetic manager has started, attempting to get unattached volumes from real manager");
        // Taken before the managers are queried, so every VM built in this pass shares one
        // timestamp.
        lastUpdatedTimestampInMs = System.currentTimeMillis();
        Map<String, VirtualMachine> result = new HashMap<String, VirtualMachine>();
        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(VirtualMachineManager.Type.OPENSTACK);
        for (VirtualMachineManager manager : managers) {
            Collection<VirtualDisk> disks = manager.getUnAttachedVolumes();
            // Results are keyed by Pelvemex UUID, so a volume reported by two real managers keeps
            // only the VM from the later manager.
            result.putAll(createSyntheticOpenStackVolumeVms(manager.displayName(), disks));
        }

        // This is the same map object as the inventory, not a copy, so events must be posted
        // before the clear below; reversing the order would compare the new result with itself and
        // post no changes.
        Map<String, VirtualMachine> previousInventory = this.inventory;
        VirtualMachineManagerUtil.postEventsForVmChanges(previousInventory, result,
                lastUpdatedTimestampInMs, logger);
        // Clearing and refilling under the lock means readers see either the whole old set or the
        // whole new set, never a half-filled map.
        synchronized (inventoryLock) {
            this.inventory.clear();
            this.inventory.putAll(result);
        }
        // If any manager call throws, this line is never reached and the previous inventory is
        // kept.
        isReady = true;
    }

    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(
            List<String> instanceUuids) throws PersistenceException,
            PelvemexThriftException, TException, PelvemexException {
        // No VMs are refreshed; an empty immutable list is returned whatever UUIDs are passed.
        return Collections.emptyList();
    }
    
    @Override
    public VirtualMachine refreshVm(String uuid)
    {
        // No rescan happens; this returns whatever the last refresh stored under that Pelvemex
        // UUID.
        return virtualMachineByUuid(uuid);
    }

    @Override
    public VirtualMachine virtualMachineByUuid(String uuid)
    {
        synchronized(inventoryLock) {
            return inventory.get(uuid);
        }
    }

    /**
     * A non-static inner class, so each volume VM is tied to the manager that built it, which
     * manager() returns.
     */
    public class OpenStackVolumeVm extends SyntheticVm
    {
        private VirtualDisk unattachedDisk;
        private String managerName;
        private long lastConfigChangedTimeInMs;

        /**
         * The steps run in order: files_ must be set before updateDisk reads it, and populateName
         * runs last because it reads disk_.
         */
        private OpenStackVolumeVm(VirtualDisk unattachedDisk, String managerName, long lastConfigChangedTimeInMs) throws IncompleteVmException
        {
            this.unattachedDisk = unattachedDisk;
            this.managerName = managerName;
            this.lastConfigChangedTimeInMs = lastConfigChangedTimeInMs;
            type_ = com.pelvemex.vm.synthetic.SyntheticVm.Type.OPENSTACKVOLUME;

			vmType_ = VirtualMachineType.OPENSTACK_VOLUME;
			hypervisorType = HypervisorType.OPENSTACK;
            files_ = computeFiles();
            // Only checked when the JVM runs with assertions enabled.
            assert files_ != null;
			updateDisk();
			// If no UUID can be computed, IncompleteVmException leaves the constructor, and
			// createSyntheticOpenStackVolumeVms logs it and skips the volume.
			pelvemexUuid_ = computePelvemexUuid();
			// uuid_ holds the volume's own UUID, which differs from the Pelvemex UUID used as the
			// inventory key.
			uuid_ = unattachedDisk.uuid();
			UuidAssociation.getInstance().setPelvemexUuid(this);
			populateName();
		}

        private void populateName() {
            // isBlank is true for null, empty or whitespace labels, so a label of "  " falls back
            // to the disk's display path.
            name_ = StringUtils.isBlank(disk_.label()) ? disk_.displayPath()
                    : disk_.label();
        }

        // The unattached volume is the VM's only disk, present only when it has files.
        @Override
        protected void updateDisk() {
            if (files_ != null && !files_.isEmpty()) {
            	List<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>();
                for (VirtualMachineFile f : files_) {
                    files.add(f);
                }
                disk_ = unattachedDisk;
            } else {
                disk_ = null;
            }
        }

        @Override
        protected Collection<VirtualMachineFile> computeFiles()
                throws IncompleteVmException {
            // The VM's files are those of its only disk, the unattached volume.
            return unattachedDisk.files();
        }

        @Override
        protected String computePelvemexUuid() throws IncompleteVmException {
            // A null UUID from VmPelvemexUuid is turned into IncompleteVmException so that the
            // volume is skipped.
            VmPelvemexUuid newPelvemexUuid = new VmPelvemexUuid(this, null);
            if (newPelvemexUuid.getUuid() == null) {
                throw new IncompleteVmException(
                        "Failed to find file to compute the Pelvemex UUID.");
            }
            return newPelvemexUuid.getUuid();
        }

        @Override
        public Set<Datastore> getDatastores() {
            return null;
        }

        @Override
        public List<DisplayStorageContainer> getDisplayOnlyStorageContainers()
        {
            return null;
        }

        @Override
        public long getLastConfigChangedTimeInMs() {
            // Fixed at construction to the refresh timestamp, since the setter below ignores new
            // values.
            return this.lastConfigChangedTimeInMs;
        }

        @Override
        public String getManagerName()
        {
            // Reports the enclosing synthetic manager's name, not the real manager's name passed
            // to the constructor.
            return manager().managerName();
        }

        @Override
        public String getPath()
        {
            return "";
        }

        @Override
        public String getSubdir()
        {
            return "";
        }

        @Override
        public boolean isSame(VirtualMachine anotherVm)
        {
            // Two VMs are the same when their Pelvemex UUIDs match, whatever their volume UUIDs are.
            return getPelvemexUuid().equals(anotherVm.getPelvemexUuid()) ? true : false;
        }

        @Override
        public VirtualMachineManager manager()
        {
            // The enclosing instance that built this VM, from the OpenStackSyntheticManager.this
            // reference.
            return OpenStackSyntheticManager.this;
        }

        @Override
        public void setLastConfigChangedTimeInMs(long timestampInMs) {
            // For this use case, we do not care about last config changed.
        }

        @Override
        public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled,
                String userName, SnapshotConsistency consistency,
                String snapshotName, long retentionMinutes,
                long replicaRetentionMinutes, String scheduleName) {
            // No snapshot workflow is offered for volume VMs, so callers receive null.
            return null;
        }

        @Override
        public long getLastUpdated() {
            // Always 0, unlike getLastConfigChangedTimeInMs, which returns the refresh timestamp.
            return 0;
        }

        @Override
        public Collection<VirtualMachineFile> allVmFiles() {
            return null;
        }

        @Override
        public String getManagerDisplayName() {
            return manager().displayName();
        }

        @Override
        public VirtualMachineCapability getCapability()
        {
            // A new capability set is built on each call and holds only QOS, PIN and UNPIN.
            VirtualMachineCapability capability = new VirtualMachineCapability();
            Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<VirtualMachineCapability.VirtualMachineCapabilityType>();
            supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
            supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
            supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
            capability.setSupportedTypes(supportedTypes);
            return capability;
        }
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        // The synthetic manager reports no unattached volumes of its own; they come only from the
        // real managers.
        return Collections.emptyList();
    }

    /**
     * Each disk must be an OpenStackVirtualDisk; another type raises ClassCastException, which is
     * not caught here and ends the refresh.
     */
    private Map<String, VirtualMachine> createSyntheticOpenStackVolumeVms(String managerName, Collection<VirtualDisk> disks)
    {
        Map<String, VirtualMachine> result = new HashMap<String, VirtualMachine>();
        for (VirtualDisk disk : disks) {
            try {
                OpenStackVolumeVm svm = new OpenStackVolumeVm(disk, managerName, lastUpdatedTimestampInMs);
                OpenStackVirtualDisk d = (OpenStackVirtualDisk) disk;
                // Links the disk back to its synthetic VM before the VM is stored in the result.
                d.setVirtualMachine(svm);
                // The key is the Pelvemex UUID, not the volume UUID stored in uuid_. Lookups through
                // virtualMachineByUuid must use the Pelvemex UUID.
                result.put(svm.getPelvemexUuid(), svm);
            } catch (IncompleteVmException e) {
                // The throttle key is the volume's display path plus a fixed suffix with a one-day
                // interval, so failures for each volume are throttled on their own.
                LogThrottler.register(disk.displayPath() + "OpenStackVolumeVm", LogInterval.DAY);
                LogThrottler.logDebug(logger, disk.displayPath() + "OpenStackVolumeVm", "Failed to create OpenStackVolumeVm for uuid: " + disk.displayPath() + " Error is: " + e.toString());
            }
        }
        return result;
    }

	@Override
	public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
		// Not needed.
	}

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
        // The two-argument form ignores both keys and always returns null.
        return null;
    }

    @Override
    public boolean isConnected() {
        // Returns true only when each real OpenStack manager is connected; with no real managers
        // the loop never runs and the result is true.
        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(VirtualMachineManager.Type.OPENSTACK);
        for (VirtualMachineManager m : managers) {
            if (!m.isConnected()) {
                return false;
            }
        }
        // We only return true if all of the OpenStack managers are connected.
        return true;
    }

    /**
     * Credentials are ignored, since this manager connects to nothing itself.
     */
    @Override
    public void updateCredentials(String host, String username,
            String password) throws RefreshError {
    }

    @Override
    public String getHypervisorUuid() {
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        // The hypervisor UUID cannot be set; getHypervisorUuid always returns an empty string.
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

}
