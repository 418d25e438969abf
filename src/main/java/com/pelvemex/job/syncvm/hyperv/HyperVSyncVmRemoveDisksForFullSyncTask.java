/*
 * Detaches all disks from each target VM of a Hyper-V sync workflow. Before detaching, it records
 * one path per VM in the workflow's path-to-add-disks map. For a full VM sync, it first checks
 * that no clone destination file already exists outside the VM's own files. The instanceUuids and
 * pelvemexUuids lists are paired by index. Validation, lookup, check and removal errors all go
 * through handleFailure. The removeDisks call is made only when the VM's real manager is a
 * HyperVVirtualMachineManager.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.hyperv.model.RenameVmInfo;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVVirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

@XStreamAlias("HyperVSyncVmRemoveDisksForFullSyncTask")
public class HyperVSyncVmRemoveDisksForFullSyncTask extends Task {

    public HyperVSyncVmRemoveDisksForFullSyncTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }
    
    /**
     * Set at the start of execImpl. getWorkflow, buildFileMappingForFullVmSync and checkVHDs read
     * it, so they must only run after execImpl has assigned it.
     */
    private transient HyperVSyncVmWorkflow workflow = null;
    /**
     * Recomputed at the start of every run from isSystemRestarted(workflow, true).
     */
    private boolean systemRestarted = false;
    
    @Override
    protected void execImpl(Workflow context) throws Exception {
        workflow = (HyperVSyncVmWorkflow) context;
        systemRestarted = isSystemRestarted(workflow, true);
                
        String message = getClass().getSimpleName() + " starts.";
        getWorkflow().updateTaskStatus(this, message);
        logDebug(this, getWorkflow().getId(), message);

        List<String> instanceUuids = getWorkflow().getTargetVmIds();
        List<String> pelvemexUuids = getWorkflow().getTargetVmPelvemexUuids();
        
        // An empty string means no error. Each later check overwrites it, so when both lists are
        // empty only the pelvemexUuids message is reported.
        String validationError = new String();
        if (CollectionUtils.isEmpty(instanceUuids)) {
            validationError = "InstanceUuids null or empty";
        }

        if (CollectionUtils.isEmpty(pelvemexUuids)) {
            validationError = "pelvemexUuids null or empty";
        }

        // The size check runs only when both lists are non-empty. The loop below pairs
        // instanceUuids and pelvemexUuids by index, so their lengths must match.
        if (!CollectionUtils.isEmpty(instanceUuids) && !CollectionUtils.isEmpty(pelvemexUuids)
                && instanceUuids.size() != pelvemexUuids.size()) {
            validationError = "instanceUuids size mismatches with pelvemexUuids.";
        }

        if (!StringUtils.isEmpty(validationError)) {
            logError(this, getWorkflow().getId(), validationError);
            handleFailure(getWorkflow(), validationError);
        }

        boolean fullVmSync = getWorkflow().isFullVmSync();
        
        CrashpointManagerImpl.getInstance()
                .debugPoint("com.pelvemex.job.syncvm.hyperv.HyperVSyncVmRemoveDisksForFullSyncTask.Before");

        // Index i reads both lists, which relies on the equal-size check above.
        for (int i = 0; i < instanceUuids.size(); i++) {
            String instanceUuid = instanceUuids.get(i);
            String pelvemexUuid = pelvemexUuids.get(i);

            VirtualMachine vm = getWorkflow().getHypervisorMultiplexor().virtualMachineByUuid(instanceUuid);
            if (vm == null) {
              String possibleReason = "Failed to find virtual machine with vmUuid: " + instanceUuid;
              message = Log.log(Log.Message.WF_SYNC_VM_RENAME_FILES_INVALID_ARGUMENT, new Object[]{possibleReason});
              logError(this, getWorkflow().getId(), message);
              handleFailure(getWorkflow(), message);
            }
	    
	        // Collects the display path of every non-null disk. These are the paths handed to
	        // removeDisks.
	        List<String> disksToRemove = new ArrayList<>();

	        Map<String, String> pathsToAddDisksTemp = workflow.getPathToAddDisks();
	        for(VirtualDisk disk: vm.disks()){
	            if(disk == null){
	                continue;
	            }
	            // Only a blank entry is filled, so the first non-null disk wins. For example, with
	            // disks A and B and no entry for this VM, the map keeps A's display path.
	            if(pathsToAddDisksTemp != null){
	    	        String path = pathsToAddDisksTemp.get(instanceUuid);
	        	    if(StringUtils.isBlank(path)){
	                    pathsToAddDisksTemp.put(instanceUuid, disk.displayPath());
	        	    }
	        	}
	            disksToRemove.add(disk.displayPath());
	        }

	        List<String> removeDisks = disksToRemove;
	        
	        // If no disk filled the entry, the VM's config file host path is stored instead. This
	        // casts the VM to HyperVVirtualMachine.
	        if(pathsToAddDisksTemp != null){
		        String path = pathsToAddDisksTemp.get(instanceUuid);
	            if(StringUtils.isBlank(path)){
	                pathsToAddDisksTemp.put(instanceUuid, ((HyperVVirtualMachine) vm).getConfigFileHostPath());
	            }
	        }
	
	        // The map is written back to the workflow, so the entries recorded here are kept on
	        // it. A null map is stored back as null.
	        workflow.setPathToAddDisks(pathsToAddDisksTemp);
	        
	        VirtualMachineManager virtualMachineManager = workflow.getHypervisorMultiplexor().getRealManagerForVM(instanceUuid);
	        
	        // A VM with no disks only gets a debug log. It skips both the full-sync check and the
	        // removal.
	        if(removeDisks.isEmpty()){
	            String errorMessage = "Vm : " + vm.name() + " has no files to remove. Omitting call to THS for removing disks"; 
	            logger.debug(errorMessage);
	        } else {
	            // The collision check runs before removeDisks. This means handleFailure is reached
	            // for an existing clone destination before any disk of this VM is detached.
	            if(fullVmSync) {
	                try {
	                    CloneSnapshotRequestInfo info = workflow.getCloneResult();
	                    RenameVmInfo renameInfo = buildFileMappingForFullVmSync(vm, info, workflow);
	                    checkVHDs(vm, renameInfo);
	                } catch (SyncVmException ex){
		            logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
		            handleFailure(getWorkflow(), new SyncVmException(ex.getMessage()));
	                }
	            }
	            // For any other manager type, nothing is removed and the loop continues. The task
	            // still ends as FINISHED_OK.
	            if(virtualMachineManager instanceof HyperVVirtualMachineManager){
	            	HyperVVirtualMachineManager manager = (HyperVVirtualMachineManager) virtualMachineManager;
	            	HyperVVirtualMachine hvm = (HyperVVirtualMachine)vm;
	            	try {
	                        hvm.removeDisks(removeDisks);
	            	} catch (VirtualMachineOperationException ex) {
			            logDebug(this, getWorkflow().getId(), Log.backtrace(ex));
			            handleFailure(getWorkflow(), new VirtualMachineOperationException(ex.getMessage()));
	            	}
	            }
	        }
        }

        CrashpointManagerImpl.getInstance()
                .debugPoint("com.pelvemex.job.syncvm.hyperv.HyperVSyncVmRemoveDisksForFullSyncTask.After");

        message = getClass().getSimpleName() + " completed.";
        logDebug(this, getWorkflow().getId(), message);
        getWorkflow().updateTaskStatus(this, message);
        outcome = TaskOutcome.FINISHED_OK;
    }

    public HyperVSyncVmWorkflow getWorkflow() {
        return workflow;
    }
    
    /**
     * Fills a RenameVmInfo with the VM UUID, the original files from snapshotFiles(false), and the
     * clone file name map derived from the clone result. Any exception raised while doing this,
     * including IncompleteVmException, is logged and rethrown wrapped in a SyncVmException.
     */
    RenameVmInfo buildFileMappingForFullVmSync(VirtualMachine vm, CloneSnapshotRequestInfo info, HyperVSyncVmWorkflow wf) throws SyncVmException, PelvemexThriftException, TException {
        
        RenameVmInfo result = new RenameVmInfo();
        result.setInstanceUuid(vm.uuid());
        
        // process the files
        try {
            result.setOriginalFiles(vm.snapshotFiles(false));
            result.setCloneFileNamesMap(info, vm, wf);
        } catch(IncompleteVmException ex){
            logDebug(this, getWorkflow().getId(), ex.getMessage());
            throw new SyncVmException(ex);
        } catch (Exception ex) {
            logDebug(this, getWorkflow().getId(), ex.getMessage());
            throw new SyncVmException(ex);
        }
        
    return result;
    }

    /**
     * Fails if any clone destination file that is not one of the VM's original files
     * already exists on the file system.
     */
    void checkVHDs(VirtualMachine vm, RenameVmInfo renameInfo) throws SyncVmException {

        // Only the keys of the original-files map are compared below.
        List<String> origSrcFileNames = new ArrayList<String>();
        Map<String, String> origVmFilesMap = renameInfo.getOriginalVmFilesMapforRename();
        Map<String, String> cloneFilesRenameMap = renameInfo.getCloneFilesMapforRename();
               
        for(Map.Entry<String, String> entry: origVmFilesMap.entrySet()){
            origSrcFileNames.add(entry.getKey());
        }
        logDebug(this, getWorkflow().getId(), "origSrcFiles: " + origSrcFileNames);
        
        List<String> cloneDestFileNames = new ArrayList<String>();
        
        for(Map.Entry<String, String> entry: cloneFilesRenameMap.entrySet()){
            // A single entry with a blank source or destination fails the whole check.
            if (entry== null || StringUtils.isBlank(entry.getKey()) || StringUtils.isBlank(entry.getValue())){
                logError(this, getWorkflow().getId(), "Destination path for renaming file is null or blank");
                throw new SyncVmException("Destination path for renaming file is null or blank");
            }
            // Destinations are passed through checkAndReplaceVmConsistentSuffix before the
            // comparison, so they are compared in their normalized form.
            cloneDestFileNames.add(HyperVUtil.checkAndReplaceVmConsistentSuffix(entry.getValue()));
        }
        
        logDebug(this, getWorkflow().getId(), "cloneDestFiles: " + cloneDestFileNames);
        
        // Set difference using equals, which is case-sensitive. For example, destinations [a.vhdx,
        // c.vhdx] minus originals [a.vhdx] leave [c.vhdx], and only c.vhdx is probed on disk.
        List<String> danglingVhds = new ArrayList<String>();
        danglingVhds.addAll(cloneDestFileNames);
        danglingVhds.removeAll(origSrcFileNames);
        
        logDebug(this, getWorkflow().getId(), "danglingVhds: " + danglingVhds);
        
        for(String danglingVhd : danglingVhds){
            try {
                // A null result or NO_ERROR is treated as "the file exists". Any other error code
                // counts as absent, and the next path is checked.
                FileOperationsAttrResult result = ServiceFactory.getFileOperationsService().getattrCaseInsensitive(danglingVhd);
                if (result == null || result.errorCode == FileOperationsErrorCode.NO_ERROR){
                    logError(this, getWorkflow().getId(), "Clone destination already exists: " + danglingVhd);
                    throw new SyncVmException("Disk "+ danglingVhd + " already exists. But, it is not attached to "+ vm.name() + ". It might be attached to other vm.");
                }
            } catch(Exception ex) {
                throw new SyncVmException(ex);
            }
        }
    }
}
