/*
 * Keeps a map of synthetic VMs, one per receiving-side replication configuration, and answers
 * inventory queries from it. The map is filled from three ReplManager lists: regular incoming,
 * one-shot incoming and cloud restore. populateConfigs builds a new map outside any lock and then
 * swaps it in under the manager's monitor. An AtomicBoolean stops two rebuilds from running at the
 * same time, and the constructor's event subscription triggers the first fill. Every lookup first
 * turns the caller's UUID into a Pelvemex UUID through UuidAssociation, and each ReplConfigVm asks
 * the ReplManager for its file list only when the files are requested.
 */
package com.pelvemex.vm.synthetic;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation;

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

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Exposes incoming replication configurations as synthetic VMs keyed by Pelvemex UUID. The whole map
 * is rebuilt from the ReplManager on refresh or when the replication manager reports it has
 * started.
 */
public class ReplConfigVirtualMachineManager extends SyntheticVmManager implements EventSubscriber {

    /**
     * Synthetic virtual machine backed by an incoming replication configuration.
     */
    public class ReplConfigVm extends SyntheticVm {

        /**
         * Only the validating constructor sets this; the test constructor leaves it null, which is
         * why the time getters check for null.
         */
        private ReplVmConfiguration replCfg;
        /**
         * getLastConfigChangedTimeInMs overwrites this from the configuration on every read, so a
         * value passed to the setter lasts only until the next read.
         */
        private long lastConfigChangedTimeInMs;

        /**
         * Skips validation and populate, so the VM has no configuration and no identity fields.
         */
        @VisibleForTesting
        public ReplConfigVm() throws IncompleteVmException {

        }

        /**
         * populateConfigs catches the IncompleteVmException thrown here, logs it and leaves that
         * configuration out of the map.
         */
        public ReplConfigVm(ReplVmConfiguration cfg) throws IncompleteVmException {
            if (cfg == null) {
                throw new IncompleteVmException("Cannot create ReplicationVm for a null configuration.");
            }
            // Source configurations belong to the sending side; only configurations that can be
            // typed REPLICA_INCOMING are accepted.
            if (cfg.isSource()) {
                throw new IncompleteVmException("Cannot create ReplicationVm from a source Replication configuration");
            }

            replCfg = cfg;
            // Name, vCenter instance UUID and Pelvemex UUID all come from the configuration, and the
            // VM is typed REPLICA_INCOMING.
            super.populate(SyntheticVm.Type.REPLICATION, replCfg.getVmName(), replCfg.getVcenterInstanceUuid(), VirtualMachineType.REPLICA_INCOMING, replCfg.getPelvemexUuid());
        }

        @Override
        public final VirtualMachineManager manager() {
            // The enclosing manager instance, so each VM reports the manager that built it.
            return ReplConfigVirtualMachineManager.this;
        }

        @Override
        public String getManagerName() {
            return manager().managerName();
        }

        @Override
        protected String computePelvemexUuid() throws IncompleteVmException {
            // Uses the same UuidAssociation translation that the manager applies to lookup keys.
            return UuidAssociation.getInstance().getPelvemexUuid(uuid());
        }

        /**
         * The files are the destination file ids in the replication state. A PelvemexException is
         * logged at debug level and yields an empty collection, so the VM is still listed, with no
         * files.
         */
        @Override
        public Collection<VirtualMachineFile> computeFiles() {
            List<Long> destFileIds = new ArrayList<Long>();

            try {
                // The replication type passed here is derived from the configuration itself.
                CommonReplGetStateInfo stateInfo = ReplConfigVirtualMachineManager.this.getReplManager().getReplState(replCfg.getReplId(), Util.getReplicationType(replCfg), true);

                if (stateInfo != null) {
                    ReplStatusInfo statusInfo = stateInfo.getReplStatusInfo();
                    // A null state, null status or null or empty id list keeps the empty list, so
                    // the method returns an empty collection rather than null.
                    if (statusInfo != null && CollectionUtils.isNotEmpty(statusInfo.getDestFileIds())) {
                        destFileIds = statusInfo.getDestFileIds();
                    }
                }
            } catch (PelvemexException e) {
                ReplConfigVirtualMachineManager.logger.debug(replCfg.toString() + ", reason: " + Log.backtrace(e));
            }

            Collection<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>();

            // One SyntheticVmFile per destination file id, in the order the state returns them;
            // for example, ids [5, 9] give two files.
            for (Long id : destFileIds) {
                files.add(new SyntheticVmFile(id));
            }

            return files;
        }

        public ReplVmConfiguration getReplConfiguration() {
            return replCfg;
        }

        @Override
        public long getLastUpdated() {
            // Milliseconds of the configuration's update time, or 0 when there is no configuration
            // or no update time.
            if (replCfg != null && replCfg.getUpdateTime() != null) {
                return replCfg.getUpdateTime().getTime();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isSame(VirtualMachine anotherVm) {
            // Returns false for every argument, including this same VM.
            return false;
        }

        @Override
        public BaseSnapshotWorkflow snapshotWorkflow(boolean isAutoSnapshot, String userInfo, SnapshotConsistency consistency, String snapshotName, long retentionMinutes, long replicaRetentionMinutes,
                String scheduleName) {
            // No snapshot workflow is offered for these VMs, so callers get null.
            return null;
        }

        @Override
        public Set<Datastore> getDatastores() {
            // Returns null rather than an empty set.
            return null;
        }

        @Override
        public java.util.List<com.pelvemex.vm.VirtualMachine.DisplayStorageContainer> getDisplayOnlyStorageContainers() {
            return null;
        }

        @Override
        public HypervisorType getHypervisorType() {
            // Returns null, while the manager's getHypervisorType throws instead.
            return null;
        }

        @Override
        public String getPath() {
            // The path and subdir are empty strings, never null.
            return "";
        }

        @Override
        public String getSubdir() {
            return "";
        }

        @Override
        public long getLastConfigChangedTimeInMs() {
            // Recomputed on each call from the configuration; 0 when no update time is known.
            if (replCfg != null && replCfg.getUpdateTime() != null) {
                this.lastConfigChangedTimeInMs = replCfg.getUpdateTime().getTime();
            } else {
                this.lastConfigChangedTimeInMs = 0;
            }
            return lastConfigChangedTimeInMs;
        }

        @Override
        public void setLastConfigChangedTimeInMs(long timestampInMs) {
            this.lastConfigChangedTimeInMs = timestampInMs;
        }

        @Override
        public String getManagerDisplayName() {
            return this.manager().displayName();
        }

        @Override
        public VirtualMachineCapability getCapability() {
            // A new capability object is built on each call, supporting replication, pin and
            // unpin.
            VirtualMachineCapability capability = new VirtualMachineCapability();
            Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<>();
            supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
            supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
            supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
            capability.setSupportedTypes(supportedTypes);
            return capability;
        }
    }

    /**
     * The "vmManager" category is shared with the inner VM class, which logs file lookup failures
     * through it.
     */
    protected static final Logger logger = Logger.getLogger("vmManager");

    /**
     * Set while a rebuild runs. A concurrent populateConfigs call returns at once without waiting,
     * so its caller may still see the map from before the rebuild.
     */
    private AtomicBoolean poulateInProgress = new AtomicBoolean(Boolean.FALSE);
    /**
     * Keyed by Pelvemex UUID. It is read and replaced under this manager's monitor and is never
     * modified in place, only swapped for a new map.
     */
    private Map<String, VirtualMachine> uuidReplVmMap = new HashMap<String, VirtualMachine>();

    /**
     * The map stays empty until refresh is called or a REPL_MANAGER_STARTED event arrives.
     */
    public ReplConfigVirtualMachineManager() {
        super(VirtualMachineManager.Type.REPLICATION);

        // Subscribe to REPL_MANAGER_STARTED event.
        EventSelector f = new EventSelector();
        f.select(EventType.REPL_MANAGER_STARTED);
        EventService.getInstance().subscribe(this, f, null);
    }

    /**
     * Fetched on each call rather than cached; a subclass can override this to supply another
     * instance.
     */
    public ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    /**
     * Callers pass an instance UUID, which is translated to the Pelvemex UUID used as the map key.
     * Returns null for an unknown VM.
     */
    @Override
    public VirtualMachine virtualMachineByUuid(String uuid) {
        // The translation runs outside the lock. A key that has no entry, for example an unknown
        // VM, gives null.
        String tu = UuidAssociation.getInstance().getPelvemexUuid(uuid);

        synchronized (this) {
            return uuidReplVmMap.get(tu);
        }
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachines() {
        synchronized (this) {
            // Returns a copy, so callers can iterate without holding the lock and later swaps of
            // the map don't affect them.
            return new ArrayList<VirtualMachine>(uuidReplVmMap.values());
        }
    }

    @Override
    public void refresh() throws RefreshError {
        populateConfigs();
    }

    protected void populateConfigs() {
        // Only the caller that flips the flag from false to true goes on; any other returns with
        // no effect.
        if (!poulateInProgress.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
            return; // Already in progress
        }

        try {
            // If any of these calls throws, the exception propagates, the old map stays in place
            // and the finally block clears the flag.
            Collection<ReplVmConfiguration> incomingConfigs = getReplManager().getIncomingReplVmConfigurations();
            Collection<ReplVmConfiguration> incomingOneShotConfigs = getReplManager().getOneshotReplVmConfigurations(ReplManager.ReplVmConfigurationType.ONESHOT_INCOMING);
            Collection<ReplVmConfiguration> incomingCloudRestoreVmConfigs = getReplManager().getIncomingCloudRestoreVmConfigs();
            // Built privately so readers keep seeing the old map complete until the swap.
            Map<String, VirtualMachine> latestUuidReplVmMap = new HashMap<String, VirtualMachine>();

            // A later entry with the same Pelvemex UUID replaces an earlier one. One-shot
            // configurations override regular ones, and cloud restore configurations override
            // both.
            for (ReplVmConfiguration incomingConfig : incomingConfigs) {
                try {
                    ReplConfigVm rvm = new ReplConfigVm(incomingConfig);
                    latestUuidReplVmMap.put(rvm.getPelvemexUuid(), rvm);
                } catch (IncompleteVmException e) {
                    // A bad configuration is logged and skipped; the others still go into the map.
                    logger.error("Error while creating repl config synthetic VM: " + e.toString());
                }
            }

            for (ReplVmConfiguration oneshotConfig : incomingOneShotConfigs) {
                try {
                    ReplConfigVm rvmOneShot = new ReplConfigVm(oneshotConfig);
                    latestUuidReplVmMap.put(rvmOneShot.getPelvemexUuid(), rvmOneShot);
                } catch (IncompleteVmException e) {
                    logger.error("Error while creating repl config synthetic VM: " + e.toString());
                }
            }

            for (ReplVmConfiguration restoreConfig : incomingCloudRestoreVmConfigs) {
                try {
                    ReplConfigVm restoreVm = new ReplConfigVm(restoreConfig);
                    latestUuidReplVmMap.put(restoreVm.getPelvemexUuid(), restoreVm);
                } catch (IncompleteVmException e) {
                    logger.error("Error while creating repl config synthetic VM: " + e.toString());
                }
            }

            synchronized (this) {
                // A single reference assignment under the monitor, so readers see either the whole
                // old map or the whole new one.
                uuidReplVmMap = latestUuidReplVmMap;
            }

        } finally {
            // Runs even when a fetch throws, so later refreshes are not blocked forever.
            poulateInProgress.getAndSet(Boolean.FALSE);
        }
    }

    @Override
    public VirtualMachine refreshVm(String uuid) {
        // Nothing is reloaded here; it returns the VM from the last rebuild, or null.
        return virtualMachineByUuid(uuid);
    }

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
        // The second key is ignored.
        return virtualMachineByUuid(uuid);
    }

    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException {
        List<VirtualMachine> vmsRefreshed = new ArrayList<VirtualMachine>();
        // A null or empty list returns an empty result and skips the filesystem update.
        if (CollectionUtils.isNotEmpty(instanceUuids)) {
            for (String instanceUuid : instanceUuids) {
                VirtualMachine vm = refreshVm(instanceUuid);
                if (vm != null) {
                    vmsRefreshed.add(vm);
                }
            }
            // Every UUID given goes to the filesystem update, including those not found in the
            // map.
            FilesystemVmUtils.updateVmsOnFs(instanceUuids);
        }
        return vmsRefreshed;
    }

    public VirtualMachineManager getManagerForVM(String uuid) {
        synchronized (this) {
            // Returns this manager only when the translated UUID is in the current map, and null
            // otherwise.
            if (uuidReplVmMap.containsKey(UuidAssociation.getInstance().getPelvemexUuid(uuid))) {
                return this;
            }
        }
        return null;
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName) {
        // Clone destinations are not supported by this manager.
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();

        // Other event types are ignored.
        if (type == EventType.REPL_MANAGER_STARTED) {
            try {
                Log.log(Log.Message.SERVICE_STARTING, "ReplConfigVirtualMachineManager got REPL_MANAGER_STARTED event");
                populateConfigs();
                Log.log(Log.Message.SERVICE_STARTED, "ReplConfigVirtualMachineManager is ready.");
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, "ReplManagerService", "Failed to update ReplConfigVirtualMachineManager: " + Log.backtrace(t));
            }
        }
    }

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
        Gson gson = new Gson();
        try {
            File outFile = new File(outputDirectory, "replConfigSyntheticVms.json");
            try (FileOutputStream out = new FileOutputStream(outFile)) {
            // Refreshes before dumping, so the output reflects the current ReplManager state
            // unless a rebuild is already running.
            refresh();
            Collection<VirtualMachine> vms = allVirtualMachines();

            // Each VM becomes one JSON object on its own line, so the file is newline-delimited
            // JSON.
            for (VirtualMachine m : vms) {
                SyntheticVmManager.SyntheticVMJsonDumpContainer syntheticJsonDump = new SyntheticVmManager.SyntheticVMJsonDumpContainer();
                SyntheticVmManager.SyntheticVMDump vmDump = new SyntheticVmManager.SyntheticVMDump();
                vmDump._name = m.name();
                vmDump.type = m.syntheticType().name();
                vmDump.uuid = m.uuid();
                // The cast holds because populateConfigs puts only ReplConfigVm instances into the
                // map.
                vmDump.files = ((SyntheticVm) m).getFiles();
                syntheticJsonDump.syntheticVM = vmDump;
                out.write(gson.toJson(syntheticJsonDump).getBytes());
                out.write('\n');
            }

            out.close();
            }
        } catch (Exception e) {
            FileWriter fw = new FileWriter(new File(outputDirectory, "replConfigSyntheticVms.json.ERROR"));
            fw.write("Uncaught exception: " + e.toString() + "\n");
            fw.close();
        }
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
        // The result holds zero or one VM.
        Collection<VirtualMachine> allVMs = new ArrayList<VirtualMachine>();
        VirtualMachine vm = virtualMachineByUuid(uuid);
        if (vm != null) {
            allVMs.add(vm);
        }
        return allVMs;
    }

    @Override
    public List<Datastore> getAllDatastores() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HypervisorType getHypervisorType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Datastore getDatastoreByName(String dsName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        // Returns an empty list, not null.
        return Collections.emptyList();
    }

    @Override
    public boolean isConnected() {
        // Reports connected in every case, since there is no remote endpoint to check.
        return true;
    }

    @Override
    public void updateCredentials(String host, String username, String password)
            throws RefreshError {
        // no need to implement this
    }

    @Override
    public String getHypervisorUuid() {
        // An empty string, never null.
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        // Returns null rather than an empty collection; getComputeClusters does the same.
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        return null;
    }

    /**
     * Configuration change events are ignored; the map changes only through populateConfigs.
     */
    @Override
    public void onVmConfigChanged(Object eventData) {
    }

}
