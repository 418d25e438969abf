package com.pelvemex.repl;
import static com.pelvemex.api.rest.v310.ErrorCodes.CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST;
import static com.pelvemex.snapshot.CloudReplException.CloudReplExceptionType.FS_CONNECTION_ERROR;
import static com.pelvemex.snapshot.CloudReplException.CloudReplExceptionType.INVALID_DATA;
import static com.pelvemex.snapshot.CloudReplException.CloudReplExceptionType.RUNTIME_ERROR;
import static com.pelvemex.util.Log.Message.CLOUD_SNAPSHOT_REPLICATE_REQUEST_FAILED;
import static com.pelvemex.util.Log.Message.CLOUD_SNAPSHOT_REPLICATE_REQUEST_SUCCESS;
import static com.pelvemex.util.Log.Message.REFRESH_MIGRATION_FAILED;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplSnapInfo;
import com.pelvemex.ipc.generated.CloudReplSnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.snapshot.model.SnapshotReplicateRequest;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import org.apache.thrift.TException;

public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {
    protected static final long MIGRATION_CONFIG_INCOMING_CLEANUP_INTERVAL_IN_MIN;
    protected static PelvemexDebugLogger tLogger;

    PerformanceTimer refreshMigrationPerfTimer = new PerformanceTimer("refresh-migration");

    /**
     * Sends one snapshot of a VM to its cloud replication path and turns every failure into a
     * CloudReplException: INVALID_DATA for bad requests, FS_CONNECTION_ERROR for transport errors,
     * RUNTIME_ERROR for other refusals. Returning normally means no failure code came back.
     */
    public void replicateSnapshotToCloud(final SnapshotAttributes attr, final SnapshotGlobalIdWrapper snapshotIdWrapper,
                                         final SnapshotReplicateRequest request) throws CloudReplException
    {
        final List<CloudReplSnapInfo> replSnapInfos = Lists.newArrayList();
        final String vmId = attr.getVcenterInstanceUUID();
        final String vmName = attr.getVmName();
        final String vmPelvemexUuid = attr.getVmId();
        final String replicationPathId = request.getReplicationPathId();
        final int retentionMinutes = request.getRetentionMinutes();

        // The VM must have an outgoing config on this path that is enabled and cloud-bound. A null
        // result is rejected the same way as a disabled or non-cloud one.
        final ReplVmConfiguration outgoingReplConfig = findAllOutgoingReplVmConfigurationInDB(vmId, replicationPathId);
        if ((outgoingReplConfig == null) || outgoingReplConfig.isDisabled() || !outgoingReplConfig.isCloud()) {
            final String message = Log.log(CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST,
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId:" + vmId +
                    " is not currently configured to replicate to cloud. " +
                    "Please validate replicationPathId or configure VM for replication to cloud destination and retry the operation.");
            throw new CloudReplException(INVALID_DATA, message);
        }

        // The config is looked up by the vCenter instance UUID, so this also checks that the
        // snapshot's Pelvemex VM id matches the config's. Otherwise the snapshot could be sent under
        // another VM's repl id.
        if (!outgoingReplConfig.getPelvemexUuid().equals(attr.getVmId())) {
            final String message = Log.log(CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST,
                    "Mismatch between VM and the snapshot requested. " +
                    "Cannot replicate snapshot for vmName: " + vmName + " PelvemexUuid: " + vmPelvemexUuid + " vmId: " + vmId +
                    " to destinationPathId: " + outgoingReplConfig.getReplLink());
            throw new CloudReplException(INVALID_DATA, message);
        }

        // Retention comes straight from the request. The second attribute is always passed empty
        // here.
        final CloudReplSnapshotAttributes snapshotAttr = new CloudReplSnapshotAttributes(retentionMinutes, "");
        replSnapInfos.add(new CloudReplSnapInfo(outgoingReplConfig.getReplId(),
                                                snapshotIdWrapper.toSnapshotGlobalId(), snapshotAttr));
        // Stays null only if the reply itself carries no list. The null case is reported as a
        // status error after the try.
        List<CloudReplErrorCode> errorCodesList = null;

        try {
            CloudReplReplicateSnapshotsRequest req = new CloudReplReplicateSnapshotsRequest(replSnapInfos);
            CloudReplReplicateSnapshotsReply reply =
                    ServiceFactory.getCloudReplicationService().replicateSnapshots(req);
            errorCodesList = reply.getErrorCodes();
        } catch (TException tex) {
            tLogger.debug(Log.backtrace(tex));
            throw new CloudReplException(FS_CONNECTION_ERROR, Util.getMessage(tex));
        }

        if (errorCodesList != null) {
            // Error codes are read by position. Entry i is taken to answer replSnapInfos entry i,
            // which is why the same index is used on both lists. The first entry that is not a
            // success throws, so later entries are never looked at. An empty list returns without
            // error.
            for (int i=0; i < errorCodesList.size(); i++) {
                final CloudReplErrorCode errorCode = errorCodesList.get(i);
                if (errorCode == CloudReplErrorCode.CloudReplErrNoError) {
                    tLogger.debug("Replication to Cloud Destination request to FS succeeded for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " repl ID: " + replSnapInfos.get(i).replId + " Snapshot Global ID: " + replSnapInfos.get(i).getSnapshotGlobalId()
                    );

                    Log.log(CLOUD_SNAPSHOT_REPLICATE_REQUEST_SUCCESS, replSnapInfos.get(i).getSnapshotGlobalId(), vmId);
                } else  if (errorCode == CloudReplErrorCode.CloudReplErrOutOfOrderSnapshotReplicate) {
                    final String message = "Replication to Cloud Destination request to FS failed for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " because the snapshot requested is same as or newer than the snapshot queued for replication.";
                    tLogger.debug(message);
                    throw new CloudReplException(INVALID_DATA, message);
                } else if (errorCode == CloudReplErrorCode.CloudReplErrSnapshotExistsAlready) {
                    final String message = "Replication to Cloud Destination request to FS failed for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " because the snapshot is already present at the destination";
                    tLogger.debug(message);
                    throw new CloudReplException(INVALID_DATA, message);
                } else if (errorCode == CloudReplErrorCode.CloudReplErrMaxSnapshotsUploadedByVMLimitReached) {
                    // Read only to build the message, default 900. It does not enforce the limit;
                    // the file system service does.
                    final int cloudSnapshotMaxPerVm = Constants.getAsInt(
                            "pelvemex.com.cloud.snapshot.vm.max",
                            900);

                    final String message = "Replicate to Cloud Destination request to FS failed for " +
                                          "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId +
                                          " ReplId:" + replSnapInfos.get(i).replId + ". VM has reached it's maximum" +
                                          cloudSnapshotMaxPerVm + " limit of uploading snapshots to the cloud.";
                    tLogger.debug(message);
                    throw new CloudReplException(RUNTIME_ERROR, message);
                } else if (errorCode == CloudReplErrorCode.CloudReplErrMaxSnapshotsUploadedByVMStoreLimitReached) {
                    final String message = "Replicate Request to Cloud Destination Failed. Vmstore has reached it's maximum limit ["
                            + SnapshotUtils.getCloudSnapshotMaxLimit() + "] of uploading snapshots to the cloud.";
                    tLogger.debug(message);
                    throw new CloudReplException(RUNTIME_ERROR, message);
                } else {
                    tLogger.info("Replication to Cloud Destination request to FS failed for " +
                    "vmName:" + vmName + " PelvemexUuid:" + vmPelvemexUuid + " vmId: " + vmId  +
                    " repl ID: " + replSnapInfos.get(i).replId + " Snapshot Global ID: " + replSnapInfos.get(i).getSnapshotGlobalId()
                    );
                    final String message = Log.log(CLOUD_SNAPSHOT_REPLICATE_REQUEST_FAILED,
                                                   replSnapInfos.get(i).getSnapshotGlobalId(),
                                                   vmId, errorCode.getValue(), errorCodesList.get(i));
                    throw new CloudReplException(RUNTIME_ERROR, message);
                }
            }
        } else {
            final String message = "Error getting replication request status from FS for vmId:" + vmId +
                                   " replId:" + outgoingReplConfig.getReplLink() + ". Please try again later.";
            tLogger.debug(message);
            throw new CloudReplException(CloudReplException.CloudReplExceptionType.RUNTIME_ERROR, message);
        }
    }


    private class ReplManagerRefreshTimerTask extends TimerTask {

        @Override
        public void run() {
                final PhaseTimer timer = new PhaseTimer(tLogger, "replmanager-refresh");
                timer.nextPhase("refreh repl info");
                ReplManager.this.refreshReplInfo(true);
                timer.done();                        
        }
    }

    // ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- 
    // Migration APIs
    // ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- ----------- 
    class MigrationRefreshTimerTask extends TimerTask {

        /**
         * Starting at -1 makes the first run always include incoming cleanup, since the current
         * epoch time minus -1 exceeds any interval.
         */
        long lastIncomingCleanupTime = -1L;

        @Override
        public void run() {
            boolean includeIncoming = false;

            try {
                refreshMigrationPerfTimer.start();
                final Set<String> changedVmInstanceUuids = Sets.newHashSet();
                final long current = System.currentTimeMillis();
                // every MIGRATION_CONFIG_INCOMING_CLEANUP_INTERVAL_IN_MIN or first time we run
                if(current - lastIncomingCleanupTime > MIGRATION_CONFIG_INCOMING_CLEANUP_INTERVAL_IN_MIN * 1000 * 60) {
                    includeIncoming = true;
                    lastIncomingCleanupTime = current;
                }

                // Changes from all three steps go into one set, so a VM touched by more than one
                // step is updated only once.
                changedVmInstanceUuids.addAll(cleanUpExpiredMigrationConfigs(includeIncoming));

                cleanUpExpiredMigrationLinks();
                // A failure here is logged and swallowed. VMs already changed by the cleanups
                // above are still pushed to the inventory and warehouse.
                try {
                    changedVmInstanceUuids.addAll(refreshMigrationVmConfigs());
                } catch(PelvemexException ex) {
                    tLogger.error("Refresh migration VM configs failed:" + Log.backtrace(ex));
                }

                // only update inventory and warehouse when something changed
                if (!changedVmInstanceUuids.isEmpty()) {
                    getSnapshotInventory().simpleUpdateAllVirtualMachines(new ArrayList<>(changedVmInstanceUuids), getReplManager());
                    updateWarehouse(changedVmInstanceUuids);
                }
            } catch (Throwable th) {
                LogThrottler.logEveryTenMins(REFRESH_MIGRATION_FAILED, Log.backtrace(th));
            }finally {
                refreshMigrationPerfTimer.stop();
                tLogger.debug(refreshMigrationPerfTimer.toString());
            }
        }
    }

    public enum ReplVmConfigurationType {
        OUTGOING,  // From this vmstore to other vmstores.
        INCOMING,  // From other vmstores to this vmstore.
        ONESHOT_ALL,
        ONESHOT_OUTGOING,
        ONESHOT_INCOMING,
        CLOUD_RESTORE_INCOMING,
    }
}
