/*
 * Deletes each file named in the snapshot-to-file map read from task data entry 923, but only when
 * the file-operations service finds it holds no data and no snapshots. For each file it deletes,
 * it sets the file object's time-to-live to zero, adds the object to the set from entry 911, and
 * recursively deletes the file's parent directory. It records that directory under the snapshot
 * id. revert later re-clones each recorded snapshot into its recorded directory. Any exception
 * marks the task failed and stores one error for getErrors.
 */
package com.pelvemex.oms.job;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneKind;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * Task that deletes file storage objects whose files hold no data or snapshots,
 * and removes the clone directory they were mapped into.
 */
@XStreamAlias("DeleteFileIfNoChangeTask")
public class DeleteFileIfNoChangeTask extends TaskImpl {
    private static Logger logger = Logger.getLogger("oms.task");

    /**
     * Filled by execute and read by revert, so only directories removed in the latest run get
     * re-cloned.
     */
    Map<StorageObjectSnapshotId, String> snapToFileStorageObject = Maps.newHashMap();
    /**
     * Stays null on success, which makes getErrors return an empty list rather than a one-element
     * list.
     */
    private TaskError error = null;

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute() {
        // Cleared first so a rerun does not leave earlier directories for revert to re-clone.
        snapToFileStorageObject.clear();
        final Map<StorageObjectSnapshotId, FileStorageObject> snapToFileMap = (Map<StorageObjectSnapshotId, FileStorageObject>) getData(923);
        final Set<StorageObject> objectsToBeModified = (Set<StorageObject>) getData(911);
        try {
            // A null or empty map fails the task before any file is touched.
            if (MapUtils.isEmpty(snapToFileMap)) {
                throw new Exception("Input to DeleteFileIfNoChangeTask is null or empty");
            }
            for (StorageObjectSnapshotId snapId : snapToFileMap.keySet()) {
                // A null key fails the task partway through; entries already handled stay deleted
                // and recorded, so revert can still re-clone them.
                if (snapId == null) {
                    throw new Exception("Input snapID to DeleteFileIfNoChangeTask is null or empty");
                }

                FileStorageObject fso = snapToFileMap.get(snapId);

                final FileOperationsResult res = getFileOperationService().deleteIfNoDataAndSnapshots(fso.getPath());
                // An unset error code counts as success. A real error code skips only this entry:
                // no TTL change, no directory delete and no revert record.
                if (res.isSetErrorCode() && res.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                    logger.debug("FS could not delete files during deleteIfNoDataAndSnapshots : " + res.toString());
                    continue;
                }
                // A null set from entry 911 throws here, and the catch block turns that into a
                // failed outcome.
                fso.setTimeToLiveInMs(0);
                objectsToBeModified.add(fso);

                // Also try to cleanup the clone that's mapped, ignore the result.
                String cloneDest = fso.getPath().substring(0, fso.getPath().lastIndexOf(File.separator));

                // The directory is the path up to its last separator, so "/a/b/f" gives "/a/b". A
                // path with no separator throws in substring and fails the task. The directory is
                // recorded even if this delete does nothing.
                getFileOperationService().recursiveDelete(cloneDest);
                snapToFileStorageObject.put(snapId, cloneDest);
            }
            outcome = TaskOutcome.FINISHED_OK;
        } catch (Exception t) {
            logger.debug("Unbind snapshot operation failed : " + Log.backtrace(t));
            error = new TaskError(
                    -1,
                    Log.Message.WF_FILE_DELETE_OPERATION_FAILED.getFormattedMessage(),
                    t);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

    @Override
    public void revert() throws Exception {
        // Each snapshot is cloned as a user clone into exactly one path, its recorded directory. A
        // failing clone call propagates out of revert and stops the loop.
        for (StorageObjectSnapshotId snapshotId : snapToFileStorageObject.keySet()) {
            String destPath = snapToFileStorageObject.get(snapshotId);

            SnapshotGlobalId fsSnapshotId = new SnapshotGlobalId(snapshotId.getCreatorFilesystemUUID(),
                    snapshotId.getCreatorSnapshotId());
            final List<String> paths = Lists.newArrayList(destPath);
            getSnapshotService().cloneSnapshot(fsSnapshotId, paths, CloneKind.CLONE_KIND_USER);
        }
    }

    @Override
    public List<TaskError> getErrors() {
        return error == null ? Lists.<TaskError>newArrayList() : Lists.newArrayList(error);
    }

    /**
     * Public so tests can override it and supply a stub service.
     */
    @VisibleForTesting
    public FileOperations.Iface getFileOperationService() {
        return ServiceFactory.getFileOperationsService();
    }

    @VisibleForTesting
    public Snapshot.Iface getSnapshotService() {
        return ServiceFactory.getSnapshotService();
    }

    public StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
