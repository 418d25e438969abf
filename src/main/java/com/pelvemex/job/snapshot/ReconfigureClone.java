/*
 * Reads the clone names, ids and mors that earlier tasks left in the workflow data map and asks
 * the named virtual machine manager to reconfigure those clones. It then writes the ids and mors
 * the manager returns back into the same lists. execImpl checks the three lists and the manager,
 * and reconfigure makes the single call, turning any thrown exception into a one-element error
 * array. processResult maps that array to the task outcome. On failure the non-blank error
 * messages are joined into a TaskException kept as the last known exception.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reconfigure the clones through the VMM.
 */
@XStreamAlias(value = "ReconfigureClone")
public class ReconfigureClone extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Transient, so this and the three lists below are left out when the task is serialized. They
     * are filled from the workflow at the start of execImpl and must be set before reconfigure
     * runs.
     */
    private transient Map<Integer, Object> dataMap = null;

    private transient List<String> addedIds;
    private transient List<String> addedMors;
    private transient List<String> addedNames;

    public ReconfigureClone() {
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        context.updateTaskStatus(this, "ReconfigureClone task starts");

        dataMap = context.getDataMap();

        // Key 227 is read as addedNames, 222 as addedIds and 236 as addedMors. A null or empty
        // list is reported through handleFailure.
        addedNames = (List<String>)dataMap.get(227);
        if (addedNames == null || addedNames.isEmpty()) {
            final String message = "ReconfigureClone: addedNames is empty.";
            logger.debug(message);
            handleFailure(context, message);
        }

        addedIds = (List<String>)dataMap.get(222);
        if (addedIds == null || addedIds.isEmpty()) {
            final String message = "ReconfigureClone: addedIds is empty.";
            logger.debug(message);
            handleFailure(context, message);
        }

        addedMors = (List<String>)dataMap.get(236);
        if (addedMors == null || addedMors.isEmpty()) {
            final String message = "ReconfigureClone: addedMors is empty.";
            logger.debug(message);
            handleFailure(context, message);
        }

        VirtualMachineManager vmm = null;

        // A blank manager name leaves vmm null, so it is reported the same way as a name that
        // matches no manager.
        String vmmName = context.getVirtualMachineManagerName();
        if (!StringUtils.isBlank(vmmName)) {
            vmm = WorkflowHelper.getHypervisorMultiplexor().getMangerByName(vmmName);
        }

        if (vmm == null) {
            String message = "ReconfigureClone: failed to find VMM.";
            logger.error(message);
            handleFailure(context, message);
        }

        // The outcome comes only from the error array. A null array counts as failure, as does any
        // non-null entry.
        final Throwable[] errors = reconfigure(vmm);
        outcome = processResult(errors);

        String message = "ReconfigureClone task completed.";

        if (outcome != TaskOutcome.FINISHED_OK) {

            final List<String> errorMessages = new ArrayList<String>();
            // Null entries and exceptions with a blank message are skipped, so the status may
            // carry fewer messages than there were errors.
            for (Throwable t : errors != null ? errors : new Throwable[0]) {
                if (t != null && StringUtils.isNotBlank(t.getMessage())) {
                    errorMessages.add(t.getMessage());
                }
            }

            message = Util.printableString(errorMessages, 3);
            setLastKnownException(new TaskException(message));
        }

        context.updateTaskStatus(this, message);
    }

    /**
     * Reconfigure VMs with the given info.
     *
     * @param vmm VMM
     *
     * @return array of exception
     */
    protected Throwable[] reconfigure(VirtualMachineManager vmm) {
        Throwable[] errors = null;

        try {
            // Names and mors are passed as parallel arrays in list order.
            final CloneResult result =
                vmm.reconfigureClones(addedNames.toArray(new String[addedNames.size()]),
                    addedMors.toArray(new String[addedMors.size()]));

            // The id and mor lists are cleared and refilled in place rather than replaced, so
            // anything holding these same list objects sees the values returned by the manager.
            // The names list is not changed.
            addedIds.clear();
            addedIds.addAll(Arrays.asList(result.getVmIds()));

            addedMors.clear();
            addedMors.addAll(Arrays.asList(result.getVmMors()));

            errors = result.getErrors();
        } catch (Exception e) {
            // Any exception, from the call or from refilling the lists, becomes a one-element
            // error array, which processResult reports as failure.
            logger.error(Log.backtrace(e));

            errors = new Throwable[1];
            errors[0] = e;
        }

        return errors;
    }

    /**
     * POJOfy
     */
    VirtualMachineManager getHypervisorMultiplexor() {
        return WorkflowHelper.getHypervisorMultiplexor();
    }

    /**
     * Any error results in the task failure.
     *
     * @param errors
     * @return success/failure based on the errors passed
     */
    TaskOutcome processResult(Throwable[] errors) {
        // Example: null gives FINISHED_FAILED, [null, null] gives FINISHED_OK, [null, e] gives
        // FINISHED_FAILED, and an empty array gives FINISHED_OK.
        if (errors == null)
            return TaskOutcome.FINISHED_FAILED;

        for (int i = 0; i < errors.length; i++)
            if (errors[i] != null)
                return TaskOutcome.FINISHED_FAILED;

        return TaskOutcome.FINISHED_OK;
    }
}
