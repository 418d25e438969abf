/*
 * Rewrites the text descriptor files of VMware virtual disks so each one points at a new flat
 * extent file name, drops change-tracking entries and carries a saved or freshly generated
 * ddb.uuid. execImpl walks the workflow's ReplaceDiskInfo records and looks up the matching saved
 * VM setting by instance UUID. It then hands the paired source, destination and label lists to
 * restoreDisks for a plain restore or to updateDisks for file-level restore. Both paths read each
 * destination descriptor through the file operation service, pass its bytes through findAndReplace
 * and write the result back to the same path. Failed paths go into one shared list, which decides
 * whether the task ends in RETRY, failure handling or FINISHED_OK.
 */
package com.pelvemex.job.syncvm.vmware;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Task common to both SyncVM and FLR that updates the VMDK files.
 */
@XStreamAlias("SyncVmUpdateVmdkFileTask")
public class SyncVmUpdateVmdkFileTask extends Task {
    /**
     * Size argument passed to every descriptor read: 1048576 = 1024 × 1024 bytes.
     */
    public static final long MAX_FILE_SIZE_READ = 1048576;
    /**
     * Set from the context at the start of each execImpl call and transient, so XStream does not
     * persist it; getWorkflow() returns null until execImpl has run, and every other method logs
     * through it.
     */
    private transient SyncVmWorkflow workflow;

    /**
     * Bytes of the most recent successful descriptor write, overwritten per file, so after a
     * multi-disk run it holds only the last file's contents.
     */
    transient List<Byte> lastResultContents;

    /**
     * Makes one pass over every ReplaceDiskInfo, then decides the outcome once from the combined
     * failure list. A failure in one record does not stop later records, since the helpers only
     * append to failedUpdates and return.
     */
    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (SyncVmWorkflow) context;
        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, getWorkflow().getId(), message);
        getWorkflow().updateTaskStatus(this, message);

        // Named debug point reached before any descriptor is touched; the matching After point
        // follows the loop.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmUpdateVmdkFileTask.Before");

        List<String> failedVms = new ArrayList<String>();
        // Shared across all records; restoreDisks and updateDisks append the destination path of
        // each descriptor that could not be updated.
        List<String> failedUpdates = new ArrayList<String>();

        List<ReplaceDiskInfo> replaceDiskInfos = getWorkflow().getReplaceDiskInfo();
        List<SyncVmSavedVmSetting> savedVmSettings = getWorkflow().getSavedVmSettings();

        assert replaceDiskInfos != null : "replaceDiskInfos is invalid.";

        // An empty list, or a null one with assertions off, skips the loop, leaves failedUpdates
        // empty and so ends in FINISHED_OK.
        if (!CollectionUtils.isEmpty(replaceDiskInfos)) {
            for (ReplaceDiskInfo info : replaceDiskInfos) {
                logInfo(this, getWorkflow().getId(), "Updating VMDK files for: " + info.toString());

                // Only restoreDisks reads the setting; updateDisks ignores it.
                SyncVmSavedVmSetting savedVmSetting = findSavedVmSettings(savedVmSettings, info.getInstanceUuid());
                assert savedVmSetting != null : "savedVmSetting is null for: " + info.getInstanceUuid();

                List<String> sourceFiles = info.getSourceFiles();
                List<String> destFiles = info.getDestFiles();
                List<String> diskLabels = info.getDiskLabels();

                assert sourceFiles != null : "sourceFiles is invalid.";
                assert destFiles != null : "destFiles is invalid.";
                // The lists are parallel: entry i of sourceFiles, destFiles and diskLabels
                // describes the same disk, and restoreDisks indexes them together.
                assert sourceFiles.size() == destFiles.size() : "sourceFiles and destFiles have different size.";
                assert sourceFiles.size() == diskLabels.size() : "sourceFiles and diskLabels have different size.";

                // Plain restore (neither FLR nor full VM sync) writes the saved original disk
                // UUID; FLR writes a generated one; a full VM sync reaches the assert branch and,
                // with assertions disabled, leaves that record untouched.
                if (!workflow.isFileLevelRestore() && !workflow.isFullVmSync()) {
                    // restore disks.
                    restoreDisks(sourceFiles, destFiles, diskLabels, savedVmSetting, failedUpdates);
                } else if (workflow.isFileLevelRestore()) {
                    // update disks.
                    updateDisks(sourceFiles, destFiles, diskLabels, savedVmSetting, failedUpdates);
                } else {
                    assert false : "Unexpected task for selected operation.";
                }
            }
        }

        logDebug(this, getWorkflow().getId(), "failedUpdates: " + failedUpdates);
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmUpdateVmdkFileTask.After");

        // Any entry in failedUpdates fails the whole attempt, even if other descriptors were
        // already written.
        if (CollectionUtils.isNotEmpty(failedUpdates)) {
            // While attempts remain the task reports RETRY and returns. Descriptors already
            // rewritten stay rewritten; on a rerun findAndReplace still accepts them, and their
            // ddb.uuid line is dropped and appended again, so it is not duplicated.
            if (tryCount < tryLimit) {
                message = Log.log(Log.Message.WF_TASK_RETRY_SUMMARY, getClass().getSimpleName(), tryCount, tryLimit);
                getWorkflow().updateTaskStatus(this, message);
                outcome = TaskOutcome.RETRY;
                return;
            }

            // Out of attempts: the status shows the limit summary and handleFailure receives a
            // message built from the failed paths.
            message = Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY, getClass().getSimpleName(), tryCount,
                    tryLimit);
            getWorkflow().updateTaskStatus(this, message);

            message = Log.log(Log.Message.WF_SYNC_VM_UPDATE_VMDK_FILES_FAILED, failedVms, failedUpdates);
            logDebug(this, getWorkflow().getId(), message);
            handleFailure(getWorkflow(), message);
        } else {
            message = getClass().getSimpleName() + " completed.";
            logDebug(this, getWorkflow().getId(), message);
            getWorkflow().updateTaskStatus(this, message);
            // Clears any exception recorded by an earlier failed attempt so a successful retry
            // does not carry it.
            setLastKnownException(null);
            outcome = TaskOutcome.FINISHED_OK;
        }
    }

    /**
     * Restore path: the descriptor at destFiles[i] is rewritten so its extent names the
     * destination name plus -flat.vmdk instead of the source one, and its ddb.uuid becomes the
     * UUID saved for diskLabels[i]. The first failure ends the method, so later disks of this
     * record are not attempted; break and return act alike here because nothing follows the loop.
     */
    void restoreDisks(List<String> sourceFiles, List<String> destFiles, List<String> diskLabels,
            SyncVmSavedVmSetting savedVmSetting, List<String> failedUpdates) throws Exception {
        assert !workflow.isFileLevelRestore() : "workflow is FLR which it incorrect.";

        for (int i = 0; i < sourceFiles.size(); ++i) {
            String sourceFilePath = sourceFiles.get(i);
            String destFilePath = destFiles.get(i);
            String diskLabel = diskLabels.get(i);

            assert sourceFilePath != null : "sourceFilePath is invalid.";
            assert destFilePath != null : "destFilePath is invalid.";
            assert diskLabel != null : "diskLabel is invalid.";

            // get the original disk UUID to use in updating VMDK file during
            // restore operation
            String origDiskUuid = savedVmSetting.getDiskUuids().get(diskLabel);

            // The UUID is looked up by disk label, so the label in ReplaceDiskInfo must match the
            // key used when the settings were saved.
            logDebug(this, getWorkflow().getId(), "diskLabel: " + diskLabel + ", origDiskUuid: " + origDiskUuid);
            assert StringUtils.isNotBlank(origDiskUuid) : "origDiskUuid is invalid.";
            // Guard for when assertions are disabled; without a UUID, findAndReplace would neither
            // drop the old ddb.uuid line nor add a new one.
            if (StringUtils.isBlank(origDiskUuid)) {
                logError(this, getWorkflow().getId(), "Failed to find original disk UUID for: " + diskLabel);
                failedUpdates.add(destFilePath);
                break;
            }

            String sourceFileName = FileUtil.getFileName(sourceFilePath);
            String sourceFileNameNoExt = FileUtil.getFileNameNoExt(sourceFileName);

            String destFileName = FileUtil.getFileName(destFilePath);
            String destFileNameNoExt = FileUtil.getFileNameNoExt(destFileName);

            logDebug(this, getWorkflow().getId(), "sourceFileName: " + sourceFileName + ", destFileName: "
                    + destFileName);

            logDebug(this, getWorkflow().getId(), "sourceFileNameNoExt: " + sourceFileNameNoExt
                    + ", destFileNameNoExt: " + destFileNameNoExt);

            assert StringUtils.isNotBlank(sourceFileName) : "sourceFileName is invalid.";
            assert StringUtils.isNotBlank(sourceFileNameNoExt) : "sourceFileNameNoExt is invalid.";
            assert StringUtils.isNotBlank(destFileName) : "destFileName is invalid.";
            assert StringUtils.isNotBlank(destFileNameNoExt) : "sourceFileNameNoExt is invalid.";

            // Only the full names are checked here; blank no-extension names pass when assertions
            // are off.
            if (StringUtils.isBlank(sourceFileName) || StringUtils.isBlank(destFileName)) {
                logError(this, getWorkflow().getId(), "Invalid sourceFileName or destFileName.");
                failedUpdates.add(destFilePath);
                break;
            }

            // Equal names mean the extent line needs no change, so the descriptor, including its
            // ddb.uuid, is left as it is.
            if (sourceFileName.equals(destFileName)) {
                // file names are the same nothing to do.
                continue;
            }

            // NOTE: we can skip -flat.vmdk files.
            if (destFileName.endsWith("-flat.vmdk")) {
                logDebug(this, getWorkflow().getId(), "skipped: " + destFileName);
                continue;
            }

            logDebug(this, getWorkflow().getId(), "updating vmdk file: " + destFilePath);

            // now go ahead and do the replacement
            FileOperationsResult readResult = WorkflowHelper.getFileOperationService()
                    .read(destFilePath, MAX_FILE_SIZE_READ);
            // Any error code other than NO_ERROR counts as a failure for this path.
            if (FileOperationsErrorCode.NO_ERROR != readResult.getErrorCode()) {
                logError(this, getWorkflow().getId(), "Failed to read VMDK file: " + destFilePath
                        + ", got error code: " + readResult.getErrorCode());
                failedUpdates.add(destFilePath);
                return;
            }

            // If the no-extension names are base and copy, every line containing base-flat.vmdk is
            // rewritten to contain copy-flat.vmdk.
            List<Byte> contents = readResult.getContents();
            List<Byte> resultContents = findAndReplace(contents, sourceFileNameNoExt + "-flat.vmdk",
                    destFileNameNoExt + "-flat.vmdk", origDiskUuid, false);

            // findAndReplace returns null both when the changeTrackPath removal yields nothing and
            // when no line ends up naming the replacement file; either way nothing is written.
            if (CollectionUtils.isEmpty(resultContents)) {
                logError(this, getWorkflow().getId(), "Failed to update VMDK file: " + destFilePath
                        + ", got error code: " + readResult.getErrorCode());
                failedUpdates.add(destFilePath);
                return;
            }

            // Written back to the same path it was read from.
            FileOperationsResult writeResult = WorkflowHelper.getFileOperationService().write(destFilePath,
                    resultContents);
            if (FileOperationsErrorCode.NO_ERROR != writeResult.getErrorCode()) {
                logError(this, getWorkflow().getId(), "Failed to update VMDK file: " + destFilePath
                        + ", got error code: " + writeResult.getErrorCode());
                failedUpdates.add(destFilePath);
                return;
            }

            // Recorded only after the write succeeded.
            setLastResultContents(resultContents);
            logDebug(this, getWorkflow().getId(), "updated vmdk file: " + destFilePath);
        }
    }

    /**
     * FLR path: labels and savedVmSetting are not used, and each descriptor gets a newly generated
     * ddb.uuid. The first failure ends the loop.
     */
    void updateDisks(List<String> sourceFiles, List<String> destFiles, List<String> diskLabels,
            SyncVmSavedVmSetting savedVmSetting, List<String> failedUpdates) throws Exception {
        assert workflow.isFileLevelRestore() : "workflow is not FLR which it incorrect.";

        // Flat paths are dropped from both lists and the rest paired by position: sources [a.vmdk,
        // a-flat.vmdk, b.vmdk] and destinations [x.vmdk, x-flat.vmdk, y.vmdk] give the pairs (a,
        // x) and (b, y).
        List<String> sourceVmdkFiles = new ArrayList<String>();
        for (String destFile : sourceFiles) {
            // NOTE: we can skip -flat.vmdk files after the extent line have
            // been updated.
            if (destFile.endsWith("-flat.vmdk")) {
                continue;
            }

            sourceVmdkFiles.add(destFile);
        }

        List<String> destVmdkFiles = new ArrayList<String>();
        for (String destFile : destFiles) {
            // NOTE: we can skip -flat.vmdk files after the extent line have
            // been updated.
            if (destFile.endsWith("-flat.vmdk")) {
                continue;
            }

            destVmdkFiles.add(destFile);
        }

        logDebug(this, getWorkflow().getId(), "sourceVmdkFiles: " + sourceVmdkFiles + ", destVmdkFiles: "
                + destVmdkFiles);

        assert CollectionUtils.isNotEmpty(sourceVmdkFiles) : "sourceVmdkFiles is invalid.";
        assert CollectionUtils.isNotEmpty(destVmdkFiles) : "destVmdkFiles is invalid.";
        // Pairing by position needs both filtered lists to have the same length.
        assert sourceVmdkFiles.size() == destVmdkFiles.size() : "sourceVmdkFiles and destVmdkFiles has different sizes.";

        // Unlike restoreDisks, equal names are not skipped: the unchanged extent line still counts
        // as a replacement, so the file is rewritten with a fresh ddb.uuid.
        for (int fileIndex = 0; fileIndex < sourceVmdkFiles.size(); ++fileIndex) {
            String sourceFile = sourceVmdkFiles.get(fileIndex);
            String destFile = destVmdkFiles.get(fileIndex);

            assert sourceFile != null : "sourceFile is invalid.";
            assert destFile != null : "destFile is invalid.";

            String sourceFileName = FileUtil.getFileName(sourceFile);
            String sourceFileNameNoExt = FileUtil.getFileNameNoExt(sourceFileName);

            String destFileName = FileUtil.getFileName(destFile);
            String destFileNameNoExt = FileUtil.getFileNameNoExt(destFileName);

            // now go ahead and do the replacement
            FileOperationsResult readResult = WorkflowHelper.getFileOperationService().read(destFile,
                    MAX_FILE_SIZE_READ);
            if (FileOperationsErrorCode.NO_ERROR != readResult.getErrorCode()) {
                logError(this, getWorkflow().getId(), "Failed to read VMDK file: " + destFile + ", got error code: "
                        + readResult.getErrorCode());
                failedUpdates.add(destFile);
                break;
            }

            List<Byte> contents = readResult.getContents();
            // A null UUID with the flag set makes findAndReplace drop any existing ddb.uuid line
            // and append one built from generateNewDiskUuid().
            List<Byte> resultContents = findAndReplace(contents, sourceFileNameNoExt
                    + "-flat.vmdk", destFileNameNoExt + "-flat.vmdk", null,
                    true);

            if (CollectionUtils.isEmpty(resultContents)) {
                logError(this, getWorkflow().getId(), "Failed to update VMDK file: " + destFile + ", got error code: "
                        + readResult.getErrorCode());
                failedUpdates.add(destFile);
                break;
            }

            FileOperationsResult writeResult = WorkflowHelper.getFileOperationService().write(destFile, resultContents);
            if (FileOperationsErrorCode.NO_ERROR != writeResult.getErrorCode()) {
                logError(this, getWorkflow().getId(), "Failed to update VMDK file: " + destFile + ", got error code: "
                        + writeResult.getErrorCode());
                failedUpdates.add(destFile);
                break;
            }

            // As in restoreDisks, only successful writes are recorded.
            setLastResultContents(resultContents);
            logDebug(this, getWorkflow().getId(), "updated vmdk file: " + destFile);
        }
    }

    /**
     * This method return the file contents with the following updates: - it
     * replaces the original string with the replacement string. - it removes
     * the entry for changeTrackPath. - it generates or updates the ddb.uuid
     * value if one has been provided or if the flag to autogenerate the uuid is
     * specified.
     */
    List<Byte> findAndReplace(List<Byte> contents, String originalString, String replacementString,
            String origDiskUuid, boolean autoGenerateDiskUuid) {
        // Works in two passes: Util.findAndRemoveEntries first handles the changeTrackPath entry,
        // then the bytes are split at each newline byte and every line is copied, rewritten or
        // dropped. Lines are decoded with the platform default charset, and rewritten lines are
        // encoded back with getBytes() in that same charset.
        logDebug(this, getWorkflow().getId(),
                "before CBT removal update, contents: " + new String(SnapshotUtils.toByteArray(contents)));

        // We need to remove the changeTrackPath entry from the extents.
        List<String> removeList = Lists.newArrayList();
        String entryToRemove = "changeTrackPath";
        removeList.add(entryToRemove);
        List<Byte> resultingContents = Util.findAndRemoveEntries(contents, removeList);
        // A null or empty result from the removal step counts as failure, so nothing further is
        // built.
        if (CollectionUtils.isEmpty(resultingContents)) {
            logError(this, getWorkflow().getId(), "updateFile failed");
            // Failed to update file.
            return null;
        }

        logDebug(this, getWorkflow().getId(), "originalString: " + originalString + ", replacementString: "
                + replacementString);
        logDebug(this, getWorkflow().getId(), "after CBT removal update and before extents update, contents: "
                + new String(SnapshotUtils.toByteArray(resultingContents)));

        List<Byte> resultContents = new ArrayList<Byte>();
        // Declared outside the try so the final check can read it even after an exception.
        boolean outerReplaceLine = false;
        try {
            List<Byte> originalData = new ArrayList<Byte>();
            byte ch = 0;
            boolean replaceDiskUuid = StringUtils.isNotBlank(origDiskUuid);
            boolean innerReplaceLine = false;
            // Example: with originalString old-flat.vmdk and replacementString new-flat.vmdk, the
            // line RW 100 VMFS "old-flat.vmdk" is emitted as RW 100 VMFS "new-flat.vmdk" and sets
            // both flags, while a ddb.uuid line is skipped whenever a new UUID will be written.
            for (int i = 0; i < resultingContents.size(); i++) {
                ch = (byte) resultingContents.get(i);

                // record all the bytes, as figuring out newline is
                // difficult using given input....
                originalData.add(ch);
                // Only the byte 0x0A ends a line; a carriage return before it stays among the
                // line's bytes and is kept.
                if ((char) ch == '\n') {
                    // found a new line char.
                    String updatedContents = new String(SnapshotUtils.toByteArray(originalData));
                    if (updatedContents.length() > 0) {
                        // Every occurrence in the line is replaced, and this test comes before the
                        // ddb.uuid one, so a line containing both is rewritten rather than
                        // dropped.
                        if (updatedContents.contains(originalString)) {
                            // disk replaced
                            updatedContents = updatedContents.replace(originalString, replacementString);
                            SnapshotUtils.append(resultContents, updatedContents.toString().getBytes());
                            innerReplaceLine = true;

                            logDebug(this, getWorkflow().getId(), "replaced: " + originalString);
                        } else if (updatedContents.contains("ddb.uuid")) {
                            // Matching is by substring, so any line containing the text ddb.uuid
                            // is dropped here; when neither a UUID nor generation is requested,
                            // such lines are copied unchanged.
                            if (replaceDiskUuid || autoGenerateDiskUuid) {
                                // we're going to create a new disk uuid entry
                                // for this extent below.
                                // so we just need to skip over the old uid
                                // entry here.
                                // we need to set innerReplaceLine = true to
                                // prevent the following code from writing this
                                // entry into the contents again!
                                innerReplaceLine = true;
                                logDebug(this, getWorkflow().getId(), "found ddb.uuid remove it.");
                            }
                        }
                    }

                    // dump updated content to final content
                    if (!innerReplaceLine) {
                        // disk NOT replaced
                        SnapshotUtils.append(resultContents, originalData);
                    }
                    // Records that a line names the replacement flat file, replaced here or by an
                    // earlier try. The final null check depends on this flag.
                    outerReplaceLine |= updatedContents.contains(replacementString);

                    // clear the original contents holder
                    originalData.clear();
                    // Reset per line so a skip or replacement affects only the current line.
                    innerReplaceLine = false;
                }
            }

            // dump remaining data to final content.... this shouldn't happen as
            // all lines should end with new line.
            SnapshotUtils.append(resultContents, originalData);

            // The new record always goes at the end of the contents, in the form ddb.uuid =
            // "value" followed by a newline.
            if (replaceDiskUuid) {
                StringBuilder buf = new StringBuilder();

                // create and append the uuid record
                buf.append("ddb.uuid = ");
                buf.append("\"");
                buf.append(origDiskUuid);
                buf.append("\"");
                buf.append("\n");

                SnapshotUtils.append(resultContents, buf.toString().getBytes());
            } else if (autoGenerateDiskUuid) {
                // FLR case: a random UUID in the 8-4-4-4-12 hex form that UUID.toString()
                // produces.
                StringBuilder buf = new StringBuilder();

                // create and append a new uuid record
                buf.append("ddb.uuid = ");
                buf.append("\"");
                buf.append(generateNewDiskUuid());
                buf.append("\"");
                buf.append("\n");

                SnapshotUtils.append(resultContents, buf.toString().getBytes());
            }
        } catch (Exception ex) {
            // Exceptions are logged, not thrown; the result then depends only on whether a line
            // naming replacementString was seen before the failure.
            logError(this, getWorkflow().getId(), "updateFile failed, " + Log.backtrace(ex));
        }

        // Checked last, so a descriptor with no line naming replacementString yields null even
        // though its changeTrackPath and ddb.uuid lines were processed.
        if (!outerReplaceLine) {
            logError(this, getWorkflow().getId(), "Failed to update VMDK file, no replacement done.");
            return null;
        }

        logDebug(this, workflow.getId(),
                "after update, contents: " + new String(SnapshotUtils.toByteArray(resultContents)));

        return resultContents;
    }

    /**
     * Each call gives a new random UUID; findAndReplace calls it once per FLR descriptor.
     */
    public String generateNewDiskUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Null until execImpl has run.
     */
    public SyncVmWorkflow getWorkflow() {
        return workflow;
    }

    public List<Byte> getLastResultContents() {
        return lastResultContents;
    }

    /**
     * Stores the given list reference itself.
     */
    public void setLastResultContents(List<Byte> lastResultContents) {
        this.lastResultContents = lastResultContents;
    }

    /**
     * Linear search returning the first record whose instance UUID equals the given one, or null
     * if none does; equals is called on each record's UUID, so those must be non-null.
     */
    SyncVmSavedVmSetting findSavedVmSettings(List<SyncVmSavedVmSetting> records, String instanceUuid) {
        for (SyncVmSavedVmSetting vm : records) {
            if (vm.getInstanceUuid().equals(instanceUuid)) {
                return vm;
            }
        }
        return null;
    }
}
