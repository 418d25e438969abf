/*
 * Polls, as a retryable workflow task, until the newest snapshot of each VM ID of the relocated VM
 * has been replicated to the destination. On each attempt, execImpl first checks the VM, the
 * snapshot ID and the attempt count. It then finds the outgoing replication configs: migration
 * configs by instance UUID first, then configs whose link targets one of the destination
 * replication IPs. Next it builds the newest non-deleted snapshot per VM ID and compares each
 * config's last replicated snapshot ID with it. When all are caught up it updates the migration
 * configs, refreshes the VM in the snapshot inventory and finishes; otherwise it sets RETRY.
 */
package com.pelvemex.job.relocate;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.RelocateVmTaskException;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.ReplicationUtils;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Offload VM replication/migration.
 */
@XStreamAlias("OffloadSnapshotReplCheckStatus")
public class OffloadSnapshotReplCheckStatus extends Task {

    /**
     * The defaults of 15,000 ms between attempts and 2,400 attempts give 2,400 × 15 s = 36,000 s,
     * the ten hours noted below. Both can be overridden through the named configuration keys.
     */
    public OffloadSnapshotReplCheckStatus() {
        // by increasing delay & retry counts you will end up waiting few hours for replication to complete.
        tryDelay = Constants.getAsLong("pelvemex.job.relocatevm.repl.progress.retry.delayMs", 15 * 1000); // 15 sec
        tryLimit = Constants.getAsInt("pelvemex.job.relocatevm.repl.progress.retry.limit", 2400); // 10 hours
    }

    /**
     * Both services are fetched through these public methods on every call instead of being held
     * in fields, so a subclass can supply other instances.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    public ReplManager getReplManager() {
        return ReplManager.getInstance();
    }
    
    @Override
    protected void execImpl(Workflow context) throws Exception {
        RelocateVmOffloadWorkflow workflow = (RelocateVmOffloadWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        // A cancelled workflow ends the attempt here, before any lookup or failure handling.
        if (workflow.isCancelled()) {
            workflowCancelled(workflow);
            return;
        }

        String vmInstanceUuid  = workflow.getVmInstanceUuid();
        context.updateTaskStatus(this, "Monitor snapshot replication.");
        
        VirtualMachine vm = workflow.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
        if (vm == null) {
            String errorSummary = "Failed to find the virtual machine.";
            String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination(),
                    errorSummary);
            workflow.handleFailure(this, errorId, null, errorDetail,
                    TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
        }
        
        SnapshotGlobalIdWrapper snapshotIdWrapper = workflow.getSnapshotId();
        if (snapshotIdWrapper == null) {
            String errorSummary = "Snapshot ID is null.";
            String errorId = Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination(),
                    errorSummary);
            workflow.handleFailure(this, errorId, null, errorDetail,
                    TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
        }
        
        // The comparison is strict. With the default limit of 2400, tryCount 2400 still proceeds
        // and only 2401 reports the timeout.
        if (tryCount > tryLimit) {
            String errorMsg = "Timed out waiting for snapshot(s) to replicate to destination VMstore.";
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR, workflow.getVmName(),
                    workflow.getVmInstanceUuid(), workflow.getDestination(), errorMsg);
            workflow.handleFailure(this, Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier(),
                    errorMsg, errorDetail, TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
        }

        SnapshotInventory snapshotInventory = getSnapshotInventory();
        ReplManager replManager = getReplManager();
        List<String> destReplIps = workflow.getDestReplIps();
        
        // May give null or an empty collection when nothing is found or a lookup fails; the
        // emptiness check below treats both the same way.
        Collection<ReplVmConfiguration> vmReplConfigs = getOutgoingMigrationVmConfigs(replManager, vmInstanceUuid, destReplIps);
        
        // get latest snapshot
        Map<String, SnapshotAttributes> latestSnapshots = getLatestSnapshotMap(vmInstanceUuid, vm.uuid());
        
        if (CollectionUtils.isEmpty(vmReplConfigs)) {
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_CONFIG_ERROR,
                    workflow.getVmName(), workflow.getVmInstanceUuid(), workflow.getDestination(),
                    "VM doesn't have outgoing replication configured.");
            workflow.handleFailure(this, Log.Message.RELOCATE_VM_CONFIG_ERROR.getIdentifier(),
                    errorDetail, errorDetail, TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
        }
        
        // The configs are marked with true and the VM's inventory entry is refreshed only when
        // every VM ID in the snapshot map has an up-to-date config. Any shortfall, including an
        // empty snapshot map, falls through to RETRY.
        if (isLatestSnapshotsReplicated(latestSnapshots, vmReplConfigs)) {
            replManager.updateVmMigrationConfig(vmReplConfigs, true);
            snapshotInventory.simpleUpdateAllVirtualMachines(Lists.newArrayList(vmInstanceUuid), replManager);
            
            outcome = TaskOutcome.FINISHED_OK;
            return;
        }
        
        outcome = TaskOutcome.RETRY;
        return;
    }

    /**
     * Looks up the migration configs for the instance, collects their replication IDs and reads
     * the matching configs from the file system. Returns null rather than an empty collection in
     * three cases: there are no migration configs, the read gives nothing or a null first element,
     * or the read throws anything. The failure is only logged, so the caller falls back to the
     * destination-IP lookup.
     */
    protected Collection<ReplVmConfiguration> getOutgoingMigrationVmConfigsByInstanceUuid(
            ReplManager replManager, String vmInstanceId) {

        Map<String, ReplVmConfiguration> migrationConfigs = replManager
                .findOutgoingMigrationVmConfigurationByInstanceUuid(vmInstanceId);
        if (MapUtils.isEmpty(migrationConfigs)) {
            return null;
        }

        List<Long> replIds = new ArrayList<Long>();
        for (ReplVmConfiguration c : migrationConfigs.values()) {
            replIds.add(c.getReplId());
        }

        logger.debug("Outgoing replIds: " + replIds);
        try {
            Collection<ReplVmConfiguration> vmReplConfigs = replManager
                    .getReplVmConfigsFromFs(replIds);
            if (CollectionUtils.isEmpty(vmReplConfigs)
                    || vmReplConfigs.iterator().next() == null) {
                logger.warn("There is no VM replication config for migration ID "
                        + replIds);
                return null;
            }

            return vmReplConfigs;
        } catch (Throwable error) {
            logger.warn("Failed to read VM replication config for migration ID "
                    + replIds + ": " + error.toString());
            return null;
        }
    }

    /**
     * Returns null when the destination IP list is null or empty. Otherwise it walks the VM's
     * outgoing DB configs, oldest file-system creation time first. It skips null configs, disabled
     * SRM configs, non-positive replication IDs and configs whose link is missing, and keeps those
     * whose link's destination IP is in the list. It throws RelocateVmTaskException when the DB
     * has no configs, when nothing matches or when the file-system read fails. It also throws at
     * the first matching config that is disabled, paused or carries a nonzero error code, even if
     * a later one is healthy.
     */
    protected Collection<ReplVmConfiguration> getOutgoingReplVmConfigsByReplDestIp(
            ReplManager replManager, String vmInstanceId,
            List<String> replTargetIpAddresses)
            throws RelocateVmTaskException {
        if (CollectionUtils.isNotEmpty(replTargetIpAddresses)) {
            Collection<ReplVmConfiguration> rcList = replManager
                    .findAllOutgoingReplVmConfigurationsInDB(vmInstanceId);
            if (CollectionUtils.isEmpty(rcList)) {
                String message = "No VM replication configuration found.";
                throw new RelocateVmTaskException(null, message, message,
                        TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
            }

            // The sort fixes the order in which matching configs are checked, and so which
            // config's error is reported when several are unhealthy.
            rcList = ReplicationUtils.sortVmReplConfigByFsCreationTime(rcList);
            List<Long> replIds = new ArrayList<Long>();
            Iterator<ReplVmConfiguration> iterator = rcList.iterator();
            while (iterator.hasNext()) {
                ReplVmConfiguration rc = iterator.next();
                if (rc == null || ReplManager.isDisabledSrmReplConfig(rc)) {
                    continue;
                }

                if (rc.getReplId() <= 0) {
                    // skip replication configurations without a valid replication ID.
                    continue;
                }

                ReplLink replLink = replManager
                        .findReplLink(rc.getReplLink());
                if (replLink == null) {
                    logger.warn("Cannot find replication link configuration for link id "
                            + rc.getReplLink());
                    continue;
                }

                if (replTargetIpAddresses.contains(replLink.getDestinationIp())) {
                    RelocateVmTaskException e = null;
                    if (rc.isDisabled()
                            || rc.getState() == ReplicationState.PAUSED) {
                        e = new RelocateVmTaskException(null,
                                "Replication state is disabled.", null,
                                TaskExceptionWithExternalKey.Type.CONFIG_ERROR,
                                null);
                    } else if (rc.getErrorCode() != 0) {
                        e = new RelocateVmTaskException(
                                String.valueOf(rc.getErrorCode()),
                                rc.getErrorDescription(),
                                rc.getErrorDetailedDescription(),
                                TaskExceptionWithExternalKey.Type.CONFIG_ERROR,
                                null);
                    }

                    if (e != null) {
                        throw e;
                    }

                    replIds.add(rc.getReplId());
                }
            }

            if (CollectionUtils.isNotEmpty(replIds)) {
                try {
                    return replManager.getReplVmConfigsFromFs(replIds);
                } catch (Throwable error) {
                    throw new RelocateVmTaskException(null, error.getMessage(),
                            error.getMessage(),
                            TaskExceptionWithExternalKey.Type.CONFIG_ERROR,
                            error);
                }
            }

            String message = "No VM replication configuration found matched provided destination replication IP list. "
                    + replTargetIpAddresses.toString();
            throw new RelocateVmTaskException(null, message, message,
                    TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);
        }
        return null;
    }

    /**
     * Tries the migration lookup first and uses the destination-IP lookup only when the first
     * gives nothing. A RelocateVmTaskException from the second lookup is logged and swallowed. The
     * result is then whatever the first lookup returned, null or empty, which execImpl reports as
     * missing outgoing replication.
     */
    private Collection<ReplVmConfiguration> getOutgoingMigrationVmConfigs(
            ReplManager replManager, String vmInstanceUuid,
            List<String> destReplIps) {
        Collection<ReplVmConfiguration> vmReplConfigs = new ArrayList<ReplVmConfiguration>();
        try {
            vmReplConfigs = getOutgoingMigrationVmConfigsByInstanceUuid(
                    replManager, vmInstanceUuid);
            if (CollectionUtils.isEmpty(vmReplConfigs)) {
                vmReplConfigs = getOutgoingReplVmConfigsByReplDestIp(
                        replManager, vmInstanceUuid, destReplIps);
            }
        } catch (RelocateVmTaskException e) {
            logger.warn(e.toString());
        }
        return vmReplConfigs;
    }

    /**
     * Queries non-deleted snapshots matching both the VM's Pelvemex UUID and its instance UUID,
     * and keeps the one with the largest creation time per VM ID. Example: snapshots of one VM ID
     * created at 100 ms and 250 ms leave the 250 ms one. With equal times the first one seen
     * stays, since the comparison is strict.
     */
    private Map<String, SnapshotAttributes> getLatestSnapshotMap(String vmInstanceUuid,
            String pelvemexUuid) {

        GetSnapshotFilter getSnapshotFilter = new GetSnapshotFilter();
        getSnapshotFilter.setVmPelvemexUuid(pelvemexUuid);
        String isDeleted = "NO";
        getSnapshotFilter.setIsDeleted(Collections.singletonList(isDeleted));
        getSnapshotFilter.setVmInstanceUuid(vmInstanceUuid);

        Map<String, SnapshotAttributes> result = new HashMap<>();
        try {
            List<SnapshotAttributes> allSnapshots = getSnapshotInventory()
                    .getSnapshotAttributesPreservePelvemexUuid(getSnapshotFilter);
            for (SnapshotAttributes s : allSnapshots) {
                SnapshotAttributes fs = result.get(s.getVmId());
                if (fs == null) {
                    result.put(s.getVmId(), s);
                } else if (s.getCreationTimeMs() > fs.getCreationTimeMs()) {
                    result.put(s.getVmId(), s);
                }
            }
        } catch (PersistenceException | SnapshotInventoryNotReadyException ex) {
        	// A persistence or not-ready error is only logged, and the map gathered before it is
        	// returned. An empty map makes the replication check false, so the attempt retries.
        	logger.warn("failed to process snapshots: " + ex.toString());
        }
        return result;
    }

    
    /**
     * Snapshots are looked up by each config's Pelvemex UUID, which must match the VM ID keys built
     * above.
     */
    private boolean isLatestSnapshotsReplicated(Map<String, SnapshotAttributes> latestSnapshots,
            Collection<ReplVmConfiguration> vmReplConfigs) {
        // No snapshots or no configs count as not replicated, so the task retries rather than
        // finishing.
        if (MapUtils.isEmpty(latestSnapshots) || CollectionUtils.isEmpty(vmReplConfigs)) {
            return false;
        }

        // A set, so several up-to-date configs for one VM ID count once and the size can be
        // compared with the number of VM IDs.
        Set<String> replicatedVmIds = new HashSet<>();
        for (ReplVmConfiguration replConfig : vmReplConfigs) {
            SnapshotAttributes s = latestSnapshots.get(replConfig.getPelvemexUuid());
            if (s != null) {
                logger.debug("replId: " + replConfig.getReplId() + 
                        ", latest snapshotId: " + s.getSnapshotId() +
                        ", creation(ms): " + s.getCreationTimeMs() + 
                        ", latest replicated snapshotId: " + replConfig.getFsLastReplicatedSnapshotId() + 
                        ", creation(ms): " + replConfig.getFsLastReplicatonSnapshotCreationTimeInMs()); 
                // Snapshot IDs are compared as numbers. With a latest ID of 42, a last replicated
                // ID of 42 or more counts as caught up and 41 does not. A config whose Pelvemex
                // UUID has no snapshot in the map is only logged and never counted.
                if (replConfig.getFsLastReplicatedSnapshotId() >= s.getSnapshotId()) {
                    replicatedVmIds.add(replConfig.getPelvemexUuid());
                }
            } else {
                logger.warn("replId: " + replConfig.getId() + ", snapshot is null.");
            }
        }

        logger.debug("total snapshots:" + latestSnapshots.size() + ", total repls:" + replicatedVmIds.size());
        // The count is per distinct VM ID with an up-to-date config and is compared to the number
        // of VM IDs. Example: two latest snapshots and up-to-date configs for both VM IDs give true.
        return latestSnapshots.size() == replicatedVmIds.size();
    }
}
