/*
 * Abstract base for the sync-VM rename-files step that supplies helpers for subclasses. It groups
 * newly created file IDs by VM instance, writes the added disks into a VM's file-level restore
 * configuration, and rewrites the UUID association for a target VM as a LIVE VM of SYNC_VM
 * generation. The task always reports that it must be persisted, and it uses the same configured
 * retry limit and delay as the other sync-VM tasks. Errors from the configuration manager or the
 * UUID association are wrapped in SyncVmException.
 */
package com.pelvemex.job.syncvm;

import com.google.gson.Gson;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.config.model.SyncVmConfig;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Update the PelvemexUuidAssociation for new VM
 */
public abstract class BaseSyncVmRenameFilesTask extends Task {

    @Override
    public boolean persistRequired() {
        return true;
    }

    /**
     * Returns the current wall-clock time on every call, not a stored value.
     */
    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    public BaseSyncVmRenameFilesTask() {
        super();
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    /**
     * Pairs a source file with its destination; toString renders both fields as JSON, and Gson
     * leaves out null fields by default.
     */
    public class DiskInfo {
        public String sourceFile;
        public String destFile;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Cloned VM file information class.
     */
    public class UpdateFileInfo {
        private String vmInstanceUuid;
        private String vmPelvemexUuid;
        /**
         * Starts as an empty mutable list so buildVmUpdatedFileIdMap can append to it; setFileIds
         * replaces it entirely.
         */
        private List<Long> fileIds = new ArrayList<>();

        public UpdateFileInfo(String vmInstId, String pelvemexUuid) {
            vmInstanceUuid = vmInstId;
            vmPelvemexUuid = pelvemexUuid;
        }

        public String getVmInstanceUuid() {
            return vmInstanceUuid;
        }

        public void setVmInstanceUuid(String vmInstanceUuid) {
            this.vmInstanceUuid = vmInstanceUuid;
        }

        public String getVmPelvemexUuid() {
            return vmPelvemexUuid;
        }

        public void setVmPelvemexUuid(String vmPelvemexUuid) {
            this.vmPelvemexUuid = vmPelvemexUuid;
        }

        public List<Long> getFileIds() {
            return fileIds;
        }

        public void setFileIds(List<Long> fileIds) {
            this.fileIds = fileIds;
        }
    }

    /**
     * Build list of VM related field information from the updated files list.
     *
     * @return Map of VM instance UUID vs UpdateFileInfo.
     */
    protected Map<String, UpdateFileInfo> buildVmUpdatedFileIdMap(List<Long> newFileIds, List<String> vmInstanceUuids, List<String> vmPelvemexUuids) {
        // The three lists are parallel by index, and the loop length comes from newFileIds, so the
        // other two lists must be at least as long. For example, ids [10,11,12], instances [A,A,B]
        // and pelvemex UUIDs [p,p,q] give A→{p,[10,11]} and B→{q,[12]}. Each VM keeps the pelvemex
        // UUID from its first occurrence.
        Map<String, UpdateFileInfo> vmFileIdMap = new HashMap<>();
        for (int i = 0; i < newFileIds.size(); i++) {
            UpdateFileInfo updateFileInfo = vmFileIdMap.get(vmInstanceUuids.get(i));
            if (updateFileInfo == null) {
                updateFileInfo = new UpdateFileInfo(vmInstanceUuids.get(i), vmPelvemexUuids.get(i));
                vmFileIdMap.put(vmInstanceUuids.get(i), updateFileInfo);
            }
            updateFileInfo.getFileIds().add(newFileIds.get(i));
        }
        return vmFileIdMap;
    }

    /**
     * Add recovered disks to the fileLevelRestoreConfig.
     *
     * @param wf the sync VM workflow
     * @param replaceDiskInfo the replaced disk information
     * @throws SyncVmException
     */
    @SuppressWarnings("unchecked")
    protected void persistFlrDiskInfo(BaseSyncVmWorkflow wf, List<ReplaceDiskInfo> replaceDiskInfo) throws SyncVmException {

        assert (replaceDiskInfo != null) : "replaceDiskInfo is null.";
        assert (!replaceDiskInfo.isEmpty()) : "replaceDiskInfo is empty.";

        String vmInstanceUuid = null;
        List<VirtualDisk> disks = new ArrayList<>();

        // One timestamp is shared by every disk added in this call.
        Date now = Calendar.getInstance().getTime();
        for (int i = 0; i < replaceDiskInfo.size(); i++) {

            List<String> destFiles = replaceDiskInfo.get(i).getDestFiles();
            assert (!CollectionUtils.isEmpty(destFiles)) : "destFiles is null or empty";

            for (int j = 0; j < destFiles.size(); j++) {

                // Files ending in "-flat.vmdk" are skipped, ignoring case and surrounding
                // whitespace. The index j still selects the matching disk label, so diskLabels
                // must stay parallel to destFiles.
                if (destFiles.get(j).trim().toLowerCase().endsWith("-flat.vmdk")) {
                    continue;
                }

                SyncVmConfig vmConfig = new SyncVmConfig();
                vmConfig.setDiskAutoDetach(wf.isDiskAutoDetach());
                vmConfig.setDiskAutoDetachInMinutes(wf.getDiskAutoDetachInMinutes());
                vmConfig.setDiskWhenAdded(now);

                ReplaceDiskInfo diskInfo = replaceDiskInfo.get(i);
                // Overwritten for each disk kept, so the final update uses the instance UUID of
                // the last disk processed.
                vmInstanceUuid = diskInfo.getInstanceUuid();

                VmConfigManagerImpl.FileLevelRestoreDisk vd = new VmConfigManagerImpl.FileLevelRestoreDisk(diskInfo.getDiskLabels().get(j),
                        diskInfo.getDestFiles().get(j), vmInstanceUuid, null, vmConfig);

                disks.add(vd);
            }
        }

        logger.debug(disks);

        // When every file was a flat extent, no configuration update is made.
        if (!disks.isEmpty()) {

            assert (StringUtils.isNotBlank(vmInstanceUuid)) : "vmInstanceUuid is invalid.";

            try {
                VmConfigManagerImpl.getInstance().updateSyncVmFlrConfig(vmInstanceUuid, disks, false);
            } catch (Exception ex) {
                logDebug(this, wf.getId(), Log.backtrace(ex));
                // Only the exception's message is carried into the SyncVmException; the backtrace
                // is logged just above.
                throw new SyncVmException(ex.getMessage());
            }
        }
    }

    /**
     * Update pelvemex UUID in the database for target VM.
     *
     * @param wf
     * @param vmPelvemexUuid
     * @param vmInstanceUuid
     * @param newFileIds
     * @return true when the association was updated
     * @throws SyncVmException
     */
    public boolean updatePelvemexUuid(Workflow wf, String vmPelvemexUuid, String vmInstanceUuid, List<Long> newFileIds) throws SyncVmException {
        try {
            // Set new VM identifier in the UUID association.
            logInfo(this, wf.getId(), "updating pelvemexUUID: " + vmPelvemexUuid + ", with new file IDs: " + newFileIds);
            // The record replaces the VM's file IDs with newFileIds, tagged with SYNC_VM
            // generation and VM type LIVE.
            UuidAssociation.UuidAssocRecord newUuidAssocRec = new UuidAssociation.UuidAssocRecord(vmPelvemexUuid, vmInstanceUuid, newFileIds,
                    UuidAssociation.UuidAssocRecord.GenerationType.SYNC_VM);
            newUuidAssocRec.setVmType(VirtualMachineType.LIVE);
            wf.getUuidAssocation().updateUuidAssociation(newUuidAssocRec);

            logInfo(this, wf.getId(), "updated pelvemexUUID: " + vmPelvemexUuid + ", with new file IDs: " + newFileIds);
            // The method never returns false; any failure is logged and rethrown as a
            // SyncVmException wrapping the cause.
            return true;
        } catch (Exception ex) {
            logError(this, wf.getId(), Log.backtrace(ex));
            throw new SyncVmException(ex);
        }
    }
}
