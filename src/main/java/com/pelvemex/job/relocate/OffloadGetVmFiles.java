/*
 * Looks up the workflow's VM on the hypervisor by its instance UUID and collects the paths of its
 * snapshot files. It stores those paths, the VM name and the template flag in the workflow's
 * shared data map, where other tasks can read them. The task first checks for cancellation and
 * then makes a single refresh call. An empty file list or any Throwable during collection sets the
 * outcome to FINISHED_FAILED; otherwise the outcome is FINISHED_OK.
 */
package com.pelvemex.job.relocate;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.TaskExceptionWithExternalKey;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.util.Log;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

@XStreamAlias("OffloadGetVmFiles")
public class OffloadGetVmFiles extends Task
{
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Delegates the lookup to the hypervisor multiplexor. Because the method is package-private
     * and non-final, a subclass in the same package can override it.
     */
    VirtualMachine refreshVm(String vmInstanceUuid)
    {
        return WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmInstanceUuid);
    }

    /**
     * @param context
     *            the workflow that this task has to execute within
     */
    @Override
    protected void execImpl(Workflow context)
            throws Exception
    {
        // The cast requires the runtime to pass a RelocateVmOffloadWorkflow; any other Workflow
        // type throws ClassCastException here.
        RelocateVmOffloadWorkflow workflow = (RelocateVmOffloadWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        workflow.updateTaskStatus(this, message);
        logDebug(this, workflow.getId(), message);

        // Cancellation is checked before the hypervisor call, so a cancelled workflow makes no
        // vcenter request.
        if (workflow.isCancelled()) {
            workflowCancelled(workflow);
            return;
        }

        String vmInstanceUuid = workflow.getVmInstanceUuid();

        // These two status updates bracket the blocking refresh, so the task status shows that the
        // hypervisor call is in progress.
        context.updateTaskStatus(this, "vcenter begins: get vm files");
        VirtualMachine vm = refreshVm(vmInstanceUuid);
        context.updateTaskStatus(this, "vcenter ends: get vm files");

        // A missing VM is reported through handleFailure with the RESOURCE_NOT_FOUND type, using
        // the workflow's VM name, UUID and destination in the detail.
        if (vm == null) {
            String errorId = Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR.getIdentifier();
            String errorSummary = "Failed to find VM with instanceUuid " + workflow.getVmInstanceUuid();
            String errorDetail = Log.log(Log.Message.RELOCATE_VM_RESOURCE_NOT_FOUND_ERROR, workflow.getVmName(), workflow.getVmInstanceUuid(),
                    workflow.getDestination());
            workflow.handleFailure(this, errorId, errorSummary, errorDetail, TaskExceptionWithExternalKey.Type.RESOURCE_NOT_FOUND, null);
        }
        logger.debug(vm.name() + ", instanceUuid=" + vm.uuid() + ", PelvemexUuid=" + vm.getPelvemexUuid() + ", " + vm.getManagerName());

        boolean isTemplate = vm.template();
        logger.debug("base VM is template:" + isTemplate);

        try {

            // Anything thrown from here to the data-map writes is caught by the Throwable handler
            // below and leaves the data map unchanged.
            Collection<VirtualMachineFile> files = vm.snapshotFiles(false);

            List<String> fileNames = new ArrayList<String>();
            for (VirtualMachineFile f : files) {
                fileNames.add(f.path());

            }
            // An empty path list counts as a failure with a fixed reason, and the method returns
            // before any data-map key is written.
            if (fileNames.size() == 0) {
                String failureCause = "Reason: " + "Failed to find virtual machine file paths.";
                Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmInstanceUuid, failureCause);
                outcome = TaskOutcome.FINISHED_FAILED;
                return;
            }

            // Data map keys: 102 = source file list, 109 = VM name and template flag, 230 = template flag
            context.getDataMap().put(102, fileNames);
            context.getDataMap().put(109, new Tuple<String, Boolean>(vm.name(), vm.template()));
            // The template flag is stored twice: inside the tuple under 109 and on its own under
            // 230.
            context.getDataMap().put(230, new Boolean(isTemplate));
            outcome = TaskOutcome.FINISHED_OK;
        } catch (Throwable e) {
            // The logged reason stays empty unless the exception is an IncompleteVmException, in
            // which case its message is used. The full backtrace always goes to the workflow
            // logger.
            String failureCause = "";
            logger.error("Exception " + e.getClass().getName() + ":" + e.getMessage() + " getting files for vm: " + vmInstanceUuid + ". "
                    + Log.backtrace(e));
            if (e instanceof IncompleteVmException) {
                failureCause = "Reason: " + e.getMessage();
            }
            Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmInstanceUuid, failureCause);
            outcome = TaskOutcome.FINISHED_FAILED;
        }
    }

}
