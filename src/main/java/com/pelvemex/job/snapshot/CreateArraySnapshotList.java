/*
 * Takes snapshots of a batch of VMs as one workflow task, which may run several times. execImpl
 * reads the request from the workflow's shared data map, which is keyed by small integers. It
 * skips VMs that are gone, that may not be snapshotted, that already succeeded or that already
 * failed for good, and sends the rest in one createSnapshots call with a bounded retry on IPC
 * errors. Each VM's global id and message are written into result tuples built from the data map,
 * and the skip checks rely on earlier runs' results being there. Timeouts and some missing-file
 * failures make the task return RETRY until tryCount passes its limit. Other failures are logged,
 * some grouped per kind, and scheduled runs with at least one success publish a SNAPSHOT_CREATED
 * event.
 */
package com.pelvemex.job.snapshot;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.client.MaxConcurrentRequestLimitException;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.DataTransferConstants;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Runs as a workflow Task: the inherited tryCount, tryLimit, tryDelay and outcome fields carry the
 * retry state between runs and hand the result back to the workflow.
 */
@XStreamAlias("CreateArraySnapshotList")
public class CreateArraySnapshotList extends Task {

    private static Logger logger = Logger.getLogger("workflow");
    /**
     * Marker stored as a VM's result message meaning the last attempt timed out and the VM must be
     * requested again; any other non-null message is a final failure, and null means no message or
     * success.
     */
    private static final String ERR_RETRY = "__retry__";

    /**
     * Reads the retry limit and delay from configuration; execImpl later replaces tryDelay with a
     * separate delay when it returns RETRY for timeouts or missing files.
     */
    public CreateArraySnapshotList() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
        tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
    }

    /**
     * Looks the VM up by UUID through the hypervisor multiplexor; execImpl treats a null result as
     * a VM that no longer exists.
     */
    public VirtualMachine getVm(String objUuid) {
        return WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(objUuid);
    }

    /**
     * Returns the shared SnapshotManager, which this task uses only to record orphaned schedules
     * for VMs it cannot find.
     */
    SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        Map<Integer, Object> dataMap = context.getDataMap();
        String userName = (String) dataMap.get(7);
        List<String> vmIds = (List<String>) dataMap.get(1);
        List<List<String>> fileNames = ((List<List<String>>) dataMap.get(2));
        List<String> snapshotNames = ((List<String>) dataMap.get(3));
        long retentionMinutes = (Long) dataMap.get(9);
        // -1 means no replica retention; only a positive value at key 12 replaces it, so null,
        // zero and negative values all stay -1.
        long replicaRetentionMinutes = -1;
        Long replicaRetention = (Long) dataMap.get(12);
        if (replicaRetention != null && replicaRetention > 0) {
            replicaRetentionMinutes = replicaRetention;
        }
        boolean scheduled = ((Boolean) dataMap.get(4)).booleanValue();

        // Scheduled snapshots are removed when they expire; manual ones are kept until no clone
        // refers to them.
        SnapshotDeletionPolicy delPolicy = scheduled ? SnapshotDeletionPolicy.DELETE_ON_EXPIRATION
                : SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;

        SnapshotKind kind = scheduled ? SnapshotKind.SCHEDULED_SNAPSHOT : SnapshotKind.USER_GENERATED_SNAPSHOT;

        List<Tuple<SnapshotGlobalIdWrapper, String>> resultList = SnapshotGlobalIdWrapper.toObjectSnapshotIdTupleList(context
                .getDataMap());
        List<Tuple<String, Boolean>> vmStubs = (List<Tuple<String, Boolean>>) context.getDataMap().get(10);
        List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>();
        List<Integer> indexes = new ArrayList<Integer>();
        List<List<String>> paths = new ArrayList<List<String>>();
        String[] vmSnapshots = (String[]) dataMap.get(8);

        if (vmSnapshots == null) {
            // Workflow was started as crash consistent, so there are no VM snapshots.
            logger.debug("workflow was started as crash consistent");
            // An array of nulls makes every VM below report no VM-level snapshot and pass an empty
            // snapshot name.
            vmSnapshots = new String[vmIds.size()];
        }
        // One timestamp serves as the creation time and as the base of the expiry. For example,
        // retentionMinutes 60 gives now + 3,600,000 ms, while manual snapshots get -1 for no
        // expiry time.
        long now = System.currentTimeMillis();
        
        // Expiration is the current time plus the retention minutes.
        long expiration = scheduled ? (now + retentionMinutes * 60 * 1000) : -1;
        // Builds three parallel lists. attrs and paths go to the IPC call, and indexes maps each
        // request position back to the VM's position in vmIds, because skipped VMs leave gaps that
        // the result loop must account for.
        for (int i = 0; i < vmIds.size(); i++) {
            VirtualMachine vm = getVm(vmIds.get(i));
            // A VM that is missing, or whose type forbids snapshots, is recorded as a failure and
            // skipped, while the other VMs still proceed.
            if ((vm == null) || (!vm.syntheticType().snapshotAllowed())) {
                String vmName = (vm == null ? vmIds.get(i) : vm.name());
                String failureCause = (vm == null ? "Reason: Failed to find the virtual machine."
                        : ("Reason: Creating snapshot for VM type ("
                                + vm.syntheticType().getDescription() + ") is not allowed."));
                if (vm != null && CollectionUtils.isNotEmpty(vm.mislocatedFiles())) {
                    failureCause += " The VM is also missing one or more virtual disks.";
                }
                logger.debug("Could not get VM "
                        + vmIds.get(i)
                        + " from the cache, so likely the vm is deleted or the VM has become synthetic (either snapshot only or replica only)");
                if (scheduled) {
                    LogThrottler
                            .logDaily(Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED,
                                    vmIds.get(i),
                                    failureCause);
                    getSnapshotManager().addOrphanSnapshotSchedule(
                            vmIds.get(i));
                } else {
                    Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmName,
                            failureCause);
                }
                // Key 108 holds a single cause, so when several VMs are unusable only the last
                // one's cause remains.
                context.getDataMap().put(
                        108,
                        failureCause);
                // This FINISHED_FAILED only stands if nothing is requested, because the outcome is
                // reset to UNKNOWN before each IPC attempt.
                this.outcome = TaskOutcome.FINISHED_FAILED;
                continue;
            }

            List<String> path = fileNames.get(i);
            // A null file list skips the VM entirely: no request is sent and no message is stored.
            if (path != null) {
                Tuple<SnapshotGlobalIdWrapper, String> resultTuple = resultList.get(i);
                SnapshotGlobalIdWrapper globalId = resultTuple.getT0();

                // Map of results could already have success or not retry error
                // results.
                if (globalId != null && globalId.getCreatorSnapshotId() != -1) {
                    // Makes sure that we do not send repeat IPC calls for the request
                    // that succeeded.
                    continue;
                } else {
                    if (!ERR_RETRY.equals(resultTuple.getT1()) && resultTuple.getT1() != null) {
                        // Already failed without retry, keep the stored message.
                        continue;
                    }
                }
                // paths holds a reference to the list inside the data map, so files removed during
                // the missing-file retry below stay removed on the next run.
                paths.add(path);
                indexes.add(i);

                String instanceUuid = vmIds.get(i);
                boolean isIncompleteVM = context.isIncompleteVm(instanceUuid);
                // Positional constructor. vmStubs[i] supplies the first string and a boolean flag,
                // vmSnapshots[i] decides both the VM-snapshot flag and its name (empty when null),
                // and now is passed in two places.
                SnapshotAttributes attr = new SnapshotAttributes(snapshotNames.get(i), userName,
                        vmStubs.get(i).getT0(), instanceUuid, vmSnapshots[i] != null, now, expiration, 0, delPolicy, kind,
                        SnapshotErrorCode.NO_ERROR, 0, (vmSnapshots[i] != null) ? vmSnapshots[i] : "",
                        vmStubs.get(i).getT1(), false, false, replicaRetentionMinutes,
                        new ArrayList<Long>(), new ArrayList<String>(),
                        SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION, instanceUuid, null, now,
                        new SnapshotFormatInfo(SnapshotFormat.VMWARE_SNAPSHOT, (byte) 0), -1, 0,
                        isIncompleteVM, SnapshotUtils.buildSnapshotMetadataForVm(instanceUuid), -1,
                        SnapshotUtils.getLocalCloudBackupInfo(), 0, 0);
                attrs.add(attr);
            }
        }
        // Reached when every VM was unusable, had no file list or already has a result from an
        // earlier run. A rerun in which all VMs already succeeded therefore also ends
        // FINISHED_FAILED here, without publishing an event.
        if (attrs.size() == 0) {
            // Nothing to request.
            logger.debug("no file list available, no snapshot will be taken");
            this.outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }
        // debug point for delaying before crossing thrift boundary.
        CrashpointManagerImpl.getInstance().debugPoint("SmDelayBeforeTakingSnapshot");

        logger.debug("calling realstore for snapshot creation with attributes:" + attrs);

        context.updateTaskStatus(this, "ipc starts: create snapshots");

        List<SnapshotCreationInfo> createInfos = null;
        // The IPC retry count and interval fall back to the workflow-wide defaults when their
        // configuration keys are unset.
        int RETRY_COUNT = Constants.getAsInt("pelvemex.workflow.snapshot.thrift.retry.count", Workflow.IPC_RETRY_COUNT);
        long RETRY_WAIT_INTERVAL_IN_MINI_SECS = Constants.getAsLong("pelvemex.workflow.snapshot.thrift.retry.interval.ms", Workflow.IPC_RETRY_DELAY_MS);
        int attempt = 1;
        // Retries only on thrift errors and the concurrency-limit error; any other exception
        // propagates at once. With RETRY_COUNT 3 there are three calls and two sleeps, and the
        // third failure is rethrown. A count of 0 or less skips the call and leaves createInfos
        // null.
        while (attempt <= RETRY_COUNT) {
            try {
                // Reset on every attempt so that a RETRY left by a failed attempt does not outlast
                // a later success; the last line of the method turns UNKNOWN into FINISHED_OK.
                this.outcome = TaskOutcome.UNKNOWN;
                createInfos = getSnapshotInventory().createSnapshots(paths, attrs, false, false);
                break;
            } catch (MaxConcurrentRequestLimitException | TException tex) {
                logger.debug("Caught thrift exception, try:"+attempt);
                if (tex instanceof MaxConcurrentRequestLimitException) {
                    logger.debug("realstore replies max concurrent request, retrying");
                    ((MaxConcurrentRequestLimitException) tex).setMessage("VMstore is too busy, please try again.");
                }
                if (attempt == RETRY_COUNT) {
                    logger.debug("reached max thrift retry: "+RETRY_COUNT);
                    throw tex;
                }
                this.outcome = TaskOutcome.RETRY;
                logger.debug("wait "+RETRY_WAIT_INTERVAL_IN_MINI_SECS +" ms to retry");
                // Blocks the running thread, so the total wait can reach (RETRY_COUNT - 1) times
                // the interval.
                Thread.sleep(RETRY_WAIT_INTERVAL_IN_MINI_SECS);
                attempt++;
            }
        }

        context.updateTaskStatus(this, "ipc ends: create snapshots");

        // Clone, scheduled and manual runs each get their own variant of nearly every failure
        // message below, and cloning is checked first.
        boolean cloning = context.isCloneOperation();
        boolean retry = false;
        boolean maxSnapshotsReached = false;
        String type = null;
        Set<String> successfulVMIds = new HashSet<>();
        // group failed VMs by message so each kind of failure is logged once
        ListMultimap<Log.Message, String> outOfSpaceVMs = ArrayListMultimap.create();
        ListMultimap<Log.Message, String> quotaOutOfSpaceVMs = ArrayListMultimap.create();
        ListMultimap<Log.Message, String> thickFileVMs = ArrayListMultimap.create();
        // Skipped when createInfos is null, for example when the retry count allowed no attempt;
        // no per-VM result changes then.
        if (createInfos != null) {
            // Reply entry i belongs to request i, and indexes.get(i) recovers the VM's position.
            // This relies on the reply following the order of attrs and having no more entries
            // than were requested.
            for (int i = 0; i < createInfos.size(); i++) {
                String vmId = vmIds.get(indexes.get(i));
                SnapshotCreationInfo info = createInfos.get(i);
                Tuple<SnapshotGlobalIdWrapper, String> tuple = resultList.get(indexes.get(i));
                // The global id from the reply is stored for every VM, failed ones included; later
                // runs skip only ids whose creator snapshot id is not -1.
                tuple.setT0(new SnapshotGlobalIdWrapper(info.snapshotGlobalId));
                // Per-VM debug lines are written only for batches under 32, which keeps large runs
                // from flooding the log.
                if (createInfos.size() < 32)
                    logger.debug("snapshot create for vm:" + vmStubs.get(indexes.get(i)) + " result:"
                            + info.getErrorCode());
                if (info.getErrorCode() != SnapshotErrorCode.NO_ERROR) {
                    logger.error("error creating snapshot for vm:"
                            + vmStubs.get(indexes.get(i)) + " error:" + info.getErrorCode());
                    String errorMessage = "not available";
                    switch (info.getErrorCode()) {
                        case FILE_NOT_FOUND:
                            String vcenterName = "unknown";
                            VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmId);
                            if (vmm != null) {
                                vcenterName = vmm.managerName();
                            }

                            List<String> path = paths.get(i);
                            // The missing files are the subset of this VM's requested paths that
                            // filterFileNotFound reports; an empty subset still allows a retry.
                            List<String> missingFiles = SnapshotUtils.filterFileNotFound(path);

                            logger.debug("Size of missing files = " + missingFiles.size());
                            boolean hasVMwareSnapshotFile = SnapshotUtils.hasVMwareSnapshotFiles(missingFiles);
                            int fileNotFoundRetry = Constants.getAsInt("pelvemex.workflow.snapshot.file_not_found.retry_count");
                            // Retries only on scheduled runs, only while tryCount is below the
                            // configured limit, and only when the missing files include VMware
                            // snapshot files or none could be identified. Example: limit 2,
                            // tryCount 1, scheduled, one missing snapshot file gives a retry.
                            boolean wantRetry =
                                    (hasVMwareSnapshotFile || CollectionUtils.isEmpty(missingFiles)) &&
                                            (tryCount < fileNotFoundRetry) && scheduled;
                            if (wantRetry) {
                                logger.debug("operation failed due to missing VMware snapshot related file(s), will retry by removing missing file(s): " +
                                        missingFiles);
                                for (String file: missingFiles) {
                                    // Removes the files in place from the list shared with the
                                    // data map, so the next run requests this VM without them.
                                    path.remove(file);
                                }
                                Log.log(Log.Message.WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_RETRY_SCHEDULED,
                                        vcenterName, vmStubs.get(indexes.get(i)).getT0(), missingFiles);
                                retry = true;
                                // This break leaves the switch, not the loop, and stores no
                                // message, so the VM keeps its null or retry-marker message and
                                // remains eligible for another request.
                                break;
                            }

                            // Without a retry, the message depends on whether the missing files
                            // include VMware snapshot files, and scheduled runs log it through the
                            // daily throttler.
                            if (hasVMwareSnapshotFile) {
                                if (cloning) {
                                    errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_AUTO,
                                            vcenterName, vmStubs.get(indexes.get(i)).getT0());
                                } else if (scheduled) {
                                    errorMessage = LogThrottler.logDaily(Log.Message.WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_SCHEDULED,
                                            vcenterName, vmStubs.get(indexes.get(i)).getT0());
                                } else {
                                    errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_MAN,
                                            vcenterName, vmStubs.get(indexes.get(i)).getT0());
                                }
                            } else {
                                if (cloning) {
                                    errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_AUTO,
                                            vcenterName, vmStubs.get(indexes.get(i)).getT0());
                                } else if (scheduled) {
                                    errorMessage = LogThrottler.logDaily(Log.Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_SCHEDULED,
                                            vcenterName, vmStubs.get(indexes.get(i)).getT0());
                                } else {
                                    errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_MAN,
                                            vcenterName, vmStubs.get(indexes.get(i)).getT0());
                                }
                            }
                            tuple.setT1(errorMessage);
                            break;

                        case MAX_SNAPSHOTS_PER_FILE:
                            if (cloning) {
                                // The VM name fills two placeholders of this message.
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_AUTO,
                                        DataTransferConstants.MAX_SNAPSHOTS_PER_FILE,
                                        vmStubs.get(indexes.get(i)).getT0(),
                                        vmStubs.get(indexes.get(i)).getT0()
                                );
                            } else if (scheduled) {
                                errorMessage = LogThrottler.logDaily(Log.Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_SCHEDULED,
                                        DataTransferConstants.MAX_SNAPSHOTS_PER_FILE,
                                        vmStubs.get(indexes.get(i)).getT0(),
                                        vmStubs.get(indexes.get(i)).getT0()
                                );
                            } else {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_MAN,
                                        DataTransferConstants.MAX_SNAPSHOTS_PER_FILE,
                                        vmStubs.get(indexes.get(i)).getT0(),
                                        vmStubs.get(indexes.get(i)).getT0()
                                );
                            }
                            tuple.setT1(errorMessage);
                            break;

                        case MAX_SNAPSHOTS:
                            // output a summarized log message
                            maxSnapshotsReached = true;

                            // Only formats the text for the tuple; the system-wide limit is logged
                            // once after the loop, however many VMs hit it.
                            if (cloning) {
                                errorMessage = Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_AUTO
                                        .getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                            } else if (scheduled) {
                                errorMessage = Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_SCHEDULED
                                        .getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                            } else {
                                errorMessage = Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN
                                        .getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                            }
                            tuple.setT1(errorMessage);
                            break;
                        // Always asks for a retry. While tryCount is within tryLimit the VM gets
                        // the retry marker so the next run requests it again; once tryCount
                        // exceeds tryLimit, the final timeout message is stored instead.
                        case CREATE_SNAPSHOT_TIMEOUT:
                            logger.debug("realstore indicates timeout taking snapshot for vm " + vmStubs.get(indexes.get(i)).getT0());
                            retry = true;
                            // Example: with tryLimit 3, runs with tryCount up to 3 store the
                            // marker and the task returns RETRY; at tryCount 4 the message is
                            // logged and the workflow continues.
                            if (tryCount > tryLimit) {
                                if (cloning) {
                                    errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_AUTO,
                                            vmStubs.get(indexes.get(i)).getT0());
                                } else if (scheduled) {
                                    errorMessage = LogThrottler.logDaily(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_SCHEDULED,
                                            vmStubs.get(indexes.get(i)).getT0());
                                } else {
                                    errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_MAN,
                                            vmStubs.get(indexes.get(i)).getT0());
                                }
                                tuple.setT1(errorMessage);
                            } else {
                                tuple.setT1(ERR_RETRY);
                            }
                            break;
                        case CREATE_SNAPSHOT_DISABLED:
                            if (cloning) {
                                errorMessage = Log.log(Log.Message.WF_SNAP_DISABLED_AUTO,
                                        vmStubs.get(indexes.get(i)).getT0());
                            } else if (scheduled) {
                                errorMessage = Log.log(Log.Message.WF_SNAP_DISABLED_SCHEDULED,
                                        vmStubs.get(indexes.get(i)).getT0());
                            } else {
                                errorMessage = Log.log(Log.Message.WF_SNAP_DISABLED_MAN,
                                        vmStubs.get(indexes.get(i)).getT0());
                            }
                            tuple.setT1(errorMessage);
                            break;
                        case MAX_FILELEVEL_SNAPSHOTS:
                            if (cloning) {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_AUTO);
                            } else if (scheduled) {
                                // Scheduled runs log this case, and the next two, through the
                                // weekly throttler instead of the daily one.
                                errorMessage = LogThrottler.logWeekly(Log.Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_SCHEDULED);
                            } else {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_MAN);
                            }
                            tuple.setT1(errorMessage);
                            break;
                        case SNAPSHOT_TOO_MANY_FILES:
                            if (cloning) {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_FILES_AUTO,
                                        vmStubs.get(indexes.get(i)).getT0());
                            } else if (scheduled) {
                                errorMessage = LogThrottler.logWeekly(Log.Message.WF_SNAP_FAIL_TOO_MANY_FILES_SCHEDULED,
                                        vmStubs.get(indexes.get(i)).getT0());
                            } else {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_FILES_MAN,
                                        vmStubs.get(indexes.get(i)).getT0());
                            }
                            tuple.setT1(errorMessage);
                            break;
                        case TOO_MANY_SNAPSHOTS_WITH_SAME_VMID:
                            if (cloning) {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_AUTO,
                                        vmStubs.get(indexes.get(i)).getT0());
                            } else if (scheduled) {
                                errorMessage = LogThrottler.logWeekly(Log.Message.WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_SCHEDULED,
                                        vmStubs.get(indexes.get(i)).getT0());
                            } else {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_MAN,
                                        vmStubs.get(indexes.get(i)).getT0());
                            }
                            tuple.setT1(errorMessage);
                            break;
                        case OUT_OF_SPACE:
                            // Only formats the text; the VM names are collected per message and
                            // logged together after the loop.
                            Log.Message failedMessage;
                            if (cloning) {
                                failedMessage = Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_AUTO;
                            } else if (scheduled) {
                                failedMessage = Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_SCHEDULED;
                            } else {
                                failedMessage = Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_MAN;
                            }
                            errorMessage = failedMessage.getFormattedMessage(
                                    vmStubs.get(indexes.get(i)).getT0(),
                                    info.getErrorCode());
                            outOfSpaceVMs.put(failedMessage, vmStubs.get(indexes.get(i)).getT0());
                            tuple.setT1(errorMessage);
                            break;
                        case QUOTA_OUT_OF_SPACE:
                            // Passes N/A for both values as the default pair; the first two
                            // entries of the returned array fill in the service group and
                            // directory.
                            String[] results = ServiceGroupHelper.getServiceGroupNameAndSubmountForVm(
                                    getVm(vmId), new String[]{"N/A", "N/A"});
                            if (cloning) {
                                failedMessage = Log.Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_AUTO;
                            } else if (scheduled) {
                                failedMessage = Log.Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_SCHEDULED;
                            } else {
                                failedMessage = Log.Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_MAN;
                            }
                            String vmStr = vmStubs.get(indexes.get(i)).getT0() + " (Service group: " + results[0] +
                                    ", Directory: " + results[1] + ")";
                            errorMessage = failedMessage.getFormattedMessage(vmStr);
                            quotaOutOfSpaceVMs.put(failedMessage, vmStr);
                            tuple.setT1(errorMessage);
                            break;
                        // type depends only on cloning and scheduled, so it is the same for every
                        // VM in one run, and the grouped thick-file log after the loop reuses it.
                        case SYNC_REPL_FILE_SPACE_RESERVED:
                            if (cloning) {
                                type = "Clone ";
                            } else if (scheduled) {
                                type = "Scheduled snapshot ";
                            } else {
                                type = "Manual snapshot ";
                            }
                            errorMessage = Log.Message.WF_SYNC_REPL_SNAP_FAIL_THICK_FILE.getFormattedMessage(
                                    type, vmStubs.get(indexes.get(i)).getT0());

                            thickFileVMs.put(Log.Message.WF_SYNC_REPL_SNAP_FAIL_THICK_FILE,
                                    vmStubs.get(indexes.get(i)).getT0());
                            tuple.setT1(errorMessage);
                            break;
                        case ACCESS_DENIED:
                            if (cloning) {
                                type = "Clone ";
                            } else if (scheduled) {
                                type = "Scheduled snapshot ";
                            } else {
                                type = "Manual snapshot ";
                            }
                            // Logged immediately for each VM rather than grouped.
                            errorMessage = Log.log(Log.Message.WF_SNAP_SYNC_REPL_SEC_FAILED, type,
                                    vmStubs.get(indexes.get(i)).getT0());
                            tuple.setT1(errorMessage);
                            break;
                        // Any other error code is logged per VM, with the code itself included in
                        // the generic internal-failure message.
                        default:
                            if (cloning) {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_AUTO,
                                        vmStubs.get(indexes.get(i)).getT0(),
                                        info.getErrorCode());
                            } else if (scheduled) {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_SCHEDULED,
                                        vmStubs.get(indexes.get(i)).getT0(),
                                        info.getErrorCode());
                            } else {
                                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_MAN,
                                        vmStubs.get(indexes.get(i)).getT0(),
                                        info.getErrorCode());
                            }
                            tuple.setT1(errorMessage);
                    }
                } else {
                    // Clearing the message drops any retry marker left by an earlier timeout.
                    tuple.setT1(null);
                    successfulVMIds.add(vmId);
                }
            }
        }

        if (maxSnapshotsReached) {
            if (cloning) {
                Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_AUTO, DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
            } else if (scheduled) {
                Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_SCHEDULED, DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
            } else {
                Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN, DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
            }
        }

        // Example: if two scheduled VMs a and b run out of space, they produce one log line
        // listing "a, b" instead of two separate lines.
        for (Log.Message m : outOfSpaceVMs.keySet()) {
            List<String> failedVMs = outOfSpaceVMs.get(m);
            if (CollectionUtils.isNotEmpty(failedVMs)) {
                Log.log(m, StringUtils.join(failedVMs, ", "), SnapshotErrorCode.OUT_OF_SPACE);
            }
        }
        for (Log.Message m : quotaOutOfSpaceVMs.keySet()) {
            List<String> failedVMs = quotaOutOfSpaceVMs.get(m);
            if (CollectionUtils.isNotEmpty(failedVMs)) {
                Log.log(m, StringUtils.join(failedVMs, ", "));
            }
        }
        for (Log.Message m : thickFileVMs.keySet()) {
            List<String> failedVMs = thickFileVMs.get(m);
            if (CollectionUtils.isNotEmpty(failedVMs)) {
                LogThrottler.logDaily(m, type, StringUtils.join(failedVMs, ", "));
            }
        }

        // Set by both timeouts and missing-file retries, and both use the timeout delay key for
        // the wait before the next run.
        if (retry) {
            // Uses the same bound as the timeout case. While tryCount is at most tryLimit the task
            // asks to run again; marked VMs are then re-requested and finished ones are skipped.
            if (tryCount <= tryLimit) {
                // In case of retry we are interested in a different delay.
                tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
                this.outcome = TaskOutcome.RETRY;
                return;
            } else {
                // If we have reached limit of retry then continue processing
                // without bubbling the error (We have a list of errors in the
                // result map).
                logger.debug("we have reached retry limit for some snapshots, continue the workflow without failing");
            }
        }

        // Summarize the results.
        boolean atleastOne = false;
        // This scan covers all VMs, including those that succeeded in earlier runs. The event
        // below carries every VM that succeeded in this or an earlier run.
        for (int i = 0; i < resultList.size(); i++) {
            Tuple<SnapshotGlobalIdWrapper, String> resultTuple = resultList.get(i);
            if (resultTuple.getT0() != null && resultTuple.getT0().getCreatorSnapshotId() != -1) {
                atleastOne = true;
                successfulVMIds.add(vmIds.get(i));
            }
        }
        // Manual runs never publish this event; scheduled runs publish it when any VM succeeded in
        // this run or an earlier one.
        if (atleastOne && scheduled) {
            SnapshotEventInfo eventInfo = new SnapshotEventInfo();
            eventInfo.setVmIds(new HashSet<String>(successfulVMIds));
            Event event = new Event(EventType.SNAPSHOT_CREATED, eventInfo, EventPriority.LOW);
            EventService.getInstance().publish(event);
        }

        // Keeps RETRY or any other outcome set during the run, and turns only a plain UNKNOWN into
        // FINISHED_OK. Per-VM failures therefore still finish OK, with their messages left in the
        // results.
        this.outcome = (this.outcome == TaskOutcome.UNKNOWN ? TaskOutcome.FINISHED_OK : this.outcome);
    }

    /**
     * Returns the shared inventory that performs the createSnapshots IPC call.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }
}
