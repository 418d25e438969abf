/*
 * Looks up the VM named by data map key 101 again. It stores the VM's snapshot file paths under
 * key 102, a name/template tuple under key 109 and the template flag alone under key 230. A
 * missing VM fails the task, with the message chosen by workflow kind and by the scheduled flag in
 * context attribute 106. Scheduled runs also register an orphan snapshot schedule.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * In a VMWare hypervisor environment given a VM ID, pick the VM and return a list of
 * its snapshot file names.
 */
@XStreamAlias("GetFiles")
public class GetFiles extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        String vmId = (String) context.getDataMap().get(101);
        VirtualMachine vm;

        // Retrieve information from vmware vcenter
        context.updateTaskStatus(this, "vcenter starts: get vm files");
        vm = WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmId);
        context.updateTaskStatus(this, "vcenter ends: get vm files");
        if (vm == null) {
            String failureCause = "Reason: Failed to find the virtual machine.";
            // The scheduled flag is read only on this failure path.
            boolean scheduled = context.getContextAttribVal_boolean(106);
            if (context.getClass().equals(CloneWorkflow.class)) {
                Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_AUTO, vmId, failureCause);
            }  else if (scheduled) {
                // The scheduled case writes the formatted message straight to this logger at warn
                // level rather than through Log.log.
                final String formattedMessage = Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED.getFormattedMessage(vmId, failureCause);
                logger.warn(formattedMessage);
                SnapshotManager.getInstance().addOrphanSnapshotSchedule(vmId);
            } else {
                Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmId, failureCause);
            }
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }
        boolean isTemplate = vm.template();
        logger.debug("base VM is template:" + isTemplate);

        Collection<VirtualMachineFile> files = vm.snapshotFiles(((BaseSnapshotWorkflow) context).isAllowSnapshotIncompleteVm());
        List<String> filenames = new ArrayList<> ();
        for (VirtualMachineFile f: files) {
            filenames.add(f.path());
        }

        // An empty file list is only warned about, and the task still stores it and succeeds.
        if (filenames.size() == 0) {
            logger.warn("file list is empty");
        }
        // Clears any orphan schedule for the VM once the VM has been found.
        SnapshotManager.getInstance().removeOrphanSnapshotSchedule(vmId);
        context.getDataMap().put(102, filenames);
        context.getDataMap().put(109, new Tuple<String, Boolean>(vm.name(), vm.template()));
        context.getDataMap().put(230, new Boolean(isTemplate));
        outcome = TaskOutcome.FINISHED_OK;
    }
}
