/*
 * Manages per-VM high frequency snapshot policies. A record for each VM is kept through one shared
 * persistence object, and the storage-side snapshot service is told to start or stop taking
 * snapshots of that VM's files. Enabling a policy does four things in order: it resolves the VM's
 * own UUID to an instance UUID, finds the live VM, collects its snapshot file paths and builds
 * one-minute snapshot attributes, all of which go to the service as parallel single-element lists.
 * Deleting or disabling changes the persisted record first and then stops creation on the service,
 * and a full delete also removes the latest high frequency replica snapshot from the inventory.
 * The singleton subscribes to three event types when it is built: becoming HA primary resets
 * persistence, a file path update request re-enables every enabled policy, and a VM removal
 * disables that VM's policy.
 */
package com.pelvemex.rposnapshot;

import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationTimeParameters;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotException;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.rposnapshot.persist.RPOSnapshotPersistence;
import com.pelvemex.rposnapshot.persist.RPOSnapshotPersistenceImpl;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * The RPOSnapshot (Recovery Point Objective) Manager handles all the operations for the RPO Snapshot feature.
 *
 */
public class RPOSnapshotManagerImpl implements RPOSnapshotManager, ManagementService, EventSubscriber {

    protected static Logger logger = Logger.getLogger("rposnapshot");
    /**
     * Read once when the class loads, with 5 minutes as the default passed to the lookup.
     */
    public static final int HIGH_FREQUENCY_DEFAULT_RPO_IN_MIN = Constants.getAsInt("pelvemex.repl.hfs.srm.default.rpo.threshold.minute",5);
    /**
     * Both fields are static, so every instance and subclass shares one singleton and one
     * persistence object, each created lazily under its own class lock.
     */
    protected static RPOSnapshotManager instance;
    protected static RPOSnapshotPersistence persistence;

    /**
     * The lock on the interface class means concurrent first calls build only one instance;
     * building it also subscribes it to events through init.
     */
    public static RPOSnapshotManager getInstance() {
        synchronized (RPOSnapshotManager.class) {
            if (instance == null) {
                instance = new RPOSnapshotManagerImpl();
            }
        }

        return instance;
    }

    protected RPOSnapshotManagerImpl() {
        init();
    }

    /**
     * The persistence object is created only if no earlier instance made one; this instance then
     * subscribes to the three selected event types with a null handback.
     */
    protected void init() {
        synchronized (RPOSnapshotPersistence.class) {
            if (persistence == null) {
                persistence = new RPOSnapshotPersistenceImpl();
            }
        }
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.HIGH_FREQUENCY_SNAPSHOT_VM_FILEPATH_TO_FS_UPDATE_REQUESTED);
        filter.select(EventType.HIGH_FREQUENCY_SNAPSHOT_VM_REMOVED);
        EventService.getInstance().subscribe(this, filter, null);
    }

    @Override
    public void accept(Event event, Object handback) {
        // Only the three selected event types are handled; any other type is ignored.
        final EventType type = event.getType();
        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                Log.log(Log.Message.SERVICE_STARTING, new Object[]{"Got HA_BECOME_PRIMARY event, restarting RPOSnapshotManagerService"});
                // Stop runs before start so the HA takeover follows the same path as a server
                // restart. Throwable is caught, so a failed restart is only logged and never
                // escapes event delivery.
                onServerStop();
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, new Object[]{"Successfully started: RPOSnapshotManagerService"});
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, new Object[]{"RPOSnapshotManagerService",
                        "Failed to start service when application becomes primary: " + Log.backtrace(t)});
            }
        } else if (type == EventType.HIGH_FREQUENCY_SNAPSHOT_VM_FILEPATH_TO_FS_UPDATE_REQUESTED) {
            // This check runs only when the JVM has assertions enabled.
            assert(event.getUserData() != null && (event.getUserData() instanceof String)) : "RPOSnapshotManager unable to process receveived event '" + type.name() + "'.  Missing Pelvemex UUID. ";
            final String hfsVmPelvemexUuid = (String)event.getUserData();
            // The called overload does not read its argument; it refreshes every enabled VM.
            updateHighFrequencyVMFilePathsToFS(hfsVmPelvemexUuid);
        } else if (type == EventType.HIGH_FREQUENCY_SNAPSHOT_VM_REMOVED) {
            assert(event.getUserData() != null && (event.getUserData() instanceof String)) : "RPOSnapshotManager unable to process receveived event '" + type.name() + "'.  Missing Pelvemex UUID. ";
            try {
                // Disabling passes pendingDeletion true, so the latest replica snapshot in the
                // inventory is left in place; a failure is logged and not rethrown.
                disableHighFrequencySnapshots((String)event.getUserData());
            } catch (RPOSnapshotException e) {
                logger.error("Failed to disable high frequency snapshot VM '" + (String)event.getUserData() + "' from event '" + type.name() + ", reason: " + Log.backtrace(e));
            }
        }
    }

    @Override
    public void onServerStart() throws Exception {
        logger.info("RPOSnapshotManager onServerStarted called");
        // Runs on every start, including the restart after this node becomes HA primary.
        persistence.reset();
    }

    @Override
    public void onServerStop() throws Exception {
    }

    /*
     * RPOSnapshotManager specific methods
     *
     */

    public UuidAssociation getUuidAssociation() {
        // These lookups sit behind overridable accessors, so a subclass can return other
        // instances.
        return UuidAssociation.getInstance();
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    protected SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    @Override
    public void updateHighFrequencyVMFilePathsToFS() {
        // Delegates with null; the one-argument form does not use its argument, so both do the
        // same work.
        updateHighFrequencyVMFilePathsToFS(null);
    }

    @Override
    public void updateHighFrequencyVMFilePathsToFS(String pelvemexUUID) {
        // When the file store is not accepting files, the method returns without logging or
        // touching any VM.
        final boolean filesystemIsDown = !Util.isRealstoreAcceptingFiles();
        if(filesystemIsDown) {
            return;
        }
        // Nothing is logged when no VM is enabled.
        final List<String> enabledTrintriUuids = getEnabledRPOVmPelvemexUuids();
        if(CollectionUtils.isNotEmpty(enabledTrintriUuids)) {
            final Map<String, List<String>> failedToUpdatePelvemexUuids = new HashMap<String, List<String>>();
            final List<String> successfullPelvemexUuids = new ArrayList<String>();

            // re-enable snapshot generation for every enabled VM so its file paths are refreshed
            for (String pelvemexUuid : enabledTrintriUuids) {
                try{
                    // Passing false skips the ad hoc snapshot that RHEV VMs would otherwise get
                    // before their file list is read. One VM's failure does not stop the others.
                    enableHighFrequencySnapshots(pelvemexUuid, false);
                    successfullPelvemexUuids.add(pelvemexUuid);
                } catch (Exception e) {
                    String err = e.toString();
                    // Failures are grouped by the exception's string form, so each distinct error
                    // is logged once with all its UUIDs. For example, three VMs failing with the
                    // same error give one entry listing all three, joined by commas.
                    List<String> failedPelvemexUuids = failedToUpdatePelvemexUuids.get(err);
                    if(failedPelvemexUuids == null) {
                        failedPelvemexUuids = new ArrayList<String>();
                    }
                    failedPelvemexUuids.add(pelvemexUuid);
                    failedToUpdatePelvemexUuids.put(err, failedPelvemexUuids);
                }
            }
            if(!failedToUpdatePelvemexUuids.isEmpty()) {
                for(String err : failedToUpdatePelvemexUuids.keySet()) {
                    final List<String> uuids = failedToUpdatePelvemexUuids.get(err);
                    Log.log(Log.Message.UPDATE_HIGH_FREQUENCY_VM_TO_FS_FAILED, new Object[]{StringUtils.join(uuids, ","), err});
                }
            }

            if(CollectionUtils.isNotEmpty(successfullPelvemexUuids)) {
                Log.log(Log.Message.UPDATE_HIGH_FREQUENCY_VM_TO_FS_COMPLETED, new Object[]{StringUtils.join(successfullPelvemexUuids, ",")});
            }
        }
    }

    @Override
    public String saveRPOSnapshot(RPOSnapshot model) throws RPOSnapshotException {
        return persistence.saveRPOSnapshot(model);
    }

    @Override
    public RPOSnapshot deleteRPOSnapshot(String vmPelvemexUuid, boolean pendingDeletion) throws RPOSnapshotException {
        final String deletionTypeStr = pendingDeletion ? "disabling" : "deleting";
        logger.debug("RPOSnapshotManager: " + deletionTypeStr + " high frequency snapshots for VM " + vmPelvemexUuid);
        try {
            // A VM with no record returns null before any inventory or service call, so deleting
            // an unknown VM does nothing.
            final RPOSnapshot existingRpoSnapshot = getRPOSnapshot(vmPelvemexUuid);
            if(existingRpoSnapshot == null) {
                return null;
            }

            if(pendingDeletion == false) {
                // Only a full delete removes the latest high frequency replica snapshot, found by
                // the instance UUID stored in the record; a disable leaves it.
                getSnapshotInventory().deleteLatestCreatedHighFrequencyReplSnapshot(existingRpoSnapshot.getVmInstanceUUID());
            }

            // The persisted record is changed before the service trigger is removed, so if the
            // service call below throws, the record change stays and the error is wrapped.
            final RPOSnapshot deletedRpoSnapshot = persistence.deleteRPOSnapshot(vmPelvemexUuid, pendingDeletion);

            // Remove trigger to generate high frequency snapshots on array...
            ServiceFactory.getSnapshotService().disableHighFrequencySnapshotCreation(new ArrayList<String>(Arrays.asList(vmPelvemexUuid)));
            logger.debug("Completed " + deletionTypeStr + " high frequency snapshot policy for for VM '" + vmPelvemexUuid + "'.");
            return deletedRpoSnapshot;
        } catch (final RPOSnapshotException e) {
            logger.error(deletionTypeStr + " high frequency snapshot persistence for VM " + vmPelvemexUuid + " failed, reason: " + e.toString());
            // The original message is kept when it is not blank; otherwise a generic message
            // naming the action and the VM is used.
            final String errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : "Error " + deletionTypeStr + " high frequency snapshot info for VM " + vmPelvemexUuid;
            throw new RPOSnapshotException(errMsg);
        } catch (final Exception e) {
            logger.error("Failed " + deletionTypeStr + " high frequency snapshots for VM " + vmPelvemexUuid + ", reason: " + e.toString());
            // Any other failure, including one from the inventory or the snapshot service, is
            // wrapped with its cause.
            throw new RPOSnapshotException(e);
        }
    }

    @Override
    public RPOSnapshot getRPOSnapshot(String vmPelvemexUuid) {
        return persistence.getRPOSnapshot(vmPelvemexUuid);
    }

    @Override
    public List<RPOSnapshot> getRPOSnapshots() {
        return persistence.getRPOSnapshots();
    }

    @Override
    public List<RPOSnapshot> getRPOSnapshotsByHypervisorType(HypervisorType type) {
        return persistence.getRPOSnapshotsByHypervisorType(type);
    }

    @Override
    public List<RPOSnapshot> getEnabledRPOSnapshots() {
        return persistence.getEnabledRPOSnapshots();
    }

    @Override
    public List<RPOSnapshot> getDisabledRPOSnapshots() {
        return persistence.getDisabledRPOSnapshots();
    }

    @Override
    public List<String> getEnabledRPOVmInstanceUuids() {
        return persistence.getEnabledRPOVmInstanceUuids();
    }

    @Override
    public List<String> getEnabledRPOVmPelvemexUuids() {
        return persistence.getEnabledRPOVmPelvemexUuids();
    }

    @Override
    public int getRPOSnapshotCount() {
        return persistence.getRPOSnapshotCount();
    }

    @Override
    public int getRPOSnapshotVmMax() {
        // -1 is returned when the per-model setting cannot be read.
        int snapshotHighFrequencyVmsMax = -1;
        try {
            snapshotHighFrequencyVmsMax = Constants.getPerModelAsInt("pelvemex.snapshot.high.frequency.vms.max");
        } catch (Exception e) {
            logger.debug("Error getting snapshot high frequency VMs max value from environment properties.");
        }
        return snapshotHighFrequencyVmsMax;
    }

    @Override
    public boolean allowRPOSnapshots() {
        // Returns false once the count reaches the max. If the lookup failed and returned -1, any
        // count of zero or more also gives false, so no new VMs are allowed.
        if (getRPOSnapshotCount() >= getRPOSnapshotVmMax()) {
            return false;
        }
        return true;
    }

    @Override
    public void disableHighFrequencySnapshots(String pelvemexUuid) throws RPOSnapshotException {
        // Disable and delete differ only in the pendingDeletion flag passed to deleteRPOSnapshot.
        deleteRPOSnapshot(pelvemexUuid, true);
    }

    @Override
    public void deleteHighFrequencySnapshots(String pelvemexUuid) throws RPOSnapshotException {
        deleteRPOSnapshot(pelvemexUuid, false);
    }

    @Override
    public void enableHighFrequencySnapshots(String pelvemexUuid, boolean initializeSnapshots) throws RPOSnapshotException {
        logger.debug("RPOSnapshotManager: enabling high frequency snapshots for VM " + pelvemexUuid);
        // The caller passes the VM's own UUID; the instance UUID is looked up first because the
        // hypervisor layer finds VMs by it.
        final String instanceUuid = getUuidAssociation().getInstanceUuid(pelvemexUuid);
        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
        if(vm == null) {
            throw new RPOSnapshotException("Unable to find a VM by instanceUuid '" + instanceUuid + "' to enable high frequency snapshots.");
        }

        // Both checks run before any snapshot or service call, so a missing or unsupported VM
        // fails without side effects.
        if (!vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {
            throw new RPOSnapshotException("Virtual machine does not support snapshot.");
        }

        if (vm.getHypervisorType() == HypervisorType.RHEV) {
            // optionally create a snapshot first, then refresh and re-fetch the VM
            if(initializeSnapshots) {
                // The retention of 1 is in minutes, as the parameter name states; if the snapshot
                // fails, the exception propagates before the refresh.
                createAdhocScheduledSnapshot(new ArrayList<String>(Arrays.asList(instanceUuid)), 1);
            }
            // Fetching the VM again means the file list below is read from the refreshed VM.
            getHypervisorMultiplexor().refreshVm(instanceUuid);
            vm = getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
        }

        // fileNames holds one inner list, this VM's paths, to match the single-element UUID list
        // sent to the service. It is the same list object as vmSnapshotFilePaths, so paths added
        // below appear in both.
        List<List<String>> fileNames = new ArrayList<List<String>>();
        List<String> vmSnapshotFilePaths = new ArrayList<String>();
        try {
                logger.debug("Obtaining snapshot filenames to enable high frequency snapshots for VM " + pelvemexUuid);
                // An empty or null collection throws rather than enabling with no files.
                final Collection<VirtualMachineFile> snapshotFiles = vm.snapshotFiles(false);
                if(CollectionUtils.isEmpty(snapshotFiles)) {
                    final String noSnapshotFilesErrMsg = "No snapshot files found to enable high frequency snapshots for " + vm.name();
                    logger.error(noSnapshotFilesErrMsg);
                    throw new RPOSnapshotException(noSnapshotFilesErrMsg);
                } else {
                    for(VirtualMachineFile vmFile : snapshotFiles) {
                        if(vm.getHypervisorType() == HypervisorType.RHEV) {
                            // RHEV uses only the file name, not the full path
                            File f = new File(vmFile.path());
                            vmSnapshotFilePaths.add(f.getName());
                        } else {
                            // Other hypervisor types keep the full path.
                            vmSnapshotFilePaths.add(vmFile.path());
                        }
                    }
                    fileNames.add(vmSnapshotFilePaths);
                }
        } catch (IncompleteVmException e) {
            logger.error("Failed to obtain snapshot filenames for VM " + pelvemexUuid + ", reason: " + e.toString());
            // An incomplete VM is reported as an RPOSnapshotException, with the original exception
            // as cause.
            throw new RPOSnapshotException(e);
        }

        // Attributes are built from the refreshed VM and marked as a replica.
        final SnapshotAttributes attr = createOneMinuteSnapshotAttributes(vm, true);
        // Now add/set the vm file names
        if(vm.getHypervisorType() == HypervisorType.HYPERV) {
            // Hyper-V and generic paths are converted to file names using the instance UUID, and
            // an empty result aborts. For types other than these and RHEV, setFilePaths is not
            // called, and the paths reach the service only through fileNames.
            final List<String> vmSnapshotFileNames = SnapshotUtils.buildFileNamesFromSnapshotFilePaths(vm.getHypervisorType(), vmSnapshotFilePaths, instanceUuid);
            if(CollectionUtils.isNotEmpty(vmSnapshotFileNames)) {
                attr.setFilePaths(vmSnapshotFileNames);
            } else {
                throw new RPOSnapshotException("Unable to initiate 1-minute snapshot for " + vm.getHypervisorType().name() + " VM '" + vm.name() + "'.  No snapshot files found.");
            }
        } else if(vm.getHypervisorType() == HypervisorType.RHEV) {
            attr.setFilePaths(vmSnapshotFilePaths);
            // RHEV keeps the bare names gathered above and logs them with the VM name.
            Log.log(Log.Message.WF_RHEV_HIGHFREQ_VM_SNAPSHOT_FILENAMES, new Object[]{vm.name(), StringUtils.join(vmSnapshotFilePaths, ", ")});
        } else if(vm.getHypervisorType() == HypervisorType.GENERIC) {
            final List<String> vmSnapshotFileNames = SnapshotUtils.buildFileNamesFromSnapshotFilePaths(vm.getHypervisorType(), vmSnapshotFilePaths, instanceUuid);
            if (CollectionUtils.isNotEmpty(vmSnapshotFileNames)) {
                attr.setFilePaths(vmSnapshotFileNames);
            } else {
                throw new RPOSnapshotException("Unable to initiate 1-minute snapshot for " + vm.getHypervisorType().name() + " VM '" + vm.name() + "'.  No snapshot files found.");
            }
        }

        // One set of time parameters is paired with the single attribute set; the four lists
        // passed below each have one element, aligned by position.
        final SnapshotCreationTimeParameters timeParams = new SnapshotCreationTimeParameters(60, 60, 60);
        try {
            ServiceFactory.getSnapshotService().enableHighFrequencySnapshotCreation(new ArrayList<String>(Arrays.asList(pelvemexUuid)), fileNames, new ArrayList<SnapshotAttributes>(Arrays.asList(attr)),
                    new ArrayList<SnapshotCreationTimeParameters>(Arrays.asList(timeParams)));
            logger.debug("RPOSnapshotManager: completed enabling high frequency snapshots for VM " + pelvemexUuid);
        } catch (Exception e) {
            logger.error("Failed to enable snapshot filenames for VM " + pelvemexUuid + ", reason: " + e.toString());
            // Any service failure is wrapped with its cause.
            throw new RPOSnapshotException(e);
        }
    }

    /**
     * Builds attributes for one snapshot of the given VM, taking the creation time from the
     * current clock and using the internal audit user as creator.
     */
    protected SnapshotAttributes createOneMinuteSnapshotAttributes(VirtualMachine vm, boolean isReplica) {
        final String creatorUserName = RbacManagerImpl.getInstance().getInternalOpAuditEventUserName();
        final String vmName = vm.name();
        final String instanceUuid = vm.uuid();
        final String pelvemexUuid = vm.getPelvemexUuid();
        String tags = null;

        final SnapshotDeletionPolicy deletionPolicy = SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        final SnapshotKind snapshotKind = SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT;
        final long now = System.currentTimeMillis();
        // The expiration is one minute after creation; for example, now = 1,000,000 ms gives
        // 1,060,000 ms. A replica is kept as many minutes.
        final long expiration = now + 60000L;

        // VMware format is the default for any type other than RHEV, Hyper-V and generic. Only
        // generic VMs get a tag, which is passed into the snapshot metadata.
        SnapshotFormatInfo formatInfo = new SnapshotFormatInfo(SnapshotFormat.VMWARE_SNAPSHOT, (byte)0);
        if(vm.getHypervisorType() == HypervisorType.RHEV) {
            formatInfo = new SnapshotFormatInfo(SnapshotFormat.RHEV_SNAPSHOT, (byte)0);
        } else if(vm.getHypervisorType() == HypervisorType.HYPERV) {
            formatInfo = new SnapshotFormatInfo(SnapshotFormat.HYPERV_SNAPSHOT, (byte)0);
        } else if(vm.getHypervisorType() == HypervisorType.GENERIC) {
            formatInfo = new SnapshotFormatInfo(SnapshotFormat.GENERIC_SNAPSHOT, (byte)0);
            tags="generic";
        }
        String snapshotName = "High frequency snapshot";

        // Check to see if the source VM is part of a failover group...
        final ServiceGroup svg = ServiceGroupManagerImpl.getInstance().lookupServiceGroup(vm.getPelvemexUuid());
        if(svg != null) {
            snapshotName = "Failover group high frequency";
        }
        // True only when the VM's support mode reports missing disks; the flag is passed into the
        // attributes.
        boolean isIncompleteVm = (vm.supportMode() == SupportMode.SUPPORT_MODE_MISSING_DISKS);
        // The retention argument works out to (1,060,000 - 1,000,000) / 60000 = 1 for the example
        // times, matching the one-minute expiration.
        return new SnapshotAttributes(snapshotName, creatorUserName, vmName, pelvemexUuid, false, now, expiration, 0, deletionPolicy, snapshotKind,
                SnapshotErrorCode.NO_ERROR, 0L, null, false, isReplica, false, (expiration - now) / 60000L, new ArrayList(), new ArrayList(),
                SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION, instanceUuid, null, now, formatInfo, -1L, 0L, isIncompleteVm, SnapshotUtils.buildSnapshotMetadataForVm(instanceUuid,tags), -1L, SnapshotUtils.getLocalCloudBackupInfo(), 0L, 0L);
    }

    /**
     * Takes one crash-consistent snapshot for each instance UUID and throws unless every request
     * succeeds.
     */
    @Override
    public void createAdhocScheduledSnapshot(List<String> instanceUuids, int retentionInMin) throws RPOSnapshotException {
        // With assertions disabled, an empty list gives zero requests, and the final count check
        // then passes because 0 equals 0.
        assert CollectionUtils.isNotEmpty(instanceUuids) : "Create adhoc scheduled snapshots expects a non-empty array of RPOSnapshots.";
        final int numVmsRequested = instanceUuids.size();

        logger.debug("Scheduling Ad-hoc snapshots for " + numVmsRequested + " high frequency snapshot enabled VMs.");
        final List<SnapshotCreateRequest> requests = new ArrayList<SnapshotCreateRequest>();
        for (String instanceUuid : instanceUuids) {
            final SnapshotCreateRequest req = new SnapshotCreateRequest(
                    instanceUuid, "Schedule-generated snapshot", SnapshotConsistency.CRASH_CONSISTENT, retentionInMin, retentionInMin);
            requests.add(req);
        }

        final String userName = RbacManagerImpl.getInstance().getInternalOpAuditEventUserName();
        List<Tuple<SnapshotGlobalIdWrapper, String>> resultList = null;
        try {
            // The event and log entry are sent as soon as this call returns, before the per-VM
            // results are checked, so they list every requested VM even if some failed.
            resultList = getSnapshotManager().createVmSnapshots(userName, requests, true);

            // Send snapshot created event
            SnapshotEventInfo info = new SnapshotEventInfo();
            info.setVmIds(new HashSet<String>(instanceUuids));
            final Event event = new Event(EventType.SNAPSHOT_CREATED, info, EventPriority.LOW);
            EventService.getInstance().publish(event);
            Log.log(Log.Message.WF_SNAPSHOT_HIGHFREQ_CREATED_ADHOC_SNAPSHOTS, new Object[] { StringUtils.join(instanceUuids, ",") });
        } catch (Exception e) {
            logger.error("Failed to create snapshots for high frequency snapshot enabled VMs: " + Log.backtrace(e));
            throw new RPOSnapshotException("Failed to create snapshots for high frequency snapshot enabled VMs: " + e.getMessage());
        }

        final List<String> successfulSnapshotVmInstanceUuids = new ArrayList<String>();
        if (resultList != null && CollectionUtils.isNotEmpty(resultList)) {
            // Results are matched to requests by index, so they must come back in request order;
            // any requests past the end of a shorter result list are not counted.
            for (int i=0; i < resultList.size(); i++) {
                final String instanceUuid = requests.get(i).getSourceVmUUID();
                final Tuple<SnapshotGlobalIdWrapper, String> tuple = resultList.get(i);
                if (tuple == null) {
                    logger.error("Snapshot failed for high frequency snapshot enabled VM: " + instanceUuid + ":null-tuple");
                } else if (tuple.getT0().getCreatorSnapshotId() == -1L) {
                    logger.error("Snapshot failed for high frequency snapshot enabled VM: " + instanceUuid + ":" + tuple.getT1());
                } else {
                    successfulSnapshotVmInstanceUuids.add(instanceUuid);
                }
            }
            if (CollectionUtils.isNotEmpty(successfulSnapshotVmInstanceUuids)) {
                logger.debug("Successfully created snapshots for high frequency snapshot enabled VMs: [" + StringUtils.join(successfulSnapshotVmInstanceUuids, ", ") + "].");
            }
        }

        final int numSuccessfulScheduled = successfulSnapshotVmInstanceUuids.size();
        // Any shortfall throws. For example, 3 requested with 2 successful fails the whole call,
        // and so does a null or empty result list, which leaves 0 successful.
        if (numSuccessfulScheduled != numVmsRequested) {
            final String rpoSnapshotErrMsg = "Failed to create snapshots for high frequency snapshot enabled VMs";
            throw new RPOSnapshotException(rpoSnapshotErrMsg);
        }
    }
}
