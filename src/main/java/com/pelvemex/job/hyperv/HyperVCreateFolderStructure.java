/*
 * Lays out the folder tree of a Hyper-V clone and moves the cloned files into it, as one task of a
 * HyperVCloneWorkflow. execImpl reads the snapshot's VM instance UUID and scans the clone's file
 * names to find snapshot UUIDs and whether a VM-UUID folder is needed. Then, for each proposed
 * clone path, it creates folders through mkdir and builds parallel source and destination lists. A
 * single renameFiles call moves the files for every path, unless a restart check finds a config
 * file already in place. The workflow's data map is shared state: keys 105, 219, 228 and 702 are
 * read, and key 705 receives the clone-to-config-file map.
 */
package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotInfo;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.vm.SnapshotException;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * XStream serializes the task under this alias; it skips the transient dataMap, so execImpl
 * fetches the map again from the workflow on each run, while newVmsMap is serialized with the
 * task.
 */
@XStreamAlias("HyperVCreateFolderStructure")
public class HyperVCreateFolderStructure extends Task {

    /**
     * Assigned at the start of execImpl; getPathToConfigFile reads it, so that helper works only
     * after execImpl has set it.
     */
    protected transient Map<Integer, Object> dataMap;
    private static Logger logger = Logger.getLogger("workflow");
    /**
     * Maps a clone name, taken from its path, to the renamed config file that carries the VM
     * instance UUID; a later path with the same clone name overwrites the earlier entry.
     */
    private Map<String, String> newVmsMap = new HashMap<>();

    /**
     * Sets outcome to FINISHED_OK only after the move and the key-705 write; failures inside the
     * try set FINISHED_FAILED and rethrow.
     */
    @Override
    protected void execImpl(Workflow context) throws Exception {

        // Any workflow other than HyperVCloneWorkflow fails here with a ClassCastException.
        HyperVCloneWorkflow wf = (HyperVCloneWorkflow) context;
        wf.updateTaskStatus(this, "start HyperVCreateFolderStructure");
        dataMap = wf.getDataMap();
        String configFilePath = null;
        // A null flag is treated like true below, so the restart check is skipped only when the
        // flag is explicitly false.
        Boolean systemRestart = (Boolean) dataMap.get(219);
        SnapshotGlobalIdWrapper snapshotId = SnapshotGlobalIdWrapper
                .toSnapshotGlobalIdWrapper(dataMap.get(Integer.valueOf(105)));
        SnapshotAttributes snapAttr = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(snapshotId);
        // A missing snapshot aborts before anything on disk is touched, and without cleanup,
        // because this is outside the try.
        if (snapAttr == null) {
            throw new SnapshotException("Snapshot is not found: " + snapshotId);
        }
        // Used as a case-insensitive substring to tell the VM's own files from snapshot files.
        String vmInstanceId = snapAttr.getVcenterInstanceUUID();
        CloneSnapshotRequestInfo result = wf.getCloneResult();
        List<CloneSnapshotInfo> cloneInfoList = result.getCloneInfo();
        // get(0) throws IndexOutOfBoundsException when the clone info list is empty.
        CloneSnapshotInfo cloneInfo = cloneInfoList.get(0);
        // A set, so duplicate snapshot names collapse and each Snapshots subfolder is requested
        // once per path.
        Set<String> snapshotUUIDs = new HashSet<>();
        boolean createUUIDFolder = false;
        Map<String, ArrayList<String>> filesPerClone = new HashMap<>();
        List<CloneSnapshotFileName> filesInClone = result.getCloneFileNames();
        // First pass over the file names: it only classifies them and does no file I/O.
        for (CloneSnapshotFileName file : filesInClone) {
            assert (file != null);
            // Asserts may be disabled at run time, so this check is what actually skips null
            // entries.
            if (file == null) {
                logger.debug("File name is null in HyperVWorkflow Id : " + wf.getId());
                continue;
            }
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.hyperv.HyperVCreateFolderStructure.Starts");
            String name = file.getNewName();
            assert (name != null);
            assert (vmInstanceId != null);
            // With a blank instance UUID every file is skipped, so no snapshot or UUID folders are
            // planned.
            if ((StringUtils.isBlank(name)) || (StringUtils.isBlank(vmInstanceId))) {
                logger.debug("File name is null in HyperVWorkflow Id : " + wf.getId());
                continue;
            }
            // check if it is an xml file and if not the uuid of VM then this file
            // is needed to create snapshot folder
            // for eg: 980E75F2-7F22-46DB-AB2A-7443BC55BA34_1.xml
            if ((name.toLowerCase().endsWith(".xml")) && (!name.toLowerCase().contains(vmInstanceId.toLowerCase()))) {
                name = HyperVUtil.checkAndReplaceVmConsistentSuffix(name);
                // The base name of the normalized name becomes a folder under Snapshots, e.g.
                // "A.xml" gives "A".
                String fileBaseName = FilenameUtils.getBaseName(name);
                snapshotUUIDs.add(fileBaseName);
            } else if ((HyperVVirtualMachineFile.isBinVsvFile(name))
                    && (name.toLowerCase().contains(vmInstanceId.toLowerCase()))) {
                // A bin or vsv file that names the VM UUID means a folder named after that UUID is
                // needed under Virtual Machines.
                createUUIDFolder = true;
            }
        }

        // Key 702 holds the proposed clone paths, each starting with "/pelvemex/"; when it is
        // null, nothing is created or moved, yet the task still writes an empty map to key 705 and
        // finishes OK.
        List<String> proposedPaths = (List<String>) dataMap.get(702);
        try {
            // Parallel lists: index i of each is one move, and they gather the moves of all
            // proposed paths for a single rename call.
            List<String> srcPaths = new ArrayList<>();
            List<String> destPaths = new ArrayList<>();
            if (proposedPaths != null) {
                // Shared across all paths: once any path's Virtual Machines folder holds a config
                // file, no file is moved for any path.
                boolean renameRequired = true;

                for (String path : proposedPaths) {
                    ArrayList<String> files = new ArrayList<>();
                    // Uses the path before "/pelvemex/" is stripped, because getPathToConfigFile
                    // strips it itself.
                    configFilePath = getPathToConfigFile(path);
                    // replaceFirst drops the first "/pelvemex/" wherever it occurs, e.g.
                    // "/pelvemex/ds/clone1" becomes "ds/clone1". All folder and file paths below are
                    // relative to this.
                    path = path.replaceFirst("/pelvemex/", "");
                    // check whether the Virtual Machines folder already holds a config file
                    if (systemRestart == Boolean.TRUE || systemRestart == null) {
                        // Looks in the Virtual Machines folder beside the directory of the config
                        // file.
                        String filePath = FilenameUtils.getFullPath(configFilePath);
                        filePath += "/Virtual Machines";

                        FileOperationsReaddirResult readDirResult = wf.getFileOperationService().readdir(filePath);
                        // A failed readdir, such as on a first run where the folder is not there
                        // yet, leaves renameRequired unchanged.
                        if (readDirResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                            List<FileAttr> dirEntries = readDirResult.dirEntries;
                            for (FileAttr fileAttr : dirEntries) {
                                if (HyperVVirtualMachineFile.isConfigFile(fileAttr.getName())) {
                                    renameRequired = false;
                                    break;
                                }
                            }
                        }
                    }
                    // create directory structure
                    List<String> foldersToCreate = new ArrayList<>();
                    String virtualMachinePath = path + "/Virtual Machines";
                    foldersToCreate.add(virtualMachinePath);

                    String virtualHardDisksPath = path + "/Virtual Hard Disks";
                    foldersToCreate.add(virtualHardDisksPath);

                    String snapshotsPath = path + "/Snapshots";
                    foldersToCreate.add(snapshotsPath);

                    // mkdir leaves existing folders alone, so a rerun over a partly built tree
                    // goes through.
                    for (String folder : foldersToCreate) {
                        mkdir(folder);
                    }
                    // create uuid folder for snapshots
                    if (!snapshotUUIDs.isEmpty()) {
                        for (String uuid : snapshotUUIDs) {
                            String folder = snapshotsPath + "/" + uuid;
                            mkdir(folder);
                        }
                    }

                    if (createUUIDFolder) {
                        // The UUID folder sits under Virtual Machines, for the bin or vsv files of
                        // the VM itself.
                        String folder = virtualMachinePath + "/" + vmInstanceId;
                        mkdir(folder);
                    }

                    // rename files
                    String cloneName = HyperVUpdateConfigFile.getCloneVMNamefromPath(path);

                    // Second pass over the same file names, now building one move per file for
                    // this path.
                    for (CloneSnapshotFileName file : filesInClone) {
                        String name = file.getNewName();
                        // Config, vmrs and vmgs files take the suffix-normalized name; those
                        // without the VM UUID go flat into Snapshots, those with it into Virtual
                        // Machines.
                        if ((HyperVVirtualMachineFile.isConfigFile(name)) || (HyperVVirtualMachineFile.isVmrsFile(name))
                                || (HyperVVirtualMachineFile.isVmgsFile(name))) {
                            String newName = HyperVUtil.checkAndReplaceVmConsistentSuffix(name);
                            if (!name.toLowerCase().contains(vmInstanceId.toLowerCase())) {
                                srcPaths.add(path + "/" + name);
                                destPaths.add(snapshotsPath + "/" + newName);
                                files.add(snapshotsPath + "/" + newName);
                            } else {
                                srcPaths.add(path + "/" + name);
                                destPaths.add(virtualMachinePath + "/" + newName);
                                files.add(virtualMachinePath + "/" + newName);
                                // Only the config file of the VM itself is recorded in newVmsMap;
                                // vmrs and vmgs files are not.
                                if (HyperVVirtualMachineFile.isConfigFile(name)) {
                                    newVmsMap.put(cloneName, newName);
                                }
                            }

                        } else if (HyperVVirtualMachineFile.isBinVsvFile(name)) {
                            // Bin and vsv files keep their name but land in a subfolder named by
                            // their base name, e.g. "S1.bin" goes to "Snapshots/S1/S1.bin"; the
                            // subfolders are the ones mkdir made above.
                            String fileBaseName = FilenameUtils.getBaseName(name);
                            if (!name.toLowerCase().contains(vmInstanceId.toLowerCase())) {
                                srcPaths.add(path + "/" + name);
                                destPaths.add(snapshotsPath + "/" + fileBaseName + "/" + name);
                                files.add(snapshotsPath + "/" + fileBaseName + "/" + name);
                            } else {
                                srcPaths.add(path + "/" + name);
                                destPaths.add(virtualMachinePath + "/" + fileBaseName + "/" + name);
                                files.add(virtualMachinePath + "/" + fileBaseName + "/" + name);
                            }
                        } else {
                            // Every other file, such as a disk, goes unchanged into Virtual Hard
                            // Disks.
                            srcPaths.add(path + "/" + name);
                            destPaths.add(virtualHardDisksPath + "/" + name);
                            files.add(virtualHardDisksPath + "/" + name);
                        }
                    }
                    // map the cloneName to the list of files in it
                    filesPerClone.put(cloneName, files);
                }

                FileOperationsRenameResult renameResult = null;
                if (renameRequired) {
                    // A single call moves the files for all clones at once.
                    renameResult = wf.getFileOperationService().renameFiles(srcPaths, destPaths);
                }
                // A null result, meaning the rename was skipped, counts as success.
                if (renameResult != null && renameResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    logger.debug("Moving " + srcPaths + " into " + destPaths + " failed. result: "
                            + renameResult.getErrorCode());
                    throw new Exception("Moving " + srcPaths + " into " + destPaths + " failed. result: "
                            + renameResult.getErrorCode().toString());
                } else {
                    logger.debug("Moved " + srcPaths + " to " + destPaths);
                    // The per-clone lists are handed on even when the rename was skipped, since
                    // they give where the files are expected to be.
                    wf.setDestPaths(filesPerClone);
                }
            }
        } catch (Exception e) {
            // With null proposedPaths nothing is deleted; if the cleanup itself throws, its
            // exception replaces e and outcome is not set here.
            cleanUpCloneDirectories(proposedPaths, wf);
            outcome = TaskOutcome.FINISHED_FAILED;
            throw e;
        }
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.hyperv.HyperVCreateFolderStructure.Completed");
        // Publishes the clone-to-config-file map under key 705 for later tasks.
        dataMap.put(705, newVmsMap);
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Joins the proposed path with the config file name from key 228 and strips the first
     * "/pelvemex/", e.g. "/pelvemex/ds/clone1" plus "vm.xml" gives "ds/clone1/vm.xml".
     */
    private String getPathToConfigFile(String proposedPath) throws Exception {
        // Key 228 holds the config file name relative to the clone folder.
        String configFilePath = (String) dataMap.get(228);
        configFilePath = (proposedPath + "/" + configFilePath);
        configFilePath = configFilePath.replaceFirst("/pelvemex/", "");
        if ((configFilePath == null) || (configFilePath.isEmpty())) {
            throw new Exception("Missing config file path");
        }
        return configFilePath;
    }

    /**
     * Makes sure the folder exists: a case-insensitive getattr returning NO_ERROR means it already
     * exists and nothing is done, ERROR_NOENT leads to a create, and any other error or a failed
     * create throws TException.
     */
    private void mkdir(String folder) throws PelvemexThriftException, TException {
        FileOperationsAttrResult readResult = WorkflowHelper.getFileOperationService()
                .getattrCaseInsensitive(folder);

        if (readResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
            if (readResult.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
                FileOperationsCreateResult mkdirResult = WorkflowHelper.getFileOperationService().mkdir(folder);
                if (mkdirResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    throw new TException("Create directory failed with result " + mkdirResult.errorCode.toString());
                }
            } else {
                throw new TException(
                        " Error for directory " + folder + " : error :" + readResult.errorCode.toString());
            }
        }
    }

    /**
     * For each proposed path it strips "/pelvemex/", then deletes the folder recursively if it
     * exists, skips it if it is missing, and only logs any other getattr error.
     */
    private void cleanUpCloneDirectories(List<String> proposedPaths, HyperVCloneWorkflow wf) throws Exception {
        if (proposedPaths != null) {
            for (String path : proposedPaths) {
                try {
                    path = path.replaceFirst("/pelvemex/", "");
                    FileOperationsAttrResult readResult = WorkflowHelper.getFileOperationService().getattrCaseInsensitive(path);
                    if (readResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                        FileOperationsResult deleteResult = wf.getFileOperationService().recursiveDelete(path);
                        if (deleteResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                            String msg = "Failed cleaning up directory : " + path;
                            logger.debug(msg + " result: " + deleteResult.getErrorCode());
                            // This exception is not caught below, so the remaining paths are not
                            // cleaned up.
                            throw new Exception(msg);
                        }
                    } else if (readResult.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
                        continue;
                    } else {
                        logger.debug(" result of cleanUpCloneDirectories for  " + path + " : " +
                                readResult.getErrorCode());
                    }
                } catch (PelvemexThriftException e) {
                    // Rewraps thrift failures as a plain Exception that carries only the message,
                    // not the original cause.
                    throw new Exception(e.getMessage());
                } catch (TException e) {
                    throw new Exception(e.getMessage());
                }
            }
        }
    }
}
