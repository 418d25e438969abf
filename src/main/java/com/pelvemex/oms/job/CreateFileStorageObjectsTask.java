/*
 * Creates each physical storage object listed under data key 904 in the file system through
 * StorageObjectOperationsUtil. It records which objects and paths this run created, under keys 905
 * and 906, so revert can remove them. execute retries any failure up to a limit that can come from
 * a system property, and it saves what it created even when it fails. revert deletes the recorded
 * files first and the recorded directories after them.
 */
package com.pelvemex.oms.job;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.util.Log;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Workflow task used to create file objects (and directories) in the file system.
 */
@XStreamAlias("CreateFileStorageObjectsTask")
public class CreateFileStorageObjectsTask extends TaskImpl
{
    /**
     * Default retry limit, used when the system property is unset or not an integer.
     */
    public static final int RETRY_LIMIT = 5;
    private static Logger logger = Logger.getLogger("oms.task");

    public CreateFileStorageObjectsTask()
    {
        super();

        // The limit is read once, when the task is constructed.
        retryLimit = getCustomRetryLimit();
    }

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute() {
        // Both collections start empty on each call, so after a retry keys 905 and 906 hold only
        // what the latest attempt created.
        List<StorageObject> createdFileObjs = Lists.newArrayList();
        Set<String> createdFilePaths = Sets.newHashSet();

        try {
            List<StorageObject> physicalObjects =
                (List<StorageObject>)getData(904);

            if (CollectionUtils.isNotEmpty(physicalObjects)) {
                for (StorageObject obj : physicalObjects) {
                    // The same path set is passed to every call; only objects for which the util
                    // reports a creation are kept for revert.
                    boolean createdObj = getStorageObjectOpUtil().createFileSystemStorageObject(obj,
                                                                                                createdFilePaths,
                                                                                                context.isSystemRestarted(false));

                    if (createdObj) {
                        createdFileObjs.add(obj);
                    }
                }
            }

            getWorkflowContext().updateStatusForTask(this, "created files and directories in FS");

            outcome = TaskOutcome.FINISHED_OK;
        } catch (Throwable t) {
            logger.debug("CreateFileStorageObjectsTask.execute failed with Exception: " + Log.backtrace(t));

            // With retryCount starting at 0 and compared before it is incremented, a limit of 5
            // gives five RETRY outcomes and fails on the sixth failure.
            if (retryCount < retryLimit) {
                retryCount++;
                outcome = TaskOutcome.RETRY;
            } else {
                TaskError te = new TaskError(-1, Log.Message.WF_FILE_OBJ_CREATION_FAILED.getFormattedMessage(),
                                             new Exception(t.getLocalizedMessage(), t));

                // The error goes into the workflow context's list, since getErrors of this task
                // returns null.
                getWorkflowContext().getErrors().add(te);

                outcome = TaskOutcome.FINISHED_FAILED;
            }
        }

        // Saved after success, retry and failure alike, so revert can undo a partial run.
        saveToDataMap(905, createdFileObjs);
        saveToDataMap(906, createdFilePaths);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void revert() throws Exception
    {
        List<StorageObject> fileObjsToDelete =
            (List<StorageObject>)getData(905);
        Set<String> createdFilePaths = (Set<String>)getData(906);
        // Directories are collected here and deleted only after all recorded files, because a
        // directory may still hold those files.
        Set<FileStorageObject> directoriesToDelete = Sets.newHashSet();

        // deleting the FileStorageObjects in the fs.
        // Delete the directories in the end of deleting all the files
        if (CollectionUtils.isNotEmpty(fileObjsToDelete)) {
            for (StorageObject obj : fileObjsToDelete) {
                // With assertions disabled, objects that are not physical are simply skipped by
                // the check below.
                assert obj.isPhysicalStorageObject() : " fileObject should be of type FileStorageObject";
                if (obj.isPhysicalStorageObject()) {
                    FileStorageObject fileObj = obj.getPhysicalObject();
                    if (fileObj.isDirectory()) {
                        directoriesToDelete.add(fileObj);
                    } else {
                        getStorageObjectOpUtil().deleteFileStorageObjectInFs(fileObj, createdFilePaths);
                    }
                }
            }

            for (FileStorageObject dirObj : directoriesToDelete) {
                getStorageObjectOpUtil().deleteFileStorageObjectInFs(dirObj, createdFilePaths);
            }
        }

        getWorkflowContext().updateStatusForTask(this, "cleanup finishes");
    }

    @Override
    public List<TaskError> getErrors()
    {
        return null;
    }

    protected StorageObjectOperationsUtil getStorageObjectOpUtil()
    {
        return StorageObjectOperationsUtil.getInstance();
    }

    /**
     * For example, a property value of 3 gives 3, while abc or an unset property gives 5; a
     * negative number is accepted as parsed.
     */
    private int getCustomRetryLimit()
    {
        String value = System.getProperty("pelvemex.oms.fsObjectTaskRetryLimit");

        if (value == null) {
            return RETRY_LIMIT;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return RETRY_LIMIT;
        }
    }
}
