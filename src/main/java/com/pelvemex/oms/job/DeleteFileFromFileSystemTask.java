/*
 * Deletes each path listed under data key 1063 from the file system through the FileOperations IPC
 * service, with one recursive delete per path in list order. A Boolean under key 1066 makes the
 * task best effort: failures are still recorded as workflow errors, but the outcome stays
 * FINISHED_OK. The task does not retry, and revert does nothing, so deleted paths are not
 * restored.
 */
package com.pelvemex.oms.job;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.oms.exception.FileOperationException;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Task class to delete a list of files from the file system.
 */
@XStreamAlias("DeleteFileFromFileSystemTask")
public class DeleteFileFromFileSystemTask extends TaskImpl
{
    private static Logger logger = Logger.getLogger("oms.task");

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute()
    {
        List<String> filePaths = (List<String>) getData(1063);
        // An absent flag means the task is not best effort.
        boolean bestEffort = false;
        Object bestEffortObj = getData(1066);
        if (bestEffortObj != null) {
            bestEffort = (Boolean)bestEffortObj;
        }
        try {
            // An empty or missing list is handled as an error through the same catch block, so in
            // best-effort mode it still ends FINISHED_OK.
            if (CollectionUtils.isEmpty(filePaths)) {
                throw new IllegalArgumentException("No file paths specified for the file delete operation in the file system.");
            }

            FileOperationsResult opResult = null;
            Log.log(Log.Message.WF_FILE_DELETE_WARNING, filePaths.toString());
            for (String filePath : filePaths) {
                // Only one trailing separator is removed, e.g. /data/x/ becomes /data/x.
                if (filePath.endsWith(File.separator)) {
                    filePath = filePath.substring(0, filePath.length()-1);
                }

                opResult = getFileOperationService().recursiveDelete(filePath);

                // ERROR_NOENT only logs a warning and moves on. Any other error code or a null
                // reply throws, which skips the remaining paths.
                if (opResult == null) {
                    throw new FileOperationException("Unexpected error while deleting file path " + filePath + ". Reason: FileOperationsResult is null from FS.");
                } else if (opResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    if (opResult.errorCode != FileOperationsErrorCode.ERROR_NOENT) {
                        throw new FileOperationException("Could not delete the file path " + filePath + ". Operation failed with result " + opResult.toString());
                    }
                    else {
                    logger.warn("Path '" + filePath + "' not found in the file system.");
                    }

                } else {
                    logger.debug("Deleted file/directory '" + filePath + "' from the file system");
                }
            }

            getWorkflowContext().updateStatusForTask(this, "delete operation on files succeeded in FS complete");

            outcome = TaskOutcome.FINISHED_OK;
        } catch(Throwable t) {
            logger.debug("DeleteFileFromFileSystemTask.execute failed with exception: " + Log.backtrace(t));

            // The TaskError below is recorded in both cases; bestEffort decides only the outcome.
            if (bestEffort) {
                logger.debug("DeleteFileFromFileSystemTask.execute is set for best effort. Therefore, even if operation failed not marking task as failed");
                outcome = TaskOutcome.FINISHED_OK;
            }

            TaskError te = new TaskError(-1, Log.Message.WF_FILE_DELETE_OPERATION_FAILED.getFormattedMessage(),
                    new Exception(t.getLocalizedMessage(), t));

            getWorkflowContext().getErrors().add(te);

            if (!bestEffort) {
                outcome = TaskOutcome.FINISHED_FAILED;
            }
        }

    }

    @Override
    public void revert() throws Exception
    {
        // do nothing
    }

    @Override
    public List<TaskError> getErrors()
    {
        // Errors are added to the workflow context instead, so this returns null.
        return null;
    }

    @VisibleForTesting
    FileOperations.Iface getFileOperationService() {
        return ServiceFactory.getFileOperationsService();
    }
}
