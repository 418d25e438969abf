/*
 * Deletes the clone directories named on the workflow. For a file-level restore with cleanup
 * enabled, it also deletes every replaced disk's destination files through the workflow's file
 * operation service. Each path that is deleted or already absent is removed from the pending list.
 * Paths that remain cause a retry until tryLimit is reached; after that they are logged and the
 * task still finishes OK.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@XStreamAlias("SyncVmCleanupTask")
public class SyncVmCleanupTask extends Task {
    /**
     * Transient and reset at the start of every run, so it is not serialized with the task.
     */
    private transient SyncVmWorkflow workflow;

    public SyncVmCleanupTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (SyncVmWorkflow) context;
        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmCleanupTask.Before");

        // The list is rebuilt on every try, so a retry attempts paths already removed earlier;
        // those come back as ERROR_NOENT and drop out.
        List<String> targetFiles = new ArrayList<>();
        targetFiles.addAll(workflow.getCloneNames());

        // Replaced-disk files are added only when both flags are set; otherwise only the clone
        // directories are deleted.
        if (workflow.isFileLevelRestore() && workflow.isCleanUpFileLevelRestoreFiles()) {
            List<ReplaceDiskInfo> replacedDisks = workflow.getReplaceDiskInfo();
            for (ReplaceDiskInfo info : replacedDisks) {
                targetFiles.addAll(info.getDestFiles());
            }
        }

        logDebug(this, workflow.getId(), "targetFiles: " + targetFiles);

        // An explicit iterator is used so finished paths can be removed while the list is being
        // walked.
        Iterator<String> iter = targetFiles.iterator();
        while (iter.hasNext()) {
            String targetFile = iter.next();
            try {
                FileOperationsResult opResult = workflow.getFileOperationService().recursiveDelete(targetFile);

                // ERROR_NOENT counts as done, so a path deleted by an earlier try does not hold up
                // completion.
                if (FileOperationsErrorCode.NO_ERROR != opResult.getErrorCode()
                        && FileOperationsErrorCode.ERROR_NOENT != opResult.getErrorCode()) {
                    logDebug(this, workflow.getId(),
                            "Failed to delete dir: " + targetFile + ", errorCode: " + opResult.getErrorCode());
                    // The path stays in the list and is counted as undeleted below.
                    continue;
                }

                iter.remove();
            } catch (Throwable t) {
                logDebug(this, workflow.getId(), Log.backtrace(t));
            }
        }

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmCleanupTask.After");

        if (!targetFiles.isEmpty()) {
            // Example with tryLimit 3: leftovers on tries 1 and 2 cause RETRY; on try 3 they are
            // only logged.
            if (getTryCount() < getTryLimit()) {
                logError(this, workflow.getId(), "failed to delete all directories, retry: " + getTryCount());
                outcome = TaskOutcome.RETRY;
                return;
            } else {
                logError(this, workflow.getId(), targetFiles.toString());
                Log.log(Log.Message.WF_SYNC_VM_CLEANUP_CLONE_DIRS_NOT_DELETED, targetFiles);
            }
        }

        message = getClass().getSimpleName() + " completed.";
        logDebug(this, workflow.getId(), message);
        // Reached also when paths remain after the last try, so undeleted files do not fail the
        // workflow.
        outcome = TaskOutcome.FINISHED_OK;
    }
}
