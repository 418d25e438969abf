/*
 * Rewrites each clone's VM config file so that scsi disk fileName entries holding absolute
 * /vmfs/volumes/ paths hold a path relative to the clone's own files. execImpl validates the clone
 * names, config file name and VM UUID from the workflow. When clones are added to inventory it
 * then resolves a VMM and destination datastore; otherwise it goes on with no datastore.
 * removeAbsolutePath lists each clone's files, sorted with the most path parts first.
 * processVmConfigFiles reads each config file, rewrites it line by line through updateVmConfigFile
 * and updateALine, and writes it back only when a line changed. Validation and file failures are
 * recorded as FINISHED_FAILED with an IllegalArgumentException rather than thrown.
 */
package com.pelvemex.job.snapshot;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.VirtualMachineManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Remove Absolute Disk Path in the clone VMs.
 * <p>
 * Example:
 * scsi1:2.fileName = "/vmfs/volumes/datastore1/clone-01/my-clone-vms-00002.vmdk"
 * to
 * scsi1:2.fileName = "my-clone-vms-00002.vmdk"
 */
public class RemoveAbsoluteDiskPathTask extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Filled from the workflow in execImpl and read again by removeAbsolutePathForClone, so
     * execImpl must run first.
     */
    Map<Integer, Object> dataMap = null;
    /**
     * Overwritten from the CloneWorkflow on each run. True routes through the VMM and datastore
     * lookup; false rewrites files with no datastore mount directory.
     */
    protected boolean addToInventory = true;

    @Override
    protected void execImpl(Workflow context) throws Exception {
        logger.debug("RemoveAbsoluteDiskPathTask starts.");
        context.updateTaskStatus(this, "start");

        // The context must be a CloneWorkflow, otherwise this cast fails.
        addToInventory = ((CloneWorkflow) context).addToInventory;

        dataMap = context.getDataMap();
        // Key 210 holds the clone results as tuples, and only their normalized names are used
        // here.
        List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
        List<String> cloneVmNames = SnapshotUtils.normalizedCloneNames(resultList);
        if (cloneVmNames.isEmpty()) {
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, new Object[]{"No clone is created, just return."});

            setLastKnownException(new IllegalArgumentException("CloneNames attribute is invalid."));
            setOutcome(TaskOutcome.FINISHED_FAILED);
            return;
        }

        logger.debug("cloneVmNames: " + cloneVmNames.toString());
        final String configFilename = (String) dataMap.get(228);
        if (StringUtils.isBlank(configFilename)) {
            setLastKnownException(new IllegalArgumentException("ConfigFilename attribute is empty."));
            setOutcome(TaskOutcome.FINISHED_FAILED);
            return;
        }

        logger.debug("configFilename: " + configFilename);

        final String vmUuid = WorkflowHelper.getVMUUID(context, this);
        if (StringUtils.isBlank(vmUuid)) {
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException("Failed to find VM UUID."));
            return;
        }

        logger.debug("vmUuid: " + vmUuid);
        // Set to OK before the rewrite so the helpers only ever need to downgrade it to
        // FINISHED_FAILED. They return early, and the "finished" status update below still runs
        // after a failure.
        setOutcome(TaskOutcome.FINISHED_OK);
        if (addToInventory) {
            removeAbsolutePathForClone(context, vmUuid, cloneVmNames, configFilename);
        } else {
            removeAbsolutePath(cloneVmNames, configFilename, null);
        }
        context.updateTaskStatus(this, "finished");
        logger.debug("RemoveAbsoluteDiskPathTask finished.");
    }


    /**
     * Each check fails the task and returns before the next: the VMM for the UUID and clones, the
     * CloneDestParam under key 235, its datastore name, then the datastore itself. Only the
     * datastore's relative mount directory is used later.
     */
    private void removeAbsolutePathForClone(Workflow context, final String vmUuid, List<String> cloneVmNames,
        final String configFilename) {
        final VirtualMachineManager vmm = WorkflowHelper.getVMM(context, this, vmUuid, cloneVmNames);
        if (vmm == null) {
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException("Failed to find VirtualMachineManager."));
            return;
        }

        logger.debug("vmm name: " + vmm.managerName());
        final CloneDestParam dest = (CloneDestParam) dataMap.get(235);
        if (dest == null) {
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException("CloneDestParam is invalid."));
            return;
        }

        logger.debug("cloneDestParam: " + dest);
        final String datastoreName = dest.getDatastoreName();
        if (StringUtils.isBlank(datastoreName)) {
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException("CloneDestParam.datastoreName is invalid."));
            return;
        }

        logger.debug("ds name: " + datastoreName);
        Datastore ds = WorkflowHelper.getHypervisorMultiplexor().getDatastoreByName(datastoreName);
        if (ds == null) {
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException("Failed to find datastore '" + datastoreName + "'"));
            return;
        }

        logger.debug("ds: " + ds);
        removeAbsolutePath(cloneVmNames, configFilename, ds);
    }

    private void removeAbsolutePath(List<String> cloneVmNames, final String configFilename, Datastore ds) {
        Map<String, List<String>> vmFilesMap = null;
        try {
            // With no datastore, both the file listing and the config path resolution run with a
            // null mount directory.
            if (ds != null) {
                vmFilesMap = getVmsFiles(ds.getRelativeMountDirectory(), cloneVmNames);
            } else {
                vmFilesMap = getVmsFiles(null, cloneVmNames);
            }
        } catch (Exception ex) {
            // A failure while listing files skips processVmConfigFiles entirely, so no config file
            // is touched.
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException(
                    "Failed to find files for clone VMs, potential reason: " + Util.getMessage(ex)));
            return;

        }

        assert vmFilesMap != null : "vmFilesMap attribute is null.";
        logger.debug(vmFilesMap);
        try {
            processVmConfigFiles(cloneVmNames, configFilename, ds, vmFilesMap);
        } catch (Exception ex) {
            // Config files already written for earlier clones stay written; the failure only stops
            // the clones after the failing one.
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException("Failed to process VM config file, potential reason: "
                + ex.getMessage()));
            return;

        }
    }

    /**
     * POJOfy
     */
    HypervisorMultiplexorManager getHypervisorMultiplexor() {
        return WorkflowHelper.getHypervisorMultiplexor();
    }

    /**
     * get files info for each VM
     *
     * @return map<vm path, vm files>
     */
    Map<String, List<String>> getVmsFiles(String dsRelativeMountDirectory, List<String> vmNames) throws Exception {

        assert CollectionUtils.isNotEmpty(vmNames) : "vmNames attribute is null or empty.";

        // Keys are the paths from getVmNameWithSubmount, not the plain names. Two names giving the
        // same path share one list, which is sorted again after each addition.
        final Map<String, List<String>> result = new HashMap<String, List<String>>();

        for (final String vmName : vmNames) {
            final String vmPath = SnapshotUtils.getVmNameWithSubmount(vmName, dsRelativeMountDirectory);

            List<String> files = result.get(vmPath);

            if (files == null) {
                files = new ArrayList<String>();
                result.put(vmPath, files);
            }

            logger.debug("vmPath: " + vmPath);
            // The list is handed to readVmFiles and then sorted, so updateALine tries longer
            // relative paths before shorter ones.
            SnapshotUtils.readVmFiles(files, vmPath, vmName, logger);
            sortFiles(files);
        }

        return result;
    }

    /**
     * Process VM config files
     *
     * @param cloneVmNames
     */
    public void processVmConfigFiles(List<String> cloneVmNames, final String configFilename, Datastore ds,
        Map<String, List<String>> vmFilesMap) throws Exception {

        // The same limit caps the read and rejects any reported file size above it.
        final long maxFileReadSize = Constants.getFileMaxReadSize();

        String relativeMountDirectory = null;
        if (ds != null) {
            relativeMountDirectory = ds.getRelativeMountDirectory();
        }

        for (final String cloneVmName : cloneVmNames) {
            // The config file is looked for under a folder named after the clone.
            // getRealFilePathForClone turns that relative name, with the mount directory or null,
            // into the path given to the file service.
            final String filename = cloneVmName + File.separator + configFilename;
            final String configFilepath = VCenterCacheInstance.getRealFilePathForClone(filename, relativeMountDirectory);

            List<Byte> contents = null;
            final FileOperationsResult readResult =
                WorkflowHelper.getFileOperationService().read(configFilepath, maxFileReadSize);

            if (FileOperationsErrorCode.NO_ERROR == readResult.getErrorCode()) {
                final long fileSize = readResult.getFileSize();
                // An empty file is skipped with no write, and the loop moves on to the next clone.
                if (fileSize == 0) {
                    Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, new Object[]{"File size is zero. Do nothing."});
                    continue;
                }

                if (fileSize > maxFileReadSize) {
                    throw new Exception("File size is too large and unsupported.");
                }

                contents = readResult.getContents();
                if (contents == null || contents.isEmpty()) {
                    throw new Exception("Content of file is empty.");
                }

                final UpdateVmConfigResult updateResult = updateVmConfigFile(cloneVmName, vmFilesMap, contents);
                logger.debug(updateResult.getCode());

                // Only OK is written back; OK_NO_CHANGE leaves the file as it is on disk and
                // FAIL_UPDATE fails the task.
                if (UpdateVmConfigResultEnum.OK == updateResult.getCode()) {
                    final FileOperationsResult opResult =
                        WorkflowHelper.getFileOperationService().write(configFilepath, updateResult.getData());

                    // A null result from the write is treated as a failed write.
                    if (opResult == null || opResult.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                        throw new Exception("Write file " + configFilepath + " failed with error code: " +
                            (opResult == null ? null : opResult.getErrorCode()));
                    }

                    Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_WRITE_FILE_OK, new Object[]{configFilepath});
                } else if (UpdateVmConfigResultEnum.FAIL_UPDATE == updateResult.getCode()) {
                    throw new Exception("Update file " + configFilepath + " failed.");
                }
            }  else {
                // A read error ends the whole loop, not just this clone.
                throw new Exception("Read file " + configFilepath + " failed with error code: " + readResult.getErrorCode());
            }
        }
    }

    /**
     * Update VM config file if it has absolute path.
     * <p>
     * Sample:
     * scsi1:2.fileName = "/vmfs/volumes/datastore1/clone-01/my-clone-vms-00002.vmdk"
     *
     * @param contents byte buffer of file content.
     * @return UpdateVmConfigResult
     */
    UpdateVmConfigResult updateVmConfigFile(String cloneVmName,
        Map<String, List<String>> vmFilesMap, List<Byte> contents) {

        logger.debug("UpdateFile: " + cloneVmName);

        boolean hasChanged = false;
        final List<Byte> resultContents = new ArrayList<Byte>(); // length not needed

        try {
            // bytes of the current line
            final List<Byte> originalData = new ArrayList<Byte>();

            // Bytes gather in originalData until a newline, so each line, including its '\n', is
            // decoded, possibly replaced, and re-encoded as one unit.
            byte ch = 0;
            for (int i = 0; i < contents.size(); i++) {
                ch = contents.get(i);

                originalData.add(ch);

                if ((char) ch == '\n') {
                    // a full line is buffered; process it.
                    String updatedContents = new String(SnapshotUtils.toByteArray(originalData));
                    if (updatedContents.length() > 0) {

                        // scsi1:2.fileName = "/vmfs/volumes/datastore1/clone-01/my-clone-vms-00002.vmdk"
                        int endIndex = updatedContents.indexOf("=");
                        // endIndex > 0 needs a non-empty key before the first '='. A line that
                        // starts with '=' or has no '=' is copied through as decoded.
                        if (endIndex > 0) {
                            String keyPart = updatedContents.substring(0, endIndex);

                            assert keyPart != null : "keyPart is invalid.";

                            // scsi1:2.fileName
                            keyPart = keyPart.trim();

                            // Example: scsi1:2.fileName is checked, while ide0:0.fileName or
                            // scsi1:2.deviceType are copied as they are.
                            if (keyPart.startsWith("scsi") && keyPart.endsWith(".fileName")) {
                                final List<String> files = vmFilesMap.get(cloneVmName);
                                assert CollectionUtils.isNotEmpty(files);

                                final String lineContents = updateALine(updatedContents, cloneVmName, files);

                                if (lineContents != null) {

                                    updatedContents = lineContents;
                                    hasChanged = true;
                                }
                            }
                        }

                        // append the line, updated if it held an absolute path.
                        for (byte aByte : updatedContents.getBytes()) {
                            resultContents.add(aByte);
                        }
                    } else {
                        // keep the line unchanged
                        for (Byte aByte : originalData) {
                            resultContents.add(aByte);
                        }
                    }

                    originalData.clear();
                }
            }

            // keep the last line without trailing newline unchanged
            for (Byte aByte : originalData) {
                resultContents.add(aByte);
            }
        } catch (Exception ex) {
            logger.warn("updateFile failed, " + Log.backtrace(ex));

            // On any exception the partly built contents come back with FAIL_UPDATE, which
            // processVmConfigFiles turns into a thrown failure without writing.
            return new UpdateVmConfigResult(resultContents, UpdateVmConfigResultEnum.FAIL_UPDATE);
        }

        // OK only if at least one line was rewritten; otherwise OK_NO_CHANGE, and the caller skips
        // the write.
        if (hasChanged) {
            return new UpdateVmConfigResult(resultContents, UpdateVmConfigResultEnum.OK);
        }

        return new UpdateVmConfigResult(resultContents, UpdateVmConfigResultEnum.OK_NO_CHANGE);
    }

    /**
     * Updates a line of VM config file
     *
     * @param line string
     * @param cloneVmName
     * @return line if it has absolute path otherwise null
     */
    String updateALine(String line, String cloneVmName, List<String> files) {

        logger.debug("before: " + line);
        final StringBuilder buf = new StringBuilder();

        // scsi1:2.fileName = "/vmfs/volumes/datastore1/clone-01/my-clone-vms-00002.vmdk"
        int endIndex = line.indexOf("=");
        // Only the first '=' splits key from value; updateVmConfigFile has already checked that it
        // sits past index 0.
        String keyPart = line.substring(0, endIndex).trim();
        String valuePart = line.substring(endIndex + 1, line.length()).trim();
        // remove double quotes
        valuePart = valuePart.replaceAll("\"", "");

        String matchedFilename = null;
        // if it's absolute path
        if (valuePart.startsWith("/vmfs/volumes/")) {
            for (String filename : files) {
                // The first file in the list that ends the value after a "/" wins. Files come sorted
                // with most path parts first, so a longer match such as clone-01/disk.vmdk is
                // tried before disk.vmdk.
                if (valuePart.endsWith("/" + filename)) {
                    // target value found
                    matchedFilename = filename;
                    break;
                }
            }
        }

        boolean hasChanged = false;

        // Example: key scsi1:2.fileName with match my-clone-vms-00002.vmdk gives scsi1:2.fileName
        // = "my-clone-vms-00002.vmdk" plus '\n', whatever spacing the original line had.
        if (StringUtils.isNotBlank(matchedFilename)) {
            buf.append(keyPart);
            buf.append(" = \"");
            buf.append(matchedFilename);
            buf.append("\"\n");

            line = buf.toString();
            hasChanged = true;
        }

        assert StringUtils.isNotBlank(line) : "updatedLine is invalid.";
        logger.debug("after: " + line);

        if (hasChanged) {
            return line;
        }

        // Null tells updateVmConfigFile to keep the line it decoded.
        return null;
    }

    /**
     * Sort the given files with the one with most number of /es first.
     *
     * @param files
     */
    void sortFiles(List<String> files) {
        // Collections.sort is stable, so files with equal part counts keep the order readVmFiles
        // gave them.
        Collections.sort(files, new FilepathComparator());
    }

    /**
     * Compare the two files: the one with more number of /es precedes the
     * file with less number of /es.
     */
    class FilepathComparator implements Comparator<String> {
        public int compare(String path1, String path2) {
            // Example: clone-01/disk.vmdk splits into 2 parts and disk.vmdk into 1, so the result
            // is 1 - 2 = -1 and the longer path sorts first. Equal counts return 0.
            final String[] partsOne = path1.split(File.separator);
            final String[] partsTwo = path2.split(File.separator);

            int partsOneCount = 0;
            if (partsOne != null) {
                partsOneCount = partsOne.length;
            }

            int partsTwoCount = 0;
            if (partsTwo != null) {
                partsTwoCount = partsTwo.length;
            }

            return partsTwoCount - partsOneCount;
        }
    }
}
