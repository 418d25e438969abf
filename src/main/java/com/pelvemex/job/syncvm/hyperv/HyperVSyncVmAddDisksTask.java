/*
 * Supplies the Hyper-V parts of the base add-disks task. The files to add are the workflow's
 * file-level-restore disk UNC paths. Attaching goes through the generic VM call unless the sync is
 * a file-level restore, in which case disks are attached to SCSI only.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.syncvm.BaseSyncVmAddDisksTask;
import com.pelvemex.job.syncvm.BaseSyncVmWorkflow;
import com.pelvemex.util.Constants;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachine;

import java.util.List;

/**
 * Add disks to the target SyncVM.
 */
@XStreamAlias(value = "HyperVSyncVmAddDisksTask")
public class HyperVSyncVmAddDisksTask extends BaseSyncVmAddDisksTask {
	public HyperVSyncVmAddDisksTask() {
		tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
		tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
	}

	@Override
	public List<String> getFilesToAdd(BaseSyncVmWorkflow wf) {
		HyperVSyncVmWorkflow workflow = (HyperVSyncVmWorkflow) wf;
		List<String> destFiles = workflow.getFlrDiskUncPaths();
		// The assertion runs only when assertions are enabled; otherwise a null list is returned
		// as is.
		assert destFiles != null;
		return destFiles;
	}

	@Override
	public CloneResult addDisks(BaseSyncVmWorkflow wf, VirtualMachine vm, List<String> vhds)
			throws VirtualMachineOperationException {
		// Outside file-level restore the generic addDisks is used. For file-level restore the VM
		// must be a HyperVVirtualMachine, or the cast throws ClassCastException.
		if (!wf.isFileLevelRestore()) {
			return vm.addDisks(vhds);
		}
		HyperVVirtualMachine hvm = (HyperVVirtualMachine) vm;
		return hvm.addDisksScsiOnly(vhds);
	}
}
