/*
 * Abstract workflow task that finds the single target VM of a sync-VM workflow by its instance
 * UUID, asks the subclass which files to attach, and has the subclass attach them. execImpl keeps
 * the workflow in a field that getWorkflow exposes, so the getFilesToAdd and addDisks hooks can
 * read it while they run. The order is: look up the VM, get the files, call addDisks, then gather
 * every non-null error it returns into one failure message. A lookup miss, a reported error or a
 * thrown exception is handed to handleFailure. Otherwise the task clears its last known exception
 * and marks itself FINISHED_OK.
 */
package com.pelvemex.job.syncvm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Add disk files to the target VM.
 *
 */
@XStreamAlias("SyncVmMoveDisksTask")
public abstract class BaseSyncVmAddDisksTask extends Task {

    /**
     * Set again on every execImpl call. It is transient, so XStream does not serialize it with the
     * task.
     */
    private transient BaseSyncVmWorkflow workflow;

    public BaseSyncVmAddDisksTask() {
        super();
        // tryLimit and tryDelay are inherited fields, filled from the same configuration keys the
        // clone task uses.
        tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
        tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // Throws ClassCastException if the runtime hands in a workflow of any other kind.
        workflow = (BaseSyncVmWorkflow) context;

        String message = getClass().getSimpleName() + " starts.";
        logDebug(this, workflow.getId(), message);
        workflow.updateTaskStatus(this, message);
        // Named crashpoint reached before any VM lookup or disk work.
        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.BaseSyncVmAddDisksTask.Before");

        // Get the target VM instance UUIDs and find the corresponding VMs.
        List<String> vmInstanceUuids = workflow.getTargetVmIds();

        // Gets only the first VM instance UUID.
        // We should only have one. If not, it is a bug.
        assert (vmInstanceUuids.size() == 1) : "Unexpected error where target VM list size is not 1.";
        // Only the first target UUID is used; any further entries are ignored.
        String vmInstanceUuid = vmInstanceUuids.get(0);
        assert (StringUtils.isNotBlank(vmInstanceUuid)) : "vmInstanceUuid is invalid.";

        VirtualMachine targetVm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
        assert (targetVm != null);
        // A missing VM is reported through handleFailure with the UUID in the message.
        if (targetVm == null) {
            message = "failed to find virtual machine by instance UUID: " + vmInstanceUuid;
            logDebug(this, workflow.getId(), message);

            handleFailure(workflow, message);
        }

        // The subclass decides the file list; it is logged before the attach so failures can be
        // matched to their inputs.
        List<String> destFiles = getFilesToAdd(workflow);
        logDebug(this, workflow.getId(), "destFiles: " + destFiles);

        try {
            CloneResult result = addDisks(workflow, targetVm, destFiles);

            // The errors array may be null or hold null slots, and only non-null entries count.
            // For example, [null, e] gives one message and one backtrace.
            Throwable[] errors = result.getErrors();
            List<String> errorMessages = new ArrayList<>();
            if (errors != null) {
                for (int i = 0; i < errors.length; i++) {
                    if (errors[i] != null) {
                        logDebug(this, workflow.getId(), Log.backtrace(errors[i]));
                        errorMessages.add(errors[i].toString());
                    }
                }
            }

            // All collected errors go into a single failure, for example "Add disk operation
            // failed for [e1, e2]".
            if (!errorMessages.isEmpty()) {
                handleFailure(workflow, "Add disk operation failed for " + errorMessages);
            }

        } catch (Exception ex) {
            logDebug(this, workflow.getId(), Log.backtrace(ex));
            handleFailure(workflow, ex);
        }

        CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.BaseSyncVmAddDisksTask.After");
        message = getClass().getSimpleName() + " completed.";
        logDebug(this, workflow.getId(), message);

        workflow.updateTaskStatus(this, message);
        // Clears any exception recorded by an earlier try before the success outcome is set.
        setLastKnownException(null);
        outcome = TaskOutcome.FINISHED_OK;
    }

    public BaseSyncVmWorkflow getWorkflow() {
        return workflow;
    }

    public abstract List<String> getFilesToAdd(BaseSyncVmWorkflow wf);

    public abstract CloneResult addDisks(BaseSyncVmWorkflow wf, VirtualMachine vm, List<String> destFiles) throws VirtualMachineOperationException;
}
