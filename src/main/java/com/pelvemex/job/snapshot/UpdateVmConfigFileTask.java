/*
 * Rewrites each clone's VM configuration files so that disk file references point at the clone's
 * new file names. It then renames each clone's .vmx.pelvemex (or .vmtx.pelvemex) to drop the
 * suffix, and can strip UUID entries from a configuration file. execImpl drives the work: it pulls
 * the clone names, the (source, new name) file list, a resumable state and an accumulating result
 * list from the workflow data map. ModifiedFilesHandler picks the files to edit,
 * getModifiedFileNameOrderedMap builds the old-suffix-to-new-name table, and updateFile with
 * updateALine rewrites each line that mentions .vmdk. The state is persisted as RENAME before
 * renaming, so a run resumed after a restart goes straight to renaming and treats files that were
 * already renamed as done. Per-clone failures never throw; they are gathered in failedUpdate and
 * failedRootcause and summarised in the outcome at the end.
 */
package com.pelvemex.job.snapshot;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Performs two sub-tasks for the clones of a VM.
 * First, it goes through a list of configuration files, such as ".vmx.pelvemex",
 * ".vmsd", ".vmdk" and ".vmsn", and keeps the cloned file names in sync in the files.
 * When it encounters a file that is missing or cannot be read, updated or
 * written, the clone is marked as failed.
 * Second, it renames the file named ".vmx.pelvemex" by removing
 * the ".pelvemex" suffix.
 */
@SuppressWarnings("unchecked")
public class UpdateVmConfigFileTask extends Task {
    /**
     * Key names removed from each clone's config file in the makeUnique pass at the end of
     * execImpl, together with the two constants below.
     */
    public static final String VMX_VC_UUID_BIOS_KEY = "uuid.bios";
    public static final String VMX_VC_UUID_KEY = "vc.uuid";
    public static final String VMX_VC_UUID_LOCATION_KEY = "uuid.location";
    /**
     * Shared "workflow" logger, also used by the static nested ModifiedFilesHandler.
     */
    private static Logger logger = Logger.getLogger("workflow");
    /**
     * Read limit for every file read in execImpl, refreshed from Constants at the start of each
     * run; a reported file size above it fails the clone with FILE_TOO_LARGE.
     */
    private long maxFileReadSize = 0;

    /**
     * Progress marker kept in the workflow data map: UPDATE rewrites file contents and RENAME
     * strips the .pelvemex suffix. Because it is stored as RENAME once updating ends, a resumed
     * run skips the rewrite entirely.
     */
    static enum UpdateVmConfigState {
        UPDATE,
        RENAME
    }
    
    // If true, then each cloned VM should have unique UUIDs.
    protected boolean makeUnique = true;

    /**
     * Keys of the per-run failedRootcause map; only the first message recorded for each reason is
     * kept, and all kept messages are joined into the failure summary.
     */
    public enum UpdateVmConfigFailureReason {
        INVALID_FORMAT,
        UNIQUE_CHECK,
        READ_FAIL,
        FILE_TOO_LARGE,
        MISSING_DATA,
        WRITE_FAIL,
        UPDATE_FAIL,
        RENAME_FAIL
    }

    /**
     * Leaves makeUnique at true, so the UUID-removal pass runs whenever a config file name is
     * present in the data map.
     */
    public UpdateVmConfigFileTask() {
    }

    /**
     * Passing false skips the UUID-removal pass that follows updating and renaming.
     */
    public UpdateVmConfigFileTask(boolean makeUnique) {
        this.makeUnique = makeUnique;
    }

    /**
     * Exceptions are thrown only for request-level problems (no clones, no file list, no
     * .vmx.pelvemex), each after setting FINISHED_FAILED. Problems with single clones are
     * collected instead and turn the outcome to FINISHED_FAILED with a TaskException that
     * summarises the root causes and clone names.
     */
    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("UpdateVmConfigFileTask starts.");
        maxFileReadSize = Constants.getFileMaxReadSize();

        context.updateTaskStatus(this, "start");

        Map<Integer, Object> dataMap = context.getDataMap();

        // Set when this run resumes after a restart or failover. It relaxes two checks below: a
        // missing .vmx.pelvemex on read and an existing destination on rename both count as
        // success.
        boolean systemRestart = (boolean)dataMap.get(219);
        if (systemRestart) {
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "starting task from a system restart or failover");
        }

        // Restored from the data map on a resumed run; a fresh run starts in UPDATE and stores it
        // right away.
        UpdateVmConfigState state = (UpdateVmConfigState) dataMap.get(232);
        if (state == null) {
            state = UpdateVmConfigState.UPDATE;
            dataMap.put(232, state);
        }

        Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "state: " + state);

        // Result list shared through the data map across runs. Entries are only appended, apart
        // from the in-place replacements in the makeUnique pass, so one clone can have several
        // entries, e.g. FAIL_READ from one run and OK from a later one.
        List<Tuple<String, UpdateVmConfigResultEnum>> updateVmConfigResult = (List<Tuple<String, UpdateVmConfigResultEnum>>) dataMap.get(233);
        if (updateVmConfigResult == null) {
            // Stored in the data map right away, so the entries added below are visible through
            // the map to whatever reads it later.
            updateVmConfigResult =  new ArrayList<Tuple<String, UpdateVmConfigResultEnum>>();
            dataMap.put(233, updateVmConfigResult);
        }

        // Prepare a list of clones that have failed
        List<String> failedUpdate = new ArrayList<String>();
        // Every put below is guarded by containsKey, so the first message for each reason wins.
        Map<UpdateVmConfigFailureReason, String> failedRootcause = new HashMap<UpdateVmConfigFailureReason, String>();

        // Clones already recorded as failed are skipped in this run.
        for (Tuple<String, UpdateVmConfigResultEnum> res : updateVmConfigResult) {
            // Any status other than OK or OK_NO_CHANGE counts as a failure; the contains check
            // keeps a clone listed once even if it has several failed entries.
            if (!UpdateVmConfigResultEnum.OK.equals(res.getT1()) && !UpdateVmConfigResultEnum.OK_NO_CHANGE.equals(res.getT1()) && failedUpdate.contains(res.getT0()) == false) {
                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "Copying updateVmConfigResultEnum from datamap, failedUpdate: " + res.getT0());

                failedUpdate.add(res.getT0());
            }
        }

        // Create entries for all clones that are going to be processed.
        List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
        // Each clone name later becomes a directory prefix, as in clone + separator + new file
        // name.
        List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);
        // An empty clone list ends the task before any file is touched.
        if (cloneNames.isEmpty()) {
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "No clone is created, just return.");
            outcome = TaskOutcome.FINISHED_FAILED;
            throw new Exception("No clone object to be processed.");
        }

        Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "cloneNames: " + cloneNames.toString());

        // Collect the original set of file names from the request so that we
        // can proceed.
        List<Tuple<String, String>> modifiedFilenames = (List<Tuple<String, String>>) dataMap.get(231);
        // Each tuple is (source path, new name); the new name is relative to a clone directory.
        if (modifiedFilenames == null) {
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "modifiled filesname object is null.");
            outcome = TaskOutcome.FINISHED_FAILED;
            throw new Exception("Clone filenames object is null");
        } else if (modifiedFilenames.isEmpty()) {
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "modifiled filesname object is empty.");
            outcome = TaskOutcome.FINISHED_FAILED;
            throw new Exception("Clone filenames is null or empty");
        }

        // The handler classifies the list by new name; a plain .vmx or .vmtx is checked first
        // here, so it wins over a .pelvemex name.
        ModifiedFilesHandler modifiedFilesHandler = new ModifiedFilesHandler(modifiedFilenames);
        if (modifiedFilesHandler.vmxExist()) {
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "Found original .vmx file without renaming, no rename, continue to next stage.");
            // No edit or rename is done; every clone is reported OK, and the makeUnique pass below
            // still runs for them.
            for (String clonename: cloneNames ) {
                // TODO: should I add a status COPY? failedUpdate?
                updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.OK));
            }
        } else if (!modifiedFilesHandler.vmxPelvemexExist()) {
            // Without a .vmx.pelvemex or .vmtx.pelvemex there is nothing to rename, so the whole
            // task fails.
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "No .vmx.pelvemex file found");
            outcome = TaskOutcome.FINISHED_FAILED;
            throw new Exception("No VMX file found");
        } else {
            // Source path to new name; if the list repeats a source path, the later tuple wins.
            Map<String, String> modifiedFileNameMapFromFS = new HashMap<String, String>();
            for (Tuple<String, String> record : modifiedFilenames) {
                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "Key: " + record.getT0() + ", new: " + record.getT1());
                modifiedFileNameMapFromFS.put(record.getT0(), record.getT1());
            }
            
            // Each external new name starts with an empty clone set, which updateALine fills as it
            // replaces references.
            Map<String, Collection<String>> externalFileNameReplaceCountMap = getExternalFileNameSubstituteMap(modifiedFileNameMapFromFS, modifiedFilesHandler);
            
            // Source paths, not new names, are collected here for the error message.
            Collection<String> failedUpdateFileNames = new HashSet<String>();
            for (Map.Entry<String, String> modifiedFileNameEntry: modifiedFileNameMapFromFS.entrySet()) {
                // A source name that contains no separator at all and whose new name is external
                // is rejected.
                if(externalFileNameReplaceCountMap.containsKey(modifiedFileNameEntry.getValue()) && (modifiedFileNameEntry.getKey().indexOf(File.separator) == -1)) {
                    failedUpdateFileNames.add(modifiedFileNameEntry.getKey());
                }
            }
            
            // One such name fails the whole request: every clone gets FAIL_UPDATE, and the update
            // loop and rename step then skip them all.
            if (!failedUpdateFileNames.isEmpty()) {
                String message = "Clone operation for clones " + cloneNames.toString() + " failed. External disk file name '" + failedUpdateFileNames.toString() 
                        + "' was found not to be in the expected format. External vdisk file present directly under the submount, which is not supported";
                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, message);
                logger.error(message);
                if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.INVALID_FORMAT)) {
                    failedRootcause.put(UpdateVmConfigFailureReason.INVALID_FORMAT, "External disk file name is not in the expected format.  External vdisk file present directly under the submount");
                }

                for (String cloneFileName : cloneNames) {
                    if (!failedUpdate.contains(cloneFileName)) {
                        failedUpdate.add(cloneFileName);
                        updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(cloneFileName, UpdateVmConfigResultEnum.FAIL_UPDATE));
                    }
                }
            }
            
            // Find out minimal relative keyFileNames from the Map 
            failedUpdateFileNames = new HashSet<String>();
            // Keys are the shortest trailing path pieces that tell the source files apart, and
            // values are the new names; sources whose suffix keys collide have their new names put
            // into failedUpdateFileNames, which fails every clone.
            Map<String, String> minUniqueKeyFileNameMap = getModifiedFileNameOrderedMap(modifiedFileNameMapFromFS, failedUpdateFileNames);
            if (!failedUpdateFileNames.isEmpty()) {
                String message = "Clone operation for clones " + cloneNames.toString() + " failed. Unique file path name check failed for file name(s) " + failedUpdateFileNames.toString();
                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, message);
                logger.error(message);
                if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.UNIQUE_CHECK)) {
                    failedRootcause.put(UpdateVmConfigFailureReason.UNIQUE_CHECK, "Unique file path name validation failure");
                }

                for (String cloneFileName : cloneNames) {
                    if (!failedUpdate.contains(cloneFileName)) {
                        failedUpdate.add(cloneFileName);
                        updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(cloneFileName, UpdateVmConfigResultEnum.FAIL_UPDATE));
                    }
                }
            }
            
            // Holds clones whose .vmx.pelvemex was missing after a restart. They count as renamed
            // already, so later files, the external-disk check and the rename all skip them.
            Collection<String> skipUpdateClones = new HashSet<String>();
            
            // Step 2a: update files that need to be updated.
            if (UpdateVmConfigState.UPDATE.equals(state)) {
                context.updateTaskStatus(this, "start updating config file");

                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "Start updating config file.");
                // Files form the outer loop. Files listed before the .vmx.pelvemex are still updated
                // for a clone that later lands in skipUpdateClones.
                for (String filename : modifiedFilesHandler.getModifiedFiles()) {
                    // Clones form the inner loop, so each file is processed for every clone before
                    // the next file name is taken.
                    for (String clonename : cloneNames) {
                        // in case this clone has failed to update in this round
                        // of process.
                        if (failedUpdate.contains(clonename) || skipUpdateClones.contains(clonename)) {
                            // skip it since a previous step has failed.
                            continue;
                        }

                        // Modified files hold the new names, which are relative to each clone's
                        // directory, e.g. "c1" + "/" + "vm.vmx.pelvemex".
                        String realFilename = clonename + File.separator + filename;
                        // readFile returns null on a Thrift exception, which falls into the
                        // read-failure branch below.
                        FileOperationsResult readResult = readFile(realFilename, maxFileReadSize);
                        // Anything other than NO_ERROR, including a null result, goes to the else
                        // branch further down.
                        if ((readResult != null) && (FileOperationsErrorCode.NO_ERROR == readResult.getErrorCode())) {
                            long fileSize = readResult.getFileSize();
                            // An empty file is left as it is and does not fail the clone; the loop
                            // moves on to the next clone.
                            if (fileSize == 0) {
                                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "File size is zero. Do nothing.");
                                continue;
                            }

                            // A file whose reported size is above the read limit is not rewritten;
                            // the clone fails with FILE_TOO_LARGE.
                            if (fileSize > maxFileReadSize) {
                                if (!failedUpdate.contains(clonename)) {
                                    failedUpdate.add(clonename);
                                }
                                // Once the clone is in failedUpdate it is skipped for all
                                // remaining files, so this loop gives it a single failure entry.
                                updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.FILE_TOO_LARGE));
                                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, filename, "File too large");
                                if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.FILE_TOO_LARGE)) {
                                    // getErrorMessageFileExtension names the file type, e.g.
                                    // ".vmsd", so the summary says which kind of file failed.
                                    failedRootcause.put(UpdateVmConfigFailureReason.FILE_TOO_LARGE, "Read failure: " + getErrorMessageFileExtension(realFilename) + " file size is too large");
                                }
                                continue;
                            }
                            List<Byte> contents = readResult.getContents();

                            // A nonzero size with no bytes returned fails the clone as
                            // MISSING_DATA.
                            if (contents == null || contents.isEmpty()) {
                                if (!failedUpdate.contains(clonename)) {
                                    failedUpdate.add(clonename);
                                }
                                updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.MISSING_DATA));
                                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, filename, "Missing data");
                                if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.MISSING_DATA)) {
                                    failedRootcause.put(UpdateVmConfigFailureReason.MISSING_DATA, "Read failure: " + getErrorMessageFileExtension(realFilename) + " file is missing data");
                                }
                                continue;
                            } else {
                                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_OK, filename);
                            }

                            // Dump the file contents for debugging
                            sysoutFileContents(filename, "After reading file", contents);

                            // Step 2a1: replace the file names in the contents
                            UpdateVmConfigResult updateDataResult = updateFile(realFilename, contents, minUniqueKeyFileNameMap, clonename, externalFileNameReplaceCountMap);
                            // updateFile also adds this clone to the
                            // externalFileNameReplaceCountMap set of every external name it
                            // substitutes; the check after both loops relies on this.
                            sysoutFileContents(filename, "After modifying file", updateDataResult.getData());

                            // When updateFile fails, the file is not written and the clone is
                            // marked as failed.
                            if (updateDataResult.getCode().equals(UpdateVmConfigResultEnum.OK)) {
                                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_FILE_OK, filename);
                                
                                // Step 2a2: write the contents back to the file
                                FileOperationsResult opResult = writeFile(realFilename, updateDataResult.getData());
                                // The rewritten bytes go back to the same clone-relative path that
                                // was read.
                                if (opResult != null && (opResult.getErrorCode() == FileOperationsErrorCode.NO_ERROR)) {
                                    // OK update file.
                                    Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_WRITE_FILE_OK, filename);
                                } else {
                                    if (!failedUpdate.contains(clonename)) {
                                        failedUpdate.add(clonename);
                                    }
                                    updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.FAIL_WRITE));
                                    // A null opResult means writeFile caught a Thrift exception;
                                    // otherwise the numeric error code is logged as the reason.
                                    String reason = "Thrift exception";
                                    if (opResult != null) {
                                        reason = Integer.toString(opResult.getErrorCode().getValue());
                                    }
                                    Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_WRITE_FILE_FAIL, filename, reason);
                                    if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.WRITE_FAIL)) {
                                        failedRootcause.put(UpdateVmConfigFailureReason.WRITE_FAIL, "Failed to write " + getErrorMessageFileExtension(realFilename) + " file");
                                    }
                                }
                            } else {
                                // Failed to update file, continue with next
                                // file
                                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_FILE_FAIL, filename);
                                if (!failedUpdate.contains(clonename)) {
                                    failedUpdate.add(clonename);
                                }
                                updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.FAIL_UPDATE));
                                if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.UPDATE_FAIL)) {
                                    failedRootcause.put(UpdateVmConfigFailureReason.UPDATE_FAIL, "Failed to update " + getErrorMessageFileExtension(realFilename) + " file");
                                }
                            }
                        } else {
                            // After a restart, a missing .vmx.pelvemex is taken as proof that the
                            // rename already happened. The clone is recorded OK once and skipped
                            // from then on.
                            if (readResult != null && realFilename.endsWith(".vmx.pelvemex") && 
                                    FileOperationsErrorCode.SRCFILE_NOT_FOUND == readResult.getErrorCode() && systemRestart) {
                                if (!skipUpdateClones.contains(clonename)) {
                                    skipUpdateClones.add(clonename);
                                    updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.OK));
                                }
                                logger.debug("File '" + realFilename + "' not found after a system restart or failover, possible due to previous successful file rename operation");
                            } else {
                                // Any other read problem, or a missing .vmx.pelvemex outside a
                                // restart, fails the clone as FAIL_READ.
                                if (!failedUpdate.contains(clonename)) {
                                    failedUpdate.add(clonename);
                                }
                                updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.FAIL_READ));
                                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, filename, "Thrift exception");
                                if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.READ_FAIL)) {
                                    failedRootcause.put(UpdateVmConfigFailureReason.READ_FAIL, "Failed to read " + getErrorMessageFileExtension(realFilename) + " file");
                                }
                            }
                        }
                    }
                }
                
                // Checks that each external disk name was substituted in at least one file of
                // every clone. disjunction returns the elements found in only one of the two
                // collections, which here are the clones missing from the set; e.g. clones [c1,
                // c2] with the set [c1] give [c2].
                for (Map.Entry<String, Collection<String>> externalFileEntry : externalFileNameReplaceCountMap.entrySet()) {
                    Collection<String> failedClones = CollectionUtils.disjunction(cloneNames, externalFileEntry.getValue());
                    boolean hasDeltaVmdk = false;
                    String fileName = externalFileEntry.getKey();
                    // For a name such as "c1-disk.vmdk" the code looks for "c1-disk-delta.vmdk"
                    // among all new names; if it is found, the missing references are tolerated.
                    int index = fileName.indexOf(".vmdk");
                    if (index != -1) {
                        fileName = fileName.substring(0, index);
                        if (modifiedFileNameMapFromFS.containsValue(fileName + "-delta.vmdk")) {
                            hasDeltaVmdk = true;
                        }
                    }

                    // With a delta file present the gap is only logged at debug level; otherwise
                    // it is traced as missing references.
                    if (CollectionUtils.isNotEmpty(failedClones)) {
                        if (!hasDeltaVmdk) {
                            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "Missing external disk references for VM clones: " + failedClones.toString());
                            logger.debug("External disk file name '" + externalFileEntry.getKey() + "' was not used to replace old fileNames in a few files for the VM clones " + failedClones.toString());
                        } else {
                            logger.debug("External disk file name: " + externalFileEntry.getKey() + " was not used to replace old files in a few files for the VM clones " + failedClones.toString()
                                    + ", but it is only referenced in delta file, and the delta exists, so it is OK");
                        }
                    }

                    for (String cloneName : failedClones) {
                        // Clones skipped after a restart, clones already failed, and clones
                        // covered by a delta file are not failed again.
                        if (!skipUpdateClones.contains(cloneName) && !hasDeltaVmdk && !failedUpdate.contains(cloneName)) {
                            failedUpdate.add(cloneName);
                            updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(cloneName, UpdateVmConfigResultEnum.FAIL_UPDATE));
                            if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.UPDATE_FAIL)) {
                                failedRootcause.put(UpdateVmConfigFailureReason.UPDATE_FAIL, "Missing external disk references for VM clones");
                            }
                        }
                    }
                }

                // Update state to RENAME and persist it.
                state = UpdateVmConfigState.RENAME;
                // Persisting here stores the RENAME state with the results so far, so a resumed
                // run does not rewrite the files a second time.
                dataMap.put(232, state);
                context.persist();
            }

            // Step 2b: rename .vmx
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "state: " + state);
            
            // Also reached directly when a resumed run finds RENAME stored; skipUpdateClones is
            // then empty, and failedUpdate holds the failures rebuilt from stored results plus
            // those from the two checks above.
            if (UpdateVmConfigState.RENAME.equals(state)) {
                context.updateTaskStatus(this, "start renaming vmx files");
                Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "Start renaming files.");
                Tuple<String, String> vmxPelvemexFileNameObject = modifiedFilesHandler.getVmxFilename();
                // T1 is the new name of the .vmx.pelvemex, relative to each clone; failed and
                // skipped clones are left out, so they are never renamed.
                Map<String, String> toBeUpdatedFiles = constructFilenames(cloneNames, vmxPelvemexFileNameObject.getT1(), failedUpdate, skipUpdateClones);
                for (String clonename : toBeUpdatedFiles.keySet()) {
                    // renameVmxFile forms the destination by cutting the name at its last
                    // ".pelvemex".
                    FileOperationsRenameResult opResult = renameVmxFile(toBeUpdatedFiles.get(clonename));
                    if (opResult != null && FileOperationsErrorCode.NO_ERROR == opResult.getErrorCode()) {
                        logger.debug("successfully rename: " + clonename);
                        // Add successful clone to the result list
                        Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_RENAME_OK, vmxPelvemexFileNameObject.getT1());
                        updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.OK));
                    } else if (systemRestart && opResult != null && FileOperationsErrorCode.DSTFILE_EXISTS == opResult.getErrorCode()) {
                        // On a resumed run the rename may have completed before the restart, so an
                        // existing destination counts as success.
                        Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "restart detected and rename op got file already exist, treat it as OK and continue: " + clonename);

                        // Add successful clone to the result list
                        Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_RENAME_OK, vmxPelvemexFileNameObject.getT1());
                        updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.OK));
                    } else {
                        if (!failedUpdate.contains(clonename)) {
                            failedUpdate.add(clonename);
                        }
                        updateVmConfigResult.add(new Tuple<String, UpdateVmConfigResultEnum>(clonename, UpdateVmConfigResultEnum.FAIL_RENAME));
                        // Declared as Object because it holds either this text or the integer
                        // error code.
                        Object reason = "Thrift exception";
                        if (opResult != null) {
                            reason = opResult.getErrorCode().getValue();
                        }
                        Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_RENAME_FAIL,
                                vmxPelvemexFileNameObject.getT0(), vmxPelvemexFileNameObject.getT1(), reason);
                        if (!failedRootcause.containsKey(UpdateVmConfigFailureReason.RENAME_FAIL)) {
                            failedRootcause.put(UpdateVmConfigFailureReason.RENAME_FAIL, "Failed to rename VMX file");
                        }
                    }
                }
            }
        }
        // Runs after either branch, including the plain .vmx case, and only touches clones whose
        // result entries are OK or OK_NO_CHANGE.
        if (makeUnique) {
            // Config file name relative to each clone directory; a blank or missing name skips the
            // pass.
            String configFilename = (String)dataMap.get(228);
            if (StringUtils.isNotBlank(configFilename)) {
                boolean gotError = false;
                List<String> removeList = Lists.newArrayList();
                removeList.add(VMX_VC_UUID_BIOS_KEY);
                removeList.add(VMX_VC_UUID_KEY);
                removeList.add(VMX_VC_UUID_LOCATION_KEY);
    
                // Keep a map of failed results and update them at the end
                Map<Tuple<String, UpdateVmConfigResultEnum>, Tuple<String, UpdateVmConfigResultEnum>> updateMap = Maps.newHashMap();
    
                for (Tuple<String, UpdateVmConfigResultEnum> vm : updateVmConfigResult) {
                    if (vm.getT1() != UpdateVmConfigResultEnum.OK && vm.getT1() != UpdateVmConfigResultEnum.OK_NO_CHANGE) {
                        continue;
                    }
                    String cloneName = vm.getT0();
                    // e.g. clone "c1" with config name "vm.vmx" gives "c1" + separator + "vm.vmx".
                    String path = cloneName + File.separator + configFilename;
                    logger.debug("Modifyng clone : " + cloneName + " with path " + path);
    
                    // These calls go to the file service directly rather than through readFile and
                    // writeFile, so they are not timed and a Thrift exception propagates out of
                    // execImpl.
                    FileOperationsResult readResult = getFileOperationService().read(path, maxFileReadSize);
                    if (FileOperationsErrorCode.NO_ERROR == readResult.getErrorCode()) {
                        List<Byte> contents = readResult.getContents();
                        List<Byte> updatedContents = Util.findAndRemoveEntries(contents, removeList);
                        // A null from Util.findAndRemoveEntries counts as an update failure, and
                        // nothing is written.
                        if (updatedContents == null) {
                            failedUpdate.add(cloneName);
                            // Replacements are gathered in updateMap and applied after the loop,
                            // so the list is not changed while it is being iterated.
                            updateMap.put(vm, new Tuple<String, UpdateVmConfigResultEnum>(cloneName, UpdateVmConfigResultEnum.FAIL_UPDATE));
                            gotError = true;
                            continue;
                        }
                        FileOperationsResult writeResult = getFileOperationService().write(path, updatedContents);
                        if (FileOperationsErrorCode.NO_ERROR != writeResult.getErrorCode()) {
                            failedUpdate.add(cloneName);
                            updateMap.put(vm, new Tuple<String, UpdateVmConfigResultEnum>(cloneName, UpdateVmConfigResultEnum.FAIL_WRITE));
                            gotError = true;
                            continue;
                        }
                    } else {
                        failedUpdate.add(cloneName);
                        updateMap.put(vm, new Tuple<String, UpdateVmConfigResultEnum>(cloneName, UpdateVmConfigResultEnum.FAIL_READ));
                        gotError = true;
                    }
                }
                // Only a pass with an error swaps result entries; a clean pass clears the last
                // known exception instead.
                if (gotError) {
                    logger.debug("Modify config file failed for " + failedUpdate);
                    for (Tuple<String, UpdateVmConfigResultEnum> res : updateMap.keySet()) {
                        // indexOf finds the first entry equal to the original tuple, and set swaps
                        // it for the failure tuple in place, keeping the list order.
                        updateVmConfigResult.set(updateVmConfigResult.indexOf(res), updateMap.get(res));
                    }
                } else {
                    // The summary below sets a new exception again whenever failedUpdate is not
                    // empty.
                    setLastKnownException(null);
                }
            }
        }

        // Finish up
        context.updateTaskStatus(this, "finished");

        // failedUpdate holds failures from earlier runs, from this run and from the UUID pass, so
        // any one of them makes the task fail.
        if (failedUpdate.isEmpty()) {
            outcome = TaskOutcome.FINISHED_OK;
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_OK_SUMMARY);
        } else {
            outcome = TaskOutcome.FINISHED_FAILED;
            String compactedNames = Util.rangeCompactedRepresentation(failedUpdate, "-", logger);

            String rootcause = "";
            if (!failedRootcause.isEmpty()) {
                // Messages follow the HashMap's iteration order, not the order in which the
                // failures happened.
                rootcause = StringUtils.join(failedRootcause.values(), ", ");
            }

            String errorMessage = Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_FAIL_SUMMARY, rootcause, compactedNames);
            // Log.log returns the formatted message, which becomes the task's last known
            // exception.
            setLastKnownException(new TaskException(errorMessage));
        }
        // The timers are static fields shared by every instance of this task.
        logger.debug(readFilePerfTimer);
        logger.debug(writeFilePerfTimer);
        logger.debug(renameFilePerfTimer);
    }

    /**
     * Gives the known extension for messages, e.g. "c1/vm.vmx.pelvemex" gives ".vmx.pelvemex". Unknown
     * names give "VM configuration".
     */
    String getErrorMessageFileExtension(String filename) {
        String s = ModifiedFilesHandler.getFileExtension(filename);
        if (s == null) {
            return "VM configuration";
        } else {
            return s;
        }
    }

    /**
     * Splits the bytes into lines at each '\n' byte, passes only lines containing ".vmdk" through
     * updateALine, and copies all other bytes unchanged. Bytes after the last newline are copied
     * without being checked. Lines are converted to String and back with the platform default
     * charset. Any exception returns FAIL_UPDATE with the partial output, which execImpl then does
     * not write.
     */
    UpdateVmConfigResult updateFile(String filename, List<Byte> contents, Map<String, String> modifiedFileNameMap, String cloneName, Map<String, Collection<String>> externalFileNameReplaceCountMap) {
        logger.debug("UpdateFile: " + filename);

        List<Byte> resultContents = new ArrayList<Byte>();
        try {
            List<Byte> originalData = new ArrayList<Byte>();
            byte ch = 0;
            for (int i = 0; i < contents.size(); i++) {

                ch = contents.get(i);
                originalData.add(ch);

                // Only '\n' ends a line; a '\r' before it stays in the line text and is removed by
                // trim in lineEndsWithKeyFileName.
                if ((char) ch == '\n') {
                    // now process a newline
                    String updatedContents = new String(SnapshotUtils.toByteArray(originalData));
                    // check if this is of interest. If not of interest, don't spent time processing it.
                    if (updatedContents.length() > 0 && updatedContents.contains(".vmdk")) {
                        // The newline stays in the returned line, because replaceAll only touches
                        // quoted text.
                        updatedContents = updateALine(updatedContents, modifiedFileNameMap, cloneName, externalFileNameReplaceCountMap);
                        for (byte aByte : updatedContents.getBytes()) {
                            resultContents.add(aByte);
                        }
                    } else {
                        for (Byte aByte : originalData) {
                            resultContents.add(aByte);
                        }
                    }
                    // Clearing the buffer starts the next line; whatever is left after the loop is
                    // the unterminated tail.
                    originalData.clear();
                }
            }

            // if there are remaining plain bytes in the buffer, process them
            for (Byte aByte : originalData) {
                resultContents.add(aByte);
            }

        } catch (Exception ex) {
            logger.warn("updateFile failed, " + Log.backtrace(ex));
            return new UpdateVmConfigResult(resultContents, UpdateVmConfigResultEnum.FAIL_UPDATE);
        }

        // Decoded again only for the debug log of the whole result.
        String resultString = new String(SnapshotUtils.toByteArray(resultContents));
        logger.debug("after update, contents: " + resultString);

        return new UpdateVmConfigResult(resultContents, UpdateVmConfigResultEnum.OK);
    }

    // Validate Map entries and also find out minimal relative keyFileNames from
    // the Map
    Map<String, String> getModifiedFileNameOrderedMap(Map<String, String> modifiedFileNameMapFromFS, Collection<String> errorFileNames) {
        // Each pass gives every unresolved source path its last indexOffset+1 pieces, split at '/'
        // and joined with File.separator; paths with fewer pieces keep their whole name. When a
        // suffix is already taken, every path with that suffix is dropped and retried with one
        // more piece in the next pass. E.g. "ds/a/x/d.vmdk" and "ds/b/x/d.vmdk" both give
        // "x/d.vmdk" in pass one, then "a/x/d.vmdk" and "b/x/d.vmdk" in pass two.
        Map<String, String> tempKeyFileNameMap = new HashMap<String, String>();
        String keyFileName;
        String[] dirNames;
        String currentKeyFileName;
        String keyFileValue;
        int indexOffset = 1;
        Collection<String> entriesToBeRemoved = new HashSet<String>();
        do {
            // do not clear errorFileNames collection, as otherwise errors would
            // get cleared in first iteration
            entriesToBeRemoved.clear();
            for (Map.Entry<String, String> modifiedFileEntry : modifiedFileNameMapFromFS.entrySet()) {
                keyFileName = modifiedFileEntry.getKey();
                // Paths resolved in an earlier pass keep their suffix.
                if (tempKeyFileNameMap.containsKey(keyFileName)) {
                    continue;
                }
                dirNames = keyFileName.split("/");
                // e.g. "d.vmdk" has one piece, fewer than the two needed in pass one, so it maps
                // to itself.
                if (dirNames.length < indexOffset + 1) {
                    tempKeyFileNameMap.put(keyFileName, keyFileName);
                    continue;
                }
                currentKeyFileName = null;
                // Walks from piece i - indexOffset up to the last piece i, so pass one joins the
                // last two pieces, pass two the last three.
                for (int offset = indexOffset, i = dirNames.length - 1; offset >= 0; offset--) {
                    if (currentKeyFileName == null) {
                        currentKeyFileName = dirNames[i - offset];
                    } else {
                        currentKeyFileName = currentKeyFileName + File.separator + dirNames[i - offset];
                    }
                }
                if (tempKeyFileNameMap.containsValue(currentKeyFileName)) {
                    entriesToBeRemoved.add(currentKeyFileName);
                    continue;
                }
                tempKeyFileNameMap.put(keyFileName, currentKeyFileName);
            }
            if (!entriesToBeRemoved.isEmpty()) {
                // Removing through values() drops every entry with a colliding suffix, including
                // the one that claimed it first.
                tempKeyFileNameMap.values().removeAll(entriesToBeRemoved);
            }
            indexOffset++;
        } while (tempKeyFileNameMap.size() != modifiedFileNameMapFromFS.size());

        // Longest keys sort first, and equal lengths sort alphabetically. updateALine acts on the
        // first key that matches, so a longer suffix such as "a/x/d.vmdk" is tried before a
        // shorter one that could match the same line.
        Map<String, String> modifiedFinalFileNameMap = new TreeMap<String, String>(new Comparator<String>() {

            @Override
            public int compare(String str1, String str2) {
                if (str1.length() > str2.length()) {
                    return -1;
                } else if (str1.length() < str2.length()) {
                    return 1;
                } else {
                    return str1.compareTo(str2);
                }
            }
        });

        String keyFileValue2;
        for (Map.Entry<String, String> modifiedFileEntry : tempKeyFileNameMap.entrySet()) {
            keyFileName = modifiedFileEntry.getValue();
            keyFileValue = modifiedFileNameMapFromFS.get(modifiedFileEntry.getKey());
            // A suffix that equals its new name needs no replacement and is left out.
            if (keyFileName.equals(keyFileValue)) {
                // No need to put values of same key name
                continue;
            }
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "Modified Key: " + keyFileName + ", new: " + keyFileValue);
            // When two sources share a suffix key, both new names are reported as errors and the
            // first mapping stays.
            if (modifiedFinalFileNameMap.containsKey(keyFileName)) {
                keyFileValue2 = modifiedFinalFileNameMap.get(keyFileName);
                errorFileNames.add(keyFileValue2);
                errorFileNames.add(keyFileValue);
            } else {
                modifiedFinalFileNameMap.put(keyFileName, keyFileValue);
            }
        }
        return modifiedFinalFileNameMap;
    }

    // Maps each external disk file name (one outside the directory of the
    // .vmx.pelvemex file) to the clones in which a reference to it was replaced.
    Map<String, Collection<String>> getExternalFileNameSubstituteMap(Map<String, String> modifiedFileNames, ModifiedFilesHandler modifiedFilesHandler) {
        // T0 is the source path of the .vmx.pelvemex file. Its directory, including the trailing
        // separator, marks what counts as local.
        String vmxFileName = modifiedFilesHandler.getVmxFilename().getT0();
        // e.g. a source "ds/vm/vm.vmx.pelvemex" gives the local prefix "ds/vm/". With no separator
        // the index stays -1, the prefix is empty, and every path starts with it, so nothing
        // counts as external.
        String localFilePath = null;
        int index = vmxFileName.lastIndexOf(File.separatorChar);
        if (index == -1) {
            logger.error("No " + File.separator + " found in the fileName " + vmxFileName + ". Could not get a *.vmx.pelvemex file from the FS in the expected format of a/b.vmx or a/b.vmtx");
        }
        localFilePath = vmxFileName.substring(0, index + 1);
        Map<String, Collection<String>> externalFileNameCountMap = new HashMap<String, Collection<String>>();
        for (Map.Entry<String, String> fileEntry : modifiedFileNames.entrySet()) {
            String keyName = fileEntry.getKey();
            String newName = fileEntry.getValue();
            // A name counts as external when its source lies outside that directory and its new
            // name is among the files whose contents get updated; flat, delta and ctk disks are
            // not in that list, so they are never tracked.
            if (!keyName.startsWith(localFilePath) && modifiedFilesHandler.getModifiedFiles().contains(newName)) {
                externalFileNameCountMap.put(newName, new HashSet<String>());
            }

        }
        Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "External disk file info: " + externalFileNameCountMap.keySet().toString());
        return externalFileNameCountMap;
    }

    /**
     * Wraps the service read in the shared read timer; both Thrift exception types are logged and
     * turned into null, which callers treat as a failed read.
     */
    FileOperationsResult readFile(String filename, long maxReadSize) {
        try {
            readFilePerfTimer.start();
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "read file: " + filename + ", size: " + maxReadSize);
            FileOperationsResult opResult = getFileOperationService().read(filename, maxReadSize);
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "read file: " + filename + ", result: " + opResult.getErrorCode() + ", size: " + opResult.getFileSize());
            return opResult;
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to read file: " + filename + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, filename, ex.getMessage());
            return null;
        } catch (TException ex) {
            logger.debug("Failed to read file: " + filename + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, filename, ex.getMessage());
            return null;
        } finally {
            readFilePerfTimer.stop();
        }
    }

    /**
     * Unlike readFile and renameVmxFile, it calls WorkflowHelper directly instead of
     * getFileOperationService(), so overriding that method does not redirect writes.
     */
    FileOperationsResult writeFile(String filename, List<Byte> data) {
        try {
            writeFilePerfTimer.start();
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "write file: " + filename);
            FileOperationsResult opResult = WorkflowHelper.getFileOperationService().write(filename, data);
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "write file: " + filename + ", result: " + opResult.getErrorCode());
            return opResult;
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to update contents of file: " + filename + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_WRITE_FILE_FAIL, filename, ex.getMessage());
            return null;
        } catch (TException ex) {
            logger.debug("Failed to update contents of file: " + filename + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_WRITE_FILE_FAIL, filename, ex.getMessage());
            return null;
        } finally {
            writeFilePerfTimer.stop();
        }
    }

    /**
     * Used for reads, renames and the UUID pass; overriding it changes where those calls go.
     */
    public FileOperations.Iface getFileOperationService() {
        return WorkflowHelper.getFileOperationService();
    }

    /**
     * "c1/vm.vmx.pelvemex" gives "c1/vm.vmx". The name must contain ".pelvemex", or substring gets -1
     * and throws.
     */
    String stripVmxPelvemex(String filename) {
        int pelvemexIndex = filename.lastIndexOf(".pelvemex");
        return filename.substring(0,pelvemexIndex);
    }

    /**
     * Timed by the shared rename timer; Thrift exceptions are logged with both names and return
     * null, which execImpl records as FAIL_RENAME.
     */
    FileOperationsRenameResult renameVmxFile(String originalFileName) {
        String newFilename = "";
        try {
            renameFilePerfTimer.start();
            newFilename = stripVmxPelvemex(originalFileName);
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "rename op, original: " + originalFileName + ", new: " + newFilename);
            FileOperationsRenameResult opResult = getFileOperationService().
                    rename(originalFileName, newFilename);
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "rename result: " + opResult.getErrorCode());
            return opResult;
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to rename VMX file, reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_RENAME_FAIL,
                    originalFileName, newFilename, ex.getMessage());
            return null;
        } catch (TException ex) {
            logger.debug("Failed to rename VMX file, reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_RENAME_FAIL,
                    originalFileName, newFilename, ex.getMessage());
            return null;
        } finally {
            renameFilePerfTimer.stop();
        }
    }

    /**
     * Given a line, walk through the map and find the key filename
     * If found, then replace the filename (modified filename) with modified one
     * TODO: what about file with spaces?
     *
     * If updated, then return modified line, else return original line
     *
     * TODO: considering cloneName is added here only for external disk
     *       reference(not checking Undo disk count, which also need to be check)
     *       After this change if above check is done, cloneName will no more be
     *       required here.
     */
    private String updateALine(final String line, Map<String, String> modifiedFileNameMap, final String cloneName, 
                                                        Map<String, Collection<String>> externalFileNameReplaceCountMap) {
        // Tries keys in the map's order, longest first when the map comes from
        // getModifiedFileNameOrderedMap, and acts on the first key the line ends with. E.g. with
        // key "x/d.vmdk" and new name "c1-d.vmdk", the line fileName = "/ds/x/d.vmdk" becomes
        // fileName = "c1-d.vmdk", followed by 3 spaces because 12 characters became 9.
        String updatedLine;
        logger.debug("line with .vmdk keyword:" + line);
        for (String key : modifiedFileNameMap.keySet()) {
            if (lineEndsWithKeyFileName(line, key)) {

                String replacementString = modifiedFileNameMap.get(key);

                StringBuilder quotedReplacementString = new StringBuilder();
                quotedReplacementString.append("\"");
                quotedReplacementString.append(replacementString);
                quotedReplacementString.append("\"");

                // Every quoted span on the line is replaced, not only the matched file name.
                updatedLine = line.replaceAll("\"([^\"]*)\"", quotedReplacementString.toString());

                // In order to keep the file size processing correctly.
                // append spaces where the original length of the line is greater
                // than the modified line.
                if (updatedLine != null) {
                    // Shorter results are padded with spaces up to the original length; longer
                    // ones are only logged and used as they are.
                    if (line.length() > updatedLine.length()) {
                        logger.debug("appending spaces to the updated line...");
                        StringBuilder buf = new StringBuilder();
                        buf.append(updatedLine);
                        int diff = line.length() - updatedLine.length();
                        for (int i = 0; i < diff; i++) {
                            buf.append(" ");
                        }
                        updatedLine = buf.toString();
                    } else if (line.length() < updatedLine.length()){
                        logger.error("updated line is longer than original line");
                    }
                    logger.debug("updated line: " + updatedLine);
                    // Records that this clone got a reference to an external disk; execImpl later
                    // fails clones missing from this set.
                    if (externalFileNameReplaceCountMap.containsKey(replacementString)) {
                        Collection<String> cloneFileNames = externalFileNameReplaceCountMap.get(replacementString);
                        cloneFileNames.add(cloneName);
                        externalFileNameReplaceCountMap.put(replacementString, cloneFileNames);
                    }
                } else {
                    logger.error("updateALine(): Original line: '" + line + "'   but updatedLine is null. This should not happen here and format of the file must be checked.");
                }
                return updatedLine;
            }
        }

        return line;
    }

    /**
     * Matches when the trimmed line ends with the key in quotes, or with the key after a separator
     * and before the closing quote. E.g. key "d.vmdk" matches "d.vmdk" in quotes and
     * "/ds/vm/d.vmdk" in quotes, but not "old-d.vmdk".
     */
    boolean lineEndsWithKeyFileName(String line, String key) {
        String quotedKey = "\"" +key + "\"";
        String slashPrefixedKey = File.separator + key + "\"";

        boolean result = false;

        String trimmedLine = line.trim();
        // trim also removes the trailing newline and any carriage return, so the closing quote
        // must be the last visible character.
        if (trimmedLine.trim().endsWith(quotedKey) || trimmedLine.endsWith(slashPrefixedKey)) {
            result = true;
        }

        return result;
    }

    /**
     * Construct a map of clonename to file names that are ready for update.
     */
    Map<String, String> constructFilenames(List<String> clonenames, String filename, List<String> failedUpdate, Collection<String> skippedUpdate) {
        // e.g. clones c1 and c2, with c2 failed, and the name "vm.vmx.pelvemex" give {c1: "c1" +
        // separator + "vm.vmx.pelvemex"}.
        Map<String, String> result = new HashMap<String, String>();

        for (String clonename : clonenames) {
            // in case this clone has failed to update in this round of process.
            if (! failedUpdate.contains(clonename) && ! skippedUpdate.contains(clonename)) {
                String newFilename = clonename + File.separator + filename;
                result.put(clonename, newFilename);
            }
        }

        return result;
    }

    /**
     * Prints to standard output rather than the logger, once before and once after each rewrite.
     * .vmsn contents are hex-encoded; everything else is decoded as text with the default charset.
     */
    void sysoutFileContents(String filename, String note, List<Byte> contents) {
        Calendar now = Calendar.getInstance();
        boolean isVmsn = false;
        if (filename != null && filename.endsWith(".vmsn")) {
            isVmsn = true;
        }
        String dateString = Log.LOG_DATE_FORMAT.format(now.getTime());
        StringBuilder buf = new StringBuilder();
        buf.append(dateString);
        buf.append(",\nFilename: ");
        buf.append(filename);
        buf.append(",\nNote: ");
        buf.append(note);
        buf.append("\nContents:[");
        if (isVmsn) {
            try {
                char [] encoded = Hex.encodeHex((SnapshotUtils.toByteArray(contents)));
                buf.append(encoded);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            buf.append(new String(SnapshotUtils.toByteArray(contents)));
        }
        buf.append("]");
        System.out.println(buf);
    }

    /**
     * Sorts the modified file list into the files whose contents must be updated. It also records
     * whether a plain .vmx/.vmtx or a .vmx.pelvemex/.vmtx.pelvemex is present.
     */
    public static class ModifiedFilesHandler {
        public static final String VMX_EXT = ".vmx";
        public static final String VMX_PELVEMEX_EXT = ".vmx.pelvemex";
        public static final String VMTX_EXT = ".vmtx";
        public static final String VMTX_PELVEMEX_EXT = ".vmtx.pelvemex";
        public static final String VMDK_EXT = ".vmdk";
        public static final String VMSD_EXT = ".vmsd";
        public static final String VMSN_EXT = ".vmsn";
        public static final String VMDK_FLAT_EXT = "-flat.vmdk";
        public static final String VMDK_DELTA_EXT = "-delta.vmdk";
        public static final String VMDK_CTK_EXT = "-ctk.vmdk";
        /**
         * e.g. "disk-s001.vmdk" matches; names like this and those matching the -f pattern below
         * are skipped rather than rewritten.
         */
        static final Pattern SPLIT_SPARSE_PATTERN = Pattern.compile(".+-s[0-9]{1,3}\\.vmdk");
        static final Pattern SPLIT_FLAT_PATTERN = Pattern.compile(".+-f[0-9]{1,3}\\.vmdk");

        /**
         * Set when any new name ends with .vmx or .vmtx; execImpl then skips updating and
         * renaming.
         */
        private boolean hasVmx;
        private boolean hasVmxPelvemex;
        /**
         * T0 is the source path and T1 the new name. Both stay empty when no .vmx.pelvemex or
         * .vmtx.pelvemex is listed.
         */
        private Tuple<String, String> vmxPelvemexFilename;
        /**
         * New names, relative to a clone, whose contents execImpl rewrites, in the order they were
         * listed.
         */
        List<String> modifiedFiles;

        public ModifiedFilesHandler(List<Tuple<String, String>> modifiedFiles) {
            hasVmx = false;
            hasVmxPelvemex = false;
            // The empty tuple default means getVmxFilename never returns null, even when no
            // .pelvemex name is listed.
            vmxPelvemexFilename = new Tuple<String, String>("", "");
            this.modifiedFiles = new ArrayList<String>();
            processFiles(modifiedFiles);
        }

        public boolean vmxExist() {
            return this.hasVmx;
        }

        public boolean vmxPelvemexExist() {
            return this.hasVmxPelvemex;
        }

        public Tuple<String, String> getVmxFilename() {
            return this.vmxPelvemexFilename;
        }

        public List<String> getModifiedFiles() {
            return modifiedFiles;
        }

        /**
         * Returns the first listed extension that the name ends with. The more specific ones come
         * first, so "d-flat.vmdk" gives "-flat.vmdk" rather than ".vmdk".
         */
        public static String getFileExtension(final String filename) {
            if (filename == null || filename.length() == 0) {
                return null;
            }

            String[] knownExt = { VMDK_CTK_EXT, VMDK_DELTA_EXT, VMDK_FLAT_EXT,
                    VMSN_EXT, VMSD_EXT, VMDK_EXT, VMTX_PELVEMEX_EXT, VMTX_EXT,
                    VMX_PELVEMEX_EXT, VMX_EXT };
            for (int i = 0; i < knownExt.length; i++) {
                if (filename.endsWith(knownExt[i])) {
                    return knownExt[i];
                }
            }
            return null;
        }

        /**
         * Classifies by new name (T1). A .vmx or .vmtx stops the scan and empties the list, so no
         * files are updated. .vmx.pelvemex, .vmsd, .vmsn and descriptor .vmdk names are kept;
         * flat, delta and ctk disks, split-disk names and all other extensions are skipped.
         */
        void processFiles(List<Tuple<String, String>> files) {
            for (Tuple<String, String> filename : files) {
                logger.debug("process file type, filename: " + filename.getT1());
                // A name ending in ".vmx.pelvemex" does not end with ".vmx", so this test only
                // catches names already without the suffix.
                if (filename.getT1().endsWith(VMX_EXT) || filename.getT1().endsWith(VMTX_EXT)) {
                    this.hasVmx = true;
                    // TODO: may need to update the filename
                    this.getModifiedFiles().clear();
                    break;
                } else if (filename.getT1().endsWith(VMX_PELVEMEX_EXT) || filename.getT1().endsWith(VMTX_PELVEMEX_EXT)) {
                    this.hasVmxPelvemex = true;
                    // With several .pelvemex names, the last one listed is used for the rename.
                    this.vmxPelvemexFilename = filename;
                    this.getModifiedFiles().add(filename.getT1());
                } else if (filename.getT1().endsWith(VMSD_EXT)) {
                    this.getModifiedFiles().add(filename.getT1());
                } else if (filename.getT1().endsWith(VMDK_FLAT_EXT) || filename.getT1().endsWith(VMDK_DELTA_EXT) || filename.getT1().endsWith(VMDK_CTK_EXT)) {
                    // ignore these files
                } else if (filename.getT1().endsWith(VMDK_EXT)) {
                    // Only descriptor-style .vmdk names reach this point, because -flat, -delta
                    // and -ctk names were caught by the branch above.
                    Matcher matcher = SPLIT_SPARSE_PATTERN.matcher(filename.getT1());
                    if (matcher.matches()) {
                        logger.debug("Found split sparse disk format, skip it");
                        continue;
                    }

                    matcher = SPLIT_FLAT_PATTERN.matcher(filename.getT1());
                    if (matcher.matches()) {
                        logger.debug("Found split flat disk format, skip it");
                        continue;
                    }
                    this.getModifiedFiles().add(filename.getT1());
                } else if (filename.getT1().endsWith(VMSN_EXT)) {
                    // TODO: verify this is okay.
                    this.getModifiedFiles().add(filename.getT1());
                }
            }

        }
    }

    /**
     * Static, so every instance of the task shares the same timers, which execImpl logs at the end
     * of each run.
     */
    static transient PerformanceTimer readFilePerfTimer = new PerformanceTimer("read-file");
    static transient PerformanceTimer writeFilePerfTimer = new PerformanceTimer("write-file");
    static transient PerformanceTimer renameFilePerfTimer = new PerformanceTimer("rename-file");
}
