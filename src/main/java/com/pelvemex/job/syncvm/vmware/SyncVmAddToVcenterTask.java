/*
 * Registers cloned VM files in vCenter inventory. The task reads the source VM id, vCenter name,
 * normalized clone names and clone config file from the workflow and makes one importClones call
 * for all clones. It stores the returned instance uuids and morefs on the workflow, then reduces
 * the per-clone error array to one code that sets the outcome. Permission errors fail at once.
 * Other errors and task-in-progress errors retry until tryLimit. After a system restart,
 * duplicate-name and already-exists errors count as success.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.TaskInProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@XStreamAlias("SyncVmAddToVcenterTask")
public class SyncVmAddToVcenterTask extends Task {
    /**
     * Transient, so it is not serialized with the task; it is reassigned at the start of every
     * execImpl run.
     */
    private transient SyncVmWorkflow workflow;
    /**
     * Not transient, so it is saved with the task. It is recomputed on each run and read both by
     * the importClones call and by processResult.
     */
    private boolean systemRestarted = false;

    public SyncVmAddToVcenterTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (SyncVmWorkflow) context;
        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);

        // Must be set before processResult runs, which uses it to decide whether duplicate or
        // already-exists errors are tolerated.
        systemRestarted = isSystemRestarted(workflow, true);

        List<String> vmInstanceUuids = workflow.getTargetVmIds();
        assert (vmInstanceUuids.size() > 0) : "Unexpected error where target VM list is empty.";

        // Only the first target VM id is used as the import source.
        String vmInstanceUuid = vmInstanceUuids.get(0);
        assert (StringUtils.isNotBlank(vmInstanceUuid)) : "vmInstanceUuid is invalid.";

        String vCenterName = workflow.getvCenterName();
        logDebug(this, workflow.getId(), "vCenterName: " + vCenterName);
        assert (StringUtils.isNotBlank(vCenterName)) : "vCenterName is invalid.";

        VirtualMachineManager vmm = workflow.getVirtualMachineManager(this, workflow.getvCenterName());
        assert (vmm != null) : "Failed to find manager for: " + workflow.getvCenterName();

        // This normalized list is used for the import call and also to label errors by index in
        // processResult, so both must keep the same order.
        List<String> cloneNames = SnapshotUtils.normalizedCloneNamesList(workflow.getCloneNames());
        logDebug(this, workflow.getId(), "cloneNames: " + cloneNames);
        assert (CollectionUtils.isNotEmpty(cloneNames)) : "Unexpected error where cloneNames is empty.";

        String cloneConfigFileName = workflow.getCloneConfigFileName();
        logDebug(this, workflow.getId(), "cloneConfigFileName: " + cloneConfigFileName);
        assert (StringUtils.isNotBlank(cloneConfigFileName)) : "Unexpected error where cloneConfigFileName is invalid.";

        // One slot per clone name; importIds goes into importClones still holding nulls and is
        // filled from the result afterwards.
        String[] importIds = new String[cloneNames.size()];
        String[] importMors = new String[cloneNames.size()];
        // Destination is the workflow's datastore and host/cluster moref, with the middle argument
        // left null.
        CloneDestParam dest = new CloneDestParam(workflow.getDatastoreName(), null, workflow.getHostClusterMorefValue());
        logDebug(this, workflow.getId(), dest.toString());

        List<String> importedInstanceUuidList = new ArrayList<>();
        List<String> importedMorList = new ArrayList<>();

        Throwable[] errors = null;
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmAddToVcenterTask.Before");
        try {
            // The second-to-last flag is true on any retry (tryCount above 1) or after a restart,
            // so a repeated import runs with that flag set.
            CloneResult result = vmm.importClones(vmInstanceUuid,
                    cloneConfigFileName, cloneNames.toArray(new String[0]), importIds, dest,
                    false,
                    (tryCount > 1) || systemRestarted,
                    true);

            // Copies only as many entries as the result returned; a shorter result leaves trailing
            // slots null, and a longer one throws, which lands in the catch below.
            System.arraycopy(result.getVmIds(), 0, importIds, 0, result.getVmIds().length);
            System.arraycopy(result.getVmMors(), 0, importMors, 0, result.getVmMors().length);

            // Wrapping in new ArrayLists gives growable lists, unlike the fixed-size views from
            // Arrays.asList.
            importedInstanceUuidList = new ArrayList<String>(Arrays.asList(importIds));
            importedMorList = new ArrayList<String>(Arrays.asList(importMors));
            errors = result.getErrors();
            logDebug(this, workflow.getId(), "importedInstanceUuidList: " + importedInstanceUuidList);
            logDebug(this, workflow.getId(), "importedMorList: " + importedMorList);
            assert (importedInstanceUuidList != null) : "importedInstanceUuidList is invalid.";
            assert (importedMorList != null) : "importedMorList is invalid.";
            assert (importedInstanceUuidList.size() == importedMorList.size()) : "importedInstanceUuidList and importedMorList size is different.";

            // We got a successful response. Set these for later reference.
            workflow.setImportedVmInstanceUuids(importedInstanceUuidList);
            workflow.setImportedVmMors(importedMorList);
        } catch (Exception ex) {
            logDebug(this, workflow.getId(), Log.backtrace(ex));

            // Prefers the exception message and falls back to toString when the message is blank.
            String possibleError = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
            message = Log.log(Log.Message.WF_SYNC_VM_ADD_TO_HYPERVISOR_UNEXPECTED_FAILED, possibleError);
            logError(this, workflow.getId(), message);
            handleFailure(workflow, ex);
        } // End of catch
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmAddToVcenterTask.After");

        // Errors are indexed like cloneNames, so entry i describes clone i.
        OperationErrorCode errorCode = processResult(cloneNames, errors, importedInstanceUuidList, importedMorList);
        logDebug(this, workflow.getId(), "errorCode: " + errorCode);

        switch (errorCode) {
            case SUCCESS: {
                message = getClass().getSimpleName() + " completed.";
                logDebug(this, workflow.getId(), message);
                workflow.updateTaskStatus(this, message);
                outcome = TaskOutcome.FINISHED_OK;
                break;
            }
            case FAILED:
            case FAILED_TASK_IN_PROGRESS: {
                // Example with tryLimit 3: tries 1 and 2 return RETRY; on try 3 the task stops
                // retrying and fails.
                if (tryCount < tryLimit) {
                    message = Log.log(Log.Message.WF_TASK_RETRY_SUMMARY, getClass().getSimpleName(), tryCount, tryLimit);
                    logDebug(this, workflow.getId(), message);
                    workflow.updateTaskStatus(this, message);
                    outcome = TaskOutcome.RETRY;
                    // Returns before any later status update, so the workflow reschedules this
                    // task after tryDelay.
                    return; // Early return.
                }

                message = Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY, getClass().getSimpleName(), tryCount,
                        tryLimit);
                logDebug(this, workflow.getId(), message);

                message = Log.log(Log.Message.WF_SYNC_VM_ADD_TO_HYPERVISOR_FAILED);
                logDebug(this, workflow.getId(), message);
                handleFailure(workflow, message);
                break;
            }
            // Permission errors do not retry, because another attempt would meet the same missing
            // privilege.
            case FAILED_PERMISSION: {
                message = Log.log(Log.Message.WF_SYNC_VM_ADD_TO_HYPERVISOR_NO_PERMISSION);
                logDebug(this, workflow.getId(), message);
                handleFailure(workflow, message);
                break;
            }
            // All four enum constants are handled above, so this branch is reached only if a
            // constant is added without a case.
            default:
                message = "Unexpected operation error code:" + errorCode;
                logDebug(this, workflow.getId(), message);

                Exception ex = new UnsupportedOperationException(message);
                Log.log(Log.Message.WF_SYNC_VM_ADD_TO_HYPERVISOR_UNEXPECTED_FAILED, message);
                handleFailure(workflow, ex);
        }
    }

    /**
     * Precedence among these codes is decided in processResult, not by the declaration order.
     */
    enum OperationErrorCode {
        SUCCESS, FAILED_PERMISSION, FAILED_TASK_IN_PROGRESS, FAILED,
    }

    /**
     * Walks the per-clone errors and returns the most severe code found: permission outranks
     * task-in-progress, which outranks any other error. Example: errors [null, TaskInProgress,
     * NoPermission] returns FAILED_PERMISSION; [null, null] returns SUCCESS.
     */
    protected OperationErrorCode processResult(List<String> finalCloneNames, Throwable[] errors,
            List<String> importIds, List<String> importMors) {
        NoPermission noPermissionError = null;
        boolean hasTaskInProgressError = false;
        boolean gotError = false;

        // Index i is also used on finalCloneNames and importIds, so errors must not be longer than
        // either list.
        for (int i = 0; i < errors.length; i++) {
            // A null entry means that clone was registered.
            if (errors[i] == null) {
                continue;
            } else if (NoPermission.class.isInstance(errors[i])) {
                gotError = true;
                noPermissionError = (NoPermission) errors[i];

                // If several clones lack permission, each one is logged, and the field keeps only
                // the last; only its presence affects the result.
                VCenterNoPermissionHelper.logDebugNoPermissionError("add VM to inventory", noPermissionError.privilegeId,
                        finalCloneNames.get(i));

            } else if (TaskInProgress.class.isInstance(errors[i])) {
                gotError = true;
                hasTaskInProgressError = true;
                // The log names the clone by its imported id, which can be null if that import did
                // not return one.
                Log.log(Log.Message.WF_TASK_RETRY, importIds.get(i), getClass().getSimpleName(), tryCount, tryLimit);
            } else if (systemRestarted
                    && (DuplicateName.class.isInstance(errors[i]) || AlreadyExists.class.isInstance(errors[i]))) {
                // Not treated as an error after a restart
                logDebug(this, workflow.getId(), "got " + errors[i].toString());
            } else {
                // Any other error type, or a duplicate or already-exists error without a restart,
                // counts as a plain failure.
                logDebug(this, workflow.getId(), "got " + errors[i].toString());
                gotError = true;
            }
        }

        if (noPermissionError != null) {
            return OperationErrorCode.FAILED_PERMISSION;
        } else if (hasTaskInProgressError) {
            return OperationErrorCode.FAILED_TASK_IN_PROGRESS;
        } else if (gotError) {
            return OperationErrorCode.FAILED;
        } else {
            return OperationErrorCode.SUCCESS;
        }
    }
}
