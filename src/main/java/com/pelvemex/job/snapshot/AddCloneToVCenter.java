/*
 * Registers the clones produced earlier in a workflow with the vCenter inventory through the VM's
 * VirtualMachineManager, and keeps only the clones whose configuration update succeeded. execImpl
 * sets the order of steps: clear the restart flag, resolve the VM UUID, filter the clone names,
 * import them, then sort the per-clone errors. Progress is kept in the workflow's shared dataMap,
 * so a retried attempt starts from the indexes, IDs, names and managed object references that the
 * previous attempt stored. A TaskInProgress error returns RETRY while tryCount is below tryLimit.
 * Otherwise the task finishes OK if at least one clone was added, and fails if none were.
 */
package com.pelvemex.job.snapshot;

import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.VCenterNoPermissionHelper;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.HypervisorMultiplexorManager;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.TaskInProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AddCloneToVCenter extends Task {

    private static Logger logger = Logger.getLogger("workflow");
    /**
     * Set at the start of execImpl. The helper methods read context, dataMap, vmUUID and
     * managerName, so they work only after execImpl has filled these fields.
     */
    private transient Workflow context;
    private transient Map<Integer, Object> dataMap = null;
    private transient String vmUUID;
    private transient String managerName;
    private transient String[] importIds;
    private transient String[] importMors;
    /**
     * Clone names that passed the configuration check, in the order sent to importClones. Index i
     * here matches index i of importIds, importMors and the returned errors array.
     */
    private List<String> filteredCloneNames = new ArrayList<>();

    public AddCloneToVCenter() {
        // The retry ceiling comes from the configured limit. processAddClonesToVCenterResult
        // compares tryCount against it when TaskInProgress errors occur.
        tryLimit = Constants.getWorkflowCloneVcOpRetryLimit();
        logger.debug("Retry limit: " + tryLimit);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execImpl(Workflow context) throws Exception {
        this.context = context;
        context.updateTaskStatus(this, "start");
        dataMap = context.getDataMap();

        // Built before any early return so that it picks up the lists stored by a previous
        // attempt.
        AddCloneResults cloneResults = new AddCloneResults(dataMap);
        // Clear the system-restart flag if it is set
        setCloneSystemRestartFlag();

        vmUUID = WorkflowHelper.getVMUUID(context, this);
        if (StringUtils.isBlank(vmUUID)) {
            setOutcome(TaskOutcome.FINISHED_FAILED);
            setLastKnownException(new IllegalArgumentException("failed to find VM UUID."));
            return;
        }

        // If VM update configuration fails, this VM won't be added to the
        // vCenter inventory
        boolean hasVmUpdateConfigError = getUpdateVmConfigurationResult(cloneResults);
        // An empty filtered list is reported by setting outcome rather than through the return
        // value, so this check must follow the call.
        if (outcome == TaskOutcome.FINISHED_FAILED) {
            return;
        }

        VirtualMachineManager vmm = WorkflowHelper.getVMM(context, this, vmUUID, filteredCloneNames);
        if (vmm == null) {
            return;
        }

        context.setVirtualMachineManagerName(vmm.managerName());
        Throwable[] errors = addClonesToVCenter(vmm);
        // addClonesToVCenter returns null errors only when importClones threw, and in that case it
        // has already set FINISHED_FAILED. Returning here keeps the null array out of
        // processAddClonesToVCenterResult.
        if (outcome == TaskOutcome.FINISHED_FAILED) {
            return;
        }

        processAddClonesToVCenterResult(cloneResults, errors, hasVmUpdateConfigError);
    }

    private void setCloneSystemRestartFlag() {
        boolean systemRestart = (Boolean) dataMap.get(219);
        if (systemRestart) {
            logger.debug("starting task from a system restart or failover");
            dataMap.put(219, false);
        }
    }

    /**
     * Matches each normalized clone name from key 210 against the name/result tuples under key 233
     * by linear search, and keeps only names whose result is OK; a name with no tuple counts as
     * failed. Only the first failure adds a generic reason. For names [a, b, c] and results [(a,
     * OK), (c, not OK)], filteredCloneNames becomes [a] and the method returns true. An empty
     * filtered list sets FINISHED_FAILED.
     */
    private boolean getUpdateVmConfigurationResult(AddCloneResults cloneResults) {
        boolean hasVmUpdateConfigError = false;

        @SuppressWarnings("unchecked")
        List<Tuple<String, UpdateVmConfigResultEnum>> updateVmConfigResult = (List<Tuple<String, UpdateVmConfigResultEnum>>) dataMap
                .get(233);

        @SuppressWarnings("unchecked")
        List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
        List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);
        // Cleared so that names from an earlier call on this instance are not kept.
        filteredCloneNames.clear();
        for (String clonename : cloneNames) {
            UpdateVmConfigResultEnum updateResult = null;
            for (Tuple<String, UpdateVmConfigResultEnum> result : updateVmConfigResult) {
                if (clonename.equals(result.getT0())) {
                    updateResult = result.getT1();
                    break;
                }
            }
            if (updateResult != null && UpdateVmConfigResultEnum.OK.equals(updateResult)) {
                filteredCloneNames.add(clonename);
            } else {
                logger.debug(
                        "Failed to update this VM configuration file, it is not eligible to add to the vCenter inventory. VM: "
                                + clonename);
                if (!hasVmUpdateConfigError) {
                    cloneResults.failedReasons.add("Failed to update one or more VM configuration file");
                    hasVmUpdateConfigError = true;
                }
            }
        }
        if (filteredCloneNames.isEmpty()) {
            logger.error("filteredCloneNames is empty, no clone is available to be added to the vCenter inventory.");
            outcome = TaskOutcome.FINISHED_FAILED;
        }
        return hasVmUpdateConfigError;
    }

    /**
     * Walks errors by index; a null entry means clone i was imported. Example with three clones,
     * errors [null, TaskInProgress, null], tryCount 1 and tryLimit 3: indexes 0 and 2 are recorded
     * and the outcome becomes RETRY. On the next attempt, all-null errors skip 0 and 2 and add 1,
     * which gives three added clones and FINISHED_OK.
     */
    protected void processAddClonesToVCenterResult(AddCloneResults cloneResults, Throwable[] errors,
            boolean hasVmUpdateConfigError) {
        NoPermission noPermissionError = null;
        boolean hasTaskInProgressError = false;

        for (int i = 0; i < errors.length; i++) {
            if (errors[i] == null) {
                // Indexes recorded by an earlier attempt are skipped so that their IDs and names
                // are not appended twice.
                if (cloneResults.addedIndexes.contains(i)) {
                    continue;
                }
                cloneResults.addedIndexes.add(i);
                logger.debug("added clone " + filteredCloneNames.get(i) + ", uuid:" + importIds[i]);
                cloneResults.addedIDs.add(importIds[i]);
                cloneResults.addedMors.add(importMors[i]);
                cloneResults.addedNames.add(filteredCloneNames.get(i));
            } else {
                // Only the last NoPermission is kept. Each one is logged at debug level here, and
                // a single summary is logged after the loop.
                if (NoPermission.class.isInstance(errors[i])) {
                    noPermissionError = (NoPermission) errors[i];
                    VCenterNoPermissionHelper.logDebugNoPermissionError("add VM to inventory",
                            noPermissionError.privilegeId, filteredCloneNames.get(i));
                }

                // Reasons are de-duplicated by the exception's simple class name, so several
                // clones that fail the same way give one entry.
                if (!cloneResults.failedReasons.contains(errors[i].getClass().getSimpleName())) {
                    cloneResults.failedReasons.add(errors[i].getClass().getSimpleName());
                }

                logger.error("failed adding " + filteredCloneNames.get(i) + ":" + Log.backtrace(errors[i]));
                cloneResults.failedNames.add(filteredCloneNames.get(i));

                // One TaskInProgress error on any clone makes the whole task eligible for retry.
                if (TaskInProgress.class.isInstance(errors[i])) {
                    hasTaskInProgressError = true;
                    Log.log(Log.Message.WF_TASK_RETRY,
                            importIds[i], this.getClass().getSimpleName(),
                            tryCount, tryLimit);
                }
            }
        }

        if (noPermissionError != null) {
            VCenterNoPermissionHelper.logNoPermissionError("add VM to inventory", noPermissionError.privilegeId);
        }

        logger.debug("Successfully added " + cloneResults.addedIndexes.size() + " clones to vcenter inventory");
        context.updateTaskStatus(this, "Successfully added " + cloneResults.addedIndexes.size() +
                " clones to vcenter inventory");
        // These lists and importIds carry state into the next attempt. They are written before the
        // retry decision, so they survive a RETRY.
        dataMap.put(220, cloneResults.addedIndexes);
        dataMap.put(222, cloneResults.addedIDs);
        dataMap.put(227, cloneResults.addedNames);
        dataMap.put(236, cloneResults.addedMors);
        dataMap.put(234, importIds);

        // Once tryCount reaches tryLimit, TaskInProgress failures are treated like other errors
        // and flow on to the success and failure checks.
        if (hasTaskInProgressError) {
            if (tryCount < tryLimit) {
                Log.log(Log.Message.WF_TASK_RETRY_SUMMARY,
                        this.getClass().getSimpleName(), tryCount, tryLimit);
                outcome = TaskOutcome.RETRY;
                return;
            } else {
                Log.log(Log.Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY,
                        this.getClass().getSimpleName(), tryCount, tryLimit);
            }
        }

        String reasons = Util.listToString(cloneResults.failedReasons, "Unknown");
        // No clone has been added, counting earlier attempts, so the task fails. A last-known
        // exception is attached only when at least one reason was gathered.
        if (cloneResults.addedIndexes.size() == 0) {
            logger.error("no clones added to vcenter");
            String expMsg = Log.log(Log.Message.WF_CLONE_FAIL_ADD_CLONE,
                    Util.rangeCompactedRepresentation(cloneResults.failedNames, "-", logger),
                    managerName, reasons);
            if (cloneResults.failedReasons != null && !cloneResults.failedReasons.isEmpty()) {
                setLastKnownException(new Exception(expMsg));
            }

            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }

        @SuppressWarnings("unchecked")
        List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
        assert resultList != null : "result list should not be null";

        // Partial success still finishes OK. The missing clones are only logged, with the message
        // chosen by whether configuration updates had also failed.
        if (cloneResults.addedIndexes.size() < filteredCloneNames.size()) {
            String rangeRep = Util.rangeCompactedRepresentation(cloneResults.failedNames, "-", logger);
            logger.warn("not all clones added to vcenter, failed adding the following:" + rangeRep);
            if (hasVmUpdateConfigError) {
                Log.log(Log.Message.WF_CLONE_FAIL_ADD_CLONE_VM_UPDATE,
                        rangeRep, managerName, reasons);
            } else {
                Log.log(Log.Message.WF_CLONE_FAIL_ADD_CLONE,
                        rangeRep, managerName, reasons);
            }
        }
        outcome = TaskOutcome.FINISHED_OK;
    }

    /**
     * Imports the filtered clones in one importClones call and returns its per-clone error array,
     * or null if the call threw. importIds is reused from key 234 when an earlier attempt stored
     * it; otherwise it is a new array sized to the filtered names. importMors is always new, with
     * the same length. Returned values are copied in from index 0, which keeps position i aligned
     * with filteredCloneNames. The template flag defaults to false when key 230 is absent.
     */
    protected Throwable[] addClonesToVCenter(VirtualMachineManager vmm) {
        Throwable[] errors;

        String config = (String) dataMap.get(228);
        importIds = (String[]) dataMap.get(234);
        if (importIds == null) {
            importIds = new String[filteredCloneNames.size()];
        }
        importMors = new String[importIds.length];
        boolean isTemplate = false;
        Boolean template = (Boolean) dataMap.get(230);
        if (template != null) {
            isTemplate = template;
        }
        context.updateTaskStatus(this, "vcenter starts: import clone");
        // Stored in the field so that the later failure messages can name the manager.
        managerName = vmm.managerName();
        errors = null;
        try {
            CloneDestParam dest = (CloneDestParam) dataMap.get(235);
            // The argument tryCount > 1 is true on every attempt after the first.
            CloneResult result = vmm.importClones(vmUUID, config, filteredCloneNames.toArray(new String[0]), importIds, dest,
                    isTemplate, tryCount > 1, false);
            System.arraycopy(result.getVmIds(), 0, importIds, 0, result.getVmIds().length);
            System.arraycopy(result.getVmMors(), 0, importMors, 0, result.getVmMors().length);
            errors = result.getErrors();
        } catch (Exception e) {
            logger.warn("importClones(vmId= " + vmUUID + ") throws an exception: " + Log.backtrace(e));
            Log.log(Log.Message.WF_CLONE_FAIL_ADD_CLONE,
                    Util.rangeCompactedRepresentation(filteredCloneNames, "-", logger), managerName, e.getMessage());
            lastKnownException = e;
            outcome = TaskOutcome.FINISHED_FAILED;
        }
        context.updateTaskStatus(this, "vcenter ends: import clone");
        return errors;
    }

    /**
     * Per-attempt tally. The four added lists are taken from dataMap keys 220, 222, 236 and 227
     * when present, so appending to them changes the list objects the map holds, and the field
     * initializers are replaced. failedNames and failedReasons always start empty.
     */
    class AddCloneResults {
        List<Integer> addedIndexes;
        List<String> addedIDs = new ArrayList<>();
        List<String> addedMors = new ArrayList<>();
        List<String> addedNames = new ArrayList<>();
        List<String> failedNames = new ArrayList<>();
        List<String> failedReasons = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public AddCloneResults(Map<Integer, Object> dataMap) {
            addedIndexes = (List<Integer>) dataMap.get(220);
            if (addedIndexes == null) {
                addedIndexes = new ArrayList<>();
            }
            addedIDs = (List<String>) dataMap.get(222);
            if (addedIDs == null) {
                addedIDs = new ArrayList<>();
            }
            addedMors = (List<String>) dataMap.get(236);
            if (addedMors == null) {
                addedMors = new ArrayList<>();
            }
            addedNames = (List<String>) dataMap.get(227);
            if (addedNames == null) {
                addedNames = new ArrayList<>();
            }
        }
    }

    /**
     * Delegates to WorkflowHelper. Because it is package-private and not final, subclasses in this
     * package can override it.
     */
    HypervisorMultiplexorManager getHypervisorMultiplexor() {
        return WorkflowHelper.getHypervisorMultiplexor();
    }
}
