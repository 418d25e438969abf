/*
 * Creates one hypervisor snapshot for the VM whose id is in the workflow data map under key 101,
 * and stores the new snapshot id under key 110. The VM's manager is found through the hypervisor
 * multiplexor. The snapshot is requested with a signature taken from the workflow's creation time.
 * Errors other than permission errors return RETRY while tries remain. A final failure is logged
 * with a message chosen by workflow kind and is then rethrown as an exception.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;

import java.util.Map;

import org.apache.log4j.Logger;

@XStreamAlias("CreateHyperVisorSnapshot")
public class CreateHyperVisorSnapshot extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    public CreateHyperVisorSnapshot()  {
        // The limit is the shared clone vCenter-operation retry limit, and execImpl compares it
        // with tryCount.
        this.tryLimit = Constants.getWorkflowCloneVcOpRetryLimit();
        logger.debug("Retry limit: "+this.tryLimit);
    }

    @Override
    protected void execImpl(final Workflow context) throws Exception {
        context.updateTaskStatus(this, "starts");
        Map<Integer, Object> dataMap = context.getDataMap();
        String vmId = (String)dataMap.get(101);
        VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmId);
        if(vmm == null) {
            logger.debug("Unable to get manager for uuid:"+vmId);
            outcome = TaskOutcome.FINISHED_FAILED;
            // The outcome is set to failed before throwing, so this path never asks for a retry.
            throw new Exception("Unable to get manager for uuid:"+vmId);
        }
        String[] ids = new String[]{vmId};
        String[] snapIds = new String[1];
        context.updateTaskStatus(this, "vcenter starts: create snapshot");
        // The signature is the workflow's creation time in milliseconds, so every retry within the
        // same workflow passes the same value.
        String snapshotSignature = context.getCreateTime().getTime()+"";
        Throwable errors[] = vmm.createSnapshots(ids, snapIds, snapshotSignature);
        context.updateTaskStatus(this, "vcenter ends: create snapshot");
        NoPermission noPermissionError = null;
        // isInstance is false for null, so a null first entry in the returned error array counts
        // as success.
        if(!Throwable.class.isInstance(errors[0])) {
            dataMap.put(110, snapIds[0]);
            outcome = TaskOutcome.FINISHED_OK;
        }
        else {
            String vmName = vmId;
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
            if (vm != null) {
                vmName = vm.name();
            }
            logger.debug("error creating snapshot:"+Log.backtrace(errors[0]));
            if (NoPermission.class.isInstance(errors[0])) {
                noPermissionError = (NoPermission) errors[0];
            }
            // A NoPermission error skips the retry path and goes straight to final failure; any
            // other error returns RETRY until tryCount reaches tryLimit.
            if (noPermissionError == null && tryCount < tryLimit) {
                Log.log(Log.Message.WF_TASK_RETRY, vmName, getClass().getSimpleName(), tryCount, tryLimit);
                outcome = TaskOutcome.RETRY;
            } else {

                if (noPermissionError == null) {
                    Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT, vmName, getClass().getSimpleName(), tryCount,
                            tryLimit);
                }
                boolean scheduled = context.getContextAttribVal_boolean(106);
                String reasonMessage = errors[0].getClass().getSimpleName();
                // The class is compared exactly, so a subclass of CloneWorkflow falls through to
                // the scheduled or manual branch; only the scheduled branch logs permission errors
                // through the throttling helper.
                if (context.getClass().equals(CloneWorkflow.class)) {
                    if (noPermissionError != null) {
                        VCenterNoPermissionHelper.logNoPermissionError("create VM-Consistent snapshot", vmName,
                                noPermissionError.privilegeId);
                    }
                    Log.log(Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_AUTO, vmName, reasonMessage);
                } else if (scheduled) {
                    if (noPermissionError != null) {
                        VCenterNoPermissionHelper.logNoPermissionErrorThrottling("create VM-Consistent snapshot",
                                vmName, noPermissionError.privilegeId);
                    }
                    Log.log(Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_SCHEDULED, vmName, reasonMessage);
                } else {
                    if (noPermissionError != null) {
                        VCenterNoPermissionHelper.logNoPermissionError("create VM-Consistent snapshot", vmName,
                                noPermissionError.privilegeId);
                    }
                    Log.log(Log.Message.WF_SNAP_FAIL_CREATE_HYPERV_SNAP_MAN, vmName, reasonMessage);
                }

               // The thrown message carries the error's full class name and its message.
               throw new Exception("error creating snapshot:"+errors[0].getClass().getName()+":"+errors[0].getMessage());
            }
        }

    }
}
