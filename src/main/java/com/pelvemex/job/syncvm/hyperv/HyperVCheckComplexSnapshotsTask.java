/*
 * Fails the sync when any cloned VHD or VHDX disk reports a parent disk, meaning it is a
 * differencing disk or checkpoint. It reads the clone result saved on the workflow and builds each
 * disk's path from the first clone entry's destination path. It then asks the file share service
 * for that disk's parent information. Files whose names end in neither extension are skipped. Any
 * exception inside the scan sets the outcome to FINISHED_FAILED, records the exception and is
 * rethrown; a clean scan ends with FINISHED_OK.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotInfo;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileShareErrorCode;
import com.pelvemex.ipc.generated.ParentVhdInfo;
import com.pelvemex.ipc.generated.ParentVhdxInfo;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Check if complex snapshot/differencing disk exists.
 */
public class HyperVCheckComplexSnapshotsTask extends Task {
	/**
	 * Transient, so it is not serialized with the task; execImpl reassigns it on every run before
	 * anything reads it through getWorkflow.
	 */
	protected transient HyperVSyncVmWorkflow workflow;
	private boolean systemRestarted = false;

	public HyperVCheckComplexSnapshotsTask() {
		// Retry count and delay come from the shared clone retry settings, the same keys the other
		// sync tasks in this package use.
		tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
		tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
	}

	@Override
	protected void execImpl(Workflow context) throws Exception {
		workflow = (HyperVSyncVmWorkflow) context;
		String message = this.getClass().getSimpleName() + " starts.";
		workflow.updateTaskStatus(this, message);
		logDebug(this, workflow.getId(), message);

		CloneSnapshotRequestInfo info = workflow.getCloneResult();
		List<CloneSnapshotInfo> clist = info.getCloneInfo();

		// Only the first clone entry's destination path is used for every file, so the clone info
		// list must hold at least one entry.
		CloneSnapshotInfo c = clist.get(0);
		ParentVhdxInfo parent;
		ParentVhdInfo parentVhd;

		try {
			List<CloneSnapshotFileName> flist = info.getCloneFileNames();
			for (CloneSnapshotFileName f : flist) {
				String relativeName = f.getOriginalName();
				if (relativeName.toLowerCase().endsWith("vhdx")) {
					// The path is joined with no separator added, so destPath "d/" and name
					// "a.vhdx" give "/pelvemex/d/a.vhdx".
					parent = WorkflowHelper.getFileShareService().getParentVhdxInfo(
							"/pelvemex/" + c.getDestPath() + relativeName);
					// A null reply, or any error code other than NO_ERROR, is passed over, so a
					// disk whose parent info cannot be read does not fail the check.
					if (parent != null) {
						if (parent.getErrorCode() == FileShareErrorCode.NO_ERROR) {
							if (parent.isParentVhdPresent) {
								// The parent flag alone is not enough; a non-blank parent path
								// must also be reported before the disk counts as differencing.
								if (StringUtils.isNotBlank(parent.getParentVhdPath())) {
									throw new SyncVmException("Snapshot contains differencing disks or checkpoints");
								}
							}
						}
					}
				}
				else if (relativeName.toLowerCase().endsWith("vhd")) {
					parentVhd = WorkflowHelper.getFileShareService().getParentVhdInfo(
							"/pelvemex/" + c.getDestPath() + relativeName);
					if (parentVhd != null) {
						if (parentVhd.getErrorCode() == FileShareErrorCode.NO_ERROR) {
							if (parentVhd.isParentVhdPresent) {
								// For VHD files either an absolute or a relative parent path is
								// enough, unlike VHDX, which reports a single path.
								if (StringUtils.isNotBlank(parentVhd.getParentVhdAbsolutePath())
										|| StringUtils.isNotBlank(parentVhd.getParentVhdRelativePath())) {
									throw new SyncVmException("Snapshot contains differencing disks or checkpoints");
								}
							}
						}

					}
				}
			}
		} catch (Exception e) {
			// Marks the task failed before rethrowing, so the runtime sees both the outcome and
			// the recorded exception.
			outcome = TaskOutcome.FINISHED_FAILED;
			setLastKnownException(e);
			throw e;
		}
		message = this.getClass().getSimpleName() + " completed.";
		logDebug(this, getWorkflow().getId(), message);
		getWorkflow().updateTaskStatus(this, message);
		outcome = TaskOutcome.FINISHED_OK;
	}

	public HyperVSyncVmWorkflow getWorkflow() {
		return workflow;
	}
}
