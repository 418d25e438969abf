/*
 * Collects the destination files of every replaced disk recorded on the workflow, drops any path
 * ending in "-flat.vmdk", and passes the remaining paths to the VM's addDisks. The base task
 * drives these two steps. The retry limit and delay come from the same vCenter operation settings
 * the other sync tasks use.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.syncvm.BaseSyncVmAddDisksTask;
import com.pelvemex.job.syncvm.BaseSyncVmWorkflow;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("SyncVmMoveDisksTask")
public class SyncVmAddDisksTask extends BaseSyncVmAddDisksTask {

    /**
     * Retry settings are read once per instance; the base task's retry loop compares tryCount
     * against them.
     */
    public SyncVmAddDisksTask() {
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    public List<String> getFilesToAdd(BaseSyncVmWorkflow wf) {
        List<ReplaceDiskInfo> replaceDiskInfo = wf.getReplaceDiskInfo();
        // The assertion only fires when assertions are enabled; otherwise a null list fails with a
        // NullPointerException in the loop below.
        assert (replaceDiskInfo != null) : "replaceDiskInfo object is invalid.";

        List<String> destFiles = new ArrayList<>();
        for (ReplaceDiskInfo info : replaceDiskInfo) {
            destFiles.addAll(info.getDestFiles());
        }

        List<String> destVmdkFiles = new ArrayList<>();
        for (String destFile : destFiles) {
            // filter out "-flat.vmdk" files
            if (destFile.endsWith("-flat.vmdk")) {
                continue;
            }
            destVmdkFiles.add(destFile);
        }

        // Example: destination files ["d1.vmdk", "d1-flat.vmdk", "d2.vmdk"] give ["d1.vmdk",
        // "d2.vmdk"]. An empty replace list gives an empty result.
        return destVmdkFiles;
    }

    @Override
    public CloneResult addDisks(BaseSyncVmWorkflow wf, VirtualMachine vm, List<String> vmdks)
            throws VirtualMachineOperationException {
        // The VM's CloneResult is returned unchanged, so errors are judged by the caller.
        return vm.addDisks(vmdks);
    }
}
