/*
 * Removes sync leftovers once the workflow is done. For a full VM sync it recursively deletes the
 * first clone entry's destination folder. It then unlinks the original VM's renamed files except
 * config and vmrs files, and prunes parent directories left empty; failures there are only logged.
 * Otherwise it may delete the file-level-restore disks, then recursively deletes each clone
 * directory. Directories still present trigger RETRY until the try limit is reached, after which
 * they are logged. NO_ERROR and ERROR_NOENT both count as success, so a repeated run over already
 * deleted paths still succeeds.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.hyperv.model.RenameVmInfo;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.hyperv.HyperVVirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

@XStreamAlias(value = "HyperVSyncVmCleanupTask")
public class HyperVSyncVmCleanupTask extends Task {
	/**
	 * Transient, so it is not serialized; execImpl reassigns it on each run.
	 */
	private transient HyperVSyncVmWorkflow workflow;

	public HyperVSyncVmCleanupTask() {
		tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
		tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
	}

	@Override
	protected void execImpl(Workflow context) throws Exception {
		workflow = (HyperVSyncVmWorkflow) context;
		String message = this.getClass().getSimpleName() + " starts.";
		logDebug(this, workflow.getId(), message);

		List<RenameVmInfo> renameVmInfoList = workflow.getRenameVmInfo();
		CloneSnapshotRequestInfo cloneInfo = workflow.getCloneResult();
		boolean syncFullVm = workflow.isFullVmSync();
		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.SyncVmCleanupTask.Before");

		if (syncFullVm) {
			// Full vmsync case
			// Recursively delete the entire destination folder.
			// Remove this directory using the FileOperationService
			try {
				String destPath = cloneInfo.getCloneInfo().get(0).getDestPath();
				// Strips one trailing slash before deleting, so "d/" becomes "d".
				if (destPath.endsWith("/")) {
					destPath = destPath.substring(0, destPath.length() - 1);
				}
				FileOperationsResult opResult = workflow.getFileOperationService().recursiveDelete(destPath);
				if (!((FileOperationsErrorCode.NO_ERROR == opResult.getErrorCode()) || (FileOperationsErrorCode.ERROR_NOENT == opResult.getErrorCode()))) {
					logDebug(this, workflow.getId(),
							"Failed to delete dir: " + destPath + ", errorCode: " + opResult.getErrorCode());
				}
			} catch (Throwable t) {
				logDebug(this, workflow.getId(), Log.backtrace(t));
			}

			// Delete the original VM's renamed files other than config and vmrs files, then any directories left empty.
			if (renameVmInfoList != null) {
				for (RenameVmInfo info : renameVmInfoList) {
					Map<String, String> origVmBakFiles = info.getOriginalVmFilesMapforRename();
					for (Map.Entry<String, String> entry : origVmBakFiles.entrySet()) {
						try {
							// The map value is the renamed file's path. Config and vmrs files are
							// kept; every other renamed file is unlinked.
							if (!HyperVVirtualMachineFile.isVmrsFile(entry.getValue())
									&& !HyperVVirtualMachineFile.isConfigFile(entry.getValue())) {
								FileOperationsResult opResult = workflow.getFileOperationService().unlink(
										entry.getValue());
								if (!((FileOperationsErrorCode.NO_ERROR == opResult.getErrorCode()) || (FileOperationsErrorCode.ERROR_NOENT == opResult.getErrorCode()))) {
									logDebug(this, workflow.getId(), "Failed to delete file: " + entry.getValue()
											+ ", errorCode: " + opResult.getErrorCode());

								}
								// Runs even when unlink reported an error; a directory that still
								// holds the file is simply not empty and is left alone.
								cleanEmptyDirs(entry.getValue());
							}
						} catch (Throwable T) {
							logDebug(this, workflow.getId(), Log.backtrace(T));
						}
					}
				}
			}
		} else {
			if (workflow.isFileLevelRestore() && workflow.isDeleteFlrDisks()) {
				List<String> flrDisks = workflow.getFlrDiskUncPaths();
				HyperVVirtualMachine.deleteDisksFromStorage(flrDisks);
			}
			// Content only restore.
			List<String> cloneNames = workflow.getCloneNames();
			// An explicit iterator lets successfully deleted names be removed during the loop, so
			// cloneNames ends up holding only the directories that remain.
			Iterator<String> iter = cloneNames.iterator();
			while (iter.hasNext()) {
				String cloneName = iter.next();
				try {
					if (cloneName.endsWith("/")) {
						// Same trailing-slash trim as the full-sync path.
						cloneName = cloneName.substring(0, cloneName.length() - 1);
					}
					FileOperationsResult opResult = workflow.getFileOperationService().recursiveDelete(cloneName);
					if (FileOperationsErrorCode.NO_ERROR == opResult.getErrorCode()
							|| FileOperationsErrorCode.ERROR_NOENT == opResult.getErrorCode()) {
						iter.remove();
					} else {
						logDebug(this, workflow.getId(),
								"Failed to delete dir: " + cloneName + ", errorCode: " + opResult.getErrorCode());
					}
				} catch (Throwable t) {
					logDebug(this, workflow.getId(), Log.backtrace(t));
				}
			}

			// report error if retry is exhausted
			CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.hyperv.HyperVSyncVmCleanupTask.After");
			// Any name left means some directory survived. While getTryCount() is below
			// getTryLimit() the task asks for RETRY and returns early. Once the limit is reached
			// the leftovers are logged and the task still finishes OK.
			if (!cloneNames.isEmpty()) {
				if (getTryCount() < getTryLimit()) {
					logError(this, workflow.getId(), "failed to delete all directories, retry: " + getTryCount());
					outcome = TaskOutcome.RETRY;
					return;
				}
				logError(this, workflow.getId(), cloneNames.toString());
				Log.log(Log.Message.WF_SYNC_VM_CLEANUP_CLONE_DIRS_NOT_DELETED, cloneNames);
			}
		}

		message = this.getClass().getSimpleName() + " completed.";
		logDebug(this, workflow.getId(), message);
		outcome = TaskOutcome.FINISHED_OK;
	}

	/**
	 * Walks the parent directories of path from the deepest upward and removes each one that
	 * readdir shows as empty. Deleting deepest first lets a parent emptied by removing its child
	 * be removed in the next step. For "/a/b/c/f.vhdx" the split gives 5 parts, so i runs 3 then
	 * 2, checking "/a/b/c" then "/a/b"; the top-level "/a" is never touched.
	 */
	void cleanEmptyDirs(String path) throws PelvemexThriftException, TException {
		// Path split
		String[] pathComponents = path.split("/");
		for (int i =  pathComponents.length - 2; i > 1; i--) {
			// Path recomposition
			String pathComponent = pathComponents[0];
			for (int j = 1 ; j <= i ; j++) {
				pathComponent += ("/" + pathComponents[j]);
			}
			// Verify directory emptiness
			FileOperationsReaddirResult result = ServiceFactory.getFileOperationsService().readdir(pathComponent);
			if (result != null) {
				// This will include . and .. aka the current and parent folder part of the linux filesystem
				if (result.numEntries == 2) {
					FileOperationsResult rmDirResult = ServiceFactory.getFileOperationsService().rmdir(pathComponent);
					// A failed or null rmdir reply is only logged; the loop still moves on to the
					// next parent.
					if (rmDirResult == null || rmDirResult.errorCode != FileOperationsErrorCode.NO_ERROR)
						logger.debug(" Failed to delete empty directory " + pathComponent);
				}
			}
		}
	}
}
