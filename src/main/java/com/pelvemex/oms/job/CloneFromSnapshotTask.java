/*
 * Clones a stored snapshot into a list of destination paths in batches through the snapshot IPC
 * service, sending one batch per call to execute. Progress is kept in the workflow data map, so a
 * later call or a restart resumes where the last one stopped. execute rebuilds the working path
 * list and start index from the map, sizes the batch from the service's batch size, retries
 * transport failures, and passes the reply to handleResult. handleResult records clone IDs and
 * renamed files, drops failed paths from the working list, advances the index and picks the
 * outcome. saveCloneResult condenses the recorded lists into a CloneSnapshotResult under key 1057,
 * and revert deletes every recorded clone and clears the lists.
 */
package com.pelvemex.oms.job;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneKind;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotInfo;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.exception.FileOperationException;
import com.pelvemex.oms.job.clone.ChangeEntity;
import com.pelvemex.oms.job.clone.CloneSnapshotResult;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Workflow task used to clone from snap shots.
 */
@XStreamAlias("CloneFromSnapshotTask")
public class CloneFromSnapshotTask extends TaskImpl
{
    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * Working copy of the destination paths, written back under key 1051 whenever failed paths are
     * removed from it, so indexes into it shift as failures are dropped. Like the other transient
     * fields it is not serialized by XStream with the task, and execute reloads it from the data
     * map.
     */
    private transient List<String> destPaths;

    private transient StorageObjectSnapshotId snapshotId;

    /**
     * Position in destPaths where the next batch begins, persisted under key 1053 and advanced
     * only after a batch that fully succeeds.
     */
    private transient Integer startIndex;

    /**
     * Number of paths sent in the current batch, never more than the service batch size; zero
     * means nothing is left to send.
     */
    private transient int callSize;

    /**
     * Set only on a failure path; getErrors reports it and saveCloneResult copies it into the
     * stored result.
     */
    private transient TaskError error;

    /**
     * Only changes the message text for the three clone-input-directory error codes in
     * updateFailedDestPaths.
     */
    private transient boolean systemRestart;

    public CloneFromSnapshotTask()
    {
        super();

        callSize = 0;
        error = null;
        systemRestart = false;
    }

    @Override
    public String getName()
    {
        // Returns the fully qualified class name, while the other tasks here return the simple
        // name.
        return this.getClass().getName();
    }

    /**
     * Takes the smaller of the service batch size and the number of paths left after startIndex.
     * For example, batch size 100, 250 paths and startIndex 200 give 50, and startIndex 250 gives
     * 0. destPaths and startIndex must be loaded before this is called.
     */
    private int getCallSize() throws PelvemexThriftException, TException
    {
        long batchSize = getSnapshotService().cloneSnapshotBatchSize();

        logger.debug("realstore batch size: " + batchSize);

        long tmpCallSize = Math.min(batchSize, destPaths.size() - startIndex);

        logger.debug("call size: " + tmpCallSize);

        return (int)tmpCallSize;
    }

    /**
     * Stores 0 the first time, so every later read sees a persisted value.
     */
    private Integer getStartIndexFromMap()
    {
        Integer index = (Integer)getData(1053);

        if (index == null) {
            index = new Integer(0);
            saveToDataMap(1053, index);
        }

        return index;
    }

    /**
     * Lazily creates and stores the list of (clone ID, destination path) pairs under key 1055;
     * callers append to the returned list.
     */
    private List<Tuple<Long, String> > getFsResultListFromMap()
    {
        @SuppressWarnings("unchecked")
        List<Tuple<Long, String> > resultList =
            (List<Tuple<Long, String> >)getData(1055);

        if (resultList == null) {
            resultList = Lists.newArrayList();
            saveToDataMap(1055, resultList);
        }

        return resultList;
    }

    /**
     * Same lazy-create pattern for the (original name, new name) pairs the service reports for
     * renamed files.
     */
    private List<Tuple<String, String> > getModifiedFilenamesFromMap()
    {
        @SuppressWarnings("unchecked")
        List<Tuple<String, String> > modifiedFilenames =
            (List<Tuple<String, String> >)getData(1056);

        if (modifiedFilenames == null) {
            modifiedFilenames = Lists.newArrayList();
            saveToDataMap(1056, modifiedFilenames);
        }

        return modifiedFilenames;
    }

    /**
     * Same pattern for the failed destination paths, each mapped to its TaskError.
     */
    private  Map<String, TaskError> getFailedDestPathsFromMap()
    {
        @SuppressWarnings("unchecked")
        Map<String, TaskError> failedDestPaths =
            (Map<String, TaskError>)getData(1059);

        if (failedDestPaths == null) {
            failedDestPaths = Maps.newHashMap();
            saveToDataMap(1059, failedDestPaths);
        }

        return failedDestPaths;
    }

    /**
     * Prefers the working list under key 1051, which already has failed paths removed. On the
     * first run it copies the list from key 1050, so later removals never change that original.
     * Returns null when neither key holds a non-empty list.
     */
    @SuppressWarnings("unchecked")
    private List<String> getWorkingDestPathsFromMap()
    {
        List<String> workingDestPaths = (List<String>)getData(1051);

        if (workingDestPaths == null) {
            List<String> paths = (List<String>)getData(1050);

            if (CollectionUtils.isNotEmpty(paths)) {
                workingDestPaths = Lists.newArrayList();
                workingDestPaths.addAll(paths);
            }
        }

        return workingDestPaths;
    }

    @VisibleForTesting
    public FileOperations.Iface getFileOperationService()
    {
        return ServiceFactory.getFileOperationsService();
    }

    @VisibleForTesting
    public Snapshot.Iface getSnapshotService()
    {
        return ServiceFactory.getSnapshotService();
    }

    @Override
    public void execute()
    {
        context.updateStatusForTask(this, "starts");

        snapshotId =
            (StorageObjectSnapshotId)getData(1052);

        // Without a snapshot ID nothing can be cloned, so the task fails before reading any
        // progress or saving a clone result.
        if (snapshotId == null) {
            logger.error("Snapshot Id is missing.  CloneFromSnapshotTask.finished_failed");

            error = new TaskError(-9991, "Missing snapshot ID", null);
            outcome = TaskOutcome.FINISHED_FAILED;

            return;
        }

        // Read once per execute so that updateFailedDestPaths can add the restart note to
        // directory errors.
        systemRestart = context.isSystemRestarted(true);

        destPaths = getWorkingDestPathsFromMap();

        startIndex = getStartIndexFromMap();
        CloneSnapshotRequestInfo info = null;

        List<String> batchDestPaths = null;
        // Transport errors (TException) are retried up to IPC_RETRY_COUNT times with a fixed
        // delay. A PelvemexThriftException fails on the first occurrence.
        for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; ++i) {
            try {
                // the batch size is queried again on every attempt
                callSize = getCallSize();
                saveToDataMap(1054, new Integer(callSize));

                if (callSize > 0) {
                    logger.debug("Calling subList with startIndex: " + startIndex + " callSize: " + callSize +
                                 " destPaths.size: " + destPaths.size());

                    // copy, since failed paths are later removed from destPaths
                    batchDestPaths = Lists.newArrayList(destPaths.subList(startIndex, startIndex + callSize));
                    // Clears a RETRY outcome left by an earlier failed attempt in this loop once a
                    // call goes ahead.
                    outcome = TaskOutcome.UNKNOWN;


                    SnapshotGlobalId fsSnapshotId = new SnapshotGlobalId(snapshotId.getCreatorFilesystemUUID(),
                                                                         snapshotId.getCreatorSnapshotId());

                    info = getSnapshotService().cloneSnapshot(fsSnapshotId, batchDestPaths,
                                                                 CloneKind.CLONE_KIND_USER);
                    // This break is the only way to reach handleResult, because every other path
                    // out of the loop returns.
                    break;
                } else {
                    // for recovery after final call
                    saveCloneResult();

                    outcome = TaskOutcome.FINISHED_OK;

                    return;
                }
            } catch (TException tex) {
                logger.error("Caught thrift exception, try:" + i);

                if (i == Workflow.IPC_RETRY_COUNT) {
                    logger.error("Reached max thrift retry.  CloneFromSnapshotTask.finished_failed.  Exception: " +
                                 Log.backtrace(tex));

                    error = new TaskError(-9996, "Maximum IPC retry count", new Exception(tex.getCause()));

                    // Each failure path still saves the clone result, so clones from earlier
                    // batches are reported together with the error.
                    saveCloneResult();
                    outcome = TaskOutcome.FINISHED_FAILED;

                    return;
                }

                // RETRY is only an interim value: the next iteration overwrites it, or the loop
                // ends with FINISHED_FAILED.
                outcome = TaskOutcome.RETRY;

                logger.debug("Wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry." +
                             "  CloneFromSnapshotTask.sleep to RETRY");

                try {
                    Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);

                } catch (InterruptedException ie) {
                    logger.error("Get interrupted while sleeping.  CloneFromSnapshotTask.finished_failed. " +
                                 "Exception: " + Log.backtrace(ie));

                    error = new TaskError(-9995, "Get interrupted", new Exception(ie.getCause()));

                    saveCloneResult();
                    outcome = TaskOutcome.FINISHED_FAILED;

                    return;
                }
            } catch (PelvemexThriftException te) {
                logger.error("Get PelvemexThriftException.  CloneFromSnapshotTask.finished_failed. Exception: " +
                             Log.backtrace(te));

                error = new TaskError(-9996, "Get PelvemexThriftException", new Exception(te.getCause()));

                saveCloneResult();
                outcome = TaskOutcome.FINISHED_FAILED;

                return;
            }
        }

        handleResult(info, batchDestPaths);
    }

    /**
     * Builds the result from the persisted lists rather than from the latest reply, so it covers
     * every batch so far. If a clone ID appears twice, it keeps its last path. error is null when
     * nothing has failed.
     */
    private void saveCloneResult()
    {
        List<Tuple<Long, String> > resultList = getFsResultListFromMap();
        List<Tuple<String, String> > modifiedFilenames = getModifiedFilenamesFromMap();
        Map<Long, String> cloneIds = Maps.newHashMap();
        List<ChangeEntity<String> > changeFilenames = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(resultList)) {
            for (Tuple<Long, String> t : resultList) {
                cloneIds.put(t.getT0(), t.getT1());
            }
        }

        if (CollectionUtils.isNotEmpty(modifiedFilenames)) {
            for (Tuple<String, String> t : modifiedFilenames) {
                changeFilenames.add(new ChangeEntity<String>(t.getT0(), t.getT1()));
            }
        }

        CloneSnapshotResult csr = new CloneSnapshotResult(snapshotId, error, cloneIds, changeFilenames);

        csr.setFailedDestPaths(getFailedDestPathsFromMap());

        setData(1057, csr);
    }

    /**
     * Each failed entry carries an index into batchDestPaths, which has the order the service
     * received. The path is looked up there and then removed from destPaths by value. Removal
     * shifts later paths down, which is why the retry branch does not advance startIndex. A path
     * that fails twice keeps only its latest error.
     */
    private void updateFailedDestPaths(List<Tuple<Integer, SnapshotErrorCode> > failedList, List<String> batchDestPaths,
                                       boolean boolSystemRestart)
    {
        Map<String, TaskError> failedDestPaths = getFailedDestPathsFromMap();

        for (Tuple<Integer, SnapshotErrorCode> t : failedList) {
            SnapshotErrorCode fsErrorCode = t.getT1();
            String errorMessage = null;


            if (fsErrorCode == SnapshotErrorCode.FILE_NOT_FOUND) {
                errorMessage = "File not found";
            } else if (fsErrorCode == SnapshotErrorCode.SNAPSHOT_NOT_FOUND) {
                errorMessage = "Snapshot not found";
            } else if (fsErrorCode == SnapshotErrorCode.OUT_OF_SPACE) {
                errorMessage = "Filesystem is running out of space";
            } else if (fsErrorCode == SnapshotErrorCode.CLONE_SNAPSHOT_INPUT_DIR_DUPLICATE) {
                errorMessage = "Clone snapshot input directory is duplicate";
                if (boolSystemRestart) {
                    errorMessage += ", and failover occurs.";
                }
            } else if (fsErrorCode == SnapshotErrorCode.CLONE_SNAPSHOT_INPUT_DIR_EXISTS) {
                errorMessage = "Clone snapshot input directory exists";
                if (boolSystemRestart) {
                    errorMessage += ", and failover occurs.";
                }
            } else if (fsErrorCode == SnapshotErrorCode.CLONE_SNAPSHOT_INPUT_DIR_INVALID) {
                errorMessage = "Clone snapshot input directory is invalid";
                if (boolSystemRestart) {
                    errorMessage += ", and failover occurs.";
                }
            } else {
                errorMessage = "Encounter filesystem error.  Error code: " + fsErrorCode.toString();
            }

            // The service's numeric error code becomes the TaskError code.
            TaskError taskError = new TaskError(fsErrorCode.getValue(), errorMessage, null);

            String path = batchDestPaths.get(t.getT0());

            failedDestPaths.put(path, taskError);
            destPaths.remove(path);
            logger.debug("After removing " + path + " destPaths size is: " + destPaths.size());

            // Written after every removal, so a restart partway through the loop sees the removals
            // made so far.
            saveToDataMap(1051, destPaths);
        }
    }

    /**
     * Chooses the outcome from the service reply. NO_ERROR records the batch,
     * CLONE_SNAPSHOT_RETRY_NEEDED drops the failed paths and returns FINISHED_OK or CONTINUE, and
     * a null reply or any other code fails the task.
     */
    private void handleResult(CloneSnapshotRequestInfo result, List<String> batchDestPaths)
    {
        if (result == null || result.errCode == null) {
            Log.log(Log.Message.WF_TSO_CLONE_FAIL_FS_NO_RESULT, snapshotId.getCreatorSnapshotId());

            // TODO change to usable taskError
            error = new TaskError(-9849, "Failed to obtain clone result from filesystem", null);

            saveCloneResult();
            outcome = TaskOutcome.FINISHED_FAILED;

            return;
        }

        if (result.errCode == SnapshotErrorCode.NO_ERROR) {
            List<Tuple<Long, String> > resultList = getFsResultListFromMap();

            // Recorded as (clone ID, destination path) so that revert can delete each clone later.
            for (CloneSnapshotInfo c : result.cloneInfo) {
                resultList.add(new Tuple<Long, String>(c.cloneId, c.destPath));
            }

            List<Tuple<String, String> > modifiedFilenames = getModifiedFilenamesFromMap();

            if (CollectionUtils.isNotEmpty(result.getCloneFileNames())) {
                for (CloneSnapshotFileName filename : result.getCloneFileNames()) {
                    modifiedFilenames.add(new Tuple<String, String>(filename.getOriginalName(),
                                                                    filename.getNewName()));
                }
            }

            // For example, startIndex 200, callSize 50 and 250 paths give 250 >= 250, so the task
            // finishes. With 300 paths, the index moves to 250 and the task continues.
            if (startIndex + callSize >= destPaths.size()) {
                logger.debug("all clones made");

                saveCloneResult();

                outcome = TaskOutcome.FINISHED_OK;
            } else {
                logger.debug("batch clone done, moving on to next batch");

                startIndex += callSize;

                saveToDataMap(1053, startIndex);

                outcome = TaskOutcome.CONTINUE;
            }
        } else if (result.errCode == SnapshotErrorCode.CLONE_SNAPSHOT_RETRY_NEEDED) {
            // we can proceed with the other directories if there is no other errors
            logger.debug("IPC indicates to retry");

            List<Tuple<Integer, SnapshotErrorCode> > failedList = Lists.newArrayList();
            // Stays true only when every entry reports that the directory exists; an empty
            // cloneInfo also leaves it true.
            boolean allBatchExist = true;

            for (int i = 0; i < result.cloneInfo.size(); ++i) {
                SnapshotErrorCode err = result.cloneInfo.get(i).errorCode;

                allBatchExist = allBatchExist &&
                                err == SnapshotErrorCode.CLONE_SNAPSHOT_INPUT_DIR_EXISTS;

                if (err != SnapshotErrorCode.NO_ERROR) {
                    failedList.add(new Tuple<Integer, SnapshotErrorCode>(i, err));
                }
            }

            // The end-of-list test uses the size before failed paths are removed, and startIndex
            // does not move. For example, with startIndex 100 and all 100 paths of a batch removed
            // from 250, 150 paths remain and index 100 now points at the former index 200.
            if (allBatchExist) {
                if (startIndex + callSize >= destPaths.size()) {
                    logger.debug("all clones made");

                    outcome = TaskOutcome.FINISHED_OK;
                } else {
                    logger.debug("batch clone done, moving on to the next batch");

                    outcome = TaskOutcome.CONTINUE;
                }

                // Both branches make the same calls; systemRestart only changes the log line and
                // the error text built in updateFailedDestPaths.
                if (systemRestart) {
                    logger.error("IPC indicates retry, allBatchExist and system restart");

                    updateFailedDestPaths(failedList, batchDestPaths, systemRestart);

                    saveCloneResult();
                } else {
                    logger.error("IPC indicates retry, allBatchExist");

                    updateFailedDestPaths(failedList, batchDestPaths, systemRestart);

                    saveCloneResult();
                }
            } else {
                // Entries with NO_ERROR in this reply get no clone ID recorded here. Their paths
                // stay in destPaths at the same index, so the next run sends them again along with
                // the paths that follow.
                logger.error("IPC indicates retry, not allBatchExist");

                updateFailedDestPaths(failedList, batchDestPaths, systemRestart);

                saveCloneResult();

                outcome = TaskOutcome.CONTINUE;
            }
        } else {
            // Any other code fails the whole task, not just this batch; clones from earlier
            // batches stay recorded so revert can remove them.
            Log.log(Log.Message.WF_TSO_CLONE_FAIL_FS_ERROR, snapshotId.getCreatorSnapshotId(),
                    result.errCode.toString());

            // TODO change to usable taskError
            error = new TaskError(-9849, "Failed to clone from filesystem.  Reason: " +
                                  result.errCode.toString(), null);

            saveCloneResult();

            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

    @Override
    public void revert() throws Exception
    {
        // delete cloned snapshots created since the execute if any clones were made
        List<Tuple<Long, String> > resultList = getFsResultListFromMap();

        if (CollectionUtils.isNotEmpty(resultList)) {
            FileOperationsResult opResult = null;

            try {
                for (Tuple<Long, String> t : resultList) {
                    String path = t.getT1();

                    // Only one trailing separator is trimmed, e.g. /mnt/a/ becomes /mnt/a.
                    if (path.endsWith(File.separator)) {
                        path = path.substring(0, path.length() - 1);
                    }

                    opResult = getFileOperationService().recursiveDelete(path);

                    // A null reply or any code other than NO_ERROR or ERROR_NOENT stops the loop.
                    // A path that is already gone counts as deleted, so a repeated revert passes
                    // over clones removed earlier.
                    if (opResult == null) {
                        throw new FileOperationException("Unexpected error while deleting file path " +
                                                         t.getT1() + ". Reason: FileOperationsResult is null from FS.");
                    } else if ((opResult.errorCode != FileOperationsErrorCode.NO_ERROR) &&
                               (opResult.errorCode != FileOperationsErrorCode.ERROR_NOENT)) {
                        throw new FileOperationException("Could not delete the file path " + t.getT1() +
                                                         ". Operation failed with result " + opResult.toString());
                    }
                }
            } catch (Exception e) {
                logger.error("Failed during revert of CloneFromSnapshotTask. Exception: " + Log.backtrace(e));
                // When a delete fails, the lists are left as they were, so a later revert tries
                // every recorded clone again.
                throw new FileOperationException("Error while deleting a file path in file system.", e);
            }

            // also clear the result list so that these paths are not reported as already cloned
            resultList.clear();

            saveToDataMap(1055, resultList);
        }

        List<Tuple<String, String> > modifiedFilenames = getModifiedFilenamesFromMap();

        if (CollectionUtils.isNotEmpty(modifiedFilenames)) {
            modifiedFilenames.clear();
            saveToDataMap(1056, modifiedFilenames);
        }

        Map<String, TaskError> failedDestPaths = getFailedDestPathsFromMap();

        if (failedDestPaths != null && !failedDestPaths.isEmpty()) {
            failedDestPaths.clear();
            saveToDataMap(1059, failedDestPaths);
        }
        // revert clone result also
        saveCloneResult();
    }

    @Override
    public List<TaskError> getErrors()
    {
        // Returns null rather than an empty list when there is no error.
        if (error != null) {
            List<TaskError> errorList = Lists.newArrayList();

            errorList.add(error);

            return errorList;
        } else {
            return null;
        }
    }
}
