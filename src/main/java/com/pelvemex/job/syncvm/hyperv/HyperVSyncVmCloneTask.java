/*
 * Supplies the Hyper-V parts of the base clone task. setClonePaths builds one clone directory name
 * per target VM under the Hyper-V sync directory and stores the list on the workflow as clone
 * names; the cleanup task deletes those names later. findVmConfigFile picks the VM configuration
 * file's base name from the cloned file names. saveCloneResult passes the clone result to the
 * Hyper-V workflow, where the snapshot check and cleanup tasks read it through getCloneResult.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.syncvm.BaseSyncVmCloneTask;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Clone the snapshot to a snapshot dir.
 */
@XStreamAlias(value = "HyperVSyncVmCloneTask")
public class HyperVSyncVmCloneTask extends BaseSyncVmCloneTask {
	/**
	 * Every path shares one nanoTime stamp and gets one entry per uuid, in input order. Example:
	 * hyperVSyncDir + separator + "pelvemex.syncvm.clone.<time>.<uuid>".
	 */
	@Override
	public void setClonePaths(List<String> instanceUuids) {
		assert (!instanceUuids.isEmpty());
		String firstInstanceUuid = instanceUuids.get(0);
		VirtualMachine firstVm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(firstInstanceUuid);
		assert (firstVm != null) : "Unexpected error: firstVm is not found.";

		long time = System.nanoTime();
		List<String> paths = new ArrayList<>();
		for (String instanceUuid : instanceUuids) {
			String path = "pelvemex.syncvm.clone." + Long.toString(time) + "." + instanceUuid;
			path = HyperVUtil.hyperVSyncDir + File.separator + path;
			paths.add(path);
		}
		// The assertion ties the clone path list to the workflow's target VM list, so later steps
		// can match them by index.
		assert (paths.size() == workflow.getTargetVmIds().size()) : "clone paths size is different than target VMs size.";
		workflow.setCloneNames(paths);
	}

	@Override
	public String findVmConfigFile(List<CloneSnapshotFileName> names) {
		for (CloneSnapshotFileName name : names) {
			// Matching uses the lower-cased new name, but the base name is returned in its
			// original case, for example "x/y/VM.ext" gives "VM.ext". The first match wins.
			if (HyperVVirtualMachineFile.isConfigFile(name.getNewName().toLowerCase())) {
				File file = new File(name.getNewName());
				return file.getName();
			}
		}
		// Null when no cloned file is a config file.
		return null;
	}

	@Override
	public void saveCloneResult(CloneSnapshotRequestInfo cloneResult) {
		((HyperVSyncVmWorkflow) workflow).setCloneResult(cloneResult);
	}
}
