/*
 * Queues cloud replication of freshly taken snapshots and reports how the cloud service answered,
 * as one task of a snapshot workflow. For each VM in the workflow, it looks through the VM's
 * outgoing cloud replication configurations for a backup schedule that matches one of the VM's
 * schedule names, and it builds one request entry carrying that schedule's destination retention.
 * Before sending, it fails the task if the cloud snapshot limit has been reached. It then sends
 * every entry in a single thrift call, retrying on transport errors, and logs each returned error
 * code. Limit breaches also produce weekly throttled messages.
 */
package com.pelvemex.job.snapshot;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudRepl;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplSnapInfo;
import com.pelvemex.ipc.generated.CloudReplSnapshotAttributes;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.BackupVmSchedule;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.Util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

@XStreamAlias("ReplicateSnapshot")
public class ReplicateSnapshot extends Task {

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        BaseSnapshotWorkflow wf = (BaseSnapshotWorkflow) context;
        Map<Integer, Object> dataMap = context.getDataMap();

        // resultList is read with the same index as vmIds, so entry i of the snapshot results
        // belongs to vmIds[i].
        List<Tuple<SnapshotGlobalIdWrapper, String>> resultList = wf.getSnapshotResultList();
        Map<String, List<String>> scheduleNameMap = wf.getScheduleNameMap();

        // With no schedule names the whole replication step is skipped and the task still finishes
        // OK.
        if (scheduleNameMap != null && !scheduleNameMap.isEmpty()) {
            List<CloudReplSnapInfo> replSnapInfos = Lists.newArrayList();
            List<String> vmIds = wf.getVmIds();

            List<String> replicatedVmIds = Lists.newArrayList();
            List<String> replicatedVmNames = Lists.newArrayList();

            for (int i = 0; i < vmIds.size(); i++) {
                // Only cloud configurations count; for each one, the VM's schedule names are tried
                // in order and the first name with a matching backup schedule decides the entry.
                Collection<ReplVmConfiguration> outgoingReplConfigs = getReplManager().findOutgoingReplVmConfigurations(
                        vmIds.get(i));
                List<String> scheduleNameList =  scheduleNameMap.get(vmIds.get(i));
                for (ReplVmConfiguration replVmConfig : outgoingReplConfigs) {
                    if (replVmConfig.isCloud()) {
                        for (String scheduleName : scheduleNameList) {
                            BackupVmSchedule backupSchedule =  replVmConfig.isBackupSchedulePresent(scheduleName);
                            if (backupSchedule != null) {
                                Tuple<SnapshotGlobalIdWrapper, String> tuple =  resultList.get(i);
                                // An entry is queued only when the second element of the VM's
                                // result tuple is null; the first element supplies the snapshot
                                // global id.
                                if (tuple.getT1() == null) {
                                    int retentionDestinationMin = backupSchedule.getRetentionDestinationMinutes();
                                    // Retention at the destination comes from the matched schedule
                                    // in minutes, and the second attribute is passed as an empty
                                    // string.
                                    CloudReplSnapshotAttributes snapshotAttr = new CloudReplSnapshotAttributes(retentionDestinationMin,
                                            "");
                                    replSnapInfos.add(new CloudReplSnapInfo(replVmConfig.getReplId(),
                                            tuple.getT0().toSnapshotGlobalId(), snapshotAttr));
                                    // The three lists grow together, so position k in
                                    // replSnapInfos, replicatedVmIds and replicatedVmNames
                                    // describes the same request entry, which the error-code loop
                                    // relies on.
                                    replicatedVmIds.add(vmIds.get(i));
                                    replicatedVmNames.add(replVmConfig.getVmName());
                                    // The break leaves only the schedule loop, so a VM with two
                                    // matching cloud configurations contributes two entries.
                                    break;
                                }

                            }
                        }
                    }
                }
            }

            // Nothing is sent when no entry qualified.
            if (!replSnapInfos.isEmpty()) {
                List<CloudReplErrorCode> errorCodesList = null;

                try {
                    // A reached cloud snapshot limit fails the task before any request is sent; a
                    // database error in this check is only logged, and replication goes ahead.
                    if (getSnapshotInventory().isCloudSnapshotLimitReached()) {
                        outcome = TaskOutcome.FINISHED_FAILED;
                        dataMap.put(108, "Maximum number of cloud snapshot limit reached.");
                        LogThrottler.logWeekly(Message.WF_CLOUD_SNAP_FAIL_MAX_CLOUD_SNAPSHOT_SCHEDULED,
                                SnapshotUtils.getCloudSnapshotMaxLimit());
                        return;
                    }
                } catch (PersistenceException e) {
                    logger.error("Failed to query database for number of live cloud snapshots. " + Log.backtrace(e));
                }

                // Attempts run from 1 to IPC_RETRY_COUNT: a thrift failure before the last attempt
                // sleeps IPC_RETRY_DELAY_MS and tries again, and a failure on the last attempt is
                // rethrown. With a count of 3, failures on tries 1 and 2 each wait, and a failure
                // on try 3 propagates out of execImpl.
                for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; i++) {
                    try {
                        CloudReplReplicateSnapshotsRequest req = new CloudReplReplicateSnapshotsRequest(replSnapInfos);
                        CloudReplReplicateSnapshotsReply reply = getCloudReplicationService().replicateSnapshots(req);
                        errorCodesList = reply.getErrorCodes();
                    } catch (TException tex) {
                        logger.debug("Caught thrift exception, try:" + i);
                        if (i == Workflow.IPC_RETRY_COUNT) {
                            logger.debug("reached max thrift retry");
                            throw tex;
                        }
                        outcome = TaskOutcome.RETRY;
                        logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
                        Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
                        continue;
                    }
                    // Reached only after a successful call, which ends the retry loop.
                    break;
                }

                boolean vmStoreLimitReached = false;
                List<String> vmsWithMaxSnapshotUploadLimit = Lists.newArrayList();

                // Each code at position i is reported against request entry i, VM id i and VM name
                // i.
                if (errorCodesList != null) {
                    for (int i = 0; i < errorCodesList.size(); i++) {
                        switch (errorCodesList.get(i).getValue()){
                        case 0:
                            logger.debug("Repl to Cloud Destination requested to FS: VM id:" + replicatedVmIds.get(i) +
                                    " repl ID: " + replSnapInfos.get(i).replId + " Snapshot Global ID: " + replSnapInfos.get(i).getSnapshotGlobalId());
                            break;
                        case 27001:
                            logger.debug("Replicate to Cloud Destination Failed: Snapshot not found with Snapshot Global ID: " +
                                    replSnapInfos.get(i).getSnapshotGlobalId() + " VM id: " + replicatedVmIds.get(i) + " repl ID: " + replSnapInfos.get(i).replId);
                            break;
                        case 38002:
                            logger.debug("Replicate to Cloud Destination Failed: Destination not found for VM with id:"
                                    + replicatedVmIds.get(i) + " repl ID: " + replSnapInfos.get(i).replId + " Snapshot Global ID: "
                                    + replSnapInfos.get(i).getSnapshotGlobalId());
                            break;
                        case 39039:
                            vmStoreLimitReached = true;
                            // fall through: also counted as a per-VM limit failure
                        case 39038:
                            logger.debug("Replicate to Cloud Destination Failed: The VM Vm ID: "
                                    +  replicatedVmIds.get(i) +  " Vm name: " + replicatedVmNames.get(i) + " has reached it's maximum limit of uploading snapshots to the cloud." +
                                    " Repl ID: " +  replSnapInfos.get(i).replId);
                            // The names collected here feed one weekly throttled message that
                            // lists every VM that hit its per-VM limit.
                            vmsWithMaxSnapshotUploadLimit.add(replicatedVmNames.get(i));
                            break;
                        default:
                            logger.debug("Replicate to Cloud Destination Failed: " + errorCodesList.get(i).getValue() +
                                    "  Snapshot Global ID: " + replSnapInfos.get(i).getSnapshotGlobalId() + " VM id: "
                                    + replicatedVmIds.get(i) + " repl ID: " + replSnapInfos.get(i).replId);
                            break;
                        }
                    }

                    // The vmstore-wide message is logged once per run, however many entries
                    // returned that code.
                    if (vmStoreLimitReached) {
                        logger.debug("Replicate to Cloud Destination Failed:  This Vmstore has reached it's maximum limit of uploading snapshots to the cloud.");
                        LogThrottler.logWeekly(Message.CLOUD_MAX_SNAPSHOT_UPLOADED_BY_VMSTORE_LIMIT_REACHED, SnapshotUtils.getCloudSnapshotMaxLimit());
                    }

                    // The per-VM maximum is read from configuration only for the message text;
                    // when the property is unset it is 900.
                    int cloudSnapshotMaxPerVm = Constants.getAsInt("pelvemex.com.cloud.snapshot.vm.max", 900);

                    if (! vmsWithMaxSnapshotUploadLimit.isEmpty()) {
                        LogThrottler.logWeekly(Message.CLOUD_MAX_SNAPSHOT_UPLOADED_BY_VM_LIMIT_REACHED,
                                Util.prettyPrintVmString(vmsWithMaxSnapshotUploadLimit), cloudSnapshotMaxPerVm);
                    }
                }
            }
        }

        // Reached on every path that neither returns nor throws early, including runs where no
        // entry qualified or where some entries failed.
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * These accessors return the shared singletons and are public so that tests can override them
     * with substitutes.
     */
    @VisibleForTesting
    public ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    @VisibleForTesting
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    @VisibleForTesting
    public CloudRepl.Iface getCloudReplicationService() {
        return ServiceFactory.getCloudReplicationService();
    }

}
