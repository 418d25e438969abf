package com.pelvemex.oms.job;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.FileOperationException;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A task to move a file to new location in the file system.
 */
@XStreamAlias("MoveFileInFileSystemTask")
public class MoveFileInFileSystemTask extends TaskImpl {
    /**
     * The move runs in map order. Revert relies on that order to undo the moves in reverse.
     */
    public static boolean JUNIT_SET_FAILURE = false;

    private static Logger logger = Logger.getLogger("oms.task");

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void execute() {
        LinkedHashMap<String,String> oldToNewFilePaths = getData( 1062 );
        try {
            // An empty or missing path map counts as a failure, not a no-op.
            if (MapUtils.isEmpty(oldToNewFilePaths) ) {
                throw new IllegalArgumentException(
                "No file paths specified for the file move operation in the file system.");
            }

            // Moves are applied one at a time. If a later entry fails, earlier moves stay done and
            // are left for revert to undo.
            for (Map.Entry<String, String> pathEntry : oldToNewFilePaths.entrySet()){
                String oldFilePath = pathEntry.getKey();
                String newFilePath = pathEntry.getValue();
                if (StringUtils.isBlank(oldFilePath) || StringUtils.isBlank(newFilePath)) {
                    throw new FileOperationException( "Invalid arguments for the file move operation: Original file path: '"
                                    + oldFilePath + "'  New file path: '" + newFilePath +"'");
                }
                // The source must exist and the destination must not, so a move never overwrites
                // anything.
                if (!getStorageObjectOpUtil().existsInFs(oldFilePath)) {
                    throw new FileOperationException("File path '" + oldFilePath + "' does not exist in the file system.");
                }

                if (getStorageObjectOpUtil().existsInFs(newFilePath)) {
                    throw new FileOperationException("New file path '" + newFilePath + "' already exists in the file system.");
                }
                // trim a trailing separator in newFilePath in case of a directory move/rename
                if( newFilePath.endsWith( File.separator ) ) {
                    newFilePath = newFilePath.substring( 0, newFilePath.length() -1  );
                }

                // TODO: Add crash point support.
                getStorageObjectOpUtil().moveOperationInFs(oldFilePath, newFilePath); // this takes care of both file and directory.
            }

            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.oms.job.ModifyStorageObjectsAndRelationsTask.DuringTaskExecution");

            if (JUNIT_SET_FAILURE) {
                throw new RuntimeException("JUNIT ERROR ");
            }

            getWorkflowContext().updateStatusForTask(this,
                    "move operation on files or directories in FS complete");
            outcome = TaskOutcome.FINISHED_OK;
        } catch (Throwable t) {
            // Failures are logged at debug level. The error is reported through the workflow
            // context.
            logger.debug("MoveFileInFileSystemTask.execute failed with exeption: " + Log.backtrace(t));
            TaskError te = new TaskError(
                    -1, // TODO: Pass the right error
                    Log.Message.WF_FILE_MOVE_OPERATION_FAILED.getFormattedMessage(),
                    new Exception(t.getLocalizedMessage(), t) // Add root cause to track down problem
                    );
            getWorkflowContext().getErrors().add(te);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

    @Override
    public List<TaskError> getErrors() {
        return null;
    }

    @Override
    public void revert() throws Exception {
        // TODO: figure out how to add a move-complete crash point for revert testing.
        LinkedHashMap<String,String> oldToNewFilePaths = getData( 1062 );
        if (MapUtils.isNotEmpty(oldToNewFilePaths) ) {
             // undo the moves in reverse order
             for (Map.Entry<String, String> pathEntry : Lists.reverse(Lists.newArrayList(oldToNewFilePaths.entrySet()))){
                 String oldFilePath = pathEntry.getKey();
                 String newFilePath = pathEntry.getValue();
                 if (StringUtils.isBlank(oldFilePath) || StringUtils.isBlank(newFilePath)) {
                     continue;
                 }
                 // trim a trailing separator in newFilePath in case of a directory move/rename
                 if( newFilePath.endsWith( File.separator ) ) {
                     newFilePath = newFilePath.substring( 0, newFilePath.length() -1  );
                 }
                 // Only entries whose destination exists and whose source is gone are moved back. That
                 // skips entries that a failed execute never moved.
                 if (getStorageObjectOpUtil().existsInFs(newFilePath)
                         && !getStorageObjectOpUtil().existsInFs(oldFilePath)) {
                        getStorageObjectOpUtil().moveOperationInFs(newFilePath,oldFilePath);
                 }
            }
        }

    }

    /**
     * Getter method for {@link StorageObjectOperationsUtil} required for unit testing purposes.
     */
    protected  StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }

}
