/*
 * Takes a crash-consistent VMware-format safety snapshot of each target VM of a sync-VM workflow
 * through the snapshot IPC service. execImpl walks the workflow's target VM ids, refreshes each
 * VM, skips any with mislocated files and hands the rest to takeSnapshot. takeSnapshot gathers the
 * VM's file paths, builds one SnapshotAttributes record, calls createSnapshots with retries on
 * thrift errors, and stores either the new snapshot id or an error message in the workflow's data
 * map. A max-concurrent-request reply leaves outcome at RETRY and stops the loop; other failures
 * become SyncVmException, which execImpl logs with the VM name and passes to handleFailure.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.client.MaxConcurrentRequestLimitException;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.Snapshot;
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
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.DataTransferConstants;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

@XStreamAlias("SyncVmSnapshotTask")
public class SyncVmSnapshotTask extends Task {
    /**
     * Transient, so it is left out of serialized task state; execImpl sets it on every run before
     * anything reads it.
     */
    private transient SyncVmWorkflow workflow = null;

    /**
     * Used as the snapshot name, with a suffix added for VMs that are missing disks.
     */
    private static final String SAFETY_SNAPSHOT_DESCRIPTION = "SyncVM safety snapshot".intern();

    /**
     * The try limit and delay come from the configuration keys for max-concurrent-request errors,
     * the case where takeSnapshot sets outcome to RETRY.
     */
    public SyncVmSnapshotTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err");
        tryDelay = Constants.getAsLong("pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // The context must be a SyncVmWorkflow; any other Workflow fails here with a
        // ClassCastException.
        workflow = (SyncVmWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);

        List<String> instanceUuids = workflow.getTargetVmIds();
        // Holds the id being processed so the catch block can name the VM that failed.
        String vmInstanceUuid = null;
        try {
            for (String instanceUuid : instanceUuids) {
                vmInstanceUuid = instanceUuid;
                // A VM that cannot be refreshed aborts the whole loop through the catch below, so
                // later VMs are not snapshotted.
                VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().refreshVm(instanceUuid);
                if (vm == null) {
                    message = "Failed to find virtual machine: " + instanceUuid;
                    logError(this, workflow.getId(), message);
                    throw new SyncVmException(message);
                }
                // A VM with mislocated files is skipped with only a debug log; it does not count
                // as a failure.
                if (CollectionUtils.isEmpty(vm.mislocatedFiles())) {
                    takeSnapshot(vm, workflow);
                    // takeSnapshot returns normally with either FINISHED_OK or RETRY; on RETRY the
                    // remaining VMs are left for the rerun.
                    if (TaskOutcome.RETRY == outcome) {
                        break;
                    }
                } else {
                    logger.debug("Not taking snapshot for " + vm.name() + " cause it has mislocated files");
                }
            }
        } catch (SyncVmException ex) {
            // Falls back to the raw id, which is null if the loop never assigned one, when the VM
            // can no longer be looked up.
            String vmName = vmInstanceUuid;
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
            if (vm != null) {
                vmName = vm.name();
            }
            logError(this, workflow.getId(), Log.backtrace(ex));
            // A blank message would make the log line useless, so the exception's toString is used
            // instead.
            String potentialReason = StringUtils.isNotBlank(ex.getMessage())
                    ? ex.getMessage()
                    : ex.toString();
            Log.log(Log.Message.WF_SYNC_VM_TAKE_SNAPSHOT_FAILED, vmName, potentialReason);
            handleFailure(workflow, ex);
        }
        // Returns early so a RETRY outcome is not overwritten by FINISHED_OK below.
        if (TaskOutcome.RETRY == outcome) {
            return;
        }

        message = getClass().getSimpleName() + " completed.";
        logDebug(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Snapshots one VM. It collects the file paths, builds the attributes, and calls the snapshot
     * service. It returns with outcome FINISHED_OK on success or RETRY when the service is at its
     * request limit. Every other failure is thrown as SyncVmException.
     */
    void takeSnapshot(VirtualMachine vm, SyncVmWorkflow workflow) throws SyncVmException {
        Map<Integer, Object> dataMap = workflow.getDataMap();

        String userName = workflow.getUserName();

        String instanceUuid = vm.uuid();
        logger.debug("taking snapshot for " + instanceUuid);
        List<String> fileNames = new ArrayList<String>();

        try {
            // The workflow flag decides whether an incomplete VM may still be snapshotted; if it
            // may not, the IncompleteVmException is wrapped and rethrown. A null collection leaves
            // the path list empty.
            Collection<VirtualMachineFile> vmFiles = vm.snapshotFiles(workflow.isAllowSnapshotIncompleteVm());
            if (vmFiles != null) {
                for (VirtualMachineFile file : vmFiles) {
                    fileNames.add(file.path());
                }
            }
        } catch (IncompleteVmException ex) {
            logError(this, workflow.getId(), Log.backtrace(ex));
            throw new SyncVmException(ex);
        }

        boolean scheduled = false;

        long retentionInMinutes = workflow.getRetentionMinutes();
        long replicaRetentionMinutes = workflow.getReplicaRetentionMinutes();

        SnapshotDeletionPolicy delPolicy = SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        SnapshotKind kind = SnapshotKind.SCHEDULED_SNAPSHOT;

        // This is for vmware hypervisor VM Snapshot, always crash consistent.
        SnapshotConsistency consistency = SnapshotConsistency.CRASH_CONSISTENT;

        long now = System.currentTimeMillis();
        // Retention is in minutes and the timestamps are in milliseconds; for example, 60 minutes
        // gives now + 3,600,000.
        long expiration = now + (retentionInMinutes * 60 * 1000);
        boolean isIncompleteVM = workflow.isIncompleteVm(instanceUuid);
        String snapshotName = SAFETY_SNAPSHOT_DESCRIPTION;

        // For example, an incomplete VM gets the name "SyncVM safety snapshot [Missing Disks]".
        if (isIncompleteVM) {
            snapshotName = snapshotName + " [Missing Disks]";
        }
        boolean isIncompleteVm = workflow.isIncompleteVm(instanceUuid);

        // The arguments are positional. The VM-consistent flag evaluates to false because
        // consistency is fixed to crash-consistent. The VM uuid appears twice, the creation time
        // is now, and the format is VMWARE_SNAPSHOT.
        SnapshotAttributes attr = new SnapshotAttributes(snapshotName,
                userName,
                vm.name(),
                instanceUuid,
                consistency == SnapshotConsistency.VM_CONSISTENT,
                now,
                expiration,
                0,
                delPolicy,
                kind,
                SnapshotErrorCode.NO_ERROR,
                0L,
                "",
                vm.template(),
                false,
                false,
                replicaRetentionMinutes,
                new ArrayList(),
                new ArrayList(),
                SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION,
                instanceUuid,
                null,
                now,
                new SnapshotFormatInfo(SnapshotFormat.VMWARE_SNAPSHOT, (byte) 0),
                -1L,
                0L,
                isIncompleteVm,
                SnapshotUtils.buildSnapshotMetadataForVm(instanceUuid),
                -1L,
                SnapshotUtils.getLocalCloudBackupInfo(),
                0L,
                0L);

        // One attribute record and one path list are sent, matched by index, so only the first
        // creation info is read back.
        List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>(1);
        attrs.add(attr);

        List<List<String>> paths = new ArrayList<List<String>>();
        paths.add(fileNames);

        // These two named debug points bracket the IPC call so crash handling can be exercised
        // before and after snapshot creation.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmSnapshotTask.Before");

        logger.debug("asking realstore to task snapshot for vm:" + instanceUuid + " attributes:" + attr + ", paths: " + paths);

        workflow.updateTaskStatus(this, "ipc starts: create snapshot");

        List<SnapshotCreationInfo> infos = null;
        int i = 1;
        // This loop makes at most IPC_RETRY_COUNT attempts. With a count of 3, thrift failures on
        // attempts 1 and 2 each sleep IPC_RETRY_DELAY_MS, and a failure on attempt 3 throws. If
        // the count were below 1, infos would stay null and the emptiness check below would throw.
        while (i <= Workflow.IPC_RETRY_COUNT) {
            try {
                // Each attempt resets the outcome so a RETRY left by an earlier thrift failure
                // does not survive a successful call.
                outcome = TaskOutcome.UNKNOWN;
                infos = getSnapshotService().createSnapshots(paths, attrs, false);
                break;
            } catch (MaxConcurrentRequestLimitException me) {
                logger.debug("realstore replies max concurrent request, retrying");
                outcome = TaskOutcome.RETRY;
                return;
            } catch (TException tex) {
                logger.debug("Caught thrift exception, try:" + i);
                if (i == Workflow.IPC_RETRY_COUNT) {
                    logger.debug("reached max thrift retry");
                    throw new SyncVmException(tex);
                }
                outcome = TaskOutcome.RETRY;

                logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
                // An interrupted or failed sleep ends the retries at once as a SyncVmException.
                try {
                    Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
                } catch (Exception ex) {
                    throw new SyncVmException(ex);
                }
            } catch (Exception ex) {
                logDebug(this, workflow.getId(), Log.backtrace(ex));
                throw new SyncVmException(ex);
            }
            i++;
        }

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmSnapshotTask.After");

        String vmName = vm.name();
        String vcenterName = vm.getManagerName();
        workflow.updateTaskStatus(this, "ipc ends: create snapshot");
        // An empty or null result counts as a failure even though no exception was raised.
        if (CollectionUtils.isEmpty(infos)) {
            logger.debug("infos is empty or null.");
            throw new SyncVmException("Failed to create snapshot due to unexpected result from filesystem.");
        }

        SnapshotCreationInfo res = infos.get(0);
        if (res.getErrorCode() == SnapshotErrorCode.NO_ERROR) {
            logDebug(this, workflow.getId(), "snapshot taken with id:" + res.snapshotGlobalId.creatorSnapshotId);
            outcome = TaskOutcome.FINISHED_OK;
            SnapshotGlobalIdWrapper snapshotIdWrapper = new SnapshotGlobalIdWrapper(res.snapshotGlobalId);
            // The successful snapshot id is stored in the workflow's data map under key 105.
            dataMap.put(105, snapshotIdWrapper);
            if (scheduled) {
                logger.debug("this is a scheduled snapshot, publishing event");
                Set<String> instanceUuids = new HashSet<String>(Arrays.asList(instanceUuid));
                SnapshotEventInfo eventInfo = new SnapshotEventInfo();
                eventInfo.setVmIds(instanceUuids);
                Event event = new Event(EventType.SNAPSHOT_CREATED, eventInfo, EventPriority.LOW);
                EventService.getInstance().publish(event);
            }
        } else {
            logger.debug("snapshot failed with error:" + res.getErrorCode());
            String errorMessage = "not available";

            // Each known error code selects its own log message, and the string that Log.log
            // returns becomes the recorded error text. Codes not listed here use the generic
            // internal message, which includes the code.
            switch (res.getErrorCode()) {
            case FILE_NOT_FOUND:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_MAN, vcenterName, vmName);
                break;
            case MAX_SNAPSHOTS_PER_FILE:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_MAN, DataTransferConstants.MAX_SNAPSHOTS_PER_FILE, vcenterName, vmName);
                break;
            case MAX_SNAPSHOTS:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN, DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                break;
            case CREATE_SNAPSHOT_TIMEOUT:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_TIMEOUT_MAN, vmName);
                break;
            case CREATE_SNAPSHOT_DISABLED:
                errorMessage = Log.log(Log.Message.WF_SNAP_DISABLED_MAN, vmName);
                break;
            case MAX_FILELEVEL_SNAPSHOTS:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_MAN);
                break;
            case SNAPSHOT_TOO_MANY_FILES:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_FILES_MAN, vmName);
                break;
            case TOO_MANY_SNAPSHOTS_WITH_SAME_VMID:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_MAN, vmName);
                break;
            case QUOTA_OUT_OF_SPACE:
                // The service group and directory default to "N/A" when they cannot be determined
                // for the VM.
                String[] results = ServiceGroupHelper.getServiceGroupNameAndSubmountForVm(vm, new String[] { "N/A", "N/A" });
                String vmStr = vmName + " (Service group: " + results[0] + ", Directory: " + results[1] + ")";
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_MAN, vmStr);
                break;
            default:
                errorMessage = Log.log(Log.Message.WF_SNAP_FAIL_OTHERS_INTERNAL_MAN, vmName, res.getErrorCode());
                break;
            }
            // The error text is stored under key 108 before the exception is thrown, so it is in
            // the data map even though the method then fails.
            dataMap.put(108, errorMessage);

            logger.error("CreateArraySnapshot failed, error code: " + res.getErrorCode().toString() + ", error mssage: " + errorMessage);
            SyncVmException ex = new SyncVmException(errorMessage);
            // The exception is recorded on the task before it is thrown; execImpl then catches it,
            // logs it and calls handleFailure.
            setLastKnownException(ex);
            throw ex;
        }
    }

    /**
     * takeSnapshot calls this on every attempt, so each retry gets its client from ServiceFactory
     * again.
     */
    public Snapshot.Iface getSnapshotService() {
        return ServiceFactory.getSnapshotService();
    }
}
