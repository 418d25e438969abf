/*
 * Specialises the base clone task for vCenter: the VM config file is found among the clone
 * snapshot file names by VmwareVCenter.findVmConfig, and the hooks for saving results and clone
 * paths do nothing.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.job.syncvm.BaseSyncVmCloneTask;
import com.pelvemex.vm.vcenter.VmwareVCenter;

import java.util.List;

@XStreamAlias("SyncVmCloneTask")
public class SyncVmCloneTask extends BaseSyncVmCloneTask {
    protected transient SyncVmWorkflow workflow;

    @Override
    public String findVmConfigFile(List<CloneSnapshotFileName> names) {
        return VmwareVCenter.findVmConfig(names);
    }

    @Override
    public void saveCloneResult(CloneSnapshotRequestInfo cloneResult) {
        // Do nothing for vCenter.
    }

    @Override
    public void setClonePaths(List<String> instanceUuids) {
        // Do nothing.
    }
}
