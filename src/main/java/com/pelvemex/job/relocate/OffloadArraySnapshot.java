/*
 * Creates an array-side snapshot of the VM's files as one task of a RelocateVmOffloadWorkflow.
 * execImpl reads a user name, a file list and a name/flag tuple from the workflow's data map, then
 * checks cancellation, a crashpoint, an incomplete VM and the VM's snapshot support. It then
 * builds one SnapshotAttributes and asks the snapshot inventory to create it over IPC. On success
 * it stores the snapshot's global id and a derived UUID on the workflow, waits on the inventory's
 * update monitor and publishes a SNAPSHOT_CREATED event. On an error code it turns the code into a
 * message, stores that under data-map key 108 and finishes failed; retries are signalled through
 * the outcome field.
 */
package com.pelvemex.job.relocate;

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
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.DataTransferConstants;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * The XStream alias fixes the element name used when this task is serialized with XStream.
 */
@XStreamAlias("OffloadArraySnapshot")
public class OffloadArraySnapshot extends Task {
    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger("workflow");

    public static final String BEFORE_DELAY_POINT = "com.pelvemex.job.relocate.OffloadArraySnapshot.before.delaypoint";
    public static final String AFTER_DELAY_POINT = "com.pelvemex.job.relocate.OffloadArraySnapshot.after.delaypoint";

    /**
     * Crashpoint name checked by exceptionPoint at the start of execImpl; when that call throws,
     * the task reports an IPC-timeout summary through handleFailure.
     */
    public static final String OFFLOAD_ARRAY_SNAPSHOT_EXCEPTION = "com.pelvemex.job.relocate.OffloadArraySnapshot";


    /**
     * Retry limit and delay come from the max-concurrent-request settings; the timeout branch
     * later compares tryCount against this tryLimit and replaces tryDelay.
     */
    public OffloadArraySnapshot() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
        tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
    }

    /**
     * This is a centralized place from where we fetch the SnapshotInventory
     * object.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {

        // The cast fails with ClassCastException if this task runs in any other workflow type.
        RelocateVmOffloadWorkflow workflow = (RelocateVmOffloadWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);
        
        
        // A cancelled workflow ends the task before any IPC, with the last known exception cleared
        // and the outcome set to CANCELLED.
        if (workflow.isCancelled()) {
            message = "Task has been cancelled";
            logger.debug(message);
            setLastKnownException(null);
            workflow.updateTaskStatus(this, message);
            this.outcome = TaskOutcome.CANCELLED;
            return;
        }

        try {
            WorkflowHelper.getCrashpointManager().exceptionPoint(OFFLOAD_ARRAY_SNAPSHOT_EXCEPTION);
        } catch (Exception e) {
            String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
            String errorSummary = Log.log(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_MAN, workflow.getVmName());
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination(), errorSummary);
            workflow.handleFailure(this, errorId, errorSummary, errorDetail,
                    TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
        }

        Map<Integer, Object> dataMap = context.getDataMap();
        String vmInstanceUuid = workflow.getVmInstanceUuid();
        // The data-map entry under key 107 is cast to String and used as the user-name field of
        // the snapshot attributes.
        String userName = (String) dataMap.get(107);

        // The list under key 102 becomes the only entry of the paths list sent to the inventory,
        // and the FILE_NOT_FOUND branch filters it again.
        @SuppressWarnings("unchecked")
        List<String> fileNames = (List<String>) dataMap.get(102);

        String snapshotName = workflow.getVmName() + "-vMotionOffload";
        long retentionInMs = Constants.getAsLong("pelvemex.workflow.relocatevm.snapshot.retention.in.ms", 120000L);
        // Integer division truncates to whole minutes: the default 120000 ms gives 2, and 90000 ms
        // would give 1.
        long replicaRetentionMinutes = retentionInMs / (60 * 1000);
        SnapshotDeletionPolicy delPolicy = SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        SnapshotKind kind = SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
        
        // From the tuple under key 109, T0 is the name used in the attributes and in every error
        // message, and T1 fills the source-VM flag.
        @SuppressWarnings("unchecked")
        Tuple<String, Boolean> vmStub = (Tuple<String, Boolean>) dataMap.get(109);
        String vmSnapshotId = workflow.getVmwareSnaphotId();
        long now = System.currentTimeMillis();
        // With the default retention, expiration is creation time plus 120000 ms; both values go
        // into the attributes.
        long expiration = now + retentionInMs;

        // VAAI offload is not supported for incomplete VMs
        if (context.isIncompleteVm(vmInstanceUuid)) {
            workflow.updateTaskStatus(this, message);
            String errorId = Log.Message.RELOCATE_VM_FAILED.getIdentifier();
            String errorSummary = "VAAI offload doesn't support incomplete VM";
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_FAILED, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination(), errorSummary);
            workflow.handleFailure(this, errorId, errorSummary, errorDetail,
                    TaskExceptionWithExternalKey.Type.INTERNAL_ERROR, null);
        }
        
        // A null VM skips the snapshot and falls to the final else branch, which reports that the
        // VM could not be found.
        VirtualMachine vm = workflow.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);

        if (vm != null && vm.syntheticType().snapshotAllowed()) {
            // A VM whose synthetic type allows snapshots can still lack the SNAPSHOT capability;
            // that case stores its message under key 108 and fails without calling the inventory.
            if (!vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT)) {
                message = "Virtual machine does not support Snapshot operation.";
                context.getDataMap().put(108, message);
                this.outcome = TaskOutcome.FINISHED_FAILED;
                return;
            }
            // The positional arguments give: latest child true, creation and expiration times,
            // deletion on expiration, no error, zero size, not a replica, not metadata-only, empty
            // id lists, and a VMware snapshot format.
            SnapshotAttributes attr = new SnapshotAttributes(snapshotName,
                    userName,
                    vmStub.getT0(),
                    vmInstanceUuid,
                    true /* latest child */,
                    now /* creation */,
                    expiration /* expiration */,
                    0 /* minVersionRetained */,
                    delPolicy,
                    kind,
                    SnapshotErrorCode.NO_ERROR,
                    0L /* size */,
                    vmSnapshotId /* vmsnapshot id */,
                    vmStub.getT1() /* vm isSourceVm */,
                    false /* isReplica */,
                    false /* ismetadataonly */,
                    replicaRetentionMinutes,
                    new ArrayList<Long>(),
                    new ArrayList<String>(),
                    SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION,
                    vmInstanceUuid,
                    null,
                    now,
                    new SnapshotFormatInfo(SnapshotFormat.VMWARE_SNAPSHOT, (byte)0),
                    -1,
                    0,
                    false,
                    SnapshotUtils.buildSnapshotMetadataForVm(vmInstanceUuid),
                    -1,
                    SnapshotUtils.getLocalCloudBackupInfo(), 0, 0);

            // The request holds exactly one attribute and one path list, so result index 0 matches
            // this snapshot.
            List<SnapshotAttributes> attrs = new ArrayList<>(1);
            attrs.add(attr);

            List<List<String>> paths = new ArrayList<>();
            paths.add(fileNames);

            // Debug crashpoint placed just before the create request is sent.
            CrashpointManagerImpl.getInstance().debugPoint("SmDelayBeforeTakingSnapshot");

            logger.debug("asking realstore to task snapshot for vm:" + vmInstanceUuid + " attributes:" + attr);
            context.updateTaskStatus(this, "ipc starts: create snapshot");
            List<SnapshotCreationInfo> infos = null;
            // A successful call breaks out of the loop. Max-concurrent errors return RETRY at
            // once, leaving the delay to the task runtime. A Thrift error sleeps and retries in
            // place, and the last attempt rethrows; with a retry count of 3, attempts 1 and 2
            // sleep and attempt 3 throws.
            for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; i++) {
                try {
                    // The outcome is reset to UNKNOWN on each attempt, so a RETRY set by an
                    // earlier Thrift failure does not remain after a success.
                    this.outcome = TaskOutcome.UNKNOWN;
                    infos = getSnapshotInventory().createSnapshots(paths, attrs, false, true);
                    break;
                } catch (MaxConcurrentRequestLimitException me) {
                    logger.debug("realstore replies max concurrent request, retrying");
                    this.outcome = TaskOutcome.RETRY;
                    return;
                } catch (TException tex) {
                    logger.debug("Caught thrift exception, try:" + i);
                    if (i == Workflow.IPC_RETRY_COUNT) {
                        logger.debug("reached max thrift retry");
                        throw tex;
                    } else {
                        // wait before retrying the snapshot task
                        this.outcome = TaskOutcome.RETRY;
                        logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
                        Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
                    }
                }
            }
            context.updateTaskStatus(this, "ipc ends: create snapshot");

            // Only the first result is read, because only one attribute was submitted.
            SnapshotCreationInfo res = infos.get(0);

            if (res.getErrorCode() == SnapshotErrorCode.NO_ERROR) {
                logger.debug("snapshot taken with id:" + res.snapshotGlobalId.creatorSnapshotId);
                this.outcome = TaskOutcome.FINISHED_OK;
                logger.debug("SnapshotCreationInfo: " + res);

                // The global id is stored on the workflow for later tasks. The array snapshot UUID
                // combines the creator filesystem UUID and the creator snapshot id.
                SnapshotGlobalIdWrapper snapshotIdWrapper = new SnapshotGlobalIdWrapper(res.snapshotGlobalId);
                workflow.setSnapshotId(snapshotIdWrapper);

                String ssUUID = SnapshotPelvemexUuid.buildSnapshotUuid(snapshotIdWrapper.getCreatorFilesystemUUID(),
                        snapshotIdWrapper.getCreatorSnapshotId());
                workflow.setArraySnaphotId(ssUUID);

                // Wait a bit for the collector to update the snapshot inventory
                // before publishing the event.
                Object monitor = SnapshotInventoryImpl.getSnapshotInventoryUpdateMonitor();
                // wait releases the monitor until it is notified or the timeout passes (default
                // 10000 ms), so the event is published at most that long after creation, and still
                // under the lock.
                synchronized (monitor) {
                    long snapshotFinishedWaitTime = Constants
                            .getAsLong("pelvemex.workflow.relocatevm.snapshot.finished.waittime.in.ms", 10000L);
                    try {
                        monitor.wait(snapshotFinishedWaitTime);
                    } catch (InterruptedException e) {
                    }

                    // The event names only this VM's instance UUID.
                    Set<String> vmIds = new HashSet<String>(Arrays.asList(vmInstanceUuid));
                    SnapshotEventInfo eventInfo = new SnapshotEventInfo();
                    eventInfo.setVmIds(vmIds);
                    Event event = new Event(EventType.SNAPSHOT_CREATED, eventInfo, EventPriority.LOW);
                    EventService.getInstance().publish(event);
                }

            } else {
                logger.debug("snapshot failed with error:" + res.getErrorCode());

                // This placeholder is replaced in every switch branch that goes on to the failure
                // path.
                String errorMessage = "not available";
                switch (res.getErrorCode()) {
                    case FILE_NOT_FOUND:
                        // The vCenter name in the message stays "unknown" when no manager is found
                        // for the VM.
                        String vcenterName = "unknown";
                        VirtualMachineManager vmm = workflow.getHypervisorMultiplexor()
                                .getManagerForVM(vmInstanceUuid);
                        if (vmm != null) {
                            vcenterName = vmm.managerName();
                        }

                        List<String> missingFiles = SnapshotUtils.filterFileNotFound(fileNames);
                        logger.debug("Size of missing files = " + missingFiles.size());

                        // If any missing file is a VMware snapshot file, the message variant for
                        // hypervisor snapshot files is chosen instead of the generic
                        // file-not-found one.
                        boolean hasVMwareSnapshotFile = SnapshotUtils.hasVMwareSnapshotFiles(missingFiles);

                        if (hasVMwareSnapshotFile) {
                            errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_VMSNAPSHOT_FILENOTFOUND_MAN, vcenterName,
                                    vmStub.getT0());
                        } else {
                            errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_MAN, vcenterName,
                                    vmStub.getT0());
                        }
                        break;
                    case MAX_SNAPSHOTS_PER_FILE:
                        // The per-file limit constant is passed along with the VM name, which
                        // fills two placeholders.
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_MAN, DataTransferConstants.MAX_SNAPSHOTS_PER_FILE,
                                vmStub.getT0(),
                                vmStub.getT0());
                        break;
                    case MAX_SNAPSHOTS:
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN,
                                DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                        break;
                    case CREATE_SNAPSHOT_TIMEOUT:
                        logger.debug("realstore indicates timeout taking snapshot for vm " + vmStub.getT0());
                        // While tryCount is within tryLimit, the task switches tryDelay to the
                        // timeout delay and returns RETRY. With tryLimit 3, tries 1 to 3 retry and
                        // try 4 builds the failure message.
                        if (tryCount > tryLimit) {
                            errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_MAN, vmStub.getT0());
                        } else {
                            tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_timeout_err");
                            this.outcome = TaskOutcome.RETRY;
                            return;
                        }
                        break;
                    case CREATE_SNAPSHOT_DISABLED:
                        errorMessage = Log.log(Log.Message.WF_SNAP_DISABLED_MAN, vmStub.getT0());
                        break;
                    case MAX_FILELEVEL_SNAPSHOTS:
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_MAN);
                        break;
                    case SNAPSHOT_TOO_MANY_FILES:
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_FILES_MAN, vmStub.getT0());
                        break;
                        
                    case TOO_MANY_SNAPSHOTS_WITH_SAME_VMID:
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_MAN, vmStub.getT0());
                        break;
                        
                    case QUOTA_OUT_OF_SPACE:
                        // If the service group and directory cannot be resolved, the defaults
                        // "N/A" appear in the quota message.
                        String[] results = ServiceGroupHelper.getServiceGroupNameAndSubmountForVm(vm, new String[] {"N/A", "N/A"});
                        String vmStr = vmStub.getT0() + " (Service group: " + results[0] + ", Directory: " + results[1] + ")";
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_MAN, vmStr);
                        break;
                                   
                    default:
                        errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_MAN, vmStub.getT0(),
                                res.getErrorCode());
                }

                logger.error("CreateArraySnapshot failed, error code: " + res.getErrorCode().toString()
                        + ", error mssage: " + errorMessage);
                // Key 108 carries the failure text for the workflow, the same key used by the
                // capability and not-found paths.
                dataMap.put(108, errorMessage);
                this.outcome = TaskOutcome.FINISHED_FAILED;
            }
        } else {

            // This branch covers both a VM that was not found and a synthetic type that forbids
            // snapshots; without a VM object the UUID stands in for the name.
            String vmName = vm == null ? vmInstanceUuid : vm.name();
            String failureCause = vm == null ? "Reason: Failed to find the virtual machine."
                    : "Reason: Creating snapshot for VM type (" + vm.syntheticType().getDescription()
                            + ") is not allowed.";

            // Mislocated files are only reported when the VM exists, and they are added to
            // whichever cause was chosen.
            if (vm != null && CollectionUtils.isNotEmpty(vm.mislocatedFiles())) {
                failureCause += " The VM is also missing one or more virtual disks.";
            }

            logger.debug("Could not get VM " + vmInstanceUuid + " from the cache, so likely the vm is deleted or the "
                    + "VM has become synthetic (either snapshot only or replica only)");
            Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmName, failureCause);

            context.getDataMap().put(108, failureCause);
            this.outcome = TaskOutcome.FINISHED_FAILED;
        }
    }
}
