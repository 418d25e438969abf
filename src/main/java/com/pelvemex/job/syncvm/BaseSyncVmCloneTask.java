/*
 * Abstract task that clones a workflow's snapshot into one clone path per target VM through the
 * snapshot service, then records which cloned file is the VM configuration. Subclasses fill in the
 * paths (setClonePaths), pick the config file (findVmConfigFile) and store the clone result
 * (saveCloneResult). If isSystemRestarted reports a restart, the existing clone directories are
 * deleted first, and a failed delete goes to handleFailure. doClone retries Thrift failures up to
 * Workflow.IPC_RETRY_COUNT times and returns the outcome in an IPCResult instead of throwing.
 */
package com.pelvemex.job.syncvm;

import com.google.common.collect.Lists;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneKind;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Clone the snapshot files into the clone paths of the target VMs.
 *
 */
public abstract class BaseSyncVmCloneTask extends Task {
    /**
     * Protected so subclass hooks can reach the workflow; it is reassigned on each execImpl call.
     */
    protected transient BaseSyncVmWorkflow workflow;

    /**
     * Holds what isSystemRestarted returned for the current run; it is overwritten on every
     * execImpl call.
     */
    private boolean systemRestarted = false;

    public BaseSyncVmCloneTask() {
        super();
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (BaseSyncVmWorkflow) context;
        String message = getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        systemRestarted = isSystemRestarted(workflow, true);

        // At this point the target VM IDs must exist.
        List<String> targetVmInstanceUuids = workflow.getTargetVmIds();
        assert (CollectionUtils.isNotEmpty(targetVmInstanceUuids)) : "targetVmInstanceUuids is invalid.";

        // setClonePaths must leave workflow.getCloneNames() holding exactly one path per target
        // VM, as the following asserts check.
        setClonePaths(targetVmInstanceUuids);

        List<String> paths = workflow.getCloneNames();
        assert (paths != null) : "paths object is invalid.";
        assert (paths.size() == workflow.getTargetVmIds().size()) : "clone paths size is different than target VMs size.";

        // After a restart, each clone path is deleted recursively before cloning. A path that no
        // longer exists counts as deleted.
        if (systemRestarted) {
            boolean success = cleanDirectories(paths);
            if (!success) {
                message = Log.log(Log.Message.WF_SYNC_VM_CLONE_DIRS_NOT_DELETED_AFTER_RESTART, paths);
                handleFailure(workflow, message);
            }

            assert (paths != null) : "paths object is invalid.";
            assert (paths.size() == workflow.getTargetVmIds().size()) : "clone paths size is different than target VMs size.";
        }

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmCloneTask.Before");

        // Clone the snapshot into the clone paths.
        SnapshotGlobalId snapshotGlobalId = workflow.getSnapshotId().toSnapshotGlobalId();
        logInfo(this, workflow.getId(), "snapshotId: " + snapshotGlobalId.toString() + ", paths: " + paths);
        // doClone does not throw; any failure, including an interrupted retry sleep, comes back in
        // result.error.
        IPCResult result = doClone(snapshotGlobalId, paths);
        assert (result != null);
        // Fails when the call is not marked done or carries an error. The fixed internal-error
        // text is used only when there is no error object.
        if (!result.done || result.error != null) {
            String potentialError = "Internal error. Operation did not finish.";
            if (result.error != null) {
                logError(this, workflow.getId(), Log.backtrace(result.error));
                // Prefers the error's message and falls back to toString when the message is blank
                // or null.
                potentialError = StringUtils.isNotBlank(result.error.getMessage()) ? result.error.getMessage() : result.error.toString();
            }
            message = Log.log(Log.Message.WF_SYNC_VM_CLONE_FAILED, potentialError);
            handleFailure(workflow, message);
        }

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmCloneTask.After");
        // Retrieve list of the newly cloned files.
        CloneSnapshotRequestInfo cloneResult = result.getInfo();
        // The subclass picks the VM configuration file from the cloned file names, and the choice
        // is stored on the workflow.
        String cloneConfigFileName = findVmConfigFile(cloneResult.getCloneFileNames());
        assert (cloneConfigFileName != null) : "Unexpected error where cloneConfigFileName is invalid.";
        workflow.setCloneConfigFileName(cloneConfigFileName);
        saveCloneResult(cloneResult);

        message = getClass().getSimpleName() + " completed.";
        logInfo(this, workflow.getId(), message);

        workflow.updateTaskStatus(this, message);
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Holds the result of the IPC clone operation.
     */
    class IPCResult {
        /**
         * Set in doClone's finally block, so it is true whether the call succeeded or failed.
         */
        boolean done = false;
        /**
         * The last Throwable seen, for example the final TException once retries run out.
         */
        Throwable error;

        /**
         * The snapshot service's reply, which lists the cloned file names. It stays null when the
         * call never succeeded.
         */
        CloneSnapshotRequestInfo info;

        public IPCResult() {
        }

        public CloneSnapshotRequestInfo getInfo() {
            return info;
        }
    }

    protected IPCResult doClone(SnapshotGlobalId snapId, List<String> paths) {

        IPCResult result = new IPCResult();

        try {
            logger.debug("ipc clone call starting");
            // Only TException is retried. For a count of 3, tries 1 and 2 sleep IPC_RETRY_DELAY_MS
            // and loop again, and try 3 rethrows to the outer catch. Any other Throwable skips the
            // retries.
            for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; ++i) {
                try {
                    CloneSnapshotRequestInfo info = ServiceFactory.getSnapshotService().cloneSnapshot(snapId,
                            paths, CloneKind.CLONE_KIND_SYNCHRONIZE);
                    result.info = info;
                    break;
                } catch (TException tex) {
                    logger.debug("Caught thrift exception, try:" + i);
                    if (i == Workflow.IPC_RETRY_COUNT) {
                        logger.debug("reached max thrift retry");
                        throw tex;
                    }
                    logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
                    Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
                }
            }
        } catch (Throwable tx) {
            result.error = tx;
        } finally {
            // done is written while holding the result's monitor.
            synchronized (result) {
                result.done = true;
            }
        }
        return result;
    }

    public abstract String findVmConfigFile(List<CloneSnapshotFileName> cloneFileNames);

    public abstract void setClonePaths(List<String> instanceUuids);

    public abstract void saveCloneResult(CloneSnapshotRequestInfo cloneResult);

    /**
     * Deletes every clone path and keeps going after a failure. It returns false if any delete
     * threw or returned a code other than NO_ERROR or ERROR_NOENT. For example, ["a","b"] with
     * a=NO_ERROR and b=ERROR_NOENT gives true; if b returns another code it gives false, but a
     * stays deleted.
     */
    boolean cleanDirectories(List<String> cloneNames) {
        assert (cloneNames != null) : "cloneNames is invalid.";

        boolean success = true;

        // Works on a copy so the caller's list is never changed. Removing an entry only drops it
        // from this local list.
        List<String> targetDirs = Lists.newArrayList(cloneNames);

        Iterator<String> iter = targetDirs.iterator();
        while (iter.hasNext()) {
            String cloneName = iter.next();
            try {
                FileOperationsResult opResult = workflow.getFileOperationService().recursiveDelete(cloneName);
                if (FileOperationsErrorCode.NO_ERROR != opResult.getErrorCode() &&
                        FileOperationsErrorCode.ERROR_NOENT != opResult.getErrorCode()) {
                    success = false;
                    logDebug(this, workflow.getId(), "Failed to delete dir: " + cloneName
                            + ", errorCode: " + opResult.getErrorCode());
                } else {
                    iter.remove();
                }
            } catch (Throwable t) {
                logDebug(this, workflow.getId(), Log.backtrace(t));
                success = false;
            }
        }

        return success;
    }
}
