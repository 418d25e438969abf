/*
 * Serves a storage replication adapter. It reports this array and its peers, lists failover groups
 * as source or target devices, runs failover, test failover and cleanup, reverses or restores
 * replication, starts and tracks one-off syncs, and answers JSON support commands. Each public
 * operation loops over the requested group ids and hands the real work to the recovery manager. It
 * turns each group's outcome into an SraDevice that carries either a success, a recovery point, a
 * snapshot or sync status, or an SraError, so a group's recovery error is reported beside the
 * other groups' results. Collaborators are reached through protected getters that a subclass can
 * replace. The single instance counts as ready only after the file-system service start event has
 * arrived.
 */
package com.pelvemex.recovery;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraArray;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraArrayModel;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraArrayResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraCommonFailoverResults;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraDevice;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraDeviceIdentity;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraDeviceResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraDeviceSync;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraError;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraFailoverResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraPeerArray;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraPrepareFailoverResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraPrepareFailoverSyncCommonResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraPrepareRestoreReplicationResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraPrepareReverseReplicationResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraQuerySyncStatusResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraRecoveryPoint;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReplicatedDevices;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReplicationSettings;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReplicationSettingsDevice;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReplicationSettingsDevices;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReplicationSettingsResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReplicationSettingsWrapper;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReplicationSoftware;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraRestoreReplicationResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraReverseReplicationResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraSnapshot;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraSourceDevice;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraStoragePort;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraSuccess;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraSupportResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraSyncOnceResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraTestFailoverStartResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraTestFailoverStopResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraUpdateReplicationResults;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraVmImageConsistencyEnabled;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.AuditEvent;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.job.JobService;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.recovery.FailoverWorkflow;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.synconce.SynconceWorkflow;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.v310.PelvemexSystemCredentialsProvider;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.recovery.model.sra.PrepareFailoverSyncDevice;
import com.pelvemex.recovery.model.sra.PrepareFailoverSyncParams;
import com.pelvemex.recovery.model.sra.ReplicationDevice;
import com.pelvemex.recovery.model.sra.ReplicationParams;
import com.pelvemex.recovery.model.sra.ReplicationSettings;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.capability.repl.ReplCapabilityConfig;
import com.pelvemex.svg.model.capability.snapshot.SnapshotScheduleConfig;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.v310.Adapter;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Storage Replication Adapter (SRA) implementation
 */
public class SraManagerImpl implements SraManager, EventSubscriber {
    /**
     * Upper bound for the polling in waitForFailover. With the 5000 ms period below, the loop
     * sleeps at most 60 times: after 59 sleeps the total of 295000 ms is still below this limit,
     * so one more sleep runs and counting stops at 300000 ms.
     */
    private static long FAILOVER_WAIT_TIME_IN_MILLI_SECONDS = 299990;
    /**
     * Poll interval of waitForFailover. The counter grows by this amount after each sleep, so
     * changing it also changes how many polls fit below the limit above.
     */
    private static long FAILOVER_WAIT_PERIOD_IN_MILLI_SECONDS = 5000;
    protected static String DR_IP_TUNABLE_NAME = Constants.get("dr.ip.tunable.name");

    /**
     * Selects the branch runFailover takes for each target group. The public failover,
     * testFailoverStart and testFailoverStop methods each pass exactly one of these values.
     */
    private enum FailoverType {
        FAILOVER,
        TEST_START,
        TEST_STOP
    }

    /**
     * Selects which recovery manager call updateReplication makes for each device. Only REVERSE
     * adds the sleep that runs after the whole batch.
     */
    private enum UpdateReplicationType {
        PREPARE_REVERSE,
        REVERSE,
        PREPARE_RESTORE,
        RESTORE
    }

    /**
     * All logging in this class goes to the recovery logger category, including the debug
     * backtraces written when per-group errors are turned into SraError objects.
     */
    protected static Logger logger = Logger.getLogger("recovery");
    /**
     * Client cache filled on first use by getSuperblockService and reused afterwards. Because it
     * is protected and static, a subclass can assign it before first use to replace the client.
     */
    protected static SuperBlockSvc.Iface superblockService;

    /**
     * Lazily created singleton, assigned only inside the lock in getInstance.
     */
    private static SraManager instance;
    /**
     * Set to true by accept when the file-system service start event arrives. No code in this
     * class sets it back to false.
     */
    private final AtomicBoolean isReady = new AtomicBoolean(false);

    /**
     * Creates the singleton on the first call while holding a lock on the SraManager interface
     * class, so concurrent first callers get the same instance and the constructor's event
     * subscription runs only once.
     */
    public static SraManager getInstance() {
        synchronized (SraManager.class) {
            if (instance == null) {
                instance = new SraManagerImpl();
            }
        }
        return instance;
    }

    /**
     * Protected constructor
     */
    protected SraManagerImpl() {
        // Subscribing from the constructor means readiness is tracked from the moment the
        // singleton exists. A subclass that overrides init without this subscription leaves
        // isReady false unless accept is called some other way.
        init();
    }

    /**
     * Override this method in tests for lazy init
     */
    protected void init() {
        // Only the file-system service start event is selected, so accept receives no other event
        // type through this subscription.
        EventSelector filter = new EventSelector();
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);
    }

    protected RecoveryManager getRecoveryManager() {
        return RecoveryManagerImpl.getInstance();
    }

    protected ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    protected SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    protected JobService getJobService() {
        return JobService.getInstance();
    }

    protected ServiceGroupManager getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    protected SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    /**
     * Fetches the client from the service factory only while the static cache is null. Every later
     * call, from static or instance code, gets the cached client back.
     */
    protected static SuperBlockSvc.Iface getSuperblockService() {
        if (superblockService == null) {
            superblockService = ServiceFactory.getSuperblockService();
        }
        return superblockService;
    }

    /**
     * Marks the manager ready when the file-system service start event arrives. Any other event
     * type leaves the flag as it was, and a repeated start event just sets it to true again.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        if (type == EventType.FS_THRIFT_SERVER_STARTED) {
            isReady.set(true);
        }
    }

    @Override
    public boolean isReady() {
        return isReady.get();
    }

    /**
     * Builds a replicated device containing the exported device and unique
     * identifier.
     *
     * @param fog
     *            The FailoverGroup used to retrieve identifying information
     * @return A replicated device core component in the SRA model.
     */
    protected SraDevice buildSraTargetDevice(FailoverGroup fog) {
        SraDevice targetDevice = new SraDevice();

        // The device key is the target key stored in the group's SrmConfig, so that config must be
        // non-null here. discoverDevices later replaces this key for former primaries.
        targetDevice.setKey(fog.getSrmConfig().getSrmTargetKey());
        logger.debug("buildSraTargetDevice,targetDevice" + targetDevice.getKey());
        targetDevice.setName(fog.getName());

        // Only the two secondary-side states are reported read-only. Every other state, including
        // a null state, takes the read-write branch.
        if ((fog.getState() == DRFailoverState.FailoverNormalSecondary)
                || (fog.getState() == DRFailoverState.FailoverFormerPrimaryExpectingReverse)) {
            // failover has NOT occurred. Current status is mirrored to secondary. Thus,
            // state is read-only
            targetDevice.setState("read-only");
        } else {
            targetDevice.setState("read-write");
        }

        // Set the NFS Name with the subdirectory for the failover group/service group
        SraDeviceIdentity deviceIdentity = new SraDeviceIdentity();
        // No separator is inserted here, unlike getNfsAbsolutePath, which adds "/pelvemex/". Any
        // slash between the prefix and the subdir must come from getDestSubdir.
        deviceIdentity.setNfsName("/pelvemex"
                + fog.getDestSubdir());
        targetDevice.setIdentity(deviceIdentity);

        return targetDevice;
    }

    /**
     * Discovers the local array and its peer arrays.
     */
    @Override
    public SraResponse discoverArrays() throws SraException {
        // Builds one array entry for this system: its file-system UUID is the id and its hostname
        // is the name. Every known peer UUID other than its own is then attached. With no peers at
        // all, the method returns a response that holds only an error and no arrays.
        getRecoveryManager().logDebugMessage("discoverArrays: invoked");

        getRecoveryManager().logOperationMessage(
                Log.Message.SRA_DISCOVER_ARRAYS_COMMENCE_EVENT);

        SraArrayResponse response = new SraArrayResponse();

        SraArray sraArray = new SraArray();
        try {
            // The local file-system UUID doubles as the array id. discoverDevices compares it
            // against each group's local UUID, and the support device list passes it in as
            // arrayId.
            String filesystemId = getSuperblockService().getFilesystemUUID();
            String modelName = "Pelvemex";
            String osVersion = Platform.get().getPlatformSoftwareVersion();
            String vendorModelName = "Pelvemex, Inc.";
            String replSoftwareName = "Pelvemex Replication Software";

            SraArrayModel sraArrayModel = new SraArrayModel();
            sraArrayModel.setName(modelName);
            sraArrayModel.setVendor(vendorModelName);
            sraArray.setModel(sraArrayModel);
            sraArray.setId(filesystemId);

            String hostname = Platform.get().getHostname();
            sraArray.setName(hostname);
            SraReplicationSoftware sraReplSoftware = new SraReplicationSoftware();
            sraReplSoftware.setName(replSoftwareName);
            sraReplSoftware.setVersion(osVersion);
            sraArray.setReplicationSoftware(sraReplSoftware);

            // add in peer list
            List<SraPeerArray> peerArrays = new ArrayList<>();
            List<String> peerFilesystemUuids = getRecoveryManager().getPeerFilesystemIds();

            // A non-empty peer list can still produce zero peer arrays if every entry equals the
            // local id. That case is reported as success with an empty peer list, not as the
            // no-peers error below.
            if (CollectionUtils.isNotEmpty(peerFilesystemUuids)) {
                for (String peer : peerFilesystemUuids) {
                    if (!peer.equals(filesystemId)) {
                        SraPeerArray sraPeerArray = new SraPeerArray();
                        sraPeerArray.setId(peer);
                        peerArrays.add(sraPeerArray);
                    }
                }
                // The success event lists the raw peer ids as returned by the recovery manager,
                // not the filtered peerArrays list, so the local id appears in it if the manager
                // returned it.
                RecoveryManagerImpl.logRecoveryDebugMessage(getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_DISCOVER_ARRAYS_SUCCESS_EVENT,
                        StringUtils.join(peerFilesystemUuids, ",")));
                sraArray.setPeerArrays(peerArrays);
            } else {
                // Returning here skips setArrays, so the response carries only the error. The
                // complete event is still logged on this path, just before the return.
                SraError error = new SraError();
                error.setDescription("Unable to discover any peer arrays.");
                error.setFixHint("Please ensure that service group(s) have been created on the "
                        + "source VMstore, VMs have been placed in those groups and the VMs have been "
                        + "successfully replicated to the destination.");
                response.setError(error);

                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_DISCOVER_ARRAYS_COMPLETE_EVENT);

                return response;
            }
        } catch (Exception e) {
            // Any failure, including the superblock and platform lookups, is logged as a failed
            // discovery and rethrown wrapped in SraException, so no partial response reaches the
            // caller.
            getRecoveryManager().logOperationMessage(
                    Log.Message.SRA_DISCOVER_ARRAYS_FAILED_EVENT, e.getMessage());
            logger.debug(Log.backtrace(e));
            throw new SraException(e);
        }

        response.setArrays(Arrays.asList(sraArray));

        getRecoveryManager().logOperationMessage(
                Log.Message.SRA_DISCOVER_ARRAYS_COMPLETE_EVENT);

        return response;
    }

    /**
     * Discovers devices for a given local and remote array.
     *
     * @param arrayId
     *            The local array id.
     * @param peerArrayId
     *            The remote array id.
     * @return The replicated devices.
     * @throws SraException
     */
    @Override
    public SraResponse discoverDevices(String arrayId, String peerArrayId)
            throws SraException {

        // Narrows the groups returned by the recovery manager to those that match the requested
        // array pair. Each matching group's failover state then decides whether it becomes a
        // source device, a target device or nothing. The finally block logs the outcome even when
        // an exception escapes.
        getRecoveryManager().logDebugMessage("discoverDevices: invoked");

        getRecoveryManager().logOperationMessage(
                Log.Message.SRA_DISCOVER_DEVICES_COMMENCE_EVENT,
                arrayId, peerArrayId);

        SraDeviceResponse deviceResponse = new SraDeviceResponse();
        SraReplicatedDevices replicatedDevices = new SraReplicatedDevices();
        deviceResponse.setReplicatedDevices(replicatedDevices);

        List<SraSourceDevice> sourceDevices = new ArrayList<>();
        List<SraDevice> targetDevices = new ArrayList<>();

        try {
            // set the storage ports, does not matter if there are no source or target
            // devices, we still need to return this
            replicatedDevices.setStoragePorts(getStoragePorts());

            // The list of failover groups that have an intersection with the list
            // of replicated devices is what we want to return back as devices
            // (pending valid input args)
            Collection<FailoverGroup> serviceGroups = getRecoveryManager()
                    .discoverDevices();

            // Returning here still runs the finally block, so the empty-sources, empty-targets and
            // complete events are logged for this call as well.
            if (CollectionUtils.isEmpty(serviceGroups)) {
                logger.warn("Empty service groups list passed into discoverDevices, returning response with an empty list");
                return deviceResponse;
            }

            for (FailoverGroup fog : serviceGroups) {
                // check to see if the incoming local filesystem id matches
                // either parameters
                if (StringUtils.isEmpty(fog.getLocalFilesystemUuid())) {
                    logger.warn("FailoverGroup.localFilesystemUuid was set to null for group "
                            + fog.getName()
                            + " with id "
                            + fog.getId()
                            + ", this indicates a problem in the service group setup");
                    continue;
                }

                // A group qualifies when its local UUID equals either argument, so the same group
                // can appear whether the caller passes this array as the local id or as the peer
                // id.
                if (!fog.getLocalFilesystemUuid().equals(arrayId)
                        && !fog.getLocalFilesystemUuid().equals(peerArrayId)) {
                    RecoveryManagerImpl.logRecoveryDebugMessage("FailoverGroup " + fog.getName()
                            + " with id " + fog.getId()
                            + " has a localFilesystemUuid "
                            + fog.getLocalFilesystemUuid()
                            + "  that does not match either local arrayId "
                            + arrayId
                            + " or peerArrayId "
                            + peerArrayId
                            + ", ignoring it");
                    // peer id doesn't match, move on to the next one
                    continue;
                }

                RecoveryManagerImpl.logRecoveryDebugMessage("FailoverGroup " + fog.getName()
                        + " with id " + fog.getId() + " has a localFilesystemUuid "
                        + fog.getLocalFilesystemUuid() + " and peerArrayId "
                        + fog.getPeerFileSystemUuids());

                // check to ensure that this filesystem is in fact something we
                // should discover
                if (!CollectionUtils.isEmpty(fog.getPeerFileSystemUuids())) {
                    boolean toAddGroup = false;
                    for (String peerFilesystemUuid : fog.getPeerFileSystemUuids()) {
                        if ((peerFilesystemUuid != null)
                                && peerFilesystemUuid.equals(peerArrayId)) {
                            toAddGroup = true;
                        }
                    }

                    if (!toAddGroup) {
                        // remote peer id isn't in current list, move on
                        continue;
                    }
                }

                // At this point, the incoming local and remote array IDs are valid
                // for this service group.

                // construct source devices in each case and populate the
                // target devices and device states
                SraDevice targetDevice = null;
                SraSourceDevice sourceDevice = null;
                SraDeviceIdentity deviceIdentity = null;

                // A target device is built for every qualifying group before the state switch.
                // Each branch below then clears or adjusts fields, so anything set by
                // buildSraTargetDevice reaches the response unless a branch clears it.
                targetDevice = buildSraTargetDevice(fog);

                // Log the state of the failover group
                String fogState = (fog.getState() != null) ? fog.getState().name() : "Unknown";
                RecoveryManagerImpl.logRecoveryDebugMessage("Discover devices found failover group '"
                        + fog.getId() + "' in state '" + fogState + "'.");

                // Providing device details that are different based on the state of the failover operation
                // which will then be displayed in SRM
                switch (fog.getState()) {
                case FailoverInTestFailover:
                    // Failover has occurred for test scenario and info are processed by target
                    // device so that snapshot can be added.
                    targetDevice.setIdentity(null);
                    targetDevice.setState(null);
                    // With identity and state cleared above, the key, the name and this snapshot
                    // are all that describe the test copy. The snapshot carries the live
                    // destination path and the recovery point derived from the group's replicated
                    // VMs.
                    addSnapshotToTargetDevice(targetDevice, fog);
                    targetDevices.add(targetDevice);
                    break;

                case FailoverPromotedSecondary:
                    // Failover has occurred live scenario is processed by target device so
                    // the name can be updated with the live destination.
                    targetDevice.setId(fog.getId());
                    String liveDestSubDir = fog.getLiveDestSubdir();
                    if (StringUtils.isEmpty(liveDestSubDir)) {
                        logger.warn("Live dest subdir for service group " + fog.getName() + " is empty ");
                        break;
                    }
                    // The NFS name becomes the absolute path of the live subdir, as built by
                    // getNfsAbsolutePath.
                    targetDevice.getIdentity().setNfsName(getNfsAbsolutePath(fog.getLiveDestSubdir()));
                    targetDevices.add(targetDevice);
                    break;

                case FailoverNormalSecondary:
                case FailoverFormerPrimaryExpectingReverse:
                    // Failover has NOT occurred, or the former primary is expecting a
                    // reverse; either way it is reported as a target device.
                    targetDevice.setIdentity(null);
                    targetDevice.setState(null);

                    // For a former primary, the stored key is replaced by the one read from the
                    // file system's replication status. If no key can be found, the catch below
                    // leaves the group out of the response entirely.
                    if (fog.getState() == DRFailoverState.FailoverFormerPrimaryExpectingReverse) {
                        try {
                            RecoveryManagerImpl.logRecoveryDebugMessage("Group " + fog.getName()
                                    + " with id " + fog.getId()
                                    + " is in FailoverFormerPrimaryExpectingReverse "
                                    + " state with old srmTargetKey " + targetDevice.getKey());
                            targetDevice.setKey(getRealtimeSrmTargetKey(fog.getId()));
                            RecoveryManagerImpl.logRecoveryDebugMessage("Group " + fog.getName()
                                    + " with ID " + fog.getId() + " got new srmTargetKey "
                                    + targetDevice.getKey());
                            targetDevices.add(targetDevice);
                        } catch (SraException e) {
                            // Can't find ReplVmConfig associated with group Primary.
                            logger.warn("Group " + fog.getName()
                                    + " with ID " + fog.getId()
                                    + " is in FailoverFormerPrimaryExpectingReverse state "
                                    + " but failed to find realtime srmTargetKey for it");
                            break;
                        }
                    } else {
                        targetDevices.add(targetDevice);
                    }
                    break;

                case FailoverNone:
                case FailoverPrimary:
                case FailoverPrimaryPreparingToFailOver:
                    // A source device carries the group id and name directly. Its nested target
                    // device keeps only the key after the fields are cleared below.
                    sourceDevice = new SraSourceDevice();
                    sourceDevice.setId(fog.getId());
                    sourceDevice.setName(fog.getName());

                    // A group preparing to fail over is read-only; otherwise provide
                    // the read-write path.
                    if (fog.getState() == DRFailoverState.FailoverPrimaryPreparingToFailOver) {
                        sourceDevice.setState("read-only");
                    } else {
                        sourceDevice.setState("read-write");
                        deviceIdentity = new SraDeviceIdentity();
                        deviceIdentity.setNfsName(getNfsAbsolutePath(fog.getSourceSubdir()));
                        sourceDevice.setIdentity(deviceIdentity);
                    }

                    // Set target device to source device as we don't want to display
                    //  that information
                    targetDevice.setIdentity(null);
                    targetDevice.setName(null);
                    targetDevice.setState(null);

                    sourceDevice.setTargetDevice(targetDevice);
                    sourceDevices.add(sourceDevice);
                    break;

                default:
                    break;
                }
            }

            // These setters run only when a list has entries, so an empty category leaves the
            // response with whatever default value it already had.
            if (CollectionUtils.isNotEmpty(sourceDevices)) {
                replicatedDevices.setSourceDevices(sourceDevices);
            }
            if (CollectionUtils.isNotEmpty(targetDevices)) {
                replicatedDevices.setTargetDevices(targetDevices);
            }
        } finally {
            // Log a message at the end of the discover device operation
            // describing what source and target devices were returned
            if (CollectionUtils.isEmpty(sourceDevices)) {
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_DISCOVER_DEVICES_EMPTY_SOURCES_EVENT,
                        arrayId);
            } else {
                List<String> sourceDeviceIds = new ArrayList<>();
                for (SraSourceDevice srcDevice : sourceDevices) {
                    sourceDeviceIds.add(srcDevice.getId());
                }
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_DISCOVER_DEVICES_SOURCES_SUCCESS_EVENT,
                        StringUtils.join(sourceDeviceIds, ","),
                        arrayId);
            }

            if (CollectionUtils.isEmpty(targetDevices)) {
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_DISCOVER_DEVICES_EMPTY_TARGETS_EVENT, arrayId);
            } else {
                // Target devices are joined through their string form, so the text of this event
                // depends on SraDevice's toString.
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_DISCOVER_DEVICES_TARGETS_SUCCESS_EVENT,
                        StringUtils.join(targetDevices, ","),
                        arrayId);
            }

            getRecoveryManager().logOperationMessage(
                    Log.Message.SRA_DISCOVER_DEVICES_COMPLETE_EVENT,
                    arrayId, peerArrayId);
        }

        return deviceResponse;
    }

    /**
     * Performs failover on list of target groups
     *
     * @param targetGroups
     *            The list of target groups.
     * @return The failover response.
     * @throws SraException
     */
    @Override
    public SraResponse failover(List<SrmTargetGroup> targetGroups)
            throws SraException {
        getRecoveryManager().logDebugMessage("failover: invoked");

        SraFailoverResponse failoverResponse = new SraFailoverResponse();
        // All three failover entry points share runFailover. They differ only in the type they
        // pass and in the response class that wraps the common results.
        SraCommonFailoverResults commonFailoverResults = runFailover(targetGroups,
                FailoverType.FAILOVER);
        failoverResponse.setCommonFailoverResults(commonFailoverResults);

        return failoverResponse;
    }

    /**
     * Performs test failover from primary to secondary.
     *
     * @param targetGroups
     *            The list of target groups.
     * @return The test failover start.
     * @throws SraException
     */
    @Override
    public SraResponse testFailoverStart(List<SrmTargetGroup> targetGroups)
            throws SraException {
        getRecoveryManager().logDebugMessage("testFailoverStart: invoked");

        SraTestFailoverStartResponse testFailoverStartResponse = new SraTestFailoverStartResponse();
        // TEST_START makes runFailover wait for the workflow and attach a test snapshot with its
        // recovery point to each target device.
        SraCommonFailoverResults commonFailoverResults = runFailover(targetGroups,
                FailoverType.TEST_START);
        testFailoverStartResponse.setCommonFailoverResults(commonFailoverResults);

        return testFailoverStartResponse;
    }

    /**
     * Stops the failover test cycle allowing the environment to
     * return to normal. This "cleanup" operation is targeted at removing the test
     * virtual machines (snapshots) on the secondary site
     *
     * @param targetGroups
     *            The list of target groups.
     * @return The test failover stop.
     * @throws SraException
     */
    @Override
    public SraResponse testFailoverStop(List<SrmTargetGroup> targetGroups)
            throws SraException {
        getRecoveryManager().logDebugMessage("testFailoverStop: invoked");
        SraTestFailoverStopResponse testFailoverStopResponse = new SraTestFailoverStopResponse();
        // TEST_STOP calls the recovery manager without waiting on any workflow, and marks a device
        // successful as soon as that call returns.
        SraCommonFailoverResults commonFailoverResults = runFailover(targetGroups,
                FailoverType.TEST_STOP);
        testFailoverStopResponse.setCommonFailoverResults(commonFailoverResults);
        return testFailoverStopResponse;
    }

    /**
     * Prepares the target storage to resume array-based replication from a new
     * source. Through this method, the target is instructed to prepare for reverse
     * replication.
     *
     * @param replicationParams
     *            The list of device ids and replication settings.
     * @return The restore operations.
     * @throws SraException
     */
    @Override
    public SraResponse prepareReverseReplication(
            ReplicationParams replicationParams) throws SraException {
        getRecoveryManager().logDebugMessage(
                "prepareReverseReplication: invoked");
        SraPrepareReverseReplicationResponse response = new SraPrepareReverseReplicationResponse();
        // Each of the four replication entry points is a thin wrapper. updateReplication handles
        // the devices in request order and records a success or an error for each one.
        response.setUpdateReplicationResults(updateReplication(replicationParams,
                UpdateReplicationType.PREPARE_REVERSE));
        return response;
    }

    /**
     * Reverses array-based replication from the current secondary to the primary.
     *
     * @param replicationParams
     *            The list of device ids and replication settings.
     * @return The reverse operations.
     * @throws SraException
     */
    @Override
    public SraResponse reverseReplication(ReplicationParams replicationParams)
            throws SraException {
        getRecoveryManager().logDebugMessage("reverseReplication: invoked");
        SraReverseReplicationResponse response = new SraReverseReplicationResponse();
        // REVERSE is the only type whose batch ends with a configurable sleep, so this call blocks
        // for at least that long after the last device has been processed.
        response.setUpdateReplicationResults(updateReplication(replicationParams,
                UpdateReplicationType.REVERSE));
        return response;
    }

    /**
     * Restores array-based replication from the current secondary to the primary.
     *
     * @param replicationParams
     *            The list of device ids and replication settings.
     * @return The restore operations.
     * @throws SraException
     */
    @Override
    public SraResponse restoreReplication(ReplicationParams replicationParams)
            throws SraException {
        getRecoveryManager().logDebugMessage("restoreReplication: invoked");
        SraRestoreReplicationResponse response = new SraRestoreReplicationResponse();
        response.setUpdateReplicationResults(updateReplication(replicationParams,
                UpdateReplicationType.RESTORE));
        return response;
    }

    /**
     * Prepares the target storage to resume array-based replication from the
     * previous secondaries. Instructs previous secondaries to prepare for reverse
     * replication.
     *
     * @param replicationParams
     *            The list of device ids and replication settings.
     * @return The restore preparation.
     * @throws SraException
     */
    @Override
    public SraResponse prepareRestoreReplication(
            ReplicationParams replicationParams) throws SraException {
        getRecoveryManager()
                .logDebugMessage("prepareRestoreReplication: invoked");
        SraPrepareRestoreReplicationResponse response = new SraPrepareRestoreReplicationResponse();
        response.setUpdateReplicationResults(updateReplication(replicationParams,
                UpdateReplicationType.PREPARE_RESTORE));
        return response;
    }

    /**
     * Queries settings of replication during reverse operation. Builds a list of
     * SraReplicationSettingsDevice objects and returns a
     * SraReplicationSettingsResponse object.
     *
     * @param replicationParams
     *            The list of device ids used to query replication settings.
     * @return SraReplicationSettings for the specified replication.
     * @throws SraException
     * @throws IOException
     */
    @Override
    public SraResponse queryReplicationSettings(ReplicationParams replicationParams)
            throws SraException, IOException {
        getRecoveryManager().logDebugMessage(
                "queryReplicationSettings: invoked");
        SraReplicationSettingsResponse response = new SraReplicationSettingsResponse();
        // Settings are gathered only for groups that exist locally and are not in a secondary
        // state, so the returned device list can be shorter than the request.
        response.setReplicationSettingsDevices(queryReplication(replicationParams));
        getRecoveryManager().logDebugMessage(
                "queryReplicaitonSettngs response: " + response.toString());
        return response;
    }

    private SraReplicationSettingsDevices queryReplication(ReplicationParams replicationParams)
            throws SraException, IOException {
        getRecoveryManager().logDebugMessage(
                "Builds the replication settings found on a source VMstore that SRM will use "
                        + "and send to a destination SRM allowing the reverseReplication to carry these "
                        + "settings to the destination VMstore");

        SraReplicationSettingsDevices sraReplicationSettingsDevices = new SraReplicationSettingsDevices();

        List<SraReplicationSettingsDevice> sraReplicationSettingsDeviceList = new ArrayList<>();
        sraReplicationSettingsDevices.setDevices(sraReplicationSettingsDeviceList);

        // A device whose id names no service group, or whose group is a normal or promoted
        // secondary, gets no entry at all rather than an error entry.
        for (ReplicationDevice replicationDevice : replicationParams.getDevices()) {
            String groupId = replicationDevice.getId();

            // The cast assumes each id that resolves names a FailoverGroup. A plain service group
            // would raise ClassCastException here.
            FailoverGroup fog = (FailoverGroup) getServiceGroupManager().getServiceGroup(groupId);
            if (fog == null) {
                continue;
            }

            // Secondary groups are skipped
            if ((fog.getState() == DRFailoverState.FailoverNormalSecondary)
                    || (fog.getState() == DRFailoverState.FailoverPromotedSecondary)) {
                continue;
            }

            // Snapshot jobs are looked up by group id with a fixed target type. They are converted
            // to schedule objects and returned together with the group's hfs flag inside a
            // wrapper.
            List<SnapshotJob> groupSnapshotJobs = getSnapshotManager().getJobsByTargetIdAndType(
                    new JobTarget(groupId, 4));

            List<VirtualMachineSnapshotSchedule> virtualMachineSnapshotSchedules = Adapter
                    .toSnapshotSchedules(groupSnapshotJobs);

            SraReplicationSettings sraReplicationSettings = new SraReplicationSettings();
            sraReplicationSettings.setSnapshotSchedules(virtualMachineSnapshotSchedules);
            sraReplicationSettings.setHfsEnabled(fog.isHfsEnabled());

            // add snapshot schedule list to the SraReplicationSettings extension
            SraReplicationSettingsWrapper wrapper = new SraReplicationSettingsWrapper();
            wrapper.setSraReplicationSettings(sraReplicationSettings);

            // add replication settings to SraReplicationSettingsDevice
            SraReplicationSettingsDevice sraReplicationSettingsDevice = new SraReplicationSettingsDevice();
            sraReplicationSettingsDevice.setId(replicationDevice.getId());
            sraReplicationSettingsDevice.setReplicationSettings(wrapper);

            // add the SraReplicationSettingsDevice to the final list.
            sraReplicationSettingsDeviceList.add(sraReplicationSettingsDevice);
            getRecoveryManager().logDebugMessage(
                    "Add replication setting of service group " + groupId
                            + " to replicationSettings response");
        }
        return sraReplicationSettingsDevices;
    }

    /**
     * Update replication based on replication type.
     *
     * @param replicationParams
     * @param updateReplicationType
     */
    private SraUpdateReplicationResults updateReplication(ReplicationParams replicationParams,
            UpdateReplicationType updateReplicationType) throws SraException {
        // Each requested device produces exactly one result entry, in request order, carrying
        // either SraSuccess or an SraError built from a RecoveryException. Any other exception
        // type propagates and stops the remaining devices.
        SraUpdateReplicationResults updateReplicationResults = new SraUpdateReplicationResults();
        for (ReplicationDevice replicationDevice : replicationParams.getDevices()) {
            // populate target devices and add to update replication results
            String groupId = replicationDevice.getId();
            // The result device starts out holding only the group id. The setSuccess or setError
            // call below completes it.
            SraDevice targetDevice = new SraDevice();
            targetDevice.setId(groupId);
            try {
                switch (updateReplicationType) {
                case PREPARE_REVERSE:
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_PREPARE_REVERSE_REPLICATION_COMMENCE_EVENT, groupId);
                    getRecoveryManager().prepareReverseReplication(groupId);
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_PREPARE_REVERSE_REPLICATION_COMPLETE_EVENT, groupId);
                    break;

                case REVERSE:
                    // inject failure if requested
                    getRecoveryManager().shouldInjectFailure(groupId);

                    getRecoveryManager().logOperationMessage(Log.Message.SRA_REVERSE_REPLICATION_COMMENCE_EVENT, groupId);

                    // Replication settings contains the repl settings in the
                    // replication profile as well as the snapshot schedules
                    ReplicationSettings replicationSettings = replicationDevice.getReplicationSettings();

                    // Fail the complete reverse operation if any of the snapshot schedules
                    // is unsupported.
                    replicationDevice.validateSnapshotSchedules();

                    // Perform the reverse replication and associated snapshot schedules
                    getRecoveryManager().reverseReplication(groupId, replicationSettings);

                    getRecoveryManager().logOperationMessage(Log.Message.SRA_REVERSE_REPLICATION_COMPLETE_EVENT, groupId);
                    break;

                case PREPARE_RESTORE:
                    getRecoveryManager()
                            .logOperationMessage(
                                    Log.Message.SRA_PREPARE_RESTORE_REPLICATION_COMMENCE_EVENT,
                                    groupId);
                    getRecoveryManager().prepareRestoreReplication(groupId);
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_PREPARE_RESTORE_REPLICATION_COMPLETE_EVENT,
                            groupId);
                    break;

                case RESTORE:
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_RESTORE_REPLICATION_COMMENCE_EVENT, groupId);
                    getRecoveryManager().restoreReplication(groupId);
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_RESTORE_REPLICATION_COMPLETE_EVENT, groupId);
                    break;

                default:
                    throw new SraException("SRA command not implemented yet",
                            "Check to make sure the SRA request is properly formed");
                }

                // Success is recorded only after the selected recovery call and its completion log
                // have both returned without throwing.
                targetDevice.setSuccess(new SraSuccess());
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_UPDATE_FAILOVER_REPLICATION_SUCCESS_EVENT,
                        updateReplicationType.name(), groupId);
            } catch (RecoveryException e) {
                // The error is attached to this device only and the loop moves on, so later
                // devices are still attempted. The hint appends a pointer to the logs after the
                // exception message.
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_UPDATE_FAILOVER_REPLICATION_FAILED_EVENT,
                        updateReplicationType.name(), groupId, e.getMessage());
                // Set the error message in the response. This is returned to SRM
                SraError error = new SraError();
                error.setDescription("Failed to update replication for group with ID "
                        + groupId + ".");
                error.setFixHint(e.getMessage()
                        + ". Check SRM/SRA logs for more details.");
                targetDevice.setError(error);
                logger.debug(Log.backtrace(e));
            }
            updateReplicationResults.getDevices().add(targetDevice);
        }

        // The delay runs once per batch, after every device, whether or not individual devices
        // failed. With the default of 50000 ms, a reverse of any number of groups returns no
        // sooner than 50 seconds after the last device.
        if (updateReplicationType == UpdateReplicationType.REVERSE) {
            // Give the new destination time to receive the incoming repl configs.
            long sleepTime = Constants.getAsLong(
                    "dr.reverse.replication.completion.delay",
                    50000);

            getRecoveryManager().logDebugMessage(
                    "Completed converting failover group to FailoverPrimary. Sleeping for "
                            + sleepTime
                            + " (ms) to ensure the new destination receives the incoming repl configs.");
            try {
                Thread.sleep(sleepTime);
                getRecoveryManager().logDebugMessage(
                        "Completed reverse replication sleep delay.");
            } catch (InterruptedException e) {
                // An interrupt only cuts the delay short and is logged. The results gathered so
                // far are still returned.
                logger.error("Reverse replication sleep delay thread was interrupted, reason: "
                        + Log.backtrace(e));
            }
        }

        return updateReplicationResults;

    }

    /**
     * Execute a on-demand sync command that will do a single snapshot sync. The array
     * must support this capability natively.
     *
     * @param params
     *            The list of device ids.
     * @return The sync once response.
     */
    @Override
    public SraResponse syncOnce(PrepareFailoverSyncParams params) {
        // Starts one synconce workflow per group, runs it through the job service and reports its
        // progress right away. The workflow id returned as the sync id is what querySyncStatus
        // later looks up.
        getRecoveryManager().logDebugMessage("syncOnce: invoked");
        SraSyncOnceResponse response = new SraSyncOnceResponse();

        logger.debug("Performing syncOnce for source failover groups, params: "
                + params.toString());

        SraPrepareFailoverSyncCommonResponse commonSyncResponse = new SraPrepareFailoverSyncCommonResponse();
        response.setCommonSyncResponse(commonSyncResponse);

        JobProgress jobProgress = null;
        for (PrepareFailoverSyncDevice device : params.getDevices()) {
            String groupId = device.getId();
            getRecoveryManager().logOperationMessage(
                    Log.Message.SRA_SYNC_ONCE_COMMENCE_EVENT, groupId);

            try {
                // Built through the overridable getSynconceWorkflow factory, so a subclass can
                // supply its own workflow object.
                SynconceWorkflow wf = getSynconceWorkflow(groupId);
                String workflowId = wf.getId();
                getJobService().doWorkflow(wf, -1);
                // The progress read right after doWorkflow sets the initial status. A null,
                // running or queued state reports inProgress; any other state reports complete.
                // syncOnce also writes the id back onto the request device, and the support
                // synconce command returns it as SyncId.
                jobProgress = wf.getProgress();
                // The workflow id is used as the sync id for later querySyncStatus calls.
                device.setSyncId(workflowId);
                SraDevice sourceDevice = getSourceDeviceForSync(groupId, workflowId, jobProgress);
                commonSyncResponse.getSourceDevices().add(sourceDevice);
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_SYNC_ONCE_COMPLETE_EVENT, groupId);
            } catch (Exception e) {
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_SYNC_ONCE_FAILED_EVENT, groupId, e.getMessage());
                logger.error("Error running syncOnce on group " + groupId
                        + ", " + Log.backtrace(e));
                SraError error = new SraError();
                error.setDescription("Synconce error on device " + groupId + ".");
                error.setFixHint(e.getMessage());
                SraDevice sourceDevice = new SraDevice();
                sourceDevice.setId(groupId);
                sourceDevice.setError(error);
                commonSyncResponse.getSourceDevices().add(sourceDevice);
            }
        }
        return response;
    }

    /**
     * Returns the status of a given sync operation.
     *
     * @param params
     *            The list of device ids.
     * @return The sync status response.
     * @throws SraException
     */
    @Override
    public SraResponse querySyncStatus(PrepareFailoverSyncParams params)
            throws SraException {
        getRecoveryManager().logDebugMessage("querySyncStatus: invoked");
        SraQuerySyncStatusResponse response = new SraQuerySyncStatusResponse();
        SraPrepareFailoverSyncCommonResponse commonSyncResponse = new SraPrepareFailoverSyncCommonResponse();
        response.setCommonSyncResponse(commonSyncResponse);

        JobProgress jobProgress = null;
        for (PrepareFailoverSyncDevice device : params.getDevices()) {
            String groupId = device.getId();
            getRecoveryManager().logOperationMessage(
                    Log.Message.SRA_QUERY_SYNC_STATUS_COMMENCE_EVENT, groupId);

            String wfId = device.getSyncId();
            try {
                // The sync id from the request is treated as a workflow id. A workflow that no
                // longer exists is taken as finished and reported as complete.
                SynconceWorkflow wf = (SynconceWorkflow) getJobService().getWorkflow(wfId);
                if (wf == null) {
                    // No workflow means that the sync op is done.
                    jobProgress = new JobProgress();
                    jobProgress.setJobState(JobState.SUCCESS);
                } else {
                    // A live workflow is queried through its stats id. Without a stats id, no
                    // recovery manager query is made for this group.
                    String syncId = wf.getStatsId();
                    if (syncId != null) {
                        jobProgress = getRecoveryManager().querySyncStatus(groupId, syncId);
                    }
                }
                SraDevice sourceDevice = getSourceDeviceForSync(groupId, wfId, jobProgress);
                commonSyncResponse.getSourceDevices().add(sourceDevice);
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_QUERY_SYNC_STATUS_COMPLETE_EVENT, groupId);
            } catch (RecoveryException e) {
                logger.error("Error running querySyncStatus on group " + groupId
                        + ", " + Log.backtrace(e));
                SraError error = new SraError();
                error.setDescription("QuerySyncStatus error on device " + groupId + ".");
                error.setFixHint(e.getMessage());
                SraDevice sourceDevice = new SraDevice();
                sourceDevice.setId(groupId);
                sourceDevice.setError(error);
                commonSyncResponse.getSourceDevices().add(sourceDevice);
            }
        }

        return response;
    }

    /**
     * Calls RecoveryManager's prepareFailover() for each devices in PrepareFailoverSyncParams.
     *
     * @param prepareFailoverSyncParams
     *            The list of device ids.
     * @return The SraResponse returned by SRA framework.
     * @throws SraException
     */
    @Override
    public SraResponse prepareFailover(PrepareFailoverSyncParams prepareFailoverSyncParams) throws SraException {
        getRecoveryManager().logDebugMessage("prepareFailover: invoked");

        SraPrepareFailoverResponse response = new SraPrepareFailoverResponse();
        SraPrepareFailoverSyncCommonResponse prepareFailoverCommonSyncResponse = new SraPrepareFailoverSyncCommonResponse();
        response.setCommonPrepareFailoverSyncResponse(prepareFailoverCommonSyncResponse);
        // Groups are prepared one at a time in request order. Each gets a device holding either a
        // success or an error whose hint points to the logs, and a failure does not stop the loop.
        for (PrepareFailoverSyncDevice prepareFailoverSyncDevice : prepareFailoverSyncParams.getDevices()) {
            String groupId = prepareFailoverSyncDevice.getId();
            getRecoveryManager().logOperationMessage(Log.Message.SRA_PREPARE_FAILOVER_COMMENCE_EVENT, groupId);
            SraDevice sraDevice = new SraDevice();
            sraDevice.setId(groupId);
            try {
                getRecoveryManager().prepareFailover(groupId);
                sraDevice.setSuccess(new SraSuccess());
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_PREPARE_FAILOVER_SUCCESS_EVENT, groupId);
            } catch (RecoveryException e) {
                getRecoveryManager().logOperationMessage(
                        Log.Message.SRA_PREPARE_FAILOVER_FAILED_EVENT, groupId, e.getMessage());
                SraError error = new SraError();
                error.setDescription("Failed to prepareFailover for device " + groupId + ".");
                error.setFixHint(e.getMessage() + ". Refer to SRA logs for more details.");
                sraDevice.setError(error);
            }
            prepareFailoverCommonSyncResponse.getSourceDevices().add(sraDevice);
        }
        return response;
    }

    /**
     * Parses the support JSON, which must contain a non-empty namespaces array, a command string
     * and an args object. It then dispatches, ignoring case, on the first namespace to the
     * replconfig, servicegroup, sra or vm handler; any other namespace raises the not-supported
     * error.
     */
    @Override
    public SraResponse processSupportRequest(String request) throws SraException {

        // The request is a json string containing entries like:
        // String command
        // List<String> namespace (command, args, results, logs can be added)
        // Map<String, String> arguments/results

        getRecoveryManager().logDebugMessage("processSupportRequest: invoked");

        // Expected request form:
        // {"namespaces":["sra","sync"],"command":"query","args":{"group_id":"g1","sync_id":"s1"}}.
        // The first namespace picks the handler. Handlers such as sra read the second namespace.
        List<String> namespaces = new ArrayList<>();
        Map<String, String> args = new HashMap<>();
        String command;

        try {
            // Any parsing problem, including a missing namespaces, command or args key, is
            // reported as one generic parsing error that quotes the whole request back.
            JSONObject jsonRequest = new JSONObject(request);
            JSONArray jsonNamespaces = jsonRequest.getJSONArray("namespaces");
            if ((jsonNamespaces == null) || (jsonNamespaces.length() == 0)) {
                throw new JSONException("No namespace found in support request");
            }
            for (int i = 0; i < jsonNamespaces.length(); i++) {
                namespaces.add(jsonNamespaces.getString(i));
            }

            command = jsonRequest.getString("command");

            JSONObject jsonArgs = jsonRequest.getJSONObject("args");
            @SuppressWarnings("unchecked")
            Iterator<String> keys = jsonArgs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are read with getString, so handlers receive every argument as text and
                // parse numbers themselves, as the replconfig handler does with repl_config_id.
                args.put(key, jsonArgs.getString(key));
            }
        } catch (JSONException e) {
            throw new SraException("Error parsing request",
                    "Check request json string: " + request);
        }

        // The list is non-empty at this point because an empty namespaces array was already
        // rejected during parsing.
        String mainNamespace = namespaces.get(0);
        try {
            if (mainNamespace != null) {
                if (mainNamespace.equalsIgnoreCase("replconfig")) {
                    return getReplConfigSupportResponse(namespaces, command, args);
                } else if (mainNamespace.equalsIgnoreCase("servicegroup")) {
                    return getServiceGroupSupportResponse(namespaces, command, args);
                } else if (mainNamespace.equalsIgnoreCase("sra")) {
                    return getSraSupportResponse(namespaces, command, args);
                } else if (mainNamespace.equalsIgnoreCase("vm")) {
                    return getVmSupportResponse(namespaces, command, args);
                }
            }
        } catch (JSONException e) {
            logger.debug("JSON error while processing support command " + Log.backtrace(e));
            throw new SraException("JSON error", e.getMessage());
        }

        // if you reached this point it means requested namespace was not found
        throw new SraException("Command namespace not supported",
                "Check request format: " + request);
    }

    /**
     * Builds a target device that carries only the caller's key and an error. It is used when no
     * usable group matches that key.
     */
    private SraDevice buildNoServiceGroupTargetWithError(String srmTargetKey, String errorDescription, String fixHint) {
        SraDevice targetDevice = new SraDevice();
        targetDevice.setKey(srmTargetKey);

        // Set error on response
        SraError error = new SraError();
        error.setDescription(errorDescription);
        error.setFixHint(fixHint);
        targetDevice.setError(error);
        return targetDevice;
    }

    /**
     * Abstracts the actual failover/test-failover/test-cleanup operations targeted at a
     * particular service group id.
     *
     * @param targetGroups The target groups to use
     * @param failoverType Can be of one of FAILOVER, TEST_START, TEST_STOP
     * @returns A list of target devices that completed the specified failover operation.
     * @throws SraException
     */
    private SraCommonFailoverResults runFailover(List<SrmTargetGroup> targetGroups,
            FailoverType failoverType) throws SraException {
        // Every target group appends exactly one device to this shared list, either an error
        // device or the device built below, so the list follows the request order.
        SraCommonFailoverResults commonFailoverResults = new SraCommonFailoverResults();

        List<SraDevice> targetDevices = new ArrayList<>();
        commonFailoverResults.setTargetDevices(targetDevices);

        // Holds the descriptions of groups that could not be resolved. They are used only for the
        // batch-level error below.
        List<String> errorDescriptions = new ArrayList<>();

        for (SrmTargetGroup targetGroup : targetGroups) {

            String groupId = targetGroup.getGroupId();
            String srmTargetKey = targetGroup.getSrmTargetKey();
            ServiceGroup serviceGroup = getServiceGroupManager().getServiceGroup(groupId);
            logger.debug("srmTargetKey=" + srmTargetKey);

            // If the test certification flag is on and if a very specific srm target key is provided,
            // replace the group with null so code goes to the group null handling mechanism.
            if (Constants.isVMwareCertificationTestingEnabled()
                    && "ab1234".equals(srmTargetKey)) {
                serviceGroup = null;
            }

            SraDevice targetDevice = null;
            // A group is usable only when it exists and has an SrmConfig with a non-null target
            // key. Anything less becomes an error device, and its description is also kept for the
            // batch-level error.
            if (serviceGroup == null
                    || serviceGroup.getSrmConfig() == null
                    || serviceGroup.getSrmConfig().getSrmTargetKey() == null) {
                // With a null group id, the message drops both the id and its leading space
                // instead of printing null.
                String groupIdTxt = (groupId != null) ? " " + groupId : "";
                String errorDesc = "Service group" + groupIdTxt
                        + " not found by SRM target key " + srmTargetKey + ".";
                String fixHint = "Please check your VMstore service groups and memberships.";
                errorDescriptions.add(errorDesc);
                targetDevice = buildNoServiceGroupTargetWithError(srmTargetKey, errorDesc, fixHint);

            }

            // If target device is there already in here it means error occurred
            // so generate response for this target device and move to next one.
            if (targetDevice != null) {
                targetDevices.add(targetDevice);
                continue;
            }

            // Now, build the device that we plan to return to SRM. If a failover
            // was successfully triggered, status of the failover will be set as
            // the recovery point, otherwise set the error object
            targetDevice = new SraDevice();
            targetDevice.setKey(srmTargetKey);
            try {
                // inject failure if requested
                getRecoveryManager().shouldInjectFailure(groupId);

                // Perform the failover operation and wait till failover wf completes
                switch (failoverType) {
                case FAILOVER:
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_FAILOVER_START_WF_COMMENCE_EVENT, groupId);

                    // FailoverPromotedSecondary means that the service group has already been
                    // promoted, so no failover is started.
                    if (((FailoverGroup) serviceGroup).getState() != DRFailoverState.FailoverPromotedSecondary) {
                        RecoveryManagerImpl.FailoverWorkflowResultWrapper workflowResultWrapper =
                                getRecoveryManager().failover(groupId);

                        // If the failover wasn't completed immediately, then we wait for it to complete.
                        if (!workflowResultWrapper.jobCompleted) {
                            waitForFailover(workflowResultWrapper.jobId);
                        }
                    }

                    // re-get the fog and set the subdir info
                    serviceGroup = getServiceGroupManager().getServiceGroup(groupId);
                    // The group is read again after the failover so the device reports its current
                    // live destination subdir, with read-write state.
                    targetDevice.setId(serviceGroup.getId());
                    targetDevice.setState("read-write");

                    SraDeviceIdentity deviceIdentity = new SraDeviceIdentity();
                    deviceIdentity.setNfsName(getNfsAbsolutePath(((FailoverGroup) serviceGroup).getLiveDestSubdir()));
                    targetDevice.setIdentity(deviceIdentity);

                    // the recovery point is left empty
                    targetDevice.setRecoveryPoint(new SraRecoveryPoint());
                    // Storage ports are fetched once for each group that succeeds, and the last
                    // fetch is the one kept on the shared results. A port lookup failure throws
                    // SraException, which the catch below does not handle, so it ends the whole
                    // batch.
                    commonFailoverResults.setStoragePorts(getStoragePorts());
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_FAILOVER_START_WF_COMPLETE_EVENT,
                            groupId);
                    break;

                case TEST_START:
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_TEST_FAILOVER_START_WF_COMMENCE_EVENT, groupId);
                    // Test failover always starts a workflow. Unlike the failover branch, there is
                    // no shortcut for an already promoted group.
                    RecoveryManagerImpl.FailoverWorkflowResultWrapper workflowResultWrapper =
                            getRecoveryManager().testFailoverStart(groupId);

                    // The job may have already completed. If not, we wait for it to complete.
                    if (!workflowResultWrapper.jobCompleted) {
                        // Waiting can throw SraException on timeout, on interruption or on a
                        // failed job. That exception is not caught here, so it aborts runFailover
                        // for all remaining groups.
                        waitForFailover(workflowResultWrapper.jobId);
                    }

                    // Return the snapshot created for test purposes
                    serviceGroup = getServiceGroupManager().getServiceGroup(groupId);

                    // The snapshot identity uses the live destination subdir of the group just
                    // read again. Its recovery point comes from the last replicated snapshots of
                    // the group's VMs.
                    addSnapshotToTargetDevice(targetDevice, (FailoverGroup) serviceGroup);
                    commonFailoverResults.setStoragePorts(getStoragePorts());
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_TEST_FAILOVER_START_WF_COMPLETE_EVENT,
                            groupId);
                    break;

                case TEST_STOP:
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_TEST_FAILOVER_STOP_COMMENCE_EVENT, groupId);
                    // Cleanup counts as complete once this call returns. No workflow id is
                    // returned or polled.
                    getRecoveryManager().testfailoverStop(groupId);
                    targetDevice.setSuccess(new SraSuccess());
                    getRecoveryManager().logOperationMessage(
                            Log.Message.SRA_TEST_FAILOVER_STOP_COMPLETE_EVENT,
                            groupId);
                    break;

                default:
                    logger.error("Unknown failover type encountered, this indicates a logic error and should be fixed in code");
                    break;
                }
            } catch (RecoveryException e) {
                getRecoveryManager().logDebugMessage(
                        "Failed to perform " + failoverType.name() + ", reason: "
                                + Log.backtrace(e));

                // Set the error message in the response. This is returned to SRM
                SraError error = new SraError();
                // The description names the group and the hint carries the recovery error's
                // message. The device keeps its key, so the caller can still match it.
                error.setDescription("Error on device " + serviceGroup.getName() + ".");
                error.setFixHint(e.getMessage());
                targetDevice.setError(error);
            }
            // Add the target device to the list of target devices on the response object
            targetDevices.add(targetDevice);
        }

        // Every loop pass adds a device, so this branch is reached only when the request list is
        // empty. errorDescriptions is then empty too, and the generic description is the one used.
        if (CollectionUtils.isEmpty(targetDevices)) {
            getRecoveryManager().logDebugMessage(
                    "Failed to generate target device identity for failover operation: "
                            + failoverType.name());
            // Set the error message in the response. This is returned to SRM
            SraError error = new SraError();
            String errorDescription = "Unknown reason, please check the support logs.";
            if (CollectionUtils.isNotEmpty(errorDescriptions)) {
                errorDescription = StringUtils.join(errorDescriptions, ", ");
            }
            error.setDescription(errorDescription);
            error.setFixHint("Refresh the VMs on the Pelvemex VMstore.");
            SraDevice targetDevice = new SraDevice();
            targetDevice.setError(error);
            targetDevices.add(targetDevice);
        }

        return commonFailoverResults;
    }

    /**
     * Waits for the failover/test/cleanup operation to be completed.
     *
     * @throws SraException
     */
    protected void waitForFailover(String jobId) throws SraException {

        // Polls the workflow state once per period until it reports failover complete or the
        // elapsed count reaches the limit, then checks a completed workflow for a FAILED job
        // state. For example, a workflow that finishes after 12 seconds is seen as complete at the
        // check after the third sleep, with 15000 ms counted.
        int milliSecondsSlept = 0;
        // The workflow object is fetched once, and its state is read again on each pass of the
        // loop.
        FailoverWorkflow workflow = (FailoverWorkflow) getJobService().getWorkflow(jobId);

        // Wait until the requested failover is set to "Failover Complete" or until
        // TIMEOUT period has expired
        while ((milliSecondsSlept < FAILOVER_WAIT_TIME_IN_MILLI_SECONDS)
                && (workflow.getState() != FailoverWorkflow.State.STATE_FAILOVER_COMPLETE)) {
            try {
                Thread.sleep(FAILOVER_WAIT_PERIOD_IN_MILLI_SECONDS);
                milliSecondsSlept += FAILOVER_WAIT_PERIOD_IN_MILLI_SECONDS;
            } catch (InterruptedException ie) {
                throw new SraException(
                        "Thread was interrupted while running Test/Failover",
                        "Try to rerun SRM test or failover operation that triggered this error");
            }
        }

        // Timeout is judged from the workflow state, not from the counter, so a workflow that
        // completes during the last sleep is still accepted. The message reports whole seconds,
        // for example 300000 ms as 300.
        if (workflow.getState() != FailoverWorkflow.State.STATE_FAILOVER_COMPLETE) {
            throw new SraException(
                    "Test/Failover timed out after "
                            + (milliSecondsSlept / 1000) + " seconds",
                    "Refer to SRM and VMstore logs for more details");
        } else if (workflow.getJobState() == JobState.FAILED) {
            // A completed workflow can still carry a FAILED job state. That case is reported
            // separately from a timeout.
            throw new SraException(
                    "Test/Failover ended in FAILED state",
                    "Refer to SRM and VMstore logs for more details");
        }
    }

    /**
     * Returns the list of SraStoragePorts for a pelvemex array
     *
     * A tuning variable may be set in order to control which IP addresses
     * SRM/SRA uses for NFS connectivity. When it is not set, the data IPs of the
     * appliance are returned.
     *
     * @exception throws SraException
     * @return A list of storage ports formatted as required by SRA framework.
     */
    public List<SraStoragePort> getStoragePorts() throws SraException {
        // Prefers the override IPs from the tuning variable. Only when that yields nothing, or
        // reading it fails, does it fall back to the appliance data IPs.
        List<SraStoragePort> storagePorts = new ArrayList<>();

        List<String> tunableStoragePortIps = null;

        // Any exception while reading the tuning variable is logged and treated like an empty
        // value, so a bad setting falls back to the appliance IPs instead of failing the caller.
        try {
            tunableStoragePortIps = getStoragePortIps();
            if (!CollectionUtils.isEmpty(tunableStoragePortIps)) {

                getRecoveryManager().logDebugMessage(
                        new StringBuilder()
                                .append("Found tunable storage port IP '")
                                .append(tunableStoragePortIps)
                                .append("' using tuning variable '")
                                .append("dr.repl.srm.storage.port.ips")
                                .append("' for SRA.")
                                .toString()
                        );

                // Each array element becomes one port id, unchanged and in array order.
                for (String storagePortIpAddress : tunableStoragePortIps) {
                    SraStoragePort storagePort = new SraStoragePort();
                    storagePort.setId(storagePortIpAddress);
                    storagePorts.add(storagePort);
                }

                // Return only the storage ports set by the tuning variable.
                return storagePorts;
            } else {
                getRecoveryManager().logDebugMessage(
                        "Empty or null tunable storage port IP returned using tuning variable 'dr.repl.srm.storage.port.ips' for SRA.");
            }
        } catch (Exception e) {
            getRecoveryManager().logDebugMessage(
                    "Unable to retrieve tunable storage port IP using tuning variable '"
                            + "dr.repl.srm.storage.port.ips"
                            + "' for SRA, reason: " + Log.backtrace(e));
        }

        try {
            PelvemexSystem pelvemexSystem = getPelvemexSystem();
            List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps310();
            // The system call must return exactly three IP lists, and only the second list is
            // used. Any other count is treated as an error.
            if (allIpsList.size() != 3) {
                throw new SraException("Error retrieving data ports", "Expected 3 list of IPs but received:" + allIpsList.size());
            }
            // We want dataIps
            List<ApplianceIp> applianceIps = allIpsList.get(1);
            for (ApplianceIp applianceIp : applianceIps) {
                SraStoragePort storagePort = new SraStoragePort();
                storagePort.setId(applianceIp.getIp());
                storagePorts.add(storagePort);
            }
        } catch (PelvemexException e) {
            logger.debug(Log.backtrace(e));
            throw new SraException("Error retrieving data ports", "Check Pelvemex appliance configuration");
        }

        return storagePorts;
    }

    /**
     * Reads the override IP list from the tuning variable, with null as the default. It returns
     * the values as a fixed-size list view, or null when the variable is unset.
     */
    private List<String> getStoragePortIps() {
        String[] storagePortIpArray = Constants.getAsArrayWithEmptyAsDefault(
                "dr.repl.srm.storage.port.ips", null);
        if (storagePortIpArray != null) {
            return Arrays.asList(storagePortIpArray);
        }
        return null;
    }

    protected PelvemexSystem getPelvemexSystem() {
        // A new credentials provider and PelvemexSystem are created on each call. Nothing is cached.
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        return new PelvemexSystem(credentialsProvider);
    }

    /**
     * Returns the absolute NFS path for the failover group. Needs to return the path
     * that allows SRM to mount the path right away.
     *
     * @param failoverGroupSubDir
     * @return The absolute path for the given failover group subdirectory.
     */
    private String getNfsAbsolutePath(String failoverGroupSubDir) {
        // Example: a subdir of "grp1" gives "/pelvemex/grp1". The subdir is used as given, with no
        // trimming of a leading slash.
        return "/pelvemex/"
                + failoverGroupSubDir;
    }

    /**
     * Creates and adds a snapshot to the given device
     *
     * @param targetDevice
     *            The device that will host the snapshot
     * @param failoverGroup
     *            The FailoverGroup context from which the snapshot path and
     *            recovery point are derived
     */
    private void addSnapshotToTargetDevice(SraDevice targetDevice,
            FailoverGroup failoverGroup) {
        // discoverDevices and test failover start both use this method, so a test copy is
        // described the same way in both responses: the live destination path plus a recovery
        // point.
        SraSnapshot snapshot = new SraSnapshot();

        SraDeviceIdentity sraSnapshotIdentity = new SraDeviceIdentity();
        String snapshotLiveDestDir = failoverGroup.getLiveDestSubdir();
        sraSnapshotIdentity.setNfsName(getNfsAbsolutePath(snapshotLiveDestDir));
        snapshot.setIdentity(sraSnapshotIdentity);

        snapshot.setRecoveryPoint(getRecoveryPoint(failoverGroup));

        targetDevice.setSnapshot(snapshot);
    }

    /**
     * Computes the recovery point for the given failover group: the oldest
     * creation time of the last replicated snapshot among its VMs. Falls back to
     * epoch 0 when it cannot be determined for a VM.
     *
     * @param failoverGroup
     *            Retrieves state from the failover group
     * @return The recovery point.
     */
    private SraRecoveryPoint getRecoveryPoint(FailoverGroup failoverGroup) {
        // The returned point starts at epoch 0 with no consistency marker. Any VM whose chain of
        // lookups breaks returns that default immediately, discarding the times gathered from
        // earlier VMs.
        SraRecoveryPoint recoveryPoint = new SraRecoveryPoint();

        // Default the recovery point to epoch 0
        Calendar epoch = Calendar.getInstance();
        epoch.setTimeInMillis(0);
        recoveryPoint.setTime(epoch.getTime());
        recoveryPoint.setVmImageConsistencyEnabled(null);

        // Starts at the current time so that any earlier snapshot time lowers it. For example, VMs
        // with snapshot times 1000 and 400 leave 400, the oldest, as the recovery point.
        Date recoveryPointTime = new Date();
        // Stays true only if every VM's last replicated snapshot reports that a VM snapshot was
        // taken. One VM without it clears the flag for the whole group.
        boolean vmConsistencyEnabled = true;
        boolean vmMemberFound = false;

        // Members that are not VMs are ignored. A group with no VM members keeps the epoch default
        // and a null consistency value.
        for (ServiceGroupMember member : failoverGroup.getAllMembers()) {
            if (member.getType() != ServiceGroupMember.Type.VIRTUAL_MACHINE) {
                logger.debug("Member " + member.getId() + " is not a VM, skipping");
                continue;
            }
            vmMemberFound = true;

            // Each VM goes through four lookups in turn: member id to instance uuid, to incoming
            // repl config, to last replicated snapshot, to snapshot attributes. A missing link at
            // any step ends the computation.
            String vmId = UuidAssociation.getInstance().getInstanceUuid(member.getId());
            if (vmId == null) {
                logger.debug("No instance uuid found for Pelvemex UUID " + member.getId());
                return recoveryPoint;
            }

            ReplVmConfiguration incomingConfig = getReplManager().findIncomingReplVmConfiguration(vmId);
            if (incomingConfig == null) {
                logger.debug("VM " + vmId + " with Pelvemex UUID " + member.getId()
                        + " does not have an incoming repl config");
                return recoveryPoint;
            }

            SnapshotGlobalId globalId = getReplManager()
                    .lastSnapshotReplicatedForVm(incomingConfig.getReplId());
            if (globalId == null) {
                logger.debug("VM " + vmId + " with Pelvemex UUID "
                        + member.getId() + " does not have a replicated snapshot");
                return recoveryPoint;
            }

            SnapshotAttributes snapshotAttributes = null;
            // Persistence and not-ready errors are only logged. The attributes stay null, so the
            // null check below returns the default point.
            try {
                snapshotAttributes = getSnapshotInventory().getSnapshotAttributes(
                        SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(globalId));
            } catch (PersistenceException e) {
                logger.debug(Log.backtrace(e));
            } catch (SnapshotInventoryNotReadyException e) {
                logger.debug(Log.backtrace(e));
            }

            if (snapshotAttributes == null) {
                logger.debug("No SnapshotAttributes found for SnapshotGlobalId " + globalId);
                return recoveryPoint;
            }

            long snapshotCreationTime = snapshotAttributes.getCreationTimeMs();
            if (snapshotCreationTime < recoveryPointTime.getTime()) {
                recoveryPointTime.setTime(snapshotCreationTime);
            }

            if (!snapshotAttributes.isVmwareSnapshotTaken()) {
                vmConsistencyEnabled = false;
            }
        }

        // The computed minimum replaces epoch 0 only when at least one VM was processed and none
        // broke the chain. The consistency marker is an empty object whose presence alone signals
        // consistency.
        if (vmMemberFound) {
            recoveryPoint.setTime(recoveryPointTime);
            if (vmConsistencyEnabled) {
                recoveryPoint.setVmImageConsistencyEnabled(new SraVmImageConsistencyEnabled());
            }
        }

        return recoveryPoint;
    }

    /**
     * Builds the source device reported for a sync, using the workflow id as the sync id. The
     * status is inProgress for a missing, running or queued job and complete for any other state.
     * While in progress, percent done and remaining seconds come from the job's repl stats, cast
     * to int; without stats, progress is 0 and the estimate is Integer.MAX_VALUE.
     */
    private SraDevice getSourceDeviceForSync(String groupId, String workflowId, JobProgress jobProgress) {
        SraDevice sourceDevice = new SraDevice();
        sourceDevice.setId(groupId);

        SraDeviceSync deviceSync = new SraDeviceSync();
        deviceSync.setId(workflowId);

        if ((jobProgress == null)
                || (jobProgress.getJobState() == JobState.RUNNING)
                || (jobProgress.getJobState() == JobState.QUEUED)) {
            // If job is waiting or running, then we are still in progress.
            deviceSync.setStatus("inProgress");

            // Check for valid repl synconce stats, display those if possible.
            if ((jobProgress != null) && (jobProgress.getStats() != null)) {
                RemoteCopyJobReplStats replStats = jobProgress.getStats();
                deviceSync.setProgress((int) replStats.getPercentCompleted());
                deviceSync.setRemainingTimeEstimateInSeconds((int) replStats.getTimeRemainingInSecond());
            } else {
                deviceSync.setProgress(0);
                deviceSync.setRemainingTimeEstimateInSeconds(Integer.MAX_VALUE);
            }
        } else {
            // If job state is anything else. Declare done.
            deviceSync.setStatus("complete");
        }

        sourceDevice.setDeviceSync(deviceSync);
        return sourceDevice;
    }

    /**
     * Reads the replication status of the group's members from the file system and returns the
     * first non-empty target key in list order. A member flagged as a source is only logged; its
     * key still counts. A lookup failure, a null list or the absence of any non-empty key all
     * throw SraException, which discoverDevices handles by leaving the group out.
     */
    private String getRealtimeSrmTargetKey(String groupId) throws SraException {
        List<ReplStatusInfo> fsConfigs;
        try {
            fsConfigs = getReplManager().getReplStatusInfoByGroupIdFromFS(groupId);
        } catch (Exception e) {
            logger.warn("Error getReplStatusInfoForGroupMembers for group " + groupId + ", "
                    + Log.backtrace(e));
            throw new SraException(e);
        }
        if (fsConfigs != null) {
            for (ReplStatusInfo replStatusInfo : fsConfigs) {
                if (replStatusInfo.isSource()) {
                    logger.warn("VM " + replStatusInfo.getVmName()
                            + " with ID " + replStatusInfo.getVmId()
                            + " is in a group in FailoverFormerPrimaryExpectingRevers state "
                            + "but its isSource() is true");
                }
                String srmTargetKey = replStatusInfo.getFailoverGroupSrmTargetKey();
                if (StringUtils.isNotEmpty(srmTargetKey)) {
                    return srmTargetKey;
                }
            }
        }
        throw new SraException("No member ReplStatusInfo found when retrieving realtime srmTargetKey", "");
    }

    /**
     * Construct a new synconce workflow
     *
     * @param groupId group ID
     * @return SynconceWorkflow object
     */
    protected SynconceWorkflow getSynconceWorkflow(String groupId) {
        return new SynconceWorkflow(groupId);
    }

    /**
     * Handles servicegroup support commands. list returns id and name pairs for failover groups
     * and create builds a new failover group. print, update and delete act on the group named by
     * group_id, and print also accepts all; any other command is rejected.
     */
    private SraResponse getServiceGroupSupportResponse(List<String> namespaces, String command, Map<String, String> args) throws SraException, JSONException {
        if (StringUtils.isEmpty(command)) {
            throw new SraException("Command was empty",
                    "Check SRA logs for more details");
        }

        SraSupportResponse supportResponse = new SraSupportResponse();
        JSONObject jsonResponse = new JSONObject();

        if (command.equalsIgnoreCase("list")) {
            Collection<FailoverGroup> fogs = getServiceGroupManager().getFailoverGroups();
            JSONArray jsonArray = new JSONArray();

            // When the manager returns null, the servicegroups key is left out entirely. An empty
            // collection yields an empty array.
            if (fogs != null) {
                jsonResponse.put("servicegroups", jsonArray);
                for (FailoverGroup fog : fogs) {
                    jsonArray.put(fog.getId() + " " + fog.getName());
                }
            }
            supportResponse.setSupportResults(jsonResponse.toString());
        } else if (command.equalsIgnoreCase("create")) {
            return getServiceGroupCreateSupportResponse(args);
        } else {
            String serviceGroupId = args.get("group_id");
            if (serviceGroupId == null) {
                throw new SraException("Required id field not set for servicegroup update command",
                        "Check command line format");
            }

            ServiceGroup serviceGroup = getServiceGroupManager().getServiceGroup(serviceGroupId);
            // The lookup runs first, so a missing group fails every id-based command except print
            // with the literal id all, which ignores the lookup and lists every service group.
            if ((serviceGroup == null) && !(command.equalsIgnoreCase("print") && serviceGroupId.equalsIgnoreCase("all"))) {
                throw new SraException("Service group with ID " + serviceGroupId + " not found",
                        "Check command line format");
            }

            if (command.equalsIgnoreCase("print")) {
                Collection<ServiceGroup> serviceGroups = new ArrayList<>();
                if (serviceGroupId.equalsIgnoreCase("all")) {
                    serviceGroups = getServiceGroupManager().getServiceGroups();
                } else {
                    serviceGroups.add(serviceGroup);
                }

                // loop through list of service groups
                JSONArray jsonServiceGroups = new JSONArray();
                jsonResponse.put("ServiceGroups", jsonServiceGroups);
                for (ServiceGroup group : serviceGroups) {
                    JSONObject jsonServiceGroup = getServiceGroupSupportDetails(group);
                    jsonServiceGroups.put(jsonServiceGroup);
                }

                supportResponse.setSupportResults(jsonResponse.toString());
            } else if (command.equalsIgnoreCase("update")) {
                // The args always include group_id, so at least two entries are needed for
                // anything to change. For example, group_id plus name passes and group_id alone is
                // rejected; keys other than name, state and srm-target-key count toward the size
                // but change nothing.
                if (args.size() < 2) {
                    throw new SraException("Nothing to update, 0 new properties found",
                            "Check command line format");
                }

                if (args.containsKey("name")) {
                    serviceGroup.setName(args.get("name"));
                }

                // State and target key exist only on FailoverGroup, so the runtime class is
                // checked before either one is set.
                if (args.containsKey("state") || args.containsKey("srm-target-key")) {
                    if (!FailoverGroup.class.isAssignableFrom(serviceGroup.getClass())) {
                        throw new SraException("Recovery state/srm-target-key can only be set on FailoverGroup service groups",
                                "Check your command format");
                    }

                    // valueOf needs the exact constant name, such as FailoverNone. An unknown name
                    // throws IllegalArgumentException, which is not converted to SraException
                    // here.
                    if (args.containsKey("state")) {
                        ((FailoverGroup) serviceGroup).setState(DRFailoverState.valueOf(args.get("state")));
                    }

                    if (args.containsKey("srm-target-key")) {
                        ((FailoverGroup) serviceGroup).setSrmTargetKey(args.get("srm-target-key"));
                    }
                }

                // Return status to client
                try {
                    JSONObject status = new JSONObject();
                    status.put("group_id", serviceGroupId);
                    status.put("Status", "Success");
                    supportResponse.setSupportResults(status.toString());
                } catch (Exception e) {
                    logger.debug("Error while trying to update service group. Exception: "
                            + Log.backtrace(e));
                    throw new SraException(e.getMessage(), "Check SRA logs for more details");
                }
            } else if (command.equalsIgnoreCase("delete")) {
                try {
                    // Delete goes straight to the manager. An interruption or a manager error
                    // becomes an SraException carrying its message.
                    getServiceGroupManager().deleteServiceGroup(serviceGroupId);
                    JSONObject status = new JSONObject();
                    status.put("group_id", serviceGroupId);
                    status.put("Status", "Success");
                    supportResponse.setSupportResults(status.toString());
                } catch (InterruptedException | com.pelvemex.util.PelvemexException e) {
                    logger.debug("Error while trying to delete service group. Exception: "
                            + Log.backtrace(e));
                    throw new SraException(e.getMessage(), "Check SRA logs for more details");
                }
            } else {
                throw new SraException("Command " + command + " is not supported",
                        "Check SraManager classes for more details");
            }
        }
        return supportResponse;
    }

    /**
     * Creates a user-created failover group from name and source_subdir and picks a replication
     * link. It assigns a random target key and the local file-system UUID, adds one default hourly
     * snapshot schedule, and returns the new group's details.
     */
    private SraResponse getServiceGroupCreateSupportResponse(Map<String, String> args) throws JSONException, SraException {
        if (!args.containsKey("name") || !args.containsKey("source_subdir")) {
            throw new SraException("Both name and source_subdir are required",
                    "Check command line format");
        }

        ReplLink selectedReplLink = null;
        Collection<ReplLink> allReplLinks = getReplManager().getAsyncReplLinks();
        if (CollectionUtils.isEmpty(allReplLinks)) {
            throw new SraException("No repllink found on vmstore", "Check VMStore replication configuration");
        }

        // by default use the first ReplLink
        if (args.containsKey("dest_ip")) {
            // With dest_ip given, a link must match that destination address exactly. An unmatched
            // address leaves no link and fails below instead of falling back to the first link.
            String destIp = args.get("dest_ip");
            for (ReplLink replLink : allReplLinks) {
                if (destIp.equals(replLink.getDestinationIp())) {
                    selectedReplLink = replLink;
                    break;
                }
            }
        } else {
            selectedReplLink = allReplLinks.iterator().next();
        }

        if (selectedReplLink == null) {
            throw new SraException("Could not find a valid ReplLink", "Check command line format and vmstore config");
        }

        String name = args.get("name");
        String sourceSubdir = args.get("source_subdir");
        // A random UUID string becomes the target key for the new group. runFailover later uses
        // the group's stored key to accept or reject a target group.
        String srmTargetKey = UUID.randomUUID().toString();
        logger.debug("Generated SrmTargetKey " + srmTargetKey + " for failover group " + name);

        try {
            // The destination subdir is the source subdir plus a -dest suffix, so grp1 gives
            // grp1-dest. The group starts in FailoverNone with the default lag threshold.
            FailoverGroup failoverGroup = new FailoverGroup(args.get("name"), "", "", sourceSubdir,
                    sourceSubdir + "-dest", "", ServiceGroupCreatorType.USER_CREATED,
                    DRFailoverState.FailoverNone, ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES, false,
                    false, selectedReplLink.getId(), false);
            failoverGroup.setSrmTargetKey(srmTargetKey);
            failoverGroup.setLocalFilesystemUuid(getSuperblockService().getFilesystemUUID());

            SraSupportResponse supportResponse = new SraSupportResponse();
            JSONObject jsonResponse = new JSONObject();

            String groupId = getServiceGroupManager().createServiceGroup(failoverGroup);
            JobTarget jobTarget = new JobTarget(groupId, 4);

            VirtualMachineSnapshotSchedule snapshotSchedule = new VirtualMachineSnapshotSchedule();
            snapshotSchedule.setName(UUID.randomUUID().toString());
            snapshotSchedule.setType(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY);
            // Retention is 24 * 60 = 1440 minutes, one day, on both source and destination.
            snapshotSchedule.setRetentionSourceMinutes(24 * 60);
            snapshotSchedule.setRetentionDestinationMinutes(24 * 60);
            // In the six-field cron layout, this fires at second 0, minute 5 of every hour on
            // every day of the week, which matches the HOURLY type.
            snapshotSchedule.setCronExpressions(Arrays.asList("0 5 * ? * sun-sat"));
            VirtualMachineSnapshotSchedule.SnapshotConsistency consistency =
                    VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT;
            // consistency must be an exact SnapshotConsistency constant name. Otherwise valueOf
            // throws and the catch below turns the error into an SraException.
            if (args.containsKey("consistency")) {
                consistency = VirtualMachineSnapshotSchedule.SnapshotConsistency.valueOf(args.get("consistency"));
            }
            snapshotSchedule.setConsistency(consistency);

            SnapshotJob job = Adapter.toSnapshotJobForTarget(snapshotSchedule, jobTarget);
            getSnapshotManager().addAndUpdateJobs(job, snapshotSchedule.getType(),
                    RbacManagerImpl.getInstance().getInternalOpAuditEventUserName());

            // The group is read back after creation, so the returned details come from the
            // manager's stored copy rather than the local object.
            ServiceGroup serviceGroup = getServiceGroupManager().getServiceGroup(groupId);
            jsonResponse.put("ServiceGroup", getServiceGroupSupportDetails(serviceGroup));
            supportResponse.setSupportResults(jsonResponse.toString());
            return supportResponse;
        } catch (Exception e) {
            logger.debug("Error while trying to create service group. Exception: "
                    + Log.backtrace(e));
            throw new SraException(e.getMessage(), "Check SRA logs for more details");
        }
    }

    /**
     * Handles sra support commands by their second namespace: array list, device list, sync
     * (synconce, query, reset), failover (recovery, test, cleanup, prepare) and replication
     * (reverse, preparereverse, restore). Each reuses the public SRA operation and turns the first
     * per-device error into an exception, so a returned response means success.
     */
    private SraResponse getSraSupportResponse(List<String> namespaces, String command,
            Map<String, String> args) throws SraException, JSONException {
        if (StringUtils.isEmpty(command)) {
            throw new SraException("Command was empty",
                    "Check SRA logs for more details");
        }

        if (namespaces.size() < 2) {
            throw new SraException("sra commands expect sub namespaces",
                    "Check SRA logs for more details");
        }

        // There should be a secondary namespace
        String subNamespace = namespaces.get(1);

        SraSupportResponse supportResponse = new SraSupportResponse();
        JSONObject jsonResponse = new JSONObject();

        if (subNamespace.equalsIgnoreCase("array")
                && command.equalsIgnoreCase("list")) {
            // Handle sra arrays list command
            JSONArray jsonArrays = new JSONArray();
            jsonResponse.put("Arrays", jsonArrays);
            // For each array, the output holds its local id and its peer ids, with the local id
            // already filtered out of the peers by discoverArrays.
            SraArrayResponse arrayResponse = (SraArrayResponse) discoverArrays();
            for (SraArray sraArray : arrayResponse.getArrays()) {
                JSONObject jsonArray = new JSONObject();
                jsonArrays.put(jsonArray);
                jsonArray.put("LocalID", sraArray.getId());
                JSONArray jsonPeerArrays = new JSONArray();
                jsonArray.put("PeerArrayIds", jsonPeerArrays);
                for (SraPeerArray sraPeerArray : sraArray.getPeerArrays()) {
                    jsonPeerArrays.put(sraPeerArray.getId());
                }
            }

            supportResponse.setSupportResults(jsonResponse.toString());
        } else if (subNamespace.equalsIgnoreCase("device")
                && command.equalsIgnoreCase("list")) {
            // Handle sra devices list command
            try {
                // The local file-system UUID is passed as arrayId, so only groups whose local UUID
                // equals it or the peer id are listed.
                String arrayId = getSuperblockService().getFilesystemUUID();
                String peerArrayIdArg = args.get("peer_array_id");
                if (StringUtils.isEmpty(peerArrayIdArg)) {
                    throw new SraException("peer array ID passed in is empty", "Check command format");
                }

                List<String> peerArrayIds = new ArrayList<>();
                // With all, the peer list comes unfiltered from the recovery manager, and
                // discoverDevices is then called once for each peer.
                if (peerArrayIdArg.equalsIgnoreCase("all")) {
                    peerArrayIds = getRecoveryManager().getPeerFilesystemIds();
                } else {
                    peerArrayIds.add(peerArrayIdArg);
                }

                JSONArray jsonDevicesForAllPeers = new JSONArray();
                jsonResponse.put("DevicesByPeerArrayId", jsonDevicesForAllPeers);

                // The key map is built once and shared across peers, so each target device can be
                // shown as the ids of the groups that share its key.
                Map<String, List<String>> targetKeyToGroupIdsMap = getTargetKeyToGroupIdsMap();
                for (String peerArrayId : peerArrayIds) {
                    jsonDevicesForAllPeers.put(getDevicesListForSupport(arrayId, peerArrayId, targetKeyToGroupIdsMap));
                }
            } catch (Exception e) {
                // Any failure in this branch, whatever its cause, is reported under the same
                // file-system UUID message, with the original message as the hint.
                throw new SraException("Error getting local file system UUID",
                        "Exception was " + e.getMessage());
            }
            supportResponse.setSupportResults(jsonResponse.toString());
        } else if (subNamespace.equalsIgnoreCase("sync")) {
            String groupId = args.get("group_id");
            if (groupId == null) {
                throw new SraException("group_id not found with synconce command",
                        "Check your support command format");
            }

            // Both commands send a one-device request, so they go through the same syncOnce and
            // querySyncStatus paths as the SRA calls.
            if (command.equalsIgnoreCase("synconce") || command.equalsIgnoreCase("query")) {
                PrepareFailoverSyncParams params = new PrepareFailoverSyncParams();
                PrepareFailoverSyncDevice device = new PrepareFailoverSyncDevice();
                device.setId(groupId);
                params.setDevices(Arrays.asList(
                        new PrepareFailoverSyncDevice[] { device }));
                JSONObject syncOnceQueryStatus = new JSONObject();
                syncOnceQueryStatus.put("group_id", groupId);

                if (!command.equalsIgnoreCase("synconce")) {
                    // As in an SRA query, the sync id is the workflow id that synconce started.
                    if (StringUtils.isEmpty(args.get("sync_id"))) {
                        throw new SraException("sync_id not found with query command",
                                "Check your support command format");
                    }
                    device.setSyncId(args.get("sync_id"));
                    SraQuerySyncStatusResponse queryResponse =
                            (SraQuerySyncStatusResponse) querySyncStatus(params);
                    List<SraDevice> sraDevices =
                            queryResponse.getCommonSyncResponse().getSourceDevices();
                    checkForSraDeviceErrors(sraDevices);
                    // Only the device whose id matches group_id, ignoring case, fills the status
                    // fields. Progress and sync id are stored as strings, while the remaining-time
                    // estimate stays numeric.
                    for (SraDevice sraDevice : sraDevices) {
                        if (StringUtils.isNotEmpty(sraDevice.getId()) &&
                                sraDevice.getId().equalsIgnoreCase(groupId)) {
                            SraDeviceSync deviceSync = sraDevice.getDeviceSync();
                            if (deviceSync == null) {
                                throw new SraException("DeviceSync not found in querySyncStatus response",
                                        "Check SRA logs for more details");
                            }
                            syncOnceQueryStatus.put("SyncId", deviceSync.getId() + "");
                            syncOnceQueryStatus.put("Progress", deviceSync.getProgress() + "");
                            syncOnceQueryStatus.put("RemainingTimeEstimateInSeconds",
                                    deviceSync.getRemainingTimeEstimateInSeconds());
                            syncOnceQueryStatus.put("Status", deviceSync.getStatus());
                            break;
                        }
                    }
                } else {
                    SraSyncOnceResponse response = (SraSyncOnceResponse) syncOnce(params);
                    checkForSraDeviceErrors(response.getCommonSyncResponse().getSourceDevices());
                    // syncOnce wrote the workflow id back onto this request device, which is why
                    // it can be reported here as the sync id.
                    syncOnceQueryStatus.put("SyncId", device.getSyncId());
                    syncOnceQueryStatus.put("Status", "Success");
                }
                supportResponse.setSupportResults(syncOnceQueryStatus.toString());
            } else if (command.equalsIgnoreCase("reset")) {
                // Reset deletes every repl group stats record of the group; these are the records
                // print reports as SyncStatus. A group with no records is an error, not a no-op.
                try {
                    ServiceGroup serviceGroup = getServiceGroupManager().getServiceGroup(groupId);
                    if (serviceGroup == null) {
                        throw new SraException("ServiceGroup with ID " + groupId + " not found",
                                "Check command format");
                    }
                    List<ReplGroupStats> replGroupStatsList =
                            getServiceGroupManager().getReplGroupStatsByGroup(groupId);
                    if (CollectionUtils.isEmpty(replGroupStatsList)) {
                        throw new SraException("ServiceGroup with ID " + groupId + " does not have ongoing sync",
                                "Check command format");
                    }
                    for (ReplGroupStats replGroupStats : replGroupStatsList) {
                        getServiceGroupManager().deleteReplGroupStats(replGroupStats.getStatsId());
                    }
                } catch (ServiceGroupException e) {
                    throw new SraException(e.getMessage(), "Check SRA logs");
                }
                JSONObject syncOnceStatus = new JSONObject();
                syncOnceStatus.put("group_id", groupId);
                syncOnceStatus.put("Status", "Success");
                supportResponse.setSupportResults(syncOnceStatus.toString());
            } else {
                throw new SraException("Command " + command
                        + " not supported for " + subNamespace,
                        "Check SRA logs for more details");
            }
        } else if (subNamespace.equalsIgnoreCase("failover")) {
            String groupId = args.get("group_id");
            if (groupId == null) {
                throw new SraException("group_id not found with failover commands",
                        "Check your support command format");
            }

            // The single target group carries group_id with an empty key and UNKNOWN state.
            // runFailover looks the group up by id, and any error device echoes the empty key.
            List<SrmTargetGroup> targetGroups = Arrays.asList(
                    new SrmTargetGroup[] { new SrmTargetGroup(groupId, "", SrmTargetGroup.SrmGroup.UNKNOWN) });
            SraCommonFailoverResults commonFailoverResults = null;
            if (command.equalsIgnoreCase("recovery")) {
                commonFailoverResults =
                        ((SraFailoverResponse) failover(targetGroups)).getCommonFailoverResults();
            } else if (command.equalsIgnoreCase("test")) {
                commonFailoverResults =
                        ((SraTestFailoverStartResponse) testFailoverStart(targetGroups)).getCommonFailoverResults();
            } else if (command.equalsIgnoreCase("cleanup")) {
                commonFailoverResults =
                        ((SraTestFailoverStopResponse) testFailoverStop(targetGroups)).getCommonFailoverResults();
            } else if (command.equalsIgnoreCase("prepare")) {
                PrepareFailoverSyncParams params = new PrepareFailoverSyncParams();
                PrepareFailoverSyncDevice device = new PrepareFailoverSyncDevice();
                device.setId(groupId);
                params.setDevices(Arrays.asList(
                        new PrepareFailoverSyncDevice[] { device }));
                SraPrepareFailoverResponse response = (SraPrepareFailoverResponse) prepareFailover(params);
                checkForSraDeviceErrors(response.getCommonPrepareFailoverSyncResponse().getSourceDevices());
            } else {
                throw new SraException("Failover command " + command + " not supported",
                        "Check your support command format");
            }

            // prepare leaves the results null because it checks its own device list above. The
            // other three commands check their target devices here.
            if (commonFailoverResults != null) {
                checkForSraDeviceErrors(commonFailoverResults.getTargetDevices());
            }

            JSONObject syncOnceStatus = new JSONObject();
            syncOnceStatus.put("group_id", groupId);
            syncOnceStatus.put("Status", "Success");
            supportResponse.setSupportResults(syncOnceStatus.toString());
        } else if (subNamespace.equalsIgnoreCase("replication")) {
            String groupId = args.get("group_id");
            if (groupId == null) {
                throw new SraException("group_id not found with replication commands",
                        "Check your support command format");
            }

            // A one-device request is built from group_id and passed to the same public
            // replication entry points the SRA uses, so reverse still sleeps for the configured
            // delay.
            ReplicationParams params = new ReplicationParams();
            ReplicationDevice device = new ReplicationDevice();
            device.setId(groupId);
            params.setDevices(Arrays.asList(
                    new ReplicationDevice[] { device }));
            SraUpdateReplicationResults updateReplicationResults = null;
            if (command.equalsIgnoreCase("reverse")) {
                updateReplicationResults = ((SraReverseReplicationResponse)
                        reverseReplication(params)).getUpdateReplicationResults();
            } else if (command.equalsIgnoreCase("preparereverse")) {
                updateReplicationResults = ((SraPrepareReverseReplicationResponse) prepareReverseReplication(params)).getUpdateReplicationResults();
            } else if (command.equalsIgnoreCase("restore")) {
                updateReplicationResults = ((SraRestoreReplicationResponse) restoreReplication(params)).getUpdateReplicationResults();
            } else {
                throw new SraException("Replication command " + command + " not supported",
                        "Check your support command format");
            }

            if (updateReplicationResults != null) {
                checkForSraDeviceErrors(updateReplicationResults.getDevices());
            }

            JSONObject syncOnceStatus = new JSONObject();
            syncOnceStatus.put("group_id", groupId);
            syncOnceStatus.put("Status", "Success");
            supportResponse.setSupportResults(syncOnceStatus.toString());
        } else {
            throw new SraException("Command " + command
                    + " not supported for " + subNamespace,
                    "Check SRA logs for more details");
        }

        return supportResponse;
    }

    /**
     * Throws for the first device, in list order, that carries an error, using its description and
     * fix hint. A list without errors, or an empty list, returns normally.
     */
    private void checkForSraDeviceErrors(List<SraDevice> sraDevices) throws SraException {
        for (SraDevice sraDevice : sraDevices) {
            SraError error = sraDevice.getError();
            if (error != null) {
                throw new SraException(error.getDescription(), error.getFixHint());
            }
        }
    }

    /**
     * Handles vm support commands. list prints the uuid, internal uuid and name of each VM; print
     * returns reflected details for one VM or for all; refresh reloads one VM or, with all, the
     * whole inventory.
     */
    private SraResponse getVmSupportResponse(List<String> namespaces, String command,
            Map<String, String> args) throws SraException, JSONException {
        if (StringUtils.isEmpty(command)) {
            throw new SraException("Command was empty",
                    "Check SRA logs for more details");
        }

        SraSupportResponse supportResponse = new SraSupportResponse();
        JSONObject jsonResponse = new JSONObject();

        if (command.equalsIgnoreCase("list")) {
            Collection<VirtualMachine> vms = getHypervisorMultiplexor().allVirtualMachines();
            JSONArray jsonArray = new JSONArray();
            jsonResponse.put("VMs", jsonArray);
            if (vms != null) {
                for (VirtualMachine vm : vms) {
                    jsonArray.put(vm.uuid() + " " + vm.getPelvemexUuid() + " " + vm.name());
                }
            }
            supportResponse.setSupportResults(jsonResponse.toString());
        } else {
            String vmId = args.get("vm_id");
            if (vmId == null) {
                throw new SraException("Required id field not set for VM command",
                        "Check command line format");
            }

            if (command.equalsIgnoreCase("print")) {
                VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
                // The lookup runs even for all, and a missing VM is tolerated only in that case.
                if ((vm == null) && !vmId.equalsIgnoreCase("all")) {
                    throw new SraException("VM with ID " + vmId + " not found",
                            "Check command line format");
                }
                Collection<VirtualMachine> vms = new ArrayList<>();
                if (vmId.equalsIgnoreCase("all")) {
                    vms = getHypervisorMultiplexor().allVirtualMachines();
                } else {
                    vms.add(vm);
                }

                JSONArray jsonVms = new JSONArray();
                jsonResponse.put("VMs", jsonVms);
                for (VirtualMachine currentVm : vms) {
                    JSONObject jsonVm = getVmSupportDetails(currentVm);
                    jsonVms.put(jsonVm);
                }

                supportResponse.setSupportResults(jsonResponse.toString());
            } else if (command.equalsIgnoreCase("refresh")) {
                jsonResponse.put("vmId", vmId);
                VirtualMachine vm = null;
                // Refreshing all returns only the vmId echo. A single refresh also returns the
                // refreshed VM's details, or the string null.
                if (vmId.equalsIgnoreCase("all")) {
                    getHypervisorMultiplexor().refresh();
                } else {
                    vm = getHypervisorMultiplexor().refreshVm(vmId);
                    if (vm == null) {
                        jsonResponse.put("VM", "null");
                    } else {
                        jsonResponse.put("VM", getVmSupportDetails(vm));
                    }
                }
                supportResponse.setSupportResults(jsonResponse.toString());
            } else {
                throw new SraException("Command " + command + " is not supported",
                        "Check SraManager classes for more details");
            }
        }

        return supportResponse;
    }

    /**
     * Collects named properties by reflection through updateJsonObject, so each name must match a
     * getter, is-getter, method or field, ignoring case. An unmatched name appears with the lookup
     * error text as its value instead of failing the print.
     */
    private JSONObject getServiceGroupSupportDetails(ServiceGroup serviceGroup) throws JSONException {
        JSONObject jsonServiceGroup = new JSONObject();
        updateJsonObject(jsonServiceGroup, serviceGroup, Arrays.asList(
                new String[] { "ID", "Name", "CreatorType", "Description" }));
        // The runtime class decides whether the failover-only properties and the nested SrmConfig
        // object are added.
        boolean isFailoverGroup = FailoverGroup.class.isAssignableFrom(serviceGroup.getClass());
        jsonServiceGroup.put("IsFailoverGroup", isFailoverGroup);
        if (isFailoverGroup) {
            FailoverGroup failoverGroup = (FailoverGroup) serviceGroup;
            updateJsonObject(jsonServiceGroup, failoverGroup, Arrays.asList(
                    new String[] { "ReplConfigLagThresholdMin",
                            "LocalFilesystemUuid", "SyntheticReplId",
                            "IsReplConfigDisabled", "IsReplConfigPaused", "ReplLinkId" }));
            JSONObject jsonSrmConfig = new JSONObject();
            jsonServiceGroup.put("SrmConfig", jsonSrmConfig);
            updateJsonObject(jsonSrmConfig, failoverGroup, Arrays.asList(
                    new String[] { "State", "SourceSubdir", "DestSubdir",
                            "LiveDestSubdir", "SrmTargetKey", "Tag" }));
        }

        // A missing repl config is written as the string null, so the ReplConfig key is always
        // present.
        ReplCapabilityConfig replCapabilityConfig = serviceGroup.getReplConfig();
        if (replCapabilityConfig == null) {
            jsonServiceGroup.put("ReplConfig", "null");
        } else {
            JSONObject jsonReplConfig = new JSONObject();
            jsonServiceGroup.put("ReplConfig", jsonReplConfig);
            updateJsonObject(jsonReplConfig, replCapabilityConfig, Arrays.asList(
                    new String[] { "AlertThresholdMinutes", "IsDisabled",
                            "IsReplicateParentsRequested", "IsSource",
                            "ReplicationPathId", "Type" }));
        }

        SnapshotScheduleConfig snapshotScheduleConfig = serviceGroup.getSnapshotSchedule();
        if ((snapshotScheduleConfig == null)
                || (snapshotScheduleConfig.getSnapshotSchedules() == null)
                || snapshotScheduleConfig.getSnapshotSchedules().isEmpty()) {
            jsonServiceGroup.put("SnapshotSchedule", "null");
        } else {
            JSONObject jsonSnapshotSchedule = new JSONObject();
            jsonServiceGroup.put("SnapshotSchedule", jsonSnapshotSchedule);
            // Only the first snapshot schedule in the list is printed.
            updateJsonObject(jsonSnapshotSchedule, snapshotScheduleConfig.getSnapshotSchedules().get(0), Arrays.asList(
                    new String[] { "ConsistencyType", "DestinationRetentionPeriodInMinutes",
                            "SourceRetentionPeriodInMinutes", "CronExpression", "Type", "IsSystemDefaultSchedule" }));
        }

        List<String> members = new ArrayList<>();
        if (serviceGroup.getAllMembers() != null) {
            for (ServiceGroupMember member : serviceGroup.getAllMembers()) {
                members.add(member.getId());
            }
        }
        jsonServiceGroup.put("Members", StringUtils.join(members, ","));

        // Stats records mark a sync in progress. With none, SyncInProgress is set to false;
        // otherwise a SyncStatus object is added instead, so the two keys never appear together.
        List<ReplGroupStats> replGroupStatsList = getServiceGroupManager().getReplGroupStatsByGroup(serviceGroup.getId());
        if (CollectionUtils.isEmpty(replGroupStatsList)) {
            jsonServiceGroup.put("SyncInProgress", false);
        } else {
            // With several stats records, the same keys are written once per record, so the object
            // ends up holding the last record's values.
            JSONObject jsonSyncStatus = new JSONObject();
            jsonServiceGroup.put("SyncStatus", jsonSyncStatus);
            for (ReplGroupStats replGroupStats : replGroupStatsList) {
                updateJsonObject(jsonSyncStatus, replGroupStats, Arrays.asList(
                        new String[] { "TimeRemainingInSec", "TotalBytesRemaining",
                                "TotalBytesReplicated", "CreateTime", "Deleted",
                                "ID", "StartTime", "UpdateTime", "TargetState", "IsDone" }));
                jsonSyncStatus.put("SnapshottedPelvemexUuids",
                        StringUtils.join(replGroupStats.getSnapshottedPelvemexUuids(), ","));
            }
        }
        return jsonServiceGroup;
    }

    /**
     * HypervisorType.name is a dotted path: its first part resolves on the VM and its second part
     * on the result of the first.
     */
    private JSONObject getVmSupportDetails(VirtualMachine vm) throws JSONException {
        JSONObject jsonVm = new JSONObject();
        // Handle vm print details command
        updateJsonObject(jsonVm, vm, Arrays.asList(
                new String[] { "Mor", "Path", "PelvemexUuid", "Subdir",
                        "Hostname", "Name", "PowerState", "SyntheticType",
                        "HypervisorType.name", "UuidType", "Template",
                        "Uuid" }));
        return jsonVm;
    }

    /**
     * Runs a full discoverDevices for one peer and reduces it to source device ids and, for each
     * target device, the comma-joined ids of all groups sharing its key. For example, a target key
     * shared by g1 and g2 prints as g1,g2.
     */
    private JSONObject getDevicesListForSupport(String arrayId, String peerArrayId,
            Map<String, List<String>> targetKeyToGroupIdsMap) throws JSONException, SraException {

        JSONObject jsonDevicesForOnePeer = new JSONObject();

        jsonDevicesForOnePeer.put("PeerArrayId", peerArrayId);

        SraDeviceResponse deviceResponse = (SraDeviceResponse) discoverDevices(
                arrayId, peerArrayId);
        List<SraSourceDevice> sraSourceDevices = deviceResponse
                .getReplicatedDevices().getSourceDevices();
        JSONArray jsonSourceDevices = new JSONArray();
        if (sraSourceDevices != null) {
            for (SraSourceDevice sourceDevice : sraSourceDevices) {
                jsonSourceDevices.put(sourceDevice.getId());
            }
        }
        jsonDevicesForOnePeer.put("SourceDevices", jsonSourceDevices);

        List<SraDevice> sraTargetDevices = deviceResponse
                .getReplicatedDevices().getTargetDevices();

        JSONArray jsonTargetDevices = new JSONArray();
        if (sraTargetDevices != null) {
            for (SraDevice targetDevice : sraTargetDevices) {
                jsonTargetDevices.put(StringUtils.join(targetKeyToGroupIdsMap
                        .get(targetDevice.getKey()), ","));
            }
        }
        jsonDevicesForOnePeer.put("TargetDevices", jsonTargetDevices);
        return jsonDevicesForOnePeer;
    }

    /**
     * Groups failover groups by target key, skipping groups with an empty key. The first group of
     * a key gets a new mutable list, so later groups with the same key can be appended to it.
     */
    private Map<String, List<String>> getTargetKeyToGroupIdsMap() {
        Map<String, List<String>> targetKeyToGroupIdsMap =
                new HashMap<>();
        Collection<FailoverGroup> serviceGroups =
                getServiceGroupManager().getFailoverGroups();
        for (FailoverGroup fog : serviceGroups) {
            String srmTargetKey = fog.getSrmTargetKey();
            String groupId = fog.getId();
            if (StringUtils.isEmpty(srmTargetKey)) {
                continue;
            }
            List<String> groupIds = targetKeyToGroupIdsMap.get(srmTargetKey);
            if (groupIds == null) {
                targetKeyToGroupIdsMap.put(srmTargetKey, new ArrayList<>(Arrays.asList(groupId)));
            } else {
                groupIds.add(groupId);
            }
        }
        return targetKeyToGroupIdsMap;
    }

    /**
     * Handles replconfig commands. list prints the outgoing and incoming configs, refresh reloads
     * the repl manager first and then prints them, and delete removes the config whose numeric
     * repl_config_id is given.
     */
    private SraResponse getReplConfigSupportResponse(List<String> namespaces, String command, Map<String, String> args) throws SraException, JSONException {
        if (StringUtils.isEmpty(command)) {
            throw new SraException("Command was empty",
                    "Check SRA logs for more details");
        }

        SraSupportResponse supportResponse = new SraSupportResponse();

        if (command.equalsIgnoreCase("list")) {
            return getReplConfigsListResponseForSupport();
        } else if (command.equalsIgnoreCase("refresh")) {
            getReplManager().refresh();
            return getReplConfigsListResponseForSupport();
        } else {
            if (args.get("repl_config_id") == null) {
                throw new SraException("Required id field not set for replconfig command",
                        "Check command line format");
            }
            long replConfigId = -1;
            try {
                // The id must parse as a long: 42 works, while 4x2 is rejected with an invalid id
                // message.
                replConfigId = Long.parseLong(args.get("repl_config_id"));
            } catch (NumberFormatException e) {
                throw new SraException("Invalid repl_config_id "
                        + args.get("repl_config_id"), "Check command line format");
            }

            if (command.equalsIgnoreCase("delete")) {
                try {
                    // Any removal failure is wrapped unchanged in SraException. Success is
                    // reported only after removeReplConfig returns.
                    getReplManager().removeReplConfig(replConfigId, true, false);
                } catch (Exception e) {
                    throw new SraException(e);
                }
                // The delete was successful, return status to client
                JSONObject status = new JSONObject();
                status.put("repl_config_id", replConfigId);
                status.put("Status", "Success");
                supportResponse.setSupportResults(status.toString());
            } else {
                throw new SraException("Command " + command + " is not supported",
                        "Check SraManager classes for more details");
            }
        }
        return supportResponse;
    }

    private SraSupportResponse getReplConfigsListResponseForSupport() throws JSONException {
        SraSupportResponse supportResponse = new SraSupportResponse();
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("Outgoing", getReplConfigsForSupport(getReplManager().getOutgoingReplVmConfigurations()));
        jsonResponse.put("Incoming", getReplConfigsForSupport(getReplManager().getIncomingReplVmConfigurations()));
        supportResponse.setSupportResults(jsonResponse.toString());
        return supportResponse;
    }

    /**
     * Each config becomes one line: repl id, internal uuid and VM name separated by spaces.
     */
    private JSONArray getReplConfigsForSupport(Collection<ReplVmConfiguration> replConfigs) throws JSONException {
        JSONArray jsonReplConfigs = new JSONArray();
        for (ReplVmConfiguration replConfig : replConfigs) {
            jsonReplConfigs.put(replConfig.getReplId() + " " + replConfig.getPelvemexUuid() + " " + replConfig.getVmName());
        }
        return jsonReplConfigs;
    }

    /**
     * Formats the audit events of one operation, one per line: ISO 8601 time, operation identifier
     * and message, plus a bracketed comment when it is not blank. Lines are joined with CRLF, and
     * an operation with no events yields an empty result.
     */
    @Override
    public String getAuditEvents(UUID operationId) {
        getRecoveryManager()
                .logDebugMessage("getAuditEvents: invoked");
        List<AuditEvent> auditEvents = Log.getAuditEventsByOperationId(operationId);
        List<String> eventLines = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(auditEvents)) {
            for (AuditEvent event : auditEvents) {
                StringBuffer buf = new StringBuffer();
                // The timestamp is converted to a Date from its millisecond value before ISO 8601
                // formatting.
                String eventtimestring = DateFormatISO8601.format(new Date(event.getEventtimestamp().getTime()));
                buf.append(eventtimestring);
                buf.append(" : ");
                buf.append(event.getOperationidentifier());
                buf.append(" : ");
                buf.append(event.getMessage());
                if (StringUtils.isNotBlank(event.getComment())) {
                    buf.append(" [").append(event.getComment()).append("]");
                }
                eventLines.add(buf.toString());
            }
        }
        return StringUtils.join(eventLines, "\r\n");
    }


    /**
     * Resolves a property path one segment at a time. For each segment it scans the current
     * object's declared methods, then its declared fields, walking up the superclasses until a
     * name matches ignoring case; the matched value becomes the object for the next segment. For
     * example, ["HypervisorType","name"] calls getHypervisorType and then name on its result.
     */
    private static Object getPropertyValue(Object object, List<String> propertyList) throws PelvemexException {
        Object currentObject = object;
        for (int i = 0; i < propertyList.size(); i++) {
            String currentProperty = propertyList.get(i);
            boolean found = false;
            Class<?> currentClass = currentObject.getClass();
            while (currentClass != null) {
                Method[] methods = currentClass.getDeclaredMethods();
                for (Method method : methods) {
                    String methodName = method.getName();
                    // A method matches on get plus the name, on the bare name, or on is plus the
                    // name. A match that cannot be invoked, such as one needing arguments or an
                    // inaccessible one, is logged and the scan continues.
                    if (methodName.equalsIgnoreCase("get" + currentProperty)
                            || methodName.equalsIgnoreCase(currentProperty)
                            || methodName.equalsIgnoreCase("is" + currentProperty)) {
                        try {
                            currentObject = method.invoke(currentObject);
                            found = true;
                            break;
                        } catch (IllegalArgumentException e) {
                            logger.debug(Log.backtrace(e));
                        } catch (IllegalAccessException e) {
                            logger.debug(Log.backtrace(e));
                        } catch (InvocationTargetException e) {
                            logger.debug(Log.backtrace(e));
                        }
                    }
                }
                if (!found) {
                    // Fields are tried only when no method in this class matched. A field access
                    // failure stops the field scan for this class and moves on to the superclass.
                    Field[] fields = currentClass.getDeclaredFields();
                    for (Field field : fields) {
                        if (field.getName().equalsIgnoreCase(currentProperty)) {
                            try {
                                currentObject = field.get(currentObject);
                                found = true;
                                break;
                            } catch (IllegalArgumentException e) {
                                logger.debug(Log.backtrace(e));
                                break;
                            } catch (IllegalAccessException e) {
                                logger.debug(Log.backtrace(e));
                                break;
                            }
                        }
                    }
                }
                if (!found) {
                    currentClass = currentClass.getSuperclass();
                    continue;
                }
                break;
            }
            // A segment that matches nothing anywhere in the hierarchy fails the whole path, with
            // a message naming that segment.
            if (!found) {
                throw new PelvemexException("No field or method or getter with name \""
                        + currentProperty + "\" found");
            }
        }
        return currentObject;
    }

    /**
     * Writes one JSON entry per property name, keyed by the name exactly as given, dotted paths
     * included. A null value is stored as the string null, and an unresolvable name stores the
     * lookup error message, so one bad name never stops the rest.
     */
    protected static void updateJsonObject(JSONObject jsonObject,
            Object object, Collection<String> properties) throws JSONException {
        // A null input writes nothing and returns quietly after a debug log.
        if ((jsonObject == null) || (properties == null) || (object == null)) {
            logger.debug("Neither object nor proeprties nor jsonObject can be null in updateJsonObject");
            return;
        }
        for (String property : properties) {
            try {
                Object propertyValue = getPropertyValue(object,
                        Arrays.asList(property.split("\\.")));
                if (propertyValue == null) {
                    propertyValue = "null";
                }
                jsonObject.put(property, propertyValue);
            } catch (PelvemexException e) {
                logger.debug(Log.backtrace(e));
                jsonObject.put(property, e.getMessage());
            }
        }
    }

    /**
     * Represents the group information for SRM target key
     */
    public static class SrmTargetGroup {

        /**
         * Represents the state of the target group.
         */
        public static enum SrmGroup {
            UNKNOWN, AVAILABLE, NOT_FOUND
        };

        private String groupId;
        private String srmTargetKey;
        private SrmGroup srmGroupState;

        /**
         * Key-only form for a target with no known group: the group id stays null and the state is
         * NOT_FOUND.
         */
        public SrmTargetGroup(String srmTargetKey) {
            this.srmTargetKey = srmTargetKey;
            this.srmGroupState = SrmGroup.NOT_FOUND;
        }

        /**
         * Full form, used by the support failover command with UNKNOWN state and an empty key.
         * runFailover reads only the group id and key, not the state.
         */
        public SrmTargetGroup(String groupId, String srmTargetKey, SrmGroup groupState) {
            this.groupId = groupId;
            this.srmTargetKey = srmTargetKey;
            this.srmGroupState = groupState;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getSrmTargetKey() {
            return srmTargetKey;
        }

        public SrmGroup getSrmGroupState() {
            return srmGroupState;
        }
    }
}
